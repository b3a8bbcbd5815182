package com.db.reflex.reflexIIutils;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Logs a warning at most once a period for each key.
 */
public class LogThrottle {

	private final Logger log;
	private final long periodMillis;
	private final Map lastLoggedByKey = new HashMap();

	public LogThrottle(Logger log, long periodMillis) {
		this.log = log;
		this.periodMillis = periodMillis;
	}

	/**
	 * @return whether a warning for this key would be logged now
	 */
	public synchronized boolean isKeyEnabled(String key) {
		Long last = (Long) lastLoggedByKey.get(key);
		return last == null || System.currentTimeMillis() - last.longValue() >= periodMillis;
	}

	public void warn(String key, String msg) {
		warn(key, msg, null);
	}

	public synchronized void warn(String key, String msg, Throwable t) {
		if (isKeyEnabled(key)) {
			lastLoggedByKey.put(key, new Long(System.currentTimeMillis()));
			log.warn(msg, t);
		}
	}
}
