/*
 * Receives Firebase data messages and turns them into either an in-app broadcast or a tray
 * notification. Messages that Localytics claims are dropped, and so are null or empty data maps.
 * For the rest, the JSON text under the aps key is parsed into MessageDTO, and its category picks
 * order-executed, limit-executed or price-alert mode. showNotification then branches on session
 * state: an authenticated foreground app gets a local broadcast for the two execution modes only,
 * and any other state builds a notification on the main thread. A static counter gives each tray
 * notification its id and its PendingIntent request codes.
 */
package com.garvatix.ifx.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;

import com.garvatix.Log;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.UrlAppLauncerActivity;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.TradingApplication;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.localytics.android.Localytics;

import java.util.Map;

public class CIFirebaseMessagingService extends FirebaseMessagingService
{
    // creates counter of notifications
    private static int notificationId = 0;

    /**
     * Gson from the controller's factory, used only to parse the aps value.
     */
    private final Gson parser;

    public CIFirebaseMessagingService()
    {
        super();
        parser = CommonController.createGson();
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage)
    {

        Map<String, String> data = remoteMessage.getData();

        // Localytics gets the first look at the data; when it reports the message as its own,
        // nothing else is done with it.
        final boolean isPushFromLocalytics = Localytics.handleFirebaseMessage(data);

        if (isPushFromLocalytics || data == null || data.isEmpty())
        {
            return;
        }

        Log.controller("GCM_RECEIVED", String.format(
                "New GCM message received: %s",
                data.toString()));

        MessageDTO message = null;

        try
        {
            // Gson returns null for a null or empty aps value, and a malformed value throws; both
            // leave message null, which sends the raw aps text down the price-alert path.
            message = parser.fromJson(data.get("aps"), MessageDTO.class);
        }
        catch (Exception ex)
        {
            // parsing error. Nothing to do
        }

        // Category OE maps to order executed and OSL to limit executed; any other category, or no
        // parsed message, counts as a price alert. Example: aps
        // {"alert":"Filled","category":"OSL"} with mId 12 and oId 345 yields
        // showNotification("Filled", "12", "345", 3).
        if (message != null
                && "OE".equals(message.category))
        {
            showNotification(message.alert, data.get("mId"), data.get("oId"),
                    ORDER_EXECUTED_MODE);
        }
        else if (message != null
                && "OSL".equals(message.category))
        {
            showNotification(message.alert, data.get("mId"), data.get("oId"),
                    LIMIT_EXECUTED_MODE);
        }
        else
        {
            // When parsing failed, the raw aps string itself becomes the notification text.
            showNotification(message == null ? data.get("aps") : message.alert, data.get("mId"), data.get("oId"),
                    PRICE_ALERT_MODE);
        }
    }

    /**
     * Mode codes passed to showNotification and switched on in initActions; the foreground
     * broadcast path only handles 2 and 3.
     */
    private static final int ORDER_EXECUTED_MODE = 2;

    private static final int PRICE_ALERT_MODE = 1;

    private static final int LIMIT_EXECUTED_MODE = 3;

    /**
     * In a logged-in foreground session no tray entry is made. Execution modes send a local
     * PUSH_NOTIFICATION_RECEIVED broadcast carrying the order id, action name and text, and price
     * alerts produce nothing. Otherwise the notification is built and posted from a Runnable
     * queued on the main looper, so this method returns before the notification appears.
     */
    protected void showNotification(@NonNull final String mssg, final String marketIdAsString, final String orderIdAsString, final int mode)
    {
        // while the user is logged in and the app is in the foreground no tray notification is shown
        if (Controller.getInstance().isAuthenticated() && !Controller.getInstance().isApplicationOnPause())
        {
            if (mode == ORDER_EXECUTED_MODE || mode == LIMIT_EXECUTED_MODE)
            {
                // to update order list data only, nothing to post more
                Intent intent = new Intent("PUSH_NOTIFICATION_RECEIVED");
                // A missing or non-numeric oId becomes -1 here, as in the tray path below. The
                // receiver must use these key names exactly as spelled.
                int orderId;
                try
                {
                    orderId = Integer.parseInt(orderIdAsString);
                } catch (final NumberFormatException ex)
                {
                    orderId = -1;
                }
                intent.putExtra("notificaitonOrderId", orderId);
                // Order executions point the receiver at the position view, limit executions at
                // the trade history.
                if (ORDER_EXECUTED_MODE == mode)
                {
                    intent.putExtra("actionName", "actionShowPosition");
                }
                else if (LIMIT_EXECUTED_MODE == mode)
                {
                    intent.putExtra("actionName", "actionTradeHistory");
                }
                intent.putExtra("notificaitonMessage", mssg);
                // A local broadcast is delivered only to receivers registered inside this app's
                // process.
                LocalBroadcastManager result = LocalBroadcastManager.getInstance(this);
                result.sendBroadcast(intent);
            }
        }
        else
        {
            new Handler(Looper.getMainLooper()).post(new Runnable() // run on the main thread
            {
                @Override
                public void run()
                {
                    // WhiteLabel attributes are read through the application's theme; the array is
                    // recycled only after both the brand name and the pre-Lollipop icon have been
                    // read from it.
                    TypedArray a = Controller.getInstance().getApplication().obtainStyledAttributes(R.styleable.WhiteLabel);

                    // brand name of the white label
                    String brandName = a.getString(R.styleable.WhiteLabel_brandName);

                    final String message = mssg;
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                    // From Android O a notification must belong to a channel; creating a channel
                    // whose id already exists keeps it and at most updates its name, so this runs
                    // on every message.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        NotificationChannel channel = new NotificationChannel("com.evveto.whitelabel.forex", brandName,
                                NotificationManager.IMPORTANCE_HIGH);
                        mNotificationManager.createNotificationChannel(channel);
                    }

                    // The expanded style shows the full message text under the brand name.
                    NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle()
                            .setBigContentTitle(brandName)
                            .bigText(message);

                    Intent resultIntent = new Intent(getBaseContext(), UrlAppLauncerActivity.class);
                    // The flag is set only for a non-empty message; TextUtils.isEmpty also returns
                    // true for null.
                    if (mssg != null && !TextUtils.isEmpty(mssg))
                    {
                        resultIntent.putExtra("notificationReceived", true);
                    }

                    int icon;
                    // The builder uses the same channel id that was created above; versions before
                    // O ignore it.
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(Controller.getInstance().getApplication().getBaseContext(),
                            "com.evveto.whitelabel.forex");

                    // Lollipop and later use a fixed icon tinted with the theme's
                    // notificationBackgroundColor, which resolves to a raw colour value in
                    // typedValue.data.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                    {
                        icon = R.drawable.ic_alert_notification_icon;
                        TypedValue typedValue = new TypedValue();
                        Resources.Theme theme = Controller.getInstance().getApplication().getTheme();
                        theme.resolveAttribute(R.attr.notificationBackgroundColor,
                                typedValue, true);
                        mBuilder.setColor(typedValue.data);
                    }
                    else
                    {
                        // below Lollipop the white label icon is used
                        int branchIoIconId = a.getResourceId(R.styleable.WhiteLabel_wl_notification_icon, -1);
                        // getResourceId returns the -1 default when the brand defines no icon,
                        // which selects the fallback drawable.
                        if (branchIoIconId < 0)
                        {
                            // fall back to the default icon
                            branchIoIconId = R.drawable.ifx_debug_icon;
                        }
                        icon = branchIoIconId;
                    }
                    a.recycle();

                    // Auto-cancel removes the notification once it is tapped; the LED blinks blue,
                    // on for 1000 ms and off for 3000 ms.
                    mBuilder.setSmallIcon(icon).setContentTitle(brandName).setContentText(message).setStyle(bigStyle).setLights(Color.BLUE, 1000, 3000).setAutoCancel(true);

                    ((TradingApplication) CIFirebaseMessagingService.this.getApplication()).getSessionSettings().resetFirstTradeAfterNotificationFlags();

                    int marketId;

                    // Integer.parseInt throws NumberFormatException for null as well, so a missing
                    // mId and a non-numeric one both become -1.
                    try
                    {
                        marketId = Integer.parseInt(marketIdAsString);
                    } catch (final NumberFormatException ex)
                    {
                        marketId = -1;
                    }

                    int orderId;
                    try
                    {
                        orderId = Integer.parseInt(orderIdAsString);
                    } catch (final NumberFormatException ex)
                    {
                        orderId = -1;
                    }

                    // Post-increment gives this notification the current value and advances the
                    // shared counter, so notifications from one process get distinct ids and don't
                    // replace each other; the counter restarts at 0 in a new process.
                    final int currentNotificationCounter = CIFirebaseMessagingService.notificationId++;

                    // initActions has to run before build, so the content intent and action
                    // buttons become part of the built notification.
                    initActions(mode, mBuilder, resultIntent, marketId, orderId, currentNotificationCounter);

                    Notification notification = mBuilder.build();

                    // Sound and vibration use the system defaults, added after build by OR-ing
                    // flags into defaults.
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    notification.defaults |= Notification.DEFAULT_VIBRATE;

                    // Send a notification using the mNotificationBuilder
                    mNotificationManager.notify(currentNotificationCounter, notification);
                }

                // Each mode uses one id to decide whether a deep link is possible: order execution
                // needs oId ≥ 0, while limit execution and price alerts need mId ≥ 0. If the id is
                // valid, the tap intent gets an action, the ids and a per-notification request
                // code, and on Lollipop and later two action buttons are added. If not, a tap just
                // opens the launcher activity with request code 0.
                private void initActions(int mode, NotificationCompat.Builder mBuilder, Intent resultIntent, int marketId, int orderId, int currentNotificationCounter)
                {
                    switch (mode)
                    {
                        // PRICE_ALERT_MODE = 1; // ORDER_EXECUTED_MODE = 2; // LIMIT_EXECUTED_MODE = 3;

                    case ORDER_EXECUTED_MODE: // the intent that will start your app
                    {
                        PendingIntent pendingIntent;
                        // Example: oId 345, mId 12 and counter 7 give a tap intent with action
                        // actionShowPosition, both ids and request code 7, plus buttons for
                        // actionShowPosition and actionShowChart.
                        if (orderId > -1)
                        {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                            {
                                Bundle showPositionBundle = new Bundle();

                                showPositionBundle.putInt("notificaitonOrderId", orderId);
                                showPositionBundle.putInt("notificaitonMarketId", marketId);
                                showPositionBundle.putInt("notificaitonId", currentNotificationCounter);
                                mBuilder.addAction(createNotificationAction("actionShowPosition", showPositionBundle, R.string.push_notification_action_show_position));

                                Bundle showChartBundle = new Bundle();
                                showChartBundle.putInt("notificaitonMarketId", marketId);
                                showChartBundle.putInt("notificaitonId", currentNotificationCounter);
                                mBuilder.addAction(createNotificationAction("actionShowChart", showChartBundle, R.string.push_notification_action_show_chart));
                            }

                            resultIntent.setAction("actionShowPosition");
                            resultIntent.putExtra("notificaitonMarketId", marketId);
                            resultIntent.putExtra("notificaitonOrderId", orderId);
                            // The notification counter is the request code, so each notification
                            // keeps its own extras.
                            pendingIntent = PendingIntent.getActivity(getBaseContext(), currentNotificationCounter, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        }
                        else
                        {
                            // Request code 0 is shared by every fallback tap, so with
                            // FLAG_UPDATE_CURRENT the latest one overwrites the extras of that
                            // shared PendingIntent.
                            pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        }
                        mBuilder.setContentIntent(pendingIntent);
                        break;
                    }

                    case LIMIT_EXECUTED_MODE: // the intent that will start your app
                    {
                        PendingIntent pendingIntent;
                        // Limit executions test the market id, not the order id, and still pass
                        // oId along even when it is -1.
                        if (marketId > -1)
                        {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                            {
                                Bundle showTradeHistoryBundle = new Bundle();

                                showTradeHistoryBundle.putInt("notificaitonOrderId", orderId);
                                showTradeHistoryBundle.putInt("notificaitonMarketId", marketId);
                                showTradeHistoryBundle.putInt("notificaitonId", currentNotificationCounter);
                                mBuilder.addAction(createNotificationAction("actionTradeHistory", showTradeHistoryBundle,
                                        R.string.push_notification_trade_history));

                                Bundle showChartBundle = new Bundle();
                                showChartBundle.putInt("notificaitonMarketId", marketId);
                                showChartBundle.putInt("notificaitonId", currentNotificationCounter);
                                mBuilder.addAction(createNotificationAction("actionShowChart", showChartBundle, R.string.push_notification_action_show_chart));

                            }
                            resultIntent.setAction("actionTradeHistory");
                            resultIntent.putExtra("notificaitonMarketId", marketId);
                            resultIntent.putExtra("notificaitonOrderId", orderId);
                            pendingIntent = PendingIntent.getActivity(getBaseContext(), currentNotificationCounter, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        }
                        else
                        {
                            pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        }
                        mBuilder.setContentIntent(pendingIntent);
                        break;
                    }

                    case PRICE_ALERT_MODE: // the intent that will start your app
                    {
                        PendingIntent pendingIntent;
                        // Price alerts carry only the market id; both buttons share one bundle,
                        // but their request codes still differ because each adds its own string
                        // resource.
                        if (marketId > -1)
                        {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                            {
                                Bundle viewMarketBundle = new Bundle();
                                viewMarketBundle.putInt("notificaitonMarketId", marketId);
                                viewMarketBundle.putInt("notificaitonId", currentNotificationCounter);

                                mBuilder.addAction(createNotificationAction("actionViewMarket", viewMarketBundle, R.string.push_notification_action_view_market));
                                mBuilder.addAction(createNotificationAction("actionTrade", viewMarketBundle, R.string.do_trade));
                            }
                            resultIntent.setAction("actionViewMarket");
                            resultIntent.putExtra("notificaitonMarketId", marketId);
                            // Only this mode also puts the notification id on the tap intent.
                            resultIntent.putExtra("notificaitonId", currentNotificationCounter);
                            pendingIntent = PendingIntent.getActivity(getBaseContext(), currentNotificationCounter, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        }
                        else
                        {
                            pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        }
                        mBuilder.setContentIntent(pendingIntent);
                        break;
                    }

                    // An unknown mode leaves the builder without a content intent, so tapping the
                    // notification opens nothing.
                    default:
                        break;
                    }
                }
            });
        }

    }

    /**
     * Gson target for the aps JSON; only alert and category are read.
     */
    private class MessageDTO
    {
        public int id;

        public String alert;

        public String category;

        public String sound;
    }

    /**
     * Builds a button that opens the launcher activity with the given action and extras. The
     * extras should hold notificaitonId, since Bundle.getInt returns 0 when the key is absent.
     * Example: string resource R and notification id 7 give request code R + 7.
     */
    protected NotificationCompat.Action createNotificationAction(String action, Bundle extras, int stringResource)
    {
        Intent intent = new Intent(getBaseContext(), UrlAppLauncerActivity.class);
        intent.setAction(action);
        intent.putExtras(extras);

        // The string resource plus the notification id is the request code, so each notification
        // keeps its own button PendingIntents. Icon 0 means the action shows no icon.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.getBaseContext(), stringResource + extras.getInt("notificaitonId"), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The button label is the resolved string; the icon argument 0 below means no icon is
        // drawn.
        String actionName = getResources().getString(stringResource);
        NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(0,
                actionName, pendingIntent);
        return actionBuilder.build();
    }
}
