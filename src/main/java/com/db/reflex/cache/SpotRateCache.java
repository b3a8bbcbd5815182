package com.db.reflex.cache;

import com.db.reflex.messages.rates.ReflexSpotPrice;

/**
 * The latest spot rate of each currency pair; a new rate is put with tell = true.
 */
public class SpotRateCache extends Cache {

	public ReflexSpotPrice getPrice(String ccyPair) {
		return (ReflexSpotPrice) get(ccyPair);
	}
}
