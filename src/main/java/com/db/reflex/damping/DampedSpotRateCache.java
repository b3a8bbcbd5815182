package com.db.reflex.damping;

import com.db.reflex.messages.config.CcyConfig;
import com.db.reflex.messages.rates.ReflexSpotPrice;

/**
 * Cache for damped spot rates for all currency pairs.
 */
public interface DampedSpotRateCache {

	/**
	 * Used as both the initial delay and the fixed-rate period of the recalculation timer, so
	 * Timer treats it as milliseconds.
	 */
	public static final long RECALCULATION_PEROID = 1000L;

	/**
	 * Return the most recently calculated {@link LadderedDampedSpotRate} for a ccyPair.
	 */
	public LadderedDampedSpotRate getDampedSpotRateAtLastUpdate(String ccyPair);
	
	/**
	 * Add a cache listener to this cache.
	 */
	public void addCacheListener(DampedSpotRateChangeListener listener);

	/**
	 * Remove a cache listener from this cache.
	 */	
	public void removeCacheListener(DampedSpotRateChangeListener listener);
	
	/**
	 * Called when the CCY_CONFIG for a currency pair is updated. <br>
	 * Remove the currency pair from the cache and cancel the damped spot rate recalculation task.
	 */
	public void ccyConfigUpdated(ReflexSpotPrice spotPrice, CcyConfig config, int roundingStyle);
	
	/**
	 * Called when a new spot price is received for a currency pair.<br>
	 * Recalculates the damped spot price.
	 */
	public void priceUpdated(ReflexSpotPrice spotPrice, CcyConfig config, int roundingStyle);
	
	/**
	 * Called when the ARM shade for a currency pair gets updated and produces a new adjusted price.<br>
	 * Recalculates the damped spot price if necessary.
	 */	
	public void armShadeUpdated(ReflexSpotPrice spotPrice, CcyConfig config, int roundingStyle);

}
