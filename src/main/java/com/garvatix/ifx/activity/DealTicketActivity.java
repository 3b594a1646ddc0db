/*
 * Shows a deal ticket whose pager holds a trade page (a blank placeholder when an existing order
 * is being edited), an order page and, once an OCO order is added, a second order page at index 2.
 * While resumed it streams prices for one market and forwards matching updates to the deal
 * fragments, which also get keyboard show and hide events measured from the root layout's height.
 * The order fragments call back through the OCO listener methods to add, cancel, read or submit
 * the OCO page. The ticket lives at fixed indexes, so page 1 is always the order page and a page
 * count above 2 means an OCO page exists.
 */
package com.garvatix.ifx.activity;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.NewStopLimitOrderRequestDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.DealTicketPagerAdapter;
import com.garvatix.ifx.activity.helper.StaticViewPagerAdapter;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.AppMetric;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.StateViewPager;

import java.util.List;

public class DealTicketActivity extends BaseTradeActivity implements MarketStreamingListener, OrderDealFragment.ControlOCOListener {
	private static final int ADAPTER_COUNT_WITHOUT_OCO = 2; 
	public static final int ORDER_FRAGMENT = 1;
	public static final String OPEN_FROM_ORDER_DIALOG="open_from_order_dialog";
	public static final String DISABLE_TICKET_CHANGE="disable_ticket_change";
	
	public static final int OCO_FRAGMENT = 2;
	public static final int TRADE_FRAGMENT = 0;
	private DealTicketPagerAdapter adapter;
	private ApiMarketInformationDTO info;
	private StateViewPager viewPager;
	private TabLayout tabLayout;

	private View root;
	private View mProgressIndicator;

	/**
	 * True when the intent carries an order bean, meaning an existing order is being edited rather
	 * than a new deal opened.
	 */
	private boolean orderEditingMode;
	/*
	 * 判断标签是否可以切换
	 * */
	private boolean changeTicketTypeProhibited=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On a landscape tablet the window is narrowed to 380 dp, pinned to the end edge and dims
		// what lies behind it at 0.75.
		if (isLandscape() && Common.isTablet(this)) {
			Window window = getWindow();
			WindowManager.LayoutParams windowParams = window.getAttributes();
			windowParams.dimAmount = 0.75f;
			windowParams.width = Common.dpToPx(380, this);
			windowParams.gravity = Gravity.END;
		}

		final TypedArray styledAttributes = obtainStyledAttributes(R.styleable.NavigationDrawerAttr);
		styledAttributes.recycle();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getController().addMarketStreamingListener(this);
		// Uses info set by buildLayout, so buildLayout must have run before the first resume.
		// Streaming is turned off again in onPause.
		getController().streamMarket(info.getMarketId(), true);
		getController().requestMarketStreamingCache(this, new int[]{info.getMarketId()});
	}

	@Override
	protected void onPause() {
		super.onPause();
		getController().streamMarket(info.getMarketId(), false);
		getController().removeMarketStreamingListener(this);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Controller.getInstance().stopPerformanceMeasuring(AppMetric.Type.DEAL_TICKET);
	}
	
	@Override
	protected void buildLayout(Bundle savedInstanceState) {
		setContentView(R.layout.screen_deal_tickets);
		
		ApiStopLimitOrderDTO editingOrder = (ApiStopLimitOrderDTO)getIntent().getSerializableExtra("com.garvatix.ifx.intent_extra.order_bean");
		orderEditingMode = getIntent().hasExtra("com.garvatix.ifx.intent_extra.order_bean");
		adapter = new DealTicketPagerAdapter(getSupportFragmentManager());
		
		// The blank placeholder keeps ORDER_FRAGMENT at 1 and OCO_FRAGMENT at 2 in both modes.
		// getDealFragment returns null for it, so it never receives price or keyboard events.
		if(orderEditingMode){
			// so it has same space
			adapter.addFragment(new Fragment(), "");
		}else{
			TradeFragment tradeFragment = TradeFragment.createInstance(getIntent().getExtras());
			adapter.addFragment(tradeFragment, getString(R.string.trade));
		}
		
		OrderDealFragment orderFragment = OrderDealFragment.createInstance(getIntent().getExtras());
		adapter.addFragment(orderFragment, getString(R.string.order));

		viewPager = (StateViewPager)findViewById(R.id.searchPager);
		viewPager.setAdapter(adapter);
		// Opens straight on the order tab when launched from the order dialog.
		if (getIntent().getBooleanExtra(OPEN_FROM_ORDER_DIALOG, false)) {
			viewPager.setCurrentItem(ORDER_FRAGMENT);
		}
		
		boolean willReturnWorkingOrders = getIntent().hasExtra("com.garvatix.ifx.intent_extra.main_order_id");
		
		if(orderEditingMode){
			// Adds an OCO page only when the edited order has a linked OCO order. addOCO returns
			// early on null.
			addOCO(editingOrder.getOcoOrder(), willReturnWorkingOrders);
		}

		mProgressIndicator = findViewById(R.id.indicator);
		
		tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		tabLayout.setupWithViewPager(viewPager);
		
		if(orderEditingMode){
			// Disables the trade tab. This overload also disables the whole pager, not just tab 0.
			setTabEnabled(0, false);
			
			// Without a main order id the ticket lands on the order page. With one, addOCOFragment
			// has already moved to the OCO page.
			if(!willReturnWorkingOrders){
				viewPager.setCurrentItem(ORDER_FRAGMENT);
			}
		}

		info = (ApiMarketInformationDTO) getIntent().getSerializableExtra("com.garvatix.ifx.intent_extra.market_info");
		
		// A missing market extra falls back to an empty DTO, so later getMarketId calls have an
		// object to read.
		if (info == null) {
			info = new ApiMarketInformationDTO();
		}
		
		setTitle(info.getName());

		root = findViewById(R.id.root);
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The root view's height minus the content root's height is taken as the keyboard
				// height. If 100 dp converts to 300 px, a difference of 720 px counts as shown and
				// 150 px does not.
				int heightDiff = root.getRootView().getHeight() - root.getHeight();
				boolean isKeyboardShown = heightDiff > Common.dpToPx(100, root.getContext());
				
				notifyKeyboardStateChanged(isKeyboardShown);
			}
		});
		
		enableAccountButton(false);
		
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// The flag is set before tabs are disabled, and both setTabEnabled overloads AND it in, so
		// later calls cannot re-enable switching.
		if (getIntent().getBooleanExtra(DISABLE_TICKET_CHANGE,false)) {
			changeTicketTypeProhibited=true;
			setTabEnabled(false);
		}
		mProgressIndicator.setVisibility(View.GONE);
	}

	/**
	 * eavesdrop prepareOptionsMenu
	 */
	@Override
	protected void prepareOptionsMenu(Menu menu) {
		super.prepareOptionsMenu(menu);
		ActivityHelper.showMenuItem(R.id.menu_email, menu, false);
		ActivityHelper.showMenuItem(R.id.tradeSettings, menu, true);
	}

	/**
	 * Reads the tab strip as the TabLayout's first child and enables or blocks every tab view. It
	 * also sets the pager's own enabled state.
	 */
	public void setTabEnabled(boolean isEnabled) {
		isEnabled=isEnabled&&(!changeTicketTypeProhibited);
		viewPager.setEnabled(isEnabled);
		LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
		for (int i = 0; i < tabStrip.getChildCount(); i++) {
			View tabView = tabStrip.getChildAt(i);
			setTabViewClickable(tabView, isEnabled);
		}
	}

	public void setTabEnabled(int position, boolean isEnabled) {
		isEnabled=isEnabled&&(!changeTicketTypeProhibited);
		viewPager.setEnabled(isEnabled);
		LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
		View tabView = tabStrip.getChildAt(position);
		setTabViewClickable(tabView, isEnabled);
	}

	/**
	 * A blocked tab gets a touch listener that consumes every event, so taps never reach it.
	 * Enabling passes null to drop that listener.
	 */
	private void setTabViewClickable(View view, boolean isClickable) {
		view.setEnabled(isClickable);
		final View.OnTouchListener handler = isClickable ? null : new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		};
		view.setOnTouchListener(handler);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.tradeSettings:
				if (Controller.getInstance().isPreloginMode()) {
					ActivityHelper.showLoginPrompt(this, R.string.login_prompt_manage_watchlists);
				} else {
					TradeSettingsActivity.launch(this);
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void notifyKeyboardStateChanged(boolean isShown) {
		// Visits indexes 0 to 2 inclusive. Missing or non-deal pages come back null and are
		// skipped.
		for (int i = 0; i <= OCO_FRAGMENT; i++) {
			BaseDealFragment fragment = getDealFragment(i);
			if (fragment != null) {
				fragment.keyboardIsShown(isShown);
			}
		}
	}

	BaseDealFragment getDealFragment(int position) {
		BaseDealFragment dealFragment = null;
		StaticViewPagerAdapter adapter = (StaticViewPagerAdapter)viewPager.getAdapter();
		
		// Guards both the index range and the type, so out-of-range indexes and the placeholder
		// page yield null instead of throwing.
		if (position >= 0 && position < adapter.getCount() && adapter.getFragment(position) instanceof BaseDealFragment) {
			dealFragment  = (BaseDealFragment)adapter.getFragment(position);
		}
		return dealFragment;
	}

	@Override
	protected void setColourScheme(int colourSchemeId) {
		super.setColourScheme(colourSchemeId);
		if (Common.isTablet(this)) {
			// Tablets switch to the dialog-style theme after the base scheme is applied.
			super.setTheme(R.style.ActivityDialog);
		}
	}

    @Override
    public void marketUpdated(StreamingPriceDTO marketUpdate) {
        // Drops updates for other markets and null updates.
        if ((info == null) || (marketUpdate == null) || (info.getMarketId() != marketUpdate.getMarketId())) {
            return;
        }
        
        // The loop bound is inclusive. Without OCO, count 1 reaches pages 0 and 1. With OCO, count
        // 2 also reaches page 2.
        int count = 1;
        if(hasOCORequest()){
            count = ADAPTER_COUNT_WITHOUT_OCO;
        }
        
		for (int i = 0; i <= count; i++) {
			BaseDealFragment fragment = getDealFragment(i);
			if (fragment != null) {
				fragment.marketUpdated(marketUpdate);
			}
		}
    }

	@Override
	public void marketUpdated(List<StreamingPriceDTO> marketUpdates) {
		// A null list is ignored, and each element goes through the single-update filter.
		if (marketUpdates != null) {
			for (StreamingPriceDTO streamingPriceDTO : marketUpdates) {
				marketUpdated(streamingPriceDTO);
			}
		}
	}

	@Override
	public int getMarketId() {
		return info.getMarketId();
	}

	@Override
	public void addOCO(String direction, int applicability, long endDate) {
		// Builds the OCO page from the intent extras plus the good-till and direction values. The
		// order bean is cleared so the new page is not given the order being edited. This path
		// always moves to the OCO page.
		Bundle bundle = getIntent().getExtras();

		bundle.putBoolean("extra_state_oco", true);
		bundle.putInt("OrderDealFragment_order_applicability", applicability);
		bundle.putLong("OrderDealFragment_order_end_date", endDate);
		bundle.putString("com.garvatix.ifx.intent_extra.trade_direction", direction);
		bundle.putSerializable("com.garvatix.ifx.intent_extra.order_bean", null);
		addOCOFragment(bundle, true);
	}
	
	private void addOCO(ApiStopLimitOrderDTO request, boolean willReturnWorkingOrders) {
		if(request == null){
			return;
		}
		
		Bundle bundle = getIntent().getExtras();

		bundle.putBoolean("extra_state_oco", true);
		// The edited order's linked OCO order is passed under its own key, and the order bean is
		// cleared.
		bundle.putSerializable("com.garvatix.ifx.intent_extra.oco_order_bean", request);
		bundle.putSerializable("com.garvatix.ifx.intent_extra.order_bean", null);
		
		addOCOFragment(bundle, willReturnWorkingOrders);
	}

	private void addOCOFragment(Bundle bundle, boolean willReturnWorkingOrders){
		OrderDealFragment orderFragment = OrderDealFragment.createInstance(bundle);
		
		// Retitles the order page and appends the OCO page at index 2. notifyDataSetChanged makes
		// the pager pick up the new count.
		adapter.setFragmentTitle(ORDER_FRAGMENT, getString(R.string.order1));
		adapter.addFragment(orderFragment, getString(R.string.order2));
		adapter.notifyDataSetChanged();

		if(willReturnWorkingOrders){
			viewPager.setCurrentItem(OCO_FRAGMENT);
		}
	}

	@Override
	public void cancelOCO() {
		// Moves off the OCO page before removing it, restores the single-order title, then lets
		// the order page refresh its OCO controls.
		viewPager.setCurrentItem(ORDER_FRAGMENT);
		adapter.setFragmentTitle(ORDER_FRAGMENT, getString(R.string.order));
		adapter.removeFragment(OCO_FRAGMENT);
		adapter.notifyDataSetChanged();
		
		OrderDealFragment orderFragment = (OrderDealFragment)adapter.getFragment(ORDER_FRAGMENT);
		orderFragment.updateOCOModeUI();
	}

	@Override
	public NewStopLimitOrderRequestDTO getOCORequest() {
		if(hasOCORequest()){
			OrderDealFragment orderFragment = (OrderDealFragment)adapter.getFragment(OCO_FRAGMENT);
			// Returns the OCO page's completed request, or null when no OCO page exists.
			return orderFragment.completeFillOrderRequest();
		}
		return null;
	}
	
	@Override
	public void doOrderOCOTrade() {
		OrderDealFragment orderFragment = (OrderDealFragment)adapter.getFragment(ORDER_FRAGMENT);
		
		// Editing sends an update of the order. Otherwise a new order is placed.
		if(orderFragment.isInEditingMode()){
			orderFragment.requestUpdateOrder();
		}else{
			orderFragment.doTrade();
		}
	}
	
	@Override
	public void updateOrderOCOTrade() {
		OrderDealFragment orderFragment = (OrderDealFragment)adapter.getFragment(ORDER_FRAGMENT);
		orderFragment.requestUpdateOrder();
	}
	
	@Override
	public boolean hasOCORequest() {
		// Two pages means trade and order only. A third can only be the OCO page.
		return adapter.getCount() > ADAPTER_COUNT_WITHOUT_OCO;
	}
	
	@Override
	public boolean isTradeMadeFromOCO() {
		return viewPager.getCurrentItem() == OCO_FRAGMENT;
	}

	@Override
	public void updateOCOGoodTill(int applicability, long endDate) {
		// Writes the new good-till values into the OCO page's arguments, then asks that page to
		// refresh its widget. Nothing happens without an OCO page.
		if(!hasOCORequest()) return;
		
		OrderDealFragment orderFragment = (OrderDealFragment)adapter.getFragment(OCO_FRAGMENT);
		Bundle bundle = orderFragment.getArguments();

		bundle.putInt("OrderDealFragment_order_applicability", applicability);
		bundle.putLong("OrderDealFragment_order_end_date", endDate);
		
		orderFragment.setArguments(bundle);
		orderFragment.updateGoodTillWidgetState();
	}
	
	public Fragment getCurrentFragment(){
		return adapter.getFragment(viewPager.getCurrentItem());
	}

	@Override
	public boolean fullRebuildRequired() {
		return false;
	}

	@Override
	protected boolean shouldClearQueueInOnPause() {
		return false;
	}
}
