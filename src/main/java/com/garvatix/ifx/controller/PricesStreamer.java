/*
 * Keeps live price subscriptions for markets and a cache of the latest price per market, with most
 * work queued on processor as request objects that run later. Live keys sit in subscriptions; an
 * unsubscribe does not release a table at once but parks its key in delays with an expiry, and a
 * timer queues PriceCleanUpRequest so only expired keys are unsubscribed. A subscribe within that
 * window takes the parked key back without a server call. Incoming updates become
 * StreamingPriceDTOs with directions relative to the last value given to the UI, are stored in
 * streamingCache, and reach the listener when requestMarketStreamingUpdate pulls updated entries.
 */
package com.garvatix.ifx.controller;

import android.os.SystemClock;
import android.text.TextUtils;

import com.garvatix.Log;
import com.garvatix.ifx.R;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.util.Common;
import com.soldanor.ls_client.SubscribedTableKey;
import com.soldanor.ls_client.UpdateInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class PricesStreamer extends BaseStreamer {

    private final StreamingCache<Integer, StreamingPriceDTO> streamingCache = new StreamingCache<Integer, StreamingPriceDTO>();
    /**
     * Last values handed to the UI per market, filled by updateViewCache; onUpdateReceived
     * compares new ticks against these, so directions show change since the view last refreshed
     * rather than since the previous raw tick.
     */
    private final ConcurrentHashMap<Integer, StreamingPriceDTO> marketViewUpdates =
            new ConcurrentHashMap<Integer, StreamingPriceDTO>();
    /**
     * Market id to live subscription; an entry whose key is null has been parked in delays and
     * counts as not subscribed, so subscribe requests treat it like a missing entry.
     */
    private Map<Integer, SubscriptionInfo> subscriptions = new ConcurrentHashMap<Integer, SubscriptionInfo>();
    /**
     * Market id to a parked key waiting for its expiry; PricesSubscribeRequest restores from here
     * before opening a new table, and PriceCleanUpRequest unsubscribes expired entries.
     */
    private Map<Integer, SubscriptionInfoWrapper> delays = new ConcurrentHashMap<Integer, SubscriptionInfoWrapper>();
    private Timer timer;
    /**
     * Park delay in ms; startTimer overwrites it from the price_subscription_threshold resource,
     * so entries parked before the first timer start use 30000.
     */
    private long period = 30 * 1000;

    /**
     * The timer fires at once and then every period/2 ms, so a parked key is released roughly
     * between period and 1.5 times period after parking; with 30000, checks run every 15 s.
     */
    private synchronized void startTimer() {
        stopTimer();
        period = Controller.getInstance().getApplication().getResources().getInteger(R.integer.price_subscription_threshold);
        timer = new Timer("DelayedUnsubscribe Timer");
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Cleanup is skipped while disconnected, so parked keys stay until a tick runs
                // with the connection up.
                if (Controller.getInstance().isConnected()) {
                    processor.processRequest(new PriceCleanUpRequest());
                }
            }
        }, 0, period / 2);
        Log.controller(TAG, "Start new cleanup timer for subscriptions");
    }

    /**
     * timer is nulled before cancelling so the timer == null checks in the request classes start a
     * fresh timer next time.
     */
    private synchronized void stopTimer() {
        Timer oldTimer = timer;
        timer = null;
        if (oldTimer != null) {
            oldTimer.cancel();
            oldTimer.purge();
            Log.controller(TAG, "Stop cleanup timer for subscriptions");
        }
    }
    
    public void setListener(MarketStreamingListener listener) {
    	this.listener = listener;
    }
    
    public MarketStreamingListener getListener() {
    	return (MarketStreamingListener) this.listener;
    }

    /**
     * The cache call passes a null listener, so it only touches the update marks of these ids; the
     * subscribe request itself runs later on processor.
     */
    public void subscribeToPrices(final int[] marketIds) {
        requestMarketStreamingCache(null, marketIds);
        subscribe(marketIds);
    }

    private void subscribe(int[] marketIds) {
        Log.controller(TAG, "Add subscribe request to queue for market ids: " + Arrays.toString(marketIds));
        processor.processRequest(new PricesSubscribeRequest(marketIds));
        streamingCache.markAsUpdated(Common.toArray(marketIds));
    }

    public void unsubscribeFromPrices(final int marketId) {
        unsubscribeFromPrices(new int[] { marketId });
    }

    public void unsubscribeFromPrices(final int[] marketIds) {
        Log.controller(TAG, "Add unsubscribe request to queue for subscribers: " + Arrays.toString(marketIds));
        processor.processRequest(new PricesUnsubscribeRequest(marketIds));
    }

    @Override
    protected void doSubscribeAll() {
        Log.controller(TAG, "Add resubscribe all request to queue for all exist markets");
        processor.processRequest(new PricesResubscribeRequest());
    }

    /**
     * Returns streamingListener when the base class holds one; otherwise each call builds a new
     * listener for that subscribe batch.
     */
    private StreamListener createListener() {
        if (streamingListener != null) {
            return streamingListener;
        }
        
        return new StreamListener() {
            @Override
            public void onUpdateReceived(UpdateInfo update) {
                // A non-numeric id throws from parseInt; negative ids are dropped without touching
                // either cache.
                int marketId = Integer.parseInt(update.getNewValue("MarketId"));

                if (marketId < 0)
                    return;

                StreamingPriceDTO oldValue = marketViewUpdates.get(marketId);
                StreamingPriceDTO currentPriceDTO = new StreamingPriceDTO();

                currentPriceDTO.setOffer(Double.parseDouble(update.getNewValue("Offer")));
                currentPriceDTO.setBid(Double.parseDouble(update.getNewValue("Bid")));
                currentPriceDTO.setMarketId(marketId);
                currentPriceDTO.setHigh(Double.parseDouble(update.getNewValue("High")));
                currentPriceDTO.setLow(Double.parseDouble(update.getNewValue("Low")));
                currentPriceDTO.setPrice(Double.parseDouble(update.getNewValue("Price")));
                currentPriceDTO.setTickDate(Common.parseDateFromResponseString(update.getNewValue("TickDate")));
                currentPriceDTO.setAuditId(update.getNewValue("AuditId"));
                currentPriceDTO.setChange(Double.parseDouble(update.getNewValue("Change")));
                currentPriceDTO.setStatusSummary(Integer.parseInt(update.getNewValue("StatusSummary")));

                // Delta and ImpliedVolatility may be empty and then become null; if Delta fails to
                // parse, the exception skips setting ImpliedVolatility as well, and the tick is
                // still stored.
                final String reading = update.getNewValue("Delta");
                final String implicitReading = update.getNewValue("ImpliedVolatility");
                try {
                    currentPriceDTO.setDelta(TextUtils.isEmpty(reading) ? null : Double.valueOf(reading));
                    currentPriceDTO.setImpliedVolatility(TextUtils.isEmpty(implicitReading) ? null : Double
                            .valueOf(implicitReading));
                } catch (NumberFormatException ex) {
                    Log.controller(TAG, String.format("Can't parse double value: %s", ex.getMessage()));
                }

                // for a first calculation offer/bid direction aren't default to avoid zero direction on update
                if (oldValue == null) {
                    currentPriceDTO.setOfferDirection(1);
                    currentPriceDTO.setBidDirection(1);
                    currentPriceDTO.setDirection(1);
                } else {
                    // Each side's direction is the sign of its change rounded to an int: offer
                    // 1.2510 after 1.2505 gives 1, an equal offer gives 0, a lower one gives -1.
                    currentPriceDTO.setOfferDirection((int) Math.round(Math.signum(currentPriceDTO.getOffer()
                            - oldValue.getOffer())));
                    currentPriceDTO.setBidDirection((int) Math.round(Math.signum(currentPriceDTO.getBid()
                            - oldValue.getBid())));

                    // Overall direction uses the bid+offer sum; a zero change keeps the previous
                    // direction, e.g. old bid 1.0/offer 1.2 and new bid 1.1/offer 1.1 both sum to
                    // 2.2, so the old direction is kept.
                    int direction = (int) Math.round(Math.signum((currentPriceDTO.getBid() + currentPriceDTO.getOffer())
                            - (oldValue.getOffer() + oldValue.getBid())));
                    direction = direction == 0 ? oldValue.getDirection() : direction;
                    currentPriceDTO.setDirection(direction);
                }

                // Only stored here; the listener sees it when updateUiFromCache pulls updated
                // entries.
                streamingCache.put(marketId, currentPriceDTO);
            }

        };
    }

    @Override
    protected void doUnsubscribeAll(boolean fromMaintenance) {
        Log.controller(TAG, "Add unsubscribe all request to queue for all exist markets");
        processor.processRequest(new PricesUnsubscribeAllRequest());
    }

    @Override
    protected String getAdapter() {
        return "PRICES";
    }

    /**
     * Items depend on market ids, so the request classes build them with getItems(int[]) instead.
     */
    @Override
    protected String[] getItems() {
        return null;
    }

    /**
     * Keeps input order, e.g. {5, 12} gives PRICE.5, PRICE.12; the request classes pair reply[i]
     * with ids[i] on this order.
     */
    protected String[] getItems(int[] marketIds) {
        String[] result = new String[marketIds.length];
        for (int i = 0; i < marketIds.length; i++) {
            result[i] = getItem(marketIds[i]);
        }
        return result;
    }

    protected String getItem(int marketId) {
        return "PRICE." + marketId;
    }

    @Override
    protected String[] getSchema() {
        return new String[] { "MarketId", "TickDate", "Bid", "Offer", "Price", "High", "Low", "Change", "Direction",
                "Delta", "ImpliedVolatility", "AuditId", "StatusSummary" };
    }

    @Override
    protected String getMode() {
        return "MERGE";
    }

	@Override
    protected boolean isSnapshot() {
        return true;
    }

	/**
	 * The listener must not be null; it receives every cached price, updated or not.
	 */
	public void requestMarketStreamingCache(MarketStreamingListener listener) {
		listener.marketUpdated(getPricesFromCache());
	}
	
    /**
     * A null listener is allowed and only clears the update marks for the given ids.
     */
    public void requestMarketStreamingCache(MarketStreamingListener listener, int[] marketIds) {
        if (listener != null) {
        	listener.marketUpdated(streamingCache.get(Common.toArray(marketIds)));
        }

        // clean updates indicators since we've to avoid showing outdated info 
        for (int marketId : marketIds) {
            streamingCache.markAsUpdated(marketId);
        }
    }

    public void requestMarketStreamingUpdate() {
        updateUiFromCache();
    }

    /**
     * Does nothing when there is no listener or no updated price, so the listener is never called
     * with an empty list.
     */
    private void updateUiFromCache() {
        if (getListener() == null)
            return;

        List<StreamingPriceDTO> updated = getUpdatedPricesFromCache();
        if (updated.size() == 0)
            return;

        getListener().marketUpdated(updated);
    }

    public List<StreamingPriceDTO> getPricesFromCache() {
        return streamingCache.getAll();
    }

    /**
     * Each returned price is also recorded in marketViewUpdates, so later ticks compute directions
     * against what the UI was given.
     */
    public List<StreamingPriceDTO> getUpdatedPricesFromCache() {
        List<StreamingPriceDTO> streamingUpdates = streamingCache.getAllUpdated();
        updateViewCache(streamingUpdates);
        return streamingUpdates;
    }

    private void updateViewCache(List<StreamingPriceDTO> updates) {
        for (int i = 0; i < updates.size(); i++) {
            marketViewUpdates.put(updates.get(i).getMarketId(), updates.get(i));
        }
    }

    public void clearCache() {
        streamingCache.clear();
    }

    public void stopStreaming() {
        stopTimer();
        Log.controller(TAG, "Add stop streaming request to queue");
        processor.processRequest(new StopStreamingRequest());
    }

    /**
     * Runs on the caller's thread instead of queueing: keys from live and parked entries are
     * gathered into a set so a shared key is unsubscribed once, both maps are emptied, and all
     * keys go out in one unsubscribe call.
     */
    public void stopStreamingSync() {
        stopTimer();
        Set<SubscribedTableKey> keys = new HashSet<SubscribedTableKey>();
        for (Map.Entry<Integer, SubscriptionInfo> entry : subscriptions.entrySet()) {
            SubscriptionInfo value = entry.getValue();
            if (value != null && value.key != null) {
                keys.add(value.key);
            }
        }
        subscriptions.clear();
        for (SubscriptionInfoWrapper wrapper : delays.values()) {
            SubscriptionInfo info = wrapper.getInfo();
            if (info != null && info.key != null) {
                keys.add(info.key);
            }
        }
        delays.clear();
        if (keys.size() > 0) {
            SubscribedTableKey[] keysExists = new SubscribedTableKey[keys.size()];
            keys.toArray(keysExists);
            lsManager.unsubscribeTables(keysExists);
        }
    }

    /**
     * Forgets all tracking without unsubscribing any table.
     */
    public void clean() {
        subscriptions.clear();
        delays.clear();
    }

    private class PricesResubscribeRequest extends BaseRequest {

        @Override
        public void run() {
            // Reopens a table for each market that still has a live key and drops its parked copy;
            // new keys replace old ones only if the reply holds one key per id.
            ArrayList<Integer> marketIds = new ArrayList<Integer>(subscriptions.size());

            for (SubscriptionInfo subscription : subscriptions.values()) {
                if (subscription != null && subscription.key != null) {
                    delays.remove(subscription.marketId);
                    marketIds.add(subscription.marketId);
                }
            }

            if (marketIds.size() == 0)
                return;

            final int[] ids = Common.toArray(marketIds);
            SubscribedTableKey[] reply = subscribe(getItems(ids), createListener());

            if (reply != null && reply.length == ids.length) {
                Log.controller(TAG, "Recreate subscriptions for market ids: " + Arrays.toString(ids));
                for (int i = 0; i < ids.length; i++) {
                    subscriptions.put(ids[i], new SubscriptionInfo(ids[i], reply[i]));
                }
            }
        }
    }

    private class PricesUnsubscribeAllRequest extends BaseRequest {

        @Override
        public void run() {
            // Parks every live key with expiry period and nulls the live key, keeping the entry in
            // subscriptions.
            ArrayList<Integer> marketIds = new ArrayList<Integer>(subscriptions.size());
            for (Iterator<Map.Entry<Integer, SubscriptionInfo>> iterator = subscriptions.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<Integer, SubscriptionInfo> entry = iterator.next();
                SubscriptionInfo info = entry.getValue();
                if (info != null && info.key != null) {
                    delays.put(info.marketId, new SubscriptionInfoWrapper(info.cloneItem(), period));
                    info.key = null;
                    marketIds.add(info.marketId);
                }
            }

            Log.controller(TAG, "Move subscriptions to cache for market ids:" + Arrays.toString(Common.toArray(marketIds)));
            // A timer is started only when something is parked and none is running.
            if (delays.size() > 0 && timer == null) {
                startTimer();
            }
        }
    }

    private class PricesSubscribeRequest extends BaseRequest {
        private final int[] marketIds;
        private PricesSubscribeRequest(final int[] marketIds) {
            this.marketIds = marketIds;
        }

        @Override
        public void run() {
            // Ids with a live key are skipped; parked ids are restored, and only the rest need a
            // new table.
            ArrayList<Integer> marketIdsToOpen = new ArrayList<Integer>(marketIds.length);
            ArrayList<Integer> marketIdsToRestore = new ArrayList<Integer>(delays.size());

            for (int id : marketIds) {
                SubscriptionInfo subscription = subscriptions.get(id);
                if (subscription != null && subscription.key != null)
                    continue;

                SubscriptionInfoWrapper cachedInfo = delays.remove(id);
                if (cachedInfo != null) { // if we recently lose this info then we can restore subscription
                    // The parked info still carries its key, so putting it back makes the market
                    // live again with no server call.
                    subscriptions.put(id, cachedInfo.info); // no need to clone
                    marketIdsToRestore.add(id);
                } else { // otherwise create new subscription
                    marketIdsToOpen.add(id);
                }
            }

            if (marketIdsToRestore.size() > 0) {
                Log.controller(TAG, "Restore subscriptions from cache for market ids: " + Arrays.toString(Common.toArray(marketIdsToRestore)));
            }

            if (marketIdsToOpen.size() == 0)
                return;

            final int[] ids = Common.toArray(marketIdsToOpen);
            SubscribedTableKey[] reply = subscribe(getItems(ids), createListener());

            // If the reply count differs from the id count, nothing is recorded and these markets
            // stay without a live key.
            if (reply != null && reply.length == ids.length) {
                Log.controller(TAG, "Open new subscription for market ids: " + Arrays.toString(ids));
                for (int i = 0; i < ids.length; i++) {
                    subscriptions.put(ids[i], new SubscriptionInfo(ids[i], reply[i]));
                }
            }
        }
    }

    private class StopStreamingRequest extends BaseRequest {
        @SuppressWarnings("all")
        @Override
        public void run() {
            // Parks every live key with zero delay, then marks every parked entry expired so the
            // queued cleanup unsubscribes all of them at once.
            Iterator<Map.Entry<Integer, SubscriptionInfo>> iterator = subscriptions.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, SubscriptionInfo> entry = iterator.next();
                SubscriptionInfo info = entry.getValue();
                if (info == null || info.key == null)
                    continue;

                delays.put(info.getMarketId(), new SubscriptionInfoWrapper(info.cloneItem(), 0));
            }

            subscriptions.clear();

            // set expiration to all currently cached subscriptions
            for (Iterator<SubscriptionInfoWrapper> iterator1 = delays.values().iterator(); iterator1.hasNext();) {
                SubscriptionInfoWrapper wrapper = iterator1.next();
                // An expiry of -1 makes isExpired true whatever the clock reads.
                wrapper.setExpired();
            }

            processor.processRequest(new PriceCleanUpRequest());
        }
    }

    private class PriceCleanUpRequest extends BaseRequest {
        @Override
        public void run() {
            // Collects keys of expired entries only; unexpired ones stay parked for a later tick.
            ArrayList<SubscribedTableKey> keys = new ArrayList<SubscribedTableKey>(delays.size());
            ArrayList<Integer> marketIds = new ArrayList<Integer>(delays.size());

            for (SubscriptionInfoWrapper info : delays.values()) {
                if (!info.isExpired())
                    continue;

                SubscriptionInfo infoRef = info.getInfo();
                if (infoRef == null || infoRef.key == null)
                    continue;

                keys.add(infoRef.key);
                marketIds.add(infoRef.marketId);
            }

            for (Integer marketId : marketIds) {
                delays.remove(marketId);
            }

            // All expired keys are unsubscribed in one call.
            if (keys.size() > 0) {
                Log.controller(TAG, "Clean up subscriptions. Unsubscribing from cache for market with keys: " +
                        Arrays.toString(Common.toArray(marketIds)));
                SubscribedTableKey[] keysId = new SubscribedTableKey[keys.size()];
                keys.toArray(keysId);

                lsManager.unsubscribeTables(keysId);
            }

            // The timer stops once nothing is parked; the next unsubscribe starts it again.
            if (delays.size() == 0) {
                stopTimer();
            }
        }
    }

    private class PricesUnsubscribeRequest extends BaseRequest {
        private final int[] marketIds;

        private PricesUnsubscribeRequest(final int[] marketId) {
            this.marketIds = marketId;
        }

        @Override
        public void run() {
            // A null id array is ignored.
            if (marketIds == null) {
                return;
            }

            ArrayList<Integer> marketIdsToRemove = new ArrayList<Integer>(marketIds.length);
            for (int id : marketIds) {
                SubscriptionInfo info = subscriptions.get(id);
                if (info != null && info.key != null) {
                    // The clone keeps the key for restore or cleanup, while nulling the live
                    // entry's key marks the market as not subscribed.
                    delays.put(info.getMarketId(), new SubscriptionInfoWrapper(info.cloneItem(), period));
                    info.key = null;
                    marketIdsToRemove.add(info.getMarketId());
                }
            }

            Log.controller(TAG, "Move subscriptions to cache for market ids:" + Arrays.toString(Common.toArray(marketIdsToRemove)));
            if (delays.size() > 0 && timer == null) {
                startTimer();
            }
        }
    }

    /**
     * Expiry is an elapsedRealtime deadline in ms, so wall-clock changes do not move it.
     */
    private class SubscriptionInfoWrapper {
        private final SubscriptionInfo info;
        private long expired;
        SubscriptionInfoWrapper(SubscriptionInfo info, long period) {
            this.info = info;
            expired = SystemClock.elapsedRealtime() + period;
        }

        public SubscriptionInfo getInfo() {
            return info;
        }

        public boolean isExpired() {
            return SystemClock.elapsedRealtime() > expired;
        }

        void setExpired() {
            expired = -1;
        }
    }

    private class SubscriptionInfo implements Cloneable {
        private SubscribedTableKey key;
        private final int marketId;

        SubscriptionInfo(int marketId, SubscribedTableKey key) {
            this.key = key;
            this.marketId = marketId;
        }

        public int getMarketId() {
            return marketId;
        }

        /**
         * The copy shares the same key, letting the original's key be nulled while the copy keeps
         * it.
         */
        SubscriptionInfo cloneItem() {
            return new SubscriptionInfo(marketId, key);
        }
    }
}
