package com.db.reflex.crosscalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.db.reflex.cache.DelayedForwardsCache;
import com.db.reflex.messages.config.CcyConfig;
import com.db.reflex.messages.rates.ForwardRate;
import com.db.reflex.messages.rates.ForwardTenor;
import com.db.reflex.messages.rates.SimplePrice;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

/*
 * EURJPY = EURUSD * USDJPY, crossed through USD. EURUSD's value date is 14-Dec, its delayed curve
 * taken then has 0/0 points on 14-Dec and 7/14 on 21-Dec, in ticks of 0.0001. An adjusted leg
 * takes its ask points on its bid and its bid points on its ask. Unadjusted, 1.0999/1.1001 times
 * 149.99/150.01 has the mid 165.000001.
 */
public class CrossAdjustmentCalculatorTest {
	/**
	 * EURUSD's value date, where its curve has 0/0 points.
	 */
	private static final String SPOT = "14-Dec-2026";

	private final Engine e = new Engine();
	/**
	 * Holds the engine's own config objects. Setting a value date here changes the engine's config
	 * too, but removing a key does not.
	 */
	private final Map ccyConfigs = new HashMap();
	/**
	 * Not final: a test swaps in an empty cache so there is no curve, and adjustment() picks up
	 * the new one.
	 */
	private DelayedForwardsCache forwards = new DelayedForwardsCache();

	public CrossAdjustmentCalculatorTest() throws Exception {
		e.rate("EURUSD", 1.0999, 1.1001);
		e.rate("USDJPY", 149.99, 150.01);
		String[] ccyPairs = { "EURUSD", "USDJPY", "EURJPY" };
		for (int i = 0; i < ccyPairs.length; i++) {
			ccyConfigs.put(ccyPairs[i], e.configs.getCcyConfig(ccyPairs[i]));
		}
		// EURUSD stays at spot. Only the cross and USDJPY take the date passed to adjustment().
		config("EURUSD").setValueDate(SPOT);
		// Per-day bounds on EURUSD's points: 0.001 a day over 7 days is 0.007, which covers the
		// curve's 1W ask of 0.0014.
		config("EURUSD").setForwardPoints(0.0, 0.001);
		// Points in ticks of 0.0001, so 7/14 means 0.0007/0.0014.
		ForwardRate curve = new ForwardRate("EURUSD", 0.0001);
		curve.addTenor(tenor("SP", SPOT, 0, 0));
		curve.addTenor(tenor("1W", "21-Dec-2026", 7, 14));
		forwards.putDelayedRate(curve, SPOT);
	}

	private CcyConfig config(String ccyPair) {
		return (CcyConfig) ccyConfigs.get(ccyPair);
	}

	private static ForwardTenor tenor(String name, String valueDate, double bid, double ask) throws Exception {
		ForwardTenor tenor = new ForwardTenor();
		tenor.setTenorName(name);
		tenor.setValueDate(new SimpleDateFormat("dd-MMM-yyyy", Locale.UK).parse(valueDate));
		tenor.setBid(bid);
		tenor.setAsk(ask);
		tenor.setTradeable(true);
		return tenor;
	}

	/** EURJPY and USDJPY for valueDate, EURUSD spot */
	private CrossAdjustment adjustment(String valueDate) throws CrossCalculationException {
		config("EURJPY").setValueDate(valueDate);
		config("USDJPY").setValueDate(valueDate);
		// A new calculator on every call, so it uses the current forwards cache and configs.
		CrossAdjustmentCalculator calculator = new CrossAdjustmentCalculator(e.prices, forwards);
		calculator.setCcyConfigCache(ccyConfigs);
		return calculator.getCrossAdjustment(config("EURJPY"));
	}

	private static void assertAdjustment(double adjustment, boolean tradeable, CrossAdjustment actual) {
		assertEquals(adjustment, actual.getAdjustment(), 1e-9);
		assertEquals(tradeable, actual.isTradeable());
	}

	@Test
	public void crossAdjustmentFromTheCurve() throws Exception {
		// At spot the curve's 0/0 points give no adjustment.
		assertAdjustment(0.0, true, adjustment(SPOT));
		// 1W exactly: EURUSD 1.1013/1.1008, crossed mid 165.1574975
		assertAdjustment(0.1574965, true, adjustment("21-Dec-2026"));
		// one day of seven: 1/2 points, EURUSD 1.1001/1.1002, crossed mid 165.0225005
		assertAdjustment(0.0224995, true, adjustment("15-Dec-2026"));
	}

	@Test
	public void forwardPointsFromTheConfig() throws Exception {
		// the 1W ask of 0.0014 is above 7 days of 0.0001: 0.0007, EURUSD 1.1006/1.1008, crossed mid 165.105001
		config("EURUSD").setForwardPoints(0.0, 0.0001);
		// Points taken from the config rather than the curve still give an adjustment, but an
		// untradeable one.
		assertAdjustment(0.105, false, adjustment("21-Dec-2026"));

		// no curve: the mid of 0.0001 and 0.0003 for a day, EURUSD 1.1001/1.1003, crossed mid 165.030001
		forwards = new DelayedForwardsCache();
		config("EURUSD").setForwardPoints(0.0001, 0.0003);
		// With no curve at all the adjustment is untradeable too.
		assertAdjustment(0.03, false, adjustment("15-Dec-2026"));
	}

	/*
	 * USDCHF = USDJPY / CHFJPY and GBPCHF = GBPJPY / CHFJPY cross through JPY, so their adjustments
	 * go through the USD pairs: CHFUSD (no points), GBPUSD (0.0001 a day) and USDJPY (-0.01 a day).
	 */
	@Test
	public void routesThroughUsd() throws Exception {
		String tomorrow = "15-Dec-2026";
		CcyConfig usdjpy = valueDate(Engine.direct("USDJPY", 0.01, 0.0), tomorrow);
		usdjpy.setForwardPoints(-0.01, -0.01);
		CcyConfig chfusd = valueDate(Engine.direct("CHFUSD", 0.0001, 0.0), SPOT);
		chfusd.setForwardPoints(0.0, 0.0);
		CcyConfig gbpusd = valueDate(Engine.direct("GBPUSD", 0.0001, 0.0), SPOT);
		gbpusd.setForwardPoints(0.0001, 0.0001);
		CcyConfig[] configs = { usdjpy, chfusd, gbpusd, valueDate(Engine.direct("CHFJPY", 0.01, 0.0), SPOT),
				valueDate(Engine.direct("GBPJPY", 0.01, 0.0), SPOT),
				valueDate(Engine.cross("USDCHF", "USDJPY", "CHFJPY", true, 0.0001), tomorrow),
				valueDate(Engine.cross("GBPCHF", "GBPJPY", "CHFJPY", true, 0.0001), tomorrow) };
		Engine routes = new Engine(configs, false, false);
		Map configsByPair = new HashMap();
		for (int i = 0; i < configs.length; i++) {
			configsByPair.put(configs[i].getCcyPair(), configs[i]);
		}
		routes.rate("USDJPY", 149.99, 150.01);
		routes.rate("CHFJPY", 164.99, 165.01);
		routes.rate("CHFUSD", 1.0999, 1.1001);
		routes.rate("GBPUSD", 1.2499, 1.2501);
		// An empty forwards cache, so every point here comes from the configs' forward points.
		CrossAdjustmentCalculator calculator = new CrossAdjustmentCalculator(routes.prices, new DelayedForwardsCache());
		calculator.setCcyConfigCache(configsByPair);

		// a day of USDJPY points through CHFUSD * USDJPY moves CHFJPY by -0.010999/-0.011001
		double adjusted = (149.99 / (165.01 - 0.010999) + 150.01 / (164.99 - 0.011001)) / 2;
		assertAdjustment(adjusted - (149.99 / 165.01 + 150.01 / 164.99) / 2, false,
				calculator.getCrossAdjustment(configs[5]));
		// GBPCHF = GBPUSD / CHFUSD, GBPUSD a day on
		adjusted = (1.25 / 1.1001 + 1.2502 / 1.0999) / 2;
		assertAdjustment(adjusted - (1.2499 / 1.1001 + 1.2501 / 1.0999) / 2, false,
				calculator.getCrossAdjustment(configs[6]));

		// neither USDCHF nor CHFUSD has points or a source to prefer
		configsByPair.put("USDCHF", new CcyConfig("USDCHF", "Feed", 0.0001));
		configsByPair.put("CHFUSD", new CcyConfig("CHFUSD", "Feed", 0.0001));
		assertFails(calculator, configs[6], "Cannot decide");
	}

	/**
	 * Sets the date in place and returns the same config, so it can be used inside the array
	 * literal.
	 */
	private static CcyConfig valueDate(CcyConfig config, String valueDate) {
		config.setValueDate(valueDate);
		return config;
	}

	@Test
	public void failuresAndUntradeablePrices() throws Exception {
		CrossAdjustmentCalculator calculator = new CrossAdjustmentCalculator(e.prices, forwards);
		calculator.setCcyConfigCache(ccyConfigs);
		// This instance is fresh, so EURJPY has no value date yet and the calculator fails naming
		// it.
		config("USDJPY").setValueDate("15-Dec-2026");
		assertFails(calculator, config("EURJPY"), "value date is null");
		config("EURJPY").setValueDate("15-Dec-2026");

		// A missing leg config is a failure, not zero points.
		ccyConfigs.remove("USDJPY");
		assertFails(calculator, config("EURJPY"), "no config for USDJPY");
		ccyConfigs.put("USDJPY", e.configs.getCcyConfig("USDJPY"));

		// An array so the anonymous validator reads whatever value the test sets later.
		final boolean[] valid = { false };
		calculator.setUntradeablePriceValidator(new PriceValidator() {
			public boolean isValid(String ccyPair, SimplePrice price) {
				return valid[0];
			}
		});
		e.rate("USDJPY", 149.99, 150.01, 1000L);
		// The feed rate itself is made untradeable, then the calculated price is marked dirty so
		// that it recalculates from that rate.
		e.rates.getPrice("USDJPY").setTradeable(false);
		e.prices.getPrice("USDJPY").setDirty();
		// While the validator rejects the untradeable leg the adjustment fails. Once it accepts,
		// the adjustment comes back untradeable.
		assertFails(calculator, config("EURJPY"), "No calculated spot price for USDJPY");
		valid[0] = true;
		assertFalse(calculator.getCrossAdjustment(config("EURJPY")).isTradeable());

		// A zero leg fails even though the validator now accepts everything.
		e.rate("USDJPY", 0, 0);
		assertFails(calculator, config("EURJPY"), "USDJPY price is zero");
	}

	private static void assertFails(CrossAdjustmentCalculator calculator, CcyConfig config, String message) {
		try {
			calculator.getCrossAdjustment(config);
			fail("no exception for " + message);
		} catch (CrossCalculationException ex) {
			// Passes if the message contains the text anywhere, not only if it equals it.
			assertTrue(ex.getMessage(), ex.getMessage().indexOf(message) >= 0);
		}
	}
}
