/*
 * Caches one currency pair's price and its untradeable and core reasons, computed lazily from a
 * swappable PriceCalculator. setDirty marks the cache stale, and the next getPrice, getReasons or
 * getCoreReasons call runs doCalc once. Ladder, size-limit and sized-price queries skip the cache
 * and go to the calculator on every call.
 */
package com.db.reflex.crosscalculator;

import com.db.reflex.messages.rates.OddPipAwarePrice;

import java.util.Map;

public class CalculatedPrice {
	protected boolean dirty;
	protected OddPipAwarePrice price;
	protected PriceCalculator calc;
	protected String [] reasons;
	protected String [] coreReasons;	
	protected String ccyPair;
	protected String sentBy;

	public CalculatedPrice(String ccyPair, PriceCalculator calc) {
		this.ccyPair = ccyPair;
		this.calc = calc;
		// Starting dirty means the first getter triggers a calculation.
		dirty = true;
		
		if (null != price) {
			doCalc();
		}
	}
	
	public OddPipAwarePrice getPrice() {
		doCalc();
		return price;
	}
	
	public OddPipAwarePrice getPrice(String ccy, double amount, Map ladderMap) {
		return calc.derivePrice(ccy, amount, ladderMap);	
	}
	
	public String [] getReasons() {
		doCalc();
		return reasons;
	}

	public String[] getLadderReasons(Map ladderMap) {
		return calc.getLadderReasons(ladderMap);
	}
	public String[] getCoreReasons() {
		doCalc();		
		return coreReasons;
	}
	
	public String getCcyPair() {
		return ccyPair;
	}
	
	public String getSentBy() {
		return calc.getSentBy();
	}
	
	public double getMinSizeLimit( Map ladderMap ) {
		return calc.getMinSizeLimit(ladderMap);
	}

	public double getMaxSizeLimit( Map ladderMap ) {
		return calc.getMaxSizeLimit(ladderMap);
	}
	
	
	/**
	 * Synchronized with setDirty, so the price and both reason arrays are written as one set;
	 * dirty is cleared only after all three are stored.
	 */
	protected synchronized void doCalc() {
		if(!dirty) {
			return;
		}
		
		OddPipAwarePrice newPrice = calc.derivePrice();
		reasons = calc.getUntradeableReasons();
		coreReasons = calc.getCoreReasons();
		price = newPrice;
		dirty = false;
	}

	public synchronized void setDirty() {
		this.dirty = true;
	}
	
	public void setCalculator(PriceCalculator calc) {
		this.calc = calc;
	}
	public PriceCalculator getCalculator() {
		return calc;
	}
	
}
