/*
 * Acts as the application-wide controller: it builds the trading and DMA REST clients and the
 * streaming connection from white-label resources and saved preferences, then relays listener
 * registration and server results to a shared switcher. Screens register listeners here, and the
 * streaming and request layers call back into the update and handle methods, which forward to the
 * switcher. Login moves the connection state through fixed codes, starts a two-second watchdog
 * timer, and tears down timers and caches on logout or network release. Streaming price ticks also
 * drive a correction delta between the phone clock and server tick time, and several server
 * settings are stored in default SharedPreferences.
 */
package com.garvatix.ifx.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Looper;
import android.os.MessageQueue;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.garvatix.Log;
import com.garvatix.chart.ChartSettings;
import com.garvatix.ciapi.core.dto.AccountInformationResponseDTO;
import com.garvatix.ciapi.core.dto.AlertDTO;
import com.garvatix.ciapi.core.dto.ApiActiveOrderDTO;
import com.garvatix.ciapi.core.dto.ApiBannerDTO;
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
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ciapi.core.dto.ClientAccountMarginDTO;
import com.garvatix.ciapi.core.dto.ClientMessageSubmitResponseDTO;
import com.garvatix.ciapi.core.dto.ClientPreferenceKeyDTO;
import com.garvatix.ciapi.core.dto.DmaOrderDTO;
import com.garvatix.ciapi.core.dto.NewsDTO;
import com.garvatix.ciapi.core.dto.NewsDetailDTO;
import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ciapi.core.dto.PriceAlertDTO;
import com.garvatix.ciapi.core.dto.PriceBarDTO;
import com.garvatix.ciapi.core.dto.QuoteDTO;
import com.garvatix.ciapi.core.dto.SaveClientPreferenceRequestDTO;
import com.garvatix.ciapi.core.dto.TradeMarginDTO;
import com.garvatix.ciapi.core.dto.UpdateDeleteClientPreferenceResponseDTO;
import com.garvatix.ciapi.core.impl.ServiceMethodsImpl;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ciapi.jsonclient.JsonApi;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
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
import com.garvatix.ifx.controller.listener.EmptyBaseListener;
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
import com.garvatix.ifx.util.TradingApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class Controller extends CommonController {

	/**
	 * Single shared instance, created lazily by getInstance and also used by the idle handler to
	 * re-register itself.
	 */
	private static Controller INSTANCE;
	/**
	 * Set by setApplication; most methods read resources, session settings or preferences through
	 * it, so they need setApplication to have run first.
	 */
	private TradingApplication application;

	/**
	 * Watchdog timer; a new one is built by each startTimer call, and stopTimers cancels it, both
	 * under this object's monitor.
	 */
	private Timer generalTimer;
	/**
	 * Period in milliseconds between runs of GeneralTimerTask.
	 */
	private static final int GENERAL_TIMER_RATE = 2000;

	/**
	 * Phone time in milliseconds when the correction delta was last recomputed; starting at 0
	 * makes the first streaming tick always recompute it.
	 */
	private long lastUpdateTimeOfCorrectionDelta = 0;
	/**
	 * Phone time minus server tick time, in milliseconds, taken from the last accepted streaming
	 * price.
	 */
	private long correctionDeltaForPhoneTime = 0;

	/**
	 * When true, the next streaming tick recomputes the correction delta even if the 30-second
	 * period has not passed; it is cleared after that recomputation.
	 */
	private boolean shouldUpdateCorrectionDeltaForPhoneTime = false;

	protected Controller() {
	}

	/**
	 * The first call creates the controller and later calls return the same object; setApplication
	 * must still be called before the network or resource methods are used.
	 */
	public static Controller getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new Controller();
		}
		return INSTANCE;
	}

	@Override
	public TradingApplication getApplication() {
		return application;
	}

	@Override
	protected Locale getApplicationLocale() {
		return application.getApplicationLocale();
	}

	/**
	 * Points both REST clients and the streaming controller at the new connection's URLs;
	 * streaming is not restarted here.
	 */
	public void setConnection(ConnectionManager.Connection connection) {
		this.connection = connection;
		api.setBaseUrl(connection.getTradingUrl());
		dmaApi.setBaseUrl(connection.getTradingDmaUrl());
		streamingController.setStreamingUrl(connection.getStreamingUrl());
	}

	public void setWhitelabeledParameters(TypedArray array) {
		setAllowedMarkets(array);
	}

	/**
	 * The order matters: the connection must be chosen before the API clients are built from its
	 * URLs, and the subscription processor must exist before it is handed to the streaming
	 * controller and streaming starts.
	 */
	public void setApplication(TradingApplication app) {
		application = app;
		int threads = application.getResources().getInteger(R.integer.request_processor_threads);

		methods = new ServiceMethodsImpl();

		// The white-label default connection name is read once and the array is recycled right
		// away, as TypedArray requires.
		TypedArray styledAttributeArray = application.obtainStyledAttributes(R.styleable.WhiteLabel);
		String connectionName = styledAttributeArray.getString(R.styleable.WhiteLabel_wl_default_connection_name);
		styledAttributeArray.recycle();

		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		// With custom servers enabled, each saved URL falls back to the matching URL of the
		// default white-label connection, so a partly filled preference screen still yields a full
		// connection.
		boolean customSettings = preferences.getBoolean("preference_enable_custom_servers", false);
		if (customSettings) {
			ConnectionManager.Connection defaultConnection = ConnectionManager.getInstance().getConnection(connectionName);
			String tradingApiUrl = preferences.getString("preference_tradingAPI", defaultConnection.getTradingUrl());
			String streamingApiUrl = preferences.getString("preference_streamingAPI", defaultConnection.getStreamingUrl());
			// The value saved under "preference_GCMRegister", or the default connection's GCM
			// register URL, becomes the third argument of createCustomConnection.
			String dmaApiUrl = preferences.getString("preference_GCMRegister", defaultConnection.getGCMRegisterUrl());

			connection = ConnectionManager.createCustomConnection(tradingApiUrl, streamingApiUrl, dmaApiUrl);
		} else {
			// Without custom servers, a saved server name selects a known connection, and the
			// white-label default is used when none was saved.
			String serverName = preferences.getString("preference_server", connectionName);
			connection = ConnectionManager.getInstance().getConnection(serverName);
		}

		// The resource holds minutes and the field holds milliseconds; for example, "5" gives 5 *
		// 60 * 1000 = 300000.
		marketInfoCacheRenewInterval = Integer.valueOf(app.getString(R.string.default_market_cache_renew_interval)) * 60 * 1000;
		api = new JsonApi(connection.getTradingUrl(), createJsonClient(app));
		dmaApi = new JsonApi(connection.getTradingDmaUrl(), createJsonClient(app));
		// Processors are created only when absent, so a repeated setApplication reuses the running
		// queues and their threads instead of starting more.
		if (requestProcessor == null) {
			requestProcessor = new QueueProcessor(threads, "RESTQueueProcessor");
		}
		if (subscriptionProcessor == null) {
			// The streaming queue has a single thread, so subscription work runs one item at a
			// time in order.
			subscriptionProcessor = new QueueProcessor(1, "LSQueueProcessor");
		}
		streamingController.setProcessor(subscriptionProcessor);
		streamingController.setStreamingUrl(connection.getStreamingUrl());
		streamingController.startStreaming();

		cultureIdValues = application.getResources().getStringArray(R.array.culture_id_values);
		cultureIdLocales = application.getResources().getStringArray(R.array.culture_id_locales);
		cultureIdCountries = application.getResources().getStringArray(R.array.culture_id_countries);
		loadAllLanguagesLookups = application.getResources().getBoolean(R.bool.load_all_languages_lookups);

		// A second styled-attribute array is obtained for the white-label flags and recycled after
		// setAllowedMarkets has read it.
		TypedArray styledAttributeArray1 = getApplication().obtainStyledAttributes(R.styleable.WhiteLabel);
		setWhitelabeledParameters(styledAttributeArray1);
		styledAttributeArray1.recycle();

		fillApplicationCredentials(app);
	}

	public void setNewsCategory(String category) {
		getApplication().getSessionSettings().setNewsCategory(category);
	}

	/**
	 * The fallback order is the session value, then the news region, then the default category
	 * resource; whichever is picked is stored back in the session so later calls return it
	 * directly.
	 */
	public String getNewsCategory() {
		String cat = getApplication().getSessionSettings().getNewsCategory();

		if (cat == null) {
			if (getNewsRegion() != null)
				cat = getNewsRegion();
			else
				cat = application.getResources().getString(R.string.defaultNewsCategory);

			setNewsCategory(cat);
		}
		return cat;
	}

	/**
	 * Fills the app key from the white-label attributes, the version string and a device
	 * description built from the model, the OS name, the release string and the SDK level.
	 */
	private void fillApplicationCredentials(TradingApplication application) {
		TypedArray styledAttributeArray = application.obtainStyledAttributes(R.styleable.WhiteLabel);
		appKey = styledAttributeArray.getString(R.styleable.WhiteLabel_wl_app_key);
		styledAttributeArray.recycle();
		appVersion = application.getResources().getString(R.string.version);
		deviceInfo = application.getResources().getString(R.string.device_info, Build.MODEL, getOsName(application),
				Build.VERSION.RELEASE, String.valueOf(Build.VERSION.SDK_INT));
	}

	/**
	 * The default name is the OS-name resource followed by the SDK number, for example the prefix
	 * plus "23". It is replaced by the name of any public field in Build.VERSION_CODES whose int
	 * value equals the running SDK level, and because the loop does not stop early, the last such
	 * field wins.
	 */
	private String getOsName(Context context) {
		String osName = context.getString(R.string.application_os_name) + Build.VERSION.SDK_INT;
		// detect os name
		for (Field declaredField : Build.VERSION_CODES.class.getFields()) {
			String fieldName = declaredField.getName();
			try {
				// These fields are static, so the Object argument is ignored by getInt; an access
				// or type error is logged and that field is skipped.
				if (declaredField.getInt(new Object()) == Build.VERSION.SDK_INT) {
					osName = fieldName;
				}
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Exception while getting OS name", e);
			} catch (IllegalAccessException e) {
				Log.e(TAG, "Exception while getting OS name", e);
			} catch (NullPointerException e) {
				Log.e(TAG, "Exception while getting OS name", e);
			}
		}
		return osName;
	}

	/**
	 * Reads the two market-type flags from fixed indices of the white-label array, and the current
	 * value is kept when the attribute is absent.
	 */
	private void setAllowedMarkets(TypedArray a) {
		cfdAllowed = a.getBoolean(15, cfdAllowed);

		spreadAllowed = a.getBoolean(17, spreadAllowed);
	}

	@Override
	protected void assignDefaultMarketTypeAndAccout() {
		// make default account to be current account
		AccountInformationResponseDTO response = currentClientAccount;
		if (response == null) {
			return;
		}

		if (response.getTradingAccounts() == null) {
			return;
		}

		ApiTradingAccountDTO defaultAccount = null;
		for (ApiTradingAccountDTO tradingAccount : response.getTradingAccounts()) {
			if (isTradingAccountOpened(tradingAccount)) {
				if (defaultAccount == null) {
					defaultAccount = tradingAccount;
				}

				if (!TextUtils.isEmpty(userName) && userName.equalsIgnoreCase(tradingAccount.getTradingAccountCode())) {
					defaultAccount = tradingAccount;
					// found default logged in account, break
					break;
				}
			}
		}

		if (defaultAccount != null) {
			setTradingAccount(defaultAccount);

			Log.controller(TAG, "Trading account id is " + defaultAccount.getTradingAccountId());
		}
	}

	/**
	 * Each call adds the listener to the switcher and hands the streaming controller a new
	 * forwarder, which also updates the phone-time correction from every tick before passing it
	 * on.
	 */
	public void addMarketStreamingListener(MarketStreamingListener listener) {
		switcher.addMarketStreamingListener(listener);

		streamingController.setMarketStreamingListener(new SwitchingMarketStreamingListener() {

			@Override
			public void marketUpdated(StreamingPriceDTO streamingPriceDTO) {
				updateCorrectionDeltaForPhoneTime(streamingPriceDTO, System.currentTimeMillis());
				switcher.updateMarketStreaming(streamingPriceDTO);
			}

			@Override
			public void marketUpdated(List<StreamingPriceDTO> streamingPriceDTOList) {
				// An empty batch is forwarded without touching the correction; otherwise only the
				// last price in the batch is used for it.
				if (streamingPriceDTOList.size() > 0)
					updateCorrectionDeltaForPhoneTime(streamingPriceDTOList.get(streamingPriceDTOList.size() - 1),
							System.currentTimeMillis());
				switcher.updateMarketStreaming(streamingPriceDTOList);
			}
		});
	}

	public void removeMarketStreamingListener(MarketStreamingListener listener) {
		switcher.removeMarketStreamingListener(listener);
	}

	/**
	 * These calls ask the streaming controller to replay cached prices or margins, for all markets
	 * or only the given market ids, so a listener can be filled without waiting for the next tick.
	 */
	public void requestMarketStreamingCache(MarketStreamingListener listener) {
		streamingController.requestMarketStreamingCache(listener);
	}

	public void requestMarketStreamingCache(MarketStreamingListener listener, int[] market_ids) {
		streamingController.requestMarketStreamingCache(listener, market_ids);
	}

	public void requestMarketStreamingUpdate() {
		streamingController.requestMarketStreamingUpdate();

	}

	public void requestTradeMarginCache() {
		streamingController.requestTradeMarginCache();
	}

	public void requestTradeMarginCache(TradeMarginListener listener) {
		streamingController.requestTradeMarginCache(listener);

	}

	/**
	 * Reads from the market information cache by product and trading account; nothing is fetched
	 * here.
	 */
	public ApiMarketInformationDTO getMarketInfo(int productId, String tradingAccoutId) {
		return marketInformationCache.get(productId, tradingAccoutId);
	}

	public void addWatchlistsListener(WatchlistsListener listener) {
		switcher.addWatchlistsListener(listener);
	}

	public void removeWatchlistsListener(WatchlistsListener listener) {
		switcher.removeWatchlistsListener(listener);
	}

	public void setBaseListener(BaseListener listener) {
		switcher.setBaseListener(listener);
	}

	public void setLoginListener(LoginListener loginListener) {
		switcher.setLoginListener(loginListener);
	}

	public void setVersionInformationListerner(VersionInformationListener listener) {
		switcher.setVersionInformationListener(listener);
	}

	public void set2FAVerificationCodeListener(TwoFAVerificationCodeSendListener listener) {
		switcher.set2FAVerificationCodeListener(listener);
	}

	public void setChangePasswordListener(ChangePasswordListener listener) {
		switcher.setChangePasswordListener(listener);
	}

	public void setLoginProgressListener(LoginProgressListener listener) {
		switcher.setLoginProgressListener(listener);
	}

	public void removeAccountSummaryListener(AccountSummaryListener listener) {
		switcher.removeAccountSummaryListener(listener);
	}

	/**
	 * Like the market listener, this registers with the switcher and gives streaming a forwarder
	 * that passes account margin updates to the switcher.
	 */
	public void setAccountSummaryListener(AccountSummaryListener listener) {
		switcher.setAccountSummaryListener(listener);

		streamingController.setAccountStreamingListener(new SwitchingAccountSummaryListener() {

			@Override
			public void updateAccountSummary(ClientAccountMarginDTO streamingAccountDTO) {
				switcher.updateAccountSummary(streamingAccountDTO);
			}
		});
	}

	public void setAccountListener(AccountsListener listener) {
		switcher.setAccountListener(listener);
	}

	public void setBannerListener(BannerUpdateListener listener) {
		switcher.setBannerListener(listener);
	}


	public ClientAccountMarginDTO getAccountSummary(String accountCode) {
		return streamingController.getAccountSummary(accountCode);
	}

	public void resetAccountStreaming() {
		streamingController.resetAccountStreaming();
	}

	public void swapAccountStreamingCache() {
		streamingController.swapAccountStreamingCache();
	}

	/**
	 * Adds the listener and installs a forwarder that passes single and batched trade margin
	 * updates to the switcher.
	 */
	public void addTradeMarginListener(TradeMarginListener listener) {
		switcher.addTradeMarginListener(listener);

		streamingController.setTradeMarginStreamingListener(new SwitchingTradeMarginListener() {

			@Override
			public void updateTradeMargin(TradeMarginDTO streamingTradeMarginDTO) {
				switcher.updateTradeMargin(streamingTradeMarginDTO);
			}

			@Override
			public void updateTradeMargin(List<TradeMarginDTO> value) {
				switcher.updateTradeMargin(value);
			}
		});
	}

	public void removeTradeMarginListener(TradeMarginListener listener) {
		switcher.removeTradeMarginListener(listener);
	}

	/**
	 * Order and DMA order streams both forward into switcher.updateOrderStreaming, so one switcher
	 * method receives both kinds of order update.
	 */
	public void addOrderStreamingListener(OrderStreamingListener listener) {
		switcher.addOrderStreamingListener(listener);

		streamingController.setOrderStreamingListener(new SwitchingOrderStreamingListener() {

			@Override
			public void orderUpdated(final OrderDTO order, final DmaOrderDTO dmaOrder) {
				switcher.updateOrderStreaming(order, dmaOrder);
			}
		});
	}

	public void removeOrderStreamingListener(OrderStreamingListener listener) {
		switcher.removeOrderStreamingListener(listener);
	}

	public void addDmaOrderStreamingListener(OrderStreamingListener listener) {
		switcher.addDmaOrderStreamingListener(listener);

		streamingController.setDmaOrderStreamingListener(new SwitchingOrderStreamingListener() {

			@Override
			public void orderUpdated(final OrderDTO order, final DmaOrderDTO dmaOrder) {
				switcher.updateOrderStreaming(order, dmaOrder);
			}
		});
	}

	public void removeDmaOrderStreamingListener(OrderStreamingListener listener) {
		switcher.removeDmaOrderStreamingListener(listener);
	}

	/**
	 * Adds the listener and installs a forwarder that passes each streamed price alert to the
	 * switcher.
	 */
	public void addPriceAlertStreamingListener(PriceAlertStreamingListener listener) {
		switcher.addPriceAlertStreamingListener(listener);

		streamingController.setPriceAlertStreamingListener(new SwitchingPriceAlertStreamingListener() {

			@Override
			public void priceAlertUpdated(PriceAlertDTO streamingPriceAlertDTO) {
				switcher.updatePriceAlertStreaming(streamingPriceAlertDTO);
			}
		});
	}

	public void removePriceAlertStreamingListener(PriceAlertStreamingListener listener) {
		switcher.removePriceAlertStreamingListener(listener);
	}

	/**
	 * Sets the quotes listener and installs a forwarder that passes each streamed quote to the
	 * switcher.
	 */
	public void setQuotesStreamingListener(QuotesStreamingListener listener) {
		switcher.setQuotesStreamingListener(listener);
		streamingController.setQuotesStreamingListener(new SwitchingQuotesStreamingListener() {
			@Override
			public void quoteUpdated(QuoteDTO quote) {
				switcher.updateQuotesStreaming(quote);
			}
		});
	}

	/**
	 * The methods from here to setLookupListener only add, remove or set a listener in the
	 * switcher; results reach those listeners through the update methods further down.
	 */
	public void addNewsListListener(NewsListListener listener) {
		switcher.addNewsListListener(listener);
	}

	public void removeNewsListListener(NewsListListener listener) {
		switcher.removeNewsListListener(listener);
	}

	public void setNewsDetailListener(NewsDetailListener listener) {
		switcher.setNewsDetailListener(listener);
	}

	public void addMarketsListListener(MarketsListListener listener) {
		switcher.addMarketsListListener(listener);
	}

	public void removeMarketsListListener(MarketsListListener listener) {
		switcher.removeMarketsListListener(listener);
	}

	public void addTagsListListener(TagsListListener listener) {
		switcher.addTagsListListener(listener);
	}

	public void removeTagsListListener(TagsListListener listener) {
		switcher.removeTagsListListener(listener);
	}

	public void addMarketInformationListener(MarketInformationListener listener) {
		switcher.addMarketInformationListener(listener);
	}

	public void removeMarketInformationListener(MarketInformationListener listener) {
		switcher.removeMarketInformationListener(listener);
	}

	public void addHistoricalPricesListener(HistoricalPricesListener listener) {
		switcher.addHistoricalPricesListener(listener);
	}

	public void removeHistoricalPricesListener(HistoricalPricesListener listener) {
		switcher.removeHistoricalPricesListener(listener);
	}

	public void addOpenPositionsListener(OpenPositionsListener listener) {
		switcher.addOpenPositionsListener(listener);
	}

	public void removeOpenPositionsListener(OpenPositionsListener listener) {
		switcher.removeOpenPositionsListener(listener);
	}

	public void setTradeHistoryListener(TradeHistoryListener listener) {
		switcher.setTradeHistoryListener(listener);
	}

	public void setOrderHistoryListener(OrderHistoryListener listener) {
		switcher.setOrderHistoryListener(listener);
	}

	public void addOrderListListener(OrdersListListener listener) {
		switcher.addOrderListListener(listener);
	}

	public void removeOrderListListener(OrdersListListener listener) {
		switcher.removeOrderListListener(listener);
	}

	public void removeConnectionStateListener(ConnectionStateListener listener) {
		switcher.removeConnectionStateListener(listener);
	}

	public void addConnectionStateListener(ConnectionStateListener listener) {
		switcher.addConnectionStateListener(listener);
	}

	public void addOrderResultListener(OrderResultListener listener) {
		switcher.addOrderResultListener(listener);
	}

	public void removeOrderResultListener(OrderResultListener listener) {
		switcher.removeOrderResultListener(listener);
	}

	public void addDmaOrderResultListener(DmaOrderResultListener listener) {
		switcher.addDmaOrderResultListener(listener);
	}

	public void removeDmaOrderResultListener(DmaOrderResultListener listener) {
		switcher.removeDmaOrderResultListener(listener);
	}

	public void addSimulateTradeResultListener(SimulateTradeResultListener listener) {
		switcher.addSimulateTradeResultListener(listener);
	}

	public void removeSimulateTradeResultListener(SimulateTradeResultListener listener) {
		switcher.removeSimulateTradeResultListener(listener);
	}

	public void addAlertsListListener(AlertsListListener listener) {
		switcher.addAlertsListListener(listener);
	}

	public void removeAlertsListListener(AlertsListListener listener) {
		switcher.removeAlertsListListener(listener);
	}

	public void setLogoutListener(LogoutListener listener) {
		switcher.setLogoutListener(listener);
	}

	public void setLookupListener(LookupListener listener) {
		switcher.setLookupListener(listener);
	}

	/**
	 * Credentials are stored in the inherited fields, which requestLogin and continueLoginProcess
	 * then pass to the streaming controller.
	 */
	private void setUserName(String userName) {
		this.userName = userName;
	}

	private void setPassword(String password) {
		this.password = password;
	}

	@Override
	public void handleException(final ApiException ex, byte aIniciator) {
		switch (aIniciator) {
		case 1:
		case 2:
		case 10:
		case 11:
			logIn(aIniciator, (ex != null ? ex.getCauseMessage() : ""));
			return;
		case 6:
			return;
		case 3:
		case 4:
		case 5:
			// Both processors are paused together, so neither REST requests nor streaming
			// subscriptions run while the connection is in this state.
			if (isAuthenticated()) {
				requestProcessor.setPaused(true);
				subscriptionProcessor.setPaused(true);
				setCurrConnectionState((byte) -6);
			}
			return;
		case 8:
			if (isAuthenticated()) {
				requestProcessor.setPaused(false);
				subscriptionProcessor.setPaused(false);
				streamingController.restartStreaming();
				setCurrConnectionState((byte) -2);
			}
			return;
		default:
			break;
		}
		// A null exception is replaced by a generic "Connection failed." one, so the switcher
		// always gets a non-null exception for the codes that reach it.
		final ApiException exception = ex == null ? new ApiException("Connection failed.", "") : ex;

		releaseNetwork();
		switcher.handleException(exception, aIniciator);
	}

	/**
	 * Any status other than -1 releases the network, which also stops the watchdog timer, before
	 * the switcher is told; calls from handleException always pass 1, 2, 10 or 11, so they always
	 * release it.
	 */
	public void logIn(int status, String reason) {
		if (status != -1) {
			releaseNetwork();
		}
		switcher.logIn(status, reason);
	}

	@Override
	public void updateTradeHistoryList(ApiTradeHistoryDTO[] result) {
		switcher.updateTradeHistoryList(result);
	}

	@Override
	public void updateOrderList(ApiStopLimitOrderDTO[] result, OrdersListListener base) {
		switcher.updateOrderList(result, base);
	}

	@Override
	public void updateOrder(ApiStopLimitOrderDTO result, OrdersListListener base) {
		switcher.updateOrder(result, base);
	}

	@Override
	public void updateLoginScreen() {
		loggedIn();
	}

	@Override
	public void updateScreenAfterBreakLoginProcess() {
		switcher.updateLoginScreen();
	}

	@Override
	protected void updateLoginProgress(float progress) {
		switcher.updateLoginProgress(progress);
	}

	@Override
	protected void versionInformationWasLoaded() {
		switcher.versionInformationWasLoaded();
	}

	@Override
	public void updateMarketInformation(ApiMarketInformationDTO[] response) {
		switcher.updateMarketInformation(response);
	}

	@Override
	public void updateMarketListScreen(ApiMarketDTO[] result, MarketsListListener base) {
		switcher.updateMarketsList(result, base);
	}

	@Override
	public void updateSearchTagsScreen(BaseRequest request, ApiMarketTagDTO[] result) {
		switcher.updateTagsList(request, result);
	}

	@Override
	public void updateWatchlists(BaseRequest request, ApiClientAccountWatchlistDTO[] result) {
		switcher.updateWatchlists(request, result);
	}

	@Override
	public void updateOpenPositionListWidthAccount(String tradingAccountId, ApiTradeOrderDTO[] result,
			OpenPositionsListener base) {
		switcher.updateOpenPositionListWithAccount(tradingAccountId, result, base);
	}

	@Override
	public void updateOpenPosition(ApiTradeOrderDTO result, OpenPositionsListener base) {
		switcher.updateOpenPosition(result, base);
	}

	/**
	 * Null active order, DMA order and alert arrays are dropped here and never reach the switcher.
	 */
	@Override
	public void updateActiveOrdersList(ApiActiveOrderDTO[] result, ActiveOrdersListListener base) {
		if (result == null) {
			return;
		}
		switcher.updateActiveOrdersList(result, base);
	}

	@Override
	public void updateActiveDmaOrdersList(ApiDmaOrderDTO[] result, ActiveOrdersListListener base) {
		if (result == null) {
			return;
		}
		switcher.updateActiveDmaOrdersList(result, base);
	}

	@Override
	public void updatePriceAlertsList(AlertDTO[] result, AlertsListListener base) {
		if (result == null) {
			return;
		}
		switcher.updateAlertsList(result, base);
	}

	@Override
	public void updateOrderHistListScreen(ApiStopLimitOrderHistoryDTO[] result) {
		switcher.updateOrderHistList(result);
	}

	@Override
	public void updateHistoricalPrices(PriceBarDTO[] result, @Nullable PriceBarDTO additionalData, final int chartId,
			PriceBarsInterval interval, String priceType, HistoricalPricesListener listener) {
		switcher.updateHistoricalPrices(result, additionalData, chartId, interval, priceType, listener);
	}

	@Override
	public void updateHistoricalPrices(List<HistoricalPriceValue> mData, HistoricalPricesListener listener) {
		switcher.updateHistoricalPrices(mData, listener);
	}

	@Override
	public void updateNewsList(NewsDTO[] result) {
		switcher.updateNewsList(result);
	}

	@Override
	public void updateNewsDetail(NewsDetailDTO result, String newsId) {
		switcher.updateNewsDetail(result, newsId);
	}

	@Override
	public void updateOrderStatusReasonLookup(String result) {
		switcher.updateOrderStatusReasonLookup(result);
	}

	@Override
	public void updateInstructionStatusReasonLookup(String result) {
		switcher.updateInstructionStatusReasonLookup(result);
	}

	@Override
	public void updateQuoteStatusReasonLookup(String result) {
		switcher.updateQuoteStatusReasonLookup(result);
	}

	@Override
	public void updateCurrencyLookup(String result) {
		switcher.updateCurrencyLookup(result);
	}

	/**
	 * Clears only the in-memory code; the watchlist saved in preferences is left as it was.
	 */
	public void resetCurrentWatchlist() {
		currentWatchlistCode = "";
	}

	/**
	 * The code is kept in a static field and also saved with apply, which writes to disk in the
	 * background.
	 */
	public void setCurrentWatchlist(String currentWatchlistCode) {
		Controller.currentWatchlistCode = currentWatchlistCode;
		saveCurrentWatchlist(currentWatchlistCode);
	}

	private void saveCurrentWatchlist(String currentWatchlistCode) {
		PreferenceManager.getDefaultSharedPreferences(getApplication()).edit()
				.putString("preference_initial_watchlist", currentWatchlistCode).apply();
	}

	/**
	 * The user name and password are copied from the session settings into this controller and the
	 * streaming controller before the authentication thread starts, so both use the same
	 * credentials.
	 */
	private void requestLogin(boolean isReconnecting, boolean shouldReauthenticate, String providedAccount) {
		setUserName(application.getSessionSettings().getUsername());
		setPassword(application.getSessionSettings().getPassword());
		streamingController.setCredentials(userName, password);
		startAuthenticationThread(isReconnecting, shouldReauthenticate, providedAccount);
	}

	public void processLogin(boolean isReconnecting, boolean shouldReauthenticate) {
		processLogin(isReconnecting, shouldReauthenticate, null);
	}

	/**
	 * State -3 is set before authentication starts; the watchdog skips logout while the state is
	 * -3, -4 or -1.
	 */
	public void processLogin(boolean isReconnecting, boolean shouldReauthenticate, String providedAccount) {
		setCurrConnectionState((byte) -3);
		requestLogin(isReconnecting, shouldReauthenticate, providedAccount);
	}

	/**
	 * Does the same as processLogin except that no account is passed to the authentication thread.
	 */
	public void continueLoginProcess(boolean isReconnecting, boolean shouldReauthenticate) {

		setCurrConnectionState((byte) -3);
		setUserName(application.getSessionSettings().getUsername());
		setPassword(application.getSessionSettings().getPassword());
		streamingController.setCredentials(userName, password);
		startAuthenticationThread(isReconnecting, shouldReauthenticate, null);
	}

	/**
	 * Sets state -2, refreshes the login screen, and only then starts the watchdog.
	 */
	private void loggedIn() {
		setCurrConnectionState((byte) -2);

		switcher.updateLoginScreen();

		startTimer();
	}

	@Override
	public void loggedOut() {
		tags = null;
		switcher.loggedOut();
	}

	/**
	 * A cancelled java.util.Timer cannot take new tasks, so any old timer is cancelled and purged
	 * and a new one is built; the task runs at once and then every GENERAL_TIMER_RATE
	 * milliseconds.
	 */
	private synchronized void startTimer() {
		if (generalTimer != null) {
			generalTimer.cancel();
			generalTimer.purge();
		}
		generalTimer = new Timer("ControllerTimer");

		generalTimer.schedule(new GeneralTimerTask(), 0, GENERAL_TIMER_RATE);

		Log.controller(TAG, "Timers started");
	}

	/**
	 * The timer is stopped first because the timer task itself calls logOut; then the server
	 * logoff is requested, authentication is stopped and the caches are emptied.
	 */
	public void logOut() {
		stopTimers();
		requestLogoff();
		stopAuthenticating();
		clearCaches();
	}

	/**
	 * The caches are null-checked because they may not have been created yet; the shared chart
	 * object info is cleared as well.
	 */
	public void clearCaches() {
		streamingController.clearCaches();

		if (historicalPriceCache != null) {
			historicalPriceCache.clear();
		}
		if (marketInformationCache != null) {
			marketInformationCache.clear();
		}
		if (newsDetailsCache != null) {
			newsDetailsCache.clear();
		}
		ChartSettings.getInstance().clearChartObjectsInfo();
	}

	private synchronized void stopTimers() {
		if (generalTimer != null) {
			generalTimer.cancel();
			generalTimer.purge();
			Log.controller(TAG, "General timer stopped");
		} else {
			Log.controller(TAG, "General timer is null");
		}
	}

	@Override
	public void releaseNetwork() {
		super.releaseNetwork();

		tags = null;
		stopTimers();
	}

	@Override
	public void updateOrderResponse(final ApiTradeOrderResponseDTO response, final OrderResultListener listener) {
		switcher.updateOrderResponse(response, listener);
	}

	@Override
	public void updateDmaOrderResponse(ApiTradeDmaOrderResponseDTO response, DmaOrderResultListener listener) {
		switcher.updateDmaOrderResponse(response, listener);
	}

	@Override
	public void updateSimulateTradeResponse(ApiSimulateTradeOrderResponseDTO response,
			SimulateTradeResultListener listener) {
		switcher.updateSimulateTradeResponse(response, listener);
	}

	@Override
	public void updatePriceAlert(Integer alertID, AlertsListListener listener) {
		switcher.updatePriceAlert(alertID, listener);
	}

	@Override
	public void updatePriceAlert(AlertDTO alert, AlertsListListener listener) {
		switcher.updatePriceAlert(alert, listener);
	}

	@Override
	public void onDeleteAlert(boolean isSuccess, AlertsListListener listener) {
		switcher.onDeleteAlert(isSuccess, listener);
	}

	@Override
	public void updateClientMessageSubmitResponce(ClientMessageSubmitResponseDTO response) {
		switcher.updateClientMessageSubmitResponse(response);
	}

	@Override
	public void updateClientBanners(ArrayList<ApiBannerDTO> result) {
		switcher.updateClientBanners(result);
	}

	/**
	 * True only when the account has both CFD and spread products.
	 */
	public boolean isMultipleProducts() {
		return hasCfd && hasSpread;
	}

	@Override
	public boolean isMultipleAccount() {
		return hasMultipleAccounts;
	}

	@Override
	public void updateClientPreference(String requestKey, UpdateDeleteClientPreferenceResponseDTO result) {
		switcher.updateClientPreference(requestKey, result);
	}

	public void setClientPreferenceListener(SaveClientPreferenceListener listener) {
		switcher.setClientPreferenceListener(listener);
	}

	public void setClientMessageSubmitResultListener(ClientMessagesListener listener) {
		switcher.setClientMessageSubmitResultListener(listener);
	}

	@Override
	public void saveDefaultHedgeSettings(String value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
				application.getBaseContext()).edit();
		if (TextUtils.isEmpty(value) || "off".equalsIgnoreCase(value)) {
			editor.putBoolean("preference_default_hedge_settings", false);
		} else if ("on".equalsIgnoreCase(value)) {
			editor.putBoolean("preference_default_hedge_settings", true);
		} else {
			editor.remove("preference_default_hedge_settings");
		}
		editor.commit();
	}

	@Override
	public void saveAlertsEmailSettings(String value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
				application.getBaseContext()).edit();
		if ("on".equalsIgnoreCase(value)) {
			editor.putBoolean("preference_price_alerts_email", true);
			LocalyticsUtils.setEmailPriceAlerts(true);
		} else {
			editor.putBoolean("preference_price_alerts_email", false);
			LocalyticsUtils.setEmailPriceAlerts(false);
		}
		editor.commit();
	}

	@Override
	public void savePriceAlertsPushSettings(String value) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(application.getBaseContext()).edit();
		if ("off".equalsIgnoreCase(value)) {
			editor.putBoolean("preference_price_alerts_push", false);
			LocalyticsUtils.setPriceAlertNotification(false);
		} else if (TextUtils.isEmpty(value) || "on".equalsIgnoreCase(value)) {
			editor.putBoolean("preference_price_alerts_push", true);
			LocalyticsUtils.setPriceAlertNotification(true);
		} else {
			editor.remove("preference_price_alerts_push");
		}
		editor.commit();
	}

	@Override
	public void saveOrderAlertsPushSettings(String value) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(application.getBaseContext()).edit();
		if ("off".equalsIgnoreCase(value)) {
			editor.putBoolean("preference_order_alerts_push", false);
			LocalyticsUtils.setOrderExecutedNotification(false);
		} else if (TextUtils.isEmpty(value) || "on".equalsIgnoreCase(value)) {
			editor.putBoolean("preference_order_alerts_push", true);
			LocalyticsUtils.setOrderExecutedNotification(true);
		} else {
			editor.remove("preference_order_alerts_push");
		}
		editor.commit();
	}

	/**
	 * Runs the code 8 path of handleException: when authenticated, it resumes both queues,
	 * restarts streaming and sets state -2, and the null exception is never used on that path.
	 */
	public void requestProcessed(BaseRequest request) {
		handleException(null, (byte) 8);
	}

	@Override
	protected void notifyTradingAccountSwitched(int newTradingAccountId) {
		// The int id is turned into a string, for example 123 becomes "123".
		switcher.notifyTradingAccountSwitched(newTradingAccountId + "");
	}

	@Override
	protected void notifyClientAccountSwitching(String newClientAccountId) {
		switcher.notifyClientAccountSwitching(newClientAccountId);
	}

	@Override
	protected void notifyClientAccountSwitched(String newClientAccountId) {
		switcher.notifyClientAccountSwitched(newClientAccountId);
	}

	public long getCorrectionDeltaForPhoneTime() {
		return correctionDeltaForPhoneTime;
	}

	/**
	 * Setting this to true makes the next streaming tick recompute the correction delta without
	 * waiting for the 30-second period.
	 */
	public void shouldUpdateCorrectionDeltaForPhoneTime(boolean shouldUpdateCorrectionDeltaForPhoneTime) {
		this.shouldUpdateCorrectionDeltaForPhoneTime = shouldUpdateCorrectionDeltaForPhoneTime;
	}

	/**
	 * The delta is recomputed when more than CORRECTION_DELTA_UPDATE_PERIOD_IN_MILLIS has passed
	 * since the last update, or when the flag is set. For example, a phone time of 1,000,000 ms
	 * and a tick time of 999,400 ms give a delta of 600; a tick 10 seconds later is ignored unless
	 * the flag was set.
	 */
	private void updateCorrectionDeltaForPhoneTime(StreamingPriceDTO streamingPriceDTO, long onUpdateTime) {
		if (onUpdateTime - lastUpdateTimeOfCorrectionDelta > CORRECTION_DELTA_UPDATE_PERIOD_IN_MILLIS
				|| this.shouldUpdateCorrectionDeltaForPhoneTime) {
			correctionDeltaForPhoneTime = onUpdateTime - streamingPriceDTO.getTickDate().getTime();
			lastUpdateTimeOfCorrectionDelta = onUpdateTime;
			shouldUpdateCorrectionDeltaForPhoneTime = false;
		}
	}

	/**
	 * True only when all five demo-account expiry texts are non-null.
	 */
	public boolean isExpiryDialogDataValid() {
		return getDemoAccountExpiryTitle() != null && getDemoAccountExpiryMessage() != null
				&& getDemoAccountExpiryButtonText() != null && getDemoAccountExpiryButtonLater() != null
				&& getDemoAccountExpiryApply() != null;
	}

	/**
	 * Layouts are keyed by the chart type written as a decimal string, so type 2 is stored under
	 * "2".
	 */
	public String getChartSettings(int chartsType) {
		return mobileChartLayoutPrefs.get(Integer.toString(chartsType));
	}

	public void setChartSettings(int chartsType, String settings) {
		mobileChartLayoutPrefs.put(Integer.toString(chartsType), settings);
	}

	/**
	 * The whole layout map is sent as JSON under the key "MOBILE_CHART_LAYOUT", so each save
	 * replaces every chart type's layout at once.
	 */
	public void saveChartSettings() {
		ClientPreferenceKeyDTO clientPreference = new ClientPreferenceKeyDTO();
		clientPreference.setKey("MOBILE_CHART_LAYOUT");
		clientPreference.setValue(createGson().toJson(mobileChartLayoutPrefs));

		SaveClientPreferenceRequestDTO request = new SaveClientPreferenceRequestDTO();
		request.setClientPreference(clientPreference);

		requestSaveClientPreference(request);
	}

	/**
	 * Returns Trading View Chart simple URL
	 */
	public String getSimpleTradingViewUrl() {
		String result;
		// The default simple URL resource is used when either the host or the simple path is null
		// or empty; otherwise the URL is the host followed directly by the path.
		if (tvChartUrlHost == null || tvChartUrlHost.isEmpty() || tvChartUrlSimple == null
				|| tvChartUrlSimple.isEmpty()) {
			result = getApplication().getString(R.string.trading_view_default_url_simple);
		} else {
			result = tvChartUrlHost + tvChartUrlSimple;
		}
		return result;
	}

	/**
	 * Returns Trading View Chart detailed URL
	 */
	public String getDetailedTradingViewUrl() {
		String result;
		// Uses the same rule as the simple URL, with the extended path and its default resource.
		if (tvChartUrlHost == null || tvChartUrlHost.isEmpty() || tvChartUrlExtended == null
				|| tvChartUrlExtended.isEmpty()) {
			result = getApplication().getString(R.string.trading_view_default_url_extended);
		} else {
			result = tvChartUrlHost + tvChartUrlExtended;
		}
		return result;
	}

	/**
	 * These abstract bases take their BaseListener methods from EmptyBaseListener, so each
	 * anonymous forwarder above only overrides its update callbacks.
	 */
	private abstract class SwitchingMarketStreamingListener extends EmptyBaseListener implements
			MarketStreamingListener {
	}

	private abstract class SwitchingAccountSummaryListener extends EmptyBaseListener implements
			AccountSummaryListener {
	}

	private abstract class SwitchingTradeMarginListener extends EmptyBaseListener implements TradeMarginListener {
	}

	private abstract class SwitchingOrderStreamingListener extends EmptyBaseListener implements OrderStreamingListener {

	}

	private abstract class SwitchingPriceAlertStreamingListener extends EmptyBaseListener implements
			PriceAlertStreamingListener {

	}

	private abstract class SwitchingQuotesStreamingListener extends EmptyBaseListener implements
			QuotesStreamingListener {
	}

	/**
	 * On each run, if the client is not authenticated and the state is not -3, -4 or -1, it logs
	 * out and reports code 3. That code goes to the pause branch of handleException, which acts
	 * only while isAuthenticated() is true.
	 */
	private final class GeneralTimerTask extends TimerTask {
		@Override
		public void run() {
			if (!isAuthenticated() && getCurrConnectionState() != -3
					&& getCurrConnectionState() != -4
					&& getCurrConnectionState() != -1) {
				logOut();
				handleException(new ApiException("Connection failed.", ""), (byte) 3);
			}
		}
	}

	/**
	 * Minimum gap, 30 seconds, between routine recomputations of the phone-time correction.
	 */
	private static final long CORRECTION_DELTA_UPDATE_PERIOD_IN_MILLIS = 30000;

	/**
	 * Guards addIdleHandler so the same handler is not put on the queue twice.
	 */
	private boolean isIdleHandlerAdded = false;

	/**
	 * Asks the streaming controller to push a market update; the idle handler calls this whenever
	 * the queue goes idle.
	 */
	public void extraUiUpdate() {
		requestMarketStreamingUpdate();
	}

	/**
	 * Adds the handler to the message queue of the calling thread's Looper, so it must be called
	 * on a thread that has one.
	 */
	private void addIdleHandler() {
		if (isIdleHandlerAdded) {
			return;
		}
		isIdleHandlerAdded = true;
		Looper.myQueue().addIdleHandler(iddleHandler);
	}

	/**
	 * Resets the guard and takes the handler off the calling thread's queue.
	 */
	private void removeIdleHandler() {
		isIdleHandlerAdded = false;
		Looper.myQueue().removeIdleHandler(iddleHandler);
	}

	/**
	 * Returning true keeps the handler registered, so it runs each time the queue goes idle. If an
	 * update throws, the error is logged and the handler is removed and added again through the
	 * singleton.
	 */
	private final MessageQueue.IdleHandler iddleHandler = new MessageQueue.IdleHandler() {
		@Override
		public boolean queueIdle() {
			try {
				extraUiUpdate();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				INSTANCE.removeIdleHandler();
				INSTANCE.addIdleHandler();
			}
			return true;
		}
	};

}
