// Stands in for Google Tag Manager's com.google.android.gms.tagmanager.DataLayer
// (play-services-tagmanager is not served), with only the members the app calls. Nothing is sent
// off the machine.
package com.google.android.gms.tagmanager;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The data layer model: push merges keys into it (a null value removes the key), pushEvent also
 * sets "event". With verbose logging on, each push is written to the device log.
 */
public class DataLayer {

    private final Map<String, Object> model = new HashMap<String, Object>();
    boolean verbose;

    DataLayer() {
    }

    /** A map of the given key, value, key, value, ... pairs. */
    public static Map<String, Object> mapOf(Object... keysAndValues) {
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("odd number of arguments");
        }
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return map;
    }

    public void pushEvent(String eventName, Map<String, Object> update) {
        Map<String, Object> event = new HashMap<String, Object>(update);
        event.put("event", eventName);
        push(event);
    }

    public synchronized void push(Map<String, Object> update) {
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            if (entry.getValue() == null) {
                model.remove(entry.getKey());
            } else {
                model.put(entry.getKey(), entry.getValue());
            }
        }
        if (verbose) {
            Log.v("GoogleTagManager", "push " + update + " -> " + model);
        }
    }
}
