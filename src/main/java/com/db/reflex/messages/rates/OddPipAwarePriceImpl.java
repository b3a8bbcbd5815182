/*
 * A SimplePriceImpl that also stores an odd pip placement, which stays 0 until set.
 */
package com.db.reflex.messages.rates;

public class OddPipAwarePriceImpl extends SimplePriceImpl implements OddPipAwarePrice {

	private int oddPipPlacement;

	public OddPipAwarePriceImpl(double bid, double ask, boolean tradeable) {
		super(bid, ask, tradeable);
	}

	public void setOddPipPlacement(int oddPipPlacement) {
		this.oddPipPlacement = oddPipPlacement;
	}
}
