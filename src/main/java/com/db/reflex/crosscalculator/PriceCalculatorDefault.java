/*
 * Base state shared by calculators: the config, arm and spot caches, the tick overrides and the
 * pair, all set once by the constructor, plus two reason arrays.
 */
package com.db.reflex.crosscalculator;

import com.db.reflex.cache.ArmCache;
import com.db.reflex.cache.SpotAdminConfigCache;
import com.db.reflex.cache.SpotRateCache;

import java.util.Map;

public class PriceCalculatorDefault {
	
	protected SpotAdminConfigCache spotAdminConfigCache;
	protected ArmCache armCache;
	protected SpotRateCache spotCache;
	protected Map interpTicks;
	
	protected String ccyPair;	
    protected String [] reasons; // The reasons why this price is currently untradeable.
    /**
     * Read by getCoreReasons here; CrossPriceCalculator overrides that getter to return reasons
     * instead.
     */
    protected String [] coreReasons;
    
    
	protected PriceCalculatorDefault(SpotAdminConfigCache spotAdminConfigCache,
	        ArmCache armCache,
	        SpotRateCache spotCache,
	        Map interpTicks,
	        String ccyPair) {
	    
		this.spotAdminConfigCache = spotAdminConfigCache;
		this.spotCache = spotCache;
		this.armCache = armCache;
		this.interpTicks = interpTicks;
		this.ccyPair = ccyPair;
	}	


	public String getCcyPair() {
		return this.ccyPair;
	}
	


    
    public String [] getCoreReasons() {
        return coreReasons;
    }
     
    
    public String [] getUntradeableReasons() {
        return reasons;
    }
    
    
}
