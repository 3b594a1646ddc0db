/*
 * Shows the account's watch lists as pages in a ViewPager with tabs, where page 0 is always a
 * popular-markets page and page n shows watch list n-1. On resume it registers as the controller's
 * watch-list and market-list listener and requests both; the controller's callbacks rebuild the
 * adapter and choose a page. Menu actions and dialogs create, rename and delete watch lists
 * through the controller, and a list/grid toggle is stored in shared preferences. Registered
 * fragment callbacks are told to redraw when the view mode or popular markets change.
 */
package com.garvatix.ifx.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.ResourceUtils;
import com.garvatix.ifx.adapter.ChangeField;
import com.garvatix.ifx.controller.AppMetric;
import com.garvatix.ifx.controller.BaseRequest;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.MarketsListListener;
import com.garvatix.ifx.controller.listener.WatchlistsListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.StatePagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Watch List screen.
 */
public class WatchListActivity extends ThemeLanguageAwareActivity implements WatchlistsListener, MarketsListListener {

    /**
     * Intent extra holding a watch list id; buildLayout passes it to the controller as the current
     * watch list, so that list's page is chosen once the tabs are built.
     */
    public static final String EXTRA_TARGET_WATCHLIST_ID = "extra_watchlist_id";

    /**
     * Request code for the watch list edit screen; onActivityResult resets the pager only for this
     * code with RESULT_OK.
     */
    private static final int EDIT_CODE = 1;

    /**
     * Key used to store watch lists in {@link Bundle}.
     */
    private static final String STATE_KEY_WATCHLISTS = "watchlists";

    private static final int CREATE_WATCH_LIST_REQUEST_CODE = 1;
    private static final int RENAME_WATCH_LIST_REQUEST_CODE = 2;
    
    /**
     * Passed to the controller's setOrigin in onResume, before super.onResume runs.
     */
    private static final String origin = "origin19";
    /**
     * Names shorter than this after trimming are rejected by processWL; for example "  ab " trims
     * to "ab", length 2, and is refused.
     */
    private static final int MINIMUM_NAME_LENGTH = 3;

    /**
     * Progress view, shown while a watch list request runs and hidden when a result arrives.
     */
    private View indicator;

    /**
     * Lock for checking if there are any requests for watch lists.
     */
    private boolean loading;

    /**
     * Menu items kept so that updatingWatchlists, onResume and moveToWatchlist can enable or show
     * them; they stay null until moveToWatchlist runs with a menu present.
     */
    private MenuItem addMenuItem;
    private MenuItem deleteMenuItem;
    private MenuItem renameMenuItem;

    /**
     * Theme icon resource ids read in buildLayout; getResourceId yields 0 when the theme lacks the
     * attribute.
     */
    protected int listViewIcon;
    protected int gridViewIcon;


    /**
     * Set by createWL and read by updatingWatchlists: when the next list arrives and its last
     * entry's description equals newWatchListName, that list is selected and the flag cleared.
     * onPause also clears it.
     */
    private boolean selectNewWatchlist = false;
    private boolean renameWatchlist = false;
    private String newWatchListName;

    /**
     * Optional toggle button for list/grid mode; the layout may omit it, so every use checks for
     * null.
     */
    private AppCompatImageView actionBtn;
    /**
     * Options menu saved by prepareOptionsMenu so moveToWatchlist can show or hide delete and
     * rename for the current page.
     */
    private Menu menu;

    private ViewPager pager;

    /**
     * Local copy of the account's watch lists, in page order offset by one; null before the first
     * load and after the edit screen returns.
     */
    private ArrayList<ApiClientAccountWatchlistDTO> watchlists;
    private WatchlistAdapter adapter;
    private View empty;

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.screen_watch_list);

        LocalyticsUtils.tagPageViewedEvent("Watchlist");

        // Only hands the id to the controller; the page itself is chosen later, when the lists
        // arrive and the tabs are built.
        if (getIntent() != null && getIntent().hasExtra(EXTRA_TARGET_WATCHLIST_ID)) {
            getController().setCurrentWatchlist(getIntent().getExtras().getString(EXTRA_TARGET_WATCHLIST_ID));
        }

        indicator = findViewById(R.id.indicator);

        empty = findViewById(R.id.emptyLabel);

        actionBtn = (AppCompatImageView) findViewById(R.id.actionBtn);

        // Reads the list and grid icons from the current theme; the TypedArray is recycled right
        // after the two reads.
        TypedArray attributes = obtainStyledAttributes(R.styleable.ActionBarAttrs);

        this.listViewIcon = attributes.getResourceId(R.styleable.ActionBarAttrs_iconListView, 0);
        this.gridViewIcon = attributes.getResourceId(R.styleable.ActionBarAttrs_iconGridView, 0);

        attributes.recycle();

        pager = (ViewPager) findViewById(R.id.watchListPager);
        TabLayout layout = (TabLayout) findViewById(R.id.tabLayout);
        // Links tabs and pager so a swipe or a tab tap changes both.
        layout.setupWithViewPager(pager);


        // A tab selection moves the pager and updates the controller's current watch list and the
        // delete/rename items through moveToWatchlist.
        layout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                moveToWatchlist(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        // Shows the icon for the stored view mode (grid icon when the preference is true), then
        // inverts the preference on each tap.
        if (actionBtn != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            boolean value = pref.getBoolean("preference_alternative_markets_view", Controller.defaultAlternativeMarketsView);
            actionBtn.setImageResource(value ? gridViewIcon : listViewIcon);

            actionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(WatchListActivity.this);
                    boolean value = sharedPreferences.getBoolean("preference_alternative_markets_view", Controller.defaultAlternativeMarketsView);

                    // The analytics key is picked from the old value, and start/stop span the
                    // preference write and the redraw.
                    AppAnalyzer.GroupKey watchListsViewModeChangeKey = AppAnalyzer.getWatchListsViewModeChangeKey(value);
                    AppAnalyzer.start(watchListsViewModeChangeKey);

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("preference_alternative_markets_view", !value);

                    editor.apply();

                    applyListMode();
                    AppAnalyzer.stop(watchListsViewModeChangeKey);
                }
            });
        }

        // Marks this screen's entry in the shared navigation as selected.
        setTitle(R.string.watchlists);
        setActionSelected(R.id.menu_watchlist);
    }

    @Override
    protected void onResume() {
        // Origin is set before super.onResume so the base class already sees it.
        Controller.getInstance().setOrigin(origin);
        super.onResume();

        // Action state value passed to the controller on every resume.
        getController().setCurrActionState((byte) 5);
        // Logged-in users get a fresh request; loading is cleared first so requestWatchlists
        // cannot be skipped by a flag left set earlier. In prelogin mode an empty list is applied
        // directly, which leaves only the popular page.
        if (!Controller.getInstance().isPreloginMode()) {
            getController().addWatchlistsListener(this);
            loading = false;
            requestWatchlists();
        } else {
            updatingWatchlists(null);
        }
        // Popular markets are requested in both modes; requestPopularMarkets returns at once when
        // the controller already holds them.
        getController().addMarketsListListener(this);
        requestPopularMarkets();
        // With no lists yet, delete and rename stay disabled until updatingWatchlists enables
        // them.
        if (watchlists == null) {
            ActivityHelper.enableMenuItem(false, deleteMenuItem, renameMenuItem);
        }


    }

    /**
     * Applies a received list: copies it (an empty list for null), enables add, and enables delete
     * and rename only when at least one list exists. It then rebuilds the tabs and picks a page:
     * the newly created list when selectNewWatchlist is set and the last entry's name matches
     * newWatchListName, otherwise the controller's current watch list code.
     */
    private void updatingWatchlists(List<ApiClientAccountWatchlistDTO> watchlists) {
        this.watchlists = watchlists == null ? new ArrayList<ApiClientAccountWatchlistDTO>() : new ArrayList<>(watchlists);
        ActivityHelper.enableMenuItem(true, addMenuItem);
        if (this.watchlists.size() > 0) {
            ActivityHelper.enableMenuItem(true, deleteMenuItem, renameMenuItem);
        }

        indicator.setVisibility(View.GONE);

        initTabs();

        // A new list is looked for only at the end of the received list; if the name does not
        // match, the flag stays set and the page selection step is skipped.
        if (selectNewWatchlist && watchlists != null && watchlists.size() > 0) {
            ApiClientAccountWatchlistDTO newWatchListDTO = watchlists.get(watchlists.size() - 1);
            if (newWatchListDTO.getWatchlistDescription().equals(newWatchListName)) {
                String watchlistId = newWatchListDTO.getWatchlistId();
                getController().setCurrentWatchlist(watchlistId);
                moveToWatchlist(watchlistId);
                selectNewWatchlist = false;
            }
        } else {
            moveToWatchlist(Controller.currentWatchlistCode);
        }

        // Ends the login performance measurement once the first watch list screen is ready.
        Controller.getInstance().stopPerformanceMeasuring(AppMetric.Type.LOGIN);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Listeners are removed on pause so callbacks never reach a paused screen; onResume adds
        // them again.
        selectNewWatchlist = false;
        getController().removeMarketsListListener(this);
        getController().removeWatchlistsListener(this);
    }

    /**
     * On a trading account switch lists and markets reload only for multiple-account users;
     * clientAccountSwitched covers the single-account case, so each switch reloads in exactly one
     * of the two.
     */
    @Override
    public void tradingAccountSwitched(String accountName) {
        super.tradingAccountSwitched(accountName);
        if (getController().isMultipleAccount()) {
            requestWatchlists();
            requestPopularMarkets();
        }
    }

    @Override
    public void clientAccountSwitched(String accountName) {
        super.clientAccountSwitched(accountName);
        if (!getController().isMultipleAccount()) {
            requestWatchlists();
            requestPopularMarkets();
        }
    }

    /**
     * Hides email and the list-mode item; edit and search are shown only outside prelogin mode.
     * The menu is stored for later page changes.
     */
    @Override
    protected void prepareOptionsMenu(Menu menu) {
        super.prepareOptionsMenu(menu);
        ActivityHelper.showMenuItem(R.id.menu_email, menu, false);
        ActivityHelper.showMenuItem(R.id.menu_edit, menu, !Controller.getInstance().isPreloginMode());
        ActivityHelper.showMenuItem(R.id.action_list_mode, menu, false);
        ActivityHelper.showMenuItem(R.id.menu_search, menu, !Controller.getInstance().isPreloginMode());
        this.menu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The edit item is consumed here with no action of its own.
        if (item.getItemId() == R.id.menu_edit) {
            return true;
        }

        // Opens market search to add to a watch list: on page 0 no list is passed, otherwise the
        // list at page-1.
        if (item.getItemId() == R.id.menu_search) {
            Intent intent = new Intent(this, MarketSearchActivity.class);
            intent.putExtra("addToWatchlist", true);
            int id = pager.getCurrentItem();
            intent.putExtra("watchlistInfo", id == 0 ? null : watchlists.get(id - 1));
            startActivity(intent);
            return true;
        }

        // Opens the edit screen for a result; onActivityResult resets the pager when it returns
        // RESULT_OK.
        if (item.getItemId() == R.id.menu_edit_watchlist) {
            AppAnalyzer.start(AppAnalyzer.KEY_EDIT_WATCH_LIST_LOAD);
            Intent intent = new Intent(this, WatchListEditActivity.class);
            startActivityForResult(intent, EDIT_CODE);
            overridePendingTransition(0, 0);
            return true;
        }

        // Same toggle as the action button: inverts the stored view mode, then redraws through
        // applyListMode.
        if (item.getItemId() == R.id.action_list_mode) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean value = sharedPreferences.getBoolean("preference_alternative_markets_view", Controller.defaultAlternativeMarketsView);

            AppAnalyzer.GroupKey watchListsViewModeChangeKey = AppAnalyzer.getWatchListsViewModeChangeKey(value);
            AppAnalyzer.start(watchListsViewModeChangeKey);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("preference_alternative_markets_view", !value);

            editor.apply();

            applyListMode();
            AppAnalyzer.stop(watchListsViewModeChangeKey);

            return true;
        }

        // The dialog stays open on OK (dismiss on click off) so a bad name can show an error in
        // the input layout; it closes only when processWL accepts the name.
        if (item.getItemId() == R.id.menu_create_watchlist) {

            final CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(this);
            dialog.setLayout(R.layout.section_alert_dialog_two_buttons_edtxt_restyled)
                    .setMessage(R.string.create_new_watch_list).setIsDismissOnClick(false)
                    .setPositiveButton(R.id.dialogButtonOk, new View.OnClickListener() {
                        EditText nameText = null;
                        TextInputLayout textInputLayout = null;

                        @Override
                        public void onClick(View view) {

                            nameText = (EditText) view.getRootView().findViewById(R.id.dialogEditText);
                            textInputLayout = (TextInputLayout) view.getRootView().findViewById(R.id.dialogInputLayout);

                            if (processWL(textInputLayout, nameText, false)) {
                                LocalyticsUtils.tagWatchlistCreated();
                                dialog.getDialog().dismiss();
                            }
                        }
                    }).setNegativeButton(R.id.dialogButtonCancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.getDialog().dismiss();
                        }
                    }).show();

            return true;

        }
        // Rename works only on a watch list page; on page 0 nothing happens. The dialog is
        // prefilled with the list at page-1.
        if (item.getItemId() == R.id.menu_rename_watchlist) {
            if (watchlists != null && watchlists.size() > 0) {

                if (pager.getCurrentItem() != 0) {
                    final CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(this);
                    dialog.setLayout(R.layout.section_alert_dialog_two_buttons_edtxt_restyled)
                            .setMessage(R.string.rename_watch_list).setEditText(watchlists.get(pager.getCurrentItem() - 1).getWatchlistDescription()).setIsDismissOnClick(false)
                            .setPositiveButton(R.id.dialogButtonOk, new View.OnClickListener() {
                                EditText nameText = null;
                                TextInputLayout textInputLayout = null;

                                @Override
                                public void onClick(View view) {
                                    nameText = (EditText) view.getRootView().findViewById(R.id.dialogEditText);
                                    textInputLayout = (TextInputLayout) view.getRootView().findViewById(R.id.dialogInputLayout);
                                    if (processWL(textInputLayout, nameText, true)) {
                                        dialog.getDialog().dismiss();
                                    }
                                }
                            }).setNegativeButton(R.id.dialogButtonCancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.getDialog().dismiss();
                                }
                            });
                    dialog.show();
                }


            }
            return true;
        }
        // With exactly one list a notice dialog appears and nothing is deleted. Otherwise, on a
        // watch list page, a confirmation dialog shows its name.
        if (item.getItemId() == R.id.menu_delete_watchlist) {
            if (watchlists != null && watchlists.size() > 0) {
                if (watchlists.size() == 1) {
                    View dialogView = getLayoutInflater().inflate(
                            R.layout.section_alert_dialog_ok, (ViewGroup) findViewById(R.id.dialogRoot));

                    new CustomAlertDialogBuilder(this)
                            .setTitle(R.string.last_watch_list)
                            .setMessage(R.string.sorry_you_cannot_remove_the_last_watch_list)
                            .setPositiveButton(R.id.dialogButtonOk, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                }
                            })
                            .setView(dialogView)
                            .show();
                } else {
                    // The page index is captured when the dialog is built, so confirmation deletes
                    // the list that was shown then, even if the page changed meanwhile.
                    final int idx = pager.getCurrentItem();
                    if (idx != 0) {
                        String title = watchlists.get(idx - 1).getWatchlistDescription();
                        final String id = watchlists.get(idx - 1).getWatchlistId();
                        getLayoutInflater();

                        ApiClientAccountWatchlistDTO watchlist = watchlists.get(idx - 1);

                        new CustomAlertDialogBuilder(this)
                                .setLayout(R.layout.section_alert_dialog_two_buttons_restyled)
                                .setMessage(ResourceUtils.format(this, R.string.are_you_sure_you_want_to_delete_the_watch_list_called_x, title))
                                .setPositiveButton(R.id.dialogButtonOk, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The server delete is requested, and the local copy is
                                        // updated at once so the tabs drop the page without
                                        // waiting for a reload.
                                        getController().requestDeleteWatchlist(id);
                                        watchlists.remove(idx - 1);
                                        adapter.notifyDataSetChanged();
                                        initTabs();
                                    }
                                }).setNegativeButton(R.id.dialogButtonCancel, new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                    }
                                }).show();
                    }

                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * @param nameText
     * @return true if name can be used for a new watch list.
     */
    private boolean processWL(TextInputLayout Input, EditText nameText, boolean rename) {
        // Validates a name, then starts a create or a rename. Checks run in order, length first,
        // then uniqueness; each failure sets an error and returns false. Uniqueness is checked
        // against every current description, including the list being renamed, so keeping its
        // current name is refused as in use.
        String name = nameText.getText().toString().trim();
        if (name.length() < MINIMUM_NAME_LENGTH) {
            Input.setError(getString(R.string.please_enter_minimum_characters_for_watch_list_name));
            return false;
        }
        if (!isUniqueName(name, getDescriptionsArray(watchlists))) {
            Input.setError(getString(R.string.watch_list_title_is_in_use));
            return false;
        }
        //hide keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        if (rename) {
            // The list being renamed is the one on the current page, at index page-1.
            renameWL(name, pager.getCurrentItem() - 1);
        } else {
            createWL(name);
        }
        overridePendingTransition(R.anim.slide_down, 0);
        return true;
    }

    /**
     * Exact, case-sensitive comparison; "Gold" and "gold" count as different names.
     */
    private boolean isUniqueName(String name, String[] names) {
        for (String existingName : names) {
            if (name.equals(existingName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Create new watch list.
     *
     * @param name name of new watch list
     */
    private void createWL(String name) {
        // The name is stored so updatingWatchlists can find the new list and select it when the
        // refreshed list arrives.
        newWatchListName = name;
        // The new list is placed after all existing ones by giving it the next display order.
        getController().requestCreateWatchlist(newWatchListName, getNewWatchlistOrder());
        selectNewWatchlist = true;
    }


    private void renameWL(String name, int position) {
        getController().requestRenameWatchlist(watchlists.get(position), name);
        // Making the renamed list current keeps it selected when the refreshed list rebuilds the
        // tabs.
        getController().setCurrentWatchlist(watchlists.get(position).getWatchlistId());
        renameWatchlist = true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent dataIntent) {
        super.onActivityResult(requestCode, resultCode, dataIntent);

        // After the edit screen succeeds, the cached lists are dropped and an adapter with no
        // lists (popular page only) is set; onResume, which Android runs after onActivityResult,
        // requests the lists again.
        if (resultCode == RESULT_OK) {

            if (requestCode == EDIT_CODE) {
                watchlists = null;
                adapter = new WatchlistAdapter(getSupportFragmentManager(), null);
                pager.setAdapter(adapter);
            }
        }
    }

    /**
     * Returns one more than the highest display order, or 0 when there are no lists; for orders 2,
     * 5 and 3 it returns 6.
     */
    private int getNewWatchlistOrder() {
        if (watchlists.size() == 0) {
            return 0;
        } else {
            int order = watchlists.get(0).getDisplayOrder();
            for (int i = 1; i < watchlists.size(); i++) {
                if (watchlists.get(i).getDisplayOrder() > order) {
                    order = watchlists.get(i).getDisplayOrder();
                }
            }
            order++;
            return order;
        }
    }

    /**
     * Returns each list's description in list order; null or empty input gives an empty array, so
     * any name passes the uniqueness check.
     */
    private String[] getDescriptionsArray(List<ApiClientAccountWatchlistDTO> watchListsInfo) {
        if (watchListsInfo == null || watchListsInfo.size() == 0) {
            return new String[0];
        }
        String[] idsArray = new String[watchListsInfo.size()];
        for (int i = 0; i < watchListsInfo.size(); i++) {
            idsArray[i] = watchListsInfo.get(i).getWatchlistDescription();
        }
        return idsArray;
    }

    @Override
    public void onBackPressed() {
        ActivityHelper.onMainScreenBackPressed(this);
    }

    /**
     * Refreshes the toggle icon and sends a tracking event naming the new mode, then asks each
     * registered fragment to redraw.
     */
    private void applyListMode() {
        if (actionBtn != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            boolean value = pref.getBoolean("preference_alternative_markets_view", Controller.defaultAlternativeMarketsView);

            actionBtn.setImageResource(value ? gridViewIcon : listViewIcon);
            TrackingUtils.sendUserEvent("Trading Platform",
                    "View Changes",
                    !value ? "Chart View" : "Standard Grid",
                    Controller.getInstance().getLegalPartyUniqueReference());
        }

        notifyCallbacks();
    }

    /**
     * Set current page to watchlist with specified id
     *
     * @param watchListId target watchlist code
     */
    private void moveToWatchlist(String watchListId) {
        // Looks up the id case-insensitively and turns its list index into a page by adding one;
        // an empty id or no match leaves -1, which becomes page 0. For example, a match at index 2
        // gives page 3.
        int index = -1;
        if (!TextUtils.isEmpty(watchListId) && watchlists != null && watchlists.size() > 0) {
            for (int i = 0; i < watchlists.size(); i++) {
                if (watchListId.equalsIgnoreCase(watchlists.get(i).getWatchlistId())) {
                    index = i;
                    break;
                }
            }
        }
        moveToWatchlist(++index);
    }

    /**
     * Set current page to watchlist with specified index
     *
     * @param watchlistIndex target watchlist index
     */
    private void moveToWatchlist(int watchlistIndex) {
        // Delete and rename are shown only on watch list pages (index 1 and up), hidden on the
        // popular page.
        if (menu != null) {
            if (watchlistIndex - 1 < 0) {
                deleteMenuItem = ActivityHelper.showMenuItem(R.id.menu_delete_watchlist, menu, false);
                renameMenuItem = ActivityHelper.showMenuItem(R.id.menu_rename_watchlist, menu, false);
            } else {
                deleteMenuItem = ActivityHelper.showMenuItem(R.id.menu_delete_watchlist, menu, true);
                renameMenuItem = ActivityHelper.showMenuItem(R.id.menu_rename_watchlist, menu, true);
            }
        }
        // Nothing is selected when there are no lists or the page is past the end; with 3 lists,
        // index 4 gives 4-1=3, which is not below 3, so it returns.
        if (watchlists == null || watchlists.size() == 0 || watchlistIndex - 1 >= watchlists.size()) {
            return;
        }
        // setCurrentItem selects a tab, and tab selection calls back into this method. Skipping
        // setCurrentItem when the pager is already on the index stops that loop.
        if (pager.getCurrentItem() != watchlistIndex) {
            pager.setCurrentItem(watchlistIndex, false);
        }

        // Page 0 stores a fixed id string as current, otherwise the id of the list at index-1.
        getController().setCurrentWatchlist(watchlistIndex - 1 < 0 ? "2147483647" :
                watchlists.get(watchlistIndex - 1).getWatchlistId());
    }

    /**
     * Request watch lists unless a request is already in progress.
     */
    protected void requestWatchlists() {
        // The loading flag lets only one request run at a time; updateWatchlists clears it when a
        // non-empty result arrives and onResume clears it before asking again.
        if (!loading) {
            loading = true;
            indicator.setVisibility(View.VISIBLE);
            getController().requestWatchlists(false);
        }
    }

    protected void requestPopularMarkets() {
        // Popular markets are fetched at most once while the controller holds a non-empty copy;
        // updateMarketsList stores the result.
        ApiMarketDTO[] cashedMarkets = getController().getPopularMarkets();

        if (cashedMarkets != null && cashedMarkets.length != 0) {
            return;
        }

        // Requests tagged markets with an empty query and the popular tag, passing 200, and names
        // this activity as the listener for the result.
        getController().requestSearchTags("", getController().getPopulatMarketsTag(), 200, this);
    }

    /**
     * Rebuilds the adapter from the current lists and selects a page. Outside prelogin mode an
     * empty or null list shows the empty label instead of the pager; in prelogin mode the pager
     * shows only the popular page.
     */
    protected void initTabs() {

        if (isWatchListsEmpty(watchlists)) {
            empty.setVisibility(View.VISIBLE);
            pager.setVisibility(View.GONE);
            return;
        } else {
            empty.setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);
        }

        adapter = new WatchlistAdapter(getSupportFragmentManager(), watchlists);
        pager.setAdapter(adapter);

        if (adapter.getCount() > 0) {

            String code = Controller.currentWatchlistCode;

            // The initial-screen extra is used once: the preferred watch list id from preferences
            // replaces the current code, and the extra is removed so later rebuilds use the
            // controller's code. The "-1" default selects page 0 unless a list has that id.
            if (getIntent().hasExtra("initialScreenFlag")) {

                getIntent().removeExtra("initialScreenFlag");

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
                code = pref.getString("preference_initial_watchlist", "-1");
            }

            moveToWatchlist(code);
        }
    }

    /**
     * Controller callback with the account's lists. When none exist and no default was requested
     * this session, it requests one default list at order 0 and notes that in the session
     * settings. Clearing newWatchListName keeps that default from being taken for a user-created
     * list. In that branch loading stays set, so no further list request starts until onResume
     * clears it. In both branches updatingWatchlists then applies the received lists.
     */
    @Override
    public void updateWatchlists(ApiClientAccountWatchlistDTO[] watchlists) {

        if ((watchlists == null || isWatchListsEmpty(Arrays.asList(watchlists))) && !getSessionSettings().isDefaultWatchlistRequested()) {

            String defaultWatchlsitName = getResources().getString(R.string.default_watchlist_name);
            getController().requestCreateWatchlist(defaultWatchlsitName, 0);
            getSessionSettings().setDefaultWatchlistRequested(true);
            newWatchListName = null;
        } else {
            loading = false;
            indicator.setVisibility(View.GONE);
            this.watchlists = watchlists == null ? new ArrayList<ApiClientAccountWatchlistDTO>() : new ArrayList<>(Arrays.asList(watchlists));
            initTabs();
        }

        updatingWatchlists(watchlists != null ? Arrays.asList(watchlists) : null);
    }

    /**
     * Request errors are only logged; the progress view and loading flag are left as they are.
     */
    @Override
    public void onError(BaseRequest request, Throwable error) {
        Log.e(TAG, error.toString());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list is saved so a recreated activity can rebuild its tabs without a new request.
        outState.putSerializable(STATE_KEY_WATCHLISTS, watchlists);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            // Restores the saved lists and rebuilds the tabs; if restoring throws, it requests the
            // lists (outside prelogin mode) and the popular markets instead.
            watchlists = (ArrayList<ApiClientAccountWatchlistDTO>) savedInstanceState.getSerializable(STATE_KEY_WATCHLISTS);
            initTabs();
        } catch (Exception e) {
            Log.d(TAG, "Can't restore instance from parcel");
            if (!Controller.getInstance().isPreloginMode()) {
                requestWatchlists();
            }
            requestPopularMarkets();
        }
    }

    /**
     * Controller callback for the market search. Only the first non-empty set is kept: once the
     * controller holds popular markets, later results are ignored. Storing them triggers a redraw
     * of all registered fragments.
     */
    @Override
    public void updateMarketsList(ApiMarketDTO[] apiMarketDTO) {
        ApiMarketDTO[] popularMarkets = getController().getPopularMarkets();
        if (popularMarkets != null && popularMarkets.length != 0) {
            return;
        }

        getController().setPopularMarkets(apiMarketDTO);
        notifyCallbacks();

    }

    /**
     * True only outside prelogin mode with a null or empty list; in prelogin mode an empty list is
     * never treated as empty here.
     */
    private boolean isWatchListsEmpty(List<ApiClientAccountWatchlistDTO> watchlists) {
        return !Controller.getInstance().isPreloginMode() && (watchlists == null || watchlists.size() == 0);
    }


    /**
     * Pager adapter whose page 0 is the popular markets fragment and whose page n shows watch list
     * n-1. With a null list it has one page, so the popular page shows before any lists load.
     */
    private class WatchlistAdapter extends StatePagerAdapter<WatchListFragment> {

        private final List<ApiClientAccountWatchlistDTO> watchlists;

        public WatchlistAdapter(FragmentManager fm, List<ApiClientAccountWatchlistDTO> watchlists) {
            super(fm);
            this.watchlists = watchlists;
        }

        @Override
        public Fragment getItem(int position) {
            if (position > 0) {
                return WatchListFragment.makeInstance(watchlists.get(position - 1));
            }
            return new PopularMarketsFragment();
        }

        @Override
        public Object getItemKey(int position) {
            // Page keys are the watch list id, or "Popular" for page 0, so a page keeps its key
            // when lists are added or removed.
            return position > 0 ? watchlists.get(position - 1).getWatchlistId() : "Popular";
        }

        @Override
        public int getCount() {
            return watchlists != null ? watchlists.size() + 1 : 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position > 0) {
                return watchlists.get(position - 1).getWatchlistDescription();
            }
            return getString(R.string.popular_markets);
        }
    }

    //------- Callback to enable bulk update
    private final ArrayList<WatchListFragmentCallback> mInvalidateListeners = new ArrayList<WatchListFragmentCallback>();

    /**
     * Fragments register here to be told when the view mode or popular markets change; they must
     * unregister through the method below.
     */
    public void addWatchListFragmentCallback(WatchListFragmentCallback callBack) {
        mInvalidateListeners.add(callBack);
    }

    public void removeWatchListFragmentCallback(WatchListFragmentCallback callBack) {
        mInvalidateListeners.remove(callBack);
    }

    /**
     * Calls onInvalidateRequired on every registered callback in registration order.
     */
    public void notifyCallbacks() {
        for (WatchListFragmentCallback callBacks : mInvalidateListeners) {
            callBacks.onInvalidateRequired();
        }
    }

    /**
     * Passes a change-field update to every registered callback except the sender, compared by
     * reference, so the fragment that changed it is not notified again.
     */
    public void notifyChangeFieldChanged(WatchListFragmentCallback calledBy, ChangeField changeField) {
        for (WatchListFragmentCallback callBack : mInvalidateListeners) {
            if (callBack != calledBy) {
                callBack.onChangeFieldChanged(changeField);
            }
        }
    }

    /**
     * Implemented by pages on this screen to receive bulk redraw requests and change-field updates
     * from the activity.
     */
    public interface WatchListFragmentCallback {
        void onInvalidateRequired();

        void onChangeFieldChanged(ChangeField changeField);
    }
}
