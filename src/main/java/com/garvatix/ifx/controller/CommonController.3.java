package com.garvatix.ifx.controller;
import android.text.TextUtils;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.AlertDTO;
import com.garvatix.ciapi.core.dto.ApiActiveOrderDTO;
import com.garvatix.ciapi.core.dto.ApiChangePasswordResponseDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistItemDTO;
import com.garvatix.ciapi.core.dto.ApiDmaOrderDTO;
import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ciapi.core.dto.ListActiveDmaOrdersResponseDTO;
import com.garvatix.ciapi.core.dto.ListActiveOrdersResponseDTO;
import com.garvatix.ciapi.core.dto.ListNewsHeadlinesRequestDTO;
import com.garvatix.ciapi.core.dto.NewsDTO;
import com.garvatix.ciapi.core.dto.NewsDetailDTO;
import com.garvatix.ciapi.core.dto.PriceAlertResponseDTO;
import com.garvatix.ciapi.core.dto.SaveAlertRequestDTO;
import com.garvatix.ciapi.core.dto.UpdateTradeOrderRequestDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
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
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.NewsDatabase;

public abstract class CommonController {

    /*
     * data
     */

    final String TAG = getClass().getSimpleName();

    public boolean isDmaUser = false; // indicator if user has DMA portfolio

    private ApiTradingAccountDTO currentTradingAccount; // reference to current
    // trading account

    Cache<String, NewsDetailDTO> newsDetailsCache;

    public void requestOrderHistory(int maxResults, String accountID) {
        requestProcessor.processRequest(new OrderHistoryRequest(maxResults, accountID));
    }

    public void requestTradeHistory(int maxResults, String accountID) {
        requestProcessor.processRequest(new ListTradeHistoryRequest(maxResults, accountID));
    }

    public void requestTags() {
        requestProcessor.processRequest(new TagRequest());
    }

    private class NewAlertRequest extends BaseRESTRequest {
        private final AlertsListListener listener;

        private final SaveAlertRequestDTO requestDTO;

        NewAlertRequest(SaveAlertRequestDTO requestDTO, AlertsListListener listener) {
            super();
            this.listener = listener;
            this.requestDTO = requestDTO;
        }

        /**
         * The server call has already run when cancellation is checked. A cancelled request can
         * still create the alert, but the listener is not updated.
         */
        @Override
        protected void requestBody() throws ApiException {
            Integer priceAlertId = methods.newAlertRequest(requestDTO, api);
            if (isCancelled()) {
                return;
            }
            updatePriceAlert(priceAlertId, listener);
        }
    }

    private class ListAlertsRequest extends BaseRESTRequest {

        /**
         * The result goes only into the alerts manager; no listener is told from here.
         */
        @Override
        protected void requestBody() throws ApiException {
            PriceAlertResponseDTO priceAlerts = methods.ListAlerts(api);
            if (isCancelled()) {
                return;
            }

            AlertDTO[] alerts = priceAlerts.getPriceAlerts();
            priceAlertsManager.updateAlerts(alerts);
        }
    }

    /*
     * ACTIVE ORDERS
     */

    private class UpdateTradeOrderRequest extends BaseTradeRequest {

        private final UpdateTradeOrderRequestDTO order;

        private final boolean isDmaMarket;

        private final OrderResultListener listener;

        UpdateTradeOrderRequest(UpdateTradeOrderRequestDTO order, boolean isDmaMarket,
                OrderResultListener listener) {
            super();
            this.listener = listener;
            this.isDmaMarket = isDmaMarket;
            this.order = order;
        }

        /**
         * An ApiException from the update is turned into a result by handleError, so the listener
         * still gets a response on failure. Orders are requested again before the listener is
         * told, for success and failure alike. Nothing after the call runs once the request is
         * cancelled.
         */
        @Override
        protected void requestBody() throws ApiException {
            ApiTradeOrderResponseDTO result;

            try {
                // Orders in DMA markets must go through the DMA API client; all others use the
                // standard one.
                result = methods.UpdateTradeOrder(order, isDmaMarket ? dmaApi : api);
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

    private class ListActiveDmaOrdersRequest extends BaseRESTRequest {

        private final String accountId;

        private final ActiveOrdersListListener listener;

        ListActiveDmaOrdersRequest(ActiveOrdersListListener listener, String accountId) {
            super();
            this.listener = listener;
            this.accountId = accountId;
        }

        /**
         * Cancellation is checked after the server call and before the listener sees the execution
         * reports.
         */
        @Override
        protected void requestBody() throws ApiException {
            ListActiveDmaOrdersResponseDTO response = methods.listActiveDmaOrders(accountId, dmaApi);

            if (isCancelled()) {
                return;
            }

            ApiDmaOrderDTO[] orders = response.getExecutionReports();

            updateActiveDmaOrdersList(orders, listener);
        }

    }

    private class ListActiveOrdersRequest extends BaseRESTRequest {

        private final String accountId;

        private final ActiveOrdersListListener listener;

        ListActiveOrdersRequest(ActiveOrdersListListener listener, String accountId) {
            super();
            this.listener = listener;
            this.accountId = accountId;
        }

        /**
         * Same cancellation rule as the DMA list: the listener is not updated once the request is
         * cancelled.
         */
        @Override
        protected void requestBody() throws ApiException {
            ListActiveOrdersResponseDTO response = methods.ListActiveOrders(accountId, api);

            if (isCancelled()) {
                return;
            }

            ApiActiveOrderDTO[] orders = response.getActiveOrders();

            updateActiveOrdersList(orders, listener);
        }

    }

    private class ChangePasswordRequest extends BaseRESTRequest {
        private final String oldPassword;

        private final String newPassword;

        ChangePasswordRequest(String oldPassword, String newPassword) {
            super();
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
        }

        /**
         * Only a 401 with error code 4010 reaches the password failure callback. Every other
         * ApiException goes to the shared exception handler instead.
         */
        @Override
        protected void requestBody() throws ApiException {

            try {
                ApiChangePasswordResponseDTO result = methods.ChangePassword(oldPassword,
                                                                             newPassword,
                                                                             userName,
                                                                             sessionId,
                                                                             api);
                switcher.onSuccessfulChangePassword(result);
            } catch (ApiException e) {
                // 401 with error code 4010 means the password change itself was rejected
                if (e.getHttpStatus() == 401 && e.getErrorCode() == 4010) {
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

    /*
     * Order manager
     */

    private final ActiveOrdersManager orderManager = new ActiveOrdersManager();
    
    private final PriceAlertsManager priceAlertsManager = new PriceAlertsManager();

    final StreamingController streamingController = new StreamingController();

    // STREAMING
    private void streamQuotes(boolean subscribe) {
        if (subscribe) {
            streamingController.subscribeToQuotes();
        } else {
            streamingController.unsubscribeFromQuotes();
        }
    }

    /**
     * Both DMA calls depend on isDmaUser, so it must hold the same value at subscribe and
     * unsubscribe. Otherwise the DMA order stream is left subscribed, or is unsubscribed without
     * ever being subscribed.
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

    QueueProcessor requestProcessor;

    public void requestChangePassword(String oldPassword, String newPassword) {
        requestProcessor.processRequest(new ChangePasswordRequest(oldPassword, newPassword));
    }

    public void requestOpenPositions(String accountId, OpenPositionsListener listener) {
        this.orderManager.requestOpenPositions(accountId, listener);
    }

    /**
     * Folds every open position in this market into one amalgamated entry: the first match creates
     * it and later matches are added to it. Two positions in market 5 give one entry holding both.
     * It returns null when nothing matches or when no positions are cached for the account.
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
     * With no open position in the market the quantity is 0, not null.
     */
    public double getNfaPositionQuantity(int marketId, String accountId) {
        OpenPositionsAdapterAmalgamatedDTO position = getNfaPosition(marketId, accountId);
        return position == null ? 0 : position.getQuantity();
    }

    /**
     * If the market's decimal places don't parse as an integer, -1 is passed on to the position as
     * the decimal count.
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
     * Only the first open position in this market, in cached array order, supplies the associated
     * orders. Any others in the same market are not looked at. It returns null when none match.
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
     * A click is refused only for an NFA client when another open position in the same market was
     * executed earlier than the clicked one. A missing executed time counts as 0, so an undated
     * clicked position is never refused, and an undated other position counts as older than any
     * dated one. A null position is always refused, and a client that is not NFA is always
     * allowed.
     */
    public boolean isTradeEnabled(OpenPositionsAdapterDTO position) {
        if (position == null) {
            return false;
        }

        if (!isNfaEnabledClient()) {
            return true;
        }
        // The trading account id is turned into a string only to look up the cached open
        // positions; no request is sent here.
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
                // Example: clicked at 10:05 and another position in the same market at 10:00 gives
                // true, so trading is refused. Equal times are not later, so they still allow it.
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
    
    public void listActiveOrders(ActiveOrdersListListener listener, String accountId) {
         requestProcessor.processRequest(new ListActiveOrdersRequest(listener, accountId));
    }
 
    public void requestActiveOrder(String accountId, OrdersListListener listener) {
        this.orderManager.requestActiveOrder(accountId, listener);
    }
    
    /**
     * The account comes from the current trading account, not from a parameter, so that account
     * must be set before this is called.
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
     * Shows the limit dialog as a side effect before it returns true. When the limit has not been
     * reached, nothing is shown.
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
     * A new watchlist starts with no items and the id "0"; markets are added to it with later
     * saves.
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
     * Unlike adding or replacing items, renaming changes the passed watchlist object itself before
     * it is saved.
     */
    public void requestRenameWatchlist(ApiClientAccountWatchlistDTO watchlist, String description) {
        watchlist.setWatchlistDescription(description);
        requestProcessor.processRequest(new SaveWatchlistRequest(watchlist));
    }

    public void requestDeleteWatchlist(String watchlistId) {
        requestProcessor.processRequest(new DeleteWatchlistRequest(watchlistId));
    }

    public void requestWatchlists(boolean forced) {
        requestProcessor.processRequest(new WatchlistsRequest(forced));
    }

    /**
     * Builds a new watchlist one item longer; the passed watchlist is not changed. Example: 3
     * items become 4, and the new market sits at index 3. A market that is already in the list is
     * added again, not skipped.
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
     * The items are replaced by exactly marketIds, in the order given. An empty array saves an
     * empty watchlist. This is the only watchlist save marked as not clearable.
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

    /**
     * Returns the same watchlist object that is queued for saving.
     */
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
     * Lookup order is memory cache, then pinned database, then server. A null or empty pinned
     * story counts as a miss.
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
                // A story taken from the pinned database fills only the story text; other detail
                // fields stay unset.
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
     * An account id is sent only for a client with multiple accounts; a single-account client
     * searches with a null account id.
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

    /**
     * Same account rule as the shorter overload: only a client with multiple accounts sends the
     * current account id.
     */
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
     * The subscription queue is cleared before all price subscriptions are dropped.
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
}
