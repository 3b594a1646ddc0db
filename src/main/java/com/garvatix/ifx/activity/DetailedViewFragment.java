/*
 * Shows one market's live detail screen: bid and offer prices, spread, high, low, daily change, a
 * market status icon and an embedded price chart. The fragment is built by constructFragment with
 * a StreamingPriceDTO, and onResume subscribes it to streaming prices and market information on
 * the Controller singleton; onPause undoes both. update() does nothing until a market information
 * DTO has arrived for the same market id, so both streamed ticks (marketUpdated) and
 * updateMarketInformation feed into it. Once data is shown, a one-time per-user tooltip is
 * scheduled with a 500 ms delay.
 */
package com.garvatix.ifx.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.adapter.GridMarketStatusSelector;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.tooltip.Tooltip;
import com.garvatix.ifx.tooltip.TooltipPreferenceHelper;
import com.garvatix.ifx.tooltip.TooltipUtils;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.FlatPriceViewWrapper;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IconHolder;
import com.garvatix.ifx.view.TextViewEx;
import com.garvatix.ifx.view.TooltipStateListener;
import com.garvatix.ifx.view.tradingView.TradingView;
import com.garvatix.ifx.view.tradingView.TradingViewIntervalSpinner;

import java.util.List;

public class DetailedViewFragment extends Fragment implements MarketStreamingListener, MarketInformationListener,
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Also used as the preference key under which TooltipPreferenceHelper records that this
	 * screen's tooltip was shown.
	 */
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Holds the same "bean" value as PARAM_BEAN, so the arguments bundle and the saved state share
	 * one key.
	 */
	private static final String ARGUMENT_KEY_BEAN = "bean";
	/**
	 * Only used for saved instance state; the info DTO is never passed through the arguments.
	 */
	private static final String ARGUMENT_KEY_INFO = "info";

	private TradingView tradingView;
	private TradingViewIntervalSpinner intervalSpinner;
	private TextView chartNoDataTextView;

	/**
	 * Passed as both fraction-digit arguments to Common.formatPercents, so percents are always
	 * formatted with two fraction digits.
	 */
	private static final int CHANGE_PERCENT_FRACTIONAL = 2;

	/**
	 * Wraps the bean in a one-entry arguments bundle so onCreate can read it back after the system
	 * recreates the fragment.
	 */
	public static DetailedViewFragment constructFragment(StreamingPriceDTO bean) {
		DetailedViewFragment fragment = new DetailedViewFragment();

		Bundle arguments = new Bundle(1);
		arguments.putSerializable(ARGUMENT_KEY_BEAN, bean);
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public void marketUpdated(StreamingPriceDTO bean) {
		// Ticks that arrive before a bean exists are dropped rather than stored.
		if (this.bean == null) {
			return;
		}

		// Only price, direction, status and option fields are copied; name, short name and decimal
		// places keep the values set from market information.
		if (bean.getMarketId() == this.bean.getMarketId()) {
			this.bean.setBid(bean.getBid());
			this.bean.setOffer(bean.getOffer());
			this.bean.setHigh(bean.getHigh());
			this.bean.setLow(bean.getLow());
			this.bean.setDirection(bean.getDirection());
			this.bean.setBidDirection(bean.getBidDirection());
			this.bean.setOfferDirection(bean.getOfferDirection());
			this.bean.setChange(bean.getChange());
			this.bean.setPrice(bean.getPrice());
			this.bean.setStatusSummary(bean.getStatusSummary());
			this.bean.setDelta(bean.getDelta());
			this.bean.setImpliedVolatility(bean.getImpliedVolatility());
			update();
		}
	}

	/**
	 * Prefers the market information id, falls back to the bean's id, and gives -1 when neither is
	 * set.
	 */
	public int getMarketId() {
		if (info != null)
			return info.getMarketId();

		if (bean != null)
			return bean.getMarketId();

		return -1;
	}

	private TextViewEx changeTextView;
	private TextViewEx changePercentsTextView;
	private TextViewEx mSpreadTextView;
	private FlatPriceView buyPriceTextView;
	private FlatPriceView sellPriceTextView;
	private ITextView buyPriceTextViewWrapper;
	private ITextView sellPriceTextViewWrapper;
	private TextView highPriceTextView;
	private TextView lowPriceTextView;
	/**
	 * Mutable copy that streamed ticks overwrite in place; also saved and restored across
	 * recreation.
	 */
	private StreamingPriceDTO bean;
	/**
	 * Stays null until matching market information arrives or is restored; update() waits for it.
	 */
	private ApiMarketInformationDTO info;
	private LinearLayout tradeBuySell;
	private LinearLayout marketLoadingIndicator;
	private View sellLabel;
	private View buyLabel;
	private View deltaLabel;

	private ImageView detailedChartButton;

	private int valueUpColour;
	private int valueDownColour;
	private int valueSteadyColour;
	GridMarketStatusSelector selector;

	/**
	 * When true, the change fields show delta and implied volatility instead of daily change.
	 */
	boolean isOptionMarket = false;

	protected final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// This may be overwritten in onCreateView when saved state holds a newer bean.
		bean = (StreamingPriceDTO) args.getSerializable(ARGUMENT_KEY_BEAN);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Restoring first lets the info check below decide whether the loading indicator is shown.
		loadState(savedInstanceState);

		View rootLayout = inflater.inflate(R.layout.section_detailed_view_item, null);

		selector = new GridMarketStatusSelector(this.getActivity());
		holder = new IconHolder((ImageView) rootLayout.findViewById(R.id.market_status));
		this.tradeBuySell = (LinearLayout) rootLayout.findViewById(R.id.trade_buy_sell);
		this.marketLoadingIndicator = (LinearLayout) rootLayout.findViewById(R.id.detailed_view_indicator);
		this.deltaLabel = rootLayout.findViewById(R.id.delta_label);

		if (info != null) {
			// hide indicator if there is data already
			marketLoadingIndicator.setVisibility(View.GONE);
			
			isOptionMarket = Common.isOptionMarket(this.info);
		}
		else {
			marketLoadingIndicator.setVisibility(View.VISIBLE);
		}

		// colors
		TypedArray a = this.getActivity().obtainStyledAttributes(R.styleable.MarketsListStyledAttrs);
		valueUpColour = a.getColor(R.styleable.MarketsListStyledAttrs_marketListValueUpColor, Color.WHITE);
		valueDownColour = a.getColor(R.styleable.MarketsListStyledAttrs_marketListValueDownColor, Color.WHITE);
		valueSteadyColour = a.getColor(R.styleable.MarketsListStyledAttrs_marketListValueSteadyColor, Color.WHITE);
		// The TypedArray must be recycled after reading the three colours; missing attributes fall
		// back to white.
		a.recycle();

		changeTextView = (TextViewEx) rootLayout.findViewById(R.id.ChangeOnDay);

		changePercentsTextView = (TextViewEx) rootLayout.findViewById(R.id.ChangeOnDayPercents);

		buyPriceTextView = (FlatPriceView) rootLayout.findViewById(R.id.BuyPriceTextView);
		// The wrappers, not the raw views, are what selector.applyPriceColor colours in update().
		buyPriceTextViewWrapper = new FlatPriceViewWrapper(buyPriceTextView);
		((FlatPriceViewWrapper) buyPriceTextViewWrapper).setKeepBackground(true);
		sellPriceTextView = (FlatPriceView) rootLayout.findViewById(R.id.SellPriceTextView);
		sellPriceTextViewWrapper = new FlatPriceViewWrapper(sellPriceTextView);
		((FlatPriceViewWrapper) sellPriceTextViewWrapper).setKeepBackground(true);
		highPriceTextView = (TextView) rootLayout.findViewById(R.id.HighPrice);
		lowPriceTextView = (TextView) rootLayout.findViewById(R.id.LowPrice);

		// setup the spread
		mSpreadTextView = (TextViewEx) rootLayout.findViewById(R.id.market_spread);

		detailedChartButton = (ImageView) rootLayout.findViewById(R.id.BtnDetailedChart);
		detailedChartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppAnalyzer.start(AppAnalyzer.KEY_CHART_LOAD);

				Intent intent = new Intent(getActivity(), TradingViewActivity.class);
				// Passes name, id, decimal places, the market info and the chart's current
				// interval so the full chart opens in the same state.
				intent.putExtra("MarketName", bean.getShortNameIfAvailable());
				intent.putExtra("MarketNumber", bean.getMarketId());
				intent.putExtra("MarketPriceDecimalPlaces", bean.getPriceDecimalPlaces());
				intent.putExtra("com.garvatix.ifx.intent_extra.market_info", info);
				intent.putExtra("chart_interval", tradingView.getInterval());
				startActivity(intent);
			}
		});

		// add touch handlers
		sellPriceTextView.setClickable(true);
		buyPriceTextView.setClickable(true);

		sellLabel = rootLayout.findViewById(R.id.SellPriceLabel);
		sellLabel.setVisibility(View.VISIBLE);
		sellLabel.setClickable(true);

		buyLabel = rootLayout.findViewById(R.id.BuyPriceLabel);
		buyLabel.setVisibility(View.VISIBLE);
		buyLabel.setClickable(true);

		tradingView = (TradingView) rootLayout.findViewById(R.id.trading_view);
		intervalSpinner = (TradingViewIntervalSpinner) rootLayout.findViewById(R.id.interval_spinner);

		chartNoDataTextView = (TextView) rootLayout.findViewById(R.id.chart_no_data_text_view);

		return rootLayout;
	}

	/**
	 * Reads this.info.getName(), so it may only run after market information has been set;
	 * updateMarketInformation is its only caller.
	 */
	private void setupChart() {

		String url = Controller.getInstance().getSimpleTradingViewUrl();
		String sessionId = Controller.getInstance().getSessionId();
		String userName = Controller.getInstance().getApplication().getSessionSettings().getUsername();
		java.util.TimeZone timeZone = Common.getSettingsTimeZone(getActivity());
		java.util.Locale locale = ((TradingApplication) getActivity().getApplication()).getApplicationLocale();

		tradingView.setUrl(url);
		tradingView.setSessionId(sessionId);
		tradingView.setUserName(userName);
		tradingView.setTimeZone(timeZone);
		tradingView.setMarketId(getMarketId());
		tradingView.setMarketName(this.info.getName());
		tradingView.setHideMarketName(true);
		tradingView.setLocale(locale);
		tradingView.setDarkMode(Common.isDarkTheme(getActivity()));

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The stored preference is a string that must parse as an integer; a non-numeric value
		// makes parseInt throw NumberFormatException.
		String defaultChartPeriod = p.getString("preference_default_chat_time_period",
				getString(R.string.default_default_chat_time_period));
		intervalSpinner.setupWithTradingView(tradingView, Integer.parseInt(defaultChartPeriod));
	}

	/**
	 * Used for option markets: the chart and interval spinner are hidden and the no-data text is
	 * shown in their place.
	 */
	private void hideChart() {

		tradingView.hide();
		intervalSpinner.hide();

		detailedChartButton.setVisibility(View.INVISIBLE);
		chartNoDataTextView.setVisibility(View.VISIBLE);
	}

	private Tooltip tooltip;

	/**
	 * Returns early if a tooltip is already on screen, so repeated update() calls do not stack
	 * tooltips.
	 */
	private void showTooltip() {
		if (tooltip != null && tooltip.isShowing()) {
			return;
		}

		// - the fragment should be isAdded()
		// - not detached and visible
		// - still exist in back stack
		if (!isAdded() || isDetached() || !isVisible() || !getUserVisibleHint()) {
			return;
		}

		// The tooltip is always built, but it is only shown when the checks below pass.
		tooltip = new Tooltip.Builder(getActivity()).anchorView(tradeBuySell)
				.contentView(new SpannableString(getString(R.string.tooltip_tap_to_sell)), getString(R.string.tooltip_got_it), TooltipUtils.DefaultType.CORNER)
				.showArrow(true).gravity(Gravity.BOTTOM).showOverlay(true).padding(Common.dpToPx(10, getActivity()))
				.onDismissListener(new Tooltip.OnDismissListener() {

					@Override
					public void onDismiss(Tooltip tooltip, boolean isAgreeClicked) {
						// Only the agree button records the tooltip as shown; any other dismissal
						// lets it appear again after the next resume.
						if (isAgreeClicked) {
							TooltipPreferenceHelper.getInstance(getActivity()).setShown(DetailedViewFragment.this.TAG,
									Controller.getInstance().getClientAccountUserName());
						}
					}
				}).build();

		// Requires logged-in mode, no earlier record for this screen and client user name, and an
		// attached activity that implements TooltipStateListener and allows it.
		if (!Controller.getInstance().isPreloginMode()
				&& !TooltipPreferenceHelper.getInstance(getActivity()).alreadyShown(TAG, Controller.getInstance().getClientAccountUserName())
				&& tooltipStateListener != null && tooltipStateListener.isShowTooltipAllowed()) {
			tooltip.show();
		}
	}

	// Bundle save/restore key
	public static final String PARAM_BEAN = "bean";

	/**
	 * Restores both bean and info when a saved bundle exists; with a null bundle the bean from the
	 * arguments stays.
	 */
	public void loadState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			bean = (StreamingPriceDTO) savedInstanceState.getSerializable(PARAM_BEAN);
			info = (ApiMarketInformationDTO) savedInstanceState.getSerializable(ARGUMENT_KEY_INFO);
		}

	}

	@Override
	public void onPause() {
		super.onPause();

		// Mirrors onResume: unsubscribe, stop streaming this market, then drop the information
		// listener.
		Controller.getInstance().removeMarketStreamingListener(this);
		Controller.getInstance().streamMarket(bean.getMarketId(), false);
		Controller.getInstance().removeMarketInformationListener(this);

		// Dismissing here keeps the tooltip from outliving the paused screen.
		if (tooltip != null && tooltip.isShowing()) {
			tooltip.dismiss();
		}
	}

	private TooltipStateListener tooltipStateListener;

	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);

		// Registers for preference changes, though onSharedPreferenceChanged is empty.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);

		// If the activity does not implement TooltipStateListener, the field stays null and the
		// tooltip is never shown.
		if (a instanceof TooltipStateListener) {
			tooltipStateListener = (TooltipStateListener) a;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		Log.d(TAG, "Resume fragment for market " + bean.getMarketId());

		super.onResume();

		// Listeners are added before the information request and the streaming start, so their
		// replies reach this fragment.
		Controller.getInstance().addMarketStreamingListener(this);
		Controller.getInstance().addMarketInformationListener(this);
		Controller.getInstance().requestMarketInformation(bean.getMarketId());
		Controller.getInstance().streamMarket(bean.getMarketId(), true);

		// Resets prices and change text to default colours until update() applies state-based
		// colours.
		this.buyPriceTextView.setTextColor(valueDownColour);
		this.sellPriceTextView.setTextColor(valueDownColour);
		this.changeTextView.setTextColor(valueSteadyColour);
		this.changePercentsTextView.setTextColor(valueSteadyColour);

		// Clearing both lets a new delayed tooltip be scheduled after a pause dismissed the old
		// one.
		tooltipBeginInitializing = false;
		tooltip = null;

		update();
	}

	/**
	 * True while a delayed tooltip task is pending, so initTooltipIfNeed schedules at most one at
	 * a time.
	 */
	private boolean tooltipBeginInitializing;

	public void updateMarketInformation(ApiMarketInformationDTO info) {

		// Information for another market, or before a bean exists, is not stored, but the cache
		// request and chart setup below still run.
		if (bean != null && bean.getMarketId() == info.getMarketId()) {

			this.info = info;
			marketLoadingIndicator.setVisibility(View.GONE);

			isOptionMarket = Common.isOptionMarket(info);
			
			bean.setMarketName(info.getName());
			bean.setShortName(info.getMobileShortName());

			// The decimal places come as a string and are parsed for later price rounding.
			bean.setPriceDecimalPlaces(Integer.parseInt(info.getPriceDecimalPlaces()));

		}

		// Asks the controller for cached streaming prices for this market, with this fragment
		// passed as the receiver.
		Controller.getInstance().requestMarketStreamingCache(this, new int[]{bean.getMarketId()});

		// update chart
		if (!Common.isOptionMarket(info)) {
			setupChart();
		}
		else {
			hideChart();
		}
	}

	/**
	 * Called from onResume and after each matching tick; returns early while not resumed or before
	 * market information exists.
	 */
	private void update() {
		if (!isResumed()) {
			return;
		}
		
		if (info == null) {
			// don't update until info received
			return;
		}

		// Prices, spread and high/low are only written when bid or offer exceeds Common.EPS;
		// otherwise the previous text stays shown.
		if (bean.getBid() > Common.EPS || bean.getOffer() > Common.EPS) {
			final int priceDecimalPlaces = Integer.parseInt(info.getPriceDecimalPlaces());

			// Zoomed price display is used only for FX markets that are not option markets.
			boolean useZoom = (Common.isFXMarket(info) && !Common.isOptionMarket(info));
			sellPriceTextView.setUseZoom(useZoom);
			buyPriceTextView.setUseZoom(useZoom);
			Common.applyPriceToView(bean.getBid(), sellPriceTextView, priceDecimalPlaces);
			Common.applyPriceToView(bean.getOffer(), buyPriceTextView, priceDecimalPlaces);

			// set market spread value
			mSpreadTextView.setText(Common.calculateSpread(info, bean));

			highPriceTextView.setText(Common.roundPrice(bean.getHigh(), priceDecimalPlaces));
			lowPriceTextView.setText(Common.roundPrice(bean.getLow(), priceDecimalPlaces));

			if (isOptionMarket) {
				// A null delta or implied volatility leaves the field empty instead of showing
				// zero.
				changeTextView.setText((bean.getDelta() != null ? Common.roundPrice(bean.getDelta(), priceDecimalPlaces) : ""));
				changePercentsTextView.setText((bean.getImpliedVolatility() != null ? "(" + Common.formatPercents(bean.getImpliedVolatility(), CHANGE_PERCENT_FRACTIONAL, CHANGE_PERCENT_FRACTIONAL) + ")" : ""));
				deltaLabel.setVisibility(View.VISIBLE);

			}
			else {
				changeTextView.setText(Common.roundPrice(bean.getChange(), priceDecimalPlaces));
				// Percent change is change over the price it started from (price - change), times
				// 100: change 2 and price 102 give 2 / 100 * 100 = 2.00%. When price - change is 0
				// the double division gives NaN or Infinity instead of throwing.
				final double changePercent = bean.getChange() / (bean.getPrice() - bean.getChange()) * 100.0d;
				changePercentsTextView.setText("(" + Common.formatPercents(changePercent, CHANGE_PERCENT_FRACTIONAL, CHANGE_PERCENT_FRACTIONAL) + ")");
				deltaLabel.setVisibility(View.GONE);
			}

		}

		// update bid and offer prices colors
		selector.applyPriceColor(sellPriceTextViewWrapper, bean.getStatusSummary(), bean.getBidDirection(), 0, true);
		selector.applyPriceColor(buyPriceTextViewWrapper, bean.getStatusSummary(), bean.getOfferDirection(), 0, true);

		double c = bean.getChange();
		if (isOptionMarket) {
			// For option markets the colour follows delta, with a null delta treated as 0 and so
			// shown as steady.
			c = (bean.getDelta() != null ? bean.getDelta() : 0d );
		}
		
		// Up only above 1e-05, down only below -1e-05. Anything in between shows the steady
		// colour.
		int colour = (c > Common.EPS) ? valueUpColour : (c < -Common.EPS ? valueDownColour : valueSteadyColour);
		changeTextView.setTextColor(colour);
		changePercentsTextView.setTextColor(colour);

		// update status
		selector.applyMarketStatusStyle(holder, bean.getStatusSummary(), bean.getDirection());

		// When the status summary equals 2, taps on either price or label start customer service
		// dialling instead of a trade request.
		View.OnClickListener sellHandler = (2 == bean.getStatusSummary()) ? new DialClickListener() : new PriceClickListener("sell");
		View.OnClickListener buyHandler = (2 == bean.getStatusSummary()) ? new DialClickListener() : new PriceClickListener("buy");

		sellLabel.setOnClickListener(sellHandler);
		sellPriceTextView.setOnClickListener(sellHandler);
		buyLabel.setOnClickListener(buyHandler);
		buyPriceTextView.setOnClickListener(buyHandler);

		// Each update tries to schedule the tooltip; the pending flag stops duplicates.
		initTooltipIfNeed();
	}

	IconHolder holder;

	/**
	 * Opens the trade screen for the given side ("buy" or "sell"); taps before bean and info exist
	 * do nothing.
	 */
	private class PriceClickListener implements View.OnClickListener {
		private final String direction;

		PriceClickListener(String direction) {
			super();
			this.direction = direction;
		}

		@Override
		public void onClick(View v) {
			if (bean == null || info == null) {
				return;
			}

			Common.requestTradeActivity(getContext(), info, this.direction, 0.0, "DetailedView Activity", bean);
		}

	}

	/**
	 * Schedules showTooltip 500 ms later on a new Handler for the calling thread; showTooltip
	 * rechecks visibility when it runs.
	 */
	public void initTooltipIfNeed() {

		if (tooltipBeginInitializing) {
			return;
		}

		if (info != null && isResumed()) {
			tooltipBeginInitializing = true;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					showTooltip();
					// Cleared after showing so a later update() can schedule again if the tooltip
					// was not shown.
					tooltipBeginInitializing = false;
				}
			}, 500);
		}
	}

	/**
	 * Does nothing once the fragment is detached and has no activity.
	 */
	private class DialClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			final FragmentActivity activity = getActivity();
			if (activity != null) {
				ActivityHelper.requestCustomerServiceDialing(activity);
			}
		}

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}

	// Save State
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves both bean and info under the keys that loadState reads back.
		super.onSaveInstanceState(outState);

		// save bean and info
		outState.putSerializable(PARAM_BEAN, bean);
		outState.putSerializable(ARGUMENT_KEY_INFO, info);

	}

	@Override
	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onError(Throwable ex) {
		// Errors are only logged; the screen keeps its last shown values.
		Log.e(TAG, "Error during update " + ex.getMessage());
		ex.printStackTrace();

	}

	@Override
	public void handleException(ApiException ex, byte caller) {
		Log.e(TAG, "Exception during update " + ex.getMessage());

	}

	@Override
	public void marketUpdated(List<StreamingPriceDTO> prices) {
		for (int i = 0; i < prices.size(); i++) {
			marketUpdated(prices.get(i));
		}

	}

	@Override
	public void updateMarketInformation(ApiMarketInformationDTO[] marketInfos) {

		// Skips replies that arrive after the fragment has left its activity.
		if (getActivity() == null) {
			return;
		}

		for (ApiMarketInformationDTO info : marketInfos) {
			// Stops at the first DTO for this market; any later entries in the array are ignored.
			if (bean.getMarketId() == info.getMarketId()) {
				updateMarketInformation(info);
				return;
			}
		}

	}

	@Override
	public void logIn(int resCode, String resErrMask) {
	}

	@Override
	public void showLatencyWarning() {
	}

}
