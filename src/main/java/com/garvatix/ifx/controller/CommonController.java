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

public abstract class CommonController {
	
	/**
	 * Uses the runtime class, so each subclass logs under its own simple name.
	 */
	final String TAG = getClass().getSimpleName();
	
    private static final String MOBILE_CHAT_URL = "Mobile_Chat_URL";
    public static  String mobileChatUrl;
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
    private static final String DEFAULT_MARKET_INFO_CACHE_RENEW_INTERVAL = "marketInfo_Cache";
    
    private static final String PRICE_TOLERANCE_KEY = "DefaultPriceToleranceValues";
    /**
     * Starts as null, because RSDefaultWatchlistCode is null.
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
    private static final int REAUTHENTICATE_TIMEOUT = 8000;


    /**
     * The keys in this list are the only KVP constants it exposes. OPEN, REAUTHENTICATE_TIMEOUT
     * and RSDefaultWatchlistCode are not part of it. Because it is a public array, any caller can
     * overwrite its elements.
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
     * Instance getter over a static field, so every controller instance returns the same value.
     */
    public String getMobileMyAccountPiiURL() {
        return mobile_MyAccount_PII;
    }

    private static String mobile_MyAccount_PII;

    static String[] cultureIdLocales;
    static String[] cultureIdCountries;
    static String[] cultureIdValues;

	public static final int SPREAD_ID = 1;
	public static final int CFD_ID = 2;

	public  static final String SPREAD = "Spread Betting";
	public  static final String CFD = "CFD";

	static boolean cfdAllowed;
	static boolean spreadAllowed;
	
	static boolean hasSpread;
	static boolean hasCfd;
    static boolean hasMultipleAccounts;


    private static String marketSearchFilterCFD;
    private static String marketSearchFilterSPREAD;
    private static boolean enableSearchOptionsFilter;
    private static boolean platformPIIMessage;
    private static boolean platformBanners;
    public static String supportEmail;
    
    private static String supportPhone;
    public static String feedbackProcessUrl;
    
    public static double [] priceToleranceValues;
    public static boolean defaultAlternativeMarketsView;

	private static final int LOOKUP_ORDER_STATUS_REASON = 1;
	private static final int LOOKUP_INSTRUCTION_STATUS_REASON = 2;
	private static final int LOOKUP_CURRENCY = 8;
	private static final int LOOKUP_QOUTE_STATUS_REASON = 4;

	/**
	 * Bit flags: 1 | 2 | 4 = 7, which selects every status-reason lookup and leaves out
	 * LOOKUP_CURRENCY (8).
	 */
	public static final int LOOKUP_STATUS_REASONS = LOOKUP_ORDER_STATUS_REASON |
														LOOKUP_INSTRUCTION_STATUS_REASON |
														LOOKUP_QOUTE_STATUS_REASON;

	JsonApi api;
	JsonApi dmaApi;
	ServiceMethods methods;

	private final ActiveOrdersManager orderManager = new ActiveOrdersManager();
	private final PriceAlertsManager priceAlertsManager = new PriceAlertsManager();
	
	final StreamingController streamingController = new StreamingController();

	String userName;
	String password;
	String deviceInfo;
	String appKey;
	String appVersion;

	/**
	 * Hashtable synchronizes each call; a check followed by a put is still not atomic.
	 */
	private static final Hashtable<Integer,ApiLookupResponseDTO> lookupOrderStatusReasonMap = new Hashtable<Integer,ApiLookupResponseDTO>();
	private static final Hashtable<Integer,ApiLookupResponseDTO> lookupInstructionStatusReasonMap = new Hashtable<Integer,ApiLookupResponseDTO>();
	private static final Hashtable<Integer,ApiLookupResponseDTO> lookupCurrencyMap = new Hashtable<Integer,ApiLookupResponseDTO>();
	private static final Hashtable<Integer,ApiLookupResponseDTO> lookupQuoteStatusReasonMap = new Hashtable<Integer,ApiLookupResponseDTO>();
	
    
    final ActivityThreadSwitcher switcher = new ActivityThreadSwitcher();
    
    /**
     * Single calls are synchronized, but iterating over the map still requires holding its lock.
     */
    private final static Map<String, String> marketQuantitiesMap = Collections.synchronizedMap(new HashMap<String, String>());
    
	/**
	 * Starts as an empty array rather than null, so it can be iterated before tags arrive. Its
	 * runtime type is ApiPrimaryMarketTagDTO[], but with length 0 nothing can be stored in it;
	 * only reassignment replaces it.
	 */
	public static ApiMarketTagDTO[] tags = new ApiPrimaryMarketTagDTO[0];
	public static boolean calculateStreamingData;
	public static String calendarUrl;
	public static String calendarTitle;

	ConnectionManager.Connection connection = ConnectionManager.createEmptyConnection();

	/**
	 * -1 equals STATE_CONNECTION_NOT_LOGGED_IN and 1 equals STATE_ACTION_DEFAULT, the initial
	 * states.
	 */
	private byte currConnectionState = -1;
	private byte currActionState = 1;

	private ArrayList<ApiBannerDTO> banners;

    private ApiMarketDTO[] popularMarkets;
    
    private boolean allowHedge;
    private boolean allowAOP;
    private boolean isNewsPanelAllow;
    private String helpUrl;
    private boolean showMargin;
    private boolean isMT4Account;
    private boolean isTrailingStopEnabled;
    private String marketAnalysisLink;
    private String htmlAccountPageLink;
    
    private String marketInfoUrl;
    private String newsRegion;
    
    protected String tvChartUrlHost;
    protected String tvChartUrlSimple;
    protected String tvChartUrlExtended;
    
    private boolean showAccountFunding;
    private boolean showPriceAlerts = false;
    private boolean showPersonalDetails;
    private boolean showViewStatements;
    
    int marketInfoCacheRenewInterval;
    
    private static String accountFundingURL;
    private static String withdrawFundsURL;
    
    /**
     * -3 equals GA_ANDROID_UNDEFINED_STATE.
     */
    private byte enableGAAndroid = -3;
    
    
    
    private int popularMarketTag = -1;
    
    private int defMinChartType = 1;
    // Will hold in memory market information
    final MarketInformationCache marketInformationCache = new MarketInformationCache();

    final HistoricalPriceCache historicalPriceCache = new HistoricalPriceCache();

    QueueProcessor requestProcessor;
    QueueProcessor subscriptionProcessor;
    

    private MessageTranslationsResponseDTO kvps;
    private int demoAccountExpiryDays;
    private String demoAccountExpiryTitle;
    private String demoAccountExpiryMessage;
    private String demoAccountExpiryButtonText;
    private String demoAccountExpiryButtonLater;
    private String demoAccountExpiryApply;
    private boolean emailPriceAlerts;
    private String mobileAccount2FA;
    AccountInformationResponseDTO currentClientAccount;
    private ApiTradingAccountDTO currentTradingAccount;
    private AccountInformationResponseDTO mainClientAccount;
    private AccountInformationResponseDTO[] linkedClientAccounts;

    final List<ApiConversionRateDTO> conversionRates = new CopyOnWriteArrayList<ApiConversionRateDTO>();
    /**
     * Keyed by the "from_to" pair code built in getConversionRateInfo.
     */
    final ConcurrentHashMap<String, ApiConversionRateDTO[]> conversionRatesCache = new ConcurrentHashMap<String, ApiConversionRateDTO[]>();
    long conversionListThreshold = 0;
    Map<String, String> mobileChartLayoutPrefs = new HashMap<String, String>();
    
    
    private int miniChartType = -1;
    int newsRefreshPeriod = 0;
    private boolean showOrderAlerts;

    private boolean enableFXRateConversion = false;
    private boolean showESTcalculation = false;
    /**
     * Defaults to 30 until a configured value replaces it.
     */
    private int fxConversionRateRefreshTime = 30;
    private boolean costOfTradeCommissions = false;
    private boolean costOfTradeSpreadCost = false;
    protected String legalPartyUniqueReference = "";
    private boolean expandClosingOrders = false;

	@Nullable
	public String contactURL;
	private boolean isVersionInformationLoading = false;
	private UpdateInfo updateInfo;
    
    private static long lastVersionCheckTime = -1;
    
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
	 * Connection states are negative, so they never equal any of the positive error codes above.
	 */
	public final static byte STATE_CONNECTION_NOT_LOGGED_IN = -1;
    public final static byte STATE_CONNECTION_LOGGED_IN = -2;
    public final static byte STATE_CONNECTION_LOGGING_IN = -3;
    public final static byte STATE_CONNECTION_LOGGING_OFF = -4;
    public final static byte STATE_CONNECTION_LOGGING_IN_2FA = -7;
    public final static byte STATE_CONNECTION_WAITING_FOR_NETWORK = -6;

    /**
     * 8 sits in the gap between the error codes, which use 1 to 7, 9, 10 and 11.
     */
    public final static byte CONNECTION_ESTABLISHED = 8;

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
	

    private final static int NOT_AUTHENTICATED = 0;
    private final static int AUTHENTICATING = 1;
    private final static int AUTHENTICATING_2FA_REQUIRED = 1;
    private final static int IS_AUTHENTICATED = 2;

    //Account activity - user switchign accounts
    private final static int ACCOUNT_SWITCHING = 3;
	protected boolean loadAllLanguagesLookups;

    Cache<String,NewsDetailDTO> newsDetailsCache;


    private AppMetric metric = null;

    public final static byte GA_ANDROID_ENABLE = -1;
    public final static byte GA_ANDROID_DISABLE = -2;
    public final static byte GA_ANDROID_UNDEFINED_STATE = -3;

    private int userType;
    private boolean isPrelogin;
    private String sessionId;
    private AuthThread authThread;
    private int authState;

    /**
     * Starts true, so the application counts as paused until something clears it.
     */
    protected boolean applicationPaused = true;

    /**
     * Boxed Boolean initialised to false; it is never null from the start.
     */
    private Boolean bannersListLoading = false;
	private String personalEmail;
	private String personalLogOnName;
	private boolean passwordChangeRequired;
	private final List<ClientMessageDTO> clientMessages = new CopyOnWriteArrayList<ClientMessageDTO>();
	private final Object watchlistLock = new Object();
	
	public boolean isDmaUser = false;

    public boolean isEnableFXRateConversion() {
        return enableFXRateConversion;
    }

    public boolean isShowESTcalculation() {
        return showESTcalculation;
    }

    private final OriginManager originManager = OriginManager.getInstance();

    /**
     * Returns the rates that convert fromCurrencyId to toCurrencyId: one rate when a direct pair
     * exists, two rates through a shared middle currency otherwise, or null when neither is found.
     * The direction of each returned rate is not normalised, so callers must compare its from/to
     * ids to know whether to invert it.
     */
    public ApiConversionRateDTO[] getConversionRateInfo(int fromCurrencyId, int toCurrencyId) {
        // The key is directional, so from 1 to 2 is cached as "1_2" and from 2 to 1 as "2_1", even
        // though both resolve to the same rates.
        String pairCode = String.format("%s_%s", fromCurrencyId, toCurrencyId);
        ApiConversionRateDTO[] rateDTOsFromCache = conversionRatesCache.get(pairCode);
        if(rateDTOsFromCache != null){
            return rateDTOsFromCache;
        }
        // Collects rates that touch fromCurrencyId on either side; each is a candidate first leg
        // for a two-step conversion.
        List<ApiConversionRateDTO> relatedCurrencies = new ArrayList<ApiConversionRateDTO>(conversionRates.size());
        for (ApiConversionRateDTO conversionRateDTO : conversionRates) {
            // A direct pair in either direction wins at once, even if candidate first legs were
            // collected before it.
            if ((conversionRateDTO.getFromCurrencyId() == fromCurrencyId && conversionRateDTO.getToCurrencyId() == toCurrencyId) ||
                    (conversionRateDTO.getFromCurrencyId() == toCurrencyId && conversionRateDTO.getToCurrencyId() == fromCurrencyId)) {
                ApiConversionRateDTO[] rateDTOs = new ApiConversionRateDTO[]{conversionRateDTO};
                conversionRatesCache.put(pairCode, rateDTOs);
                return rateDTOs;
            } else if (conversionRateDTO.getFromCurrencyId() == fromCurrencyId || conversionRateDTO.getToCurrencyId() == fromCurrencyId) {
                relatedCurrencies.add(conversionRateDTO);
            }
        }
        // For each first leg, the middle currency is its other side. For example, from 1 to 3 with
        // rates 1-2 and 3-2 gives middle 2 and returns [1-2, 3-2].
        for (ApiConversionRateDTO relatedCurrency : relatedCurrencies) {
            int middleCurrency = relatedCurrency.getFromCurrencyId();
            if(middleCurrency == fromCurrencyId){
                middleCurrency = relatedCurrency.getToCurrencyId();
            }
            // Iterating the copy-on-write list reads a snapshot, so a concurrent update of
            // conversionRates cannot throw here.
            for (ApiConversionRateDTO conversionRateDTO : conversionRates) {
                if ((conversionRateDTO.getFromCurrencyId() == middleCurrency && conversionRateDTO.getToCurrencyId() == toCurrencyId) ||
                        (conversionRateDTO.getFromCurrencyId() == toCurrencyId && conversionRateDTO.getToCurrencyId() == middleCurrency)) {
                    ApiConversionRateDTO[] rateDTOs = new ApiConversionRateDTO[]{relatedCurrency, conversionRateDTO};
                    conversionRatesCache.put(pairCode, rateDTOs);
                    return rateDTOs;
                }
            }
        }
        // A miss is not cached, so every later call for the same pair scans the whole list again.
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
     * True only when the current account has a MiFID regulator, its PII has not been provided, the
     * PlatformPIIMessage flag is set, and userType is not 1. Returns false while there is no
     * current account.
     */
    public boolean needShownPIIMessage() {
        if(currentClientAccount != null) {
            RegulatoryDTO regulatoryDTO = currentClientAccount.getRegulatory();
            return (regulatoryDTO != null && regulatoryDTO.isMiFIDRegulator()
                    && !regulatoryDTO.isPiisProvided() && platformPIIMessage && userType != 1);
        }
        return false;
    }

    /**
     * Only one metric is tracked. Starting a new one discards any metric still running without
     * sending it.
     */
    public void startPerformanceMeasuring(AppMetric.Type type){
        metric = new AppMetric(type);
    }

    /**
     * Sends the elapsed milliseconds as a decimal string, e.g. a start at 10:00:00.000 and a stop
     * at 10:00:01.250 send "1250". A stop for a different type leaves the current metric running.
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

    /**
     * Drops the running metric without sending anything, but only if it matches the given type.
     */
    public void cancelPerformanceMeasuring(AppMetric.Type type){
        if(metric != null) {
            if(metric.getType().equals(type)) {
                metric = null;
            }
        }
    }
}
