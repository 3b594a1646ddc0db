/*
 * Builds analytics events for screens, logins, user actions, trades and orders, and hands them to
 * GtmUtils. initialize must run first: it sets up GtmUtils and parses three XML resources into
 * static maps for response codes, screen names and pre-login screen names. sendScreen resolves a
 * display name for a screen object and stores it in lastScreen, and later user, trade and order
 * events attach that name. Trade and order methods derive ticket descriptors from the if-done stop
 * and limit legs and from the response actions, then pass a long positional argument list to
 * GtmUtils.sendTradeOrderEvent. Order deletion takes two calls: sendOrderOnDeleteEvent stores the
 * order in ordersForDelete by order id, and sendOrderDeletedEvent later looks it up, reports it
 * and removes it.
 */
package com.garvatix.ga;

import android.app.Application;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiOrderActionResponseDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.NewStopLimitOrderRequestDTO;
import com.garvatix.ciapi.core.dto.NewTradeOrderRequestDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.bean.ActiveOrdersAdapterDTO;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.GtmUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 *         Wrapper to simplify the GA tracker usage
 */
public class TrackingUtils {
    
	public final static String TAG = "TrackingUtils";

    /**
     * Tag and attribute names that readScreenMap and readStatusMap look for; tag names are
     * compared with equalsIgnoreCase, so a tag spelled in a different case is still read.
     */
    private final static String PARAM_NAME = "name";
    private final static String PARAM_CODE = "code";
    private final static String PARAM_STATUS = "status";
    private final static String PARAM_SCREEN = "screenName";

    public static final String ACTION_LOG_IN = "action_log_in";
    public static final String ACTION_LOG_OFF = "action_log_off";
    public static final String ACTION_APP_OPEN = "action_app_open";
    public static final String ACTION_ORDER_CREATED = "action_order_created";
    public static final String ACTION_ORDER_UPDATED = "action_order_updated";
    public static final String ACTION_ORDER_CANCELLED = "action_order_cancelled";
    public static final String ACTION_POSITION_OPENED = "action_position_opened";
    public static final String ACTION_POSITION_CLOSED = "action_position_closed";
    public static final String ACTION_DETAILED_VIEW_OPENED = "action_detailed_view_opened";
    public static final String ACTION_CLOSE_ALL_POSITIONS = "action_close_all_positions";
    public static final String ACTION_DELETE_ALL_ORDERS = "action_delete_all_orders";
    public static final String ACTION_SEND_EMAIL = "action_send_email";
    public static final String ACTION_PRICE_ALERT_NOTIFICATION = "action_price_alert_notification";
    public static final String ACTION_SAVE_REMEMBER_ME_OPTION = "action_save_remeber_me_option";
    public static final String ACTION_EXIT_YES = "action_logoff_promotion_yes";
    public static final String ACTION_EXIT_NO = "action_logoff_promotion_no";
    public static final String ACTION_DEMO_EXPIRATION_DIALOG_DISPLAYED = "action_demo_expiration_dialog_displayed";
    public static final String ACTION_DEMO_EXPIRATION_DIALOG_BUTTON_APPLY_PRESSED = "action_demo_expiration_dialog_button_apply_pressed";
    public static final String ACTION_DEMO_EXPIRATION_DIALOG_BUTTON_LATER_PRESSED = "action_demo_expiration_dialog_button_later_pressed";

    /**
     * Event categories; CATEGORY_APPLICATION is the category sendRememberMeEvent always uses.
     */
    public static final String CATEGORY_APPLICATION = "CATEGORY_APPLICATION";
    public static final String CATEGORY_TRADE = "CATEGORY_TRADE";
    
    public static final String APP_OPEN_VIA_NOTIFICATION = "Open app via push notification";
    public static final String OPEN_APP_VIA_PUSH_TRADES = "Open app via push notification and trades";
    public static final String OPEN_APP_VIA_PUSH_TRADES_MARKET = "Open app via push notification and trades on that market";
    public static final String PRICE_ALERT_NOTIFICATION_RECEIVED = "Price alert received";
    public static final String SAVE_REMEMBER_ME_OPTION_NOTHING = "Do not remember";
    public static final String SAVE_REMEMBER_ME_OPTION_ACCOUNT = "Remember account only";
    public static final String SAVE_REMEMBER_ME_OPTION_BOTH = "Remember both account and password";
    
    public static final String TIMER_NAME_LOGIN_PROCESS = "login_process_timer";
    public static final String TIMER_NAME_LOGOFF_PROCESS = "logoff_process_timer";
    
    /**
     * Screen name from the most recent sendScreen call, attached to user, trade and order events.
     * It starts empty, so any event sent before the first sendScreen carries "" as its screen.
     * This is shared static state with no synchronization.
     */
    private static String lastScreen = "";
    
    /**
     * Status labels: EXECUTED and FAILED fill the status field of trade and order events, while
     * RED_CARD, ERROR and PENDING are returned by getInstructionResponseStatus.
     */
    private static final String EXECUTED = "EXECUTED";
    private static final String ORDER_OPEN = "OPEN";
    private static final String ORDER_FULL_CLOSE = "CLOSED";
    private static final String ERROR = "Error";
    private static final String CANCELED = "CANCELED";
    private static final String ACCEPTED = "ACCEPTED";
    private static final String PENDING = "PENDING";
    private static final String RED_CARD = "RED CARD";
    private static final String YELLOW_CARD = "YELLOW CARD";
    private static final String REJECTED = "REJECTED";
    private static final String SUSPENDED = "SUSPENDED";
    private static final String FAILED = "FAILED";
    private static final String TRIGGERED = "TRIGGERED";
    /**
     * Market labels returned by getMarketType for underlying type ids 1 to 12.
     */
    private static final String BINARY = "Binary";
    private static final String FX_HEDGE = "FX Hedges";
    private static final String SECTORS = "Sectors";
    private static final String EQUITY_ADS = "Equities ADS";
    private static final String EQUITY_COMMON_STOCK = "Equities Common Stock";
    private static final String METALS = "Metals";
    private static final String INTEREST_RATE = "Interest rates";
    private static final String COMMODITY = "Commodities";
    private static final String FX = "FX";
    private static final String BOND = "Bonds";
    private static final String INDEX = "Indices";
    private static final String EQUITY = "Equities";
    /**
     * Action labels that getActionType joins together from the order action type ids in a
     * response.
     */
    private static final String ADD_ORDER = "Add Order";
    private static final String OPENING_ORDER = "Opening Order";
    private static final String QUANTITY_INCREASE = "Quantity Increase";
    private static final String QUANTITY_DECREASE = "Quantity Decrease";
    private static final String PART_CLOSE = "Part Close";
    private static final String FULL_CLOSE = "Full Close";
    private static final String ROLLED_ORDER = "Rolled Order";
    private static final String CANCELED_ORDER = "Cancelled Order";

    // Response code to string name
    private static Map<String, String> mResponseCodesMap = new HashMap<String, String>();
    // Screen class to mScreen name
    private static Map<String, String> mScreenMap = new HashMap<String, String>();
    /**
     * Chosen by sendScreen instead of mScreenMap while Controller reports pre-login mode, so the
     * same class can carry a different name before login.
     */
    private static Map<String, String> mPreLoginScreenMap = new HashMap<String, String>();

    /**
     * Initializes trackers internals and parses XML's for responses and screen
     * names
     */
    public static void initialize(Application application) {
        // The maps are plain static HashMaps filled in place. Calling initialize again overwrites
        // entries with the same key and keeps all others.
        GtmUtils.initialize(application);

        // read status map
        readStatusMap(mResponseCodesMap, application.getResources(),
                R.xml.analytics_order_response_staus_codes);
        // read screen map
        readScreenMap(mScreenMap, application.getResources(), R.xml.analytics_screen);
        // Read from a separate resource so pre-login screens can be named independently of the
        // same classes after login.
        readScreenMap(mPreLoginScreenMap, application.getResources(), R.xml.analytics_screen_pre);
    }

    /**
     * Read screen names XML  into hashmap
     */
    private static void readScreenMap(Map map, Resources res, int resourceId) {
        // Declared outside the try so the finally block can close the parser even when parsing
        // throws.
        XmlResourceParser parser = null;
        try {
            parser = res.getXml(resourceId);
            /* Iterate over all of the tags*/
            String name = "";
            // next() runs at the start of each pass, so the first event examined is the one after
            // the document start. The loop condition reads the parser's current event, which after
            // nextText is the entry's end tag, and it stops once the document end is reached.
            do {
                int eventType = parser.next();

                /* Check to see if the tag is a screen name entry*/
                if (eventType == XmlPullParser.START_TAG && parser.getName()
                        .equalsIgnoreCase(PARAM_SCREEN)) {
                    /* The name attribute is the key*/
                    name = parser.getAttributeValue(null, PARAM_NAME);
                    /* The tag text is the value*/
                    String value = parser.nextText();
                    // The name attribute becomes the key and the tag text the value. For example,
                    // <screenName name="a.b.Home">Home</screenName> maps "a.b.Home" to "Home". A
                    // later entry with the same name overwrites an earlier one.
                    map.put(name, value);
                }
            } while (parser.getEventType() != XmlPullParser.END_DOCUMENT);
        } catch (XmlPullParserException e) {
            // Parse and IO errors are printed and swallowed. Entries read before the failure stay
            // in the map, and later lookups for missing keys return null.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (parser != null) parser.close();
        }
    }

    /**
     * Read response codes XML into hashmap
     */
    private static void readStatusMap(Map map, Resources res, int resourceId) {
        XmlResourceParser parser = null;
        try {
            // Same walk as readScreenMap, but it matches status tags and keys each entry by its
            // code attribute.
            parser = res.getXml(resourceId);
            /* Iterate over all of the tags*/
            String statusCode = "";
            do {
                int eventType = parser.next();

                /* Check to see if the tag is a status entry*/
                if (eventType == XmlPullParser.START_TAG && parser.getName()
                        .equalsIgnoreCase(PARAM_STATUS)) {
                    /* The code attribute is the key*/
                    statusCode = parser.getAttributeValue(null, PARAM_CODE);
                    /* The tag text is the value*/
                    String value = parser.nextText();
                    // Keys are stored exactly as written in the XML. getFailureReason looks them
                    // up with String.valueOf of an int reason, so a reason of 42 is found only
                    // under the key "42".
                    map.put(statusCode, value);
                }
            } while (parser.getEventType() != XmlPullParser.END_DOCUMENT);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (parser != null) parser.close();
        }
    }

    
    public static void sendScreen(Object screen) {
    	// The lookup key is the fully qualified canonical class name of the screen object, which
    	// is the form the XML name attributes must use.
    	String key = screen.getClass().getCanonicalName();
    	// The pre-login map is consulted while Controller is in pre-login mode and the main map
    	// otherwise. Neither map is consulted for a fallback.
    	String screenName = (Controller.getInstance().isPreloginMode())
    	        ? mPreLoginScreenMap.get(key)
    	        : mScreenMap.get(key);
    	// if no screen name is mapped, the class name is used
        if (TextUtils.isEmpty(screenName)) {
            // A missing or empty mapping falls back to the class name itself, so screens are still
            // reported before initialize runs or when they are not listed in the XML.
            screenName = key;
        }
        // Updated before sending, so events fired after this call report this screen as their
        // context.
        lastScreen = screenName;
        GtmUtils.sendScreen(screenName);
    }

    /**
     * Sends login event
     *
     * @param eventName used for naming the event
     * @param onSuccess whether the login succeeded
     * @param label     - used for associating smth with the event
     * @param userName  - user name
     */
    public static void sendOnLoginEvent(String eventName, boolean onSuccess, String label, String userName) {
        // Passes straight through to GtmUtils. The success flag and user name travel with the
        // event.
        GtmUtils.sendOnLoginEvent(eventName, onSuccess , label, userName);
    }
    
    public static void sendUserEvent(String category, String action, String label, String value) {
    	// User events take their screen context from lastScreen rather than from the caller.
    	GtmUtils.sendEvent(category, action, label, value, lastScreen);
    }

    /**
     * Apply for account button action handler
     */
    public static void sendApplyForAccountEvent(String value) {
        // Category, action, label and screen are fixed. The screen is always "Login Screen" and
        // does not depend on lastScreen.
        GtmUtils.sendEvent("Login Screen", "Apply for Account", "Live", value, "Login Screen");
    }

    /**
     * Save remember me option event
     */
    public static void sendRememberMeEvent(String option) {
    	// The chosen option is sent as the label with a fixed value of "0" and the login screen as
    	// context.
    	GtmUtils.sendEvent(CATEGORY_APPLICATION, ACTION_SAVE_REMEMBER_ME_OPTION, option, "0", "Login Screen");
    }

    /**
     * Open demo account button action handler
     */
    public static void sendOpenDemoAccountEvent(String value) {
        GtmUtils.sendEvent("Login Screen", "Open a demo account", "Demo", value, "Login Screen");
    }

    /**
     * Try our app button action handler
     */
    public static void sendTryOurAppEvent(String value) {
        GtmUtils.sendEvent("Login Screen", "App Demo", "Try Our App", value, "Login Screen");
    }

    /**
     * Reports a market trade. It scans the request's if-done legs for stop and limit settings,
     * decides success with Common.isTradeSuccessful, and sends one event with category "Trades"
     * and order type "Market". The action is "Closing" when the request has close entries;
     * otherwise it is the joined response action labels, or "Opening" when the response has no
     * actions. The failure reason is filled only on failure and is resolved in English. The last
     * fields are a fixed "1", a success count, a failure count and the summed profit and loss.
     */
    public static void sendTradeEvent(ApiMarketInformationDTO marketInfo, NewTradeOrderRequestDTO request, String uiMode,
            ApiTradeOrderResponseDTO response) {
        // ticket parameters
        String trailingStopSet = "No";
        String limitSet = "No";
        String goodTill = "";
        String stopLimitOrderType = "None";
        String partialStop = "No";
        String partialLimit = "No";
        // Flags start at "No" or "None" and any qualifying leg switches them on. A missing or
        // empty if-done array leaves the defaults, and goodTill stays "".
        if ((request.getIfDone() != null) && (request.getIfDone().length > 0)) {
            ApiStopLimitOrderDTO stop;
            ApiStopLimitOrderDTO limit;
            for (int i = 0; i < request.getIfDone().length; i++) {
                limit = request.getIfDone()[i].getLimit();
                if (limit != null) {
                    limitSet = "Yes";
                    // A leg is partial when its quantity is below the trade quantity. For example,
                    // a request for 10 with a limit for 4 sets partialLimit to "Yes", while a
                    // limit for 10 does not.
                    if (limit.getQuantity() < request.getQuantity()) {
                        partialLimit = "Yes";
                    }
                    // goodTill is overwritten by every leg. Within a leg the stop is handled after
                    // the limit, so the stop's applicability wins, and across legs the last leg
                    // wins.
                    goodTill = getGoodTill(limit.getApplicability());
                }
                stop = request.getIfDone()[i].getStop();
                if (stop != null) {
                    trailingStopSet = "Yes";
                    if (stop.getQuantity() < request.getQuantity()) {
                        partialStop = "Yes";
                    }
                    goodTill = getGoodTill(stop.getApplicability());
                    // For a single stop, guaranteed takes precedence over trailing. Labels
                    // accumulate across legs, so two guaranteed stops give "Guaranteed,
                    // Guaranteed", and a guaranteed stop followed by a trailing stop gives
                    // "Guaranteed, Trailing".
                    if (stop.isGuaranteed()) {
                        stopLimitOrderType = (stopLimitOrderType.equals("None"))
                                ? "Guaranteed"
                                : stopLimitOrderType + ", Guaranteed";
                    }
                    else if (stop.getTrailingDistance() > 0) {
                        stopLimitOrderType = (stopLimitOrderType.equals("None"))
                                ? "Trailing"
                                : stopLimitOrderType + ", Trailing";
                    }
                }
            }
        }
        boolean isSuccess = Common.isTradeSuccessful(response);
        // The arguments are positional and must stay in the order GtmUtils.sendTradeOrderEvent
        // expects. The combined market name is built as type-shortName-settingsType; for example,
        // type 4 with short name X and settings type Y gives "FX-X-Y".
        GtmUtils.sendTradeOrderEvent(uiMode, lastScreen, "Trades", (isSuccess)
                        ? EXECUTED
                        : FAILED,
                (request.getClose() == null || request.getClose().length == 0)
                        ? (response.getActions() != null && response.getActions().length > 0)
                                ? getActionType(response.getActions())
                                : "Opening"
                        : "Closing",
                "0",
                getMarketType(marketInfo.getMarketUnderlyingTypeId()),
                marketInfo.getName(),
                marketInfo.getMarketSettingsType(),
                getMarketType(marketInfo.getMarketUnderlyingTypeId()) + "-" + marketInfo.getMobileShortName()
                        + "-" + marketInfo.getMarketSettingsType(),
                request.getDirection(),
                String.valueOf(request.getQuantity()),
                trailingStopSet,
                limitSet,
                "Market",
                goodTill,
                stopLimitOrderType,
                partialStop,
                partialLimit,
                (isSuccess)
                		? ""
                        : CommonController.getInstructionStatusReason(
                        response.getStatusReason(), Locale.ENGLISH.getLanguage()),
                "1",
                (isSuccess) ? "1" : "0",
                (isSuccess) ? "0" :"1",
                (response == null) ? "0" : getProfitAndLoss(response.getActions()));
    }

    /**
     * Reports an order held by the active orders list. It is "OCO" when it carries an OCO order
     * and "Entry" otherwise, and its goodTill comes from its own applicability. It then delegates
     * to the overload that uses the "Open" action type.
     */
    public static void sendOrderEvent(ApiMarketInformationDTO marketInfo,
                                      ActiveOrdersAdapterDTO order,
                                      String uiMode,
                                      ApiTradeOrderResponseDTO response) {
        String orderType;
        if(order.getOcoOrder() != null){
            orderType = "OCO";
        }else{
            orderType = "Entry";
        }
        String goodTill = getGoodTill(order.getApplicability());
        sendOrderEvent(marketInfo, order.getIfDone(), order.getDirection(), goodTill, Double.valueOf(order.getQuantity()),
                orderType, uiMode, response);
    }

    /**
     * Sends new order event to tracker
     *
     * @param marketInfo - market information
     * @param request    - client's request
     * @param response   - trade order response
     */
    public static void sendOrderEvent(ApiMarketInformationDTO marketInfo,
                                      NewStopLimitOrderRequestDTO request,
                                      String uiMode,
                                      ApiTradeOrderResponseDTO response) {
        // Same flow as the adapter overload, but the type and goodTill come from the new order
        // request. The action type defaults to "Open".
        String orderType = getTicketOrderType(request);
        String goodTill = getGoodTill(request.getApplicability());
        sendOrderEvent(marketInfo, request.getIfDone(), request.getDirection(), goodTill, request.getQuantity(),
                orderType, uiMode, response);
    }

    /**
     * Sends order update event
     */
    public static void sendUpdateOrderEvent(ApiMarketInformationDTO marketInfo,
                                            NewStopLimitOrderRequestDTO request,
                                            String uiMode,
                                            ApiTradeOrderResponseDTO response) {
        // Identical to the request overload, except that it passes "Update" as the action type.
        // That value appears in the event when the response has no actions and its status is 1 or
        // 3.
        String orderType = getTicketOrderType(request);
        String goodTill = getGoodTill(request.getApplicability());
        sendOrderEvent(marketInfo, request.getIfDone(), request.getDirection(), goodTill, request.getQuantity(),
                orderType, uiMode, response, "Update");
    }

    /**
     * Sends order deleted event
     */
    public static void sendOrderDeletedEvent(ApiTradeOrderResponseDTO response, String uiMode) {
        // Uses the entry stored earlier by sendOrderOnDeleteEvent for this order id. If none was
        // stored, nothing is sent.
        Container container = ordersForDelete.get(response.getOrderId());
        if (container != null) {
            ApiStopLimitOrderDTO order = container.getOrder();
            String orderType = order.getOcoOrder() != null ? "OCO" : "Entry";
            String goodTill = getGoodTill(order.getApplicability());
            // The stored order supplies direction, quantity, legs and goodTill, because the delete
            // response alone does not carry them. The action type is "Delete".
            sendOrderEvent(container.getMarketInfo(), order.getIfDone(), order.getDirection(), goodTill,
                    order.getQuantity(), orderType, uiMode, response, "Delete");
            // Removed after sending, so a second call for the same id finds nothing and sends
            // nothing.
            ordersForDelete.remove(response.getOrderId());
        }
    }

    /**
     * Sends order event with the "Open" action type
     *
     * @param marketInfo    Market information object
     * @param ifDones    If done orders array
     * @param dir           Direction of current order
     * @param goodTill      Good till
     * @param quantity      Quantity
     * @param orderType     Order type
     * @param uiMode        User interface mode
     * @param response      Trade order response object
     */
    public static void sendOrderEvent(ApiMarketInformationDTO marketInfo,
                                      ApiIfDoneDTO[] ifDones,
                                      String dir,
                                      String goodTill,
                                      Double quantity,
                                      String orderType,
                                      String uiMode,
                                      ApiTradeOrderResponseDTO response) {
        // Default entry point for order events; "Open" is the action type used when a successful
        // response has no actions.
        sendOrderEvent(marketInfo, ifDones, dir, goodTill, quantity,
                orderType, uiMode, response, "Open");
    }

    /**
     * Sends order event to tracker
     *
     * @param marketInfo    Market information object
     * @param ifDones    If done orders array
     * @param dir           Direction of current order
     * @param goodTill      Good till
     * @param quantity      Quantity
     * @param orderType     Order type
     * @param uiMode        User interface mode
     * @param response      Trade order response object
     * @param actionType    Action type
     */
    public static void sendOrderEvent(ApiMarketInformationDTO marketInfo,
                                      ApiIfDoneDTO[] ifDones,
                                      String dir,
                                      String goodTill,
                                      Double quantity,
                                      String orderType,
                                      String uiMode,
                                      ApiTradeOrderResponseDTO response,
                                      String actionType) {
        // ticket parameters
        String trailingStopSet = "No";
        String limitSet = "No";
        String stopLimitOrderType = "None";
        String partialStop = "No";
        String partialLimit = "No";

        // Same leg scan as sendTradeEvent, but goodTill is not touched here because the caller
        // supplies it. The quantity comparisons unbox the Double quantity.
        if ((ifDones != null) && (ifDones.length > 0)) {
            ApiStopLimitOrderDTO stop;
            ApiStopLimitOrderDTO limit;
            for (int i = 0; i < ifDones.length; i++) {
                limit = ifDones[i].getLimit();
                if (limit != null) {
                    limitSet = "Yes";
                    if (limit.getQuantity() < quantity) {
                        partialLimit = "Yes";
                    }
                }
                stop = ifDones[i].getStop();
                if (stop != null) {
                    trailingStopSet = "Yes";
                    if (stop.getQuantity() < quantity) {
                        partialStop = "Yes";
                    }
                    if (stop.isGuaranteed()) {
                        stopLimitOrderType = (stopLimitOrderType.equals("None"))
                                ? "Guaranteed"
                                : stopLimitOrderType + ", Guaranteed";
                    }
                    else if (stop.getTrailingDistance() > 0) {
                        stopLimitOrderType = (stopLimitOrderType.equals("None"))
                                ? "Trailing"
                                : stopLimitOrderType + ", Trailing";
                    }
                }
            }
        }
        boolean isSuccess = Common.isTradeSuccessful(response);
        // Any exception thrown while the arguments are built or sent is caught and dropped, so
        // tracking never interrupts the order flow that called it.
        try {
        	// On success, the action is the joined response action labels, or the mapped
        	// instruction status when there are no actions. For example, status 1 with actionType
        	// "Delete" gives "Delete", and status 2 gives "RED CARD". Every failure reports
        	// "Failed".
        	GtmUtils.sendTradeOrderEvent(uiMode, lastScreen, "Orders", (isSuccess)
                            ? EXECUTED
                            : FAILED,
                    (isSuccess)
                            ? (response.getActions() != null && response.getActions().length > 0)
                                    ? getActionType(response.getActions())
                                    : getInstructionResponseStatus(response.getStatus(),actionType)
                            : "Failed",
                    "0",
                    getMarketType(marketInfo.getMarketUnderlyingTypeId()),
                    marketInfo.getName(),
                    marketInfo.getMarketSettingsType(),
                    getMarketType(marketInfo.getMarketUnderlyingTypeId()) + "-" + marketInfo.getMobileShortName() +
                            "-" + marketInfo.getMarketSettingsType(),
                    dir,
                    String.valueOf(quantity),
                    trailingStopSet,
                    limitSet,
                    orderType,
                    goodTill,
                    stopLimitOrderType,
                    partialStop,
                    partialLimit,
                    (isSuccess)
                    		? ""
                            : CommonController.getInstructionStatusReason(
                            response.getStatusReason(), Locale.ENGLISH.getLanguage()),
                    "1",
                    (isSuccess) ? "1" : "0",
                    (isSuccess) ? "0" : "1",
                    (response == null) ? "0" : getProfitAndLoss(response.getActions()));
        } catch (Exception e) { }// ignore if smth went wrong
    }

    /**
     * Integer division truncates toward zero, so 2,500,000 ns gives 2 ms. The int cast keeps only
     * the low 32 bits, so durations beyond Integer.MAX_VALUE milliseconds, roughly 24.8 days, do
     * not come out as their true value.
     */
    public static int millisFromNanoTime(long nanos) {
        return (int) (nanos / 1000000);
    }

    /**
     * Returns summary profit and loss value from order response
     */
    private static String getProfitAndLoss(ApiOrderActionResponseDTO[] responses) {
        // Adds up the profit and loss of every action. A null or empty array gives "0.0", and
        // actions of 12.5 and -2.5 give "10.0".
        double value = 0d;
        if (responses != null && responses.length > 0) {
            for (int i = 0; i < responses.length; i++) {
                double profit = responses[i].getProfitAndLoss();
                value += profit;
            }
        }
        return String.valueOf(value);
    }

    private static String getActionType(ApiOrderActionResponseDTO[] responses) {
        // Joins one label per action id with ", " in array order. For example, ids 1 then 3 give
        // "Opening Order, Part Close". A null or empty array gives "".
        StringBuilder builder = new StringBuilder();
        if (responses != null && responses.length > 0) {
            for (int i = 0; i < responses.length; i++) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                switch (responses[i].getOrderActionTypeId()) {
                    case 1:
                        builder.append(OPENING_ORDER);
                        break;
                    case 2:
                        builder.append(FULL_CLOSE);
                        break;
                    case 3:
                        builder.append(PART_CLOSE);
                        break;
                    case 4:
                        builder.append(QUANTITY_DECREASE);
                        break;
                    case 5:
                        builder.append(QUANTITY_INCREASE);
                        break;
                    case 6:
                        builder.append(ADD_ORDER);
                        break;
                    case 7:
                        builder.append(ROLLED_ORDER);
                        break;
                    case 8:
                        builder.append(CANCELED_ORDER);
                        break;
                }
            }
        }
        return builder.toString();
    }

    /**
     * Builds reason text from status reason codes looked up in mResponseCodesMap. It covers each
     * returned order, its OCO order, and the stop and limit legs of both. A null response or an
     * empty orders array gives "".
     */
    private static String getFailureReason(ApiTradeOrderResponseDTO response) {
        String reasons = "";
        if (response == null || response.getOrders() == null || response.getOrders().length == 0) {
            return reasons;
        }
        for (int i = 0; i < response.getOrders().length; i++) {
            reasons = mResponseCodesMap.get(String.valueOf(response.getOrders()[i].getStatusReason()));
            if (response.getOrders()[i].getOCO() != null) {
                reasons += mResponseCodesMap.get(
                        String.valueOf(response.getOrders()[i].getOCO().getStatusReason()));
                if (response.getOrders()[i].getOCO().getIfDone() != null) {
                    for (int j = 0; j < response.getOrders()[i].getOCO().getIfDone().length; j++) {
                        if (response.getOrders()[i].getOCO().getIfDone()[j].getStop() != null) {
                            reasons += mResponseCodesMap.get(String.valueOf(
                                    response.getOrders()[i].getOCO().getIfDone()[j].getStop()
                                            .getStatusReason()));
                        }
                        if (response.getOrders()[i].getOCO().getIfDone()[j].getLimit() != null) {
                            reasons += mResponseCodesMap.get(String.valueOf(
                                    response.getOrders()[i].getOCO().getIfDone()[j].getLimit()
                                            .getStatusReason()));
                        }
                    }
                }
            }
            if (response.getOrders()[i].getIfDone() != null) {
                for (int j = 0; j < response.getOrders()[i].getIfDone().length; j++) {
                    if (response.getOrders()[i].getIfDone()[j].getStop() != null) {
                        reasons += mResponseCodesMap.get(String.valueOf(
                                response.getOrders()[i].getIfDone()[j].getStop().getStatusReason()));
                    }
                    if (response.getOrders()[i].getIfDone()[j].getLimit() != null) {
                        reasons += mResponseCodesMap.get(String.valueOf(
                                response.getOrders()[i].getIfDone()[j].getLimit().getStatusReason()));
                    }
                }
            }
        }
        return reasons;
    }

    /**
     * Maps the applicability code to a label: "GTD" to "Time", "GTC" to "Cancelled", and anything
     * else, null included, to "End of Day". Calling equals on the literal keeps a null input from
     * throwing.
     */
    private static String getGoodTill(String dto) {
        return ("GTD".equals(dto))
                ? "Time"
                : ("GTC".equals(dto))
                        ? "Cancelled"
                        : "End of Day";
      
    }

    /**
     * Pending deletions keyed by order id. An entry lives from sendOrderOnDeleteEvent until
     * sendOrderDeletedEvent handles the same id. It is static and unsynchronized.
     */
    static HashMap<Integer, Container> ordersForDelete = new HashMap<>();

    /**
     * On trade order delete event we have to update map, that used later for events generating
     */
    public static void sendOrderOnDeleteEvent(ApiMarketInformationDTO marketInfo,
            ApiStopLimitOrderDTO order) {
        // Storing again for the same order id replaces the earlier entry, so the last market info
        // and order win.
        Container container = new Container(marketInfo, order);
        ordersForDelete.put(order.getOrderId(), container);
    }

    /**
     * Pairs an order with its market information, so the delete event can be built after the order
     * is gone from the UI.
     */
    static class Container {
        private ApiMarketInformationDTO mMarketInfo;
        private ApiStopLimitOrderDTO mOrder;

        public Container(ApiMarketInformationDTO marketInfo, ApiStopLimitOrderDTO order) {
            mMarketInfo = marketInfo;
            mOrder = order;
        }

        public ApiStopLimitOrderDTO getOrder() {
            return mOrder;
        }

        public void setOrder(ApiStopLimitOrderDTO order) {
            mOrder = order;
        }

        public ApiMarketInformationDTO getMarketInfo() {
            return mMarketInfo;
        }

        public void setMarketInfo(ApiMarketInformationDTO marketInfo) {
            mMarketInfo = marketInfo;
        }
    }

    /**
     * A request is "OCO" when it carries an OCO order and "Entry" otherwise. This matches the rule
     * the adapter and delete paths apply inline.
     */
    private static String getTicketOrderType(NewStopLimitOrderRequestDTO request) {
        if(request.getOcoOrder() != null){
            return "OCO";
        }else{
            return "Entry";
        }

    }

    /**
     * Statuses 1 and 3 echo the caller's action type, such as "Open", "Update" or "Delete". Status
     * 2 gives RED CARD, 4 gives Error, 5 gives PENDING, and any other value gives "".
     */
    private static String getInstructionResponseStatus(int status, String actionType) {
        switch (status) {
            case 1:
                return actionType;
            case 2:
                return RED_CARD;
            case 3:
                return actionType;
            case 4:
                return ERROR;
            case 5:
                return PENDING;
            default:
                return "";
        }
    }

    /**
     * Ids 1 to 12 map to market labels. Any other id gives "", so the combined market name in
     * trade and order events then begins with "-".
     */
    private static String getMarketType(int marketType) {
        switch (marketType) {
            case 1:
                return EQUITY;
            case 2:
                return INDEX;
            case 3:
                return BOND;
            case 4:
                return FX;
            case 5:
                return COMMODITY;
            case 6:
                return INTEREST_RATE;
            case 7:
                return METALS;
            case 8:
                return EQUITY_COMMON_STOCK;
            case 9:
                return EQUITY_ADS;
            case 10:
                return BINARY;
            case 11:
                return SECTORS;
            case 12:
                return FX_HEDGE;
            default:
                return "";
        }
    }
}
