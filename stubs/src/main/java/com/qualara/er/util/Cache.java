// Stand-in for the platform's Cache: a map whose entries live for a given time; get() ignores
// expired entries and clean() drops them. It is kept in the HTTP session, hence Serializable.
package com.qualara.er.util;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Cache<K, V> implements Serializable {

	private final Map<K, Object[]> entries = new ConcurrentHashMap<K, Object[]>();

	public void put(K key, V value, long timeToLive) {
		entries.put(key, new Object[] { value, Long.valueOf(System.currentTimeMillis() + timeToLive) });
	}

	@SuppressWarnings("unchecked")
	public V get(K key) {
		Object[] entry = entries.get(key);
		if (entry == null || expired(entry))
			return null;
		return (V) entry[0];
	}

	public void clean() {
		for (Iterator<Object[]> i = entries.values().iterator(); i.hasNext();) {
			if (expired(i.next()))
				i.remove();
		}
	}

	private static boolean expired(Object[] entry) {
		return ((Long) entry[1]).longValue() < System.currentTimeMillis();
	}
}
