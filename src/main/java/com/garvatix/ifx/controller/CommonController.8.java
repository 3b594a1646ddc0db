package com.garvatix.ifx.controller;
import android.preference.PreferenceManager;

import com.garvatix.Log;
import com.garvatix.ciapi.core.ServiceMethods;
import com.garvatix.ciapi.core.dto.AlertDTO;
import com.garvatix.ciapi.core.dto.Api2FACodeRequestDTO;
import com.garvatix.ciapi.core.dto.Api2FACodeResponseDTO;
import com.garvatix.ciapi.core.dto.ApiActiveOrderDTO;
import com.garvatix.ciapi.core.dto.ApiChangePasswordResponseDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistItemDTO;
import com.garvatix.ciapi.core.dto.ApiDmaOrderDTO;
import com.garvatix.ciapi.core.dto.ApiLogOnResponseDTO;
import com.garvatix.ciapi.core.dto.ApiSaveWatchlistRequestDTO;
import com.garvatix.ciapi.core.dto.ApiTradeDmaOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiVerify2FaRequestDTO;
import com.garvatix.ciapi.core.dto.ListActiveDmaOrdersResponseDTO;
import com.garvatix.ciapi.core.dto.ListActiveOrdersResponseDTO;
import com.garvatix.ciapi.core.dto.ListWatchlistResponseDTO;
import com.garvatix.ciapi.core.dto.PriceAlertResponseDTO;
import com.garvatix.ciapi.core.dto.SaveAlertRequestDTO;
import com.garvatix.ciapi.core.dto.UpdateTradeOrderRequestDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ciapi.jsonclient.JsonApi;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.controller.listener.ActiveOrdersListListener;
import com.garvatix.ifx.controller.listener.AlertsListListener;
import com.garvatix.ifx.controller.listener.DmaOrderResultListener;
import com.garvatix.ifx.controller.listener.OrderResultListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Common controller class which provides common functionality to the GUI
 * components.
 */
public abstract class CommonController {
	/**
	 * The name is taken from the runtime class, so log entries show the concrete subclass and not
	 * CommonController.
	 */
	final String TAG = getClass().getSimpleName();

	/**
	 * The credentials used to authenticate with the server
	 */
	String userName, password;
	/**
	 * The session ID we are currently using
	 */
	private String sessionId;
	private int authState;
	
	/**
	 * Each controller has its own order and alert managers, so their state is not shared between
	 * controllers.
	 */
	private final ActiveOrdersManager orderManager = new ActiveOrdersManager();
	private final PriceAlertsManager priceAlertsManager = new PriceAlertsManager();
	
	/**
	 * The JSON API used for all REST calls
	 */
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
	 * Delivers request results as callbacks on the activity thread.
	 */
	final ActivityThreadSwitcher switcher = new ActivityThreadSwitcher();
	
	/**
	 * A client-side cache of market information.
	 */
	final MarketInformationCache marketInformationCache = new MarketInformationCache();

    /**
     * Guards the watchlist requests against each other
     */
	private final Object watchlistLock = new Object();

    /**
     * Execute code for a Rest Method
     */
    private abstract class BaseRESTRequest extends BaseRequest {
        /**
         * In these requests, only DeleteSessionRequest sets category and timer_name. They stay
         * null everywhere else.
         */
        String category;
        String timer_name;

        /**
         * implement at least the HTTP call
         */
        protected abstract void requestBody() throws ApiException;

        protected void onError(ApiException e) {
            // Errors from a request that was cancelled are dropped without reaching
            // handleException.
            if (!isCancelled()) {
                CommonController.this.handleException(e, this);
            }
        }

        @Override
        public void run() {
            // A request cancelled before it starts makes no server call, and executed keeps its
            // previous value.
            if (isCancelled()) {
                return;
            }
            try {
                System.nanoTime();

                requestBody();

                System.nanoTime();
                // This is set only when requestBody returns normally. A body that returns early
                // because the request was cancelled still counts as executed.
                executed = true;
            } catch (ApiException e) {
                executed = false;
                onError(e);
            }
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

        @Override
        protected void requestBody() throws ApiException {
            ApiSaveWatchlistRequestDTO requestDTO =
                    new ApiSaveWatchlistRequestDTO();

            requestDTO.setWatchlist(watchlist);

            // Saving shares a lock with listing, so a save and a list request never hit the server
            // at the same time.
            synchronized (watchlistLock) {

                methods.SaveWatchlist(requestDTO, api);
            }
            //we will assume the save was successful and request
            //watch lists to update the UI.
            requestWatchlists(false);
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

        @Override
        protected void requestBody() throws ApiException {
            ListWatchlistResponseDTO response;
            synchronized (watchlistLock) {
                response = methods.GetWatchlists(IncludeMarketInformation, api);
            }
            // The result is discarded if the request was cancelled while waiting on the server.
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
                // Analytics receives the filtered and sorted list, after the cache has been
                // filled.
                LocalyticsUtils.setWatchlistMarkets(watchlists);
            }
            updateWatchlists(this, watchlists);
        }

        private void saveMarketInformationCache(ApiClientAccountWatchlistItemDTO[] items) {
            if (items != null) {
                // The account id is read once per items array, and every cached entry is stored
                // under it.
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
         * The input array is returned unchanged when nothing is ignored or there is nothing to
         * filter. Otherwise a new array is built. For example, with 3 watchlists of which 1 is
         * ignored, the result holds 2.
         */
        private ApiClientAccountWatchlistDTO[] filterWatchlists(ApiClientAccountWatchlistDTO[] watchlists) {
            final CharSequence[] ignoredWatchlists = Common.getIgnoredWatchlists(getApplication());
            if (ignoredWatchlists != null && watchlists != null && watchlists.length > 0) {
                // The list is sized for the worst case, in which no watchlist is ignored.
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
            // Arrays.sort on objects is stable, so watchlists that compare equal keep the order in
            // which the server returned them.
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
                    // If either description is null, the names are not compared and the ids
                    // decide.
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
                    if (first.getWatchlistId() != null && second.getWatchlistId() != null) {
                        // The operands are swapped to give descending order. For example, ids 5
                        // and 9 with the same order and name put 9 first.
                        return second.getWatchlistId().compareTo(first.getWatchlistId());
                    }
                    // If either id is null, the two watchlists count as equal.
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
            // The returned value is passed on as it is, including null.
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

        @Override
        protected void requestBody() throws ApiException {
            final Integer alertId =
                    methods.updateAlertRequest(requestDTO, api);

            if (isCancelled()) {
                return;
            }
            // The alert id from the server is passed on unchecked and may be null.
            updatePriceAlert(alertId, listener);
        }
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
     */
    private class ListAlertsRequest extends BaseRESTRequest {
        private ListAlertsRequest() {
            super();
        }

        @Override
        protected void requestBody() throws ApiException {
            PriceAlertResponseDTO response = methods.ListAlerts(api);
            if (isCancelled()) {
                return;
            }
            // The alerts array is handed over without a null check.
            AlertDTO[] alertDTOs = response.getPriceAlerts();
            priceAlertsManager.updateAlerts(alertDTOs);
        }
    }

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

        @Override
        protected void requestBody() throws ApiException {
            ApiTradeOrderResponseDTO result = null;
            try {

                // Orders on DMA markets go through the separate DMA API instance; all others use
                // the main one.
                final JsonApi theApi = isDmaMarket ? dmaApi : api;

                result = methods.UpdateTradeOrder(order, theApi);
            } catch (ApiException e) {
                // Only network failures become a generated error response, so the listener still
                // gets a result. Any other ApiException is rethrown and goes to onError instead of
                // the listener.
                result = handleError(e, order.getOrderId());
            }

            if (isCancelled()) {
                return;
            }

            // The active orders are refreshed before the result is reported, including when the
            // result is a generated network-error response.
            orderManager.requestOrders();

            updateOrderResponse(result, listener);
        }
    }


    private abstract class BaseTradeRequest extends BaseRESTRequest {
        private BaseTradeRequest() {
            super();
        }

        protected ApiTradeOrderResponseDTO handleError(ApiException e,
                                                       int orderId)
                throws ApiException {
            // A failure counts as a network error only when its direct cause is an IOException.
            if (e.getCause() instanceof IOException) {
                //network error
                return Common.generateNetworkErrorResponse(orderId);
            } else {
                throw e;
            }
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
            ApiTradeDmaOrderResponseDTO result = null;
            try {

                result = methods.cancelDmaOrder(dmaOrderId, marketId,
                        tradingAccountId, dmaApi);
            } catch (ApiException e) {
                // Every ApiException becomes a failed cancel result carrying the server's error
                // message. This request therefore never reaches onError, and the listener is
                // always called unless the request was cancelled.
                result = new ApiTradeDmaOrderResponseDTO();
                result.setCancelSuccess(false);
                result.setCancelRejectReasonText(
                        e.getErrorMessage());
            }

            if (isCancelled()) {
                return;
            }

            // The orders are refreshed before the cancel result is reported, whether or not the
            // cancel succeeded.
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

        @Override
        protected void requestBody() throws ApiException {
                ApiTradeOrderResponseDTO result = null;
                try {

                    // This uses the same API selection as for updates: DMA markets use dmaApi.
                    final JsonApi theApi = isDmaMarket ? dmaApi : api;

                    result = methods.CancelOrder(orderId,
                            tradingAccountId, theApi);
                } catch (ApiException e) {
                    result = handleError(e, orderId);
                }

                if (isCancelled()) {
                    return;
                }

                // The orders are refreshed before reporting, even when the result is a generated
                // network-error response.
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

        @Override
        protected void requestBody() throws ApiException {
            final ListActiveDmaOrdersResponseDTO response =
                    methods.listActiveDmaOrders(accountId, dmaApi);
            if (isCancelled()) {
                return;
            }
            // The execution reports are passed to the listener as they are, including null.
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

        @Override
        protected void requestBody()
                throws ApiException {

            final ListActiveOrdersResponseDTO response =
                    methods.ListActiveOrders(accountId, api);

            if (isCancelled()) {
                return;
            }
            // The orders array is passed to the listener without a null check.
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

        @Override
        protected void requestBody() throws ApiException {
            try {

                final ApiChangePasswordResponseDTO response =
                        methods.ChangePassword(
                                oldPassword,
                                newPassword,
                                userName,
                                sessionId, api);

                // The server's response is delivered through the switcher, not returned to the
                // caller.
                switcher.onSuccessfulChangePassword(response);
            } catch (ApiException e) {
                final int status = e.getHttpStatus();
                final int code = e.getErrorCode();

                // Only a 401 with error code 4010 is reported back as a change password failure.
                // All other errors use the general handling, which here runs even for a cancelled
                // request.
                if (status == 401 && code == 4010) {
                    switcher.onFailureChangePassword(e);

                } else {
                    handleException(e, this);

                }
            }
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

                // Only HTTP 400 and 404 are reported back to the switcher with their status. Every
                // other error uses the general handling.
                if (status == 400 || status == 404) {
                    switcher.on2FAVerificationCodeSendFailed(status);
                    // The failure is logged after the switcher has been notified.
                    Log.controller(TAG, "Sent auth code failure with status: " + status);
                } else {
                    handleException(e, this);
                }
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
            registerDevice();
        }
    }

    private class DeleteSessionRequest extends BaseRESTRequest {

        DeleteSessionRequest() {
            category = "CATEGORY_APPLICATION";
            timer_name = "logoff_process_timer";
        }

        @Override
        protected void requestBody() throws ApiException {
            // The cleanup in the finally block runs whether or not the server call succeeds. Any
            // exception from DeleteSession still propagates afterwards to onError. Session
            // settings are reset before the call, but userName and sessionId are still sent
            // because they are only cleared afterwards.
            try {
                getApplication().getSessionSettings().reset();

                methods.DeleteSession(userName, sessionId, api);
            } finally {
            	//attempt to clear the session details from the API even if
            	//the server failed to do so. 
                api.clearConstantParams();
                sessionId = null;
                // The auth state goes back to 0, the same value the 2FA error path sets when a
                // login is abandoned.
                authState = 0;
                releaseNetwork();
                loggedOut();
            }
        }
    }

    /**
     * Sub-class of LoginRequest which does not make the log-on call itself;
     * it only completes the login with the stored credentials.
     */
    private class ContinueLoginRequest extends LoginRequest {


        ContinueLoginRequest() {
            super(false);
        }

        @Override
        protected void requestBody() throws ApiException {
            CommonController.this.userName = CommonController.this.userName;
            CommonController.this.password = CommonController.this.password;
            // This only advances the progress display; no server call is made here.
            increaseLoginProgress(0.4f);


            if (isCancelled()) {
                return;
            }

            // The auth state is updated before onLoggedIn, so that code already sees the new
            // state.
            CommonController.this.authState = 2;
            onLoggedIn();
            // Performance analysis is enabled if the stored preference is set, or if getGAState()
            // returns -1. The preference defaults to whether the build is a debug build.
            AppAnalyzer.setEnable(PreferenceManager.getDefaultSharedPreferences(CommonController.this.getApplication())
                    .getBoolean("preference_analyze_performance",
                            Common.isDebug(CommonController.this.getApplication()))
                    || CommonController.this.getGAState() == -1);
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

        @Override
        protected void onError(ApiException e) {

            final int errorCode = e.getErrorCode();
            final byte type;

            // For these two error codes, the login is abandoned: the auth state is reset,
            // authentication stops and a failed login event is tracked. This happens even if the
            // request was already cancelled. Only the user-facing error is skipped when cancelled.
            if (errorCode == 4002 || errorCode == 4020) {
                CommonController.this.authState = 0;
                CommonController.this.stopAuthenticating();
                TrackingUtils.sendOnLoginEvent(Controller.getInstance().getLegalPartyUniqueReference(), false, null, null);
                if (!isCancelled()) {
                    type = (errorCode == 4002 ? (byte) 10 : (byte) 11);
                    CommonController.this.handleException(e, type);
                }
                // This marks the request cancelled so that later steps of the login flow skip
                // their work.
                setCancelled(true);
            } else {
                // Every other error code goes through the normal handling, which ignores errors on
                // cancelled requests.
                super.onError(e);
            }
        }

        @Override
        protected void onLoggedIn()
                throws ApiException {
            // The base login completion runs first. Only then are the 2FA token and extra methods
            // cleared, so a later 2FA login cannot reuse this token.
            super.onLoggedIn();
            getApplication().getSessionSettings().set2FAToken("");
            getApplication().getSessionSettings().setAdditional2FAMethods(null);
        }
    }
}
