package com.rsa.cryptoj.cmp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of limited size that drops its least recently used entry when full. Not synchronized.
 */
public class LruCache extends LinkedHashMap<Object, Object> {

    private final int maxEntries;

    public LruCache(final int maxEntries) {
        // With access order set (true), reads count as use, so the eldest entry is the least
        // recently used one.
        super(16, 0.75f, true);
        this.maxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(final Map.Entry<Object, Object> eldest) {
        // One entry is dropped per insertion once the size passes the limit.
        return size() > maxEntries;
    }
}
