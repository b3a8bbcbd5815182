/*
 * Bid/ask pair fixed at construction and only read afterwards.
 */
package com.db.reflex.damping;

import com.db.reflex.reflexIIutils.Utils;

public class SpotPrice{

	private double bid;
	public double getBid(){ return bid;}
	
	private double ask;
	public double getAsk(){ return ask;}
	
	public SpotPrice(double bid_,double ask_){
		bid = bid_;
		ask = ask_;
	}
	
	public String toString(){
	    // Scaling by 1e10 before Utils.round and dividing back trims the printed bid and ask to
	    // ten decimals.
	    double scale = 10000000000D;
		double b = Utils.round(bid * scale) / scale;
		double a = Utils.round(ask * scale) / scale;
		return b + "/" + a;
	}
	
	
}
