package com.db.reflex.damping;

import com.db.reflex.common.exception.UncheckedReflexException;
import com.db.reflex.crosscalculator.Spreader;
import com.db.reflex.messages.config.CcyConfig;
import com.db.reflex.messages.config.LadderGroup;
import com.db.reflex.messages.config.LadderRung;
import com.db.reflex.messages.config.SubLadder;
import com.db.reflex.messages.rates.OddPipAwarePrice;
import com.db.reflex.messages.rates.OddPipAwarePriceImpl;
import com.db.reflex.messages.rates.ReflexSpotPrice;
import com.db.reflex.reflexIIutils.Utils;
import com.db.reflex.rounder.Rounder;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Damped rate computations.
 */
public class DampedSpotRateCalculator {
	private static final Logger log = Utils.getLogger(DampedSpotRateCalculator.class);

	private final Spreader spreader = new Spreader();

	/**
	 * Calculates dampedAsk.
	 *
	 * @param phiPower     phi^(timeDiff) equation
	 * @param latestAsk    newest undamped ask
	 * @param latestDampedAsk newest damped ask
	 * @param currentAsk   newly received ask
	 * @return recalculated dampedAsk
	 */
	private double recalculateDampedAsk(double phiPower, double latestAsk,
										double latestDampedAsk, double currentAsk) {
		// Moves the damped ask toward the previous undamped ask: a phiPower of 1 keeps the old
		// damped value, and 0 jumps straight to undamped. For example, latestAsk 1.2000,
		// latestDampedAsk 1.2010 and phiPower 0.5 give 1.2005.
		double dampedAsk = latestAsk - phiPower * (latestAsk - latestDampedAsk);
		// The damped ask is never below the newly received ask. In the example, a currentAsk of
		// 1.2008 gives 1.2008.
		return Math.max(dampedAsk, currentAsk);
	}

	/**
	 * Mirror of the ask case. The result is never above the newly received bid, so the damped
	 * spread is always at least as wide as the undamped one.
	 */
	private double recalculateDampedBid(double phiPower, double latestBid,
										double latestDampedBid, double currentBid) {
		double dampedBid = latestBid - phiPower * (latestBid - latestDampedBid);
		return Math.min(dampedBid, currentBid);

	}

	/**
	 * The undamped and damped inputs are the previous state of a single track. The current
	 * undamped rate only bounds the result.
	 */
	private SpotPrice recalculateDampedSpotRate(SpotPrice latestUndampedRate,
			SpotPrice currentUndampedRate, long timeDifference, double phi,
			SpotPrice latestDampedRate) {
		// Time difference between spot updates in seconds
		double timeDiff = timeDifference / 1000.0;
		double phiPower;
		// No time passed: phi^0 is taken as exactly 1
		if (Utils.compareDoubles(timeDiff, 0.0, 1e-10) <= 0) {
			phiPower = 1.0;
		}
		else {
			phiPower = Math.pow(phi, timeDiff);
		}
		double dampedAsk = recalculateDampedAsk(phiPower, latestUndampedRate.getAsk(), latestDampedRate.getAsk(), currentUndampedRate.getAsk());
		double dampedBid = recalculateDampedBid(phiPower, latestUndampedRate.getBid(), latestDampedRate.getBid(), currentUndampedRate.getBid());
		return new SpotPrice(dampedBid, dampedAsk);
	}

	/**
	 * This method calculates damped spot rate for currency pair given new
	 * spotRate and previous processed spotRate.
	 *
	 * Any of the damped values are corrected to match undamped if they would
	 * allow a consumer to trade owe undamped values.
	 *
	 *
	 * @param currentUndampedRate
	 *            new updated spot undamped rate.
	 * @param currentDampedRate
	 *            current damped rate.
	 * @param intervalsPassed
	 *            interval representing number of time intervals passed between price updates (including this update).
	 * @param phi
	 *            currency specified parameter represented the smoothness of a price update.
	 * @param tradeable  value of tradable field to set in result
	 * @param roundingTicks rounding value
	 * @return calculated dampedRate with new dampedAsk and bid values.
	 */
	public OddPipAwarePrice calculateDampedSpotRate(
				SpotPrice currentUndampedRate,
				SpotPrice currentDampedRate, int intervalsPassed, double phi, boolean tradeable, double roundingTicks) {
		// Time difference between spot updates in seconds
		long timeDifference = intervalsPassed * DampedSpotRateCache.RECALCULATION_PEROID;
		double timeDiff = timeDifference / 1000;
		double phiPower;
		// No interval passed: phi^0 is taken as exactly 1
		if (intervalsPassed <= 0) {
			phiPower = 1.0;
		} else {
			phiPower = Math.pow(phi, timeDiff);
		}

		// Previous and current undamped are the same rate here, so this decays the given damped
		// rate toward the current undamped one for the elapsed intervals.
		double dampedAsk = recalculateDampedAsk(phiPower, currentUndampedRate.getAsk(), currentDampedRate.getAsk(), currentUndampedRate.getAsk());
		double dampedBid = recalculateDampedBid(phiPower, currentUndampedRate.getBid(), currentDampedRate.getBid(), currentUndampedRate.getBid());
		// Rounding is applied after the clamp to the undamped rate.
		return new OddPipAwarePriceImpl(
				Rounder.round(dampedBid, roundingTicks, Rounder.ROUND_NORMAL),
				Rounder.round(dampedAsk, roundingTicks, Rounder.ROUND_NORMAL),
				tradeable);
	}

	/**
	 * Recalculate damped rates for each ladder rung.
	 *
	 * @param ladder
	 * @param spotRate
	 * @param previousSpotRateTime
	 * @param currentRungedRates
	 * @return recalculated rungs.
	 * @throws UncheckedReflexException if {@link RungedDampedSpotRate} doesn't exist
	 */
	public RungedDampedSpotRate[] recalculateRungs(LadderGroup ladder, ReflexSpotPrice spotRate,
			long previousSpotRateTime, RungedDampedSpotRate[] currentRungedRates, int roundingStyle, double roundingTicks) throws UncheckedReflexException {
		SubLadder active = ladder.getActiveSubLadder();
		// Elapsed time is measured between processing end times. The cache stores that stamp as
		// the last update time for the next call.
		long timeDifference = spotRate.getProcessingEndTime() - previousSpotRateTime;
		// The result covers exactly the rungs of the previous state. Rungs added to the active
		// sub-ladder since then are not created here.
		RungedDampedSpotRate[] resultingRungedRates = new RungedDampedSpotRate[currentRungedRates.length];
		for (int i = 0; i < currentRungedRates.length; i++) {

			if (log.isDebugEnabled() && Utils.isCustomDebugEnabled()) {
				log.debug("Recalculating rung: " + currentRungedRates[i]);
			}

			// The rung is matched by trading limit in the currently active sub-ladder. If a
			// switched sub-ladder lacks that limit, the exception below lets the caller
			// re-initialize the ladder.
			LadderRung rung = active.getRung(currentRungedRates[i].getMaxTradingLimit());
			if (rung == null) {
				throw new UncheckedReflexException("No rung with limit of "
						+ currentRungedRates[i].getMaxTradingLimit() + "(ladder: " + ladder.getName()
						+ ", active: " + active.getSubName() + ")");
			}
			SpotPrice previousRungedRate, rungedDampedRate, rungedRate;

				double spreadAdjust = ladder.getSpreadAdjust();
				double zeta = active.getZeta();
			// recalculate undamped spot rate values (spread of undamped tops of order book)
			previousRungedRate = currentRungedRates[i].getUndampedRate();
			rungedRate = spreader.spreadToRung(spotRate, rung.getMinSpread(), rung.getMaxSpread(), zeta, spreadAdjust);
			// Damped from this rung's own previous undamped and damped rates, not from the spot
			// rate.
			rungedDampedRate = recalculateDampedSpotRate(previousRungedRate, rungedRate, timeDifference,
					active.getPhi(), currentRungedRates[i].getDampedRate());

			// recalculate undamped spot rate values (spread of undamped tops of order book) with ability of odd pips
			SpotPrice previousRungedRateWithOddPip = currentRungedRates[i].getUndampedRateWithOddPip();
			// The odd-pip track is rounded and then damped against its own history, so the two
			// tracks are never mixed.
			SpotPrice rungedRateWithOddPip = Rounder.round(rungedRate, roundingTicks, roundingStyle);
			SpotPrice rungedDampedRateWithOddPip = recalculateDampedSpotRate(previousRungedRateWithOddPip,
					rungedRateWithOddPip, timeDifference,
					active.getPhi(), currentRungedRates[i].getDampedRateWithOddPip());
			resultingRungedRates[i] = new RungedDampedSpotRate(currentRungedRates[i].getMaxTradingLimit(),
					rungedDampedRateWithOddPip,
					rungedRateWithOddPip,
					rungedDampedRate,
					rungedRate);

			if (log.isDebugEnabled() && Utils.isCustomDebugEnabled()) {
				log.debug("Resulting rung: " + resultingRungedRates[i]);
			}

		}
		// Sorting is required because lookups by amount use a binary search with this comparator.
		Arrays.sort(resultingRungedRates, RungedDampedSpotRate.TRADING_LIMIT_COMPARATOR);
		return resultingRungedRates;
	}

	public RungedDampedSpotRate[] initializeRungs(LadderGroup ladder,
			ReflexSpotPrice spotRate, int roundingStyle, double roundingTicks) {

		SubLadder active = ladder.getActiveSubLadder();
		LadderRung[] rungs = active.getRungs();
		RungedDampedSpotRate[] rungedDampedSpotRates = new RungedDampedSpotRate[rungs.length];

		double spreadAdjust = ladder.getSpreadAdjust();
		double zeta = active.getZeta();
		for (int i = 0; i < rungedDampedSpotRates.length; i++) {
			SpotPrice spreadedPrice = spreader.spreadToRung(spotRate,
					rungs[i].getMinSpread(), rungs[i].getMaxSpread(), zeta, spreadAdjust);
			SpotPrice roundedPrice = Rounder.round(spreadedPrice, roundingTicks, roundingStyle);
			// A fresh rung starts with damped equal to undamped, so its damping delta is zero.
			rungedDampedSpotRates[i] =
					new RungedDampedSpotRate(
							rungs[i].getMaxTradingLimit(),
							roundedPrice,
							roundedPrice,
							spreadedPrice,
							spreadedPrice);
			
			if (log.isDebugEnabled() && Utils.isCustomDebugEnabled()) {
				log.debug("Initialized rung: " + rungedDampedSpotRates[i]);
			}

		}
		Arrays.sort(rungedDampedSpotRates, RungedDampedSpotRate.TRADING_LIMIT_COMPARATOR);
		return rungedDampedSpotRates;
	}

	/**
	 * Calculates current spot price max intervals passed from damping point of view.
	 * @param rate
	 * @param ccyConfig
	 * @return intervals to reach undamped rate, the maximum over all ladders.
	 * Return <code>-1</code> for untradable prices.
	 */
	public int getNumberOfTicks(LadderedDampedSpotRate rate, CcyConfig ccyConfig) {
		int result = 0;

		Map ladders = rate.getRungedDampedRateByLadderName();
		if (ladders != null) {
			for (Iterator i = ladders.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				String ladderName = (String) entry.getKey();
				RungedDampedSpotRate[] ladderRate = (RungedDampedSpotRate[]) entry.getValue();
				LadderGroup ladderGroup = ccyConfig.getLadder(ladderName);
				double phi = ladderGroup.getActiveSubLadder().getPhi();
				int ticks = getNumberOfTicksForLadder(ladderRate, phi, ccyConfig.getRoundingTicks());
				// One ladder that cannot converge makes the whole pair report -1.
				if (ticks < 0) {
					return -1;
				}
				result = Math.max(result, ticks);
			}
		}
		return result;
	}

	public int getNumberOfTicksForLadder(RungedDampedSpotRate[] rungedDampedSpotRates, double phi, double spotRounding) {
		// Starting at 0 means an empty rung array or negative deltas yield no damping, which
		// becomes 0 ticks.
		double maxDelta = 0;

		// compute maxDelta as maximum delta in all ladder rungs between damped and undamped spot rate
		for (int i=0; i<rungedDampedSpotRates.length; i++) {
			double deltaForRung = getDeltaForRung(rungedDampedSpotRates[i]);
			maxDelta = Math.max(maxDelta, deltaForRung);

			if (log.isDebugEnabled()) {
				log.debug("Damping delta: " + deltaForRung + " rungId: " + i);
			}
		}

		double timeInSeconds = getTimeToReachBaseSpotRateInSeconds(phi, spotRounding, maxDelta);
		
		if (log.isDebugEnabled()) {
			log.debug("Damping maxDelta: " +maxDelta+ " timeInSeconds: " +timeInSeconds+ " rungs: " + rungedDampedSpotRates.length);
		}

		if (Double.isInfinite(timeInSeconds) || Double.isNaN(timeInSeconds)) {
			return -1;
		}
		if (timeInSeconds < 0) {
			return 0;
		}
		else {
			// Partial intervals round up. For example, 2.3 s with a 500 ms period gives ceil(4.6)
			// = 5 ticks.
			return (int) (long) Math.ceil(timeInSeconds * 1000 / DampedSpotRateCache.RECALCULATION_PEROID);
		}
	}

	double getDeltaForRung(RungedDampedSpotRate rungedDampedSpotRate) {
		SpotPrice undampedPrice = rungedDampedSpotRate.getUndampedRate();
		SpotPrice dampedPrice = rungedDampedSpotRate.getDampedRate();
		// The gap is positive when the damped bid is below or the damped ask is above undamped.
		// The larger side counts.
		double delta1 = Math.max(undampedPrice.getBid() - dampedPrice.getBid(), dampedPrice.getAsk() - undampedPrice.getAsk());

		undampedPrice = rungedDampedSpotRate.getUndampedRateWithOddPip();
		dampedPrice = rungedDampedSpotRate.getDampedRateWithOddPip();
		double delta2 = Math.max(undampedPrice.getBid() - dampedPrice.getBid(), dampedPrice.getAsk() - undampedPrice.getAsk());

		return Math.max(delta1,delta2);
	}

	/**
	 * Get time to reach undamped value in seconds
	 * @param phi
	 * @param spotRounding
	 * @param delta
	 * @return time to reach undamped in seconds. Returns <code>-1</code> if no damping is needed.<br>
	 * 			May return an infinite value or <code>{@link Double#NaN}</code> if the undamped value cannot be reached.
	 */
	double getTimeToReachBaseSpotRateInSeconds(double phi, double spotRounding, double delta) {
		// A gap below half a rounding tick disappears on rounding, so no damping time is needed.
		// The caller maps -1 to 0 ticks.
		if (delta < spotRounding/2) {
			return -1;
		}
		
		//phi(to)^(t(i)/1000) * delta = spotRounding/2			
		//phi(to)^(t(i)/1000) = spotRounding/(2*delta)			
		//^(t(i)/1000)*ln(phi(to)) = ln(spotRounding/(2*delta))
		//t(i)/1000 = ln(spotRounding/(2*delta)) / ln(phi(to))
		
		double value = spotRounding / (2 * delta);
		double logDelta = Math.log(value);
		double logPhi = Math.log(phi);
		return logDelta / logPhi;
	}

}
