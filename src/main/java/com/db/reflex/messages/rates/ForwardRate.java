package com.db.reflex.messages.rates;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The forward curve of a currency pair: its tenors, with points in ticks of tickSize.
 */
public class ForwardRate {

	private final String ccyPair;
	private final double tickSize;
	private final List tenors = new ArrayList();

	public ForwardRate(String ccyPair, double tickSize) {
		this.ccyPair = ccyPair;
		this.tickSize = tickSize;
	}

	public String getCcyPair() {
		return ccyPair;
	}

	public double getTickSize() {
		return tickSize;
	}

	public synchronized void addTenor(ForwardTenor tenor) {
		tenors.add(tenor);
	}

	public synchronized int getNoTenors() {
		return tenors.size();
	}

	public synchronized ForwardTenor getTenor(int index) {
		return (ForwardTenor) tenors.get(index);
	}

	/**
	 * @return the tenor of that value date, or null
	 */
	public synchronized ForwardTenor getTenor(Date valueDate) {
		for (int i = 0; i < tenors.size(); i++) {
			ForwardTenor tenor = (ForwardTenor) tenors.get(i);
			if (valueDate.equals(tenor.getValueDate())) {
				return tenor;
			}
		}
		return null;
	}
}
