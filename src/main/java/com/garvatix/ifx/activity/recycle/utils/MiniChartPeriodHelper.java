/*
 * Remembers the chart period chosen for each account operator and market pair so the same period
 * is used again on later lookups. Choices live in an in-memory map backed by the charts
 * SharedPreferences file. Entries are keyed by the pair's string form and store the interval in
 * milliseconds. setMarketInterval writes both stores and then notifies registered listeners.
 * byIndex and getDefaultInterval read the period values array directly, so initialize must run
 * with a Context first.
 */
package com.garvatix.ifx.activity.recycle.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.v4.util.Pair;

import com.garvatix.ifx.R;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.controller.Controller;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 用于在进入新界面的情况下保持原有的历史线图的颗粒度
 */
public class MiniChartPeriodHelper {

  public static final String PREFS_CHART_INTERVAL = "charts";

  public static final String TAG = "MiniChartPeriodHelper";

  /**
   * volatile so the double-checked creation in getInstance publishes a fully constructed instance.
   */
  private static volatile MiniChartPeriodHelper sInstance;

  private String[] mChartPeriodEntries;
  private String[] mChartPeriodValues;
  private int valuesLength;
  /**
   * Keys are Pair(accountOperatorId, marketId); Pair equality compares both members, so separately
   * created pairs find the same entry.
   */
  private final HashMap<Pair, PriceBarsInterval> mIntervalMaps;
  private final ArrayList<OnMarketIntervalChangeListener> mIntervalChangeListeners;

  public interface OnMarketIntervalChangeListener {
    void onMarketIntervalChangeListener(long accountOperatorId, long marketId,
        PriceBarsInterval interval);
  }

  public MiniChartPeriodHelper() {
    mIntervalMaps = new HashMap<>();
    mIntervalChangeListeners = new ArrayList<>();
  }

  public static MiniChartPeriodHelper getInstance() {
    if (sInstance == null) {
      synchronized (MiniChartPeriodHelper.class) {
        if (sInstance == null) {
          sInstance = new MiniChartPeriodHelper();
        }
      }
    }
    return sInstance;
  }

  /**
   * Loads the parallel values and entries arrays once; later calls do nothing while both are set.
   * Values are numeric strings matched against interval milliseconds, and entries are the labels
   * at the same index.
   */
  public void initialize(Context context) {
    synchronized (this) {
      if (mChartPeriodValues == null || mChartPeriodEntries == null) {
        final Resources res = context.getResources();
        mChartPeriodValues = res.getStringArray(R.array.chart_history_period_values);
        mChartPeriodEntries = res.getStringArray(R.array.chart_history_period_entries);
        valuesLength = mChartPeriodValues.length;
      }
    }
  }

  public PriceBarsInterval getMarketInterval(long accountOperatorId, long marketId) {
    return getMarketInterval(Pair.create(accountOperatorId, marketId));
  }

  public void clear() {
    mIntervalMaps.clear();
  }

  /**
   * Checks the map first, then the preferences file. A stored preference is cached in the map. The
   * default used when nothing is stored is not cached, so later lookups repeat the preference
   * check.
   */
  public PriceBarsInterval getMarketInterval(Pair marketPair) {
    PriceBarsInterval interval = mIntervalMaps.get(marketPair);
    if (interval == null) {
      final Context context =
          Controller.getInstance().getApplication();
      SharedPreferences preferences = context.getSharedPreferences(PREFS_CHART_INTERVAL, Context.MODE_PRIVATE);
      if (preferences.contains(marketPair.toString())) {
        //有查看过的周期
        interval =
            new PriceBarsInterval(preferences.getLong(marketPair.toString(), getDefaultInterval()));
        mIntervalMaps.put(marketPair, interval);
      } else {
        interval = new PriceBarsInterval(getDefaultInterval());
      }
    }
    return interval;
  }

  public void setMarketInterval(PriceBarsInterval interval, long accountOperatorId,
      long marketId) {
    final Pair marketPair = Pair.create(accountOperatorId, marketId);
    mIntervalMaps.put(marketPair, interval);

    final Context context = Controller.getInstance().getApplication();
    SharedPreferences preferences = context.getSharedPreferences(PREFS_CHART_INTERVAL, Context.MODE_PRIVATE);
    // apply writes asynchronously, but the map already holds the new value, so immediate reads see
    // it.
    preferences.edit()
        .putLong(marketPair.toString(), interval.getIntervalMillisec())
        .apply();

    // Listeners run synchronously on the caller's thread after both stores are updated.
    for (OnMarketIntervalChangeListener listener : mIntervalChangeListeners) {
      listener.onMarketIntervalChangeListener(accountOperatorId, marketId, interval);
    }
  }

  /**
   * get value from time period entries by index
   *
   * @param index
   * @return
   */
  public Long byIndex(int index) {
    // Parses the value at index; an index outside the array throws.
    return Long.valueOf(mChartPeriodValues[index]);
  }

  /**
   * Returns the label for a period value, or the number as text when it is not in the table or
   * initialize has not run.
   */
  public String byValue(long value) {
    if (mChartPeriodEntries != null && mChartPeriodValues != null) {
      for (int i = 0; i < valuesLength; i++) {
        if (Long.valueOf(mChartPeriodValues[i]) == value) {
          return mChartPeriodEntries[i];
        }
      }
    }

    return String.valueOf(value);
  }

  /**
   * Cycles through period indexes with wrap-around: with 5 periods, 3 gives 4 and 4 gives 0.
   * Before initialize the index is returned unchanged.
   */
  public int next(int value) {
    if (mChartPeriodValues != null) {
      if (value >= mChartPeriodValues.length - 1) {
        value = 0;
      } else {
        value += 1;
      }
    }
    return value;
  }

  /**
   * Index of the period after this market's current one, found by its millisecond value as text.
   */
  public int nextFor(long accountId, long marketId) {
    PriceBarsInterval interval = getMarketInterval(accountId, marketId);
    return next(indexByValue(interval.getIntervalMillisec() + ""));
  }

  /**
   * A value missing from the table falls back to the default period index from the default
   * preferences, so callers always get an index rather than -1.
   */
  public int indexByValue(String timePeriodValue) {
    if (mChartPeriodValues != null) {
      for (int i = 0; i < valuesLength; i++) {
        if (mChartPeriodValues[i].equals(timePeriodValue)) {
          return i;
        }
      }
    }
    Context context = Controller.getInstance().getApplication();
    return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(
            "preference_default_chat_time_period",
            context.getString(R.string.default_default_chat_time_period)));
  }

  /**
   * The preference holds an index into the values array as a string; a stored "2" selects the
   * third period value.
   */
  public final long getDefaultInterval() {
    Context context = Controller.getInstance().getApplication();
    final int defaultIndex = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
            .getString("preference_default_chat_time_period",
                context.getString(R.string.default_default_chat_time_period)));
    return Long.valueOf(mChartPeriodValues[defaultIndex]);
  }

  /**
   * A listener added twice is called twice per change and needs two removals.
   */
  public void addOnMarketIntervalChangeListener(OnMarketIntervalChangeListener listener) {
    mIntervalChangeListeners.add(listener);
  }

  public void removeOnMarketIntervalChangeListener(OnMarketIntervalChangeListener listener) {
    mIntervalChangeListeners.remove(listener);
  }



}
