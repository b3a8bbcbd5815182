/*
 * Keeps the last input mid and odd pip between calls to choose a move direction, which it passes
 * with the odd pip to Rounder.getRoundDirection.
 */
package com.db.reflex.crosscalculator;

import com.db.reflex.rounder.Rounder;

public class RoundingStyleCalculator {

	private int moveDirection = 0;
	private int previousOddPip = 0;
	private double prevInputMid = Double.NaN;
	
	public int calculateRoundingStyle(double newMid, int oddPip) {

		// On the first call prevInputMid is NaN, so both mid tests are false and the odd pip
		// change decides; if neither changed, the previous direction is kept.
		if (newMid > prevInputMid) {
			moveDirection = 1;
		}
		else if (newMid < prevInputMid) {
			moveDirection = -1;
		}
		else if (previousOddPip > oddPip) {
			moveDirection = -1;
		}
		else if (previousOddPip < oddPip) {
			moveDirection = 1;
		}

		prevInputMid = newMid;
		previousOddPip = oddPip;
		return Rounder.getRoundDirection(oddPip, moveDirection);
	}
	

}
