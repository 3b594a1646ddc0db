/*
 * Stores per-user tooltip flags in one private SharedPreferences file through a lazily created
 * process-wide instance. alreadyShown reads the flag for a tag and user pair, giving false when
 * none is stored, and setShown stores true.
 */
package com.garvatix.ifx.tooltip;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers which tooltips each user has confirmed, keyed by tooltip tag and user name.
 */
public class TooltipPreferenceHelper {
    private static final String PREFERENCES_NAME = "tooltips";
    private static TooltipPreferenceHelper sInstance;

    private final SharedPreferences mPreferences;

    private TooltipPreferenceHelper(Context context) {
        // The application context is used so that the process-wide instance does not keep the
        // caller's context.
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized TooltipPreferenceHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TooltipPreferenceHelper(context);
        }
        return sInstance;
    }

    public boolean alreadyShown(String tag, String user) {
        return mPreferences.getBoolean(key(tag, user), false);
    }

    public void setShown(String tag, String user) {
        // apply writes to disk in the background, but alreadyShown sees the new value at once.
        mPreferences.edit().putBoolean(key(tag, user), true).apply();
    }

    private static String key(String tag, String user) {
        // For example, tag "a" and user "u" give the key "a:u".
        return tag + ":" + user;
    }
}
