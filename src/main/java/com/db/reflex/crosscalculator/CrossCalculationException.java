/*
 * Checked exception for a failed cross price calculation, with an optional underlying cause.
 */
package com.db.reflex.crosscalculator;

public class CrossCalculationException extends Exception {
	
	public CrossCalculationException(String message) {
		super(message);
	}

	public CrossCalculationException(String message, Throwable cause) {
		super(message, cause);
	}

}
