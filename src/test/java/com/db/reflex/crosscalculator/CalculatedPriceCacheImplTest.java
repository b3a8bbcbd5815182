/*
 * Tests how the calculated prices follow rates, ARM shades and config changes. By its assertions
 * the default Engine has EURUSD, USDJPY, the cross EURJPY and the reciprocal USDEUR. The told list
 * shows which pairs listeners heard of after each change.
 */
package com.db.reflex.crosscalculator;

import static com.db.reflex.crosscalculator.Engine.assertPrice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.db.reflex.messages.config.ArmShade;
import com.db.reflex.messages.config.CcyConfig;
import com.db.reflex.messages.config.CrossConfig;
import com.db.reflex.messages.rates.SimplePrice;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class CalculatedPriceCacheImplTest {

	@Test
	public void updatePropagation() {
		Engine e = new Engine();
		e.rate("EURUSD", 1.0999, 1.1001);
		e.rate("USDJPY", 149.99, 150.01);
		SimplePrice cross = e.price("EURJPY");
		// With no update in between, the same price object comes back.
		assertSame(cross, e.price("EURJPY"));

		e.told.clear();
		e.rate("EURUSD", 1.1099, 1.1101);
		// A EURUSD rate reaches both pairs priced from it, the cross and the reciprocal, but not
		// USDJPY.
		assertEquals(set(new String[] { "EURUSD", "EURJPY", "USDEUR" }), new HashSet(e.told));
		assertPrice(1.1099, 1.1101, true, e.price("EURUSD"));
		// The cross multiplies its legs, so a EURUSD bid up by 0.01 gives a higher EURJPY bid.
		assertTrue(e.price("EURJPY").getBid() > cross.getBid());

		e.told.clear();
		SimplePrice direct = e.price("EURUSD");
		e.arms.put("EURUSD", new ArmShade(0.00002), true);
		assertEquals(set(new String[] { "EURUSD", "EURJPY", "USDEUR" }), new HashSet(e.told));
		// A shade change rebuilds the direct price rather than changing the old object.
		assertNotSame(direct, e.price("EURUSD"));
	}

	@Test
	public void legRateReachesTheReciprocalOfACross() {
		// JPYEUR is the reciprocal of a cross, so a leg's rate must travel two steps: EURUSD to
		// EURJPY, then EURJPY to JPYEUR.
		Engine e = new Engine(new CcyConfig[] { Engine.direct("EURUSD", 0.0001, 0.0), Engine.direct("USDJPY", 0.01, 0.0),
				Engine.cross("EURJPY", "EURUSD", "USDJPY", false, 0.01), Engine.reciprocal("JPYEUR", 0.000001) }, false, false);
		e.rate("EURUSD", 1.0999, 1.1001);
		e.rate("USDJPY", 149.99, 150.01);
		e.price("JPYEUR");
		e.rate("EURUSD", 1.1099, 1.1101);
		assertTrue(e.told.contains("JPYEUR"));
		// The reciprocal's bid is one over the cross's ask, within the 0.000001 rounding ticks.
		assertEquals(1 / e.price("EURJPY").getAsk(), e.price("JPYEUR").getBid(), 0.000001);
	}

	@Test
	public void configChangesAndCalculators() {
		Engine e = new Engine();
		e.rate("EURUSD", 1.0999, 1.1001);
		e.rate("USDJPY", 149.99, 150.01);
		PriceCalculator crossCalc = e.prices.getPrice("EURJPY").getCalculator();
		e.configs.putCcyConfig(Engine.cross("EURJPY", "EURUSD", "USDJPY", false, 0.01));
		assertSame(crossCalc, e.prices.getPrice("EURJPY").getCalculator());

		CcyConfig adjusted = new CcyConfig("EURJPY", "Cross", 0.01);
		adjusted.setCrossConfig(new CrossConfig("EURJPY", "EURUSD", "USDJPY", false, 0.05, 1.0));
		// An adjustment of 0.05 gives a new calculator.
		e.configs.putCcyConfig(adjusted);
		assertNotSame(crossCalc, e.prices.getPrice("EURJPY").getCalculator());

		// USDEUR already has a config, so putCcyConfig tells the listeners, and its calculator
		// changes from a reciprocal one to one that prices from its own rate.
		e.configs.putCcyConfig(Engine.direct("USDEUR", 0.0001, 0.0));
		assertTrue(e.prices.getPrice("USDEUR").getCalculator() instanceof SimplePriceCalc);
		e.rate("USDEUR", 0.9089, 0.9091);
		assertPrice(0.9089, 0.9091, true, e.price("USDEUR"));
	}

	static Set set(String[] values) {
		Set set = new HashSet();
		for (int i = 0; i < values.length; i++) {
			set.add(values[i]);
		}
		return set;
	}
}
