/*
 * Collects timing statistics for named app operations and writes them out as an HTML report. Each
 * operation is a GroupKey, which pairs a display name with a report group. A static map holds one
 * AnalyzeHolder per key, created on the first start or insert, and each holder accumulates the
 * sample count, minimum, maximum and total in milliseconds. Callers bracket work with start and
 * stop, or insert a duration they measured, and these calls record nothing until initialize or
 * setEnable turns recording on. A lifecycle listener ends screen-load timings when activities
 * resume and files them under derived "(open)" keys, and dumpToFile groups and sorts the valid
 * holders into a report with device details.
 */
package com.garvatix.ifx.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.garvatix.Log;
import com.garvatix.ifx.activity.ApplyForAccountActivity;
import com.garvatix.ifx.activity.ChartActivity;
import com.garvatix.ifx.activity.DealTicketActivity;
import com.garvatix.ifx.activity.DealsListsActivity;
import com.garvatix.ifx.activity.DetailedViewActivity;
import com.garvatix.ifx.activity.EconomicCalendarActivity;
import com.garvatix.ifx.activity.ForgottenPasswordActivity;
import com.garvatix.ifx.activity.HTMLAccountPageActivity;
import com.garvatix.ifx.activity.HelpActivity;
import com.garvatix.ifx.activity.LiveChatWebActivity;
import com.garvatix.ifx.activity.MarketInformationLiteActivity;
import com.garvatix.ifx.activity.NewsListActivity;
import com.garvatix.ifx.activity.OpenDemoAccountActivity;
import com.garvatix.ifx.activity.OrderActivity;
import com.garvatix.ifx.activity.PositionActivity;
import com.garvatix.ifx.activity.PriceAlertDealTicketActivity;
import com.garvatix.ifx.activity.PriceAlertListActivity;
import com.garvatix.ifx.activity.TradeHistoryActivity;
import com.garvatix.ifx.activity.WatchListEditActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.controller.Controller;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppAnalyzer {

    /**
     * Identifies one measured operation by its display name and its report group. equals and
     * hashCode use both strings, so two instances built from the same texts reach the same holder
     * in the map. This lets keys built fresh on each call find earlier samples.
     */
    public static class GroupKey {

        /**
         * Display name of the operation. Some constants carry %s placeholders that the get...Key
         * factory methods fill in. It must not be null, because equals and hashCode dereference
         * it.
         */
        private final String Key;
        /**
         * Report group name. A null group is replaced by an empty string, which the report lists
         * under the no-group heading.
         */
        private String Group;

        public GroupKey(final String key, final String group) {
            super();
            Key = key;
            Group = group;
            // Normalizing here lets equals and hashCode use Group without meeting null.
            validate();
        }

        public String getKey() {
            validate();
            return Key;
        }

        public String getGroup() {
            validate();
            return Group;
        }

        /**
         * Maps a null group to an empty string and returns this so the call can be chained.
         */
        private GroupKey validate() {
            if (Group == null) {
                Group = "";
            }
            return this;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof GroupKey) {
                GroupKey p = (GroupKey) o;
                return Key.equals(p.getKey())
                        && Group.equals(p.getGroup());
            }
            // An object that is neither a GroupKey nor this same instance falls through to Object
            // identity, which gives false here.
            return super.equals(o);
        }

        @Override
        public int hashCode() {
            // The sum of both hashes agrees with equals, since equal keys have equal strings. Two
            // keys whose name and group are swapped get the same hash but are still told apart by
            // equals.
            int hash = Key.hashCode() + Group.hashCode();
            return hash;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) + ": key = " + Key + ", group = " + Group;
        }
    }

    /**
     * Running statistics for one GroupKey, in milliseconds: the number of samples, their total,
     * the smallest and largest, and the start time of a measurement in progress. The mutating
     * methods are synchronized on the holder, so samples added from several threads do not lose
     * counts.
     */
    public static class AnalyzeHolder {

        /**
         * Marker for a min, max or start time that has not been set.
         */
        public static final int NOT_SET = -1;
        private final GroupKey mKey;
        /**
         * Number of samples added through insert; isValid needs it above zero.
         */
        private int callCount;
        /**
         * Sum of all sample durations, divided by callCount for the average.
         */
        private long times = 0;
        /**
         * Starting at -1 lets the first non-negative sample become the maximum through the plain
         * greater-than test.
         */
        private long maxTime = NOT_SET;
        /**
         * insert compares this explicitly against NOT_SET; otherwise -1 would stay the minimum
         * forever.
         */
        private long minTime = NOT_SET;
        /**
         * Wall-clock time of the current start, or NOT_SET when no measurement is running.
         */
        private long startTime = NOT_SET;

        AnalyzeHolder(GroupKey key) {
            mKey = key;
        }

        public GroupKey getKey() {
            return mKey;
        }

        /**
         * Begins a measurement. Calling it again before stop just moves the start time forward and
         * discards the earlier one.
         */
        public synchronized AnalyzeHolder start() {
            Log.d(TAG, "start: " + mKey.getKey());
            startTime = System.currentTimeMillis();
            return this;
        }

        public synchronized AnalyzeHolder stop() {
            // A stop with no preceding start adds no sample.
            if (startTime != NOT_SET) {
                Log.d(TAG, "stop: " + mKey.getKey());
                long currentTime = System.currentTimeMillis();
                insert(currentTime - startTime);
                // Clearing the start means a second stop adds nothing until start is called again.
                startTime = NOT_SET;
            }
            return this;
        }

        /**
         * Adds one duration sample. For example, samples of 120, 80 and 200 give min 80, max 200,
         * total 400, count 3 and, after integer division, average 133.
         */
        public synchronized AnalyzeHolder insert(long time) {
            if (time > maxTime) {
                maxTime = time;
            }
            if (time < minTime || minTime == NOT_SET) {
                minTime = time;
            }
            times += time;
            ++callCount;
            Log.d(TAG, "insert: " + mKey.getKey() + ", time: " + time + " ms, average: " + average() + " ms, count: " + callCount);
            return this;
        }

        /**
         * True between a start and the stop that ends it.
         */
        public boolean isStarted() {
            return startTime != NOT_SET;
        }

        /**
         * Holders that never received a sample are left out of getHolders, and so out of the dump
         * and the report.
         */
        public boolean isValid() {
            return callCount > 0;
        }

        public synchronized int getCallCount() {
            return callCount;
        }

        public synchronized long min() {
            return minTime;
        }

        public synchronized long max() {
            return maxTime;
        }

        public synchronized long average() {
            // Integer division truncates, so a total of 250 over 3 calls gives 83. When the total
            // is zero it returns zero directly, which also avoids dividing by a zero call count.
            return times != 0 ? times / callCount : times;
        }

        /**
         * Puts the holder back into a not-started state. With the count at -1, isValid is false,
         * so the holder drops out of reports. With isStarted false, a stop with a replacement key
         * records nothing more from it until start runs again.
         */
        public void recycle() {
            callCount = -1;
            minTime = NOT_SET;
            maxTime = NOT_SET;
            times = NOT_SET;
            startTime = NOT_SET;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) + "{" + mKey + "}: isValid = " + isValid() + ", isStarted = " + isStarted();
        }
    }

    /**
     * Log tag used by every message this class writes.
     */
    public static final String TAG = AppAnalyzer.class.getSimpleName();
    /**
     * Formatted with the report's path on the device and a timestamp that serves as the target
     * file name, then logged and shown as a toast.
     */
    private static final String FILE_DUMP_MESSAGE = "Dump finished! You can pull file with command: adb -d pull %s C:\\CI_dumps\\%s.html";

    /**
     * Global switch checked by start, both stop methods and insert; false until initialize or
     * setEnable sets it.
     */
    private static boolean isEnable;

    /**
     * Report group names. Groups appear in the alphabetical order of these strings, because
     * getHolders collects them in a TreeMap.
     */
    public static final String GROUP_FEEDBACK = "Feedback",
            GROUP_LOGIN = "Login",
            GROUP_SEARCH = "Search",
            GROUP_MARKET = "Market",
            GROUP_TRADE = "Trade",
            GROUP_ORDER = "Order",
            GROUP_WATCHLIST = "Watchlist",
            GROUP_CHART = "Chart",
            GROUP_ALERTS = "Alerts list",
            GROUP_ORDERS = "Orders list",
            GROUP_ALERT = "Alert",
            GROUP_HISTORY = "History",
            GROUP_POSITIONS = "Positions",
            GROUP_SINGLE_POSITION = "Single position",
            GROUP_NEWS = "News",
            GROUP_MORE = "More",
            GROUP_ACCOUNT = "Account",
            GROUP_NAVIGATION_BAR = "Navigation bar",
            GROUP_MINICHART_SINGLE_POSITION = "Minichart (single position)";

    /**
     * Heading used in the report for holders whose group is empty.
     */
    private static final String NO_GROUP = "No group";

    /**
     * The single %s receives the formatted time of the report.
     */
    private static final String HTML_FILE_HEADER = "<html><body>" +
            "<tr>\n" +
            "\t<td align=\"left\" style=\"padding-right: 20px;\"><font size=\"3\"><b>Sample Trader android application performance analysis</b></font></td>\n" +
            "</tr>" +
            "\n" +
            "<p></p>\n" +
            "<tr>\n" +
            "\t<td align=\"left\" style=\"padding-right: 20px;\"><b><i>%s</i></b>\n" +
            "</tr>";
    /**
     * Column headings of the timing table; times are shown in seconds.
     */
    private static final String HTML_HEADER = "<table border=\"1\" rules=\"all\">" +
            "\n\t<tr>" +
            "\n\t\t<th align=\"left\" style=\"padding-right: 20px;\">Operation</th>" +
            "\n\t\t<th align=\"left\" style=\"padding-right: 20px;\">Call count</th>" +
            "\n\t\t<th align=\"left\" style=\"padding-right: 20px;\">Min. time (sec)</th>" +
            "\n\t\t<th align=\"left\" style=\"padding-right: 20px;\">Max. time (sec)</th>" +
            "\n\t\t<th align=\"left\" style=\"padding-right: 20px;\">Avg. time (sec)</th>" +
            "\n\t</tr>\n";
    /**
     * Group heading row spanning all five timing columns.
     */
    private static final String HTML_GROUP_HEADER = "<tr bgcolor=\"#b6d7a8\">\n" +
            "\t<td colspan=\"5\" ><i><b>%s</b></i></td>\n" +
            "</tr>";
    /**
     * Five cells in order: operation name, call count, min, max and average, with the average
     * highlighted.
     */
    private static final String HTML_ROW = "<tr>\n" +
            "\t<td bgcolor=\"#ffffff\"style=\"padding-right: 20px;\">%s</td>\n" +
            "\t<td bgcolor=\"#ffffff\" style=\"padding-right: 20px;\">%s</td>\n" +
            "\t<td bgcolor=\"#ffffff\" style=\"padding-right: 20px;\">%s</td>\n" +
            "\t<td bgcolor=\"#ffffff\" style=\"padding-right: 20px;\">%s</td>\n" +
            "\t<td bgcolor=\"#ead1dc\"><b>%s</b></td>\n" +
            "</tr>\n";

    /**
     * Opens the device table; rows below are label and value pairs.
     */
    private static final String HTML_DEVICE_ROW_HEADER = "<table>\n" +
            "<th align=\"left\" style=\"padding-right: 20px;\">Device information<th>\n";
    /**
     * Takes a label and a value, each rendered as a small-font cell.
     */
    private static final String HTML_DEVICE_ROW = "<tr>\n" +
            "\t\t<td style=\"padding-right: 20px;\">\n" +
            "\t\t\t<font size=\"2\">%s</font>\n" +
            "\t\t</td>\n" +
            "\t\t<td>\n" +
            "\t\t\t<font size=\"2\"><b>%s</b></font>\n" +
            "\t\t</td>\n" +
            "\t</tr>\n";
    /**
     * Matches a word, a colon, optional spaces and a run of digits, as in a meminfo line; group 2
     * holds the number.
     */
    private static final Pattern EXEC_PATTERN = Pattern.compile("([a-zA-Z]+):\\s*(\\d+)");
    /**
     * Initial value of the flag that decides whether an unknown CPU row is written.
     */
    private static final boolean displaySingleCpu = true;

    /**
     * Predefined operations. Names containing %s are templates that the factory methods below
     * format into concrete keys. openKeyFromOrigin turns a load key into the matching (open) key,
     * which is where screen timings are stored.
     */
    public static final GroupKey KEY_APP_CREATE = new GroupKey("App create", GROUP_LOGIN),
            KEY_TRY_OUR_APP = new GroupKey("Try our app", GROUP_LOGIN),
            KEY_LOG_IN = new GroupKey("Log in", GROUP_LOGIN),
            KEY_FORGOTTEN_PASSWORD_LOAD = new GroupKey("Forgotten password (load)", GROUP_LOGIN),
            KEY_OPEN_DEMO_ACCOUNT_LOAD = new GroupKey("Open demo account (load)", GROUP_LOGIN),
            KEY_CREATE_ACCOUNT_LOAD = new GroupKey("Create account (load)", GROUP_LOGIN),

            KEY_SEARCH = new GroupKey("Search", GROUP_SEARCH),

            KEY_MARKET_DETAIL_LOAD = new GroupKey("Market detail (load)", GROUP_WATCHLIST),
            KEY_ADD_MARKET_TO_WATCHLIST = new GroupKey("Add Market to Watchlist", GROUP_WATCHLIST),

            KEY_MARKET_INFORMATION_LOAD = new GroupKey("Market information (load)", GROUP_MARKET),
            KEY_TRADE_LOAD = new GroupKey("Trade (load)", GROUP_MARKET),
            KEY_ORDER_LOAD = new GroupKey("Order (load)", GROUP_MARKET),

            KEY_CHART_LOAD = new GroupKey("Chart (load)", GROUP_CHART),
            KEY_MODIFY_CHART_PERIOD = new GroupKey("Modify Chart Period", GROUP_CHART),

            KEY_MINI_CHART_LOAD = new GroupKey("Mini chart load (%s, %s)", GROUP_WATCHLIST),
            KEY_MINI_CHART_DETAIL_LOAD = new GroupKey("Mini chart detail load (%s, %s)", GROUP_MINICHART_SINGLE_POSITION),

            KEY_EDIT_WATCH_LIST_LOAD = new GroupKey("Edit watchlists screen (load)", GROUP_WATCHLIST),

            KEY_TRADE_DO = new GroupKey("Trade do", GROUP_TRADE),
            KEY_TRADE_DO_SUCCESSFUL = new GroupKey("Trade do (successful)", GROUP_TRADE),
            KEY_TRADE_DO_WITH_STOP_SUCCESSFUL = new GroupKey("Trade do with stop (successful)", GROUP_TRADE),
            KEY_TRADE_DO_ERROR = new GroupKey("Trade do (error)", GROUP_TRADE),

            KEY_TRADE_OK = new GroupKey("Trade ok", GROUP_TRADE),
            KEY_TRADE_MARGIN = new GroupKey("Trade margin", GROUP_TRADE),
            KEY_TRADE_MARGIN_SUCCESSFUL = new GroupKey("Trade margin (successful)", GROUP_TRADE),
            KEY_TRADE_MARGIN_ERROR = new GroupKey("Trade margin (error)", GROUP_TRADE),

            KEY_ORDERS_LOAD = new GroupKey("Order screen (load)", GROUP_ORDERS),

            KEY_ORDER_PLACE = new GroupKey("Order place", GROUP_ORDER),
            KEY_ORDER_PLACE_SUCCESSFUL = new GroupKey("Order place (successful)", GROUP_ORDER),
            KEY_ORDER_AMEND_SUCCESSFUL = new GroupKey("Order amend (successful)", GROUP_ORDER),
            KEY_ORDER_PLACE_ERROR = new GroupKey("Order place (error)", GROUP_ORDER),
            KEY_ORDER_DELETE = new GroupKey("Order delete", GROUP_ORDER),
            KEY_STOP_AND_LIMIT_UPDATE_FULL_FILLED = new GroupKey("Stop/Limit update (full filled)", GROUP_ORDER),

            KEY_ALERTS_LOAD = new GroupKey("Alerts screen (load)", GROUP_ALERTS),
            KEY_EDIT_ALERTS_LOAD = new GroupKey("Edit alerts screen (load)", GROUP_ALERTS),
            KEY_ALERT_LOAD = new GroupKey("Alert (load)", GROUP_ALERT),
            KEY_ALERT_PLACE = new GroupKey("Alert place", GROUP_ALERT),
            KEY_ALERT_DELETE = new GroupKey("Alert delete", GROUP_ALERT),

            KEY_HISTORY_TRADE_LOAD = new GroupKey("History trade (load)", GROUP_HISTORY),
            KEY_HISTORY_ORDER_LOAD = new GroupKey("History order (load)", GROUP_HISTORY),

            KEY_POSITIONS_LOAD = new GroupKey("Positions \"%s\" (load)", GROUP_POSITIONS),
            KEY_POSITIONS_AMALGAMATE_CHANGE_MODE = new GroupKey("Positions amalgamate change (%s -> %s)", GROUP_POSITIONS),

            KEY_SINGLE_POSITION_LOAD = new GroupKey("Single position (load)", GROUP_SINGLE_POSITION),
            KEY_SINGLE_POSITION_CLOSE = new GroupKey("Single position close", GROUP_SINGLE_POSITION),

            KEY_NEWS_LOAD = new GroupKey("News (load)", GROUP_NEWS),

            KEY_ECONOMIC_CALENDAR = new GroupKey("Economic calendar (load)", GROUP_MORE),
            KEY_ACCOUNT_FOUNDING = new GroupKey("Account founding (load)", GROUP_MORE),
            KEY_UPDATE_DETAILS = new GroupKey("Update details (load)", GROUP_MORE),
            KEY_VIEW_STATEMENT = new GroupKey("View statement (load)", GROUP_MORE),
            KEY_LIVE_CHAT = new GroupKey("Live Chat (load)", GROUP_MORE),
            KEY_HELP = new GroupKey("Help (load)", GROUP_MORE),
            KEY_STOP_AND_LIMIT_LOAD = new GroupKey("Stop/Limit (load)", GROUP_MORE),

            KEY_WATCHLISTS_VIEW_CHANGE_MODE = new GroupKey("Watchlists view mode change (%s -> %s)", GROUP_WATCHLIST),
            KEY_POSITION_VIEW_CHANGE_MODE = new GroupKey("Positions view mode change (%s -> %s)", GROUP_POSITIONS),
            KEY_MINI_CHART_VIEW_CHANGE_MODE = new GroupKey("Mini chart view mode change (%s -> %s)", GROUP_WATCHLIST),

            KEY_FEEDBACK_SUBMIT = new GroupKey("Feedback submit", GROUP_FEEDBACK),
            KEY_ACCOOUNT_INFO_LOAD = new GroupKey("Account Information", GROUP_NAVIGATION_BAR),
            KEY_ADD_FUNDS = new GroupKey("Add/Withdraw Funds", GROUP_ACCOUNT);

    /**
     * Keys checked by isNeedGATrack. The (open) entries have two spaces before the parenthesis
     * because openKeyFromOrigin keeps the space in front of (load) and then adds another. For
     * example, Market information (load) becomes Market information  (open), which equals the
     * entry here.
     */
    public static final GroupKey[] GA_PERFORMANCE_KEYS = {KEY_APP_CREATE, KEY_LOG_IN,
            KEY_TRADE_DO_SUCCESSFUL, KEY_ORDER_PLACE_SUCCESSFUL, new GroupKey("Market information  (open)", GROUP_MARKET),
            KEY_MARKET_INFORMATION_LOAD, new GroupKey("Chart  (open)", GROUP_CHART), KEY_CHART_LOAD, KEY_MODIFY_CHART_PERIOD,
            new GroupKey("History trade  (open)", GROUP_HISTORY), KEY_HISTORY_TRADE_LOAD
            , new GroupKey("History order  (open)", GROUP_HISTORY), KEY_HISTORY_ORDER_LOAD
            , new GroupKey("News  (open)", GROUP_NEWS), KEY_NEWS_LOAD
            , new GroupKey("Economic calendar  (open)", GROUP_MORE), KEY_ECONOMIC_CALENDAR
    };

    /**
     * One holder per key, shared across threads. Both getHolders and ofKey synchronize on this map
     * whenever they read or change it.
     */
    private static final HashMap<GroupKey, AnalyzeHolder> mData = new HashMap<>();

    /**
     * Recording is enabled when the preference_analyze_performance setting is true, or when
     * isGAEnable reports true. When the setting is unset, it defaults to Common.isDebug. This must
     * run before start, stop or insert record anything.
     */
    public static void initialize(final Context context) {
        boolean isEnable = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_analyze_performance", Common.isDebug(context));
        AppAnalyzer.isEnable = isEnable || AppAnalyzer.isGAEnable();
    }

    private static boolean isGAEnable() {
        // Any state from the controller other than -2 counts as enabled.
        return Controller.getInstance().getGAState() != -2;
    }

    /**
     * Returns a snapshot of the valid holders, grouped by group name. The outer map is a TreeMap,
     * so groups come out in string order with an empty group first, and each list is sorted by
     * operation name. The lists are new, but the holders in them are the live objects, so their
     * values can still change after this returns.
     */
    public static Map<String, ArrayList<AnalyzeHolder>> getHolders() {
        synchronized (mData) {
            Map<String, ArrayList<AnalyzeHolder>> holders = new TreeMap<>();
            AnalyzeHolder holder;
            String key;
            ArrayList<AnalyzeHolder> values = null;
            for (Map.Entry<GroupKey, AnalyzeHolder> entry : mData.entrySet()) {
                holder = entry.getValue();
                if (!holder.isValid()) {
                    continue;
                }
                key = entry.getKey().getGroup();
                if (!holders.containsKey(key)) {
                    values = new ArrayList<>();
                    holders.put(key, values);
                } else {
                    values = holders.get(key);
                }
                values.add(holder);
            }

            for (String k : holders.keySet()) {
                Collections.sort(holders.get(k), new Comparator<AnalyzeHolder>() {
                    @Override
                    public int compare(AnalyzeHolder lhs, AnalyzeHolder rhs) {
                        // Uses String.compareTo, so names starting with uppercase letters sort
                        // before lowercase ones.
                        return lhs.getKey().Key.compareTo(rhs.getKey().Key);
                    }
                });
            }

            return holders;
        }
    }

    /**
     * Overrides the switch set by initialize at any time; holders already recorded are kept.
     */
    public static void setEnable(final boolean enable) {
        isEnable = enable;
    }

    /**
     * Creates the holder if it is absent, so any key, including one built on the fly, can be
     * timed.
     */
    public static void start(final GroupKey key) {
        if (isEnable) {
            final AnalyzeHolder holder = ofKey(key, true);
            if (holder != null) {
                holder.start();
            } else {
                Log.e(TAG, "start: key not found - " + key);
            }
        }
    }

    /**
     * Looks up the holder without creating it, so stopping a key that was never started only logs
     * an error.
     */
    public static void stop(final GroupKey key) {
        if (isEnable) {
            final AnalyzeHolder holder = ofKey(key, false);
            if (holder != null) {
                holder.stop();
            } else {
                Log.e(TAG, "stop: key not found - " + key);
            }
        }
    }

    /**
     * Measures from the start time of key's holder but records the elapsed time under replacement,
     * creating that holder if needed. key's own holder gets no sample and keeps its start time
     * unless recycle clears it. A holder that exists but is not started is skipped without
     * logging.
     */
    public static void stop(final GroupKey key, final GroupKey replacement, boolean recycle) {
        if (isEnable) {
            final AnalyzeHolder holder = ofKey(key, false);
            if (holder != null && holder.isStarted()) {
                ofKey(replacement, true).insert(System.currentTimeMillis() - holder.startTime);

                if (recycle) {
                    holder.recycle();
                }
            } else if (holder == null) {
                Log.e(TAG, "stop replace: key not found - " + key);
            }
        }
    }

    /**
     * True only when isGAEnable holds and key equals one of GA_PERFORMANCE_KEYS by both name and
     * group.
     */
    private static boolean isNeedGATrack(final GroupKey key) {
        if (isGAEnable()) {
            for (GroupKey k : GA_PERFORMANCE_KEYS) {
                if (k.equals(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Records a duration the caller measured, creating the holder on first use.
     */
    public static void insert(final GroupKey key, final long duration) {
        if (isEnable) {
            final AnalyzeHolder holder = ofKey(key, true);
            if (holder != null) {
                holder.insert(duration);
            } else {
                Log.e(TAG, "insert: key not found - " + key);
            }
        }
    }

    /**
     * Looks up the holder while holding the map lock. With create set, it adds a missing holder,
     * so one GroupKey value gets one holder even when two threads ask at once.
     */
    private static AnalyzeHolder ofKey(final GroupKey key, final boolean create) {
        synchronized (mData) {
            AnalyzeHolder holder = mData.get(key);
            if (holder == null && create) {
                holder = new AnalyzeHolder(key);
                mData.put(key, holder);
            }
            return holder;
        }
    }

    /**
     * Writes each valid operation's average, in milliseconds, to the error log, in the same order
     * the report uses.
     */
    public static void dump() {
        Map<String, ArrayList<AnalyzeHolder>> holders = getHolders();
        ArrayList<AnalyzeHolder> values;
        for (String p : holders.keySet()) {
            values = holders.get(p);
            for (AnalyzeHolder value : values) {
                Log.e(TAG, value.mKey.getKey() + ": " + value.average());
            }
        }
    }

    /**
     * Targets the app's private files directory, built from the package name.
     */
    public static void dumpToFile() {
        AppAnalyzer.dumpToFile(new File(String.format("/data/data/%s/files", Controller.getInstance().getApplication().getPackageName())));
    }

    /**
     * Writes the report to ci_dump.html in the given directory, or in external storage when that
     * directory cannot be created or written. It then copies the file to a CIF folder on external
     * storage when possible and announces the final path in the log and a toast. It reads the
     * application and connectivity service through Controller.
     */
    public static void dumpToFile(final File fdFilesDirectory) {
        File filesDirectory;
        // The result of mkdirs is ignored; the exists and canWrite checks below decide which
        // directory is used.
        fdFilesDirectory.mkdirs();
        if (fdFilesDirectory.exists() && fdFilesDirectory.canWrite()) {
            filesDirectory = fdFilesDirectory;
        } else {
            filesDirectory = Environment.getExternalStorageDirectory();
        }
        if (filesDirectory != null && filesDirectory.canWrite()) {
            FileWriter fw = null;
            try {
                final File ciDumpFile = new File(filesDirectory,
                        "ci_dump.html");
                // The snapshot is taken before writing, so the tables reflect a single moment.
                final Map<String, ArrayList<AnalyzeHolder>> holders = getHolders();
                fw = new FileWriter(ciDumpFile);
                // kk is the hour from 1 to 24, and z appends the name of the default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("kk:mm:ss dd-MM-yyy z", Locale.US);
                sdf.setTimeZone(TimeZone.getDefault());
                fw.write(String.format(HTML_FILE_HEADER, sdf.format(new Date(System.currentTimeMillis()))));

                fw.write("<p></p>");
                //device info
                fw.write(HTML_DEVICE_ROW_HEADER);
                fw.write(String.format(HTML_DEVICE_ROW, "OS version", System.getProperty("os.version")));
                fw.write(String.format(HTML_DEVICE_ROW, "OS name ", System.getProperty("os.name")));
                // The integer API level is printed through %s.
                fw.write(String.format(HTML_DEVICE_ROW, "API level", Build.VERSION.SDK_INT));
                fw.write(String.format(HTML_DEVICE_ROW, "Device", Build.DEVICE));
                fw.write(String.format(HTML_DEVICE_ROW, "Model", Build.MODEL));
                fw.write(String.format(HTML_DEVICE_ROW, "Product", Build.PRODUCT));
                fw.write(String.format(HTML_DEVICE_ROW, "Manufacturer", Build.MANUFACTURER));
                fw.write(String.format(HTML_DEVICE_ROW, "Hardware", Build.HARDWARE));
                // SUPPORTED_ABIS exists from API 21 onward, so older devices get no ABI row.
                if (Build.VERSION.SDK_INT >= 21) {
                    fw.write(String.format(HTML_DEVICE_ROW, "CPU_ABI", Arrays.toString(Build.SUPPORTED_ABIS)));
                }
                fw.write(String.format(HTML_DEVICE_ROW, "Connection type", getNetworkType()));

                fw.write(String.format(HTML_DEVICE_ROW, "Max. heap", Common.formatSize(Runtime.getRuntime().maxMemory())));
                // totalMemory is the heap the runtime currently holds, so this figure includes the
                // free space shown in the next row.
                fw.write(String.format(HTML_DEVICE_ROW, "Used heap", Common.formatSize(Runtime.getRuntime().totalMemory())));
                fw.write(String.format(HTML_DEVICE_ROW, "Free heap", Common.formatSize(Runtime.getRuntime().freeMemory())));

                fw.write(String.format(HTML_DEVICE_ROW, "Max. native heap", Common.formatSize(Debug.getNativeHeapSize())));
                fw.write(String.format(HTML_DEVICE_ROW, "Used native heap", Common.formatSize(Debug.getNativeHeapAllocatedSize())));
                fw.write(String.format(HTML_DEVICE_ROW, "Free native heap", Common.formatSize(Debug.getNativeHeapFreeSize())));

                boolean singleCpuNotDetected = displaySingleCpu;

                boolean ramNotDetected = true;
                //send 'cat' command to find cpuinfo data
                try {
                    // Reads /proc/cpuinfo through a shell cat. A failure here or in the meminfo
                    // read is caught below, and the unknown rows are then written for whatever was
                    // not detected.
                    String info = Common.streamToString(Runtime.getRuntime().exec("cat /proc/cpuinfo").getInputStream());
                    Matcher matcher;
                    if (info != null) {
                        String[] cpuInfos = info.split("\n");
                        for (String res : cpuInfos) {
                            // Only the first processor line matters. number stays 0, so only
                            // cpu0's maximum frequency is read, and then the loop breaks.
                            if (res.contains("processor")) {
                                int number = 0;
                                String cpuInfoResponse = Common.streamToString(Runtime.getRuntime().exec(String.format("cat /sys/devices/system/cpu/cpu%s/cpufreq/cpuinfo_max_freq", number)).getInputStream());
                                if (cpuInfoResponse != null) {
                                    String frequency[] = cpuInfoResponse.split("\n");
                                    if (frequency.length != 0 && !TextUtils.isEmpty(frequency[0])) {
                                        // cpuinfo_max_freq is in kHz, so dividing by 1000 gives
                                        // MHz; for example, 1800000 becomes 1800.0 MHz. A
                                        // non-numeric first line throws and is caught by the outer
                                        // handler.
                                        fw.write(String.format(HTML_DEVICE_ROW, String.format("CPU #%s", number), String.format("%s MHz", ((double) Long.valueOf(frequency[0].trim())) / 1000)));
                                    }
                                }
                                // Set even when no frequency row was written, so finding a
                                // processor line is enough to suppress the unknown CPU row.
                                singleCpuNotDetected = false;
                                break;
                            }
                        }
                    }

                    info = Common.streamToString(Runtime.getRuntime().exec("cat /proc/meminfo").getInputStream());
                    if (info != null) {
                        String[] memInfos = info.split("\n");
                        if (memInfos.length > 0) {
                            for (String res : memInfos) {
                                // MemTotal is given in kB. For MemTotal: 3800000 kB the pattern
                                // captures 3800000, and multiplying by 1024 gives bytes for
                                // Common.formatSize. If find fails, group throws, and the catch
                                // below handles it.
                                if (res.contains("MemTotal")) {
                                    matcher = EXEC_PATTERN.matcher(res);
                                    matcher.find();
                                    fw.write(String.format(HTML_DEVICE_ROW, "RAM", Common.formatSize(Long.valueOf(matcher.group(2)) * 1024)));
                                    ramNotDetected = false;
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Written when no processor line was found, or when reading failed before one was.
                if (singleCpuNotDetected) {
                    fw.write(String.format(HTML_DEVICE_ROW, "CPU", "unknown"));
                }
                if (ramNotDetected) {
                    fw.write(String.format(HTML_DEVICE_ROW, "RAM", "unknown"));
                }

                fw.write("</table>");

                fw.write("<p></p>");

                fw.write(HTML_HEADER);
                for (String p : holders.keySet()) {
                    ArrayList<AnalyzeHolder> groupValues = holders.get(p);
                    // Groups with an empty name, from keys built with a null or empty group, get
                    // the NO_GROUP heading.
                    if (TextUtils.isEmpty(p)) {
                        p = NO_GROUP;
                    }
                    fw.write(String.format(HTML_GROUP_HEADER, p));
                    for (AnalyzeHolder value : groupValues) {
                        // Milliseconds become seconds through division by 1000.0, so 1250 ms shows
                        // as 1.25.
                        fw.write(String.format(HTML_ROW, value.mKey.getKey(), value.getCallCount(),
                                value.min() / 1000.0, value.max() / 1000.0, value.average() / 1000.0));
                    }
                }
                fw.write("</table></body></html>");
                fw.flush();
                // Closed here so the file is complete before it is copied. The finally block
                // closes again to cover exits through an exception.
                fw.close();

                String path = null;
                // External storage is preferred for the copy. On paths under /storage/emulated/,
                // the legacy mount is used instead when it is writable.
                File emulated = Environment.getExternalStorageDirectory();
                if (emulated != null && emulated.canWrite()) {
                    path = emulated.getPath();
                    if (path.startsWith("/storage/emulated/")) {
                        File legacy = new File("/storage/emulated/legacy/");
                        if (legacy.exists() && legacy.canWrite()) {
                            path = legacy.getPath();
                        }
                    }

                    File ciFolder = new File(path, "CIF");
                    ciFolder.mkdirs();
                    File copyDump = new File(ciFolder, "ci_dump.html");
                    // Any earlier copy is deleted first, so Common.copy writes to a missing file.
                    if (copyDump.exists()) {
                        copyDump.delete();
                    }
                    Common.copy(ciDumpFile, copyDump);
                    path = copyDump.getPath();
                } else {
                    // Without writable external storage, the message points at the original file.
                    path = ciDumpFile.getPath();
                }

                // The second argument is a timestamp used as the suggested local file name.
                String message = String.format(FILE_DUMP_MESSAGE, path, new SimpleDateFormat("kk_mm_dd_MM_yyy", Locale.ENGLISH).format(new Date(System.currentTimeMillis())));
                Log.e(TAG, message);
                Toast.makeText(Controller.getInstance().getApplication(), message, Toast.LENGTH_LONG).show();
            } catch (IOException ioex) {
                ioex.printStackTrace();
            } finally {
                if (fw != null) {
                    try {
                        fw.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } else {
            Log.e(TAG, "Can't  write file to storage!");
        }
    }


    /**
     * Lazily builds one shared lifecycle listener; the method is synchronized so concurrent first
     * calls still create a single instance. The listener acts only on RESUME events whose record
     * reports not created, and treats the resumed screen as the end of a timing. The initial
     * screen stops the login or try-our-app timing directly. The other listed screens stop their
     * load key and store the sample under the derived (open) key.
     */
    static synchronized LifeCycleCallback.OnDispatchListener getDispatchListener() {
        if (mDispatchListener == null) {
            mDispatchListener = new LifeCycleCallback.OnDispatchListener() {
                @Override
                public void dispatchEvent(final Activity activity, final LifeCycleCallback.LifeRecord rec, final LifeCycleCallback.EVENT event) {
                    final Controller controller = Controller.getInstance();
                    if (event == LifeCycleCallback.EVENT.RESUME && !rec.isCreated()) {
                        if (activity.getClass().getCanonicalName()
                                .equals(ActivityHelper.getInitialScreen(controller.getApplication()).getCanonicalName())) {
                            // Prelogin mode decides whether the started timing is counted as a try
                            // or as a log-in.
                            AppAnalyzer.stop(controller.isPreloginMode() ? KEY_TRY_OUR_APP : KEY_LOG_IN);
                        } else if (activity instanceof OpenDemoAccountActivity) {
                            doActivityRecord(KEY_OPEN_DEMO_ACCOUNT_LOAD);
                        } else if (activity instanceof ApplyForAccountActivity) {
                            doActivityRecord(KEY_CREATE_ACCOUNT_LOAD);
                        } else if (activity instanceof ForgottenPasswordActivity) {
                            doActivityRecord(KEY_FORGOTTEN_PASSWORD_LOAD);
                        } else if (activity instanceof WatchListEditActivity) {
                            doActivityRecord(KEY_EDIT_WATCH_LIST_LOAD);
                        } else if (activity instanceof DetailedViewActivity) {
                            doActivityRecord(KEY_MARKET_DETAIL_LOAD);
                        } else if (activity instanceof MarketInformationLiteActivity) {
                            doActivityRecord(KEY_MARKET_INFORMATION_LOAD);
                        } else if (activity instanceof DealTicketActivity && !(activity instanceof OrderActivity)) {
                            doActivityRecord(KEY_TRADE_LOAD);
                        } else if (activity instanceof OrderActivity) {
                            // Recycling clears the order-load start time, so later resumes add no
                            // sample until KEY_ORDER_LOAD is started again.
                            doActivityRecord(KEY_ORDER_LOAD, true);
                        } else if (activity instanceof ChartActivity) {
                            doActivityRecord(KEY_CHART_LOAD);
                        } else if (activity instanceof TradeHistoryActivity) {
                            doActivityRecord(KEY_HISTORY_TRADE_LOAD);
                        } else if (activity instanceof PositionActivity) {
                            doActivityRecord(KEY_SINGLE_POSITION_LOAD);
                        } else if (activity instanceof DealsListsActivity) {
                            // The orders-mode extra separates the orders list from the positions
                            // list, which share one activity class.
                            if (activity.getIntent() != null && activity.getIntent()
                                    .hasExtra("com.garvatix.ifx.activity.DealsListsActivity.EXTRA_ORDERS_MODE")) {
                                doActivityRecord(KEY_ORDERS_LOAD);
                            } else {
                                doActivityRecord(KEY_POSITIONS_LOAD);
                            }
                        } else if (activity instanceof PriceAlertListActivity) {
                            doActivityRecord(KEY_ALERTS_LOAD);
                        } else if (activity instanceof PriceAlertDealTicketActivity) {
                            doActivityRecord(KEY_ALERT_LOAD);
                        } else if (activity instanceof NewsListActivity) {
                            doActivityRecord(KEY_NEWS_LOAD);
                        } else if (activity instanceof EconomicCalendarActivity) {
                            doActivityRecord(KEY_ECONOMIC_CALENDAR);
                        } else if (activity instanceof HelpActivity) {
                            doActivityRecord(KEY_HELP);
                        } else if (activity instanceof LiveChatWebActivity) {
                            doActivityRecord(KEY_LIVE_CHAT);
                        } else if (activity instanceof HTMLAccountPageActivity) {
                            // Account pages supply their own key through getAnalyzeKey.
                            doActivityRecord(((HTMLAccountPageActivity) activity).getAnalyzeKey());
                        }
                    }
                }
            };
        }
        return mDispatchListener;
    }

    /**
     * Records without recycling, so the load holder keeps its start time.
     */
    private static void doActivityRecord(final GroupKey key) {
        doActivityRecord(key, false);
    }

    private static void doActivityRecord(final GroupKey key, final boolean recycle) {
        stop(key, openKeyFromOrigin(key), recycle);
    }

    /**
     * Cuts the name at its first parenthesis and appends " (open)", keeping the group. Search has
     * no parenthesis and becomes Search (open). Chart (load) keeps its trailing space and becomes
     * Chart  (open) with two spaces, matching GA_PERFORMANCE_KEYS.
     */
    private static GroupKey openKeyFromOrigin(final GroupKey origin) {
        String gKey = origin.getKey();
        int pos = gKey.indexOf("(");
        if (pos != -1) {
            gKey = gKey.substring(0, pos);
        }
        return new GroupKey(String.format("%s (open)", gKey), origin.getGroup());
    }

    /**
     * Fills the positions template from the layout preference. True, or
     * defaultAlternativeMarketsView when the preference is unset, gives Positions "Plain view"
     * (load); otherwise the name uses Box view.
     */
    public static GroupKey getPositionAndOrdersKey(final Context context) {
        return new GroupKey(
                String.format(
                        KEY_POSITIONS_LOAD.getKey(),
                        PreferenceManager.getDefaultSharedPreferences(
                                context).getBoolean("preference_alternative_positions_view",
                                Controller.defaultAlternativeMarketsView) ? "Plain view" : "Box view"),
                KEY_POSITIONS_LOAD.getGroup());
    }

    /**
     * next set to true gives (Amalgamate -> Not amalgamate); false gives the reverse.
     */
    public static GroupKey getPositionAndOrdersAmalgamateChangeKey(final boolean next) {
        return new GroupKey(
                String.format(KEY_POSITIONS_AMALGAMATE_CHANGE_MODE.getKey(), next ? "Amalgamate" : "Not amalgamate", next ? "Not amalgamate"
                        : "Amalgamate"), KEY_POSITIONS_AMALGAMATE_CHANGE_MODE.getGroup());
    }

    /**
     * next set to true gives (Plain view -> BoxView); false gives (Box view -> Plain view).
     */
    public static GroupKey getPositionAndOrdersViewModeChangeKey(final boolean next) {
        return new GroupKey(String.format(KEY_POSITION_VIEW_CHANGE_MODE.getKey(), next ? "Plain view" : "Box view", next ? "BoxView" : "Plain view"), KEY_POSITION_VIEW_CHANGE_MODE.getGroup());
    }

    /**
     * Same naming as the positions variant, using the watchlists template.
     */
    public static GroupKey getWatchListsViewModeChangeKey(final boolean next) {
        return new GroupKey(String.format(KEY_WATCHLISTS_VIEW_CHANGE_MODE.getKey(), next ? "Plain view" : "Box view", next ? "BoxView" : "Plain view"), KEY_WATCHLISTS_VIEW_CHANGE_MODE.getGroup());
    }

    /**
     * The current chart type from Controller becomes the first name and next the second. For
     * example, current 1 and next 3 give Mini chart view mode change (Candle -> Line).
     */
    public static GroupKey getMiniChartViewModeChangeKey(final int next) {
        String key = String.format(KEY_MINI_CHART_VIEW_CHANGE_MODE.getKey(), getMiniChartModeName(Controller.getInstance().getMiniChartType()), getMiniChartModeName(next));
        return new GroupKey(key, KEY_MINI_CHART_VIEW_CHANGE_MODE.getGroup());
    }

    /**
     * Gives Feedback submit (successful) or Feedback submit error, in the feedback group.
     */
    public static GroupKey getFeedbackResultKey(final boolean successfully) {
        return new GroupKey(KEY_FEEDBACK_SUBMIT.getKey() + " " + (successfully ? "(successful)" : "error"), KEY_FEEDBACK_SUBMIT.getGroup());
    }

    /**
     * Fills the two %s of a mini chart template. For example, KEY_MINI_CHART_LOAD with 1D and 1M
     * gives Mini chart load (1D, 1M).
     */
    public static GroupKey getMiniChartPeriodKey(final GroupKey origin, final String timeName, final String period) {
        return new GroupKey(String.format(origin.getKey(), timeName, period), origin.getGroup());
    }

    /**
     * Describes the active connection for the report. Wi-Fi is reported as Wi-Fi, GPRS and EDGE as
     * 2G, LTE as 4G and any other mobile subtype as 3G. Unknown covers no usable connection or a
     * transport that is neither Wi-Fi nor mobile.
     */
    private static String getNetworkType() {
        final ConnectivityManager conMgr = (ConnectivityManager) Controller.getInstance().getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo != null
                && netInfo.isAvailable()
                && netInfo.isConnectedOrConnecting()) {
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return "Wi-Fi";
            } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                int networkType = netInfo.getSubtype();
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        return "2G";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return "4G";
                    default:
                        return "3G";
                }

            }
        }
        return "Unknown";
    }

    public static boolean isEnable() {
        return isEnable;
    }

    /**
     * Types 1 to 4 map to Candle, Bar, Line and Mountain. Any other value gives null, which
     * String.format prints as null.
     */
    private static String getMiniChartModeName(int type) {
        String name = null;
        switch (type) {
            case 2:
                name = "Bar";
                break;
            case 1:
                name = "Candle";
                break;
            case 3:
                name = "Line";
                break;
            case 4:
                name = "Mountain";
                break;

        }
        return name;
    }

    /**
     * Cached listener, built on the first getDispatchListener call.
     */
    private static LifeCycleCallback.OnDispatchListener mDispatchListener;

}
