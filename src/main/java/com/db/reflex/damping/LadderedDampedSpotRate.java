/*
 * Holds one damping snapshot for a currency pair: a map from ladder name to that ladder's array of
 * rung rates, the time of the spot update it was built from, and an interval count. Readers look
 * up a whole ladder or a single rung by trading limit. The single-rung lookup uses binary search,
 * so each array must already be sorted by TRADING_LIMIT_COMPARATOR, which the calculator's
 * initializeRungs and recalculateRungs do before returning.
 */
package com.db.reflex.damping;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * Ladder damped spot rate represents states of the last damping state for all ladders. It used to represent new damping
 * state.
 */
public class LadderedDampedSpotRate {

	/**
	 * Shared empty result, so callers of getDampedSpotRate(String) can loop over an absent ladder
	 * without a null check.
	 */
	private static final RungedDampedSpotRate[] EMPTY_RUNGED_DAMPED_SPOT_RATE =
		new RungedDampedSpotRate[] {};
	
	/**
	 * Map of [ladderName](String) -> [ladderState](RungedDampedSpotRate[])
	 */
	private final Map rungedDampedRateByLadderName;
	private final int intervalsPassed;


	/**
	 * last spot update time in millis
	 */
	private final long lastSpotUpdateTime;

	/**
	 * The map is kept as passed in; PseudoDampedSpotRateCache builds a fresh map per update and
	 * passes 0 for intervalsPassed.
	 */
	public LadderedDampedSpotRate(long lastSpotUpdateTime, Map rungedDampedRateByLadderName,
			int intervalsPassed) {
		this.intervalsPassed = intervalsPassed;
		this.rungedDampedRateByLadderName = rungedDampedRateByLadderName;
		this.lastSpotUpdateTime = lastSpotUpdateTime;
	}
	
	public int getIntervalsPassed() {
		return intervalsPassed;
	}
	

	/**
	 * Get price for damped ladder.
	 * 
	 * @param ladderName
	 *            - name of the ladder to be obtained.
	 * @param amount
	 *            - minimum of damped spot rate tradable range.
	 */
	public RungedDampedSpotRate getDampedSpotRate(String ladderName, double amount) {
		RungedDampedSpotRate[] rungedDampedSpotRates =
			(RungedDampedSpotRate[]) rungedDampedRateByLadderName.get(ladderName);
		
		if (rungedDampedSpotRates == null) {
			return null;
		}
		
		// The probe carries only the amount as its trading limit, so just an exact match under the
		// comparator is found; an amount lying between two rung limits gives a negative index and
		// so null.
		int i = Arrays.binarySearch(rungedDampedSpotRates, new RungedDampedSpotRate(
				amount, null, null, null, null), RungedDampedSpotRate.TRADING_LIMIT_COMPARATOR);
		return i >= 0 ? rungedDampedSpotRates[i] : null;
	}

	public RungedDampedSpotRate[] getDampedSpotRate(String ladderName) {
		RungedDampedSpotRate[] rungedDampedSpotRates =
			(RungedDampedSpotRate[]) rungedDampedRateByLadderName.get(ladderName);
		if (rungedDampedSpotRates == null) {
			rungedDampedSpotRates = EMPTY_RUNGED_DAMPED_SPOT_RATE;
		}
		return rungedDampedSpotRates;
	}

	public Map getRungedDampedRateByLadderName() {
		return rungedDampedRateByLadderName;
	}

	public long getLastSpotUpdateTime() {
		return lastSpotUpdateTime;
	}



	public String toString() {
		StringBuffer result = new StringBuffer(200);
		result.append("lastSpotUpdateTime=").append(lastSpotUpdateTime);
		result.append(", intervalsPassed=").append(intervalsPassed);

		// Output looks like "name -> [r1; r2], other -> []" inside braces, or just "{}" for an
		// empty map.
		if (rungedDampedRateByLadderName.size() == 0) {
			result.append(", {}");
		}
		else {
			result.append(", {");
			for (Iterator i = rungedDampedRateByLadderName.entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				String name = (String) e.getKey();
				RungedDampedSpotRate[] rates = (RungedDampedSpotRate[]) e.getValue();

				result.append(name).append(" -> ");
				if (rates == null || rates.length == 0) {
					result.append("[]");
				}
				else {
					result.append("[");
					for (int j = 0; j < rates.length; j++) {
						result.append(rates[j]);
						if (j < rates.length - 1) {
							result.append("; ");
						}
					}
					result.append("]");
				}

				if (i.hasNext()) {
					result.append(", ");
				}
			}

			result.append("}");
		}

		return result.toString();
	}
}
