// Stands in for Localytics' com.localytics.android.Localytics (the Localytics SDK is not served by
// any registry), with only the members the app calls. Nothing leaves the machine: each call is
// written to the device log under the tag "Localytics".
package com.localytics.android;

import android.app.Application;
import android.util.Log;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

/** Analytics calls of the app: events, customer log-in/out, profile attributes and push handling. */
public final class Localytics {

    private static final String TAG = "Localytics";

    private Localytics() {
    }

    public static void autoIntegrate(Application application) {
        Log.d(TAG, "autoIntegrate " + application.getPackageName());
    }

    public static void tagEvent(String eventName) {
        tagEvent(eventName, null);
    }

    public static void tagEvent(String eventName, Map<String, String> attributes) {
        Log.d(TAG, "event " + eventName + (attributes != null ? " " + attributes : ""));
    }

    public static void tagCustomerLoggedIn(Customer customer, String methodName, Map<String, String> attributes) {
        Log.d(TAG, "customer logged in " + customer.customerId + " (" + customer.fullName + ", " + customer.emailAddress + ") "
                + methodName + " " + attributes);
    }

    public static void tagCustomerLoggedOut(Map<String, String> attributes) {
        Log.d(TAG, "customer logged out " + attributes);
    }

    public static void setProfileAttribute(String attributeName, long value) {
        Log.d(TAG, "profile " + attributeName + " = " + value);
    }

    public static void setProfileAttribute(String attributeName, String value) {
        Log.d(TAG, "profile " + attributeName + " = " + value);
    }

    public static void setProfileAttribute(String attributeName, String[] values) {
        Log.d(TAG, "profile " + attributeName + " = " + Arrays.toString(values));
    }

    public static void setProfileAttribute(String attributeName, Date value) {
        Log.d(TAG, "profile " + attributeName + " = " + value);
    }

    public static void setPushRegistrationId(String registrationId) {
        Log.d(TAG, "push registration id " + registrationId);
    }

    /**
     * Returns whether the message was a Localytics campaign push it has handled. No campaigns
     * are sent from here, so every message is left to the app.
     */
    public static boolean handleFirebaseMessage(Map<String, String> data) {
        return false;
    }
}
