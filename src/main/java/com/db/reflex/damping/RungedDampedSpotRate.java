/*
 * Holds one rung of a damped spot rate: a maximum trading limit paired with four spot prices,
 * damped and undamped, each with and without an odd pip. All values are set once in the
 * constructor and only read afterwards. The static comparator orders rungs by their limit alone,
 * so a list of rungs can be sorted by size.
 */
package com.db.reflex.damping;

import com.db.reflex.reflexIIutils.Utils;

import java.util.Comparator;

public class RungedDampedSpotRate {
	/**
	 * Shared, stateless instance; being a raw Comparator, it throws ClassCastException at the
	 * casts if handed anything other than RungedDampedSpotRate.
	 */
	public final static Comparator TRADING_LIMIT_COMPARATOR = new TradingLimitComparator();
	private final double maxTradingLimit;
	private final SpotPrice dampedRateWithOddPip;
	private final SpotPrice undampedRateWithOddPip;
	private final SpotPrice dampedRate;
	private final SpotPrice undampedRate;	
	
	public RungedDampedSpotRate(double maxTradingLimit, SpotPrice dampedRateWithOddPip, SpotPrice undampedRateWithOddPip, SpotPrice dampedRate,	SpotPrice undampedRate) {
		this.undampedRate = undampedRate;
		this.dampedRate = dampedRate;
		this.undampedRateWithOddPip = undampedRateWithOddPip;
		this.dampedRateWithOddPip = dampedRateWithOddPip;
		this.maxTradingLimit = maxTradingLimit;
	}
	public double getMaxTradingLimit() {
		return maxTradingLimit;
	}
	public SpotPrice getDampedRateWithOddPip() {
		return dampedRateWithOddPip;
	}
	public SpotPrice getUndampedRateWithOddPip() {
		return undampedRateWithOddPip;
	}
	public String toString() {
		// The limit is shown in millions, e.g. 5000000 prints as "limit: 5.0 mio".
		return "limit: " + (maxTradingLimit / 1e6) + " mio, damped rate with odd pip: " + dampedRateWithOddPip + ", undamped rate with odd pip: " + undampedRateWithOddPip + ", damped rate: " + dampedRate +  ", undamped rate: " + undampedRate;
	}
	public SpotPrice getUndampedRate() {
		return undampedRate;
	}
	public SpotPrice getDampedRate() {
		return dampedRate;
	}

	private static class TradingLimitComparator implements Comparator{
		
		public int compare(Object o1, Object o2) {
			RungedDampedSpotRate r1 = (RungedDampedSpotRate)o1;
			RungedDampedSpotRate r2 = (RungedDampedSpotRate)o2;
			// Only the limits decide the order; two rungs with limits Utils.compareRates treats as
			// equal compare equal whatever their prices.
			return Utils.compareRates(r1.getMaxTradingLimit(), r2.getMaxTradingLimit());
		}
		
	}
}
