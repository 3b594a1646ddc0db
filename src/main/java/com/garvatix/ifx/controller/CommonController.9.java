package com.garvatix.ifx.controller;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.garvatix.Log;
import com.garvatix.ciapi.core.ServiceMethods;
import com.garvatix.ciapi.core.dto.AccountInformationResponseDTO;
import com.garvatix.ciapi.core.dto.Additional2FAMethodsDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountMarginResponseDTO;
import com.garvatix.ciapi.core.dto.ApiLogOnRequest;
import com.garvatix.ciapi.core.dto.ApiLogOnResponseDTO;
import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ciapi.core.dto.ClientMessageDTO;
import com.garvatix.ciapi.core.dto.ClientMessagesResponseDTO;
import com.garvatix.ciapi.core.dto.ClientPreferenceKeyDTO;
import com.garvatix.ciapi.core.dto.ClientPreferencesRequestDTO;
import com.garvatix.ciapi.core.dto.GetClientPreferencesResponseDTO;
import com.garvatix.ciapi.core.dto.NewsDetailDTO;
import com.garvatix.ciapi.core.dto.SaveClientPreferenceRequestDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ciapi.jsonclient.JsonApi;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.widget.WidgetController;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shared controller state for logon, two-factor logon, switching client accounts, and the caches
 * and streams that belong to a session. authState is 1 while two-factor logon is pending, 2 once
 * logged in, 3 during an account switch, and 0 after a failed logon.
 */
public abstract class CommonController {

	/**
	 * Defines current authentication state
	 */
	private int authState;
	/**
	 * Static and synchronized, so every instance and every loader thread share one table. Each
	 * preference load replaces its whole contents.
	 */
	private static final Map<String,String> marketQuantitiesMap = Collections.synchronizedMap(new HashMap<String,String>());

	/**
	 * Defines if current user has any cfd accounts
	 */
	static boolean hasCfd;

	/**
	 * Defines if current user has any spread accounts
	 */
	static boolean hasSpread;

	/**
	 * Defines if the app allows cfd trading by itself
	 */
	static boolean cfdAllowed;

	/**
	 * Defines if the app allows spread trading by itself
	 */
	static boolean spreadAllowed;

	/**
	 * Current session identifier, received on logon.
	 */
	private String sessionId;

	JsonApi api;
	JsonApi dmaApi;
	String userName;
	String password;
	private String personalLogOnName;
	private String personalEmail;
	String deviceInfo;
	ServiceMethods methods;
	QueueProcessor requestProcessor;
	String appKey;
	String appVersion;
	Cache<String, NewsDetailDTO> newsDetailsCache;

	/**
	 * Defines if current user has multiple client accounts
	 */
	static boolean hasMultipleAccounts;

	/**
	 * Defines user type.
	 */
	private int userType;

	/**
	 * Defines current client account
	 */
	AccountInformationResponseDTO currentClientAccount;
	/**
	 * Defines main client account
	 */
	private AccountInformationResponseDTO mainClientAccount;

	/**
	 * Defines linked client accounts
	 */
	private AccountInformationResponseDTO[] linkedClientAccounts;

	/**
	 * Defines all popular markets
	 */
	private ApiMarketDTO[] popularMarkets;

	/**
	 * Used for logging output.
	 */
	final String TAG = getClass().getSimpleName();

	final StreamingController streamingController = new StreamingController();
	private final ActiveOrdersManager orderManager = new ActiveOrdersManager();
	private final PriceAlertsManager priceAlertsManager = new PriceAlertsManager();

	/**
	 * Object to make show actions in application send it's action events to
	 * view thread.
	 */
	final ActivityThreadSwitcher switcher = new ActivityThreadSwitcher();

	// Caches
	final MarketInformationCache marketInformationCache = new MarketInformationCache();
	final HistoricalPriceCache historicalPriceCache = new HistoricalPriceCache();

	Map<String,String> mobileChartLayoutPrefs = new HashMap<String, String>();
	
	protected String legalPartyUniqueReference = "";
	
	/**
	 * executed is true only when requestBody() returns without an ApiException. A request
	 * cancelled before it runs never calls requestBody().
	 */
	private abstract class BaseRESTRequest extends BaseRequest {

		/**
		 * Performs the request.
		 */
		protected abstract void requestBody() throws ApiException;

		protected void onError(final ApiException e) {
			if (isCancelled()) {
				return;
			}
			handleException(e, this);
		}

		String category;
		String timer_name;
		
		public void run() {
			if (isCancelled()) {
				return;
			}
			
			try {
				System.nanoTime();
				requestBody();
				System.nanoTime();
			} catch (final ApiException e) {
				executed = false;
				onError(e);
				return;
			}
			executed = true;
		}
	}
	
	/**
	 * progress is a fraction from 0 to 1 that drives the logon progress display.
	 */
	private abstract class BaseLoginRequest extends BaseRESTRequest {

		protected float progress = 0;

		BaseLoginRequest() {
			category = "CATEGORY_APPLICATION";
			timer_name = "login_process_timer";
		}

		/**
		 * The total is capped at 1. For example, 0.2 + 0.2 + 0.2 + 0.3 + 0.2 reaches 1.1 but
		 * reports 1.
		 */
		void increaseLoginProgress(final float progress_increase) {
			this.progress += progress_increase;
			if (this.progress > 1) {
				this.progress = 1;
			}
			updateLoginProgress(progress);
		}

		protected ApiLogOnResponseDTO makeLogOn() throws ApiException {
			final ApiLogOnRequest request = new ApiLogOnRequest();
			request.setUserName(userName);
			request.setPassword(password);
			request.setAppComments(deviceInfo);
			request.setAppKey(appKey);
			request.setAppVersion(appVersion);
			return methods.LogOn(request, api);
		}

		@Override
		protected void requestBody() throws ApiException {
			// Reset before anything else so values from the previous session are not reused.
			getApplication().getSessionSettings().reset();
			// Auto-resume always reloads version information. Otherwise it is reloaded only when
			// shouldUpdateVersionInformation() says so.
			if (Common.isAutoResumeMode(getApplication().getBaseContext())) {
				loadVersionInformation();
				increaseLoginProgress(0.2F);
			} else {
				if (shouldUpdateVersionInformation()) {
					loadVersionInformation();
					increaseLoginProgress(0.2F);
				}
			}
			final ApiLogOnResponseDTO response = makeLogOn();

			// Two-factor logon applies only when it is enabled and a token came back. No session
			// is stored here, and authState stays 1 until logon is completed elsewhere.
			if(response.getIs2FAEnabled() && !TextUtils.isEmpty(response.getTwoFAToken()))
			{
				authState = 1;
				setCurrActionState((byte) -7);
				notify2FARequired(response.getTwoFAToken(), response.getAdditional2FAMethods());
				
			}
			else
			{
				increaseLoginProgress(0.2F);
				// Checked before the session is stored, so a cancelled logon leaves both API
				// clients without session parameters.
				if (isCancelled()) {
					return;
				}
				setSessionId(response.getSession());
				userType = response.getUserType();
				setPasswordChangeRequired(response.getPasswordChangeRequired());
				userName = userName;
				password = password;
				// Both clients carry the user name and session as constant parameters, so every
				// later call is authenticated.
				api.addConstantParameter("UserName", userName);
				api.addConstantParameter("session", sessionId);
				dmaApi.addConstantParameter("UserName", userName);
				dmaApi.addConstantParameter("session", sessionId);

				// Cleared and replaced so data cached under the previous session is not served to
				// this one.
				marketInformationCache.clear();
				historicalPriceCache.clear();
				newsDetailsCache = new Cache<String, NewsDetailDTO>();
				authState = 2;

				// When a password change is required, onLoggedIn() is skipped, so no account data,
				// streams or preferences are loaded.
				if (getPasswordChangeRequired()) {
					updateScreenAfterBreakLoginProcess();
				} else {
					onLoggedIn();
					// This evaluates to: enabled when the preference is on, or when getGAState()
					// returns -1.
					AppAnalyzer.setEnable(
							!(!PreferenceManager.getDefaultSharedPreferences(getApplication()).getBoolean(
									"preference_analyze_performance", Common.isDebug(getApplication()))
									&& getGAState() != -1));
				}
			}
		}

		protected void notify2FARequired(String twoFAToken,
				Additional2FAMethodsDTO[] additionalMethods) {
			switcher.notify2FARequired(twoFAToken, additionalMethods);
		}

		@Override
		protected void onError(final ApiException e) {
			// authState is reset and the failure is reported even when the request was already
			// cancelled.
			authState = 0;
			stopAuthenticating();
			TrackingUtils.sendOnLoginEvent(Controller.getInstance().getLegalPartyUniqueReference(),
					false, null, null);
			if (isCancelled()) {
				setCancelled(true);
				return;
			}
			// Error codes 4010 and 4011 are passed on as 2, every other code as 1.
			handleException(e, e.getErrorCode() == 4010
					|| e.getErrorCode() == 4011 ? (byte) 2
					: (byte) 1);
			// Marks the request cancelled so later isCancelled() checks in the logon flow stop it.
			setCancelled(true);
		}

		/**
		 * Only queues the thread. The caller starts and joins it with the other logon loaders.
		 */
		protected void getClientPrefences(final Vector<Thread> threads) {
			threads.add(new Thread(new Runnable() {
				public void run() {
					try {
						final ClientPreferencesRequestDTO clientPreferencesRequest = new ClientPreferencesRequestDTO();
						clientPreferencesRequest.setKey(new String[] { "Alerts_Push",
								"HEDGE_PREFERENCE", "Alerts_Email",
											"MARKET_QUANTITIES", "Alerts_Order_Push", "MOBILE_CHART_LAYOUT" });
						final GetClientPreferencesResponseDTO response = methods.GetClientPreferencesList(clientPreferencesRequest,
								api);
						final String defaultHedgeSettings = findPreferenceValue(
								"HEDGE_PREFERENCE", response);
						saveDefaultHedgeSettings(defaultHedgeSettings);
						final String alertsEmail = findPreferenceValue("Alerts_Email",
								response);
						saveAlertsEmailSettings(alertsEmail);
						final String alertsPush = findPreferenceValue("Alerts_Push",
								response);
						savePriceAlertsPushSettings(alertsPush);

						String orderAlertsPush = findPreferenceValue("Alerts_Order_Push", response);
						// Any value other than on or off, including null, becomes "On" and is
						// saved back to the server.
						if (!"on".equalsIgnoreCase(orderAlertsPush) && !"off".equalsIgnoreCase(orderAlertsPush))
						{
							orderAlertsPush = "On";
							ClientPreferenceKeyDTO preferenceKey = new ClientPreferenceKeyDTO();
							preferenceKey.setKey("Alerts_Order_Push");
							preferenceKey.setValue(orderAlertsPush);
									
									SaveClientPreferenceRequestDTO saveClientPreferenceRequest = new SaveClientPreferenceRequestDTO();
									saveClientPreferenceRequest.setClientPreference(preferenceKey);
									
									Controller.getInstance().requestSaveClientPreference(saveClientPreferenceRequest);
						}
						saveOrderAlertsPushSettings(orderAlertsPush);
						
						final String marketQuantities = findPreferenceValue("MARKET_QUANTITIES", response);						
						saveMarketQuantities(marketQuantities);

						final String mobileChartLayout = findPreferenceValue("MOBILE_CHART_LAYOUT", response);
						// The literal text "null" is treated as a missing preference, just like
						// null or an empty string.
						if (mobileChartLayout != null && !mobileChartLayout.isEmpty() && !mobileChartLayout.equals("null")) {
							parseMobileChartLayoutPreferences(mobileChartLayout);
						}
					} catch (final ApiException e) {
						Log.e(TAG, "Error loading client preferences", e);
						onError(e);
						return;
					} catch (final Exception e) {
						Log.e(TAG, "Error loading client preferences", e);
						onError(new ApiException(e));
						return;
					}
				}
			}, "ClientPreferencesLoader"));
		}
		private void parseMobileChartLayoutPreferences(
				final String mobileChartLayout) {
			Type type = new TypeToken<Map<String, String>>(){}.getType();
			mobileChartLayoutPrefs = createGson().fromJson(mobileChartLayout, type);
		}
		/**
		 * The map is cleared first, so an empty, null or unparsable value leaves it empty rather
		 * than stale. Pairs that are not exactly two elements long are skipped, and a repeated key
		 * keeps its last value. For example, [["A","1"],["B"],["A","2"]] gives A=2.
		 */
		protected void saveMarketQuantities(final String marketQuantities) {
			try {
				synchronized (marketQuantitiesMap) {
					marketQuantitiesMap.clear();
				}
				String[][] arr = createGson().fromJson(marketQuantities, String[][].class);
				if (arr == null || arr.length <= 0)
					return;
				synchronized (marketQuantitiesMap) {
					for (String[] item : arr) {
						if (item.length != 2)
							continue;
						marketQuantitiesMap.put(item[0], item[1]);
					}
				}
			} catch (final JsonSyntaxException e) {
				Log.controller(
						TAG,
						String.format("Can't parse MARKET_QUANTITIES array: %s",
								e.getMessage()));
			}
		}

		
	}


	
	/**
	 * A prelogin session skips saving market quantities, requesting and streaming orders,
	 * streaming quotes and device registration.
	 */
	private class LoginRequest extends BaseLoginRequest {

		private boolean mPrelogin = false;

		LoginRequest(final boolean prelogin) {
			super();
			mPrelogin = prelogin;
		}

		void proceedLogin(final AccountInformationResponseDTO response) {
			LocalyticsUtils.tagCustomerLoggedIn(response);
			popularMarkets = null;
			currentClientAccount = response;
			hasSpread = false;
			hasCfd = false;
			getApplication().getSessionSettings().setViaPrelogin(mPrelogin);

			// Both flags start false. Each becomes true only for an open account of that type, and
			// only if the app allows that trading type.
			for (final ApiTradingAccountDTO account : currentClientAccount.getTradingAccounts()) {
				if (!isTradingAccountOpened(account))
				{
					Log.controller("investigation", "Trading account is not open: " + account.getTradingAccountId() + " " + account.getTradingAccountStatus());
				}
				if ("CFD".equals(account.getTradingAccountType()) && isTradingAccountOpened(account)) {
					hasCfd = cfdAllowed;
				}
				if ("Spread Betting".equals(account.getTradingAccountType()) && isTradingAccountOpened(account)) {
					hasSpread = spreadAllowed;
				}
			}

			// Loader threads collected here are started together below, and only then joined.
			final Vector<Thread> loginProcessThreads = new Vector<Thread>();

			if (isCancelled()) {
				return;
			}

			streamingController.clearCaches();
			streamingController.cleanPriceStreamer();
			switcher.addActiveOrderListListener( orderManager);
			switcher.addOrderStreamingListener(orderManager);
			switcher.addDmaOrderStreamingListener(orderManager);
			requestConversionRatesForFxMarkets();
			getInterestingTranslations(loginProcessThreads);
			getClientPrefences(loginProcessThreads);
			getClientMessages(loginProcessThreads);

			// Every thread starts before any join, so the loaders run in parallel. Progress rises
			// by 0.1 per joined thread, which is 0.3 for the three loaders. After an interrupt,
			// the wait for that thread is skipped.
			for (int i = 0; i < loginProcessThreads.size(); i++) {
				loginProcessThreads.get(i).start();
			}
			for (int i = 0; i < loginProcessThreads.size(); i++) {
				try {
					increaseLoginProgress(0.1F);
					loginProcessThreads.get(i).join();
				} catch (final InterruptedException e) {
					// ignore it
				}
			}

			if (isCancelled()) {
				return;
			}

			// show price alerts
			if (showAlerts()) {
				switcher.addAlertsListListener(priceAlertsManager);
				switcher.addPriceAlertStreamingListener(priceAlertsManager);
			}

			if (isCancelled()) {
				return;
			}
			requestClientAccountMargin();

		}

		@Override
		protected void onLoggedIn() throws ApiException {
			AccountInformationResponseDTO response = methods.GetClientAndTradingAccount(api);
			increaseLoginProgress(0.2F);
			if (isCancelled()) {
				return;
			}

			mainClientAccount = response;
			linkedClientAccounts = response.getLinkedClientAccounts();
			legalPartyUniqueReference = response.getLegalPartyUniqueReference();
			personalLogOnName = response.getLogonUserName();
			personalEmail = response.getPersonalEmailAddress();
			isDmaUser = response.isDMAClient();
			proceedLogin(response);
			if (isCancelled()) {
				return;
			}
			updateLoginProgress(1F);
			updateLoginScreen();
			TrackingUtils.sendOnLoginEvent(response.getLegalPartyUniqueReference(), true, getAccountType(),response.getAccountOperatorId());

			streamAccountSum(true);
			requestLookupsForCurrentLanguage(8);

			if(!mPrelogin)
			{
				// request actual orders
				orderManager.requestOrders();
				streamOrders(true);
				streamQuotes(true);
				registerDevice();
			}
		}

		@Override
		protected void saveMarketQuantities(String marketQuantities) {
			if (!mPrelogin)
				super.saveMarketQuantities(marketQuantities);
		}
		/**
		 * The margin is requested only when the client has a single account.
		 */
		private void requestClientAccountMargin() {
			if (!hasMultipleAccounts) {
				final ApiClientAccountMarginResponseDTO information;
				try {
					information = methods.GetClientAccountMargin(api);
				} catch (final ApiException e) {
					onError(e);
					return;
				}
				if (isCancelled()) {
					return;
				}

				streamingController.updateClientAccountMargin(information);
			}
		}

		private void getClientMessages(final Vector<Thread> threads) {
			threads.add(new Thread(new Runnable() {
				public void run() {
					final int cultureId = getClientAccountCultureId();

					// A culture id of 0 or less clears the messages and publishes an empty
					// response.
					if (cultureId > 0) {
						ClientMessagesResponseDTO response;
						try {
							response = methods.getClientCommunicationMessages("" +cultureId,api);
						} catch (final ApiException e) {
							onError(e);
							return;
						}
						if (isCancelled()) {
							return;
						}

						// If the response has no messages, the previous list is kept, but the
						// response is still published.
						if (response != null && response.getClientMessages() != null)
						{
							clientMessages.clear();
							clientMessages.addAll(Arrays.asList(response.getClientMessages()));
						}
						switcher.updateClientMessages(response);
					}
					else
					{
						clientMessages.clear();
						switcher.updateClientMessages(new ClientMessagesResponseDTO());
					}
				}
			}, "ClientMessages"));
		}

	}

	private class SwitchAccountRequest extends LoginRequest {

		private final AccountInformationResponseDTO account;
		private final int tradingAccountId;

		SwitchAccountRequest(final AccountInformationResponseDTO account, final int tradingAccountId) {
			super(false);
			// This request should not be cleared
			setClearable(false);
			this.account = account;
			this.tradingAccountId = tradingAccountId;
		}

		@Override
		protected void requestBody() throws ApiException {
			// The overriding onError below leaves authState at 3 and does not stop authenticating,
			// unlike the logon onError.
			authState = 3;
			getApplication().getSessionSettings().resetMarketSearchFilerOptions();
			final String clientAccountName = getClientAccountName(account);
			userName = clientAccountName;
			api.addConstantParameter("UserName", clientAccountName);
			requestProcessor.clearQueue();
			streamingController.stopAllStreamingSync();
			// Streaming is reconnected under the switched account name with an empty password.
			streamingController.setCredentials(clientAccountName, "");
			
			HistoricalPriceCache historicalCache = historicalPriceCache;
			if(historicalCache != null)
				historicalCache.clear();

			// Uses the account passed to the constructor. No new client account is fetched, and
			// the main and linked accounts are left unchanged.
			onLoggedIn();
			if (isCancelled()) {
				return;
			}

			// If no trading account matches the id, the current trading account is kept.
			final ApiTradingAccountDTO tradingAccount = findTradingAccountById(tradingAccountId);
			if (tradingAccount != null) {
				switchToTradingAccount(tradingAccount);
			}

			orderManager.requestOrders();

			priceAlertsManager.requestPriceAlerts();
			WidgetController.getInstance().updateWidgets(Controller.getInstance().getApplication());
			Log.d(TAG, "Widget updated on contined loggining process");
			// Set back to 2 only after the switch completes. A failure or cancellation before this
			// point leaves authState at 3.
			authState = 2;
			notifyClientAccountSwitched(clientAccountName);
		}

		@Override
		protected void onError(final ApiException e) {
			if (isCancelled()) {
				return;
			}
			handleException(e, this);
		}

		@Override
		protected void onLoggedIn() throws ApiException {
			isDmaUser = account.isDMAClient();
			proceedLogin(account);
			streamAccountSum(true);
			streamOrders(true);
			streamQuotes(true);
		}

	}

	/**
	 * Defines all client messages
	 */
	private final List<ClientMessageDTO> clientMessages = new CopyOnWriteArrayList<ClientMessageDTO>();
	public boolean isDmaUser = false;
}
