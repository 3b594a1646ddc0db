/*
 * Static helpers and constants shared across the trading app. It covers preference keys, intent
 * extras and status codes, and number, money and date formatting. It also edits watchlists and
 * stop/limit (if-done) arrays, builds trade error messages, calculates PnL and spreads, and
 * launches the deal ticket. Price and quantity formatting goes through one shared US-locale
 * NumberFormat under synchronization, so the separators never follow the device locale, while
 * dates use the time zone chosen in preferences through getSettingsTimeZone. Several helpers call
 * the Controller singleton, its application and the CommonController lookups, so those must be
 * available before the helpers are called. Most array helpers return new arrays, but some write
 * into the array they are given or into its elements.
 */
package com.garvatix.ifx.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.annotation.IntDef;
import android.support.v4.text.TextUtilsCompat;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistItemDTO;
import com.garvatix.ciapi.core.dto.ApiConversionRateDTO;
import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiMarketTagDTO;
import com.garvatix.ciapi.core.dto.ApiPrimaryMarketTagDTO;
import com.garvatix.ciapi.core.dto.ApiSimulateTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeDmaOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.DmaOrderDTO;
import com.garvatix.ciapi.core.dto.NewStopLimitOrderRequestDTO;
import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ciapi.core.dto.PriceDTO;
import com.garvatix.ciapi.core.dto.QuoteDTO;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.DealTicketActivity;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.DecimalPlacesFilter;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.AppMetric;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.SimpleDigitsKeyListener;
import com.garvatix.ifx.view.SplitPriceView;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Common {

	private static final String TAG = "Common";

	private static final int SECONDS_IN_MINUTE = 60;
	private static final int MILLISECONDS_IN_SECONDS = 1000;

	/**
	 * Wraps epoch milliseconds as "/Date(ms)/" in dateToJSONString; the parsers below read the
	 * same shape back.
	 */
	private static final String JSON_DATE_PREFIX = "/Date(";
	private static final String JSON_DATE_POSTFIX = ")/";

	private static final String TIME_12_FORMAT = "h:mm a";
	private static final String TIME_12_S_FORMAT = "h:mm:ss a";
	private static final String TIME_24_FORMAT = "HH:mm";
	private static final String TIME_24_S_FORMAT = "HH:mm:ss";
	private static final String CHART_TIME_12_FORMAT = "h:mm:ss a";
	private static final String CHART_TIME_24_FORMAT = "HH:mm:ss";

	/**
	 * Upper bound on fraction digits: decimalFormat and formatHistoryPrice use it as the maximum,
	 * and checkDecimalPlaces clamps requested decimal places to it.
	 */
	private static final int MAX_FRACTIONAL_DIGITS = 8;

	public static final String MARKET_PARAM_LABEL = "market";
	public static final String TRADE_PARAM_LABEL = "trade";

	public static final int DEFAULT_DECIMAL_PLACES = 5;

	public static final String BUY = "buy";

	public static final String INACTIVITY_TIMEOUT_NO_LIMIT = "-1";

	/**
	 * Format strings that formatQuantityLowThreshold and formatQuantityHighThreshold fill with a
	 * threshold text, giving for example "≥ 0.5".
	 */
	public static final String GREAT_OR_EQUAL = "\u2265 %1$s";

	public static final String LESS_OR_EQUAL = "\u2264 %1$s";

	public static final String EQUAL = "= %1$s";

	public static final int EMPTY_PRICE = -1;

	public static final int MARKET_STATUS_UNDEFINE = -1;

	public static final int MARKET_STATUS_NORMAL = 0;

	public static final int MARKET_STATUS_INDICATIVE = 1;

	public static final int MARKET_STATUS_PHONE_ONLY = 2;

	public static final int MARKET_STATUS_SUSPENDED = 3;

	public static final int MARKET_STATUS_CLOSED = 4;

	public static final String GTC_STR = "GTC";

	public static final String GTD_STR = "GTD";

	public static final String GFD_STR = "GFD";

	public static final int GTC_CODE = 1;

	public static final int GTD_CODE = 2;

	public static final int GFD_CODE = 3;

	public static final String OPEN_STR = "open";

	public static final int OPEN_CODE = 3;

	public static final String TRIGGERED_STR = "triggered";

	public static final String CLOSED_STR = "closed";

	public static final int CLOSED_CODE = 9;

	public static final String ACCEPTED_STR = "accepted";

	public static final int ACCEPTED_CODE = 2;

	public static final String REJECTED_STR = "rejected";

	public static final int REJECTED_CODE = 5;

	public static final String CANCELLED_STR = "cancelled";

	public static final int CANCELLED_CODE = 4;

	public static final String YELLOW_CARD_STR = "yellow card";

	public static final int YELLOW_CARD_CODE = 8;

	public static final String RED_CARD_STR = "red card";

	public static final int RED_CARD_CODE = 10;

	public static final int SUSPENDED_CODE = 6;

	public static final int MAX_EDIT_LENGTH = 8;

	/**
	 * Tolerance for double comparisons throughout the class: values closer than 0.00001 count as
	 * equal, and quantities or rates at or below it count as zero, as in createTradeIntent and
	 * convertFX.
	 */
	public static final double EPS = 1e-5;

	public static final String COLOUR_SCHEME_DEFAULT = "default";

	public static final String COLOUR_SCHEME_ALTERNATE = "alternate";

	public static final int DIRECTION_UP = 1;

	public static final int DIRECTION_DOWN = -1;

	public static final int ACCOUNT_DIALOG_ID = 2;

	public static final String PREFERENCE_SHOW_INTRO_KEY = "preference_show_intro_key_new";
	public static final String PREFERENCE_SERVER_KEY = "preference_server";

	public static final String PREFERENCE_STREAMING_KEY = "preference_streamingAPI";

	public static final String PREFERENCE_TRADING_API_KEY = "preference_tradingAPI";

	public static final String PREFERENCE_CIAPI_URL = "preference_ciapi_url";

	public static final String PREFERENCE_STREAMING_URL = "preference_streaming_url";

	public static final String PREFERENCE_GCM_BACKEND_URL = "preference_gcm_backend_url";

	public static final String PREFERENCE_ENABLE_CUSTOM_SERVERS = "preference_enable_custom_servers";

	public static final String PREFERENCE_TRUST_ALL_SSL_CERTIFICATES = "preference_trust_all_ssl_certificates";

	public static final String PREFERENCE_REMEMBER_PASS_KEY = "preference_remember_pass";

	public static final String PREFERENCE_REMEMBER_ME_KEY = "preference_remember_me";

	public static final String PREFERENCE_AUTO_RESUME_LOGIN_KEY = "preference_auto_resume_login";

	public static final String PREFERENCE_PASSWORD_KEY = "preference_password";

	public static final String PREFERENCE_LOGIN_KEY = "preference_login";

	public static final String PREFERENCE_GCM_REGISTER_KEY = "preference_GCMRegister";

	public static final String PREFERENCE_ALERT_CHANGE_COLUMN_KEY = "preference_alert_change_column_key";

	public static final String PREFERENCE_CHANGE_COLUMN_KEY = "preference_change_column_key";

	public static final String PREFERENCE_ORDER_CHANGE_COLUMN_KEY = "preference_order_change_column_key";

	public static final String PREFERENCE_POSITION_CHANGE_COLUMN_KEY = "preference_positions_change_column_key";

	public static final String PREFERENCE_CFO_POSITIONS_KEY = "preference_cfo_position_key";

	public static final String PREFERENCE_DELIVERY_ORDER_KEY = "preference_delivery_order_key";

	public static final String PREFERENCE_INITIAL_SCREEN_KEY = "preference_initial_screen";

	public static final String PREFERENCE_INITIAL_SCREEN_KEY_RESET = "preference_initial_screen_reset";

	public static final String PREFERENCE_TIME_ZONE_KEY = "preference_time_zone";

	public static final String PREFERENCE_ENABLE_CLOSE_ALL_POSITION = "preference_enable_close_all_position";

	public static final String PREFERENCE_DEVELOPMENT_SETTINGS_KEY = "preference_development_settings";

	public static final String PREFERENCE_ALERTS_EMAIL_SETTINGS_KEY = "preference_price_alerts_email";

	public static final String PREFERENCE_ACCOUNT_SETTINGS_KEY = "preference_account_settings";

	public static final String PREFERENCE_LANGUAGE_KEY = "preference_language";

	public static final String PREFERENCE_INACTIVITY_TIMEOUT_KEY = "preference_inactivity_timeout";

	public static final String PREFERENCE_COLOUR_SCHEME_KEY = "preference_colour_scheme";

	public static final String PREFERENCE_UPDATE_DETAILS_KEY = "preference_update_details";

    public static final String PREFERENCE_INITIAL_WATCHLIST = "preference_initial_watchlist";

    public static final String PREFERENCE_SHOW_UPDATE_DIALOG_KEY = "preference_show_update_dialog";

	public static final String PREFERENCE_LATEST_VERSION = "key_latest_version";

	public static final String PREFERENCE_MINIMAL_VERSION = "key_minimal_version";

	public static final String FROM_SCREEN = "from_screen";

	public static final String PREFERENCE_AMALGAMATED_MODE = "preference_amalgamated_mode";

	public static final String PREFERENCE_SHOW_GUARANTEED_STOP_INFO = "preference_show_guaranteed_stop_info";

	public static final String PREFERENCE_SHOW_TRAILING_STOP_INFO = "preference_show_trailing_stop_info";

	public static final String PREFERENCE_WHITE_LABEL_KEY = "preference_white_label";

	public static final String PREFERENCE_LOGIN_SETTINGS = "preference_login_settings";

	public static final String PREFERENCE_CATEGORY_ALERT_SETTINGS = "preference_category_alert_settings";

	public static final String PREFERENCE_CATEGORY_ALERT_EMAIL_SETTINGS = "preference_category_alert_email_settings";

	public static final String PREFERENCE_CATEGORY_DEFAULT_SETTINGS = "preference_category_default_settings";

	public static final String PREFERENCE_DEFAULT_ADVANCED_STOPS_LIMITS_ENABLED = "preference_default_advanced_stops_limits_enabled";

	public static final String PREFERENCE_DEFAULT_CHAT_TIME_PERIOD = "preference_default_chat_time_period";

    public static final String PREFERENCE_ROOT_KEY = "preference_root";

    public static final String PREFERENCE_ANALYZE_TRACKING = "preference_analyze_performance";

	public static final String PREFERENCE_RETRADE_DIALOG_DO_NOT_SHOW_OPTION = "preference_retrade_dialog_show_option";

	public static final String PREFERENCE_DISPLAY_SETTINGS = "preference_display_settings";

    public static final String PREFERENCE_ALTERNATIVE_MARKETS_VIEW = "preference_alternative_markets_view";

    public static final String PREFERENCE_ALTERNATIVE_POSITIONS_VIEW = "preference_alternative_positions_view";

	public static final String PREFERENCE_DENSITY_SCALE = "preference_density_scale";

	public static final String PREFERENCE_PRELOGIN_USER_NAME = "preference_prelogin_user_name";

	public static final String PREFERENCE_PRELOGIN_USER_PASSWORD = "preference_prelogin_user_password";

	public static final String PREFERENCE_CHANGE_PASSWORD_KEY = "preference_change_password";

	public static final String PREFERENCE_2FACTOR_AUTHENTICATION = "preference_two_factor_authentication";

	public static final String PREFERENCE_MOBILE_CONTACT = "preference_mobile_contact";

	public static final String PREFERENCE_ORDER_ALERTS_PUSH_SETTINGS_KEY = "preference_order_alerts_push";

	public static final String PREFERENCE_PRICE_ALERTS_PUSH_SETTINGS_KEY = "preference_price_alerts_push";

	public static final String PREFERENCE_OVERLAY_FINACES_HEADER = "preference_overlay_finances_header";

	public static final String PREFERENCE_MANUAL_KVPS = "preference_manual_kvps";

	public static final String PREFERENCE_PASSWORD_WAS_CHANGED = "preference_password_was_changed";

	public static final String PREFERENCE_IS_NEWS_MIGRATED = "preference_is_news_migrated";

	public static final String PREFERENCE_SHOW_FINACES = "preference_show_finances";

	public static final String PREFERENCE_MOBILE_CHART_LAYOUT = "MOBILE_CHART_LAYOUT";

	public static final String PREFERENCE_LOG_CHART = "preference_log_chart";
	public static final String PREFERENCE_LOG_CONTROLLER = "preference_log_controller";
	public static final String PREFERENCE_LOG_HTTP = "preference_log_http";
	public static final String PREFERENCE_LOG_PING = "preference_log_ping";
	public static final String PREFERENCE_LOG_STREAMING = "preference_log_streaming";
	public static final String PREFERENCE_LOG_WIDGET = "preference_log_widget";

	public static final String PUSH_NOTIFICATION_MESSAGE = "notificaitonMessage";
	public static final String PUSH_NOTIFICATION_NOTIFICATION_ID = "notificaitonId";
	public static final String PUSH_NOTIFICATION_ACTION = "actionName";
	public static final String PUSH_NOTIFICATION_MARKET_ID_KEY = "notificaitonMarketId";
	public static final String PUSH_NOTIFICATION_ORDER_ID_KEY = "notificaitonOrderId";
	public static final String PUSH_NOTIFICATION_ACTION_TRADE_HISTORY = "actionTradeHistory";
	public static final String PUSH_NOTIFICATION_ACTION_TRADE = "actionTrade";
	public static final String PUSH_NOTIFICATION_ACTION_VIEW_MARKET = "actionViewMarket";
	public static final String PUSH_NOTIFICATION_ACTION_SHOW_POSITION = "actionShowPosition";
    public static final String PUSH_NOTIFICATION_ACTION_SHOW_CHART = "actionShowChart";

	public static final int PUSH_NOTIFICATION_DEFAULT_MARKET_ID = -1;
	public static final int PUSH_NOTIFICATION_DEFAULT_ORDER_ID = -1;

	public static final String DIRECTION_BUY = "buy";
	public static final String DIRECTION_SELL = "sell";
	public static final int DIRECTION_BUY_CODE = 1;
	public static final int DIRECTION_SELL_CODE = 2;

	public static final byte NO_ERROR = -1;

	public static final String DMA_STATUS_NEW = "0";
	public static final String DMA_STATUS_PARTIALLY_FILLED = "1";
	public static final String DMA_STATUS_FILLED = "2";
	public static final String DMA_STATUS_CANCELED = "4";
	public static final String DMA_STATUS_PENDING_CANCEL = "6";
	public static final String DMA_STATUS_REJECTED = "8";
	public static final String DMA_STATUS_PENDING_NEW = "A";
	public static final String DMA_STATUS_PENDING_REPLACE = "E";
	public static final String DMA_STATUS_EXPIRED = "C";

	public static final int NOT_FOUND_LINKED_ORDER_ID = -1;
	public static final int UNDEFINE_LINKED_ORDER_ID = 0;

	public static final int STATUS_RED_CARD = 2;
	public static final int STATUS_YELLOW_CARD = 3;

	/**
	 * Status reasons that, together with order status 8, make isDmaTradeSuccessful report success;
	 * checkDmaStatusReason searches this array.
	 */
	public static final int[] STATUS_REASON_DMA = { 177, 178, 179, 180 };

	public static final int STATUS_OK = 1;

	/**
	 * Instruction status that makes codeInstructionMessage return the server's own error text
	 * instead of a looked-up reason; isTradeSuccessful treats it as failure.
	 */
	public static final int STATUS_ID_ERROR_GTS = -1;

	/**
	 * Order status reasons that isInsufficientFundRedCardsStatusReason looks for through
	 * checkInsufficientRedCardStatusReason; only membership matters, not the order of the array.
	 */
	public static final int[] INSUFFICIENT_FUND_RED_CARDS_CODES_ARRAY = {
			63, 87, 86, 85, 84, 81, 89 };

	public static final String SERVER_PREFERENCE_ALERTS_EMAIL_SETTINGS = "Alerts_Email";
	public static final String SERVER_PREFERENCE_PRICE_ALERTS_PUSH_SETTINGS = "Alerts_Push";
	public static final String SERVER_PREFERENCE_ORDER_ALERTS_PUSH_SETTINGS = "Alerts_Order_Push";

	public static final String SERVER_PREFERENCE_MARKET_QUANTITIES = "MARKET_QUANTITIES";

	public static final String SERVER_PREFERENCE_HEDGE_SETTINGS = "HEDGE_PREFERENCE";
	public static final int ORDER_MODE_HEDGE = 2;
	public static final int ORDER_MODE_NON_HEDGE = 1;
	public static final String PREFERENCE_DEFAULT_HEDGE_SETTINGS_KEY = "preference_default_hedge_settings";

	public static final String INSTRUCTION_STATUS_REASON = "InstructionStatusReason";
	public static final String ORDER_STATUS_REASON = "OrderStatusReason";
	public static final String QUOTE_STATUS_REASON_LOOKUP = "QuoteStatusReason";
	public static final String CURRENCY_LOOKUP = "Currency";

	public static final int STATUS_REASON_DEALER_WATCH_LIST = 95;

	public static final String EXTRA_MARKET_INFO = "com.garvatix.ifx.intent_extra.market_info";
	public static final String EXTRA_MARKET_ID = "com.garvatix.ifx.intent_extra.market_id";
	public static final String EXTRA_MARKET_INFO_NEED_REQUESTED = "com.garvatix.ifx.intent_extra.market_info_need_requested";
	public static final String EXTRA_INSTRUMENT_BEAN = "com.garvatix.ifx.intent_extra.instrument_bean";
	public static final String EXTRA_ORDER_BEAN = "com.garvatix.ifx.intent_extra.order_bean";
	public static final String EXTRA_ALERT_BEAN = "com.garvatix.ifx.intent_extra.alert_bean";
	public static final String EXTRA_HISTORY_ITEM = "com.garvatix.ifx.intent_extra.history_item";
	public static final String EXTRA_HISTORY_ITEMS = "com.garvatix.ifx.intent_extra.history_items";
	public static final String EXTRA_REQUEST_CODE = "com.garvatix.ifx.intent_extra.request_code";
	public static final String EXTRA_OPTIONS = "com.garvatix.ifx.intent_extra.options";
	public static final String EXTRA_NEWS_ITEMS_ID = "com.garvatix.ifx.intent_extra.news_items_id";
	public static final String EXTRA_NEWS_ITEM_SELECTED_ID = "com.garvatix.ifx.intent_extra.news_item_selected_id";
	public static final String EXTRA_ORDER_ID = "com.garvatix.ifx.intent_extra.order_id";
	public static final String EXTRA_POSITION_ID = "com.garvatix.ifx.intent_extra.position_id";
	public static final String EXTRA_WATCH_LIST_DESCRIPTIONS = "com.garvatix.ifx.intent_extra.watch_list_descriptions";
	public static final String EXTRA_WATCH_LIST_NAME = "com.garvatix.ifx.intent_extra.watch_list_name";
	public static final String EXTRA_WATCH_LIST_INDEX = "com.garvatix.ifx.intent_extra.watch_list_index";
	public static final String EXTRA_STOP_AND_LIMIT_DATA = "com.garvatix.ifx.intent_extra.stop_and_limit_data";
	public static final String EXTRA_BUTTON_TEXT = "com.garvatix.ifx.intent_extra.button_text";
	public static final String EXTRA_LOGIN_TIMEOUT = "com.garvatix.ifx.intent_extra.login_timeout";
	public static final String EXTRA_LOGIN_ERROR_CODE = "com.garvatix.ifx.intent_extra.login_error_code";
	public static final String EXTRA_LOGIN_EXCEPTION_MESSAGE = "com.garvatix.ifx.intent_extra.login_exception_message";
	public static final String EXTRA_AUTO_LOGIN = "com.garvatix.ifx.intent_extra.auto_login";
	public static final String EXTRA_KILL_APP = "com.garvatix.ifx.intent_extra.kill_app";
	public static final String EXTRA_OCO_ORDER_BEAN = "com.garvatix.ifx.intent_extra.oco_order_bean";
	public static final String EXTRA_LIMIT_THRESHOLD_QUANTITY = "com.garvatix.ifx.intent_extra.limit_threshold_quantity";
	public static final String EXTRA_STOP_THRESHOLD_QUANTITY = "com.garvatix.ifx.intent_extra.stop_threshold_quantity";
	public static final String EXTRA_SHOW_GOOD_UNTIL_SECTION = "com.garvatix.ifx.intent_extra.show_good_until_section";
	public static final String EXTRA_POSITION_ACTIVITY_CLOSE_ACTION = "com.garvatix.ifx.intent_extra.position_activity_close_action";
	public static final String EXTRA_POSITION_ACTIVITY_CLOSE_DISABLED = "com.garvatix.ifx.intent_extra.position_activity_close_disabled";
	public static final String EXTRA_DETAILED_VIEW_ITEMS = "com.garvatix.ifx.intent_extra.detailed_view_items";
	public static final String EXTRA_DETAILED_VIEW_ID = "com.garvatix.ifx.intent_extra.detailed_view_position";
	public static final String EXTRA_HAD_OCO_ORDER = "com.garvatix.ifx.intent_extra.had_oco_order";
	public static final String EXTRA_ORDER_HISTORY_POSITION = "com.garvatix.ifx.intent_extra.order_history_position";
	public static final String EXTRA_POSITION_BEAN_FROM_DASHBOARD = "com.garvatix.ifx.intent_extra.position_bean_from_dashboard";
	public static final String EXTRA_POSITION_BEAN = "com.garvatix.ifx.intent_extra.position_bean";
	public static final String EXTRA_TRADE_HISTORY_POSITION = "com.garvatix.ifx.intent_extra.account_history_position";
	public static final String EXTRA_AFTER_TRADE_SCREEN_FLAG = "afterTradeScreenFlag";
	public static final String EXTRA_INITIAL_SCREEN_FLAG = "initialScreenFlag";
	public static final String EXTRA_ADD_PRICE_ALERT = "addPriceAlert";
	public static final String EXTRA_NOTIFICATION_RECEIVED = "notificationReceived";
	public static final String EXTRA_WATCHLIST_INFO = "watchlistInfo";
	public static final String EXTRA_ADD_TO_WATCHLIST = "addToWatchlist";
	public static final String EXTRA_SHOW_ATTACHED_POSITION = "showAttachedPosition";
	public static final String EXTRA_TRADE_DIRECTION = "com.garvatix.ifx.intent_extra.trade_direction";
	public static final String EXTRA_ORDER_INDEX = "com.garvatix.ifx.intent_extra.order_index";
	public static final String EXTRA_ORDER_PRICE = "com.garvatix.ifx.intent_extra.order_price";
	public static final String EXTRA_MAIN_ORDER_ID = "com.garvatix.ifx.intent_extra.main_order_id";
	public static final String EXTRA_QUANTITY_AMOUNT = "com.garvatix.ifx.intent_extra.quantity_amount";
	public static final String EXTRA_ORDER_REQUEST = "com.garvatix.ifx.intent_extra.order_request";
	public static final String EXTRA_TRADE_ORIGIN = "com.garvatix.ifx.intent_extra.trade_origin";
	public static final String EXTRA_SECONDARY_TAG = "com.garvatix.ifx.intent_extra.secondary_tag";
	public static final String EXTRA_PRIMARY_TAG = "com.garvatix.ifx.intent_extra.primary_tag";

    public static final String EXTRA_CHART_INTERVAL = "chart_interval";

	/**
	 * Status reason that generateNetworkErrorResponse gives to its synthetic responses;
	 * orderErrorMessage returns the stored error text directly when it sees -2.
	 */
	public static final int STATUS_NETWORK_ERROR = -2;

	public static final String CHART_OBJECT_TREND_LINE_1 = "TL1";
	public static final String CHART_OBJECT_TREND_LINE_2 = "TL2";
	public static final String CHART_OBJECT_SNAPPING_TREND_LINE_1 = "STL1";
	public static final String CHART_OBJECT_SNAPPING_TREND_LINE_2 = "STL2";

    public static final String CHART_DISPLAY_ORDERS_PREFERENCE = "chart_display_orders_preference";

    public static final String CHART_DISPLAY_POSITIONS_PREFERENCE = "chart_display_positions_preference";

    public static final String CHART_DISPLAY_AMALGAMATED_POSITION_PREFERENCE = "chart_display_amalgamated_position_preference";

	private static final int MAX_SPREAD_QUANTITY_DECIMAL_PLACES = 2;
	private static final int MAX_CFD_QUANTITY_DECIMAL_PLACES = 1;
	public static final int OPTION_MARKET_TYPE_ID = 1;

	public static final String GMT = "GMT";

	/**
	 * Tag id that findTag treats as standing for itself: a revived tag with this id is returned as
	 * is, without searching the tag tree.
	 */
	public static final int NO_TAG_ID = Integer.MIN_VALUE;
	public static final int ALL_FROM_SUB_GROUP_TAG_ID = -2147483646;
	public static final int MONTH_FOR_OPTIONS_TAG_ID = -2147483647;

    public static final String POPULAR_MARKETS_WL_CODE = "2147483647";


	// PRICE ALERTS STATES
	public static final String PRICE_ALERT_DELETED_STATE = "Deleted";
	public static final String PRICE_ALERT_ADDED_STATE = "Added";
	public static final String PRICE_ALERT_UPDATED_STATE = "Updated";
	public static final String PRICE_ALERT_TRIGGERED_STATE = "Triggered";

	public static final int MIN_DECIMAL_PLACES = 0;

	public static final int CITYINDEX_REGION_ANY = 0;

	public static final int CITYINDEX_REGION_AU = 1;
	public static final int CITYINDEX_REGION_SG = 2;
	public static final int CITYINDEX_REGION_AE_AR = 3;
	public static final int CITYINDEX_REGION_AE_NON_AR = 4;

	public static final int FOREX_REGION_ANY = 0;
	public static final int FOREX_REGION_US = 1;
	public static final int FOREX_REGION_JP = 2;
	public static final int FOREX_REGION_ZH = 3;
	public static final int FOREX_REGION_CA = 4;

	public static final int LIMIT = 3;
	public static final int STOP = 2;

	public static final int CRITERION_AT_OR_ABOVE = 1;
	public static final int CRITERION_AT_OR_BELOW = 2;
	/**
	 * Language value that makes setApplicationLocale fall back to the application's default
	 * locale.
	 */
	private static final String AUTO = "auto";

	/**
	 * Shared formatter with fixed US symbols, so prices always use '.' as the decimal separator
	 * whatever the device locale. Every use resets its grouping and digit limits inside a
	 * synchronized block on this object. A NumberFormat is not thread-safe, and without the lock
	 * the settings of one call would leak into a concurrent one.
	 */
	private static final NumberFormat priceFormat = DecimalFormat
			.getInstance(Locale.US);

	/**
	 * Applies a language choice. "auto" takes the application's default locale, and any other
	 * value becomes new Locale(language). The locale is stored on the application and also pushed
	 * into the base context's resources, so strings looked up afterwards resolve in that language.
	 * A null language throws at the equals call.
	 */
	public static void setApplicationLocale(Activity context, String language) {
		Locale locale;
		if (language.equals(AUTO)) {
			locale = ((TradingApplication) context.getApplication())
					.getDefaultLocale();
		} else {
			locale = new Locale(language);
		}
		((TradingApplication) context.getApplication())
				.setApplicationLocale(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		context.getBaseContext()
				.getResources()
				.updateConfiguration(config,
						context.getBaseContext().getResources()
								.getDisplayMetrics());
	}

	/**
	 * Resolves the theme by reading the public static field of R.style whose name matches
	 * themeResourceName. An unknown name throws inside the try, is logged, and leaves the
	 * application's theme id unchanged.
	 */
	public static void setApplicationTheme(Activity context,
			final String themeResourceName) {
		try {
			Field field = R.style.class.getField(themeResourceName);
			((TradingApplication) context.getApplication())
					.setThemeId(field.getInt(null));
		} catch (Exception ex) {
			Log.e(TAG, Log.getStackTraceString(ex));
		}
	}

	/**
	 * Same reflective lookup as the Activity overload, for callers that hold the application
	 * directly.
	 */
	public static void setApplicationTheme(TradingApplication application,
			final String themeResourceName) {
		try {
			Field field = R.style.class.getField(themeResourceName);
			application.setThemeId(field.getInt(null));
		} catch (Exception ex) {
			Log.e(TAG, Log.getStackTraceString(ex));
		}
	}

	/**
	 * Allows up to eight fraction digits and pads none, so 1.5 prints as "1.5".
	 */
	public static String decimalFormat(double d) {
		return format(d, MAX_FRACTIONAL_DIGITS);
	}

	/**
	 * The minimum pads with zeros and the maximum rounds; for example 12.3456 with 1 and 2 gives
	 * "12.35%".
	 */
	public static String formatPercents(double d, int decPlacesMin,
			int decPlacesMax) {
		String res = format(d, decPlacesMin, decPlacesMax);
		res += "%";
		return res;
	}

	public static String formatQuantity(double d) {
		return format(d, 2);
	}

	/**
	 * Prints a fixed number of decimals after clamping the count to 0..8. roundPrice(1.5, 3) gives
	 * "1.500", and a negative count gives a whole number.
	 */
	public static String roundPrice(double d, int decimalPlaces) {
		decimalPlaces = checkDecimalPlaces(decimalPlaces);
		return format(d, decimalPlaces, decimalPlaces);
	}

	/**
	 * Does not show 'thousands' grouping separators
	 */
	public static String format(double d, int decPlacesMax) {
		return format(d, 0, decPlacesMax);
	}

	/**
	 * All three settings are applied on every call because the shared formatter keeps whatever the
	 * previous caller left. Output is US-style without grouping, so format(1234.5, 2, 2) gives
	 * "1234.50". The result passes through removeNegativeSignInZeroCase, so format(-0.0001, 2)
	 * prints "0" instead of "-0".
	 */
	public static String format(double d, int decPlacesMin, int decPlacesMax) {
		synchronized (priceFormat) {
			priceFormat.setGroupingUsed(false);
			priceFormat.setMaximumFractionDigits(decPlacesMax);
			priceFormat.setMinimumFractionDigits(decPlacesMin);
			String s = priceFormat.format(d);
			return removeNegativeSignInZeroCase(s);
		}
	}

	/**
	 * @param s
	 *            Should be like + or - and number with decimal separator
	 *            
	 *            The point of method is to remove sign in cases like '-0.0' and
	 *            '-0'
	 */
	public static String removeNegativeSignInZeroCase(String s) {
		// The lookahead removes only the leading minus, and only when the rest is a single zero,
		// optionally followed by one separator character and further zeros. "-0.00" becomes
		// "0.00", while "-0.01" and "-10" stay unchanged.
		return s.replaceAll("^-(?=0(.0*)?$)", "");
	}

	/**
	 * -1 keeps the currency formatter's default number of fraction digits.
	 */
	public static String formatMoney(double d) {
		return formatMoney(d, -1);
	}

	/**
	 * Builds the sign, then the currency symbol, then the unsigned amount, so -12.5 with "USD"
	 * gives "-", the symbol and the amount, with no sign inside the number. Currency.getSymbol
	 * follows the default locale. An unknown code throws, the exception is swallowed, and the raw
	 * code is shown instead. "JPY" is forced to whole units.
	 */
	public static String formatMoneyWithCurrencyCode(String currencyCode,
			double d) {
		String format = "%s%s";
		int decimalsToDisplay = -1;
		if (d < 0) {
			format = "-" + format;
			d = Math.abs(d);
		}

		String currencySymnol = currencyCode;
		try {
			currencySymnol = Currency.getInstance(currencyCode).getSymbol();
		} catch (Exception e) {
		}

		if ("JPY".equals(currencyCode)) {
			decimalsToDisplay = 0;
		}

		return String.format(format, currencySymnol,
				formatMoney(d, decimalsToDisplay));
	}

	/**
	 * Uses the default locale's currency pattern with the symbol blanked. Grouping, separators and
	 * the default fraction digits therefore follow the device locale, unlike the US-style format
	 * methods above. A negative decimalsToDisplay leaves the maximum fraction digits untouched.
	 */
	public static String formatMoney(Double d, int decimalsToDisplay) {
		DecimalFormat f = (DecimalFormat) DecimalFormat.getCurrencyInstance();
		DecimalFormatSymbols symbols = f.getDecimalFormatSymbols();
		symbols.setCurrencySymbol("");
		f.setDecimalFormatSymbols(symbols);
		if (decimalsToDisplay >= 0) {
			f.setMaximumFractionDigits(decimalsToDisplay);
		}
		return f.format(d);
	}

	public static Date dateFromJSONString(String s) {
		Long tm;
		// Keeps the text between "(" and the signed offset when one is present, otherwise between
		// "(" and ")". For example, "/Date(1000+0100)/" gives 1000 ms, and the offset plays no part.
		if (s.contains("+")) {
			s = s.substring(s.indexOf("(") + 1, s.indexOf("+"));
		} else if (s.indexOf("-", s.indexOf("(") + 2) != -1) {
			s = s.substring(s.indexOf("(") + 1, s.indexOf("-", s.indexOf("(") + 2));
		} else {
			s = s.substring(s.indexOf("(") + 1, s.indexOf(")"));
		}
		// Text that is not a whole number makes Long.parseLong throw NumberFormatException;
		// nothing here catches it.
		tm = Long.parseLong(s);
		return new Date(tm);
	}

	public static Date parseDateFromResponseString(String s) {
		return parseDateFromResponseString(s, false);
	}

	/**
	 * Tolerant parser. Slashes and backslashes are stripped first, so both "/Date(...)/" and its
	 * JSON-escaped form reduce to "Date(...)". Group 2 of the pattern takes an optional run of '-'
	 * and then the shortest text before an optional signed offset and the closing ')', so
	 * "Date(-345+0100)" yields "-345". Input that does not match gives the epoch, Date(0). With
	 * strict false a non-numeric group is logged and also gives the epoch; with strict true it
	 * throws NumberFormatException.
	 */
	public static Date parseDateFromResponseString(String s, boolean strict) {
		// Example string : /\/Date\(-34534645656\+0100\)\//
		s = s.replaceAll("\\/", "");
		s = s.replaceAll("\\\\", "");
		Pattern p = Pattern.compile("(Date\\((-*.*?)([\\+\\-].*)?\\))");
		Matcher m = p.matcher(s);
		Date res = new Date(0);
		if (m.matches()) {
			// The matcher has matched the whole input, so replaceAll swaps the whole string for
			// group 2, which leaves just the timestamp text.
			String sTm = m.replaceAll("$2");
			if (strict) {
				res = new Date(Long.parseLong(sTm));
			} else {
				try {
					res = new Date(Long.parseLong(sTm));
				} catch (NumberFormatException nfe) {
					Log.w(TAG, nfe.toString());
				}
			}
		}
		return res;
	}

	/**
	 * Inverse of the parsers above: a Date becomes "/Date(ms)/" with no offset, and null becomes
	 * an empty string.
	 */
	public static String dateToJSONString(Date d) {
		if (d == null) {
			return "";
		}
		return JSON_DATE_PREFIX + d.getTime() + JSON_DATE_POSTFIX;
	}

	/**
	 * @param calendar
	 *            has non-UTC timeZone
	 * 
	 * @return number of millis in calendar that represent UTC time.
	 */
	public static long timeWithTimeZomeOffsetToMillis(Calendar calendar) {
		// Adds the zone's raw offset, which leaves out daylight saving. For a calendar in a zone
		// with a raw offset of +2 hours, 1000 ms becomes 7,201,000 ms. A null calendar yields 0.
		return calendar == null ? 0l
				: calendar.getTimeInMillis()
						+ calendar.getTimeZone().getRawOffset();
	}

	/**
	 * Parses with dateFromJSONString, so any offset in the text is ignored and the result is shown
	 * in the settings time zone.
	 */
	public static String formatDateTimeFromJson(String dateTime, Context context) {
		Date d = Common.dateFromJSONString(dateTime);
		return formatDateTime(d, context);
	}

	public static String formatDateTime(Date d, Context context) {
		return formatDate(d, context) + " " + formatTime(d, context);
	}

	/**
	 * Same as formatDateTime except that the date part uses the device's medium date format.
	 */
	public static String formatNewsDateTime(Date d, Context context) {
		String res = formatDate(d, context,
				DateFormat.getMediumDateFormat(context))
				+ " " + formatTime(d, context);
		return res;
	}

	/**
	 * The hour style follows the device's 12/24-hour setting. Locale.ENGLISH fixes the AM/PM
	 * markers to English, unlike formatTimeWithSeconds and formatChartTime, which use the default
	 * locale. The calendar is replaced so the time is rendered in the settings time zone rather
	 * than the JVM default.
	 */
	private static String formatTime(Date d, Context context) {
		SimpleDateFormat dateFormat = null;
		if (DateFormat.is24HourFormat(context)) {
			dateFormat = new SimpleDateFormat(TIME_24_FORMAT, Locale.ENGLISH);
		} else {
			dateFormat = new SimpleDateFormat(TIME_12_FORMAT, Locale.ENGLISH);
		}
		dateFormat.setCalendar(GregorianCalendar
				.getInstance(getSettingsTimeZone(context)));
		return dateFormat.format(d);
	}

	public static String formatTimeWithSeconds(Date d, Context context) {
		SimpleDateFormat dateFormat = null;
		if (DateFormat.is24HourFormat(context)) {
			dateFormat = new SimpleDateFormat(TIME_24_S_FORMAT);
		} else {
			dateFormat = new SimpleDateFormat(TIME_12_S_FORMAT);
		}
		dateFormat.setCalendar(GregorianCalendar
				.getInstance(getSettingsTimeZone(context)));
		return dateFormat.format(d);
	}

	/**
	 * Defaults the zone to the one chosen in settings; the three-argument overload lets a caller
	 * pass any zone.
	 */
	public static String formatChartDateTime(Date d, Context context) {
		return formatChartDateTime(d, context, getSettingsTimeZone(context));
	}

	public static String formatChartDateTime(Date d, Context context,
			TimeZone timeZone) {
		String res = formatDate(d, timeZone, DateFormat.getDateFormat(context))
				+ " " + formatChartTime(d, context, timeZone);
		return res;
	}

	/**
	 * Always includes seconds; only the hour style changes with the device setting.
	 */
	private static String formatChartTime(Date d, Context context,
			TimeZone timeZone) {
		SimpleDateFormat dateFormat = null;
		if (DateFormat.is24HourFormat(context)) {
			dateFormat = new SimpleDateFormat(CHART_TIME_24_FORMAT);
		} else {
			dateFormat = new SimpleDateFormat(CHART_TIME_12_FORMAT);
		}
		dateFormat.setCalendar(GregorianCalendar.getInstance(timeZone));
		return dateFormat.format(d);
	}

	public static String formatDate(Date d, Context context) {
		return formatDate(d, context, DateFormat.getDateFormat(context));
	}

	/**
	 * Changes the passed formatter by replacing its calendar, so a formatter shared with other
	 * code keeps the settings time zone afterwards.
	 */
	public static String formatDate(Date d, Context context,
			java.text.DateFormat dateFormatter) {
		dateFormatter.setCalendar(GregorianCalendar
				.getInstance(getSettingsTimeZone(context)));
		return dateFormatter.format(d);
	}

	public static String formatDate(Date d, TimeZone timeZone,
			java.text.DateFormat dateFormatter) {
		dateFormatter.setCalendar(GregorianCalendar.getInstance(timeZone));
		return dateFormatter.format(d);
	}

    /**
     * True only when the stored key is the second entry of time_zone_values, the same index that
     * getSettingsTimeZone maps to GMT. A key missing from the array gives -1 and therefore false.
     */
    public static boolean usingGMTTimeZone(Context context) {
        final String timeZoneKey = PreferenceManager.getDefaultSharedPreferences(context).getString(PREFERENCE_TIME_ZONE_KEY, context.getResources().getString(R.string.default_time_zone));
        int timeZoneIndex = Arrays.asList(context.getResources().getStringArray(R.array.time_zone_values)).indexOf(timeZoneKey);
        return timeZoneIndex == 1;
    }

	/**
	 * Maps the stored preference to a zone by its position in time_zone_values. Index 1 gives GMT.
	 * Index 0, any other index and an unknown key (indexOf returning -1) all give the device
	 * default.
	 */
	public static TimeZone getSettingsTimeZone(Context context) {
		String timeZoneKey = PreferenceManager.getDefaultSharedPreferences(
				context).getString(PREFERENCE_TIME_ZONE_KEY,
				context.getResources().getString(R.string.default_time_zone));

		TimeZone timeZone = null;
		switch (Arrays.asList(
				context.getResources().getStringArray(R.array.time_zone_values))
				.indexOf(timeZoneKey)) {
		case 0:
			timeZone = TimeZone.getDefault();
			break;
		case 1:
			timeZone = TimeZone.getTimeZone(GMT);
			break;
		default:
			timeZone = TimeZone.getDefault();
			break;
		}
		return timeZone;
	}

	/**
	 * Same shared-formatter setup as format(d, 0, 8), but the result skips
	 * removeNegativeSignInZeroCase, so a value that rounds to negative zero keeps its minus sign.
	 */
	public static String formatHistoryPrice(double d) {
		String res;
		synchronized (priceFormat) {
			priceFormat.setGroupingUsed(false);
			priceFormat.setMaximumFractionDigits(MAX_FRACTIONAL_DIGITS);
			priceFormat.setMinimumFractionDigits(MIN_DECIMAL_PLACES);
			res = priceFormat.format(d);
		}

		return res;
	}

	/**
	 * Integer division drops any sub-second remainder, so 125,400 ms becomes 125 s and prints as
	 * "2m 5s". Under one minute the minutes part is left out: 5,000 ms gives "5s", and 0 gives
	 * "0s".
	 */
	public static String getQuoteExpiresTime(int time) {
		String res = "";
		time = time / MILLISECONDS_IN_SECONDS;
		int minutes = time / SECONDS_IN_MINUTE;
		if (minutes != 0) {
			res += Integer.toString(minutes) + "m ";
		}

		int seconds = time % SECONDS_IN_MINUTE;
		res += Integer.toString(seconds) + "s";
		return res;

	}

	/**
	 * Removes expiry, option type, strike price and settings type parts from
	 * an option market name.
	 * 
	 * @param marketName
	 *            Market name
	 * @param marketInformationDTO
	 *            Market data that contains name components
	 * @return Formatted name
	 */
	public static String formatOptionMarketName(String marketName,
			ApiMarketInformationDTO marketInformationDTO) {
		// The parts go into one pattern in a fixed order, each preceded by lazy whitespace: month
		// abbreviation and two-digit year, option type, whole strike price, settings type. They
		// are removed only when they appear together and in that order. Values are inserted
		// unquoted, so any regex characters in them act as pattern syntax. With no parts present
		// the pattern is empty and the name comes back only trimmed.
		String name = marketName.trim();
		StringBuilder regexpBuild = new StringBuilder();
		if (marketInformationDTO.getExpiryUtc() != null) {
			// Exclude date part from name
			regexpBuild.append("\\s+?");
			// %tb with Locale.US gives the English three-letter month of the expiry calendar;
			// substring(2) keeps the last two digits of a four-digit year.
			regexpBuild.append(String.format(Locale.US, "%tb",
					marketInformationDTO.getExpiryUtc()));
			regexpBuild.append("\\s+?");
			regexpBuild.append(String.valueOf(
					marketInformationDTO.getExpiryUtc().get(Calendar.YEAR))
					.substring(2));
		}
		if (marketInformationDTO.getOptionType() != null) {
			// Exclude type part from name
			regexpBuild.append("\\s+?");
			regexpBuild.append(marketInformationDTO.getOptionType());
		}
		if (marketInformationDTO.getStrikePrice() != null) {
			// Exclude strike price part from name
			regexpBuild.append("\\s+?");
			// The strike price is cast to int after Math.abs, so fractions are dropped and no sign
			// appears in the pattern.
			regexpBuild.append(String.valueOf((int) Math
					.abs(marketInformationDTO.getStrikePrice())));
		}
		if (marketInformationDTO.getMarketSettingsType() != null) {
			// Exclude settings type part from name
			regexpBuild.append("\\s+?");
			regexpBuild.append(marketInformationDTO.getMarketSettingsType());
		}
		return name.replaceAll(regexpBuild.toString(), "");
	}

	/**
	 * Return watchlist from list of watchlists by watchlist id
	 * 
	 * @param id
	 *            id of watch list
	 * @param userWatchLists
	 *            all user watch lists
	 * @return watchlist if found, otherwise null
	 */
	public static ApiClientAccountWatchlistDTO getWatchlist(final String id,
			final List<ApiClientAccountWatchlistDTO> userWatchLists) {

		// do nothing if empty and null
		if (userWatchLists == null || userWatchLists.size() == 0) {
			return null;
		} else {
			// Linear search comparing each stored id with equals. The first match wins, and an id
			// that matches nothing gives null, just as an empty list does.
			for (int i = 0; i < userWatchLists.size(); i++) {
				if (userWatchLists.get(i).getWatchlistId().equals(id)) {
					return userWatchLists.get(i);
				}
			}
		}

		return null;

	}

	/**
	 * Remove market from watchlist
	 * 
	 * @param wl
	 *            Watchlist from which market should be removed
	 * @param market_id
	 *            Market for remove
	 */
	public static ApiClientAccountWatchlistDTO removeMarketFromWatchlist(
			final ApiClientAccountWatchlistDTO wl, int market_id) {
		// Returns the same object when the market is absent. Otherwise it builds a new watchlist
		// with the id, description and display order copied, holding every item except the market.
		// The new array is sized for exactly one removal, so the market id must occur only once.
		// The items are shared with wl, not copied.
		if (hasMarketInWatchlist(market_id, wl)) {
			ApiClientAccountWatchlistDTO res = new ApiClientAccountWatchlistDTO();
			res.setWatchlistId(wl.getWatchlistId());
			res.setWatchlistDescription(wl.getWatchlistDescription());
			res.setDisplayOrder(wl.getDisplayOrder());
			res.setItems(new ApiClientAccountWatchlistItemDTO[wl
					.getItems().length - 1]);

			int newI = 0;
			for (int i = 0; i < wl.getItems().length; i++) {
				if (wl.getItems()[i].getMarketId() != market_id) {
					res.getItems()[newI++] = wl.getItems()[i];
				}
			}

			return res;
		} else {
			return wl;
		}
	}

	/**
	 * Move market from one place to other
	 * 
	 * @param wl
	 *            Watchlist within which market should be moved
	 * @param fromIndex
	 *            Moved position
	 * @param toIndex
	 *            New position
	 * @return watch list with new order of markets
	 */
	public static ApiClientAccountWatchlistDTO moveMarketInWatchlist(
			final ApiClientAccountWatchlistDTO wl, int fromIndex, int toIndex) {
		// The result is a new watchlist, but its items are the same objects as in wl, so
		// renumbering the display orders below also changes the items seen through wl.
		ApiClientAccountWatchlistDTO res = new ApiClientAccountWatchlistDTO();
		res.setWatchlistId(wl.getWatchlistId());
		res.setWatchlistDescription(wl.getWatchlistDescription());
		res.setDisplayOrder(wl.getDisplayOrder());
		// Do not delete market - create empty array
		res.setItems(new ApiClientAccountWatchlistItemDTO[wl.getItems().length]);

		List<ApiClientAccountWatchlistItemDTO> watchlistItems = new ArrayList<ApiClientAccountWatchlistItemDTO>(
				Arrays.asList(wl.getItems()));
		// Example with items [A, B, C]. fromIndex 0 and toIndex 2 removes A, finds 2 past the end
		// of [B, C], and appends, giving [B, C, A]. fromIndex 2 and toIndex 0 gives [C, A, B]. An
		// out-of-range fromIndex leaves the order as it was.
		if (fromIndex >= 0 && fromIndex < watchlistItems.size()) {
			ApiClientAccountWatchlistItemDTO item = watchlistItems
					.remove(fromIndex);
			if (toIndex >= 0 && toIndex < watchlistItems.size()) {
				watchlistItems.add(toIndex, item);
			} else {
				watchlistItems.add(item);
			}
		}
		// The list is the same size as the array, so toArray fills res's array in place instead of
		// allocating a new one.
		watchlistItems.toArray(res.getItems());

		// Display orders are rewritten to the array positions 0..n-1 so they agree with the new
		// order.
		for (int i = 0; i < res.getItems().length; i++) {
			res.getItems()[i].setDisplayOrder(i);
		}

		return res;
	}

	/**
	 * Picks the message source by instruction status. The error status STATUS_ID_ERROR_GTS uses
	 * the server's original text; any other status looks up reasonCode among the instruction
	 * status reasons for the locale's language.
	 */
	public static String codeInstructionMessage(int issueCode, int reasonCode,
			Locale locale, String originalErrorMessage) {
		String resultStatus = "";
		if (issueCode != STATUS_ID_ERROR_GTS) {
			resultStatus = CommonController.getInstructionStatusReason(
					reasonCode, locale.getLanguage());
		} else {
			resultStatus = originalErrorMessage;
		}
		return resultStatus;
	}

	/**
	 * Order status reason 1, the value isTradeSuccessful treats as success, yields an empty
	 * string. Any other code is looked up and appended to prefix.
	 */
	public static String codeOrderMessage(String prefix, int orderIssueCode,
			Locale locale) {
		if (1 == orderIssueCode) {
			return "";
		}
		return prefix
				+ CommonController.getOrderStatusReason(orderIssueCode,
						locale.getLanguage());
	}

	private static String codeQuoteMessage(String prefix, int quoteIssueCode,
			Locale locale) {
		return prefix
				+ CommonController.getQuoteStatusReason(quoteIssueCode,
						locale.getLanguage());
	}

	public static String quoteErrorMessage(QuoteDTO orderError, Locale locale) {
		return codeQuoteMessage("", orderError.getReasonId(), locale);
	}

	/**
	 * Assembles a multi-line error text from an order response. It starts with the
	 * instruction-level reason. Then come lines for each order, its OCO order and the stops and
	 * limits in their if-done lists, and finally the quote, each with a localized prefix. Orders
	 * whose reason is 1 contribute nothing, because codeOrderMessage returns an empty string for
	 * them.
	 */
	public static String orderErrorMessage(ApiTradeOrderResponseDTO trade,
			Resources res, Locale locale) {
        String divider = "\n";
		String itemsAddPrefix = divider + res.getString(R.string.order) + ": ";
		String addItemsAddPrefixOCO = divider + res.getString(R.string.oco_order) + ": ";
		String addItemsAddPrefixOCOStop = divider + res.getString(R.string.oco_order) + " " + res.getString(R.string.stop) + ": ";
		String addItemsAddPrefixOCOLimit = divider + res.getString(R.string.oco_order) + " " + res.getString(R.string.limit) + ": ";
		String addItemsAddPrefixStop = divider + res.getString(R.string.stop) + ": ";
		String addItemsAddPrefixLimit = divider + res.getString(R.string.limit) + ": ";
		String addItemsAddQuotePrefix = divider + res.getString(R.string.quote) + ": ";

		// -2 is STATUS_NETWORK_ERROR, which generateNetworkErrorResponse sets together with a
		// ready-made connection message, so that text becomes the whole result.
		if (trade.getStatusReason() == -2) {
			// connection_problems
			return trade.getErrorMessage();
		}
		String resultStatus = "";
		// Status reason 75 changes the layout: there is no instruction-level line, order lines use
		// a bare line break as their prefix, and no Details heading is added below.
		if (trade.getStatusReason() != 75) {
			resultStatus = codeInstructionMessage(trade.getStatus(), trade.getStatusReason(), locale, trade.getErrorMessage());
		}
		String resultOrderStatus = "";
		if ((trade.getOrders() != null) && (trade.getOrders().length != 0)) {
			for (int i = 0; i < trade.getOrders().length; i++) {
				if (trade.getStatusReason() != 75) {
					resultOrderStatus += codeOrderMessage(itemsAddPrefix,
							trade.getOrders()[i].getStatusReason(), locale);
				} else {
					resultOrderStatus += codeOrderMessage(divider,
							trade.getOrders()[i].getStatusReason(), locale);
				}
				if (trade.getOrders()[i].getOCO() != null){
					resultOrderStatus += codeOrderMessage(addItemsAddPrefixOCO,
							trade.getOrders()[i].getOCO().getStatusReason(), locale);
					if (trade.getOrders()[i].getOCO().getIfDone() != null) {
						for (int j = 0; j < trade.getOrders()[i].getOCO().getIfDone().length; j++){
							if (trade.getOrders()[i].getOCO().getIfDone()[j].getStop() != null){
								resultOrderStatus += codeOrderMessage(addItemsAddPrefixOCOStop,
										trade.getOrders()[i].getOCO().getIfDone()[j].getStop().getStatusReason(), locale);
							}
							if (trade.getOrders()[i].getOCO().getIfDone()[j].getLimit() != null){
								resultOrderStatus += codeOrderMessage(addItemsAddPrefixOCOLimit,
										trade.getOrders()[i].getOCO().getIfDone()[j].getLimit().getStatusReason(), locale);
							}
						}
					}
				}
				if (trade.getOrders()[i].getIfDone() != null){
					for (int j = 0; j < trade.getOrders()[i].getIfDone().length; j++){
						if (trade.getOrders()[i].getIfDone()[j].getStop() != null){
							resultOrderStatus += codeOrderMessage(addItemsAddPrefixStop,
									trade.getOrders()[i].getIfDone()[j].getStop().getStatusReason(), locale);
						}
						if (trade.getOrders()[i].getIfDone()[j].getLimit() != null){
							resultOrderStatus += codeOrderMessage(addItemsAddPrefixLimit,
									trade.getOrders()[i].getIfDone()[j].getLimit().getStatusReason(), locale);
						}
					}
				}
			}
		}
		if (trade.getQuote() != null) {
			resultOrderStatus += codeQuoteMessage(addItemsAddQuotePrefix, trade
					.getQuote().getStatusReason(), locale);
		}
		// The heading goes before the collected lines only when at least one line exists, so a
		// fully successful order list adds nothing.
		if (resultOrderStatus.length() > 0 && trade.getStatusReason() != 75) {
			resultOrderStatus = divider + res.getString(R.string.details)
					+ ": " + resultOrderStatus;
		}

		return resultStatus + resultOrderStatus;
	}

	/**
	 * Simpler variant for simulated trades. Only main orders are read, each with an empty prefix,
	 * so several reasons run together without separators. The original message passed on is empty,
	 * so the error status STATUS_ID_ERROR_GTS produces no instruction text.
	 */
	public static String tradeSimulateErrorMessage(ApiSimulateTradeOrderResponseDTO trade,
			Resources res, Locale locale) {
		String resultStatus = "";
		String resultOrderStatus = "";
		if (trade.getStatusReason() != 75) {
			resultStatus = codeInstructionMessage(trade.getStatus(), trade.getStatusReason(), locale, "");
		}
		if ((trade.getOrders() != null) && (trade.getOrders().length != 0)) {
			for (int i = 0; i < trade.getOrders().length; i++) {
				resultOrderStatus += codeOrderMessage("",
						trade.getOrders()[i].getStatusReason(), locale);
			}
		}
		if (resultOrderStatus.length() > 0 && trade.getStatusReason() != 75) {
			resultOrderStatus = "\n" + res.getString(R.string.details)
					+ ": " + resultOrderStatus;
		}
		return resultStatus + resultOrderStatus;
	}

	public static String orderStreamingErrorMessage(OrderDTO order,
			Locale locale) {
		return codeOrderMessage("", order.getReasonId(), locale);
	}

	public static String dmaOrderStreamingErrorMessage(DmaOrderDTO order,
			Locale locale) {
		return codeOrderMessage("", order.getStatusReasonId(), locale);
	}

	/**
	 * Copies the if-done data of an existing order into a request. When an OCO order exists it
	 * also builds a fresh OCO request from that order's fields, always marked not guaranteed
	 * whatever the source says. The if-done arrays are assigned, not cloned, so the request and
	 * the result share them.
	 */
	public static void fillOrderRequest(
			NewStopLimitOrderRequestDTO orderRequest,
			ApiStopLimitOrderDTO result) {
		orderRequest.setIfDone(result.getIfDone());
		if (result.getOcoOrder() != null) {
			NewStopLimitOrderRequestDTO ocoOrderRequest = new NewStopLimitOrderRequestDTO();
			ocoOrderRequest.setDirection(result.getOcoOrder()
					.getDirection());
			ocoOrderRequest.setIfDone(result.getOcoOrder()
					.getIfDone());
			ocoOrderRequest.setGuaranteed(false);
			ocoOrderRequest.setAutoRollover(result.getOcoOrder()
					.isAutoRollover());
			ocoOrderRequest.setTriggerPrice(result.getOcoOrder()
					.getTriggerPrice());
			ocoOrderRequest.setQuantity(result.getOcoOrder()
					.getQuantity());
			ocoOrderRequest.setApplicability(result.getOcoOrder()
					.getApplicability());
			ocoOrderRequest.setExpiryDateTimeUTC(result.getOcoOrder()
					.getExpiryDateTimeUTC());
			ocoOrderRequest
					.setOrderId(result.getOcoOrder().getOrderId());
			orderRequest.setOcoOrder(ocoOrderRequest);
		}
	}


	/**
	 * Decides whether an edit changed a stop/limit pair. A missing new pair counts as a change
	 * only if the old pair had a stop or a limit. For stops present on both sides, trailing
	 * distance is compared first, and the trigger price only when the old stop's distance is below
	 * EPS. Quantity, guaranteed flag, applicability and, for GTD, expiry follow. Limits compare
	 * quantity, trigger price, applicability and GTD expiry.
	 */
	public static boolean isStopLimitOrderAmended(ApiIfDoneDTO newIfDoneDTO,
			ApiIfDoneDTO oldIfDoneDTO) {
		ApiStopLimitOrderDTO oldStop = null;
		ApiStopLimitOrderDTO oldLimit = null;

		if (oldIfDoneDTO != null) {
			oldStop = oldIfDoneDTO.getStop();
			oldLimit = oldIfDoneDTO.getLimit();
		}
		if (newIfDoneDTO == null) {
			if (oldStop != null || oldLimit != null) {
				return true;
			} else {
				return false;
			}
		}

		// XOR is true when exactly one side is null, that is, when a stop or a limit was added or
		// removed.
		if (((oldStop == null) ^ (newIfDoneDTO.getStop() == null))
				|| ((oldLimit == null) ^ (newIfDoneDTO.getLimit() == null))) {
			return true;
		}

		if (oldStop != null && newIfDoneDTO.getStop() != null) {
			if (!(Math.abs(oldStop.getTrailingDistance()
					- newIfDoneDTO.getStop().getTrailingDistance()) < EPS)) {
				return true;
			}

			// both are not trailing stops
			//trailing stops have distance set to 0
			if (oldStop.getTrailingDistance() < EPS) {
				// different order prices
				if (Math.abs(oldStop.getTriggerPrice()
						- newIfDoneDTO.getStop().getTriggerPrice()) > EPS) {
					return true;
				}
			}
		}

		// && binds tighter than ||, so the last alternative reads: same applicability, which is
		// GTD, a non-null new expiry, and a different expiry. A null new expiry on a GTD stop
		// therefore never counts as a change.
		if (oldStop != null
				&& newIfDoneDTO.getStop() != null
				&& (Math.abs(oldStop.getQuantity()
						- newIfDoneDTO.getStop().getQuantity()) > EPS
						|| oldStop.isGuaranteed() != newIfDoneDTO.getStop()
								.isGuaranteed()
						|| !newIfDoneDTO.getStop().getApplicability()
								.equals(oldStop.getApplicability())
						|| newIfDoneDTO.getStop().getApplicability()
								.equals(oldStop.getApplicability())
						&& GTD_STR.equals(oldStop.getApplicability())
						&& newIfDoneDTO
								.getStop()
								.getExpiryDateTimeUTC() != null
						&& !newIfDoneDTO
								.getStop()
								.getExpiryDateTimeUTC()
								.equals(oldStop
										.getExpiryDateTimeUTC()))) {
			return true;
		}

		// Limits have no trailing distance, so their trigger price is always compared; the GTD
		// expiry clause groups the same way as for stops.
		if (oldLimit != null
				&& newIfDoneDTO.getLimit() != null
				&& (Math.abs(oldLimit.getQuantity()
						- newIfDoneDTO.getLimit().getQuantity()) > EPS
						|| Math.abs(oldLimit.getTriggerPrice()
								- newIfDoneDTO.getLimit().getTriggerPrice()) > EPS
						|| !newIfDoneDTO.getLimit().getApplicability()
								.equals(oldLimit.getApplicability())
						|| newIfDoneDTO.getLimit().getApplicability()
								.equals(oldLimit.getApplicability())
						&& GTD_STR.equals(oldLimit.getApplicability())
						&& newIfDoneDTO
								.getLimit()
								.getExpiryDateTimeUTC() != null
						&& !newIfDoneDTO
								.getLimit()
								.getExpiryDateTimeUTC()
								.equals(oldLimit
										.getExpiryDateTimeUTC()))) {
			return true;
		}

		return false;
	}

	/**
	 * Compares the arrays pair by pair at equal indexes. Null and empty are treated alike, and a
	 * difference in length counts as a change. Pairs in a different order also count as a change
	 * even when the same pairs are present.
	 */
	public static boolean isStopLimitOrderAmended(ApiIfDoneDTO[] dto,
			ApiIfDoneDTO[] oldDtos) {
		boolean isDtoEmpty = (dto == null || dto.length == 0) ? true : false;
		boolean isOldDtosEmpty = (oldDtos == null || oldDtos.length == 0) ? true
				: false;

		if (isDtoEmpty && isOldDtosEmpty) {
			return false;
		} else if (isDtoEmpty != isOldDtosEmpty) {
			return true;
		} else {
			if (dto.length != oldDtos.length) {
				return true;
			}
			for (int i = 0; i < dto.length; i++) {
				if (isStopLimitOrderAmended(dto[i], oldDtos[i])) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Copies applicability, direction, expiry, order id, quantity and trigger price, and
	 * deep-clones the if-done array through cloneIfDone. Any other request fields keep the values
	 * of a fresh NewStopLimitOrderRequestDTO. Null gives null.
	 */
	public static NewStopLimitOrderRequestDTO cloneOcoOrder(final NewStopLimitOrderRequestDTO ocoOrder) {
		if (ocoOrder != null) {
			NewStopLimitOrderRequestDTO res = new NewStopLimitOrderRequestDTO();
			res.setApplicability(ocoOrder.getApplicability());
			res.setDirection(ocoOrder.getDirection());
			res.setExpiryDateTimeUTC(ocoOrder.getExpiryDateTimeUTC());
			res.setOrderId(ocoOrder.getOrderId());
			res.setQuantity(ocoOrder.getQuantity());
			res.setTriggerPrice(ocoOrder.getTriggerPrice());

			res.setIfDone(cloneIfDone(ocoOrder.getIfDone()));
			return res;
		}
		return null;
	}

	/**
	 * Get deep clone of array of ifDoneDto objects.
	 */
	public static ApiIfDoneDTO[] cloneIfDone(
			final ApiIfDoneDTO... ifDoneDtos) {
		if (ifDoneDtos == null) {
			return null;
		}

		// The result keeps the input's length and positions: a null entry stays null at its index,
		// because index advances for every element, not only for copied ones.
		ApiIfDoneDTO[] res = new ApiIfDoneDTO[ifDoneDtos.length];
		int index = 0;
		for (final ApiIfDoneDTO dto : ifDoneDtos) {
			if (dto != null) {
				ApiIfDoneDTO ifDoneDto = new ApiIfDoneDTO();

				// Stop and limit are cloned separately through cloneSl, so the copy shares no stop
				// or limit objects with the source.
				ifDoneDto.setLimit(cloneSl(dto.getLimit()));
				ifDoneDto.setStop(cloneSl(dto.getStop()));

				res[index] = ifDoneDto;
			}
			++index;
		}
		return res;
	}

	/**
	 * Scans in order and returns the first stop (stopOrder true) or the first limit (stopOrder
	 * false), skipping null entries and pairs without that side. Returns null when none is found.
	 */
	public static ApiStopLimitOrderDTO getFirstValidSLOrder(boolean stopOrder,
			final ApiIfDoneDTO... ifDoneDtos) {
		for (final ApiIfDoneDTO dto : ifDoneDtos) {
			if (dto == null)
				continue;
			if (stopOrder && dto.getStop() != null) {
				return dto.getStop();
			} else if ((!stopOrder) && dto.getLimit() != null) {
				return dto.getLimit();
			}
		}
		return null;
	}

	/**
	 * Get deep clone of sl
	 */
	public static ApiStopLimitOrderDTO cloneSl(
			final ApiStopLimitOrderDTO sl) {
		if (sl == null) {
			return null;
		}
		// Relies on ApiStopLimitOrderDTO.clone. If that throws CloneNotSupportedException the
		// exception is swallowed and null is returned, the same as for a null input.
		ApiStopLimitOrderDTO res = null;
		try {
			res = sl.clone();
		} catch (CloneNotSupportedException e) {
		}

		return res;
	}

	/**
	 * Splits the price into digit groups and applies them to the view.
	 * 
	 * @param price
	 * @param view
	 *            view for price
	 * @param status
	 *            also used as the number of decimal places when rounding the
	 *            price
	 */
	public static void applyPriceToView(double price, SplitPriceView view,
			int status) {
		// Chooses how many trailing characters form the low part: 2 for status 1, none for status
		// 2 or 4, and 1 otherwise.
		if (status == 1) {
			splitPrice(price, view, status, 2);
		} else if (status != 2 && status != 4) {
			splitPrice(price, view, status, 1);
		} else {
			splitPrice(price, view, status, 0);
		}
	}

	private static void splitPrice(double price, SplitPriceView view,
			int status, int priceLoDigitCount) {
		// Negative prices, such as EMPTY_PRICE, blank all three parts.
		if (price < 0) {
			view.setPriceDigits("", "", "");
		} else {
			// roundPrice clamps status to 0..8 and uses it as the fixed number of decimals, so the
			// split below works on the characters of that string.
			String priceString = roundPrice(price, status);

			// integerDigits is the length of the whole string. The low part is its last
			// priceLoDigitCount characters, the high part is up to two characters before that, and
			// the rest is the integer part; short strings leave the leading parts empty. Example:
			// 1.23456 with status 5 gives "1.23456": low "6", high "45", integer part "1.23". With
			// status 1 the string is "1.2", and two low characters give low ".2", high "1" and an
			// empty integer part.
			int integerDigits = priceString.length();
			int fractionalLow = integerDigits
					- (integerDigits <= priceLoDigitCount ? integerDigits
							: priceLoDigitCount);
			int fractionalHigh = fractionalLow
					- (fractionalLow <= 2 ? fractionalLow : 2);

			String priceFractionalLo = priceString.substring(fractionalLow,
					integerDigits);
			String priceFractionalHi = priceString.substring(fractionalHigh,
					fractionalLow);
			String priceIntegerPart = priceString.substring(0, fractionalHigh);

			view.setPriceDigits(priceFractionalLo, priceFractionalHi,
					priceIntegerPart);
		}
	}

	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating: 6 dp at density 2.75 gives 16.5
	 * + 0.5 = 17 px.
	 */
	public static int dpToPx(int dp, Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		int px = (int) (dp * density + 0.5f);
		return px;
	}

	public static boolean hasMarketInWatchlist(int marketId,
			final ApiClientAccountWatchlistDTO wl) {
		// A null watchlist or a null items array counts as not containing the market.
		if (wl != null && wl.getItems() != null) {
			ApiClientAccountWatchlistItemDTO[] items = wl
					.getItems();
			for (ApiClientAccountWatchlistItemDTO item : items) {
				if (item.getMarketId() == marketId) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Quantity fields allow at most eight characters. Markets of settings type 2, the same test
	 * isCFDMarket uses, accept one decimal place; all others accept two. Both branches install the
	 * same key listener.
	 */
	public static void setQuantityFilters(final EditText et, final ApiMarketInformationDTO instrument) {
		if (instrument.getMarketSettingsTypeId() == 2) {
			et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_EDIT_LENGTH),
					new DecimalPlacesFilter(MAX_CFD_QUANTITY_DECIMAL_PLACES) });
			et.setKeyListener(new SimpleDigitsKeyListener(false, true));
		} else {
			et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_EDIT_LENGTH),
					new DecimalPlacesFilter(MAX_SPREAD_QUANTITY_DECIMAL_PLACES) });
			et.setKeyListener(new SimpleDigitsKeyListener(false, true));
		}
	}

	/**
	 * Limits input to eight characters with at most priceDecimalPlaces decimals, unsigned.
	 */
	public static void setPriceFilters(final EditText et, final int priceDecimalPlaces) {
		et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_EDIT_LENGTH),
				new DecimalPlacesFilter(priceDecimalPlaces) });
		et.setKeyListener(new SimpleDigitsKeyListener(false, true));
	}

    public static void setDecimalFilters(final EditText et, final int numDecimalPlaces) {
        et.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(MAX_EDIT_LENGTH),
                new DecimalPlacesFilter(true, numDecimalPlaces)
        });
        et.setKeyListener(new SimpleDigitsKeyListener(true, true));
    }

	/**
	 * Unlike the other filter setters, this one adds no length limit, and the signed flag goes to
	 * both the filter and the key listener.
	 */
	public static void setPriceInputFieldFilters(final EditText et, final int priceInputDecimalPlaces, boolean signed) {
		et.setFilters(new InputFilter[]{new DecimalPlacesFilter(signed, priceInputDecimalPlaces)});
		et.setKeyListener(new SimpleDigitsKeyListener(signed, true));
	}

	public static boolean isFXMarket(final ApiMarketInformationDTO market) {
		return market != null
				&& market.getMarketUnderlyingTypeId() == 4;
	}

	public static boolean isCFDMarket(final ApiMarketInformationDTO market) {
		return market != null
				&& market.getMarketSettingsTypeId() == 2;
	}

	public static boolean isSpreadMarket(final ApiMarketInformationDTO market) {
		return market != null
				&& market.getMarketSettingsTypeId() == 1;
	}

	public static boolean isOptionMarket(final ApiMarketInformationDTO market) {
		return market != null
				&& market.getMarketTypeId() == OPTION_MARKET_TYPE_ID;
	}

	/**
	 * Recognised purely by the underlying RIC code ending in ".L"; an empty code never matches.
	 */
	public static boolean isLSEMarket(final ApiMarketInformationDTO market) {
		return market != null
				&& !TextUtils.isEmpty(market.getUnderlyingRicCode())
				&& market.getUnderlyingRicCode().endsWith(".L");
	}

	public static void showNotAllowedDialog(final int reasonId,
			final ThemeLanguageAwareActivity activity) {
		CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(
				activity);
		builder.setLayout(R.layout.section_alert_dialog_ok);
		builder.setTitle(R.string.not_allowed);
		builder.setMessage(reasonId);
		builder.setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		builder.setCancelable(true);
		builder.show();
	}

	/**
	 * A premium unit of 1 selects the "times" string and anything else the percent string. The
	 * premium fills the format with up to eight decimals.
	 */
	public static String formatGuaranteedInfoMessage(
			final ApiMarketInformationDTO marketInfo, Resources resources) {
		return String.format(isMultipleOfQuantity(
				marketInfo.getGuaranteedOrderPremiumUnits()) ? resources
						.getString(R.string.charge_is_units_times) : resources
						.getString(R.string.charge_is_units_percent),
						decimalFormat(marketInfo.getGuaranteedOrderPremium()));
	}

	/**
	 * A null trade counts as unsuccessful; otherwise the decision uses the instruction status and
	 * status reason.
	 */
	public static boolean isTradeSuccessful(
			final ApiTradeOrderResponseDTO trade) {
		return trade != null
				&& isTradeSuccessful(trade.getStatus(), trade.getStatusReason());
	}

	/**
	 * Success needs the first order to have status 8 and a status reason listed in
	 * STATUS_REASON_DMA; only the first order is inspected.
	 */
	public static boolean isDmaTradeSuccessful(
			final ApiTradeOrderResponseDTO trade) {
		return trade != null
				&& trade.getOrders() != null
				&& trade.getOrders().length > 0
				&& trade.getOrders()[0].getStatus() == 8
				&& checkDmaStatusReason(trade.getOrders()[0].getStatusReason());
	}

	public static boolean isDmaOrderSuccessful(
			final ApiTradeDmaOrderResponseDTO order) {
		return order.isCancelSuccess();
	}

	/**
	 * Class as holder for calculated PnL values
	 * 
	 * @see #calculatePnL(OpenPositionsAdapterDTO, ApiMarketInformationDTO)
	 */
	public static class PnLInfo {
		/**
		 * Starts true, so a PnLInfo returned early from calculatePnL reads as empty; only a
		 * complete calculation sets it to false.
		 */
		public boolean Empty = true;
		public double PnL;
		public String PnlCurrency;

		@Override
		public String toString() {
			return PnLInfo.class.getSimpleName() + "@"
					+ Integer.toHexString(hashCode()) + ":[PnL=" + PnL
					+ ";Currency=" + PnlCurrency + "]";
		}
	}

	/**
	 * Utility method that calculates PnL value. Streaming data is used when
	 * streaming calculation is enabled; otherwise the cached PnL value of the
	 * position is used.
	 * 
	 * @param position
	 *            Position data that is being shown (By default PnL info)
	 * @param market
	 *            Corresponding market data
	 * @return PnL data that are either taken from position or calculated via
	 *         streaming.
	 */
	public static PnLInfo calculatePnL(
			final OpenPositionsAdapterDTO position,
			final ApiMarketInformationDTO market) {
		return calculatePnL(position, market, false);
	}

	/**
	 * Utility method that calculates PnL value. Streaming data is used when
	 * streaming calculation is enabled or forced; otherwise the cached PnL
	 * value of the position is used.
	 * 
	 * @param position
	 *            Position data that is being shown (By default PnL info)
	 * @param market
	 *            Corresponding market data
	 * @param forceStreaming
	 *            Pass <code>true</code> if you need to force streaming
	 * @return PnL data that are either taken from position or calculated via
	 *         streaming.
	 */
	public static PnLInfo calculatePnL(
			final OpenPositionsAdapterDTO position,
			final ApiMarketInformationDTO market, boolean forceStreaming) {
		// First decides whether to convert currency, then takes PnL from streaming prices or the
		// position's server value, then attaches the currency. Conversion applies only to CFD
		// markets with FX conversion enabled on the Controller. It is dropped when the position
		// already uses the account currency or no rates exist. Streaming needs a quantity
		// conversion factor and a current price above -1; the server path needs a non-null
		// ProfitAndLoss. If the needed data is missing, the result is empty.
		PnLInfo res = new PnLInfo();
		if (position == null || market == null) {
			return res;
		}

		// Read once into a local, so both branch points below follow the same path.
		boolean calculateStreamingData = Controller.calculateStreamingData;
		boolean enableFXConversion = Controller.getInstance()
				.isEnableFXRateConversion()
				&& isCFDMarket(market);
		int targetCurrencyId = -1;
		ApiConversionRateDTO[] conversionRate = null;
		if (enableFXConversion) {
			// Currency id that will be used for streaming PnL -
			// got by client account currency id
			targetCurrencyId = Common.getCurrencyId(Controller.getInstance()
					.getClientAccountCurrency());
			conversionRate = Controller.getInstance().getConversionRateInfo(
					position.getCurrencyId(), targetCurrencyId);
			if (position.getCurrencyId() == targetCurrencyId
					|| conversionRate == null || conversionRate.length == 0) {
				enableFXConversion = false;
			}
		}

		if (calculateStreamingData || forceStreaming) {
			if (market.getQuantityConversionFactor() != null
					&& position.getCurrentPrice() > -1) {
				res.PnL = PNLCalculations.calculatePnLForPosition(position,
						market);
			} else {
				res.Empty = true;
				return res;
			}
		} else {
			if (position.getProfitAndLoss() != null) {
				res.PnL = position.getProfitAndLoss();
			} else {
				res.Empty = true;
				return res;
			}
		}

		if (calculateStreamingData || forceStreaming) {
			res.PnlCurrency = getCurrency(enableFXConversion ? targetCurrencyId
					: position.getCurrencyId());
			if (enableFXConversion) {
				res.PnL = Common.convertFX(conversionRate, res.PnL,
						position.getDirection(), position.getCurrencyId(),
						targetCurrencyId);
			}
		} else {
			// The server path takes the currency code from the position's
			// OteConvertedCurrencyISOCode and applies no conversion.
			res.PnlCurrency = position.getOteConvertedCurrencyISOCode();
		}
		res.Empty = false;
		return res;
	}

	/**
	 * Helper method for calculating PnL when displaying positions
	 * 
	 * @param conversionRate
	 *            Rates for currencies
	 * @param PnL
	 *            PnL in base currency
	 * @param direction
	 * @param currencyId
	 * @param clientAccountCurrencyId
	 * @return PnL in target currency
	 */
	public static double convertFX(
			final ApiConversionRateDTO[] conversionRate, double PnL,
			final String direction, int currencyId, int clientAccountCurrencyId) {
		// With one rate, a buy uses the bid and anything else the offer. The amount is multiplied
		// when the rate's from-currency is the source and divided otherwise: 100 with bid 1.1 from
		// source to target gives 110, and in the opposite orientation 100 / 1.1 ≈ 90.91. A rate at
		// or below EPS, a null array or any other array length returns the amount unchanged.
		if (conversionRate != null) {
			if (conversionRate.length == 1) {
				// Currencies was got directly
				double rate;
				if (Common.BUY.equalsIgnoreCase(direction)) {
					rate = conversionRate[0].getBid();
				} else {
					rate = conversionRate[0].getOffer();
				}
				if (rate > EPS) {
					return conversionRate[0].getFromCurrencyId() == currencyId ? PnL
							* rate
							: PnL / rate;
				}
			} else if (conversionRate.length == 2) {
				// Two rates chain through an intermediate currency, the one in cr1 that is not the
				// source. The amount is converted into that currency with cr1, then from it to the
				// account currency with cr2, each step following the one-rate rules above.
				ApiConversionRateDTO cr1 = conversionRate[0], cr2 = conversionRate[1];
				int currencyMiddleId = cr1.getFromCurrencyId() == currencyId ? cr1
						.getToCurrencyId() : cr1.getFromCurrencyId();
				PnL = Common.convertFX(new ApiConversionRateDTO[] { cr1 }, PnL,
						direction, currencyId, currencyMiddleId);
				return Common.convertFX(new ApiConversionRateDTO[] { cr2 }, PnL,
						direction, currencyMiddleId, clientAccountCurrencyId);
			}
		}
		return PnL;
	}

	
	/**
	 * Will calculate spread value for normal and FX market
	 * For FX markets result will have next structure:
	 * 1.1, 1.11, 1.111, 111. Everywhere else rules are same as for normal markets
	 */
	public static String calculateSpread(final ApiMarketInformationDTO marketInfo,
			final PriceDTO streamingPrice) {
		// Example for an FX market with 5 price decimals, betPer 1 and divisor 100. Offer 1.10012
		// and bid 1.10000 give spreadPt 0.00012, conversionRatio 1, units 0 and spread 0.00012.
		// The round factor 0.0001 then turns this into 1.2, returned as "1.2". Null inputs return
		// "0.0".
		double spread = 0;
		if (marketInfo != null && streamingPrice != null) {
			final double betPer = marketInfo.getBetPer();
			final int pointFactorDivisor = marketInfo.getPointFactorDivisor();
			final int priceDecPlaces = Integer.valueOf(marketInfo
					.getPriceDecimalPlaces());
			double spreadPt = calculateSpreadPt(streamingPrice.getOffer(),
					streamingPrice.getBid(), betPer, 1, pointFactorDivisor);
			// Splits spreadPt into whole units of conversionRatio plus a remainder; the remainder
			// is scaled by betPer and added to the unit count.
			double conversionRatio = pointFactorDivisor
					/ (100 * betPer);
			int units = (int) (spreadPt / conversionRatio);
			spread = units + (spreadPt - units * conversionRatio) * betPer;

			// Round result
			if (isFXMarket(marketInfo)) {
				double roundFactor;
				if (priceDecPlaces < 2) {
					roundFactor = 1;
				} else if (priceDecPlaces < 4) {
					roundFactor = .01;
				} else if (priceDecPlaces < 6) {
					roundFactor = .0001;
				} else {
					// Beyond five price decimals the factor is 10^(1 - priceDecPlaces), for
					// example 0.00001 for six places.
					roundFactor = Math.pow(10, 1 - priceDecPlaces);
				}
				// Round with 1 decimal place
				spread = Math.round(spread / roundFactor * 10) / 10d;
				// Values above 99.9, and markets with fewer than three price decimals, lose the
				// fractional part by truncation, so 123.4 prints as "123".
				if (spread > 99.9 || priceDecPlaces < 3) {
					// Cut off fractional part
					return String.valueOf((int) spread);
				}
			} else {
				// Round to any priceDecPlaces
				spread = Math.round(spread * Math.pow(10, priceDecPlaces))
						/ Math.pow(10, priceDecPlaces);
			}
		}
		return String.valueOf(spread);
	}

	private static double calculateSpreadPt(double offerPrice, double bidPrice,
			double betPer, double scaleFactor, int pointFactorDivisor) {
		offerPrice = Common.toPt(offerPrice, pointFactorDivisor);
		bidPrice = Common.toPt(bidPrice, pointFactorDivisor);
		return (offerPrice - bidPrice) / (betPer * scaleFactor);
	}

	/**
	 * Scales only the whole part by pointFactorDivisor / 100 and keeps the fraction. With divisor
	 * 10000, 2.5 becomes 200.5; with divisor 100 the price is unchanged.
	 */
	private static double toPt(double price, int pointFactorDivisor) {
		int r = (int) (price);

		price = r * pointFactorDivisor / 100d + (price - r);
		return price;
	}

	/**
	 * Boxing copy. The reverse overloads unbox each element, so a null element in their input
	 * throws NullPointerException.
	 */
	public static Integer[] toArray(int[] input) {
		Integer[] res = new Integer[input.length];
		for (int i = 0; i < input.length; i++) {
			res[i] = input[i];
		}
		return res;
	}

	public static int[] toArray(Integer[] input) {
		int[] res = new int[input.length];
		for (int i = 0; i < input.length; i++) {
			res[i] = input[i];
		}
		return res;
	}

	public static int[] toArray(Collection<Integer> input) {
		int[] res = new int[input.size()];
		int count = 0;
		for (Iterator<Integer> i = input.iterator(); i.hasNext(); ++count) {
			res[count] = i.next();
		}
		return res;
	}

	/**
	 * new BigDecimal(double) keeps the exact binary value, which is then rounded HALF_UP to one
	 * decimal for CFD markets or two otherwise, and trailing zeros are stripped. 0.5 gives "0.5"
	 * and 1.0 gives "1". toPlainString avoids the exponent form that stripTrailingZeros produces
	 * for values such as 100.
	 */
	public static String getQuantityLowThresholdAsString(final ApiMarketInformationDTO market) {
		double lowThreshold = getQuantityLowThreshold(market);
		return new BigDecimal(lowThreshold).setScale(
				isCFDMarket(market) ? 1 : 2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString(); // USE ROUND_HALF_UP for order dialog
	}

	public static String formatQuantityLowThreshold(
			final ApiMarketInformationDTO market) {
		return String.format(GREAT_OR_EQUAL,
				getQuantityLowThresholdAsString(market));
	}

	public static String getQuantityHighThresholdAsString(final String direction,
			final ApiMarketInformationDTO market) {
		double highThreshold = getQuantityHighThreshold(direction, market);
		return new BigDecimal(highThreshold).setScale(
				isCFDMarket(market) ? 1 : 2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	/**
	 * Unlike the string version, CFD markets round to whole units here and trailing zeros stay: a
	 * CFD minimum of 0.5 becomes 1, and a spread-market minimum of 0.5 becomes 0.50.
	 */
	public static BigDecimal formatQuantityLowThresholdPure(
			final ApiMarketInformationDTO market) {
		double lowThreshold = getQuantityLowThreshold(market);
		return new BigDecimal(lowThreshold).setScale(
				isCFDMarket(market) ? 0 : 2, RoundingMode.HALF_UP); // USE ROUND_HALF_UP for order dialog
	}

	public static BigDecimal formatQuantityHighThresholdPure(final String direction,
			final ApiMarketInformationDTO market) {
		double highThreshold = getQuantityHighThreshold(direction, market);
		return new BigDecimal(highThreshold).setScale(
				isCFDMarket(market) ? 0 : 2, RoundingMode.HALF_UP); // USE ROUND_HALF_UP for order dialog
	}

	public static String formatQuantityHighThreshold(final String direction,
			final ApiMarketInformationDTO market) {
		return String.format(LESS_OR_EQUAL,
				getQuantityHighThresholdAsString(direction, market));
	}

	public static double getQuantityLowThreshold(
			final ApiMarketInformationDTO market) {
		// A null market gives 0; otherwise the result is the market's WebMinSize.
		return market == null ? 0 : market.getWebMinSize();
	}

	public static double getQuantityHighThreshold(final String direction,
			final ApiMarketInformationDTO market) {
		// Uses the single MaxSize when both directional limits are effectively zero, or when both
		// equal MaxSize. Otherwise it picks MaxLongSize for "buy" in any case and MaxShortSize for
		// every other direction. Example: MaxSize 100, long 50, short 100 and direction "buy" give
		// 50. The market must not be null.
		if ((market.getMaxLongSize() < EPS && market.getMaxShortSize() < EPS)
				|| (Math.abs(market.getMaxSize() - market.getMaxLongSize()) < EPS && Math
						.abs(market.getMaxSize() - market.getMaxShortSize()) < EPS)) {
			return market.getMaxSize();
		} else {
			return Common.BUY.equalsIgnoreCase(direction) ? market
					.getMaxLongSize() : market.getMaxShortSize();
		}
	}

    /**
     * Returns the largest of 1000, 100, 10, 1 and 0.1 that does not exceed the quantity, or 0.01
     * below that, rescaled to the quantity's scale with HALF_DOWN. Examples: 250.5 gives 100.0,
     * 0.25 gives 0.10, and 7 gives 1. When the scale is too small for the step, rounding changes
     * the step, so a quantity of 0 with scale 0 gives a step of 0.
     */
    public static BigDecimal calculateQuantityIncrementStep(final BigDecimal quantity) {
        if(quantity.compareTo(new BigDecimal(1000)) == 1 || quantity.compareTo(new BigDecimal(1000)) == 0){
            return new BigDecimal(1000).setScale(quantity.scale(), RoundingMode.HALF_DOWN);
        }
        if(quantity.compareTo(new BigDecimal(100)) == 1 || quantity.compareTo(new BigDecimal(100)) == 0){
            return new BigDecimal(100).setScale(quantity.scale(), RoundingMode.HALF_DOWN);
        }
        if(quantity.compareTo(new BigDecimal(10)) == 1 || quantity.compareTo(new BigDecimal(10)) == 0){
            return new BigDecimal(10).setScale(quantity.scale(), RoundingMode.HALF_DOWN);
        }
        if(quantity.compareTo(new BigDecimal(1)) == 1 || quantity.compareTo(new BigDecimal(1)) == 0){
            return new BigDecimal(1).setScale(quantity.scale(), RoundingMode.HALF_DOWN);
        }
        if(quantity.compareTo(new BigDecimal("0.1")) == 1 || quantity.compareTo(new BigDecimal("0.1")) == 0){
            return new BigDecimal(0.1D).setScale(quantity.scale(), RoundingMode.HALF_DOWN);
        }
        return new BigDecimal(0.01D).setScale(quantity.scale(), RoundingMode.HALF_DOWN);
    }

	/**
	 * Same ordering result as Long.compare: -1, 0 or 1.
	 */
	public static int compare(long x, long y) {
		return (x < y) ? -1 : ((x == y) ? 0 : 1);
	}

	/**
	 * Requires an instruction status other than -1 (STATUS_ID_ERROR_GTS) and an order status
	 * reason of exactly 1.
	 */
	public static boolean isTradeSuccessful(int issueCode, int orderIssueCode) {
		return issueCode != -1 && 1 == orderIssueCode;
	}

	public static boolean isMultipleOfQuantity(int distanceMeasure) {
		return 1 == distanceMeasure;
	}

	/**
	 * Only 1 maps to the spread-betting label; 2 and every unknown id fall back to "CFD".
	 */
	public static String productTypeFromId(int productTypeId) {
		switch (productTypeId) {
		case 1:
			return "Spread Betting";
		case 2:
			return "CFD";
		default:
			return "CFD";
		}
	}

	/**
	 * Resolves through the Controller with the application locale, so the Controller's application
	 * must already exist.
	 */
	public static String getCurrency(int currencyId) {
		return Controller.getCurrency(currencyId, Controller.getInstance().getApplication().getApplicationLocale());
	}
	
	public static int getCurrencyId(final String currencyStrId) {
		return Controller.getCurrencyId(currencyStrId, Controller.getInstance().getApplication().getApplicationLocale());
	}

	/**
	 * The drawable comes back with bounds already set to 6 by 24 dp, so callers can draw it
	 * without sizing it themselves.
	 */
	public static Drawable getErrorDrawable(Context context) {
		final Drawable indicator = context.getResources().getDrawable(R.drawable.indicator_input_error);
		indicator.setBounds(new Rect(0, 0, Common.dpToPx(6, context), Common.dpToPx(24, context)));
		return indicator;
	}

	/**
	 * Reads brandName from the WhiteLabel attributes of the context's theme. The TypedArray is
	 * recycled after reading, and the result is null when the theme does not define the attribute.
	 */
	public static String getBrandName(final Context context) {
		TypedArray a = context.obtainStyledAttributes(R.styleable.WhiteLabel);
		String result = a.getString(R.styleable.WhiteLabel_brandName);
		a.recycle();
		return result;
	}

	/**
	 * We should open trade in order mode in cases:
	 * 1. when price data for this market are not provided in streaming.
	 * 2. when a non-option market has status NOT NORMAL
	 */
	public static boolean needToOpenTradeInOrderMode(final ApiMarketInformationDTO marketInfo,
													 final StreamingPriceDTO priceDto) {
		return priceDto == null ||
                (!isOptionMarket(marketInfo) && priceDto.getStatusSummary() != 0);
	}

	/**
	 * Dereferences priceDto without a null check, so it needs a non-null price;
	 * requestTradeOrOrderActivity checks this before reaching here.
	 */
	public static boolean needToDisableTradeTicketTypeChange(final ApiMarketInformationDTO marketInfo,
															 final StreamingPriceDTO priceDto) {
		return priceDto.getStatusSummary() != 0 || isOptionMarket(marketInfo);
	}

	/**
	 * Derives both flags from the market status. Order mode applies when there is no price, or
	 * when a non-option market is not in status 0. The ticket type is locked when the status is
	 * not 0 or the market is an option.
	 */
	public static void requestTradeActivity(final Context context, final ApiMarketInformationDTO market,
											final String direction, final double quantityAmount,
											final String tradeOrderOrigin, final StreamingPriceDTO streamingPrice) {
		requestTradeActivity(context, market, direction, quantityAmount,
				tradeOrderOrigin,
				needToOpenTradeInOrderMode(market, streamingPrice),
				needToDisableTradeTicketTypeChange(market, streamingPrice));
	}

	public static void requestTradeActivity(final Context context,
			final ApiMarketInformationDTO market, final String direction,
			final double quantityAmount, final String tradeOrderOrigin, boolean isOpenOrderModeOnly) {
		requestTradeActivity(context, market, direction, quantityAmount,
				tradeOrderOrigin, isOpenOrderModeOnly, false);
	}

	public static void requestTradeActivity(final Context context,
			final ApiMarketInformationDTO market, final String direction,
			final double quantityAmount, final String tradeOrderOrigin) {
		requestTradeActivity(context, market, direction, quantityAmount,
				tradeOrderOrigin, false, false);
	}

	/**
	 * All overloads end here. A null intent from createTradeIntent means the market is missing or
	 * the direction is blocked, and nothing is launched. The analytics timer and the deal-ticket
	 * performance measurement start before startActivity, so they cover the launch.
	 */
	public static void requestTradeActivity(final Context context,
			final ApiMarketInformationDTO market, final String direction,
			final double quantityAmount, final String tradeOrderOrigin, boolean isOpenOrderModeOnly, boolean disableTicketChange) {
		Intent dealTicketIntent = createTradeIntent(context, market, direction,
				quantityAmount, tradeOrderOrigin);
		if (null == dealTicketIntent) {
			return;
		}
		if (isOpenOrderModeOnly) {
			dealTicketIntent.putExtra("open_from_order_dialog", isOpenOrderModeOnly);
		}
		if (disableTicketChange) {
			dealTicketIntent.putExtra("disable_ticket_change", disableTicketChange);
		}
		if(disableTicketChange) {
			dealTicketIntent.putExtra("disable_ticket_change", disableTicketChange);
		}
		AppAnalyzer.start(AppAnalyzer.KEY_TRADE_LOAD);
		Controller.getInstance().startPerformanceMeasuring(AppMetric.Type.DEAL_TICKET);
		context.startActivity(dealTicketIntent);
	}

	public static void requestOrderActivityForCurrentMarket(
			final Context context, final ApiMarketInformationDTO market,
			final String direction, final double quantityAmount,
			final String tradeOrderOrigin) {
		Intent dealTicketIntent = createTradeIntent(context, market, direction,
				quantityAmount, tradeOrderOrigin);
		if (null == dealTicketIntent) {
			return;
		}
		// The flag is always put; it is true only when the origin equals "Order Activity",
		// ignoring case.
		dealTicketIntent.putExtra("open_from_order_dialog", "Order Activity".equalsIgnoreCase(tradeOrderOrigin));
		AppAnalyzer.start(AppAnalyzer.KEY_TRADE_LOAD);
		Controller.getInstance().startPerformanceMeasuring(AppMetric.Type.DEAL_TICKET);
		context.startActivity(dealTicketIntent);
	}

	/**
	 * Builds the deal-ticket intent or returns null. "sell" is refused when the market is limit-up
	 * or long-position-only, and "buy" when it is limit-down or close-only; other direction
	 * strings add no direction extra. The market always goes in as an extra, the origin only when
	 * non-empty, and the quantity only above EPS. The 0 passed by requestTradeOrOrderActivity
	 * therefore leaves the quantity out.
	 */
	private static Intent createTradeIntent(final Context context,
			final ApiMarketInformationDTO market, final String direction,
			final double quantityAmount, final String tradeOrderOrigin) {
		if (market == null) {
			return null;
		}
		Intent dealTicketIntent = new Intent(context, DealTicketActivity.class);
		if (Common.DIRECTION_SELL.equals(direction)) {
			if (market.getLimitUp() || market.getLongPositionOnly()) {
				return null;
			} else {
				dealTicketIntent.putExtra(EXTRA_TRADE_DIRECTION,
						Common.DIRECTION_SELL);
			}
		}
		if (Common.BUY.equals(direction)) {
			if (market.getLimitDown() || market.getCloseOnly()) {
				return null;
			} else {
				dealTicketIntent.putExtra(EXTRA_TRADE_DIRECTION,
						Common.BUY);
			}
		}
		dealTicketIntent.putExtra(EXTRA_MARKET_INFO, market);
		if (!TextUtils.isEmpty(tradeOrderOrigin)) {
			dealTicketIntent.putExtra(EXTRA_TRADE_ORIGIN, tradeOrderOrigin);
		}
		if (quantityAmount > EPS) {
			dealTicketIntent.putExtra(EXTRA_QUANTITY_AMOUNT, quantityAmount);
		}
		dealTicketIntent.putExtra(FROM_SCREEN, LocalyticsUtils.getScreenNameForLocalytics(context));
		return dealTicketIntent;
	}

	/**
	 * Needs both the price and the market; if either is null it does nothing. Quantity 0 means no
	 * preset quantity.
	 */
	public static void requestTradeOrOrderActivity(Context context,
			StreamingPriceDTO priceDto, ApiMarketInformationDTO marketInfo,
			String direction, String origin) {
		if (priceDto == null || marketInfo == null) {
			return;
		}

		requestTradeActivity(context, marketInfo, direction, 0, origin,
				priceDto);
	}

	/**
	 * Uses the decor view's window token, so the keyboard is hidden whichever view has focus.
	 */
	public static void hideKeyboard(final Activity activity) {
		if (activity != null) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity.getWindow().getDecorView()
					.getWindowToken(), 0);
		}
	}

	public static void showKeyboard(final View target) {
		InputMethodManager imm = (InputMethodManager) target.getContext()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.showSoftInput(target, 0);
	}

	/**
	 * Checks only the main orders' status reasons; unlike the live-order overload, it does not
	 * look into OCO or if-done entries.
	 */
	public static boolean isInsufficientFundRedCardsStatusReason(
			final ApiSimulateTradeOrderResponseDTO tradeOrderResponse) {
		if (tradeOrderResponse.getOrders() != null
				&& tradeOrderResponse.getOrders().length != 0) {
			for (int i = 0; i < tradeOrderResponse.getOrders().length; i++) {
				// check main orders
				if (checkInsufficientRedCardStatusReason(tradeOrderResponse
						.getOrders()[i].getStatusReason())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true as soon as any listed reason is found. It checks each main order, its OCO
	 * order, and every stop or limit in the OCO's or main order's if-done list against
	 * INSUFFICIENT_FUND_RED_CARDS_CODES_ARRAY.
	 */
	public static boolean isInsufficientFundRedCardsStatusReason(
			final ApiTradeOrderResponseDTO tradeOrderResponse) {
		if (tradeOrderResponse.getOrders() != null
				&& tradeOrderResponse.getOrders().length != 0) {
			for (int i = 0; i < tradeOrderResponse.getOrders().length; i++) {
				// check main orders
				if (checkInsufficientRedCardStatusReason(tradeOrderResponse
						.getOrders()[i].getStatusReason())) {
					return true;
				}
				// check OCO
				if (tradeOrderResponse.getOrders()[i].getOCO() != null) {
					if (checkInsufficientRedCardStatusReason(tradeOrderResponse
							.getOrders()[i].getOCO().getStatusReason())) {
						return true;
					}
					// in OCO for stop and limit
					if (tradeOrderResponse.getOrders()[i].getOCO().getIfDone() != null) {
						for (int j = 0; j < tradeOrderResponse.getOrders()[i]
								.getOCO().getIfDone().length; j++) {
							if ((tradeOrderResponse.getOrders()[i].getOCO()
									.getIfDone()[j].getStop() != null)
									&& checkInsufficientRedCardStatusReason(tradeOrderResponse
											.getOrders()[i].getOCO()
											.getIfDone()[j].getStop()
											.getStatusReason())) {
								return true;
							}
							if ((tradeOrderResponse.getOrders()[i].getOCO()
									.getIfDone()[j].getLimit() != null)
									&& checkInsufficientRedCardStatusReason(tradeOrderResponse
											.getOrders()[i].getOCO()
											.getIfDone()[j].getLimit()
											.getStatusReason())) {
								return true;
							}
						}
					}
				}
				// check if done
				if (tradeOrderResponse.getOrders()[i].getIfDone() != null) {
					for (int j = 0; j < tradeOrderResponse.getOrders()[i]
							.getIfDone().length; j++) {
						if ((tradeOrderResponse.getOrders()[i].getIfDone()[j]
								.getStop() != null)
								&& checkInsufficientRedCardStatusReason(tradeOrderResponse
										.getOrders()[i].getIfDone()[j]
										.getStop().getStatusReason())) {
							return true;
						}
						if ((tradeOrderResponse.getOrders()[i].getIfDone()[j]
								.getLimit() != null)
								&& checkInsufficientRedCardStatusReason(tradeOrderResponse
										.getOrders()[i].getIfDone()[j]
										.getLimit().getStatusReason())) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
     * Set text to specified EditText and move its cursor to the new text end position
     * @param textView - EditText to change
     * @param text - new text
     */
	public static void setText(EditText textView, String text) {
		// A null EditText is ignored, and null text clears the field without moving the cursor.
		if (textView != null) {
            if (text == null) {
                textView.setText("");
            } else {
                textView.setText(text);
                // setSelection throws IndexOutOfBoundsException when the stored text is shorter
                // than the given text. This happens, for example, after an input filter such as
                // the length filters set above has cut it, so the failure is logged instead of
                // propagated.
                try {
                    textView.setSelection(text.length());
                } catch (Exception e) {
                    Log.w(TAG, e.toString());
                }
            }
		}
	}

	private static boolean checkInsufficientRedCardStatusReason(
			int statusReason) {
		for (int sr : INSUFFICIENT_FUND_RED_CARDS_CODES_ARRAY) {
			if (sr == statusReason) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds each pair in turn through the single-pair overload, so each pair may merge into a free
	 * slot or be appended. A null varargs array returns source.
	 */
	public static ApiIfDoneDTO[] addIfDone(final ApiIfDoneDTO[] source, final ApiIfDoneDTO... ifDone) {
		if (ifDone != null) {
			ApiIfDoneDTO[] result = source;
			for (ApiIfDoneDTO item : ifDone) {
				result = addIfDone(result, item);
			}
			return result;
		} else {
			return source;
		}
	}

	/**
	 * NOT to be used for changing stops and limits of existing orders, use modifyIfDone instead
	 */
	public static ApiIfDoneDTO[] addIfDone(final ApiIfDoneDTO[] source, final ApiIfDoneDTO ifDone) {
		// Empty pairs are ignored, and a pair with both a stop and a limit is always appended. A
		// pair with only one side first fills the first existing pair missing that side, and is
		// appended only if no pair lacks it. Example: source [{stop S1}] plus {limit L} gives
		// [{S1, L}]. The copied array shares its elements with source, so the merge also changes
		// source's pair object.
		if (ifDone == null || (ifDone.getLimit() == null  && ifDone.getStop() == null)) {
			return source;
		} else if (source == null) {
			return new ApiIfDoneDTO[] { ifDone };
		} else {
			int length = source.length;
			if (ifDone.getLimit() != null && ifDone.getStop() != null) {
				// dont think of merging only if stop and limit specified
			} else {
				// check out if any of the ifdones don't have stops or limits specified
				// for example if dialog edited by adding a limit, only the one existing order will have stop, not the limit
				ApiIfDoneDTO[] result = new ApiIfDoneDTO[length];
				System.arraycopy(source, 0, result, 0, length);
				for (ApiIfDoneDTO item : result) {
					// merging stops
					if (item.getStop() == null && ifDone.getStop() != null) {
						item.setStop(ifDone.getStop());
						return result;
					} else if (item.getLimit() == null && ifDone.getLimit() != null) {
						// merging limits
						item.setLimit(ifDone.getLimit());
						return result;
					}
				}
			}

			// Appending always returns a new array one element longer than source.
			ApiIfDoneDTO[] result = new ApiIfDoneDTO[length + 1];
			System.arraycopy(source, 0, result, 0, length);
			result[length] = ifDone;
			return result;
		}
	}

	/**
	 * Should only be used for changing stops and limits of existing orders
	 */
	public static ApiIfDoneDTO[] modifyIfDone(final ApiIfDoneDTO[] source, final ApiIfDoneDTO ifDone, int index) {
		// A negative index leaves source untouched, and an empty pair removes the entry at index.
		// A null source becomes a one-element array. An index past the end goes through addIfDone,
		// so the pair may merge rather than append. Any other index is overwritten in the passed
		// array itself, which is then returned.
		if (index < 0) {
			return source;
		}

		if (ifDone == null || (ifDone.getLimit() == null  && ifDone.getStop() == null)) {
			return removeIfDone(source, index);
		} else if (source == null) {
			return new ApiIfDoneDTO[] { ifDone };
		} else {
			if (index >= source.length) {
				return addIfDone(source, ifDone);// add as appended element
			} else {
				source[index] = ifDone;
				return source;
			}
		}
	}

	/**
	 * Copies everything before and after index into an array one element shorter; [A, B, C] with
	 * index 1 gives [A, C]. An out-of-range index or a null source returns source unchanged.
	 */
	public static ApiIfDoneDTO[] removeIfDone(final ApiIfDoneDTO[] source, int index) {
		if (source != null && index >= 0 && index < source.length) {
			ApiIfDoneDTO[] result = new ApiIfDoneDTO[source.length - 1];
			int destinationIndex = 0;
			int sourceIndex = 0;
			for (sourceIndex = 0; sourceIndex < source.length && sourceIndex < index; sourceIndex++) {
				result[destinationIndex] = source[sourceIndex];
				destinationIndex++;
			}
			sourceIndex = index + 1;
			for (; sourceIndex < source.length; sourceIndex++) {
				result[destinationIndex] = source[sourceIndex];
				destinationIndex++;
			}

			return result;
		}

		return source;
	}

	/**
	 * Pairs stops and limits by position. The longer list sets the length, and the shorter side is
	 * padded with null: stops [S1, S2] and limits [L1] give [{S1, L1}, {S2, null}]. Both lists
	 * null or empty give null.
	 */
	public static ApiIfDoneDTO[] createIfDone(final List<ApiStopLimitOrderDTO> stops,
								  final List<ApiStopLimitOrderDTO> limits){
		int length = Math.max(stops != null ? stops.size() : 0 , limits != null ? limits.size() : 0);
		if (length > 0) {
			ApiIfDoneDTO[] result = new ApiIfDoneDTO[length];
			for (int i = 0; i < length; i++) {
				ApiIfDoneDTO item	= new ApiIfDoneDTO();
				item.setStop(stops != null && stops.size() > i ? stops.get(i) : null);
				item.setLimit(limits != null && limits.size() > i ? limits.get(i) : null);
				result[i] = item;
			}
			return result;
		}

		return null;
	}

	/**
	 * if source is null or not positive, then returns null
	 */
	public static ApiStopLimitOrderDTO newStopOrLimit(BigDecimal source,
										  BigDecimal quantity,
										  String direction) {
		// Creates a GTC order only for a strictly positive price. quantity is read only in that
		// case, so it may be null when source is not positive.
		if (source != null && source.compareTo(BigDecimal.ZERO) > 0) {
			ApiStopLimitOrderDTO result = new ApiStopLimitOrderDTO();
			result.setApplicability("GTC");
			result.setTriggerPrice(source.doubleValue());
			result.setDirection(direction);
			result.setQuantity(quantity.doubleValue());
			return result;
		}

		return null;
	}

	/**
	 * Picks the WhiteLabel attribute by the colour scheme preference. "alternate" in any case
	 * selects the alternative scheme name; everything else, including an unset preference, selects
	 * the default one. The name is then resolved reflectively to an R.style id. An empty attribute
	 * or an unknown style name gives -1.
	 */
	public static int getCurrentColourSchemeId(final Context context) {
		String colourScheme = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext())
				.getString(PREFERENCE_COLOUR_SCHEME_KEY, "");
		String defaultColourSchemeAttr = "";
		TypedArray a = context.obtainStyledAttributes(R.styleable.WhiteLabel);
		if (COLOUR_SCHEME_ALTERNATE.equalsIgnoreCase(colourScheme)) {
			defaultColourSchemeAttr = a
					.getString(R.styleable.WhiteLabel_alternativeColourSchemeIgName);
		} else {
			defaultColourSchemeAttr = a
					.getString(R.styleable.WhiteLabel_defaultColourSchemeIgName);
		}
		a.recycle();
		if (!TextUtils.isEmpty(defaultColourSchemeAttr)) {
			try {
				Field field = R.style.class.getField(defaultColourSchemeAttr);
				return field.getInt(null);
			} catch (final Exception ex) {
				Log.e(TAG, Log.getStackTraceString(ex));
			}
		}
		return -1;
	}

	/**
	 * Dark means the resolved style's resource entry name is one of two fixed names, compared
	 * ignoring case. If no scheme resolves, the theme counts as not dark.
	 */
	public static boolean isDarkTheme(final Context context) {
		int id = Common.getCurrentColourSchemeId(context);
		if (id == -1) {
			return false;
		}
		String themeName = context.getResources().getResourceEntryName(id);
		return themeName.equalsIgnoreCase("theme_forexcom_alt") || themeName.equalsIgnoreCase("yellow_on_black");
	}

	/**
	 * Order-sensitive comparison: the lists must have equal size, and at each index the
	 * description, id, display order and items must match. The same watchlists in a different
	 * order are reported unequal.
	 */
	public static boolean isWatchlistEquals(final List<ApiClientAccountWatchlistDTO> oldState,
											final List<ApiClientAccountWatchlistDTO> newState) {
		if (oldState == null && newState == null) {
			return true;
		}
		if (oldState == null || newState == null) {
            return false;
        }
        if (oldState.size() != newState.size()) {
            return false;
        }
        for (int i = 0; i < oldState.size(); i++) {
            ApiClientAccountWatchlistDTO oldWl = oldState.get(i);
            ApiClientAccountWatchlistDTO newWl = newState.get(i);
            if (!isStringEquals(oldWl.getWatchlistDescription(), newWl.getWatchlistDescription())
				|| !isStringEquals(oldWl.getWatchlistId(), newWl.getWatchlistId())
				|| oldWl.getDisplayOrder() != newWl.getDisplayOrder()) {
                return false;
            }
            if (!isWLItemsEquals(oldWl.getItems(), newWl.getItems())) {
                return false;
            }
        }
        return true;
	}

	private static boolean isWLItemsEquals(final ApiClientAccountWatchlistItemDTO[] oldItems,
										   final ApiClientAccountWatchlistItemDTO[] newItems) {
		if (oldItems == null && newItems == null) {
			return true;
		}
		if (oldItems == null || newItems == null) {
            return false;
        }
        if (oldItems.length != newItems.length) {
            return false;
        }
        for (int i = 0; i < oldItems.length; i++) {
			if (!isWLItemEquals(oldItems[i], newItems[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Two items are equal when both are null, or when their display order, market id and watchlist
	 * id all match.
	 */
	private static boolean isWLItemEquals(final ApiClientAccountWatchlistItemDTO oldItem, 
										  final ApiClientAccountWatchlistItemDTO newItem) {
		if (oldItem == null && newItem == null) {
			return true;
		}
		if (oldItem == null || newItem == null) {
            return false;
        }
        return oldItem.getDisplayOrder() == newItem.getDisplayOrder()
				&& oldItem.getMarketId() == newItem.getMarketId()
				&& Common.isStringEquals(oldItem.getWatchlistId(), newItem.getWatchlistId());
	}

	/**
	 * Null-safe equality: two nulls are equal, and a single null is not.
	 */
	public static boolean isStringEquals(String s1, String s2) {
		if (s1 == null && s2 == null) {
			return true;
		}
		return s1 != null && s2 != null && s1.equals(s2);
	}

	public static boolean isAutoResumeMode(final Context context){
		return PreferenceManager
		.getDefaultSharedPreferences(context)
		.getBoolean(PREFERENCE_AUTO_RESUME_LOGIN_KEY, false);
	}

	/**
	 * Null or empty input gives an empty string. Otherwise HTML entities and tags are resolved
	 * through Html.fromHtml and the plain text is returned.
	 */
	public static String unescapeHtml(String source) {
		if (TextUtils.isEmpty(source)) {
			return "";
		}

		return Html.fromHtml(source).toString();
	}

	/**
	 * Uses a smallest width of 600 dp as the threshold, so the answer does not change with
	 * orientation.
	 */
	public static boolean isTablet(final Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * swaps elements in array
	 */
	public static <T> void swap(T[] source, int from, int to) {
		T temp = source[from];
		source[from] = source[to];
		source[to] = temp;
	}

	/**
	 * Generate new array that will contain all
	 * values that was in {@code source} plus
	 * new {@code value} passed as parameter
	 */
	public static int[] add(final int[] source, int value) {
		int length = source.length;
		int[] result = new int[length + 1];
		System.arraycopy(source, 0, result, 0, length);
		result[length] = value;
		return result;
	}

	public static boolean contains(final int[] source, int value) {
		return indexOf(source, value) != -1;
	}

	/**
	 * A null on either side returns the other argument, and an empty source returns toAdd itself,
	 * duplicates included. Otherwise each value not yet present is appended, so [1, 2] with [2, 3]
	 * gives [1, 2, 3]. Every append allocates a new array, so the passed source array is never
	 * written.
	 */
	public static int[] appendUnique(int[] source, int[] toAdd) {
		if (source == null || toAdd == null) {
			return source == null ? toAdd : source;
		}
		if (source.length == 0) {
			return toAdd;
		} else {
			for(int item : toAdd) {
				if (!contains(source, item)) {
					source = add(source, item);
				}
			}
		}
		return source;
	}

	/**
	 * Generate new array that will contain all
	 * values that was in {@code source} except
	 * the first entry of {@code value} passed as parameter
	 * If no entry -> return same array
	 */
	public static int[] remove(final int[] source, int value) {
		// Removes only the first occurrence, so [4, 5, 4] without 4 gives [5, 4]. A missing value
		// returns the same array object.
		int index = indexOf(source, value);
		if (index != -1) {
			int[] result = new int[source.length - 1];
			System.arraycopy(source, 0, result, 0, index);
			System.arraycopy(source, index + 1, result, index, source.length - index - 1);
			return result;
		}

		return source;
	}

	/**
	 * -1 if not present
	 */
	public static int indexOf(int[] source, int value) {
		for(int i = 0, length = source.length; i < length; i++) {
			if (source[i] == value) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * -1 if not present
	 */
	public static int indexOf(Object[] source, Object value) {
		// Null entries are skipped and equals is called on each element, so a search for null
		// always gives -1.
		for(int i = 0, length = source.length; i < length; i++) {
			if (source[i] != null && source[i].equals(value)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * The caller chooses the answer for a null or empty array. Otherwise membership is tested with
	 * equals on each element, which must not be null.
	 */
	public static boolean contains(Object[] source, Object value, boolean onEmptyDefaultValue) {
		if (source == null || source.length == 0) {
			return onEmptyDefaultValue;
		}
		for (Object item : source) {
			if (item.equals(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null or empty items are skipped. With caseInsensitive, both sides are compared as strings
	 * ignoring case; otherwise CharSequence equals is used, which depends on the item's concrete
	 * type.
	 */
	public static boolean containsInStrings(CharSequence[] source, CharSequence value, boolean caseInsensitive) {
		if (source == null || source.length == 0) {
			return false;
		}
		for (CharSequence item : source) {
			if (!TextUtils.isEmpty(item)) {
				if (caseInsensitive && item.toString().equalsIgnoreCase(value.toString())) {
					return true;
				} else if (!caseInsensitive && item.equals(value)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reads the debuggable flag of the installed application rather than a build constant.
	 */
	public static boolean isDebug(final Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Reads the whole stream in 1024-byte chunks and decodes it with the platform default charset.
	 * The stream is closed in every case, and any read failure is printed and gives null.
	 */
	public static String streamToString(InputStream is) {
		try {
			ByteArrayOutputStream acc = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			while((read = is.read(buffer)) != -1) {
				acc.write(buffer, 0, read);
			}
			is.close();
			return new String(acc.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * The unit index is the floor of log base 1024: 1536 bytes gives index 1 and "1.5 kB", while
	 * 1023 gives index 0 and "1,023 B". Zero and negative sizes give "0". The grouping and decimal
	 * symbols follow the default locale.
	 */
	public static String formatSize(long bytesSize) {
		if (bytesSize <= 0) {
			return "0";
		} else {
			final String[] units = new String[] { "B", "kB", "MB", "GB",
					"TB" };
			int digitGroups = (int) (Math.log10(bytesSize) / Math
					.log10(1024));
			return new DecimalFormat("#,##0.#").format(bytesSize
					/ Math.pow(1024, digitGroups))
					+ " " + units[digitGroups];
		}
	}

	/**
	 * Copies in 1024-byte chunks. The nested finally blocks close the output and then the input,
	 * even when a write fails or the output cannot be opened.
	 */
	public static void copy(File src, File dest) throws IOException {
		InputStream is = new FileInputStream(src);
		try {
			OutputStream os = new FileOutputStream(dest);
			try {
				byte[] buff = new byte[1024];
				int len;
				while ((len = is.read(buff)) > 0) {
					os.write(buff, 0, len);
				}
			} finally {
				os.close();
			}
		} finally {
			is.close();
		}
	}

	/**
	 * Reads a tag serialized into the intent and maps it back onto the matching instance in
	 * CommonController.tags, so the caller gets the object from the live tag tree.
	 */
	public static <T extends ApiMarketTagDTO> T ensureTag(final Intent intent, final String key) {
		ApiMarketTagDTO revivedTag = (ApiMarketTagDTO) intent.getSerializableExtra(key);
		return findTag(revivedTag, CommonController.tags);
	}

	/**
	 * @return the revived tag itself if it has NO_TAG_ID, the equal tag found in root
	 *         or its children, or null
	 */
	@SuppressWarnings("unchecked")
	public static <T extends ApiMarketTagDTO> T findTag(ApiMarketTagDTO revivedTag, ApiMarketTagDTO... root) {
		// Depth-first search in root order. A tag equal to the revived one is returned; otherwise
		// the children of a primary tag are searched before moving on. A revived tag with
		// NO_TAG_ID is returned directly, and null inputs or no match give null.
		if (revivedTag != null && root != null) {
			if (revivedTag.getMarketTagId() == NO_TAG_ID) {
				return (T) revivedTag;
			}
			for (ApiMarketTagDTO tag : root) {
				if (tag.equals(revivedTag)) {
					return (T) tag;
				} else if (tag instanceof ApiPrimaryMarketTagDTO) {
                    T result = findTag(revivedTag, ((ApiPrimaryMarketTagDTO) tag).getChildren());
					if (result != null) {
						return result;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Resolves a theme attribute, following references, and returns the resource id it points to;
	 * getAttributeValue below returns the raw data instead, such as a colour value.
	 */
	public static int obtainTypedResource(final Context context, final int attributeCode) {
		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(attributeCode, typedValue, true);
		return typedValue.resourceId;
	}

    public static int getAttributeValue(final Context context, final int attributeCode) {
		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(attributeCode, typedValue, true);
		return typedValue.data;
	}

    public static CharSequence[] getIgnoredWatchlists(final Context context) {
        TypedArray a = context.getTheme().obtainStyledAttributes(R.styleable.WhiteLabel);
        CharSequence[] res = a.getTextArray(R.styleable.WhiteLabel_ignoredWatchlistNames);
        a.recycle();

        return res;
    }

	/**
	 * Layout direction comes from the application locale, not from the view hierarchy.
	 */
	public static boolean isRightToLeftLayout() {
		return TextUtilsCompat.getLayoutDirectionFromLocale(Controller
				.getInstance().getApplication().getApplicationLocale()) == View.LAYOUT_DIRECTION_RTL;
	}


	/**
	 * True when the application's current theme id equals the R.style field named brandName; an
	 * unknown name is logged and gives false.
	 */
	public static boolean isTargetBrand(String brandName) {
		try {
			Field field = R.style.class.getField(brandName);
			return Controller.getInstance().getApplication().getThemeId() == field.getInt(null);
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
			return false;
		}
	}

	/**
	 * Source-only annotation listing the values getForexRegion returns, so annotated ints can be
	 * checked at build time.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({FOREX_REGION_ANY, FOREX_REGION_US, FOREX_REGION_JP, FOREX_REGION_ZH, FOREX_REGION_CA,})
	public @interface ForexRegion {}

	/**
	 * Based on the application's default locale, not on the locale chosen in the app. Country
	 * codes are compared ignoring case, and the country checks run before the language check.
	 * en_US gives US, zh_CN gives ZH, and fr_FR gives ANY.
	 */
	public static int getForexRegion() {
		Locale locale = Controller.getInstance().getApplication().getDefaultLocale();
		if ("US".equalsIgnoreCase(locale.getCountry())) {
			return FOREX_REGION_US;
		} else if ("CA".equalsIgnoreCase(locale.getCountry())) {
			return FOREX_REGION_CA;
		} else if ("JP".equalsIgnoreCase(locale.getCountry())) {
			return FOREX_REGION_JP;
		} else if (!TextUtils.isEmpty(locale.getLanguage())
					&& (locale.getLanguage().startsWith("zh") || locale.getLanguage().startsWith("ZH"))) {
				return FOREX_REGION_ZH;
		}
		return FOREX_REGION_ANY;
	}

	@Retention(RetentionPolicy.SOURCE)
	@IntDef({CITYINDEX_REGION_ANY, CITYINDEX_REGION_AU, CITYINDEX_REGION_SG, CITYINDEX_REGION_AE_AR, CITYINDEX_REGION_AE_NON_AR,})
	public @interface CityIndexRegion {}

	/**
	 * AU and SG map directly. The listed group of countries maps to AE_AR when the language starts
	 * with "ar" and to AE_NON_AR otherwise, so ar_SA gives AE_AR and en_AE gives AE_NON_AR.
	 * Everything else is ANY.
	 */
	public static int getCityIndexRegion() {
		Locale l = Controller.getInstance().getApplication().getDefaultLocale();
		if ("AU".equalsIgnoreCase(l.getCountry())) {
			return CITYINDEX_REGION_AU;
		} else if ("SG".equalsIgnoreCase(l.getCountry())) {
			return CITYINDEX_REGION_SG;
		} else if ("AE".equalsIgnoreCase(l.getCountry())
					|| "MA".equalsIgnoreCase(l.getCountry())
					|| "TN".equalsIgnoreCase(l.getCountry())
					|| "DZ".equalsIgnoreCase(l.getCountry())
					|| "EG".equalsIgnoreCase(l.getCountry())
					|| "PS".equalsIgnoreCase(l.getCountry())
					|| "JO".equalsIgnoreCase(l.getCountry())
					|| "SA".equalsIgnoreCase(l.getCountry())
					|| "OM".equalsIgnoreCase(l.getCountry())
					|| "BH".equalsIgnoreCase(l.getCountry())
					|| "QA".equalsIgnoreCase(l.getCountry())
					|| "KW".equalsIgnoreCase(l.getCountry())) {
				return !TextUtils.isEmpty(l.getLanguage()) && l.getLanguage().startsWith("ar")
						? CITYINDEX_REGION_AE_AR
						: CITYINDEX_REGION_AE_NON_AR;
			}
		return CITYINDEX_REGION_ANY;
	}

	/**
	 * @param invokeTypeOrClass
	 *            - see second argument at
	 *            {@link Gson#fromJson(java.io.Reader, Type)}
	 */
	@SuppressWarnings("unchecked")
	public static <T> T obtainValuesFromResources(Context context,
			String resourceName, Object invokeTypeOrClass) {
		// Parses a JSON asset with the app's configured Gson. Class is tested first, because a
		// Class is also a Type; any other Type, such as a generic list type, uses the Type
		// overload. Any other argument, a missing asset or a parse error gives null, and the
		// reader is closed in every case.
		InputStreamReader reader = null;
		try {
			Gson gson = CommonController.createGson();
			reader = new InputStreamReader(context.getAssets().open(
					resourceName));

			if (invokeTypeOrClass instanceof Class) {
				return gson.fromJson(reader, (Class<T>) invokeTypeOrClass);
			} else if (invokeTypeOrClass instanceof Type) {
				return gson.fromJson(reader, (Type) invokeTypeOrClass);
			} else {
				return null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * Synthetic response for a failed network call: red-card status with STATUS_NETWORK_ERROR,
	 * which orderErrorMessage turns into the connection-lost text stored here.
	 */
	public static ApiTradeOrderResponseDTO generateNetworkErrorResponse(int orderId) {
		ApiTradeOrderResponseDTO res = new ApiTradeOrderResponseDTO();
		res.setOrderId(orderId);
		res.setStatus(Common.STATUS_RED_CARD);
		res.setStatusReason(Common.STATUS_NETWORK_ERROR);
		res.setErrorMessage(Controller.getInstance().getApplication()
				.getString(R.string.reason_status_connection_lost));

		return res;
	}

    private static boolean checkDmaStatusReason(int statusReason) {
		for (int sr : STATUS_REASON_DMA) {
			if (sr == statusReason) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Clamps into 0..8, so -3 becomes 0 and 10 becomes 8.
	 */
	private static int checkDecimalPlaces(int decimalPlaces) {
		if (decimalPlaces < 0) {
			decimalPlaces = MIN_DECIMAL_PLACES;
		} else if (decimalPlaces > MAX_FRACTIONAL_DIGITS) {
			decimalPlaces = MAX_FRACTIONAL_DIGITS;
		}
		return decimalPlaces;
	}
}
