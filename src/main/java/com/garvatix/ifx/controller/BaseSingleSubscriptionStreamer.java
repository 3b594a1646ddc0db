/*
 * Adds one stored subscription key to BaseStreamer, plus request types that subscribe and
 * unsubscribe it. The subscribe request creates the stream listener once and reuses it after that.
 * The unsubscribe request acts only if a key is stored.
 */
package com.garvatix.ifx.controller;

import com.garvatix.Log;
import com.soldanor.ls_client.SubscribedTableKey;

import java.util.Arrays;

abstract class BaseSingleSubscriptionStreamer extends BaseStreamer {
    private SubscribedTableKey[] key;

    protected abstract StreamListener createStreamListener();

    abstract class BaseSubscribeRequest extends BaseRequest {
        @Override
        public void run() {
            if (streamingListener == null) {
                streamingListener = createStreamListener();
            }
            // Each subscribe overwrites the key, and a failed subscribe stores null, so a later
            // unsubscribe does nothing.
            key = subscribe(streamingListener);

            Log.streaming(TAG, "Key: " + Arrays.toString(key) + " subscribed");
        }
    }

    abstract class BaseUnsubscribeRequest extends BaseRequest {
        @Override
        public void run() {
            if (key != null) {
                lsManager.unsubscribeTables(key);
                Log.streaming(TAG, "Key: " + Arrays.toString(key) + " unsubscribed");
            }
        }
    }
}
