/*
 * Receives every activity lifecycle callback and funnels it through dispatchEvent, which
 * timestamps a per-instance LifeRecord, hands it to registered listeners, and optionally logs it.
 * Records live in mRecords under a class-name-plus-hash key and are dropped on destroy. With
 * analytics on, the first CREATE of an application-start class records the delay since
 * setApplicationStartMonitorClasses was called. dispatchEvent holds mLock, and the listener list
 * has its own lock.
 */
package com.garvatix.ifx.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.Controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class LifeCycleCallback implements Application.ActivityLifecycleCallbacks {

    public final static String TAG = "LifeCycleCallback";

    /**
     * One value per lifecycle callback; passed to listeners and printed in log lines.
     */
    enum EVENT {
        CREATE,
        START,
        RESUME,
        PAUSE,
        STOP,
        DESTROY,
        SAVE_INSTANCE,
    }

    /**
     * Timing state for one activity instance; -1 in the time fields means no event has been
     * recorded yet.
     */
    static final class LifeRecord {
        private
        final String mClassName;
        private final String mHash;
        private long mCreateTime = -1;
        private long mPrevEvent = -1;
        private long mLastEvent = -1;
        private boolean isCreated;

        LifeRecord(String clazz, String hash) {
            this.mClassName = clazz;
            this.mHash = hash;
        }

        void setCreateTime(long time) {
            this.mCreateTime = time;
        }

        /**
         * Shifts the previous last event into mPrevEvent, so getDiff always measures the two most
         * recent events.
         */
        public void setLastEvent(long time) {
            mPrevEvent = mLastEvent;
            mLastEvent = time;
        }

        /**
         * Returns 0 until two events exist; events at 100 and 250 give 150.
         */
        public long getDiff() {
            if (mPrevEvent != -1 && mLastEvent != -1) {
                return mLastEvent - mPrevEvent;
            }
            return 0;
        }

        public long getLastEvent() {
            return mLastEvent;
        }

        public long getCreateTime() {
            return mCreateTime;
        }

        public boolean isCreated() {
            return isCreated;
        }

        public void setIsCreated(boolean created) {
            this.isCreated = created;
        }

        public long getCreateDiff() {
            return mLastEvent - mCreateTime;
        }

        public String getClassName() {
            return mClassName;
        }

        /**
         * Combines the simple class name and hex hash, for example MainActivity@1a2b3c, to tell
         * apart instances of one class.
         */
        public String getTag() {
            return String.format("%s@%s", mClassName, mHash);
        }
    }

    /**
     * Serialises dispatchEvent so record updates and the start-delay check happen one event at a
     * time.
     */
    private final Object mLock = new Object();

    /**
     * When set, replaces every record tag in log output.
     */
    private String mTag = null;

    private String[] mClasses = null;
    private String[] mApplicationStartClasses;
    /**
     * Keyed by makeKey, so each live activity instance has its own record.
     */
    private final HashMap<String, LifeRecord> mRecords = new HashMap<String, LifeRecord>();
    /**
     * Guarded by its own monitor so listeners can be added or removed without taking mLock.
     */
    private final ArrayList<OnDispatchListener> mListeners = new ArrayList<OnDispatchListener>();
    private int mLogLevel = Log.INFO;
    /**
     * Selects the log pattern with time differences over the one with the raw timestamp.
     */
    private boolean isShowTimeDiff = true;
    private boolean isLogEnable = false;
    private boolean isAnalyticsEnable = true;

    private long mApplicationStartTime = -1;

    private static final String outPattern = "Event: %s :In %s";
    private static final String timeOutPattern = "Event: %s :In %s at: %d";
    private static final String timeDiffOutPattern = "Event: %s :In %s Td: %d Cc: %d";
    /**
     * Start delays above this many milliseconds (60 seconds) are not sent to AppAnalyzer.
     */
    private static final long MAX_START_DELAY = 60000;

    /**
     * Leaves both class lists null and the start time at -1 until the setters are called.
     */
    public LifeCycleCallback() {

    }

    /**
     * Loads both class lists from resources; the second call also marks the application start
     * time.
     */
    public LifeCycleCallback(Context context) {
        Resources res = context.getResources();
        setMonitorClass(res.getStringArray(R.array.activityMonitorClasses));
        setApplicationStartMonitorClasses(res.getStringArray(R.array.applicationStartMonitorClasses));
    }

    public LifeCycleCallback setMonitorClass(String... clazz) {
        mClasses = clazz;
        return this;
    }

    /**
     * Calling this stamps the reference time for the start-delay measurement, so call it at
     * startup.
     */
    public LifeCycleCallback setApplicationStartMonitorClasses(String... classes) {
        mApplicationStartClasses = classes;
        mApplicationStartTime = System.currentTimeMillis();
        return this;
    }

    /**
     * Not validated here; a level outside the six Log constants makes log throw on the first
     * logged event.
     */
    public LifeCycleCallback setLogLevel(int level) {
        mLogLevel = level;
        return this;
    }

    public LifeCycleCallback setTag(String tag) {
        mTag = tag;
        return this;
    }

    public LifeCycleCallback setLogEnable(boolean enable) {
        isLogEnable = enable;
        return this;
    }

    public LifeCycleCallback setAnalyticsEnable(boolean enable) {
        isAnalyticsEnable = enable;
        return this;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        dispatchEvent(activity, EVENT.CREATE);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        dispatchEvent(activity, EVENT.START);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resume clears and pause sets the controller's paused flag before filtering, so it is
        // updated for every activity.
        Controller.getInstance().setApplicationOnPause(false);
        dispatchEvent(activity, EVENT.RESUME);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Controller.getInstance().setApplicationOnPause(true);
        dispatchEvent(activity, EVENT.PAUSE);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        dispatchEvent(activity, EVENT.STOP);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        dispatchEvent(activity, EVENT.SAVE_INSTANCE);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        dispatchEvent(activity, EVENT.DESTROY);
        // Removal runs after dispatch so the DESTROY event still sees the record; a later instance
        // gets a new hash and a fresh record.
        mRecords.remove(makeKey(activity));
    }

    /**
     * Returns null when the event is filtered out, otherwise the updated record.
     */
    private LifeRecord dispatchEvent(Activity activity, EVENT event) {
        synchronized (mLock) {
            // Skips all work unless debug is reported, logging or analytics is enabled and the
            // activity is in the monitor list.
            if (!Common.isDebug(activity) || !isAnyLogEnable() || !haveClass(activity)) {
                return null;
            }
            LifeRecord rec = getRecord(activity);
            rec.setLastEvent(System.currentTimeMillis());
            final String className = activity.getLocalClassName();
            // The CREATE timestamp becomes the base for the Cc value in the log and for the start
            // delay.
            if (event == EVENT.CREATE) {
                rec.setCreateTime(rec.getLastEvent());
            }
            // Iterating a copy keeps the loop unaffected by listeners added or removed during
            // dispatch.
            final OnDispatchListener[] listeners;
            synchronized (mListeners) {
                listeners = mListeners.toArray(new OnDispatchListener[0]);
            }
            for (final OnDispatchListener listener : listeners) {
                listener.dispatchEvent(activity, rec, event);
            }

            if (isLogEnable) {
                if (isShowTimeDiff) {
                    // Td is the gap since this record's previous event, Cc the time since its
                    // CREATE.
                    log(
                            rec.getTag(),
                            String.format(
                                    Locale.ENGLISH,
                                    timeDiffOutPattern,
                                    event,
                                    className, rec.getDiff(), rec.getLastEvent() - rec.getCreateTime()));
                } else {
                    log(
                            rec.getTag(),
                            String.format(
                                    Locale.ENGLISH,
                                    timeOutPattern,
                                    event,
                                    className, rec.getLastEvent()));
                }
            }

            if (isAnalyticsEnable) {
                // Marks the record once its first RESUME arrives.
                if (!rec.isCreated() && event == EVENT.RESUME) {
                    rec.setIsCreated(true);
                }

                // Only a CREATE of an application-start class is measured; the lastEvent check
                // excludes an unset time.
                if (event == EVENT.CREATE && haveApplicationStartClass(activity) && rec.getLastEvent() > 0) {
                    // For example, a start time of 1000 and a create at 1800 give 800, which is at
                    // most 60000 and is inserted.
                    final long startDelay = rec.getCreateTime() - mApplicationStartTime;
                    if (startDelay <= MAX_START_DELAY) {
                        AppAnalyzer.insert(AppAnalyzer.KEY_APP_CREATE, startDelay);
                    }
                    // The list is cleared after the first matching CREATE, even if the delay was
                    // too large to insert.
                    mApplicationStartClasses = null;
                }
            }
            return rec;
        }
    }

    private void log(String tag, String msg) {
        // The per-record tag is used only when no fixed tag was set.
        tag = mTag != null ? mTag : tag;
        switch (mLogLevel) {
            case Log.VERBOSE:
                Log.v(tag, msg);
                break;
            case Log.DEBUG:
                Log.d(tag, msg);
                break;
            case Log.INFO:
                Log.i(tag, msg);
                break;
            case Log.WARN:
                Log.w(tag, msg);
                break;
            case Log.ERROR:
                Log.e(tag, msg);
                break;
            case Log.ASSERT:
                Log.wtf(tag, msg);
                break;
            // Any level other than the six Log constants ends here.
            default:
                throw new UnsupportedOperationException("Log level is unknown :(");
        }
    }

    /**
     * Creates the record lazily on the first event that passes the filter for an instance.
     */
    private LifeRecord getRecord(Activity activity) {
        final String key = makeKey(activity);
        LifeRecord rec = mRecords.get(key);
        if (rec == null) {
            rec = new LifeRecord(activity.getClass().getSimpleName(), Integer.toHexString(activity.hashCode()));
            mRecords.put(key, rec);
        }
        return rec;
    }

    /**
     * Class name plus hex identity hash, so two instances of one class get different keys.
     */
    private String makeKey(final Activity activity) {
        return String.format("%s%s", activity.getClass().getName(), Integer.toHexString(activity.hashCode()));
    }

    /**
     * An activity matches if its full name, simple name or local class name is in the list.
     */
    private boolean haveClass(Activity activity) {
        return haveClass(activity.getClass().getName()) || haveClass(activity.getClass().getSimpleName()) || haveClass(activity.getLocalClassName());
    }

    private boolean haveApplicationStartClass(final Activity activity) {
        return haveApplicationStartClass(activity.getClass().getName())
                || haveApplicationStartClass(activity.getClass().getSimpleName())
                || haveApplicationStartClass(activity.getLocalClassName());
    }

    private boolean haveApplicationStartClass(final String className) {
        return Common.contains(mApplicationStartClasses, className, false);
    }

    private boolean haveClass(String name) {
        return Common.contains(mClasses, name, true);
    }

    /**
     * True when at least one output is on; dispatchEvent does nothing when this is false.
     */
    public final boolean isAnyLogEnable() {
        return isLogEnable || isAnalyticsEnable;
    }

    public final void addOnDispatchListener(final OnDispatchListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public final void removeOnDispatchListener(final OnDispatchListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Called synchronously inside dispatchEvent while mLock is held, before logging and analytics.
     */
    interface OnDispatchListener {
        void dispatchEvent(Activity activity, LifeRecord record, EVENT event);
    }
}
