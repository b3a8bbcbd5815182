package com.db.reflex.crosscalculator;

import static com.db.reflex.crosscalculator.Engine.assertPrice;
import static com.db.reflex.crosscalculator.SimplePriceCalcTest.assertReasons;
import static org.junit.Assert.assertEquals;

import com.db.reflex.messages.config.CcyConfig;
import com.db.reflex.messages.config.CrossConfig;
import com.db.reflex.messages.rates.ReflexSpotPrice;

import java.util.HashMap;

import org.junit.Test;

public class CrossPriceCalculatorTest {

	/*
	 * EURJPY = EURUSD 1.0999/1.1001 * USDJPY 149.99/150.01: 164.974001/165.026001, rounded nearest
	 * to 164.98/165.03; the legs' half spreads give 1.1 * 0.01 + 150 * 0.0001 = 0.026, rounded up
	 * to half a tick, 0.03, which spreads to 164.975/165.035 and rounds down to 164.97/165.03.
	 */
	@Test
	public void crossPrice() {
		Engine e = new Engine();
		ReflexSpotPrice rate = e.spot("EURUSD", 1.0999, 1.1001, 1000L);
		// The Core ladder gets the reason Stale. The cross reports it and still stays tradeable.
		rate.addLadder(Engine.CORE, new String[] { "Stale" }, true);
		e.rates.put("EURUSD", rate, true);
		e.rate("USDJPY", 149.99, 150.01);
		assertPrice(164.97, 165.03, true, e.price("EURJPY"));
		assertReasons(new String[] { "Stale" }, e.prices.getPrice("EURJPY").getReasons());

		// the USDJPY leg's 1 million limit is 1000000 / 1.1001 euros
		assertEquals(1000000 / 1.1001, e.prices.getPrice("EURJPY").getMinSizeLimit(null), 1e-6);
		// The max works the same way: USDJPY's 10 million rung over EURUSD's ask.
		assertEquals(10000000 / 1.1001, e.prices.getPrice("EURJPY").getMaxSizeLimit(null), 1e-6);

		// cross adjustment 0.02 and manual shade 0.03 move every step by 0.05
		CcyConfig shaded = new CcyConfig("EURJPY", "Cross", 0.01);
		shaded.setCrossConfig(new CrossConfig("EURJPY", "EURUSD", "USDJPY", false, 0.02, 1.0));
		shaded.setManualShade(0.03);
		e.configs.putCcyConfig(shaded);
		// So 164.97/165.03 becomes 165.02/165.08.
		assertPrice(165.02, 165.08, true, e.price("EURJPY"));
	}

	/*
	 * EURGBP = EURUSD 1.0999/1.1001 / GBPUSD 1.2499/1.2501: 0.8798496/0.8801504, rounded nearest
	 * up to 0.8799/0.8802; its half spread, (1.1 * 0.0001 + 1.25 * 0.0001) / 1.25^2 = 0.00015,
	 * is already that price's.
	 */
	@Test
	public void dividedLegs() {
		Engine e = new Engine(new CcyConfig[] { Engine.direct("EURUSD", 0.0001, 0.0), Engine.direct("GBPUSD", 0.0001, 0.0),
				Engine.cross("EURGBP", "EURUSD", "GBPUSD", true, 0.0001) }, false, false);
		e.rate("EURUSD", 1.0999, 1.1001);
		e.rate("GBPUSD", 1.2499, 1.2501);
		assertPrice(0.8799, 0.8802, true, e.price("EURGBP"));
	}

	@Test
	public void missingLegAndCircularConfig() {
		Engine e = new Engine();
		e.rate("EURUSD", 1.0999, 1.1001);
		// With only one leg priced, the cross is 0/0, untradeable, with reason Source.
		assertPrice(0, 0, false, e.price("EURJPY"));
		assertReasons(new String[] { "Source" }, e.prices.getPrice("EURJPY").getReasons());

		// a leg with a rate but no price for its core ladder
		e.rates.put("USDJPY", new ReflexSpotPrice("USDJPY", 149.99, 150.01, true, "Feed", 1000L), true);
		// This rate is put without ladder prices, unlike Engine.rate, so the cross still has no
		// source at 1 million JPY.
		assertPrice(0, 0, false, e.prices.getPrice("EURJPY").getPrice("JPY", 1000000, null));
		assertReasons(new String[] { "Source" }, e.prices.getPrice("EURJPY").getReasons());

		// a leg with no config
		e = new Engine(new CcyConfig[] { Engine.direct("EURUSD", 0.0001, 0.0),
				Engine.cross("EURJPY", "EURUSD", "USDJPY", false, 0.01) }, false, false);
		e.rate("EURUSD", 1.0999, 1.1001);
		// Without the leg's config there are no rungs, so both size limits are zero.
		assertEquals(0, e.prices.getPrice("EURJPY").getMinSizeLimit(null), 0);
		assertEquals(0, e.prices.getPrice("EURJPY").getMaxSizeLimit(null), 0);
		assertReasons(new String[] { "Source" }, e.prices.getPrice("EURJPY").getLadderReasons(new HashMap()));

		// EURJPY from JPYEUR, the reciprocal of EURJPY
		e = new Engine(new CcyConfig[] { Engine.direct("EURUSD", 0.0001, 0.0), Engine.reciprocal("JPYEUR", 0.000001),
				Engine.cross("EURJPY", "EURUSD", "JPYEUR", true, 0.01) }, false, false);
		e.rate("EURUSD", 1.0999, 1.1001);
		// EURJPY needs JPYEUR, which needs EURJPY. Both report Circular and the lookup ends.
		assertPrice(0, 0, false, e.price("EURJPY"));
		assertReasons(new String[] { "Circular" }, e.prices.getPrice("EURJPY").getReasons());
		assertReasons(new String[] { "Circular" }, e.prices.getPrice("JPYEUR").getReasons());

		// USDJPY from EURJPY, which it is a leg of
		e = new Engine(new CcyConfig[] { Engine.direct("EURUSD", 0.0001, 0.0), Engine.cross("USDJPY", "EURJPY", "EURUSD", true, 0.01),
				Engine.cross("EURJPY", "EURUSD", "USDJPY", false, 0.01) }, false, false);
		// No rates are put: the config alone is enough for the cycle to be reported.
		assertReasons(new String[] { "Circular" }, e.prices.getPrice("EURJPY").getLadderReasons(new HashMap()));
	}
}
