package com.db.reflex.cache;

import com.db.reflex.messages.config.CcyConfig;

/**
 * The admin config of each currency pair.
 */
public class SpotAdminConfigCache extends Cache {

	public CcyConfig getCcyConfig(String ccyPair) {
		return (CcyConfig) get(ccyPair);
	}

	public void addSpotAdminConfigCacheListener(CacheListener listener) {
		addCacheListener(listener);
	}

	/**
	 * Stores a pair's config. Listeners are told (pair, new config, old config) only when it
	 * replaces one: load every pair's first config before prices are read.
	 */
	public void putCcyConfig(CcyConfig config) {
		String ccyPair = config.getCcyPair();
		put(ccyPair, config, getCcyConfig(ccyPair) != null);
	}
}
