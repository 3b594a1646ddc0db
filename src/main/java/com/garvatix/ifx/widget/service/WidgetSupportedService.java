/*
 * Manages registration of the shared WidgetReceiver on the application context, driven by two
 * intent actions. RECEIVERS_REGISTER registers the receiver. RECEIVERS_UNREGISTER removes it and
 * stops the service once no widget providers remain. A null intent, which a sticky service gets
 * when the system restarts it, triggers a refresh of all widgets instead.
 */
package com.garvatix.ifx.widget.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.garvatix.Log;
import com.garvatix.ifx.widget.WidgetController;
import com.garvatix.ifx.widget.WidgetReceiver;

public class WidgetSupportedService extends Service {
    public static final String RECEIVERS_REGISTER = "action.receivers.register";
    public static final String RECEIVERS_UNREGISTER = "action.receivers.unregister";
    private final String TAG = getClass().getSimpleName();
    private boolean isReceiverRegistered = false;

    @Override
    public void onCreate() {
        Log.widget(TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.widget(TAG, "onStartCommand " + " action " + (intent != null ? intent.getAction() : "null"));
        if (intent == null) {
            onServiceRestart();
        } else {
            if (RECEIVERS_REGISTER.equals(intent.getAction())) {
                registerReceiver();
            } else if (RECEIVERS_UNREGISTER.equals(intent.getAction())) {
                unRegisterReceiver();
            }
        }
        // Sticky, so the system restarts the service after killing it and delivers the null intent
        // handled above.
        return Service.START_STICKY;
    }

    private void onServiceRestart() {
        WidgetController.getInstance().updateWidgets(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        Log.widget(TAG, "onDestroy");
    }

    private void registerReceiver() {
        isReceiverRegistered = true;
        getApplicationContext().registerReceiver(WidgetReceiver.getInstance(), WidgetReceiver.getWidgetFilters());
    }

    private void unRegisterReceiver() {
        // Unregisters only when this instance registered the receiver and the provider list is
        // empty; otherwise the receiver stays and the service keeps running.
        if (isReceiverRegistered && WidgetController.getAppWidgetProviders(getApplicationContext()).size() == 0) {
            getApplicationContext().unregisterReceiver(WidgetReceiver.getInstance());
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
