package com.garvatix.ifx.controller;

import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.garvatix.Log;
import com.garvatix.ciapi.core.ServiceMethods;
import com.garvatix.ciapi.core.dto.AccountInformationResponseDTO;
import com.garvatix.ciapi.core.dto.ApiClientApplicationMessageTranslationRequestDTO;
import com.garvatix.ciapi.core.dto.ApiLookupResponseDTO;
import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ClientPreferenceKeyDTO;
import com.garvatix.ciapi.core.dto.SaveClientPreferenceRequestDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ciapi.jsonclient.CalendarTypeAdapter;
import com.garvatix.ciapi.jsonclient.DateTypeAdapter;
import com.garvatix.ciapi.jsonclient.DateTypeSerializationAdapter;
import com.garvatix.ciapi.jsonclient.JsonApi;
import com.garvatix.ifx.R;
import com.garvatix.ifx.bean.MessageTranslationsResponseDTO;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class CommonController {

	/**
	 * Uses the runtime subclass name, so log tags identify the concrete controller.
	 */
	final String TAG = getClass().getSimpleName();

	/** Authentication thread; a new one is created for each authentication start. */

	private AuthThread authThread;

	/** give processing requests to this processor, no need to create new threads */

    QueueProcessor requestProcessor;

	/** Subscription requests are forwarded to this processor. */

    QueueProcessor subscriptionProcessor;
	
	/** state of authentication during user logging on process*/

	private int authState;

	/** streaming controller */
	
	final StreamingController streamingController = new StreamingController();
	
	/** manages the current orders list */
	
	private final ActiveOrdersManager orderManager = new ActiveOrdersManager();
	
	/** manages the current alerts list */
	
	private final PriceAlertsManager priceAlertsManager = new PriceAlertsManager();
	
	/** switch data callbacks to application main thread/runnable */

	final ActivityThreadSwitcher switcher = new ActivityThreadSwitcher();
	
		
	/** User Name */
	
	String userName;
	
	/** Session Id */
	
	private String sessionId;
	
	/** rest and streaming api connection urls */
	
	ConnectionManager.Connection connection = ConnectionManager.createEmptyConnection();
	
	
	/** All request/response json messages will be handled by this api */
	
	JsonApi api;
	
	private int popularMarketTag = -1;
	private ApiMarketDTO[] popularMarkets;
	
	/** service methods used for the api requests */
	
	ServiceMethods methods;



	/**
	 * The lookup tables are static, so they are shared across instances and keyed by culture id.
	 * Hashtable makes single calls thread safe.
	 */
	private static final Hashtable<Integer, ApiLookupResponseDTO> lookupOrderStatusReasonMap = new Hashtable<>();

    private static final Hashtable<Integer, ApiLookupResponseDTO> lookupInstructionStatusReasonMap = new Hashtable<>();

    private static final Hashtable<Integer, ApiLookupResponseDTO> lookupCurrencyMap = new Hashtable<>();

    private static final Hashtable<Integer, ApiLookupResponseDTO> lookupQuoteStatusReasonMap = new Hashtable<>();

	/**
	 * Shared by every controller instance. Iteration over it must lock the map itself, which is
	 * why reads and writes also lock explicitly.
	 */
	private static final Map<String, String> marketQuantitiesMap = Collections.synchronizedMap(new HashMap<>());

	private String newsRegion;

	private boolean isNewsPanelAllow;

	private static String supportPhone;
	private static String withdrawFundsURL;
	private static String accountFundingURL;

	private String helpUrl;


	private static String marketSearchFilterCFD;
    private static String marketSearchFilterSPREAD;

	private String mobileAccount2FA;

	private boolean passwordChangeRequired;

	private boolean isPrelogin;

	AccountInformationResponseDTO currentClientAccount;

	private AccountInformationResponseDTO[] linkedClientAccounts;

	private String personalLogOnName;

	protected String legalPartyUniqueReference = "";
	
	/**
	 * With state -2 the network is left running and status 3 is reported. Otherwise the network is
	 * released first and status 4 is reported. HTTP 401 always maps to 1. The state ends at -1
	 * either way.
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
	 * Empty ids or values are ignored. A save request goes out only when the stored value changes,
	 * including the first time a market is stored, so repeating the same value sends nothing.
	 */
	public void putMarketQuantity(String marketId, String quantitiesValue) {
		if (TextUtils.isEmpty(marketId) || TextUtils.isEmpty(quantitiesValue)) {
			return;
		}
		String previousValue;
		synchronized (marketQuantitiesMap) {
			previousValue = marketQuantitiesMap.put(marketId, quantitiesValue);
		}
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
	 * Always false in prelogin mode, whatever the stored flag says.
	 */
	public boolean getPasswordChangeRequired() {
		return passwordChangeRequired && !isPreloginMode();
	}

	public void setPasswordChangeRequired(boolean passwordChangeRequired) {
		this.passwordChangeRequired = passwordChangeRequired;
	}

	/**
	 * Rebuilds the whole MARKET_QUANTITIES preference from every entry and sends it. Each value is
	 * inserted unquoted, so it must already be valid JSON. For example, {"12" -> "[1,5]"} becomes
	 * [["12",[1,5]]]. Entry order follows HashMap iteration and is unspecified.
	 */
	private void syncMarketQuantities() {
        StringBuilder value = new StringBuilder("[");
		// A synchronized map still needs its lock held for the whole iteration, or a concurrent
		// put could throw ConcurrentModificationException.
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

	public String getClientAccountUserName() {
		return getClientAccountName(currentClientAccount);
	}
	// определение количества дней для окончания действия демки
	public int getClientAccountDaysUntilExpitityForDemo() {
		// Returns 0 when there is no account. The cast truncates any fractional days.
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
	 * Without a current account, id and culture return -1, while currency and email return an
	 * empty string.
	 */
	public int getClientAccountId () {
		return currentClientAccount != null ? currentClientAccount.getClientAccountId() : -1;
	}
	
	public String getClientAccountCurrency() {
		return currentClientAccount != null ? currentClientAccount.getClientAccountCurrency() : "";
	}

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

	public List<String> getAvailibleMarketFiltersKeys() {
        List<String> availibles = new ArrayList<>(2);
        availibles.add("CFD");
        availibles.add("Spread Betting");
        return availibles;
	}

	/**
	 * Only keys from getAvailibleMarketFiltersKeys are accepted. Any other key, including null,
	 * throws. The returned filter may be null until it is set.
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
	 * Never returns null. Before login or after logoff it returns an empty string.
	 */
	public String getSessionId() {
		return sessionId != null ? sessionId : "";
	}
	
	/**
	 * Keeps the streaming controller on the same session as REST requests.
	 */
	private void setSessionId(String sessionId) {
		this.sessionId = sessionId;
		streamingController.setSessionId(sessionId);
	}

	/**
	 * category is a bit mask: 1 order status, 2 instruction status, 4 quote status, 8 currency.
	 * Returns true only when every requested table is loaded for the current culture. A category
	 * of 0 returns true. A non-numeric culture id makes Integer.valueOf throw.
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
	 * Resets authState and flags the auth thread before releasing the queues and streaming.
	 * Clearing constant params means later calls on api carry no session values.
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

	public void setNotAuthenticated() {
		authState = 0;
	}
	
	/**
	 * Sets a flag only. The thread must notice it and exit on its own.
	 */
	protected void stopAuthenticating() {
		if (authThread != null) {
			authThread.setStopAuthenticating(true);
		}
	}

	/**
	 * The previous thread is only flagged to stop, not joined, so for a moment both threads may
	 * run. authState is reset only on a forced login. Otherwise the current state is kept.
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
	 * A non-numeric culture id falls back to 0 instead of failing the request.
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
     * Returns null when there is no previous id, no registration URL, or the request fails. It
     * uses its own JsonApi on the registration URL rather than the session api.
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
	 * Synchronized so overlapping registration requests cannot interleave the unregister, register
	 * and store steps. Every failure is logged and swallowed, so callers never see an exception.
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

				// A non-numeric culture id throws here and lands in the outer catch, which skips
				// registration.
				int cltureId = Integer.parseInt(getCultureIdForLanguage(getApplicationLocale().getLanguage()));

				TypedArray ta = getApplication().obtainStyledAttributes(R.styleable.WhiteLabel);
				String brandKey = "";
				try {
					brandKey = ta.getString(R.styleable.WhiteLabel_brandKey);
				} catch (Exception ignored) {
				} finally {
					// The TypedArray is recycled in finally so it is released even if reading the
					// brand key fails.
					ta.recycle();
				}

				if(TextUtils.isEmpty(brandKey)) {
					Log.controller(TAG, "### FAILED: Missing parameter: brandKey. Skip registration. ###");
					return;
				}

				// Skips only when the stored token, user, culture, brand and URL all match the
				// current ones.
				if (GCM.isRegistrationIdValid(getApplication(), userName, cltureId, brandKey, gcmUrl, regId)) {
					Log.controller(TAG, "OK: ### device already registered for GCM, skip registration ###");
					return;
				}

				/* try to register new regId for current device */

				Log.controller(TAG, "### RegId is: " + regId);
				Log.controller(TAG, "### OK: Google InstanceId token received for device, sending it to backend server ###");

				// before register new regid for device, we must unregister previous one:
				String previousRegId = GCM.getRegistrationId(getApplication());
				// The old token is removed from the backend before the new one is sent. The
				// unregister result is ignored, so its failure does not block registration.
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
				
				// The token is stored locally only after the backend accepts it. A failed attempt
				// therefore fails the validity check and is retried on the next call.
				Localytics.setPushRegistrationId(regId);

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
	 * authState is set to 1 before the widget refresh and before the request is queued.
	 */
	private void doRequestLogin(boolean isPreLogin) {
		authState = 1;
		WidgetController.getInstance().updateWidgets(Controller.getInstance().getApplication());
		Log.d(TAG, "Widget updated on loggining process start");
		requestProcessor.processRequest(new LoginRequest(isPreLogin));
	}

	private void doRequestToContinueLogin() {
		authState = 1;
		WidgetController.getInstance().updateWidgets(Controller.getInstance().getApplication());
		Log.d(TAG, "Widget updated on contined loggining process");
		requestProcessor.processRequest(new ContinueLoginRequest());
	}

	private void doRequestTo2FALogin(String verificationCode) {
		authState = 1;
		WidgetController.getInstance().updateWidgets(Controller.getInstance().getApplication());
		Log.d(TAG, "Widget updated on contined loggining process");
		requestProcessor.processRequest(new TwoFALoginRequest(verificationCode));
	}

	/**
	 * authState 3 marks an account switch in progress until the request completes.
	 */
	private void switchAccount(AccountInformationResponseDTO clientAccount, int mode) {
		authState = 3;
		notifyClientAccountSwitching(getClientAccountName(clientAccount));
		requestProcessor.processRequest(new SwitchAccountRequest(clientAccount, mode));
	}

	private class ContinueLoginRequest extends LoginRequest {

		ContinueLoginRequest() {
            super(false);
		}

		@Override
		protected void requestBody() throws ApiException {
			CommonController.this.userName = CommonController.this.userName;
			CommonController.this.password = CommonController.this.password;
			increaseLoginProgress(0.4f);

			// If cancelled, authState stays at 1 and onLoggedIn is not called.
			if (isCancelled()) {
				return;
			}

			// Analytics are enabled when the preference is on (which defaults to on in debug
			// builds) or when the GA state is -1.
			authState = 2;
			onLoggedIn();
			AppAnalyzer.setEnable(PreferenceManager.getDefaultSharedPreferences(getApplication())
                    .getBoolean("preference_analyze_performance", Common.isDebug(getApplication())) || getGAState() == -1);
		}
	}

	public void requestLogoff() {		
		// Listeners are removed before the managers are cleared, so no further callbacks reach
		// them afterwards.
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
			category = "CATEGORY_APPLICATION";
			timer_name = "logoff_process_timer";
		}

		@Override
		protected void requestBody() throws ApiException {
			// Local session state is cleared and the network released even if the server call
			// throws. Any ApiException still propagates after the cleanup.
			try {
				getApplication().getSessionSettings().reset();
				methods.DeleteSession(userName, sessionId, api);
				
			} finally {
				api.clearConstantParams();
				sessionId = null;
				authState = 0;
				releaseNetwork();
				loggedOut();
			}
		}
	}

	private class RegisterGCMDeviceRequest extends BaseRESTRequest {

		@Override
		protected void requestBody() throws ApiException {
			registerDevice();
		}
	}
	
	public static Gson createGson() {
		return new GsonBuilder()
		.registerTypeAdapter(Calendar.class, new CalendarTypeAdapter())
		.registerTypeAdapter(Date.class, new DateTypeAdapter())
		.registerTypeAdapter(Date.class, new DateTypeSerializationAdapter())
		.create();
	}
}
