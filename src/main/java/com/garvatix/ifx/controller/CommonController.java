/*
 * Base of the app's controller: it holds the session, the selected client and trading accounts,
 * the lookup caches and the settings the server configures, and it turns UI calls into request
 * objects queued on requestProcessor. Each inner request runs requestBody on a worker, calls a
 * ServiceMethods method over api or dmaApi, checks isCancelled, and then passes its result to an
 * abstract update method that a subclass supplies. Failures reach handleException, which restarts
 * reusable requests or reports a status through switcher. AuthThread queues a login whenever
 * authState is 0. The login stores the session, loads the accounts, runs parallel threads for
 * settings, preferences and messages, and then starts streaming.
 */
package com.garvatix.ifx.controller;
import android.support.annotation.Nullable;
import com.garvatix.ciapi.core.ServiceMethods;
import com.garvatix.ciapi.core.dto.AccountInformationResponseDTO;
import com.garvatix.ciapi.core.dto.ApiBannerDTO;
import com.garvatix.ciapi.core.dto.ApiConversionRateDTO;
import com.garvatix.ciapi.core.dto.ApiLookupResponseDTO;
import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ApiMarketTagDTO;
import com.garvatix.ciapi.core.dto.ApiPrimaryMarketTagDTO;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ciapi.core.dto.ClientMessageDTO;
import com.garvatix.ciapi.core.dto.NewsDetailDTO;
import com.garvatix.ciapi.core.dto.RegulatoryDTO;
import com.garvatix.ciapi.jsonclient.JsonApi;
import com.garvatix.ifx.bean.MessageTranslationsResponseDTO;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiClientApplicationMessageTranslationRequestDTO;
import com.garvatix.ciapi.core.dto.ClientPreferenceKeyDTO;
import com.garvatix.ciapi.core.dto.SaveClientPreferenceRequestDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ciapi.jsonclient.CalendarTypeAdapter;
import com.garvatix.ciapi.jsonclient.DateTypeAdapter;
import com.garvatix.ciapi.jsonclient.DateTypeSerializationAdapter;
import com.garvatix.ifx.R;
import com.garvatix.ifx.gcm.GCM;
import com.garvatix.ifx.gcm.GCMResponseDTO;
import com.garvatix.ifx.gcm.RegisterDeviceRequestDTO;
import com.garvatix.ifx.gcm.UnRegisterDeviceRequestDTO;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.widget.WidgetController;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.localytics.android.Localytics;
import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import com.garvatix.ciapi.core.dto.AlertDTO;
import com.garvatix.ciapi.core.dto.ApiActiveOrderDTO;
import com.garvatix.ciapi.core.dto.ApiChangePasswordResponseDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistItemDTO;
import com.garvatix.ciapi.core.dto.ApiDmaOrderDTO;
import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ListActiveDmaOrdersResponseDTO;
import com.garvatix.ciapi.core.dto.ListActiveOrdersResponseDTO;
import com.garvatix.ciapi.core.dto.ListNewsHeadlinesRequestDTO;
import com.garvatix.ciapi.core.dto.NewsDTO;
import com.garvatix.ciapi.core.dto.PriceAlertResponseDTO;
import com.garvatix.ciapi.core.dto.SaveAlertRequestDTO;
import com.garvatix.ciapi.core.dto.UpdateTradeOrderRequestDTO;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.controller.listener.ActiveOrdersListListener;
import com.garvatix.ifx.controller.listener.AlertsListListener;
import com.garvatix.ifx.controller.listener.DmaOrderResultListener;
import com.garvatix.ifx.controller.listener.MarketsListListener;
import com.garvatix.ifx.controller.listener.NewsListListener;
import com.garvatix.ifx.controller.listener.OpenPositionsListener;
import com.garvatix.ifx.controller.listener.OrderResultListener;
import com.garvatix.ifx.controller.listener.OrdersListListener;
import com.garvatix.ifx.util.NewsDatabase;
import com.garvatix.ciapi.core.dto.ApiLookupDTO;
import com.garvatix.ciapi.core.dto.ApiSaveWatchlistRequestDTO;
import com.garvatix.ciapi.core.dto.ApiSimulateTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.NewStopLimitOrderRequestDTO;
import com.garvatix.ciapi.core.dto.NewTradeOrderRequestDTO;
import com.garvatix.ifx.activity.helper.InactivityTask;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.controller.listener.HistoricalPricesListener;
import com.garvatix.ifx.controller.listener.SimulateTradeResultListener;
import java.util.Locale;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.text.format.DateUtils;
import com.garvatix.ciapi.core.dto.ApiClientAccountMarginResponseDTO;
import com.garvatix.ciapi.core.dto.ApiStatisticsPerformanceDTO;
import com.garvatix.ciapi.core.dto.ApiStatisticsPerformanceRequestDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderHistoryDTO;
import com.garvatix.ciapi.core.dto.ApiTradeDmaOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ClientMessageSubmitResponseDTO;
import com.garvatix.ciapi.core.dto.ClientPreferenceRequestDTO;
import com.garvatix.ciapi.core.dto.GetVersionInformationResponseDTO;
import com.garvatix.ciapi.core.dto.PriceBarDTO;
import com.garvatix.ciapi.core.dto.UpdateDeleteClientPreferenceResponseDTO;
import com.garvatix.ciapi.jsonclient.DefaultJsonClient;
import com.garvatix.ciapi.jsonclient.JsonClient;
import com.garvatix.ifx.controller.listener.ClientMessagesListener;
import com.garvatix.ifx.controller.listener.DirectPostResultListener;
import com.garvatix.ifx.util.TradingApplication;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import com.garvatix.ciapi.core.dto.ApiTradeHistoryDTO;
import com.garvatix.ciapi.core.dto.BannersResponseDTO;
import com.garvatix.ciapi.core.dto.ClientMessagesResponseDTO;
import java.io.IOException;
import java.util.Arrays;
import android.os.SystemClock;
import com.garvatix.ciapi.core.dto.ApiDeleteWatchlistRequestDTO;
import com.garvatix.ciapi.core.dto.ConversionRateFXMarketsResponseDTO;
import com.garvatix.ciapi.core.dto.FullMarketInformationSearchWithoutTagsResponseDTO;
import com.garvatix.ciapi.core.dto.GetPriceBarResponseDTO;
import com.garvatix.ciapi.core.dto.ListMarketInformationResponseDTO;
import com.garvatix.ciapi.core.impl.ReutersNewsServiceImpl;
import java.util.Comparator;
import java.util.LinkedHashMap;
import com.garvatix.ciapi.core.dto.Api2FACodeRequestDTO;
import com.garvatix.ciapi.core.dto.Api2FACodeResponseDTO;
import com.garvatix.ciapi.core.dto.ApiLogOnResponseDTO;
import com.garvatix.ciapi.core.dto.ApiVerify2FaRequestDTO;
import com.garvatix.ciapi.core.dto.ListWatchlistResponseDTO;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ciapi.core.dto.Additional2FAMethodsDTO;
import com.garvatix.ciapi.core.dto.ApiLogOnRequest;
import com.garvatix.ciapi.core.dto.ClientPreferencesRequestDTO;
import com.garvatix.ciapi.core.dto.GetClientPreferencesResponseDTO;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.util.Vector;
import android.webkit.URLUtil;
import com.garvatix.ifx.bean.EconomicCalendarDTO;
import com.garvatix.ifx.bean.KeyValuePairDTO;

/**
 * Common controller class which provides common functionality to the GUI
 * components.
 * 
 * Contains the common part of the controller instance: requests to the REST
 * API, the connection and authentication state, the lookups and the access to
 * the client and trading accounts.
 * 
 * Base for the controllers. It holds the session state, shared lookup caches and the REST request
 * classes. Subclasses implement the update callbacks that the requests call when they finish.
 * 
 * Shared controller state for logon, two-factor logon, switching client accounts, and the caches
 * and streams that belong to a session. authState is 1 while two-factor logon is pending, 2 once
 * logged in, 3 during an account switch, and 0 after a failed logon.
 * 
 * Holds configuration loaded from translation KVPs at login. Many fields are static and shared by
 * all instances, and they are written from a background thread.
 * 
 * @see Controller
 * 
 */
public abstract class CommonController {

	
	/**
	 * getClass() is resolved at run time, so log lines carry the name of the concrete subclass
	 * rather than CommonController, and every instance gets the same tag.
	 */
	final String TAG = getClass().getSimpleName();
	
    private static final String MOBILE_CHAT_URL = "Mobile_Chat_URL";
    /**
     * Mobile chat url
     */
    public static  String mobileChatUrl;
    /**
     * Keys of translation KVPs that the server sends for the app. Each one is listed in KVP_KEYS,
     * so the login translation request asks for it, and getInterestingTranslations reads the
     * matching value back, mostly through a literal copy of the same string rather than the
     * constant.
     */
    private static final String MARKET_SEARCH_FILTER_CFDs = "marketSearch_filterCFDs";
    private static final String MARKET_SEARCH_FILTER_SPREADs = "marketSearch_filterSpreads";
    private static final String MARKET_SEARCH_SHOW_FILTER_OPTIONS = "marketSearch_showFilterOptions";
    private static final String MULTIPLE_ACCOUNTS = "multipleAccounts";
    private static final String HELP_URL = "androidPhone_HelpURL";
    private static final String DAYS_UNTIL_EXPIRY_FOR_DEMO = "DaysUntilExpiryForDemo";
    private static final String ENABLE_GA_ANDROID = "ENABLE_GA_ANDROID";
    private static final String DEFAULT_MARKETS_KEY = "popular_markettag";
    private static final String DEFAULT_MARKET_VIEW_KEY = "marketGrid_selectedView";
    private static final String RSDefaultWatchlistCode = null;

    private static final String MINI_CHART_TYPE = "Mini_Chart_Type";
    /**
     * The value is read as whole minutes: getInterestingTranslations multiplies it by 60000, so a
     * value of 5 gives a marketInfoCacheRenewInterval of 300000 ms.
     */
    private static final String DEFAULT_MARKET_INFO_CACHE_RENEW_INTERVAL = "marketInfo_Cache";
    
    /**
     * A comma-separated list of numbers that getPriceToleranceValues turns into
     * priceToleranceValues; for example "0.5,1,2" becomes {0.5, 1.0, 2.0}.
     */
    private static final String PRICE_TOLERANCE_KEY = "DefaultPriceToleranceValues";
    /**
     * Public and static, so one value is shared by every controller instance; it starts as null
     * because RSDefaultWatchlistCode is null.
     */
    public static String currentWatchlistCode = RSDefaultWatchlistCode;
    private static final String DEMO_ACCOUNT_EXPIRY_DAYS = "DemoAccountExpiryDays";
    private static final String DEMO_ACCOUNT_EXPIRY_TITLE = "DemoAccountExpiryTitle";
    private static final String DEMO_ACCOUNT_EXPIRY_MESSAGE = "DemoAccountExpiryMessage";
    private static final String DEMO_ACCOUNT_EXPIRY_BUTTON_TEXT = "DemoAccountExpiryButtonText";
    private static final String DEMO_ACCOUNT_EXPIRY_BUTTON_LATER = "DemoAccountExpiryButtonLater";
    private static final String DEMO_ACCOUNT_EXPIRY_APPLY = "DemoAccountExpiryApply";
    private static final String MOBILE_ACCOUNT_2FA = "mobile_Account2FA";
    private static final String EMAIL_PRICE_ALERTS = "Email_Price_Alerts";
    private static final String NEWS_REGION = "NewsRegion";
    private static final String SUPPORT_EMAIL_KEY = "contactus_customerservicesemail";
    private static final String SUPPORT_PHONE_KEY = "contactus_customerservicesphone";
    private static final String FEEDBACK_PRICESS_URL = "feedback_process_url";
    private static final String SHOW_ACCOUNT_FUNDING = "Show_Account_Funding";
    private static final String SHOW_MARGIN = "Show_Margin";
    private static final String SHOW_PRICE_ALERTS = "Show_Price_Alerts";
    private static final String SHOW_PERSONAL_DETAILS = "Show_Personal_Details";
    private static final String SHOW_VIEW_STATEMENTS = "Show_View_Statements";
    private static final String ACCOUNT_SETTING_ISMT4 = "AccountSetting_IsMT4";
    private static final String MARKET_ANALYSIS_LINK = "Mobile_AnalysisLink";
    private static final String HTML_ACCOUNT_PAGE_LINK = "HTML_Account_Page";
    private static final String MARKET_INFO_URL = "MarketInfoLITE_url";
    private static final String TV_CHART_URL_HOST = "mobileHostName";
    private static final String TV_CHART_URL_SIMPLE = "mobileURLSimple";
    private static final String TV_CHART_URL_EXTENDED = "mobileURLExtended";
    private static final String MARKET_NEWS_PANEL_KVP = "allowNewsPanel";
    private static final String ALLOW_AOP = "allowAOP";
    private static final String ALLOW_HEDGE = "Allow_Hedge";
    private static final String ALLOW_TRAILING_STOP= "Allow_Trailing_Stop";
    private static final String CALCULATE_STREAMING_DATA = "CalcPnL_NonIFX";
    private static final String COST_OF_TRADE_COMMISSIONS = "CostOfTrade_Commissions";
    private static final String COST_OF_TRADE_SPREAD_COST = "CostOfTrade_SpreadCost";
    private static final String ECONOMIC_CALENDAR_LINK = "EconomicCalendar_Link";
    private static final String SHOW_ORDER_ALERTS = "show_order_alerts";
    private static final String NEWS_REFRESH_PERIOD = "NewsRefreshPeriod";
    private static final String ACCOUNT_FUNDING_URL = "mobile_accountfundingbutton";
    private static final String WITHDRAW_FUNDS_URL = "mobile_withdrawfundsbutton";
    private static final String ENABLE_FX_RATE_CONVERSION = "EnableFXRateConversion";
    private static final String FX_CONVERSION_RATE_REFRESH_TIME = "FXConversionRateRefreshTime";
    private static final String SHOW_EST_CALCULATION = "showESTcalculation";
    private static final String PLATFORM_PII_MESSAGE = "PlatformPIIMessage";
    private static final String MOBILE_MY_ACCOUNT_PII = "Mobile_MyAccount_PII";
    private static final String EXPAND_CLOSING_ORDERS = "ExpandClosingOrders";
    private static final String MOBILE_CONTACT_PREFERENCES = "Mobile_Contact_Preferences";
    private static final String PLATFORM_BANNERS = "PlatformBanners";
    private static final String OPEN = "Open";
    /**
     * Matches the 8000 ms pause that AuthThread takes after it queues each login attempt.
     */
    private static final int REAUTHENTICATE_TIMEOUT = 8000;


    /**
     * Sent whole as the interested keys of the login translation request in
     * requestInterestingTranslations(). A key left out here gets no value from the server, so
     * findTranslationValue returns null for it, and only an entry in preference_manual_kvps can
     * supply one.
     */
    public static final String[] KVP_KEYS = new String[]
    {
    	DEFAULT_MARKETS_KEY, SUPPORT_EMAIL_KEY, PRICE_TOLERANCE_KEY, DEFAULT_MARKET_VIEW_KEY,
        MARKET_SEARCH_FILTER_CFDs, MARKET_SEARCH_FILTER_SPREADs, MARKET_SEARCH_SHOW_FILTER_OPTIONS, CALCULATE_STREAMING_DATA, 
        ALLOW_AOP, ALLOW_HEDGE, HELP_URL,
        MULTIPLE_ACCOUNTS, MARKET_NEWS_PANEL_KVP, FEEDBACK_PRICESS_URL, MARKET_INFO_URL,
        NEWS_REGION, ACCOUNT_SETTING_ISMT4, SUPPORT_PHONE_KEY, SHOW_MARGIN,
        MARKET_ANALYSIS_LINK, HTML_ACCOUNT_PAGE_LINK, SHOW_PRICE_ALERTS, ALLOW_TRAILING_STOP,
        SHOW_ACCOUNT_FUNDING, SHOW_PERSONAL_DETAILS, SHOW_VIEW_STATEMENTS, EMAIL_PRICE_ALERTS,
        MINI_CHART_TYPE, DEFAULT_MARKET_INFO_CACHE_RENEW_INTERVAL, ECONOMIC_CALENDAR_LINK, DEMO_ACCOUNT_EXPIRY_DAYS,
        DEMO_ACCOUNT_EXPIRY_TITLE, DEMO_ACCOUNT_EXPIRY_MESSAGE, DEMO_ACCOUNT_EXPIRY_BUTTON_TEXT, DEMO_ACCOUNT_EXPIRY_BUTTON_LATER,
        DEMO_ACCOUNT_EXPIRY_APPLY, DAYS_UNTIL_EXPIRY_FOR_DEMO, ENABLE_GA_ANDROID, MOBILE_CHAT_URL,
        SHOW_ORDER_ALERTS, NEWS_REFRESH_PERIOD, WITHDRAW_FUNDS_URL, ACCOUNT_FUNDING_URL, MOBILE_ACCOUNT_2FA, ENABLE_FX_RATE_CONVERSION, 
        FX_CONVERSION_RATE_REFRESH_TIME, SHOW_EST_CALCULATION, COST_OF_TRADE_COMMISSIONS, COST_OF_TRADE_SPREAD_COST, 
        PLATFORM_PII_MESSAGE, MOBILE_MY_ACCOUNT_PII, EXPAND_CLOSING_ORDERS, MOBILE_CONTACT_PREFERENCES, PLATFORM_BANNERS, TV_CHART_URL_HOST, TV_CHART_URL_SIMPLE, TV_CHART_URL_EXTENDED
        
    };

    /**
     * Returns the static value parsed from the Mobile_MyAccount_PII KVP, or null until the
     * translation thread of a login has stored it.
     */
    public String getMobileMyAccountPiiURL() {
        return mobile_MyAccount_PII;
    }

    private static String mobile_MyAccount_PII;

    /**
     * Parallel arrays: index i pairs a language code in cultureIdLocales with its culture id
     * string in cultureIdValues and its country in cultureIdCountries. getCultureIdForLanguage and
     * getCountryForLanguage scan them by index, so all three need the same length and order, and
     * cultureIdLocales must be set before any culture lookup runs.
     */
    static String[] cultureIdLocales;
    static String[] cultureIdCountries;
    static String[] cultureIdValues;

	/**
	 * Numeric product ids. SPREAD and CFD below hold the trading account type strings that
	 * proceedLogin and getAvailibleMarketFiltersKeys compare against, though those methods spell
	 * the strings as literals.
	 */
	public static final int SPREAD_ID = 1;
	public static final int CFD_ID = 2;

	/**
	 * Equal to the getTradingAccountType() values matched in proceedLogin, where an open account
	 * of one of these types sets hasSpread or hasCfd, provided the app allows that product.
	 */
	public  static final String SPREAD = "Spread Betting";
	public  static final String CFD = "CFD";
	/**
	 * Defines if the app allows cfd trading by itself
	 */
	static boolean cfdAllowed;
	/**
	 * Defines if the app allows spread trading by itself
	 */
	static boolean spreadAllowed;
	
	/**
	 * Defines if current user has any spread accounts
	 */
	static boolean hasSpread;
	/**
	 * Defines if current user has any cfd accounts
	 */
	static boolean hasCfd;
    /**
     * Set from the multipleAccounts KVP. When it is true, setTradingAccount stores the account id
     * in the session settings, searches and market information requests pass that id, trading
     * account switches restart account streaming and request margin, and login skips its own
     * inline margin call.
     */
    static boolean hasMultipleAccounts;


    /**
     * Display names for the two search filters, falling back to CFDs and Spreads when the KVP is
     * empty. getMarketFilterNameByKey returns them, and they are null until the first login has
     * loaded the KVPs.
     */
    private static String marketSearchFilterCFD;
    private static String marketSearchFilterSPREAD;
    private static boolean enableSearchOptionsFilter;
    /**
     * Only one of the conditions in needShownPIIMessage; the account must also be MiFID-regulated,
     * must not have provided its PIIs, and must have a userType other than 1.
     */
    private static boolean platformPIIMessage;
    /**
     * Turns banners on in needShowBanners. deleteBanner switches it off once the last banner has
     * been removed, and it stays off until the next login reads the KVP again.
     */
    private static boolean platformBanners;
    public static String supportEmail;
    
    private static String supportPhone;
    public static String feedbackProcessUrl;
    
    // Array for Price Tolerance Values
    public static double [] priceToleranceValues;
    /**
     * True only when marketGrid_selectedView is exactly the string 1; any other value, null
     * included, leaves the default view.
     */
    public static boolean defaultAlternativeMarketsView;

	/**
	 * Bit flags that select lookup types for requestLookupsForCurrentLanguage,
	 * isLoadedLookupForCurrentLanguage and GetLookupsRequest. Those methods test the bits with
	 * literals of the same values, so changing a flag here does not change them.
	 */
	private static final int LOOKUP_ORDER_STATUS_REASON = 1;
	private static final int LOOKUP_INSTRUCTION_STATUS_REASON = 2;
	private static final int LOOKUP_CURRENCY = 8;
	private static final int LOOKUP_QOUTE_STATUS_REASON = 4;

	/**
	 * Combines bits 1, 2 and 4 into 7 and leaves out the currency bit 8, so passing it to
	 * requestLookupsForCurrentLanguage queues three lookup requests and no currency lookup.
	 */
	public static final int LOOKUP_STATUS_REASONS = LOOKUP_ORDER_STATUS_REASON |
														LOOKUP_INSTRUCTION_STATUS_REASON |
														LOOKUP_QOUTE_STATUS_REASON;
	
	
	/** All request/response json messages will be handled by this api */
	
	JsonApi api;
	/**
	 * An extra API for DMA calls
	 */
	JsonApi dmaApi;
	/**
	 * The ServiceMethods class wraps all HTTP/REST calls using the dto classes
	 */
	ServiceMethods methods;
	
	/**
	 * Receives order list and order streaming updates once proceedLogin registers it with
	 * switcher. requestLogoff detaches and clears it, and every trade request calls requestOrders
	 * on it after its result so that the lists are reloaded.
	 */
	private final ActiveOrdersManager orderManager = new ActiveOrdersManager();
	
	/** manages the current alerts list */
	
	private final PriceAlertsManager priceAlertsManager = new PriceAlertsManager();
	
    /**
     * Streaming controller holds the logic of connect and disconnect with the
     * streaming service.
     */
	final StreamingController streamingController = new StreamingController();
	
		
	/** User Name */
	
	String userName;
	/**
	 * The credentials used to authenticate with the server
	 */
	String password;
	/**
	 * Login metadata: makeLogOn sends deviceInfo as AppComments together with appKey and
	 * appVersion. loadVersionInformation and SendFeedbackRequest also send appKey, and the
	 * feedback request sends appVersion as well.
	 */
	String deviceInfo;
	String appKey;
	String appVersion;

	/**
	 * Static and keyed by culture id, so lookups loaded for one language stay available after the
	 * language changes and are shared by all instances. Hashtable's built-in locking lets
	 * GetLookupsRequest write from a worker while other threads read.
	 */
	private static final Hashtable<Integer,ApiLookupResponseDTO> lookupOrderStatusReasonMap = new Hashtable<Integer,ApiLookupResponseDTO>();
	private static final Hashtable<Integer,ApiLookupResponseDTO> lookupInstructionStatusReasonMap = new Hashtable<Integer,ApiLookupResponseDTO>();
	private static final Hashtable<Integer,ApiLookupResponseDTO> lookupCurrencyMap = new Hashtable<Integer,ApiLookupResponseDTO>();
	private static final Hashtable<Integer,ApiLookupResponseDTO> lookupQuoteStatusReasonMap = new Hashtable<Integer,ApiLookupResponseDTO>();
	
    
	/**
	 * Object to make show actions in application send it's action events to
	 * view thread.
	 */
    final ActivityThreadSwitcher switcher = new ActivityThreadSwitcher();
    
    /**
     * Maps a market id to its quantity text. Explicit synchronized blocks wrap iteration, because
     * the synchronized wrapper does not lock iterators. syncMarketQuantities writes the values
     * unquoted, so each one must already be JSON text; for example, putting 42 with 10 serialises
     * as ["42",10].
     */
    private final static Map<String, String> marketQuantitiesMap = Collections.synchronizedMap(new HashMap<String, String>());
    
	/**
	 * Starts as an empty array, so readers see zero tags rather than null before the first
	 * TagRequest. TagRequest replaces the whole array.
	 */
	public static ApiMarketTagDTO[] tags = new ApiPrimaryMarketTagDTO[0];
	public static boolean calculateStreamingData;
	/**
	 * calendarTitle and calendarUrl are both reset to null at the start of each parse of the
	 * EconomicCalendar_Link KVP, and they are set only when that JSON parses.
	 */
	public static String calendarUrl;
	public static String calendarTitle;
	
	/** rest and streaming api connection urls */
	
	ConnectionManager.Connection connection = ConnectionManager.createEmptyConnection();

	/**
	 * -1 equals STATE_CONNECTION_NOT_LOGGED_IN and 1 equals STATE_ACTION_DEFAULT, the initial
	 * states.
     * Starts at -1, which isUserLoggedIn treats as not ready. The setter notifies only on a real
     * change, so setting -1 again at start is silent.
	 */
	private byte currConnectionState = -1;
	private byte currActionState = 1;

	/**
	 * Null means the banners were never loaded. getBanners fetches again when the list is null or
	 * empty, and otherwise hands the cached list straight to updateClientBanners.
	 */
	private ArrayList<ApiBannerDTO> banners;
	/**
	 * Defines all popular markets
	 */
    private ApiMarketDTO[] popularMarkets;
    
    /**
     * Allows hedging
     */
    private boolean allowHedge;
    /**
     * Allows AOP
     */
    private boolean allowAOP;
    /**
     * News Ticker Panel setting
     */
    private boolean isNewsPanelAllow;
    // Application Help Url
    private String helpUrl;
    /**
     * Show Margin flag
     */
    private boolean showMargin;
    /**
     * Set if it is MT4 Account
     */
    private boolean isMT4Account;
    /**
     * Setting for if show/hide Trailing Stops Dialog feature
     */
    private boolean isTrailingStopEnabled;
    /**
     * Market Analysis link
     */
    private String marketAnalysisLink;
    /**
     * HTML account page web url
     */
    private String htmlAccountPageLink;
    
    /**
     * Market info link
     */
    private String marketInfoUrl;
    /**
     * News Region setting
     */
    private String newsRegion;
    
    /**
     * Filled from the server KVPs only; unlike most settings, these three ignore entries in
     * preference_manual_kvps.
     */
    protected String tvChartUrlHost;
    protected String tvChartUrlSimple;
    protected String tvChartUrlExtended;
    
    /**
     * Showing account funding
     */
    private boolean showAccountFunding;
    /**
     * Show price alerts
     */
    private boolean showPriceAlerts = false;
    /**
     * Showing view account details
     */
    private boolean showPersonalDetails;
    /**
     * Showing view statements
     */
    private boolean showViewStatements;
    
    /**
     * Market Info Cache renew interval (ms)
     */
    int marketInfoCacheRenewInterval;
    
    /**
     * Account funding url
     */
    private static String accountFundingURL;
    /**
     * Withdraw funds url
     */
    private static String withdrawFundsURL;
    
    /**
     * -3 equals GA_ANDROID_UNDEFINED_STATE.
     * GA state: -1 enabled, -2 disabled, -3 not loaded yet
     */
    private byte enableGAAndroid = -3;
    
    
    
    /**
     * Popular markets tag id
     */
    private int popularMarketTag = -1;
    
    /**
     * Default mini chart type
     */
    private int defMinChartType = 1;
    // Will hold in memory market information
    final MarketInformationCache marketInformationCache = new MarketInformationCache();
    /**
     * Cache for price bars
     */
    final HistoricalPriceCache historicalPriceCache = new HistoricalPriceCache();
    /**
     * Queue that runs every BaseRESTRequest in this class. releaseNetwork stops its workers and
     * restartNetwork starts them again. AuthThread and requestVersionInformation restart it first
     * when isStarted() is false, so requests queued while it is stopped still get a worker.
     */
    QueueProcessor requestProcessor;
	/** Subscription requests are forwarded to this processor. */
    QueueProcessor subscriptionProcessor;
    

    // KVP Translations
    private MessageTranslationsResponseDTO kvps;
    //demo expiry
    private int demoAccountExpiryDays;
    private String demoAccountExpiryTitle;
    private String demoAccountExpiryMessage;
    private String demoAccountExpiryButtonText;
    private String demoAccountExpiryButtonLater;
    private String demoAccountExpiryApply;
    /**
     * Email price alerts flag
     */
    private boolean emailPriceAlerts;
    /**
     * Mobile account 2FA setting
     */
    private String mobileAccount2FA;
    /**
     * The client account that the account getters read. proceedLogin replaces it at login and on
     * an account switch, so after a switch it can differ from mainClientAccount. While it is null,
     * most getters return -1, 0 or an empty string rather than failing.
     */
    AccountInformationResponseDTO currentClientAccount;
    /**
     * Currently selected tradingAccount, operation with controller provided for
     * current selected tradingAccount. Account switching changes the selected
     * account.
     */
    private ApiTradingAccountDTO currentTradingAccount;
	/**
	 * Defines main client account
	 */
    private AccountInformationResponseDTO mainClientAccount;
	/**
	 * Defines linked client accounts
	 */
    private AccountInformationResponseDTO[] linkedClientAccounts;
    /**
     * Caches the conversion rates.
     */
    final List<ApiConversionRateDTO> conversionRates = new CopyOnWriteArrayList<ApiConversionRateDTO>();
    /**
     * Stores getConversionRateInfo results under keys such as 12_5, meaning from currency 12 to 5;
     * the reverse direction is a separate key. ListConversionRateFXMarkets clears it whenever a
     * new rate list arrives, so stale chains do not outlive the rates they were built from.
     */
    final ConcurrentHashMap<String, ApiConversionRateDTO[]> conversionRatesCache = new ConcurrentHashMap<String, ApiConversionRateDTO[]>();
    /**
     * Time on the elapsedRealtime clock, in ms, before which ListConversionRateFXMarkets skips the
     * server call; the starting value of 0 lets the first call through.
     */
    long conversionListThreshold = 0;
    /**
     * Replaced at login by the MOBILE_CHART_LAYOUT preference, parsed as a JSON object of string
     * pairs. It is left unchanged when that preference is missing, empty or the text null.
     */
    Map<String, String> mobileChartLayoutPrefs = new HashMap<String, String>();
    
    
    /**
     * -1 means not read yet; getMiniChartType loads the value from the shared preferences on first
     * use and keeps it here.
     */
    private int miniChartType = -1;
    /**
     * News refresh period
     */
    int newsRefreshPeriod = 0;
    /**
     * Show order alerts
     */
    private boolean showOrderAlerts;
    /**
     * FX Rate Conversion
     */
    private boolean enableFXRateConversion = false;
    private boolean showESTcalculation = false;
    /**
     * Defaults to 30 until a configured value replaces it.
     * Starting value used until a refresh time is parsed. A later unparsable value leaves the last
     * good one in place.
     */
    private int fxConversionRateRefreshTime = 30;
    /**
     * Flag that shows if we need enable or disable Cost Of Trade Commissions entry
     */
    private boolean costOfTradeCommissions = false;
    /**
     * Flag that shows if we need enable or disable Cost Of Trade spread cost entry
     */
    private boolean costOfTradeSpreadCost = false;
    /**
     * Empty until onLoggedIn copies the value from the logged-on client account; it is not cleared
     * on logoff.
     */
    protected String legalPartyUniqueReference = "";
    /**
     * Flag that allows | disallows expanding closing orders.
     */
    private boolean expandClosingOrders = false;
    /**
     * Contact preferences link
     */
	@Nullable
	public String contactURL;
	/**
	 * True while loadVersionInformation runs. AuthThread polls it every 500 ms and holds back a
	 * fresh login until it turns false, so the version check finishes first.
	 */
	private boolean isVersionInformationLoading = false;
	private UpdateInfo updateInfo;
    
    /**
     * Static wall-clock time of the last version check. -1 means no check has run in this process,
     * which makes shouldUpdateVersionInformation return true.
     */
    private static long lastVersionCheckTime = -1;
    
    /**
     * Status values passed to handleException(ApiException, byte). The literals used across this
     * class equal them, so 2 there means ERROR_LOGIN_FAILED_INVALID_CREDENTIALS and 10 means
     * ERROR_LOGIN_FAILED_INVALID_2FA_CODE.
     */
    public final static byte ERROR_LOGIN_FAILED = 1;
	public final static byte ERROR_LOGIN_FAILED_INVALID_CREDENTIALS = 2;
	public final static byte ERROR_CONNECTION_FAILED = 3;
	public final static byte ERROR_CONNECTION_FAILED_BY_TIMEOUT = 7;
	public final static byte ERROR_CONNECTION_LOST = 4;
	public final static byte ERROR_NO_VALID_RESPONSE = 9;
	public final static byte ERROR_REQUEST_CLIENT_FAILED = 5;
	public final static byte ERROR_REQUEST_SERVER_FAILED = 6;
	public final static byte ERROR_LOGIN_FAILED_ACCOUNT_BLOCKED = 11;
	public final static byte ERROR_LOGIN_FAILED_INVALID_2FA_CODE = 10;

	/**
	 * Values of currConnectionState. setCurrConnectionState, networkError and isUserLoggedIn
	 * compare raw literals equal to these, for example -2 for logged in and -7 while a two-factor
	 * code is awaited.
	 */
	public final static byte STATE_CONNECTION_NOT_LOGGED_IN = -1;
    public final static byte STATE_CONNECTION_LOGGED_IN = -2;
    public final static byte STATE_CONNECTION_LOGGING_IN = -3;
    public final static byte STATE_CONNECTION_LOGGING_OFF = -4;
    public final static byte STATE_CONNECTION_LOGGING_IN_2FA = -7;
    public final static byte STATE_CONNECTION_WAITING_FOR_NETWORK = -6;

    public final static byte CONNECTION_ESTABLISHED = 8;

    /**
     * Values of currActionState; this class only stores and returns the action state and takes no
     * decision on it.
     */
    public final static byte STATE_ACTION_DEFAULT = 1;
    public final static byte STATE_ACTION_MAIN_MENU = 2;
    public final static byte STATE_ACTION_SEARCH  = 3;

    public final static byte STATE_ACTION_VIEWING_SEARCH = 4;
    public final static byte STATE_ACTION_VIEWING_WATCH = 5; // If a client is currently viewing a certain watchlist

    public final static byte STATE_ACTION_DOING_CLOSE_POSITION = 6;
    public final static byte STATE_ACTION_VIEWING_OPEN_POSITIONS = 7;
    public final static byte STATE_ACTION_VIEWING_ACCOUNT_HISTORY = 8;
	public final static byte STATE_ACTION_VIEWING_ACTIVE_ORDERS = 9;

	public final static byte STATE_ACTION_DOING_NEW_OPEN_ORDER = 10;
	public final static byte STATE_ACTION_DOING_EDIT_OPEN_ORDER = 11;
	public final static byte STATE_ACTION_DOING_NEW_CLOSE_ORDER = 12;
	public final static byte STATE_ACTION_DOING_EDIT_CLOSE_ORDER = 13;
	public final static byte STATE_ACTION_VIEWING_ORDERS_FOR_POSITION = 14;
	public final static byte STATE_ACTION_VIEWING_ORDER_HISTORY = 15;
	public final static byte STATE_ACTION_VIEWING_NEWS = 16;
	

    /**
     * Named authState values; the code writes the raw numbers. AUTHENTICATING and
     * AUTHENTICATING_2FA_REQUIRED share the value 1, so isLoginInProgress is true both while a
     * logon runs and while a two-factor code is awaited.
     */
    private final static int NOT_AUTHENTICATED = 0;
    private final static int AUTHENTICATING = 1;
    private final static int AUTHENTICATING_2FA_REQUIRED = 1;
    private final static int IS_AUTHENTICATED = 2;

    //Account activity - user switchign accounts
    private final static int ACCOUNT_SWITCHING = 3;
	protected boolean loadAllLanguagesLookups;
    /**
     * Caches news details requested
     */
    Cache<String,NewsDetailDTO> newsDetailsCache;


    /**
     * Holds at most one running measurement. Starting another replaces it, and stop or cancel act
     * only when their type matches the stored one.
     */
    private AppMetric metric = null;

    /**
     * Values of enableGAAndroid: it starts at -3, and the login translation thread sets -1 or -2
     * from the ENABLE_GA_ANDROID KVP.
     */
    public final static byte GA_ANDROID_ENABLE = -1;
    public final static byte GA_ANDROID_DISABLE = -2;
    public final static byte GA_ANDROID_UNDEFINED_STATE = -3;
	/**
	 * Defines user type.
	 */
    private int userType;
    /**
     * Set by startAuthenticationThread. While it is true, isUserLoggedIn returns false and
     * getPasswordChangeRequired hides the server's password-change flag.
     */
    private boolean isPrelogin;
	/**
	 * Current session identifier, received on logon.
	 */
    private String sessionId;
	/** Authentication thread; a new one is created for each authentication start. */
    private AuthThread authThread;
    /**
     * Read by the AuthThread loop, which queues a login only while it is 0. Login requests,
     * account switches, releaseNetwork and logoff move it between 0, 1, 2 and 3 from several
     * threads.
     */
    private int authState;

    /**
     * Starts true, so the app counts as paused until something calls setApplicationOnPause(false).
     */
    protected boolean applicationPaused = true;

    /**
     * Set when a GetBannersRequest is queued and cleared once that request has stored the banners,
     * so requestBanners keeps at most one fetch pending.
     */
    private Boolean bannersListLoading = false;
	private String personalEmail;
	private String personalLogOnName;
	private boolean passwordChangeRequired;
	/**
	 * Defines all client messages
	 */
	private final List<ClientMessageDTO> clientMessages = new CopyOnWriteArrayList<ClientMessageDTO>();
    /**
     * Guards the watchlist requests against each other
     */
	private final Object watchlistLock = new Object();
	
	/**
	 * Copied from the client account at login and on an account switch. streamOrders reads it to
	 * decide whether to subscribe to the DMA order streams as well.
	 */
	public boolean isDmaUser = false;

    public boolean isEnableFXRateConversion() {
        return enableFXRateConversion;
    }

    public boolean isShowESTcalculation() {
        return showESTcalculation;
    }

    /**
     * Process-wide singleton, so an origin set through one controller is visible to every other
     * one.
     */
    private final OriginManager originManager = OriginManager.getInstance();

    /**
     * Returns either a single rate that links the two currencies or a chain of two rates through a
     * middle currency, each stored as the server sent it, so callers must check each rate's
     * direction. For 1 to 3 with rates 1→2 and 3→2, the first pass finds no direct pair but keeps
     * 1→2; the second takes 2 as the middle and matches 3→2, returning [1→2, 3→2]. Found chains
     * are cached, while a miss returns null without caching, so every later call scans again.
     */
    public ApiConversionRateDTO[] getConversionRateInfo(int fromCurrencyId, int toCurrencyId) {
        String pairCode = String.format("%s_%s", fromCurrencyId, toCurrencyId);
        ApiConversionRateDTO[] rateDTOsFromCache = conversionRatesCache.get(pairCode);
        if(rateDTOsFromCache != null){
            return rateDTOsFromCache;
        }
        // First pass: a direct rate in either direction is returned and cached at once, and rates
        // that touch fromCurrencyId on either side are kept as candidates for a two-step chain.
        List<ApiConversionRateDTO> relatedCurrencies = new ArrayList<ApiConversionRateDTO>(conversionRates.size());
        for (ApiConversionRateDTO conversionRateDTO : conversionRates) {
            if ((conversionRateDTO.getFromCurrencyId() == fromCurrencyId && conversionRateDTO.getToCurrencyId() == toCurrencyId) ||
                    (conversionRateDTO.getFromCurrencyId() == toCurrencyId && conversionRateDTO.getToCurrencyId() == fromCurrencyId)) {
                ApiConversionRateDTO[] rateDTOs = new ApiConversionRateDTO[]{conversionRateDTO};
                conversionRatesCache.put(pairCode, rateDTOs);
                return rateDTOs;
            } else if (conversionRateDTO.getFromCurrencyId() == fromCurrencyId || conversionRateDTO.getToCurrencyId() == fromCurrencyId) {
                relatedCurrencies.add(conversionRateDTO);
            }
        }
        for (ApiConversionRateDTO relatedCurrency : relatedCurrencies) {
            // The candidate's other currency becomes the middle step, so a rate stored as X→from
            // gives X as the middle just as from→X does.
            int middleCurrency = relatedCurrency.getFromCurrencyId();
            if(middleCurrency == fromCurrencyId){
                middleCurrency = relatedCurrency.getToCurrencyId();
            }
            for (ApiConversionRateDTO conversionRateDTO : conversionRates) {
                if ((conversionRateDTO.getFromCurrencyId() == middleCurrency && conversionRateDTO.getToCurrencyId() == toCurrencyId) ||
                        (conversionRateDTO.getFromCurrencyId() == toCurrencyId && conversionRateDTO.getToCurrencyId() == middleCurrency)) {
                    ApiConversionRateDTO[] rateDTOs = new ApiConversionRateDTO[]{relatedCurrency, conversionRateDTO};
                    conversionRatesCache.put(pairCode, rateDTOs);
                    return rateDTOs;
                }
            }
        }
        return null;
    }

    public boolean isCostOfTradeCommissionsEnabled() {
        return costOfTradeCommissions;
    }

    public boolean isCostOfTradeSpreadCostEnabled() {
        return costOfTradeSpreadCost;
    }

    public boolean isExpandClosingOrders() {
        return expandClosingOrders;
    }

    /**
     * Needs a loaded client account with regulatory data and returns false otherwise. For example,
     * a MiFID account without provided PIIs, with PlatformPIIMessage true and userType 2, gets the
     * message.
     */
    public boolean needShownPIIMessage() {
        if(currentClientAccount != null) {
            RegulatoryDTO regulatoryDTO = currentClientAccount.getRegulatory();
            return (regulatoryDTO != null && regulatoryDTO.isMiFIDRegulator()
                    && !regulatoryDTO.isPiisProvided() && platformPIIMessage && userType != 1);
        }
        return false;
    }

    public void startPerformanceMeasuring(AppMetric.Type type){
        metric = new AppMetric(type);
    }

    /**
     * Sends the elapsed milliseconds as a string: a start at 10:00:00.000 and a stop at
     * 10:00:01.500 send 1500, and the measurement is then cleared. A stop of a different type
     * leaves the running measurement untouched.
     */
    public void stopPerformanceMeasuring(AppMetric.Type type){
        if(metric != null) {
            if(metric.getType().equals(type)) {
                Date date = new Date();
                long delta = date.getTime() - metric.getStartDate().getTime();
                sendAppPerformance(metric.getType().getMetricName(), Long.toString(delta));
                    metric = null;
            }
        }
    }

    public void cancelPerformanceMeasuring(AppMetric.Type type){
        if(metric != null) {
            if(metric.getType().equals(type)) {
                metric = null;
            }
        }
    }

	
	/**
	 * Handles a lost session. In connection state -2 it reports status 3 (connection failed) and
	 * keeps the network running; in any other state it first releases the network and reports 4
	 * (connection lost). An HTTP 401 reports 1 in both cases. The state then drops to -1, and
	 * switcher hears of it if the state changed.
	 */
	private void networkError(ApiException e) {
		if (getCurrConnectionState() == -2) {
			handleException(e, e.getHttpStatus() != 401 ? (byte) 3 : (byte) 1);
		} else {
			releaseNetwork();
			handleException(e, e.getHttpStatus() != 401 ? (byte) 4 : (byte) 1);
		}
		setCurrConnectionState((byte) -1);
	}

	/**
	 * Empty ids or values are ignored. The whole quantity map is saved to the server only when the
	 * value differs from the stored one, so repeating the same value sends no request.
	 */
	public void putMarketQuantity(String marketId, String quantitiesValue) {
		if (TextUtils.isEmpty(marketId) || TextUtils.isEmpty(quantitiesValue)) {
			return;
		}
		String previousValue;
		synchronized (marketQuantitiesMap) {
			previousValue = marketQuantitiesMap.put(marketId, quantitiesValue);
		}
		// The comparison runs outside the lock. previousValue is null for a new market, so a first
		// entry always triggers a save.
		if (!quantitiesValue.equals(previousValue)) {
			syncMarketQuantities();
		}
	}

	public String getMarketQuantities(String marketId) {
		synchronized (marketQuantitiesMap) {
			return marketQuantitiesMap.get(marketId);
		}
	}

	public String get2FASettingsURL() {
		return mobileAccount2FA;
	}

	/**
	 * Prelogin sessions never report a required password change, whatever the server said.
	 */
	public boolean getPasswordChangeRequired() {
		return passwordChangeRequired && !isPreloginMode();
	}

	public void setPasswordChangeRequired(boolean passwordChangeRequired) {
		this.passwordChangeRequired = passwordChangeRequired;
	}

	/**
	 * Serialises the whole map as a JSON array of pairs and saves it as the MARKET_QUANTITIES
	 * preference. A map holding 42→10 and 7→25 becomes [["42",10],["7",25]] in map iteration
	 * order. The server's answer comes back through updateClientPreference under the
	 * MARKET_QUANTITIES key.
	 */
	private void syncMarketQuantities() {
        StringBuilder value = new StringBuilder("[");
		synchronized (marketQuantitiesMap) {
			Iterator<Map.Entry<String, String>> iter = marketQuantitiesMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> mapEntry = iter.next();
				String key = mapEntry.getKey();
				String val = mapEntry.getValue();
				if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(val)) {
					value.append(String.format("[\"%s\",%s]", key, val));
					if (iter.hasNext()) {
                        value.append(',');
					}
				}
			}
		}
		value.append("]");
        ClientPreferenceKeyDTO clientPreferenceKey = new ClientPreferenceKeyDTO();
        clientPreferenceKey.setKey("MARKET_QUANTITIES");
        clientPreferenceKey.setValue(value.toString());
        SaveClientPreferenceRequestDTO saveClientPreferenceRequest = new SaveClientPreferenceRequestDTO();
        saveClientPreferenceRequest.setClientPreference(clientPreferenceKey);
		requestSaveClientPreference(saveClientPreferenceRequest);
	}

	/**
	 * For the main account this is the username from the session settings; for a linked account it
	 * is that account's logon name, as chosen by getClientAccountName.
	 */
	public String getClientAccountUserName() {
		return getClientAccountName(currentClientAccount);
	}
	// определение количества дней для окончания действия демки
	public int getClientAccountDaysUntilExpitityForDemo() {
		// Truncates the float day count, so 2.7 days gives 2; returns 0 without an account, which
		// getAccountType reads as a test account.
		return currentClientAccount != null ? (int)currentClientAccount.getDaysUntilExpiryForDemo() : 0;
	}
	// получение количества дней, прошедших с даты создания счета
	public int getPIIMessageOverdueInDays() {

		//если не определена учетная запись или вернувшаяся модель не содержит необходимых регуляторных данных (ClientAccountCreationDate)
		if(currentClientAccount == null || currentClientAccount.getRegulatory() == null)
			return 0;

		//дата создания счета
		Calendar date1 = currentClientAccount.getRegulatory().getClientAccountCreationDate();

		//если дата не определена
		if (date1 == null)
			//возврат нуля, чтобы обработку не производить
			return 0;

		//текущая дата
		Date date2 = new Date();

		//разница в милисекундах между двумя датами
		long diff = date2.getTime() - date1.getTime().getTime();

		//конвертируемое число в милисекундах количество дней
		return (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
	}

	/**
	 * -1 without a client account; GetClientMessagesRequest fetches messages only when this is
	 * positive and otherwise clears them.
	 */
	public int getClientAccountId () {
		return currentClientAccount != null ? currentClientAccount.getClientAccountId() : -1;
	}
	
	public String getClientAccountCurrency() {
		return currentClientAccount != null ? currentClientAccount.getClientAccountCurrency() : "";
	}

	/**
	 * Culture id of the account, not of the app language. Without an account it is -1, which makes
	 * the login's message thread clear the client messages instead of fetching them.
	 */
	public int getClientAccountCultureId() {
		return currentClientAccount != null ? currentClientAccount.getCultureId() : -1;
	}

	public boolean isNfaEnabledClient() {
		return currentClientAccount != null && currentClientAccount.isNfaEnabledClient();
	}
	
	public boolean isDmaEnabledClient() {
		return currentClientAccount != null && currentClientAccount.isDMAClient();
	}

	public String getPersonalLogOnName() {
		return personalLogOnName;
	}

	public String getLegalPartyUniqueReference() {
		return legalPartyUniqueReference;
	}

	public String getClientAccountEmailAddress() {
		return currentClientAccount != null ? currentClientAccount.getPersonalEmailAddress() : "";
	}

	/**
	 * Returns a new list on each call, so callers may change it; its two keys are the only ones
	 * getMarketFilterNameByKey accepts.
	 */
	public List<String> getAvailibleMarketFiltersKeys() {
        List<String> availibles = new ArrayList<>(2);
        availibles.add("CFD");
        availibles.add("Spread Betting");
        return availibles;
	}

	/**
	 * The names come from the login KVPs and are null before they load; any key other than the two
	 * literals throws IllegalArgumentException.
	 */
	public String getMarketFilterNameByKey(String availibleKey) {
		if ("CFD".equals(availibleKey)) {
			return marketSearchFilterCFD;
		} else if ("Spread Betting".equals(availibleKey)) {
			return marketSearchFilterSPREAD;
		} else {
			throw new IllegalArgumentException("Undefine filter key");
		}
	}

	public ConnectionManager.Connection getConnection() {
		return connection;
	}
	
	public String getHelpUrl() {
		return helpUrl;
	}
	
	public static String getSupportPhone() {
		return supportPhone;
	}
	
	public static String getWithdrawFundsURL() {
		return withdrawFundsURL;
	}
	
	public static String getAccountFundingURL() {
		return accountFundingURL;
	}
	
	public boolean isNewsPanelAllow() {
		return isNewsPanelAllow;
	}

	public boolean hasLinkedAccounts() {
		return linkedClientAccounts != null && linkedClientAccounts.length > 0;
	}
	
	public String getNewsRegion() {
		return newsRegion;
	}
	
	public ApiMarketDTO[] getPopularMarkets() {
		return popularMarkets;
	}

	public void setPopularMarkets(ApiMarketDTO[] popularMarkets) {
		this.popularMarkets = popularMarkets;
	}
	
	public int getPopulatMarketsTag() {
		return popularMarketTag;
	}

	/**
	 * Returns an empty string rather than null before logon and after logoff, so callers can
	 * concatenate it directly.
	 */
	public String getSessionId() {
		return sessionId != null ? sessionId : "";
	}
	
	/**
	 * Keeps the streaming session in step with the REST session; this is the only place in this
	 * class that hands the id to streamingController.
	 */
	private void setSessionId(String sessionId) {
		this.sessionId = sessionId;
		streamingController.setSessionId(sessionId);
	}

	/**
	 * Checks each lookup bit set in category for the app language, and every requested map must
	 * already hold an entry for that culture. Category 7 checks order, instruction and quote
	 * reasons but not currency. A language without a culture id makes Integer.valueOf(null) throw
	 * NumberFormatException.
	 */
	public boolean isLoadedLookupForCurrentLanguage(int category) {
		Integer locale = Integer.valueOf(getCultureIdForLanguage(getApplicationLocale().getLanguage()));
		if ((category & 8) == 8) {
			if (!lookupCurrencyMap.containsKey(locale)) {
				return false;
			}
		}
		if ((category & 2) == 2) {
			if (!lookupInstructionStatusReasonMap.containsKey(locale)) {
				return false;
			}
		}
		if ((category & 1) == 1) {
			if (!lookupOrderStatusReasonMap.containsKey(locale)) {
				return false;
			}
		}
		if ((category & 4) == 4) {
			if (!lookupQuoteStatusReasonMap.containsKey(locale)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Tears the connection down. Setting authState to 0 together with the stop flag ends the auth
	 * thread, the request and subscription queues are released, streaming stops, and UserName and
	 * session are removed from api so that no later call carries the old session. restartNetwork
	 * reverses everything except the parameters, which the next login adds again.
	 */
	public void releaseNetwork() {
		Log.controller(TAG, "Releasing network");
		authState = 0;
		stopAuthenticating();
		requestProcessor.release();
		streamingController.stopAllStreaming();
		subscriptionProcessor.release();
		api.clearConstantParams();
	}
	
	/**
	 * Starts the request workers, streaming and the subscription workers, mirroring
	 * releaseNetwork; AuthThread and requestVersionInformation call it when the request processor
	 * is stopped.
	 */
	private void restartNetwork() {
		Log.controller(TAG, "Restarting network");
		requestProcessor.startWorkers();
		streamingController.startStreaming();
		subscriptionProcessor.startWorkers();
	}
	
	public void clearRequestQueue() {
		requestProcessor.clearQueue();
	}
	
	public void clearSubscriptionQueue() {
		subscriptionProcessor.clearQueue();
	}
	
	public void stopStreamings() {
		streamingController.stopAllStreaming();
	}

	/**
	 * While AuthThread is still running, this makes it queue a new login at its next check, within
	 * about two seconds.
	 */
	public void setNotAuthenticated() {
		authState = 0;
	}
	
	/**
	 * Only sets a flag. AuthThread sees it at its next loop check, which can come up to eight
	 * seconds later, and a login already queued still runs.
	 */
	protected void stopAuthenticating() {
		if (authThread != null) {
			authThread.setStopAuthenticating(true);
		}
	}

	/**
	 * Stops any earlier auth thread and starts a new one. forceLogin becomes the thread's continue
	 * flag and loginName its verification code: forceLogin true with an empty loginName queues
	 * ContinueLoginRequest, a non-empty loginName queues TwoFALoginRequest, and forceLogin false
	 * queues a full LoginRequest. forceLogin also resets authState to 0, so the new thread acts at
	 * once even when a session is already authenticated.
	 */
	public void startAuthenticationThread(boolean isPrelogin, boolean forceLogin, String loginName) {
	    this.isPrelogin = isPrelogin;
		stopAuthenticating();
		/* reset authState, we want to skip all the current pending requests in queues
		 * and start authenticating */
		if (forceLogin) {
			authState = 0;
		}
		(new Thread(authThread = new AuthThread(isPrelogin, forceLogin, loginName), AuthThread.class.getSimpleName())).start();
	}

	public boolean isPreloginMode() {
		return isPrelogin;
	}

	/**
	 * Fetches a single translation key for the app language. An unknown language sends culture id
	 * 0, because parseInt of null or bad text throws NumberFormatException, which is caught here.
	 */
	private MessageTranslationsResponseDTO requestInterestingTranslations(String key) throws ApiException {
		ApiClientApplicationMessageTranslationRequestDTO request = new ApiClientApplicationMessageTranslationRequestDTO();
		String localeId = getCultureIdForLanguage(getApplicationLocale().getLanguage());
		int locale = 0;
		try { locale = Integer.parseInt(localeId); }
		catch (NumberFormatException e) {}
		request.setInterestedTranslationKeys(new String[] {key});
		request.setCultureId(locale);
		return methods.GetInterestingMessageTranslations(request, api);
	}

    /**
     * Uses a separate JsonApi aimed at the push registration URL. Returns null when the id or the
     * URL is empty or the call fails; a failure is only logged.
     */
    private GCMResponseDTO unRegisterDevice(String previousRegistrationId) {
        ConnectionManager.Connection connection = Controller.getInstance().getConnection();
        String gcmUrl = connection.getGCMRegisterUrl();
        if (TextUtils.isEmpty(previousRegistrationId) || TextUtils.isEmpty(gcmUrl)) {
            return null;
        }

        JsonApi api = new JsonApi(gcmUrl, createJsonClient(getApplication()));
        UnRegisterDeviceRequestDTO request = new UnRegisterDeviceRequestDTO();
        request.setRegistrationKey(previousRegistrationId);

        try {
            GCMResponseDTO result = GCM.unRegisterDevice(request, api);
            Log.controller(TAG, "Unregistering device with key: " + previousRegistrationId + "; result: " + result.isSuccess());
            return result;
        } catch (ApiException e) {
            Log.controller(TAG, "Can't unregister device with key: " + previousRegistrationId);
        }
        return null;
    }

	/**
	 * Registers the device's push token with the backend. It returns early when push is disabled,
	 * when the URL, user name, token or brand key is empty, when Play services are missing, or
	 * when the stored registration already matches user, culture, brand, URL and token. A
	 * different old token is unregistered first, and the new one is stored locally only after the
	 * backend reports success, so a failure is retried on the next call. synchronized keeps two
	 * registrations from overlapping, and every exception is caught and logged.
	 */
	private synchronized void registerDevice() {
		try {
			Log.controller(TAG, "### Register device for GCM ###");

			if (!GCM.isGCMEnabled()) {
				Log.controller(TAG, "FAILED: ### GCM is disabled for device, skip registration ###");
				return;
			}

			ConnectionManager.Connection connection = Controller.getInstance().getConnection();
			String gcmUrl = connection.getGCMRegisterUrl();

			if (TextUtils.isEmpty(gcmUrl)) {
				Log.controller(TAG, "FAILED: ### GCM registration URL is empty, skip registration ###");
				return;
			}

			if (TextUtils.isEmpty(userName)) {
				Log.controller(TAG, "FAILED: ### Required UserName is empty, skip registration ###");
				return;
			}

			if (GCM.checkPlayServices(getApplication())) {
				Log.controller(TAG, "### OK: GooglePlay Services available ###");

				String regId = FirebaseInstanceId.getInstance().getToken();			

				if (TextUtils.isEmpty(regId)) {
					Log.controller(TAG, "### FAILED: InstanceId token not ready yet ###");
					return;
				}

				// Throws NumberFormatException when the app language has no culture id; the outer
				// catch then logs it and the registration is skipped.
				int cltureId = Integer.parseInt(getCultureIdForLanguage(getApplicationLocale().getLanguage()));

				// The brand key comes from the WhiteLabel theme attributes; the TypedArray is
				// recycled in finally whether or not reading it fails.
				TypedArray ta = getApplication().obtainStyledAttributes(R.styleable.WhiteLabel);
				String brandKey = "";
				try {
					brandKey = ta.getString(R.styleable.WhiteLabel_brandKey);
				} catch (Exception ignored) {
				} finally {
					ta.recycle();
				}

				if(TextUtils.isEmpty(brandKey)) {
					Log.controller(TAG, "### FAILED: Missing parameter: brandKey. Skip registration. ###");
					return;
				}

				if (GCM.isRegistrationIdValid(getApplication(), userName, cltureId, brandKey, gcmUrl, regId)) {
					Log.controller(TAG, "OK: ### device already registered for GCM, skip registration ###");
					return;
				}

				/* try to register new regId for current device */

				Log.controller(TAG, "### RegId is: " + regId);
				Log.controller(TAG, "### OK: Google InstanceId token received for device, sending it to backend server ###");

				// before register new regid for device, we must unregister previous one:
				String previousRegId = GCM.getRegistrationId(getApplication());
				if (!TextUtils.isEmpty(previousRegId) && !previousRegId.equals(regId)) {
					unRegisterDevice(previousRegId);
				}

				JsonApi api = new JsonApi(gcmUrl, createJsonClient(getApplication()));
				RegisterDeviceRequestDTO request = new RegisterDeviceRequestDTO();
				request.setLocaleId(cltureId);
				request.setRegistrationKey(regId);
				request.setSessionKey(sessionId);
				request.setUserName(userName);
				request.setBrandKey(brandKey);

				GCMResponseDTO result = GCM.registerDevice(request, api);

				if ((result == null) || (!result.isSuccess())) {
					Log.controller(TAG, "### FAILED: Can't store Google RegistrationId at backedn server ###");
					return;
				}

				Log.controller(TAG, "### OK: Google RegistrationId stored at backend server ###");
				
				Localytics.setPushRegistrationId(regId);

				// Storing the token together with its user, culture, brand and URL lets
				// isRegistrationIdValid skip the next registration as long as none of them
				// changes.
				GCM.storeRegistrationId(getApplication(), regId, userName, cltureId, brandKey, gcmUrl);	
			} else {
				Log.controller(TAG, "### FAILED: GooglePlay Services unavailable on device, skip registration for GCM ###");
				return;
			}			
		} catch (Exception e) {
			Log.controller(TAG, String.format("### FAILED:  %s ###", e.getMessage()));
		}
	}
	
	/**
	 * authState goes to 1 before the request is queued, so AuthThread stops queuing further logins
	 * while this one is pending; the widgets are refreshed to show the login in progress.
	 */
	private void doRequestLogin(boolean isPreLogin) {
		authState = 1;
		WidgetController.getInstance().updateWidgets(Controller.getInstance().getApplication());
		Log.d(TAG, "Widget updated on loggining process start");
		requestProcessor.processRequest(new LoginRequest(isPreLogin));
	}

	/**
	 * Completes a login whose credentials are already held, without a new log-on call; authState 1
	 * again holds AuthThread back meanwhile.
	 */
	private void doRequestToContinueLogin() {
		authState = 1;
		WidgetController.getInstance().updateWidgets(Controller.getInstance().getApplication());
		Log.d(TAG, "Widget updated on contined loggining process");
		requestProcessor.processRequest(new ContinueLoginRequest());
	}

	/**
	 * Sends the two-factor code. TwoFALoginRequest verifies it in place of the log-on call and
	 * then follows the normal login path.
	 */
	private void doRequestTo2FALogin(String verificationCode) {
		authState = 1;
		WidgetController.getInstance().updateWidgets(Controller.getInstance().getApplication());
		Log.d(TAG, "Widget updated on contined loggining process");
		requestProcessor.processRequest(new TwoFALoginRequest(verificationCode));
	}

	/**
	 * authState 3 keeps isAuthenticated true during the switch. The int is the id of the trading
	 * account to select once SwitchAccountRequest has reloaded the client account.
	 */
	private void switchAccount(AccountInformationResponseDTO clientAccount, int mode) {
		authState = 3;
		notifyClientAccountSwitching(getClientAccountName(clientAccount));
		requestProcessor.processRequest(new SwitchAccountRequest(clientAccount, mode));
	}

    /**
     * Sub-class of LoginRequest which does not make the log-on call itself;
     * it only completes the login with the stored credentials.
     */
    private class ContinueLoginRequest extends LoginRequest {


        /**
         * Not a prelogin, so onLoggedIn later starts order and quote streaming and registers the
         * device for push.
         */
        ContinueLoginRequest() {
            super(false);
        }

        @Override
        protected void requestBody() throws ApiException {
            CommonController.this.userName = CommonController.this.userName;
            CommonController.this.password = CommonController.this.password;
            // Adds 0.4 to the progress in one step, since no version check or log-on call runs on
            // this path.
            increaseLoginProgress(0.4f);


            if (isCancelled()) {
                return;
            }

            // Marked as authenticated before onLoggedIn, so isAuthenticated holds while the
            // account data loads. Performance analysis is then enabled when
            // preference_analyze_performance is on (by default only in debug builds) or when GA is
            // enabled (-1).
            CommonController.this.authState = 2;
            onLoggedIn();
            AppAnalyzer.setEnable(PreferenceManager.getDefaultSharedPreferences(CommonController.this.getApplication())
                    .getBoolean("preference_analyze_performance",
                            Common.isDebug(CommonController.this.getApplication()))
                    || CommonController.this.getGAState() == -1);
        }

    }

	/**
	 * Listeners are removed before the lists are cleared, so streamed updates that arrive
	 * meanwhile cannot refill them. The server session is then deleted on the request queue.
	 */
	public void requestLogoff() {		
		switcher.removeActiveOrderListListener(orderManager);
		switcher.removeOrderStreamingListener(orderManager);
		switcher.removeAlertsListListener(priceAlertsManager);
		switcher.removePriceAlertStreamingListener(priceAlertsManager);
		orderManager.clear();
		priceAlertsManager.clear();
		requestProcessor.processRequest(new DeleteSessionRequest());	
	}

	public void clearPriceAlertsManager() {
		priceAlertsManager.clear();
	}
		
	public void registerGCMDevice() {
		requestProcessor.processRequest(new RegisterGCMDeviceRequest());
	}

	public void send2FAVerificationCode(String password, int method) {
		requestProcessor.processRequest(new Send2FAVerificationCodeRequest(password, method));
	}

    private class DeleteSessionRequest extends BaseRESTRequest {

        DeleteSessionRequest() {
            // Fills the same category and timer name fields that BaseLoginRequest sets for the
            // login.
            category = "CATEGORY_APPLICATION";
            timer_name = "logoff_process_timer";
        }

        /**
         * The finally block logs out locally even when DeleteSession throws; the exception still
         * reaches run() and onError afterwards.
         */
        @Override
        protected void requestBody() throws ApiException {
            try {
                // Session settings are reset before the server call, so they are cleared even when
                // the call fails.
                getApplication().getSessionSettings().reset();

                methods.DeleteSession(userName, sessionId, api);
            } finally {
            	//attempt to clear the session details from the API even if
            	//the server failed to do so. 
                api.clearConstantParams();
                sessionId = null;
                authState = 0;
                releaseNetwork();
                loggedOut();
            }
        }
    }

    /**
     * Registers the device for push notifications
     */
    private class RegisterGCMDeviceRequest extends BaseRESTRequest {
        RegisterGCMDeviceRequest() {
        }

        @Override
        protected void requestBody() throws ApiException {
            // registerDevice catches every exception itself, so this request does not reach
            // onError through it and a failed registration is never restarted.
            registerDevice();
        }
    }
	
	/**
	 * Returns a new Gson on each call, with Calendar and Date handled by the ciapi adapters; this
	 * class uses it for the preference, KVP and link JSON.
	 */
	public static Gson createGson() {
		return new GsonBuilder()
		.registerTypeAdapter(Calendar.class, new CalendarTypeAdapter())
		.registerTypeAdapter(Date.class, new DateTypeAdapter())
		.registerTypeAdapter(Date.class, new DateTypeSerializationAdapter())
		.create();
	}


    /**
     * The results reach updateOrderHistListScreen sorted by creation time, newest first.
     */
    public void requestOrderHistory(int maxResults, String accountID) {
        requestProcessor.processRequest(new OrderHistoryRequest(maxResults, accountID));
    }

    /**
     * The results reach updateTradeHistoryList sorted by execution time, newest first.
     */
    public void requestTradeHistory(int maxResults, String accountID) {
        requestProcessor.processRequest(new ListTradeHistoryRequest(maxResults, accountID));
    }

    /**
     * The result replaces the static tags array before updateSearchTagsScreen is called.
     */
    public void requestTags() {
        requestProcessor.processRequest(new TagRequest());
    }

    /**
     * Sets a new market price alert (notification that fires when the
     * market reaches a certain level).
     */
    private class NewAlertRequest extends BaseRESTRequest {
        private final AlertsListListener listener;
        private final SaveAlertRequestDTO requestDTO;

        NewAlertRequest(SaveAlertRequestDTO requestDTO,
                        AlertsListListener listener) {
            this.listener = listener;
            this.requestDTO = requestDTO;
        }

        /**
         * Only the new alert id reaches updatePriceAlert. The alert is already saved on the server
         * when cancellation suppresses the callback.
         */
        @Override
        protected void requestBody() throws ApiException {
            final Integer alertId = methods.newAlertRequest(requestDTO, api);

            if (isCancelled()) {
                return;
            }
            updatePriceAlert(alertId, listener);
        }
    }

    /**
     * Requests a list of all current saved alerts and updates the PriceAlertsManager.
     * Needn't report back to anyone.
     * The result goes only into the alerts manager; no listener is told from here.
     */
    private class ListAlertsRequest extends BaseRESTRequest {
        private ListAlertsRequest() {
            super();
        }

        /**
         * Feeds priceAlertsManager directly, so whoever has registered with that manager sees the
         * new list.
         */
        @Override
        protected void requestBody() throws ApiException {
            PriceAlertResponseDTO response = methods.ListAlerts(api);
            if (isCancelled()) {
                return;
            }
            AlertDTO[] alertDTOs = response.getPriceAlerts();
            priceAlertsManager.updateAlerts(alertDTOs);
        }
    }

    /*
     * ACTIVE ORDERS
     */

    /**
     * Update an order on the server.
     */
    private class UpdateTradeOrderRequest extends BaseTradeRequest {
        private final OrderResultListener listener;
        private final UpdateTradeOrderRequestDTO order;
        private final boolean isDmaMarket;

        UpdateTradeOrderRequest(UpdateTradeOrderRequestDTO order,
                                boolean isDmaMarket, OrderResultListener listener) {
            this.listener = listener;
            this.isDmaMarket = isDmaMarket;
            this.order = order;
        }

        /**
         * DMA markets go through dmaApi. A network failure becomes a generated error response for
         * this order id; any other ApiException is rethrown by handleError to run() and
         * handleException, and isRequestReusable refuses to restart this type. After that, orders
         * are refreshed and the listener is told.
         */
        @Override
        protected void requestBody() throws ApiException {
            ApiTradeOrderResponseDTO result = null;
            try {

                final JsonApi theApi = isDmaMarket ? dmaApi : api;

                result = methods.UpdateTradeOrder(order, theApi);
            } catch (ApiException e) {
                result = handleError(e, order.getOrderId());
            }

            if (isCancelled()) {
                return;
            }

            orderManager.requestOrders();

            updateOrderResponse(result, listener);
        }
    }

    /**
     * Requests a list of DMA orders
     */
    private class ListActiveDmaOrdersRequest extends BaseRESTRequest {
        private final ActiveOrdersListListener listener;
        private final String accountId;

        ListActiveDmaOrdersRequest(ActiveOrdersListListener listener,
                                   String accountId) {
            this.listener = listener;
            this.accountId = accountId;
        }

        /**
         * Always uses dmaApi, whatever the market; the listener receives the execution reports of
         * the response.
         */
        @Override
        protected void requestBody() throws ApiException {
            final ListActiveDmaOrdersResponseDTO response =
                    methods.listActiveDmaOrders(accountId, dmaApi);
            if (isCancelled()) {
                return;
            }
            final ApiDmaOrderDTO[] result = response.getExecutionReports();
            updateActiveDmaOrdersList(result, listener);

        }
    }

    /**
     * Requests a list of orders (OLOs)
     */
    private class ListActiveOrdersRequest extends BaseRESTRequest {
        private final ActiveOrdersListListener listener;
        private final String accountId;

        /**
         * Constructs a new list request.
         * @param listener the listener to inform when a response is 
         * received.
         * @param accountId The string representing the trading
         * account Id for which data is required.
         */
        ListActiveOrdersRequest(ActiveOrdersListListener listener,
                                String accountId) {
            this.listener = listener;
            this.accountId = accountId;
        }

        /**
         * Fetches directly from the server for the given account and hands the active orders to
         * updateActiveOrdersList.
         */
        @Override
        protected void requestBody()
                throws ApiException {

            final ListActiveOrdersResponseDTO response =
                    methods.ListActiveOrders(accountId, api);

            if (isCancelled()) {
                return;
            }
            final ApiActiveOrderDTO[] result = response.getActiveOrders();

            updateActiveOrdersList(result, listener);

        }
    }

    /**
     * Posts a change password request to the server and passes the
     * change password response on to the switcher.
     */
    private class ChangePasswordRequest extends BaseRESTRequest {
        private final String oldPassword;
        private final String newPassword;

        ChangePasswordRequest(String oldPassword,
                              String newPassword) {
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;

        }

        /**
         * Status 401 with error code 4010 goes to switcher as a failed change, so
         * handleException's 401 path, which would end the session, is not taken for a wrong old
         * password. Other errors, including 401 with 4011, take the general path.
         */
        @Override
        protected void requestBody() throws ApiException {
            try {

                final ApiChangePasswordResponseDTO response =
                        methods.ChangePassword(
                                oldPassword,
                                newPassword,
                                userName,
                                sessionId, api);

                switcher.onSuccessfulChangePassword(response);
            } catch (ApiException e) {
                final int status = e.getHttpStatus();
                final int code = e.getErrorCode();

                if (status == 401 && code == 4010) {
                    switcher.onFailureChangePassword(e);

                } else {
                    handleException(e, this);

                }
            }
        }
    }

    /*
     * MARKET GLOBALS/FAVOURITES
     */

    private ApiMarketDTO[] convertToMarketDTOs(ApiMarketInformationDTO[] inputMarkets) {

        ApiMarketDTO[] marketDTO;

        // Copies only the id, name and weighting of each market. A null input gives null, and an
        // empty one gives an empty array.
        if (inputMarkets == null) {
            return null;
        }
        marketDTO = new ApiMarketDTO[inputMarkets.length];

        for (int i = 0; i < inputMarkets.length; i++) {
            ApiMarketDTO market = new ApiMarketDTO();
            market.setMarketId(inputMarkets[i].getMarketId());
            market.setName(inputMarkets[i].getName());
            market.setWeighting(inputMarkets[i].getWeighting());
            marketDTO[i] = market;
        }
        return marketDTO;
    }

    // STREAMING
    private void streamQuotes(boolean subscribe) {
        if (subscribe) {
            streamingController.subscribeToQuotes();
        } else {
            streamingController.unsubscribeFromQuotes();
        }
    }

    /**
     * DMA order streams follow isDmaUser at the moment of the call, so it has to be set before
     * subscribing; onLoggedIn sets it before proceedLogin and streaming.
     */
    private void streamOrders(boolean subscribe) {
        if (subscribe) {
            streamingController.subscribeToOrders();
            if (isDmaUser) {
                streamingController.subscribeToDmaOrders();
            }
        } else {
            streamingController.unsubscribeFromOrders();
            if (isDmaUser) {
                streamingController.unsubscribeFromDmaOrders();
            }
        }
    }

    public void requestChangePassword(String oldPassword, String newPassword) {
        requestProcessor.processRequest(new ChangePasswordRequest(oldPassword, newPassword));
    }

    public void requestOpenPositions(String accountId, OpenPositionsListener listener) {
        this.orderManager.requestOpenPositions(accountId, listener);
    }

    /**
     * Merges every open position in the market into one amalgamated entry, in the order
     * orderManager returns them. Returns null when there are none or when the account's positions
     * are not loaded.
     */
    public OpenPositionsAdapterAmalgamatedDTO getNfaPosition(int marketId, String accountId) {
        ApiTradeOrderDTO[] positions = this.orderManager.getOpenPositions(accountId);
        OpenPositionsAdapterAmalgamatedDTO result = null;

        if (positions != null) {
            for (ApiTradeOrderDTO position : positions) {
                if (position.getMarketId() == marketId) {
                    if (result == null) {
                        result = new OpenPositionsAdapterAmalgamatedDTO(new OpenPositionsAdapterDTO(position));
                    } else {
                        result.addPosition(new OpenPositionsAdapterDTO(position));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns 0 when the account holds nothing in the market.
     */
    public double getNfaPositionQuantity(int marketId, String accountId) {
        OpenPositionsAdapterAmalgamatedDTO position = getNfaPosition(marketId, accountId);
        return position == null ? 0 : position.getQuantity();
    }

    /**
     * Expects a position in the market, since the result of getNfaPosition is dereferenced. A
     * price decimal value that is not a number leaves -1 as the decimals.
     */
    public double getNfaAveragePrice(ApiMarketInformationDTO market, String accountId) {
        OpenPositionsAdapterAmalgamatedDTO position = getNfaPosition(market.getMarketId(), accountId);
        int decimals = -1;
        try {
            decimals = Integer.valueOf(market.getPriceDecimalPlaces());
        } catch (NumberFormatException e) {
            // not a number: keep -1
        }
        position.setPriceDecimalPlaces(decimals);
        return position.getPriceDouble();
    }

    /**
     * Returns the associated orders of the first matching position only, or null without one.
     */
    public ApiIfDoneDTO getNfaIfDones(int marketId, String accountId) {
        ApiTradeOrderDTO[] positions = this.orderManager.getOpenPositions(accountId);

        if (positions != null) {
            for (ApiTradeOrderDTO position : positions) {
                if (position.getMarketId() == marketId) {
                    return position.getAssociatedOrders();
                }
            }
        }
        return null;
    }

    /**
     * For NFA clients only the oldest position in a market can be traded. With positions executed
     * at 10:00 and 10:05 in one market, the 10:05 one is later than the 10:00 one and gives false,
     * while the 10:00 one gives true. A missing time counts as 0. Non-NFA clients, and accounts
     * whose positions are not loaded, get true.
     */
    public boolean isTradeEnabled(OpenPositionsAdapterDTO position) {
        if (position == null) {
            return false;
        }

        if (!isNfaEnabledClient()) {
            return true;
        }
        ApiTradeOrderDTO[] orders = this.orderManager.getOpenPositions(position.getTradingAccountId()
                                                                + "");
        if (orders == null || orders.length == 0) {
            return true;
        }

        for (ApiTradeOrderDTO order : orders) {
            if (position.getMarketId() == order.getMarketId()) {
                boolean clickedHasExecutedDateLater = false;
                long timeInMillisClicked = position.getExecutedDateTimeUTC() == null ? 0
                                                                                    : position.getExecutedDateTimeUTC()
                                                                                              .getTimeInMillis();
                long timeInMillisOrder = order.getExecutedDateTimeUTC() == null ? 0
                                                                               : order.getExecutedDateTimeUTC()
                                                                                      .getTimeInMillis();
                clickedHasExecutedDateLater = timeInMillisClicked > timeInMillisOrder;
                if (clickedHasExecutedDateLater) {
                    return false;
                }
            }
        }

        return true;
    }

    public void requestOpenPosition(String accountId, OpenPositionsListener listener) {
        this.orderManager.requestOpenPosition(accountId, listener);
    }

    public void requestActiveOrders(OrdersListListener listener, String accountId) {
        this.orderManager.requestActiveOrders(accountId, listener);
    }
    
    /**
     * Fetches straight from the server and reports through updateActiveOrdersList, unlike
     * requestActiveOrders, which goes through orderManager.
     */
    public void listActiveOrders(ActiveOrdersListListener listener, String accountId) {
         requestProcessor.processRequest(new ListActiveOrdersRequest(listener, accountId));
    }
 
    public void requestActiveOrder(String accountId, OrdersListListener listener) {
        this.orderManager.requestActiveOrder(accountId, listener);
    }
    
    /**
     * Uses the selected trading account, so one must be set first; its id is sent as text.
     */
    public void listActiveDmaOrders(ActiveOrdersListListener listener) {
        String accountID = Integer.toString(currentTradingAccount.getTradingAccountId());
        requestProcessor.processRequest(new ListActiveDmaOrdersRequest(listener, accountID));
    }

    public void requestUpdateTradeOrder(UpdateTradeOrderRequestDTO order, boolean isDmaMarket,
            OrderResultListener listener) {
        requestProcessor.processRequest(new UpdateTradeOrderRequest(order, isDmaMarket, listener));
    }

    public void listAlerts() {
        requestProcessor.processRequest(new ListAlertsRequest());
    }
    
    public void requestAlerts(AlertsListListener listener) {
        priceAlertsManager.requestPriceAlertsList(listener);
    }

    /**
     * Shows the limit dialog itself when the limit is reached and returns true; false means the
     * caller may add an alert.
     */
    public boolean checkIfAlertsLimitReached(ThemeLanguageAwareActivity activity, boolean fromTab, int numberOfAlerts) {
        if (priceAlertsManager.alertsLimitReached()) {
            ActivityHelper.showAlertsLimitReachedDialog(activity, fromTab, numberOfAlerts);
            return true;
        } else {
            return false;
        }
    }

    public void requestNewAlert(SaveAlertRequestDTO requestDTO, AlertsListListener listener) {
        requestProcessor.processRequest(new NewAlertRequest(requestDTO, listener));
    }

    public void requestUpdateAlert(SaveAlertRequestDTO requestDTO, AlertsListListener listener) {
        requestProcessor.processRequest(new UpdateAlertRequest(requestDTO, listener));
    }

    public void requestDeleteAlert(int alertId, AlertsListListener listener) {
        requestProcessor.processRequest(new DeleteAlertRequest(alertId, listener));
    }

    /**
     * The source string is passed on as the trading account id of the cancel call.
     */
    public void requestDeleteOrder(int orderID,
                                   String source,
                                   boolean isDMA,
                                   OrderResultListener orderResultListener) {
        requestProcessor.processRequest(new DeleteOrderRequest(orderID,
                                                               source,
                                                               isDMA,
                                                               orderResultListener));
    }

    public void requestDeleteDmaOrder(String source,
                                      int orderID,
                                      int version,
                                      DmaOrderResultListener dmaOrderResultListener) {
        requestProcessor.processRequest(new DeleteDmaOrderRequest(source, orderID, version, dmaOrderResultListener));
    }

    /**
     * New lists carry watchlist id 0 and no items. The saved list comes back through the
     * WatchlistsRequest that every save queues.
     */
    public void requestCreateWatchlist(String description, int displayOrder) {
        ApiClientAccountWatchlistDTO watchlist = new ApiClientAccountWatchlistDTO();

        watchlist.setWatchlistId("0");
        watchlist.setDisplayOrder(displayOrder);
        watchlist.setItems(new ApiClientAccountWatchlistItemDTO[0]);
        watchlist.setWatchlistDescription(description);

        requestProcessor.processRequest(new SaveWatchlistRequest(watchlist));
    }

    /**
     * Changes the caller's DTO in place before saving it, so the caller sees the new description
     * at once.
     */
    public void requestRenameWatchlist(ApiClientAccountWatchlistDTO watchlist, String description) {
        watchlist.setWatchlistDescription(description);
        requestProcessor.processRequest(new SaveWatchlistRequest(watchlist));
    }

    public void requestDeleteWatchlist(String watchlistId) {
        requestProcessor.processRequest(new DeleteWatchlistRequest(watchlistId));
    }

    /**
     * The flag is passed on as IncludeMarketInformation of the fetch.
     */
    public void requestWatchlists(boolean forced) {
        requestProcessor.processRequest(new WatchlistsRequest(forced));
    }

    /**
     * Builds a copy with the market appended last and leaves the caller's list untouched; three
     * items give a four-item array with the new market at index 3. getItems() must not be null.
     */
    public void addToWatchList(ApiClientAccountWatchlistDTO watchlist, int marketId) {
        ApiClientAccountWatchlistDTO updated = new ApiClientAccountWatchlistDTO();
        updated.setWatchlistId(watchlist.getWatchlistId());
        updated.setWatchlistDescription(watchlist.getWatchlistDescription());
        updated.setDisplayOrder(watchlist.getDisplayOrder());
        updated.setItems(new ApiClientAccountWatchlistItemDTO[watchlist.getItems().length + 1]);

        // copy existing items, the new market goes last
        int index;
        for (index = 0; index < watchlist.getItems().length; index++) {
            updated.getItems()[index] = watchlist.getItems()[index];
        }
        updated.getItems()[index] = new ApiClientAccountWatchlistItemDTO();
        updated.getItems()[index].setMarketId(marketId);
        updated.getItems()[index].setWatchlistId(watchlist.getWatchlistId());

        requestProcessor.processRequest(new SaveWatchlistRequest(updated));
    }

    /**
     * Replaces all the items with the given markets, in that order. The request is marked not
     * clearable, like SwitchAccountRequest.
     */
    public void updateWatchlistItems(ApiClientAccountWatchlistDTO watchlist, int[] marketIds) {
        ApiClientAccountWatchlistDTO updated = new ApiClientAccountWatchlistDTO();
        updated.setWatchlistId(watchlist.getWatchlistId());
        updated.setWatchlistDescription(watchlist.getWatchlistDescription());
        updated.setDisplayOrder(watchlist.getDisplayOrder());
        updated.setItems(new ApiClientAccountWatchlistItemDTO[marketIds.length]);

        for (int i = 0; i < updated.getItems().length; i++) {
            updated.getItems()[i] = new ApiClientAccountWatchlistItemDTO();
            updated.getItems()[i].setMarketId(marketIds[i]);
            updated.getItems()[i].setWatchlistId(watchlist.getWatchlistId());
        }

        SaveWatchlistRequest request = new SaveWatchlistRequest(updated);
        request.setClearable(false);
        requestProcessor.processRequest(request);
    }

    public ApiClientAccountWatchlistDTO removeFromWatchList(ApiClientAccountWatchlistDTO watchlist, int marketId) {
        ApiClientAccountWatchlistDTO updated = Common.removeMarketFromWatchlist(watchlist, marketId);
        requestProcessor.processRequest(new SaveWatchlistRequest(updated));
        return updated;
    }

    public void requestNewsList(ListNewsHeadlinesRequestDTO requestDTO) {
        requestProcessor.processRequest(new NewsListRequest(requestDTO));
    }

    public void requestNewsList(ListNewsHeadlinesRequestDTO requestDTO, NewsListListener listener) {
        requestProcessor.processRequest(new NewsListRequest(requestDTO, listener));
    }

    /**
     * Looks in the in-memory cache, then the pinned news database, then the server. Hits in the
     * cache or the database call updateNewsDetail at once on the calling thread; only a miss on
     * both queues NewsDetailRequest. newsDetailsCache is created at logon, so this expects a
     * completed logon.
     */
    public void requestNewsDetail(String newsId) {
        NewsDetailDTO detailDto = newsDetailsCache.get(newsId);
        if (detailDto != null) {
            Log.controller(TAG, "News story with id {" + newsId + "} exist in news cache");
            updateNewsDetail(detailDto, newsId);
        } else {
            String storyFromPinned = NewsDatabase.getInstance().getNewsTextFromPinned(newsId);
            if (TextUtils.isEmpty(storyFromPinned)) {
                Log.controller(TAG,
                               "News cache and pinned database missed story with id {" + newsId
                                       + "}, try to load from server");
                requestProcessor.processRequest(new NewsDetailRequest(newsId));
            } else {
                Log.controller(TAG, "News story with id {" + newsId
                        + "} exist in pinned database");
                NewsDetailDTO fromPinnedDto = new NewsDetailDTO();
                fromPinnedDto.setStory(storyFromPinned);
                updateNewsDetail(fromPinnedDto, newsId);
            }
        }
    }

    public void storeNewsDetail(NewsDTO newsToStore) {
        requestProcessor.processRequest(new StoreNewsDetailRequest(newsToStore));
    }

    /**
     * Passes the selected trading account id only when multiple accounts are enabled, and null
     * otherwise.
     */
    public void requestSearchTags(String searchText, int pageIndex, int pageSize,
            MarketsListListener listener) {
        if (isMultipleAccount()) {
            String currentAccountId = getApplication().getSessionSettings().getCurrentAccountId();
            requestSearchTags(searchText, currentAccountId, pageIndex, pageSize, listener);
        } else {
            requestSearchTags(searchText, null, pageIndex, pageSize, listener);
        }
    }

    private void requestSearchTags(String searchText, String accountId, int pageIndex, int pageSize,
            MarketsListListener listener) {
        requestProcessor.processRequest(new SearchTagRequest(searchText,
                                                             accountId,
                                                             pageIndex,
                                                             pageSize,
                                                             listener));
    }

    public void requestSearchTags(String searchText, int pageIndex, int pageSize, boolean isDFTGroup, boolean isCaseSensitiveSearch, boolean isNumericSearch, MarketsListListener listener) {
        if (isMultipleAccount()) {
            String currentAccountId = getApplication().getSessionSettings().getCurrentAccountId();
            requestSearchTags(searchText, currentAccountId, pageIndex, pageSize, isDFTGroup, isCaseSensitiveSearch, isNumericSearch, listener);
        } else {
            requestSearchTags(searchText, null, pageIndex, pageSize, isDFTGroup, isCaseSensitiveSearch, isNumericSearch, listener);
        }
    }

    private void requestSearchTags(String searchText, String accountId, int pageIndex, int pageSize, boolean isDFTGroup, boolean isCaseSensitive, boolean isNumericSearch, MarketsListListener listener) {
        requestProcessor.processRequest(new SearchTagRequest(searchText,
                                                             accountId,
                                                             pageIndex,
                                                             pageSize,
                                                             isDFTGroup,
                                                             isCaseSensitive,
                                                             isNumericSearch,
                                                             listener));
    }

    /*
     * STREAMING
     */

    public void streamMarket(int marketID, boolean subscribe) {
        if (subscribe) {
            streamingController.subscribeToPrices(marketID);
        } else {
            streamingController.unsubscribeFromPrices(marketID);
        }
    }

    public void streamMarket(int[] marketIDs, boolean subscribe) {
        if (subscribe) {
            streamingController.subscribeToPrices(marketIDs);
        } else {
            streamingController.unsubscribeFromPrices(marketIDs);
        }
    }

    /**
     * The pending subscription queue is cleared first, so subscribes still queued cannot add
     * markets back after the unsubscribe.
     */
    public void unsubscribeFromAllMarkets() {
        clearSubscriptionQueue();
        streamingController.unsubscribeFromAllPrices();
    }

    public void streamAccountSum(boolean subscribe) {
        if (subscribe) {
            streamingController.subscribeToAccount();
        } else {
            streamingController.unsubscribeFromAccount();
        }
    }

    public void streamTradeMargin(boolean subscribe) {
        if (subscribe) {
            streamingController.subscribeToTradeMargin();
        } else {
            streamingController.unsubscribeFromTradeMargin();
        }
    }


    /**
     * Request the application to move the market position on the source
     * watchlist. The source watchlist is then saved on the server.
     * 
     * @param watchlist
     *            the source watchlist.
     * @param src
     *            position of the moved item.
     * @param dst
     *            position of the moved item.
     * @return watchlist with the updated order.
     */
    public ApiClientAccountWatchlistDTO moveWatchList(
            ApiClientAccountWatchlistDTO watchlist, int src, int dst) {
        ApiClientAccountWatchlistDTO movedWatchlist = Common.moveMarketInWatchlist(watchlist, src, dst);
        requestProcessor.processRequest(new SaveWatchlistRequest(watchlist));
        return movedWatchlist;
    }

    /**
     * Save the provided watchlist on the server, the instance should hold
     * already updated item accordingly and need to be provided with latest
     * edits applied.
     * 
     * @param watchlist
     *            instance to be saved.
     * @return the provided watchlist.
     * @see ApiClientAccountWatchlistDTO
     */
    public ApiClientAccountWatchlistDTO saveWatchlist(
            ApiClientAccountWatchlistDTO watchlist) {
        requestProcessor.processRequest(new SaveWatchlistRequest(watchlist));
        return watchlist;
    }

    /**
     * Request update for provided market information. Cached entries are
     * delivered at once, the others are requested from the server.
     * 
     * @param marketIds
     *            request update for the listed markets.
     */
    public void requestMarketInformation(int... marketIds) {
        // The account key is the session's selected trading account when there are multiple
        // accounts, otherwise null. Cache entries are kept per key, so the same market can be
        // cached once per account.
        if (isMultipleAccount()) {
            String accountKey = getApplication().getSessionSettings()
                    .getCurrentAccountId();
            requestMarketInformation(marketIds, accountKey);
        } else {
            requestMarketInformation(marketIds, null);
        }
    }

    /**
     * Delivers the cached market information and requests the uncached markets
     * in batches of up to 15.
     */
    private void requestMarketInformation(int[] marketIds, String accountKey) {
        // Fetch items not in the cache
        int[] missingDataMarketIds = marketInformationCache
                .extractUncachedIds(marketIds, accountKey);

        // Update with the already cached items
        updateMarketInformation(marketInformationCache
                .getMarketInformation(marketIds, accountKey));

        // if all the market information data was cached then we are done
        if (missingDataMarketIds != null && missingDataMarketIds.length > 0) {
            // Splits the uncached ids into batches of at most 15: 32 ids give batches of 15, 15
            // and 2. The cached markets were already delivered above, on the calling thread.
            int cursor = 0;
            while (missingDataMarketIds.length - cursor > 0) {
                // Request set up to current batch size accordingly, depends on
                // how many markets have left.
                int batchSize = Math.min(
                        15,
                        missingDataMarketIds.length - cursor);

                // Create array based on current batch size.
                int[] marketBatch = new int[batchSize];
                // Copy from the cursor the elements in the batch.
                System.arraycopy(missingDataMarketIds, cursor, marketBatch, 0,
                        batchSize);

                // Offset to the next position in the markets array.
                cursor += batchSize;

                // Process the entity request, call ui update from listener.
                requestProcessor.processRequest(new ListMarketInformationRequest(marketBatch, accountKey));
            }
        }
    }

    /**
     * ListConversionRateFXMarkets throttles itself, so frequent calls cost no server traffic until
     * the refresh time has passed.
     */
    public void requestConversionRatesForFxMarkets() {
        requestProcessor.processRequest(new ListConversionRateFXMarkets());
    }

    public void requestUpdateStopLimitOrder(NewStopLimitOrderRequestDTO requestDTO,
                                            boolean isDMA, OrderResultListener listener) {
        requestProcessor.processRequest(new UpdateStopLimitOrderRequest(requestDTO, isDMA, listener));
    }

    /**
     * Checks only the MID price type, whatever type the chart uses.
     */
    public boolean isAllHistoricalPriceData(int marketId, PriceBarsInterval interval, int span) {
        HistoricalPriceValue value = historicalPriceCache.get(marketId, interval, span, "MID");
        return value != null && value.isAllHistoricalPriceData();
    }

    public void requestHistoricalPrices(int[] marketIds, PriceBarsInterval interval, String span,
                                        HistoricalPricesListener priceListener) {
        requestHistoricalPrices(marketIds, interval, span, "MID", priceListener);
    }


    /**
     * Cached markets are delivered together in one callback after the loop, while each uncached
     * market gets its own request. The raw span string goes to the server, and the cache key is
     * its decoded integer, or -1 when it does not parse.
     */
    public void requestHistoricalPrices(int[] marketIds, PriceBarsInterval interval, String span,
                                        String priceType, HistoricalPricesListener priceListener) {

        List<HistoricalPriceValue> historicalPrices = new ArrayList<HistoricalPriceValue>();
        for (int marketId : marketIds) {
            Integer spanKey;
            HistoricalPriceValue historicalPriceValue;
            try {
                // Integer.decode also accepts hex and octal forms: 0x10 gives 16 and 010 gives 8.
                spanKey = Integer.decode(span);
            } catch (Exception e) {
                spanKey = -1;
            }
            historicalPriceValue = historicalPriceCache.get(marketId, interval, spanKey, priceType);

            // Cached prices are delivered at once, the others are requested
            // asynchronously.
            if (historicalPriceValue != null) {
                historicalPrices.add(historicalPriceValue);
            } else {
                requestProcessor.processRequest(
                        new GetPriceBarsRequest(marketId, interval, span, priceType, priceListener));
                Log.controller(TAG, "Price bar request send to processor, marked it in cache as requested");
            }
        }
        if (historicalPrices.size() > 0) {
            updateHistoricalPrices(historicalPrices, priceListener);
        }
    }

    /**
     * Forward the request from the application to the Rest API interface.
     * 
     * @param requestDTO
     *            order request
     * @param listener
     *            application callback to handle server order confirmation.
     */
    public void requestNewStopLimitOrder(NewStopLimitOrderRequestDTO requestDTO,
            boolean isDma, OrderResultListener listener) {
        requestProcessor
                .processRequest(new NewStopLimitOrderRequest(requestDTO, isDma, listener));
    }

    /**
     * Forward the request from the application to the Rest API interface.
     * 
     * @param requestDTO
     *            order request
     * @param listener
     *            application callback to handle server order confirmation.
     */
    public void requestNewTradeOrder(NewTradeOrderRequestDTO requestDTO,
            boolean isDma, OrderResultListener listener) {
        requestProcessor.processRequest(new NewTradeOrderRequest(requestDTO, isDma, listener));
    }

    /**
     * Request simulation for provided trade order request.
     * 
     * @param requestDTO
     *            order request
     * @param listener
     *            application callback to handle server order confirmation.
     */
    public void requestSimulateTrade(NewTradeOrderRequestDTO requestDTO,
            SimulateTradeResultListener listener) {
        requestProcessor.processRequest(new SimulateTradeRequest(requestDTO,
                listener));
    }

    /**
     * Default error handler, general check implemented for all the errors (e.g.
     * http responses code) + specific error handled in concrete class.
     */
    private void handleException(ApiException e, BaseRESTRequest request) {
        // The session is no longer authenticated
        if (e.getHttpStatus() == 401
                && (e.getErrorCode() == 4010
                || e.getErrorCode() == 4011)) {
            // HTTP 401 with error code 4010 or 4011 means the session is gone; networkError
            // reports it and resets the connection state, and the request is not retried.
            networkError(e);
            return;
        }

        byte status;
        int errorCode = e.getErrorCode();

        // Error code -1 is reported here with status 5; the request is then still restarted or
        // reported again below.
        if (errorCode == -1) {
            status = 5;
            handleException(e, status);
        }

        // Reusable requests are restarted, otherwise the error is reported.
        if (isRequestReusable(request)) {
            // Reusable requests are restarted without a report. Others report status 9 for error
            // code 9, 5 for -1 and 6 for anything else.
            requestProcessor.restartRequest(request);
        } else if (e.getErrorCode() == 9) {
            switcher.handleException(e, (byte) 9);
        } else {

            switch (e.getErrorCode()) {
            case -1:
                status = 5;
                break;
            default:
                status = 6;
                break;
            }

            switcher.handleException(e, status);
        }
    }

    /**
     * Account switches count as authenticated, so other requests keep running during them.
     */
    public boolean isAuthenticated() {
        return authState == 2
                || authState == 3;
    }

    public boolean isApplicationOnPause() {
        return applicationPaused;
    }

    public void setApplicationOnPause(boolean applicationPaused) {
        this.applicationPaused = applicationPaused;
    }

    public boolean isLoginInProgress() {
        return authState == 1;
    }

    public boolean isAccountSwitching() {
        return authState == 3;
    }

    /**
     * Checks the current connection.
     *
     * @return true in case the session is authenticated and the streaming
     *         connection is active.
     */
    public boolean isConnected() {
        // Requires connection state -2 as well as authentication.
        return isAuthenticated()
                && getCurrConnectionState() == -2;
    }


    /**
     * Checks that the streaming connection is not in error, logged out or
     * disconnected state, that the user did not time out, that the application
     * is not in prelogin mode and that the session is authenticated.
     *
     * @return <code>true</code> if this user is ready for commands, <code>false</code> otherwise.
     */
    public boolean isUserLoggedIn() {
        // Reads the connection state from the Controller singleton, not from this instance. States
        // -2, -6 and -7 pass the state test, but during a two-factor wait authState is 1, so the
        // result is still false.
        byte state = Controller.getInstance().getCurrConnectionState();
        return state != -4
                && state != -3
                && state != -1
                && !InactivityTask.isTimedOut()
                && !isPreloginMode() && isAuthenticated();
    }

    /**
     * Get the connection state
     * 
     * @return connection streaming state
     */
    public byte getCurrConnectionState() {
        return currConnectionState;
    }

    /**
     * Update the current connection state for this instance of controller and
     * notify the switcher about the change.
     * 
     * @param newState
     *            new connection state
     */
    public void setCurrConnectionState(byte newState) {
        // Entering -2 invalidates orderManager's data except when coming from -3 or -7: -1 to -2
        // invalidates, -7 to -2 does not. switcher is notified only on a real change, so setting
        // the same state twice is silent.
        byte oldState = currConnectionState;
        currConnectionState = newState;

        // updates dependencies
        if (oldState != newState) {
            // On connecting the order data is invalidated, unless coming from
            // the states -3 or -7.
            boolean orderSwitching = oldState == -3
                            || oldState == -7;
            if (newState == -2 && !orderSwitching){
                // Invalidates the current order manager data.
                orderManager.invalidate();
            }

            Log.controller(TAG,
                    "Connection state switched to " + currConnectionState);
            switcher.updateConnectionStatus(oldState, currConnectionState);
        }
    }

    public byte getCurrActionState() {
        return currActionState;
    }

    public void setCurrActionState(byte currActionState) {
        this.currActionState = currActionState;
    }

    /* Static methods for our application */

    public static String getCultureIdForLanguage(String locale) {

        // Case-insensitive scan of the parallel arrays, so EN matches en. Returns null when no
        // locale matches, and several callers pass that result straight to Integer parsing.
        String cultureId = null;

        for (int i = 0; i < cultureIdLocales.length; i++) {
            if (cultureIdLocales[i].equalsIgnoreCase(locale)) {
                cultureId = cultureIdValues[i];
                break;
            }
        }

        return cultureId;
    }

    /**
     * The same scan, returning the country at the matching index, or null.
     */
    public static String getCountryForLanguage(String locale) {

        String country = null;

        for (int i = 0; i < cultureIdLocales.length; i++) {
            if (cultureIdLocales[i].equalsIgnoreCase(locale)) {
                country = cultureIdCountries[i];
                break;
            }
        }

        return country;
    }

    /**
     * Returns an empty string when the language has no culture id, when that culture's currency
     * lookup is not loaded, or when the id is missing.
     */
    public static String getCurrency(int currencyId, Locale appLocale) {
        return getLookupById(currencyId, appLocale.getLanguage(),
                lookupCurrencyMap);
    }

    /**
     * Returns -1 for an empty name or when nothing matches; the comparison is exact and
     * case-sensitive.
     */
    public static int getCurrencyId(String currency, Locale appLocale) {
        return getLookupIdByValue(currency, appLocale.getLanguage(),
                lookupCurrencyMap);
    }

    public static String getOrderStatusReason(int orderStatusReasonId, String locale) {

        return getLookupById(orderStatusReasonId, locale,
                lookupOrderStatusReasonMap);
    }

    public static String getInstructionStatusReason(int instructionStatusReasonId,
            String locale) {
        return getLookupById(instructionStatusReasonId, locale,
                lookupInstructionStatusReasonMap);
    }

    public static String getQuoteStatusReason(int quoteStatusReasonId,
            String locale) {
        return getLookupById(quoteStatusReasonId, locale,
                lookupQuoteStatusReasonMap);
    }

    /**
     * Resolves the culture id for the language and scans that culture's lookup list. For a
     * language whose list is loaded, id 3 returns the translation text of the entry with id 3; a
     * missing culture, list or id gives an empty string.
     */
    private static String getLookupById(int id, String locale,
            Hashtable<Integer, ApiLookupResponseDTO> lookup) {

        String value = "";
        String cultureId = getCultureIdForLanguage(locale);

        if (cultureId == null) {
            return value;
        }

        ApiLookupResponseDTO apiLookupResponseDTO = lookup.get(Integer
                .parseInt(cultureId));
        if (apiLookupResponseDTO != null) {

            for (ApiLookupDTO apiLookupDTO : apiLookupResponseDTO
                    .getApiLookupDTOList()) {

                if (apiLookupDTO.getId() == id) {
                    value = apiLookupDTO.getTranslationText();
                    break;
                }
            }
        }

        return value;
    }

    /**
     * Inverse of getLookupById: returns the id of the first entry whose translation equals value
     * exactly, or -1.
     */
    private static int getLookupIdByValue(String value, String locale,
            Hashtable<Integer, ApiLookupResponseDTO> lookup) {

        int id = -1;
        String cultureId = getCultureIdForLanguage(locale);

        if (cultureId == null) {
            return id;
        }

        if (TextUtils.isEmpty(value))
            return -1;
        ApiLookupResponseDTO apiLookupResponseDTO = lookup.get(Integer
                .parseInt(cultureId));
        if (apiLookupResponseDTO != null) {

            for (ApiLookupDTO apiLookupDTO : apiLookupResponseDTO
                    .getApiLookupDTOList()) {

                if (value.equals(apiLookupDTO.getTranslationText())) {
                    id = apiLookupDTO.getId();
                    break;
                }
            }
        }

        return id;
    }

    /* Account access operations */

    /**
     * Returns all the opened trading accounts of the main and the linked
     * client accounts.
     *
     * @return all opened trading accounts
     */
    public List<ApiTradingAccountDTO> getAllOpenedTradingAccounts() {
        // Main account first, then linked accounts in server order. mainClientAccount must be set,
        // since extractTradingAccounts dereferences its argument.
        List<ApiTradingAccountDTO> tradingAccounts = new ArrayList<ApiTradingAccountDTO>();

        tradingAccounts.addAll(extractTradingAccounts(mainClientAccount));

        if (linkedClientAccounts != null && linkedClientAccounts.length > 0) {
            for (AccountInformationResponseDTO linkedClientAccount : linkedClientAccounts) {
                tradingAccounts.addAll(extractTradingAccounts(linkedClientAccount));
            }
        }

        return tradingAccounts;
    }

    /**
     * Returns the opened trading accounts of the current client account.
     *
     * @return opened trading accounts of the current client account
     */
    public List<ApiTradingAccountDTO> getOpenedTradingAccountsForCurrentClientAccount() {
        List<ApiTradingAccountDTO> tradingAccounts = new ArrayList<ApiTradingAccountDTO>();

        tradingAccounts.addAll(extractTradingAccounts(currentClientAccount));

        return tradingAccounts;
    }

    /**
     * Keeps only accounts whose status is Open, ignoring case; a null or empty trading account
     * array gives an empty list.
     */
    private List<ApiTradingAccountDTO> extractTradingAccounts(AccountInformationResponseDTO clientAccount) {
        List<ApiTradingAccountDTO> tradingAccounts = new ArrayList<ApiTradingAccountDTO>();

        if (clientAccount.getTradingAccounts() == null ||
                clientAccount.getTradingAccounts().length == 0) {
            return tradingAccounts;
        }

        for (ApiTradingAccountDTO tradingAccountDTO : clientAccount.getTradingAccounts()) {
            if (isTradingAccountOpened(tradingAccountDTO)) {
                tradingAccounts.add(tradingAccountDTO);
            }
        }

        return tradingAccounts;
    }

    /**
     * Returns the trading account associated with the given {@code productId}
     * under current client account.
     *
     * @param productId
     * @return the trading account associated, <tt>null</tt> if not found.
     */
    public ApiTradingAccountDTO getTradingAccount(int productId) {
        // Common.productTypeFromId turns the product id into the type string matched below.
        return getTradingAccount(Common.productTypeFromId(productId));
    }

    /**
     * Returns the trading account associated with the given {@code tradingAccountType}
     * under current client account.
     *
     * @param tradingAccountType the trading account type
     * @return the trading account associated
     */
    public ApiTradingAccountDTO getTradingAccount(String tradingAccountType) {
        // Searches only the current client account and, unlike the find methods, does not check
        // whether the account is open. The type must match exactly.
        if (currentClientAccount == null) {
            Log.e(TAG, "ERROR: no client account loaded");
            return null;
        }

        ApiTradingAccountDTO[] tradingAccounts = currentClientAccount
                .getTradingAccounts();
        if (tradingAccounts == null) {
            Log.e(TAG, "ERROR: no trading accounts loaded");
            return null;
        }

        for (ApiTradingAccountDTO tradingAccount : tradingAccounts) {
            if (tradingAccountType.equals(tradingAccount.getTradingAccountType())) {
                return tradingAccount;
            }
        }

        Log.e(TAG, "ERROR: trading account not found");
        return null;
    }

    /**
     * Returns the trading account type of the opened trading account with the
     * given id.
     *
     * @param tradingAccountId the trading account id.
     * @return the trading account type, "" if not found.
     */
    public String getTradingAccountTypeById(int tradingAccountId) {
        ApiTradingAccountDTO account = findTradingAccountById(tradingAccountId);
        return account != null ? account.getTradingAccountType() : "";
    }

    /**
     * Returns the opened trading account with the given id, searched in the
     * main and the linked client accounts.
     *
     * @param tradingAccountId trading account id
     * @return found trading accounts
     */
    public ApiTradingAccountDTO findTradingAccountById(int tradingAccountId) {
        // Searches the opened accounts of the main and all linked client accounts, so a closed
        // account is not found.
        List<ApiTradingAccountDTO> tradingAccounts = getAllOpenedTradingAccounts();
        for (ApiTradingAccountDTO tradingAccount : tradingAccounts) {
            if (tradingAccount.getTradingAccountId() == tradingAccountId) {
                return tradingAccount;
            }
        }

        Log.e(TAG, "ERROR: trading account not found");
        return null;
    }

    /**
     * Text that does not parse becomes -1 and is looked up as such.
     */
    public ApiTradingAccountDTO findTradingAccountById(String tradingAccountId) {
        int accountId;
        try {
            accountId = Integer.parseInt(tradingAccountId);
        } catch (Exception e) {
            accountId = -1;
        }
        return findTradingAccountById(accountId);
    }

    /**
     * Every opened account must have a non-null code, since equals is called on it.
     */
    public ApiTradingAccountDTO findTradingAccountByCode(
            String tradingAccountCode) {
        List<ApiTradingAccountDTO> tradingAccounts = getAllOpenedTradingAccounts();
        for (ApiTradingAccountDTO tradingAccount : tradingAccounts) {
            if (tradingAccount.getTradingAccountCode()
                    .equals(tradingAccountCode)) {
                return tradingAccount;
            }
        }

        Log.e(TAG, "ERROR: trading account not found");
        return null;
    }

    /**
     * Not to be confused with {@link #getCurrentTradingAccountId()}.
     *
     * @return the currentSelected tradingAccount code or "" in case there is no such.
     */
    public String getCurrentTradingAccountCode() {
        return currentTradingAccount != null ? currentTradingAccount
                .getTradingAccountCode() : "";
    }

    /**
     * Returns the id associated with the currently selected tradingAccount.
     *
     * @return currentSelected tradingAccount in numeric format, default value ("0")
     */
    public int getCurrentTradingAccountId() {
        // Returns 0 when no account is selected; getCurrentTradingAccountCode returns an empty
        // string in the same case.
        return currentTradingAccount != null ? currentTradingAccount.getTradingAccountId() : 0;
    }

    protected boolean isTradingAccountOpened(ApiTradingAccountDTO tradingAccount) {
        return tradingAccount != null && "Open"
                .equalsIgnoreCase(tradingAccount.getTradingAccountStatus());
    }

    /**
     * Returns the first opened trading account in server order, or null.
     */
    public ApiTradingAccountDTO getDefaultTradingAccout() {
        ApiTradingAccountDTO tradingAccount = null;
        if (currentClientAccount != null
                && currentClientAccount.getTradingAccounts() != null) {
            for (ApiTradingAccountDTO openedTradingAccount : currentClientAccount.getTradingAccounts()) {
                if (isTradingAccountOpened(openedTradingAccount)) {
                    tradingAccount = openedTradingAccount;
                    break;
                }
            }
        }
        return tradingAccount;
    }

    /**
     * Read from the main account, so it does not change when a linked account is selected.
     */
    public boolean is2FAEnabledForTradingAccount() {
        return mainClientAccount == null ? false : mainClientAccount
                .getIs2FAEnabledAO();
    }

    /**
     * The main account wins over linked ones; returns null when no account holds the id.
     */
    protected AccountInformationResponseDTO getClientAccountByTradingAccountId(
            int accountId) {
        AccountInformationResponseDTO clientAccount = null;

        if (containTradingAccount(mainClientAccount, accountId)) {
            clientAccount = mainClientAccount;
        } else if (linkedClientAccounts != null) {
            for (AccountInformationResponseDTO linkedClientAccount : linkedClientAccounts) {
                if (containTradingAccount(linkedClientAccount, accountId)) {
                    clientAccount = linkedClientAccount;
                    break;
                }
            }
        }

        return clientAccount;
    }

    protected boolean containTradingAccount(
            AccountInformationResponseDTO account, int tradingAccountId) {
        boolean contains = false;
        if (account == null) {
            return contains;
        }

        ApiTradingAccountDTO[] tradingAccounts = account.getTradingAccounts();
        if (tradingAccounts == null) {
            return contains;
        }

        for (ApiTradingAccountDTO tradingAccount : tradingAccounts) {
            if (tradingAccount.getTradingAccountId() == tradingAccountId) {
                contains = true;
                break;
            }
        }

        return contains;
    }

    /**
     * Compares client account ids. A null first account gives false, while the second must not be
     * null.
     */
    protected boolean isClientAccountsEqual(AccountInformationResponseDTO fAccount,
                                            AccountInformationResponseDTO sAccount) {
        return fAccount != null && fAccount.getClientAccountId() == sAccount.getClientAccountId();
    }

    /**
     * The main account uses the username stored in the session settings, a linked one its own
     * logon name. SwitchAccountRequest sends this name as UserName.
     */
    protected String getClientAccountName(AccountInformationResponseDTO account) {
        if (account == null) {
            return "";
        }

        return isClientAccountsEqual(mainClientAccount, account) ? Controller.getInstance().getApplication().getSessionSettings().getUsername()
                : account.getLogonUserName();
    }

    /**
     * A trading account under another client account triggers a full SwitchAccountRequest, and the
     * method returns. Otherwise the trading account is selected in place, and with multiple
     * accounts the margin is requested and widgets refreshed. For example, with account 100 of the
     * main client selected, choosing account 200 of a linked client starts a switch. The account
     * must belong to the main or to a linked client account.
     */
    public void switchToAccount(ApiTradingAccountDTO tradingAccount) {
        int tradingAccountId = tradingAccount.getTradingAccountId();

        // A different trading account of another client account needs a client account switch
        if (currentTradingAccount == null ||
                currentTradingAccount.getTradingAccountId() != tradingAccountId) {
            AccountInformationResponseDTO clientAccount = getClientAccountByTradingAccountId(tradingAccount.getTradingAccountId());
            if (!isClientAccountsEqual(currentClientAccount, clientAccount)) {
                switchAccount(clientAccount, tradingAccountId);
                return;
            }
        }

        switchToTradingAccount(tradingAccount);
        if (hasMultipleAccounts) {
            requestClientMargin();
            WidgetController.getInstance().updateWidgets(
                    Controller.getInstance().getApplication());
        }
    }

    /**
     * Switch to selected tradingAccount. With multiple accounts the account
     * streaming is reset and restarted for the new trading account.
     *
     * @param tradingAccount
     */
    private void switchToTradingAccount(ApiTradingAccountDTO tradingAccount) {
        // setTradingAccount runs first so the restarted streams use the new id; account streaming
        // is then reset, its cache swapped and all streams restarted, in that order.
        setTradingAccount(tradingAccount);
        if (hasMultipleAccounts) {
            // new trading account is set reset all data/requests for the
            // previous tradingAccount
            streamingController.resetAccountStreaming();
            streamingController.swapAccountStreamingCache();
            // controller restarts all streaming subscription with current id
            streamingController.restartStreaming();
        }

        notifyTradingAccountSwitched(tradingAccount.getTradingAccountId());
    }

    private class NewTradeOrderRequest extends BaseTradeRequest {
        private final NewTradeOrderRequestDTO requestDTO;
        private final boolean isDma;
        private final OrderResultListener listener;

        NewTradeOrderRequest(NewTradeOrderRequestDTO requestDTO,
                boolean isDma, OrderResultListener listener) {
            super();
            this.requestDTO = requestDTO;
            this.isDma = isDma;
            this.listener = listener;
        }

        @Override
        protected void requestBody() throws ApiException {
            ApiTradeOrderResponseDTO response;
            try {
                response = methods.newTradeOrder(requestDTO, isDma ? dmaApi : api);
            } catch (ApiException e) {
                // An order error is turned into a response here rather than passed to run(). When
                // handleError returns, its result goes on to the orders refresh and the listener.
                // A new order has no stop/limit order id yet, so 0 is passed to the generated
                // network error response.
                response = handleError(e, 0);
            }

            if (isCancelled()) {
                return;
            }

            // Orders are refreshed and the listener told for both server and generated responses.
            orderManager.requestOrders();
            updateOrderResponse(response, listener);
        }
    }

    private class SimulateTradeRequest extends BaseRESTRequest {
        private final SimulateTradeResultListener listener;
        private final NewTradeOrderRequestDTO requestDTO;

        SimulateTradeRequest(NewTradeOrderRequestDTO requestDTO,
                SimulateTradeResultListener listener) {
            super();
            this.listener = listener;
            this.requestDTO = requestDTO;
        }

        /**
         * Always uses api, even for DMA orders. Failures take the normal path, and since this type
         * is reusable, handleException may restart it.
         */
        @Override
        protected void requestBody() throws ApiException {
            ApiSimulateTradeOrderResponseDTO response = methods.simulateTrade(
                    requestDTO, api
            );

            if (isCancelled()) {
                return;
            }

            updateSimulateTradeResponse(response, listener);
        }
    }

    /**
     * Saves a watchlist to the server
     */
    private class SaveWatchlistRequest extends BaseRESTRequest {
		private final ApiClientAccountWatchlistDTO watchlist;
		
		SaveWatchlistRequest(ApiClientAccountWatchlistDTO watchlist){
			this.watchlist = watchlist;
		}

        /**
         * watchlistLock keeps save, delete and fetch calls from running at the same time, so a
         * fetch cannot interleave with a save.
         */
        @Override
        protected void requestBody() throws ApiException {
            ApiSaveWatchlistRequestDTO requestDTO =
                    new ApiSaveWatchlistRequestDTO();

            requestDTO.setWatchlist(watchlist);

            synchronized (watchlistLock) {

                methods.SaveWatchlist(requestDTO, api);
            }
            //we will assume the save was successful and request
            //watch lists to update the UI.
            // The watchlists are reloaded after every successful save, even if the request was
            // cancelled meanwhile.
            requestWatchlists(false);
        }
    }

    private abstract class BaseRESTRequest extends com.garvatix.ifx.controller.BaseRequest {

        String category;
        String timer_name;

        /**
         * A request that is cancelled before it starts does nothing. Only ApiException is caught;
         * executed records whether requestBody finished, and failures go to onError.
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

        protected abstract void requestBody() throws ApiException;

        /**
         * Handles errors of the request unless it was cancelled.
         *
         * @param ex
         */
        protected void onError(ApiException ex) {
            if (!isCancelled()) {
                handleException(ex, this);
            }
        }
    }


    /**
     * With multiple accounts the session settings store the account id, which searches and market
     * information requests read back; otherwise an empty string is stored. value must not be null.
     */
    protected void setTradingAccount(ApiTradingAccountDTO value) {
        final Controller controller = Controller.getInstance();
        currentTradingAccount = value;
        controller.getApplication().getSessionSettings().setCurrentAccountId(isMultipleAccount() ? "" + value.getTradingAccountId() : "");
        controller.getApplication().getSessionSettings().setCurrentAccountDisplayName(value.getTradingAccountCode());
    }

    public String getMarketInfoUrl() {
        return marketInfoUrl;
    }

    public String getMarketAnalysisLink() {
        return marketAnalysisLink;
    }

    public String getHtmlAccountPageLink() {
        return htmlAccountPageLink;
    }

    public boolean allowAOP() {
        return allowAOP;
    }

    public boolean allowHedge() {
        return allowHedge;
    }

    public boolean isMT4Account() {
        return isMT4Account;
    }

    public boolean showMargin() {
        return showMargin;
    }

    public boolean showAlerts() {
        return showPriceAlerts;
    }

    public boolean showAccountFunding() {
        return showAccountFunding;
    }

    /**
     * Returns -3 until the login translations load, then -1 or -2.
     */
    public byte getGAState() {
        return enableGAAndroid;
    }

    public boolean isShowOrderAlerts() {
        return showOrderAlerts;
    }

    public boolean showPersonalDetails() {
        return showPersonalDetails;
    }

    public boolean showViewStatements() {
        return showViewStatements;
    }

    public boolean isEmailPriceAlertsOptionEnabled() {
        return emailPriceAlerts;
    }

    public boolean isTrailingStopEnabled() {
        return isTrailingStopEnabled;
    }

    public boolean isEnableSearchOptionsFilter() {
        return enableSearchOptionsFilter;
    }

    /**
     * Stored as a string in the default shared preferences so that getMiniChartType can read it
     * after a restart.
     */
    public void setMiniChartType(int type) {
        miniChartType = type;
        PreferenceManager.getDefaultSharedPreferences(getApplication()).edit().putString("mini_chart_type_preference", String.valueOf(type)).apply();
    }

    /**
     * Loads once per process: the stored preference, or defMinChartType (from the Mini_Chart_Type
     * KVP, 1 by default) when nothing is stored. Integer.valueOf throws if the stored text is not
     * a number.
     */
    public int getMiniChartType() {
        if (miniChartType == -1) {
            miniChartType = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getApplication()).getString("mini_chart_type_preference", String.valueOf(defMinChartType)));
        }
        return miniChartType;
    }

    /**
     * Do not use it unless you know what to do. Method only updates cached chart type.
     */
    public void updateMiniChartType(int chartType) {
        miniChartType = chartType;
    }

    /**
     * save client preference for current user and selected account
     *
     * @param request data for save
     */
    public void requestSaveClientPreference(final SaveClientPreferenceRequestDTO request) {
        requestProcessor.processRequest(new SaveClientPreferenceRequest(request));
    }

    /**
     * Delete client preference for current user and selected account
     *
     * @param request data for delete
     */
    public void requestDeleteClientPreference(final ClientPreferenceRequestDTO request) {
        requestProcessor.processRequest(new DeleteClientPreferenceRequest(request));
    }

    public abstract void updateClientPreference(final String key, final UpdateDeleteClientPreferenceResponseDTO response);

    protected abstract void saveAlertsEmailSettings(String clientPreferenceValue);

    protected abstract void saveDefaultHedgeSettings(String clientPreferenceValue);

    /**
     * Every ampersand becomes a plus, so A & B is sent as A + B.
     */
    public void sendFeedBack(String category, String comments, DirectPostResultListener directPostResultListener) {
        if (comments != null) comments = comments.replace('&', '+');
        requestProcessor.processRequest(new SendFeedbackRequest(category, comments, directPostResultListener));
    }

    /**
     * The listener is not passed on; the response arrives through
     * updateClientMessageSubmitResponce.
     */
    public void submitClientMessagesResponse(final int messageId, final String
            newsletter, final ClientMessagesListener clientMessagesListener) {
        requestProcessor.processRequest(new SendClientMessageSubmitRequest(messageId, newsletter));
    }

    /**
     * Starts the workers first if they are stopped, so a version check also works before login.
     */
    public void requestVersionInformation() {
        if (!requestProcessor.isStarted()) {
            restartNetwork();
        }
        requestProcessor.processRequest(new GetVersionInformationRequest());
    }

    private class GetVersionInformationRequest extends BaseRESTRequest {

        /**
         * versionInformationWasLoaded runs after every check, also when the server call failed.
         */
        @Override
        protected void requestBody() throws ApiException {
            loadVersionInformation();
            versionInformationWasLoaded();
        }

    }

    /**
     * A failed call is only printed. UpdateInfo(null) keeps version -1, so isUpdated is true for
     * any positive version code and the update dialog flag is stored as false. The check time is
     * recorded either way, so the next check comes a day later.
     */
    private UpdateInfo loadVersionInformation() {
        isVersionInformationLoading = true;
        String appKey = this.appKey;
        GetVersionInformationResponseDTO ret = null;
        try {
            ret = methods.getVersionInfo(appKey, getClientAccountId(), api);
        } catch (ApiException e) {
            e.printStackTrace();
        }
        updateInfo = new UpdateInfo(ret);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext()).edit();
        Log.d(TAG, "update info save " + updateInfo.isUpdated());
        isVersionInformationLoading = false;
        lastVersionCheckTime = System.currentTimeMillis();
        editor.putBoolean("preference_show_update_dialog", !updateInfo.isUpdated()).commit();
        return updateInfo;
    }

    public UpdateInfo getUpdateInfo() {
        // Debuggable builds without version info get one built from an empty DTO, which reads its
        // versions from the local preferences and so can force the update dialog.
        final boolean isDebuggable = (0 != (getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        if (null == updateInfo && isDebuggable) {
            //for debug need to force show update dialog
            updateInfo = new UpdateInfo(new GetVersionInformationResponseDTO());
        }
        return updateInfo;
    }

    /**
     * True before the first check, or when more than a day has passed since it, for example 25
     * hours after the last one.
     */
    public boolean shouldUpdateVersionInformation() {
        return lastVersionCheckTime <= 0 || System.currentTimeMillis() - lastVersionCheckTime > DateUtils.DAY_IN_MILLIS;
    }

    private class SendClientMessageSubmitRequest extends BaseRESTRequest {

        private final int messageId;
        private final String otherResponce;

        SendClientMessageSubmitRequest(int messageId, String otherResponce) {
            super();
            this.messageId = messageId;
            this.otherResponce = otherResponce;
        }

        @Override
        protected void requestBody() throws ApiException {
            ClientMessageSubmitResponseDTO response =
                    methods.sendMessageResponse(messageId, otherResponce, api);
            // Puts the message id on the response before the callback, which then knows which
            // message was answered.
            response.setClientCommunicationId(messageId);
            if (!isCancelled()) {
                updateClientMessageSubmitResponce(response);
            }
        }
    }

    public abstract void updateClientMessageSubmitResponce(ClientMessageSubmitResponseDTO response);

    public void requestClientMargin() {
        requestProcessor.processRequest(new GetClientMarginRequest());
    }

    public void requestClientMessages() {
        requestProcessor.processRequest(new GetClientMessagesRequest());
    }

    public List<ClientMessageDTO> getClientMessages() {
        return clientMessages;
    }

    public abstract void onDeleteAlert(boolean deleted, AlertsListListener listener);

    public boolean hasMandatoryMessages() {
        for (ClientMessageDTO clientMessage : clientMessages) {
            if (clientMessage.isIsMandatory()) {
                return true;
            }
        }
        return false;
    }

    public boolean removeClientMessage(int messageId) {

        // CopyOnWriteArrayList allows removal during the loop; only the first message with the id
        // is removed.
        for (ClientMessageDTO cmd : clientMessages) {
            if (messageId == cmd.getId()) {
                return clientMessages.remove(cmd);
            }
        }
        return false;
    }

    private class GetClientMarginRequest extends BaseRESTRequest {

        @Override
        protected void requestBody() throws ApiException {
            // Errors go to onError directly, as run() would do. The result updates the margin data
            // in streamingController.
            ApiClientAccountMarginResponseDTO accountMarginResponse;
            try{
                accountMarginResponse=methods.GetClientAccountMargin(api);
            }catch (ApiException e){
                onError(e);
                return;
            }
            if (!isCancelled()) {
                streamingController.updateClientAccountMargin(accountMarginResponse);
            }
        }
    }

    private class DeleteClientPreferenceRequest extends BaseRESTRequest {
        private final ClientPreferenceRequestDTO clientPreferenceRequestDTO;

        DeleteClientPreferenceRequest(ClientPreferenceRequestDTO clientPreferenceRequestDTO) {
            super();
            this.clientPreferenceRequestDTO = clientPreferenceRequestDTO;
        }

        @Override
        protected void requestBody() throws ApiException {
            UpdateDeleteClientPreferenceResponseDTO deleteClientPreference =
                    methods.DeleteClientPreference(clientPreferenceRequestDTO, api);
            if (!isCancelled()) {
                updateClientPreference(clientPreferenceRequestDTO.getKey(), deleteClientPreference);
            }
        }
    }

    private class SaveClientPreferenceRequest extends BaseRESTRequest {
        private final SaveClientPreferenceRequestDTO saveClientPreferenceRequestDTO;

        SaveClientPreferenceRequest(SaveClientPreferenceRequestDTO saveClientPreferenceRequestDTO) {
            super();
            this.saveClientPreferenceRequestDTO = saveClientPreferenceRequestDTO;
        }

        @Override
        protected void requestBody() throws ApiException {
            // The result is reported through updateClientPreference under the key that was saved.
            UpdateDeleteClientPreferenceResponseDTO saveClientPreference =
                    methods.SaveClientPreference(saveClientPreferenceRequestDTO, api);
            if (!isCancelled()) {

                updateClientPreference(saveClientPreferenceRequestDTO.getClientPreference().getKey(),
                        saveClientPreference);
            }
        }
    }

    public abstract void updateNewsList(NewsDTO[] newsArray);

    public abstract void updateNewsDetail(final NewsDetailDTO detail, final String textFormat);

    public abstract void updateMarketInformation(ApiMarketInformationDTO[] information);

    // each bit of flags requests the lookup of the same type
    public void requestLookupsForCurrentLanguage(int flags) {
        Integer cultureId = Integer.valueOf(getCultureIdForLanguage(getApplicationLocale().getLanguage()));
        if ((flags & 1) == 1) {
            requestProcessor.processRequest(new GetLookupsRequest(1, cultureId));
        }
        if ((flags & 8) == 8) {
            requestProcessor.processRequest(new GetLookupsRequest(8, cultureId));
        }
        if ((flags & 2) == 2) {
            requestProcessor.processRequest(new GetLookupsRequest(2, cultureId));
        }
        if ((flags & 4) == 4) {
            requestProcessor.processRequest(new GetLookupsRequest(4, cultureId));
        }
    }

    /**
     * The start time sent is the moment of sending, after the measured interval, and milliseconds
     * is passed on as given.
     */
    public void sendAppPerformance(String methodName, String milliseconds) {
        String startTime = Common.dateToJSONString(Calendar.getInstance().getTime());
        ApiStatisticsPerformanceDTO performanceDto = new ApiStatisticsPerformanceDTO(startTime, methodName, milliseconds, "Milliseconds");
        ApiStatisticsPerformanceRequestDTO requestDto = new ApiStatisticsPerformanceRequestDTO(performanceDto);
        requestProcessor.processRequest(new AppPerformanceRequest(requestDto));
    }

    private class AppPerformanceRequest extends BaseRESTRequest {
        private ApiStatisticsPerformanceRequestDTO requestDto;

        public AppPerformanceRequest(ApiStatisticsPerformanceRequestDTO requestDto) {
            super();
            this.requestDto = requestDto;
        }

        @Override
        protected void requestBody() throws ApiException {
            // Failures are dropped by the onError override below, so handleException does not see
            // them and the request is not restarted.
            methods.postAppPerformance(requestDto, api);
        }

        // Performance statistics failures are ignored
        @Override
        protected void onError(ApiException e) {
        }
    }

    protected abstract Locale getApplicationLocale();

    public String getOrigin(final boolean remove) {
        return originManager.get(remove);
    }

    public void setOrigin(String origin) {
        originManager.set(origin);
    }

    public int getMarketRenewInterval() {
        return marketInfoCacheRenewInterval;
    }

    public int getNewsRefreshPeriod() {
        return newsRefreshPeriod;
    }

    public MessageTranslationsResponseDTO getKVPs() {
        return kvps;
    }

    /**
     * Login requests, trade requests and order changes are not restarted; all others are, as long
     * as getExecutedCount() is at most 10. A failing TagRequest is restarted until the count
     * passes 10, and only then reported.
     */
    private static boolean isRequestReusable(BaseRequest currentRequest) {
        return currentRequest != null && !(currentRequest instanceof LoginRequest) && !(currentRequest instanceof DeleteOrderRequest) && !(currentRequest instanceof NewTradeOrderRequest)
                && !(currentRequest instanceof NewStopLimitOrderRequest) && !(currentRequest instanceof UpdateStopLimitOrderRequest)
                && !(currentRequest instanceof UpdateTradeOrderRequest) && currentRequest.getExecutedCount() <= 10;
    }

    /**
     * Trusting all certificates follows a user preference whose default comes from a resource;
     * socket timeouts are a resource setting only.
     */
    JsonClient createJsonClient(TradingApplication app) {
        final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(app);
        boolean trustAllSSLCertificates = preference.getBoolean("preference_trust_all_ssl_certificates",
                app.getResources().getBoolean(R.bool.default_trust_all_ssl_certificates));

        boolean support_socket_timeout = app.getResources().getBoolean(R.bool.use_socket_timeout);

        return new DefaultJsonClient(trustAllSSLCertificates, support_socket_timeout);
    }

    protected abstract void assignDefaultMarketTypeAndAccout();

    public abstract void saveOrderAlertsPushSettings(String clientPreferenceValue);

    public abstract void updateActiveOrdersList(ApiActiveOrderDTO[] orders, ActiveOrdersListListener listener);

    public abstract void updateActiveDmaOrdersList(ApiDmaOrderDTO[] orders, ActiveOrdersListListener listener);

    public abstract void updateDmaOrderResponse(ApiTradeDmaOrderResponseDTO data, DmaOrderResultListener dmaOrderResultListener);

    public abstract void updateOrderHistListScreen(ApiStopLimitOrderHistoryDTO[] orders);

    public abstract void updateOrder(ApiStopLimitOrderDTO order, OrdersListListener dialog);

    public abstract void updateMarketListScreen(ApiMarketDTO[] markets, MarketsListListener listener);

    public abstract void updateOpenPosition(ApiTradeOrderDTO order, OpenPositionsListener listener);

    public abstract void updateOpenPositionListWidthAccount(String jSONAccountId, ApiTradeOrderDTO[] orders, OpenPositionsListener listener);

    public abstract void updateHistoricalPrices(List<HistoricalPriceValue> values, HistoricalPricesListener listener);

    public abstract void updateHistoricalPrices(PriceBarDTO[] priceBarDTOs, @Nullable PriceBarDTO lastFirstPrice, int priceBarsPerRequest, PriceBarsInterval priceBarsInterval, String timeSpanCode, HistoricalPricesListener historicalPricesListener);

    public abstract void handleException(ApiException exception, byte requestId);

    public abstract void updateLoginScreen();

    public abstract boolean isMultipleAccount();

    public abstract TradingApplication getApplication();

    protected abstract void updateLoginProgress(float progress);

    protected abstract void notifyClientAccountSwitching(String clientAccountId);

    protected abstract void notifyClientAccountSwitched(String clientAccountId);

    protected abstract void notifyTradingAccountSwitched(int clientAccountId);

    public boolean isAssociatedOrdersAllowed() {
        // Associated orders are allowed for NFA clients that are not DMA clients.
        return isNfaEnabledClient() && !isDmaEnabledClient();
    }

    public abstract void loggedOut();

    public abstract void updateCurrencyLookup(String currencyLookup);

    public abstract void updateInstructionStatusReasonLookup(String instructionStatusReasonLookup);

    public int getDemoAccountExpiryDays() {
        return demoAccountExpiryDays;
    }

    private void setDemoAccountExpiryDays(Integer demoAccountExpiryDays) {
        this.demoAccountExpiryDays = demoAccountExpiryDays;
    }

    public String getDemoAccountExpiryTitle() {
        return demoAccountExpiryTitle;
    }

    private void setDemoAccountExpiryTitle(String demoAccountExpiryTitle) {
        this.demoAccountExpiryTitle = demoAccountExpiryTitle;
    }

    public String getDemoAccountExpiryMessage() {
        return demoAccountExpiryMessage;
    }

    private void setDemoAccountExpiryMessage(String demoAccountExpiryMessage) {
        this.demoAccountExpiryMessage = demoAccountExpiryMessage;
    }

    public String getDemoAccountExpiryButtonText() {
        return demoAccountExpiryButtonText;
    }

    private void setDemoAccountExpiryButtonText(String demoAccountExpiryButtonText) {
        this.demoAccountExpiryButtonText = demoAccountExpiryButtonText;
    }

    public String getDemoAccountExpiryButtonLater() {
        return demoAccountExpiryButtonLater;
    }

    private void setDemoAccountExpiryButtonLater(String demoAccountExpiryButtonLater) {
        this.demoAccountExpiryButtonLater = demoAccountExpiryButtonLater;
    }

    public String getDemoAccountExpiryApply() {
        return demoAccountExpiryApply;
    }

    private void setDemoAccountExpiryApply(String demoAccountExpiryApply) {
        this.demoAccountExpiryApply = demoAccountExpiryApply;
    }

    /**
     * Needs a loaded client account, the PlatformBanners KVP and a userType other than 1.
     */
    public boolean needShowBanners() {
        if (currentClientAccount == null)
            return false;

        return platformBanners && userType != 1;
    }

    /**
     * A cached non-empty list is delivered at once on the calling thread; null or an empty list
     * triggers requestBanners.
     */
    public void getBanners() {
        if (banners != null) {
            if (banners.size() > 0) {
                updateClientBanners(banners);
            } else {
                requestBanners();
            }
        } else{
            requestBanners();
        }
    }

    public void requestBanners() {
        if(!bannersListLoading){
            requestProcessor.processRequest(new GetBannersRequest());
            bannersListLoading = true;
        }
    }

    public abstract void updateClientBanners(final ArrayList<ApiBannerDTO> banners);


    public void deleteBanners(){
        banners = null;
    }

    /**
     * Removes every banner with the id; once the list is empty, banners are disabled for the
     * session. The banners must have been loaded.
     */
    public void deleteBanner(int id) {
        Iterator<ApiBannerDTO> iterator = banners.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getId() == id) {
                iterator.remove();
            }
        }
        if(banners.size() == 0){
            platformBanners = false;
        }
    }

    public abstract void savePriceAlertsPushSettings(String clientPreferenceValue);


    public abstract void updateOrderList(ApiStopLimitOrderDTO[] orders, OrdersListListener listener);

    public abstract void updateOrderResponse(ApiTradeOrderResponseDTO response, OrderResultListener listener);

    public abstract void updateOrderStatusReasonLookup(String cultureId);

    public abstract void updatePriceAlert(AlertDTO alert, AlertsListListener listener);

    public abstract void updatePriceAlert(Integer alertId, AlertsListListener listener);

    public abstract void updatePriceAlertsList(AlertDTO[] alerts, AlertsListListener listener);

    public abstract void updateQuoteStatusReasonLookup(String cultureId);

    public abstract void updateScreenAfterBreakLoginProcess();

    public abstract void updateSearchTagsScreen(BaseRequest request, ApiMarketTagDTO[] tags);

    public abstract void updateSimulateTradeResponse(ApiSimulateTradeOrderResponseDTO response,
            SimulateTradeResultListener listener);

    public abstract void updateTradeHistoryList(ApiTradeHistoryDTO[] history);

    public abstract void updateWatchlists(BaseRequest request, ApiClientAccountWatchlistDTO[] watchlists);

    protected abstract void versionInformationWasLoaded();

    private class GetLookupsRequest extends BaseRESTRequest {
        private final int type;
        private final int cultureId;

        GetLookupsRequest(int type, int cultureId) {
            super();
            this.type = type;
            this.cultureId = cultureId;
        }

        @Override
        protected void requestBody() throws ApiException {

            // Each selected type is fetched in turn. A result is stored in its static map even
            // when the request was cancelled, and only the callback is skipped; cancellation is
            // checked between the types.
            String cultureIdString = cultureId + "";
            //order status reason

            if ((type & 1) == 1) {
                ApiLookupResponseDTO response =
                        methods.lookupRequest(getApplication().getApplicationContext(),
                                "OrderStatusReason", cultureIdString, api);
                lookupOrderStatusReasonMap.put(cultureId, response);
                if (!isCancelled()) {
                    updateOrderStatusReasonLookup(cultureIdString);
                }
            }
            if (isCancelled()) {
                return;
            }
            //instruction status reason
            if ((type & 2) == 2) {
                ApiLookupResponseDTO response =
                        methods.lookupRequest(getApplication().getApplicationContext(),
                                "InstructionStatusReason", cultureIdString, api);
                lookupInstructionStatusReasonMap.put(cultureId, response);
                if (!isCancelled()) {
                    updateInstructionStatusReasonLookup(cultureIdString);
                }

            }
            if (isCancelled()) {
                return;
            }
            //currency
            if ((type & 8) == 8) {
                ApiLookupResponseDTO response =
                        methods.lookupRequest(getApplication().getApplicationContext(),
                                "Currency", cultureIdString, api);
                lookupCurrencyMap.put(cultureId, response);
                if (!isCancelled()) {
                    updateCurrencyLookup(cultureIdString);
                }
            }
            if (isCancelled()) {
                return;
            }
            //quote status reasons
            if ((type & 4) == 4) {
                ApiLookupResponseDTO response =
                        methods.lookupRequest(getApplication().getApplicationContext(),
                                "QuoteStatusReason", cultureIdString, api);

                lookupQuoteStatusReasonMap.put(cultureId, response);
                if (!isCancelled()) {
                    updateQuoteStatusReasonLookup(cultureIdString);
                }
            }

        }
    }

    private class UpdateStopLimitOrderRequest extends BaseTradeRequest {
        private final NewStopLimitOrderRequestDTO requestDTO;
        private final boolean isDmaMarket;
        private final OrderResultListener listener;

        UpdateStopLimitOrderRequest(NewStopLimitOrderRequestDTO requestDTO, boolean isDmaMarket,
                                    OrderResultListener listener) {
            super();
            this.requestDTO = requestDTO;
            this.isDmaMarket = isDmaMarket;
            this.listener = listener;
        }

        @Override
        protected void requestBody() throws ApiException {
            ApiTradeOrderResponseDTO updateStopLimitOrderAccept;
            try {
                updateStopLimitOrderAccept =
                        methods.UpdateStopLimitOrderRequest(requestDTO, isDmaMarket ? dmaApi : api);
            } catch (ApiException e) {
                updateStopLimitOrderAccept = handleError(e, requestDTO.getOrderId());
            }
            if (!isCancelled()) {
                orderManager.requestOrders();
                updateOrderResponse(updateStopLimitOrderAccept, listener);
            }
        }
    }


    private abstract class BaseTradeRequest extends BaseRESTRequest {
        private BaseTradeRequest() {
            super();
        }

        /**
         * Only network errors, meaning ApiException caused by IOException, become a generated
         * error response for the order id; others are rethrown so that run() reports them.
         */
        protected ApiTradeOrderResponseDTO handleError(ApiException e,
                                                       int orderId)
                throws ApiException {
            if (e.getCause() instanceof IOException) {
                //network error
                return Common.generateNetworkErrorResponse(orderId);
            } else {
                throw e;
            }
        }
    }

    private class GetBannersRequest extends BaseRESTRequest {
        @Override
        protected void requestBody() throws ApiException {
            // The list is replaced and the loading flag cleared before the cancel check, so the
            // next getBanners uses the list even when this callback is skipped.
            BannersResponseDTO bannersResponseDTO;
            // get Banners
            bannersResponseDTO =
                    methods.getClientBanners(userName, sessionId, "" + getClientAccountCultureId(),
                            api);
            // fill banners array
            banners = new ArrayList<ApiBannerDTO>(Arrays.asList(bannersResponseDTO.getBanners()));
            bannersListLoading = false;
            if (!isCancelled()) {
                updateClientBanners(banners);
            }
        }
    }

    private class GetClientMessagesRequest extends BaseRESTRequest {

        @Override
        protected void requestBody() throws ApiException {
            // Clears the list before fetching, so hasMandatoryMessages sees no messages while this
            // runs, and a failed fetch leaves the list empty.
            if (getClientAccountId() > 0) {
                clientMessages.clear();
                ClientMessagesResponseDTO clientCommunicationMessages =
                        methods.getClientCommunicationMessages(getClientAccountCultureId() + "", api);
                if (clientCommunicationMessages != null) {
                    if (clientCommunicationMessages.getClientMessages() != null) {
                        clientMessages.addAll(
                                Arrays.asList(clientCommunicationMessages.getClientMessages()));
                    }
                }
                switcher.updateClientMessages(clientCommunicationMessages);
            } else {
                clientMessages.clear();
                switcher.updateClientMessages(new ClientMessagesResponseDTO());
            }
        }
    }


    private class SendFeedbackRequest extends BaseRESTRequest {

        private final String type;
        private final String message;
        private final DirectPostResultListener listener;
        SendFeedbackRequest(String type, String message, DirectPostResultListener listener) {
            super();
            this.type = type;
            this.message = message;
            this.listener = listener;
        }

        /**
         * Outcomes go only to the listener, posted to its handler, and ApiException does not reach
         * handleException. A null listener gets nothing.
         */
        @Override
        protected void requestBody() throws ApiException {
            try {
                final String result = methods.sendFeedback(appKey, appVersion, CommonController.this.userName,
                        CommonController.this.personalLogOnName, CommonController.this.personalEmail, type, message , api);
                if (listener != null) listener.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.RequestCompleted(result);
                    }
                });
            } catch (final ApiException e) {
                if (listener != null) listener.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(e);
                    }
                });
            }
        }
    }


    public class UpdateInfo {

        /**
         * The -1 defaults remain when the constructor gets null, so isUpdated and canOperate
         * compare against -1 and return true for any positive version code.
         */
        String minRequiredVersion = String.valueOf(-1);
        String latestVersion = String.valueOf(-1);
        String updatePageLink = null;
        String updateAppLink = null;
        boolean isCheckUpdate = false;
        private String serverPageLink;
        private String serverMinimalVersion;
        private String serverLatestVersion;

        public UpdateInfo(GetVersionInformationResponseDTO versionInformation) {
            if (versionInformation == null) {
                return;
            }
            serverPageLink = versionInformation.getUpgradeUrl();
            serverMinimalVersion = versionInformation.getMinimumRequiredVersion();
            serverLatestVersion = versionInformation.getLatestVersion();
            // Debuggable builds take the minimal and latest versions from the local preferences
            // key_minimal_version and key_latest_version, each defaulting to 1.
            boolean isTest = (getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            TypedArray a =
                    getApplication().obtainStyledAttributes(getApplication().getThemeId(), R.styleable.updateInfo);
            isCheckUpdate = a.getBoolean(R.styleable.updateInfo_checkForUpdates, false);
            a.recycle();
            // Debuggable builds take the versions from the local preferences
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplication());
            String defaultMinimalVersion = sp.getString("key_minimal_version", "1");
            String defaultLatestVersion = sp.getString("key_latest_version", "1");
            minRequiredVersion = isTest ? defaultMinimalVersion : versionInformation.getMinimumRequiredVersion();
            latestVersion = isTest ? defaultLatestVersion : versionInformation.getLatestVersion();
            // Without a server upgrade URL, the page link is the page_link resource followed by
            // the package name.
            updatePageLink = (versionInformation.getUpgradeUrl() != null) ?
                    versionInformation.getUpgradeUrl()
                    : getApplication().getString(R.string.page_link) + getApplication().getPackageName();
            updateAppLink = getApplication().getString(R.string.app_link) + getApplication().getPackageName();
        }

        /**
         * Compares only the last dot part of versionName with latestVersion: 2.15.304 gives 304,
         * and a latest version of 305 makes the result false. Text that does not parse is logged
         * and counts as up to date.
         */
        public boolean isUpdated() {
            String currentVersion = getCurrentVersion();
            boolean isUptodate = true;
            try {
                int currentVersionCode = Integer.valueOf(getCurrentVersion());
                int latestVersionCode = Integer.valueOf(latestVersion);
                isUptodate = !(currentVersionCode < latestVersionCode);
            } catch (NumberFormatException e) {
                Log.controller(TAG, String.format("Can't parse version info: current ver = {%s}; latest ver = {%s}", currentVersion,
                        latestVersion));
            }
            return isUptodate;
        }

        /**
         * The same comparison against the minimum version; false only when the current version is
         * below it.
         */
        public boolean canOperate() {
            String currentVersion = getCurrentVersion();
            boolean isAllowed = true;
            try {
                int currentVersionCode = Integer.valueOf(getCurrentVersion());
                int minVersionCode = Integer.valueOf(minRequiredVersion);
                isAllowed = !(currentVersionCode < minVersionCode);
            } catch (NumberFormatException e) {
                Log.controller(TAG, String.format("Can't parse version info: current ver = {%s}; minRequired ver = {%s}", currentVersion,
                        minRequiredVersion));
            }
            return isAllowed;
        }

        public boolean isCheckUpdate() {
            return isCheckUpdate;
        }

        // The last dot-separated part of the version name
        public String getCurrentVersion() {
            // An empty versionName gives an empty part, which fails parsing, so both checks then
            // return true.
            String[] s = getCurrentVersionString().split("\\.");
            return s[s.length - 1];
        }

        public String getCurrentVersionString() {
            String packageName = getApplication().getPackageName();
            PackageInfo packageInfo = null;
            try {
                packageInfo = getApplication().getPackageManager().getPackageInfo(packageName, 0);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return packageInfo != null ? packageInfo.versionName : "";
        }

        public String getPageLink() {
            return updatePageLink;
        }

        /**
         * fake selects the values the checks use, which debuggable builds take from the
         * preferences; otherwise the server's own value is returned.
         */
        public String getServerPageLink(boolean fake) {
            return fake ? updatePageLink : serverPageLink;
        }

        public String getServerMinimalVersion(boolean fake) {
            return fake ? minRequiredVersion : serverMinimalVersion;
        }

        public String getServerLatestVersion(boolean fake) {
            return fake ? latestVersion : serverLatestVersion;
        }
    }


    private class DeleteWatchlistRequest extends BaseRESTRequest
    {
        private final String watchListId;

        DeleteWatchlistRequest(String watchListId)
        {
            this.watchListId = watchListId;
        }

        @Override
        protected void requestBody() throws ApiException
        {
            // Unlike a save, a delete does not queue a watchlist refresh afterwards.
            ApiDeleteWatchlistRequestDTO request = new ApiDeleteWatchlistRequestDTO();
            request.setWatchlistId(watchListId);
            synchronized(watchlistLock)
            {
                methods.DeleteWatchlist(request, api);
            }
        }
    }

    private class NewsListRequest extends BaseRESTRequest
    {
        private final ListNewsHeadlinesRequestDTO request;
        private NewsListListener listener;

        NewsListRequest(ListNewsHeadlinesRequestDTO request)
        {
            this.request = request;
        }

        NewsListRequest(ListNewsHeadlinesRequestDTO request, NewsListListener wrapper)
        {
            this.request = request;
            this.listener = wrapper;
        }

        /**
         * Category requests use a filter from the KVPs, other requests a market filter. Service
         * errors are logged and an empty list is delivered, so no error reaches handleException.
         * Results go to the listener if there is one, otherwise to updateNewsList.
         */
        @Override
        protected void requestBody() throws ApiException
        {
            ReutersNewsServiceImpl newsService = new ReutersNewsServiceImpl();
            NewsDTO[] newsDTO = new NewsDTO[]{};
            String[] filter = !TextUtils.isEmpty(request.getCategory()) ? createCategoryFilter(request.getCategory()) : createMarketFilter(request.getRicCode(),
                    request.getNewsUnderlayingOverrideType(), request.getNewsUnderlayingOverrideCode());
            try
            {
                newsDTO = newsService.GetNews(request.getMaxResults(), filter);
            }
            catch(Exception e)
            {
                //handle error when retrieving news
                Log.controller(TAG, String.format("Can't load news headlines: %s", e.toString()));
            }
            if(newsDTO == null)
            {
                newsDTO = new NewsDTO[]{};
            }

            if(isCancelled())
            {
                return;
            }

            if(listener == null)
            {
                updateNewsList(newsDTO);
            }
            else
            {
                listener.updateNewsList(newsDTO);
            }
        }

        /**
         * Builds three constraints: language, exclusion of TOP topics, and the market. The
         * language hu falls back to en. Without both override values the class is companies with
         * the ric; with both, the override class and code replace them.
         */
        private String[] createMarketFilter(String ric, String underlyingOverrideType, String underlyingOverride)
        {
            List<String> filter = new ArrayList<String>(3);
            String locale = getApplicationLocale().getLanguage();
            filter.add(String.format("<MetaDataConstraint class=\"Language\"><Value>%s</Value></MetaDataConstraint>",
                                     "hu".equalsIgnoreCase(locale) ? "en" : locale));
            filter.add("<MetaDataConstraint class='Topics'><Value modifier='not'>TOP</Value></MetaDataConstraint>");

            if(!TextUtils.isEmpty(underlyingOverrideType) && !TextUtils.isEmpty(underlyingOverride))
            {
                ric = underlyingOverride;
            }
            else
            {
                underlyingOverrideType = "companies";
            }
            filter.add(String.format("<MetaDataConstraint class='%s'><Value>%s</Value></MetaDataConstraint>", underlyingOverrideType, ric));

            String[] filters = new String[filter.size()];
            filter.toArray(filters);
            return filters;
        }

        /**
         * FX builds the key newsFilterQuery_FX and adds a language constraint. Other categories
         * append an underscore and a culture part: 69 for AUS and SING, 69 when the app culture id
         * is 13, and the app culture id otherwise. Only the first returned value is added; on a
         * failure the filter keeps only what was added before.
         */
        private String[] createCategoryFilter(String category)
        {
            boolean isFX = "FX".equalsIgnoreCase(category);
            List<String> filter = new ArrayList<String>(2);

            StringBuilder filterCodeBuilder = new StringBuilder();
            filterCodeBuilder.append("newsFilterQuery_").append(category);

            if(isFX)
            {
                String locale = getApplicationLocale().getLanguage();
                filter.add(String.format("<MetaDataConstraint class=\"Language\"><Value>%s</Value></MetaDataConstraint>",
                        "hu".equalsIgnoreCase(locale) ? "en" : locale));
            }
            else
            {
                String appLocale = getCultureIdForLanguage(getApplicationLocale()
                        .getLanguage());
                filterCodeBuilder.append('_');
                //Special case for non-language categories

                if("AUS".equalsIgnoreCase(category) || "SING".equalsIgnoreCase(category))
                {
                    filterCodeBuilder.append("69");
                }
                else
                {
                    filterCodeBuilder.append("13".equals(appLocale)?"69":appLocale);
                }
            }

            try
            {
                String filterCode = filterCodeBuilder.toString();
                MessageTranslationsResponseDTO response = requestInterestingTranslations(filterCode);
                if(response.getTranslationKeyValuePairs().length>0)
                {
                    filter.add(response.getTranslationKeyValuePairs()[0].getValue());
                }
            }
            catch(ApiException e)
            {
                Log.controller(TAG, String.format("Can't request filter for category %s: %s", category, e.toString()));
            }

            String[] filters = new String[filter.size()];
            filter.toArray(filters);
            return filters;
        }
    }

    private class NewsDetailRequest extends BaseRESTRequest
    {
        private final String newsId;
        /**
         * 10 × 60 × 1000 = 600000 ms, so fetched stories stay cached for ten minutes.
         */
        public static final long RENEW_NEWS_DETAILS_INTERVAL = 10 * 60 * 1000L;

        NewsDetailRequest(String newsId)
        {
            this.newsId = newsId;
        }

        /**
         * Errors are logged and produce no callback; a result is cached for ten minutes before
         * updateNewsDetail is called.
         */
        @Override
        protected void requestBody() throws ApiException
        {
            ReutersNewsServiceImpl newsService = new ReutersNewsServiceImpl();
            NewsDetailDTO newsDetailDTO = null;
            try
            {
                newsDetailDTO = newsService.GetNewsDetails(newsId);
            }
            catch(Exception e)
            {
                //handle error when retrieving news
                Log.controller(TAG, String.format("Can't load news headlines: %s", e.toString()));
            }

            if(isCancelled())
            {
                return;
            }

            if(newsDetailDTO != null)
            {
                newsDetailsCache.put(newsId, newsDetailDTO, RENEW_NEWS_DETAILS_INTERVAL);
                updateNewsDetail(newsDetailDTO, newsId);
            }

        }
    }
    private class StoreNewsDetailRequest extends BaseRESTRequest
    {
        private final NewsDTO item;

        StoreNewsDetailRequest(NewsDTO item)
        {
            this.item = item;
        }

        /**
         * Uses the cache when it can, otherwise the server, and updates the stored story only for
         * items that are already pinned.
         */
        @Override
        protected void requestBody() throws ApiException
        {
            ReutersNewsServiceImpl newsService = new ReutersNewsServiceImpl();
            NewsDetailDTO newsDetailDTO = newsDetailsCache.get(item.getStoryId());
            if(newsDetailDTO==null)
            {
                try
                {
                    newsDetailDTO = newsService.GetNewsDetails(item.getStoryId());
                    newsDetailsCache.put(item.getStoryId(), newsDetailDTO, NewsDetailRequest.RENEW_NEWS_DETAILS_INTERVAL);
                }
                catch(Exception e)
                {
                    //handle error when retrieving news
                    Log.controller(TAG, String.format("Can't load news headlines: %s", e.toString()));
                }
            }

            if(isCancelled())
            {
                return;
            }

            if(newsDetailDTO != null)
            {
                if (NewsDatabase.getInstance().containsInPinned(item))
                {
                    NewsDatabase.getInstance().insertOrUpdateInPinned(item, newsDetailDTO.getStory());
                }
            }

        }
    }

    public class TagRequest extends BaseRESTRequest
    {
        public TagRequest()
        {
        }

        /**
         * Errors are handled here and sent to handleException unless the request was cancelled; a
         * success is not checked for cancellation.
         */
        @Override
        protected void requestBody() throws ApiException
        {
            try
            {
                tags = methods.TagLookup(api).getTags();
                updateSearchTagsScreen(this, tags);
            }
            catch(ApiException e)
            {
                if(isCancelled())
                {
                    return;
                }
                CommonController.this.handleException(e, this);
            }
        }
    }

    private class ListTradeHistoryRequest extends BaseRESTRequest
    {
        private final int maxResults;
        private final String accountId;

        ListTradeHistoryRequest(int maxResults, String accountId)
        {
            this.maxResults = maxResults;
            this.accountId = accountId;
        }

        @Override
        protected void requestBody() throws ApiException
        {
            List<ApiTradeHistoryDTO> trades = new ArrayList<ApiTradeHistoryDTO>();
            Collections.addAll(trades, methods.ListTradeHistory(accountId, maxResults, api).getTradeHistory());

            if(isCancelled())
            {
                return;
            }

            ApiTradeHistoryDTO[] tradesArray = getSortedArray(trades);
            updateTradeHistoryList(tradesArray);
        }

        /**
         * Parses the JSON date strings on each comparison and sorts newest first.
         */
        private ApiTradeHistoryDTO[] getSortedArray(List<ApiTradeHistoryDTO> trades)
        {
            //sort trades by ExecutedDateTimeUtc, newest first
            Collections.sort(trades, new Comparator<ApiTradeHistoryDTO>()
            {
                @Override
                public int compare(ApiTradeHistoryDTO lhs, ApiTradeHistoryDTO rhs)
                {
                    Date o1 = Common.dateFromJSONString(lhs.getExecutedDateTimeUtc());
                    Date o2 = Common.dateFromJSONString(rhs.getExecutedDateTimeUtc());
                    return o2.compareTo(o1);
                }
            });
            //prepare array of trades
            ApiTradeHistoryDTO[] tradesArray = new ApiTradeHistoryDTO[trades.size()];
            trades.toArray(tradesArray);
            return tradesArray;
        }
    }


    private class OrderHistoryRequest extends BaseRESTRequest
    {
        private final int maxResults;
        private final String accountId;

        OrderHistoryRequest(int maxResults, String accountId)
        {
            this.maxResults = maxResults;
            this.accountId = accountId;
        }

        @Override
        protected void requestBody() throws ApiException
        {
            List<ApiStopLimitOrderHistoryDTO> orders = new ArrayList<ApiStopLimitOrderHistoryDTO>();
            Collections.addAll(orders, methods.ListStopLimitOrderHistory(accountId, maxResults, api).getStopLimitOrderHistory());

            if(isCancelled())
            {
                return;
            }
            //sort orders by CreatedDateTimeUtc
            Collections.sort(orders, new Comparator<ApiStopLimitOrderHistoryDTO>()
            {
                @Override
                public int compare(ApiStopLimitOrderHistoryDTO lhs, ApiStopLimitOrderHistoryDTO rhs)
                {
                    // The creation dates must not be null, since compareTo is called on them.
                    Date o1 = lhs.getCreatedDateTimeUtc();
                    Date o2 = rhs.getCreatedDateTimeUtc();
                    return o2.compareTo(o1);
                }
            });
            //prepare array of orders
            ApiStopLimitOrderHistoryDTO[] ordersArray = new ApiStopLimitOrderHistoryDTO[orders.size()];
            orders.toArray(ordersArray);
            updateOrderHistListScreen(ordersArray);
        }
    }

    private class GetPriceBarsRequest extends BaseRESTRequest
    {
        private final int marketId;
        private final String priceBars;
        private final String priceType;
        private final PriceBarsInterval interval;
        private final HistoricalPricesListener listener;

        GetPriceBarsRequest(int marketId, PriceBarsInterval interval, String barsCount, String priceType,
                            HistoricalPricesListener chartFragment)
        {
            this.marketId = marketId;
            this.interval = interval;
            priceBars = barsCount;
            this.listener = chartFragment;
            this.priceType = priceType;
            // Price bar requests are the only requests in this class that set a priority.
            setPriority(1);
        }

        @Override
        protected void requestBody() throws ApiException
        {
            GetPriceBarResponseDTO response = methods.GetPriceBars("" + marketId,
                                                                   interval.getPriceIntervalString(),
                                                                   interval.getPriceSpan(),
                                                                   priceBars,
                                                                   priceType,
                                                                   api);
            if(isCancelled())
            {
                return;
            }

            // Cached under the raw bars string and the price type before the callback runs.
            historicalPriceCache.put(marketId, interval, response.getPriceBars(), response.getPartialPriceBar(), priceType, priceBars);
            updateHistoricalPrices(response.getPriceBars(), response.getPartialPriceBar(), marketId, interval, priceType, listener);
        }
    }

    private class ListMarketInformationRequest extends BaseRESTRequest
    {
        final int[] marketIds;
        final String tradingAccountId;

        ListMarketInformationRequest(int[] marketIds, String tradingAccountId)
        {
            this.marketIds = marketIds;
            this.tradingAccountId = tradingAccountId;
        }

        /**
         * Ids are marked as requested before the call and struck off on a failure or a cancel.
         * Markets the server did not return are cached as disabled placeholders, so they are not
         * asked for again.
         */
        @Override
        protected void requestBody() throws ApiException
        {
            marketInformationCache.markAsRequested(marketIds, tradingAccountId);
            ListMarketInformationResponseDTO response;
            try
            {
                response = methods.ListMarketInformation(marketIds, tradingAccountId, api);
            }
            catch(ApiException e)
            { //clear requested markets
                marketInformationCache.strikeOffRequestedIds();
                throw e;
            }
            ApiMarketInformationDTO[] marketInformation = getMarketInfo(marketIds, response.getMarketInformation());
            marketInformationCache.putMarketInformation(marketInformation, tradingAccountId);

            if(isCancelled())
            {
                return;
            }
            updateMarketInformation(marketInformation);
        }

        /**
         * Keeps the response order and then appends missing ids as disabled entries: asking for
         * [1,2,3] and getting 3 and 1 gives 3, 1, then a disabled 2. With no requested ids, the
         * response is returned as it is.
         */
        protected ApiMarketInformationDTO[] getMarketInfo(int[] requestedIds, ApiMarketInformationDTO[] responseIds)
        {
            if(requestedIds == null || requestedIds.length == 0)
            {
                return responseIds;
            }
            LinkedHashMap<Integer, ApiMarketInformationDTO> result = new LinkedHashMap<Integer, ApiMarketInformationDTO>();
            if(responseIds != null)
            {
                for(ApiMarketInformationDTO dto : responseIds)
                {
                    result.put(dto.getMarketId(), dto);
                }
            }
            for(int marketId : requestedIds)
            {
                if(!result.containsKey(marketId))
                {
                    ApiMarketInformationDTO marketDTO = new ApiMarketInformationDTO();
                    marketDTO.setMarketId(marketId);
                    marketDTO.setDisabled(true);
                    result.put(marketId, marketDTO);
                }
            }
            ApiMarketInformationDTO[] resultAsArray = new ApiMarketInformationDTO[result.size()];
            return result.values().toArray(resultAsArray);
        }

        /**
         * Cancelling also strikes off the requested ids, so other requests can ask for those
         * markets.
         */
        @Override
        public void setCancelled(boolean cancelled)
        {
            super.setCancelled(cancelled);
            marketInformationCache.strikeOffRequestedIds();
        }
    }

    private class SearchTagRequest extends BaseRESTRequest
    {
        private final String query;
        private final int tagId;
        private final int maxResults;

        /**
         * The product and option flags default to true; the eight-argument constructor overrides
         * them.
         */
        boolean cfdProductType = true;

        boolean spreadProductType = true;

        boolean includeOptions = true;

        String tradingAccountId = "";

        MarketsListListener listener;

        SearchTagRequest(String query, String tradingAccountId, int tagId, int maxResults, MarketsListListener listener)
        {
            this.query = query;
            this.tagId = tagId;
            this.maxResults = maxResults;
            this.tradingAccountId = tradingAccountId;
            this.listener = listener;
        }

        SearchTagRequest(String query, String tradingAccountId, int tagId, int maxResults,
                         boolean isCFD, boolean isSpread, boolean options, MarketsListListener listener)
        {
            this(query, tradingAccountId, tagId, maxResults, listener);
            cfdProductType = isCFD;
            spreadProductType = isSpread;
            includeOptions = options;
        }

        /**
         * A tag id other than Integer.MIN_VALUE turns tag filtering on. Results are cached under
         * the account id and then sent both to the list screen and to the market information
         * update; a null list gives no callback.
         */
        @Override
        protected void requestBody() throws ApiException
        {

            FullMarketInformationSearchWithoutTagsResponseDTO response =
                    methods.SearchWithTags(query, tradingAccountId, tagId, maxResults, tagId != Integer.MIN_VALUE, false,
                                           cfdProductType, spreadProductType, includeOptions, api);

            if(isCancelled())
            {
                return;
            }

            if(response.getMarketInformation() != null)
            {
                marketInformationCache.putMarketInformation(response.getMarketInformation(), tradingAccountId);
                updateMarketListScreen(convertToMarketDTOs(response.getMarketInformation()), listener);
                updateMarketInformation(response.getMarketInformation());
            }
        }
    }

    private class ListConversionRateFXMarkets extends BaseRESTRequest
    {

        /**
         * Throttled by conversionListThreshold: with a refresh time of 30 minutes, the next fetch
         * waits 30 × 1000 × 60 = 1800000 ms. Empty or null answers keep the old list and
         * threshold, so the next call asks again.
         */
        @Override
        protected void requestBody() throws ApiException
        {
            long now = SystemClock.elapsedRealtime();
            if(now > conversionListThreshold)
            {
                ConversionRateFXMarketsResponseDTO response = methods.ListConversionRateFXMarkets(api);
                if(response!=null)
                {
                    ApiConversionRateDTO[] conversionRateDTOs = response.getConversionRateFxMarkets();
                    if(conversionRateDTOs!=null && conversionRateDTOs.length>0)
                    {
                        conversionRates.clear();
                        conversionRatesCache.clear();
                        conversionRates.addAll(Arrays.asList(conversionRateDTOs));
                        conversionListThreshold = now+fxConversionRateRefreshTime*1000*60;
                    }
                }
            }
            else
            {
                Log.controller(TAG, String.format("Threshold working for conversion rates request, still need waiting for %s ms", conversionListThreshold-now));
            }
        }
    }

    private class NewStopLimitOrderRequest extends BaseTradeRequest
    {
        private final NewStopLimitOrderRequestDTO requestDTO;
        private final boolean isDmaMarket;
        private final OrderResultListener listener;

        NewStopLimitOrderRequest(NewStopLimitOrderRequestDTO requestDTO, boolean isDmaMarket, OrderResultListener listener)
        {
            this.requestDTO = requestDTO;
            this.isDmaMarket = isDmaMarket;
            this.listener = listener;
        }

        @Override
        protected void requestBody() throws ApiException
        {
            ApiTradeOrderResponseDTO responseDTO = null;
            try
            {
                responseDTO = methods.newStopLimitOrderRequest(requestDTO, isDmaMarket ? dmaApi : api);
            }
            catch(ApiException e)
            {
                responseDTO = handleError(e, requestDTO.getOrderId());
            }

            if(isCancelled())
            {
                return;
            }

            orderManager.requestOrders();
            updateOrderResponse(responseDTO, listener);
        }
    }


    /**
     * Requests the watchlists of the account, drops the ignored ones,
     * sorts the rest and caches their market information.
     */
    public class WatchlistsRequest extends BaseRESTRequest {
        final boolean IncludeMarketInformation;

        WatchlistsRequest(boolean includeMarketInformation) {
            IncludeMarketInformation = includeMarketInformation;
        }

        /**
         * Fetches under watchlistLock, drops ignored lists, sorts the rest, caches the items'
         * market information under the current account, and reports even a null result.
         */
        @Override
        protected void requestBody() throws ApiException {
            ListWatchlistResponseDTO response;
            synchronized (watchlistLock) {
                response = methods.GetWatchlists(IncludeMarketInformation, api);
            }
            if (isCancelled()) {
                return;
            }
            final ApiClientAccountWatchlistDTO[] watchlists =
                    filterWatchlists(response.getClientAccountWatchlists());
            sortWatchlists(watchlists);
            if (watchlists != null) {
                for (ApiClientAccountWatchlistDTO watchlist : watchlists) {
                    saveMarketInformationCache(watchlist.getItems());
                }
                LocalyticsUtils.setWatchlistMarkets(watchlists);
            }
            updateWatchlists(this, watchlists);
        }

        private void saveMarketInformationCache(ApiClientAccountWatchlistItemDTO[] items) {
            if (items != null) {
                final String currentAccountId = getApplication().getSessionSettings()
                        .getCurrentAccountId();
                for (ApiClientAccountWatchlistItemDTO item : items) {
                    if (item.getMarketInformation() != null) {
                        marketInformationCache.putMarketInformation(item.getMarketInformation(),
                                currentAccountId);
                    }
                }
            }
        }

        /**
         * Drops lists whose description matches the app's ignored list; without an ignored list,
         * or without lists, the input is returned unchanged.
         */
        private ApiClientAccountWatchlistDTO[] filterWatchlists(ApiClientAccountWatchlistDTO[] watchlists) {
            final CharSequence[] ignoredWatchlists = Common.getIgnoredWatchlists(getApplication());
            if (ignoredWatchlists != null && watchlists != null && watchlists.length > 0) {
                final List<ApiClientAccountWatchlistDTO> filtered = new ArrayList<>(watchlists.length);
                for (ApiClientAccountWatchlistDTO watchlist : watchlists) {
                    if (!Common.containsInStrings(ignoredWatchlists, watchlist.getWatchlistDescription(), true)) {
                        filtered.add(watchlist);
                    }
                }
                final ApiClientAccountWatchlistDTO[] result = new ApiClientAccountWatchlistDTO[filtered.size()];
                filtered.toArray(result);
                return result;
            }
            return watchlists;
        }

        /**
         * Sorts by display order, then by description (ignoring case),
         * then by watchlist id in descending order.
         */
        private void sortWatchlists(ApiClientAccountWatchlistDTO[] watchlists) {
            if (watchlists == null) {
                return;
            }
            Arrays.sort(watchlists, new Comparator<ApiClientAccountWatchlistDTO>() {
                @Override
                public int compare(ApiClientAccountWatchlistDTO first, ApiClientAccountWatchlistDTO second) {
                    final int compare = Common.compare(first.getDisplayOrder(), second.getDisplayOrder());
                    if (compare != 0) {
                        return compare;
                    }
                    return compareByName(first, second);
                }

                private int compareByName(ApiClientAccountWatchlistDTO first, ApiClientAccountWatchlistDTO second) {
                    if (first.getWatchlistDescription() != null && second.getWatchlistDescription() != null) {
                        final int compareToIgnoreCase = first.getWatchlistDescription()
                                .compareToIgnoreCase(second.getWatchlistDescription());
                        if (compareToIgnoreCase != 0) {
                            return compareToIgnoreCase;
                        }
                        return compareById(first, second);
                    }
                    return compareById(first, second);
                }

                private int compareById(ApiClientAccountWatchlistDTO first, ApiClientAccountWatchlistDTO second) {
                    // Ids compare as strings in descending order, so 9 sorts before 10, because
                    // the character 9 is greater than 1.
                    if (first.getWatchlistId() != null && second.getWatchlistId() != null) {
                        return second.getWatchlistId().compareTo(first.getWatchlistId());
                    }
                    return 0;
                }
            });
        }
    }

    /**
     * Delete an Price Alert
     */
    private class DeleteAlertRequest extends BaseRESTRequest {
        private final int alertId;
        private final AlertsListListener listener;

        DeleteAlertRequest(int alertId, AlertsListListener listener) {
            this.alertId = alertId;
            this.listener = listener;
        }

        @Override
        protected void requestBody() throws ApiException {
            // The server's Boolean goes straight to onDeleteAlert.
            Boolean deleted = methods.deleteAlertRequest(alertId, api);
            if (isCancelled()) {
                return;
            }
            onDeleteAlert(deleted, listener);

        }
    }

    /**
     * Update an existing Price Alert
     */
    private class UpdateAlertRequest extends BaseRESTRequest {
        private final AlertsListListener listener;
        private final SaveAlertRequestDTO requestDTO;

        UpdateAlertRequest(SaveAlertRequestDTO requestDTO,
                           AlertsListListener listener) {
            this.listener = listener;
            this.requestDTO = requestDTO;
        }

        /**
         * Reports the id that the server returns for the updated alert.
         */
        @Override
        protected void requestBody() throws ApiException {
            final Integer alertId =
                    methods.updateAlertRequest(requestDTO, api);

            if (isCancelled()) {
                return;
            }
            updatePriceAlert(alertId, listener);
        }
    }

    /**
     * Delete order object
     */
    private class DeleteDmaOrderRequest extends BaseTradeRequest {
        private final DmaOrderResultListener listener;
        private final String dmaOrderId;
        private final int marketId;
        private final int tradingAccountId;

        DeleteDmaOrderRequest(String dmaOrderId, int marketId,
                              int tradingAccountId, DmaOrderResultListener listener) {
            this.dmaOrderId = dmaOrderId;
            this.marketId = marketId;
            this.tradingAccountId = tradingAccountId;
            this.listener = listener;
        }

        @Override
        protected void requestBody() throws ApiException {
            // Any ApiException becomes a failed-cancel response that carries the server's message,
            // so this request does not reach onError through the call.
            ApiTradeDmaOrderResponseDTO result = null;
            try {

                result = methods.cancelDmaOrder(dmaOrderId, marketId,
                        tradingAccountId, dmaApi);
            } catch (ApiException e) {
                result = new ApiTradeDmaOrderResponseDTO();
                result.setCancelSuccess(false);
                result.setCancelRejectReasonText(
                        e.getErrorMessage());
            }

            if (isCancelled()) {
                return;
            }

            orderManager.requestOrders();

            updateDmaOrderResponse(result, listener);
        }
    }

    /**
     * Delete a trade order request object
     */
    private class DeleteOrderRequest extends BaseTradeRequest {
        private final OrderResultListener listener;
        private final int orderId;
        private final String tradingAccountId;
        private final boolean isDmaMarket;

        DeleteOrderRequest(int orderId, String tradingAccountId,
                           boolean isDmaMarket, OrderResultListener listener) {
            this.orderId = orderId;
            this.tradingAccountId = tradingAccountId;
            this.isDmaMarket = isDmaMarket;
            this.listener = listener;
        }

        /**
         * Like the other trade requests: DMA markets use dmaApi, network failures become a
         * generated response, and orders are refreshed before the listener is told.
         */
        @Override
        protected void requestBody() throws ApiException {
                ApiTradeOrderResponseDTO result = null;
                try {

                    final JsonApi theApi = isDmaMarket ? dmaApi : api;

                    result = methods.CancelOrder(orderId,
                            tradingAccountId, theApi);
                } catch (ApiException e) {
                    result = handleError(e, orderId);
                }

                if (isCancelled()) {
                    return;
                }

                orderManager.requestOrders();

                updateOrderResponse(result, listener);

        }
    }

    /**
     * Request to Send the 2FA authentication code to the user's preferred contact method.
     */
    private class Send2FAVerificationCodeRequest extends BaseRESTRequest {
        private final String Token;
        private final int ContactId;

        /**
         * @param Token The 2FA token
         * @param ContactId Id of the contact method that is to be used to send the code to
         */
        Send2FAVerificationCodeRequest(String Token, int ContactId) {
            this.Token = Token;
            this.ContactId = ContactId;
        }

        /**
         * HTTP 400 and 404 go to switcher as a failed send; other errors take the general path.
         */
        @Override
        protected void requestBody() throws ApiException {
            try {
                Api2FACodeRequestDTO request = new Api2FACodeRequestDTO();
                request.setToken(Token);
                request.setContactId(ContactId);
                final Api2FACodeResponseDTO response =
                        methods.Send2FAVerificationCode(request, api);

                switcher.on2FAVerificationCodeSendSuccessful(response);
            } catch (ApiException e) {
                final int status = e.getHttpStatus();

                if (status == 400 || status == 404) {
                    switcher.on2FAVerificationCodeSendFailed(status);
                    Log.controller(TAG, "Sent auth code failure with status: " + status);
                } else {
                    handleException(e, this);
                }
            }
        }
    }

    /**
     * Completes a log on by verifying the 2FA code entered by the user.
     */
    private class TwoFALoginRequest extends LoginRequest {
        final String _2FAVerificationCode;

        TwoFALoginRequest(String _2FAVerificationCode) {
            super(false);
            this._2FAVerificationCode = _2FAVerificationCode;
        }

        /**
         * Verifies the code with the token kept in the session settings instead of sending the
         * password.
         */
        @Override
        protected ApiLogOnResponseDTO makeLogOn()
                throws ApiException {
            final ApiVerify2FaRequestDTO twoFaRequest = new ApiVerify2FaRequestDTO();
            twoFaRequest.setCode(_2FAVerificationCode);
            twoFaRequest.setToken(getApplication()
                    .getSessionSettings().get2FAToken());

            final ApiLogOnResponseDTO result =
                    methods.VerifyAuthCode(twoFaRequest, api);
            return result;
        }

        /**
         * Error 4002 reports status 10 and 4020 status 11; both reset authState, stop the auth
         * thread and log a failed login. Other errors use the base handling.
         */
        @Override
        protected void onError(ApiException e) {

            final int errorCode = e.getErrorCode();
            final byte type;

            if (errorCode == 4002 || errorCode == 4020) {
                CommonController.this.authState = 0;
                CommonController.this.stopAuthenticating();
                TrackingUtils.sendOnLoginEvent(Controller.getInstance().getLegalPartyUniqueReference(), false, null, null);
                if (!isCancelled()) {
                    type = (errorCode == 4002 ? (byte) 10 : (byte) 11);
                    CommonController.this.handleException(e, type);
                }
                setCancelled(true);
            } else {
                super.onError(e);
            }
        }

        /**
         * Clears the token and the additional methods once the verified login has finished.
         */
        @Override
        protected void onLoggedIn()
                throws ApiException {
            super.onLoggedIn();
            getApplication().getSessionSettings().set2FAToken("");
            getApplication().getSessionSettings().setAdditional2FAMethods(null);
        }
    }

	
	private abstract class BaseLoginRequest extends BaseRESTRequest {

		protected float progress = 0;

		BaseLoginRequest() {
			category = "CATEGORY_APPLICATION";
			timer_name = "login_process_timer";
		}

		/**
		 * Adds to the progress, caps it at 1 and reports the total each time; 0.9 plus 0.2 is
		 * reported as 1.
		 */
		void increaseLoginProgress(final float progress_increase) {
			this.progress += progress_increase;
			if (this.progress > 1) {
				this.progress = 1;
			}
			updateLoginProgress(progress);
		}

		/**
		 * Sends the stored credentials together with the app metadata.
		 */
		protected ApiLogOnResponseDTO makeLogOn() throws ApiException {
			final ApiLogOnRequest request = new ApiLogOnRequest();
			request.setUserName(userName);
			request.setPassword(password);
			request.setAppComments(deviceInfo);
			request.setAppKey(appKey);
			request.setAppVersion(appVersion);
			return methods.LogOn(request, api);
		}

		/**
		 * The order matters: session settings are reset, the version is checked, the log-on runs,
		 * and then either the two-factor branch or the session setup with onLoggedIn follows.
		 */
		@Override
		protected void requestBody() throws ApiException {
			getApplication().getSessionSettings().reset();
			// Auto-resume always checks the version; otherwise the check runs only when
			// shouldUpdateVersionInformation allows it, at most once a day.
			if (Common.isAutoResumeMode(getApplication().getBaseContext())) {
				loadVersionInformation();
				increaseLoginProgress(0.2F);
			} else {
				if (shouldUpdateVersionInformation()) {
					loadVersionInformation();
					increaseLoginProgress(0.2F);
				}
			}
			final ApiLogOnResponseDTO response = makeLogOn();

			// A two-factor logon stops here. authState stays 1 so AuthThread waits, and state -7
			// keeps orders from being invalidated when the state later moves to -2.
			if(response.getIs2FAEnabled() && !TextUtils.isEmpty(response.getTwoFAToken()))
			{
				authState = 1;
				setCurrConnectionState((byte) -7);
				notify2FARequired(response.getTwoFAToken(), response.getAdditional2FAMethods());
				
			}
			else
			{
				increaseLoginProgress(0.2F);
				if (isCancelled()) {
					return;
				}
				// setSessionId also hands the id to streaming.
				setSessionId(response.getSession());
				userType = response.getUserType();
				setPasswordChangeRequired(response.getPasswordChangeRequired());
				userName = userName;
				password = password;
				// Adding UserName and session to both apis attaches them to every later call.
				api.addConstantParameter("UserName", userName);
				api.addConstantParameter("session", sessionId);
				dmaApi.addConstantParameter("UserName", userName);
				dmaApi.addConstantParameter("session", sessionId);

				// Caches from a previous session are dropped, and newsDetailsCache is created
				// here.
				marketInformationCache.clear();
				historicalPriceCache.clear();
				newsDetailsCache = new Cache<String, NewsDetailDTO>();
				authState = 2;

				// When a password change is required, onLoggedIn is deferred and the screen
				// updated instead.
				if (getPasswordChangeRequired()) {
					updateScreenAfterBreakLoginProcess();
				} else {
					onLoggedIn();
					// The same condition as in ContinueLoginRequest: the preference, which
					// defaults to on in debug builds, or GA state -1.
					AppAnalyzer.setEnable(
							!(!PreferenceManager.getDefaultSharedPreferences(getApplication()).getBoolean(
									"preference_analyze_performance", Common.isDebug(getApplication()))
									&& getGAState() != -1));
				}
			}
		}

		protected void notify2FARequired(String twoFAToken,
				Additional2FAMethodsDTO[] additionalMethods) {
			switcher.notify2FARequired(twoFAToken, additionalMethods);
		}

		/**
		 * Resets authState and stops the auth thread, so a failed login is not retried. Error
		 * codes 4010 and 4011 report status 2, others 1. The request is marked cancelled either
		 * way.
		 */
		@Override
		protected void onError(final ApiException e) {
			authState = 0;
			stopAuthenticating();
			TrackingUtils.sendOnLoginEvent(Controller.getInstance().getLegalPartyUniqueReference(),
					false, null, null);
			if (isCancelled()) {
				setCancelled(true);
				return;
			}
			handleException(e, e.getErrorCode() == 4010
					|| e.getErrorCode() == 4011 ? (byte) 2
					: (byte) 1);
			setCancelled(true);
		}

		/**
		 * Adds a loader thread, which proceedLogin starts and joins. Any error, bad JSON included,
		 * goes to onError and so fails the login.
		 */
		protected void getClientPrefences(final Vector<Thread> threads) {
			threads.add(new Thread(new Runnable() {
				public void run() {
					try {
						final ClientPreferencesRequestDTO clientPreferencesRequest = new ClientPreferencesRequestDTO();
						clientPreferencesRequest.setKey(new String[] { "Alerts_Push",
								"HEDGE_PREFERENCE", "Alerts_Email",
											"MARKET_QUANTITIES", "Alerts_Order_Push", "MOBILE_CHART_LAYOUT" });
						final GetClientPreferencesResponseDTO response = methods.GetClientPreferencesList(clientPreferencesRequest,
								api);
						final String defaultHedgeSettings = findPreferenceValue(
								"HEDGE_PREFERENCE", response);
						saveDefaultHedgeSettings(defaultHedgeSettings);
						final String alertsEmail = findPreferenceValue("Alerts_Email",
								response);
						saveAlertsEmailSettings(alertsEmail);
						final String alertsPush = findPreferenceValue("Alerts_Push",
								response);
						savePriceAlertsPushSettings(alertsPush);

						String orderAlertsPush = findPreferenceValue("Alerts_Order_Push", response);
						// A missing or unexpected value defaults to On and is saved back; for
						// example null becomes On.
						if (!"on".equalsIgnoreCase(orderAlertsPush) && !"off".equalsIgnoreCase(orderAlertsPush))
						{
							orderAlertsPush = "On";
							ClientPreferenceKeyDTO preferenceKey = new ClientPreferenceKeyDTO();
							preferenceKey.setKey("Alerts_Order_Push");
							preferenceKey.setValue(orderAlertsPush);
									
									SaveClientPreferenceRequestDTO saveClientPreferenceRequest = new SaveClientPreferenceRequestDTO();
									saveClientPreferenceRequest.setClientPreference(preferenceKey);
									
									Controller.getInstance().requestSaveClientPreference(saveClientPreferenceRequest);
						}
						saveOrderAlertsPushSettings(orderAlertsPush);
						
						final String marketQuantities = findPreferenceValue("MARKET_QUANTITIES", response);						
						saveMarketQuantities(marketQuantities);

						final String mobileChartLayout = findPreferenceValue("MOBILE_CHART_LAYOUT", response);
						// Skips null, the empty string and the text null.
						if (mobileChartLayout != null && !mobileChartLayout.isEmpty() && !mobileChartLayout.equals("null")) {
							parseMobileChartLayoutPreferences(mobileChartLayout);
						}
					} catch (final ApiException e) {
						Log.e(TAG, "Error loading client preferences", e);
						onError(e);
						return;
					} catch (final Exception e) {
						Log.e(TAG, "Error loading client preferences", e);
						onError(new ApiException(e));
						return;
					}
				}
			}, "ClientPreferencesLoader"));
		}
		/**
		 * Parses a JSON object of string pairs; malformed text throws and fails the login through
		 * the catch in the loader.
		 */
		private void parseMobileChartLayoutPreferences(
				final String mobileChartLayout) {
			Type type = new TypeToken<Map<String, String>>(){}.getType();
			mobileChartLayoutPrefs = createGson().fromJson(mobileChartLayout, type);
		}
		/**
		 * Clears the map, then loads a JSON array of two-element arrays: [["42",10]] gives
		 * 42→"10". Entries of another length are skipped, empty or null input leaves the map
		 * empty, and parse errors are logged with the map cleared.
		 */
		protected void saveMarketQuantities(final String marketQuantities) {
			try {
				synchronized (marketQuantitiesMap) {
					marketQuantitiesMap.clear();
				}
				String[][] arr = createGson().fromJson(marketQuantities, String[][].class);
				if (arr == null || arr.length <= 0)
					return;
				synchronized (marketQuantitiesMap) {
					for (String[] item : arr) {
						if (item.length != 2)
							continue;
						marketQuantitiesMap.put(item[0], item[1]);
					}
				}
			} catch (final JsonSyntaxException e) {
				Log.controller(
						TAG,
						String.format("Can't parse MARKET_QUANTITIES array: %s",
								e.getMessage()));
			}
		}


        // JSON shape of the link button KVPs
        private class LinkHandler {
            /**
             * Matches {"available":true,"link":"..."}; when available is false the URL stays
             * empty.
             */
            public boolean available;
            public String link;
        }

        /**
         * Adds a thread that loads all KVP_KEYS. For most keys an entry in preference_manual_kvps
         * wins over the server value, even when empty. An ApiException fails the login through
         * onError.
         */
        protected void getInterestingTranslations(Vector<Thread> secondaryThreadVector) {
            Thread interestingTranslationsRequest = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // getting interesting kvps
                        MessageTranslationsResponseDTO kvpsDTO = requestInterestingTranslations();
                        final SharedPreferences p_mkvp = getApplication().getApplicationContext()
                                .getSharedPreferences("preference_manual_kvps", 0);
                        kvps = kvpsDTO;
                        String value;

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
                        defaultAlternativeMarketsView = "1".equals(value);

                        value = p_mkvp.contains("CalcPnL_NonIFX") ? p_mkvp.getString("CalcPnL_NonIFX", "")
                                : findTranslationValue("CalcPnL_NonIFX", kvpsDTO);
                        calculateStreamingData = (!TextUtils.isEmpty(value) && "true".equalsIgnoreCase(value));


                        value = p_mkvp.contains("multipleAccounts") ? p_mkvp.getString(
                                "multipleAccounts", "") : findTranslationValue("multipleAccounts",
                                kvpsDTO);
                        hasMultipleAccounts = "true".equalsIgnoreCase(value);
                        // Runs once hasMultipleAccounts is known.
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
                        // Boolean.valueOf gives true only for true, ignoring case; null gives
                        // false.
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
                        try {
                            // Integer.valueOf(null) throws NumberFormatException, so a missing key
                            // also gives -1.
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
                        // Invalid URLs become null.
                        if (!URLUtil.isValidUrl(htmlAccountPageLink)) {
                            htmlAccountPageLink = null;
                        }

                        value = p_mkvp.contains("Mini_Chart_Type") ? p_mkvp.getString(
                                "Mini_Chart_Type", "") : findTranslationValue("Mini_Chart_Type",
                                kvpsDTO);
                        try {
                            defMinChartType = Integer.valueOf(value);
                        } catch (NumberFormatException ex) {
                            defMinChartType = 1;
                            Log.controller(TAG, "Can't parse default mini chart type id");
                        }

                        value = p_mkvp.contains("NewsRefreshPeriod") ? p_mkvp.getString(
                                "NewsRefreshPeriod", "") : findTranslationValue(
                                "NewsRefreshPeriod", kvpsDTO);
                        try {
                            newsRefreshPeriod = Integer.valueOf(value);
                        } catch (NumberFormatException ex) {
                            newsRefreshPeriod = 0;
                            Log.controller(TAG, "Can't parse default news refresh period");
                        }


                        String key_market_cache = "marketInfo_Cache";

                        value = (p_mkvp.contains(key_market_cache)) ? p_mkvp.getString(key_market_cache, getApplication().getString(R.string.default_market_cache_renew_interval)) : findTranslationValue(
                                key_market_cache, kvpsDTO);
                        try {
                            // Minutes become ms: 5 gives 300000. A parse failure keeps the
                            // previous interval.
                            marketInfoCacheRenewInterval = 60000 * Integer.valueOf(value);

                        } catch (NumberFormatException ex) {
                            Log.controller(TAG, "Can't parse default market renew interval kvp");
                        }


                        String key_economic_calendar_link = "EconomicCalendar_Link";
                        value = (p_mkvp.contains(key_economic_calendar_link)) ? p_mkvp.getString(key_economic_calendar_link, "") : findTranslationValue(
                                key_economic_calendar_link, kvpsDTO);
                        parseEconomicCalendarDTO(value);

                        String key_demo_account_expiration_days = "DemoAccountExpiryDays";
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
                        // Only a manual override sets the demo days, written into the
                        // currentClientAccount loaded just before; getAccountType reads it
                        // afterwards.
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
                        // A bad value keeps the last good refresh time.
                        try {
                            fxConversionRateRefreshTime = Integer.parseInt(value);
                        } catch (Exception e) {
                        }

                        // Withdraw funds url
                        value = "";
                        String tmp_json = p_mkvp.contains("mobile_withdrawfundsbutton") ? p_mkvp.getString(
                                "mobile_withdrawfundsbutton", "")
                                : findTranslationValue("mobile_withdrawfundsbutton", kvpsDTO);
                        Gson gson = CommonController.createGson();
                        try {
                            // Null JSON gives a null object, and reading lh.available then throws;
                            // the exception is caught and the URL stays empty.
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

            secondaryThreadVector.add(interestingTranslationsRequest);
        }


        /**
         * Expects {"data":{...}}; the data part is serialised again and read as
         * EconomicCalendarDTO. Any failure leaves both fields null.
         */
        private void parseEconomicCalendarDTO(String response) {
            calendarTitle = null;
            calendarUrl = null;

            if (!TextUtils.isEmpty(response)) {
                Gson gson = createGson();
                try {
                    Map<String, Object> social = gson.fromJson(response, Map.class);

                    Object data = social.get("data");
                    String json = gson.toJson(data);
                    EconomicCalendarDTO dto = gson.fromJson(json, EconomicCalendarDTO.class);
                    calendarTitle = dto.getTitle();
                    calendarUrl = dto.getLink();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * The culture id is 0 when the app language has none.
         */
        private MessageTranslationsResponseDTO requestInterestingTranslations() throws ApiException {
            ApiClientApplicationMessageTranslationRequestDTO request = new ApiClientApplicationMessageTranslationRequestDTO();
            int cultureId = 0;
            String cultureIdStr = getCultureIdForLanguage(getApplicationLocale().getLanguage());
            try {
                cultureId = Integer.parseInt(cultureIdStr);
            } catch (NumberFormatException ex) { }
            request.setInterestedTranslationKeys(KVP_KEYS);
            request.setCultureId(cultureId);

            MessageTranslationsResponseDTO translationsResponse =
                    methods.GetInterestingMessageTranslations(request, api);

            return translationsResponse;
        }


        /**
         * Comma-separated numbers: "0.5, 1" gives {0.5, 1.0}, since parseDouble trims spaces. Null
         * gives an empty array, and so does any bad part, such as an empty string.
         */
        private double[] getPriceToleranceValues(SharedPreferences prefs, MessageTranslationsResponseDTO translationsResponse) {

            try {
                String priceToleranceString = prefs.contains("DefaultPriceToleranceValues")
                        ? prefs.getString("DefaultPriceToleranceValues", "")
                        : findTranslationValue("DefaultPriceToleranceValues", translationsResponse);

                if (priceToleranceString == null) return new double[]{};
                String[] split = priceToleranceString.split(",");

                double[] result = new double[split.length];

                for (int i = 0; i < split.length; i++) {
                    result[i] = Double.parseDouble(split[i]);
                }


                return result;
            }
            catch (Exception ex ){ return new double[]{}; }
        }

        /**
         * Scans from the end, so the last of duplicate keys wins; no pairs give null.
         */
        private String findTranslationValue(String key, MessageTranslationsResponseDTO response) {
            KeyValuePairDTO[] pairs = response.getTranslationKeyValuePairs();

            if (pairs == null) return null;

            for (int i = pairs.length - 1; i >= 0; i--) {
                if (key.equals(pairs[i].getKey())) return pairs[i].getValue();
            }

            return null;
        }

        /**
         * Preferences follow the same rule.
         */
        private String findPreferenceValue(String key, GetClientPreferencesResponseDTO response) {
            ClientPreferenceKeyDTO[] preferences = response.getClientPreferences();
            if (preferences == null) return null;

            for (int i = preferences.length - 1; i >= 0; i--) {
                if (key.equals(preferences[i].getKey())) return preferences[i].getValue();
            }

            return null;
        }

        protected abstract void onLoggedIn() throws ApiException;

        /**
         * Uses the truncated demo days: below 0 gives Live, above 0 Demo, and 0 Test; 14.6 days
         * gives Demo.
         */
        protected String getAccountType() {
            int daysLeft = getClientAccountDaysUntilExpitityForDemo();
            return daysLeft < 0 ? "Live" : (daysLeft > 0 ? "Demo" : "Test");
        }
	}


	
	private class LoginRequest extends BaseLoginRequest {

		private boolean mPrelogin = false;

		LoginRequest(final boolean prelogin) {
			super();
			mPrelogin = prelogin;
		}

		/**
		 * Resets the product flags. hasCfd or hasSpread is set only when the app allows the
		 * product and an open account of that type exists, so with cfdAllowed false hasCfd stays
		 * false.
		 */
		void proceedLogin(final AccountInformationResponseDTO response) {
			LocalyticsUtils.tagCustomerLoggedIn(response);
			popularMarkets = null;
			currentClientAccount = response;
			hasSpread = false;
			hasCfd = false;
			getApplication().getSessionSettings().setViaPrelogin(mPrelogin);

			for (final ApiTradingAccountDTO account : currentClientAccount.getTradingAccounts()) {
				if (!isTradingAccountOpened(account))
				{
					Log.controller("investigation", "Trading account is not open: " + account.getTradingAccountId() + " " + account.getTradingAccountStatus());
				}
				if ("CFD".equals(account.getTradingAccountType()) && isTradingAccountOpened(account)) {
					hasCfd = cfdAllowed;
				}
				if ("Spread Betting".equals(account.getTradingAccountType()) && isTradingAccountOpened(account)) {
					hasSpread = spreadAllowed;
				}
			}

			final Vector<Thread> loginProcessThreads = new Vector<Thread>();

			if (isCancelled()) {
				return;
			}

			// Streaming caches are cleared and orderManager is registered again before the data
			// loads.
			streamingController.clearCaches();
			streamingController.cleanPriceStreamer();
			switcher.addActiveOrderListListener( orderManager);
			switcher.addOrderStreamingListener(orderManager);
			switcher.addDmaOrderStreamingListener(orderManager);
			requestConversionRatesForFxMarkets();
			getInterestingTranslations(loginProcessThreads);
			getClientPrefences(loginProcessThreads);
			getClientMessages(loginProcessThreads);

			// All loader threads start first and are then joined in turn; each join adds 0.1, so
			// three threads add 0.3.
			for (int i = 0; i < loginProcessThreads.size(); i++) {
				loginProcessThreads.get(i).start();
			}
			for (int i = 0; i < loginProcessThreads.size(); i++) {
				try {
					increaseLoginProgress(0.1F);
					loginProcessThreads.get(i).join();
				} catch (final InterruptedException e) {
					// ignore it
				}
			}

			if (isCancelled()) {
				return;
			}

			// show price alerts
			if (showAlerts()) {
				switcher.addAlertsListListener(priceAlertsManager);
				switcher.addPriceAlertStreamingListener(priceAlertsManager);
			}

			if (isCancelled()) {
				return;
			}
			// Runs only for single-account setups, which are known once the KVPs are loaded.
			requestClientAccountMargin();

		}

		@Override
		protected void onLoggedIn() throws ApiException {
			// Account data comes from the server; the main and linked accounts are stored before
			// proceedLogin runs.
			AccountInformationResponseDTO response = methods.GetClientAndTradingAccount(api);
			increaseLoginProgress(0.2F);
			if (isCancelled()) {
				return;
			}

			mainClientAccount = response;
			linkedClientAccounts = response.getLinkedClientAccounts();
			legalPartyUniqueReference = response.getLegalPartyUniqueReference();
			personalLogOnName = response.getLogonUserName();
			personalEmail = response.getPersonalEmailAddress();
			isDmaUser = response.isDMAClient();
			proceedLogin(response);
			if (isCancelled()) {
				return;
			}
			updateLoginProgress(1F);
			updateLoginScreen();
			TrackingUtils.sendOnLoginEvent(response.getLegalPartyUniqueReference(), true, getAccountType(),response.getAccountOperatorId());

			streamAccountSum(true);
			// 8 requests only the currency lookup.
			requestLookupsForCurrentLanguage(8);

			if(!mPrelogin)
			{
				// request actual orders
				orderManager.requestOrders();
				streamOrders(true);
				streamQuotes(true);
				// Device registration runs inline on this request's worker.
				registerDevice();
			}
		}

		@Override
		protected void saveMarketQuantities(String marketQuantities) {
			// Prelogin leaves the quantities untouched, not even cleared.
			if (!mPrelogin)
				super.saveMarketQuantities(marketQuantities);
		}
		/**
		 * Errors go to onError and fail the login.
		 */
		private void requestClientAccountMargin() {
			if (!hasMultipleAccounts) {
				final ApiClientAccountMarginResponseDTO information;
				try {
					information = methods.GetClientAccountMargin(api);
				} catch (final ApiException e) {
					onError(e);
					return;
				}
				if (isCancelled()) {
					return;
				}

				streamingController.updateClientAccountMargin(information);
			}
		}

		/**
		 * Uses the account's culture id, and a value of 0 or less clears the list. A response
		 * without messages keeps the old list but still reaches switcher.
		 */
		private void getClientMessages(final Vector<Thread> threads) {
			threads.add(new Thread(new Runnable() {
				public void run() {
					final int cultureId = getClientAccountCultureId();

					if (cultureId > 0) {
						ClientMessagesResponseDTO response;
						try {
							response = methods.getClientCommunicationMessages("" +cultureId,api);
						} catch (final ApiException e) {
							onError(e);
							return;
						}
						if (isCancelled()) {
							return;
						}

						if (response != null && response.getClientMessages() != null)
						{
							clientMessages.clear();
							clientMessages.addAll(Arrays.asList(response.getClientMessages()));
						}
						switcher.updateClientMessages(response);
					}
					else
					{
						clientMessages.clear();
						switcher.updateClientMessages(new ClientMessagesResponseDTO());
					}
				}
			}, "ClientMessages"));
		}

	}

	private class SwitchAccountRequest extends LoginRequest {

		private final AccountInformationResponseDTO account;
		private final int tradingAccountId;

		SwitchAccountRequest(final AccountInformationResponseDTO account, final int tradingAccountId) {
			super(false);
			// This request should not be cleared
			setClearable(false);
			this.account = account;
			this.tradingAccountId = tradingAccountId;
		}

		/**
		 * Steps: switching state, filters reset, UserName swapped on both apis while the session
		 * stays, queue cleared, streaming stopped synchronously before the new credentials, price
		 * cache cleared, account reloaded from the held DTO, trading account selected, orders and
		 * alerts refreshed, then authenticated and notified.
		 */
		@Override
		protected void requestBody() throws ApiException {
			authState = 3;
			getApplication().getSessionSettings().resetMarketSearchFilerOptions();
			final String clientAccountName = getClientAccountName(account);
			userName = clientAccountName;
			api.addConstantParameter("UserName", clientAccountName);
			dmaApi.addConstantParameter("UserName", clientAccountName);
			// Drops requests queued for the old account; this request itself is not clearable.
			requestProcessor.clearQueue();
			streamingController.stopAllStreamingSync();
			// Streaming gets the new user with an empty password.
			streamingController.setCredentials(clientAccountName, "");
			
			HistoricalPriceCache historicalCache = historicalPriceCache;
			if(historicalCache != null)
				historicalCache.clear();

			onLoggedIn();
			if (isCancelled()) {
				return;
			}

			final ApiTradingAccountDTO tradingAccount = findTradingAccountById(tradingAccountId);
			if (tradingAccount != null) {
				switchToTradingAccount(tradingAccount);
			}

			orderManager.requestOrders();

			priceAlertsManager.requestPriceAlerts();
			WidgetController.getInstance().updateWidgets(Controller.getInstance().getApplication());
			Log.d(TAG, "Widget updated on contined loggining process");
			// Set back to 2 only after all the reloads.
			authState = 2;
			notifyClientAccountSwitched(clientAccountName);
		}

		/**
		 * Errors go to handleException; since this is a LoginRequest, isRequestReusable refuses a
		 * restart, so the error is reported.
		 */
		@Override
		protected void onError(final ApiException e) {
			if (isCancelled()) {
				return;
			}
			handleException(e, this);
		}

		/**
		 * Uses the held account DTO instead of calling GetClientAndTradingAccount, so the main and
		 * linked accounts stay as they were; the streams restart for the new account.
		 */
		@Override
		protected void onLoggedIn() throws ApiException {
			isDmaUser = account.isDMAClient();
			proceedLogin(account);
			streamAccountSum(true);
			streamOrders(true);
			streamQuotes(true);
		}

	}



    private class AuthThread implements Runnable {
        private final boolean prelogin;
        private final boolean continueLogin;
        private final String _2FAVerificationCode ;

        /**
         * Set from other threads and read by the loop.
         */
        private boolean stopAuthenticating = false;

        private AuthThread(boolean prelogin, boolean continueLogin, final String _2FAVerificationCode) {
            this.prelogin = prelogin;
            this.continueLogin = continueLogin;
            this._2FAVerificationCode = _2FAVerificationCode;
        }

        public void setStopAuthenticating(boolean stopAuthenticating) {
            this.stopAuthenticating = stopAuthenticating;
        }

        /**
         * Waits in 2 s steps while authState is not 0. At 0 it restarts stopped workers, queues
         * the login its flags select and pauses 8 s. After a logoff or setNotAuthenticated it logs
         * in again without a new thread.
         */
        @Override
        public void run() {
            Log.controller(TAG, "Starting authentication thread, auth state = " + authState);
            while (!Thread.interrupted() && !stopAuthenticating) {
                // Only try to log in while the auth state is 0
                if (authState != 0) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }
                } else {
                    if (!requestProcessor.isStarted()) {
                        restartNetwork();
                    }

                    if (continueLogin) {
                        Log.controller(TAG, "Continue login process, auth state = " + authState);

                        if (TextUtils.isEmpty(_2FAVerificationCode)) {
                            doRequestToContinueLogin();
                        } else {
                            doRequestTo2FALogin(_2FAVerificationCode);
                        }
                    } else {
                        // wait until version information is loaded
                        if (isVersionInformationLoading) {
                            Log.controller(TAG, "Wait until version information will be loaded. State = " + authState);
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                            }

                            continue;
                        }
                        Log.controller(TAG, "Do login request, auth state = " + authState);
                        doRequestLogin(prelogin);
                    }

                    try {
                        // If authState is back at 0 after the pause, another login is queued.
                        Thread.sleep(8000);
                    } catch (InterruptedException e) {
                    }
                }
            }

            Log.controller(TAG, "Authentication thread finished, auth state = " + authState);
        }
    }
}
