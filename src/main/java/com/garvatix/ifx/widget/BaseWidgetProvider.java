/*
 * Routes app-widget broadcasts to lifecycle hooks for a widget provider subclass. Update ids from
 * the intent are kept only if the system still lists them for this provider. onUpdate then starts
 * LoginService when the user is logged out, or otherwise the service named by the class's Widget
 * annotation, and stops the other one; onDeleted does the same with the deleted ids. Enable and
 * disable send register or unregister actions to WidgetSupportedService, and disable also stops
 * the annotated service if it is running.
 */
package com.garvatix.ifx.widget;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garvatix.Log;
import com.garvatix.ifx.widget.service.LoginService;
import com.garvatix.ifx.widget.service.WidgetSupportedService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The base widget class to work with
 */
public abstract class BaseWidgetProvider extends BroadcastReceiver {

    /**
     * Taken from the runtime class, so each subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        Log.widget(TAG, "onReceive action " + intent.getAction());
        String action = intent.getAction();
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            // May be null when the intent carries no ids; getValidIds then returns an empty array.
            int ids[] = getWidgetIds(intent.getExtras());

            // For example, intent ids {3, 7} against system ids {7, 9} leave {7}, and onUpdate is
            // skipped if nothing remains.
            ids = getValidIds(ids, getAllWidgetId(AppWidgetManager.getInstance(context)));
            if (ids.length > 0) {
                onUpdate(context, ids);
            }
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            int[] ids = getWidgetIds(intent.getExtras());
            // getWidgetIds returns null rather than an empty array, so a null ids value passes
            // this check and reaches onDeleted.
            if (ids != null && ids.length == 0) return;
            onDeleted(context, ids);
        } else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
            onEnabled(context);
        } else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
            onDisabled(context);
        }
    }

    /**
     * Keep only the ids which the system still knows for this provider
     * @param ids the input ids from widget bundle
     * @param allWidgetId the ids found in system for this provider
     * @return array with valid widget ids
     */
    private int[] getValidIds(int ids[], int[] allWidgetId) {
        if (ids == null || ids.length == 0) {
            Log.e(TAG, "Set widget ids to intent, impossible update widget with no id detected");
            return new int[0];
        }

        if (allWidgetId == null || allWidgetId.length == 0) {
            Log.w(TAG, "No widget find for this provider");
            return new int[0];
        }

        // The set drops duplicates, and the result follows HashSet order, not the order of ids.
        Set<Integer> idelements = new HashSet<Integer>();
        for (int sid : allWidgetId) {
            for (int id : ids) {
                if (sid == id) {
                    idelements.add(id);
                }
            }
        }

        ids = new int[idelements.size()];
        int currd = 0;
        for (Integer idd : idelements) {
            ids[currd] = idd;
            currd++;
        }

        Log.d(TAG, "Valid ids to update " + Arrays.toString(ids));
        return ids;
    }

    private int[] getAllWidgetId(AppWidgetManager manager) {
        // Built from the runtime class's package and name, so the lookup targets the concrete
        // subclass registered as the provider.
        ComponentName name = new ComponentName(getClass().getPackage().getName(), getClass().getName());
        return manager.getAppWidgetIds(name);
    }

    private boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (getService().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private int[] getWidgetIds(Bundle extras) {
        if (extras == null)
            return null;

        Set<Integer> elements = new HashSet<Integer>();

        // The single id and the id array are merged into one set, so an id given both ways counts
        // once.
        if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            elements.add(extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID));
        }

        if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
            int[] ids = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            if (ids != null && ids.length > 0)
                for (int s : ids) {
                    elements.add(s);
                }
        }

        // Null, not an empty array, signals that no id was found.
        if (elements.size() == 0) return null;

        Iterator<Integer> iterator = elements.iterator();
        int[] ids;

        ids = new int[elements.size()];
        int currd = 0;
        while (iterator.hasNext()) {
            ids[currd] = iterator.next();
            currd++;
        }

        Log.d(TAG, "Extracted widget ids from intent " + Arrays.toString(ids));
        return ids;
    }

    /**
     * Fires when the first instance of this provider is placed, and asks the support service to
     * register its receivers.
     */
    public void onEnabled(Context context) {
        Log.widget(TAG, "onEnabled");
        registerReceiver(context);
    }

    /**
     * Fire when device no have instances of current widget life cycle
     */
    public void onDisabled(Context context) {
        Log.widget(TAG, "onDisabled");
        unregisterReceiver(context);
        if (isServiceRunning(context)) {
            stopService(context, new ComponentName(context, getService()));
        }
    }

    private void registerReceiver(Context context) {
        startSupportedService(context, "action.receivers.register");

    }

    private void unregisterReceiver(Context context) {
        startSupportedService(context, "action.receivers.unregister");
    }

    /**
     * Starts WidgetSupportedService with the given action and this provider's flattened component
     * name in the customInfo extra; the component is built from package and class name as in
     * getAllWidgetId.
     */
    private void startSupportedService(Context context, String action) {
        ComponentName name = new ComponentName(getClass().getPackage().getName(),
                getClass().getName());
        Intent supportservice = new Intent(context, WidgetSupportedService.class);
        supportservice.setAction(action);
        supportservice.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        supportservice.putExtra("customInfo", name.flattenToString());
        context.startService(supportservice);
    }

    /**
     * Fire when device have instances of current widget life cycle
     */
    public void onUpdate(Context context, int[] widgetIds) {
        Log.widget(TAG, "onUpdate");

        // Guards direct calls with an empty array; a null array would throw here.
        if (widgetIds.length == 0) return;

        startService(context, widgetIds, AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Registration is requested after every update, not only when the first instance is
        // enabled.
        registerReceiver(context);
    }

    /**
     * Fire when widget life cycle end is some instance is end.
     */
    public void onDeleted(Context context, int[] widgetIds) {
        Log.widget(TAG, "onDeleted");
        startService(context, widgetIds, AppWidgetManager.ACTION_APPWIDGET_DELETED);
    }

    public void startService(Context context, int[] widgetIds, String action) {
        Intent intent = new Intent();

        // One of the two services is started and the other stopped: when logged out, LoginService
        // gets the ids and the annotated service is stopped; when logged in, the reverse.
        if (!WidgetController.getInstance().isLoggedIn()) {
            intent.setComponent(getDefault(context));
            intent.setAction(action);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
            context.startService(intent);
            Log.widget(TAG,
                    "Service started " + intent.getComponent().getShortClassName());
            stopService(context, new ComponentName(context, getService()));
        } else {
            intent.setComponent(new ComponentName(context, getService()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(action);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
            context.startService(intent);
            Log.widget(TAG,
                    "Service started " + intent.getComponent().getShortClassName());
            stopService(context, getDefault(context));
        }
    }

    private void stopService(Context context, ComponentName componentName) {
        Intent intent;
        intent = new Intent();
        intent.setComponent(componentName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.stopService(intent);
        Log.widget(TAG, "Service stopped " + componentName);
    }

    /**
     * Subclasses may override this to change the service used while logged out.
     */
    protected ComponentName getDefault(Context context) {
        return new ComponentName(context, LoginService.class);
    }

    /**
     * The annotation is searched up the superclass chain; an empty string means none was found.
     */
    protected String getService() {
        Widget widgetAnn = WidgetController.getWidgetAnnotation(getClass());
        return widgetAnn != null ? widgetAnn.service() : "";
    }
}
