/*
 * Application class that sets up crash reporting, analytics, connection handling, theming, widgets
 * and lifecycle callbacks on creation, and holds app-wide state. It offers a locale limited to the
 * supported languages, a theme id, lazily created session settings, and an inactivity timer that
 * runs a task after the timeout chosen in preferences. Its getResources override rescales display
 * density on every call, using the density first seen on the device times a user scale from
 * preferences. The annotation sets up crash reports sent as JSON over HTTP after a dialog.
 */
package com.garvatix.ifx.util;

import android.content.res.Resources;
import android.os.Build;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;
import android.webkit.WebView;

import com.garvatix.Log;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.InactivityTask;
import com.garvatix.ifx.activity.helper.InfoHelper;
import com.garvatix.ifx.activity.recycle.utils.MiniChartPeriodHelper;
import com.garvatix.ifx.controller.ConnectionManager;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.widget.WidgetController;
import com.localytics.android.Localytics;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The crash reports leave out the shared preference with the key preference_password. The logcat
 * arguments take the last 300 lines in time format.
 */
@ReportsCrashes(
                    formKey = "",
                    reportType = HttpSender.Type.JSON,
                    mode = ReportingInteractionMode.DIALOG,
                    resDialogText = R.string.crash_dialog_text,
                    resDialogTitle = R.string.crash_dialog_title,

                    customReportContent = {ReportField.REPORT_ID, ReportField.APP_VERSION_NAME, ReportField.PHONE_MODEL, ReportField.BRAND, ReportField.STACK_TRACE, ReportField.LOGCAT, ReportField.DUMPSYS_MEMINFO, ReportField.INITIAL_CONFIGURATION, ReportField.CRASH_CONFIGURATION, ReportField.APP_VERSION_CODE, ReportField.PACKAGE_NAME,
                                          ReportField.PRODUCT, ReportField.ANDROID_VERSION, ReportField.BUILD, ReportField.TOTAL_MEM_SIZE, ReportField.AVAILABLE_MEM_SIZE, ReportField.CUSTOM_DATA,
                                          ReportField.DISPLAY, ReportField.USER_APP_START_DATE, ReportField.USER_CRASH_DATE, ReportField.SHARED_PREFERENCES,ReportField.SETTINGS_SYSTEM, ReportField.SETTINGS_SECURE},
                    excludeMatchingSharedPreferencesKeys = "preference_password",
                    logcatArguments = { "-t", "300", "-v", "time" }

            )


public class TradingApplication
        extends MultiDexApplication
{
    // Per-instance tag taken from the runtime class's simple name.
    private final String TAG = this.getClass().getSimpleName();


    private Locale defaultLocale;
    private Locale applicationLocale;
    private int themeId;
    private SessionSettings sessionSettings;
    // 0 means not loaded yet; getDensityScale reads the preference on first use.
    private float mDensityScale=0f;

    private CountDownTimer timer;

    // Static so the unscaled device density is captured only once; later reads of DisplayMetrics
    // already return the scaled value.
    private static float defaultDensity = -1.0f;

    static {
        //Make the app-compat vectors work in XML on older Android versions:
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }



    @Override
    public void onCreate() {
        super.onCreate();

        // Crash reporting is set up before the rest of startup so that later failures are
        // reported, and its default sender is replaced with a custom one.
        ACRA.init(this);
        ACRA.getErrorReporter().setReportSender(new CrashReportSender(this));

        AppAnalyzer.initialize(this);
        Localytics.autoIntegrate(this);

        // Captured before any locale changes are made, so it keeps the device's startup locale.
        defaultLocale = Locale.getDefault();
        try {
            // A failure here is only logged and startup goes on, so later code may run with the
            // connection manager not initialised.
            ConnectionManager.getInstance().init(this);
        } catch (XmlPullParserException | IOException e) {
            Log.d(TAG, Log.getStackTraceString(e));
        }

        // Reading resources here already goes through the density-scaling getResources override.
        String whiteLabel = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("preference_white_label", this.getResources().getString(R.string.whitelabel));
        // After we get the white label we do set application theme

        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        Common.setApplicationTheme(this, whiteLabel);
        // Run after setApplicationTheme has received the label, so setTheme uses whatever themeId
        // holds at that point.
        setTheme(getThemeId());

        Controller.getInstance().setApplication(this);
        Log.setContext(this);


        TrackingUtils.initialize(this);


        // The new handler logs diagnostic info and the stack trace, then passes the exception on
        // to the previously installed handler.
        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {

                // Dump diagnostic info before handing over to the previous handler
                new InfoHelper(TradingApplication.this).dumpToLog();
                Log.d(TAG, Log.getStackTraceString(throwable));

                oldHandler.uncaughtException(thread, throwable);
            }
        });




        WidgetController.getInstance().updateWidgets(this);


        NewsDatabase.obtain(this);

        LifeCycleCallback lifeCycleCallback = new LifeCycleCallback(this);
        lifeCycleCallback.addOnDispatchListener(AppAnalyzer.getDispatchListener());
        registerActivityLifecycleCallbacks(lifeCycleCallback);


        // WebView content debugging is enabled only in debug builds and on API 19 or higher, where
        // the call exists.
        if(Common.isDebug(this) && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT )
        {
            //Enable debugging into Browser dev tools:
            android.webkit.WebView.setWebContentsDebuggingEnabled(true);
        }


        MiniChartPeriodHelper.getInstance().initialize(this);
    }


    // Created on first request, with the trade history default set to true.
    public SessionSettings getSessionSettings() {
        if (sessionSettings == null) {
            initSessionSettings();
        }

        return sessionSettings;
    }

    // Resolved once and cached. The system locale is kept only when its language is in
    // language_values, otherwise en-GB is used. For example, with values {"en", "de"}, de_DE is
    // kept and ja_JP becomes en_GB.
    public Locale getApplicationLocale() {
        if (applicationLocale == null) {
            List<String> values = Arrays.asList(getResources().getStringArray(R.array.language_values));
            Locale systemLocale = getResources().getConfiguration().locale;
            if (values.contains(systemLocale.getLanguage())) {
                applicationLocale = systemLocale;
            } else {
                applicationLocale = new Locale("en", "gb");
            }
        }

        return applicationLocale;
    }

    // The same rule as the getter applies: an unsupported language falls back to en-GB instead of
    // being stored.
    public void setApplicationLocale(Locale newLocale) {
        String[] stringArray = getResources().getStringArray(R.array.language_values);
        List<String> language_values = Arrays.asList(stringArray);
        if (!language_values.contains(newLocale.getLanguage())) {
            applicationLocale = new Locale("en", "gb");
        } else {
            this.applicationLocale = newLocale;
        }
    }

    public int getThemeId() {
        return themeId;
    }

    public void setThemeId(int themeId) {
        this.themeId = themeId;
    }

    public Locale getDefaultLocale() {
        return defaultLocale;
    }

    // Cancels the timer without clearing the field, so a later restart simply replaces it.
    public void stopInactivityTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    // When the task shows its dialog, this returns without cancelling the running timer.
    // Preference "-1" disables the timer, "0" means 10 seconds, and any other value is minutes.
    // For example, "5" gives 5 * 1000 * 60 = 300000 ms. A value that is not a number makes
    // Integer.valueOf throw.
    public void restartInactivityTimer(InactivityTask taskToExecute) {
        if (taskToExecute.showDialogIfNeed()) {
            return;
        }
        stopInactivityTimer();
        String inactivityTimeout = PreferenceManager.getDefaultSharedPreferences(this).getString("preference_inactivity_timeout", "-1");
        if ("-1".equals(inactivityTimeout)) {
            return;
        }
        int inactivityTimeoutMins;
        long timeoutMillis;
        if ("0".equals(inactivityTimeout)) {
            timeoutMillis = 10 * 1000;
        } else {
            inactivityTimeoutMins = Integer.valueOf(inactivityTimeout);
            timeoutMillis = inactivityTimeoutMins * 1000 * 60;
        }
        // Ticks come every second but do nothing; only onFinish acts, running the task once when
        // the time is up.
        timer = new CountDownTimer(timeoutMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                taskToExecute.run();
            }
        };
        timer.start();

    }

    private void initSessionSettings() {
        sessionSettings = new SessionSettings();
        sessionSettings.setTradeHistoryDefault(true);
    }

    // Every Resources handed out passes through the density rewrite, which changes the shared
    // DisplayMetrics in place.
    @Override
    public Resources getResources() {
        Resources resources = fixDeviceDensity(super.getResources());
        return resources;
    }

    private Resources fixDeviceDensity(Resources resources) {
        // Remember the device density once, then apply the user's scale on top of it
        if(defaultDensity < 0)
        {
            defaultDensity = resources.getDisplayMetrics().density;
        }
        // For example, a device density of 2.0 with scale 1.25 gives 2.5. Because defaultDensity
        // stays at 2.0, repeated calls do not compound the scale.
        resources.getDisplayMetrics().density = defaultDensity * getDensityScale(resources);
        return resources;
    }

    // The preference string is parsed as a float, with the default scale string from resources,
    // and the result is cached. A parsed value of 0 matches the not-loaded marker, so it is read
    // again on each call.
    public float getDensityScale(Resources resources) {
        if (mDensityScale == 0f) {
            mDensityScale = Float.valueOf(
                    PreferenceManager.getDefaultSharedPreferences(this).getString(
                            "preference_density_scale",
                            resources.getString(R.string.default_scale)
                    )
            );
        }
        return mDensityScale;
    }

    // This changes only the cached scale, not the preference; the next getResources call applies
    // it.
    public void setDensityScale(float mDensityScale) {
        this.mDensityScale = mDensityScale;
    }
}
