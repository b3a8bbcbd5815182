/*
 * Checks reciprocal pricing against EURUSD in the default Engine: the inverted and rounded price,
 * size limits, mid and sender. It then checks the untradeable cases of a reciprocal with no rate
 * or config and of two pairs that are each other's reciprocal, and finally a tick override.
 */
package com.db.reflex.crosscalculator;

import static com.db.reflex.crosscalculator.Engine.assertPrice;
import static com.db.reflex.crosscalculator.SimplePriceCalcTest.assertReasons;
import static org.junit.Assert.assertEquals;

import com.db.reflex.messages.config.CcyConfig;

import java.util.HashMap;

import org.junit.Test;

public class ReciprocalCalculatorTest {

	// USDEUR = 1 / EURUSD 1.0999/1.1001: 0.90900827/0.90917356, rounded out to 0.9090/0.9092
	@Test
	public void reciprocalPrice() {
		Engine e = new Engine();
		e.rate("EURUSD", 1.0999, 1.1001);
		CalculatedPrice cp = e.prices.getPrice("USDEUR");
		assertPrice(0.9090, 0.9092, true, cp.getPrice());
		// EURUSD's min of 1 million euros at its bid, its max of 10 million at the 10 million bid 1.0997
		assertEquals(1099900, cp.getMinSizeLimit(null), 1e-6);
		assertEquals(10997000, cp.getMaxSizeLimit(null), 1e-6);
		// This is the reciprocal of the EURUSD core mid of 1.1, about 0.909091.
		assertEquals(1 / 1.1, cp.getCalculator().getMid(1000000, null), 1e-9);
		assertEquals("Feed", cp.getSentBy());
	}

	@Test
	public void inverseWithoutConfigOrRateAndCircularConfig() {
		Engine e = new Engine(new CcyConfig[] { Engine.reciprocal("USDGBP", 0.0001) }, false, false);
		assertPrice(0, 0, false, e.price("USDGBP"));
		assertReasons(new String[] { "Reciprocal" }, e.prices.getPrice("USDGBP").getReasons());
		assertReasons(new String[] { "Reciprocal" }, e.prices.getPrice("USDGBP").getLadderReasons(new HashMap()));

		// EURUSD has no rate yet
		CalculatedPrice cp = new Engine().prices.getPrice("USDEUR");
		assertEquals(0, cp.getMaxSizeLimit(null), 0);
		// Without a EURUSD rate both the limit and the spread fall back to zero.
		assertEquals(0, cp.getCalculator().getOutputSpread(1000000, null), 0);

		// each the reciprocal of the other
		e = new Engine(new CcyConfig[] { Engine.reciprocal("EURUSD", 0.0001), Engine.reciprocal("USDEUR", 0.0001) }, false, false);
		cp = e.prices.getPrice("USDEUR");
		assertReasons(new String[] { "Circular" }, cp.getReasons());
		// A circular config leaves no sender, so it is the empty string, and the mid and both
		// limits are zero.
		assertEquals("", cp.getSentBy());
		assertEquals(0, cp.getCalculator().getMid(1000000, null), 0);
		assertEquals(0, cp.getMinSizeLimit(null), 0);
		assertEquals(0, cp.getMaxSizeLimit(null), 0);
		assertReasons(new String[] { "Circular" }, cp.getLadderReasons(new HashMap()));
	}

	// an interpolation tick put in the DefaultTicksMap overrides the config's 0.0001
	@Test
	public void interpolationTickOverride() {
		Engine e = new Engine();
		e.rate("EURUSD", 1.0999, 1.1001);
		assertEquals(new Double(0.0001), e.ticks.get("USDEUR"));
		e.ticks.put("USDEUR", new Double(0.001));
		// Marks the cached price dirty so the next read prices again with the new tick.
		e.prices.getPrice("USDEUR").setDirty();
		// Rounding out to 0.001 takes 0.90900827 down to 0.909 and 0.90917356 up to 0.910.
		assertPrice(0.909, 0.910, true, e.price("USDEUR"));
	}
}
