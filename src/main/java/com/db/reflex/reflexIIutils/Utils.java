package com.db.reflex.reflexIIutils;

import org.apache.log4j.Logger;

/**
 * Static helpers shared by the pricing code: loggers, tolerant comparisons and rounding.
 */
public class Utils {

	/** Far below the smallest tick (0.00001), so odd pip placements come out equal */
	private static final double RATE_TOLERANCE = 1e-8;

	/** Amounts closer than one unit are equal */
	private static final double AMOUNT_TOLERANCE = 1.0;

	private Utils() {
	}

	public static Logger getLogger(Class clazz) {
		return Logger.getLogger(clazz);
	}

	public static int compareRates(double a, double b) {
		return compareDoubles(a, b, RATE_TOLERANCE);
	}

	public static int compareAmounts(double a, double b) {
		return compareDoubles(a, b, AMOUNT_TOLERANCE);
	}

	/**
	 * @return 0 when a and b are less than tolerance apart, else -1 or 1 as a is below or above b
	 */
	public static int compareDoubles(double a, double b, double tolerance) {
		if (Math.abs(a - b) < tolerance) {
			return 0;
		}
		return a < b ? -1 : 1;
	}

	/**
	 * Rounds to the nearest whole number, halves up.
	 */
	public static double round(double d) {
		return Math.floor(d + 0.5d);
	}

	public static double round(double d, int decimals) {
		double scale = Math.pow(10, decimals);
		return round(d * scale) / scale;
	}

	/**
	 * The switch for the verbose debug lines: the system property reflex.customDebug.
	 */
	public static boolean isCustomDebugEnabled() {
		return Boolean.getBoolean("reflex.customDebug");
	}
}
