// Stands in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics
// (play-services-analytics-impl is not served), with only the members the app calls. Nothing is
// sent off the machine.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.UUID;

/** Creates trackers; all trackers of the process share one random client id. */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final String clientId = UUID.randomUUID().toString();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId, clientId);
    }
}
