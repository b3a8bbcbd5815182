/*
 * Tests an Engine made by bridged(), whose prices cache is a CalculatedPriceBridgeCache: a bad
 * rate leaves the last bid and ask but makes the pair untradeable, a rate still reaches a cross
 * whose leg has no config, and setAllUntradable tells every pair.
 */
package com.db.reflex.crosscalculator;

import static com.db.reflex.crosscalculator.Engine.assertPrice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.db.reflex.messages.config.CcyConfig;
import com.db.reflex.messages.rates.ReflexSpotPrice;

import java.util.HashSet;

import org.junit.Test;

public class CalculatedPriceBridgeCacheTest {

	private Engine bridged() {
		return new Engine(new CcyConfig[] { Engine.direct("EURUSD", 0.0001, 0.0), Engine.direct("USDJPY", 0.01, 0.0),
				Engine.cross("EURJPY", "EURUSD", "USDJPY", false, 0.01), Engine.reciprocal("USDEUR", 0.0001) }, false, true);
	}

	@Test
	public void zeroOrInfiniteRateKeepsTheOldRateUntradeable() {
		Engine e = bridged();
		e.rate("EURUSD", 1.0999, 1.1001);
		assertPrice(1.0999, 1.1001, true, e.price("EURUSD"));
		e.rate("EURUSD", 0, 0);
		assertPrice(1.0999, 1.1001, false, e.price("EURUSD"));
		e.rate("EURUSD", 1.0999, Double.POSITIVE_INFINITY);
		assertPrice(1.0999, 1.1001, false, e.price("EURUSD"));
		// USDEUR is priced from EURUSD, so it goes untradeable too; 1/1.1001 and 1/1.0999 are
		// about 0.90901 and 0.90917, asserted as 0.9090/0.9092.
		assertPrice(0.9090, 0.9092, false, e.price("USDEUR"));
	}

	// EURUSD has no config: its rate still reaches the cross that uses it
	@Test
	public void rateWithoutConfig() {
		Engine e = new Engine(new CcyConfig[] { Engine.direct("USDJPY", 0.01, 0.0),
				Engine.cross("EURJPY", "EURUSD", "USDJPY", false, 0.01) }, false, true);
		// Put with tell = true, so the cache's listeners are told EURUSD as well.
		e.rates.put("EURUSD", new ReflexSpotPrice("EURUSD", 1.0999, 1.1001, true, "Feed", 1000L), true);
		assertEquals(CalculatedPriceCacheImplTest.set(new String[] { "EURUSD", "EURJPY" }), new HashSet(e.told));
	}

	@Test
	public void setAllUntradable() {
		Engine e = bridged();
		e.rate("EURUSD", 1.0999, 1.1001);
		e.rate("USDJPY", 149.99, 150.01);
		CalculatedPriceBridgeCache bridge = (CalculatedPriceBridgeCache) e.prices;
		// The two pairs given rates plus the cross and reciprocal priced from them.
		assertEquals(4, bridge.size());
		// Cleared so that told holds only what setAllUntradable reports.
		e.told.clear();
		bridge.setAllUntradable();
		assertEquals(CalculatedPriceCacheImplTest.set(new String[] { "EURUSD", "USDJPY", "EURJPY", "USDEUR" }), new HashSet(e.told));
		String[] ccyPairs = { "EURUSD", "USDJPY", "EURJPY", "USDEUR" };
		for (int i = 0; i < ccyPairs.length; i++) {
			assertFalse(ccyPairs[i], e.price(ccyPairs[i]).isTradeable());
		}
	}
}
