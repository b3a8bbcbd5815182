package com.db.reflex.crosscalculator;

import static com.db.reflex.crosscalculator.Engine.assertPrice;
import static org.junit.Assert.assertEquals;

import com.db.reflex.damping.SpotPrice;
import com.db.reflex.messages.rates.SimplePriceImpl;

import org.junit.Test;

public class SpreaderTest {
	private final Spreader spreader = new Spreader();

	@Test
	public void spreadToRung() {
		SimplePriceImpl wide = new SimplePriceImpl(1.0995, 1.1005, true);
		// zeta 0.0003 narrows 0.001 to 0.0007, above the max spread 0.0004 + 0.0001
		assertPrice(1.09965, 1.10035, false, spreader.spreadToRung(wide, 0.0002, 0.0004, 0.0003, 0.0001, false));
		// no zeta: the max spread does not narrow the input spread
		SpotPrice unchanged = spreader.spreadToRung(wide, 0.0002, 0.0004, 0.0, 0.0001);
		assertEquals(1.0995, unchanged.getBid(), 1e-9);
		assertEquals(1.1005, unchanged.getAsk(), 1e-9);
		// a narrow input is widened to the min spread 0.0002 + 0.0001
		SpotPrice widened = spreader.spreadToRung(new SimplePriceImpl(1.09995, 1.10005, true), 0.0002, 0.0004, 0.0, 0.0001);
		// Widened about the mid of 1.1 by 0.00015 on each side.
		assertEquals(1.09985, widened.getBid(), 1e-9);
		assertEquals(1.10015, widened.getAsk(), 1e-9);
	}
}
