/*
 * Routes app debug output to android.util.Log under a tag made of a branded prefix plus the
 * caller's tag, with six categories that each print only when their flag is on. setContext must
 * run first: it reads each flag from the default shared preferences, falling back to a boolean
 * resource, and builds the prefix from a string resource. Category methods such as streaming or
 * http check their flag and log at debug level, while d, w and e log unconditionally. A setter
 * overrides one flag at runtime until setContext runs again.
 */
package com.garvatix;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garvatix.ifx.R;

public class Log
{
    /**
     * Prefix ending in a dot, set by setContext; until then it is null, so concatenation yields
     * tags starting with the text null.
     */
    private static String strTag;
    /**
     * Category switches, false until setContext or a setter changes them.
     */
    private static boolean logStreaming = false;
    private static boolean logHttp = false;
    private static boolean logChart = false;
    private static boolean logController = false;
    private static boolean logPing = false;
    private static boolean logWidget = false;

    /**
     * Kept so shouldLog can read default values from resources.
     */
    private static Context context;

    private Log()
    {
    }

    public static void setLogChart(boolean logChart)
    {
        Log.logChart = logChart;
    }

    public static void setLogController(boolean logController)
    {
        Log.logController = logController;
    }

    public static void setLogHttp(boolean logHttp)
    {
        Log.logHttp = logHttp;
    }

    public static void setLogStreaming(boolean logStreaming)
    {
        Log.logStreaming = logStreaming;
    }

    public static void setLogPing(boolean logPing)
    {
        Log.logPing = logPing;
    }

    public static void setLogWidget(boolean logWidget)
    {
        Log.logWidget = logWidget;
    }

    /**
     * Overwrites all six flags from stored preferences, so earlier setter calls are replaced.
     * Example: a whitelabel string of abc gives the prefix abc., and a call tagged Net then logs
     * under abc.Net.
     */
    public static void setContext(Context mContext)
    {
        Log.context = mContext;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        logStreaming = shouldLog("preference_log_streaming",R.bool.default_log_streaming,sharedPref);
        logHttp = shouldLog("preference_log_http",R.bool.default_log_http,sharedPref);
        logChart = shouldLog("preference_log_chart",R.bool.default_log_chart,sharedPref);
        logController = shouldLog("preference_log_controller",R.bool.default_log_controller,sharedPref);
        logPing = shouldLog("preference_log_ping",R.bool.default_log_ping,sharedPref);
        logWidget = shouldLog("preference_log_widget",R.bool.default_log_widget,sharedPref);


        final String litString = mContext.getResources().getString(R.string.whitelabel);
        strTag = litString + ".";
    }

    /**
     * Each category method prints at debug level only when its own flag is set, using the prefix
     * plus the caller's tag.
     */
    public static void streaming(String strTag, String string)
    {
        if(logStreaming) android.util.Log.d(Log.strTag + strTag, string);
    }

    public static void http(String strTag, String string)
    {
        if(logHttp) android.util.Log.d(Log.strTag + strTag, string);
    }

    public static void chart(String strTag, String string)
    {
        if(logChart) android.util.Log.d(Log.strTag + strTag, string);
    }

    public static void controller(String strTag, String string)
    {
        if(logController) android.util.Log.d(Log.strTag + strTag, string);
    }

    public static void ping(String strTag, String string)
    {
        if(logPing) android.util.Log.d(Log.strTag + strTag, string);
    }

    public static void widget(String strTag, String string)
    {
        if(logWidget) android.util.Log.d(Log.strTag + strTag, string);
    }

    // the following pass straight through
    public static void d(String strTag, String string)
    {
        android.util.Log.d(Log.strTag + strTag, string);
    }
    public static void d(String strTag, String string, Throwable tr)
    {
        android.util.Log.d(Log.strTag + strTag, string, tr);
    }
    public static void w(String strTag, String string)
    {
        android.util.Log.w(Log.strTag + strTag, string);
    }
    public static void e(String strTag, String string)
    {
        android.util.Log.e(Log.strTag + strTag, string);
    }
    public static void e(String strTag, String string, Throwable tr)
    {
        android.util.Log.e(Log.strTag + strTag, string, tr);
    }
    /**
     * Formats a throwable's stack trace with no prefix and no flag check.
     */
    public static String getStackTraceString(Throwable tr)
    {
        return android.util.Log.getStackTraceString(tr);
    }

    /**
     * A value stored under key wins; if none is stored, the boolean resource defaultValue is used.
     * It reads context, so it only works after setContext has set it.
     */
    private static boolean shouldLog(String key, int defaultValue, SharedPreferences sharedPref)
    {
        return sharedPref.getBoolean(key, context.getResources().getBoolean(defaultValue));
    }
}
