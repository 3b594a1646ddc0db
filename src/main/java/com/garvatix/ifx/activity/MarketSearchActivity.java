/*
 * Hosts a two-page pager for finding markets, with a text search page and a browse page. It runs
 * in one of three modes, set from saved state or launch extras: normal, add-to-watchlist or
 * add-price-alert. buildLayout restores the mode flags first, because both pages are created with
 * them and add-to-watchlist mode starts a watchlists request before the pager exists. Watchlist
 * replies arrive in updateWatchlists. In add-to-watchlist mode with a held watchlist they refresh
 * that watchlist and its check manager; otherwise they feed the popup manager. Account switches,
 * saved state and list refreshes are passed to both pages by index, and checked market ids go to
 * the controller on pause.
 */
package com.garvatix.ifx.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.StaticViewPagerAdapter;
import com.garvatix.ifx.activity.helper.WatchlistCheckManager;
import com.garvatix.ifx.activity.helper.WatchlistManagerHolder;
import com.garvatix.ifx.controller.BaseRequest;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.WatchlistsListener;
import com.garvatix.ifx.tooltip.TooltipPreferenceHelper;
import com.garvatix.ifx.util.WatchlistPopupManager;
import com.garvatix.ifx.view.TooltipStateListener;

public class MarketSearchActivity extends ThemeLanguageAwareActivity implements ViewPager.OnPageChangeListener, WatchlistsListener,
        WatchlistManagerHolder, WatchlistCheckManager.IWatchListCheckmanagerListener,
        BaseSearchFragment.IDataAvailableProvider, TooltipStateListener {

    /**
     * Adapter positions of the two pages. Every loop over the pages runs from SEARCH_FRAGMENT to
     * BROWSE_FRAGMENT inclusive, so it relies on buildLayout adding exactly these two pages in
     * this order.
     */
    private static final int SEARCH_FRAGMENT = 0;
    private static final int BROWSE_FRAGMENT = 1;

    /**
     * Only the presence of this extra is tested; its value is never read.
     */
    public static final String EXTRA_BROWSE_MODE = "com.garvatix.ifx.activity.MarketSearchActivity.EXTRA_BROWSE_MODE";

    /**
     * Watchlist being edited in add-to-watchlist mode. A non-null value is what
     * isHoldWatchlistToAdd reports, and updateWatchlists replaces it with the fresh copy whose id
     * matches.
     */
    private ApiClientAccountWatchlistDTO watchlist;

    private static final String origin = "origin23";

    /**
     * Read under the key "addToWatchlist" by restoreState. A missing key leaves it false.
     */
    private boolean addToWatchlistMode = false;

    /**
     * Either flag shows the done menu item and makes back finish the activity instead of using
     * main-screen handling.
     */
    private boolean addPriceAlertMode = false;

    private ViewPager viewPager;

    private WatchlistPopupManager mWatchlistPopupManager;

    /**
     * Created only in add-to-watchlist mode, in buildLayout or lazily in updateWatchlists, so
     * getCheckManager returns null in the other modes.
     */
    private WatchlistCheckManager mWatchlistCheckManager;

    private static final String EXTRA_SELECTED_FRAGMENT = "com.garvatix.ifx.activity.MarketSearchActivity.EXTRA_SELECTED_FRAGMENT";

    /**
     * Page index from saved state; -1 means none. buildLayout applies it once and resets it to -1.
     */
    private int restoredSelectedItem = -1;

    private TabLayout tabLayout;

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        setContentView(R.layout.screen_market_search_redesigned);

        // A recreated activity reads the saved bundle; a fresh one reads the launch extras, so
        // both sources use the same keys.
        restoreState(savedInstanceState != null ? savedInstanceState : getIntent().getExtras());

        mWatchlistPopupManager = new WatchlistPopupManager(this);

        // In this mode the listener is registered once here and kept until updateWatchlists
        // handles a reply or onDestroy runs. Normal mode registers it in onResume instead.
        if (addToWatchlistMode) {
            mWatchlistCheckManager = new WatchlistCheckManager(watchlist);
            mWatchlistCheckManager.setWatchlistManagerListener(this);

            getController().addWatchlistsListener(this);
            getController().requestWatchlists(false);
        }

        StaticViewPagerAdapter adapter = new StaticViewPagerAdapter(getSupportFragmentManager());
        BaseSearchFragment fragment = MarketSearchFragment.createInstance(addToWatchlistMode, addPriceAlertMode);
        adapter.addFragment(fragment, getString(R.string.search));
        // Both pages restore from the same activity bundle, each reading its own keys.
        if (savedInstanceState != null) {
            fragment.onRestoreFragment(savedInstanceState);
        }
        fragment = BrowseSearchFragment.createInstance(addToWatchlistMode, addPriceAlertMode);
        adapter.addFragment(fragment, getString(R.string.browse));
        if (savedInstanceState != null) {
            fragment.onRestoreFragment(savedInstanceState);
        }

        viewPager = (ViewPager) findViewById(R.id.searchPager);
        viewPager.setAdapter(adapter);

        // The browse extra is removed after use so it is not applied again. A valid restored page
        // index, checked next, still overrides it.
        if (getIntent().hasExtra(EXTRA_BROWSE_MODE)) {
            viewPager.setCurrentItem(BROWSE_FRAGMENT);
            getIntent().removeExtra(EXTRA_BROWSE_MODE);
            setActionSelected(R.id.menu_browse);
        } else {
            setActionSelected(R.id.menu_search);
        }
        // The range check skips -1 and any index past the two pages.
        if (restoredSelectedItem >= 0 && restoredSelectedItem < viewPager.getAdapter().getCount()) {
            viewPager.setCurrentItem(restoredSelectedItem);
            restoredSelectedItem = -1;
        }

        // The listener is added after the initial setCurrentItem calls, so those calls do not
        // reach onPageSelected; the title is set explicitly below.
        viewPager.addOnPageChangeListener(this);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        setTitle(R.string.find_a_market);
    }

    @Override
    public void tradingAccountSwitched(String tradingAccountName) {
        super.tradingAccountSwitched(tradingAccountName);
        StaticViewPagerAdapter adapter = (StaticViewPagerAdapter) viewPager.getAdapter();
        // Pages the adapter returns no fragment for are skipped.
        for (int i = SEARCH_FRAGMENT; i <= BROWSE_FRAGMENT; i++) {
            BaseSearchFragment fragment = (BaseSearchFragment) adapter.getFragment(i);
            if (fragment != null) {
                fragment.tradingAccountSwitched(tradingAccountName);
            }
        }
    }

    @Override
    public void clientAccountSwitched(String clientAccountName) {
        super.clientAccountSwitched(clientAccountName);
        StaticViewPagerAdapter adapter = (StaticViewPagerAdapter) viewPager.getAdapter();
        for (int i = SEARCH_FRAGMENT; i <= BROWSE_FRAGMENT; i++) {
            BaseSearchFragment fragment = (BaseSearchFragment) adapter.getFragment(i);
            if (fragment != null) {
                fragment.clientAccountSwitched(clientAccountName);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Controller.getInstance().setOrigin(origin);

        // In normal mode the listener lives only while resumed, matched by the removal in onPause;
        // its replies go to the popup manager.
        if (!addToWatchlistMode) {
            getController().addWatchlistsListener(this);
            getController().requestWatchlists(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Checked ids are sent on every pause. Finishing through the done item or back also passes
        // through here.
        if (addToWatchlistMode && watchlist != null) {
            updateWatchlistMarketList();
        }

        if (!addToWatchlistMode) {
            getController().removeWatchlistsListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in buildLayout. updateWatchlists may already have removed
        // the listener.
        if (addToWatchlistMode) {
            getController().removeWatchlistsListener(this);
        }
        super.onDestroy();
    }

    @Override
    protected boolean layoutRebuildNeeded() {
        return false;
    }

    /**
     * Update watchlist items if watchlist flow was selected
     */
    private void updateWatchlistMarketList() {
        // The check manager is null outside add-to-watchlist mode.
        if (addToWatchlistMode && mWatchlistCheckManager != null) {
            getController().updateWatchlistItems(watchlist, mWatchlistCheckManager.getCheckedIds());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are the ones restoreState reads back.
        outState.putBoolean("addToWatchlist", addToWatchlistMode);
        outState.putBoolean("addPriceAlert", addPriceAlertMode);
        outState.putInt(EXTRA_SELECTED_FRAGMENT, viewPager.getCurrentItem());
        if (watchlist != null) {
            outState.putSerializable("watchlistInfo", watchlist);
        }

        // Each page writes its own keys into this shared bundle, which buildLayout later hands
        // back to both pages.
        for (int i = SEARCH_FRAGMENT; i <= BROWSE_FRAGMENT; i++) {
            getSearchFragment(i).onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mWatchlistPopupManager.dismissNotForce();
    }

    private void restoreState(Bundle savedInstanceState) {
        // Missing flags read as false and a missing page index as -1; the held watchlist is only
        // replaced when its key is present.
        if (savedInstanceState != null) {
            addToWatchlistMode = savedInstanceState.getBoolean("addToWatchlist");
            addPriceAlertMode = savedInstanceState.getBoolean("addPriceAlert");
            if (savedInstanceState.containsKey("watchlistInfo")) {
                watchlist = (ApiClientAccountWatchlistDTO) savedInstanceState.getSerializable("watchlistInfo");
            }
            restoredSelectedItem = savedInstanceState.getInt(EXTRA_SELECTED_FRAGMENT, -1);
        }
    }

    @Override
    protected void prepareOptionsMenu(Menu menu) {
        super.prepareOptionsMenu(menu);
        // The done item is visible only in the add-to-watchlist or add-price-alert flow.
        ActivityHelper.showMenuItem(R.id.menu_done, menu, addToWatchlistMode || addPriceAlertMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done just finishes; onPause then sends the checked ids.
        if (R.id.menu_done == item.getItemId()) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        // The title follows the page that became current.
        BaseSearchFragment fragment = getSearchFragment(position);
        if (fragment != null) {
            setTitle(fragment.getPageTitle());
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void updateWatchlists(ApiClientAccountWatchlistDTO[] watchlists) {
        // Example: with a held watchlist of id 7 and a reply holding ids 3 and 7, the entry with
        // id 7 replaces the held copy and both lists redraw their check state. The listener is
        // removed after this first reply, matched or not. In add-to-watchlist mode with no held
        // watchlist, replies go to the popup manager instead.
        if (addToWatchlistMode && isHoldWatchlistToAdd()) {
            if (watchlists != null && watchlist != null) {
                for (ApiClientAccountWatchlistDTO watchlistItem : watchlists) {
                    if (watchlistItem.getWatchlistId().equals(watchlist.getWatchlistId())) {
                        watchlist = watchlistItem;
                        if (mWatchlistCheckManager == null) {
                            mWatchlistCheckManager = new WatchlistCheckManager(watchlist);
                            mWatchlistCheckManager.setWatchlistManagerListener(this);
                        } else {
                            mWatchlistCheckManager.update(watchlist);
                        }
                        notifyFragments();
                        break;
                    }
                }
            }
            getController().removeWatchlistsListener(this);
        } else {
            mWatchlistPopupManager.setWatchLists(watchlists);
        }
    }

    private void notifyFragments() {
        // Pages with no fragment or no list adapter yet are skipped.
        for (int i = SEARCH_FRAGMENT; i <= BROWSE_FRAGMENT; i++) {
            BaseSearchFragment fragment = getSearchFragment(i);
            if (fragment != null) {
                if (fragment.getListAdapter() != null) {
                    fragment.getListAdapter().notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onError(BaseRequest request, Throwable t) {
        super.onError(t);
        // A failed watchlists request closes the popup; other errors go only to the base handling.
        if (request instanceof CommonController.WatchlistsRequest) {
            mWatchlistPopupManager.dismiss();
        }
    }

    @Override
    public WatchlistCheckManager getCheckManager() {
        return mWatchlistCheckManager;
    }

    @Override
    public WatchlistPopupManager getPopupManager() {
        return mWatchlistPopupManager;
    }

    @Override
    public boolean isHoldWatchlistToAdd() {
        return watchlist != null;
    }

    @Override
    public void onMarketAdded(int marketId) {
        // The watchlist description is formatted into the added_to string resource; removal uses
        // removed_from the same way.
        if (watchlist != null) {
            showSnack(String.format(getString(R.string.added_to), watchlist.getWatchlistDescription()));
        }
    }

    @Override
    public void onMarketRemoved(int marketId) {
        if (watchlist != null) {
            showSnack(String.format(getString(R.string.removed_from), watchlist.getWatchlistDescription()));
        }
    }

    private void showSnack(String message) {
        if (watchlist != null) {
            // The snackbar is anchored to the window's decor view.
            Snackbar snackbar = Snackbar.make(getWindow().getDecorView(), message, Snackbar.LENGTH_LONG);
            ActivityHelper.applySnackbarStyle(this, snackbar);
            snackbar.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first hides the current page's tooltip and lets that page step back inside itself.
        // Only when it cannot does the activity finish or use main-screen handling.
        BaseSearchFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.hideTooltip();
            if (fragment.canGoBack()) {
                fragment.goBack();
                return;
            }
        }
        if (addToWatchlistMode || addPriceAlertMode) {
            finish();
        } else {
            ActivityHelper.onMainScreenBackPressed(this);
        }
    }

    private BaseSearchFragment getSearchFragment(int fragmentPosition) {
        return (BaseSearchFragment) ((StaticViewPagerAdapter) viewPager.getAdapter())
                .getFragment(fragmentPosition);
    }

    /**
     * Any exception during the lookup yields null.
     */
    private BaseSearchFragment getCurrentFragment() {
        BaseSearchFragment fragment = null;
        try {
            fragment = (BaseSearchFragment) ((StaticViewPagerAdapter) viewPager.getAdapter())
                    .getFragment(viewPager.getCurrentItem());
        } catch (Exception e) {
            // nothing to do
        }
        return fragment;
    }

    // BaseSearchFragment.IDataAvailableProvider
    @Override
    public void onDataAvailable(BaseSearchFragment searchFragment) {
        showTooltip(searchFragment);
    }

    private void showTooltip(BaseSearchFragment searchFragment) {
        // The tooltip shows only for the current page, outside pre-login mode, outside the
        // price-alert flow, and only while the preference helper reports it unseen for this class
        // name and the current user name.
        if (searchFragment.equals(getCurrentFragment())
                && !Controller.getInstance().isPreloginMode()
                && !addPriceAlertMode) {
            TooltipPreferenceHelper tooltipPreferenceHelper = TooltipPreferenceHelper.getInstance(this);
            if (!tooltipPreferenceHelper.alreadyShown(BaseSearchFragment.class.getSimpleName(),
                    Controller.getInstance().getClientAccountUserName())) {
                searchFragment.showTooltip();
            }
        }
    }

    public void setTitle(CharSequence title, Fragment fragment) {
        // Only the fragment on the current page may set the title, so a background page cannot
        // overwrite it.
        if (viewPager.getCurrentItem() == BROWSE_FRAGMENT && fragment instanceof BrowseSearchFragment
                || viewPager.getCurrentItem() == SEARCH_FRAGMENT && fragment instanceof MarketSearchFragment) {
            setTitle(title);
        }
    }

    @Override
    public boolean isShowTooltipAllowed() {
        // Tooltips are blocked while the navigation drawer is open; closing the drawer retries
        // below.
        return !isNavigationDrawerVisible();
    }

    @Override
    protected void onNavigationDrawerClosed() {
        super.onNavigationDrawerClosed();
        showTooltip(getCurrentFragment());
    }
}
