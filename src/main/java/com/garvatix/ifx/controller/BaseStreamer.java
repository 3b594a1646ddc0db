/*
 * Common base for streamers. Subclasses supply items, mode, schema, snapshot flag and data
 * adapter, and subscribe turns them into an ExtendedTableInfo registered through
 * LsConnectionManager. StreamListener logs the table callbacks and passes updates to
 * onUpdateReceived only while a listener is set. The manager starts as the shared instance;
 * createDmaConnectionManager swaps in the DMA instance, which affects only subscriptions made
 * after the swap. Subclass requests are sent to the QueueProcessor set through setProcessor.
 */
package com.garvatix.ifx.controller;

import com.garvatix.Log;
import com.garvatix.ifx.controller.listener.BaseListener;
import com.soldanor.ls_client.ExtendedTableInfo;
import com.soldanor.ls_client.HandyTableListener;
import com.soldanor.ls_client.SubscribedTableKey;
import com.soldanor.ls_client.UpdateInfo;

import java.util.Arrays;

public abstract class BaseStreamer {
    /**
     * Uses the runtime subclass's simple name, so log lines name the concrete streamer.
     */
    final String TAG = getClass().getSimpleName();

    LsConnectionManager lsManager = LsConnectionManager.getInstance();

    /**
     * Created lazily by subclass requests and reused across subscriptions.
     */
    StreamListener streamingListener;
    /**
     * While null, incoming updates are logged but never parsed.
     */
    BaseListener listener;
    QueueProcessor processor;

    public void createDmaConnectionManager() {
        lsManager = LsConnectionManager.getDmaInstance();
    }

    public void setProcessor(QueueProcessor processor) {
        this.processor = processor;
    }

    BaseStreamer() {
    }

    SubscribedTableKey[] subscribe(HandyTableListener listener){
        return subscribe(getItems(), listener);
    }

    SubscribedTableKey[] subscribe(String[] items, HandyTableListener listener) {
        ExtendedTableInfo tableInfo = null;
        // If construction or setDataAdapter throws, the error is logged and nothing is subscribed.
        try {
            tableInfo = new ExtendedTableInfo(items, getMode(), getSchema(), isSnapshot());
            tableInfo.setDataAdapter(getAdapter());
        } catch (Exception e) {
            Log.e(TAG, "Exception when creating ExtendedTableInfo: " + e.getMessage() + " " + getAdapter());
            return null;
        }
        SubscribedTableKey[] key = lsManager.subscribeItems(tableInfo, listener);
        // An empty item array logs a placeholder instead of failing. The key is returned exactly
        // as the manager gave it.
        String item = items.length > 0 ? items[0] : "no item found";
        Log.streaming(TAG, "Key: " + Arrays.toString(key) + " item: " + item + " " + getAdapter());
        return key;
    }

    protected abstract void doSubscribeAll();

    protected abstract void doUnsubscribeAll(boolean clearable);

    protected abstract String[] getItems();

    protected abstract String getMode();

    protected abstract String[] getSchema();

    protected abstract boolean isSnapshot();

    protected abstract String getAdapter();

    abstract class StreamListener implements HandyTableListener {
        protected abstract void onUpdateReceived(UpdateInfo info);

        /**
         * Updates that arrive with no listener are dropped, not queued, so a listener set later
         * sees only later updates.
         */
        @Override
        public void onUpdate(int itemPos, String itemName, UpdateInfo update) {
            Log.streaming(TAG, "Received data for " + itemName + ": " + update + " " + getAdapter());
            if (listener != null) {
                onUpdateReceived(update);
            }
        }

        @Override
        public void onUnsubscrAll() {
            Log.streaming(TAG, "onUnsubscribeAll" + " " + getAdapter());
        }

        @Override
        public void onUnsubscr(int itemPos, String item) {
            Log.streaming(TAG, "onUnsubscribe for " + item + " " + getAdapter());
        }

        @Override
        public void onSnapshotEnd(int itemPos, String item) {
            Log.w(TAG, "onSnapshotEnd for " + item + " " + getAdapter());
        }

        @Override
        public void onRawUpdatesLost(int lostUpdatesCount, String itemCount, int itemNumber) {
            Log.w(TAG, "onRawUpdatesLost for " + itemCount + " " + getAdapter());
        }
    }
}
