/*
 * Contract for one pair's price calculator. CrossPriceCalculator reads its legs through it, using
 * getMid at unit amount as a reference and treating a zero mid as no price.
 */
package com.db.reflex.crosscalculator;

import com.db.reflex.messages.rates.OddPipAwarePrice;

import java.util.Map;

public interface PriceCalculator {

	public OddPipAwarePrice derivePrice();	
    
    /**
     * Derive a price for the given amount, where the amount is expressed in ccy.
     */
    public OddPipAwarePrice derivePrice(String ccy, double amount, Map ladderMap);
    
	public String [] getUntradeableReasons();

    public String [] getCoreReasons();
    
    public String getCcyPair ();
    
    public double getMaxSizeLimit (Map ladderMap);
    
    public double getMinSizeLimit (Map ladderMap);

    public String getSentBy();

    public String[] getLadderReasons(Map ladderMap);
    
    public double getMid (double amount, Map ladderMap);
    
    /**
     * Returns the full spread, which the cross code halves.
     */
    public double getOutputSpread(double amount, Map ladderMap);
    

}
