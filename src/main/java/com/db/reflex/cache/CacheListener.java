package com.db.reflex.cache;

public interface CacheListener {

	/**
	 * Called when a value is put into a cache, with the value it replaced or null.
	 */
	public void onCacheUpdate(Object key, Object value, Object oldValue);
}
