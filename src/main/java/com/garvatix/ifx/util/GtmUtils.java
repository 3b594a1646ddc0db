/*
 * Pushes screen, login, generic and trade/order tracking events into the Tag Manager data layer
 * and loads the tag container that consumes them. initialize chooses the container id, the
 * container resource and the analytics id from white-label theme attributes unless this is a CI
 * debug build. It starts an asynchronous container load, whose callback stores the holder and
 * registers macro and tag callbacks, and it captures the analytics client id into a static field
 * that each event carries. Every send method fetches the data layer through Controller's
 * application, pushes one map and then clears the tracked keys with purgeDL.
 */
package com.garvatix.ifx.util;

import android.app.Application;
import android.content.res.TypedArray;
import android.text.TextUtils;

import com.garvatix.Log;
import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.Controller;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Class responsible for sending tracking data to the google tag manager.
 * Requires a call of {@link #initialize(Application)} before use.
 *
 * Every push of an event to the GTM dataLayer is followed by {@link #purgeDL(DataLayer)}.
 */
public class GtmUtils {

    private static final String TAG = GtmUtils.class.getSimpleName();

    /**
     * Analytics client id copied from the tracker's "&cid" field in initialize; null until then,
     * and sent as CustId2_ClientId in every event map.
     */
    private static String clientID;

    /**
     * Screen names used as the screenName value; these strings are pushed unchanged, so editing
     * one changes what the data layer receives.
     */
    public static final String SCREEN_TRADES_SCREEN = "Trades Screen";
    public static final String SCREEN_WORKSPACE = "Workspace Screen";

    /**
     * Category values passed as eventCat by callers of sendEvent and sendTradeOrderEvent;
     * CATEGORY_LOGIN_SCREEN is also used as the login event's category and screen name.
     */
    public static final String CATEGORY_TRADING_PLATFORM = "Trading Platform";
    public static final String CATEGORY_LOGIN_SCREEN = "Login Screen";
    public static final String CATEGORY_ORDERS = "Orders";
    public static final String CATEGORY_TRADES = "Trades";


    /**
     * Action values passed as eventAct.
     */
    public static final String ACTION_APP_DEMO = "App Demo";
    public static final String ACTION_WORKSPACE_CONFIGURATION = "Workspace Configuration";
    public static final String ACTION_APPLY_FOR_ACCOUNT = "Apply for Account";
    public static final String ACTION_OPEN_DEMO_ACCOUNT = "Open a demo account";
    public static final String ACTION_MY_ACCOUNT = "My Account";
    public static final String ACTION_VIEW_CHANGES = "View Changes";
    public static final String ACTION_SUPPORT = "Support";
    public static final String ACTION_SABMITED = "Submitted";
    public static final String ACTION_EXECUTED = "Executed";

    /**
     * Label values passed as eventLbl; like the other constants they are sent verbatim.
     */
    public static final String LABEl_WATCHLISTS = "Watchlists";
    public static final String LABEl_NEWS = "News";
    public static final String LABEl_ALERTS = "Alerts";
    public static final String LABEl_LIVE_ACCOUNT = "Live";
    public static final String LABEl_DEMO_ACCOUNT = "Demo";
    public static final String LABEl_STANDART_GRID = "Standard Grid";
    public static final String LABEl_COMPRESSED_GRID = "Compressed Grid";
    public static final String LABEl_CHART_VIEW = "Chart View";
    public static final String LABEl_DETAILED_VIEW = "Detailed View";
    public static final String LABEl_OPENING = "Opening";
    public static final String LABEl_CLOSING = "Closing";
    public static final String LABEl_ORDERS = "Orders";
    public static final String LABEl_POSITIONS = "Positions";
    public static final String LABEl_AMALGAMATED_POSITIONS = "Amalgamated Positions";
    public static final String LABEl_SINGLE_POSITIONS = "Single Positions";
    public static final String LABEl_MESSAGE = "Messages";
    public static final String LABEl_HISTORY = "History";
    public static final String LABEl_CHANGE_PASSWORD = "Change Password";
    public static final String LABEl_TRY_OUR_APP = "Try Our App";
    public static final String LABEl_GETTING_STARTED = "Getting Started";
    public static final String LABEl_NEW_FEATURES = "New Features";
    public static final String LABEl_FEEDBACK = "Feedback";
    public static final String LABEl_HELP = "Help";
    public static final String LABEl_FAILING = "Failed";
    public static final String LABEl_ADD_FUNDS = "Add Funds";
    public static final String LABEl_WITHDRAW_FUNDS = "Withdraw Funds";
    public static final String LABEl_ECONOMIC_CALENDAR = "Economic Calendar";
    public static final String LABEl_SETTINGS = "Settings";
    public static final String LABEl_VIEW_STATEMENTS = "View Statements";
    public static final String LABEl_UPDATE_DETAILS = "Update Details";
    public static final String LABEl_ACCOUNT_FUNDING = "Account Funding";

    /**
     * These three values are used when the white-label attributes are absent, empty or unreadable,
     * and always in a CI debug build, which skips the lookup.
     */
    private static final String DEFAULT_GA_ID = "UA-XXXXXXXX-X";
    private static final String DEFAULT_CONTAINER_ID = "GTM-XXXXXXX";
    private static final int DEFAULT_CONTAINER_CONFIG = R.raw.gtm_nqx3gfv;

    /**
     * Must be called once before tracking. Unless this is the CI white label in a debug build,
     * the container and analytics ids are read from the white label attributes; missing values
     * fall back to the defaults.
     *
     * @see #DEFAULT_GA_ID
     * @see #DEFAULT_CONTAINER_CONFIG
     * @see #DEFAULT_CONTAINER_ID
     * @param application
     */
    public static void initialize(Application application) {
        // isDebug turns on verbose Tag Manager logging and, together with the white-label id,
        // decides whether the attributes are read below.
        boolean isDebug = Common.isDebug(application);
        TagManager tagManager = TagManager.getInstance(application);
        tagManager.setVerboseLoggingEnabled(isDebug);

        String gtmId = DEFAULT_CONTAINER_ID;
        String googleAnalyticsId = DEFAULT_GA_ID;
        int gtmResId = DEFAULT_CONTAINER_CONFIG;

        // This first read only fetches the white-label id; if it throws, wlId stays empty and the
        // array is still recycled in finally.
        TypedArray typedArray = application.obtainStyledAttributes(R.styleable.WhiteLabel);
        String wlId = "";
        try {
            wlId = typedArray.getString(R.styleable.WhiteLabel_wl_id_key);
        } catch (Exception ignore) {
        } finally {
            typedArray.recycle();
        }

        boolean needToObtainDefaults = true;
        // Only the pair of id "CI" and a debug build keeps the defaults; a CI release build, or
        // any other label in a debug build, still reads the attributes.
        if ("CI".equals(wlId) && isDebug) {
            needToObtainDefaults = false;
        }

        if (needToObtainDefaults) {
            TypedArray whiteLabelData = application.obtainStyledAttributes(R.styleable.WhiteLabel);
            try {
                String id = whiteLabelData.getString(R.styleable.WhiteLabel_wl_gtm_container_id);
                // An empty or missing attribute leaves the default id in place.
                if (!TextUtils.isEmpty(id)) {
                    gtmId = id;
                }

                String gaId = whiteLabelData.getString(R.styleable.WhiteLabel_wl_ga_id);
                if (!TextUtils.isEmpty(gaId)) {
                    googleAnalyticsId = gaId;
                }

                // getResourceId returns the default container resource when the attribute is not
                // set.
                gtmResId = whiteLabelData.getResourceId(R.styleable.WhiteLabel_wl_gtm_container_resource, DEFAULT_CONTAINER_CONFIG);
            } catch (Exception e) {
                Log.d(TAG, "Can't init gtm instance, using default values", e);
            } finally {
                whiteLabelData.recycle();
            }
        }

        Log.d(TAG, String.format("GTM initialized with values: GTM: %s, GTM_CONFIG: %s, GA: %s", gtmId, gtmResId, googleAnalyticsId));

        // The container loads asynchronously; the 2 and TimeUnit.SECONDS passed with the callback
        // bound how long the result is awaited, while this method carries on without waiting.
        PendingResult<ContainerHolder> pendingResult =
                tagManager.loadContainerPreferFresh(gtmId,
                        gtmResId);
        pendingResult.setResultCallback(new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(ContainerHolder containerHolder) {
                // The holder is stored before the status check, so ContainerHolderSingleton holds
                // it even after a failed load; on success it is stored again and the callbacks are
                // registered.
                ContainerHolderSingleton.setContainerHolder(containerHolder);
                com.google.android.gms.tagmanager.Container container = containerHolder.getContainer();
                if (!containerHolder.getStatus().isSuccess()) {
                    Log.e(TAG, "failure loading container");
                    return;
                }
                ContainerHolderSingleton.setContainerHolder(containerHolder);
                // Direct registration covers the container loaded now; the listener registers the
                // same callbacks again on each container that becomes available later.
                ContainerLoadedCallback.registerCallbacksForContainer(container);
                containerHolder.setContainerAvailableListener(new ContainerLoadedCallback());
            }
        }, 2, TimeUnit.SECONDS);


        // The tracker for the chosen analytics id supplies the client id; it is read once here and
        // reused by every later event.
        Tracker tracker = GoogleAnalytics.getInstance(application).newTracker(googleAnalyticsId);
        StringBuffer sb = new StringBuffer(tracker.get("&cid"));
        clientID = sb.toString();
    }

    /**
     * Sends a push to the GTM data layer, event keys screenView, screenName
     *
     * @param screenName
     */
    public static void sendScreen(String screenName) {
        // Controller must already hold the application, because the data layer is looked up
        // through it on every call.
        DataLayer dataLayer = TagManager.getInstance(
                Controller.getInstance().getApplication()).getDataLayer();
        // A screen view carries only the screenName key, and the purge that follows clears it
        // again.
        dataLayer.pushEvent("screenView",
                DataLayer.mapOf("screenName", screenName));

        purgeDL(dataLayer);
    }

    /**
     * Sends a login eventTracker event to the data layer, with CustMet5_SuccessfulLogins filled
     * with 1 or 0. After a successful login a second event with the account type and account
     * operator follows.
     *
     * @param userId
     * @param login_successful
     * @param accountType
     * @param accountOperator
     */
    public static void sendOnLoginEvent(String userId, boolean login_successful,
                                        String accountType, String accountOperator) {

        DataLayer dataLayer = TagManager.getInstance(
                Controller.getInstance().getApplication()).getDataLayer();
        String action = "Submit Login";
        // The label reflects only the outcome; the account details go into a second event.
        String label = login_successful ? "Success" : "Fail";

        // eventVal is fixed at 0, the attempt metric is always "1", and the success metric is "1"
        // or "0", so each call counts one attempt and at most one success.
        dataLayer.pushEvent("eventTracker",
                DataLayer.mapOf(
                        "eventCat", CATEGORY_LOGIN_SCREEN,
                        "eventAct", action,
                        "eventLbl", label,
                        "eventVal", 0,
                        "screenName", CATEGORY_LOGIN_SCREEN,
                        "CustId1_UserId", userId,
                        "CustId2_ClientId", clientID,
                        "CustMet4_TotalLoginAttempts", "1",
                        "CustMet5_SuccessfulLogins", login_successful ? "1" : "0"
                ));

        // Purging before the second push keeps the login-only keys, such as the attempt and
        // success metrics, out of the account-type event.
        purgeDL(dataLayer);

        if(login_successful) {
            // For example, account type "Demo" and operator "Retail" give the label "Demo -
            // Retail".
            label = String.format("%s - %s", accountType, accountOperator);
            dataLayer.pushEvent("eventTracker",
                    DataLayer.mapOf(
                            "eventCat", "Custom Dimension",
                            "eventAct", "Account Type - Account Operator",
                            "eventLbl", label,
                            "eventVal", 0,
                            "screenName", CATEGORY_LOGIN_SCREEN,
                            "CustId1_UserId", userId,
                            "CustId2_ClientId", clientID,
                            "CustId3_AccountType", accountType,
                            "CustId57_AccountOperator", accountOperator
                    ));

            purgeDL(dataLayer);
        }
    }

    /**
     * Sends a simple event push to the GTM dataLayer
     *
     * @param category
     * @param action
     * @param label
     * @param userId
     * @param screenName
     */
    public static void sendEvent(String category, String action,
                                 String label, String userId, String screenName) {
        DataLayer dataLayer = TagManager.getInstance(
                Controller.getInstance().getApplication()).getDataLayer();

        // eventVal is fixed at 0 here; the user id and stored client id are attached to each
        // generic event.
        dataLayer.pushEvent("eventTracker",
                DataLayer.mapOf(
                        "eventCat", category,
                        "eventAct", action,
                        "eventLbl", label,
                        "eventVal", 0,
                        "screenName", screenName,
                        "CustId1_UserId", userId,
                        "CustId2_ClientId", clientID
                ));

        purgeDL(dataLayer);
    }

    /**
     * Sends a trade or order related eventTracker event to the GTM dataLayer.
     * The local time is added automatically.
     *
     * @param userId
     * @param screenName
     * @param eventCat
     * @param eventAct
     * @param eventLabel
     * @param tradeOrderPL event value
     * @param dealTicketAssetClass
     * @param dealTicketMarket
     * @param dealTicketTradingInst
     * @param dealTicketSubInstrument sent as the deal ticket product
     * @param dealTicketBuySell
     * @param dealTicketQty
     * @param dealTicketStop
     * @param dealTicketLimit
     * @param dealTicketTypeOrder
     * @param dealTicketGoodUntil
     * @param dealTicketStopOptions
     * @param dealTicketPartialStop
     * @param dealTicketPartialLimit
     * @param failureReason
     * @param customMetricSubmittedTrade
     * @param customMetricExecutedTrade
     * @param customMetricFailedTrade
     * @param transactionPL
     */
    public static void sendTradeOrderEvent(String userId, String screenName, String eventCat,
                                           String eventAct, String eventLabel, String tradeOrderPL,
                                           String dealTicketAssetClass,
                                           String dealTicketMarket,
                                           String dealTicketTradingInst,
                                           String dealTicketSubInstrument,
                                           String dealTicketBuySell, String dealTicketQty, String dealTicketStop,
                                           String dealTicketLimit,
                                           String dealTicketTypeOrder,
                                           String dealTicketGoodUntil, String dealTicketStopOptions,
                                           String dealTicketPartialStop, String dealTicketPartialLimit, String failureReason,
                                           String customMetricSubmittedTrade, String customMetricExecutedTrade, String customMetricFailedTrade,
                                           String transactionPL) {
        // Unlike the other events, eventVal carries the caller's tradeOrderPL string rather than
        // 0.
        DataLayer dataLayer = TagManager.getInstance(Controller.getInstance().getApplication()).getDataLayer();
        dataLayer.pushEvent("eventTracker",
                DataLayer.mapOf(
                        "eventCat", eventCat,
                        "eventAct", eventAct,
                        "eventLbl", eventLabel,
                        "eventVal", tradeOrderPL,
                        "screenName", screenName,
                        "CustId1_UserId", userId,
                        "CustId2_ClientId", clientID,
                        "CustId9_LocalTime", getDate(),
                        "CustId10_DealTicketAssetClass", dealTicketAssetClass,
                        "CustId11_DealTicketMarket", dealTicketMarket,
                        "CustId12_DealTicketTradingInstrument", dealTicketTradingInst,
                        "CustId14_DealTicketProduct", dealTicketSubInstrument,
                        "CustId21_DealTicketBuySell", dealTicketBuySell,
                        "CustId22_DealTicketQty", dealTicketQty,
                        "CustId23_DealTicketStop", dealTicketStop,
                        "CustId24_DealTicketLimit", dealTicketLimit,
                        "CustId25_DealTicketTypeOrder", dealTicketTypeOrder,
                        "CustId27_DealTicketGoodUntil", dealTicketGoodUntil,
                        "CustId28_DealTicketStopOptions", dealTicketStopOptions,
                        "CustId30_DealTicketPartialStop", dealTicketPartialStop,
                        "CustId31_DealTicketPartialLimit", dealTicketPartialLimit,
                        "CustId32_FailureReason", failureReason,
                        "CustMet6_SubmittedTrade", customMetricSubmittedTrade,
                        "CustMet7_ExecutedTrades", customMetricExecutedTrade,
                        "CustMet10_FailedTrades", customMetricFailedTrade,
                        "CustMet1_TransactionPL", transactionPL
                ));

        // Purging here clears the deal ticket keys so they do not carry into the next screen or
        // generic event.
        purgeDL(dataLayer);
    }

    /**
     * Pattern "hh:mm:ss" formats the hour on a 12-hour clock with no AM/PM marker, so 14:05:09
     * becomes 02:05:09; a new formatter is built on each call with the default locale and time
     * zone.
     */
    private static String getDate() {
        return new SimpleDateFormat("hh:mm:ss").format(new Date());
    }


    /**
     * Logs the firing of custom function call tags.
     */
    private static class CustomTagCallback implements
            Container.FunctionCallTagCallback {

        /**
         * This callback method will be invoked when the custom_tag is to be fired.
         */
        @Override
        public void execute(String tagName, Map<String, Object> parameters) {
            // The tag name doubles as the log tag, so each custom tag logs under its own name.
            Log.d(tagName, "Custom function call tag :" + tagName + " is fired.");
        }
    }

    /**
     * Custom macro callback handling the "increment" and "mod" macros.
     */
    private static class CustomMacroCallback implements
            Container.FunctionCallMacroCallback {
        /**
         * Call counter kept per instance; since each registration creates its own instance, the
         * "increment" macro counts only its own calls.
         */
        private int numCalls;

        @Override
        public Object getValue(String name, Map<String, Object> parameters) {
            // Pre-increment returns the updated count, so the first call yields 1 and the second
            // 2.
            if ("increment".equals(name)) {
                return ++numCalls;
            } else if ("mod".equals(name)) {
                // key1 must arrive as a Long and key2 as a numeric string, otherwise the cast or
                // parse throws; for example key1 17 and key2 "5" return 2.
                Long key1 = (Long)parameters.get("key1");
                Integer key2 = Integer.valueOf((String)parameters.get("key2"));
                return key1 % key2;
            } else {
                // Any macro name other than the two handled above is rejected with an exception.
                throw new IllegalArgumentException("Custom macro name: " + name +
                        " is not supported.");
            }
        }
    }

    private static class ContainerLoadedCallback implements ContainerHolder.ContainerAvailableListener {
        @Override
        public void onContainerAvailable(ContainerHolder containerHolder, String containerVersion) {
            // Register the callbacks on each container when it becomes available.
            Container container = containerHolder.getContainer();
            // Reached for each newly available container, so the callbacks follow container
            // refreshes.
            registerCallbacksForContainer(container);
        }

        /**
         * Shared by initialize's load callback and onContainerAvailable; each macro name is
         * registered with a new CustomMacroCallback instance, and custom_tag with a new
         * CustomTagCallback.
         */
        public static void registerCallbacksForContainer(Container container) {
            // register two custom function call macros to the container.
            container.registerFunctionCallMacroCallback(
                    "increment", new CustomMacroCallback());
            container.registerFunctionCallMacroCallback(
                    "mod", new CustomMacroCallback());
            // Register a custom tag.
            container.registerFunctionCallTagCallback(
                    "custom_tag", new CustomTagCallback());
        }

    }

    /**
     * Resets all gtm values to nulls
     * @param dataLayer
     */
    public static void purgeDL(DataLayer dataLayer) {

        // Pushes every tracked key as null in a single map. Keys not listed here are not reset by
        // this push, so any new key added to a send method needs an entry here too.
        dataLayer.push(DataLayer.mapOf(
                "eventCat", null,
                "eventAct", null,
                "eventLbl", null,
                "eventVal", null,
                "screenName", null,
                "CustId1_UserId", null,
                "CustId2_ClientId", null,
                "CustId3_AccountType", null,
                "CustId9_LocalTime", null,
                "CustId10_DealTicketAssetClass", null,
                "CustId11_DealTicketMarket", null,
                "CustId12_DealTicketTradingInstrument", null,
                "CustId13_DealTicketSubInstrument", null,
                "CustId14_DealTicketProduct", null,
                "CustId15_Author", null,
                "CustId16_Title", null,
                "CustId17_Topic", null,
                "CustId18_FocusArea", null,
                "CustId19_PublishDate", null,
                "CustId21_DealTicketBuySell", null,
                "CustId22_DealTicketQty", null,
                "CustId23_DealTicketStop", null,
                "CustId24_DealTicketLimit", null,
                "CustId25_DealTicketTypeOrder", null,
                "CustId27_DealTicketGoodUntil", null,
                "CustId28_DealTicketStopOptions", null,
                "CustId30_DealTicketPartialStop", null,
                "CustId31_DealTicketPartialLimit", null,
                "CustId32_FailureReason", null,
                "CustId34_ChartMarket", null,
                "CustId35_ChartTimeInterval", null,
                "CustId36_ChartChartType", null,
                "CustId37_ChartAddtoChartOptions", null,
                "CustId38_NewsHeadlinesSearchField", null,
                "CustId57_AccountOperator", null,
                "CustMet1_TransactionPL", null,
                "CustMet4_TotalLoginAttempts", null,
                "CustMet5_SuccessfulLogins", null,
                "CustMet6_SubmittedTrade", null,
                "CustMet7_ExecutedTrades", null,
                "CustMet8_SubmittedOrders", null,
                "CustMet9_ExecutedOrders", null,
                "CustMet10_FailedTrades", null,
                "CustMet11_FailedOrders", null,
                "CustMet12_TotalPasswordRetrievalAttempts", null,
                "CustMet13_SuccessfulPasswordRetrievals", null,
                "CustMet15_WelcomeScreens", null
        ));
    }
}
