package com.db.reflex.cache;

import com.db.reflex.messages.rates.ForwardRate;

import java.util.HashMap;
import java.util.Map;

/**
 * The delayed forward curve of each currency pair, with the spot value date it was taken at.
 */
public class DelayedForwardsCache {

	private final Map ratesByCcyPair = new HashMap();
	private final Map valueDatesByCcyPair = new HashMap();

	public synchronized void putDelayedRate(ForwardRate rate, String valueDate) {
		ratesByCcyPair.put(rate.getCcyPair(), rate);
		valueDatesByCcyPair.put(rate.getCcyPair(), valueDate);
	}

	public synchronized ForwardRate getDelayedRate(String ccyPair) {
		return (ForwardRate) ratesByCcyPair.get(ccyPair);
	}

	/**
	 * @return the spot value date, "dd-MMM-yyyy", at which the pair's delayed curve was taken
	 */
	public synchronized String getDelayedValueDate(String ccyPair) {
		return (String) valueDatesByCcyPair.get(ccyPair);
	}
}
