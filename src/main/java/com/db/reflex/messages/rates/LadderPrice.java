package com.db.reflex.messages.rates;

/**
 * The state of one ladder of a {@link ReflexSpotPrice}: tradeable only while the spot price is.
 */
public class LadderPrice {

	private final ReflexSpotPrice spotPrice;
	private final String[] alerts;
	private final boolean tradeable;

	LadderPrice(ReflexSpotPrice spotPrice, String[] alerts, boolean tradeable) {
		this.spotPrice = spotPrice;
		this.alerts = alerts;
		this.tradeable = tradeable;
	}

	public String[] getAlerts() {
		return alerts;
	}

	public boolean isTradeable() {
		return tradeable && spotPrice.isTradeable();
	}
}
