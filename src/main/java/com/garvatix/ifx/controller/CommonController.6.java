package com.garvatix.ifx.controller;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;

import com.garvatix.Log;
import com.garvatix.ciapi.core.ServiceMethods;
import com.garvatix.ciapi.core.dto.AlertDTO;
import com.garvatix.ciapi.core.dto.ApiBannerDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountMarginResponseDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiLookupResponseDTO;
import com.garvatix.ciapi.core.dto.ApiMarketTagDTO;
import com.garvatix.ciapi.core.dto.ApiSimulateTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiStatisticsPerformanceRequestDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeHistoryDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.BannersResponseDTO;
import com.garvatix.ciapi.core.dto.ClientMessageDTO;
import com.garvatix.ciapi.core.dto.ClientMessageSubmitResponseDTO;
import com.garvatix.ciapi.core.dto.ClientMessagesResponseDTO;
import com.garvatix.ciapi.core.dto.ClientPreferenceRequestDTO;
import com.garvatix.ciapi.core.dto.GetVersionInformationResponseDTO;
import com.garvatix.ciapi.core.dto.NewStopLimitOrderRequestDTO;
import com.garvatix.ciapi.core.dto.NewTradeOrderRequestDTO;
import com.garvatix.ciapi.core.dto.SaveClientPreferenceRequestDTO;
import com.garvatix.ciapi.core.dto.UpdateDeleteClientPreferenceResponseDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ciapi.jsonclient.JsonApi;
import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.listener.AlertsListListener;
import com.garvatix.ifx.controller.listener.DirectPostResultListener;
import com.garvatix.ifx.controller.listener.OrderResultListener;
import com.garvatix.ifx.controller.listener.OrdersListListener;
import com.garvatix.ifx.controller.listener.SimulateTradeResultListener;
import com.garvatix.ifx.util.Common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base for the controllers. It holds the session state, shared lookup caches and the REST request
 * classes. Subclasses implement the update callbacks that the requests call when they finish.
 */
public abstract class CommonController {

    // Lookup results, keyed by culture id
    private static final Hashtable<Integer, ApiLookupResponseDTO> lookupOrderStatusReasonMap = new Hashtable<>();
    private static final Hashtable<Integer, ApiLookupResponseDTO> lookupInstructionStatusReasonMap = new Hashtable<>();
    private static final Hashtable<Integer, ApiLookupResponseDTO> lookupCurrencyMap = new Hashtable<>();
    private static final Hashtable<Integer, ApiLookupResponseDTO> lookupQuoteStatusReasonMap = new Hashtable<>();

    final String TAG = getClass().getSimpleName();

    String appKey;
    String appVersion;
    final StreamingController streamingController =
            new StreamingController();

    String userName; // User Login name
    private String sessionId; // Session Id
    JsonApi api;
    JsonApi dmaApi;
    ServiceMethods methods;
    private Boolean bannersListLoading = false;
    private ArrayList<ApiBannerDTO> banners;
    private final ActiveOrdersManager orderManager = new ActiveOrdersManager();
    final ActivityThreadSwitcher switcher = new ActivityThreadSwitcher();

    private String personalEmail;
    private String personalLogOnName;
    private UpdateInfo updateInfo;
    private final List<ClientMessageDTO> clientMessages =
            new CopyOnWriteArrayList<>();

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

    /**
     * Template for every REST call. Nothing is sent if the request is already cancelled. executed
     * becomes true only when requestBody returns without an ApiException. Any ApiException it
     * throws goes to onError.
     */
    private abstract class BaseRESTRequest extends BaseRequest {

        protected abstract void requestBody() throws ApiException;
        String timer_name;
        String category;

        @Override
        public void run() {

            if (isCancelled()) {
                return;
            }
            try {
                long start = System.nanoTime();

                requestBody();

                long finish = System.nanoTime();

                executed = true;
            } catch (ApiException ex) {
                executed = false;
                onError(ex);
            }
        }

        /**
         * A failure that arrives after cancellation is dropped rather than passed to
         * handleException.
         */
        protected void onError(ApiException e) {
            if (!isCancelled()) {
                handleException(e, this);
            }
        }
    }

    /**
     * Fetches the lookups selected by the bit mask in type: 1 is order status reason, 2 is
     * instruction status reason, 8 is currency and 4 is quote status reason, fetched in that
     * order. For example, type 5 fetches only the order and quote status reasons. Results are
     * cached in the static maps by culture id, so every controller instance shares them.
     */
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

            String cultureIdString = cultureId + "";
            //order status reason

            if ((type & 1) == 1) {
                ApiLookupResponseDTO response =
                        methods.lookupRequest(getApplication().getApplicationContext(),
                                "OrderStatusReason", cultureIdString, api);
                // The result is cached before the cancellation check, so a cancelled request still
                // fills the cache and only skips the callback.
                lookupOrderStatusReasonMap.put(cultureId, response);
                if (!isCancelled()) {
                    updateOrderStatusReasonLookup(cultureIdString);
                }
            }
            // Checked between lookups so that a cancel stops the remaining fetches, not just the
            // callbacks.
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

    /**
     * versionInformationWasLoaded is called as soon as loading returns. There is no cancellation
     * check before it.
     */
    private class GetVersionInformationRequest extends BaseRESTRequest {

        @Override
        protected void requestBody() throws ApiException {
            loadVersionInformation();
            versionInformationWasLoaded();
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
                // The active orders are refreshed before the listener hears the result, whether
                // the result came from the server or was generated.
                orderManager.requestOrders();
                updateOrderResponse(updateStopLimitOrderAccept, listener);
            }
        }
    }

    /**
     * Only failures whose cause is an IOException become a generated network error response, which
     * the listener then gets like a normal reply. Any other ApiException is rethrown and reaches
     * onError.
     */
    private abstract class BaseTradeRequest extends BaseRESTRequest {

        protected ApiTradeOrderResponseDTO handleError(ApiException e, int stopLimitOrderId)
                throws ApiException {
            ApiTradeOrderResponseDTO newTradeOrderAccept;
            if (e.getCause() instanceof IOException) {
                newTradeOrderAccept = Common.generateNetworkErrorResponse(stopLimitOrderId);
            } else {
                throw e;
            }
            return newTradeOrderAccept;
        }
    }

    private class SimulateTradeRequest extends BaseRESTRequest {
        private final SimulateTradeResultListener listener;
        private final NewTradeOrderRequestDTO requestDTO;

        SimulateTradeRequest(NewTradeOrderRequestDTO requestDTO, SimulateTradeResultListener listener) {
            super();
            this.listener = listener;
            this.requestDTO = requestDTO;
        }

        @Override
        protected void requestBody() throws ApiException {
            ApiSimulateTradeOrderResponseDTO response =
                    methods.simulateTrade(requestDTO, api);
            if (!isCancelled()) {
                updateSimulateTradeResponse(response, listener);
            }
        }
    }

    private class NewTradeOrderRequest extends BaseTradeRequest {
        private final NewTradeOrderRequestDTO requestDTO;
        private final boolean isDmaMarket;
        private final OrderResultListener listener;

        NewTradeOrderRequest(NewTradeOrderRequestDTO requestDTO, boolean isDmaMarket, OrderResultListener listener) {
            super();
            this.requestDTO = requestDTO;
            this.isDmaMarket = isDmaMarket;
            this.listener = listener;
        }

        @Override
        protected void requestBody() throws ApiException {
            ApiTradeOrderResponseDTO newTradeOrderAccept;
            try {
                newTradeOrderAccept = methods.newTradeOrder(requestDTO, isDmaMarket ? dmaApi : api);
            } catch (ApiException e) {
                // A new order has no stop/limit order id yet, so 0 is passed to the generated
                // network error response.
                newTradeOrderAccept = handleError(e, 0);
            }

            if (!isCancelled()) {
                orderManager.requestOrders();
                updateOrderResponse(newTradeOrderAccept, listener);
            }
        }
    }

    /**
     * The banner list is replaced, not merged. bannersListLoading is cleared only when the fetch
     * succeeds, and it is cleared even if the request was cancelled. After an ApiException it
     * keeps its previous value.
     */
    private class GetBannersRequest extends BaseRESTRequest {
        @Override
        protected void requestBody() throws ApiException {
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

    /**
     * Only accounts with an id above 0 are queried. Otherwise the cached messages are cleared and
     * an empty response is pushed. The cache is cleared before the fetch, so it stays empty if the
     * fetch throws. The switcher receives the response even when it is null.
     */
    private class GetClientMessagesRequest extends BaseRESTRequest {

        @Override
        protected void requestBody() throws ApiException {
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
            // The response is stamped with the message id so its receiver can tell which message
            // was answered.
            response.setClientCommunicationId(messageId);
            if (!isCancelled()) {
                updateClientMessageSubmitResponce(response);
            }
        }
    }

    /**
     * This catches its own ApiException and returns normally, so the failure is reported through
     * onError but executed is still set to true.
     */
    private class GetClientMarginRequest extends BaseRESTRequest {

        @Override
        protected void requestBody() throws ApiException {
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
            UpdateDeleteClientPreferenceResponseDTO saveClientPreference =
                    methods.SaveClientPreference(saveClientPreferenceRequestDTO, api);
            if (!isCancelled()) {

                updateClientPreference(saveClientPreferenceRequestDTO.getClientPreference().getKey(),
                        saveClientPreference);
            }
        }
    }

    private class AppPerformanceRequest extends BaseRESTRequest {
        private ApiStatisticsPerformanceRequestDTO requestDto;

        public AppPerformanceRequest(ApiStatisticsPerformanceRequestDTO requestDto) {
            super();
            this.requestDto = requestDto;
        }

        @Override
        protected void requestBody() throws ApiException {
            methods.postAppPerformance(requestDto, api);
        }

        // Performance statistics failures are ignored
        @Override
        protected void onError(ApiException e) {
        }
    }


    /**
     * Both success and failure are posted to the listener's handler, so they run on that handler's
     * thread. Because the ApiException is caught here, handleException is never reached. With a
     * null listener the outcome is dropped.
     */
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


    /**
     * Version and link data for update prompts. When the server response is null, both versions
     * stay "-1", the links and server values stay null, and isCheckUpdate stays false.
     */
    public class UpdateInfo {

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
            // Debuggable builds use the versions from the default shared preferences instead of
            // the server's, falling back to "1" when those preferences are unset.
            boolean isTest = (getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            TypedArray a =
                    getApplication().obtainStyledAttributes(getApplication().getThemeId(), R.styleable.updateInfo);
            // Reads the attribute at index 1 of R.styleable.updateInfo from the app theme,
            // defaulting to false.
            isCheckUpdate = a.getBoolean(1, false);
            // The TypedArray must be recycled once read. It cannot be used after this.
            a.recycle();
            // Debuggable builds take the versions from the local preferences
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplication());
            String defaultMinimalVersion = sp.getString("key_minimal_version", "1");
            String defaultLatestVersion = sp.getString("key_latest_version", "1");
            minRequiredVersion = isTest ? defaultMinimalVersion : versionInformation.getMinimumRequiredVersion();
            latestVersion = isTest ? defaultLatestVersion : versionInformation.getLatestVersion();
            // Without a server upgrade URL, the page link is the page_link string followed by the
            // package name.
            updatePageLink = (versionInformation.getUpgradeUrl() != null) ?
                    versionInformation.getUpgradeUrl()
                    : getApplication().getString(R.string.page_link) + getApplication().getPackageName();
            updateAppLink = getApplication().getString(R.string.app_link) + getApplication().getPackageName();
        }

        /**
         * Compares only the last dot-separated part of versionName as an integer against
         * latestVersion. For example, "2.5.310" against a latest version of "311" gives 310 < 311,
         * so the result is false. If either value cannot be parsed, the failure is logged and the
         * app counts as up to date.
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
         * Same comparison against minRequiredVersion. If either value cannot be parsed, operation
         * is allowed. With the default "-1", any non-negative version code is allowed.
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
            // "3.1.42" yields "42", and a name without dots is returned whole. An empty name
            // yields "", which both checks fail to parse.
            String[] s = getCurrentVersionString().split("\\.");
            return s[s.length - 1];
        }

        /**
         * Returns "" when the package info cannot be found.
         */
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
         * With fake set, these getters return the values in effect: the fallback link and, on
         * debuggable builds, the preference versions. Without it, they return the raw server
         * values, which are null when the server response was null.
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


}
