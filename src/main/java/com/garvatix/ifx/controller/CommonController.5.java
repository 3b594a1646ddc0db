package com.garvatix.ifx.controller;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;

import com.garvatix.Log;
import com.garvatix.ciapi.core.ServiceMethods;
import com.garvatix.ciapi.core.dto.ApiActiveOrderDTO;
import com.garvatix.ciapi.core.dto.ApiBannerDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountMarginResponseDTO;
import com.garvatix.ciapi.core.dto.ApiDmaOrderDTO;
import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStatisticsPerformanceDTO;
import com.garvatix.ciapi.core.dto.ApiStatisticsPerformanceRequestDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderHistoryDTO;
import com.garvatix.ciapi.core.dto.ApiTradeDmaOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ciapi.core.dto.ClientMessageDTO;
import com.garvatix.ciapi.core.dto.ClientMessageSubmitResponseDTO;
import com.garvatix.ciapi.core.dto.ClientPreferenceRequestDTO;
import com.garvatix.ciapi.core.dto.GetVersionInformationResponseDTO;
import com.garvatix.ciapi.core.dto.NewsDTO;
import com.garvatix.ciapi.core.dto.NewsDetailDTO;
import com.garvatix.ciapi.core.dto.PriceBarDTO;
import com.garvatix.ciapi.core.dto.SaveClientPreferenceRequestDTO;
import com.garvatix.ciapi.core.dto.UpdateDeleteClientPreferenceResponseDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ciapi.jsonclient.DefaultJsonClient;
import com.garvatix.ciapi.jsonclient.JsonApi;
import com.garvatix.ciapi.jsonclient.JsonClient;
import com.garvatix.ifx.R;
import com.garvatix.ifx.bean.MessageTranslationsResponseDTO;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.controller.listener.ActiveOrdersListListener;
import com.garvatix.ifx.controller.listener.AlertsListListener;
import com.garvatix.ifx.controller.listener.ClientMessagesListener;
import com.garvatix.ifx.controller.listener.DirectPostResultListener;
import com.garvatix.ifx.controller.listener.DmaOrderResultListener;
import com.garvatix.ifx.controller.listener.HistoricalPricesListener;
import com.garvatix.ifx.controller.listener.MarketsListListener;
import com.garvatix.ifx.controller.listener.OpenPositionsListener;
import com.garvatix.ifx.controller.listener.OrdersListListener;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.TradingApplication;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class CommonController {

    final String TAG = getClass().getSimpleName();

    JsonApi api;

    ServiceMethods methods;

    QueueProcessor requestProcessor;

    String appKey;

    private byte enableGAAndroid = -3;

    int marketInfoCacheRenewInterval;

    private MessageTranslationsResponseDTO kvps;

    private String marketInfoUrl;

    private int userType;

    private boolean allowAOP;

    private boolean allowHedge;

    private boolean isMT4Account;

    private boolean isTrailingStopEnabled;

    private boolean showMargin;

    private boolean showPriceAlerts;

    private boolean showOrderAlerts;

    private boolean showAccountFunding;

    private boolean showPersonalDetails;

    private boolean showViewStatements;

    private boolean emailPriceAlerts;

    private static boolean enableSearchOptionsFilter;

    private String htmlAccountPageLink;

    private String marketAnalysisLink;

    private static long lastVersionCheckTime = -1L;

    private UpdateInfo updateInfo;

    private boolean isVersionInformationLoading = false;

    private final List<ClientMessageDTO> clientMessages = new CopyOnWriteArrayList<>();

    int newsRefreshPeriod = 0;

    private final OriginManager originManager = OriginManager.getInstance();

    private ApiTradingAccountDTO currentTradingAccount;

    protected void setTradingAccount(ApiTradingAccountDTO value) {
        final Controller controller = Controller.getInstance();
        currentTradingAccount = value;
        controller.getApplication().getSessionSettings().setCurrentAccountId(isMultipleAccount() ? "" + value.getTradingAccountId() : "");
        controller.getApplication().getSessionSettings().setCurrentAccountDisplayName(value.getTradingAccountCode());
    }

    //demo expiry
    private int demoAccountExpiryDays;

    private String demoAccountExpiryTitle;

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

    private int defMinChartType = 1;
    
    private int miniChartType = -1;

    public void setMiniChartType(int type) {
        miniChartType = type;
        PreferenceManager.getDefaultSharedPreferences(getApplication()).edit().putString("mini_chart_type_preference", String.valueOf(type)).apply();
    }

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

    public void sendFeedBack(String feedBackContent, String category, DirectPostResultListener directPostResultListener) {
        if (category != null) category = category.replace('&', '+');
        requestProcessor.processRequest(new SendFeedbackRequest(feedBackContent, category, directPostResultListener));
    }

    public void submitClientMessagesResponse(final int messageId, final String
            newsletter, final ClientMessagesListener clientMessagesListener) {
        requestProcessor.processRequest(new SendClientMessageSubmitRequest(messageId, newsletter));
    }

    public void requestVersionInformation() {
        if (!requestProcessor.isStarted()) {
            restartNetwork();
        }
        requestProcessor.processRequest(new GetVersionInformationRequest());
    }

    private class GetVersionInformationRequest extends BaseRESTRequest {

        @Override
        protected void requestBody() throws ApiException {
            loadVersionInformation();
            versionInformationWasLoaded();
        }
    }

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
        final boolean isDebuggable = (0 != (getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        if (null == updateInfo && isDebuggable) {
            //for debug need to force show update dialog
            updateInfo = new UpdateInfo(new GetVersionInformationResponseDTO());
        }
        return updateInfo;
    }

    public boolean shouldUpdateVersionInformation() {
        return lastVersionCheckTime <= 0 || System.currentTimeMillis() - lastVersionCheckTime > DateUtils.DAY_IN_MILLIS;
    }

    private class SendClientMessageSubmitRequest extends BaseRESTRequest {
        private final int messageId;

        private final String otherResponce;

        SendClientMessageSubmitRequest(int messageId, String otherResponce) {
            this.messageId = messageId;
            this.otherResponce = otherResponce;
        }

        @Override
        protected void requestBody() throws ApiException {
            ClientMessageSubmitResponseDTO clientMessageSubmitResponse = methods.sendMessageResponse(messageId, otherResponce, api);
            clientMessageSubmitResponse.setClientCommunicationId(messageId);
            if (isCancelled())
                return;
            updateClientMessageSubmitResponce(clientMessageSubmitResponse);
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

    public abstract void onDeleteAlert(boolean onlyMission, AlertsListListener listener);

    public boolean hasMandatoryMessages() {
        for (ClientMessageDTO clientMessage : clientMessages) {
            if (clientMessage.isIsMandatory()) {
                return true;
            }
        }
        return false;
    }

    public boolean removeClientMessage(int messageId) {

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

            ApiClientAccountMarginResponseDTO dto = null;
            try {
                dto = methods.GetClientAccountMargin(api);
            } catch (ApiException e) {
                onError(e);
                return;
            }
            if (!isCancelled())
                streamingController.updateClientAccountMargin(dto);
        }
    }

    private class DeleteClientPreferenceRequest extends BaseRESTRequest {
        private final ClientPreferenceRequestDTO clientPreferenceRequestDTO;

        DeleteClientPreferenceRequest(final ClientPreferenceRequestDTO requestDTO) {
            this.clientPreferenceRequestDTO = requestDTO;
        }

        @Override
        protected void requestBody() throws ApiException {
            final UpdateDeleteClientPreferenceResponseDTO response = methods.DeleteClientPreference(clientPreferenceRequestDTO, api);
            if (isCancelled())
                return;
            updateClientPreference(clientPreferenceRequestDTO.getKey(), response);
        }
    }

    private class SaveClientPreferenceRequest extends BaseRESTRequest {

        private final SaveClientPreferenceRequestDTO saveClientPreferenceRequestDTO;

        SaveClientPreferenceRequest(final SaveClientPreferenceRequestDTO saveClientPreferenceRequestDTO) {
            this.saveClientPreferenceRequestDTO = saveClientPreferenceRequestDTO;
        }

        @Override
        protected void requestBody() throws ApiException {
            final UpdateDeleteClientPreferenceResponseDTO response = methods.SaveClientPreference(saveClientPreferenceRequestDTO, api);
            if (isCancelled())
                return;
            updateClientPreference(saveClientPreferenceRequestDTO.getClientPreference().getKey(), response);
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

    public void sendAppPerformance(String methodName, String milliseconds) {
        String startTime = Common.dateToJSONString(Calendar.getInstance().getTime());
        ApiStatisticsPerformanceDTO performanceDto = new ApiStatisticsPerformanceDTO(startTime, methodName, milliseconds, "Milliseconds");
        ApiStatisticsPerformanceRequestDTO requestDto = new ApiStatisticsPerformanceRequestDTO(performanceDto);
        requestProcessor.processRequest(new AppPerformanceRequest(requestDto));
    }

    private class AppPerformanceRequest extends BaseRESTRequest {

        private ApiStatisticsPerformanceRequestDTO requestDto;

        public AppPerformanceRequest(ApiStatisticsPerformanceRequestDTO requestDto) {
            this.requestDto = requestDto;
        }

        @Override
        protected void requestBody() throws ApiException {
            methods.postAppPerformance(requestDto, api);
        }

        @Override
        protected void onError(ApiException exception) {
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

    private static boolean isRequestReusable(BaseRequest currentRequest) {
        return currentRequest != null && !(currentRequest instanceof LoginRequest) && !(currentRequest instanceof DeleteOrderRequest) && !(currentRequest instanceof NewTradeOrderRequest)
                && !(currentRequest instanceof NewStopLimitOrderRequest) && !(currentRequest instanceof UpdateStopLimitOrderRequest)
                && !(currentRequest instanceof UpdateTradeOrderRequest) && currentRequest.getExecutedCount() <= 10;
    }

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

    public boolean needShowBanners() {
        if (currentClientAccount == null)
            return false;

        return platformBanners && userType != 1;
    }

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
}
