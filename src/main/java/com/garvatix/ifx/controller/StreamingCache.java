/*
 * Keeps the latest value per key in a Cache with a 24-hour expiry, together with flags that let a
 * periodic poller fetch only what changed. put marks an entry as updated and not suppressed, and
 * stamps it with elapsed realtime. getAllUpdated returns each updated entry once and clears its
 * flag. For StreamingPriceDTO values, once more than 500 ms have passed since the last put, it
 * returns the value one more time with bid and offer directions reset to 0. getAll and the get
 * methods read values without touching the flags.
 */
package com.garvatix.ifx.controller;

import android.os.SystemClock;

import com.garvatix.ifx.bean.StreamingPriceDTO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StreamingCache<TKey, TValue>
{
    /**
     * Milliseconds that must pass after a put before a price's direction indicators are cleared.
     */
    private final long PRICE_FLASH_SUPRESS_TIME = 500;
    private final Cache<TKey, UpdateItem> cache;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, passed to cache.put on each put.
     */
    private static final long PRICE_EXPIRED_TIME = 24 * 60 * 60 * 1000L;

    /**
     * isUpdated means the value has not yet been returned by getAllUpdated; isSupressed means the
     * direction reset has already been done or is not pending.
     */
    class UpdateItem<IValue>
    {
        protected IValue value;
        protected long updated;
        protected boolean isUpdated = false;
        protected boolean isSupressed = true;

        public UpdateItem(IValue value)
        {
            this.value = value;
        }

    }

    public StreamingCache()
    {
        cache = new Cache<TKey, UpdateItem>();
    }

    public List<TValue> getAll()
    {
        List<TValue> prices = new ArrayList<TValue>();
        Iterator<Map.Entry<TKey, Cache<TKey, UpdateItem>.CacheItem>> iterator = cache.getEntries();
        while (iterator.hasNext())
        {
            Map.Entry pair = iterator.next();
            if (pair != null)
            {
                UpdateItem updateItem = (UpdateItem) ((Cache.CacheItem) pair.getValue()).getData();
                prices.add((TValue) updateItem.value);
            }
        }

        return prices;
    }

    public List<TValue> getAllUpdated()
    {
        List<TValue> prices = new ArrayList<TValue>();
        Iterator<Map.Entry<TKey, Cache<TKey, UpdateItem>.CacheItem>> iterator = cache.getEntries();
        while (iterator.hasNext())
        {
            Map.Entry pair = iterator.next();
            if (pair != null)
            {
                UpdateItem updateItem = (UpdateItem) ((Cache.CacheItem) pair.getValue()).getData();
                // Trace: a put at t=1000 is returned by the next call and its flag cleared; a call
                // at t=1300 skips it (300 ≤ 500); a call at t=1600 (600 > 500) zeros the
                // directions, returns it and sets isSupressed, so it is not returned again until
                // the next put.
                if (updateItem.isUpdated)
                {
                    // send update
                    prices.add((TValue) updateItem.value);
                    updateItem.isUpdated = false;
                }
                else
                {
                    if (!updateItem.isSupressed)
                    {
                        if (SystemClock.elapsedRealtime() - updateItem.updated > PRICE_FLASH_SUPRESS_TIME)
                        {
                            // clear update indicator flag
                            if (updateItem.value instanceof StreamingPriceDTO)
                            {
                                StreamingPriceDTO price = (StreamingPriceDTO) updateItem.value;
                                price.setBidDirection(0);
                                price.setOfferDirection(0);
                                prices.add((TValue) updateItem.value);
                                updateItem.isSupressed = true;
                            }
                        }
                    }
                }
            }
        }

        return prices;
    }

    public void put(TKey key, TValue value)
    {
        // A null value is ignored, leaving any existing entry and its flags unchanged.
        if (value == null)
            return;

        UpdateItem<TValue> prevUpdateItem = cache.get(key);
        UpdateItem<TValue> updateItem = null;

        if(prevUpdateItem == null)
        {
            updateItem = new UpdateItem<TValue>(value);
        }
        else
        {
            // The existing item is reused, so only its value and flags change.
            updateItem = prevUpdateItem;
            updateItem.value = value;
        }

        updateItem.isUpdated = true;
        updateItem.isSupressed = false;
        updateItem.updated = SystemClock.elapsedRealtime();
        // Put back even when the item was reused, so the expiry time is passed again on every
        // update.
        cache.put(key, updateItem, PRICE_EXPIRED_TIME);
    }

    public void clear()
    {
        cache.clear();
    }

    public TValue get(TKey key) {
        return (cache.get(key) == null) ? null : (TValue)cache.get(key).value;
    }

    /**
     * Keys without a cached value are skipped, so the result can be shorter than the key array and
     * positions need not line up.
     */
    public ArrayList<TValue> get(TKey[] tkey) {
        ArrayList<TValue> cached = new ArrayList<TValue>();
        for (TKey k : tkey) {
            TValue value = get(k);
            if (value != null)
                cached.add(value);
        }
        return cached;
    }

    /**
     * Re-puts the current value so the next getAllUpdated returns it again with a fresh timestamp;
     * keys not in the cache are ignored.
     */
    public void markAsUpdated(TKey key){
        UpdateItem item = cache.get(key);
        if (item != null)
            put(key, (TValue)item.value);
    }
    public void markAsUpdated(TKey[] tKey){
        for (TKey key: tKey) {
            UpdateItem item = cache.get(key);
            if (item != null)
                put(key, (TValue)item.value);
        }
    }
}
