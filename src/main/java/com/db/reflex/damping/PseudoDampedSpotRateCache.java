/*
 * Keeps the latest damped snapshot for each currency pair and rebuilds it synchronously on a
 * price, config or arm-shade update, but only for pairs that are not calculated and have damping
 * active. The public methods that touch the map are synchronized on the instance. Listener
 * registration does nothing, so no one is told of changes. A rebuild starts fresh rungs from the
 * spot price on the first update or when old rungs are missing or no longer match the ladder, and
 * otherwise damps from the stored rungs and their update time.
 */
package com.db.reflex.damping;

import com.db.reflex.common.exception.UncheckedReflexException;
import com.db.reflex.messages.config.CcyConfig;
import com.db.reflex.messages.config.LadderGroup;
import com.db.reflex.messages.config.SubLadder;
import com.db.reflex.messages.rates.ReflexSpotPrice;
import com.db.reflex.reflexIIutils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of DampedSpotRateCache that recalculates the damped rates synchronously on each update
 * and does not notify listeners.
 */
public class PseudoDampedSpotRateCache implements DampedSpotRateCache {

	/**
	 * Currency pair to LadderedDampedSpotRate; read and written only under the instance lock.
	 */
	private Map rates = new HashMap();
	private DampedSpotRateCalculator dampedSpotRateCalculator;


	/**
	 * Constructs pseudo damped spot rate cahce.
	 *
	 * @param calculator - real DampedSpotRateCalculator.
	 */
	public PseudoDampedSpotRateCache(DampedSpotRateCalculator calculator) {
		dampedSpotRateCalculator = calculator;
	}

	public synchronized LadderedDampedSpotRate getDampedSpotRateAtLastUpdate(String ccyPair) {
		return (LadderedDampedSpotRate) rates.get(ccyPair);
	}

	public void addCacheListener(DampedSpotRateChangeListener l) {
	}

	public void removeCacheListener(DampedSpotRateChangeListener l) {
	}

	public synchronized void ccyConfigUpdated(ReflexSpotPrice spotPrice, CcyConfig ccyConfig, int roundingStyle) {
		if (!ccyConfig.isCalculated() && ccyConfig.isDampingActive()) {
			recalculateDampedSpotPrice(spotPrice, ccyConfig, roundingStyle);
		}
	}

	public synchronized void priceUpdated(ReflexSpotPrice spotPrice, CcyConfig ccyConfig, int roundingStyle) {
		if (!ccyConfig.isCalculated() && ccyConfig.isDampingActive()) {
			recalculateDampedSpotPrice(spotPrice, ccyConfig, roundingStyle);
		}
	}

	public synchronized void armShadeUpdated(ReflexSpotPrice spotPrice, CcyConfig ccyConfig, int roundingStyle) {
		if (!ccyConfig.isCalculated() && ccyConfig.isDampingActive()) {
			recalculateDampedSpotPrice(spotPrice, ccyConfig, roundingStyle);
		}
	}

	private void recalculateDampedSpotPrice(ReflexSpotPrice spotRate, CcyConfig config, int roundingStyle) {

		String ccyPair = config.getCcyPair();
		Map dampedRateByLadderName;
		RungedDampedSpotRate[] rungedDampedSpotRates;
		int dampedLaddersCount = config.countDampedLadders();
		LadderGroup[] ladders = config.getLadders();
		// With no ladders the previous entry, if any, is left unchanged.
		if (ladders == null || ladders.length == 0) {
			return;
		}

		LadderedDampedSpotRate ladderedDampedSpotRate =
			(LadderedDampedSpotRate) rates.get(ccyPair);
		// Sized so the default 0.75 load factor needs no resize: 3 damped ladders give (int)(3 /
		// 0.75 + 1) = 5.
		dampedRateByLadderName = new HashMap((int) (dampedLaddersCount / 0.75f + 1));
		for (int i = 0; i < ladders.length; i++) {
			SubLadder active = ladders[i].getActiveSubLadder();
			// Ladders with no active sub-ladder or with phi within 1e-05 of zero are skipped and
			// so left out of the new snapshot.
			if ((active == null) || (Utils.compareDoubles(0.0, active
					.getPhi(), 1e-05) == 0)) {
				continue;
			}
			String ladderName = ladders[i].getName();
			RungedDampedSpotRate[] currentRungs = null;

			if (ladderedDampedSpotRate == null) {
				rungedDampedSpotRates =
					dampedSpotRateCalculator.initializeRungs(ladders[i], spotRate, roundingStyle, config.getRoundingTicks());
			}
			else {
				currentRungs = ladderedDampedSpotRate.getDampedSpotRate(ladderName);

				if (currentRungs != null && currentRungs.length != 0) {
					// recalculateRungs throws when a stored rung's limit has no rung in the active
					// sub-ladder; the ladder then starts over from the spot price.
					try {
						rungedDampedSpotRates =
							dampedSpotRateCalculator.recalculateRungs(ladders[i], spotRate,
									ladderedDampedSpotRate.getLastSpotUpdateTime(), currentRungs, roundingStyle, config.getRoundingTicks());
					}
					catch (UncheckedReflexException e) {
						rungedDampedSpotRates =
							dampedSpotRateCalculator
							.initializeRungs(ladders[i], spotRate, roundingStyle, config.getRoundingTicks());
					}
				}
				else {
					rungedDampedSpotRates =
						dampedSpotRateCalculator.initializeRungs(ladders[i],
								spotRate, roundingStyle, config.getRoundingTicks());
				}
			}

			if (rungedDampedSpotRates != null && rungedDampedSpotRates.length != 0) {
				dampedRateByLadderName.put(ladderName, rungedDampedSpotRates);
			}
		}

		// If no ladder produced rungs, the old snapshot stays. Otherwise the spot's processing end
		// time is stored and becomes the previous time for the next recalculateRungs call.
		if (dampedRateByLadderName.size() != 0) {
			LadderedDampedSpotRate result =
				new LadderedDampedSpotRate(spotRate.getProcessingEndTime(), dampedRateByLadderName, 0);
			rates.put(ccyPair, result);
		}
	}
}
