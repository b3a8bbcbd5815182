package com.db.reflex.damping;

import static com.db.reflex.crosscalculator.Engine.assertPrice;
import static org.junit.Assert.assertEquals;

import com.db.reflex.crosscalculator.Engine;
import com.db.reflex.messages.config.CcyConfig;

import org.junit.Test;

/*
 * EURUSD moves from 1.0999/1.1001 to 1.1009/1.1011 with no time between the rates: the ask follows
 * at once, the bid stays and closes 1 - phi of the gap each second.
 */
public class DampedSpotRateCacheImplTest {

	private Engine moved(double phi) {
		// Pseudo damping off, so the real damped cache is used.
		Engine e = new Engine(new CcyConfig[] { Engine.direct("EURUSD", 0.0001, phi) }, false, false);
		// Both rates at time 1000, so the second arrives with no time passed.
		e.rate("EURUSD", 1.0999, 1.1001, 1000L);
		e.rate("EURUSD", 1.1009, 1.1011, 1000L);
		return e;
	}

	// phi 0.1: 1.1008 after a second, 1.10089 after two, rounded to 1.1009
	@Test
	public void timedDamping() throws Exception {
		Engine e = moved(0.1);
		e.told.clear();
		assertPrice(1.0999, 1.1011, true, e.price("EURUSD"));
		// the calculated price cache, a DampedSpotRateChangeListener, tells its listener of each tick
		long end = System.currentTimeMillis() + 10000;
		while (e.told.size() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(2, e.told.size());
		assertPrice(1.1009, 1.1011, true, e.price("EURUSD"));
	}

	// a gap of 0.001 narrows below half a tick, 0.00005, once phi^t < 0.05
	@Test
	public void ticksToReachTheUndampedRate() {
		Engine e = moved(0.5);
		CcyConfig config = e.configs.getCcyConfig("EURUSD");
		// phi 0.5: 0.5^4 = 0.0625, and 0.5^5 = 0.031 is the first power below 0.05. phi 0.1: 0.1^2
		// = 0.01, so two ticks.
		assertEquals(5, e.dampedCalculator.getNumberOfTicks(e.damped.getDampedSpotRateAtLastUpdate("EURUSD"), config));
		e = moved(0.1);
		config = e.configs.getCcyConfig("EURUSD");
		assertEquals(2, e.dampedCalculator.getNumberOfTicks(e.damped.getDampedSpotRateAtLastUpdate("EURUSD"), config));

		// a config update drops the damped rate and starts again from the undamped one
		e.configs.putCcyConfig(Engine.direct("EURUSD", 0.0001, 0.1));
		// No damped rate remains after the config update, so no ticks are left to count.
		assertEquals(0, e.dampedCalculator.getNumberOfTicks(e.damped.getDampedSpotRateAtLastUpdate("EURUSD"), config));
		assertPrice(1.1009, 1.1011, true, e.price("EURUSD"));
	}
}
