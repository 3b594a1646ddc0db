/*
 * Gives the widget host a RemoteViewsFactory for one widget and forwards bind and unbind events to
 * it. onGetViewFactory asks the subclass for a factory for the first widget id in the intent and
 * stores it in a static map shared by all instances. onBind and onUnbind look up that map by the
 * same first id, so a factory receives bind or unBind only after onGetViewFactory has registered
 * it.
 */
package com.garvatix.ifx.widget.service;

import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViewsService;

import com.garvatix.Log;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseProxyService extends RemoteViewsService {

    private final String TAG = getClass().getSimpleName();

    /**
     * Keyed by widget id; a later factory for the same id replaces the earlier one.
     */
    private static final Map<Integer, VirtualFactory> factories = new HashMap<>();

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {

        Log.d(TAG, "Intent - " + intent.getAction() + " " + intent);
        int[] mAppWidgetIds = ThemeAwareService.getWidgetIds(intent.getExtras());
        if (mAppWidgetIds != null && mAppWidgetIds.length != 0) {

            if (mAppWidgetIds.length > 1) {
                Log.e(TAG, "More then one widget try to create adapter");
            }

            // Only the first id is served; extra ids are logged and ignored.
            final int appWidgetId = mAppWidgetIds[0];
            VirtualFactory factory = getFactory(appWidgetId);
            factories.put(appWidgetId, factory);
            return factory;
        } else {
            Log.e(TAG, "Can't create adapter without widget id");
        }

        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {

        int[] appWidgetIds = ThemeAwareService.getWidgetIds(intent.getExtras());
        if (appWidgetIds.length > 0) {
            Log.d(TAG, "onBind to proxy for widget id " + appWidgetIds[0]);
        }

        if (appWidgetIds.length > 0 && factories.containsKey(appWidgetIds[0])) {
            factories.get(appWidgetIds[0]).bind();
        }

        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        int[] appWidgetIds = ThemeAwareService.getWidgetIds(intent.getExtras());
        if (appWidgetIds.length > 0) {
            Log.d(TAG, "onUnbind from proxy for widget id " + appWidgetIds[0]);
        }

        if (appWidgetIds.length > 0 && factories.containsKey(appWidgetIds[0])) {
            factories.get(appWidgetIds[0]).unBind();
        }

        return super.onUnbind(intent);
    }

    protected abstract VirtualFactory getFactory(int widgetId);
}
