/*
 * Checks Rounder's static rounding of a single value and of bid and ask pairs under each style, in
 * place on a SimplePrice or returning a SpotPrice. It also checks how getRoundDirection picks a
 * style from two signed moves.
 */
package com.db.reflex.rounder;

import static com.db.reflex.crosscalculator.Engine.assertPrice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.db.reflex.damping.SpotPrice;
import com.db.reflex.messages.rates.SimplePrice;
import com.db.reflex.messages.rates.SimplePriceImpl;

import org.junit.Test;

public class RounderTest {
	private static final double TICK = 0.0001;

	@Test
	public void roundingADouble() {
		assertEquals(1.2346, Rounder.round(1.23451, TICK, Rounder.ROUND_UP), 1e-9);
		assertEquals(1.2345, Rounder.round(1.23459, TICK, Rounder.ROUND_DOWN), 1e-9);
		// to a hundredth of a tick first, then to the nearest tick
		assertEquals(1.2345, Rounder.round(1.234549, TICK, Rounder.ROUND_NORMAL), 1e-9);
		try {
			// Nearest compares the bid and ask moves together, so a lone value cannot use it and
			// the call is expected to throw IllegalArgumentException.
			Rounder.round(1.2345, TICK, Rounder.ROUND_NEAREST);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void roundingPrices() {
		assertPrice(1.2345, 1.2346, true, round(Rounder.ROUND_OUT, 1.23451, 1.23459));
		// Rounding in moves the bid up and the ask down, and here the result crosses to
		// 1.2346/1.2345.
		assertPrice(1.2346, 1.2345, true, round(Rounder.ROUND_IN, 1.23451, 1.23459));
		// nearest: the bid's 0.00001 down is the least move, so both round down
		assertPrice(1.2345, 1.2347, true, round(Rounder.ROUND_NEAREST, 1.23451, 1.23478));
		// the ask's 0.00001 up is the least: both round up
		assertPrice(1.2346, 1.2348, true, round(Rounder.ROUND_NEAREST, 1.23458, 1.23479));
		// The SpotPrice overload returns the rounded price, and rounding up moves both sides up.
		SpotPrice spot = Rounder.round(new SpotPrice(1.23451, 1.23459), TICK, Rounder.ROUND_UP);
		assertEquals(1.2346, spot.getBid(), 1e-9);
		assertEquals(1.2346, spot.getAsk(), 1e-9);
		// The ask's move up of 0.00001 to 1.2348 is smaller than the bid's move up of 0.00002 to
		// 1.2346, so both sides round up.
		spot = Rounder.round(new SpotPrice(1.23458, 1.23479), TICK, Rounder.ROUND_NEAREST);
		assertEquals(1.2346, spot.getBid(), 1e-9);
		assertEquals(1.2348, spot.getAsk(), 1e-9);
	}

	/**
	 * The SimplePrice overload changes the given price in place, so the helper returns that same
	 * object.
	 */
	private static SimplePrice round(int style, double bid, double ask) {
		SimplePrice price = new SimplePriceImpl(bid, ask, true);
		Rounder.round(price, TICK, style);
		return price;
	}

	@Test
	public void roundDirection() {
		// Opposite signs follow the first argument, so a positive one rounds up; when it is zero,
		// the second argument's sign picks the opposite style, and two zeros give nearest.
		assertEquals(Rounder.ROUND_UP, Rounder.getRoundDirection(1, -1));
		assertEquals(Rounder.ROUND_DOWN, Rounder.getRoundDirection(-1, 1));
		assertEquals(Rounder.ROUND_DOWN, Rounder.getRoundDirection(0, 1));
		assertEquals(Rounder.ROUND_UP, Rounder.getRoundDirection(0, -1));
		assertEquals(Rounder.ROUND_NEAREST, Rounder.getRoundDirection(0, 0));
	}
}
