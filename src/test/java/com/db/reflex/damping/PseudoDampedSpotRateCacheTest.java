package com.db.reflex.damping;

import static com.db.reflex.crosscalculator.Engine.assertPrice;

import com.db.reflex.crosscalculator.Engine;
import com.db.reflex.messages.config.CcyConfig;

import org.junit.Test;

public class PseudoDampedSpotRateCacheTest {

	// phi 0.5, a second between rates: the bid closes half of the last gap on each update
	@Test
	public void synchronousDamping() {
		Engine e = new Engine(new CcyConfig[] { Engine.direct("EURUSD", 0.0001, 0.5) }, true, false);
		e.rate("EURUSD", 1.0999, 1.1001, 1000L);
		assertPrice(1.0999, 1.1001, true, e.price("EURUSD"));
		// The ask takes 1.1011 at once, while the bid holds at 1.0999.
		e.rate("EURUSD", 1.1009, 1.1011, 2000L);
		assertPrice(1.0999, 1.1011, true, e.price("EURUSD"));
		// Repeating the same rate still moves the bid: 1.0999 + 0.5 × 0.0010 = 1.1004.
		e.rate("EURUSD", 1.1009, 1.1011, 3000L);
		assertPrice(1.1004, 1.1011, true, e.price("EURUSD"));
	}
}
