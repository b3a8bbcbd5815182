package com.db.reflex.cache;

/**
 * The spot rates handed to the calculated price bridge.
 */
public class OutputSpotRateCache extends SpotRateCache {
}
