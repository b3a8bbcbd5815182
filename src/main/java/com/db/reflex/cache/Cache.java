package com.db.reflex.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A store keyed by currency pair that tells its listeners of what is put into it.
 * Listeners are told outside the store's lock, from a copy of their list.
 */
public class Cache {

	private final Map map = new HashMap();
	private final List listeners = new ArrayList();

	public void addCacheListener(CacheListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public Object get(Object key) {
		synchronized (map) {
			return map.get(key);
		}
	}

	/**
	 * Stores the value and, when tell is true, tells the listeners (key, value, old value).
	 */
	public void put(Object key, Object value, boolean tell) {
		Object oldValue;
		synchronized (map) {
			oldValue = map.put(key, value);
		}
		if (tell) {
			tellListeners(key, value, oldValue);
		}
	}

	protected void tellListeners(Object key, Object value, Object oldValue) {
		CacheListener[] copy;
		synchronized (listeners) {
			copy = (CacheListener[]) listeners.toArray(new CacheListener[listeners.size()]);
		}
		for (int i = 0; i < copy.length; i++) {
			copy[i].onCacheUpdate(key, value, oldValue);
		}
	}

	/**
	 * @param keyPart 0, the whole key: the only form these caches are keyed by
	 */
	public int size(int keyPart) {
		synchronized (map) {
			return map.size();
		}
	}

	/**
	 * @param keyPart 0, the whole key: the only form these caches are keyed by
	 * @return the currency pairs, sorted, as a String[]
	 */
	public Object[] getKeysAsSortedArray(int keyPart) {
		String[] keys;
		synchronized (map) {
			keys = (String[]) map.keySet().toArray(new String[map.size()]);
		}
		Arrays.sort(keys);
		return keys;
	}
}
