/*
 * Read-side contract for calculated prices by currency pair, their cross dependencies and change
 * listeners.
 */
package com.db.reflex.crosscalculator;

import com.db.reflex.cache.CacheListener;
import com.db.reflex.cache.CrossDependenciesCache;

public interface CalculatedPriceCache {
	public CalculatedPrice getPrice(String ccyPair);
	public CrossDependenciesCache getCrossDependenciesCache();
	public void addCacheListener(CacheListener cacheListener);
	
}
