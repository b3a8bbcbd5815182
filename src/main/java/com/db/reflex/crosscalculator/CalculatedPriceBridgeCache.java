/*
 * Calculated price cache that handles spot, config and arm shade events by its own rules. A spot
 * rate with a zero or infinite side is replaced by the previous rate and flagged untradeable
 * before any damping or dirtying happens. A config change rebuilds a pair only when its source
 * changes. Spot updates dirty the pair and its dependent crosses, then notify listeners;
 * setAllUntradable replays each cached spot price through that same path.
 */
package com.db.reflex.crosscalculator;

import com.db.reflex.cache.ArmCache;
import com.db.reflex.cache.CrossDependenciesCache;
import com.db.reflex.cache.OutputSpotRateCache;
import com.db.reflex.cache.SpotAdminConfigCache;
import com.db.reflex.damping.DampedSpotRateCache;
import com.db.reflex.damping.DampedSpotRateCalculator;
import com.db.reflex.messages.config.ArmShade;
import com.db.reflex.messages.config.CcyConfig;
import com.db.reflex.messages.rates.ReflexSpotPrice;
import com.db.reflex.reflexIIutils.Utils;
import com.db.reflex.rounder.Rounder;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

public class CalculatedPriceBridgeCache extends CalculatedPriceCacheImpl {
	private static Logger log = Utils.getLogger(CalculatedPriceBridgeCache.class);

	public CalculatedPriceBridgeCache(SpotAdminConfigCache spotAdminConfigCache,
			ArmCache armCache, OutputSpotRateCache outputSpotRateCache,
			CrossDependenciesCache crossDependenciesCache, DampedSpotRateCache dampedSpotRateCache, DampedSpotRateCalculator dampedSpotRateCalculator, boolean allLaddersMustBeTradeable) {
		// The output spot rate cache becomes the inherited spotRateCache, and calculators get no
		// interpolation ticks map.
		super(spotAdminConfigCache, armCache, outputSpotRateCache,
				crossDependenciesCache, dampedSpotRateCache, dampedSpotRateCalculator, allLaddersMustBeTradeable, null);
	}

	/**
	 * Flags each cached pair's spot price untradeable and feeds it back through onCacheUpdate as
	 * both new and old value, so damping, dirtying and notification run as for a live update;
	 * pairs without a spot price are skipped.
	 */
	public synchronized void setAllUntradable() {
		String [] ccypairs = (String []) getKeysAsSortedArray(0);
		log.info("Setting all rates in the cache to untradable. Cache size is "+ccypairs.length+" rate(s)");
		for (int i = 0; i < ccypairs.length; i++) {
			CalculatedPrice cp = getPrice(ccypairs[i]);
			if (cp != null) {
				ReflexSpotPrice spotPrice = spotRateCache.getPrice(ccypairs[i]);
				if (spotPrice != null) {
					spotPrice.setTradeable(false);
					onCacheUpdate(spotPrice.getCcyPair(), spotPrice, spotPrice);
				}
			}
		}
	}
	
	public void onCacheUpdate(Object key, Object value, Object oldValue) {
		if(value instanceof ReflexSpotPrice) {
			String ccyPair = (String) key;
			ReflexSpotPrice rfp = (ReflexSpotPrice) value;

			// a zero or infinite rate is unusable: fall back to the old price and mark it untradeable
			if(
				Utils.compareRates(rfp.getBid(), 0.0d) == 0 ||
				Utils.compareRates(rfp.getAsk(), 0.0d) == 0 ||
				Double.isInfinite(rfp.getBid()) ||
				Double.isInfinite(rfp.getAsk())) {
				// With no previous value the bad rate itself is kept, only flagged untradeable;
				// either way the result is written back to the spot cache.
				if (oldValue != null) {
					rfp = (ReflexSpotPrice) oldValue;
				}
				rfp.setTradeable(false);
				spotRateCache.put(ccyPair, rfp, false);
			}
			
			CcyConfig ccyConfig = spotAdminConfigCache.getCcyConfig(ccyPair);
			if(ccyConfig != null) {
					// rfp may already be the fallback old rate here, so its mid, not the rejected
					// one, sets the rounding style.
					RoundingStyleCalculator calculator = getRoudingStyleCalculator(ccyPair, false);
					int roundingStyle = calculateRoundingStyle(ccyPair, rfp, calculator);
					dampedSpotRateCache.priceUpdated(rfp, ccyConfig, roundingStyle);
			}
			
			CalculatedPrice cp = getPrice(ccyPair);
		
			if (null == cp) {
				cp = createNewCalculatedPrice(ccyPair, false);
			}
			
			if (null != cp) {
				cp.setDirty();
			}
		
			tellListeners(ccyPair, cp, null);

			synchronized(crossDependenciesCache) {
				Set dependencies = crossDependenciesCache.getDependents(ccyPair);
				
				if(dependencies != null) {
					
					// take a copy
					dependencies = new HashSet(dependencies);
					
					// first, make dirty
					Iterator iter = dependencies.iterator();
					// Every dependent is dirtied before any listener hears of one, so a listener
					// reading a cross that rests on another dependent gets a recomputed value, not
					// a stale one.
					while(iter.hasNext()) {
						String dependentCcyPair = (String) iter.next();
						CalculatedPrice dependentPrice = getPrice(dependentCcyPair);
						if(null == dependentPrice) {
							dependentPrice = createNewCalculatedPrice(dependentCcyPair, false);
						}
						dependentPrice.setDirty();
					}
					
					// now tell listeners about updates
					Iterator iter1 = dependencies.iterator();
					while(iter1.hasNext()) {
						String dependentCcyPair = (String) iter1.next();
						CalculatedPrice dependentPrice = getPrice(dependentCcyPair);
						tellListeners(dependentCcyPair, dependentPrice, null);
					}
				}
			}
		} else if(value instanceof CcyConfig) {
			String ccyPair = (String) key;

			CcyConfig newConf = (CcyConfig) value;
			CcyConfig oldConf = (CcyConfig) oldValue;
			// Unlike the base class, a changed cross config with the same source does not force a
			// rebuild here; when forceRecreate holds, the rounding calculator is replaced along
			// with the calculated price.
			boolean forceRecreate = !newConf.getSource().equals(oldConf.getSource());

			ReflexSpotPrice price = spotRateCache.getPrice(ccyPair);
			RoundingStyleCalculator calculator = getRoudingStyleCalculator(ccyPair, forceRecreate);
			// Without a spot price there is no mid, so ROUND_NEAREST is passed to the damping
			// cache.
			int roundingStyle = (price != null) ? calculateRoundingStyle(ccyPair, price, calculator) : Rounder.ROUND_NEAREST;
			dampedSpotRateCache.ccyConfigUpdated(price, newConf, roundingStyle);
			
			if(forceRecreate) {
				// the source of this calculated price has changed, so recreate it and
				// tell listeners explicitly that the price has changed.
				CalculatedPrice cp = createNewCalculatedPrice(ccyPair, true);
				tellListeners(ccyPair, cp, null);
			}
		} else if (value instanceof ArmShade) {
			String ccyPair = (String) key;
			ReflexSpotPrice price = spotRateCache.getPrice(ccyPair);
			CcyConfig ccyConfig = spotAdminConfigCache.getCcyConfig(ccyPair);
			if(ccyConfig != null && price != null) {
				RoundingStyleCalculator calculator = getRoudingStyleCalculator(ccyPair, false);
				int roundingStyle = calculateRoundingStyle(ccyPair, price, calculator);
				dampedSpotRateCache.armShadeUpdated(price, ccyConfig, roundingStyle);
			}
		}
	}
	
	public int size() {
		// Uses the same index argument as the key lookup in setAllUntradable.
		return size(0);
	}
	
}
