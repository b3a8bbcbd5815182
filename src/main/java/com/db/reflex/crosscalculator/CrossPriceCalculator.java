/*
 * Prices a cross currency pair by combining the prices of its two configured leg pairs, which it
 * looks up as CalculatedPrice entries in a CalculatedPriceCache and then divides or multiplies.
 * derivePrice first builds a floor price from the legs' unit-amount bids and asks. It then widens
 * that price to a spread derived from the legs' amount-sized mids and half-spreads, rounds it to
 * ticks and stores the untradeable reasons in the inherited reasons field. The size limits and
 * ladder reasons come from the same legs, converted into common units. A circular configuration,
 * detected once at construction, makes the pricing, limit and reason methods return zero or
 * untradeable results, and derivation is synchronized because spread() keeps the last mid and move
 * direction between calls.
 */
package com.db.reflex.crosscalculator;

import com.db.reflex.cache.ArmCache;
import com.db.reflex.cache.SpotAdminConfigCache;
import com.db.reflex.cache.SpotRateCache;
import com.db.reflex.messages.config.ArmShade;
import com.db.reflex.messages.config.CcyConfig;
import com.db.reflex.messages.config.CrossConfig;
import com.db.reflex.messages.rates.OddPipAwarePrice;
import com.db.reflex.messages.rates.OddPipAwarePriceImpl;
import com.db.reflex.messages.rates.SimplePrice;
import com.db.reflex.reflexIIutils.Utils;
import com.db.reflex.rounder.Rounder;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class CrossPriceCalculator extends PriceCalculatorDefault implements
        PriceCalculator {

    
    private static Logger log = Utils
            .getLogger(CrossPriceCalculator.class);

    /**
     * Legs are looked up here by pair name on every call, so a leg missing from the cache gives a
     * "Source" result rather than an error.
     */
    protected CalculatedPriceCache calculatedPriceCache;

    /**
     * Last direction the mid moved, as -1, 0 or 1. spread() sets it from the odd pip or from
     * comparing mids, and keeps it when neither decides.
     */
    private int moveDirection = 0;
    /**
     * Mid seen by the previous widening in spread(). It is NaN until then, and any comparison with
     * NaN is false, so the first call cannot take a direction from it.
     */
    private double prevOutputMid = Double.NaN;
    
    /**
     * Fixed at construction; configuration changes made later are not re-checked here.
     */
    private boolean circular = false;
    
    
    public CrossPriceCalculator (CrossConfig crossConfig,
            SpotAdminConfigCache spotAdminConfigCache,
            ArmCache armCache,
            SpotRateCache spotCache,
            CalculatedPriceCache calculatedPriceCache,
            Map interpTicks)
    {
        super (spotAdminConfigCache,
                armCache,
                spotCache,
                interpTicks,
                crossConfig.getCcyPair());
        
        this.circular = calculatedPriceCache.getCrossDependenciesCache().detectCircular(crossConfig);
        this.calculatedPriceCache = calculatedPriceCache;
        

    }


    /**
     * Every exit sets reasons, so getCoreReasons reflects the last call. Failures return an
     * untradeable 0/0 price, which getMid turns into the zero mid that leg checks test for.
     */
    public synchronized OddPipAwarePrice derivePrice(String ccy, double amount, Map ladderMap) {

        CcyConfig conf = spotAdminConfigCache
                .getCcyConfig(ccyPair);

        if (null == conf) {
            log.warn("CcyConfig is null for " + ccyPair
                    + ".  Skipping.");
            reasons = new String[] { "Source" };
            return new OddPipAwarePriceImpl(0.0,0.0,false); // No price, unpubbable
        }
        
        if (circular) {
            log.warn("Circular config for " +ccyPair);
            reasons = new String[] { "Circular" };
            return new OddPipAwarePriceImpl(0.0,0.0,false); // No price, unpubbable
        }
        
        
        // Amount given in the terms currency: convert it to the base currency via the core mid.
        if (!ccyPair.startsWith (ccy) && Utils.compareAmounts(amount, 0) != 0) {
            // The no-argument overload passes the base currency and amount 0, so this nested call
            // skips the conversion and cannot recurse. It still runs spread(), which updates the
            // stored mid and direction.
            SimplePrice corePrice = derivePrice ();
            double mid = (corePrice.getBid()+corePrice.getAsk())/2.0;
            // For example, 1,000,000 of the terms currency at a mid of 1.25 becomes 800,000 of the
            // base.
            amount /= mid;            
        }

        CrossConfig cross = conf.getCrossConfig();

        CalculatedPrice sap1 = calculatedPriceCache
                .getPrice(cross.getCcyPair1());

        CalculatedPrice sap2 = calculatedPriceCache
                .getPrice(cross.getCcyPair2());

        ArmShade armShade = armCache.getArmShade(ccyPair);
        double shade;
        if (armShade == null) {
            shade = 0.0;
        }
        else {
            shade = armShade.getShade();
        }
        shade += cross.getAdjustment();
        
        
        // Both legs must be available.
        if (sap1 != null && sap2 != null) {

            
            PriceCalculator pc1 = sap1.getCalculator();
            PriceCalculator pc2 = sap2.getCalculator();
            
            // These are reference mids at unit amount; a zero mid is how a leg signals that it has
            // no price.
            double mid1R0 = pc1.getMid(1,ladderMap);
            double mid2R0 = pc2.getMid(1,ladderMap);
            
            if (Utils.compareRates(mid1R0,0) == 0 || Utils.compareRates(mid2R0,0) == 0 ) {
                reasons = new String [] { "Source" };
                return new OddPipAwarePriceImpl(0.0,0.0,false); // One of the currency legs has crossed to zero.
            }            
            
            double minBid = 0.0;
            double minAsk = 0.0;
            double inputMid = 0.0;
            double outputSpread = 0.0;
            double minSpread = 0.0;
            
            
            // Reference prices of both legs at unit amount
            SimplePrice p1 = sap1.getPrice(cross.getCcyPair1().substring(0,3), 1,ladderMap);
            SimplePrice p2 = sap2.getPrice(cross.getCcyPair2().substring(0,3), 1,ladderMap);
            
            if (p1 == null || p2 == null) {
                reasons = new String [] { "Source" };
                return new OddPipAwarePriceImpl(0.0,0.0,false); // no price, unpublishable
            }
            
            double rawMid = 0.0;
            
            // getOutputSpread returns ask minus bid, so halving it gives the half-spread that the
            // formulas below need.
            double minspread1 =   pc1.getOutputSpread(1, ladderMap)/2.0;
            double minspread2 =   pc2.getOutputSpread(1, ladderMap)/2.0;
            
            // Division case where leg 1 shares the cross's base currency: the cross is leg1/leg2,
            // and the amount is carried into leg 2 at leg 1's bid over leg 2's ask.
            if (cross.isDivision() && cross.getCcyPair1().substring(0,3).equals(ccyPair.substring(0,3))) {
                
                double amount2 = amount*p1.getBid()/p2.getAsk();
                
                double spread1 =   pc1.getOutputSpread(amount, ladderMap)/2.0;
                double spread2 =   pc2.getOutputSpread(amount2, ladderMap)/2.0;
                double mid1R = pc1.getMid(amount,ladderMap);
                double mid2R = pc2.getMid(amount2,ladderMap);
                
               
                if (Utils.compareRates(mid1R,0) == 0 || Utils.compareRates(mid2R,0) == 0 ) {
                    reasons = new String [] { "Source" };
                    return new OddPipAwarePriceImpl(0.0,0.0,false); // no price, unpublishable
                }
  
                inputMid = mid1R0 / mid2R0;
                // This is the half-width between the quotes (m1+s1)/(m2-s2) and (m1-s1)/(m2+s2),
                // which simplifies to (m1*s2+m2*s1)/(m2*m2-s2*s2). Example: m1 1.2, s1 0.0001, m2
                // 0.8 and s2 0.0001 give 0.0002/0.64, about 0.0003125.
                outputSpread = (mid1R * spread2 + mid2R * spread1);
                outputSpread/= (mid2R * mid2R - spread2 * spread2);
                
                // The same formula at unit amount gives the minimum spread the cross may show.
                minSpread = (mid1R0 * minspread2 + mid2R0 * minspread1);
                minSpread/= (mid2R0 * mid2R0 - minspread2 * minspread2);
                 
                // The cross bid takes leg 1's bid over leg 2's ask and the cross ask takes the
                // reverse, so the floor price is as wide as both legs together.
                minBid = p1.getBid() / p2.getAsk();
                minAsk = p1.getAsk() / p2.getBid();
                
                // This is the centre of those unit-amount quotes, and it can differ from inputMid,
                // which is the ratio of the mids.
                rawMid = (p1.getBid() / p2.getAsk() + p1.getAsk() / p2.getBid()) / 2.0;

                
                
            } else if (cross.isDivision()) {
                
                // In the other division case both legs are queried at the amount divided by leg
                // 2's ask, and the same quotient formulas apply.
                double amount2 = amount / p2.getAsk();                
                
                
                double spread1 =   pc1.getOutputSpread(amount2, ladderMap)/2.0;
                double spread2 =   pc2.getOutputSpread(amount2, ladderMap)/2.0;
                double mid1R = pc1.getMid(amount2,ladderMap);
                double mid2R = pc2.getMid(amount2,ladderMap);
               
                if (Utils.compareRates(mid1R,0) == 0 || Utils.compareRates(mid2R,0) == 0 )  {
                    reasons = new String [] { "Source" };
                    return new OddPipAwarePriceImpl(0.0,0.0,false); // no price, unpublishable
                }


                inputMid = mid1R0 / mid2R0;
                outputSpread = (mid1R * spread2 + mid2R * spread1);
                outputSpread/= (mid2R * mid2R - spread2 * spread2);
                
                minSpread = (mid1R0 * minspread2 + mid2R0 * minspread1);
                minSpread/= (mid2R0 * mid2R0 - minspread2 * minspread2);
                
                minBid = p1.getBid() / p2.getAsk();
                minAsk = p1.getAsk() / p2.getBid();
                
                rawMid = (p1.getBid() / p2.getAsk() + p1.getAsk() / p2.getBid()) / 2.0;
                
                
                
            } else if (cross.getCcyPair1().substring(0,3).equals(ccyPair.substring(0,3))) {
                
                // Multiplication case where leg 1 shares the base: leg 2 is queried at the amount
                // times leg 1's bid.
                double amount2 = amount * p1.getBid();
                
                double spread1 =   pc1.getOutputSpread(amount, ladderMap)/2.0;
                double spread2 =   pc2.getOutputSpread(amount2, ladderMap)/2.0;
                double mid1R = pc1.getMid(amount,ladderMap);
                double mid2R = pc2.getMid(amount2,ladderMap);
                
                if (Utils.compareRates(mid1R,0) == 0 || Utils.compareRates(mid2R,0) == 0 )
                {
                    reasons = new String [] { "Source" };
                    return new OddPipAwarePriceImpl(0.0,0.0,false); // no price, unpublishable
                }
                
                inputMid = mid1R0 * mid2R0;
                // For a product, the half-width of (m1±s1)(m2±s2) is exactly m1*s2+m2*s1, so no
                // divisor is needed. For example, mids 1.2 and 0.8 with half-spreads of 0.0001
                // give 0.0002.
                outputSpread = mid1R * spread2 + mid2R * spread1;                
                minSpread = mid1R0 * minspread2 + mid2R0 * minspread1;
                
                // Bids multiply with bids and asks with asks, which gives the widest product of
                // the two legs.
                minBid = p1.getBid() * p2.getBid();
                minAsk = p1.getAsk() * p2.getAsk();
                
                rawMid = (p1.getBid() * p2.getBid() + p1.getAsk() * p2.getAsk()) / 2.0;
                
                
                
            } else {
                
                // Here leg 2 shares the base, so leg 1 is queried at the amount times leg 2's bid
                // and leg 2 at the amount itself.
                double amount2 = amount * p2.getBid();
                
                double spread1 =   pc1.getOutputSpread(amount2, ladderMap)/2.0;
                double spread2 =   pc2.getOutputSpread(amount, ladderMap)/2.0;
                double mid1R = pc1.getMid(amount2,ladderMap);
                double mid2R = pc2.getMid(amount,ladderMap);
                
                if (Utils.compareRates(mid1R,0) == 0 || Utils.compareRates(mid2R,0) == 0)
                {
                    reasons = new String [] { "Source" };
                    return new OddPipAwarePriceImpl(0.0,0.0,false); // no price, unpublishable
                }
                
                inputMid = mid1R0 * mid2R0;
                outputSpread = mid1R * spread2 + mid2R * spread1;      
                minSpread = mid1R0 * minspread2 + mid2R0 * minspread1;
                
                minBid = p1.getBid() * p2.getBid();
                minAsk = p1.getAsk() * p2.getAsk();
                
                rawMid = (p1.getBid() * p2.getBid() + p1.getAsk() * p2.getAsk()) / 2.0;
                
            }
                

            // One absolute offset shifts every mid and quote equally, so it leaves the spreads
            // computed above unchanged.
            double adjustment = cross.getAdjustment() + conf.getManualShade();
                        
            inputMid += adjustment;
            rawMid += adjustment;
            minBid += adjustment;
            minAsk += adjustment;
            
            // The floor price is tradeable only if both leg prices are.
            OddPipAwarePrice minPrice = new OddPipAwarePriceImpl (minBid, minAsk, p1.isTradeable()
                    && p2.isTradeable());

            // The tick for the final rounding is the pair's override from interpTicks if there is
            // one, else the configured tick; the floor price below always uses the configured
            // tick.
            double interRoundTicks = conf.getRoundingTicks();

            if (interpTicks != null) {
                Double overrideTick = (Double) interpTicks.get(ccyPair);
                if (overrideTick != null) {
                    interRoundTicks = overrideTick.doubleValue();
                }
            }

            Rounder.roundNearest(minPrice, conf.getRoundingTicks());

            // Both spreads are scaled by the cross's percentage before they are rounded.
            outputSpread *= cross.getPercentage();



            // Shave a small fraction of a tick off before rounding the spread to the nearest half tick
            outputSpread = Rounder.round(outputSpread-(interRoundTicks * 0.02), interRoundTicks/2.0, Rounder.ROUND_UP);
                        
            // The minimum spread gets the same shave and half-tick rounding, using the configured
            // tick. With a tick of 0.0001 the shave is 0.000002 and the step 0.00005, so 0.000301
            // lands on 0.0003 rather than on the next step.
            minSpread *= cross.getPercentage();
            minSpread = Rounder.round(minSpread-(conf.getRoundingTicks() * 0.02), conf.getRoundingTicks()/2.0, Rounder.ROUND_UP);
                        
            // The first pass may narrow or widen the floor price to the rounded minimum spread.
            // rawMid goes in as spread()'s workingMid parameter and inputMid as its rawMid
            // parameter.
            OddPipAwarePrice basePrice = spread(minPrice, minSpread,
                    conf.getRoundingTicks(), rawMid, inputMid, true);
                        
            // The second pass only widens, to the amount-sized spread, so a price for a large
            // amount is never tighter than the minimum.
            OddPipAwarePrice crossedPrice = spread(basePrice, outputSpread,
                    interRoundTicks, rawMid, inputMid, false);
            
            if (log.isDebugEnabled()) {
                log.debug("Crossed price " + cross.getCcyPair() + " calculated as " + (crossedPrice.isTradeable()?"":"un")
                        + "tradeable, manual = " + (conf.getManualTradeable() ? "" : "un")+ "tradeable");
            }
                       
            
            // The manual untradeable flag from config overrides a tradeable calculation.
            crossedPrice.setTradeable (crossedPrice.isTradeable() && conf.getManualTradeable());
            
            
            if (log.isDebugEnabled()) {            
                log.debug("Crossed price " + ccyPair + " = "
                        + dumpSpread(crossedPrice.getBid()) + "/" + dumpSpread(crossedPrice.getAsk()) 
                        + " (" + (crossedPrice.isTradeable()?"":"un") + "tradeable)");
            }
            
            // The HashSet removes duplicate reasons coming from the two legs; the resulting array
            // has no defined order.
            Set reasonSet = new HashSet();
            
            if (!conf.getManualTradeable()) reasonSet.add("Manual");
            
            String [] reasonsArr = sap1.getCoreReasons();
            if (reasonsArr != null) {
                for (int i = 0; i < reasonsArr.length; i++) {
                    reasonSet.add(reasonsArr[i]);
                }
            }
            
            reasonsArr = sap2.getCoreReasons();
            if (reasonsArr != null) {
                for (int i = 0; i < reasonsArr.length; i++) {
                    reasonSet.add(reasonsArr[i]);
                }
            }
            
            reasons = (String [])reasonSet.toArray(new String [reasonSet.size()]);
            
            
            return crossedPrice; 
            
        }
        else
        {
            
            // Reached when either leg is missing from the cache.
            reasons = new String [] {"Source" };
            return new OddPipAwarePriceImpl(0.0,0.0,false);
        }
    }    
    
    /**
     * Used only for debug output; it scales a price by 100000 and rounds to 10 places.
     */
    private double dumpSpread (double minSpread) {
         return Utils.round(minSpread * 100000,10);
    }
    
    /**
     * Moves bid and ask out, or in, by the same amount so the half-spread reaches spread, then
     * rounds to tickSize; it may return basePrice itself. Example: 1.2000/1.2002 (half-spread
     * 0.0001) with a spread of 0.00015 gets 0.00005 added to each side, giving 1.19995/1.20025
     * before rounding.
     */
    private OddPipAwarePrice spread(OddPipAwarePrice basePrice, double spread, double tickSize, double workingMid, double rawMid, boolean canNarrow) {
        
        OddPipAwarePrice crossedPrice = null;
        
        double ticksToAdd = spread-((basePrice.getAsk()-basePrice.getBid())/2.0);   // Extra spread that we need to slap on..

        // Differences smaller than a hundredth of a tick are ignored, for example below 0.000001
        // for a tick of 0.0001; the base price and the stored state are then left untouched.
        if (Math.abs(ticksToAdd) < tickSize/100.0) {            
            crossedPrice = basePrice;
        }
        else {
		    
		    // When narrowing is not allowed, a tighter target keeps the base price.
		    if (ticksToAdd < 0 && !canNarrow) {
		        crossedPrice = basePrice;
		    }
		    else {
		        
			    crossedPrice = new OddPipAwarePriceImpl(
			    		basePrice.getBid() - ticksToAdd,
						basePrice.getAsk() + ticksToAdd,
						basePrice.isTradeable());
	            	            
	            int oddPip = armCache.getOddPip(ccyPair);
	            
	            // A nonzero odd pip fixes the direction by its sign. Otherwise the working mid's
	            // move since the last call decides, and an unchanged mid keeps the previous
	            // direction.
	            if (0 > oddPip) moveDirection = -1;
	            else if (0 < oddPip) moveDirection = 1;
	            else if (workingMid > prevOutputMid) moveDirection = 1;
	            else if (workingMid < prevOutputMid) moveDirection = -1;
	           
	            
	            // Updated only on calls that reach this branch.
	            prevOutputMid = workingMid;
	              
	            int roundingStyle = Rounder.ROUND_OUT;
	            // rawMid above workingMid rounds up and below rounds down. Only when the two are
	            // equal, or either is NaN, do the odd pip and the move direction choose.
	            if (rawMid > workingMid) roundingStyle = Rounder.ROUND_UP;
	            else if (rawMid < workingMid) roundingStyle = Rounder.ROUND_DOWN;
	            else {
	                
		            roundingStyle = Rounder.getRoundDirection(oddPip, moveDirection);
	            }
	            
	            // The result is read from crossedPrice itself, because the return value is not
	            // used.
	            Rounder.round(crossedPrice, tickSize, roundingStyle);
		        
            
		    } 
        }
        return crossedPrice;
    }

    
    /**
     * Returns zero when the config, the cycle check or either leg rules out a price; otherwise it
     * returns the smaller of the two leg limits after conversion.
     */
    public double getMaxSizeLimit (Map ladderMap) {

        CcyConfig conf = spotAdminConfigCache
            .getCcyConfig(ccyPair);

        if (null == conf) {
            return 0;
        }
        
        if (circular) {
            return 0;
        }
        CrossConfig cross = conf.getCrossConfig();

        CalculatedPrice sap1 = calculatedPriceCache
                    .getPrice(cross.getCcyPair1());

        CalculatedPrice sap2 = calculatedPriceCache
                    .getPrice(cross.getCcyPair2());

        if (sap1 == null || sap2 == null) {
            return 0;
        }
        return getLimit(sap1.getMaxSizeLimit(ladderMap), sap2.getMaxSizeLimit(ladderMap));
    }

    /**
     * Applies the same rules as getMaxSizeLimit to the legs' minimum limits.
     */
    public double getMinSizeLimit (Map ladderMap) {

        CcyConfig conf = spotAdminConfigCache.getCcyConfig(ccyPair);

        if (null == conf) {
            return 0;
        }
        if (circular) {
            return 0;
        }
        CrossConfig cross = conf.getCrossConfig();

        CalculatedPrice sap1 = calculatedPriceCache.getPrice(cross.getCcyPair1());

        CalculatedPrice sap2 = calculatedPriceCache.getPrice(cross.getCcyPair2());

        if (sap1 == null || sap2 == null) {
            return 0;
        }
        return getLimit(sap1.getMinSizeLimit(ladderMap), sap2.getMinSizeLimit(ladderMap));
        
    }   
    
    /**
     * Converts each leg's limit into a common unit using the legs' current prices and returns the
     * smaller. The config and legs are looked up again here, so they may differ from what the
     * caller saw.
     */
    private double getLimit (double limit1, double limit2) {
        CcyConfig conf = spotAdminConfigCache
        .getCcyConfig(ccyPair);

        if (null == conf) {
            return 0;
        }

        if (circular) {
            return 0;
        }
        CrossConfig cross = conf.getCrossConfig();

        CalculatedPrice sap1 = calculatedPriceCache
        .getPrice(cross.getCcyPair1());

        CalculatedPrice sap2 = calculatedPriceCache
        .getPrice(cross.getCcyPair2());

        double askLimit1 = 0;
        double askLimit2 = 0;
        
        SimplePrice sp1 = sap1.getPrice();
        SimplePrice sp2 = sap2.getPrice();
        
        try {
            if (cross.isDivision()) {
                // Division case where leg 1 is in the cross's terms currency: both limits are
                // scaled by leg 2's bid.
                if (cross.getCcyPair1().substring(3,6).equals(ccyPair.substring(3,6))) {
                    askLimit1 = limit1 * sp2.getBid();
                    askLimit2 = limit2 * sp2.getBid();
                }
                else {
                    askLimit1 = limit1;
                    askLimit2 = limit2 * sp2.getBid() / sp1.getAsk();
                }
            }
            else {
                // Multiplication case where leg 1 shares the base: leg 2's limit is divided by leg
                // 1's ask. For example, 10,000,000 at 1.25 becomes 8,000,000, which is then
                // compared with leg 1's limit unchanged.
                if (cross.getCcyPair1().substring(0,3).equals(ccyPair.substring(0,3))) {
                    askLimit1 = limit1;
                    askLimit2 = limit2 / sp1.getAsk();                
                }
                else {
                    askLimit2 = limit2;
                    askLimit1 = limit1 / sp2.getAsk();                
                }
            }
            
        }
        catch (NullPointerException e) {
            // A null leg price inside the try gives a limit of 0.
            return 0;
        }
            
         return Math.min (askLimit1,askLimit2);
    } 

    

    /**
     * Uses amount 0 in the base currency with no ladder map.
     */
    public synchronized OddPipAwarePrice derivePrice () {

        return derivePrice (ccyPair.substring(0,3), 0, null);
         
    }

    /**
     * Returns the reasons from the last derivePrice call, not the inherited coreReasons field.
     */
    public String [] getCoreReasons() {
        return reasons;
    }

    public String getSentBy() {
        return null;
    }
    
    /**
     * Returns the union of both legs' ladder reasons without changing the stored reasons; failures
     * give "Source" or "Circular" on its own.
     */
    public String[] getLadderReasons(Map ladderMap) {

        CcyConfig conf = spotAdminConfigCache.getCcyConfig(ccyPair);
        
        if (null == conf) {
            return new String [] { "Source" };
        }
        if (circular) {
            return new String [] { "Circular" };
        }
        CrossConfig cross = conf.getCrossConfig();

        CalculatedPrice cp1 = calculatedPriceCache.getPrice(cross.getCcyPair1());
        CalculatedPrice cp2 = calculatedPriceCache.getPrice(cross.getCcyPair2());
        if (cp1 == null || cp2 == null) {
            return new String [] { "Source" };
        }

        String [] reasons1 = cp1.getLadderReasons(ladderMap);
        String [] reasons2 = cp2.getLadderReasons(ladderMap);
        
        Set reasonSet = new HashSet();
        if (reasons1 != null) {
            for (int i = 0; i < reasons1.length; i++) {
                reasonSet.add(reasons1[i]);
            }
        }
        
        if (reasons2 != null) {
            for (int i = 0; i < reasons2.length; i++) {
                reasonSet.add(reasons2[i]);
            }
        }
        
        return (String [])reasonSet.toArray(new String [reasonSet.size()]);
    }


    /**
     * Runs a full derivation, which overwrites reasons and the spread state. A failed derivation
     * yields 0, the value that leg checks treat as no price.
     */
    public double getMid(double amount, Map ladderMap) {
        SimplePrice p = derivePrice(ccyPair.substring(0,3), amount, ladderMap);
        return ((p.getBid()+p.getAsk())/2.0);
    }


    /**
     * Returns the full ask minus bid; the cross code halves it when this calculator is used as a
     * leg.
     */
    public double getOutputSpread(double amount, Map ladderMap) {
        SimplePrice p = derivePrice(ccyPair.substring(0,3), amount, ladderMap);
        return (p.getAsk()-p.getBid());
    }
    
    
}
