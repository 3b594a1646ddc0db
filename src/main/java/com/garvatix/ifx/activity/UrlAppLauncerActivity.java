/*
 * Receives deep-link URIs and notification taps, stores what they carry in the application's
 * session settings, then brings the app to the front. onCreate works in a fixed order: it sets the
 * notification flag, parses the URI query for a "trade" parameter, and records the
 * push-notification fields. Only then does it launch. If a recent task's base component matches
 * the package's launch intent, that task is resumed; otherwise the app is started fresh. onResume
 * only logs recent and running tasks before finishing, so this activity never stays on screen.
 */
package com.garvatix.ifx.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.garvatix.ifx.util.SessionSettings;
import com.garvatix.ifx.util.TradingApplication;

import java.util.List;
import java.util.Set;

public class UrlAppLauncerActivity extends Activity {

    public final String TAG = getClass().getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri uri = intent.getData();

        // Set first indirect trade flag after notification clicked
        Bundle extras = getIntent().getExtras();
        // A missing extra reads as false, so ordinary URI launches leave the flag unchanged.
        if (extras != null && extras.getBoolean("notificationReceived", false)) {
            TradingApplication app = (TradingApplication) this.getApplication();
            app.getSessionSettings().setFirstIndirectTradeAfterNotification(true);
        }

        if (uri != null) {
            Set<String> names = uri.getQueryParameterNames();
            // Only URIs with exactly two distinct query names are used, and one of them must be
            // "trade". The other name, not its value, becomes the search value, e.g.
            // ?trade=true&market=EURUSD gives param "trade" and value "market".
            if (names != null && names.size() == 2) {
                if (names.contains("trade")) {
                    String[] params = names.toArray(new String[2]);
                    // Either name may come first in the set, so this check puts "trade" in the
                    // param position.
                    if ("trade".equals(params[0])) {
                        setTradeMarketSearchParam(uri, params[0], params[1]);
                    }
                    else {
                        setTradeMarketSearchParam(uri, params[1], params[0]);
                    }
                }
            }
        }

        // Extra keys are matched exactly as spelled here. Market and order ids default to -1 when
        // absent, and the notification id defaults to 0.
        setPushNotificationParam(intent.getAction(),
                                 intent.getIntExtra("notificaitonMarketId", -1),
                                 intent.getIntExtra("notificaitonOrderId", -1),
                                 intent.getIntExtra("notificaitonId", 0));

        // Runs after the settings are written, so they are in place before the app's screen is
        // started.
        launchFromRecent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RecentTaskInfo> taskList = am.getRecentTasks(10, ActivityManager.RECENT_WITH_EXCLUDED);

        Log.d(TAG, "<!-- Recent\n ");
        for (int i = 0; i < taskList.size(); i++) {
            if (taskList.get(i) != null ){
                Log.d(TAG, "Task base intent:" + taskList.get(i).baseIntent);
                Log.d(TAG, "Task original activity:" + taskList.get(i).origActivity);
            }
        }
        Log.d(TAG, "--->\n");
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(10);
        Log.d(TAG, "<!-- Run\n ");
        for (int i = 0; i < runningTaskInfo.size();i++) {
            if (runningTaskInfo.get(i) != null ){
                Log.d(TAG, "Task all/running - " + runningTaskInfo.get(i).numActivities + ":" + runningTaskInfo.get(i).numRunning);
                Log.d(TAG, "Task base/top activity:" + runningTaskInfo.get(i).baseActivity + "/" + runningTaskInfo.get(i).topActivity);
            }
        }
        Log.d(TAG, "--->\n");

        finish();
    }


    @TargetApi(11)
    public void launchFromRecent() {

        // A null result means no recent task has the launch component, so the app is started
        // fresh.
        ActivityManager.RecentTaskInfo taskForSwitch = lookigForRecentApplicationTask();
        if (taskForSwitch == null) {
            launchApplication();
            Log.d(TAG, "Application started with intent: " +  getAppLaunchIntent());
        } else {
            launchFromHistory(taskForSwitch);
            Log.d(TAG, "Application launch from history with base intent: " + taskForSwitch.baseIntent);
        }
    }

    private void launchFromHistory(ActivityManager.RecentTaskInfo task) {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // A recent task's id is -1 when it is not running. In that case its base intent is started
        // again instead of moving a live task forward.
        if (task.id >= 0) {
            // This is an active task it is it that we wich to move to the front
            activityManager.moveTaskToFront(task.id, ActivityManager.MOVE_TASK_WITH_HOME);
        } else if (task.baseIntent != null) {
            // This task is inactive it needs to be inflated
            Intent intent = task.baseIntent;
            // The flags are added to the task's stored base intent object itself.
            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY |
                    Intent.FLAG_ACTIVITY_TASK_ON_HOME);

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // A missing component is only logged, and this activity still finishes in
                // onResume.
                Log.w("Recent", "Unable to launch recent task", e);
            }
        }
    }

    public void launchApplication() {
        startActivity(getAppLaunchIntent());
    }

    public ActivityManager.RecentTaskInfo lookigForRecentApplicationTask() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Scans up to 30 recent tasks, including excluded ones, and returns the first match in
        // list order.
        List<ActivityManager.RecentTaskInfo> taskList = am.getRecentTasks(30, ActivityManager.RECENT_WITH_EXCLUDED);

        // Pick the recent task whose base component is this application's launch component
        for (int i = 0; i < taskList.size(); i++) {
            ActivityManager.RecentTaskInfo task = taskList.get(i);
            if (task.baseIntent.getComponent().equals(getAppLaunchIntent().getComponent())) {
                return task;
            }

        }

        return null;
    }

    public Intent getAppLaunchIntent() {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(this.getApplicationContext().getPackageName());
        Log.d(TAG, "Launch intent:" + launchIntent);
        return launchIntent;
    }

    private void setTradeMarketSearchParam(Uri uri, String param, String value) {

        // if there is no query data or is set 'command' to 'true' then store params in SessionSettings
        String qData = uri.getQueryParameter(param);
        // The "trade" parameter must be empty or "true" in any case, e.g. trade=false stores
        // nothing.
        if (TextUtils.isEmpty(qData) || "true".equalsIgnoreCase(qData)) {
            SessionSettings settings = ((TradingApplication)UrlAppLauncerActivity.this.getApplication()).getSessionSettings();
            // set Market to intent in case we were passed a market name otherwise set asset type
            if("market".equals(value)) {
                qData = uri.getQueryParameter(value);
                if (!TextUtils.isEmpty(qData)) {
                    settings.setTradeMarketSearchParam(qData);
                }
                else {
                    settings.setTradeMarketSearchParam(value);
                }
            }
            else {
                settings.setTradeMarketSearchParam(value);
            }
        }
    }

    private void setPushNotificationParam(String action, int marketId, int orderId, int id) {
        TradingApplication app = (TradingApplication) this.getApplication();

        // Written on every launch, including -1 defaults and a null action for plain URI launches,
        // so values from an earlier notification are overwritten.
        app.getSessionSettings().setPushNotificationAction(action);
        app.getSessionSettings().setPushNotificationMarketId(marketId);
        app.getSessionSettings().setPushNotificationOrderId(orderId);

        //Cancel notification from task bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The notification is cancelled only on API 21 or later, and only when a market or
            // order id came with the intent. It uses the id extra, which defaults to 0.
            if (marketId > -1 || orderId > -1) {
                NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(id);
            }
        }
    }
}
