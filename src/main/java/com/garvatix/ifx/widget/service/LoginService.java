/*
 * Drives the login-state view shown on the news and positions widgets. The default view is
 * inflated from the login layout, and a click on it opens the startup activity. Each update swaps
 * between a loading indicator and the login content based on the controller's connection state.
 * getWidgetsIds gathers the ids of both widget providers so this one service updates them all.
 */
package com.garvatix.ifx.widget.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.garvatix.Log;
import com.garvatix.ifx.R;
import com.garvatix.ifx.WidgetNewsProvider;
import com.garvatix.ifx.WidgetPositionProvider;
import com.garvatix.ifx.activity.FakeStartupActivity;
import com.garvatix.ifx.controller.Controller;

import java.util.Arrays;

public class LoginService extends ThemeAwareService {

    @Override
    RemoteViews getDefaultView(int widgetId) {

        RemoteViews rView = getInflater().inflate(getLayoutId());
        Intent i = new Intent(getApplicationContext(), FakeStartupActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // widgetId is the request code, so each widget keeps its own PendingIntent instead of
        // sharing one that FLAG_UPDATE_CURRENT would overwrite.
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), widgetId, i, PendingIntent.FLAG_UPDATE_CURRENT);
        rView.setOnClickPendingIntent(R.id.widgetLaunchApp, pi);
        return rView;
    }

    @Override
    protected int getLayoutId() {return R.layout.widget_screen_login;}

    @Override
    protected RemoteViews onWidgetViewUpdate(int widgetId, RemoteViews rView) {

        super.onWidgetViewUpdate(widgetId, rView);
        // The indicator shows only while the connection state is -3 and the controller is not in
        // prelogin mode; in every other case the login content shows, and the two are always set
        // opposite each other.
        if (Controller.getInstance().getCurrConnectionState() == -3
            && !Controller.getInstance().isPreloginMode()) {
            rView.setViewVisibility(R.id.indicator,         View.VISIBLE);
            rView.setViewVisibility(R.id.widgetLoginContent, View.GONE);
        } else {
            rView.setViewVisibility(R.id.widgetLoginContent, View.VISIBLE);
            rView.setViewVisibility(R.id.indicator,           View.GONE);
        }
        return rView;
    }

    @Override
    protected int[] getWidgetsIds() {
        int[] newsWidgetsIds = AppWidgetManager.getInstance( this ).getAppWidgetIds(
            new ComponentName(getApplication(), WidgetNewsProvider.class));

        int[] positionsWidgetIds =
            AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(getApplication(),
                                                                                 WidgetPositionProvider.class));
        // News ids come first, then position ids: news [5, 7] and positions [9] give [5, 7, 9].
        int[] result = new int[newsWidgetsIds.length + positionsWidgetIds.length];
        System.arraycopy(newsWidgetsIds, 0, result, 0, newsWidgetsIds.length);
        System.arraycopy(positionsWidgetIds, 0, result, newsWidgetsIds.length, positionsWidgetIds.length);
        Log.d(TAG, "Widget ids to update " + Arrays.toString(result) );
        return result;
    }

    @Override
    public int getServiceMode() {
        return 2;
    }
}
