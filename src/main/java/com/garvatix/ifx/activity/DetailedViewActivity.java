/*
 * Shows one market in four tabs (details, price alert, news, market information) inside a
 * non-swipeable pager. onStart makes a fresh StreamingPriceDTO for the current market id,
 * registers this activity as a listener and requests market information. updateMarketInformation
 * copies name and precision into that bean and then requests watchlists. updateWatchlists marks
 * watchlists as loaded, builds the pager through applyData and sets the star icon. onPause and
 * configuration changes remember the selected tab, and onStop unregisters the listeners and
 * reports which tabs were opened.
 */
package com.garvatix.ifx.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.content.res.AppCompatResources;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.StaticViewPagerAdapter;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.BaseRequest;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.WatchlistsListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.WatchlistPopupManager;
import com.garvatix.ifx.view.NonSwipeableStateViewPager;
import com.garvatix.ifx.view.TooltipStateListener;
import com.garvatix.ifx.view.tradingView.TradingView;

public class DetailedViewActivity extends ThemeLanguageAwareActivity
		implements WatchlistsListener, MarketInformationListener,
		PriceAlertDealTicketFragment.AlertPlaceListener, TooltipStateListener {

	/**
	 * Tab indices must match the order in which applyData adds fragments to the adapter.
	 */
	public static final int FRAGMENT_DETAILED_VIEW = 0;
	public static final int FRAGMENT_PRICE_ALERT = 1;
	public static final int FRAGMENT_NEWS = 2;
	public static final int FRAGMENT_MARKET_INFORMATION = 3;

	/**
	 * A limit of four keeps every other tab's fragment alive while one is shown.
	 */
	private static final int OFFSCREEN_FRAGMENT_PAGE_LIMIT = FRAGMENT_MARKET_INFORMATION + 1;

	/**
	 * Until the first watchlist callback sets this, showLoadingIndicator keeps the indicator
	 * visible even when asked to hide it.
	 */
	private boolean isWatchListLoaded = false;
	private View mEmptyView;
	private View mProgressIndicator;
	private NonSwipeableStateViewPager mPager;

	/**
	 * Reselected by applyData. It is saved in onPause and onConfigurationChanged, and set to the
	 * alert tab when the activity is launched with addPriceAlert.
	 */
	private int mCurrentPage = FRAGMENT_DETAILED_VIEW;

	private MenuItem addToWathlistMenuItem;

	private StreamingPriceDTO bean;
	private ApiMarketInformationDTO info;

	private boolean isAddedToWatchlist = false;

	private WatchlistPopupManager mWatchlistManager;

	private boolean isAlertViewed = false;
	private boolean isNewsViewed = false;
	private boolean isMarketInfoViewed = false;
	private StaticViewPagerAdapter adapter;
	private ImageView addToWathlistMenuIcon;
	private String targetDirection;

	private Drawable starDrawable;
	private Drawable starDrawableFill;

	/**
	 * -1 means not read yet; once set it survives layout rebuilds, so buildLayout reads the intent
	 * extra only the first time.
	 */
	private int mCurrentMarket = -1;


	public static void intentActivity(Context context, int[] marketIds,
									  int position) {
		Intent intent = new Intent(context, DetailedViewActivity.class);
		intent.putExtra("com.garvatix.ifx.intent_extra.detailed_view_items", marketIds);
		intent.putExtra("com.garvatix.ifx.intent_extra.detailed_view_position", position);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWatchlistManager = new WatchlistPopupManager(this);

		TrackingUtils.sendUserEvent("Trading Platform", "View Changes",
				"Detailed View", Controller.getInstance().getLegalPartyUniqueReference());
	}

	@Override
	protected void buildLayout(Bundle savedInstanceState) {
		setContentView(R.layout.screen_detailed_view);

		// mPager is null only on the first build, so the addPriceAlert extra picks the starting
		// tab once and later rebuilds keep the remembered page.
		if (mPager == null && getIntent().getBooleanExtra("addPriceAlert", false)) {
			mCurrentPage = FRAGMENT_PRICE_ALERT;
			targetDirection = getIntent().getStringExtra("com.garvatix.ifx.intent_extra.trade_direction");
		}

		mProgressIndicator = findViewById(R.id.indicator);
		mEmptyView = findViewById(android.R.id.empty);

		// Pager already exists: bind the new layout's pager and rebuild the adapter
		if (mPager != null) {
			mPager = (NonSwipeableStateViewPager) findViewById(R.id.historyPager);
			mPager.setOffscreenPageLimit(OFFSCREEN_FRAGMENT_PAGE_LIMIT);

			// Clearing the adapter makes applyData create new fragments for the new pager. On the
			// first build this block is skipped, and the adapter is created later, when watchlists
			// arrive.
			adapter = null;
			applyData();
		}

		mPager = (NonSwipeableStateViewPager) findViewById(R.id.historyPager);
		mPager.setOffscreenPageLimit(OFFSCREEN_FRAGMENT_PAGE_LIMIT);
		mPager.setExcludeFromScroll(TradingView.class);

		if(mCurrentMarket == -1) {
			mCurrentMarket = getIntent().getIntExtra("com.garvatix.ifx.intent_extra.detailed_view_position", -1);
		}

		setTitle(R.string.detailed_view);

		enableAccountButton(false);

		// The star icons come from theme attributes so they follow the active theme; the
		// TypedArray is recycled right after the two lookups.
		TypedArray navigationDrawerAttr = obtainStyledAttributes(R.styleable.NavigationDrawerAttr);
		starDrawable = AppCompatResources.getDrawable(this, navigationDrawerAttr.getResourceId(R.styleable.NavigationDrawerAttr_iconStarOutline, -1));
		starDrawableFill = AppCompatResources.getDrawable(this, navigationDrawerAttr.getResourceId(R.styleable.NavigationDrawerAttr_iconStarFilled, -1));
		navigationDrawerAttr.recycle();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The page is captured before super runs so that a rebuild, which ends in applyData
		// calling setCurrentItem(mCurrentPage), returns to the same tab.
		if (mPager != null) {
			mCurrentPage = mPager.getCurrentItem();
		}
		super.onConfigurationChanged(newConfig);
		mWatchlistManager.dismissNotForce();
	}

	/**
	 * The result comes back through updateMarketInformation, which in turn requests watchlists.
	 */
	public void loadMarketInformation() {
		showLoadingIndicator(true);
		mEmptyView.setVisibility(View.GONE);

		getController().requestMarketInformation(mCurrentMarket);
	}

	/**
	 * Hides the indicator only if watchlists are loaded, and shows the empty view for market id 0.
	 * The adapter is created once per pager and needs a non-null bean, which onStart provides; tab
	 * setup and page selection run on every call.
	 */
	public void applyData() {
		showLoadingIndicator(false);
		if (mCurrentMarket == 0) {
			mEmptyView.setVisibility(View.VISIBLE);
		}

		if(adapter == null) {
			adapter = new StaticViewPagerAdapter(getSupportFragmentManager());

			adapter.addFragment(DetailedViewFragment.constructFragment(bean), getString(R.string.details));
			adapter.addFragment(PriceAlertDealTicketFragment.constructFragment(info, targetDirection), getString(R.string.alert_screen_title));
			adapter.addFragment(NewsListFragment.constructFragment("market", info), getString(R.string.news_title));
			adapter.addFragment(MarketInformationFragment.constructFragment(bean.getMarketId()), getString(R.string.market_information));

			mPager.setAdapter(adapter);
		}

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		tabLayout.setupWithViewPager(mPager);
		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		tabLayout.setMinimumWidth(mPager.getWidth());
		mPager.setCurrentItem(mCurrentPage);

		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			public void onPageSelected(int position) {

			}
		});

		mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			// These flags are reported by the market-viewed event in onStop; position 0, the
			// details tab, is not tracked.
			@Override
			public void onPageSelected(int position) {
				switch (position) {
					case FRAGMENT_PRICE_ALERT:
						isAlertViewed = true;
						break;
					case FRAGMENT_NEWS:
						isNewsViewed = true;
						break;
					case FRAGMENT_MARKET_INFORMATION:
						isMarketInfoViewed = true;
						break;
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// Ends the market-detail load timing once the pager content is in place.
		AppAnalyzer.stop(AppAnalyzer.KEY_MARKET_DETAIL_LOAD);
	}

	private Drawable getAddToWathlistIcon(boolean isAddedToWatchlist) {
		return isAddedToWatchlist ? starDrawableFill : starDrawable;
	}

	/**
	 * Hides the email item and shows the watchlist action. The popup is reopened when the manager
	 * reports isFinishedNotForce, which pairs with dismissNotForce in onConfigurationChanged.
	 */
	@Override
	protected void prepareOptionsMenu(Menu menu) {
		super.prepareOptionsMenu(menu);
		ActivityHelper.showMenuItem(R.id.menu_email, menu, false);
		addToWathlistMenuItem = ActivityHelper.showMenuItem(R.id.action_add_to_watchlist, menu, true);

		if (addToWathlistMenuItem != null) {
			final View actionView = addToWathlistMenuItem.getActionView();

			if (mWatchlistManager.isFinishedNotForce()) {
				showWatchListPopup(actionView, bean.getMarketId());
			}

			addToWathlistMenuIcon = (ImageView) actionView.findViewById(R.id.action_add_to_watchlist_icon);
			setIcon(addToWathlistMenuIcon, getAddToWathlistIcon(isAddedToWatchlist));

			actionView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicks are ignored while the progress indicator is visible; in pre-login
					// mode a login prompt replaces the popup.
					if (mProgressIndicator.getVisibility() != View.VISIBLE) {
						if (Controller.getInstance().isPreloginMode()) {
							ActivityHelper.showLoginPrompt(DetailedViewActivity.this, R.string.login_prompt_manage_watchlists);
						} else {
							showWatchListPopup(v, bean.getMarketId());
						}
					}
				}
			});

		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Removes the listeners that onStart added, so callbacks stop while the activity is not
		// visible.
		getController().removeWatchlistsListener(this);
		getController().removeMarketInformationListener(this);
		if (info != null && info.getName() != null) {
			LocalyticsUtils.tagMarketViewedEvent(info.getName(), isAlertViewed, isNewsViewed, isMarketInfoViewed);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A new bean on each start has no market name, so updateMarketInformation will again
		// accept the matching DTO and refill it.
		bean = new StreamingPriceDTO();
		bean.setMarketId(mCurrentMarket);

		Controller.getInstance().setOrigin("origin56");

		getController().setCurrActionState((byte) 4);
		getController().addWatchlistsListener(this);
		getController().addMarketInformationListener(this);
		loadMarketInformation();

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mPager != null) {
			mCurrentPage = mPager.getCurrentItem();
		}
		// Streaming subscriptions are dropped whenever the screen is left.
		getController().unsubscribeFromAllMarkets();
	}

	@Override
	public void updateWatchlists(ApiClientAccountWatchlistDTO[] watchlists) {
		// The flag is set before applyData so its showLoadingIndicator(false) call actually hides
		// the indicator.
		isWatchListLoaded = true;
		applyData();
		mWatchlistManager.setWatchLists(watchlists);
		// The star is filled only when the current market appears in one of the received
		// watchlists.
		if (mWatchlistManager.isAddedToWatchlists(bean.getMarketId())) {
			isAddedToWatchlist = true;
		} else {
			isAddedToWatchlist = false;
		}
		setIcon(addToWathlistMenuIcon, getAddToWathlistIcon(isAddedToWatchlist));

	}

	/**
	 * Visible if asked for or if watchlists have not arrived. For example, (false, not loaded)
	 * shows it, and (false, loaded) hides it.
	 */
	private void showLoadingIndicator(boolean isShowLoadingIndicator) {
		if (isShowLoadingIndicator || !isWatchListLoaded) {
			mProgressIndicator.setVisibility(View.VISIBLE);
		} else {
			mProgressIndicator.setVisibility(View.GONE);
		}
	}

	@Override
	public void onError(BaseRequest request, Throwable t) {
		// Only failed watchlist requests close the popup; other request errors change nothing
		// here.
		if (request instanceof CommonController.WatchlistsRequest) {
			mWatchlistManager.dismiss();
		}
	}

	@Override
	public void updateMarketInformation(ApiMarketInformationDTO[] dtos) {

		// Applies only the first DTO whose id matches, and only while the bean has no name yet.
		// For example, with bean id 5 and DTO ids [3, 5], the second DTO is applied and the loop
		// stops.
		for (ApiMarketInformationDTO dto : dtos) {
			if (bean.getMarketId() == dto.getMarketId() && TextUtils.isEmpty(bean.getMarketName())) {
				updateMarketInformation(dto);
				break;
			}
		}
	}

	/**
	 * Integer.parseInt throws NumberFormatException if the decimal-places string is not numeric.
	 * Watchlists are requested even when the ids do not match.
	 */
	private void updateMarketInformation(ApiMarketInformationDTO info) {
		if (bean != null && bean.getMarketId() == info.getMarketId()) {
			setTitle(info.getName());
			this.info = info;
			bean.setMarketName(info.getName());
			bean.setShortName(info.getMobileShortName());
			bean.setPriceDecimalPlaces(Integer.parseInt(info.getPriceDecimalPlaces()));
		}
		getController().requestWatchlists(false);
	}

	public void showWatchListPopup(View anchor, int marketId) {
		mWatchlistManager.show(anchor, marketId);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(adapter!=null){
			// The price-alert fragment's state is written into the activity bundle, and
			// onRestoreInstanceState hands it back through loadState.
			Fragment fragment = adapter.getItem(FRAGMENT_PRICE_ALERT);
			if(fragment != null){
				fragment.onSaveInstanceState(outState);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// If the adapter has not been built yet, the saved alert state is not restored.
		if(savedInstanceState!=null  && adapter != null){
			Fragment fragment = adapter.getItem(FRAGMENT_PRICE_ALERT);
			if(fragment != null){
				((PriceAlertDealTicketFragment)fragment).loadState(savedInstanceState);
			}
		}
	}

	@Override
	public void onAlertPlaced() {
		// When opened only to add an alert, the activity returns RESULT_OK and closes; otherwise
		// it switches back to the details tab.
		if (getIntent().getBooleanExtra("addPriceAlert", false)) {
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			mPager.setCurrentItem(FRAGMENT_DETAILED_VIEW);
		}
	}

	@Override
	protected void onNavigationDrawerClosed() {
		super.onNavigationDrawerClosed();
		// Before market data and watchlists arrive there are no fragments to notify.
		if (adapter == null) {
			return;
		}
		DetailedViewFragment detailedViewFragment = (DetailedViewFragment) adapter.getItem(FRAGMENT_DETAILED_VIEW);
		if(detailedViewFragment != null) {
			detailedViewFragment.initTooltipIfNeed();
		}
	}

	@Override
	public boolean isShowTooltipAllowed() {
		// Tooltips are held back while the drawer is open; onNavigationDrawerClosed then asks the
		// details fragment to show its tooltip.
		return !isNavigationDrawerVisible();
	}
}
