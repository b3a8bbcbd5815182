package com.db.reflex.damping;

import com.db.reflex.common.exception.UncheckedReflexException;
import com.db.reflex.messages.config.CcyConfig;
import com.db.reflex.messages.config.LadderGroup;
import com.db.reflex.messages.config.SubLadder;
import com.db.reflex.messages.rates.ReflexSpotPrice;
import com.db.reflex.reflexIIutils.BlockingQueue;
import com.db.reflex.reflexIIutils.LogThrottle;
import com.db.reflex.reflexIIutils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Implementation of a {@link DampedSpotRateCache} which uses a timer to schedule recalculation
 * of damped spot rates.
 */
public class DampedSpotRateCacheImpl implements DampedSpotRateCache {
	
	private static final Logger log = Utils.getLogger(DampedSpotRateCacheImpl.class);
	
	private final static LogThrottle logThrottle = new LogThrottle(log, 60000);
	
	/**
	 * Both maps are guarded by this object's monitor. Every access happens in a synchronized
	 * method or under the task's lock on this instance.
	 */
	private final Map ladderedDampedRateByCcyPair;
	private final DampedSpotRateCalculator dampedSpotRateCalculator;
	private final Timer timer;
	private final BlockingQueue queue;
	private final DampingNotificationThread notificationThread;
	private final Map recalculationTasksByCcyPair;

	/**
	 * Constructor.
	 */	
	DampedSpotRateCacheImpl(DampedSpotRateCalculator dampedSpotRateCalculator, Timer timer, DampingNotificationThread notificationThread) {
		this.dampedSpotRateCalculator = dampedSpotRateCalculator;
		this.timer = timer;
		this.notificationThread = notificationThread;
		queue = new BlockingQueue();
		// note: this doesn't need to be synchronised
		ladderedDampedRateByCcyPair = new HashMap();
		recalculationTasksByCcyPair = new HashMap();
		// The queue is handed over before start, so the thread has it from its first run.
		notificationThread.setQueue(queue);
		notificationThread.start();
	}
	
	/**
	 * Constructor.
	 */
	public DampedSpotRateCacheImpl(DampedSpotRateCalculator dampedSpotRateCalculator, Timer timer) {
		this(dampedSpotRateCalculator, timer, new DampingNotificationThreadImpl());
	}
	
	/**
	 * Constructor.
	 */
	public DampedSpotRateCacheImpl(DampedSpotRateCalculator dampedSpotRateCalculator) {
		// A daemon Timer does not keep the JVM alive.
		this(dampedSpotRateCalculator, new Timer(true));
	}

	/**
	 * @see DampedSpotRateCache#getDampedSpotRateAtLastUpdate(java.lang.String)
	 */
	public synchronized LadderedDampedSpotRate getDampedSpotRateAtLastUpdate(String ccyPair) {
		return (LadderedDampedSpotRate) ladderedDampedRateByCcyPair.get(ccyPair);
	}

	/**
	 * @see DampedSpotRateCache#addCacheListener(DampedSpotRateChangeListener)
	 */
	public void addCacheListener(DampedSpotRateChangeListener listener) {
		notificationThread.addCacheListener(listener);
	}

	/**
	 * @see DampedSpotRateCache#removeCacheListener(DampedSpotRateChangeListener)
	 */
	public void removeCacheListener(DampedSpotRateChangeListener listener) {
		notificationThread.removeCacheListener(listener);
	}

	/**
	 * @see DampedSpotRateCache#ccyConfigUpdated(ReflexSpotPrice, CcyConfig, int)
	 */
	public synchronized void ccyConfigUpdated(ReflexSpotPrice spotPrice, CcyConfig config, int roundingStyle) {
		String ccyPair = config.getCcyPair();
		// Dropping the cached rate makes the recalculation below start from fresh rungs via
		// initializeRungs.
		ladderedDampedRateByCcyPair.remove(ccyPair);
		if (recalculationTasksByCcyPair.containsKey(ccyPair)) {
			RecalculationTask task = (RecalculationTask)recalculationTasksByCcyPair.remove(ccyPair);
			if (log.isDebugEnabled()) {
				log.debug("Cancelling damping recalculation timer for " + ccyPair);
			}
			task.cancel();
		}
		// No new timer task is scheduled here; ticks resume on the next priceUpdated.
		if (spotPrice != null && config.isDampingActive()){
			recalculateDampedSpotPrice(spotPrice, config, roundingStyle);
		}
	}

	/**
	 * @see DampedSpotRateCache#priceUpdated(ReflexSpotPrice, CcyConfig, int)
	 */
	public synchronized void priceUpdated(ReflexSpotPrice spotPrice, CcyConfig config,int roundingStyle) {
		String ccyPair = spotPrice.getCcyPair();
		// Calculated pairs and pairs without active damping are neither recalculated nor ticked.
		if (!config.isCalculated() && config.isDampingActive()) {
	        // note that the logic in recalculateDampedSpotPrice is agnostic about
	        // the most recently calculated rate and just initialises everything if necessary
			recalculateDampedSpotPrice(spotPrice, config,roundingStyle);

			// Cancelling the old task keeps at most one live task per pair.
			RecalculationTask task = (RecalculationTask)recalculationTasksByCcyPair.get(ccyPair);
			if (null != task)
				task.cancel();

			// create new task
			// calculate number of ticks
			int ticksToRun = dampedSpotRateCalculator.getNumberOfTicks(getDampedSpotRateAtLastUpdate(ccyPair), config);
			task = new RecalculationTask(ccyPair, ticksToRun);
			recalculationTasksByCcyPair.put(ccyPair, task);
			if (log.isDebugEnabled()) {
				log.debug("Rescheduling damping recalculation timer for " + ccyPair + 
						", ticks to run is " +
						(ticksToRun<0 ? "inf" : Integer.toString(ticksToRun)));
			}
			// The first tick fires one period after scheduling.
			timer.scheduleAtFixedRate(task, 
					RECALCULATION_PEROID, RECALCULATION_PEROID);
		} 
	}
	
	/**
	 * @see DampedSpotRateCache#armShadeUpdated(ReflexSpotPrice, CcyConfig, int)
	 */
	public synchronized void armShadeUpdated(ReflexSpotPrice spotPrice, CcyConfig config, int roundingStyle) {
		priceUpdated(spotPrice, config, roundingStyle);
	}


	/**
	 * This method recalculates all the config's rungs of which the sub-ladder's phi is non-zero. Rungs of inactive
	 * sub-ladders and rungs of ladders whose phi is zero are not calculated. Also, if there's no previous damped rate
	 * (which might happen if this ccyPair enabled damping during the life of the spot rate cache), if there are no
	 * stored rungs for a ladder, or if recalculation fails, this method initialises rungs by reusing
	 * {@link DampedSpotRateCalculator#initializeRungs} without passing the old calculated damped rates to it.
	 * 
	 */
	void recalculateDampedSpotPrice(ReflexSpotPrice spotRate, CcyConfig config,int roundingStyle) {
		// Callers must hold this object's lock; the method is not synchronized itself.
		String ccyPair = config.getCcyPair();
		int dampedLaddersCount = config.countDampedLadders();
		LadderGroup[] ladders = config.getLadders();
		if (ladders == null || ladders.length == 0) {
			return;
		}
		LadderedDampedSpotRate ladderedDampedSpotRate =
			(LadderedDampedSpotRate) ladderedDampedRateByCcyPair.get(ccyPair);

		// Sized so the default 0.75 load factor does not rehash, e.g. 3 damped ladders give
		// capacity 5.
		Map dampedRateByLadderName = new HashMap((int)(dampedLaddersCount/0.75f+1));
		
		for (int i = 0; i < ladders.length; i++) {
			SubLadder active = ladders[i].getActiveSubLadder();
			// A phi within 1e-05 of zero counts as zero and the ladder is skipped.
			if (null != active && 0 != Utils.compareDoubles(0.0, active.getPhi(), 1e-05)) {
				String ladderName = ladders[i].getName();
				
				RungedDampedSpotRate[] currentRungs = null;
				RungedDampedSpotRate[] rungs = null;
				if (null == ladderedDampedSpotRate) {
					rungs = dampedSpotRateCalculator.initializeRungs(ladders[i], spotRate,roundingStyle, config.getRoundingTicks());
				}
				else {
					// note: using currentRungs to to initiate or re-initialise calculated rungs
					currentRungs = ladderedDampedSpotRate.getDampedSpotRate(ladderName);
					if (currentRungs == null || currentRungs.length == 0) {
						rungs = dampedSpotRateCalculator.initializeRungs(ladders[i], spotRate,roundingStyle, config.getRoundingTicks());
					}
					else {
						try {
												// ladder config
							rungs = dampedSpotRateCalculator.recalculateRungs(ladders[i], 
												// current spot rate
												spotRate, 
												// time of spot rate
												ladderedDampedSpotRate.getLastSpotUpdateTime(), 
												// existing calculated rungs
												currentRungs,
												roundingStyle, config.getRoundingTicks());
						} catch (UncheckedReflexException e) { 
							// recalculation failed: start again from fresh rungs
							rungs = dampedSpotRateCalculator
								.initializeRungs(ladders[i],spotRate, roundingStyle, config.getRoundingTicks());
						}
					}
				}
				// Ladders yielding no rungs are left out. If none yield rungs, the previously
				// cached rate stays in place.
				if (null != rungs && 0 != rungs.length) {
					dampedRateByLadderName.put(ladderName, rungs);
				}
				if (log.isDebugEnabled() && Utils.isCustomDebugEnabled()) {
					log.debug(dumpRungs(ccyPair, ladderName, active.getSubName(), currentRungs, "old"));
					log.debug(dumpRungs(ccyPair, ladderName, active.getSubName(), rungs, "new"));
				}
			}
		}
		if (0 != dampedRateByLadderName.size()) {
			LadderedDampedSpotRate result = new LadderedDampedSpotRate(
					spotRate.getProcessingEndTime(),dampedRateByLadderName,0);
			ladderedDampedRateByCcyPair.put(ccyPair, result);
		}
	}
	
	private String dumpRungs(String ccyPair, String ladderName, String activeName, 
			RungedDampedSpotRate[] rungs, String text){
		StringBuffer buf = new StringBuffer(200);
		buf.append("Rungs for ");
		buf.append(ccyPair);
		buf.append(", ");
		buf.append(ladderName);
		buf.append(", ");
		buf.append(activeName);
		buf.append(" ");
		buf.append(text);
		buf.append(":");
		
		if (rungs != null) {
			for (int k = 0; k < rungs.length; k++) {
				buf.append(rungs[k]);
				if (k < rungs.length - 1) {
					buf.append("; ");
				}
			}
		}
		else {
			buf.append("<null>");
		}
		return buf.toString();
	}

	/**
	 * Tick method.<br>
	 * Gets the currency pair's cached {@link LadderedDampedSpotRate}, <code> rate </code>.<br>
	 * If <code> rate </code> is null, logs a throttled warning. 
	 * If <code> rate </code> is not null, replaces it with a rate holding the same rungs and one more interval passed.
	 */
	synchronized void tick(String ccyPair) {
		LadderedDampedSpotRate cachedRate = (LadderedDampedSpotRate)ladderedDampedRateByCcyPair.get(ccyPair);
		
		if (cachedRate != null) {
			Map rungedDampedRateByLadderName = cachedRate.getRungedDampedRateByLadderName();
			// A new rate object replaces the cached one instead of mutating it. The rung map
			// itself is shared with the old object.
			LadderedDampedSpotRate newRate = new LadderedDampedSpotRate(cachedRate.getLastSpotUpdateTime(), rungedDampedRateByLadderName, cachedRate.getIntervalsPassed()+1);
			if (log.isDebugEnabled()) {
				log.debug("Tick for " + ccyPair + " " + cachedRate.getLastSpotUpdateTime() + " " + cachedRate.getIntervalsPassed());
			}
			ladderedDampedRateByCcyPair.put(ccyPair, newRate);
		} 
		else {
			// A null pair still gets a non-null throttle key and message.
			String strCcyPair = ccyPair == null ? "<no ccyPair>" : ccyPair;
			logThrottle.warn(strCcyPair, "Tick for " + strCcyPair + ", rate is null");
		}
	}
	
	Map getRecalculationTasksByCcyPair() {
		return recalculationTasksByCcyPair;
	}
	
	BlockingQueue getQueue() {
		return queue;
	}
	
	/**
	 * TimerTask to fire ticks one for a rate at a time. Once it's exhausted it will cancel itself. 
	 *
	 */
	class RecalculationTask extends TimerTask {
		
		private final String ccyPair;
		private final int numberOfTimesToRun;
		private boolean cancelled;
		private int timesFired;

		RecalculationTask(String ccyPair, int numberOfTimesToRun) {
			this.ccyPair = ccyPair;
			this.numberOfTimesToRun = numberOfTimesToRun;
			this.timesFired = 0;
			this.cancelled = false;
		}
		
		public void run() {
			try {
				synchronized(DampedSpotRateCacheImpl.this) {
					// With N runs allowed, the task ticks N times and cancels itself on the next
					// run.
					if (timesFired == numberOfTimesToRun) {
						cancel();
						if (log.isDebugEnabled()) {
							log.debug("Cancelling timer for " + ccyPair + ", since it hit number of times to run");
						}
					}
					// The flag is checked because TimerTask.cancel does not stop a run already
					// waiting on this lock.
					if (cancelled) {
						return;
					}
					tick(ccyPair);
					// Enqueued after the tick, so the notification thread sees the updated rate.
					queue.enqueue(ccyPair);
					timesFired++;
				}
			} catch (Throwable t) {
				logThrottle.warn(ccyPair,
						"Exception in RecalculationTask for " + ccyPair, t);
			}
		}
		
		public boolean cancel() {
			// Set under the same monitor that run reads it from.
			synchronized(DampedSpotRateCacheImpl.this) {
				cancelled = true;
				return super.cancel();
			}
		}

		/**
		 * Returns the ccyPair.
		 */
		public String getCcyPair() {
			return ccyPair;
		}

		/**
		 * Returns the cancelled.
		 */
		public boolean isCancelled() {
			return cancelled;
		}

		/**
		 * Returns the numberOfTimesToRun.
		 */
		public int getNumberOfTimesToRun() {
			return numberOfTimesToRun;
		}
		
		/**
		 * Returns the timesFired.
		 */
		public int getTimesFired() {
			return timesFired;
		}

	}

	

}
