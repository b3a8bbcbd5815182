package com.db.reflex.crosscalculator;

import static org.junit.Assert.assertEquals;

import com.db.reflex.rounder.Rounder;

import org.junit.Test;

public class RoundingStyleCalculatorTest {

	@Test
	public void styleFollowsTheMoveAndTheOddPip() {
		// Each call is compared with the previous mid and odd pip, so the order of calls matters.
		RoundingStyleCalculator calculator = new RoundingStyleCalculator();
		// The first call has nothing to compare with, so it rounds nearest.
		assertEquals(Rounder.ROUND_NEAREST, calculator.calculateRoundingStyle(1.1, 0));
		// the mid rises: round down
		assertEquals(Rounder.ROUND_DOWN, calculator.calculateRoundingStyle(1.2, 0));
		// an odd pip above rounds up, one below rounds down
		assertEquals(Rounder.ROUND_UP, calculator.calculateRoundingStyle(1.2, 1));
		assertEquals(Rounder.ROUND_DOWN, calculator.calculateRoundingStyle(1.2, -1));
		// the mid falls: round up
		assertEquals(Rounder.ROUND_UP, calculator.calculateRoundingStyle(1.1, 0));
		// the odd pip goes from below to none, at the same mid: a move up
		calculator.calculateRoundingStyle(1.1, -1);
		assertEquals(Rounder.ROUND_DOWN, calculator.calculateRoundingStyle(1.1, 0));
	}
}
