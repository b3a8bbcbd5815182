/*
 * A price's bid, ask and tradeable flag, each one both readable and settable.
 */
package com.db.reflex.messages.rates;

public interface SimplePrice {

	public double getBid();

	public double getAsk();

	public boolean isTradeable();

	public void setBid(double bid);

	public void setAsk(double ask);

	public void setTradeable(boolean tradeable);
}
