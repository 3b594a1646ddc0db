/*
 * Hosts a two-page pager of history lists, trade history at index 0 and order history at index 1,
 * linked to a tab strip, and restores the selected page when the activity is recreated. On an
 * account switch it passes an account id to every page's applyFilter through the pager's adapter.
 * Whether a trading-account or client-account switch triggers that depends on the controller's
 * multiple-account flag.
 */
package com.garvatix.ifx.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Menu;

import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.StaticViewPagerAdapter;
import com.garvatix.ifx.controller.Controller;

public class TradeHistoryActivity extends ThemeLanguageAwareActivity {

    /**
     * Written in onSaveInstanceState and read back in buildLayout, so both must use this same key.
     */
    private static final String SELECTED_TAB_STATE_KEY = "selected_tab_state_key";
    private static final int DEFAULT_SELECTED_TAB = 0;
    private ViewPager mPager;

    @Override
    protected void onPause() {
        super.onPause();

        // In prelogin mode the listener is left alone; otherwise it is cleared so a paused screen
        // stops receiving trade history results.
        if (!Controller.getInstance().isPreloginMode()) {
            getController().setTradeHistoryListener(null);
        }
    }

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        getSessionSettings().setTradeHistoryDefault(true);
        setContentView(R.layout.screen_history);

        LocalyticsUtils.tagPageViewedEvent("History");

        mPager = (ViewPager) findViewById(R.id.historyPager);
        // A limit of 2 exceeds the two pages added below, so neither page's fragment view is
        // destroyed while switching tabs.
        mPager.setOffscreenPageLimit(2);

        setTitle(R.string.menu_history);

        enableAccountButton(true);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(mPager);

        StaticViewPagerAdapter fragmentsAdapter = new StaticViewPagerAdapter(getSupportFragmentManager());

        // The order of addFragment calls fixes the tab indices: trade history is 0, matching
        // DEFAULT_SELECTED_TAB, and order history is 1.
        fragmentsAdapter.addFragment(TradeHistoryFragment.constructFragment(), getString(R.string.trade_history));
        fragmentsAdapter.addFragment(OrderHistoryFragment.constructFragment(), getString(R.string.order_history));

        mPager.setAdapter(fragmentsAdapter);

        int selectedTab = DEFAULT_SELECTED_TAB;

        // A fresh launch has no saved state and opens page 0; after recreation on the order tab,
        // the saved 1 is restored.
        if (savedInstanceState != null) {
            selectedTab = savedInstanceState.getInt(SELECTED_TAB_STATE_KEY, DEFAULT_SELECTED_TAB);
        }
        mPager.setCurrentItem(selectedTab);
    }

    @Override
    public void tradingAccountSwitched(String accountId) {
        super.tradingAccountSwitched(accountId);

        // With multiple accounts, the pages are filtered by the trading account that was just
        // switched to.
        if (getController().isMultipleAccount()) {
            applyFilter(accountId);
        }
    }

    @Override
    public void clientAccountSwitched(String accountId) {
        super.clientAccountSwitched(accountId);
        // With a single account, a client switch refilters by the session's current account id
        // rather than the id passed in.
        if (!getController().isMultipleAccount()) {
            applyFilter(getSessionSettings().getCurrentAccountId());
        }
    }

    /**
     * Each page is cast to BaseHistoryFragment, so every page added in buildLayout must extend it.
     * Nothing happens while the pager has no adapter.
     */
    private void applyFilter(String accountId) {
        StaticViewPagerAdapter fragmentsAdapter = (StaticViewPagerAdapter) mPager.getAdapter();

        if (fragmentsAdapter != null) {
            for (int i = 0; i < fragmentsAdapter.getCount(); i++) {
                ((BaseHistoryFragment)fragmentsAdapter.getItem(i)).applyFilter(accountId);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Falls back to page 0 if the pager was never built.
        outState.putInt(SELECTED_TAB_STATE_KEY, mPager == null ? DEFAULT_SELECTED_TAB : mPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void prepareOptionsMenu(Menu menu) {
        super.prepareOptionsMenu(menu);
        // No Email in History screen for both tabs
        ActivityHelper.showMenuItem(R.id.menu_email, menu, false);
    }

    @Override
    public void onBackPressed() {
        // Back is routed through the shared main-screen helper instead of the default finish.
        ActivityHelper.onMainScreenBackPressed(this);
    }

}
