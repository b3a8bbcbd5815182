/*
 * Builds a small pricing setup for the tests. Configs are stored first, then the damped rate
 * cache, the cross dependencies and the calculated price cache are built over them, and a listener
 * records each key the price cache reports. Tests feed rates through rate or spot and read results
 * through price or the public caches. The static helpers build direct, cross and reciprocal
 * configs, and every direct config gets the same three-rung ladder scaled by its tick.
 */
package com.db.reflex.crosscalculator;

import com.db.reflex.cache.ArmCache;
import com.db.reflex.cache.CacheListener;
import com.db.reflex.cache.CrossDependenciesCache;
import com.db.reflex.cache.OutputSpotRateCache;
import com.db.reflex.cache.SpotAdminConfigCache;
import com.db.reflex.damping.DampedSpotRateCache;
import com.db.reflex.damping.DampedSpotRateCacheImpl;
import com.db.reflex.damping.DampedSpotRateCalculator;
import com.db.reflex.damping.PseudoDampedSpotRateCache;
import com.db.reflex.messages.config.CcyConfig;
import com.db.reflex.messages.config.CrossConfig;
import com.db.reflex.messages.config.LadderGroup;
import com.db.reflex.messages.config.LadderRung;
import com.db.reflex.messages.config.SubLadder;
import com.db.reflex.messages.rates.ReflexSpotPrice;
import com.db.reflex.messages.rates.SimplePrice;

import java.util.List;
import java.util.Vector;

import org.junit.Assert;

/**
 * Wires the pricing core for the tests as the engine does: every config stored first, then the
 * caches, then spot rates put with tell = true.
 */
public class Engine {
	/**
	 * The name of the only ladder group that direct configs get, which is also their default
	 * ladder.
	 */
	public static final String CORE = "Core";

	public final SpotAdminConfigCache configs = new SpotAdminConfigCache();
	public final ArmCache arms = new ArmCache();
	public final OutputSpotRateCache rates = new OutputSpotRateCache();
	public final DampedSpotRateCalculator dampedCalculator = new DampedSpotRateCalculator();
	public final DampedSpotRateCache damped;
	/**
	 * Reads each pair's tick from configs, and a test can override an entry with put.
	 */
	public final DefaultTicksMap ticks = new DefaultTicksMap(configs);
	public final CalculatedPriceCacheImpl prices;
	/** the pairs the calculated price cache told its listener of */
	public final List told = new Vector();

	/** EURUSD and USDJPY priced from their own rates, EURJPY their cross, USDEUR the reciprocal of EURUSD */
	public Engine() {
		this(new CcyConfig[] { direct("EURUSD", 0.0001, 0.0), direct("USDJPY", 0.01, 0.0),
				cross("EURJPY", "EURUSD", "USDJPY", false, 0.01), reciprocal("USDEUR", 0.0001) }, false, false);
	}

	/**
	 * pseudoDamping picks the PseudoDampedSpotRateCache, which the tests expect to damp on each
	 * rate update, over the timed DampedSpotRateCacheImpl; bridge picks CalculatedPriceBridgeCache
	 * over CalculatedPriceCacheImpl.
	 */
	public Engine(CcyConfig[] ccyConfigs, boolean pseudoDamping, boolean bridge) {
		for (int i = 0; i < ccyConfigs.length; i++) {
			configs.putCcyConfig(ccyConfigs[i]);
		}
		damped = pseudoDamping ? (DampedSpotRateCache) new PseudoDampedSpotRateCache(dampedCalculator)
				: new DampedSpotRateCacheImpl(dampedCalculator);
		CrossDependenciesCache dependencies = new CrossDependenciesCache(configs);
		prices = bridge ? new CalculatedPriceBridgeCache(configs, arms, rates, dependencies, damped, dampedCalculator, false)
				: new CalculatedPriceCacheImpl(configs, arms, rates, dependencies, damped, dampedCalculator, false, ticks);
		// Every reported key is appended, repeats included, so the size of told counts updates
		// rather than pairs.
		prices.addCacheListener(new CacheListener() {
			public void onCacheUpdate(Object key, Object value, Object oldValue) {
				told.add(key);
			}
		});
	}

	/**
	 * A ladder whose active sub-ladder has rungs of 1, 5 and 10 million, spread at least 2, 4 and 6 ticks.
	 */
	public static LadderGroup ladder(String name, double tick, double phi, boolean manualTradeable, boolean enabled) {
		// With a tick of 0.0001 the rungs allow spreads of 0.0002 to 0.0004 at 1 million, 0.0004
		// to 0.0006 at 5 million and 0.0006 to 0.001 at 10 million.
		LadderRung[] rungs = {
				new LadderRung(1000000, 2 * tick, 4 * tick, enabled),
				new LadderRung(5000000, 4 * tick, 6 * tick, enabled),
				new LadderRung(10000000, 6 * tick, 10 * tick, enabled) };
		return new LadderGroup(name, manualTradeable, 0.0, new SubLadder[] { new SubLadder("Normal", phi, 0.0, false, rungs) }, "Normal");
	}

	public static CcyConfig direct(String ccyPair, double tick, double phi) {
		CcyConfig config = new CcyConfig(ccyPair, "Blend", tick);
		// The core ladder is also the config's default ladder.
		config.setLadders(new LadderGroup[] { ladder(CORE, tick, phi, true, true) }, CORE);
		return config;
	}

	public static CcyConfig cross(String ccyPair, String leg1, String leg2, boolean division, double tick) {
		CcyConfig config = new CcyConfig(ccyPair, "Cross", tick);
		// The cross adjustment is 0.0, and CrossPriceCalculatorTest sets its own CrossConfig when
		// it needs one.
		config.setCrossConfig(new CrossConfig(ccyPair, leg1, leg2, division, 0.0, 1.0));
		return config;
	}

	public static CcyConfig reciprocal(String ccyPair, double tick) {
		return new CcyConfig(ccyPair, "Reciprocal", tick);
	}

	/** A tradeable rate from the feed, with a tradeable ladder price for each ladder of the pair's config */
	public ReflexSpotPrice spot(String ccyPair, double bid, double ask, long time) {
		ReflexSpotPrice rate = new ReflexSpotPrice(ccyPair, bid, ask, true, "Feed", time);
		// Looks up the pair's config, so that config must be stored first; tests that want
		// untradeable reasons call addLadder again for the core ladder afterwards.
		LadderGroup[] ladders = configs.getCcyConfig(ccyPair).getLadders();
		for (int i = 0; i < ladders.length; i++) {
			rate.addLadder(ladders[i].getName(), new String[0], true);
		}
		return rate;
	}

	public void rate(String ccyPair, double bid, double ask, long time) {
		rates.put(ccyPair, spot(ccyPair, bid, ask, time), true);
	}

	public void rate(String ccyPair, double bid, double ask) {
		// The rate time defaults to 1000 ms, and the damping tests pass explicit times when the
		// gap between rates matters.
		rate(ccyPair, bid, ask, 1000L);
	}

	public SimplePrice price(String ccyPair) {
		// This is the price with no amount or ladder map.
		return prices.getPrice(ccyPair).getPrice();
	}

	public static void assertPrice(double bid, double ask, boolean tradeable, SimplePrice price) {
		// The 1e-9 tolerance absorbs floating-point error in values such as 1.0999 / 1.2501.
		Assert.assertEquals("bid", bid, price.getBid(), 1e-9);
		Assert.assertEquals("ask", ask, price.getAsk(), 1e-9);
		Assert.assertEquals("tradeable", tradeable, price.isTradeable());
	}
}
