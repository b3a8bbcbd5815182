/*
 * Combines two prices into a cross bid and ask by dividing or multiplying them. It then rescales
 * the spread around the mid, adds a shade and optionally rounds outward to a tick. The result is
 * tradeable only when both sources are.
 */
package com.db.reflex.crosscalculator;

import com.db.reflex.messages.rates.SimplePrice;
import com.db.reflex.messages.rates.SimplePriceImpl;
import com.db.reflex.reflexIIutils.Utils;

public class CrossCalculator {
    public static final int NO_ROUND = 0;
    public static final int STD_ROUND = 1;
    public static final int ROUND_OUT = 2;
    
    public static SimplePrice calculateNoRound(SimplePrice source1, SimplePrice source2,
			final boolean isDivide, double prct, double shade)
			throws CrossCalculationException {
	    return calculate(source1, source2, isDivide, prct, 0.0, shade,
				NO_ROUND);
    }
    	
    public static SimplePrice calculateRoundOut(SimplePrice source1, SimplePrice source2,
			final boolean isDivide, double prct, double tick, double shade)
			throws CrossCalculationException {
	    return calculate(source1, source2, isDivide, prct, tick, shade,
				ROUND_OUT);
    }

    private static SimplePrice calculate(SimplePrice source1,
			SimplePrice source2, final boolean isDivide, double prct,
			double tick, double shade, int rndMth)
				throws CrossCalculationException {
		double bid;
		double ask;
		// Dividing pairs source1's bid with source2's ask and the reverse, so the cross is as wide
		// as possible: 1.2000/1.2010 over 1.5000/1.5010 gives about 0.79947/0.80067.
		if (isDivide) {

			bid = source1.getBid() / source2.getAsk();      
			ask = source1.getAsk() / source2.getBid();
			
		} else {
			
			bid = source1.getBid() * source2.getBid();
			ask = source1.getAsk() * source2.getAsk();
		}
		
		// prct scales the spread about an unchanged mid: bid 1.8000 and ask 1.8020 with prct 0.5
		// give 1.8005 and 1.8015.
		double spread = ask - bid;
		spread *=prct;
		double mid = (bid + ask) / 2;
		bid = mid - spread / 2.0;
		ask = mid + spread / 2.0;
		
		//add the shade
	    bid +=shade;
	    ask +=shade;
	    
	    switch (rndMth) {
	    case STD_ROUND:
    		bid = round(bid, tick);
    		ask = round(ask, tick);
    		break;	    
	    case ROUND_OUT:
    		// Rounding out with tick 0.001 turns 1.8005/1.8015 into 1.800/1.802, never narrowing
    		// the spread.
    		bid = roundDown(bid, tick);
    		ask = roundUp(ask, tick);
    		break;
	    }
	    
		return new SimplePriceImpl(bid, ask, source1.isTradeable() && source2.isTradeable());
	}
    
    private static double round(double price, double tick) {
    	return Utils.round(price / tick) * tick;
    }
      
    private static double roundUp(double price, double tick) {
    	double scale = 1.0d / tick;
    	return Math.ceil(price * scale) / scale;
    }
    
    private static double roundDown(double price, double tick) {
    	double scale = 1.0d / tick;
    	return Math.floor(price * scale) / scale;
    }

}
