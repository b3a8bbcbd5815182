/*
 * Computes how far a cross currency pair's mid price moves when each of its two source spot prices
 * is rolled by forward points from its own value date to the target pair's value date.
 * getCrossAdjustment returns zero when all three value dates agree. Otherwise it picks one of
 * three routes from the currency the sources share and from whether the target contains USD. Each
 * route reads spots from the calculated price cache, gets forward points from a delayed curve or a
 * configured min/max range, crosses the raw and the adjusted prices and subtracts their mids.
 * Tradeability travels as a shared one-element boolean array that the forward-point steps can only
 * clear.
 */
package com.db.reflex.crosscalculator;

import com.db.reflex.cache.DelayedForwardsCache;
import com.db.reflex.messages.config.CcyConfig;
import com.db.reflex.messages.config.CrossConfig;
import com.db.reflex.messages.rates.ForwardRate;
import com.db.reflex.messages.rates.ForwardTenor;
import com.db.reflex.messages.rates.SimplePrice;
import com.db.reflex.messages.rates.SimplePriceImpl;
import com.db.reflex.reflexIIutils.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Instances hold the two caches, configuration set after construction (the config map and the
 * validator) and one shared date format. The only per-call state is the arrays each calculation
 * creates for itself.
 */
public class CrossAdjustmentCalculator
{
	private static Logger log = Utils.getLogger(CrossAdjustmentCalculator.class) ;
	/**
	 * Source of delayed forward curves and their delayed value dates, keyed by currency pair; only
	 * getForwardRate reads it.
	 */
	private DelayedForwardsCache forwardsCache;
	private CalculatedPriceCache spotCache;			// cache for spots (real or adjusted)		
	/**
	 * Every value date string is parsed and formatted with this dd-MMM-yyyy pattern and UK month
	 * abbreviations. A string it cannot parse raises ParseException, which the routes turn into a
	 * CrossCalculationException and which getRate logs before returning null.
	 */
	private DateFormat dateParse = new SimpleDateFormat("dd-MMM-yyyy", Locale.UK) ;
	/**
	 * Optional. While null, untradeable spot prices are accepted with an info log; once set, it
	 * decides whether an untradeable spot may still be used.
	 */
	private PriceValidator untradeablePriceValidator ;
	/**
	 * Maps a six-character currency pair string to its CcyConfig. It stays null until
	 * setCcyConfigCache is called, and every calculation path reads it, so calling
	 * getCrossAdjustment first ends in a NullPointerException.
	 */
	private Map ccyConfigCache = null ;

	/**
	 * Create a new CrossAdjustmentCalculator which looks up prices in
	 * spotCache and forward points in forwardsCache.
	 * 
	 * @param spotCache  cache to use for getting spots (real or adjusted)
	 * @param forwardsCache  cache to use for getting forward points.
	 */
	public CrossAdjustmentCalculator(CalculatedPriceCache spotCache, DelayedForwardsCache forwardsCache) {
		// Both caches are kept by reference and read on every calculation; neither is checked for
		// null here.
		this.spotCache = spotCache ;
        this.forwardsCache = forwardsCache ;
	}

	/**
	 * Replaces the whole lookup map. This class only reads its entries and never writes them.
	 */
	public void setCcyConfigCache(Map ccyConfigCache) {
		this.ccyConfigCache = ccyConfigCache ;
	}

	/**
	 * Calculate the cross calculator's adjustment for a calculated currency pair. 
     * <ol>
     * <li/>Calculating the calculated currency pair's cross,  
     * without value date fixups for any of the three.
     * <li/>Calculating the calculated currency pair's cross,
     * changing values for the two source price currency pairs.
     * <li/>Returning the difference: the cross calculator adjustment
     * </ol>
     *   
     * @param ccyConfig     ccyConfig for required ccy pair
	 * @return              cross adjustment and whether it's tradeable
	 * @throws CrossCalculationException
     *            if the value date or either source config is missing,
     *            or if the adjustment cannot be calculated.
	 */
	public CrossAdjustment getCrossAdjustment(CcyConfig ccyConfig) throws CrossCalculationException
	{
		// A bad argument is a programming error and raises the unchecked IllegalArgumentException,
		// while missing market data further down raises the checked CrossCalculationException.
		if (null == ccyConfig)
			throw new IllegalArgumentException("null ccyConfig") ;

		CrossConfig crossConfig = ccyConfig.getCrossConfig() ;
		if (null == crossConfig)
			throw new IllegalArgumentException("null crossConfig") ;

		String destCcyPair = crossConfig.getCcyPair() ;
		String source1CcyPair = crossConfig.getCcyPair1() ;
		String source2CcyPair = crossConfig.getCcyPair2() ;

		// These configs are looked up only to compare value dates. A pair missing from the map
		// gives null here, and the route chosen later may look up different pairs again.
		CcyConfig source1CC = (CcyConfig) ccyConfigCache.get(source1CcyPair) ;
		CcyConfig source2CC = (CcyConfig) ccyConfigCache.get(source2CcyPair) ;

    	// The target's value date; every roll below is made to this date.
    	String valueDate = ccyConfig.getValueDate() ; 
     
		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer().append("in getCrossAdjustment() for ").append(ccyConfig.getCcyPair())
									    .append(", destCcyPair=").append(destCcyPair)
									    .append(", source1CcyPair=").append(source1CcyPair==null?"null":source1CcyPair)
									    .append(", source2CcyPair=").append(source2CcyPair==null?"null":source2CcyPair)
									    .append(", valueDate=").append(valueDate==null?"null":valueDate)
									    .append(", source1CC.getValueDate()=").append(source1CC==null?"[source1CC is null]":source1CC.getValueDate()==null?"null":source1CC.getValueDate())
									    .append(", source2CC.getValueDate()=").append(source2CC==null?"[source2CC is null]":source2CC.getValueDate()==null?"null":source2CC.getValueDate())
									    .toString()) ;
		}

		// The message text itself states the outcome of a zero, untradeable adjustment; applying
		// that outcome is left to whoever catches the exception.
		if (null==valueDate || null==source1CC || null==source2CC )
			throw new CrossCalculationException( 
									new StringBuffer().append("Failed to calculate cross adjustment for " )
												      .append(destCcyPair)
												      .append(" - ")
												      .append(valueDate==null?"value date is null - ":"")
												      .append(source1CC==null?
												    		  new StringBuffer().append("no config for ")
															  					.append(source1CcyPair)
															  					.append(" - ")
															  					.toString()
															  : "")
												      .append(source2CC==null?
												    		  new StringBuffer().append("no config for ")
															  					.append(source2CcyPair)
															  					.append(" - ")
															  					.toString()
															  : "")
												      .append("setting cross adjustment to zero and currency pair untradeable.")
												      .toString() ) ;		
		// No roll is needed when the target and both sources share one value date. The strings are
		// compared exactly, so the same date spelt in a different case falls through to the full
		// calculation, where getDaysBetween finds zero days and the forward points stay zero.
		if ( valueDate.equals(source1CC.getValueDate()) && valueDate.equals(source2CC.getValueDate()) ) {
			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer().append("Zero cross adjustment for ").append(destCcyPair).toString());
			}
			// Tradeability on this path comes from the manual flag alone, because no source prices
			// are fetched.
			return new CrossAdjustment(ccyConfig.getCcyPair(),0.0,ccyConfig.getManualTradeable()) ;
		}
		// Every other case goes through route selection, which can also throw
		// CrossCalculationException.
		return calculateCrossAdjustment(ccyConfig);
		}

    /**
     * Chooses the route. Sources EURUSD and USDJPY give base USD and take the through-base route.
     * Sources USDCHF and CHFHUF give base CHF, so a target containing USD takes the
     * USD-through-USD route and any other target takes the non-USD route.
     */
    private CrossAdjustment calculateCrossAdjustment(CcyConfig ccyConfig) throws CrossCalculationException
    {
        try{
            String baseCurrency = defineBaseCurrency(ccyConfig.getCrossConfig());    
            
            if (log.isDebugEnabled()) {
    			log.debug(new StringBuffer().append("Base currency for ").append(ccyConfig.getCcyPair())
    					 .append(" is ").append(baseCurrency).toString());
    		}
            
            // This comparison is case-sensitive, unlike the currency checks in ccyPairContains and
            // isDivision.
            if (baseCurrency.equals("USD") || baseCurrency.equals("EUR"))
            {
                return calculateCrossAdjustmentThroughBase(ccyConfig);
            }
            else if (ccyPairContains(ccyConfig.getCcyPair(), "USD"))
            {
                return calculateCrossAdjustmentUSDThroughUSD(ccyConfig);
            }
            else
            {
                return calculateCrossAdjustmentNonUSDThroughUSD(ccyConfig);
            }
        }
        catch (ParseException ex) {
			// Only date parse failures are wrapped here; a CrossCalculationException from a route
			// passes through unchanged.
			throw new CrossCalculationException(
					new StringBuffer().append("Failed to calculate ").append(ccyConfig.getCcyPair())
									  .append(" cross adjustment due to bad date - ")
									  .append("setting untradeable.")
									  .toString(), ex);
		}
    }

	/**
	 * Used when the sources share a currency other than USD or EUR and the target contains USD.
	 * The target's cross configuration decides between multiply and divide and no reciprocal is
	 * taken. Each source's roll comes from calculateSpotAdjustmentThroughUSD, which builds it from
	 * USD legs when the source pair has no USD.
	 */
	private CrossAdjustment calculateCrossAdjustmentUSDThroughUSD(CcyConfig ccyConfig)
	throws CrossCalculationException, ParseException {
		CrossConfig crossConfig = ccyConfig.getCrossConfig() ;
		String sourceCcyPair1 = crossConfig.getCcyPair1() ;
		String sourceCcyPair2 = crossConfig.getCcyPair2() ;

		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer().append("Get unadjusted spot prices: ")
										.append(ccyConfig.getCcyPair())
										.append(" from ").append(sourceCcyPair1)
										.append(" & ").append(sourceCcyPair2) 
										.toString());
		}
		SimplePrice sourcePrice1 = getSourcePrice(sourceCcyPair1) ;
		SimplePrice sourcePrice2 = getSourcePrice(sourceCcyPair2) ;

		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer().append("Get spot adjustments: ")
										.append(sourceCcyPair1)
										.append(" & ").append(sourceCcyPair2)
										.toString());
		}
		// These configs must be in the map, because calculateSpotAdjustmentThroughUSD and the
		// final cross read them without a null check.
		CcyConfig source1CC = (CcyConfig) ccyConfigCache.get(sourceCcyPair1) ;
		CcyConfig source2CC = (CcyConfig) ccyConfigCache.get(sourceCcyPair2) ;
		// Single-element array used as an in-out flag. It starts as the joint tradeability of both
		// spots, and each forward-point step may clear it but never set it.
		boolean[] tradeable = new boolean[1] ;
		tradeable[0] = sourcePrice1.isTradeable() && sourcePrice2.isTradeable(); 
        // Both calls share and may clear the same flag, and only its value after the second call
        // reaches the result.
        ForwardTenor adjustment1 = calculateSpotAdjustmentThroughUSD(ccyConfig, source1CC,tradeable);
        ForwardTenor adjustment2 = calculateSpotAdjustmentThroughUSD(ccyConfig, source2CC,tradeable);
		
		if (log.isDebugEnabled()) {
			log.debug("Calculate cross adjustment");
		}
		return calculateCrossAdjustment(ccyConfig,
				source1CC, sourcePrice1, source2CC, sourcePrice2,
				crossConfig.isDivision(), false, adjustment1, adjustment2, tradeable[0]);
	}

	/**
	 * Used when the sources share neither USD nor EUR and the target has no USD. The configured
	 * source pairs are ignored: each target currency is paired with USD by getUSDMarketCcyPair,
	 * and isDivision works out how to combine the two legs. If the legs chosen for CHFHUF are
	 * USDCHF and USDHUF, the result is divide and then reciprocate.
	 */
	private CrossAdjustment calculateCrossAdjustmentNonUSDThroughUSD(CcyConfig ccyConfig) throws CrossCalculationException, ParseException
	{
		String targetCcyPair = ccyConfig.getCcyPair();
		// Expects the first currency in characters 0-2 and the second in 3-5; a string shorter
		// than six characters makes substring throw StringIndexOutOfBoundsException.
		String sourceCcyPair1 = getUSDMarketCcyPair(targetCcyPair.substring(0, 3));
		String sourceCcyPair2 = getUSDMarketCcyPair(targetCcyPair.substring(3, 6));

		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer().append("Get unadjusted spot prices; ")
					.append(targetCcyPair).append(" from ")
					.append(sourceCcyPair1).append(" & ")
					.append(sourceCcyPair2) 
					.toString());
		}

		SimplePrice sourcePrice1 = getSourcePrice(sourceCcyPair1);
		SimplePrice sourcePrice2 = getSourcePrice(sourceCcyPair2);

		// Out-parameter that isDivision fills; isDivision resets it to false before it tests any
		// currency.
		boolean[] reciprocate = new boolean[1];
		boolean isDivision = isDivision(targetCcyPair, sourceCcyPair1, sourceCcyPair2, reciprocate);

		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer().append("Get spot price adjustments for ")
										.append(sourceCcyPair1)
										.append(" & ").append(sourceCcyPair2)
										.toString());
		}
		CcyConfig source1CC = (CcyConfig) ccyConfigCache.get(sourceCcyPair1);
		CcyConfig source2CC = (CcyConfig) ccyConfigCache.get(sourceCcyPair2);
		boolean[] tradeable = new boolean[1];

		// An untradeable leg is logged at warn level but still used; it only makes the result
		// untradeable.
		if ( ! sourcePrice1.isTradeable())
			log.warn(new StringBuffer().append(sourceCcyPair1).append(" is untradeable.").toString());
		if ( ! sourcePrice2.isTradeable())
			log.warn(new StringBuffer().append(sourceCcyPair2).append(" is untradeable.").toString());
		
		tradeable[0] = sourcePrice1.isTradeable() && sourcePrice2.isTradeable();
		// Each leg is rolled from its own configured value date straight to the target value date.
		ForwardTenor adjustment1 = getForwardRate(ccyConfig.getValueDate(), source1CC, tradeable);
		ForwardTenor adjustment2 = getForwardRate(ccyConfig.getValueDate(), source2CC, tradeable);

		if (log.isDebugEnabled()) {
			log.debug("Calculate cross adjustment");
		}
		return calculateCrossAdjustment(ccyConfig, source1CC, sourcePrice1, source2CC, sourcePrice2, isDivision, reciprocate[0], adjustment1, adjustment2, tradeable[0]);
	}
    
    /**
     * Finds the currency the two source pairs share. If source2 starts or ends with source1's
     * first currency, that currency is returned; otherwise everything after source1's first three
     * characters is returned, without checking it against source2. EURGBP with EURCHF gives EUR,
     * and EURUSD with USDJPY gives USD.
     */
    String defineBaseCurrency(CrossConfig crossConfig)
    {
        String source1 = crossConfig.getCcyPair1();
        String source2 = crossConfig.getCcyPair2();

        String ccy1 = source1.substring(0,3);

        if (source2.startsWith(ccy1))
        {
            return ccy1;
        }
        else if (source2.endsWith(ccy1))
        {
            return ccy1;
        }
        else 
        {
            return source1.substring(3);
        }
    }

	/**
	 * Used when the sources share USD or EUR. The sources are taken as configured, the target's
	 * cross configuration supplies multiply or divide, and no reciprocal is applied. Each source
	 * is rolled from its own value date to the target's with getForwardRate.
	 */
	private CrossAdjustment calculateCrossAdjustmentThroughBase(CcyConfig ccyConfig)
			throws CrossCalculationException, ParseException 
	{
		CrossConfig crossConfig = ccyConfig.getCrossConfig() ;
		String sourceCcyPair1 = crossConfig.getCcyPair1() ;
		String sourceCcyPair2 = crossConfig.getCcyPair2() ;

		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer().append("Get unadjusted spot prices: ")
										.append(ccyConfig.getCcyPair())
										.append(" from ").append(sourceCcyPair1)
										.append(" & ").append(sourceCcyPair2) 
										.toString());
		}
		SimplePrice sourcePrice1 = getSourcePrice(sourceCcyPair1) ;
		SimplePrice sourcePrice2 = getSourcePrice(sourceCcyPair2) ;

		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer().append("Get spot adjustments: ")
										.append(sourceCcyPair1)
										.append(" & ").append(sourceCcyPair2)
										.toString());
		}
		CcyConfig source1CC = (CcyConfig) ccyConfigCache.get(sourceCcyPair1) ;
		CcyConfig source2CC = (CcyConfig) ccyConfigCache.get(sourceCcyPair2) ;
		boolean[] tradeable = new boolean[1] ;
		tradeable[0] = sourcePrice1.isTradeable() && sourcePrice2.isTradeable(); 
		// The flag is shared between the two calls. adjustment1 carries its value as it stood
		// after the first call, but the result uses tradeable[0] after the second call, which
		// covers both legs.
		ForwardTenor adjustment1 = getForwardRate(ccyConfig.getValueDate(), source1CC, tradeable);
		ForwardTenor adjustment2 = getForwardRate(ccyConfig.getValueDate(), source2CC, tradeable);
		
		if (log.isDebugEnabled()) {
			log.debug("Calculate cross adjustment");
		}
		return calculateCrossAdjustment(ccyConfig,
								source1CC, sourcePrice1, source2CC, sourcePrice2,
								crossConfig.isDivision(), false, adjustment1, adjustment2, tradeable[0]);
	}

	/**
	 * Calculate the cross with adjustment and take the difference.
	 * 
	 * @param targetCcyConfig
	 * @param source1CcyConfig
	 * @param sourcePrice1
	 * @param source2CcyConfig
	 * @param sourcePrice2
	 * @param isDivision
	 * @param reciprocate
	 * @param adjustment1
	 * @param adjustment2
	 * @param tradeable
	 * 
	 * @return   pip value of the cross calculator's adjustment and its tradeability
	 * 
	 * @throws CrossCalculationException
	 */
	private CrossAdjustment calculateCrossAdjustment(
			CcyConfig targetCcyConfig,
			CcyConfig source1CcyConfig, SimplePrice sourcePrice1,
			CcyConfig source2CcyConfig, SimplePrice sourcePrice2, 
			boolean isDivision, boolean reciprocate,
			ForwardTenor adjustment1, ForwardTenor adjustment2,
			boolean tradeable) throws CrossCalculationException {

		// Baseline cross built from the spots exactly as they stand, before any roll.
		SimplePrice unadjustedCross = cross(
							targetCcyConfig.getCcyPair(),
							source1CcyConfig.getCcyPair(), sourcePrice1, 
							source2CcyConfig.getCcyPair(), sourcePrice2, 
							isDivision, reciprocate);

		// The adjusted sources both carry the joint tradeable flag, which overrides each spot's
		// own flag.
		SimplePrice adjustedSourcePrice1 = createAdjustedPrice(
							targetCcyConfig.getValueDate(),
							source1CcyConfig, sourcePrice1, adjustment1, tradeable);
		SimplePrice adjustedSourcePrice2 = createAdjustedPrice(
							targetCcyConfig.getValueDate(),
							source2CcyConfig, sourcePrice2, adjustment2, tradeable);

		// Uses the same combination rule as the baseline, so the two crosses differ only by the
		// forward points.
		SimplePrice adjustedCross = cross(
							targetCcyConfig.getCcyPair(),
							source1CcyConfig.getCcyPair(), adjustedSourcePrice1, 
							source2CcyConfig.getCcyPair(), adjustedSourcePrice2, 
							isDivision, reciprocate);

		// Difference of the two mids. An adjusted cross of 1.2010/1.2016 has mid 1.2013 and an
		// unadjusted cross of 1.2000/1.2004 has mid 1.2002, so the adjustment is 0.0011, in the
		// same units as the price; nothing here rescales it.
		double pipAdj = (adjustedCross.getBid() + adjustedCross.getAsk()) / 2.0
					  - (unadjustedCross.getBid() + unadjustedCross.getAsk()) / 2.0;

		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer().append(targetCcyConfig.getCcyPair())
					.append(" cross adjustment = ")
					.append("(").append( Utils.round(adjustedCross.getBid(),6) )
					.append("+").append( Utils.round(adjustedCross.getAsk(),6) )
					.append(")/2 - ")
					.append("(").append( Utils.round( unadjustedCross.getBid(),6) )
					.append("+").append( Utils.round( unadjustedCross.getAsk(),6) )
					.append(")/2").append(" = ")
					.append( Utils.round( (adjustedCross.getBid() + adjustedCross.getAsk())/2.0,6 ))
					.append(" - ")
					.append( Utils.round( (unadjustedCross.getBid() + unadjustedCross.getAsk())/2.0,6 ))
					.append(" = ")
					.append( Utils.round( pipAdj, 6 ))
					.toString());
		}

		// An infinite difference is not passed on: it becomes zero and the result becomes
		// untradeable.
		if (Double.isInfinite(pipAdj)) {
			log.warn(new StringBuffer().append(targetCcyConfig.getCcyPair())
					.append(" cross adjustment is infinite.  Setting to zero and untradeable.")
					.toString());
			pipAdj = 0.0;
			adjustedCross.setTradeable(false);
		}
		// Tradeability is read from the adjusted cross object, which the infinite check above may
		// have cleared.
		return new CrossAdjustment(targetCcyConfig.getCcyPair(), pipAdj, adjustedCross.isTradeable());
	}

	/**
	 * Apply the forward point <code>adjustment</code> to a <code>source</code> price.
	 * 
	 * @param targetValueDate   value date to apply the adjustment
	 * @param sourceCC  ccy config for source price
	 * @param source    price to apply the adjustment
	 * @param adjustment   forward points from the source price's value date to the target value date.
	 * @param tradeable  whether the source price and whether the forward points are tradeable.
	 * 
	 * @return  the adjusted price
	 */
	private SimplePrice createAdjustedPrice(
				String targetValueDate, CcyConfig sourceCC,
				SimplePrice source, ForwardTenor adjustment, boolean tradeable) {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer().append(sourceCC.getCcyPair())
									.append(" ").append(sourceCC.getValueDate())
									.append(" to ").append(targetValueDate)
									.append(" adjusted price = ")
									.append( Utils.round( source.getBid(), 6) )
									.append("+").append( Utils.round( adjustment.getAsk(), 6) )
									.append(" / ").append( Utils.round( source.getAsk(), 6) )
									.append("+").append( Utils.round( adjustment.getBid(), 6) )
									.append(" = ").append( Utils.round( source.getBid()+adjustment.getAsk(), 6) )
									.append(" / ").append( Utils.round( source.getAsk()+adjustment.getBid(), 6) )
									.toString());
		}
		// Each side adds the opposite side of the forward points: bid plus forward ask, and ask
		// plus forward bid. A spot of 1.3000/1.3004 with forward bid 0.0002 and ask 0.0005 gives
		// 1.3005/1.3006. A new price object is built, so the source price is left as it was. The
		// target value date only appears in the log line above.
		return new SimplePriceImpl(source.getBid() + adjustment.getAsk(),
										source.getAsk() + adjustment.getBid(),
										tradeable);
	}

	/**
	 * Cross two prices to create a target price. 
	 * 
	 * @param targetCcyPair
	 * @param sourceCcyPair1
	 * @param sourcePrice1
	 * @param sourceCcyPair2
	 * @param sourcePrice2
	 * @param isDivision
	 * @param reciprocate
	 * @return  simple price to represent target price
	 * @throws CrossCalculationException  for a zero source price
	 */
	private SimplePrice cross(
			String targetCcyPair,
			String sourceCcyPair1, SimplePrice sourcePrice1,
			String sourceCcyPair2, SimplePrice sourcePrice2,
			boolean isDivision, boolean reciprocate) throws CrossCalculationException
	{
		// Both inputs are checked first, so a zero price stops the calculation with a message
		// naming the target that could not be built.
		checkNonZeroPrice(sourceCcyPair1, sourcePrice1,
					new StringBuffer().append("cannot calculate ")
									  .append(targetCcyPair)
									  .append(" cross price")
									  .toString());
		checkNonZeroPrice(sourceCcyPair2, sourcePrice2,
					new StringBuffer().append("cannot calculate ")
									  .append(targetCcyPair)
									  .append(" cross price")
									  .toString());
		
		// isDivision chooses between source1 divided by source2 and source1 times source2. source1
		// always comes first, whichever source holds the target's first currency.
		SimplePrice crossedPrice = CrossCalculator.calculateNoRound(
									sourcePrice1, sourcePrice2, isDivision, 1.0, 0.0) ;

		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer().append(targetCcyPair).append(" cross price = ")
						 .append( Utils.round(crossedPrice.getBid(),6) ).append("/")
						 .append( Utils.round(crossedPrice.getAsk(),6) ).append(" from ")
						 .append(sourceCcyPair1).append(" ")
						 .append( Utils.round(sourcePrice1.getBid(),6) ).append("/")
						 .append( Utils.round(sourcePrice1.getAsk(),6) ).append(" ")
						 .append(isDivision?"divided":"multiplied")
						 .append(" by ").append(sourceCcyPair2).append(" ")
						 .append( Utils.round(sourcePrice2.getBid(),6) ).append("/")
						 .append( Utils.round(sourcePrice2.getAsk(),6) )
						 .toString());
		}

		// Reciprocation inverts each side of the crossed object in place, after a zero check so
		// that neither side is divided by zero. For example, 0.8000/0.8100 becomes 1.2500/1.2346.
		if (reciprocate) {
			checkNonZeroPrice(targetCcyPair, crossedPrice, "cannot reciprocate");
			crossedPrice.setBid(1.0/crossedPrice.getBid());
			crossedPrice.setAsk(1.0/crossedPrice.getAsk());

			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer().append(targetCcyPair).append(" crossed price reciprocated to give: ")
							 .append( Utils.round(crossedPrice.getBid(),6) ).append("/")
							 .append( Utils.round(crossedPrice.getAsk(),6) )
							 .toString());
			}
		}
		return crossedPrice;
	}

	/**
	 * Check whether a price is zero.
	 * @param ccyPair
	 * @param price
	 * @param message
	 * @throws CrossCalculationException if the price is zero.
	 */
	private void checkNonZeroPrice(String ccyPair, SimplePrice price, String message) throws CrossCalculationException {
		// Zero is judged with Utils.compareRates against 0.0 rather than with ==, and a zero on
		// either side fails the whole price.
		if (Utils.compareRates(price.getBid(), 0.0) == 0 ||
			Utils.compareRates(price.getAsk(), 0.0) == 0)
				throw new CrossCalculationException(
					new StringBuffer().append(ccyPair)
									  .append(" price is zero - ")
									  .append(message)
									  .append(".")
									  .toString());
	}

	/**
	 * Calculate the spot adjustment for a target ccy pair.
	 * 
	 * @param targetCcyConfig
	 * @param sourceCcyConfig   source of forward points, maybe through a synthetic cross
	 * @param tradeable[0]      whether the adjustment is tradeable; may be set to false
	 * @return  forward tenor including tradeability
	 * @throws CrossCalculationException
	 * @throws ParseException
	 */
	private ForwardTenor calculateSpotAdjustmentThroughUSD(
						CcyConfig targetCcyConfig, 
						CcyConfig sourceCcyConfig, 
						boolean[] tradeable ) throws CrossCalculationException, ParseException {

		// A source that already quotes against USD has its own forward points, so it is rolled
		// directly to the target value date.
		if (ccyPairContains(sourceCcyConfig.getCcyPair(), "USD")) {
			return getForwardRate(targetCcyConfig.getValueDate(), sourceCcyConfig, tradeable);
		}

		String sourceCcyPair = sourceCcyConfig.getCcyPair() ;
		// Otherwise the source pair is rebuilt from its two USD legs, and its roll is estimated
		// from the change one extra day makes to that synthetic cross.
		String sourceCcyPair1 = getUSDMarketCcyPair(sourceCcyPair.substring(0, 3) ) ;
		String sourceCcyPair2 = getUSDMarketCcyPair(sourceCcyPair.substring(3, 6) ) ;

		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer().append("Getting source prices to calculate 1 day adjustment for ")
										.append(sourceCcyPair).append(" from ").append(sourceCcyPair1)
										.append(" & ").append(sourceCcyPair2)
										.toString());
		}
		// The legs go through getSourcePrice, so a leg that is missing or rejected aborts the
		// whole calculation with CrossCalculationException.
		SimplePrice sourcePrice1 = getSourcePrice(sourceCcyPair1) ;
		SimplePrice sourcePrice2 = getSourcePrice(sourceCcyPair2) ;

		boolean[] reciprocate = new boolean[1] ;
		boolean isDivision = isDivision(sourceCcyPair, sourceCcyPair1, sourceCcyPair2, reciprocate) ;

		SimplePrice unadjustedCross = cross(
				sourceCcyPair,
				sourceCcyPair1, sourcePrice1, 
				sourceCcyPair2, sourcePrice2, 
				isDivision, reciprocate[0]);

		// Configs for the legs chosen by getUSDMarketCcyPair. Their value dates anchor the one-day
		// roll below, so both must be in the map.
		final CcyConfig source1CC = (CcyConfig) ccyConfigCache.get(sourceCcyPair1) ;
		final CcyConfig source2CC = (CcyConfig) ccyConfigCache.get(sourceCcyPair2) ;

		// Want to know what a change of one-day means; add a day
		ForwardTenor adjustment1 = getForwardRate(addDays(source1CC.getValueDate(),1), source1CC, tradeable) ;
		// Both legs share the tradeable flag, so an untradeable forward on either leg clears it
		// for the whole result.
		ForwardTenor adjustment2 = getForwardRate(addDays(source2CC.getValueDate(),1), source2CC, tradeable) ;
		
		// The value date passed here is used only in logging.
		SimplePrice adjustedSourcePrice1 = createAdjustedPrice(sourceCcyConfig.getValueDate(),
						source1CC, sourcePrice1, adjustment1, tradeable[0]) ;
		SimplePrice adjustedSourcePrice2 = createAdjustedPrice(sourceCcyConfig.getValueDate(),
						source2CC, sourcePrice2, adjustment2, tradeable[0]) ;

		SimplePrice adjustedCross = cross(sourceCcyPair,
									sourceCcyPair1, adjustedSourcePrice1, 
									sourceCcyPair2, adjustedSourcePrice2, 
									isDivision, reciprocate[0]) ;
		
		// Signed day count from the source pair's value date to the target's; it is negative when
		// the target date comes first.
		int days = getDaysBetween(sourceCcyConfig.getValueDate(), targetCcyConfig.getValueDate());

		// Its tradeable flag is not set here; tradeability of this roll travels only through the
		// tradeable array.
		ForwardTenor spotAdjustment = new ForwardTenor() ;
		// The one-day change of the synthetic cross is scaled linearly by the day count. A one-day
		// bid change of 0.00002 and a gap of 3 days give a bid adjustment of 0.00006; the ask is
		// scaled the same way.
		spotAdjustment.setBid(days*(adjustedCross.getBid() - unadjustedCross.getBid()));
		spotAdjustment.setAsk(days*(adjustedCross.getAsk() - unadjustedCross.getAsk()));
		spotAdjustment.setTenorName("SpotAdjustment");

		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer().append(sourceCcyConfig.getValueDate())
										.append(" to ").append(targetCcyConfig.getValueDate())
										.append(" (").append(days).append(" day")
										.append(1==Math.abs(days)?"":"s")
										.append(") spot adjustment for ").append(sourceCcyPair)
										.append(" is ").append(Utils.round(spotAdjustment.getAsk(),6))
										.append("/").append(Utils.round(spotAdjustment.getBid(),6))
										.toString());
			if (1!=Math.abs(days)) {
				log.debug(new StringBuffer().append("1 day forward spot adjustment for ")
						.append(sourceCcyPair).append(" is ").append(Utils.round(spotAdjustment.getAsk()/days,6))
						.append("/").append(Utils.round(spotAdjustment.getBid()/days,6))
						.toString()) ;
			}
		}
		return spotAdjustment;
	}

	/**
	 * Test whether a currency pair contains a <code>ccy</code>.
	 * 
	 * @param ccyPair    a six character currency pair e.g. EURUSD
	 * @param ccy   a three character currency e.g. USD
	 */
	private boolean ccyPairContains(String ccyPair, String ccy) {
		// Compares the first and the second three-character currency, ignoring case. The pair must
		// have at least six characters or substring throws.
		return ccyPair.substring(0, 3).equalsIgnoreCase(ccy) ||
			   ccyPair.substring(3, 6).equalsIgnoreCase(ccy) ;
	}

	/**
	 * Fetches a spot from the calculated price cache and decides whether it may be used.
	 */
	private SimplePrice getSourcePrice(String ccyPair) throws CrossCalculationException
	{
	    CalculatedPrice cp = spotCache.getPrice(ccyPair);
		// Having no calculated price at all is fatal for the whole calculation.
		if (null==cp)
			throw new CrossCalculationException(new StringBuffer().append("No calculated spot price for ")
					.append(ccyPair).toString()) ;

		SimplePrice sp = cp.getPrice() ;
		if (null==sp)
			throw new CrossCalculationException(new StringBuffer()
					.append("No spot price for ").append(ccyPair).toString()) ;
		// An untradeable price is still returned unless a validator is set and rejects it. With no
		// validator every untradeable price passes, and it only lowers the tradeability of the
		// result.
		if ( ! sp.isTradeable()) {	// Check validity though
			if (untradeablePriceValidator!=null) {
				if ( ! untradeablePriceValidator.isValid(ccyPair,sp)) {
					// A rejected price raises the same message text as a missing one.
					throw new CrossCalculationException(new StringBuffer()
							.append("No calculated spot price for ").append(ccyPair).toString()) ;
				} 
			}
			log.info(new StringBuffer().append(ccyPair).append(" is untradeable").toString()) ;
		}
		return sp ;
	}

	/**
	 * Get the USD market currency pair for a currency.
	 * 
	 * Prefers a pair with forward points specified, then a configured pair,
	 * then decides on the pairs' sources (Blend, Reciprocal, Cross).
	 * 
	 * @param ccy   3 character ccy
	 * @return  MM ccy pair e.g. USDCHF, or null if neither pair is configured
	 * @throws CrossCalculationException if no variant of the ccy pair can be chosen
	 */
	private String getUSDMarketCcyPair(String ccy) throws CrossCalculationException
	{
		// Order of preference: the USD-first pair if it has forward points specified, then the
		// USD-second pair on the same test, then whichever single orientation has a config.
		String USDFirst = new StringBuffer().append("USD").append(ccy).toString() ;
		CcyConfig ccUSDFirst = (CcyConfig)ccyConfigCache.get(USDFirst) ;
			
		if (null!=ccUSDFirst && ccUSDFirst.getForwardPointsSpecified()) {
			return USDFirst ;
        }
		String USDSecond = new StringBuffer().append(ccy).append("USD").toString() ;
		CcyConfig ccUSDSecond = (CcyConfig)ccyConfigCache.get(USDSecond) ;
		if (null!=ccUSDSecond && ccUSDSecond.getForwardPointsSpecified()) {
			return USDSecond ;
        }

		if (null==ccUSDFirst && null==ccUSDSecond) {
			log.info(new StringBuffer().append("No config specified for ").append(USDFirst)
										.append(" or ").append(USDSecond).toString());
			return null ;
		} else if (null==ccUSDFirst) {
			log.info(new StringBuffer().append("No config specified for ").append(USDFirst).toString());
			return USDSecond ;
		} else if (null==ccUSDSecond) {	
			log.info(new StringBuffer().append("No config specified for ").append(USDSecond).toString());
			return USDFirst ;
		}
		// Check for blend and reciprocal

		String sourceUSDFirst  = ccUSDFirst.getSource() ;
		// From here both orientations are configured and neither has forward points specified.
		String sourceUSDSecond = ccUSDSecond.getSource() ;

		// Source labels decide, compared ignoring case. A Blend pair wins first, USD-first being
		// tested first. Next comes the pair opposite a Reciprocal one, then the pair opposite a
		// Cross one, and in both of these USD-second's label is tested first. For example, USDCHF
		// labelled Cross and CHFUSD labelled Reciprocal give USDCHF.
		if ( sourceUSDFirst.equalsIgnoreCase("Blend") )
			return USDFirst ;
		else if ( sourceUSDSecond.equalsIgnoreCase("Blend") )
			return USDSecond ;

		if ( sourceUSDSecond.equalsIgnoreCase("Reciprocal") )	return USDFirst ;
		else if ( sourceUSDFirst.equalsIgnoreCase("Reciprocal") )	return USDSecond ;

		if ( sourceUSDSecond.equalsIgnoreCase("Cross") )	return USDFirst ;
		else if ( sourceUSDFirst.equalsIgnoreCase("Cross") )	return USDSecond ;

		// Neither source gives a preference
		throw new CrossCalculationException(
				new StringBuffer().append("Cannot decide which variant of ")
								  .append(USDFirst)
								  .append(" or ").append(USDSecond)
								  .append(" to use.")
								  .toString()) ;
	}

	/**
     * Checks whether target = source1 / source2 or target = source1 * source2.
     * Assumes one ccy in each source appears in target.
     * 
     * @param target
     * @param source1
     * @param source2
     * @param reciprocate
     * 
     * @return true iff target = source1 / source2
     * @throws CrossCalculationException 
     */
	private boolean isDivision(String target, String source1, String source2, boolean[] reciprocate) throws CrossCalculationException
	{
        // We'll check for common 3 char currency strings
        String t1 = target.substring(0, 3);
        String t2 = target.substring(3, 6);
        String s1a = source1.substring(0, 3);
        String s1b = source1.substring(3, 6);
        String s2a = source2.substring(0, 3);
        String s2b = source2.substring(3, 6);

        // The target's first currency is tried against source1's halves and then source2's, and
        // the match fixes which currency of the other source the target's second currency must
        // equal. If that second test fails, nothing is thrown and the result is multiply with no
        // reciprocal.
        reciprocate[0]  = false ;
        boolean isDivision = false;
        if (t1.equalsIgnoreCase(s1a))
        {
            // Target is source1 times source2, as in EURJPY = EURUSD * USDJPY.
            if (t2.equalsIgnoreCase(s2b))
            {
                isDivision = false;
            }
            else if (t2.equalsIgnoreCase(s2a))
            {
                // Target is source1 divided by source2, as in EURGBP = EURUSD / GBPUSD.
                isDivision = true;
            }
        }
        else if (t1.equalsIgnoreCase(s1b))
        {
            if (t2.equalsIgnoreCase(s2b))
            {
                // source1 / source2 gives the inverse of the target. USDCHF / USDJPY is CHF per
                // JPY, which is reciprocated to CHFJPY.
                reciprocate[0]  = true ;
                isDivision = true;
            }
            else if (t2.equalsIgnoreCase(s2a))
            {
                // source1 * source2 gives the inverse of the target. EURGBP * CHFEUR is GBP per
                // CHF, which is reciprocated to GBPCHF.
                reciprocate[0]  = true ;
                isDivision = false;
            }
        }
        else if (t1.equalsIgnoreCase(s2a))
        {
            if (t2.equalsIgnoreCase(s1b))
            {
                // Product with the target's first currency in source2, as in USDJPY = EURJPY *
                // USDEUR.
                isDivision = false;
            }
            else if (t2.equalsIgnoreCase(s1a))
            {
                // EURUSD / GBPUSD gives EURGBP, which is reciprocated to the target GBPEUR.
                reciprocate[0]  = true ;
                isDivision = true;
            }
        }
        else if (t1.equalsIgnoreCase(s2b))
        {
            if (t2.equalsIgnoreCase(s1b))
            {
                // Quotient already in the target's orientation, as in JPYCHF = USDCHF / USDJPY.
                isDivision = true;
            }
            else if (t2.equalsIgnoreCase(s1a))
            {
            	reciprocate[0]  = true ;
                // EURUSD * USDJPY gives EURJPY, which is reciprocated to the target JPYEUR.
                isDivision = false;
            }
        }
        else {
        	// Thrown only when the target's first currency appears in neither source.
        	throw new CrossCalculationException(
        			new StringBuffer().append("Could not decide whether to multiply or divide to get ")
									  .append(target)
									  .append(" from ")
									  .append(source1)
									  .append(" and ")
									  .append(source2)
									  .toString()); 
        }

        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer().append(target).append(" = ").append(source1)
                    .append(isDivision?" / ":" * ").append(source2).toString());
        }
        return isDivision;
    }

	/**
	 * Returns the date moved by a signed number of calendar days, formatted with the shared
	 * pattern. The calculation uses it to get the date one day past a leg's own value date.
	 */
	private String addDays(String date, int days) throws ParseException
	{
		final int daysToAdd = days ;
		final Date dtDate = dateParse.parse(date) ;
		Calendar cal = Calendar.getInstance() ;
		cal.setTime(dtDate) ;
		// Steps one day at a time with Calendar.add, so month and year ends roll over. days is
		// reused as the loop counter, which is why its starting value is kept in daysToAdd for the
		// log.
		int direction = days>0 ? 1 : -1 ;
		days = Math.abs(days) ;
		while (days>0) {
			--days ;
			cal.add(Calendar.DAY_OF_MONTH,direction) ;
		}
		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer().append(date).append(" + ")
										.append(daysToAdd).append(" day")
										.append(1==daysToAdd?"":"s")
										.append(" = ").append(dateParse.format(cal.getTime()))
										.toString()) ;
		}
		return dateParse.format(cal.getTime()) ;
	}

	/**
	 * Counts signed calendar days from source to target by moving the source date one day at a
	 * time until it equals the target, so the work grows with the gap. A target three days after
	 * the source gives 3, and one two days before gives -2.
	 */
	private int getDaysBetween( final String sourceValueDate, final String targetValueDate ) throws ParseException
	{
		int days = 0 ;
		// Identical strings, ignoring case, give zero without parsing.
		if ( ! targetValueDate.equalsIgnoreCase(sourceValueDate)) {
			final Date dtTargetValueDate = dateParse.parse(targetValueDate) ;
			final Date dtSourceValueDate = dateParse.parse(sourceValueDate) ;
			Calendar sourceCal = Calendar.getInstance() ;
			sourceCal.setTime(dtSourceValueDate) ;

			Calendar targetCal = Calendar.getInstance() ;
			targetCal.setTime(dtTargetValueDate) ;

			// Both calendars come from Calendar.getInstance and start at the parsed midnight, and
			// adding whole days keeps that time, so Calendar.equals matches on the target day. The
			// direction is fixed once, so every step moves toward the target.
			final int direction = targetCal.before(sourceCal) ? -1 : 1 ;

			while ( ! targetCal.equals(sourceCal) ) {
				days += direction ;
				sourceCal.add(Calendar.DAY_OF_MONTH,direction) ;
			}
		}
		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer().append("There ")
										.append(1==Math.abs(days)?"is":"are")
										.append(" ").append(days)
										.append(" day").append(1==Math.abs(days)?"":"s")
										.append(" from ").append(sourceValueDate)
										.append(" to ").append(targetValueDate)
										.toString());
		}
		return days ;
	}

    /**
     * Get the forward points from the source value date to <code>valueDate</code>.
     * Uses the delayed forward curve if there is one, otherwise the mid of the
     * configured min/max forward points per day, which makes the result untradeable.
     * 
     * @param valueDate
     * @param sourceCcyConfig
     * @param tradeable[0]   whether the currency pair and the forward points are tradeable.
     * 				Set to false if the forward points are out of range or no curve is available
     * 
     * @return forward tenor
     * @throws CrossCalculationException
     * @throws ParseException 
     */
	private ForwardTenor getForwardRate( String valueDate, 
										CcyConfig sourceCcyConfig, boolean[] tradeable )
								throws CrossCalculationException, ParseException {
		// Arrays, so that checkForwardPoints can clamp the values in place.
		final double[] ask = new double[1] ;
		final double[] bid = new double[1];
		ask[0] = 0 ;
		bid[0] = 0 ;

		// Days are counted from the source pair's configured value date to the requested one. Zero
		// days leaves both points at zero and the flag as it was passed in.
		int days = getDaysBetween(sourceCcyConfig.getValueDate(), valueDate) ;

		if (0==days)
			log.debug("Zero days adjustment required.  Returning zero adjustment.") ;
		else {
		    // A curve is usable only if it is present and has at least one tenor.
		    ForwardRate forwardRate = forwardsCache.getDelayedRate(sourceCcyConfig.getCcyPair()); 
		    boolean gotForwardCurve = null != forwardRate ;
	    	if (gotForwardCurve)
	    		gotForwardCurve &= 0!=forwardRate.getNoTenors() ;

			if ( gotForwardCurve ) {
			    // getRate returns zero points at this date, so the curve values are read relative
			    // to it.
			    String delayedValueDate = forwardsCache.getDelayedValueDate(sourceCcyConfig.getCcyPair());
				logCurve(forwardRate);
		
				if (log.isDebugEnabled()) {
					log.debug(new StringBuffer().append("For ").append( sourceCcyConfig.getCcyPair()).append(" value date is ")
												 .append( sourceCcyConfig.getValueDate()).append(", delayed value date is ")
												 .append(delayedValueDate).append(", target value date is ")
												 .append(valueDate).toString()) ;
				}
		
		        /*
		         * Calculate off-curve points for the source and target value dates.
		         */ 
		        double tick = forwardRate.getTickSize() ;
		
		        // The points from the source value date to the target value date are the target's
		        // curve value minus the source's, times the curve tick size. A target ask of 12.5,
		        // a source ask of 2.5 and a tick of 0.0001 give ask points of 0.001.
		        ForwardTenor spotTenor = getRate(forwardRate, sourceCcyConfig.getValueDate(), delayedValueDate);
		        ForwardTenor forwardTenor = getRate(forwardRate, valueDate, delayedValueDate);
		    	// getRate returns null when the curve's first tenor is null or a date fails to
		    	// parse, and that ends here as a CrossCalculationException.
		    	if (null!=spotTenor && null!=forwardTenor) {
					ask[0] = (forwardTenor.getAsk() - spotTenor.getAsk()) * tick ;
					bid[0] = (forwardTenor.getBid() - spotTenor.getBid()) * tick ;
		
					if (log.isDebugEnabled()) {
					    log.debug(new StringBuffer().append("off-curve ").append(sourceCcyConfig.getCcyPair())
					             .append(" ask forward points per day = ").append(Utils.round(ask[0]/days, 6)).toString());
					    log.debug(new StringBuffer().append("off-curve ").append(sourceCcyConfig.getCcyPair())
					             .append(" bid forward points per day = ").append(Utils.round(bid[0]/days, 6)).toString());
					}
					// The flag is only ever cleared here: first by an untradeable curve point,
					// then by either side being clamped or having no configured range.
					tradeable[0] &= forwardTenor.isTradeable() && spotTenor.isTradeable() ;

					// May already be untradeable
					tradeable[0] &= checkForwardPoints(ask, sourceCcyConfig, days) ;
					tradeable[0] &= checkForwardPoints(bid, sourceCcyConfig, days) ;
		    	}
		    	else
		    		throw new CrossCalculationException(new StringBuffer().append(sourceCcyConfig.getCcyPair())
		    				.append(" forward curve is empty.").toString()) ;
			}
			else {				// No curve
				// With no curve, a configured range gives days times the mid of the range on both
				// sides, with no tick scaling. A min of 0.5, a max of 1.5 and 3 days give 3.0 bid
				// and ask.
				if ( sourceCcyConfig.getForwardPointsSpecified() ) {
					// No forward curve so use the min/max forward points
					double min = sourceCcyConfig.getMinForwardPoints();
					double max = sourceCcyConfig.getMaxForwardPoints();
					double mid = (min + max) / 2.0;
	
					ask[0] = days * mid ;
					bid[0] = days * mid ;

					log.info(new StringBuffer().append("For ").append(sourceCcyConfig.getCcyPair())
							.append(" forward points ")
							.append(" using mid of min (").append(Utils.round(min,6))
							.append(") & max (").append(Utils.round(max,6))
							.append("): ").append( Utils.round(mid,6))
							.append("*").append(days)
							.append(" days = ").append( Utils.round(days*mid, 6)).toString());
				}
				else {
					log.warn(new StringBuffer().append("No forward points range specified for ")
										   .append(sourceCcyConfig.getCcyPair())
										   .append(" - setting currency pair untradeable.")
										   .toString());
				}
				// Reached whether or not a range was configured, so a missing curve always leaves
				// the pair untradeable; with no range the points stay zero.
				tradeable[0] = false;
			}
		}
		// A new tenor carries the flag's final value, so its tradeability matches the shared array
		// at the moment of return.
		ForwardTenor forwardTenor = new ForwardTenor();
		forwardTenor.setAsk(ask[0]);
		forwardTenor.setBid(bid[0]);
		forwardTenor.setTenorName("CrossAdjustment");
		forwardTenor.setTradeable(tradeable[0]);
		return forwardTenor ;
	}

    /**
     * Debug-only dump of the curve's earliest points. It holds the curve's monitor while reading
     * and puts the value dates of at most the first 100 tenors into a TreeSet, which sorts them
     * and drops duplicates. It then logs at most five of them, fetching each tenor again by date.
     */
    private void logCurve(ForwardRate curve)
    {
        if (log.isDebugEnabled())
        {
        	synchronized (curve) {
	            log.debug(new StringBuffer().append("First few points of ").append(curve.getCcyPair())
										.append(" forwards curve (which has ")
										.append(curve.getNoTenors()).append(" points)...")
										.toString());

	            final TreeSet valueDates = new TreeSet() ;
	            for (int tenor = 0; tenor < Math.min(curve.getNoTenors(),100); ++tenor) {
						ForwardTenor ft = curve.getTenor(tenor);
						valueDates.add(ft.getValueDate());
	            }
	            int count = 0 ;
	            for (final Iterator iter=valueDates.iterator(); iter.hasNext(); ) {
	            	if (++count>5)	break ;
	            	final Date valueDate = (Date) iter.next() ;
	            	ForwardTenor ft = curve.getTenor(valueDate);
	            	log.debug(new StringBuffer().append(ft.getTenorName()).append(" (").append(ft.getValueDate())
							.append(") = ").append(ft.getAsk()).append("/").append(ft.getBid()).toString());
	            }
        	}
        }
    }

	/**
	 * Clamps points[0], which already covers the whole span of days, into the configured per-day
	 * range times days. It returns false when it clamps or when no range is configured. A min of
	 * 0.5, a max of 1.5 and 2 days allow 1.0 to 3.0, so 3.4 becomes 3.0 and the result is
	 * untradeable.
	 */
	private boolean checkForwardPoints(final double[] points, final CcyConfig sourceCcyConfig, final int days ) {
	    /*
	     * If we have a specified range for forward points, clamp the points to it.
	     */
	    boolean tradeable = true ;
	    if (sourceCcyConfig.getForwardPointsSpecified()) {
	        double min = sourceCcyConfig.getMinForwardPoints()*days;
	        double max = sourceCcyConfig.getMaxForwardPoints()*days;

	        if (points[0] < min)
	        {
	            log.warn(new StringBuffer().append("Forward points (").append(Utils.round(points[0],6))
	            						   .append(") for ").append(sourceCcyConfig.getCcyPair())
	                     .append(" are below the minimum allowed (").append(min)
	                     .append(") for ").append(days).append(" days.")
	                     .append("  Using the minimum allowed but untradeable.")
	                     .toString());
	            points[0] = min;
	            tradeable = false;
	        }
	        else if (points[0] > max)
	        {
	            log.warn(new StringBuffer().append("Forward points (").append(Utils.round(points[0],6))
	            						   .append(") for ").append(sourceCcyConfig.getCcyPair())
	                     .append(" are above the maximum allowed (").append(max)
	                     .append(") for ").append(days).append(" days.")
	                     .append("  Using the maximum allowed but untradeable.")
	                     .toString());
	            points[0] = max;
	            tradeable = false;
	        }
	    }
	    else {
            log.warn(new StringBuffer().append("No forward points range specified for ")
				   				   	   .append(sourceCcyConfig.getCcyPair())
				   				   	   .append(" - setting untradeable.")
				   				   	   .toString());
	        // With no range the points are kept as they are, and the result is untradeable.
	        tradeable = false;
	    }
        
	    return tradeable ;
	}

    /**
     * Attempts to return a day's prices at a specified date from curve.
     * 
     * @param curve Forward curve
     * @param valueDate 
     * @param delayedValueDate
     * @return the value date's forward rate, perhaps interpolated from exact nearby points
     */
    private ForwardTenor getRate(ForwardRate curve, String valueDate, String delayedValueDate) { 
        // Stays null on a parse failure or when tenor 0 is null, and getForwardRate turns null
        // into a CrossCalculationException.
        ForwardTenor forwardTenor = null;
		// if value date == delayed value date, return zeros
        if (!valueDate.equalsIgnoreCase(delayedValueDate))
		{
            try {
                Calendar cal = Calendar.getInstance();
                // Target date in epoch milliseconds, at the midnight the shared format parses it
                // to.
                long lValueDate = dateParse.parse(valueDate).getTime();
                for (int tenor = 0; tenor < curve.getNoTenors(); ++tenor)
                {
                    // Each tenor's date is cut to midnight before comparing, so a tenor's time of
                    // day does not hide an exact match. When several tenors fall on the same day,
                    // the last one in curve order wins.
                    cal.setTime(curve.getTenor(tenor).getValueDate());
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    if (cal.getTimeInMillis() == lValueDate) forwardTenor = curve.getTenor(tenor);
                }
                if (forwardTenor != null) {
                    log.debug(new StringBuffer().append("Found exact point on ").append(curve.getCcyPair())
                    		.append(" curve: ").append(forwardTenor.getTenorName())
                    		.append(" (").append(forwardTenor.getValueDate())
                    		.append(") = ").append(forwardTenor.getAsk())
                    		.append("/").append(forwardTenor.getBid())
                    		.append(" for ").append(valueDate)
                    		.append(" (").append(forwardTenor.isTradeable() ? "" : "un").append("tradeable)")
                    		.toString());
                    // An exact match returns the curve's own tenor object, which getForwardRate
                    // only reads.
                    return forwardTenor;
                }

        		/*
        		 * Interpolate between the nearest curve points around this date.
        		 */ 
                ForwardTenor nearTenor = curve.getTenor(0), farTenor = curve.getTenor(0);
                // Both bounds start at tenor 0. The scan keeps the latest tenor strictly before
                // the date and the earliest strictly after it, comparing raw times rather than the
                // midnight-cut times used above. A side with no such tenor keeps tenor 0.
                if (null!=nearTenor) {
	            	long lowTime = Long.MIN_VALUE ;
	            	long highTime = Long.MAX_VALUE ;

	                for (int tenor = 0; tenor < curve.getNoTenors(); tenor++)
	                {
	                	long tenorDate = curve.getTenor(tenor).getValueDate().getTime() ;
	                	if (tenorDate < lValueDate && tenorDate > lowTime) {
	                        nearTenor = curve.getTenor(tenor) ;
	                        lowTime = nearTenor.getValueDate().getTime() ;
	                	}
	                    if (tenorDate > lValueDate && tenorDate < highTime)	{
	                        farTenor = curve.getTenor(tenor);
	                        highTime = farTenor.getValueDate().getTime() ;
	                    }
	                }
                    // Linear interpolation from the near tenor. With a near bid of 10, a far bid
                    // of 20 ten days later and the date three days past near, the bid is 10 + 10 *
                    // 3/10 = 13.
                    if (!nearTenor.equals(farTenor))
                    {
                        long millisNearToValueDate = lValueDate - nearTenor.getValueDate().getTime();
                        long millisBetweenPoints = farTenor.getValueDate().getTime() - nearTenor.getValueDate().getTime();
                        double bidDif = farTenor.getBid() - nearTenor.getBid();
                        double askDif = farTenor.getAsk() - nearTenor.getAsk();
                        if (millisBetweenPoints != 0)
                        {
                            bidDif *= (double) millisNearToValueDate / millisBetweenPoints;
                            askDif *= (double) millisNearToValueDate / millisBetweenPoints;
                            
                    		forwardTenor = new ForwardTenor() ;
                            forwardTenor.setBid(nearTenor.getBid() + bidDif);
                            forwardTenor.setAsk(nearTenor.getAsk() + askDif);
                        }						
                        // The interpolated point is tradeable only if both bounding tenors are.
                        forwardTenor.setTradeable(nearTenor.isTradeable() && farTenor.isTradeable()) ;

                        if (log.isDebugEnabled()) {
                            log.debug(new StringBuffer().append("Linearly interpolated for ").append(curve.getCcyPair())
                            				.append(" ").append(nearTenor.getTenorName())
                            				.append(" (").append(nearTenor.getValueDate())
                            				.append(") to ").append(farTenor.getTenorName())
                            				.append(" (").append(farTenor.getValueDate())
                            				.append("): ").append(Utils.round(nearTenor.getAsk(),6))
                            				.append("/").append(Utils.round(nearTenor.getBid(),6))
                            				.append(" (").append(nearTenor.isTradeable() ? "" : "un").append("tradeable")
                            				.append(") to ").append(Utils.round(farTenor.getAsk(),6))
                            				.append("/").append(Utils.round(farTenor.getBid(),6))
                            				.append(" (").append(farTenor.isTradeable() ? "" : "un").append("tradeable")
                            				.append(") ")
                            				.append(" to get ").append(Utils.round(forwardTenor.getAsk(),6))
                            				.append("/").append(Utils.round(forwardTenor.getBid(),6))
                            				.append(" for ").append(valueDate)
                           				.append(forwardTenor.isTradeable() ? "" : "un").append("tradeable")
                           				.toString());
                        }
                	}
                    else {	// Won't get to interpolate
	                    if (log.isDebugEnabled()) {
	                        log.debug(new StringBuffer().append(curve.getCcyPair())
	                				.append(" nearLow = nearHigh = ").append(nearTenor.getTenorName())
	                				.append("(").append(nearTenor.getValueDate())
	                				.append("): ").append( Utils.round(nearTenor.getAsk(),6 ))
	                				.append("/").append( Utils.round(nearTenor.getBid(),6 ))
	                				.append(" (").append(nearTenor.isTradeable() ? "" : "un").append("tradeable)")
	                				.toString());
	                    }
                		// When both bounds are the same tenor, as with a one-tenor curve, its
                		// values are copied flat.
                		forwardTenor = new ForwardTenor() ;
	                    forwardTenor.setBid(nearTenor.getBid()) ;
	                    forwardTenor.setAsk(nearTenor.getAsk()) ;
	                    forwardTenor.setTradeable(nearTenor.isTradeable());
                    }
                }
	            return forwardTenor ;	// OK also for null near tenor
        	} 
        	catch (ParseException ex)	{
        		// A bad date is logged and yields null rather than an exception, so getForwardRate
        		// reports it as an empty curve.
        		log.warn(new StringBuffer().append("Failed to parse value date ")
        							  	   .append(valueDate).toString(), ex);
        	}
        }
        else {
        	forwardTenor = new ForwardTenor() ;
        	forwardTenor.setBid(0.0);
        	forwardTenor.setAsk(0.0);
        	forwardTenor.setTradeable(true);
        }
        return forwardTenor ;
    }

	/**
	 * @param untradeablePriceValidator the untradeablePriceValidator to set
	 */
	public void setUntradeablePriceValidator(PriceValidator untradeablePriceValidator) {
		// Takes effect on the next getSourcePrice call; null makes every untradeable price
		// acceptable again.
		this.untradeablePriceValidator = untradeablePriceValidator;
	}

	/**
	 * @return the untradeablePriceValidator
	 */
	public PriceValidator getUntradeablePriceValidator() {
		return untradeablePriceValidator;
	}
}
