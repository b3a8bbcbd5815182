/*
 * Keeps bid, ask and the tradeable flag in plain fields with no checks or locking; ReflexSpotPrice
 * and OddPipAwarePriceImpl build on it.
 */
package com.db.reflex.messages.rates;

public class SimplePriceImpl implements SimplePrice {

	private double bid;
	private double ask;
	private boolean tradeable;

	public SimplePriceImpl(double bid, double ask, boolean tradeable) {
		this.bid = bid;
		this.ask = ask;
		this.tradeable = tradeable;
	}

	public double getBid() {
		return bid;
	}

	public double getAsk() {
		return ask;
	}

	public boolean isTradeable() {
		return tradeable;
	}

	public void setBid(double bid) {
		this.bid = bid;
	}

	public void setAsk(double ask) {
		this.ask = ask;
	}

	/**
	 * On a ReflexSpotPrice, false also makes each of its LadderPrices report untradeable, since
	 * each ANDs its own flag with this one.
	 */
	public void setTradeable(boolean tradeable) {
		this.tradeable = tradeable;
	}
}
