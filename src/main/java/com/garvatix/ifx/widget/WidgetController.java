/*
 * Serves the widget providers and their services through app-wide helpers. Providers are found by
 * filtering the installed providers to this app's package, and each provider class is mapped to
 * its supporting service through the Widget annotation, searched up the superclass chain. These
 * lookups drive update broadcasts to placed widgets, stopping every supporting service, finding
 * the provider for a service and collecting active widget ids. getFontSize separately picks a text
 * size that fits a width.
 */
package com.garvatix.ifx.widget;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;

import com.garvatix.Log;
import com.garvatix.ifx.controller.Controller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The widget provider and service manager.
 */
public class WidgetController {
    /**
     * Created on the first getInstance call; the null check there is not synchronized.
     */
    private static WidgetController instance;

    private WidgetController() {
    }

    public static WidgetController getInstance() {
        if (instance == null) {
            instance = new WidgetController();
        }
        return instance;
    }

    /**
     * Login state is read from the app Controller on each call.
     */
    boolean isLoggedIn() {
        return Controller.getInstance().isUserLoggedIn();
    }

    public void updateWidgets(Context context) {

        // getAppWidgetProviders already limits this to this app's providers.
        List<AppWidgetProviderInfo> info = getAppWidgetProviders(context);
        for (AppWidgetProviderInfo appWidgetProvider : info) {
            int ids[] = AppWidgetManager
                    .getInstance(context).getAppWidgetIds(
                            appWidgetProvider.provider);
            // Providers with no placed instances get no broadcast.
            if (ids != null && ids.length > 0) {
                Intent intent = new Intent();
                intent.setComponent(appWidgetProvider.provider);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                // All of the provider's ids go in one update broadcast addressed to that
                // provider's component.
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(intent);

                Log.d(TAG, "Widget updated for ids " + Arrays.toString(ids));
            }
        }
    }

    public boolean isApplicationBackground(Context context) {
        // getRunningTasks(1) asks for just the most recent task.
        List<ActivityManager.RunningTaskInfo> taskList = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningTasks(1);
        // Only the front task is checked: an empty list gives false, and the app counts as
        // background when that task's top activity belongs to another package.
        return !taskList.isEmpty()
                && !taskList.get(0).topActivity.getPackageName().equals(
                context.getPackageName());
    }

    public void stopServices(Context context) {
        Log.widget(TAG, "Stop all widget services");
        List<String> serviceNames = getAppWidgetServices(context);
        // Only services named by a non-empty Widget annotation are stopped; unannotated providers
        // are left out when the list is built.
        for (String stopServiceName : serviceNames) {
            Intent serviceIntent = new Intent();
            serviceIntent.setClassName(context, stopServiceName);
            context.stopService(serviceIntent);
        }
    }

    public static List<AppWidgetProviderInfo> getAppWidgetProviders(Context context) {
        List<AppWidgetProviderInfo> result = new ArrayList<AppWidgetProviderInfo>();
        AppWidgetManager widgetmanager = AppWidgetManager.getInstance(context);
        List<AppWidgetProviderInfo> info = widgetmanager
                .getInstalledProviders();
        for (AppWidgetProviderInfo provider : info) {
            // Keeps only providers declared in this app's package.
            if (context.getPackageName().equals(provider.provider.getPackageName())) {
                result.add(provider);
            }
        }
        return result;
    }

    public static List<String> getAppWidgetServices(Context context) {
        List<String> nameService = new ArrayList<String>();
        List<AppWidgetProviderInfo> info = getAppWidgetProviders(context);
        for (AppWidgetProviderInfo provider : info) {
            if (!provider.provider.getPackageName().equals(
                    context.getPackageName())) {
                continue;
            }
            try {
                // Loads the provider class by name; a class that can't be loaded is logged and
                // skipped.
                Class<?> clazz = Class.forName(provider.provider.getClassName());
                Widget serviceAnnotation = getWidgetAnnotation(clazz);
                if (serviceAnnotation != null
                        && !TextUtils.isEmpty(serviceAnnotation.service())) {
                    nameService.add(serviceAnnotation.service());
                } else {
                    // A provider with no annotation or an empty service name is logged and left
                    // out of the list.
                    Log.widget(TAG, "Provider with name " + provider.provider.getClassName()
                            + " using without @Widget annotation");
                }
            } catch (ClassNotFoundException e) {
                Log.widget(TAG, "Provider with name " + provider.provider.getClassName() + " not found");
            }
        }
        return nameService;
    }

    public static AppWidgetProviderInfo findAppWidgetProviderInfoForService(Context context, Class<?> serviceClass) {

        List<AppWidgetProviderInfo> info = getAppWidgetProviders(context);
        AppWidgetProviderInfo providerInfo = null;
        for (AppWidgetProviderInfo provider : info) {
            try {
                Class<?> clazz = Class.forName(provider.provider.getClassName());
                Widget serviceAnnotation = getWidgetAnnotation(clazz);
                // The first provider whose annotation names serviceClass wins; every provider
                // checked before it that doesn't match is logged as unannotated, even if it has an
                // annotation.
                if (serviceAnnotation != null && serviceClass.getName().equals(serviceAnnotation.service())) {
                    providerInfo = provider;
                    break;
                } else {
                    Log.widget(TAG, "Provider with name " + provider.provider.getClassName()
                            + " using witout @Widget annotation");
                }
            } catch (ClassNotFoundException e) {
                Log.widget(TAG, "Provider with name " + provider.provider.getClassName() + " not found");
            }
        }

        // Null when no provider names the service.
        return providerInfo;
    }

    static Widget getWidgetAnnotation(Class<?> clazz) {
        if (clazz != null) {
            // Only the class itself is checked for Widget, so superclasses are walked until
            // getSuperclass returns null past Object.
            if (clazz.isAnnotationPresent(Widget.class)) {
                return clazz.getAnnotation(Widget.class);
            } else {
                return getWidgetAnnotation(clazz.getSuperclass());
            }
        }
        return null;
    }

    private final static float TEXT_SIZE_MAX = 11;

    /**
     * Starts at size 11 and decreases by 1 until the text fits or size 1 is reached. The measured bounds width,
     * converted as dip, must be strictly below width minus about 2dp. For example, at density 2
     * the 2dp padding becomes 4 - 0.5 = 3.5, cast to 3, so width 100 gives a limit of 97.
     */
    public static float getFontSize(Context context, String text, int width) {
        int padding = 2;
        boolean textfits = true;
        float fontsize = TEXT_SIZE_MAX;
        Paint textpaint = new Paint();
        Rect textbounds = new Rect();
        int textheightfinal = 0;
        int criticalvalue = width;
        criticalvalue -= (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, padding,
                context.getResources().getDisplayMetrics()) - 0.5f);
        // A null text throws NullPointerException at text.length().
        while (textfits && fontsize > 1) {
            textpaint.setTextSize(fontsize);
            // getTextBounds overwrites the same Rect on each pass.
            textpaint.getTextBounds(text, 0, text.length(), textbounds);
            // textheightfinal holds the measured bounds width scaled as dip and rounded by adding
            // 0.5 before truncation.
            textheightfinal = (int) (TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, textbounds.width(),
                    context.getResources().getDisplayMetrics()) + 0.5f);
            if (textheightfinal < criticalvalue) {
                textfits = false;
            } else {
                fontsize -= 1;
            }
        }
        return fontsize;
    }

    public static Set<Integer> getActiveWidgetIds(Context context) {
        Set<Integer> ids = new HashSet<Integer>();
        for (AppWidgetProviderInfo appWidgetProvider : getAppWidgetProviders(context)) {
            // Ids from all of this app's providers are merged into one set.
            for (int appWidgetId : AppWidgetManager.getInstance(context).getAppWidgetIds(appWidgetProvider.provider)) {
                ids.add(appWidgetId);
            }
        }

        return ids;
    }

    /**
     * Static so the static lookup methods can log with it.
     */
    protected final static String TAG = "WidgetController";
}
