package com.garvatix.ifx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.garvatix.ifx.activity.CityIndexActivity;
import com.garvatix.ifx.controller.ConnectionManager;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.stubs.StubServers;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a user would, under Robolectric, against the stand-in servers of stubs/server:
 * points the app's settings at them the way the settings screen does, signs in on the login
 * screen, follows started activities and saves screenshots.
 */
public final class AppDriver {

    private static StubServers servers;

    /** The clock at the latest start. */
    private static long clockFloor;

    private AppDriver() {
    }

    /** Android answers WebView.restoreState(null) (a page's first start) with null; Robolectric's WebView fails on it. */
    @Implements(WebView.class)
    public static class ShadowWebViewFirstStart extends ShadowWebView {
        @Implementation
        protected WebBackForwardList restoreState(Bundle inState) {
            return inState == null ? null : super.restoreState(inState);
        }
    }

    /** The stand-in servers, started once per test run on free ports of 127.0.0.1. */
    public static synchronized StubServers servers() throws Exception {
        if (servers == null) {
            servers = StubServers.start();
        }
        return servers;
    }

    /** Custom-server settings pointing at the stand-ins, applied as SettingsActivity applies them. */
    public static void useStandIns() throws Exception {
        use(servers());
    }

    /** The same for the given stand-in servers. */
    public static void use(StubServers s) {
        System.setProperty("news.server.url", s.getNewsUrl());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("preference_enable_custom_servers", true)
                .putString("preference_tradingAPI", s.getTradingUrl())
                .putString("preference_streamingAPI", s.getStreamingUrl())
                .putString("preference_GCMRegister", s.getGcmUrl())
                .commit();
        Controller.getInstance().setConnection(ConnectionManager.createCustomConnection(
                s.getTradingUrl(), s.getStreamingUrl(), s.getGcmUrl()));
    }

    /** Runs the main looper (and the clock) until the condition holds or the timeout passes. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            SystemClock.sleep(0);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Waits for the activity to start another one, and builds that one (setup: create, start, resume). */
    public static Activity next(Activity from, long timeoutMs) {
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMs);
        if (started[0] == null) {
            throw new AssertionError("no activity started from " + from.getClass().getSimpleName());
        }
        leave(from);
        return open(started[0]);
    }

    /** As on a device, the screen left for the next one is paused and stopped, so its listeners answer no more. */
    public static void leave(Activity a) {
        if (a.isResumed()) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
            perform(a, "performStop", new Class<?>[]{boolean.class, String.class}, false, "left");
        }
    }

    /** The screen left for another comes back to the front as that one closes: restarted and resumed. */
    public static void back(Activity a) {
        if (!a.isResumed()) {
            perform(a, "performRestart", new Class<?>[]{boolean.class}, true);
            perform(a, "performResume", new Class<?>[]{boolean.class, String.class}, false, "back");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void perform(Activity a, String step, Class<?>[] types, Object... args) {
        try {
            Method m = Activity.class.getDeclaredMethod(step, types);
            m.setAccessible(true);
            m.invoke(a, args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Builds the activity the intent names, as Android would start it. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> ac = Robolectric.buildActivity(c, intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            return ac.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** As a new app process starts: no session of an earlier test (Controller is a singleton) nor its watchdog, which would end this one. */
    public static void newProcess() {
        Controller.getInstance().releaseNetwork();
        Controller.getInstance().setCurrConnectionState((byte) -1);
        // and the clock an hour past the earlier start's: Robolectric starts it anew for each test, while the
        // streaming reconnection back-off measures from its earlier attempts, which would then lie ahead
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, clockFloor - SystemClock.elapsedRealtime()) + 3_600_000L));
        clockFloor = SystemClock.elapsedRealtime();
    }

    /** Opens the launcher screen, types the user name and password and presses log in. */
    public static Activity signIn(String user, String password) throws Exception {
        newProcess();
        useStandIns();
        Activity login = Robolectric.buildActivity(CityIndexActivity.class).setup().get();
        if (System.getProperty("screens") != null) {
            screenshot(login, "0-login");
        }
        ((TextView) login.findViewById(R.id.UserNameEditText)).setText(user);
        ((TextView) login.findViewById(R.id.PasswordEditText)).setText(password);
        login.findViewById(R.id.LoginButton).performClick();
        return next(login, 10000);
    }

    /** Signs in with the stand-in's demo account and returns the initial screen it leads to. */
    public static Activity signInDemo() throws Exception {
        return next(signIn("demo", "demo123"), 30000);
    }

    /** Draws the activity's window into target/screens/NAME.png (needs GraphicsMode NATIVE). */
    public static File screenshot(Activity activity, String name) throws Exception {
        return drawView(activity.getWindow().getDecorView(), name, 720, 1280);
    }

    /** Draws a view of this size (height 0: as high as it wants) into target/screens/NAME.png. */
    public static File drawView(View root, String name, int w, int h) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(w, h > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(h > 0 ? h : 1280, h > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getMeasuredWidth()), Math.max(1, root.getMeasuredHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return save(bitmap, name);
    }

    /** Saves the picture as target/screens/NAME.png. */
    public static File save(Bitmap bitmap, String name) throws Exception {
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
