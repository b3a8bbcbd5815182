package com.db.reflex.messages.config;

/**
 * One rung of a ladder: the spreads for amounts up to its max trading limit.
 */
public class LadderRung {

	private final double maxTradingLimit;
	private final double minSpread;
	private final double maxSpread;
	private final boolean enabled;

	public LadderRung(double maxTradingLimit, double minSpread, double maxSpread, boolean enabled) {
		this.maxTradingLimit = maxTradingLimit;
		this.minSpread = minSpread;
		this.maxSpread = maxSpread;
		this.enabled = enabled;
	}

	public double getMaxTradingLimit() {
		return maxTradingLimit;
	}

	public double getMinSpread() {
		return minSpread;
	}

	public double getMaxSpread() {
		return maxSpread;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
