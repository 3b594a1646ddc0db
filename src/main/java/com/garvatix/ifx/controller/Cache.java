package com.garvatix.ifx.controller;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread safe map whose entries expire a given time after they were put. Expired entries read as
 * absent and are dropped when met.
 */
public class Cache<K, V> {

    protected final String TAG = getClass().getSimpleName();

    private final ConcurrentHashMap<K, CacheItem> items = new ConcurrentHashMap<K, CacheItem>();

    public class CacheItem {
        private final V data;
        private final long expires;

        CacheItem(V data, long ttl) {
            this.data = data;
            this.expires = System.currentTimeMillis() + ttl;
        }

        public V getData() {
            return data;
        }

        boolean isExpired() {
            return System.currentTimeMillis() > expires;
        }
    }

    /**
     * Returns the value for key, or null when there is none or it has expired.
     */
    public V get(K key) {
        CacheItem item = items.get(key);
        if (item == null) {
            return null;
        }
        if (item.isExpired()) {
            items.remove(key, item);
            return null;
        }
        return item.getData();
    }

    /**
     * Keeps value for ttl milliseconds and returns the value it replaced (null if none was live).
     */
    public V put(K key, V value, long ttl) {
        CacheItem previous = items.put(key, new CacheItem(value, ttl));
        return previous == null || previous.isExpired() ? null : previous.getData();
    }

    public void clear() {
        items.clear();
    }

    /**
     * The live entries; the iterator supports remove.
     */
    public Iterator<Map.Entry<K, CacheItem>> getEntries() {
        Iterator<Map.Entry<K, CacheItem>> iterator = items.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue().isExpired()) {
                iterator.remove();
            }
        }
        return items.entrySet().iterator();
    }
}
