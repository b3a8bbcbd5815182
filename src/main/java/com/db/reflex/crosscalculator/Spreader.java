/*
 * Re-spreads a price around its unchanged mid: both spreadToRung overloads take the input mid and
 * spread, get a clamped spread from calcSpread, and place bid and ask half of it either side,
 * returned as an OddPipAwarePriceImpl or a SpotPrice.
 */
package com.db.reflex.crosscalculator;

import com.db.reflex.damping.SpotPrice;
import com.db.reflex.messages.rates.OddPipAwarePrice;
import com.db.reflex.messages.rates.OddPipAwarePriceImpl;
import com.db.reflex.messages.rates.SimplePrice;

public class Spreader {

	public OddPipAwarePrice spreadToRung(SimplePrice basePrice, 
			double minSpread, 
			double maxSpread,
			double zeta,
			double spreadAdjust,
			boolean tradeable) {

		double inputSpread = basePrice.getAsk() - basePrice.getBid();
		double mid = (basePrice.getBid() + basePrice.getAsk())/2.0d;
		double outputSpread = calcSpread(inputSpread, minSpread, maxSpread, zeta, spreadAdjust);
		
		double bid = mid - outputSpread/2.0d;
		double ask = mid + outputSpread/2.0d;
		return new OddPipAwarePriceImpl(bid,ask, tradeable);

	}
	
	
	public SpotPrice spreadToRung(SimplePrice basePrice, 
					 double minSpread, 
					 double maxSpread,
					 double zeta,
					 double spreadAdjust) {
		
		double inputSpread = basePrice.getAsk() - basePrice.getBid();
		double mid = (basePrice.getBid() + basePrice.getAsk())/2.0d;
		double outputSpread = calcSpread(inputSpread, minSpread, maxSpread, zeta, spreadAdjust);
		
		double bid = mid - outputSpread/2.0d;
		double ask = mid + outputSpread/2.0d;
		return new SpotPrice(bid,ask);
		
	}

	private double calcSpread(double inputSpread, 
						     double minSpread, 
						     double maxSpread,
						     double zeta,
						     double spreadAdjust) {
		
		// Output is capped at the input spread but kept at least inputSpread - zeta and maxSpread
		// + spreadAdjust; e.g. input 10, zeta 3, max 5, adjust 0 gives min(max(5, 7), 10) = 7.
		double outputSpread = Math.min(
									 Math.max(maxSpread + spreadAdjust, 
											  inputSpread - zeta), 
								      inputSpread);
		
		// Applied last, so minSpread + spreadAdjust wins even when it exceeds the input spread.
		outputSpread = Math.max(outputSpread, minSpread + spreadAdjust);
	
		return outputSpread;
	}
}
