package com.db.reflex.damping;

import com.db.reflex.reflexIIutils.BlockingQueue;
import com.db.reflex.reflexIIutils.LogThrottle;
import com.db.reflex.reflexIIutils.Utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class expected to run until the Reflex engine is alive. Thus to prevent any Throwable
 * effect on the notification thread incoming Throwable will be logged and notification
 * thread will go further business as usual.
 */
class DampingNotificationThreadImpl extends Thread implements DampingNotificationThread {

	private static final Logger log = Utils.getLogger(DampingNotificationThreadImpl.class);
	/**
	 * Log warning exceptions to appenders with this throttle
	 */
	private static final LogThrottle logThrottle = new LogThrottle(log, 60000L);

	private BlockingQueue queue;

	private DampedSpotRateChangeListener[] listeners = new DampedSpotRateChangeListener[0];

	public DampingNotificationThreadImpl() {
		super("Damped notification thread");
		// Daemon, so this endless loop does not keep the JVM alive.
		setDaemon(true);
	}

	public void run() {
		while (true) {
			String ccyPair = (String) queue.dequeue();

			final DampedSpotRateChangeListener[] arrLocal;
			// Add and remove replace the array rather than mutate it, so iterating this snapshot
			// outside the lock is consistent.
			synchronized (this) {
				arrLocal = listeners;
			}

			if (arrLocal != null) {
				// Listeners are notified in reverse order
				for (int i = arrLocal.length - 1; i >= 0; i--) {
					DampedSpotRateChangeListener listener=null;
					try {
						listener = arrLocal[i];
						listener.dampedRateUpdated(ccyPair);
					}
					catch (Throwable t) {
						// Throttled because if listener is not valid everything iterations are bad
						// We don't want to flood log with exception from same listener.
						String strListener = (listener != null) ? listener.toString() : "<null>";
						// Keyed by pair plus listener text, so each pair and listener combination
						// is throttled separately.
						String key = ccyPair+strListener;
						if (logThrottle.isKeyEnabled (key)){
							logThrottle.warn (key , "Exception while notifying listener " + strListener + ", ccyPair is" + ccyPair, t);
						}
					}
				}
			}

		}
	}

	public synchronized void setQueue(BlockingQueue queue) {
		if (isAlive()) {
			throw new IllegalThreadStateException("Can't change queue for a running thread");
		}
		this.queue = queue;
	}

	/**
	 * Holding the same lock as setQueue prevents the queue from changing while start checks it.
	 */
	public synchronized void start() {
		if (queue == null) {
			throw new IllegalThreadStateException("Queue isn't set");
		}
		super.start();
	}

	public synchronized void addCacheListener(DampedSpotRateChangeListener listener) {
		if (listener != null) {
			// The HashSet drops duplicate registrations. It also means array order follows hash
			// order, not registration order.
			Set list = new HashSet(listeners.length + 1);
			list.addAll(Arrays.asList(listeners));
			list.add(listener);
			listeners = (DampedSpotRateChangeListener[]) list
					.toArray(new DampedSpotRateChangeListener[list.size()]);
		}
	}

	/**
	 * Removing an unregistered or null listener leaves the set unchanged but still rebuilds the
	 * array.
	 */
	public synchronized void removeCacheListener(DampedSpotRateChangeListener listener) {
		Set list = new HashSet(Arrays.asList(listeners));
		list.remove(listener);
		listeners = (DampedSpotRateChangeListener[]) list
				.toArray(new DampedSpotRateChangeListener[list.size()]);
	}

	synchronized DampedSpotRateChangeListener[] getListeners() {
		return listeners;
	}

	synchronized BlockingQueue getQueue() {
		return queue;
	}

}
