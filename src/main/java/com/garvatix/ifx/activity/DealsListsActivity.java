/*
 * Shows open positions and active orders as two pages of a tab-backed pager. The title and
 * selected menu action follow the selected page, and page views and selections are reported to
 * analytics. The selected page survives recreation through the saved-state bundle. Account
 * switches re-filter both list fragments.
 */
package com.garvatix.ifx.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Menu;

import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.StaticViewPagerAdapter;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.AppAnalyzer;

/*
 * DealsListsActivity displays two lists - for Positions and Orders
 */
public class DealsListsActivity extends ThemeLanguageAwareActivity implements ViewPager.OnPageChangeListener {
	public static final String EXTRA_ORDERS_MODE="com.garvatix.ifx.activity.DealsListsActivity.EXTRA_ORDERS_MODE";
	private static final String EXTRA_SELECTED_FRAGMENT = "com.garvatix.ifx.activity.DealsListsActivity.EXTRA_SELECTED_FRAGMENT";
	
	/*
	 * Tab positions
	 */
	private static final int POSITIONS_FRAGMENT = 0;
	private static final int ORDERS_FRAGMENT = 1;

	private StaticViewPagerAdapter adapter;
	private ViewPager viewPager;
	/**
	 * Holds a page index waiting to be applied by buildLayout. -1 means none is waiting.
	 */
	private int restoredSelectedItem = -1;
	private boolean isPositionLocalyticSended;
	private boolean isOrderLocalyticSended;
	private TabLayout tabLayout;
	

	@Override
	protected void buildLayout(Bundle savedInstanceState) {
		setContentView(R.layout.screen_two_tabs_layouts);
		
		// Reads a saved page index from the saved state, or from the intent extras on a fresh
		// start.
		restoreState(savedInstanceState != null ? savedInstanceState : getIntent().getExtras());
		
		adapter = new StaticViewPagerAdapter(getSupportFragmentManager());
		BaseDealListFragment positionsFragment = PositionsListFragment.createInstance();
		
		adapter.addFragment(positionsFragment, getString(R.string.open_positions));
		
		// On recreation each list fragment gets the saved bundle to restore its own state.
		if (savedInstanceState != null) {
			positionsFragment.onRestoreFragment(savedInstanceState);
		}
		
		BaseDealListFragment orderFragment = OrderListFragment.createInstance();
		
		adapter.addFragment(orderFragment, getString(R.string.active_orders));

		if (savedInstanceState != null) {
			orderFragment.onRestoreFragment(savedInstanceState);
		}
		
		viewPager = (ViewPager)findViewById(R.id.searchPager);
		viewPager.setAdapter(adapter);
		
		// Orders mode opens on the orders page with the orders title and action, instead of the
		// positions defaults.
		if(getIntent().hasExtra(EXTRA_ORDERS_MODE)){
			viewPager.setCurrentItem(ORDERS_FRAGMENT);
			setTitle(getString(R.string.menu_orders));
			/**
			 * The extra is consumed here so that it is not applied again
			 * when the activity is rebuilt from the same intent.
			 */
			getIntent().removeExtra(EXTRA_ORDERS_MODE);
			setActionSelected(R.id.menu_orders);
		}else{
			setActionSelected(R.id.menu_positions);
			setTitle(R.string.positions);
		}
		
		// The listener is registered before the restored page is applied. Restoring a page other
		// than the current one therefore runs onPageSelected and updates title and action.
		viewPager.addOnPageChangeListener(this);
		// Applies the restored index only when it is within the page count, then resets it. For
		// example, a saved 1 with two pages selects orders, while -1 or 5 is ignored.
		if (restoredSelectedItem >= 0 && restoredSelectedItem < viewPager.getAdapter().getCount()) {
			viewPager.setCurrentItem(restoredSelectedItem);
			restoredSelectedItem = -1;
		}

		
		tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		tabLayout.setupWithViewPager(viewPager);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
    	outState.putInt(EXTRA_SELECTED_FRAGMENT, viewPager.getCurrentItem());
	}
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	// Stores the saved page index in the field buildLayout reads.
    	restoreState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    private void restoreState(Bundle bundle) {
    	// A null bundle leaves the field unchanged. A bundle without the key gives -1.
    	if (bundle != null) {
    		restoredSelectedItem = bundle.getInt(EXTRA_SELECTED_FRAGMENT, -1);
    	}
    }
    
	/**
	 * eavesdrop prepareOptionsMenu
	 */
	@Override
	protected void prepareOptionsMenu(Menu menu) {
		super.prepareOptionsMenu(menu);
		ActivityHelper.showMenuItem(R.id.menu_email, menu, false);
	}

	/**
	 * Tags a Localytics page view once each time the scrolled page
	 * switches between positions and orders.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Position 0 tags Positions and any other position tags Orders. Each tag clears the
		// other's flag, so they alternate.
		if(position==0){
			if(!isPositionLocalyticSended){
				LocalyticsUtils.tagPageViewedEvent("Positions");
				isPositionLocalyticSended=true;
				isOrderLocalyticSended=false;
			}
		}else{
			if(!isOrderLocalyticSended){
				LocalyticsUtils.tagPageViewedEvent("Orders");
				isOrderLocalyticSended=true;
				isPositionLocalyticSended=false;
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Updates the title and the selected menu action when the user selects
	 * the first or second page
	 * 
	 * @param position
	 *            - position
	 */
	@Override
	public void onPageSelected(int position) {
		// Position 0 is positions and any other index is treated as orders.
		if (position == POSITIONS_FRAGMENT) {
			setTitle(getString(R.string.positions));
			setActionSelected(R.id.menu_positions);
			TrackingUtils.sendUserEvent("Trading Platform", "Workspace Configuration", "Positions", Controller.getInstance().getLegalPartyUniqueReference());
			AppAnalyzer.start(AppAnalyzer.getPositionAndOrdersKey(this));
		} else {
			setTitle(getString(R.string.menu_orders));
			setActionSelected(R.id.menu_orders);
			TrackingUtils.sendUserEvent("Trading Platform", "Workspace Configuration", "Orders", Controller.getInstance().getLegalPartyUniqueReference());
			AppAnalyzer.start(AppAnalyzer.KEY_ORDERS_LOAD);
		}
	}
	
	public void tradingAccountSwitched(String id) {
		super.tradingAccountSwitched(id);
		// With multiple accounts the lists are filtered by the newly switched trading account.
		if (getController().isMultipleAccount()) {
			applyFilter(id);
		}
	};
	
	public void clientAccountSwitched(String id) {
		super.clientAccountSwitched(id);
		// With a single account the lists are filtered by the session's current account id.
		if (!getController().isMultipleAccount()) {
			applyFilter(getSessionSettings().getCurrentAccountId());
		}
	};
	
	private void applyFilter(String id) {
		// Does nothing before buildLayout creates the adapter. Both pages are list fragments, so
		// the cast holds for each one.
		if (adapter != null) {
			for(int i = 0; i < adapter.getCount(); i++) {
				BaseDealListFragment fragment = (BaseDealListFragment) adapter.getItem(i);
				fragment.applyFilter(id);
			}
		}
	}
}
