/*
 * Builds a small pricing setup and prints what it gives: EURUSD and USDJPY priced directly, EURJPY
 * as their cross and USDEUR as the reciprocal of EURUSD. All four configs go in before anything
 * reads them, so no first put tells a listener; the caches are then built on that config cache,
 * spot rates are put with tell = true, and the calculated prices are read pair by pair and once
 * for a larger amount.
 */
package com.db.reflex.example;

import com.db.reflex.cache.ArmCache;
import com.db.reflex.cache.CacheListener;
import com.db.reflex.cache.CrossDependenciesCache;
import com.db.reflex.cache.SpotAdminConfigCache;
import com.db.reflex.cache.SpotRateCache;
import com.db.reflex.crosscalculator.CalculatedPrice;
import com.db.reflex.crosscalculator.CalculatedPriceCacheImpl;
import com.db.reflex.crosscalculator.DefaultTicksMap;
import com.db.reflex.damping.DampedSpotRateCacheImpl;
import com.db.reflex.damping.DampedSpotRateCalculator;
import com.db.reflex.messages.config.CcyConfig;
import com.db.reflex.messages.config.CrossConfig;
import com.db.reflex.messages.config.LadderGroup;
import com.db.reflex.messages.config.LadderRung;
import com.db.reflex.messages.config.SubLadder;
import com.db.reflex.messages.rates.ReflexSpotPrice;
import com.db.reflex.messages.rates.SimplePrice;
import com.db.reflex.reflexIIutils.Utils;

import java.util.Arrays;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Wires the pricing core as the engine does: configs first, then the caches, then spot rates,
 * then reads the calculated prices.
 */
public class PricingExample {

	public static void main(String[] args) {
		// Console logging at WARN, so only warnings and errors show beside the printed lines.
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.WARN);

		SpotAdminConfigCache configCache = new SpotAdminConfigCache();
		configCache.putCcyConfig(directConfig("EURUSD", 0.0001));
		configCache.putCcyConfig(directConfig("USDJPY", 0.01));
		// EURJPY is EURUSD times USDJPY: division false, no mid adjustment, and a spread
		// percentage of 1.0 that leaves the spread unscaled.
		CcyConfig eurjpy = new CcyConfig("EURJPY", "Cross", 0.01);
		eurjpy.setCrossConfig(new CrossConfig("EURJPY", "EURUSD", "USDJPY", false, 0.0, 1.0));
		configCache.putCcyConfig(eurjpy);
		// USDEUR has no ladders; with its halves swapped it reads EURUSD, so
		// getDependents("EURUSD") holds both EURJPY and USDEUR.
		configCache.putCcyConfig(new CcyConfig("USDEUR", "Reciprocal", 0.0001));

		ArmCache armCache = new ArmCache();
		SpotRateCache spotRateCache = new SpotRateCache();
		CrossDependenciesCache crossDependenciesCache = new CrossDependenciesCache(configCache);
		DampedSpotRateCalculator dampedSpotRateCalculator = new DampedSpotRateCalculator();
		// The same damped-rate calculator goes to both this cache and the prices cache.
		DampedSpotRateCacheImpl dampedSpotRateCache = new DampedSpotRateCacheImpl(dampedSpotRateCalculator);
		CalculatedPriceCacheImpl prices = new CalculatedPriceCacheImpl(configCache, armCache, spotRateCache,
				crossDependenciesCache, dampedSpotRateCache, dampedSpotRateCalculator, false, new DefaultTicksMap(configCache));
		prices.addCacheListener(new CacheListener() {
			public void onCacheUpdate(Object key, Object value, Object oldValue) {
				System.out.println("told of " + key);
			}
		});

		// Rates come only after every config is loaded; neither put replaces a rate yet, so
		// listeners get a null old value.
		spotRateCache.put("EURUSD", spotRate("EURUSD", 1.1000, 1.1001), true);
		spotRateCache.put("USDJPY", spotRate("USDJPY", 150.00, 150.01), true);

		String[] ccyPairs = { "EURUSD", "USDJPY", "EURJPY", "USDEUR" };
		for (int i = 0; i < ccyPairs.length; i++) {
			CalculatedPrice cp = prices.getPrice(ccyPairs[i]);
			SimplePrice price = cp.getPrice();
			System.out.println(ccyPairs[i] + " " + format(price) + (price.isTradeable() ? " tradeable" : " untradeable")
					+ ", reasons " + Arrays.asList(cp.getReasons()));
		}
		// 7,000,000 lies past the 5,000,000 rung and within the 10,000,000 rung of the Core
		// ladder.
		System.out.println("EURUSD for 7 million " + format(prices.getPrice("EURUSD").getPrice("EUR", 7000000, null)));
	}

	/**
	 * Spreads scale with the tick: for EURUSD (tick 0.0001) the first rung spans 0.0002 to 0.0004
	 * and is the core rung; phi 0.0 leaves the ladder undamped.
	 */
	private static CcyConfig directConfig(String ccyPair, double tick) {
		LadderRung[] rungs = {
				new LadderRung(1000000, 2 * tick, 4 * tick, true),
				new LadderRung(5000000, 4 * tick, 6 * tick, true),
				new LadderRung(10000000, 6 * tick, 10 * tick, true) };
		SubLadder active = new SubLadder("Normal", 0.0, 0.0, false, rungs);
		CcyConfig config = new CcyConfig(ccyPair, "Blend", tick);
		config.setLadders(new LadderGroup[] { new LadderGroup("Core", true, 0.0, new SubLadder[] { active }, "Normal") }, "Core");
		return config;
	}

	private static ReflexSpotPrice spotRate(String ccyPair, double bid, double ask) {
		ReflexSpotPrice rate = new ReflexSpotPrice(ccyPair, bid, ask, true, "Feed", System.currentTimeMillis());
		// Named Core to match the config's ladder group; getLadder returns null for any other
		// name.
		rate.addLadder("Core", new String[0], true);
		return rate;
	}

	/**
	 * Rounds each side to six decimals, halves up: 1.1000504 prints as 1.10005.
	 */
	private static String format(SimplePrice price) {
		return Utils.round(price.getBid(), 6) + "/" + Utils.round(price.getAsk(), 6);
	}
}
