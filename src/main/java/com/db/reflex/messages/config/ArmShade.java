package com.db.reflex.messages.config;

/**
 * The shade that ARM puts on a currency pair's price, in rate units.
 */
public class ArmShade {

	private final double shade;

	public ArmShade(double shade) {
		this.shade = shade;
	}

	public double getShade() {
		return shade;
	}
}
