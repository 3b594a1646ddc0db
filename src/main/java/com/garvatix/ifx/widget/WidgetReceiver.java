/*
 * Singleton receiver for screen on and off broadcasts. Screen off stops every widget-supporting
 * service through WidgetController, and screen on re-sends update broadcasts to placed widgets, so
 * their providers can start services again. getWidgetFilters builds the IntentFilter used to
 * register it at runtime, since these screen actions are not delivered to manifest-declared
 * receivers.
 */
package com.garvatix.ifx.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garvatix.Log;

/**
 * Receive current device information and stop services when device sleep.
 */
public class WidgetReceiver extends BroadcastReceiver {

    /**
     * Public, so code outside getInstance can replace or clear it.
     */
    public static WidgetReceiver instance;
    private final String TAG = getClass().getSimpleName();

    public static final String ACTION_SYSTEM_SCREEN_ON = Intent.ACTION_SCREEN_ON;
    public static final String ACTION_SYSTEM_SCREEN_OFF = Intent.ACTION_SCREEN_OFF;

    /**
     * These actions feed getWidgetFilters; a new action also needs a branch in onReceive.
     */
    private static final String[] registeredActions = {
            ACTION_SYSTEM_SCREEN_ON,
            ACTION_SYSTEM_SCREEN_OFF};

    /**
     * Returns the shared instance of the receiver.
     */
    public synchronized static WidgetReceiver getInstance() {
        // Synchronized, so concurrent first calls create a single instance.
        if (instance == null) {
            instance = new WidgetReceiver();
        }
        return instance;
    }

    private WidgetReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        Log.widget(TAG, "onReceive action " + intent.getAction());
        String action = intent.getAction();
        if (ACTION_SYSTEM_SCREEN_ON.equals(action)) {
            onScreenOn(context);
        } else if (ACTION_SYSTEM_SCREEN_OFF.equals(action)) {
            onScreenOff(context);
        }
    }

    private void onScreenOff(Context context) {
        WidgetController.getInstance().stopServices(context);
    }

    private void onScreenOn(Context context) {
        WidgetController.getInstance().updateWidgets(context);
    }

    public static IntentFilter getWidgetFilters() {
        IntentFilter filter = new IntentFilter();
        for (String s : registeredActions) {
            filter.addAction(s);
        }
        return filter;
    }

}
