package com.garvatix.ifx.controller;

import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.AccountInformationResponseDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.bean.MessageTranslationsResponseDTO;
import com.google.gson.Gson;
import java.util.Vector;

/**
 * Holds configuration loaded from translation KVPs at login. Many fields are static and shared by
 * all instances, and they are written from a background thread.
 */
public abstract class CommonController {

    /**
     * Class LOG tag
     */
    final String TAG = getClass().getSimpleName();

    /**
     * HTML account page web url
     */
    private String htmlAccountPageLink;
    /**
     * Set only from the server translations after login, and null until then or when the key is
     * absent.
     */
    protected String tvChartUrlHost;
    protected String tvChartUrlSimple;
    protected String tvChartUrlExtended;

    /**
     * Market Analysis link
     */
    private String marketAnalysisLink;

    /**
     * Contact preferences link
     */
    @android.support.annotation.Nullable
    public String contactURL;

    /**
     * Market info link
     */
    private String marketInfoUrl;

    /**
     * News Ticker Panel setting
     */
    private boolean isNewsPanelAllow;

    /**
     * Showing account funding
     */
    private boolean showAccountFunding;

    /**
     * Showing view account details
     */
    private boolean showPersonalDetails;

    /**
     * Showing view statements
     */
    private boolean showViewStatements;

    /**
     * Mobile chat url
     */
    public static String mobileChatUrl;

    /**
     * Mobile account 2FA setting
     */
    private String mobileAccount2FA;
    private static String mobile_MyAccount_PII;
    private static boolean platformPIIMessage;
    private static boolean platformBanners;
    private static String marketSearchFilterCFD;
    private static String marketSearchFilterSPREAD;
    private static boolean enableSearchOptionsFilter;
    public static boolean defaultAlternativeMarketsView;
    public static boolean calculateStreamingData;
    public static String supportEmail;
    private static String supportPhone;
    public static String feedbackProcessUrl;

    /**
     * FX Rate Conversion
     */
    private boolean enableFXRateConversion = false;
    private boolean showESTcalculation = false;
    /**
     * Starting value used until a refresh time is parsed. A later unparsable value leaves the last
     * good one in place.
     */
    private int fxConversionRateRefreshTime = 30;

    /**
     * Withdraw funds url
     */
    private static String withdrawFundsURL;

    /**
     * Account funding url
     */
    private static String accountFundingURL;

    /**
     * Flag that shows if we need enable or disable Cost Of Trade Commissions entry
     */
    private boolean costOfTradeCommissions = false;
    /**
     * Flag that shows if we need enable or disable Cost Of Trade spread cost entry
     */
    private boolean costOfTradeSpreadCost = false;

    /**
     * Flag that allows | disallows expanding closing orders.
     */
    private boolean expandClosingOrders = false;

    /**
     * Allows AOP
     */
    private boolean allowAOP;

    /**
     * Allows hedging
     */
    private boolean allowHedge;


    /**
     * Popular markets tag id
     */
    private int popularMarketTag = -1;

    /**
     * GA state: -1 enabled, -2 disabled, -3 not loaded yet
     */
    private byte enableGAAndroid = -3;

    /**
     * News Region setting
     */
    private String newsRegion;
    /**
     * Default mini chart type
     */
    private int defMinChartType = 1;
    /**
     * Market Info Cache renew interval (ms)
     */
    int marketInfoCacheRenewInterval;
    /**
     * Show price alerts
     */
    private boolean showPriceAlerts = false;
    /**
     * News refresh period
     */
    int newsRefreshPeriod = 0;


    /**
     * Show order alerts
     */
    private boolean showOrderAlerts;

    /**
     * Set if it is MT4 Account
     */
    private boolean isMT4Account;

    /**
     * Show Margin flag
     */
    private boolean showMargin;

    /**
     * Setting for if show/hide Trailing Stops Dialog feature
     */
    private boolean isTrailingStopEnabled;

    // KVP Translations
    private MessageTranslationsResponseDTO kvps;
    // Array for Price Tolerance Values
    public static double[] priceToleranceValues;
    // Multiple Accounts KVP-flag
    static boolean hasMultipleAccounts;
    /**
     * Must be non-null before the translations thread runs if the local store holds
     * "DaysUntilExpiryForDemo".
     */
    AccountInformationResponseDTO currentClientAccount;

    /**
     * Email price alerts flag
     */
    private boolean emailPriceAlerts;

    // Application Help Url
    private String helpUrl;

    /**
     * Base for API calls run on worker threads. Subclasses put the call in requestBody, and run()
     * records the outcome in executed.
     */
    private abstract class BaseRESTRequest extends com.garvatix.ifx.controller.BaseRequest {

        String category;
        String timer_name;

        /**
         * A request cancelled before it starts does nothing, not even error handling. executed
         * becomes true only if requestBody returns normally, and false after an ApiException.
         * Other exceptions leave it unchanged and escape run().
         */
        @Override
        public void run() {
            if (isCancelled()) {
                return;
            }
            try {
                long nTimeStart;
                nTimeStart = System.nanoTime();

                requestBody();

                nTimeStart = System.nanoTime() - nTimeStart;

                executed = true;

            } catch (ApiException ex) {
                executed = false;

                onError(ex);
            }
        }

        /**
         * Throw ApiException to report failure. run() then marks the request as not executed and
         * passes the exception to onError.
         */
        protected abstract void requestBody() throws ApiException;

        /**
         * Handles errors of the request unless it was cancelled.
         *
         * @param ex
         */
        protected void onError(ApiException ex) {
            // Errors that arrive after cancellation are dropped, so a cancelled login never
            // reaches handleException.
            if (!isCancelled()) {
                handleException(ex, this);
            }
        }
    }

    private abstract class BaseLoginRequest extends BaseRESTRequest {

        // JSON shape of the link button KVPs
        private class LinkHandler {
            /**
             * Gson binds these fields by name to the JSON keys "available" and "link". Renaming
             * either field stops the buttons from ever reading as available.
             */
            public boolean available;
            public String link;
        }

        /**
         * Queues a thread that fetches the translation KVPs and copies them into this controller's
         * settings. Several of those settings are static, so every instance sees the last values
         * loaded.
         */
        protected void getInterestingTranslations(Vector<Thread> secondaryThreadVector) {
            Thread interestingTranslationsRequest = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // getting interesting kvps
                        MessageTranslationsResponseDTO kvpsDTO = requestInterestingTranslations();
                        // Each setting below is read from the local "preference_manual_kvps" store
                        // first and from the server translations only when that store lacks the
                        // key. The check is contains(), not emptiness, so a stored empty string
                        // still overrides a non-empty server value.
                        final SharedPreferences p_mkvp = getApplication().getApplicationContext()
                                .getSharedPreferences("preference_manual_kvps", 0);
                        // Assigned before any setting is parsed, so code reading kvps can see the
                        // new translations while the fields below still hold their old values.
                        kvps = kvpsDTO;
                        String value;

                        // Read from the server only, with no local override, unlike the settings
                        // that follow.
                        contactURL = findTranslationValue("Mobile_Contact_Preferences", kvpsDTO);
                        value = p_mkvp.contains("contactus_customerservicesemail") ? p_mkvp.getString(
                                "contactus_customerservicesemail", "") : findTranslationValue(
                                "contactus_customerservicesemail", kvpsDTO);
                        supportEmail = value;

                        value = p_mkvp.contains("contactus_customerservicesphone") ? p_mkvp.getString(
                                "contactus_customerservicesphone", "") : findTranslationValue(
                                "contactus_customerservicesphone", kvpsDTO);
                        supportPhone = value;

                        value = p_mkvp.contains("feedback_process_url") ? p_mkvp.getString(
                                "feedback_process_url", "") : findTranslationValue(
                                "feedback_process_url", kvpsDTO);
                        feedbackProcessUrl = value;

                        value = p_mkvp.contains("marketSearch_filterCFDs") ? p_mkvp.getString(
                                "marketSearch_filterCFDs", "") : findTranslationValue(
                                "marketSearch_filterCFDs", kvpsDTO);
                        // An empty or missing label falls back to the fixed text "CFDs", so the
                        // filter never shows blank.
                        marketSearchFilterCFD = (TextUtils.isEmpty(value)) ? "CFDs" : value;

                        value = p_mkvp.contains("marketSearch_filterSpreads") ? p_mkvp.getString(
                                "marketSearch_filterSpreads", "") : findTranslationValue(
                                "marketSearch_filterSpreads", kvpsDTO);
                        marketSearchFilterSPREAD = (TextUtils.isEmpty(value)) ? "Spreads" : value;

                        value = p_mkvp.contains("marketSearch_showFilterOptions") ? p_mkvp.getString(
                                "marketSearch_showFilterOptions", "") : findTranslationValue(
                                "marketSearch_showFilterOptions", kvpsDTO);
                        enableSearchOptionsFilter = "true".equalsIgnoreCase(value);

                        value = p_mkvp.contains("marketGrid_selectedView") ? p_mkvp.getString(
                                "marketGrid_selectedView", "") : findTranslationValue(
                                "marketGrid_selectedView", kvpsDTO);
                        // Only the exact string "1" selects the alternative view. Any other value,
                        // including "true", keeps the default view.
                        defaultAlternativeMarketsView = "1".equals(value);

                        value = p_mkvp.contains("CalcPnL_NonIFX") ? p_mkvp.getString("CalcPnL_NonIFX", "")
                                : findTranslationValue("CalcPnL_NonIFX", kvpsDTO);
                        // The emptiness check adds nothing, because equalsIgnoreCase already gives
                        // false for null and "".
                        calculateStreamingData = (!TextUtils.isEmpty(value) && "true".equalsIgnoreCase(value));


                        value = p_mkvp.contains("multipleAccounts") ? p_mkvp.getString(
                                "multipleAccounts", "") : findTranslationValue("multipleAccounts",
                                kvpsDTO);
                        hasMultipleAccounts = "true".equalsIgnoreCase(value);
                        // Called only after hasMultipleAccounts holds the value for this login,
                        // and before the price tolerance values are read.
                        assignDefaultMarketTypeAndAccout();
                        priceToleranceValues = getPriceToleranceValues(p_mkvp, kvpsDTO);

                        // getting Help Url
                        value = p_mkvp.contains("androidPhone_HelpURL") ? p_mkvp.getString(
                                "androidPhone_HelpURL", "") : findTranslationValue(
                                "androidPhone_HelpURL", kvpsDTO);
                        helpUrl = value;

                        // Market info URL
                        value = p_mkvp.contains("MarketInfoLITE_url") ? p_mkvp.getString("MarketInfoLITE_url", "")
                                : findTranslationValue("MarketInfoLITE_url", kvpsDTO);
                        marketInfoUrl = value;

                        value = p_mkvp.contains("allowNewsPanel") ? p_mkvp.getString(
                                "allowNewsPanel", "") : findTranslationValue("allowNewsPanel",
                                kvpsDTO);
                        // Boolean.valueOf gives true only for "true" in any case, and false for
                        // null. That matches the equalsIgnoreCase checks used for the other flags.
                        isNewsPanelAllow = Boolean.valueOf(value);

                        value = p_mkvp.contains("NewsRegion") ? p_mkvp.getString("NewsRegion", "")
                                : findTranslationValue("NewsRegion", kvpsDTO);
                        newsRegion = value;

                        // account funding
                        value = p_mkvp.contains("Show_Account_Funding") ? p_mkvp.getString(
                                "Show_Account_Funding", "")
                                : findTranslationValue("Show_Account_Funding", kvpsDTO);
                        showAccountFunding = "true".equalsIgnoreCase(value);

                        // view account details
                        value = p_mkvp.contains("Show_Personal_Details") ? p_mkvp.getString(
                                "Show_Personal_Details", "")
                                : findTranslationValue("Show_Personal_Details", kvpsDTO);
                        showPersonalDetails = "true".equalsIgnoreCase(value);

                        // view statements
                        value = p_mkvp.contains("Show_View_Statements") ? p_mkvp.getString(
                                "Show_View_Statements", "")
                                : findTranslationValue("Show_View_Statements", kvpsDTO);
                        showViewStatements = "true".equalsIgnoreCase(value);

                        // Allow Email Price Alerts
                        value = p_mkvp.contains("Email_Price_Alerts") ? p_mkvp.getString(
                                "Email_Price_Alerts", "") : findTranslationValue(
                                "Email_Price_Alerts", kvpsDTO);
                        emailPriceAlerts = "true".equalsIgnoreCase(value);

                        Log.d(TAG, "KVP news panel " + isNewsPanelAllow);

                        // Any value other than "true" (case-insensitive), including null, records
                        // -2. The field stays at -3 only until this line runs, or if the thread
                        // fails before reaching it.
                        value = p_mkvp.contains("ENABLE_GA_ANDROID") ? p_mkvp.getString("ENABLE_GA_ANDROID",
                                "false") : findTranslationValue("ENABLE_GA_ANDROID", kvpsDTO);

                        if ("true".equalsIgnoreCase(value))
                            enableGAAndroid = -1;
                        else
                            enableGAAndroid = -2;

                        value = p_mkvp.contains("show_order_alerts") ? p_mkvp.getString(
                                "show_order_alerts", "false") : findTranslationValue(
                                "show_order_alerts", kvpsDTO);
                        showOrderAlerts = "true".equalsIgnoreCase(value);

                        value = p_mkvp.contains("popular_markettag") ? p_mkvp.getString(
                                "popular_markettag", "") : findTranslationValue("popular_markettag",
                                kvpsDTO);
                        // Integer.valueOf throws NumberFormatException for null as well as for bad
                        // text. A missing tag therefore gives -1, the same as the field's initial
                        // value.
                        try {
                            popularMarketTag = Integer.valueOf(value);
                        } catch (NumberFormatException ex) {
                            popularMarketTag = -1;
                            Log.controller(TAG, "Can't parse popular markets tag id");
                        }

                        value = p_mkvp.contains("allowAOP") ? p_mkvp.getString("allowAOP",
                                "") : findTranslationValue("allowAOP", kvpsDTO);
                        allowAOP = "true".equalsIgnoreCase(value);

                        value = p_mkvp.contains("Allow_Hedge") ? p_mkvp.getString(
                                "Allow_Hedge", "") : findTranslationValue("Allow_Hedge",
                                kvpsDTO);
                        allowHedge = "true".equalsIgnoreCase(value);

                        value = p_mkvp.contains("AccountSetting_IsMT4") ? p_mkvp.getString("AccountSetting_IsMT4", "")
                                : findTranslationValue("AccountSetting_IsMT4", kvpsDTO);
                        isMT4Account = "true".equalsIgnoreCase(value);

                        value = p_mkvp.contains("Show_Margin") ? p_mkvp.getString(
                                "Show_Margin", "") : findTranslationValue("Show_Margin",
                                kvpsDTO);
                        showMargin = "true".equalsIgnoreCase(value);

                        value = p_mkvp.contains("Show_Price_Alerts") ? p_mkvp.getString(
                                "Show_Price_Alerts", "") : findTranslationValue(
                                "Show_Price_Alerts", kvpsDTO);
                        showPriceAlerts = "true".equalsIgnoreCase(value);

                        value = p_mkvp.contains("Allow_Trailing_Stop") ? p_mkvp.getString(
                                "Allow_Trailing_Stop", "") : findTranslationValue(
                                "Allow_Trailing_Stop", kvpsDTO);
                        isTrailingStopEnabled = "true".equalsIgnoreCase(value);

                        value = p_mkvp.contains("Mobile_AnalysisLink") ? p_mkvp.getString(
                                "Mobile_AnalysisLink", "") : findTranslationValue(
                                "Mobile_AnalysisLink", kvpsDTO);
                        marketAnalysisLink = value;

                        value = p_mkvp.contains("HTML_Account_Page") ? p_mkvp.getString(
                                "HTML_Account_Page", "") : findTranslationValue(
                                "HTML_Account_Page", kvpsDTO);

                        htmlAccountPageLink = value;
                        // URLUtil.isValidUrl rejects null and empty strings too, so callers see
                        // either a URL-shaped link or null, never "".
                        if (!URLUtil.isValidUrl(htmlAccountPageLink)) {
                            htmlAccountPageLink = null;
                        }

                        value = p_mkvp.contains("Mini_Chart_Type") ? p_mkvp.getString(
                                "Mini_Chart_Type", "") : findTranslationValue("Mini_Chart_Type",
                                kvpsDTO);
                        try {
                            // A missing or non-numeric value resets the field to chart type 1
                            // rather than keeping the last value.
                            defMinChartType = Integer.valueOf(value);
                        } catch (NumberFormatException ex) {
                            defMinChartType = 1;
                            Log.controller(TAG, "Can't parse default mini chart type id");
                        }

                        value = p_mkvp.contains("NewsRefreshPeriod") ? p_mkvp.getString(
                                "NewsRefreshPeriod", "") : findTranslationValue(
                                "NewsRefreshPeriod", kvpsDTO);
                        try {
                            // A missing or non-numeric value resets the period to 0.
                            newsRefreshPeriod = Integer.valueOf(value);
                        } catch (NumberFormatException ex) {
                            newsRefreshPeriod = 0;
                            Log.controller(TAG, "Can't parse default news refresh period");
                        }


                        String key_market_cache = "marketInfo_Cache";

                        // The getString default is only returned when contains() is true, so it
                        // almost never applies. A missing key falls to the server value, and a
                        // missing server value fails to parse.
                        value = (p_mkvp.contains(key_market_cache)) ? p_mkvp.getString(key_market_cache, getApplication().getString(R.string.default_market_cache_renew_interval)) : findTranslationValue(
                                key_market_cache, kvpsDTO);
                        try {
                            // The setting is in minutes and the field is in milliseconds: "5"
                            // gives 5 * 60000 = 300000. Values above 35791 overflow int. On a
                            // parse failure the previous value stays, which is 0 if nothing was
                            // ever parsed.
                            marketInfoCacheRenewInterval = 60000 * Integer.valueOf(value);

                        } catch (NumberFormatException ex) {
                            Log.controller(TAG, "Can't parse default market renew interval kvp");
                        }


                        String key_economic_calendar_link = "EconomicCalendar_Link";
                        value = (p_mkvp.contains(key_economic_calendar_link)) ? p_mkvp.getString(key_economic_calendar_link, "") : findTranslationValue(
                                key_economic_calendar_link, kvpsDTO);
                        parseEconomicCalendarDTO(value);

                        String key_demo_account_expiration_days = "DemoAccountExpiryDays";
                        // If the value does not parse, setDemoAccountExpiryDays is not called at
                        // all, so the earlier expiry days stay in force.
                        value = (p_mkvp.contains(key_demo_account_expiration_days)) ? p_mkvp.getString(key_demo_account_expiration_days, "0") : findTranslationValue(
                                key_demo_account_expiration_days, kvpsDTO);
                        try {
                            setDemoAccountExpiryDays(Integer.valueOf(value));
                        } catch (NumberFormatException ex) {
                            Log.controller(TAG, "Can't parse default market renew interval kvp");
                        }

                        String key_demo_account_expiration_title = "DemoAccountExpiryTitle";
                        value = (p_mkvp.contains(key_demo_account_expiration_title)) ? p_mkvp.getString(key_demo_account_expiration_title, "") : findTranslationValue(
                                key_demo_account_expiration_title, kvpsDTO);
                        setDemoAccountExpiryTitle(value);

                        String key_demo_account_expiration_msg = "DemoAccountExpiryMessage";
                        value = (p_mkvp.contains(key_demo_account_expiration_msg)) ? p_mkvp.getString(key_demo_account_expiration_msg, "") : findTranslationValue(
                                key_demo_account_expiration_msg, kvpsDTO);
                        setDemoAccountExpiryMessage(value);

                        String key_demo_account_expiration_btn = "DemoAccountExpiryButtonText";
                        value = (p_mkvp.contains(key_demo_account_expiration_btn)) ? p_mkvp.getString(key_demo_account_expiration_btn, "") : findTranslationValue(
                                key_demo_account_expiration_btn, kvpsDTO);
                        setDemoAccountExpiryButtonText(value);

                        String key_demo_account_expiration_btnLater = "DemoAccountExpiryButtonLater";
                        value = (p_mkvp.contains(key_demo_account_expiration_btnLater)) ? p_mkvp.getString(key_demo_account_expiration_btnLater, "") : findTranslationValue(
                                key_demo_account_expiration_btnLater, kvpsDTO);
                        setDemoAccountExpiryButtonLater(value);

                        String key_demo_account_expiration_apply = "DemoAccountExpiryApply";
                        value = (p_mkvp.contains(key_demo_account_expiration_apply)) ? p_mkvp.getString(key_demo_account_expiration_apply, "") : findTranslationValue(
                                key_demo_account_expiration_apply, kvpsDTO);
                        setDemoAccountExpiryApply(value);

                        String key_demo_account_expiration_daysUntilExpiryForDemo = "DaysUntilExpiryForDemo";
                        // This key has no server fallback. When it is present in the local store,
                        // currentClientAccount must already be set and the stored text must parse
                        // as a float, because only ApiException is caught around this block.
                        if (p_mkvp.contains(key_demo_account_expiration_daysUntilExpiryForDemo)) {
                            currentClientAccount.setDaysUntilExpiryForDemo(Float.parseFloat(p_mkvp.getString(
                                    key_demo_account_expiration_daysUntilExpiryForDemo, "0")));
                        }

                        value = p_mkvp.contains("Mobile_Chat_URL") ? p_mkvp.getString("Mobile_Chat_URL", "")
                                : findTranslationValue("Mobile_Chat_URL", kvpsDTO);
                        mobileChatUrl = value;

                        value = p_mkvp.contains("mobile_Account2FA") ? p_mkvp.getString(
                                "mobile_Account2FA", "")
                                : findTranslationValue("mobile_Account2FA", kvpsDTO);
                        mobileAccount2FA = value;

                        value = p_mkvp.contains("PlatformPIIMessage") ? p_mkvp.getString(
                                "PlatformPIIMessage", "")
                                : findTranslationValue("PlatformPIIMessage", kvpsDTO);
                        platformPIIMessage = "true".equalsIgnoreCase(value);

                        value = p_mkvp.contains("PlatformBanners") ? p_mkvp.getString(
                                "PlatformBanners", "")
                                : findTranslationValue("PlatformBanners", kvpsDTO);
                        platformBanners = "true".equalsIgnoreCase(value);

                        value = p_mkvp.contains("Mobile_MyAccount_PII") ? p_mkvp.getString(
                                "Mobile_MyAccount_PII", "")
                                : findTranslationValue("Mobile_MyAccount_PII", kvpsDTO);
                        mobile_MyAccount_PII = value;

                        // FX Rate Conversion
                        value = p_mkvp.contains("EnableFXRateConversion") ? p_mkvp.getString(
                                "EnableFXRateConversion", "")
                                : findTranslationValue("EnableFXRateConversion", kvpsDTO);
                        enableFXRateConversion = "true".equalsIgnoreCase(value);

                        // ESTcalculation
                        value = p_mkvp.contains("showESTcalculation") ? p_mkvp.getString(
                                "showESTcalculation", "")
                                : findTranslationValue("showESTcalculation", kvpsDTO);
                        showESTcalculation = "true".equalsIgnoreCase(value);

                        value = p_mkvp.contains("FXConversionRateRefreshTime") ? p_mkvp.getString(
                                "FXConversionRateRefreshTime", "30")
                                : findTranslationValue("FXConversionRateRefreshTime", kvpsDTO);
                        // Any parse failure, null included, keeps the previous value, which is 30
                        // on the first run.
                        try {
                            fxConversionRateRefreshTime = Integer.parseInt(value);
                        } catch (Exception e) {
                        }

                        // Withdraw funds url
                        value = "";
                        String tmp_json = p_mkvp.contains("mobile_withdrawfundsbutton") ? p_mkvp.getString(
                                "mobile_withdrawfundsbutton", "")
                                : findTranslationValue("mobile_withdrawfundsbutton", kvpsDTO);
                        // One Gson instance parses both link-button KVPs below.
                        Gson gson = CommonController.createGson();
                        try {
                            // Gson returns null for a null or empty input. Reading lh.available
                            // then throws and is caught, so a missing, empty or malformed button
                            // KVP leaves the URL as "". The same applies when "available" is
                            // false.
                            LinkHandler lh = gson.fromJson(tmp_json, LinkHandler.class);
                            if (lh.available) {
                                value = lh.link;
                            }
                        } catch (Exception e) {
                            Log.controller(TAG, "Can't parse mobile_withdrawfundsbutton json: " + tmp_json);
                        }
                        withdrawFundsURL = value;

                        // Account funding url
                        value = "";
                        tmp_json = p_mkvp.contains("mobile_accountfundingbutton") ? p_mkvp.getString(
                                "mobile_accountfundingbutton", "")
                                : findTranslationValue("mobile_accountfundingbutton", kvpsDTO);
                        try {
                            LinkHandler lh = gson.fromJson(tmp_json, LinkHandler.class);
                            if (lh.available) {
                                value = lh.link;
                            }
                        } catch (Exception e) {
                            Log.controller(TAG, "Can't parse mobile_accountfundingbutton json: " + tmp_json);
                        }
                        accountFundingURL = value;

                        // These chart URLs come only from the server translations. Local overrides
                        // do not apply, and each one may be null when its key is absent.
                        tvChartUrlHost = findTranslationValue("mobileHostName", kvpsDTO);
                        tvChartUrlSimple = findTranslationValue("mobileURLSimple", kvpsDTO);
                        tvChartUrlExtended = findTranslationValue("mobileURLExtended", kvpsDTO);

                        // Cost of trade commissions
                        value = p_mkvp.contains("CostOfTrade_Commissions") ? p_mkvp.getString(
                                "CostOfTrade_Commissions", "")
                                : findTranslationValue("CostOfTrade_Commissions", kvpsDTO);
                        costOfTradeCommissions = "true".equalsIgnoreCase(value);

                        // Cost of trade spread cost
                        value = p_mkvp.contains("CostOfTrade_SpreadCost") ? p_mkvp.getString(
                                "CostOfTrade_SpreadCost", "")
                                : findTranslationValue("CostOfTrade_SpreadCost", kvpsDTO);
                        costOfTradeSpreadCost = "true".equalsIgnoreCase(value);

                        value = p_mkvp.contains("ExpandClosingOrders") ? p_mkvp.getString(
                                "ExpandClosingOrders", "")
                                : findTranslationValue("ExpandClosingOrders", kvpsDTO);
                        expandClosingOrders = "true".equalsIgnoreCase(value);
                    } catch (ApiException ex) {
                        Log.e(TAG, "Error loading interesting translations", ex);
                        onError(ex);
                    }
                }
            }, "InterestingTranslationsBuilder");

            // The thread is only created and queued here, never started. Whoever owns
            // secondaryThreadVector must start it, and join it if later steps need these fields.
            secondaryThreadVector.add(interestingTranslationsRequest);
        }

    }

}
