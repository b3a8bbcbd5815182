package com.db.reflex.damping;

import com.db.reflex.reflexIIutils.BlockingQueue;

interface DampingNotificationThread {

	/**
	 * Must be set before start. The implementation rejects changes once the thread is running.
	 */
	void setQueue(BlockingQueue queue);

	/**
	 * The thread will run in while(true) loop so should be started as daemon
	 */
	void start();

	void addCacheListener(DampedSpotRateChangeListener listener);

	void removeCacheListener(DampedSpotRateChangeListener listener);

}
