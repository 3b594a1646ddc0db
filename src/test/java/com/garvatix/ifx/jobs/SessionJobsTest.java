/*
 * Robolectric tests that drive the app's start, login, session and prompt flows through its real
 * screens against local stub servers, checking both the screens and the servers' answers over
 * HTTP. Before each test the process state is reset and a lifecycle callback starts recording
 * which activities are in the foreground; after it those are paused, the Controller singleton logs
 * out and its network is released, so the next test begins with no session. Static helpers build
 * the login screen, type credentials, follow the intent a screen started (AppDriver.next or
 * nextForResult), hand results back to the caller and read dialogs and views. Tests that change
 * server data start their own StubServers, point the app at them with AppDriver.use, and release
 * the network before stopping them in a finally block. Tests that touch version data also reset
 * the stored last-check time both before and after.
 */
package com.garvatix.ifx.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.garvatix.ciapi.core.dto.GetVersionInformationResponseDTO;
import com.garvatix.ifx.AppDriver;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ApplyForAccountActivity;
import com.garvatix.ifx.activity.ChangePasswordActivity;
import com.garvatix.ifx.activity.CityIndexActivity;
import com.garvatix.ifx.activity.ClientMessagesActivity;
import com.garvatix.ifx.activity.DashboardActivity;
import com.garvatix.ifx.activity.DealsListsActivity;
import com.garvatix.ifx.activity.ForgottenPasswordActivity;
import com.garvatix.ifx.activity.LoggingInActivity;
import com.garvatix.ifx.activity.LoggingOutActivity;
import com.garvatix.ifx.activity.OpenDemoAccountActivity;
import com.garvatix.ifx.activity.RestoreWebActivity;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.TwoFAAuthActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.recycle.CFOAdapter;
import com.garvatix.ifx.activity.recycle.CFODialogItemTouchHelperCallback;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.ConnectionManager;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.dialogs.BlockingUpgradeDialog;
import com.garvatix.ifx.dialogs.UpdateDialogCreator;
import com.garvatix.ifx.dialogs.UpgradeDialog;
import com.garvatix.ifx.util.NewsDatabase;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.StatsSwappingView;
import com.garvatix.stubs.StubServers;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/** Start and session jobs, driven from the launcher screen against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SessionJobsTest {

    /**
     * Activities between onResume and onPause in this test, kept by the callbacks registered in
     * noSessionLeft; screensPaused pauses whatever is still here.
     */
    private final List<Activity> resumed = new ArrayList<>();

    /** Each test starts as a new app process would (AppDriver.newProcess). */
    @Before
    public void noSessionLeft() {
        // The reset runs before the callbacks are registered, so the list only gathers screens
        // that resume during this test.
        AppDriver.newProcess();
        // Only resume and pause matter: resume adds the activity and pause removes it, so the list
        // holds exactly the screens in the foreground. The other callbacks are empty on purpose.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity a) { resumed.add(a); }
            public void onActivityPaused(Activity a) { resumed.remove(a); }
            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityStarted(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
    }

    /** The test's screens leave the foreground with it, so none of them takes the next test's calls. */
    @After
    public void screensPaused() {
        // A copy is iterated because callActivityOnPause fires onActivityPaused, which removes the
        // activity from resumed; walking the list itself while it shrinks would throw
        // ConcurrentModificationException.
        for (Activity a : new ArrayList<>(resumed)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        }
        // Controller is a process-wide singleton that outlives the test, so its session is dropped
        // here and then its network released; otherwise the next test would start already logged
        // in.
        Controller.getInstance().logOut();
        Controller.getInstance().releaseNetwork();
    }

    // ---- driving helpers -----------------------------------------------------------------------

    static Activity loginScreen() {
        // setup() runs create, start, postCreate, resume and visible, so the login screen is in
        // the foreground and is recorded in resumed.
        return Robolectric.buildActivity(CityIndexActivity.class).setup().get();
    }

    /** Types the user name and password on the login screen and presses log in. */
    static void type(Activity login, String user, String password) {
        ((TextView) login.findViewById(R.id.UserNameEditText)).setText(user);
        ((TextView) login.findViewById(R.id.PasswordEditText)).setText(password);
        // The click only starts the next activity through an intent; callers build that screen
        // themselves with AppDriver.next, nextForResult or getNextStartedActivity.
        login.findViewById(R.id.LoginButton).performClick();
    }

    /** Logs in on the login screen; returns the next screen. */
    static Activity logIn(Activity login, String user, String password) {
        type(login, user, password);
        // Waits up to 10 s for the login screen to start its next activity (the logging-in screen)
        // and returns it, built.
        return AppDriver.next(login, 10000);
    }

    /** Ticks "I accept" on each mandatory message, as the user must before going on. */
    static void acceptMandatory(Activity messages) {
        // The messages screen is a list activity; rows are read from its list view.
        AbsListView list = ((ClientMessagesActivity) messages).getListView();
        // Each round accepts the top row. The loop stops early once the Controller reports no
        // mandatory message left, and the cap of three rounds keeps a message that never clears
        // from looping forever; the assert after the loop reports that case.
        for (int i = 0; i < 3 && Controller.getInstance().hasMandatoryMessages(); i++) {
            // drawn lays out and draws the window, which makes the list bind its rows. It always
            // returns the activity, so the first half is true and serves only to redraw on every
            // poll until a row exists.
            assertTrue(AppDriver.waitUntil(() -> drawn(messages) != null && list.getChildCount() > 0, 5000));
            CheckBox accept = list.getChildAt(0).findViewById(R.id.messageAction); // mandatory messages come first
            // Unchecking first makes the next call a real change, so the checkbox's listener fires
            // even if the reused row was already shown checked.
            accept.setChecked(false);
            accept.setChecked(true);
            // The result is ignored here; the loop condition and the assert after it decide
            // whether acceptance worked.
            AppDriver.waitUntil(() -> !Controller.getInstance().hasMandatoryMessages(), 10000);
        }
        // The same check as the loop condition, now failing with a message if three rounds were
        // not enough.
        assertFalse("a mandatory message is still waiting", Controller.getInstance().hasMandatoryMessages());
    }

    /** Signs in with the demo account and goes on to the dashboard (through the messages screen if it comes). */
    static Activity dashboard(Activity initial) {
        // The login flow stops at the messages screen when the server has messages. Accepting the
        // mandatory ones and pressing back moves on to the dashboard, as j29ClientMessages also
        // shows.
        if (initial instanceof ClientMessagesActivity) {
            acceptMandatory(initial);
            // Back is only allowed to leave once no mandatory message is waiting; before that it
            // asks to quit.
            initial.onBackPressed();
            initial = AppDriver.next(initial, 10000);
        }
        // Any other screen at this point, such as the login screen after a refusal, fails the test
        // with both class names.
        assertIs(DashboardActivity.class, initial);
        return initial;
    }

    /** Fresh stand-in servers whose trading data is trading-data.json with a change. */
    static StubServers serversWith(Consumer<JsonObject> change) throws Exception {
        // The base data is read fresh on every call, so changes from one test never reach another.
        JsonObject data;
        // The path is relative to the working directory the tests run in.
        try (FileReader in = new FileReader("stubs/server/com/garvatix/stubs/trading-data.json")) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        // The callback edits the parsed JSON in place, for example setting a flag on the first
        // user, before it is written out.
        change.accept(data);
        // A new temporary file per call, removed when the JVM exits.
        File file = File.createTempFile("trading-data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // The property is set only around StubServers.start, so only this start sees the changed
        // file. Clearing it in finally, even when start throws, makes later starts use the default
        // data again.
        System.setProperty("trading.data", file.getPath());
        try {
            return StubServers.start();
        } finally {
            System.clearProperty("trading.data");
        }
    }

    /** A new app process checks the server's versions again (the time of the last check lives in a static). */
    static void forgetVersionCheck() throws Exception {
        // The field is private and static, so it is reached by reflection. Passing null as the
        // target to setLong is what a static field needs.
        Field f = CommonController.class.getDeclaredField("lastVersionCheckTime");
        f.setAccessible(true);
        // Overwriting the stored time with -1 means the next version check is no longer suppressed
        // by an earlier one in the same JVM. Tests call this both before and after a changed
        // VersionInfo, so neither they nor later tests reuse a stale check.
        f.setLong(null, -1);
    }

    /** Delivers the result of a screen started for a result back to the screen that started it. */
    static void returnResult(Activity from, Activity to) {
        // finish comes first so the called screen's result code and intent are final.
        // receiveResult then runs the caller's onActivityResult, and idling the main looper runs
        // whatever that posted.
        to.finish();
        shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The same with the caller's lifecycle: paused under the screen it started, resumed when that one closes. */
    static void returnResult(ActivityController<? extends Activity> from, Activity to) {
        // Used when the caller was paused by openOver; resuming it right after delivery matches
        // the device order, where onActivityResult comes just before onResume.
        to.finish();
        shadowOf(from.get()).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
        // Code that runs on resume can rely on the result it has just received, because nothing is
        // scheduled between the two.
        from.resume(); // in the same step, as Android does: nothing runs in between
        // Runs the work that onActivityResult and onResume posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in on a new login screen and returns the logging-in screen's controller. */
    static ActivityController<? extends Activity> loggingIn(String user, String password) {
        // The login screen only starts the logging-in screen through an intent. That screen is
        // built here from the intent so the caller holds its controller and can pause and resume
        // it around screens opened for a result.
        Activity login = loginScreen();
        type(login, user, password);
        Intent started = shadowOf(login).getNextStartedActivity();
        // setup() brings the logging-in screen to resumed, so its log-on work starts at once.
        return Robolectric.buildActivity(LoggingInActivity.class, started).setup();
    }

    /** The screen `from` started for a result, with `from` paused under it. */
    static Activity openOver(ActivityController<? extends Activity> from, long timeoutMs) throws Exception {
        // The next screen is built first and the caller paused afterwards.
        // returnResult(controller, …) later resumes it, so the caller goes through a full pause
        // and resume cycle.
        Activity next = nextForResult(from.get(), timeoutMs);
        from.pause();
        return next;
    }

    /**
     * Returns the text of the dialogMessage view in the most recent dialog, or null when no dialog
     * was shown or it has no such view, for example a list dialog.
     */
    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null ? null : (TextView) d.findViewById(R.id.dialogMessage);
        return message == null ? null : message.getText().toString();
    }

    /** Whether a dialog with this message has been shown (other prompts may have come after it). */
    static boolean shown(String message) {
        // All shown dialogs are searched in order, so a later prompt covering the first does not
        // hide a match.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView m = d.findViewById(R.id.dialogMessage);
            if (m != null && message.equals(m.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    /** Builds the screen another one started for a result (it knows its caller, as on a device). */
    static Activity nextForResult(Activity from, long timeoutMs) throws Exception {
        // A one-element array lets the lambda keep the intent it found, since a captured local
        // must be effectively final.
        final Intent[] started = new Intent[1];
        // Polls until the caller has started an activity or the timeout passes; the boolean result
        // is not used because the null check below gives the clearer message.
        AppDriver.waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMs);
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), started[0]);
        // The class is loaded from the intent's component name, so any screen can be built without
        // knowing its type in advance.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class), started[0]);
        // Set before setup so getCallingActivity already answers in onCreate. Screens such as the
        // login screen use it to tell they were opened for a result: in j3PreLogin, viewMarkets is
        // hidden.
        shadowOf(c.get()).setCallingActivity(from.getComponentName());
        // setup() resumes the new screen; idling the looper then runs its posted start-up work
        // before it is returned.
        c.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /**
     * Unlike assertEquals on classes, isInstance also accepts subclasses. The message names both
     * types and prints "null" when there is no object.
     */
    static void assertIs(Class<?> type, Object o) {
        assertTrue("expected " + type.getSimpleName() + " but was " + (o == null ? null : o.getClass().getSimpleName()), type.isInstance(o));
    }

    /**
     * Resolves a string resource in the current configuration, so assertions follow the app's own
     * texts.
     */
    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Returns null when no fragment carries the tag. It throws ClassCastException if the activity
     * is not a FragmentActivity or the tagged fragment is not a DialogFragment.
     */
    static DialogFragment upgradeDialog(Activity a) {
        return (DialogFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(UpdateDialogCreator.DIALOG_TAG);
    }

    // ---- one test per job ----------------------------------------------------------------------

    @Test
    public void j1AppStart() throws Exception {
        // Building the login screen brings the application, Controller and connection list up as
        // on a cold start.
        Activity login = loginScreen();
        TradingApplication app = (TradingApplication) RuntimeEnvironment.getApplication();
        // The application is checked to be the subclass in the app's root package, not only the
        // util type it is cast to.
        assertTrue(app instanceof com.garvatix.ifx.TradingApplication);
        assertEquals(R.style.forexcom, app.getThemeId());
        assertSame(app, Controller.getInstance().getApplication());
        assertNotNull(NewsDatabase.getInstance());
        // Three connections are configured, and the Controller starts on the one named "Live".
        assertEquals(3, ConnectionManager.getInstance().getConnections().size());
        assertEquals("Live", Controller.getInstance().getConnection().getName());
        assertEquals(View.VISIBLE, login.findViewById(R.id.LoginButton).getVisibility());
    }

    @Test
    public void j2LogIn() throws Exception {
        // Called before the screen is built, so the server selector starts on the "custom"
        // connection asserted next.
        AppDriver.useStandIns();
        Activity login = loginScreen();
        Spinner servers = login.findViewById(R.id.EnvironmentSelectorControl);
        assertEquals("custom", ((ConnectionManager.Connection) servers.getSelectedItem()).getName());
        // The listener is called directly for each entry, and after every call the Controller's
        // trading URL must equal that entry's URL.
        for (int i = servers.getCount() - 1; i >= 0; i--) { // choosing a server points the app at it; the stand-ins come last
            servers.getOnItemSelectedListener().onItemSelected(servers, null, i, i);
            assertEquals(((ConnectionManager.Connection) servers.getItemAtPosition(i)).getTradingUrl(),
                    Controller.getInstance().getConnection().getTradingUrl());
        }
        ((TextView) login.findViewById(R.id.UserNameEditText)).setText("demo");
        ((CheckBox) login.findViewById(R.id.RememberMeCheckBox)).performClick();
        // Ticking Remember me opens a dialog; its save-password button confirms, and the next
        // login screen shows the result below.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSavePassword).performClick();
        Activity loggingIn = logIn(login, "demo", "demo123");
        assertIs(LoggingInActivity.class, loggingIn);
        // Which screen follows depends on whether the server still has messages for the user, so
        // both are accepted.
        Activity next = AppDriver.next(loggingIn, 30000);
        assertTrue(next instanceof ClientMessagesActivity || next instanceof DashboardActivity);
        // Asks the server directly whether the session id the Controller holds is live: 200 means
        // the server accepted it.
        assertEquals(200, status(AppDriver.servers().getTradingUrl() + "GetClientAccountMargin?UserName=demo&session="
                + Controller.getInstance().getSessionId()));
        // remembered: the next login screen comes filled in
        Activity again = loginScreen();
        // A new login screen is filled from the saved settings, so user name, password and the
        // ticked box all come back.
        assertEquals("demo", ((TextView) again.findViewById(R.id.UserNameEditText)).getText().toString());
        assertEquals("demo123", ((TextView) again.findViewById(R.id.PasswordEditText)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.RememberMeCheckBox)).isChecked());
    }

    @Test
    public void j3PreLogin() throws Exception {
        AppDriver.useStandIns();
        Activity login = loginScreen();
        // The markets link starts the logging-in screen in pre-login mode, shown by the boolean
        // extra checked below.
        login.findViewById(R.id.viewMarkets).performClick();
        Activity loggingIn = AppDriver.next(login, 10000);
        assertTrue(loggingIn.getIntent().getBooleanExtra(LoggingInActivity.EXTRA_PRELOGIN, false));
        Activity home = AppDriver.next(loggingIn, 30000);
        assertTrue(Controller.getInstance().isPreloginMode());
        Activity dashboard = dashboard(home);
        // With no account, the empty positions area shows the prompt to log in instead of trades.
        assertEquals(string(R.string.login_prompt_trading_activity),
                ((TextView) dashboard.findViewById(R.id.emptyPositions)).getText().toString());
        // log in from the menu: the login screen comes for a result and goes back to the dashboard
        shadowOf(dashboard).clickMenuItem(R.id.menu_login);
        // The login screen opened from the dashboard's menu is built with the dashboard as caller,
        // which hides the markets link.
        Activity login2 = nextForResult(dashboard, 10000);
        assertEquals(View.GONE, login2.findViewById(R.id.viewMarkets).getVisibility());
        type(login2, "demo", "demo123");
        // The logging-in screen is itself started for a result by this second login screen.
        Activity loggingIn2 = nextForResult(login2, 10000);
        // The logging-in screen reports success through RESULT_OK; polling waits up to 30 s for
        // the server's answer.
        assertTrue(AppDriver.waitUntil(() -> shadowOf(loggingIn2).getResultCode() == Activity.RESULT_OK, 30000));
        // Results travel back innermost first: logging-in to login, then login to the dashboard,
        // which then leaves pre-login mode.
        returnResult(login2, loggingIn2);
        returnResult(dashboard, login2);
        assertFalse(Controller.getInstance().isPreloginMode());
        assertEquals("demo", Controller.getInstance().getPersonalLogOnName());
    }

    @Test
    public void j4TwoFactorSignIn() throws Exception {
        AppDriver.useStandIns();
        // The logging-in screen is kept as a controller so it can be paused under the two-factor
        // screen and resumed when that closes.
        ActivityController<? extends Activity> loggingIn = loggingIn("demo2fa", "demo123");
        Activity twoFa = openOver(loggingIn, 20000);
        assertIs(TwoFAAuthActivity.class, twoFa);
        Spinner target = twoFa.findViewById(R.id.TargetSelectorControl);
        // Choosing a target asks the server to send a code; the message view then changes to the
        // send-success text, which is polled for.
        target.setSelection(0);
        TextView message = twoFa.findViewById(R.id.TargetMessage);
        assertTrue(AppDriver.waitUntil(() -> string(R.string.auth_code_send_successful).equals(message.getText().toString()), 10000));
        ((TextView) twoFa.findViewById(R.id.twoFACodeEdit)).setText("123456");
        // The code is sent; the two-factor screen's result is then handed back to the paused
        // logging-in screen.
        twoFa.findViewById(R.id.SendButton).performClick();
        returnResult(loggingIn, twoFa);
        // Once resumed with the result, the logging-in screen finishes the login and starts the
        // next screen.
        Activity home = AppDriver.next(loggingIn.get(), 30000);
        assertTrue(home instanceof ClientMessagesActivity || home instanceof DashboardActivity);
        assertEquals("demo2fa", Controller.getInstance().getPersonalLogOnName());
    }

    @Test
    @Config(shadows = AppDriver.ShadowWebViewFirstStart.class)
    public void j5AccountPagesOpen() throws Exception {
        // Each link starts a web page screen, and loadedUrl reads the last URL its WebView loaded;
        // the web view shadow named in @Config is used for this test.
        Activity login = loginScreen();
        login.findViewById(R.id.forgottenPasswordLabel).performClick();
        assertEquals("https://trade.example/forgottenpassword/password.aspx?inapp=true&theme=light&cu=en",
                loadedUrl(AppDriver.next(login, 5000), ForgottenPasswordActivity.class));
        login.findViewById(R.id.applyForAccount).performClick();
        assertEquals("https://application.broker.example/en-us/step/1?isappuser=true",
                loadedUrl(AppDriver.next(login, 5000), ApplyForAccountActivity.class));
        login.findViewById(R.id.openDemoAccount).performClick();
        Activity demo = AppDriver.next(login, 5000);
        assertEquals("https://www.brand-a.example/en-us/open-mobile-app-demo", loadedUrl(demo, OpenDemoAccountActivity.class));

        // two downloads from the page: their completion is listened for once, and not after the page closes
        DownloadListener downloads = shadowOf(((RestoreWebActivity) demo).getWebView()).getDownloadListener();
        // Two downloads start, yet only one completion receiver is registered, as asserted next.
        downloads.onDownloadStart("https://www.brand-a.example/terms.pdf", "", "", "application/pdf", 100);
        downloads.onDownloadStart("https://www.brand-a.example/rates.pdf", "", "", "application/pdf", 100);
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(done).size());
        // The page leaves the foreground and is then destroyed; after that no receiver for
        // finished downloads is left.
        AppDriver.leave(demo);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(demo);
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(done).size());
    }

    /**
     * Fails unless the screen is of the expected type, then returns the last URL loaded into its
     * WebView.
     */
    static String loadedUrl(Activity page, Class<?> type) {
        assertTrue(type.isInstance(page));
        WebView web = ((RestoreWebActivity) page).getWebView();
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void j6ChangePassword() throws Exception {
        // Its own servers, because changing the password alters server state that other tests rely
        // on. The finally block releases the app's network before stopping them.
        StubServers fresh = StubServers.start();
        try {
            AppDriver.use(fresh);
            Activity dashboard = dashboard(AppDriver.next(logIn(loginScreen(), "demo", "demo123"), 30000));
            dashboard.findViewById(R.id.menu_settings).performClick();
            // The settings menu item is clicked as a view, and the screen it starts is a
            // PreferenceActivity.
            PreferenceActivity settings = (PreferenceActivity) AppDriver.next(dashboard, 10000);
            Preference item = settings.findPreference("preference_change_password");
            // The preference's click listener is called directly, as a tap on the row would.
            item.getOnPreferenceClickListener().onPreferenceClick(item);
            Activity change = AppDriver.next(settings, 10000);
            assertIs(ChangePasswordActivity.class, change);
            TextView old = change.findViewById(R.id.oldPassword);
            ((TextView) change.findViewById(R.id.newPassword)).setText("secret77");
            ((TextView) change.findViewById(R.id.reenterPassword)).setText("secret77");
            // A wrong old password first. The wait ends once the submit button is disabled, and
            // the refusal is then looked for inside the old-password container, quoted so the text
            // matches literally.
            old.setText("wrong12");
            change.findViewById(R.id.submitButton).performClick();
            assertTrue(AppDriver.waitUntil(() -> !change.findViewById(R.id.submitButton).isEnabled(), 10000));
            assertNotNull(findText(change.findViewById(R.id.oldPasswordContainer), Pattern.quote(string(R.string.change_password_incorrect_password))));
            old.setText("demo123");
            change.findViewById(R.id.submitButton).performClick();
            // Success is checked among all shown dialogs, since another prompt may have followed
            // it.
            assertTrue(AppDriver.waitUntil(() -> shown(string(R.string.change_password_success)), 20000));
            // the server took the new password: the old one is refused, the new one logs on
            assertEquals(401, logOnStatus(fresh, "demo", "demo123"));
            assertEquals(200, logOnStatus(fresh, "demo", "secret77"));
        } finally {
            Controller.getInstance().releaseNetwork();
            fresh.stop();
        }
    }

    /** A server that requires a new password: the login stops at the change, then goes on with the new one. */
    @Test
    public void passwordChangeRequiredAtLogin() throws Exception {
        // Only the first entry in Users is marked as needing a new password; the rest of the data
        // is unchanged.
        StubServers fresh = serversWith(d -> d.getAsJsonArray("Users").get(0).getAsJsonObject().addProperty("PasswordChangeRequired", true));
        try {
            AppDriver.use(fresh);
            Activity login = loginScreen();
            type(login, "demo", "demo123");
            // Only created and started, not resumed, so the test controls when the screen resumes
            // relative to the server's answer.
            ActivityController<LoggingInActivity> loggingIn = Robolectric.buildActivity(LoggingInActivity.class,
                    shadowOf(login).getNextStartedActivity()).create().start();
            // the log-on is answered before the logging-in screen resumes
            assertTrue(AppDriver.waitUntil(() -> Controller.getInstance().isConnected(), 20000));
            // Resumed only after the Controller is connected, which covers an answer that arrives
            // before the screen is in the foreground.
            loggingIn.postCreate(null).resume().visible();
            // The logging-in screen opens the change-password screen for a result and is paused
            // under it.
            Activity change = openOver(loggingIn, 20000);
            assertIs(ChangePasswordActivity.class, change);
            ((TextView) change.findViewById(R.id.oldPassword)).setText("demo123");
            ((TextView) change.findViewById(R.id.newPassword)).setText("secret77");
            ((TextView) change.findViewById(R.id.reenterPassword)).setText("secret77");
            change.findViewById(R.id.submitButton).performClick();
            assertTrue(AppDriver.waitUntil(() -> shown(string(R.string.change_password_success)), 20000));
            // The success dialog is dismissed before the result is handed back, as the user would.
            ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOk).performClick();
            returnResult(loggingIn, change);
            // After the change, the logging-in screen goes on with the login using the new
            // password.
            Activity home = AppDriver.next(loggingIn.get(), 30000);
            assertTrue(home instanceof ClientMessagesActivity || home instanceof DashboardActivity);
            assertEquals(200, logOnStatus(fresh, "demo", "secret77"));
        } finally {
            Controller.getInstance().releaseNetwork();
            fresh.stop();
        }
    }

    /** The text view (or price view) under v whose text matches. */
    static View findText(View v, String regex) {
        // Matches use String.matches, so the whole text must fit the pattern. A FlatPriceView is
        // compared through String.valueOf of its text.
        if (v instanceof TextView && ((TextView) v).getText().toString().matches(regex)
                || v instanceof FlatPriceView && String.valueOf(((FlatPriceView) v).getText()).matches(regex)) {
            return v;
        }
        // Children are searched depth first in child order, and the first match found is returned.
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View t = findText(((android.view.ViewGroup) v).getChildAt(i), regex);
                if (t != null) {
                    return t;
                }
            }
        }
        // Null means no view under v matched; callers wrap it in assertNotNull or poll on it.
        return null;
    }

    @Test
    public void j7LogOut() throws Exception {
        // signInDemo returns the screen after login, which dashboard() turns into the dashboard.
        Activity dashboard = dashboard(AppDriver.signInDemo());
        String session = Controller.getInstance().getSessionId();
        dashboard.onBackPressed(); // opens the drawer
        assertTrue(AppDriver.waitUntil(() -> drawerOpened(dashboard), 5000));
        dashboard.onBackPressed(); // asks to quit
        // The second back press shows the quit prompt; its OK button starts logging out.
        assertEquals(string(R.string.do_you_really_want_to_exit), dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOk).performClick();
        Activity loggingOut = AppDriver.next(dashboard, 5000);
        assertIs(LoggingOutActivity.class, loggingOut);
        // Logging out passes through one more screen before the login screen comes back.
        Activity fake = AppDriver.next(loggingOut, 10000);
        assertIs(CityIndexActivity.class, AppDriver.next(fake, 10000));
        assertFalse(Controller.getInstance().isUserLoggedIn());
        // The session id saved before logging out is now refused by the server with 401.
        assertEquals(401, status(AppDriver.servers().getTradingUrl() + "GetClientAccountMargin?UserName=demo&session=" + session));
    }

    @Test
    public void inactivityTimeoutLogsOut() throws Exception {
        // signInDemo returns the screen after login, which dashboard() turns into the dashboard.
        Activity again = dashboard(AppDriver.signInDemo());
        again.onUserInteraction();
        // Without a timeout preference, 11 s without a touch leave the screen open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(again.isFinishing()); // no timeout set: the session stays
        // "0" in the settings means 10 seconds without a touch
        PreferenceManager.getDefaultSharedPreferences(again).edit().putString("preference_inactivity_timeout", "0").commit();
        // The touch restarts the count under the new setting.
        again.onUserInteraction();
        // 9 s after the touch the screen stays; 2 s more makes 11 s, past the 10 s limit, so the
        // screen finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(again.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(again.isFinishing());
        // Timing out returns to the login screen, which shows the inactivity message.
        Activity login = AppDriver.next(again, 5000);
        assertIs(CityIndexActivity.class, login);
        assertEquals(string(R.string.you_have_exceeded_inactivity_period), dialogMessage());
    }

    /** Lays out and draws the screen as a frame of the display would (lists bind their rows, the drawer slides). */
    static Activity drawn(Activity a) {
        // 720 x 1280 pixels is the 360 x 640 dp screen of the class's qualifiers at xhdpi, which
        // scales by 2.
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        // Drawing into a bitmap runs the full draw pass, which binds list rows and moves animated
        // views such as the drawer.
        root.draw(new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)));
        return a;
    }

    static boolean drawerOpened(Activity a) {
        // The drawer state is read after a fresh layout and draw, so a slide in progress has moved
        // on.
        return ((ThemeLanguageAwareActivity) drawn(a)).isNavigationDrawerOpened();
    }

    static double amount(TextView money) {
        // Commas are removed before parsing, so "49,812.50" gives 49812.5. Text with a currency
        // sign or still empty gives NaN, and every comparison with NaN is false, so polls on
        // amount keep waiting.
        String t = money.getText().toString().replace(",", "");
        return t.matches("-?\\d+(\\.\\d+)?") ? Double.parseDouble(t) : Double.NaN;
    }

    static int logOnStatus(StubServers s, String user, String password) throws Exception {
        // Logs on straight against a server's LogOn endpoint, bypassing the app, to see what the
        // server now accepts.
        HttpURLConnection c = (HttpURLConnection) new URL(s.getTradingUrl() + "LogOn").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(("{\"UserName\":\"" + user + "\",\"Password\":\"" + password + "\"}").getBytes(StandardCharsets.UTF_8));
        try {
            // getResponseCode returns error statuses such as 401 instead of throwing, so callers
            // can assert on them.
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    /**
     * Reads the whole body as UTF-8; openStream throws an IOException on an error status, so this
     * helper is only for calls expected to succeed.
     */
    static String body(String url) throws Exception {
        try (java.io.InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A plain GET whose status is returned whatever it is; the connection is closed afterwards
     * either way.
     */
    static int status(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    @Test
    public void j8SwitchTradingAccount() throws Exception {
        Activity dashboard = dashboard(AppDriver.signInDemo());
        RecyclerView positions = dashboard.findViewById(R.id.positionsList);
        RecyclerView orders = dashboard.findViewById(R.id.ordersList);
        // The first account starts with two open positions; the switch is later seen through these
        // counts changing.
        assertTrue(AppDriver.waitUntil(() -> positions.getAdapter().getItemCount() == 2, 20000));
        dashboard.findViewById(R.id.accountSelector).performClick();
        Dialog accounts = ShadowDialog.getLatestDialog();
        // The account row is found by its label; the click goes to the label's parent, the row
        // that takes the tap.
        View row = findText(accounts.getWindow().getDecorView(), "DM400102");
        ((View) row.getParent()).performClick();
        // The switch is complete when the session settings name the new account and the lists show
        // its trades: one position and two orders.
        assertTrue(AppDriver.waitUntil(() -> "400102".equals(((ThemeLanguageAwareActivity) dashboard).getSessionSettings().getCurrentAccountId())
                && positions.getAdapter().getItemCount() == 1 && orders.getAdapter().getItemCount() == 2, 20000));
        assertEquals("DM400102", ((TextView) dashboard.findViewById(R.id.accountNo)).getText().toString());
        TextView cash = dashboard.findViewById(R.id.summaryBoxCashNavi);
        // The drawer's cash figure follows the new account, whose cash is lower. While the text
        // cannot be read, amount gives NaN and the wait goes on.
        assertTrue(AppDriver.waitUntil(() -> amount(cash) < 30000, 20000)); // the drawer follows the new account
        assertNotNull(findText(drawn(dashboard).findViewById(R.id.positionsList), "UK 100 DFT"));
        assertNotNull(findText(orders, "GBP/USD DFT"));
        // the new account's markets stream in: the position shows its profit (for the picture)
        AppDriver.waitUntil(() -> findText(drawn(dashboard).findViewById(R.id.positionsList), "-?£[\\d.,]+") != null, 10000);
        AppDriver.screenshot(dashboard, "switch-account-switched-account");
    }

    @Test
    public void j9DrawerAndAccountSummary() throws Exception {
        Activity dashboard = dashboard(AppDriver.signInDemo());
        // The first back press opens the drawer.
        dashboard.onBackPressed();
        assertTrue(AppDriver.waitUntil(() -> drawerOpened(dashboard), 5000));
        assertEquals("demo", ((TextView) dashboard.findViewById(R.id.accountName)).getText().toString());
        // The account figures fold out, so the table is visible at once.
        dashboard.findViewById(R.id.my_account).performClick(); // the account figures fold out
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.account_table).getVisibility());
        TextView cash = dashboard.findViewById(R.id.summaryBoxCashNavi);
        TextView equity = dashboard.findViewById(R.id.summaryBoxNetEquityNavi);
        // Both figures must be formatted amounts, with thousands separators and two decimals.
        assertTrue(AppDriver.waitUntil(() -> cash.getText().toString().matches("[\\d,]+\\.\\d\\d")
                && equity.getText().toString().matches("[\\d,]+\\.\\d\\d"), 20000));
        // the current trading account's figures (DM400101 holds about 50,000 cash, DM400102 about 25,000), update after update
        AppDriver.waitUntil(() -> false, 2000);
        // A fixed 2 s pause, since the condition is never true, lets several updates arrive. Cash
        // must still belong to the first account; the failure message shows the text.
        assertTrue(cash.getText().toString(), amount(cash) > 40000);
        AppDriver.screenshot(dashboard, "drawer-drawer");
        // the finances dialog: dragging the hidden "net equity" row onto the first visible row
        dashboard.findViewById(R.id.hideDialogBtn).performClick();
        // The hide button opens the finances dialog; its list is measured and laid out by hand so
        // rows have view holders.
        Dialog cfo = ShadowDialog.getLatestDialog();
        RecyclerView rows = cfo.findViewById(R.id.recyclerView);
        // AT_MOST 2000 pixels gives room for every row, so the holders at positions 1 and 7 exist.
        rows.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 720, 2000);
        // The field in slot 5 is read before the move, to compare with slot 0 after it.
        int hidden = ((ThemeLanguageAwareActivity) dashboard).getSessionSettings().getCFOField(5);
        new CFODialogItemTouchHelperCallback((CFOAdapter) rows.getAdapter())
                .onMove(rows, rows.findViewHolderForAdapterPosition(7), rows.findViewHolderForAdapterPosition(1));
        assertEquals(hidden, ((ThemeLanguageAwareActivity) dashboard).getSessionSettings().getCFOField(0));
        StatsSwappingView first = cfo.findViewById(R.id.first_param);
        // The first visible stat in the dialog now shows net equity: first its caption, then a
        // formatted amount as the value.
        assertTrue(AppDriver.waitUntil(() -> findText(first, Pattern.quote(string(R.string.net_equity))) != null, 20000));
        // the name is the caption and the figure the value
        assertTrue(AppDriver.waitUntil(() -> ((TextView) first.getChildAt(0)).getText().toString().contains(string(R.string.net_equity))
                && ((TextView) first.getChildAt(1)).getText().toString().matches("-?[\\d,]+\\.\\d\\d"), 20000));
    }

    @Test
    public void j10Dashboard() throws Exception {
        Activity dashboard = dashboard(AppDriver.signInDemo());
        RecyclerView positions = dashboard.findViewById(R.id.positionsList);
        RecyclerView orders = dashboard.findViewById(R.id.ordersList);
        RecyclerView watchlist = dashboard.findViewById(R.id.watchlist);
        RecyclerView banners = dashboard.findViewById(R.id.bannersList);
        // Waits until every list is filled from the server: 2 positions, 3 orders, at least 3
        // watchlist rows and 1 banner.
        assertTrue(AppDriver.waitUntil(() -> positions.getAdapter().getItemCount() == 2
                && orders.getAdapter().getItemCount() == 3 && watchlist.getAdapter().getItemCount() >= 3
                && banners.getAdapter().getItemCount() == 1, 20000));
        // The screen is drawn once so the lists bind rows before their texts are searched.
        drawn(dashboard);
        assertNotNull(findText(positions, "EUR/USD"));
        assertNotNull(findText(orders, "Gold"));
        assertNotNull(findText(banners, "Trade gold and oil with tight spreads"));
        // prices and profits stream in (for the picture)
        AppDriver.waitUntil(() -> drawn(dashboard) != null && findText(positions, "-?£[\\d.,]+") != null
                && findText(orders, "[1-9][\\d.]*|0\\.\\d+") != null, 10000);
        assertEquals(View.GONE, dashboard.findViewById(R.id.warning).getVisibility()); // margin level far above 130%
        AppDriver.screenshot(dashboard, "dashboard-dashboard");
        dashboard.findViewById(R.id.openPositionsCard).performClick();
        // Only the started intent is checked; the deals screen itself is not built.
        assertEquals(DealsListsActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void j29ClientMessages() throws Exception {
        // Its own servers, because accepting a message changes what the server returns afterwards.
        StubServers fresh = StubServers.start();
        try {
            AppDriver.use(fresh);
            Activity messages = AppDriver.next(logIn(loginScreen(), "demo", "demo123"), 30000);
            assertIs(ClientMessagesActivity.class, messages);
            AbsListView list = ((ClientMessagesActivity) messages).getListView();
            // The messages screen lists two messages, at least one of them mandatory.
            assertEquals(2, list.getCount());
            assertTrue(Controller.getInstance().hasMandatoryMessages());
            messages.onBackPressed(); // a mandatory message holds the user: back only asks to quit
            assertEquals(string(R.string.do_you_really_want_to_exit), dialogMessage());
            acceptMandatory(messages);
            // The accepted mandatory message leaves the list; one message remains.
            assertEquals(1, list.getCount());
            messages.onBackPressed();
            assertIs(DashboardActivity.class, AppDriver.next(messages, 10000));
            // the server kept the answer: only the optional message is left for the next login
            String left = body(fresh.getTradingUrl() + "GetClientCommunicationMessages?UserName=demo&CultureId=69&session="
                    + Controller.getInstance().getSessionId());
            // The body is printed on failure. The welcome message must remain, and no message may
            // still be marked mandatory.
            assertTrue(left, left.contains("Welcome to your demo account") && !left.contains("\"IsMandatory\":true"));
        } finally {
            Controller.getInstance().releaseNetwork();
            fresh.stop();
        }
    }

    @Test
    public void j32SystemPrompts() throws Exception {
        // The changed data makes the demo account expire soon and advertises a newer latest
        // version.
        StubServers expiring = serversWith(d -> {
            d.getAsJsonObject("Account").addProperty("DaysUntilExpiryForDemo", 3);
            d.getAsJsonObject("VersionInfo").addProperty("LatestVersion", "22000");
        });
        try {
            // Reset before login so the changed version info is read in this test.
            forgetVersionCheck();
            AppDriver.use(expiring);
            Activity home = AppDriver.next(logIn(loginScreen(), "demo", "demo123"), 30000);
            assertIs(ClientMessagesActivity.class, home);
            // the demo account expires in 3 days (within the 5 of DemoAccountExpiryDays)
            assertTrue(AppDriver.waitUntil(() -> upgradeDialog(home) != null, 5000));
            assertIs(UpgradeDialog.class, upgradeDialog(home));
            assertEquals("Your demo account expires soon.", findDialogWithTitle("Demo account"));
            // the latency warning shows once however often it is raised
            ((ThemeLanguageAwareActivity) home).showLatencyWarning();
            ((ThemeLanguageAwareActivity) home).showLatencyWarning();
            // Two calls leave one latency warning, which is the latest dialog.
            assertEquals(string(R.string.latency_warning_message), dialogMessage());
        } finally {
            Controller.getInstance().releaseNetwork();
            expiring.stop();
            // Reset again so a later test does not skip its check because of this one.
            forgetVersionCheck();
        }
    }

    /**
     * Returns the message of the first shown dialog with this title, or null when there is none.
     */
    static String findDialogWithTitle(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(R.id.dialogTitle);
            if (t != null && title.equals(t.getText().toString())) {
                return ((TextView) d.findViewById(R.id.dialogMessage)).getText().toString();
            }
        }
        return null;
    }

    // ---- rules and error paths -----------------------------------------------------------------

    @Test
    public void wrongPasswordAndUnreachableServerReturnToLogin() throws Exception {
        AppDriver.useStandIns();
        // A wrong password returns to the login screen with the failure message, and no user is
        // logged in.
        Activity back = AppDriver.next(logIn(loginScreen(), "demo", "wrong"), 20000);
        assertIs(CityIndexActivity.class, back);
        assertEquals(string(R.string.login_failed), dialogMessage());
        assertFalse(Controller.getInstance().isUserLoggedIn());

        // The trading URL now points at port 1 on the loopback address, where the connection is
        // refused, while the other URLs stay as they were.
        Controller.getInstance().setConnection(ConnectionManager.createCustomConnection("http://127.0.0.1:1/TradingAPI/",
                AppDriver.servers().getStreamingUrl(), AppDriver.servers().getGcmUrl()));
        Activity refused = AppDriver.next(logIn(back, "demo", "demo123"), 20000);
        assertIs(CityIndexActivity.class, refused);
        assertEquals(string(R.string.unable_to_establish_connection), dialogMessage());
    }

    @Test
    public void wrongTwoFactorCodeIsRefused() throws Exception {
        AppDriver.useStandIns();
        ActivityController<? extends Activity> loggingIn = loggingIn("demo2fa", "demo123");
        Activity twoFa = openOver(loggingIn, 20000);
        ((TextView) twoFa.findViewById(R.id.twoFACodeEdit)).setText("12345");
        // A five-digit code leaves the send button disabled; only six digits enable it.
        assertFalse(twoFa.findViewById(R.id.SendButton).isEnabled());
        ((TextView) twoFa.findViewById(R.id.twoFACodeEdit)).setText("000000");
        twoFa.findViewById(R.id.SendButton).performClick();
        returnResult(loggingIn, twoFa);
        // The server refuses the code; the logging-in screen then shows the invalid-code message
        // and no user is logged in.
        assertTrue(AppDriver.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && string(R.string.auth_code_was_not_valid_message).equals(dialogMessage()), 20000));
        assertFalse(Controller.getInstance().isUserLoggedIn());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOk).performClick();
        // OK on that message opens the two-factor screen again for another code.
        assertIs(TwoFAAuthActivity.class, AppDriver.next(loggingIn.get(), 5000));
    }

    @Test
    public void loginButtonNeedsUserAndPassword() throws Exception {
        Activity login = loginScreen();
        View button = login.findViewById(R.id.LoginButton);
        TextView user = login.findViewById(R.id.UserNameEditText);
        // Disabled while either field is empty.
        assertFalse(button.isEnabled());
        user.setText("de");
        // The typed space is dropped, so the three edits give "demo".
        user.append(" "); // a typed space is dropped
        user.append("mo");
        assertEquals("demo", user.getText().toString());
        assertFalse(button.isEnabled());
        assertFalse(login.findViewById(R.id.RememberMeCheckBox).isEnabled() && user.getText().length() == 0);
        ((TextView) login.findViewById(R.id.PasswordEditText)).setText("x");
        // The button is enabled only once both fields have text.
        assertTrue(button.isEnabled());
    }

    @Test
    public void blockingUpgradeWhenServerMinimumIsHigher() throws Exception {
        // Minimum and latest versions both above the app's, which makes the upgrade blocking.
        StubServers newer = serversWith(d -> {
            d.getAsJsonObject("VersionInfo").addProperty("MinimumRequiredVersion", "30000");
            d.getAsJsonObject("VersionInfo").addProperty("LatestVersion", "30000");
        });
        try {
            forgetVersionCheck();
            AppDriver.use(newer);
            Activity login = loginScreen();
            // The prompt comes from the version check started with the login screen; no login is
            // needed.
            assertTrue(AppDriver.waitUntil(() -> upgradeDialog(login) != null, 10000));
            DialogFragment dialog = upgradeDialog(login);
            assertIs(BlockingUpgradeDialog.class, dialog);
            // A blocking upgrade cannot be dismissed with back.
            assertFalse(dialog.isCancelable());
            dialog.getDialog().findViewById(R.id.dialogButtonOk).performClick();
            Intent upgrade = shadowOf(login).getNextStartedActivity();
            // The upgrade link is built from the trading URL: the /TradingAPI/ part is removed and
            // /Pages/Upgrade appended to the host part that remains.
            assertEquals(newer.getTradingUrl().replace("/TradingAPI/", "") + "/Pages/Upgrade", upgrade.getDataString());
        } finally {
            Controller.getInstance().releaseNetwork();
            newer.stop();
            forgetVersionCheck();
        }
    }

    @Test
    public void versionsCompareByTheLastPartOfTheAppVersion() throws Exception {
        loginScreen(); // the app is version 4.2.21635
        // The app's last version part is 21635. A latest of 21636 offers an upgrade, and a minimum
        // of 21636 blocks use.
        CommonController.UpdateInfo same = versions("20000", "21635"), newer = versions("20000", "21636"),
                required = versions("21636", "21636"), unreadable = versions("x", "4.2.21636");
        assertEquals("21635", same.getCurrentVersion());
        assertTrue(same.isUpdated() && same.canOperate());
        assertTrue(!newer.isUpdated() && newer.canOperate()); // an optional upgrade
        assertTrue(!required.isUpdated() && !required.canOperate()); // a blocking upgrade
        // A minimum of "x" and a dotted latest are not read as higher versions, so neither blocks
        // the app.
        assertTrue(unreadable.isUpdated() && unreadable.canOperate()); // what cannot be read blocks nothing
        // With no minimum given, no minimal version is reported.
        assertNull(versions(null, null).getServerMinimalVersion(false));
    }

    static CommonController.UpdateInfo versions(String minimum, String latest) {
        // Properties set to null are stored as JSON null, so the DTO fields stay null.
        JsonObject o = new JsonObject();
        o.addProperty("MinimumRequiredVersion", minimum);
        o.addProperty("LatestVersion", latest);
        // UpdateInfo is an inner class, so it is created on the Controller instance; Gson maps the
        // JSON property names onto the DTO.
        return Controller.getInstance().new UpdateInfo(new Gson().fromJson(o, GetVersionInformationResponseDTO.class));
    }

    @Test
    public void initialScreenFollowsThePreference() throws Exception {
        Activity login = loginScreen();
        // With no messages waiting, the choice is not overridden by the messages screen.
        Controller.getInstance().getClientMessages().clear(); // no messages waiting
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(login);
        prefs.edit().putString("preference_initial_screen", "orders").commit();
        // the first look resets a stored choice to the default (once per install)
        assertEquals(DashboardActivity.class.getName(), ActivityHelper.getIntentForInitialScreen(login).getComponent().getClassName());
        prefs.edit().putString("preference_initial_screen", "orders").commit();
        Intent orders = ActivityHelper.getIntentForInitialScreen(login);
        // A choice of orders leads to the deals screen with its orders-mode extra set.
        assertEquals("com.garvatix.ifx.activity.DealsListsActivity", orders.getComponent().getClassName());
        assertTrue(orders.getBooleanExtra("com.garvatix.ifx.activity.DealsListsActivity.EXTRA_ORDERS_MODE", false));
        prefs.edit().putString("preference_initial_screen", "nonsense").commit();
        // An unknown value falls back to the dashboard.
        assertEquals(DashboardActivity.class.getName(), ActivityHelper.getIntentForInitialScreen(login).getComponent().getClassName());
    }
}
