package com.db.reflex.messages.config;

/**
 * How a cross is priced from two legs: multiplied or divided, with an adjustment added to
 * the mid (rate units) and a percentage that multiplies the spread (1.0 for none).
 */
public class CrossConfig {

	private final String ccyPair;
	private final String ccyPair1;
	private final String ccyPair2;
	private final boolean division;
	private final double adjustment;
	private final double percentage;

	public CrossConfig(String ccyPair, String ccyPair1, String ccyPair2, boolean division, double adjustment, double percentage) {
		this.ccyPair = ccyPair;
		this.ccyPair1 = ccyPair1;
		this.ccyPair2 = ccyPair2;
		this.division = division;
		this.adjustment = adjustment;
		this.percentage = percentage;
	}

	public String getCcyPair() {
		return ccyPair;
	}

	public String getCcyPair1() {
		return ccyPair1;
	}

	public String getCcyPair2() {
		return ccyPair2;
	}

	public boolean isDivision() {
		return division;
	}

	public double getAdjustment() {
		return adjustment;
	}

	public double getPercentage() {
		return percentage;
	}

	public boolean equals(Object o) {
		if (!(o instanceof CrossConfig)) {
			return false;
		}
		CrossConfig other = (CrossConfig) o;
		return ccyPair.equals(other.ccyPair) && ccyPair1.equals(other.ccyPair1) && ccyPair2.equals(other.ccyPair2)
				&& division == other.division && adjustment == other.adjustment && percentage == other.percentage;
	}

	public int hashCode() {
		return ccyPair.hashCode() ^ ccyPair1.hashCode() ^ ccyPair2.hashCode();
	}
}
