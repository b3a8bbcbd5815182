/*
 * Keeps one CalculatedPrice per currency pair, built on demand with a calculator chosen by the
 * pair's configured source, and keeps them current as spot rates, currency config, arm shades and
 * damped rates change. Each event first hands the damping cache a rounding style derived from the
 * spot mid and the pair's odd pip. It then makes sure the pair's price exists and runs
 * updatePrices, which dirties the pair and its dependent crosses and notifies listeners. Prices
 * are recomputed only when they are read.
 */
package com.db.reflex.crosscalculator;

import com.db.reflex.cache.ArmCache;
import com.db.reflex.cache.Cache;
import com.db.reflex.cache.CacheListener;
import com.db.reflex.cache.CrossDependenciesCache;
import com.db.reflex.cache.SpotAdminConfigCache;
import com.db.reflex.cache.SpotRateCache;
import com.db.reflex.damping.DampedSpotRateCache;
import com.db.reflex.damping.DampedSpotRateCalculator;
import com.db.reflex.damping.DampedSpotRateChangeListener;
import com.db.reflex.messages.config.ArmShade;
import com.db.reflex.messages.config.CcyConfig;
import com.db.reflex.messages.rates.ReflexSpotPrice;
import com.db.reflex.reflexIIutils.Utils;
import com.db.reflex.rounder.Rounder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class CalculatedPriceCacheImpl extends Cache implements CacheListener, CalculatedPriceCache, DampedSpotRateChangeListener {
	private static Logger log = Utils.getLogger(CalculatedPriceCache.class);
	protected SpotAdminConfigCache spotAdminConfigCache;
	protected ArmCache armCache;
	protected SpotRateCache spotRateCache;
	protected final CrossDependenciesCache crossDependenciesCache;
	protected final DampedSpotRateCache dampedSpotRateCache;
	protected final DampedSpotRateCalculator dampedSpotRateCalculator;
	/**
	 * Per-pair RoundingStyleCalculator, shared with that pair's SimplePriceCalc; replaced only
	 * when a forced recreate is requested.
	 */
	private final Map roundingStyleCalculators;
	protected final Spreader spreader = new Spreader();
	private boolean allLaddersMustBeTradeable;
	private Map interpTicksMap;
	
	public CalculatedPriceCacheImpl(SpotAdminConfigCache spotAdminConfigCache,
			ArmCache armCache, SpotRateCache spotRateCache,
			CrossDependenciesCache crossDependenciesCache, DampedSpotRateCache dampedSpotRateCache,
			DampedSpotRateCalculator dampedSpotRateCalculator, boolean allLaddersMustBeTradeable, Map interpTicksMap ) {
		this.spotAdminConfigCache = spotAdminConfigCache;
		this.armCache = armCache;
		this.spotRateCache = spotRateCache;
		this.crossDependenciesCache = crossDependenciesCache;
		this.dampedSpotRateCache = dampedSpotRateCache;
		this.dampedSpotRateCalculator = dampedSpotRateCalculator;
		roundingStyleCalculators = new HashMap();
		// Registers as a listener on the four source caches whose changes drive recalculation.
		spotRateCache.addCacheListener(this);
		spotAdminConfigCache.addSpotAdminConfigCacheListener(this);
		armCache.addCacheListener(this);
		dampedSpotRateCache.addCacheListener(this);
		this.allLaddersMustBeTradeable = allLaddersMustBeTradeable;
		this.interpTicksMap = interpTicksMap;
	}
	
	public void onCacheUpdate(Object key, Object value, Object oldValue) {
		if(value instanceof ReflexSpotPrice) {
			String ccyPair = (String) key;
			ReflexSpotPrice price = (ReflexSpotPrice) value;

			CcyConfig ccyConfig = spotAdminConfigCache.getCcyConfig(ccyPair);
			if(ccyConfig != null) {
				RoundingStyleCalculator calculator = getRoudingStyleCalculator(ccyPair, false);
				int roundingStyle = calculateRoundingStyle(ccyPair, price, calculator);
				dampedSpotRateCache.priceUpdated(price, ccyConfig, roundingStyle);
			}
			
			CalculatedPrice cp = getPrice(ccyPair);
			if (null == cp) {
				cp = createNewCalculatedPrice(ccyPair, false);
			}
			updatePrices(ccyPair);
		} else if(value instanceof CcyConfig) {
			String ccyPair = (String) key;
			CcyConfig newConf = (CcyConfig) value;
			CcyConfig oldConf = (CcyConfig) oldValue;
			// A pair is rebuilt when its source changes or, for a Cross source, its cross config
			// changes; the rounding calculator is replaced under the same condition, so the new
			// SimplePriceCalc is handed a new RoundingStyleCalculator rather than the old one.
			boolean forceRecreate = (
					!newConf.getSource().equals(oldConf.getSource()) ||
					  ((newConf.getSource().equalsIgnoreCase("Cross") && !newConf.getCrossConfig().equals(oldConf.getCrossConfig()))));

			ReflexSpotPrice price = spotRateCache.getPrice(ccyPair);
			RoundingStyleCalculator calculator = getRoudingStyleCalculator(ccyPair, forceRecreate);
			// With no spot price there is no mid, so ROUND_NEAREST is used.
			int roundingStyle = (price != null) ? calculateRoundingStyle(ccyPair, price, calculator) : Rounder.ROUND_NEAREST;
			dampedSpotRateCache.ccyConfigUpdated(price, newConf, roundingStyle);
			
			CalculatedPrice cp = getPrice(ccyPair);
			// Passing true builds a new calculator even if one is cached; when the pair has no
			// config, the old CalculatedPrice stays in place.
			if (cp == null || forceRecreate) {
				cp = createNewCalculatedPrice(ccyPair, true);
			}
			updatePrices(ccyPair);
		} else if (value instanceof ArmShade) {
			String ccyPair = (String) key;
			ReflexSpotPrice price = spotRateCache.getPrice(ccyPair);
			CcyConfig ccyConfig = spotAdminConfigCache.getCcyConfig(ccyPair);
			if(ccyConfig != null && price != null) {
				RoundingStyleCalculator calculator = getRoudingStyleCalculator(ccyPair, false);
				int roundingStyle = calculateRoundingStyle(ccyPair, price, calculator);
				dampedSpotRateCache.armShadeUpdated(price, ccyConfig, roundingStyle);
			}
			
			CalculatedPrice cp = getPrice(ccyPair);
			if (null == cp) {
				cp = createNewCalculatedPrice(ccyPair, false);
			}
			updatePrices(ccyPair);
		}
	}
	
	/**
	 * Rounding style depends on the mid and the pair's odd pip from the arm cache; bid 1.2000 and
	 * ask 1.2004 give a mid of 1.2002.
	 */
	protected int calculateRoundingStyle(String ccyPair, ReflexSpotPrice price, RoundingStyleCalculator calculator) {
		return calculator.calculateRoundingStyle((price.getBid() +price.getAsk())/2.0, armCache.getOddPip(ccyPair));
	}
	
	/**
	 * Creates the calculator lazily; force swaps in a new one, and any SimplePriceCalc already
	 * holding the old instance keeps it.
	 */
	protected RoundingStyleCalculator getRoudingStyleCalculator(String ccyPair, boolean force) {
		RoundingStyleCalculator calculator = (RoundingStyleCalculator) roundingStyleCalculators.get(ccyPair);
		if(calculator == null || force) {
			calculator = new RoundingStyleCalculator();
			roundingStyleCalculators.put( ccyPair, calculator);
		}
		return calculator;
	}
	
	public CrossDependenciesCache getCrossDependenciesCache() {
		return crossDependenciesCache;
	}
	
	/**
	 * Dirties the pair and notifies its listeners, then does the same for every dependent cross
	 * under the dependencies cache lock, creating dependents that have no price yet. Listeners
	 * receive the CalculatedPrice itself, which recomputes on its first read.
	 */
	private void updatePrices(String ccyPair) {
		CalculatedPrice cp = getPrice(ccyPair);
		if (null != cp) {
			cp.setDirty();
		}
		tellListeners(ccyPair, cp, null);

		synchronized(crossDependenciesCache) {
			Set dependencies = crossDependenciesCache.getDependents(ccyPair);
			
			if (dependencies != null) {
				
				// take a copy
				dependencies = new HashSet(dependencies);
				
				// first, make dirty
				Iterator iter = dependencies.iterator();
				// All dependents are dirtied before any listener runs, so a listener reading one
				// dependent through another never sees a stale cached value.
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
	}

	/**
	 * An absent pair is built on the spot, so null comes back only when the pair has no currency
	 * config.
	 */
	public CalculatedPrice getPrice(String ccyPair) {
		CalculatedPrice cp = (CalculatedPrice) get(ccyPair);

		if (null == cp) {
			cp = createNewCalculatedPrice(ccyPair, false);
		}
		
		return cp;
	}
	
	/**
	 * Builds and stores a price only when none is cached or forceNewCalculator is set, and
	 * otherwise returns the cached one. A "Cross" source in any case gets a CrossPriceCalculator
	 * and "Reciprocal" a ReciprocalCalculator. Any other source gets a SimplePriceCalc sharing
	 * this cache's spreader and the pair's rounding calculator.
	 */
	protected CalculatedPrice createNewCalculatedPrice(String ccyPair, boolean forceNewCalculator) {
		CalculatedPrice cp = (CalculatedPrice) get(ccyPair);
		
		if(null == cp || forceNewCalculator) {
			CcyConfig ccyConfig = spotAdminConfigCache.getCcyConfig(ccyPair);

			if (null == ccyConfig) {
				log.warn("Null ccyConfig for " + ccyPair + " - ignoring price change");
			} else {
				ReflexSpotPrice currentRate = spotRateCache.getPrice(ccyPair);

				String source = ccyConfig.getSource();
				if (source.equalsIgnoreCase("Cross")) {
					CrossPriceCalculator cpc = new CrossPriceCalculator(ccyConfig.getCrossConfig(), 
							spotAdminConfigCache, armCache,
							spotRateCache, 
							this, interpTicksMap);
							cp = new CalculatedPrice(ccyPair,cpc) ;
					} else if (source.equalsIgnoreCase("Reciprocal")) {
						PriceCalculator rc = new ReciprocalCalculator(
								spotAdminConfigCache, armCache, spotRateCache, this, interpTicksMap, ccyPair);	
						cp = new CalculatedPrice(ccyPair,rc);

					} else {
						RoundingStyleCalculator roundingStyleCalculator = getRoudingStyleCalculator(ccyPair, false);
						SimplePriceCalc spc = new SimplePriceCalc(spotAdminConfigCache, 
								armCache, spotRateCache, dampedSpotRateCache, dampedSpotRateCalculator, spreader, roundingStyleCalculator, ccyPair, allLaddersMustBeTradeable, interpTicksMap);
						cp = new CalculatedPrice(ccyPair, spc);					
				}
				
				put(ccyPair, cp, null != currentRate);
			}
		}
		
		return cp;
	}

	/**
	 * Called when a damped rate changes; makes sure the pair has a price, then dirties it and its
	 * dependents and notifies listeners.
	 */
	public void dampedRateUpdated(String ccyPair) {
		CalculatedPrice cp = getPrice(ccyPair);
		if (null == cp) {
			cp = createNewCalculatedPrice(ccyPair, false);
		}
		updatePrices(ccyPair);
	}
}
