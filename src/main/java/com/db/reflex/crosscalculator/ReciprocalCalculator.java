package com.db.reflex.crosscalculator;

import com.db.reflex.cache.ArmCache;
import com.db.reflex.cache.SpotAdminConfigCache;
import com.db.reflex.cache.SpotRateCache;
import com.db.reflex.messages.config.CcyConfig;
import com.db.reflex.messages.rates.OddPipAwarePrice;
import com.db.reflex.messages.rates.OddPipAwarePriceImpl;
import com.db.reflex.messages.rates.SimplePrice;
import com.db.reflex.reflexIIutils.Utils;
import com.db.reflex.rounder.Rounder;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A ReciprocalCalculator is a PriceCalculator which takes a price for a
 * cross currency pair which is inverse to the currency pair it represents. It
 * relies on an underlying cache of calculated prices to supply this price.
 */
public class ReciprocalCalculator extends PriceCalculatorDefault implements PriceCalculator {

	private static Logger log = Utils.getLogger(ReciprocalCalculator.class);
	
	protected CalculatedPriceCache calculatedPriceCache;
	protected String inverse;
	private boolean circular = false;
	private boolean reciprocalConfigDoesNotExist = false;

	public ReciprocalCalculator(SpotAdminConfigCache spotAdminConfigCache, 
							    ArmCache armCache, 
							    SpotRateCache spotCache,
							    CalculatedPriceCache calculatedPriceCache,
							    Map interpTicks,
							    String ccyPair) {
		super(spotAdminConfigCache, armCache, spotCache, interpTicks, ccyPair);
		this.calculatedPriceCache = calculatedPriceCache;
		// The inverse is computed once here. The pair must be at least six characters, or
		// substring throws StringIndexOutOfBoundsException.
		this.inverse = getInverse(ccyPair);
		// The config-existence and circularity checks run only in this constructor. Later config
		// changes do not update these two flags.
		CcyConfig ccyConfig = spotAdminConfigCache.getCcyConfig(inverse);
		if (ccyConfig!=null){
			circular = calculatedPriceCache.getCrossDependenciesCache().detectCircular(ccyConfig,ccyPair);
		}else{
			reciprocalConfigDoesNotExist = true;
		}
	}	

	/**
	 * Returns the inverse currency pair for the specified currency 
	 * pair, i.e. GBPUSD for USDGBP
	 */
	private static String getInverse(String ccyPair) {
		// Swaps the first and last three characters, e.g. "USDGBP" -> "GBPUSD". Any characters
		// after the sixth are dropped.
		return new StringBuffer().append(ccyPair.substring(3,6))
								 .append(ccyPair.substring(0,3))
								 .toString();
	}
	
	/**
	 * E.g. have an input ccy pair of USDGBP.  The reciprocal calculator
	 * takes GBPUSD prices and gives a market for USDGBP.
	 * 
	 * Given a ladderMap from the cachedPriceCache, query the input
	 * price, then take the reciprocal.
	 * 
	 * @param  	ccy 		ccy pair leg for sizing
	 * @param 	amount 		size of rate quoted
	 * @param 	ladderMap 	size of rate quoted by ladder
	 * @return 	OddPipAwarePrice for requested reciprocal
	 */
	public OddPipAwarePrice derivePrice(String ccy, double amount, Map ladderMap) {
		// Missing-config, circular and missing-source cases return a zero, non-tradeable price
		// rather than null. Each sets the reasons callers read.
		if (reciprocalConfigDoesNotExist){
			log.warn("Reciprocal config does not exist for  "+ccyPair);
			reasons=new String[] {"Reciprocal"};
			coreReasons=reasons;
			return new OddPipAwarePriceImpl(0,0, false);
		}	
		
		if (circular) {
			log.warn("Circular config for "+ccyPair);
			reasons = new String[] {"Circular"};
			coreReasons=reasons;
			return new OddPipAwarePriceImpl(0,0, false);
		}
		CalculatedPrice parentCalculatedPrice = calculatedPriceCache.getPrice(inverse);
		if(parentCalculatedPrice == null){
			reasons=new String[] {"Source"};
			coreReasons=reasons;
			return new OddPipAwarePriceImpl(0,0, false);
		}		
		
		// The parent's reasons are taken before the null checks below, so a later null return
		// still leaves the parent's reasons set.
		reasons = parentCalculatedPrice.getReasons();				
		coreReasons = parentCalculatedPrice.getCoreReasons();
		SimplePrice parentSimplePrice = null;

		// Zero amount with no ladder asks for the core price. Otherwise a sized price is fetched
		// only when the parent has a core price.
		if ((Utils.compareAmounts(amount, 0)==0) && (ladderMap==null)) {
			parentSimplePrice = parentCalculatedPrice.getPrice();
		} 
		else {			
			SimplePrice parentCorePrice = parentCalculatedPrice.getPrice();
			if (parentCorePrice!=null){
				parentSimplePrice = parentCalculatedPrice.getPrice(ccy, amount, ladderMap);
			}
		}	
	
		
		CcyConfig reciprocalConfig =
				spotAdminConfigCache.getCcyConfig(ccyPair);

		
		if (null == reciprocalConfig) {
			log.debug("Null config for (reciprocal) " + ccyPair +
						" - cannot calculate price.");
			return null;
		}
		if (null == parentSimplePrice) {
			log.debug("Null parent price for (reciprocal) "
					+ ccyPair
					+ " - cannot calculate price.");
			return null;
		}
		
		boolean manuallyTradeable = reciprocalConfig.getManualTradeable();
		// Bid and ask swap sides, because the first argument is the bid. E.g. parent bid 1.25, ask
		// 1.26 gives bid 1/1.26 ≈ 0.79365 and ask 1/1.25 = 0.8.
		OddPipAwarePrice reciprocalPrice = new OddPipAwarePriceImpl(
											1.0/parentSimplePrice.getAsk(),
											1.0/parentSimplePrice.getBid(),
											parentSimplePrice.isTradeable() && manuallyTradeable);
		
		// A per-pair value in interpTicks overrides the configured rounding ticks. Entries must be
		// Double, or the cast throws ClassCastException.
		double interRoundTicks = reciprocalConfig.getRoundingTicks();
		if (interpTicks != null) {
			Double d = (Double) interpTicks.get(ccyPair);
			if (d != null) {
				interRoundTicks = d.doubleValue();
			}
		}
		
		// Rounding works on reciprocalPrice itself; the return value of round is not used.
		Rounder.round(reciprocalPrice, interRoundTicks, Rounder.ROUND_OUT);
		return reciprocalPrice;
	}

	/**
	 * @see com.db.reflex.crosscalculator.PriceCalculator#getMaxSizeLimit(java.util.Map)
	 */
	public double getMaxSizeLimit(Map ladderMap) {
		
		if (reciprocalConfigDoesNotExist || circular){
			return 0;
		}
		CalculatedPrice parentCalculatedPrice = calculatedPriceCache.getPrice(inverse);
		// The parent limit is in the inverse's base currency. It is converted at the parent bid,
		// e.g. 10,000,000 GBP at 1.25 gives 12,500,000 USD for USDGBP.
		double parentLimit = parentCalculatedPrice.getMaxSizeLimit(ladderMap);
		SimplePrice p = parentCalculatedPrice.getPrice(inverse.substring(0,3), parentLimit ,ladderMap);
		if (p == null) {
			return 0;
		}
		return parentLimit * p.getBid();
	}
	
	/**
	 * @see com.db.reflex.crosscalculator.PriceCalculator#getMinSizeLimit(java.util.Map)
	 */
	public double getMinSizeLimit(Map ladderMap) {
		
		if (reciprocalConfigDoesNotExist || circular){
			return 0;
		}		
		CalculatedPrice parentCalculatedPrice = calculatedPriceCache.getPrice(inverse);
		double parentLimit = parentCalculatedPrice.getMinSizeLimit(ladderMap);
		SimplePrice p = parentCalculatedPrice.getPrice(inverse.substring(0,3), parentLimit ,ladderMap);		
		
		if (p == null) {
			if (log.isDebugEnabled()) {
				log.debug("getMinSizeLimit(): null parent price for " + inverse.substring(0,3) + ", returning zero");
			}
			return 0;
		}
		
		return parentLimit * p.getBid();
	}

	/* (non-Javadoc)
	 * @see com.db.reflex.crosscalculator.PriceCalculator#derivePrice()
	 */
	public OddPipAwarePrice derivePrice() {
		// Asks for the core price, sized in the inverse's base currency with zero amount and no
		// ladder, so derivePrice takes its core-price branch.
		return derivePrice(inverse.substring(0,3), 0, null);
	}

	//the sentBy of this calculator is the sentBy from its parent
	public String getSentBy(){
		// Returns an empty string when the pair has no reciprocal config or is circular.
		if (reciprocalConfigDoesNotExist || circular)
			return "";
		else
			return calculatedPriceCache.getPrice(inverse).getSentBy();
	}



	/**
	 * Return the laddered reasons of this calculator's parent.
	 * 
	 * @param ladderMap = ladder passed to the parent
	 * @return String[] laddered reasons of the parent
	 */
	public String[] getLadderReasons(Map ladderMap) {
		if (reciprocalConfigDoesNotExist){
			return new String[] {"Reciprocal"};
		}
		if (circular) {
			return new String[] {"Circular"};
		}
		CalculatedPrice parentCalculatedPrice = calculatedPriceCache.getPrice(inverse);
		return parentCalculatedPrice.getLadderReasons(ladderMap);
	}
	
	/**
	 * Returns the reciprocal of the mid from this calculator's parent,
	 * or zero if the parent's mid is zero.
	 * NB - amount isn't used in this function, just passed to the parent.
	 * 
	 * @param amount = the notional required
	 * @param ladderMap = ladder passed to the parent
	 * @result double representing the mid of this calculator
	 */
	public double getMid(double amount, Map ladderMap) {
		if (reciprocalConfigDoesNotExist || circular){
			return 0;
		}
		CalculatedPrice parentCalculatedPrice = calculatedPriceCache.getPrice(inverse);
		double mid = parentCalculatedPrice.getCalculator().getMid(amount, ladderMap);
		// A zero parent mid returns zero instead of dividing by zero.
		return (Utils.compareRates(mid, 0)!=0)? 1/mid: 0;
		
	}	
	
	/**
	 * Get the actual spread of the product based on current amount and ladderMap
	 * @param amount = the notional required
	 * @param ladderMap = ladder needed to calculate the rate
	 * @result double representing output spread of this calculator
	 */
	public double getOutputSpread(double amount, Map ladderMap) {
		// Sized in this pair's base currency. A null price gives a spread of zero.
		SimplePrice p = derivePrice(ccyPair.substring(0, 3), amount, ladderMap);
		if (p == null) {
			return 0;
		}
		return p.getAsk()-p.getBid();
	}	
	
}
