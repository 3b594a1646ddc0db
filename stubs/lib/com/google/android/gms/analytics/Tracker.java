// Stands in for Google Analytics' com.google.android.gms.analytics.Tracker
// (play-services-analytics-impl is not served), with only the members the app calls.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Holds the tracker's fields: "&tid" the tracking id and "&cid" the client id. */
public class Tracker {

    private final Map<String, String> fields = new HashMap<String, String>();

    Tracker(String trackingId, String clientId) {
        fields.put("&tid", trackingId);
        fields.put("&cid", clientId);
    }

    public String get(String key) {
        return fields.get(key);
    }
}
