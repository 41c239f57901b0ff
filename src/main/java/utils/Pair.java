package utils;

import java.util.AbstractMap;

/**
 * Two values; equal pairs have equal keys and values, so a pair can be a map key.
 */
public class Pair<K, V> extends AbstractMap.SimpleImmutableEntry<K, V> {
	public Pair(K key, V value) {
		super(key, value);
	}
}
