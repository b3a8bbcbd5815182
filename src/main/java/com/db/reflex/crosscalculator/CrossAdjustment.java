/*
 * Mutable holder pairing a currency pair with a numeric adjustment and a tradeable flag; the
 * no-argument constructor leaves the pair null, the adjustment 0.0 and the flag false.
 */
package com.db.reflex.crosscalculator;

public class CrossAdjustment {
	String ccypair;	
	double adjustment;	
	boolean tradeable;
		
	public CrossAdjustment() {}
	
	public CrossAdjustment( String ccypair, double adjustment, boolean tradeable) {
		this.ccypair = ccypair;
		this.adjustment = adjustment;
		this.tradeable = tradeable;
	}
	
	public String getCcypair() {
		return ccypair;
	}
	public void setCcypair(String ccypair) {
		this.ccypair = ccypair;
	}
	public double getAdjustment() {
		return adjustment;
	}
	public void setAdjustment(double adjustment) {
		this.adjustment = adjustment;
	}
	public boolean isTradeable() {
		return tradeable;
	}
	public void setTradeable(boolean tradeable) {
		this.tradeable = tradeable;
	}
}
