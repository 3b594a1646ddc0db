package com.garvatix.ifx.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.os.Looper;
import android.os.Process;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.garvatix.ifx.AppDriver;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.AnalyzeActivity;
import com.garvatix.ifx.activity.CityIndexActivity;
import com.garvatix.ifx.activity.InfoActivity;
import com.garvatix.ifx.activity.DealTicketActivity;
import com.garvatix.ifx.activity.DealsListsActivity;
import com.garvatix.ifx.activity.DetailedViewActivity;
import com.garvatix.ifx.activity.FakeStartupActivity;
import com.garvatix.ifx.activity.MarketSearchOverlayActivity;
import com.garvatix.ifx.activity.UrlAppLauncerActivity;
import com.garvatix.ifx.adapter.BaseDTOAdapter;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.gcm.CIFirebaseInstanceIDService;
import com.garvatix.ifx.gcm.CIFirebaseMessagingService;
import com.garvatix.ifx.gcm.GCM;
import com.garvatix.ifx.util.CrashReportSender;
import com.garvatix.ifx.util.SessionSettings;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.ifx.widget.service.NewsService;
import com.garvatix.ifx.widget.service.PositionService;
import com.google.firebase.messaging.RemoteMessage;

import org.acra.CrashReportDialog;
import org.acra.collector.CrashReportData;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsListView;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Push messages, deep link, home-screen widgets, debug screens and crash reports,
 * driven through the app's own classes under Robolectric against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeviceJobsTest {

    /** The push and link fields of SessionSettings are static: leave none behind for the next test's screens. */
    @After
    public void forgetPushAndLink() {
        SessionSettings session = ((TradingApplication) RuntimeEnvironment.getApplication()).getSessionSettings();
        session.resetPushNotificationInfo();
        session.setTradeMarketSearchParam("");
    }

    /** Pushes give the in-app prompt in front, a notification behind; its tap opens the screen; token refresh. */
    @Test
    public void pushMessages() throws Exception {
        Activity screen = AppDriver.signInDemo();
        int orderId = firstPositionId();
        CIFirebaseMessagingService service = Robolectric.buildService(CIFirebaseMessagingService.class).create().get();

        // app in front: an order executed push shows the prompt, whose button opens the position
        service.onMessageReceived(push("OE", "Order executed-Buy 10000 EUR/USD at 1.08", 71001, orderId));
        Dialog prompt = waitForDialog(screen);
        assertEquals("Order executed", text(prompt, R.id.dialogTitle));
        assertEquals("Buy 10000 EUR/USD at 1.08", text(prompt, R.id.dialogMessage));
        assertEquals(screen.getString(R.string.push_notification_action_show_position), text(prompt, R.id.dialogButtonOk));
        drawView(prompt.getWindow().getDecorView(), "push-push-prompt");
        prompt.findViewById(R.id.dialogButtonOk).performClick();
        Intent positions = started(screen, DealsListsActivity.class, 5000);
        assertEquals(orderId, positions.getIntExtra("extra_show_opened_position_for_id", -1));

        // app behind: a price alert push becomes a notification (the market's details are loaded
        // beforehand: screens left by earlier tests in this JVM would also answer a late arrival)
        loadMarkets(screen, 71001);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        service.onMessageReceived(push("PA", "EUR/USD is above 1.08", 71001, -1));
        AppDriver.waitUntil(() -> !notifications().getAllNotifications().isEmpty(), 5000);
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("EUR/USD is above 1.08", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, notification.actions.length);

        // its tap goes through UrlAppLauncerActivity, which brings the app's task to the front
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UrlAppLauncerActivity.class.getName(), tap.getComponent().getClassName());
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        task.id = 1;
        task.baseIntent = screen.getPackageManager().getLaunchIntentForPackage(screen.getPackageName());
        ActivityManager am = (ActivityManager) screen.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setRecentTasks(Collections.singletonList(task));
        Activity launcher = AppDriver.open(tap);
        assertTrue(launcher.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        Intent market = started(screen, DetailedViewActivity.class, 10000);
        assertEquals(71001, market.getIntExtra("com.garvatix.ifx.intent_extra.detailed_view_position", -1));
        AppDriver.screenshot(AppDriver.open(market), "push-push-market");

        // a token refresh: without Play services in this host the controller skips the registration
        com.garvatix.Log.setLogController(true);
        Robolectric.buildService(CIFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        assertTrue(AppDriver.waitUntil(() -> ShadowLog.getLogs().stream()
                .anyMatch(l -> l.msg.contains("GooglePlay Services unavailable")), 10000));
        assertTrue(AppDriver.servers().getTrading().getDevices().isEmpty());
        assertEquals("", GCM.getRegistrationId(screen));
    }

    /** A VIEW link ?trade&market=NAME starts the app; after sign-in the market search overlay offers that market's ticket. */
    @Test
    public void deepLinkOpensTradeOverlay() throws Exception {
        AppDriver.useStandIns();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("forexcom://trade?trade&market=EUR/USD"));
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(UrlAppLauncerActivity.class.getName(), target.activityInfo.name);
        Activity launcher = AppDriver.open(link.setClassName(target.activityInfo.packageName, target.activityInfo.name));

        // no task of the app yet: the launcher screen starts, the user signs in
        Activity login = AppDriver.next(launcher, 5000);
        assertEquals(CityIndexActivity.class, login.getClass());
        ((TextView) login.findViewById(R.id.UserNameEditText)).setText("demo");
        ((TextView) login.findViewById(R.id.PasswordEditText)).setText("demo123");
        login.findViewById(R.id.LoginButton).performClick();
        Activity initial = AppDriver.next(AppDriver.next(login, 10000), 30000);

        // the first signed-in screen opens the overlay searching that market
        Intent overlayIntent = started(initial, MarketSearchOverlayActivity.class, 5000);
        assertEquals("EUR/USD", overlayIntent.getStringExtra("trade"));
        Activity overlay = AppDriver.open(overlayIntent);
        ListView list = overlay.findViewById(android.R.id.list);
        assertTrue(AppDriver.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000));
        AppDriver.waitUntil(() -> false, 1000);
        AppDriver.screenshot(overlay, "link-deep-link-overlay");
        StreamingPriceDTO first = (StreamingPriceDTO) list.getAdapter().getItem(0);
        assertEquals("EUR/USD", first.getMarketName());

        // while the list moves, a row taken out is shown at once and price changes wait until it rests
        @SuppressWarnings("unchecked")
        BaseDTOAdapter<Object> rows = (BaseDTOAdapter<Object>) list.getAdapter();
        boolean[] shown = {false};
        rows.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                shown[0] = true;
            }
        });
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        rows.remove(rows.getItem(rows.getCount() - 1));
        assertTrue(shown[0]);
        shown[0] = false;
        rows.notifyDataSetChanged();
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertFalse(shown[0]);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue(shown[0]);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent ticket = started(overlay, DealTicketActivity.class, 5000);
        AppDriver.screenshot(AppDriver.open(ticket), "link-deep-link-ticket");
    }

    /** The news, positions and single-position widgets on the home screen, signed in and signed out. */
    @Test
    @Config(shadows = {HomeScreen.class, HomeScreenList.class, HomeScreenListView.class})
    public void homeScreenWidgets() throws Exception {
        Activity screen = AppDriver.signInDemo();
        Home home = new Home();
        int news = home.place("WidgetNewsProvider"), positions = home.place("WidgetPositionProvider");
        int single = home.place("WidgetSinglePositionProvider");

        // news: headlines of the stand-in; refresh reloads them; the region dialog switches the category
        RemoteViewsService.RemoteViewsFactory headlines = home.rows(news, NewsService.class);
        assertTrue(AppDriver.waitUntil(() -> headlines.getCount() > 0
                && home.view(news).findViewById(R.id.indicator).getVisibility() == View.GONE, 10000));
        String newsData = new String(java.nio.file.Files.readAllBytes(new File("stubs/server/com/garvatix/stubs/news.json").toPath()), "UTF-8");
        assertTrue(newsData.contains(home.text(headlines.getViewAt(0), R.id.news_cell_title)));
        HomeScreen.INDICATOR.clear();
        home.tap(news, R.id.WidgetRefreshButton);
        assertTrue(HomeScreen.INDICATOR.contains(news + ":" + View.VISIBLE));
        assertTrue(AppDriver.waitUntil(() -> home.view(news).findViewById(R.id.indicator).getVisibility() == View.GONE, 10000));
        // (no view of the news layout asks for the region dialog: its intent is sent as such a view would)
        home.send(new Intent(home.app, NewsService.class).setAction("android.appwidget.action.APPWIDGET_UPDATE.DIALOG_SHOW")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {news}));
        assertEquals(screen.getString(R.string.news_region_filter_label), home.text(news, R.id.header));
        AppDriver.drawView(home.view(news), "widgets-news-region-dialog", 720, 900);
        home.tap(news, "UK");
        assertEquals("UK", Controller.getInstance().getNewsCategory());
        assertEquals(View.GONE, home.view(news).findViewById(R.id.altScreen).getVisibility());
        assertTrue(AppDriver.waitUntil(() -> headlines.getCount() > 0
                && home.view(news).findViewById(R.id.indicator).getVisibility() == View.GONE, 10000));
        AppDriver.drawView(home.view(news), "widgets-news", 720, 900);

        // positions: the account's positions (as the stand-in lists them) with P&L from streamed prices;
        // the amalgamated toggle (one row per market); the account dialog switches to the other account
        String account = home.text(positions, R.id.accountButton), other = account.equals("DM400101") ? "DM400102" : "DM400101";
        List<Integer> markets = positionMarkets(account.substring(2));
        RemoteViewsService.RemoteViewsFactory rows = home.rows(positions, PositionService.class);
        assertTrue(AppDriver.waitUntil(() -> rows.getCount() == markets.size() && !home.text(rows.getViewAt(0), R.id.positionCellProfitLoss).isEmpty(), 15000));
        assertTrue(home.text(rows.getViewAt(0), R.id.positionCellProfitLoss).matches("-?[0-9,]+\\.\\d\\d"));
        assertTrue(!home.text(rows.getViewAt(0), R.id.positionCellTitle).isEmpty());
        AppDriver.drawView(home.view(positions), "widgets-positions", 720, 900);
        Object singleIcon = home.icon(positions, R.id.WidgetAmalgamatedMode);
        home.tap(positions, R.id.WidgetAmalgamatedMode);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(home.app).getBoolean(PositionService.PREFERENCE_AMALGAMATED_MODE, false));
        assertTrue(singleIcon != home.icon(positions, R.id.WidgetAmalgamatedMode));
        assertTrue(AppDriver.waitUntil(() -> rows.getCount() == new HashSet<Integer>(markets).size(), 10000));
        home.tap(positions, R.id.accountButton);
        assertEquals(screen.getString(R.string.please_select_account), home.text(positions, R.id.header));
        home.tap(positions, other);
        int otherMarkets = new HashSet<Integer>(positionMarkets(other.substring(2))).size();
        assertTrue(AppDriver.waitUntil(() -> rows.getCount() == otherMarkets && other.equals(home.text(positions, R.id.accountButton)), 10000));

        // single position: choose one in the app, the widget then shows it
        assertEquals(View.VISIBLE, home.view(single).findViewById(R.id.widgetPositionNotSelectedContainer).getVisibility());
        home.tap(single, R.id.widgetPositionNotSelectedContainer);
        Activity choose = AppDriver.open(shadowOf((Application) home.app).getNextStartedActivity());
        ListView list = choose.findViewById(android.R.id.list);
        int otherPositions = positionMarkets(other.substring(2)).size();
        assertTrue(AppDriver.waitUntil(() -> list.getAdapter().getCount() == otherPositions, 10000));
        AppDriver.screenshot(choose, "widgets-choose-position");
        list.getAdapter().getView(0, null, list).findViewById(R.id.positionCellChooseButton).performClick();
        home.run();
        assertTrue(AppDriver.waitUntil(() -> home.view(single).findViewById(R.id.widgetPositionContainer).getVisibility() == View.VISIBLE
                && !home.text(single, R.id.positionCellProfitLoss).isEmpty(), 15000));
        AppDriver.drawView(home.view(single), "widgets-single-position", 720, 200);

        // signed out: every widget shows the login screen, which leads to the app
        shadowOf(screen).clickMenuItem(R.id.menu_logout);
        AppDriver.next(screen, 5000);
        assertTrue(AppDriver.waitUntil(() -> !Controller.getInstance().isUserLoggedIn(), 10000));
        home.run();
        for (int id : new int[] {news, positions, single}) {
            assertEquals(View.VISIBLE, home.view(id).findViewById(R.id.widgetLoginContent).getVisibility());
        }
        AppDriver.drawView(home.view(news), "widgets-signed-out", 720, 400);
        home.tap(positions, R.id.widgetLaunchApp);
        assertEquals(FakeStartupActivity.class.getName(), shadowOf((Application) home.app).getNextStartedActivity().getComponent().getClassName());
        home.removeAll();
    }

    /** In a debuggable build the info and performance screens open from the menu; a crash shows ACRA's dialog. */
    @Test
    @Config(shadows = HostProcess.class, instrumentedPackages = "org.acra") // own sandbox: ACRA keeps the first app it saw
    public void debugScreensAndCrashReport() throws Exception {
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Activity screen = AppDriver.signInDemo();
        shadowOf(screen).clickMenuItem(R.id.menu_info);
        Activity info = AppDriver.open(started(screen, InfoActivity.class, 5000));
        ViewGroup table = info.findViewById(R.id.info_table);
        Map<String, String> rows = new HashMap<String, String>();
        for (int i = 0; i < table.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) table.getChildAt(i);
            rows.put(((TextView) row.getChildAt(0)).getText().toString(), ((TextView) row.getChildAt(1)).getText().toString());
        }
        assertEquals(AppDriver.servers().getTradingUrl(), rows.get("Trading URL"));
        assertEquals(AppDriver.servers().getGcmUrl(), rows.get("GCM Register URL"));
        assertEquals("demo", rows.get("Username"));
        AppDriver.screenshot(info, "debug-info");
        shadowOf(screen).clickMenuItem(R.id.menu_performance_analyze_results);
        Activity analyze = AppDriver.open(started(screen, AnalyzeActivity.class, 5000));
        ListView timings = analyze.findViewById(android.R.id.list);
        assertTrue(timings.getAdapter().getCount() > 1);
        assertTrue(timings.getAdapter().getItem(0) instanceof String);
        AppDriver.screenshot(analyze, "debug-analyze");

        // an uncaught error: ACRA stores a report and asks the user with its dialog
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("test crash");
        });
        crashing.start();
        crashing.join();
        Intent ask = started(screen, CrashReportDialog.class, 10000);
        Activity dialogActivity = AppDriver.open(ask);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.crash_dialog_title), shadowOf(dialog).getTitle().toString());
        drawView(dialog.getWindow().getDecorView(), "debug-crash-dialog");

        // the report CrashReportSender builds from it (sending needs a Hockey app id: the theme has none)
        String reportFile = ask.getStringExtra("REPORT_FILE_NAME");
        Constructor<?> persister = Class.forName("org.acra.CrashReportPersister").getDeclaredConstructor(Context.class);
        persister.setAccessible(true);
        Method load = persister.getDeclaringClass().getMethod("load", String.class);
        load.setAccessible(true);
        CrashReportData report = (CrashReportData) load.invoke(persister.newInstance(screen.getApplication()), reportFile);
        Method build = CrashReportSender.class.getDeclaredMethod("createHockeyCrashLog", CrashReportData.class);
        build.setAccessible(true);
        String log = (String) build.invoke(new CrashReportSender((TradingApplication) screen.getApplication()), report);
        // (ACRA's collector of the Build fields fails under Robolectric, so version, Android and model stay empty here)
        assertTrue(log, log.matches("(?s)Package: com.evveto.whitelabel.forex\nVersion: .*\nAndroid: .*\nManufacturer: .*"
                + "\nModel: .*\nDate: .*\n\njava.lang.IllegalStateException: test crash\n\tat .*"));

        // the user sends it: ACRA hands it to CrashReportSender and drops the file
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File stored = RuntimeEnvironment.getApplication().getFileStreamPath(reportFile);
        assertTrue(AppDriver.waitUntil(() -> !stored.exists(), 10000));
        assertTrue(dialogActivity.isFinishing());
    }

    // ---- helpers -------------------------------------------------------------------------------

    /**
     * The home screen: knows the app's widget providers from its manifest, places widgets, delivers
     * the broadcasts and runs the services the widgets start, as Android and a launcher do.
     */
    static class Home {
        final Context app = RuntimeEnvironment.getApplication();
        final AppWidgetManager manager = AppWidgetManager.getInstance(app);
        final Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();
        int nextId = 1, startId = 1;

        Home() {
            shadowOf(manager).setAllowedToBindAppWidgets(true);
            for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(
                    new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()), PackageManager.GET_META_DATA)) {
                AppWidgetProviderInfo info = new AppWidgetProviderInfo();
                info.provider = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
                shadowOf(manager).addInstalledProvider(info);
            }
            // the launcher is the top task: the app is in the background
            ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
            top.topActivity = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        }

        /** Places a widget of the provider whose class has this simple name and sends it its first update. */
        int place(String provider) {
            for (AppWidgetProviderInfo info : manager.getInstalledProviders()) {
                if (info.provider.getClassName().endsWith("." + provider)) {
                    int id = nextId++;
                    assertTrue(manager.bindAppWidgetIdIfAllowed(id, info.provider));
                    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
                    shadowOf(Looper.getMainLooper()).idle();
                    run();
                    return id;
                }
            }
            throw new AssertionError("no widget provider " + provider);
        }

        /** Starts and stops the services asked for since the last call, as Android does. */
        void run() {
            for (boolean busy = true; busy; ) {
                Intent start = shadowOf((Application) app).getNextStartedService();
                Intent stop = start != null ? null : shadowOf((Application) app).getNextStoppedService();
                busy = start != null || stop != null;
                if (start != null) {
                    service(start.getComponent().getClassName()).withIntent(start).startCommand(0, startId++);
                } else if (stop != null && running.containsKey(stop.getComponent().getClassName())) {
                    running.remove(stop.getComponent().getClassName()).destroy();
                }
            }
        }

        @SuppressWarnings("unchecked")
        ServiceController<? extends Service> service(String name) {
            if (!running.containsKey(name)) {
                try {
                    running.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            return running.get(name);
        }

        View view(int id) {
            return shadowOf(manager).getViewFor(id);
        }

        /** Removes the widgets: their services end (and stop listening to the app's controller). */
        void removeAll() {
            for (ServiceController<? extends Service> service : running.values()) {
                service.destroy();
            }
            running.clear();
        }

        /** Taps the view with this id in the widget and lets the services handle what its intent asks. */
        void tap(int widget, int viewId) {
            assertTrue(view(widget).findViewById(viewId).performClick());
            run();
        }

        /** Taps the view showing this text in the widget. */
        void tap(int widget, String text) {
            ArrayList<View> found = new ArrayList<View>();
            view(widget).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            assertEquals(text, 1, found.size());
            assertTrue(found.get(0).performClick());
            run();
        }

        void send(Intent serviceIntent) {
            app.startService(serviceIntent);
            run();
        }

        /** The image's drawable state (two images of one resource share it). */
        Object icon(int widget, int viewId) {
            return ((ImageView) view(widget).findViewById(viewId)).getDrawable().getConstantState();
        }

        String text(int widget, int viewId) {
            return ((TextView) view(widget).findViewById(viewId)).getText().toString();
        }

        /** The text of a view in a list row. */
        String text(RemoteViews row, int viewId) {
            return ((TextView) row.apply(app, new FrameLayout(app)).findViewById(viewId)).getText().toString();
        }

        /** Binds the widget's list to the RemoteViewsService it names, as the widget host does, and returns its rows. */
        RemoteViewsService.RemoteViewsFactory rows(int id, Class<? extends Service> source) {
            Intent list = HomeScreenList.INTENTS.get(view(id).findViewById(R.id.list));
            assertNotNull(list);
            Service sourceService = service(source.getName()).get();
            shadowOf((Application) app).setComponentNameAndServiceForBindService(new ComponentName(app, source),
                    sourceService.onBind(new Intent(app, source)));
            try {
                @SuppressWarnings("unchecked")
                RemoteViewsService proxy = Robolectric.buildService((Class<? extends RemoteViewsService>)
                        Class.forName(list.getComponent().getClassName()), list).create().get();
                RemoteViewsService.RemoteViewsFactory factory = proxy.onGetViewFactory(list);
                factory.onCreate();
                factory.onDataSetChanged();
                shadowOf(Looper.getMainLooper()).idle();
                ((ListView) view(id).findViewById(R.id.list)).setAdapter(new BaseAdapter() {
                    public int getCount() {
                        return factory.getCount();
                    }

                    public Object getItem(int position) {
                        return null;
                    }

                    public long getItemId(int position) {
                        return factory.getItemId(position);
                    }

                    public View getView(int position, View convertView, ViewGroup parent) {
                        return factory.getViewAt(position).apply(app, parent);
                    }
                });
                return factory;
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A widget list of the home screen: the host binds it itself (Home.rows), the list only keeps its service intent. */
    @Implements(AbsListView.class)
    public static class HomeScreenList extends ShadowAbsListView {
        static final Map<View, Intent> INTENTS = new WeakHashMap<View, Intent>();
        @RealObject
        AbsListView list;

        @Implementation
        protected void setRemoteViewsAdapter(Intent intent, boolean isAsync) {
            INTENTS.put(list, intent);
        }
    }

    /** The widget layouts' ListView under the shadow above. */
    @Implements(ListView.class)
    public static class HomeScreenListView extends HomeScreenList {
    }

    /** The home screen's AppWidgetManager: it also merges partial updates into the widget's view, as a launcher does. */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        /** widget:visibility of the loading indicator after each partial update (it may come and go between two looks). */
        static final List<String> INDICATOR = new ArrayList<String>();

        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            View view = getViewFor(appWidgetId);
            if (view != null) {
                views.reapply(RuntimeEnvironment.getApplication(), view);
                View indicator = view.findViewById(R.id.indicator);
                INDICATOR.add(appWidgetId + ":" + (indicator != null ? indicator.getVisibility() : -1));
            }
        }
    }

    /** The host ending the app's process (ACRA after a crash): the calling thread stops there, the test JVM goes on. */
    @Implements(Process.class)
    public static class HostProcess extends ShadowProcess {
        @Implementation
        protected static void killProcess(int pid) {
            Thread.currentThread().setUncaughtExceptionHandler((t, e) -> { });
            throw new ThreadDeath();
        }
    }

    /** A data message as Firebase hands it to the service: aps JSON (alert, category), mId, oId. */
    static RemoteMessage push(String category, String alert, int marketId, int orderId) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("aps", "{\"alert\":\"" + alert + "\",\"category\":\"" + category + "\"}");
        data.put("mId", String.valueOf(marketId));
        if (orderId > 0) {
            data.put("oId", String.valueOf(orderId));
        }
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build();
    }

    /** Loads the markets' details into the app's cache, as its lists do. */
    static void loadMarkets(Activity screen, int... marketIds) {
        String account = ((TradingApplication) screen.getApplication()).getSessionSettings().getCurrentAccountId();
        Controller.getInstance().requestMarketInformation(marketIds);
        for (int id : marketIds) {
            assertTrue(AppDriver.waitUntil(() -> Controller.getInstance().getMarketInfo(id, account) != null, 10000));
        }
    }

    /** The market ids of the open positions of the trading account, as the stand-in lists them. */
    static List<Integer> positionMarkets(String tradingAccountId) throws Exception {
        Matcher m = Pattern.compile("\"TradeOrder\":\\{\"OrderId\":\\d+,\"MarketId\":(\\d+)").matcher(get("ListActiveOrders?TradingAccountId=" + tradingAccountId));
        List<Integer> markets = new ArrayList<Integer>();
        while (m.find()) {
            markets.add(Integer.valueOf(m.group(1)));
        }
        return markets;
    }

    /** The order id of the demo account's first open position, as the stand-in lists it. */
    static int firstPositionId() throws Exception {
        String json = get("ListActiveOrders?TradingAccountId=400101");
        Matcher m = Pattern.compile("\"TradeOrder\":\\{\"OrderId\":(\\d+)").matcher(json);
        assertTrue(json, m.find());
        return Integer.parseInt(m.group(1));
    }

    /** A GET call on the trading stand-in with the app's session. */
    private static String get(String call) throws Exception {
        URL url = new URL(AppDriver.servers().getTradingUrl() + call + "&UserName=demo&session="
                + Controller.getInstance().getSessionId());
        try (InputStream in = url.openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /** Waits for the activity to start one of the given class (skipping others, e.g. the tour) and returns its intent. */
    static Intent started(Activity from, Class<?> c, long timeoutMs) {
        final Intent[] found = new Intent[1];
        AppDriver.waitUntil(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                found[0] = c.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return found[0] != null;
        }, timeoutMs);
        assertNotNull(c.getSimpleName() + " not started from " + from.getClass().getSimpleName(), found[0]);
        return found[0];
    }

    static org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static Dialog waitForDialog(Activity owner) {
        final Dialog[] found = new Dialog[1];
        AppDriver.waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && ((android.content.ContextWrapper) d.getContext()).getBaseContext() == owner) {
                    found[0] = d;
                }
            }
            return found[0] != null;
        }, 5000);
        assertNotNull("no dialog on " + owner.getClass().getSimpleName(), found[0]);
        return found[0];
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Draws a view (a dialog or widget) into target/screens/NAME.png. */
    static File drawView(View root, String name) throws Exception {
        return AppDriver.drawView(root, name, 720, 0);
    }
}
