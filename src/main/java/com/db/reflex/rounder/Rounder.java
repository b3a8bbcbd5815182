/*
 * Snaps prices onto a grid of pipTicks in a chosen direction. Each style first shifts the value by
 * just under half a pip, then divides by pipTicks, passes the quotient through Utils.round and
 * multiplies back. The SimplePrice overload rewrites the given price in place, while the SpotPrice
 * overload returns a new SpotPrice. For ROUND_NEAREST both hand off to a roundNearest that
 * measures each side's up and down distance with the single-value round, then applies one common
 * direction to both sides.
 */
package com.db.reflex.rounder;

import com.db.reflex.damping.SpotPrice;
import com.db.reflex.messages.rates.SimplePrice;
import com.db.reflex.reflexIIutils.Utils;

public class Rounder {
	/**
	 * In the price overloads ROUND_OUT widens the spread and ROUND_IN narrows it; the single-value
	 * round treats OUT as UP and IN as DOWN.
	 */
	public final static int ROUND_OUT     = 0;
	public final static int ROUND_UP      = 1;
	public final static int ROUND_DOWN    = 2;
	public final static int ROUND_IN      = 3;
	public final static int ROUND_NORMAL  = 4;
	public final static int ROUND_NEAREST = 5;

	public static double round(double d, double pipTicks, int roundStyle) {
		// With pipTicks 0.0001, eta is 0.00005 - 0.00000001 = 0.00004999, just under half a pip,
		// so a value already on a pip is not pushed to the next one.
		double eta = pipTicks / 2 - pipTicks / 10000;
		switch (roundStyle) {
		case ROUND_OUT:  //didn't understand the difference between ROUND_OUT and ROUND_UP
		case ROUND_UP: {
			d += eta;
			break;
		}
		case ROUND_IN:  //didn't understand the difference between ROUND_IN and ROUND_DOWN
		case ROUND_DOWN: 
			d -= eta;
			break;
		case ROUND_NORMAL:
			// Example: pipTicks 0.0001 gives fineTicks 0.000001, a hundredth-pip grid applied
			// before the final pip snap.
			double fineTicks = pipTicks / 100;
			d = Utils.round(d / fineTicks) * fineTicks;
			break;
		default:
			// ROUND_NEAREST also lands here, so roundNearest only ever calls this overload with
			// ROUND_UP or ROUND_DOWN.
			throw new IllegalArgumentException("Illegal rounding style");
		}


		// NaN or infinite values skip the snap and come back shifted but otherwise unchanged.
		if(!(Double.isInfinite(d) || Double.isNaN(d))){
			return Utils.round(d/pipTicks) * pipTicks;
		}
		return d;
	}
	
	
	//rounds to the 'closest' value for both ask and bid.
	public static void roundNearest(SimplePrice price, double pipTicks) {
		double bidDownDist = price.getBid() - round(price.getBid(), pipTicks, ROUND_DOWN);
		double bidUpDist = (round(price.getBid(), pipTicks, ROUND_UP) - price.getBid()); 
		double askDownDist = price.getAsk() - round(price.getAsk(), pipTicks, ROUND_DOWN);
		double askUpDist = (round(price.getAsk(), pipTicks, ROUND_UP) - price.getAsk());
		// Comparisons are strict, so a tie falls to a later branch; if all four distances tie, the
		// final else rounds up.
		if (bidDownDist < bidUpDist && bidDownDist < askDownDist
				&& bidDownDist < askUpDist) {
			round(price, pipTicks, ROUND_DOWN);
		} else if (bidUpDist < askDownDist && bidUpDist < askUpDist) {
			round(price, pipTicks, ROUND_UP);
		} else if (askDownDist < askUpDist) {
			round(price, pipTicks, ROUND_DOWN);
		} else {
			round(price, pipTicks, ROUND_UP); // askUpDist or one of the other are smallest
		}
	}

	
	//Rounding from class 'SimplePrice' object.
	public static void round(SimplePrice price, double pipTicks, int roundStyle) {
		double ask = price.getAsk();
		double bid = price.getBid();
		// With pipTicks 0.0001 this is 0.00005 - 0.000000001 = 0.000049999.
		double eta = pipTicks / 2 - pipTicks / 100000; // eta is 0.5 pip
		switch (roundStyle) {
		case ROUND_OUT: {
			ask += eta;
			bid -= eta;
			break;
		}
		case ROUND_UP: {
			ask += eta;
			bid += eta;
			break;
		}
		case ROUND_DOWN: {
			ask -= eta;
			bid -= eta;
			break;
		}
		case ROUND_IN: {
			ask -= eta;
			bid += eta;
			break;
		}
		case ROUND_NORMAL:
			break;
		case ROUND_NEAREST:
			// Returning here skips the snap below; roundNearest calls this method again with UP or
			// DOWN, and that call writes the price.
			roundNearest(price, pipTicks);
			return;

		default:
			throw new IllegalArgumentException("Illegal rounding style");
		}
		
		// Each side is checked separately, so a NaN bid stays NaN while the ask is still snapped.
		if (!(Double.isInfinite(bid) || Double.isNaN(bid))) {
			bid = Utils.round(bid / pipTicks) * pipTicks;
		}
		if (!(Double.isInfinite(ask) || Double.isNaN(ask))) {
			ask = Utils.round(ask / pipTicks) * pipTicks;
		}
		
		price.setBid(bid);
		price.setAsk(ask);
	}

	
	//Rounding from the SpotPrice class
	public static SpotPrice round(SpotPrice price, double pipTicks, int roundStyle) {
		// Same steps as the SimplePrice overload, but the input is left untouched and the result
		// is a new SpotPrice.
		double ask = price.getAsk();
		double bid = price.getBid();
		double eta = pipTicks / 2 - pipTicks / 100000; // eta is 0.5 pip
		switch (roundStyle) {
		case ROUND_OUT: {
			ask += eta;
			bid -= eta;
			break;
		}
		case ROUND_UP: {
			ask += eta;
			bid += eta;
			break;
		}
		case ROUND_DOWN: {
			ask -= eta;
			bid -= eta;
			break;
		}
		case ROUND_IN: {
			ask -= eta;
			bid += eta;
			break;
		}
		case ROUND_NORMAL:
			break;
		case ROUND_NEAREST:
			return roundNearest(price, pipTicks);
			

		default:
			throw new IllegalArgumentException("Illegal rounding style");
		}
		
		if (!(Double.isInfinite(bid) || Double.isNaN(bid))) {
			bid = Utils.round(bid / pipTicks) * pipTicks;
		}
		if (!(Double.isInfinite(ask) || Double.isNaN(ask))) {
			ask = Utils.round(ask / pipTicks) * pipTicks;
		}
		
		return new SpotPrice(bid, ask);
	}

	
	//rounds to the 'closest' value for both ask and bid.
	private static SpotPrice roundNearest(SpotPrice price, double pipTicks) {
		double bidDownDist = price.getBid() - round(price.getBid(), pipTicks, ROUND_DOWN);
		double bidUpDist = (round(price.getBid(), pipTicks, ROUND_UP) - price.getBid()); 
		double askDownDist = price.getAsk() - round(price.getAsk(), pipTicks, ROUND_DOWN);
		double askUpDist = (round(price.getAsk(), pipTicks, ROUND_UP) - price.getAsk());
		// The tie rules match the SimplePrice version; the winning direction is returned as a new
		// SpotPrice from the recursive round.
		if (bidDownDist < bidUpDist && bidDownDist < askDownDist
				&& bidDownDist < askUpDist) {
			return round(price, pipTicks, ROUND_DOWN);
		} else if (bidUpDist < askDownDist && bidUpDist < askUpDist) {
			return round(price, pipTicks, ROUND_UP);
		} else if (askDownDist < askUpDist) {
			return round(price, pipTicks, ROUND_DOWN);
		} else {
			return round(price, pipTicks, ROUND_UP); // askUpDist or one of the other are smallest
		}
	}
	
	
	
	/**
	 * An odd pip of 1 or -1 takes precedence; otherwise the round goes against the move, e.g.
	 * oddPip 0 with moveDirection 3 gives ROUND_DOWN, and no move gives ROUND_NEAREST.
	 */
	public static int getRoundDirection(int oddPip, int moveDirection){
		if(oddPip == 1){
			return Rounder.ROUND_UP;
		}else if(oddPip == -1){
			return Rounder.ROUND_DOWN;
		}else if(moveDirection > 0){
			return Rounder.ROUND_DOWN;
		}else if(moveDirection < 0){
			return Rounder.ROUND_UP;
		}else{
			return Rounder.ROUND_NEAREST;
		}
	}
	

}
