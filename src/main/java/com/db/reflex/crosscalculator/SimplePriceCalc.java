/*
 * Prices one currency pair for a requested amount by finding the rungs of the active sub ladder
 * that bracket the amount, pricing each rung, and linearly interpolating between the two rung
 * prices. A rung is priced from the damped spot rate cache when the sub ladder's phi is non-zero,
 * otherwise by spreading the cached spot price and rounding it. derivePrice is the main path: it
 * reads the latest spot price, picks a ladder group through getGroup, records alerts into reasons
 * and coreReasons and keeps the source price. getMid and getOutputSpread reuse the same rung
 * search and rung pricing but add no alerts. Alert arrays and source are instance state that each
 * derivePrice call overwrites, so the getters report the last call.
 */
package com.db.reflex.crosscalculator;

import com.db.reflex.cache.ArmCache;
import com.db.reflex.cache.SpotAdminConfigCache;
import com.db.reflex.cache.SpotRateCache;
import com.db.reflex.damping.DampedSpotRateCache;
import com.db.reflex.damping.DampedSpotRateCalculator;
import com.db.reflex.damping.LadderedDampedSpotRate;
import com.db.reflex.damping.RungedDampedSpotRate;
import com.db.reflex.damping.SpotPrice;
import com.db.reflex.messages.config.CcyConfig;
import com.db.reflex.messages.config.LadderGroup;
import com.db.reflex.messages.config.LadderRung;
import com.db.reflex.messages.config.SubLadder;
import com.db.reflex.messages.rates.LadderPrice;
import com.db.reflex.messages.rates.OddPipAwarePrice;
import com.db.reflex.messages.rates.OddPipAwarePriceImpl;
import com.db.reflex.messages.rates.ReflexSpotPrice;
import com.db.reflex.messages.rates.SimplePrice;
import com.db.reflex.reflexIIutils.LogThrottle;
import com.db.reflex.reflexIIutils.Utils;
import com.db.reflex.rounder.Rounder;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Calculates ladder based spot prices for a single currency pair,
 * interpolating between the rungs that contain the requested amount.
 */
public class SimplePriceCalc extends PriceCalculatorDefault implements PriceCalculator {
	private final static Logger log=Utils.getLogger(SimplePriceCalc.class);
	
	/**
     * Throttle for repeated warnings.
	 */
	private final static LogThrottle logThrottle=new LogThrottle(log, 20000L);
	
	/**
	 * Spot price used by the last derivePrice call; set only once a ladder price was found, and
	 * null before that.
	 */
	private ReflexSpotPrice source;
	
	/** Cache of pre calculated damped spot prices */
	private final DampedSpotRateCache dampedSpotRateCache;
	
	/** Calculator of damped spot prices */
	private final DampedSpotRateCalculator dampedSpotRateCalculator;
	
	/**
	 * Spreads the base price to a rung whenever phi is zero or no damped rate is cached for the
	 * rung.
	 */
	private final Spreader spreader;
	/**
	 * Chooses the rounding direction for spread rung prices from the raw mid and the pair's odd
	 * pip.
	 */
	private final RoundingStyleCalculator roundingStyleCalculator;
	
	/**
	 * When true, input tradeability needs every ladder of the spot price to be tradeable, not only
	 * the selected one.
	 */
	private boolean allLaddersMustBeTradeable;

	public SimplePriceCalc(
			SpotAdminConfigCache spotAdminConfigCache,
			ArmCache armCache,
			SpotRateCache spotCache,
			DampedSpotRateCache dampedSpotRateCache, 
			DampedSpotRateCalculator dampedSpotRateCalculator,
			Spreader spreader,
			RoundingStyleCalculator roundingStyleCalculator,
			String ccyPair,
			boolean allLaddersMustBeTradeable,
			Map interpTicks) {
		// ccyPair is fixed for the life of the calculator; interpTicks maps a pair to a Double
		// that overrides the rounding ticks used after interpolation.
		super(spotAdminConfigCache, armCache, spotCache, interpTicks, ccyPair);
		this.dampedSpotRateCache=dampedSpotRateCache;
		this.dampedSpotRateCalculator=dampedSpotRateCalculator;
		this.spreader=spreader;
		this.roundingStyleCalculator=roundingStyleCalculator;
		this.allLaddersMustBeTradeable = allLaddersMustBeTradeable;
	}
	
    /**
     * @param ladderMap can be null
     */
	private LadderGroup getGroup(Map ladderMap) {
        // A ccyPair entry in ladderMap names the ladder group to price from; without a map the
        // core ladder is used.
        CcyConfig conf = spotAdminConfigCache.getCcyConfig(ccyPair);
		LadderGroup group;
        if (ladderMap == null) {
            group = conf.getCoreLadder();
        }
        else {
            String ladderName = (String) ladderMap.get(ccyPair);
            group = conf.getLadder(ladderName);
        }
		// Falls back to the core ladder when the named group is not configured, so the result is
		// null only if the core ladder is.
		if (null==group) {
			group=conf.getCoreLadder();
		}
        return group;
	}
	
	public OddPipAwarePrice derivePrice(String ccy, double amount, Map ladderMap) {
        
        // An amount given in the quote currency, i.e. ccy is not the leading part of the pair, is
        // turned into base currency by dividing by the core mid. Example: pair EURUSD, ccy USD,
        // 1,300,000 with core 1.2999/1.3001 gives mid 1.3 and 1,000,000. A zero amount is left as
        // is. The nested core call also resets alerts and source, but they are set again below.
        if (!ccyPair.startsWith(ccy) && Utils.compareAmounts(amount,0) !=0) {
            OddPipAwarePrice corePrice = derivePrice();
            if (null == corePrice) {
                return null;
            }
            double mid = (corePrice.getBid() + corePrice.getAsk()) / 2;
            amount = amount / mid;
        }
        
        // No cached spot price means no price and no change to alerts or source.
        ReflexSpotPrice change = spotCache.getPrice(ccyPair);
		if (null==change) {
            log.debug("ReflexSpotPrice is null for "+ccyPair);
			return null;
		}
		
        // reasons start from the spot price's alerts and coreReasons from the selected ladder's
        // alerts; addAlert then appends to both.
        reasons=change.getAlerts();
        CcyConfig conf = spotAdminConfigCache.getCcyConfig(ccyPair);
        LadderGroup group = getGroup(ladderMap);
        String ladderName = group.getName();
        LadderPrice ladderPrice = change.getLadder(ladderName);
        if (null == ladderPrice) {
            log.warn("Ladder price is null for "+ccyPair);
            return null;
        }
        coreReasons=ladderPrice.getAlerts();
		source=change;
		
        //Zero price alert.
		if (Utils.compareRates(change.getAsk(), 0)==0 ||
				Utils.compareRates(change.getBid(), 0)==0) {
			// A zero bid or ask skips spreading and returns the raw price as untradeable.
			addAlert("ZeroPrice");
			return new OddPipAwarePriceImpl(change.getBid(),change.getAsk(), false);
		}
		
		//Alert if the ladder or the currency has been manually set to not tradeable.
		if (!group.isManualTradeable()) {
			// Manual non-tradeability only adds an alert here; it reaches the price through
			// inputTradeable below.
			addAlert("Ladder");
		}
        if (!conf.getManualTradeable()) {
        	addAlert("Manual");
        }
		
        //Get the active sub ladder.
        SubLadder lad = group.getActiveSubLadder();
		// zeta belongs to the active sub ladder and is passed to every spreadToRung call for this
		// price.
		double zeta = lad.getZeta();
		// Always tradeable overrides the general tradeability.
		boolean inputTradeable = lad.isAlwaysTradeable() ||
        (conf.getManualTradeable() && group.isManualTradeable() &&
        		 (allLaddersMustBeTradeable ? change.allLaddersTradeable() :ladderPrice.isTradeable()));
		
        //Now we calculate the rounding style.
		double newMid = (change.getBid()+change.getAsk())/2;
		// Rounding direction is taken once from the raw mid, so both rungs round the same way.
		int oddPip=armCache.getOddPip(ccyPair);
        int roundDir = roundingStyleCalculator.calculateRoundingStyle(newMid, oddPip);
		
		//Find the rungs that this amount is found in. 
		LadderRung[] containingRungs = getContainingRungs(amount, group);
		
		//Get the spread adjust value
		double spreadAdjust=group.getSpreadAdjust();
		double roundingTicks = conf.getRoundingTicks();
		
		// Lowest rung exist?
		
		OddPipAwarePrice lowPrice;
		// Only when no rung at all was found; a zero, untradeable price stands in so the alerts
		// below can still be applied.
		if (containingRungs[0]==null) {
			addAlert("Ladder");
			lowPrice = new OddPipAwarePriceImpl(0, 0, false);
		}
		else {
			//Calculate the price for the lower rung.
			lowPrice = calculateSpreadedPriceWithOddPip(
					change, group,
					containingRungs[0], roundingTicks, roundDir,
					zeta, spreadAdjust, inputTradeable && containingRungs[0].isEnabled());
		}
		

		//Lets add any alerts if needed...
		if (containingRungs[1]==null) {
			// The amount lies above every enabled rung, so the top rung's price is returned but
			// made untradeable.
			lowPrice.setTradeable(false);
			addAlert("Limit");
		}
		
		//If the rung is not enabled we should add an alert.
		if (containingRungs[0] != null && !containingRungs[0].isEnabled()) {
			// A disabled lower rung can only occur when getContainingRungs copied a disabled upper
			// rung into the lower slot.
			addAlert("NoRung");
		}

		//If only one rung is found, or the larger rung is equal to the lower rung,
		//then just use it and do not perform any interpolation.
		if (containingRungs[1] == null
                || containingRungs[1] == containingRungs[0]) {
			// A single rung needs no interpolation, and interpolating between equal limits would
			// divide by zero.
			return lowPrice;
		}

		//Calculate the price for the larger (>=) rung.
		OddPipAwarePrice highPrice = calculateSpreadedPriceWithOddPip(change, group,
				containingRungs[1], roundingTicks,  roundDir,
				zeta, spreadAdjust, inputTradeable && containingRungs[1].isEnabled());
				
		
		// Both rung prices are already rounded and carry their own odd pip placement; interpolate
		// builds a new price from them.
		OddPipAwarePrice interPrice=interpolate(lowPrice, highPrice, containingRungs, amount, roundingTicks);
		
		//The interpolated price for the exact amount being asked for.
		return interPrice;
	}

    /**
     * Bid and ask are interpolated separately between the two rung limits; the result takes its
     * tradeability from the upper rung only, then is rounded outward with the interpolation ticks.
     */
    private OddPipAwarePrice interpolate(
            OddPipAwarePrice lowPrice, OddPipAwarePrice highPrice,
            LadderRung[] containingRungs, double amount, double roundingTicks) {
        
        //If we get to here then we have a higher and lower rung.
        //We need to now interpolate the range between these.
        double bid=interpolate(
                containingRungs[0].getMaxTradingLimit(), amount,
                containingRungs[1].getMaxTradingLimit(),
                lowPrice.getBid(),  highPrice.getBid());
        double ask=interpolate(
                containingRungs[0].getMaxTradingLimit(), amount,
                containingRungs[1].getMaxTradingLimit(),
                lowPrice.getAsk(),  highPrice.getAsk());
        
        // The new price is built without any odd pip placement, unlike the rung prices.
        OddPipAwarePrice interPrice=new OddPipAwarePriceImpl(bid, ask, highPrice.isTradeable());
        
        double interRoundTicks = getRoundingTicksForInterpolation(roundingTicks);
        Rounder.round(interPrice, interRoundTicks, Rounder.ROUND_OUT);
        return interPrice;
    }

    /**
	 * Simple linear interpolation function.
	 */
	double interpolate(double lowx, double inx, double highx, double lowy, double highy) {
		// Example: limits 1,000,000 and 5,000,000, bids 1.2995 and 1.2985, amount 2,000,000 gives
		// fraction 0.25 and bid 1.29925. An amount outside the limits extrapolates along the same
		// line.
		return ((inx-lowx) / (highx-lowx))*(highy-lowy) + lowy;
	}

    /**
     * Finds the rungs of the active sub ladder that wrap this amount.
     * Index 0 holds the lower rung, index 1 the rung at or above the amount.
     */
	protected LadderRung[] getContainingRungs(double amount, LadderGroup group) {

        // Example with enabled rungs 1m, 5m, 10m: amount 3m gives [1m, 5m], 0.5m gives [1m, 1m]
        // and 12m gives [10m, null].
        SubLadder lad=group.getActiveSubLadder();
        LadderRung[] result=new LadderRung[2];
        LadderRung[] rungs = lad.getRungs();

        //simply default to the small rung.
        if (Utils.compareAmounts(amount, 0) == 0) {
            // For a zero amount the first rung is preset as the upper rung; the loop can still
            // replace it.
            result[1] = lad.getRung(0);
        }

        // search for rungs. An enabled rung at or above the amount is result[1],
        // the last enabled rung below it is result[0].
        for (int i = 0; i < rungs.length; i++) {

            // A disabled rung fills the upper slot only while it is empty, and a later enabled
            // rung at or above the amount replaces it, so it stays only if no such enabled rung
            // exists.
            if (!rungs[i].isEnabled()) {
                if (result[1] == null) {
                    result[1] = rungs[i];
                }
            }
            else if (rungs[i].getMaxTradingLimit() >= amount) {
                result[1] = rungs[i];
                break;
            }
            else if (rungs[i].getMaxTradingLimit() <= amount) {
                // Each enabled rung below the amount overwrites the lower slot, leaving the last
                // one before the upper rung.
                result[0] = rungs[i];
            }
        }

        if (result[0]==null) {
            // With nothing below the amount the lower slot repeats the upper rung, which callers
            // treat as a single rung.
            result[0]=result[1];
        }

        return result;
	}
	
	/**
	 * Calculates the price for a rung. This will use the oddpip with which
	 * the rung was calculated. Note that on returning the price will have had
	 * the oddpip set for the final price.
	 *  
	 * @param basePrice
	 * @param ladder 
	 * @param rung
	 * @param roundingTicks
	 * @param roundDir
     * @param zeta
	 * @param spreadAdjust
	 * @param tradeable
	 */
    private OddPipAwarePrice calculateSpreadedPriceWithOddPip(
            SimplePrice basePrice, LadderGroup ladder, LadderRung rung,
            double roundingTicks, int roundDir,
            double zeta, double spreadAdjust, boolean tradeable) {

		SubLadder active=ladder.getActiveSubLadder();
		double phi = active.getPhi();
		
		OddPipAwarePrice spreadedPrice;
		// phi counts as zero within 1e-5; any larger phi selects the damped rates.
		if (Utils.compareDoubles(0.0, phi, 1e-5) != 0) {
			//Lookup the pre-calculated damped rates for the ladder at the rung value.
			LadderedDampedSpotRate ladderedDampedSpotRate = dampedSpotRateCache.getDampedSpotRateAtLastUpdate(ccyPair);
			if (ladderedDampedSpotRate != null) {
				RungedDampedSpotRate dampedSpotRateOnLadderRung = ladderedDampedSpotRate.getDampedSpotRate(ladder.getName(), rung.getMaxTradingLimit());
				if (dampedSpotRateOnLadderRung != null) {
					// intervalsPassed comes from the same cache snapshot as the rung rate, so both
					// describe one update.
					int intervalsPassed = ladderedDampedSpotRate.getIntervalsPassed();

					// The damped path ignores roundDir; rounding is left to the damped calculator
					// with roundingTicks, and odd pip placement comes from the cached rates.
					spreadedPrice = calculateDampedRateWithOddPip(dampedSpotRateOnLadderRung, intervalsPassed, phi, tradeable, roundingTicks);

					if (log.isDebugEnabled() && Utils.isCustomDebugEnabled()) {
	                	log.debug("Resulting damped rate for " + ladder.getName() + ", " + (rung.getMaxTradingLimit() / 1000000.0) + " mio: " + ((spreadedPrice == null) ?  "<null>" : spreadedPrice.getBid() + "/" + spreadedPrice.getAsk()));
					}
				}
				else {
					// Warnings are throttled per currency pair, since this runs for each price
					// request while the cache lacks the rung.
					logThrottle.warn(ccyPair, "No damped price for "+ccyPair+", ladder: "+ladder.getName()+", active: " + active.getSubName()+ ", rung: " + rung.getMaxTradingLimit());
					spreadedPrice = spreader.spreadToRung(basePrice, rung.getMinSpread(), rung.getMaxSpread(), zeta, spreadAdjust, tradeable);
			        // The fallback prices as if phi were zero, so a missing damped rate still
			        // yields a spread, rounded rung price.
			        roundSpreadedPrice(basePrice, spreadedPrice, roundingTicks, roundDir);
				}
			}
			else {
				logThrottle.warn(ccyPair, "No damped price for "+ccyPair+", ladder: "+ladder.getName()+", active: " + active.getSubName());
				spreadedPrice = spreader.spreadToRung(basePrice, rung.getMinSpread(), rung.getMaxSpread(), zeta, spreadAdjust, tradeable);
		        roundSpreadedPrice(basePrice, spreadedPrice, roundingTicks, roundDir);
			}
		} else {
			//No phi. Just go straight ahead with the ladder
			spreadedPrice = spreader.spreadToRung(basePrice, rung.getMinSpread(), rung.getMaxSpread(), zeta, spreadAdjust, tradeable);
	        roundSpreadedPrice(basePrice, spreadedPrice, roundingTicks, roundDir);
		}
		
		return spreadedPrice;
	}
	
	 private OddPipAwarePrice calculateDampedRateWithOddPip(
	            RungedDampedSpotRate dampedSpotRateOnLadderRung,
	            int intervalsPassed, double phi, boolean tradeable, double roundingTicks) {
	        // The price is built from the odd pip variants of the cached rates, while placement
	        // compares the odd pip mid with the plain undamped mid.
	        SpotPrice undampedRateWithOddPip = dampedSpotRateOnLadderRung.getUndampedRateWithOddPip();
	        SpotPrice dampedRateWithOddPip = dampedSpotRateOnLadderRung.getDampedRateWithOddPip();
	        SpotPrice undampedRate = dampedSpotRateOnLadderRung.getUndampedRate();
	        
	        if (log.isDebugEnabled() && Utils.isCustomDebugEnabled()) {
	            log.debug("Damped rate: " + dampedRateWithOddPip + ", undamped rate: " + undampedRateWithOddPip);
	        }
	        
	        OddPipAwarePrice spreadedPrice = dampedSpotRateCalculator.calculateDampedSpotRate(undampedRateWithOddPip, dampedRateWithOddPip,
	            intervalsPassed, phi, tradeable, roundingTicks);
	        
	        double mid=(undampedRate.getBid()+undampedRate.getAsk())/2;
	        double midWithOddPip=(undampedRateWithOddPip.getBid()+undampedRateWithOddPip.getAsk())/2;
	        // Placement is the comparison result of the two mids, not anything taken from the
	        // damped output.
	        spreadedPrice.setOddPipPlacement(Utils.compareRates(midWithOddPip,mid));
	        
	        return spreadedPrice;
        }

    private void roundSpreadedPrice(
            SimplePrice basePrice, OddPipAwarePrice spreadedPrice,
            double roundingTicks, int roundDir) {
        // Rounding happens first so that placement reflects where the rounded mid sits against the
        // raw base mid.
        Rounder.round(spreadedPrice, roundingTicks, roundDir);
        double baseMid=(basePrice.getBid()+basePrice.getAsk())/2;
        double spreadedMid=(spreadedPrice.getBid()+spreadedPrice.getAsk())/2;
        spreadedPrice.setOddPipPlacement(Utils.compareRates(spreadedMid, baseMid));
    }

    /**
     * Calculates the spreaded mid.
     * @see #calculateSpreadedPriceWithOddPip(SimplePrice, LadderGroup, LadderRung, double, int, double, double, boolean)
     */
	private double calculateSpreadedMid(SimplePrice basePrice, 
            LadderGroup ladder, LadderRung rung, double roundingTicks,
            double zeta, double spreadAdjust) {
		
		// Mirrors calculateSpreadedPriceWithOddPip but always prices as tradeable, sets no odd pip
		// placement, and never rounds the spread path.
		SubLadder active=ladder.getActiveSubLadder();
		double phi = active.getPhi();
		
		SimplePrice spreadedPrice;
		if (Utils.compareDoubles(0.0, phi, 1e-05) != 0) {
			//Lookup the pre-calculated damped rates for the ladder at the rung value.
			LadderedDampedSpotRate ladderedDampedSpotRate = dampedSpotRateCache.getDampedSpotRateAtLastUpdate(ccyPair);
			if (ladderedDampedSpotRate != null) {
				RungedDampedSpotRate dampedSpotRateOnLadderRung = ladderedDampedSpotRate.getDampedSpotRate(ladder.getName(), rung.getMaxTradingLimit());
				if (dampedSpotRateOnLadderRung != null) {
					int intervalsPassed = ladderedDampedSpotRate.getIntervalsPassed();

					// Damped rates here use the plain cached rates rather than their odd pip
					// variants.
					spreadedPrice = calculateDampedRate(dampedSpotRateOnLadderRung, intervalsPassed, phi, roundingTicks);
					
	                // If the damped rate differs from the spreaded base rate by less than half
	                // a rounding tick on both sides, show the spreaded base rate.
					SimplePrice spreadedBasePrice = spreader.spreadToRung(basePrice, rung.getMinSpread(), rung.getMaxSpread(), zeta, spreadAdjust, true);
					double bidDiff = Math.abs(spreadedBasePrice.getBid() - spreadedPrice.getBid());
					double askDif = Math.abs(spreadedPrice.getAsk() - spreadedBasePrice.getAsk());
					// Example: roundingTicks 0.0001 gives a half tick of 0.00005; a damped bid of
					// 1.29952 against a spread bid of 1.29950 differs by 0.00002, so if the ask is
					// also that close the spread price is used.
					if (Utils.compareRates(bidDiff, roundingTicks/2) < 0 && Utils.compareRates(askDif, roundingTicks/2) < 0) {
					    spreadedPrice = spreadedBasePrice;
					}
									
					if (log.isDebugEnabled() && Utils.isCustomDebugEnabled()) {
	                	log.debug("Resulting damped rate for " + ladder.getName() + ", " + (rung.getMaxTradingLimit() / 1000000.0) + " mio: " + ((spreadedPrice == null) ?  "<null>" : spreadedPrice.getBid() + "/" + spreadedPrice.getAsk()));
					}
				}
				else {
					logThrottle.warn(ccyPair, "No damped price for "+ccyPair+", ladder: "+ladder.getName()+", active: " + active.getSubName()+ ", rung: " + rung.getMaxTradingLimit());
					// Same fallback as the priced path, without rounding.
					spreadedPrice = spreader.spreadToRung(basePrice, rung.getMinSpread(), rung.getMaxSpread(), zeta, spreadAdjust, true);
				}
			}
			else {
				logThrottle.warn(ccyPair, "No damped price for "+ccyPair+", ladder: "+ladder.getName()+", active: " + active.getSubName());
				spreadedPrice = spreader.spreadToRung(basePrice, rung.getMinSpread(), rung.getMaxSpread(), zeta, spreadAdjust, true);
			}
		} else {
			//No phi. Just go straight ahead with the ladder
			spreadedPrice = spreader.spreadToRung(basePrice, rung.getMinSpread(), rung.getMaxSpread(), zeta, spreadAdjust, true);
		}
	    
        // Only the mid of the chosen price is returned; the bid and ask are discarded.
        double mid=(spreadedPrice.getBid()+ spreadedPrice.getAsk())/2;
		return mid;
	}

	/**
	 * Always asks the damped calculator for a tradeable price.
	 */
	private OddPipAwarePrice calculateDampedRate(RungedDampedSpotRate dampedSpotRateOnLadderRung, int intervalsPassed, double phi, double roundingTicks) {
        SpotPrice undampedRate = dampedSpotRateOnLadderRung.getUndampedRate();
        SpotPrice dampedRate = dampedSpotRateOnLadderRung.getDampedRate();
        
        if (log.isDebugEnabled() && Utils.isCustomDebugEnabled()) {
            log.debug("Damped rate: " + dampedRate + ", undamped rate: " + undampedRate);
        }
        
        return dampedSpotRateCalculator.calculateDampedSpotRate(undampedRate, dampedRate,
            intervalsPassed, phi, true, roundingTicks);
	}

    /**
     * Return the max trading limit for this currency, taken from the
     * top rung of the active sub ladder.
     * @param ladderMap can be null
     */
	public double getMaxSizeLimit(Map ladderMap) {
        CcyConfig conf = spotAdminConfigCache.getCcyConfig(ccyPair);
        // Taking the core ladder directly matches what getGroup returns for a null map.
        if (ladderMap == null) {
            SubLadder sub = conf.getCoreLadder().getActiveSubLadder();
            // The last rung of the active sub ladder is used whether or not it is enabled.
            return sub.getRung(sub.getRungCount()-1).getMaxTradingLimit();
        }
        
        LadderGroup group = getGroup(ladderMap);
        SubLadder sub = group.getActiveSubLadder();
        return sub.getRung(sub.getRungCount()-1).getMaxTradingLimit();
	}
	
	/**
	 * Return the min trading limit for this currency.
	 * @param ladderMap can be null
	 */
	public double getMinSizeLimit(Map ladderMap) {
	    LadderGroup group = getGroup(ladderMap);
	    SubLadder sub = group.getActiveSubLadder();
	    LadderRung r = sub.getLimitRung(0);
	    // Returns 0 when the sub ladder has no limit rung at index 0.
	    return r != null ? r.getMaxTradingLimit() : 0;
	}

	private void addAlert(String newAlert) {
		// Every alert goes to both arrays, so core reasons also carry alerts raised for the
		// selected ladder.
		reasons=addAlert(reasons, newAlert);
		coreReasons=addAlert(coreReasons, newAlert);
	}
	
	private String[] addAlert(String[] alerts, String newAlert) {
		
		// Duplicates are detected ignoring case and leave the array unchanged; otherwise a longer
		// array is built, so the array read from the spot or ladder price is not modified.
		if (alerts!=null) {
			if (containsAlert(alerts, newAlert)) {
				return alerts;
			}
			String[] tempAlerts=new String[alerts.length+1];
			System.arraycopy(alerts, 0, tempAlerts, 0, alerts.length);
			tempAlerts[alerts.length]=newAlert;
			return tempAlerts;
		}
		else {
			return new String[]{newAlert};
		}
	}
	
	private boolean containsAlert(String[] alerts, String newAlert) {
		for (int alert = 0; alert < alerts.length; alert++) {
			if (alerts[alert].equalsIgnoreCase(newAlert)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Derives the rate for the core rung size.
	 */
	public OddPipAwarePrice derivePrice() {
        // The core rung sets the amount; its base currency is passed so no conversion happens, and
        // the null map selects the core ladder.
        CcyConfig conf = spotAdminConfigCache.getCcyConfig(ccyPair);
        LadderRung coreRung = conf.getCoreRung();
        
        if (coreRung == null) {
            log.error("No Core rung for "+ccyPair);
            return null;
        }
		// The first three characters of the pair are taken as the base currency.
		return derivePrice(ccyPair.substring(0, 3), coreRung.getMaxTradingLimit(), null);
	}
	
	public String[] getCoreReasons() {
		return coreReasons;
	}
	
	public ReflexSpotPrice getSourcePrice() {
		return source;
	}

	public String getSentBy() {
		String sentBy=null;
		// Reads the current cached price, which may be newer than the source kept by the last
		// derivePrice.
		ReflexSpotPrice currentRate = spotCache.getPrice(ccyPair);
		if (null!=currentRate) {
			sentBy=currentRate.getHeader().getSentBy();
		}
		return sentBy;
	}

    public String[] getLadderReasons(Map ladderMap) {
        ReflexSpotPrice rsp = spotCache.getPrice(ccyPair);
        if (rsp == null)
            return new String[0];
        // ladderMap must not be null here, and the name is used directly without getGroup's
        // fallback; an unknown ladder returns the core reasons of the last derivePrice.
        LadderPrice lp = rsp.getLadder((String) ladderMap.get(ccyPair));
        if (lp == null)
            return coreReasons;
        return lp.getAlerts();
    }

    public double getMid(double amount, Map ladderMap) {
	    ReflexSpotPrice change = spotCache.getPrice(ccyPair);
	    // Every missing input makes the mid 0 rather than null.
	    if (change == null) {
	        return 0;
	    }
	        
	    CcyConfig conf = spotAdminConfigCache.getCcyConfig(ccyPair);
	    LadderGroup group = getGroup(ladderMap);
	    if (group == null) {
	        return 0;
	    }
	                
	    SubLadder lad=group.getActiveSubLadder();
	    if (lad==null) {
	        return 0;
	    }
	    
	    // Uses the same rung search as derivePrice, so a disabled or out of range rung still gives
	    // a mid, without alerts.
	    LadderRung[] containingRungs = getContainingRungs(amount, group);
        double spreadAdjust=group.getSpreadAdjust();
	    double zeta = lad.getZeta();
	    
	    double lowMid;
        if (containingRungs[0]!=null) {
           lowMid=calculateSpreadedMid(
                   change, group,
                   containingRungs[0], conf.getRoundingTicks(),
                   zeta, spreadAdjust);
        }
        else {
            return 0;
        }
        
        if (containingRungs[1]==null
                || containingRungs[1]==containingRungs[0]) {
            // The single rung case returns that rung's mid unrounded.
            return lowMid;
        }
        else {
            double highMid=calculateSpreadedMid(
                    change, group,
                    containingRungs[1], conf.getRoundingTicks(),
                    zeta, spreadAdjust);
            // The interpolated mid is not rounded, unlike derivePrice.
            return interpolate(
                    containingRungs[0].getMaxTradingLimit(), amount,
                    containingRungs[1].getMaxTradingLimit(),
                    lowMid, highMid);
        }
    }
    
	public double getOutputSpread(double amount, Map ladderMap) {
        ReflexSpotPrice change = spotCache.getPrice(ccyPair);
        if (null==change) {
			return 0;
		}
        
        CcyConfig conf = spotAdminConfigCache.getCcyConfig(ccyPair);
        LadderGroup group = getGroup(ladderMap);
        
        SubLadder lad=group.getActiveSubLadder();
		double zeta = lad.getZeta();
        
        LadderRung[] containingRungs = getContainingRungs(amount, group);
        
        double spreadAdjust=group.getSpreadAdjust();
        double roundingTicks = conf.getRoundingTicks();
        
        OddPipAwarePrice lowPrice;
		if (containingRungs[0]==null) {
			// With no rung the spread falls back to 0.
			lowPrice = new OddPipAwarePriceImpl(0, 0, false);
		}
		else {
			// Rung prices are rounded down and treated as tradeable here, independent of the
			// rounding style and tradeability derivePrice would use.
			lowPrice = calculateSpreadedPriceWithOddPip(
			        change, group,
                    containingRungs[0], roundingTicks, Rounder.ROUND_DOWN,
	                zeta, spreadAdjust, true);
		}
        double lowSpread = lowPrice.getAsk() - lowPrice.getBid();
        
        // no interpolation
        if (containingRungs[1] == null
                || containingRungs[1] == containingRungs[0]) {
            return lowSpread;
        }
        
        // interpolation
        OddPipAwarePrice highPrice = calculateSpreadedPriceWithOddPip(change, group, 
                                                   containingRungs[1], roundingTicks, Rounder.ROUND_DOWN,
                                                   zeta, spreadAdjust, true);
        double highSpread = highPrice.getAsk() - highPrice.getBid();
        // Example: spread 0.0002 at 1m and 0.0004 at 5m gives 0.0003 for 3m before rounding.
        double interpolatedSpread = interpolate(
                containingRungs[0].getMaxTradingLimit(), amount,
                containingRungs[1].getMaxTradingLimit(), 
                lowSpread, highSpread);
        double interRoundTicks=getRoundingTicksForInterpolation(conf.getRoundingTicks());
        // The interpolated spread is rounded up using the per pair interpolation ticks when set.
        return Rounder.round(interpolatedSpread , interRoundTicks, Rounder.ROUND_UP);
    }

	private double getRoundingTicksForInterpolation(double interRoundTicks) {
		// A per pair entry in interpTicks replaces the given ticks; with no map or no entry the
		// given ticks are returned unchanged.
		if (interpTicks!=null) {
			Double d = (Double)interpTicks.get(ccyPair);
			if (d!=null) {
				interRoundTicks=d.doubleValue();
			}
		}
		return interRoundTicks;
	}
}
