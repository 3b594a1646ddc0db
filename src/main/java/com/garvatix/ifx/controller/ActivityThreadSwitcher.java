/*
 * Relays results and events to registered listeners by wrapping each callback in a Runnable and
 * posting it to the Handler that the listener returns from getHandler(). Some kinds of event have
 * one listener, held in a field and replaced by a setter. Others keep a list of listeners, changed
 * through add/remove methods and guarded by locking on the list. Update methods either broadcast
 * to every listener in a list or deliver only to a listener passed in that is also registered.
 * Each posted callback catches any Throwable and passes it to that listener's onError. Login,
 * login-screen and logout events also refresh the widgets on the calling thread before posting.
 */
package com.garvatix.ifx.controller;

import android.support.annotation.Nullable;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.Additional2FAMethodsDTO;
import com.garvatix.ciapi.core.dto.AlertDTO;
import com.garvatix.ciapi.core.dto.Api2FACodeResponseDTO;
import com.garvatix.ciapi.core.dto.ApiActiveOrderDTO;
import com.garvatix.ciapi.core.dto.ApiBannerDTO;
import com.garvatix.ciapi.core.dto.ApiChangePasswordResponseDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiDmaOrderDTO;
import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiMarketTagDTO;
import com.garvatix.ciapi.core.dto.ApiSimulateTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderHistoryDTO;
import com.garvatix.ciapi.core.dto.ApiTradeDmaOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradeHistoryDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ClientAccountMarginDTO;
import com.garvatix.ciapi.core.dto.ClientMessageSubmitResponseDTO;
import com.garvatix.ciapi.core.dto.ClientMessagesResponseDTO;
import com.garvatix.ciapi.core.dto.DmaOrderDTO;
import com.garvatix.ciapi.core.dto.NewsDTO;
import com.garvatix.ciapi.core.dto.NewsDetailDTO;
import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ciapi.core.dto.PriceAlertDTO;
import com.garvatix.ciapi.core.dto.PriceBarDTO;
import com.garvatix.ciapi.core.dto.QuoteDTO;
import com.garvatix.ciapi.core.dto.TradeMarginDTO;
import com.garvatix.ciapi.core.dto.UpdateDeleteClientPreferenceResponseDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.listener.AccountSummaryListener;
import com.garvatix.ifx.controller.listener.AccountsListener;
import com.garvatix.ifx.controller.listener.ActiveOrdersListListener;
import com.garvatix.ifx.controller.listener.AlertsListListener;
import com.garvatix.ifx.controller.listener.BannerUpdateListener;
import com.garvatix.ifx.controller.listener.BaseListener;
import com.garvatix.ifx.controller.listener.ChangePasswordListener;
import com.garvatix.ifx.controller.listener.ClientMessagesListener;
import com.garvatix.ifx.controller.listener.ConnectionStateListener;
import com.garvatix.ifx.controller.listener.DmaOrderResultListener;
import com.garvatix.ifx.controller.listener.HistoricalPricesListener;
import com.garvatix.ifx.controller.listener.LoginListener;
import com.garvatix.ifx.controller.listener.LoginProgressListener;
import com.garvatix.ifx.controller.listener.LogoutListener;
import com.garvatix.ifx.controller.listener.LookupListener;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.MarketsListListener;
import com.garvatix.ifx.controller.listener.NewsDetailListener;
import com.garvatix.ifx.controller.listener.NewsListListener;
import com.garvatix.ifx.controller.listener.OpenPositionsListener;
import com.garvatix.ifx.controller.listener.OpenPositionsListenerWithAccount;
import com.garvatix.ifx.controller.listener.OrderHistoryListener;
import com.garvatix.ifx.controller.listener.OrderResultListener;
import com.garvatix.ifx.controller.listener.OrderStreamingListener;
import com.garvatix.ifx.controller.listener.OrdersListListener;
import com.garvatix.ifx.controller.listener.PriceAlertStreamingListener;
import com.garvatix.ifx.controller.listener.QuotesStreamingListener;
import com.garvatix.ifx.controller.listener.SaveClientPreferenceListener;
import com.garvatix.ifx.controller.listener.SimulateTradeResultListener;
import com.garvatix.ifx.controller.listener.TagsListListener;
import com.garvatix.ifx.controller.listener.TradeHistoryListener;
import com.garvatix.ifx.controller.listener.TradeMarginListener;
import com.garvatix.ifx.controller.listener.TwoFAVerificationCodeSendListener;
import com.garvatix.ifx.controller.listener.VersionInformationListener;
import com.garvatix.ifx.controller.listener.WatchlistsListener;
import com.garvatix.ifx.widget.WidgetController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Owns no threads of its own. Every listener call happens later, on the listener's Handler thread,
 * not on the thread that called the update method, so update methods return as soon as the
 * callbacks are queued.
 */
class ActivityThreadSwitcher {

    /**
     * Tag for the log calls in logIn, updateLoginScreen, loggedOut and the open-positions error
     * path. It is taken from the runtime class, so a subclass would log under its own simple name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Receives handleException and logIn. As with every single-slot field below, posted runnables
     * read the field when they run, not when they are posted.
     */
    private BaseListener baseListener;
    /**
     * Shared by updateLoginScreen and notify2FARequired, so one listener gets both the plain
     * screen refresh and the two-factor prompt.
     */
    private LoginListener loginListener;
    /**
     * Receives both the success and the failure outcome of sending a two-factor code. A failure
     * arrives as an int error code, not as an exception.
     */
    private TwoFAVerificationCodeSendListener twoFAVerificationCodeSendListener;
    private ChangePasswordListener changePasswordListener;
    /**
     * Receives float progress values from updateLoginProgress. The range of those values is set by
     * the caller.
     */
    private LoginProgressListener loginProgressListener;
    private VersionInformationListener versionInformationListener;

    /**
     * One listener gets all three account notifications: trading account switched, client account
     * switching and client account switched.
     */
    private AccountsListener accountListener;

    /**
     * The constructor replaces this initial plain list with a synchronized one, so the
     * synchronized list is the one every method sees. The field is not final, unlike the other
     * lists.
     */
    private List<AccountSummaryListener> accountSummaryListeners = new ArrayList<>();
    /**
     * Deliveries go only to the listener passed to updateHistoricalPrices, and only if that exact
     * instance (==) is in this list.
     */
    private final List<HistoricalPricesListener> historicalPricesListeners;
    private final List<MarketsListListener> marketsListListeners;
    /**
     * Despite the singular name this is a list. updateTagsList broadcasts to every entry and
     * passes the originating request to onError.
     */
    private final List<TagsListListener> tagsListListener;
    private final List<MarketInformationListener> marketInformationListeners;
    /**
     * Open-position updates are targeted. A listener that also implements
     * OpenPositionsListenerWithAccount gets the overload that carries the trading account id.
     */
    private final List<OpenPositionsListener> openPositionsListeners;
    private final List<OrdersListListener> ordersListListeners;
    /**
     * Duplicates are rejected on add, so a targeted update reaches a given listener at most once.
     */
    private final List<ActiveOrdersListListener> activeOrdersListListeners;
    private final List<TradeMarginListener> tradeMarginListListeners;
    /**
     * Duplicates are allowed, so a listener added twice receives each price update twice until it
     * is removed twice.
     */
    private final List<MarketStreamingListener> marketStreamingListeners;
    /**
     * Duplicate-free. updateOrderStreaming broadcasts each order change to every entry here.
     */
    private final List<OrderStreamingListener> orderStreamingListeners;
    /**
     * Holds the same listener type as orderStreamingListeners but is a separate list with its own
     * duplicate-checking add and its own remove.
     */
    private final List<OrderStreamingListener> dmaOrderStreamingListeners;
    private final List<NewsListListener> newsListListeners;
    private final List<AlertsListListener> alertsListListeners;
    private final List<PriceAlertStreamingListener> priceAlertStreamingListeners;
    /**
     * The only list not wrapped in Collections.synchronizedList. Every access outside the
     * constructor is inside a synchronized block on the list itself.
     */
    private final List<WatchlistsListener> watchlistsListeners;
    /**
     * Order, DMA order and simulate-trade results go to one listener, or to all registered ones
     * when the target passed in is null.
     */
    private final List<OrderResultListener> orderResultListeners;
    private final List<DmaOrderResultListener> dmaOrderResultListeners;
    private final List<SimulateTradeResultListener> simulateTradeResultListeners;
    /**
     * Every entry gets each old/new status pair from updateConnectionStatus.
     */
    private final List<ConnectionStateListener> connectionStateListeners;
    /**
     * Despite the name, this one listener receives both the submit response and the fetched client
     * message list.
     */
    private ClientMessagesListener clientMessageSubmitResultListener;
    private QuotesStreamingListener quotesStreamingListener;
    private NewsDetailListener newsDetailListener;
    private OrderHistoryListener orderHistoryListener;
    private TradeHistoryListener tradeHistoryListener;
    private LogoutListener logoutListener;
    private LookupListener lookupListener;
    private SaveClientPreferenceListener clientPreferenceListener;
    private BannerUpdateListener bannersListener;


    /**
     * Builds every listener list up front. All of them except the watchlist list are synchronized
     * wrappers, so single add/remove calls are atomic, while iteration still needs an explicit
     * lock on the list.
     */
    ActivityThreadSwitcher() {
        // Overwrites the field initializer's list. From here on, iteration in updateAccountSummary
        // locks this wrapper, which is the same object its own methods lock.
        accountSummaryListeners = Collections.synchronizedList(new ArrayList<AccountSummaryListener>());

        historicalPricesListeners = Collections.synchronizedList(new ArrayList<HistoricalPricesListener>());
        marketsListListeners = Collections.synchronizedList(new ArrayList<MarketsListListener>());
        tagsListListener = Collections.synchronizedList(new ArrayList<TagsListListener>());
        marketInformationListeners = Collections.synchronizedList(new ArrayList<MarketInformationListener>());
        openPositionsListeners = Collections.synchronizedList(new ArrayList<OpenPositionsListener>());
        ordersListListeners = Collections.synchronizedList(new ArrayList<OrdersListListener>());
        activeOrdersListListeners = Collections.synchronizedList(new ArrayList<ActiveOrdersListListener>());
        tradeMarginListListeners = Collections.synchronizedList(new ArrayList<TradeMarginListener>());
        marketStreamingListeners = Collections.synchronizedList(new ArrayList<MarketStreamingListener>());
        orderStreamingListeners = Collections.synchronizedList(new ArrayList<OrderStreamingListener>());
        dmaOrderStreamingListeners = Collections.synchronizedList(new ArrayList<OrderStreamingListener>());
        newsListListeners = Collections.synchronizedList(new ArrayList<NewsListListener>());
        alertsListListeners = Collections.synchronizedList(new ArrayList<AlertsListListener>());
        priceAlertStreamingListeners = Collections.synchronizedList(new ArrayList<PriceAlertStreamingListener>());
        // Left as a plain ArrayList, which is why add, remove and updateWatchlists each lock it by
        // hand.
        watchlistsListeners = new ArrayList<WatchlistsListener>();
        orderResultListeners = Collections.synchronizedList(new ArrayList<OrderResultListener>());
        dmaOrderResultListeners = Collections.synchronizedList(new ArrayList<DmaOrderResultListener>());
        simulateTradeResultListeners = Collections.synchronizedList(new ArrayList<SimulateTradeResultListener>());
        connectionStateListeners = Collections.synchronizedList(new ArrayList<ConnectionStateListener>());

    }

    /**
     * Replacing the listener also changes who receives runnables already posted but not yet run,
     * because those runnables read this field when they run.
     */
    void setBaseListener(BaseListener listener) {
        baseListener = listener;
    }


    void setLoginListener(LoginListener listener) {
        loginListener = listener;
    }

    void setLoginProgressListener(LoginProgressListener listener) {
        loginProgressListener = listener;
    }

    void setVersionInformationListener(VersionInformationListener listener) {
        versionInformationListener = listener;
    }


    void set2FAVerificationCodeListener(TwoFAVerificationCodeSendListener listener) {
        twoFAVerificationCodeSendListener = listener;
    }


    /**
     * The pattern here repeats for every single-slot event. post() checks only that the listener
     * and its handler are non-null, then queues the runnable. The runnable reads the field again
     * on the handler thread, so a listener set in between receives the call, even though it was
     * queued on the old listener's handler.
     */
    void on2FAVerificationCodeSendSuccessful(final Api2FACodeResponseDTO response) {
        post(twoFAVerificationCodeSendListener, new Runnable() {
            @Override
            public void run() {
                // Any Throwable from the listener, Errors included, is turned into an onError call
                // so it does not escape into the handler's looper.
                try {
                    twoFAVerificationCodeSendListener.on2FAVerificationCodeSendSuccessful(response);
                } catch (Throwable t) {
                    // The field may have been cleared after posting. The call above then throws
                    // NullPointerException, and this check stops the catch block from throwing
                    // again.
                    if (twoFAVerificationCodeSendListener != null) {
                        twoFAVerificationCodeSendListener.onError(t);
                    }
                }
            }
        });
    }


    /**
     * The error code is passed through unchanged. Its meaning is defined by whoever calls this.
     */
    void on2FAVerificationCodeSendFailed(final int errorCode) {
        post(twoFAVerificationCodeSendListener, new Runnable() {
            @Override
            public void run() {
                try {
                    twoFAVerificationCodeSendListener.on2FAVerificationCodeSendFailed(errorCode);
                } catch (Throwable t) {
                    if (twoFAVerificationCodeSendListener != null) {
                        twoFAVerificationCodeSendListener.onError(t);
                    }
                }
            }
        });
    }


    /**
     * Replaces any earlier listener. Both password outcomes go to whichever listener is set when
     * the posted runnable runs.
     */
    void setChangePasswordListener(ChangePasswordListener changePasswordListener) {
        this.changePasswordListener = changePasswordListener;
    }

    /**
     * The response is handed over by reference, so the listener sees the same object the caller
     * passed in.
     */
    void onSuccessfulChangePassword(final ApiChangePasswordResponseDTO response) {
        post(changePasswordListener, new Runnable() {
            @Override
            public void run() {
                try {
                    changePasswordListener.onSuccessfulChangePassword(response);
                } catch (Throwable t) {
                    if (changePasswordListener != null) {
                        changePasswordListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Delivers the failure as a value through onFailureChangePassword. onError is reserved for
     * exceptions thrown by the listener itself.
     */
    void onFailureChangePassword(final ApiException exp) {
        post(changePasswordListener, new Runnable() {
            @Override
            public void run() {
                try {
                    changePasswordListener.onFailureChangePassword(exp);
                } catch (Throwable t) {
                    if (changePasswordListener != null) {
                        changePasswordListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Single slot. A second screen setting this displaces the first for all three account
     * notifications.
     */
    void setAccountListener(AccountsListener listener) {
        accountListener = listener;
    }

    /**
     * Despite the set prefix this appends, so earlier summary listeners keep receiving updates.
     */
    void setAccountSummaryListener(AccountSummaryListener listener) {
        addAccountSummaryListener(listener);
    }


    /**
     * No duplicate check. Adding the same listener twice makes updateAccountSummary post to it
     * twice.
     */
    public void addAccountSummaryListener(AccountSummaryListener listener) {
        accountSummaryListeners.add(listener);
    }

    /**
     * List.remove(Object) removes only the first entry that equals the listener, so a listener
     * added twice needs two removals.
     */
    public void removeAccountSummaryListener(AccountSummaryListener listener) {
        accountSummaryListeners.remove(listener);
    }


    /**
     * No explicit lock is needed for a single add on the synchronized wrapper. Only iteration in
     * updateTradeMargin locks the list by hand.
     */
    void addTradeMarginListener(TradeMarginListener listener) {
        tradeMarginListListeners.add(listener);
    }

    /**
     * The extra lock on the synchronized wrapper is redundant for one remove, but it uses the same
     * monitor as the iteration, so the two stay consistent.
     */
    void removeTradeMarginListener(TradeMarginListener listener) {
        synchronized (tradeMarginListListeners) {
            tradeMarginListListeners.remove(listener);
        }
    }

    /**
     * Allows duplicates. Because updateMarketsList matches by identity, a listener added twice
     * receives each targeted result twice.
     */
    void addMarketsListListener(MarketsListListener listener) {
        synchronized (marketsListListeners) {
            marketsListListeners.add(listener);
        }
    }

    void removeMarketsListListener(MarketsListListener listener) {
        synchronized (marketsListListeners) {
            marketsListListeners.remove(listener);
        }
    }

    /**
     * Registration is needed before updateTagsList runs. Anything added after the loop has
     * finished misses that batch.
     */
    void addTagsListListener(TagsListListener listener) {
        synchronized (tagsListListener) {
            tagsListListener.add(listener);
        }
    }

    void removeTagsListListener(TagsListListener listener) {
        synchronized (tagsListListener) {
            tagsListListener.remove(listener);
        }
    }

    /**
     * Public, unlike most registration methods here. Every registered listener gets each
     * market-information array.
     */
    public void addMarketInformationListener(MarketInformationListener listener) {
        synchronized (marketInformationListeners) {
            marketInformationListeners.add(listener);
        }
    }

    public void removeMarketInformationListener(MarketInformationListener listener) {
        synchronized (marketInformationListeners) {
            marketInformationListeners.remove(listener);
        }
    }

    /**
     * Registers for targeted position updates. Both updateOpenPositionListWithAccount and
     * updateOpenPosition need the exact instance to be in this list.
     */
    public void addOpenPositionsListener(OpenPositionsListener listener) {
        synchronized (openPositionsListeners) {
            openPositionsListeners.add(listener);
        }
    }

    public void removeOpenPositionsListener(OpenPositionsListener listener) {
        synchronized (openPositionsListeners) {
            openPositionsListeners.remove(listener);
        }
    }

    /**
     * Single slot. Trade history is delivered to whoever is set when the posted runnable executes.
     */
    void setTradeHistoryListener(TradeHistoryListener tradeHistoryListener) {
        this.tradeHistoryListener = tradeHistoryListener;
    }

    /**
     * Single slot for the stop-limit order history delivered by updateOrderHistList.
     */
    void setOrderHistoryListener(OrderHistoryListener orderHistoryListener) {
        this.orderHistoryListener = orderHistoryListener;
    }

    /**
     * No duplicate check, unlike the active-orders list. Targeted order updates reach a
     * twice-added listener twice.
     */
    void addOrderListListener(OrdersListListener listener) {
        synchronized (ordersListListeners) {
            ordersListListeners.add(listener);
        }
    }

    void removeOrderListListener(OrdersListListener listener) {
        synchronized (ordersListListeners) {
            ordersListListeners.remove(listener);
        }
    }

    /**
     * contains() and add() run under one lock, so two threads cannot both pass the check and add
     * the same listener.
     */
    void addActiveOrderListListener(ActiveOrdersListListener listener) {
        synchronized (activeOrdersListListeners) {
            if (!activeOrdersListListeners.contains(listener))
                activeOrdersListListeners.add(listener);
        }
    }

    void removeActiveOrderListListener(ActiveOrdersListListener listener) {
        synchronized (activeOrdersListListeners) {
            activeOrdersListListeners.remove(listener);
        }
    }

    /**
     * Duplicates are accepted. Each streaming tick is posted once per entry.
     */
    public void addMarketStreamingListener(MarketStreamingListener listener) {
        synchronized (marketStreamingListeners) {
            marketStreamingListeners.add(listener);
        }
    }

    public void removeMarketStreamingListener(MarketStreamingListener listener) {
        synchronized (marketStreamingListeners) {
            marketStreamingListeners.remove(listener);
        }
    }

    /**
     * The check-then-add runs under the list lock, keeping each listener in the list at most once.
     */
    public void addOrderStreamingListener(OrderStreamingListener listener) {
        synchronized (orderStreamingListeners) {
            if (!orderStreamingListeners.contains(listener))
                orderStreamingListeners.add(listener);
        }
    }

    public void removeOrderStreamingListener(OrderStreamingListener listener) {
        synchronized (orderStreamingListeners) {
            orderStreamingListeners.remove(listener);
        }
    }

    /**
     * Same duplicate rule as addOrderStreamingListener, but for the separate DMA list.
     */
    public void addDmaOrderStreamingListener(OrderStreamingListener listener) {
        synchronized (dmaOrderStreamingListeners) {
            if (!dmaOrderStreamingListeners.contains(listener)) {
                dmaOrderStreamingListeners.add(listener);
            }
        }
    }

    public void removeDmaOrderStreamingListener(OrderStreamingListener listener) {
        synchronized (dmaOrderStreamingListeners) {
            dmaOrderStreamingListeners.remove(listener);
        }
    }

    /**
     * Duplicate-free, so each price alert update is posted once per distinct listener.
     */
    void addPriceAlertStreamingListener(PriceAlertStreamingListener listener) {
        synchronized (priceAlertStreamingListeners) {
            if (!priceAlertStreamingListeners.contains(listener))
                priceAlertStreamingListeners.add(listener);
        }
    }

    void removePriceAlertStreamingListener(PriceAlertStreamingListener listener) {
        synchronized (priceAlertStreamingListeners) {
            priceAlertStreamingListeners.remove(listener);
        }
    }

    /**
     * Allows duplicates. updateNewsList broadcasts to every entry.
     */
    void addNewsListListener(NewsListListener listener) {
        synchronized (newsListListeners) {
            newsListListeners.add(listener);
        }
    }

    void removeNewsListListener(NewsListListener listener) {
        synchronized (newsListListeners) {
            newsListListeners.remove(listener);
        }
    }

    /**
     * Single slot. The story id travels with the detail, so the listener can tell which story the
     * detail belongs to.
     */
    void setNewsDetailListener(NewsDetailListener listener) {
        newsDetailListener = listener;
    }

    /**
     * The manual lock is what makes this safe against a concurrent updateWatchlists, because the
     * list itself is not synchronized.
     */
    void addWatchlistsListener(WatchlistsListener listener) {
        synchronized (watchlistsListeners) {
            watchlistsListeners.add(listener);
        }
    }

    void removeWatchlistsListener(WatchlistsListener listener) {
        synchronized (watchlistsListeners) {
            watchlistsListeners.remove(listener);
        }
    }

    /**
     * Deduplicated under the list lock, so targeted alert callbacks reach a listener at most once
     * per call.
     */
    void addAlertsListListener(AlertsListListener listener) {
        synchronized (alertsListListeners) {
            if (!alertsListListeners.contains(listener))
                alertsListListeners.add(listener);
        }
    }

    void removeAlertsListListener(AlertsListListener listener) {
        synchronized (alertsListListeners) {
            alertsListListeners.remove(listener);
        }
    }

    /**
     * Single slot for the logout callback. Setting it does not affect the widget refresh that
     * loggedOut performs first.
     */
    void setLogoutListener(LogoutListener listener) {
        logoutListener = listener;
    }

    /**
     * One listener receives all four lookup-received callbacks, each given only the language
     * string.
     */
    void setLookupListener(LookupListener listener) {
        lookupListener = listener;
    }

    /**
     * errorType is passed through unchanged as a byte. With no baseListener, or no handler, the
     * exception is dropped without a log line.
     */
    public void handleException(final ApiException exception, final byte errorType) {
        post(baseListener, new Runnable() {
            @Override
            public void run() {
                try {
                    baseListener.handleException(exception, errorType);
                } catch (Throwable t) {
                    if (baseListener != null) {
                        baseListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * The widget refresh runs synchronously on the caller's thread and does not depend on a
     * listener being set, so widgets update even when nothing is listening.
     */
    public void logIn(final int errorCode, final String exceptionMessage) {
        // Uses the Controller singleton's application as the context, so the Controller must
        // already be initialised when this is called.
        WidgetController.getInstance().updateWidgets(Controller.getInstance().getApplication());
        Log.d(TAG, "Widget updated on logIn");
        post(baseListener, new Runnable() {
            @Override
            public void run() {
                try {
                    baseListener.logIn(errorCode, exceptionMessage);
                } catch (Throwable t) {
                    if (baseListener != null) {
                        baseListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Same order as logIn: refresh the widgets, log it, then queue the screen update for
     * loginListener.
     */
    void updateLoginScreen() {
        WidgetController.getInstance().updateWidgets(Controller.getInstance().getApplication());
        Log.d(TAG, "Widget updated on login screen update");
        post(loginListener, new Runnable() {
            @Override
            public void run() {
                try {
                    loginListener.updateLoginScreen();
                } catch (Throwable t) {
                    if (loginListener != null) {
                        loginListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * The token and the array of extra methods are passed by reference into the listener's
     * _2FAuthRequired callback, on the listener's handler thread.
     */
    void notify2FARequired(final String TwoFAToken, final Additional2FAMethodsDTO[] Additional2FAMethods) {
        post(loginListener, new Runnable() {
            @Override
            public void run() {
                try {
                    loginListener._2FAuthRequired(TwoFAToken, Additional2FAMethods);
                } catch (Throwable t) {
                    if (loginListener != null) {
                        loginListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Each progress value is queued separately, so a fast series of calls is delivered one by one
     * in posting order.
     */
    void updateLoginProgress(final float progress) {
        post(loginProgressListener, new Runnable() {
            @Override
            public void run() {
                try {
                    loginProgressListener.updateLoginProgress(progress);
                } catch (Throwable t) {
                    if (loginProgressListener != null) {
                        loginProgressListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Carries no data. The listener is expected to read the loaded version information elsewhere.
     */
    void versionInformationWasLoaded() {
        post(versionInformationListener, new Runnable() {
            @Override
            public void run() {
                try {
                    versionInformationListener.versionInformationWasLoaded();
                } catch (Throwable t) {
                    if (versionInformationListener != null) {
                        versionInformationListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Targeted delivery. Only a registered listener identical (==) to l is notified. If l was
     * never added, or has been removed, the markets are dropped.
     */
    public void updateMarketsList(final ApiMarketDTO[] markets, MarketsListListener l) {
        synchronized (marketsListListeners) {
            // Locking the synchronized wrapper is required while iterating it. The lock covers
            // only the queueing, because the callback runs later on the handler.
            for (final MarketsListListener listener : marketsListListeners)
                if (listener == l)
                    post(listener, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.updateMarketsList(markets);
                            } catch (Throwable t) {
                                if (listener != null) {
                                    listener.onError(t);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Broadcast to every tags listener. The request is kept so a failing listener can be told
     * which request it was handling.
     */
    void updateTagsList(final BaseRequest request, final ApiMarketTagDTO[] tags) {
        synchronized (tagsListListener) {
            for (final TagsListListener listener : tagsListListener) {
                post(listener, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.updateTagsList(tags);
                        } catch (Throwable t) {
                            if (listener != null) {
                                // TagsListListener's onError takes the throwable first and the
                                // request second. The watchlist listener takes them the other way
                                // round.
                                listener.onError(t, request);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Public broadcast of the watchlists to every registered listener, under the manual lock that
     * the plain ArrayList needs.
     */
    public void updateWatchlists(final BaseRequest request, final ApiClientAccountWatchlistDTO[] watchlists) {
        synchronized (watchlistsListeners) {
            for (final WatchlistsListener listener : watchlistsListeners) {
                post(listener, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.updateWatchlists(watchlists);
                        } catch (Throwable t) {
                            if (listener != null) {
                                // Request first, throwable second, the reverse of the tags
                                // listener's error signature.
                                listener.onError(request, t);
                            }
                        }
                    }
                });
            }

        }
    }

    /**
     * Single slot. The items array reaches the listener uncopied.
     */
    void updateTradeHistoryList(final ApiTradeHistoryDTO[] items) {
        post(tradeHistoryListener, new Runnable() {
            @Override
            public void run() {
                try {
                    tradeHistoryListener.updateTradeHistoryList(items);
                } catch (Throwable t) {
                    if (tradeHistoryListener != null) {
                        tradeHistoryListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Queued on accountListener's handler. Since the client-account calls go through the same
     * handler, relative order follows the order of the calls.
     */
    void notifyTradingAccountSwitched(final String tradingAccountId) {
        post(accountListener, new Runnable() {
            @Override
            public void run() {
                try {
                    accountListener.tradingAccountSwitched(tradingAccountId);
                } catch (Throwable t) {
                    if (accountListener != null) {
                        accountListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Pairs with notifyClientAccountSwitched. Both go to the same handler, so if switching is
     * called first, the listener sees it before switched.
     */
    void notifyClientAccountSwitching(final String clientAccountName) {
        post(accountListener, new Runnable() {
            @Override
            public void run() {
                try {
                    accountListener.clientAccountSwitching(clientAccountName);
                } catch (Throwable t) {
                    if (accountListener != null) {
                        accountListener.onError(t);
                    }
                }
            }
        });
    }

    void notifyClientAccountSwitched(final String clientAccountName) {
        post(accountListener, new Runnable() {
            @Override
            public void run() {
                try {
                    accountListener.clientAccountSwitched(clientAccountName);
                } catch (Throwable t) {
                    if (accountListener != null) {
                        accountListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Broadcast over the list that the constructor installed. Each listener gets the same summary
     * object.
     */
    public void updateAccountSummary(final ClientAccountMarginDTO accountSummaryBean) {
        synchronized (accountSummaryListeners) {
            for (final AccountSummaryListener listener : accountSummaryListeners) {
                post(listener, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.updateAccountSummary(accountSummaryBean);
                        } catch (Throwable t) {
                            if (listener != null) {
                                listener.onError(t);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Single-margin overload. Java picks the listener's overload by static type, so listeners get
     * updateTradeMargin(TradeMarginDTO) here.
     */
    public void updateTradeMargin(final TradeMarginDTO tradeMarginBean) {
        synchronized (tradeMarginListListeners) {
            for (final TradeMarginListener l : tradeMarginListListeners) {
                post(l, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            l.updateTradeMargin(tradeMarginBean);
                        } catch (Throwable t) {
                            if (l != null) {
                                l.onError(t);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * List overload. The same list instance is shared by every listener, so a listener changing it
     * affects the others.
     */
    public void updateTradeMargin(final List<TradeMarginDTO> beans) {
        synchronized (tradeMarginListListeners) {
            for (final TradeMarginListener l : tradeMarginListListeners) {
                post(l, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            l.updateTradeMargin(beans);
                        } catch (Throwable t) {
                            if (l != null) {
                                l.onError(t);
                            }
                        }
                    }
                });
            }
        }
    }


    /**
     * Broadcast of the whole information array to each registered listener.
     */
    public void updateMarketInformation(final ApiMarketInformationDTO[] infos) {
        synchronized (marketInformationListeners) {
            for (final MarketInformationListener l : marketInformationListeners) {
                post(l, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            l.updateMarketInformation(infos);
                        } catch (Throwable t) {
                            if (l != null) {
                                l.onError(t);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Targeted. partialBar may be null, and marketId, interval and priceType pass through
     * unchanged so the listener can match the bars to its request.
     */
    public void updateHistoricalPrices(final PriceBarDTO[] priceBars, @Nullable final PriceBarDTO partialBar,
                                       final int marketId, final PriceBarsInterval interval,
                                       final String priceType, HistoricalPricesListener l) {
        synchronized (historicalPricesListeners) {
            // A listener removed before this loop runs gets nothing. One removed after its
            // runnable was queued still receives the call, because the runnable holds the
            // listener.
            for (final HistoricalPricesListener listener : historicalPricesListeners)
                if (listener == l)
                    post(listener, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.updateHistoricalPrices(priceBars, partialBar, marketId, interval, priceType);
                            } catch (Throwable t) {
                                if (listener != null) {
                                    listener.onError(t);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Overload carrying a list of HistoricalPriceValue, targeted the same way as the array form.
     */
    public void updateHistoricalPrices(final List<HistoricalPriceValue> marketValues, HistoricalPricesListener l) {
        synchronized (historicalPricesListeners) {
            for (final HistoricalPricesListener listener : historicalPricesListeners)
                if (listener == l)
                    post(listener, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.updateHistoricalPrices(marketValues);
                            } catch (Throwable t) {
                                if (listener != null) {
                                    listener.onError(t);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * The single gateway for delivery. With a null listener or a null handler the runnable is
     * discarded, with no error and no log.
     */
    private void post(BaseListener listener, Runnable runnable) {
        if (listener != null) {
            // getHandler() is called twice, so a listener whose handler can change between the
            // check and the post decides which handler is used.
            if (listener.getHandler() != null) {
                listener.getHandler().post(runnable);
            }
        }
    }

    /**
     * Broadcast of one streaming price. Each listener's marketUpdated runs on its own handler,
     * possibly on different threads.
     */
    void updateMarketStreaming(final StreamingPriceDTO bean) {
        synchronized (marketStreamingListeners) {
            for (final MarketStreamingListener listener : marketStreamingListeners) {
                post(listener, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.marketUpdated(bean);
                        } catch (Throwable t) {
                            if (listener != null) {
                                listener.onError(t);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Batch form. The same list reference is passed to each listener's marketUpdated overload.
     */
    void updateMarketStreaming(final List<StreamingPriceDTO> bean) {
        synchronized (marketStreamingListeners) {
            for (final MarketStreamingListener listener : marketStreamingListeners) {
                post(listener, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.marketUpdated(bean);
                        } catch (Throwable t) {
                            if (listener != null) {
                                listener.onError(t);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Both the plain and the DMA order objects go together into orderUpdated. Only
     * orderStreamingListeners are iterated here.
     */
    void updateOrderStreaming(final OrderDTO bean, final DmaOrderDTO dmaBean) {
        synchronized (orderStreamingListeners) {
            for (final OrderStreamingListener l : orderStreamingListeners) {
                post(l, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            l.orderUpdated(bean, dmaBean);
                        } catch (Throwable t) {
                            if (l != null) {
                                l.onError(t);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Broadcast over the deduplicated alert list, so each distinct listener gets one post per
     * update.
     */
    void updatePriceAlertStreaming(final PriceAlertDTO bean) {
        synchronized (priceAlertStreamingListeners) {
            for (final PriceAlertStreamingListener l : priceAlertStreamingListeners) {
                post(l, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            l.priceAlertUpdated(bean);
                        } catch (Throwable t) {
                            if (l != null) {
                                l.onError(t);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Single slot. With no quotes listener set, quotes are dropped inside post().
     */
    void updateQuotesStreaming(final QuoteDTO bean) {
        post(quotesStreamingListener, new Runnable() {
            @Override
            public void run() {
                try {
                    quotesStreamingListener.quoteUpdated(bean);
                } catch (Throwable t) {
                    if (quotesStreamingListener != null) {
                        quotesStreamingListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Broadcast of the news array to each registered news list listener.
     */
    void updateNewsList(final NewsDTO[] news) {
        synchronized (newsListListeners) {
            for (final NewsListListener l : newsListListeners) {
                post(l, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            l.updateNewsList(news);
                        } catch (Throwable t) {
                            if (l != null) {
                                l.onError(t);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Single slot. The detail and its story id are delivered together.
     */
    void updateNewsDetail(final NewsDetailDTO detail, final String storyId) {
        post(newsDetailListener, new Runnable() {
            @Override
            public void run() {
                try {
                    newsDetailListener.updateNewsDetail(detail, storyId);
                } catch (Throwable t) {
                    if (newsDetailListener != null) {
                        newsDetailListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Must be called before updateHistoricalPrices for that listener, since delivery needs the
     * listener to be in this list.
     */
    void addHistoricalPricesListener(HistoricalPricesListener listener) {
        synchronized (historicalPricesListeners) {
            historicalPricesListeners.add(listener);
        }
    }

    void removeHistoricalPricesListener(HistoricalPricesListener listener) {
        synchronized (historicalPricesListeners) {
            historicalPricesListeners.remove(listener);
        }
    }

    /**
     * Single slot. The array goes to updateOrderHistListScreen on the listener's handler.
     */
    void updateOrderHistList(final ApiStopLimitOrderHistoryDTO[] apiStopLimitOrderHistoryDTOs) {
        post(orderHistoryListener, new Runnable() {
            @Override
            public void run() {
                try {
                    orderHistoryListener.updateOrderHistListScreen(apiStopLimitOrderHistoryDTOs);
                } catch (Throwable t) {
                    if (orderHistoryListener != null) {
                        orderHistoryListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * A null l broadcasts to all listeners. Otherwise only the identical instance is notified. For
     * example, with listeners A and B registered, passing null posts twice, passing B posts once,
     * and passing an unregistered C posts nothing.
     */
    void updateOrderResponse(final ApiTradeOrderResponseDTO response, OrderResultListener l) {
        synchronized (orderResultListeners) {
            for (final OrderResultListener listener : orderResultListeners) {
                // The null test comes after the identity test, but both are checked for each
                // entry, so a null target matches every listener.
                if (l == listener || l == null) {
                    post(listener, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.orderResponse(response);
                            } catch (Throwable t) {
                                if (listener != null) {
                                    listener.onError(t);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Same targeting rule as updateOrderResponse, applied to the DMA result list.
     */
    void updateDmaOrderResponse(final ApiTradeDmaOrderResponseDTO response, DmaOrderResultListener l) {
        synchronized (dmaOrderResultListeners) {
            for (final DmaOrderResultListener listener : dmaOrderResultListeners) {
                if (l == listener || l == null) {
                    post(listener, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.dmaOrderResponse(response);
                            } catch (Throwable t) {
                                if (listener != null) {
                                    listener.onError(t);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Simulated trades follow the same rule: a null l broadcasts, a non-null l must be registered
     * and identical.
     */
    void updateSimulateTradeResponse(final ApiSimulateTradeOrderResponseDTO response, SimulateTradeResultListener l) {
        synchronized (simulateTradeResultListeners) {
            for (final SimulateTradeResultListener listener : simulateTradeResultListeners) {
                if (l == listener || l == null) {
                    post(listener, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.simulateTradeResponse(response);
                            } catch (Throwable t) {
                                if (listener != null) {
                                    listener.onError(t);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Targeted only. A null l matches no entry, because the list lets callers add null and this
     * compares references.
     */
    void updatePriceAlert(final Integer alertId, AlertsListListener l) {
        synchronized (alertsListListeners) {
            for (final AlertsListListener listener : alertsListListeners) {
                if (l == listener) {
                    post(listener, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.updateAlert(alertId);
                            } catch (Throwable t) {
                                if (listener != null) {
                                    listener.onError(t);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * AlertDTO overload, same targeting as the id overload above.
     */
    void updatePriceAlert(final AlertDTO alert, AlertsListListener l) {
        synchronized (alertsListListeners) {
            for (final AlertsListListener listener : alertsListListeners) {
                if (l == listener) {
                    post(listener, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.updateAlert(alert);
                            } catch (Throwable t) {
                                if (listener != null) {
                                    listener.onError(t);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Passes the deletion flag through. With no matching registered listener, the result is
     * dropped.
     */
    void onDeleteAlert(final boolean alertHasBeenDeleted, AlertsListListener l) {
        synchronized (alertsListListeners) {
            for (final AlertsListListener listener : alertsListListeners) {
                if (l == listener) {
                    post(listener, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onDeleteAlert(alertHasBeenDeleted);
                            } catch (Throwable t) {
                                if (listener != null) {
                                    listener.onError(t);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Targeted to the identical instance oppl. The trading account id reaches only listeners that
     * implement the account-aware subtype.
     */
    void updateOpenPositionListWithAccount(final String tradingAccount, final ApiTradeOrderDTO[] positions, OpenPositionsListener oppl) {
        synchronized (openPositionsListeners) {
            for (final OpenPositionsListener l : openPositionsListeners) {
                if (l == oppl) {
                    post(l, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The runtime type check is done on the handler thread, so the
                                // overload is chosen per listener at delivery time.
                                if (l instanceof OpenPositionsListenerWithAccount) {
                                    ((OpenPositionsListenerWithAccount) l).updateOpenPositions(tradingAccount, positions);
                                } else {
                                    l.updateOpenPositions(positions);
                                }
                            } catch (Throwable t) {
                                // This path also prints the stack trace and logs the message,
                                // unlike the other callbacks, which only call onError.
                                t.printStackTrace();
                                if (l != null) {
                                    l.onError(t);
                                    Log.e(TAG, "Exception when updateOpenPositionListWithAccount() " + t.getMessage());
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Single-position update for the identical listener. Its errors go only to onError, with no
     * log line.
     */
    public void updateOpenPosition(final ApiTradeOrderDTO position, OpenPositionsListener l) {
        synchronized (openPositionsListeners) {
            for (final OpenPositionsListener listener : openPositionsListeners) {
                if (l == listener) {
                    post(listener, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.updateOpenPosition(position);
                            } catch (Throwable t) {
                                if (listener != null) {
                                    listener.onError(t);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Targeted delivery of the order array to the identical registered listener.
     */
    void updateOrderList(final ApiStopLimitOrderDTO[] orders, OrdersListListener ol) {
        synchronized (ordersListListeners) {
            for (final OrdersListListener l : ordersListListeners) {
                if (l == ol) {
                    post(l, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                l.updateOrders(orders);
                            } catch (Throwable t) {
                                if (l != null) {
                                    l.onError(t);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Single-order counterpart of updateOrderList, with the same identity rule.
     */
    public void updateOrder(final ApiStopLimitOrderDTO order, OrdersListListener ol) {
        synchronized (ordersListListeners) {
            for (final OrdersListListener listener : ordersListListeners) {
                if (listener == ol) {
                    post(listener, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.updateOrder(order);
                            } catch (Throwable t) {
                                if (listener != null) {
                                    listener.onError(t);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * The deduplicated list means a match here posts at most once per call.
     */
    void updateActiveOrdersList(final ApiActiveOrderDTO[] orders, ActiveOrdersListListener al) {
        synchronized (activeOrdersListListeners) {
            for (final ActiveOrdersListListener l : activeOrdersListListeners) {
                if (l == al) {
                    post(l, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                l.updateActiveOrders(orders);
                            } catch (Throwable t) {
                                if (l != null) {
                                    l.onError(t);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Uses the same listener list as updateActiveOrdersList but calls updateActiveDmaOrders with
     * the DMA array.
     */
    void updateActiveDmaOrdersList(final ApiDmaOrderDTO[] orders, ActiveOrdersListListener al) {
        synchronized (activeOrdersListListeners) {
            for (final ActiveOrdersListListener l : activeOrdersListListeners) {
                if (l == al) {
                    post(l, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                l.updateActiveDmaOrders(orders);
                            } catch (Throwable t) {
                                if (l != null) {
                                    l.onError(t);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Delivers the full alert array only to the identical registered listener.
     */
    void updateAlertsList(final AlertDTO[] alerts, AlertsListListener l) {
        synchronized (alertsListListeners) {
            for (final AlertsListListener listener : alertsListListeners) {
                if (l == listener) {
                    post(listener, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.updateAlerts(alerts);
                            } catch (Throwable t) {
                                if (listener != null) {
                                    listener.onError(t);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Widgets are refreshed synchronously before the logout callback is queued, so they update
     * whether or not a logout listener is set.
     */
    void loggedOut() {
        WidgetController.getInstance().updateWidgets(Controller.getInstance().getApplication());
        Log.d(TAG, "Widget updated on loggedout");
        post(logoutListener, new Runnable() {
            @Override
            public void run() {
                try {
                    logoutListener.loggedOut();
                } catch (Throwable t) {
                    if (logoutListener != null) {
                        logoutListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * No manual lock or duplicate check. The synchronized wrapper makes the single add atomic.
     */
    void addSimulateTradeResultListener(SimulateTradeResultListener listener) {
        simulateTradeResultListeners.add(listener);
    }

    /**
     * Removes the first equal entry only.
     */
    void removeSimulateTradeResultListener(SimulateTradeResultListener listener) {
        simulateTradeResultListeners.remove(listener);
    }

    /**
     * Duplicates allowed. A twice-added listener gets a broadcast result twice.
     */
    void addOrderResultListener(OrderResultListener listener) {
        orderResultListeners.add(listener);
    }

    void removeOrderResultListener(OrderResultListener listener) {
        orderResultListeners.remove(listener);
    }

    /**
     * Same rules as addOrderResultListener, applied to the DMA result list.
     */
    void addDmaOrderResultListener(DmaOrderResultListener listener) {
        dmaOrderResultListeners.add(listener);
    }

    void removeDmaOrderResultListener(DmaOrderResultListener listener) {
        dmaOrderResultListeners.remove(listener);
    }

    /**
     * The listener gets only the language, and reads the lookup data itself.
     */
    void updateOrderStatusReasonLookup(final String language) {
        post(lookupListener, new Runnable() {
            @Override
            public void run() {
                try {
                    lookupListener.orderStatusReasonLookupReceived(language);
                } catch (Throwable t) {
                    if (lookupListener != null) {
                        lookupListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Same lookupListener and same pattern as the order status lookup, using the instruction
     * callback.
     */
    void updateInstructionStatusReasonLookup(final String language) {
        post(lookupListener, new Runnable() {
            @Override
            public void run() {
                try {
                    lookupListener.instructionStatusReasonLookupReceived(language);
                } catch (Throwable t) {
                    if (lookupListener != null) {
                        lookupListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Delivered through the listener's quantityStatusReasonLookupReceived callback.
     */
    void updateQuoteStatusReasonLookup(final String language) {
        post(lookupListener, new Runnable() {
            @Override
            public void run() {
                try {
                    lookupListener.quantityStatusReasonLookupReceived(language);
                } catch (Throwable t) {
                    if (lookupListener != null) {
                        lookupListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Currency lookups share the single lookup listener with the three status lookups.
     */
    void updateCurrencyLookup(final String language) {
        post(lookupListener, new Runnable() {
            @Override
            public void run() {
                try {
                    lookupListener.currencyLookupReceived(language);
                } catch (Throwable t) {
                    if (lookupListener != null) {
                        lookupListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Single slot. A new listener takes over quotes already queued, because the runnable reads the
     * field when it runs.
     */
    void setQuotesStreamingListener(QuotesStreamingListener listener) {
        this.quotesStreamingListener = listener;
    }

    /**
     * The preference key is delivered with the response, so the listener can tell which preference
     * changed.
     */
    void updateClientPreference(final String key, final UpdateDeleteClientPreferenceResponseDTO response) {
        post(clientPreferenceListener, new Runnable() {
            @Override
            public void run() {
                try {
                    clientPreferenceListener.updateClientPreference(key, response);
                } catch (Throwable t) {
                    if (clientPreferenceListener != null) {
                        clientPreferenceListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Single slot for preference results. When it is null, updates are dropped in post().
     */
    void setClientPreferenceListener(SaveClientPreferenceListener listener) {
        this.clientPreferenceListener = listener;
    }

    /**
     * Sets the listener used by both updateClientMessageSubmitResponse and updateClientMessages.
     */
    void setClientMessageSubmitResultListener(ClientMessagesListener submitResultListener) {
        this.clientMessageSubmitResultListener = submitResultListener;
    }

    /**
     * Forwards the submit response to the listener's submitClientMessagesResponce callback.
     */
    void updateClientMessageSubmitResponse(final ClientMessageSubmitResponseDTO response) {
        post(clientMessageSubmitResultListener, new Runnable() {
            @Override
            public void run() {
                try {
                    clientMessageSubmitResultListener.submitClientMessagesResponce(response);
                } catch (Throwable t) {
                    if (clientMessageSubmitResultListener != null) {
                        clientMessageSubmitResultListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Unwraps the message list on the handler thread, inside the try.
     */
    void updateClientMessages(final ClientMessagesResponseDTO response) {
        post(clientMessageSubmitResultListener, new Runnable() {
            @Override
            public void run() {
                try {
                    // getClientMessages() runs inside the try, so a null response ends in onError,
                    // not in an uncaught exception.
                    clientMessageSubmitResultListener.updateClientMessages(response.getClientMessages());
                } catch (Throwable t) {
                    if (clientMessageSubmitResultListener != null) {
                        clientMessageSubmitResultListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Single slot. Banner lists go to whoever is set when the runnable runs.
     */
    void setBannerListener(BannerUpdateListener l) {
        this.bannersListener = l;
    }

    /**
     * The ArrayList is handed over uncopied. Changes the caller makes before the runnable runs are
     * visible to the listener.
     */
    void updateClientBanners(final ArrayList<ApiBannerDTO> bannersList) {
        post(bannersListener, new Runnable() {
            @Override
            public void run() {
                try {
                    bannersListener.updateBanners(bannersList);
                } catch (Throwable t) {
                    if (bannersListener != null) {
                        bannersListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * No duplicate check. Each registration adds one more post per status change.
     */
    void addConnectionStateListener(ConnectionStateListener listener) {
        synchronized (connectionStateListeners) {
            connectionStateListeners.add(listener);
        }
    }

    void removeConnectionStateListener(ConnectionStateListener listener) {
        synchronized (connectionStateListeners) {
            connectionStateListeners.remove(listener);
        }
    }

    /**
     * The status values are bytes passed through unchanged as an old/new pair. Each registered
     * listener receives its own posted call.
     */
    void updateConnectionStatus(final byte oldStatus, final byte newStatus) {
        synchronized (connectionStateListeners) {
            for (final ConnectionStateListener l : connectionStateListeners) {
                post(l, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            l.connectionStatusChanged(oldStatus, newStatus);
                        } catch (Throwable t) {
                            if (l != null) {
                                l.onError(t);
                            }
                        }
                    }
                });
            }
        }
    }
}
