package belvabex;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map that drops its eldest entry once it holds more than its maximum size.
 */
public class MaxSizeHashMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;
	private final int maxSize;

	/**
	 * Default limit of 50 entries.
	 */
	public MaxSizeHashMap() {
		this(50);
	}

	public MaxSizeHashMap(int maxSize) {
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// Checked after every insert. With maxSize 50, the 51st distinct key evicts the first one
		// inserted, because the map keeps insertion order.
		return size() > maxSize;
	}
}
