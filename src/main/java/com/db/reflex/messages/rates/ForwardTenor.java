/*
 * Holds one point of a forward curve in plain mutable fields, with bid and ask in ticks of the
 * curve's tickSize; each field stays 0, false or null until set.
 */
package com.db.reflex.messages.rates;

import java.util.Date;

/**
 * One point of a forward curve, in ticks of the curve.
 */
public class ForwardTenor {

	private double bid;
	private double ask;
	private String tenorName;
	private boolean tradeable;
	private Date valueDate;

	public double getBid() {
		return bid;
	}

	public void setBid(double bid) {
		this.bid = bid;
	}

	public double getAsk() {
		return ask;
	}

	public void setAsk(double ask) {
		this.ask = ask;
	}

	public String getTenorName() {
		return tenorName;
	}

	public void setTenorName(String tenorName) {
		this.tenorName = tenorName;
	}

	public boolean isTradeable() {
		return tradeable;
	}

	public void setTradeable(boolean tradeable) {
		this.tradeable = tradeable;
	}

	public Date getValueDate() {
		return valueDate;
	}

	/**
	 * ForwardRate.getTenor(Date) matches on this date with equals, so a tenor left without one is
	 * never found by date.
	 */
	public void setValueDate(Date valueDate) {
		this.valueDate = valueDate;
	}
}
