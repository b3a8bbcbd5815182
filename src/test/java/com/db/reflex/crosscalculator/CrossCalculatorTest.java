/*
 * Checks the static cross formulas on fixed leg prices, with no caches involved: EURJPY as the
 * product of two legs and EURGBP as a quotient, unrounded and rounded out to a tick.
 */
package com.db.reflex.crosscalculator;

import static com.db.reflex.crosscalculator.Engine.assertPrice;

import com.db.reflex.messages.rates.SimplePrice;
import com.db.reflex.messages.rates.SimplePriceImpl;

import org.junit.Test;

public class CrossCalculatorTest {
	private final SimplePrice eurusd = new SimplePriceImpl(1.0999, 1.1001, true);
	private final SimplePrice usdjpy = new SimplePriceImpl(149.99, 150.01, true);
	private final SimplePrice gbpusd = new SimplePriceImpl(1.2499, 1.2501, false);

	@Test
	public void crossingTwoPrices() throws Exception {
		// 164.974001/165.026001 around 165.000001
		assertPrice(164.974001, 165.026001, true, CrossCalculator.calculateNoRound(eurusd, usdjpy, false, 1.0, 0.0));
		// half the spread, shaded by 0.1
		assertPrice(165.087001, 165.113001, true, CrossCalculator.calculateNoRound(eurusd, usdjpy, false, 0.5, 0.1));
		// Division pairs each side with the divisor's opposite side, bid over ask and ask over
		// bid, and the untradeable GBPUSD leg makes the cross untradeable.
		assertPrice(1.0999 / 1.2501, 1.1001 / 1.2499, false, CrossCalculator.calculateNoRound(eurusd, gbpusd, true, 1.0, 0.0));
		// Rounding out to a tick of 0.01 moves the bid down, from 164.974001 to 164.97, and the
		// ask up, from 165.026001 to 165.03.
		assertPrice(164.97, 165.03, true, CrossCalculator.calculateRoundOut(eurusd, usdjpy, false, 1.0, 0.01, 0.0));
	}
}
