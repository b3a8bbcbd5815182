package com.db.reflex.damping;

/**
 * Called on the notification thread. Exceptions thrown here are logged and do not reach other
 * listeners.
 */
public interface DampedSpotRateChangeListener{
		
	/**
	 * Method is invoked whenever damped spot rate cache is updated for specified currency pair
	 * 
	 * @param ccyPair
	 *            - currency pair for which damped spot rate has been updated
	 */
	void dampedRateUpdated(String ccyPair);

}
