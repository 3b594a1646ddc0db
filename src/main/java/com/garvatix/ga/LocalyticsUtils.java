/*
 * Translates app actions and account data into Localytics analytics calls. Events are tagged with
 * string-to-string attribute maps, and customer profile attributes are set directly. Every member
 * is static and the class keeps no state of its own, so each call goes straight to the Localytics
 * static API. Booleans are flattened to "yes"/"no" by one helper, and source-retained StringDef
 * annotations limit screen, direction, good-till and contact-type strings to the listed constants
 * at lint time only. Placing an order or a trade also stamps the current time into a profile date
 * attribute before the event is tagged.
 */
package com.garvatix.ga;

import android.content.Context;
import android.support.annotation.StringDef;

import com.garvatix.ciapi.core.dto.AccountInformationResponseDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistItemDTO;
import com.garvatix.ciapi.core.dto.ClientAccountMarginDTO;
import com.garvatix.ciapi.core.dto.MarketEventDto;
import com.localytics.android.Customer;
import com.localytics.android.Localytics;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class LocalyticsUtils {

    /**
     * Key for the client account id, which is sent as a decimal string only in the login event's
     * attributes.
     */
    private static final String ATTR_CUSTOMER_ID = "customerId";

    /**
     * Registration progress flags, each sent as "yes" or "no" with the registration event.
     */
    private static final String ATTR_IS_ACCOUNT_INFO_ADDED = "Account Info Added";
    private static final String ATTR_IS_ADDRESS_INFO_ADDED = "Address Info Added";
    private static final String ATTR_IS_TRADING_EXP_ADDED = "Trading Experience Added";
    private static final String ATTR_IS_SIGNATURE_SUBMITTED = "Signature Submitted";

    /**
     * Event names are sent verbatim as the Localytics event name, so editing a value sends the
     * event under a different name.
     */
    private static final String EVENT_REGISTRATION_STARTED = "Registration Started";

    private static final String EVENT_CUSTOMER_LOGGED_IN = "Customer Logged In";

    private static final String EVENT_CUSTOMER_REGISTERED = "Customer Registered";

    private static final String EVENT_PAGE_VIEWED = "Page Viewed";
    private static final String EVENT_SEARCH_MARKETS = "Search Markets";
    private static final String EVENT_BROWSE_MARKETS = "Browse Markets";
    private static final String EVENT_MARKET_VIEWED = "Market Viewed";
    private static final String EVENT_WATCHLIST_CREATED = "Watchlist Created";
    private static final String EVENT_ORDER_PLACED = "Order Placed";
    private static final String EVENT_TRADE_PLACED = "Trade Placed";
    private static final String EVENT_ALERT_CREATED = "Alert Created";
    private static final String EVENT_ARTICLE_READ = "Article Read";
    private static final String EVENT_CONTACT_US = "Contact Us";

    /**
     * Attribute keys for event maps; several are shared, e.g. ATTR_TYPE and ATTR_SOURCE appear in
     * the browse, order, trade and alert events.
     */
    private static final String ATTR_SCREEN_NAME = "Screen Name";

    private static final String ATTR_SEARCH_TERM = "Search Term";
    private static final String ATTR_RESULTS = "# of Results";
    private static final String ATTR_TYPE = "Type";
    private static final String ATTR_MARKET_NAME = "Market Name";
    private static final String ATTR_ALERT_VIEWED = "Alert Viewed";
    private static final String ATTR_NEWS_VIEWED = "News Viewed";
    private static final String ATTR_MARKET_INFO_VIEWED = "Market Info Viewed";
    private static final String ATTR_SOURCE = "Source";
    private static final String ATTR_ALERT = "Alert";
    private static final String ATTR_TRADE = "Trade";
    private static final String ATTR_ORDER = "Order";
    private static final String ATTR_GOOD_TILL = "Good Till";
    private static final String ATTR_ADVANCED_SL = "Advanced Stop limits";
    private static final String ATTR_OCO_ADDED = "OCO Added";
    private static final String ATTR_ARTICLE_ID = "Article ID";
    private static final String ATTR_ARTICLE_NAME = "Article Name";

    /**
     * The contact-type values are public so callers can pass them to tagContactUsEvent, while the
     * annotation that lists them stays private.
     */
    private static final String ATTR_CONTACT_TYPE = "Contact Type";
    public static final String CONTACT_TYPE_LIVE_CHAT = "Live Chat";
    public static final String CONTACT_TYPE_FEEDBACK = "Feedback";
    public static final String CONTACT_TYPE_PHONE = "Phone";

    /**
     * Keys from here down are profile attribute names written by the set* methods rather than
     * event attribute keys.
     */
    private static final String ATTR_OPEN_POSITIONS = "# of Open Positions";

    private static final String ATTR_ACTIVE_ORDERS = "# of Active Orders";

    private static final String ATTR_NET_EQUITY = "Net Equity";

    private static final String ATTR_TOTAL_MARGIN = "Total Margin";

    private static final String ATTR_AVL_TO_TRADE = "AVL to Trade";

    private static final String ATTR_WATCHLIST = "Watchlist";

    private static final String ATTR_LAST_TRADE_DATE = "Last Trade Date";

    private static final String ATTR_LAST_ORDER_DATE = "Last Order Date";

    private static final String ATTR_PRICE_ALERT_NOTIFICATION = "Price Alert Notification";

    private static final String ATTR_EMAIL_PRICE_ALERTS = "Email Price Alerts";

    private static final String ATTR_ORDER_EXECUTED_NOTIFICATION = "Order Executed Notification";

    private static final String ATTR_ENABLE_CLOSE_ALL = "Enable Close all Positions";

    /**
     * The only two values booleanToString produces, so every boolean attribute reaches Localytics
     * as one of these strings.
     */
    private static final String YES = "yes";
    private static final String NO = "no";

    /**
     * SOURCE retention means the constraint exists only for lint and the compiler; at runtime any
     * string passes through unchecked.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({DIRECTION_BUY, DIRECTION_SELL})
    public @interface Direction {}

    public static final String DIRECTION_BUY = "Buy";
    public static final String DIRECTION_SELL = "Sell";

    /**
     * Order and alert expiry labels, sent unchanged as the "Good Till" attribute when they come
     * back from MarketEventDto.getGoodTill.
     */
    public static final String GOOD_TILL_CANCELLED = "Cancelled";
    public static final String GOOD_DAY_END = "Day End";
    public static final String GOOD_DATE_TIME = "Date/Time";

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({GOOD_TILL_CANCELLED, GOOD_DAY_END, GOOD_DATE_TIME})
    public @interface GoodTill {}

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({CONTACT_TYPE_FEEDBACK, CONTACT_TYPE_LIVE_CHAT, CONTACT_TYPE_PHONE})
    private @interface ContactType {}

    /**
     * Screen labels used as the "Screen Name" attribute of the page-viewed event and returned by
     * getScreenNameForLocalytics.
     */
    public final static String SCREEN_DASHBOARD = "Dashboard";
    public final static String SCREEN_MARKET_SEARCH = "Market Search";
    public final static String SCREEN_DETAIL_VIEW = "Detail View";
    public final static String SCREEN_CHART = "Chart";
    public final static String SCREEN_HISTORY = "History";
    public final static String SCREEN_POSITIONS = "Positions";
    public final static String SCREEN_ORDERS = "Orders";
    public final static String SCREEN_STATEMENTS = "Statements";
    public final static String SCREEN_SETTINGS = "Settings";
    public final static String SCREEN_WATCHLIST = "Watchlist";

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({SCREEN_DASHBOARD, SCREEN_MARKET_SEARCH, SCREEN_DETAIL_VIEW, SCREEN_CHART, SCREEN_HISTORY,
            SCREEN_POSITIONS, SCREEN_ORDERS, SCREEN_STATEMENTS, SCREEN_SETTINGS, SCREEN_WATCHLIST})
    public @interface Screen {}

    /**
     * Maps true to "yes" and false to "no", so analytics sees text rather than a boolean type.
     */
    private static String booleanToString(final boolean booleanExpression) {
        return booleanExpression ? YES : NO;
    }

    /**
     * Sends one registration event that carries all four progress flags. For example, (true, true,
     * true, false) records "Signature Submitted" as "no" and the other three as "yes".
     */
    public static void tagRegistrationStartedEvent(final boolean isAccountInfoAdded,
                                                   final boolean isAddressInfoAdded,
                                                   final boolean isTradingExpAdded,
                                                   final boolean isSignatureSubmitted) {
        // Double-brace initialisation makes an anonymous HashMap subclass whose initializer reads
        // the parameters, which is why they are declared final. In this static context it captures
        // no outer instance.
        HashMap<String, String> eventTagParams = new HashMap<String, String>() {{
            put(ATTR_IS_ACCOUNT_INFO_ADDED, booleanToString(isAccountInfoAdded));
            put(ATTR_IS_ADDRESS_INFO_ADDED, booleanToString(isAddressInfoAdded));
            put(ATTR_IS_TRADING_EXP_ADDED, booleanToString(isTradingExpAdded));
            put(ATTR_IS_SIGNATURE_SUBMITTED, booleanToString(isSignatureSubmitted));
        }};

        Localytics.tagEvent(LocalyticsUtils.EVENT_REGISTRATION_STARTED, eventTagParams);
    }

    /**
     * Picks the display name from the first account holder when the holders array is non-null and
     * non-empty, and otherwise falls back to the logon user name. A null DTO throws a
     * NullPointerException on the first getter.
     */
    public static void tagCustomerLoggedIn(final AccountInformationResponseDTO accountInformationDto) {
        String customerName;
        if (accountInformationDto.getAccountHolders() != null && accountInformationDto.getAccountHolders().length > 0) {
            customerName = accountInformationDto.getAccountHolders()[0].getName();
        } else {
            customerName = accountInformationDto.getLogonUserName();
        }

        // The customer id is the client account id as a decimal string, the same value later sent
        // as the event's customerId attribute.
        Customer customerIdentity = new Customer.Builder()
                .setCustomerId(Integer.toString(accountInformationDto.getClientAccountId()))
                .setFullName(customerName)
                .setEmailAddress(accountInformationDto.getPersonalEmailAddress())
                .build();

        String eventName = "";

        // The identity is registered with Localytics first, with an empty attribute map, and only
        // then is the separate named login event tagged.
        Localytics.tagCustomerLoggedIn(customerIdentity, eventName, new HashMap<String, String>());

        HashMap<String, String> eventTagParams = new HashMap<String, String>() {{
            put(ATTR_CUSTOMER_ID, Integer.toString(accountInformationDto.getClientAccountId()));
        }};

        Localytics.tagEvent(LocalyticsUtils.EVENT_CUSTOMER_LOGGED_IN, eventTagParams);
    }

    /**
     * Passes an empty attribute map, so the logout carries no extra data.
     */
    public static void tagCustomerLoggedOut() {
        Localytics.tagCustomerLoggedOut(new HashMap<String, String>());
    }

    public static void tagPageViewedEvent(@Screen final String screenName) {
        HashMap<String, String> eventTagParams = new HashMap<String, String>() {{
            put(ATTR_SCREEN_NAME, screenName);
        }};

        Localytics.tagEvent(LocalyticsUtils.EVENT_PAGE_VIEWED, eventTagParams);
    }

    /**
     * The result count is stored as text, e.g. 12 results becomes "12"; the search term goes in as
     * given.
     */
    public static void tagSearchMarketsEvent(final String searchTerm, final int results) {
        HashMap<String, String> eventTagParams = new HashMap<String, String>() {{
            put(ATTR_SEARCH_TERM, searchTerm);
            put(ATTR_RESULTS, Integer.toString(results));
        }};

        Localytics.tagEvent(LocalyticsUtils.EVENT_SEARCH_MARKETS, eventTagParams);
    }

    /**
     * The type string is free-form here, and its value is sent under the same "Type" key the
     * order, trade and alert events use.
     */
    public static void tagBrowseMarketsEvent(final String type) {
        HashMap<String, String> eventTagParams = new HashMap<String, String>() {{
            put(ATTR_TYPE, type);
        }};

        Localytics.tagEvent(LocalyticsUtils.EVENT_BROWSE_MARKETS, eventTagParams);
    }

    /**
     * Records which parts of a market page were opened; each flag becomes "yes" or "no".
     */
    public static void tagMarketViewedEvent(final String marketName, final boolean alertViewed, final boolean newsViewed, final boolean marketInfoViewed) {
        HashMap<String, String> eventTagParams = new HashMap<String, String>() {{
            put(ATTR_MARKET_NAME, marketName);
            put(ATTR_ALERT_VIEWED, booleanToString(alertViewed));
            put(ATTR_NEWS_VIEWED, booleanToString(newsViewed));
            put(ATTR_MARKET_INFO_VIEWED, booleanToString(marketInfoViewed));
        }};

        Localytics.tagEvent(LocalyticsUtils.EVENT_MARKET_VIEWED, eventTagParams);
    }

    /**
     * Tags the event by name alone, with no attribute map.
     */
    public static void tagWatchlistCreated() {
        Localytics.tagEvent(LocalyticsUtils.EVENT_WATCHLIST_CREATED);
    }

    /**
     * Writes the current device time as the Last Order Date profile attribute before tagging the
     * event. The direction is stored under the "Order" key, and this is the only event that
     * includes the OCO flag.
     */
    public static void tagOrderPlacedEvent(final MarketEventDto marketInfo) {
        setLastOrderDate(Calendar.getInstance().getTime());

        HashMap<String, String> eventTagParams = new HashMap<String, String>() {{
            put(ATTR_SOURCE, marketInfo.getSource());
            put(ATTR_TYPE, marketInfo.getType());
            put(ATTR_ORDER, marketInfo.getDirection());
            put(ATTR_ADVANCED_SL, booleanToString(marketInfo.isAdvancedSL()));
            put(ATTR_OCO_ADDED, booleanToString(marketInfo.isOcoAdded()));
            put(ATTR_GOOD_TILL, marketInfo.getGoodTill());
        }};

        Localytics.tagEvent(LocalyticsUtils.EVENT_ORDER_PLACED, eventTagParams);
    }

    /**
     * Same flow as the order event but stamps Last Trade Date and stores the direction under
     * "Trade". It carries neither the OCO flag nor good-till.
     */
    public static void tagTradePlacedEvent(final MarketEventDto marketInfo) {
        setLastTradeDate(Calendar.getInstance().getTime());

        HashMap<String, String> eventTagParams = new HashMap<String, String>() {{
            put(ATTR_SOURCE, marketInfo.getSource());
            put(ATTR_TYPE, marketInfo.getType());
            put(ATTR_TRADE, marketInfo.getDirection());
            put(ATTR_ADVANCED_SL, booleanToString(marketInfo.isAdvancedSL()));
        }};

        Localytics.tagEvent(LocalyticsUtils.EVENT_TRADE_PLACED, eventTagParams);
    }

    /**
     * Unlike orders and trades, creating an alert updates no profile date. The direction goes
     * under the "Alert" key.
     */
    public static void tagAlertCreatedEvent(final MarketEventDto marketInfo) {
        HashMap<String, String> eventTagParams = new HashMap<String, String>() {{
            put(ATTR_SOURCE, marketInfo.getSource());
            put(ATTR_TYPE, marketInfo.getType());
            put(ATTR_ALERT, marketInfo.getDirection());
            put(ATTR_GOOD_TILL, marketInfo.getGoodTill());
        }};

        Localytics.tagEvent(LocalyticsUtils.EVENT_ALERT_CREATED, eventTagParams);
    }

    /**
     * Sends the article id and name as given, with no conversion.
     */
    public static void tagArticleReadEvent(final String articleId, final String articleName) {
        HashMap<String, String> eventTagParams = new HashMap<String, String>() {{
            put(ATTR_ARTICLE_ID, articleId);
            put(ATTR_ARTICLE_NAME, articleName);
        }};

        Localytics.tagEvent(LocalyticsUtils.EVENT_ARTICLE_READ, eventTagParams);
    }

    /**
     * Callers are expected to pass one of the public CONTACT_TYPE_* constants.
     */
    public static void tagContactUsEvent(@ContactType final String contactType) {
        HashMap<String, String> eventTagParams = new HashMap<String, String>() {{
            put(ATTR_CONTACT_TYPE, contactType);
        }};

        Localytics.tagEvent(LocalyticsUtils.EVENT_CONTACT_US, eventTagParams);
    }

    /**
     * Stores the count as a numeric profile attribute rather than a yes/no string, so it can be
     * compared numerically.
     */
    public static void setNumberOfOpenPositions(final int openPositions) {
        Localytics.setProfileAttribute(ATTR_OPEN_POSITIONS, openPositions);
    }

    public static void setNumberOfActiveOrders(final int activeOrders) {
        Localytics.setProfileAttribute(ATTR_ACTIVE_ORDERS, activeOrders);
    }

    /**
     * Each margin figure is rounded to the nearest whole number, with halves going up. For
     * example, 1234.5 becomes 1235 and -2.5 becomes -2, so fractional currency amounts are dropped
     * before they are stored.
     */
    public static void setCustomerMargin(final ClientAccountMarginDTO clientAccountMarginDTO) {
        Localytics.setProfileAttribute(ATTR_NET_EQUITY, Math.round(clientAccountMarginDTO.getNetEquity()));
        Localytics.setProfileAttribute(ATTR_TOTAL_MARGIN, Math.round(clientAccountMarginDTO.getMargin()));
        Localytics.setProfileAttribute(ATTR_AVL_TO_TRADE, Math.round(clientAccountMarginDTO.getTradingResource()));
    }

    /**
     * Flattens the market ids of every watchlist into one set so that repeats collapse. For
     * example, lists holding markets [5, 7] and [7, 9] yield "5", "7" and "9" in no defined order.
     * An empty array sends an empty array, while a null array or null item array throws.
     */
    public static void setWatchlistMarkets(final ApiClientAccountWatchlistDTO[] clientAccountWatchlistDTOs) {
        Set<String> watchListMarkets = new HashSet<String>() {{
            for (ApiClientAccountWatchlistDTO account : clientAccountWatchlistDTOs) {
                for (ApiClientAccountWatchlistItemDTO marketInfo : account.getItems()) {
                    add(Integer.toString(marketInfo.getMarketId()));
                }
            }
        }};

        // Presizing the target array lets toArray fill it in place instead of allocating a second
        // one.
        String[] watchListMarketsArray = watchListMarkets.toArray(new String[watchListMarkets.size()]);

        Localytics.setProfileAttribute(ATTR_WATCHLIST, watchListMarketsArray);
    }

    /**
     * Private date helpers, reached only through the order and trade events, which pass the
     * current time.
     */
    private static void setLastTradeDate(final Date lastTradeDate) {
        Localytics.setProfileAttribute(ATTR_LAST_TRADE_DATE, lastTradeDate);
    }

    private static void setLastOrderDate(final Date lastOrderDate) {
        Localytics.setProfileAttribute(ATTR_LAST_ORDER_DATE, lastOrderDate);
    }

    /**
     * Notification settings are stored as "yes"/"no" strings via booleanToString, matching the
     * event flags.
     */
    public static void setPriceAlertNotification(final boolean isPriceAlertNotification) {
        Localytics.setProfileAttribute(ATTR_PRICE_ALERT_NOTIFICATION, booleanToString(isPriceAlertNotification));
    }

    public static void setEmailPriceAlerts(final boolean isEmailPriceAlerts) {
        Localytics.setProfileAttribute(ATTR_EMAIL_PRICE_ALERTS, booleanToString(isEmailPriceAlerts));
    }

    public static void setOrderExecutedNotification(final boolean isOrderExecutedNotification) {
        Localytics.setProfileAttribute(ATTR_ORDER_EXECUTED_NOTIFICATION, booleanToString(isOrderExecutedNotification));
    }

    public static void setEnableCloseAllPositions(final boolean isEnableCloseAllPositions) {
        Localytics.setProfileAttribute(ATTR_ENABLE_CLOSE_ALL, booleanToString(isEnableCloseAllPositions));
    }

    /**
     * Chooses the screen label from the runtime simple class name of the context. Matching is by
     * simple name only, so a renamed or subclassed activity falls through to the default, and any
     * same-named class in another package matches.
     */
    public static @Screen
    String getScreenNameForLocalytics(Context context) {
        @LocalyticsUtils.Screen String screenName;
        switch (context.getClass().getSimpleName()) {
            case "MarketSearchActivity":
                screenName = LocalyticsUtils.SCREEN_MARKET_SEARCH;
                break;
            case "DetailedViewActivity":
                screenName = LocalyticsUtils.SCREEN_DETAIL_VIEW;
                break;
            case "ChartActivity":
                screenName = LocalyticsUtils.SCREEN_CHART;
                break;
            case "WatchListActivity":
                screenName = LocalyticsUtils.SCREEN_WATCHLIST;
                break;
            // Both position and deals-list activities report as the same Positions screen.
            case "PositionActivity":
            case "DealsListsActivity":
                screenName = LocalyticsUtils.SCREEN_POSITIONS;
                break;
            // Every unlisted class, including dashboard, history, orders, statements and settings
            // activities, yields "Another", which is not one of the SCREEN_* constants.
            default:
                return "Another";
        }
        return screenName;
    }
}
