package com.db.reflex.messages.rates;

/**
 * A price that knows where its odd pip stands: -1 below, 0 on, 1 above the mid it came from.
 */
public interface OddPipAwarePrice extends SimplePrice {

	public void setOddPipPlacement(int oddPipPlacement);
}
