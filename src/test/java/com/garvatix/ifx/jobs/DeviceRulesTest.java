package com.garvatix.ifx.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.widget.PopupMenu;

import androidx.test.platform.app.InstrumentationRegistry;

import com.garvatix.ciapi.jsonclient.DefaultJsonClient;
import com.garvatix.ciapi.jsonclient.JsonApi;
import com.garvatix.ifx.AppDriver;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ChartActivity;
import com.garvatix.ifx.activity.CityIndexActivity;
import com.garvatix.ifx.activity.DealTicketActivity;
import com.garvatix.ifx.activity.DealsListsActivity;
import com.garvatix.ifx.activity.TradeHistoryActivity;
import com.garvatix.ifx.activity.UrlAppLauncerActivity;
import com.garvatix.ifx.controller.ConnectionManager;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.gcm.CIFirebaseMessagingService;
import com.garvatix.ifx.gcm.GCM;
import com.garvatix.ifx.gcm.RegisterDeviceRequestDTO;
import com.garvatix.ifx.gcm.UnRegisterDeviceRequestDTO;
import com.garvatix.ifx.util.CrashReportSender;
import com.garvatix.ifx.util.SessionSettings;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.ifx.widget.service.SinglePositionService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Collections;

/**
 * Rules the device jobs rest on: push message kinds, link and notification parameters,
 * the device registration record, single-position widget records, debug menu items and the
 * crash report's password masking.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {

    /** The push and link fields of SessionSettings are static: leave none behind for the next test's screens. */
    @After
    public void forgetPushAndLink() {
        // The cast holds only while the test application is a TradingApplication.
        SessionSettings session = ((TradingApplication) RuntimeEnvironment.getApplication()).getSessionSettings();
        session.resetPushNotificationInfo();
        // An empty search parameter means no pending link; the link test resets to it and compares
        // rejected links against it.
        session.setTradeMarketSearchParam("");
    }

    /** Behind the screen each push kind becomes a notification; its buttons and tap carry the action and ids. */
    @Test
    public void pushKindsBecomeNotificationsBehindTheScreen() throws Exception {
        AppDriver.useStandIns();
        // Pausing the freshly set-up login screen puts the app behind the screen, so each push
        // should end as a notification rather than a dialog.
        Robolectric.buildActivity(CityIndexActivity.class).setup().pause();
        CIFirebaseMessagingService service = Robolectric.buildService(CIFirebaseMessagingService.class).create().get();
        service.onMessageReceived(DeviceJobsTest.push("OE", "Order executed", 71001, 1000042));
        service.onMessageReceived(DeviceJobsTest.push("OSL", "Limit executed", 71002, 1000043));
        // Aps text that is not JSON still yields a notification, while the empty data map below
        // yields none: two valid pushes plus this one give the three counted after the looper
        // runs.
        service.onMessageReceived(new RemoteMessage.Builder("s").setData(Collections.singletonMap("aps", "not json")).build());
        service.onMessageReceived(new RemoteMessage.Builder("s").setData(Collections.<String, String>emptyMap()).build());
        // Notifications are posted through the main looper, so idle it before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, DeviceJobsTest.notifications().size());

        Notification order = notification("Order executed");
        assertEquals("Show position", order.actions[0].title.toString());
        assertEquals("Show chart", order.actions[1].title.toString());
        // getSavedIntent recovers the Intent wrapped in the PendingIntent, which exposes the
        // action and extras a tap would deliver.
        Intent tap = shadowOf(order.contentIntent).getSavedIntent();
        assertEquals("actionShowPosition", tap.getAction());
        // A default of -1 makes a missing extra fail the check instead of passing as zero.
        assertEquals(1000042, tap.getIntExtra("notificaitonOrderId", -1));
        assertEquals(71001, tap.getIntExtra("notificaitonMarketId", -1));
        assertTrue(tap.getBooleanExtra("notificationReceived", false));
        // The first button's intent carries the same order id as the tap.
        assertEquals(1000042, shadowOf(order.actions[0].actionIntent).getSavedIntent().getIntExtra("notificaitonOrderId", -1));

        Notification limit = notification("Limit executed");
        assertEquals("Trade history", limit.actions[0].title.toString());
        assertEquals("actionTradeHistory", shadowOf(limit.contentIntent).getSavedIntent().getAction());

        // unreadable aps: a price alert showing the raw text, without market, opening the app only
        Notification raw = notification("not json");
        // No actions array means no buttons, and a null tap action means the tap only opens the
        // app.
        assertNull(raw.actions);
        assertNull(shadowOf(raw.contentIntent).getSavedIntent().getAction());

        // a second push for the same market leaves the first one's tap on its own order
        service.onMessageReceived(DeviceJobsTest.push("OE", "Order executed again", 71001, 1000044));
        shadowOf(Looper.getMainLooper()).idle();
        // Order 1000044 arrives for the same market 71001; the first notification's intent must
        // still read 1000042, so the second push's extras did not overwrite it.
        assertEquals(1000042, shadowOf(order.contentIntent).getSavedIntent().getIntExtra("notificaitonOrderId", -1));
        assertEquals(1000044, shadowOf(notification("Order executed again").contentIntent).getSavedIntent().getIntExtra("notificaitonOrderId", -1));
    }

    /** A link's query (exactly two names, one "trade") and a notification's extras are kept for the signed-in screens. */
    @Test
    public void linkQueryAndNotificationExtrasAreKept() {
        SessionSettings session = ((TradingApplication) RuntimeEnvironment.getApplication()).getSessionSettings();
        // Each row holds a query and the stored market text expected from it. For example,
        // "UK%20100" is decoded to "UK 100", and an empty market value ("?trade&market=") or a
        // bare name ("?trade&Shares") stores that name itself.
        String[][] links = {
                {"?trade&market=EUR/USD", "EUR/USD"},
                {"?market=UK%20100&trade", "UK 100"},
                {"?trade=TRUE&market=Gold", "Gold"},
                {"?trade&market=", "market"},
                {"?trade&Shares", "Shares"},
                {"?trade=no&market=Gold", ""},
                {"?trade&market=Gold&x=1", ""},
                {"?market=Gold", ""}};
        for (String[] link : links) {
            // Resetting before each row keeps a rejected link from passing on the previous row's
            // stored value.
            session.setTradeMarketSearchParam("");
            Robolectric.buildActivity(UrlAppLauncerActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("forexcom://open" + link[0]))).setup();
            // The query is the assertion message, so a failure names its row.
            assertEquals(link[0], link[1], session.getTradeMarketSearchParam());
        }

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting id 7 first lets the check at the end see the launcher cancel the notification
        // named by the notificaitonId extra.
        notifications.notify(7, new Notification());
        Robolectric.buildActivity(UrlAppLauncerActivity.class, new Intent("actionShowPosition")
                .putExtra("notificaitonMarketId", 71001).putExtra("notificaitonOrderId", 1000042)
                .putExtra("notificaitonId", 7).putExtra("notificationReceived", true)).setup();
        assertEquals("actionShowPosition", session.getPushNotificationAction());
        assertEquals(71001, session.getPushNotificationMarketId());
        assertEquals(1000042, session.getPushNotificationOrderId());
        // The notificationReceived extra is what this flag is expected to follow.
        assertTrue(session.isFirstIndirectTradeAfterNotification());
        assertNull(shadowOf(notifications).getNotification(7));
    }

    /** Signed in and in front: a limit push prompts for the trade history, a price alert shows nothing; stored actions open their screens; the device is registered at the connection's register URL. */
    @Test
    public void signedInPushActionsAndRegistration() throws Exception {
        // The signed-in screen is in front, so pushes arrive as in-app prompts rather than
        // notifications.
        Activity screen = AppDriver.signInDemo();
        CIFirebaseMessagingService service = Robolectric.buildService(CIFirebaseMessagingService.class).create().get();
        service.onMessageReceived(DeviceJobsTest.push("OSL", "Limit executed-Sell 5000 GBP/USD", 71002, 1000050));
        android.app.Dialog prompt = DeviceJobsTest.waitForDialog(screen);
        assertEquals("Trade history", DeviceJobsTest.text(prompt, R.id.dialogButtonOk));
        prompt.findViewById(R.id.dialogButtonOk).performClick();
        // Clicking the prompt's OK button must start the trade history screen; 5000 is the limit
        // passed to the helper.
        DeviceJobsTest.started(screen, TradeHistoryActivity.class, 5000);
        // Counting dialogs before the price alert lets the test show that the alert added no
        // dialog, and with zero notifications that it showed nothing at all.
        int dialogs = ShadowDialog.getShownDialogs().size();
        service.onMessageReceived(DeviceJobsTest.push("PA", "Gold is above 2000", 71005, -1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(0, DeviceJobsTest.notifications().size());

        SessionSettings session = ((TradingApplication) screen.getApplication()).getSessionSettings();
        // Markets 71001 and 71002 are loaded so that stored actions naming them can open their
        // screens.
        DeviceJobsTest.loadMarkets(screen, 71001, 71002);
        // Rows are action, market id, order id and expected screen; -1 means no id, so
        // "actionShowPosition" opens the deals list even without a market.
        Object[][] actions = {
                {"actionShowPosition", -1, 1000050, DealsListsActivity.class},
                {"actionTradeHistory", 71002, 1000050, TradeHistoryActivity.class},
                {"actionShowChart", 71001, -1, ChartActivity.class},
                {"actionTrade", 71001, -1, DealTicketActivity.class}};
        for (Object[] action : actions) {
            session.setPushNotificationAction((String) action[0]);
            session.setPushNotificationMarketId((Integer) action[1]);
            session.setPushNotificationOrderId((Integer) action[2]);
            // Pausing and then resuming runs the screen's resume path, which is where each stored
            // action is expected to be picked up.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
            Intent opened = DeviceJobsTest.started(screen, (Class<?>) action[3], 10000);
            // The action is cleared once used, so it cannot open its screen again on the next
            // resume.
            assertEquals("", session.getPushNotificationAction());
            if (action[3] == ChartActivity.class) {
                // Only the chart row checks that the stored market id reaches the opened screen.
                assertEquals(71001, opened.getIntExtra("MarketNumber", -1));
            }
        }

        JsonApi gcm = new JsonApi(Controller.getInstance().getConnection().getGCMRegisterUrl(), new DefaultJsonClient(false, true));
        RegisterDeviceRequestDTO register = new RegisterDeviceRequestDTO();
        register.setSessionKey(Controller.getInstance().getSessionId());
        register.setUserName("demo");
        register.setRegistrationKey("device-token-1");
        register.setBrandKey("forexcom");
        assertTrue(GCM.registerDevice(register, gcm).isSuccess());
        // Registering maps the token to the session's user name on the server, and unregistering
        // removes the key.
        assertEquals("demo", AppDriver.servers().getTrading().getDevices().get("device-token-1"));
        UnRegisterDeviceRequestDTO unregister = new UnRegisterDeviceRequestDTO();
        unregister.setRegistrationKey("device-token-1");
        assertTrue(GCM.unRegisterDevice(unregister, gcm).isSuccess());
        assertFalse(AppDriver.servers().getTrading().getDevices().containsKey("device-token-1"));
    }

    /** A stored registration is still valid only for the same token, user, locale, brand and register URL (case aside). */
    @Test
    public void registrationRecordAndRegisterUrl() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String url = "http://127.0.0.1:8080/GCM/";
        // The stored record keeps the token, user, locale number 69, brand and register URL.
        GCM.storeRegistrationId(app, "token-1", "demo", 69, "forexcom", url);
        assertEquals("token-1", GCM.getRegistrationId(app));
        // An upper-case user, mixed-case brand and lower-cased URL still match, so those fields
        // are compared without case. Each assertFalse below changes one field (token, user, 69 to
        // 70, brand, port) and is rejected.
        assertTrue(GCM.isRegistrationIdValid(app, "DEMO", 69, "ForexCom", url.toLowerCase(), "token-1"));
        assertFalse(GCM.isRegistrationIdValid(app, "demo", 69, "forexcom", url, "token-2"));
        assertFalse(GCM.isRegistrationIdValid(app, "demo2fa", 69, "forexcom", url, "token-1"));
        assertFalse(GCM.isRegistrationIdValid(app, "demo", 70, "forexcom", url, "token-1"));
        assertFalse(GCM.isRegistrationIdValid(app, "demo", 69, "cityindex", url, "token-1"));
        assertFalse(GCM.isRegistrationIdValid(app, "demo", 69, "forexcom", "http://127.0.0.1:9090/GCM/", "token-1"));

        // registration is on only with a register URL that is neither empty nor "invalid"
        try {
            Controller.getInstance().setConnection(ConnectionManager.createCustomConnection("http://127.0.0.1:1/", "http://127.0.0.1:2", "invalid"));
            assertFalse(GCM.isGCMEnabled());
            Controller.getInstance().setConnection(ConnectionManager.createCustomConnection("http://127.0.0.1:1/", "http://127.0.0.1:2", ""));
            assertFalse(GCM.isGCMEnabled());
        } finally {
            AppDriver.useStandIns();
        }
        assertTrue(GCM.isGCMEnabled());
    }

    /** A single-position widget is stored as widget::amalgamated::account::position[::client account]. */
    @Test
    public void singlePositionWidgetRecord() {
        // Fields split on "::". Here the widget id is 5 and the client account 400100 comes from
        // the fifth field, and toString rebuilds the same text.
        SinglePositionService.WidgetInfo info = SinglePositionService.WidgetInfo.parse("5::1::400101::71001::400100");
        assertEquals(5, info.getWidgetId());
        assertEquals("400100", info.getAppAccount());
        assertEquals("5::1::400101::71001::400100", info.toString());
        // With four fields there is no client account, and toString then writes the literal text
        // null as a fifth field.
        SinglePositionService.WidgetInfo old = SinglePositionService.WidgetInfo.parse("6::0::400102::1000042");
        assertNull(old.getAppAccount());
        assertEquals("6::0::400102::1000042::null", old.toString());
        // Rejected inputs: empty text, three fields, and a widget id that is not a number.
        for (String bad : new String[] {"", "6::0::400102", "x::0::400102::1"}) {
            try {
                SinglePositionService.WidgetInfo.parse(bad);
                // AssertionError is an Error, so the catch below does not swallow it.
                throw new AssertionError("accepted " + bad);
            } catch (IllegalArgumentException expected) {
                // NumberFormatException is one too
            }
        }
    }

    /** A widget update is served only for ids of widgets placed for that provider. */
    @Test
    public void widgetUpdatesServeOnlyPlacedWidgets() {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Binding must be allowed for bindAppWidgetIdIfAllowed to place widget 41 for the news
        // provider.
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        ComponentName news = new ComponentName(app, "com.evveto.whitelabel.forex.WidgetNewsProvider");
        assertTrue(manager.bindAppWidgetIdIfAllowed(41, news));
        // Services started by the application's own start are drained, so getNextStartedService
        // later sees only what the broadcasts cause.
        while (shadowOf(app).getNextStartedService() != null) {
            // what the app's start asked for
        }
        // Neither 42 nor 43 was bound to this provider, so no service may start.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(news)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {42, 43}));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        // Id 41 is placed and 42 is not, so the started service must receive just [41]. The regex
        // accepts either a news or a login service.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(news)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {41, 42}));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertTrue(started.getComponent().getClassName(), started.getComponent().getClassName().matches(".*\\.(NewsService|LoginService)"));
        assertEquals(1, started.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS).length);
        assertEquals(41, started.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
    }

    /** The info and performance menu items exist only in debuggable builds. */
    @Test
    public void debugMenuItemsOnlyInDebuggableBuilds() throws Exception {
        AppDriver.useStandIns();
        Activity login = Robolectric.buildActivity(CityIndexActivity.class).setup().get();
        // The PopupMenu serves only as a source of an empty Menu for the activity to fill.
        Menu menu = new PopupMenu(login, login.getWindow().getDecorView()).getMenu();
        login.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.menu_info));
        assertNull(menu.findItem(R.id.menu_performance_analyze_results));
        // The flag is set on the live ApplicationInfo, and the same menu is filled again, so the
        // items must appear once the build counts as debuggable.
        login.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        login.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_info) != null && menu.findItem(R.id.menu_performance_analyze_results) != null);
    }

    /** The crash report's text masks the values of "Password" and "NewPassword" (escaped quotes included), nothing else. */
    @Test
    public void crashReportMasksPasswords() throws Exception {
        // removePasswordInfo is private, hence the reflective lookup and setAccessible.
        Method mask = CrashReportSender.class.getDeclaredMethod("removePasswordInfo", String.class);
        mask.setAccessible(true);
        // The Password value contains an escaped quote that the mask must pass over, and the
        // lower-case "password" key must stay unmasked, so key matching is case-sensitive.
        String report = "{\"UserName\":\"demo\",\"Password\":\"se\\\"cret\",\"NewPassword\":\"n3w\",\"password\":\"low\"}";
        assertEquals("{\"UserName\":\"demo\",\"Password\":\"********\",\"NewPassword\":\"********\",\"password\":\"low\"}",
                mask.invoke(new CrashReportSender(null), report));
    }

    /**
     * Returns the first posted notification whose EXTRA_TEXT equals the text, so tests give each
     * notification distinct text. String.valueOf turns missing text into "null" instead of
     * throwing.
     */
    private static Notification notification(String text) {
        for (Notification n : DeviceJobsTest.notifications().getAllNotifications()) {
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return n;
            }
        }
        // A missing notification fails the test with its text named.
        throw new AssertionError("no notification " + text);
    }
}
