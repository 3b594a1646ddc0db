/*
 * Shows a self-refreshing list of news headlines from the controller, with a pin mode that lists
 * only locally pinned stories. requestNews and a repeating timer ask the controller for headlines,
 * and the result comes back through updateNewsList. New stories are merged into the adapter newest
 * first. If the user has scrolled away from the top, they are held in postponedNews behind a
 * banner instead. Pinned stories live in the pinnedNews map, which is loaded from NewsDatabase in
 * onCreate and kept in step with it on each pin click. Layouts with a story container open the
 * selected story in a NewsBrowserFragment beside the list; other layouts start a separate browser
 * activity.
 */
package com.garvatix.ifx.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ListNewsHeadlinesRequestDTO;
import com.garvatix.ciapi.core.dto.NewsDTO;
import com.garvatix.ciapi.core.dto.NewsDetailDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.INewsHelper;
import com.garvatix.ifx.adapter.NewsAdapter;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.NewsDetailListener;
import com.garvatix.ifx.controller.listener.NewsListListener;
import com.garvatix.ifx.tooltip.Tooltip;
import com.garvatix.ifx.tooltip.TooltipPreferenceHelper;
import com.garvatix.ifx.tooltip.TooltipUtils;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.NewsDatabase;
import com.garvatix.ifx.view.TextViewEx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * News screen with news list
 */
public class NewsListActivity extends ThemeLanguageAwareListActivity implements NewsListListener, SwipeRefreshLayout.OnRefreshListener,
        NewsDetailListener, NewsAdapter.OnPinClickListener, NewsAdapter.OnListItemClickListener {

    // Key in saved state
    private static final String EXTRAS_PINNED_MODE = "PINNED_MODE";
    /**
     * Period of the repeating refresh timer in milliseconds, one minute by default. It is static
     * and onCreate overwrites it from the controller's refresh period, given in minutes: a period
     * of 5 becomes 5 * 60 * 1000 = 300000.
     */
    private static long NEWS_UPDATE_INTERVAL = 1 * 60 * 1000;

    public static final String EXTRAS_MODE_TYPE = "modeType";
    public static final String EXTRAS_VALUE = "value";
    public static final String MODE_REGION_NEWS = "region";
    public static final String MODE_MARKET_NEWS = "market";
    public static final String PARAMS_MARKET_NAME = "marketName";
    public static final String PARAMS_MARKET_ID = "marketId";
    public static final String EXTRAS_IN_APP_MODE = "launch_within_app";
    /**
     * Upper bound on stored pins, checked in OnPinClicked before a new pin is added; also the
     * initial capacity of both maps below.
     */
    private static final int MAX_PINNED_NEWS = 10;
    private NewsAdapter adapter;
    private INewsHelper helper;
    private String mode;

    /**
     * Pinned stories keyed by story id, so a repeated id replaces the earlier entry. Filled from
     * the database; it answers isPinned and supplies the list in pin mode.
     */
    HashMap<String, NewsDTO> pinnedNews = new HashMap<String, NewsDTO>(MAX_PINNED_NEWS);
    /**
     * Stories received while the list was scrolled away from its top, keyed by story id. They wait
     * until the user returns to the first row or taps the banner, then are merged into the adapter
     * and the map is cleared.
     */
    HashMap<String, NewsDTO> postponedNews = new HashMap<String, NewsDTO>(MAX_PINNED_NEWS);

    /**
     * Drawable ids for the pin-mode menu icon, read from the theme's NewsAttrs in buildLayout; 0
     * when the theme defines none.
     */
    private int pinOnDrawableId;
    private int pinOffDrawableId;

    // need to know if we have to  recreate navigation or not
    private boolean needRecreateNavigator = false;

    // timer for updating the list
    private Timer updateTimer = null;

    /**
     * True while the list shows only pinned stories; kept in the saved state and used by
     * updateNewsList to ignore network results.
     */
    private boolean mPinMode = false;

    /**
     * Banner telling the user that postponed stories are waiting.
     */
    private View newsRefreshedView = null;

    /**
     * indicates if a part of screen is allocated to show news article
     */
    private boolean mShownDetails = false;

    /**
     * Tooltip currently showing, or null; replaced on every showTooltip call.
     */
    private volatile Tooltip tooltip;
    protected SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * position of selected news story
     */
    private int mSelectedPosition = 0;

    /**
     * The mode comes from the intent and defaults to region news; any mode other than region or
     * market news finishes the activity. restoreState runs before super.onCreate, so mPinMode
     * already holds its saved value during superclass creation. The activity registers as the news
     * list listener here and unregisters in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // check that the session is still alive
        ActivityHelper.checkIfSessionAlive(this);

        mode = getIntent().getStringExtra(EXTRAS_MODE_TYPE);
        if (mode == null) {
            mode = MODE_REGION_NEWS;
        }

        if (!(MODE_MARKET_NEWS.contentEquals(mode) || MODE_REGION_NEWS.contentEquals(mode))) {
            Log.e(TAG, "Illegal mode " + mode);
            finish();
        }

        restoreState(savedInstanceState);
        super.onCreate(savedInstanceState);

        // set update interval
        int newsRefreshPeriod = getController().getNewsRefreshPeriod();

        // A non-positive period leaves the interval as it was; because the field is static, that
        // can be a value set by an earlier instance.
        if (newsRefreshPeriod > 0) {
            NEWS_UPDATE_INTERVAL = (newsRefreshPeriod * 60 * 1000); // convert in ms
        }

        loadPinnedNews();

        getController().addNewsListListener(this);
    }

    /**
     * The listener is removed and the timer cancelled so neither keeps calling into the destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        getController().removeNewsListListener(this);
        stopUpdateTimer();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    @Override
    public void tradingAccountSwitched(String title) {
        super.tradingAccountSwitched(title);
        // Reapplying the current pin mode reloads the list. Pin mode shows the pins again, while
        // normal mode clears the adapter and requests fresh headlines.
        onPinModeChanged(mPinMode);
    }

    /**
     * A missing mode means region news. Only a real change of mode drops the cached helper and
     * rebuilds the layout, so later requests match the new mode. The drawer is rebuilt on the next
     * onResume in every case.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String newMode = intent.getStringExtra(EXTRAS_MODE_TYPE);

        if (newMode == null) {
            newMode = MODE_REGION_NEWS;
        }

        if (!newMode.equals(mode)) {
            mode = newMode;
            helper = null; // to create news request according with new mode
            rebuildLayout();
        }

        // will need to set correct selection in drawer if it was a home screen
        needRecreateNavigator = true;
    }


    /**
     * Hides the email item, shows the pin-mode toggle and picks its icon from the current pin
     * state.
     */
    @Override
    protected void prepareOptionsMenu(Menu menu) {
        super.prepareOptionsMenu(menu);
        ActivityHelper.showMenuItem(R.id.menu_email, menu, false);
        ActivityHelper.showMenuItem(R.id.menu_news_pin_mode, menu, true);
        menu.findItem(R.id.menu_news_pin_mode).setIcon(mPinMode ? pinOnDrawableId : pinOffDrawableId);
    }


    /**
     * The toggle flips the flag, asks for the menu to be rebuilt so the icon changes, and reloads
     * the list for the new mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.menu_news_pin_mode == item.getItemId()) {
            mPinMode = !mPinMode;
            invalidateOptionsMenu();
            onPinModeChanged(mPinMode);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the controller with a fresh headline list. Both progress displays are turned off
     * first, even in pin mode, where the result is then dropped. An empty adapter takes the whole
     * list; otherwise only stories the adapter lacks are considered. For example, with the list
     * scrolled to row 12 and three new stories arriving, they go to postponedNews and the banner
     * appears. At row 0 they are merged at once and the newest opens in the pane.
     */
    @Override
    public void updateNewsList(NewsDTO[] newsList) {
        setLoadingIndicatorVisible(false);
        mSwipeRefreshLayout.setRefreshing(false);

        AppAnalyzer.stop(AppAnalyzer.KEY_NEWS_LOAD);

        // Pin mode shows only stored pins, so network results must not be mixed in.
        if (mPinMode) return;

        NewsAdapter adapter = (NewsAdapter) getListAdapter();
        // If adapter is empty then add all, otherwise add only if news not already displayed
        if (adapter.getCount() == 0) {
            addNewItems(Arrays.asList(newsList));
            newsRefreshedView.setVisibility(View.GONE);
            // if actually we load new list then show first in details
            if (adapter.getCount() > 0) {
                showFirstItem();
            } else {
                // An empty result leaves nothing to show, so any open story pane is removed.
                removeFragment();
            }
        } else {
            List<NewsDTO> itemsForAdd = extractNewItems(newsList);
            if (itemsForAdd.size() > 0) {
                // if we see first item
                if (getListView().getFirstVisiblePosition() == 0) {
                    newsRefreshedView.setVisibility(View.GONE);
                    addNewItems(itemsForAdd);
                    showFirstItem();
                } else {
                    for (NewsDTO dto : itemsForAdd) {
                        // Keyed by story id, so a story repeated in a later update is held only
                        // once.
                        postponedNews.put(dto.getStoryId(), dto);
                    }
                    newsRefreshedView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The tooltip is rebuilt because its maximum width is taken from the list width, which a
        // configuration change can alter.
        showTooltip();
    }

    /**
     * Dismisses any tooltip already showing, then builds a new one anchored to the toolbar, 20 dp
     * narrower than the list. It is shown only outside prelogin mode, while the drawer is closed,
     * and if it is not yet marked as shown for this screen and user. Otherwise the field is reset
     * to null.
     */
    private void showTooltip() {
        if (tooltip != null) {
            tooltip.dismiss();
        }
        tooltip = new Tooltip.Builder(getContext())
                .anchorView(getWindow().findViewById(R.id.toolbar))
                .showOverlay(true)
                .rootView(mList)
                .maxWidth(mList.getWidth() - Common.dpToPx(20, this))
                .showArrow(false)
                .contentView(new SpannableString(getString(R.string.tooltip_news)), getString(R.string.tooltip_got_it), TooltipUtils.DefaultType.CORNER)
                .gravity(Gravity.BOTTOM)
                .onDismissListener(new Tooltip.OnDismissListener() {
                    @Override
                    public void onDismiss(Tooltip tooltip, boolean forced) {
                        // Only a forced dismissal records the tooltip as shown, so after any other
                        // dismissal it can be offered again.
                        if (forced) {
                            TooltipPreferenceHelper.getInstance(NewsListActivity.this).setShown(TAG, Controller.getInstance().getClientAccountUserName());
                        }
                    }
                })
                .build();
        if (!Controller.getInstance().isPreloginMode() && !isNavigationDrawerVisible() && !TooltipPreferenceHelper.getInstance(this).alreadyShown(TAG, Controller.getInstance().getClientAccountUserName())) {
            tooltip.show();
        } else {
            tooltip = null;
        }
    }

    // extract items from received array that is not in adapter
    private List<NewsDTO> extractNewItems(NewsDTO[] newsList) {
        // Keeps, in input order, each story the adapter does not already report as contained. It
        // returns an empty list if the input or the adapter is null.
        List<NewsDTO> toAdapter = new ArrayList<NewsDTO>();
        NewsAdapter adapter = (NewsAdapter) getListAdapter();
        if (newsList != null && adapter != null) {
            for (NewsDTO dto : newsList) {
                if (!adapter.contain(dto)) {
                    toAdapter.add(dto);
                }
            }
        }
        return toAdapter;
    }

    /**
     * Notification is switched off during the loop, so the list redraws once after the sort
     * instead of once per add. It returns false and adds nothing if buildLayout has not yet
     * created the adapter. Afterwards stories are ordered newest first by publish date.
     */
    private boolean addNewItems(Iterable<NewsDTO> items) {
        if (adapter == null) {
            return false;
        }
        adapter.setNotifyOnChange(false);
        for (NewsDTO item : items) {
            if (!adapter.contain(item)) {
                adapter.add(item);
            }
        }
        adapter.sort(comparator);
        adapter.setNotifyOnChange(true);
        adapter.notifyDataSetChanged();
        return true;
    }

    /**
     * In normal mode, headlines are requested and the timer restarted. In pin mode, the pins
     * refill an empty adapter and no request is made. The drawer is rebuilt once if onNewIntent
     * asked for it. Detail updates are received from here until onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getController().setCurrActionState((byte) 16);

        if (!mPinMode) {
            // Refresh news
            if (getListAdapter() != null && getListAdapter().getCount() == 0) {
                setLoadingIndicatorVisible(true);
            }
            requestNews(false);
            startUpdateTimer();
        } else {
            if (getListAdapter().getCount() == 0) {
                ((NewsAdapter) getListAdapter()).addAll(pinnedNews.values());
                ((NewsAdapter) getListAdapter()).sort(comparator);
            }
            setLoadingIndicatorVisible(false);
        }

        if (needRecreateNavigator) {
            initNavigationDrawer();
            if (mDrawerToggle != null) {
                mDrawerToggle.syncState();
            }
            needRecreateNavigator = false;
        }

        NewsAdapter adapter = (NewsAdapter) getListAdapter();
        if (adapter != null && adapter.getCount() > 0) {
            updateTimeDateFields();
        }

        // need to track the news update (update opened news story)
        Controller.getInstance().setNewsDetailListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stop news detail updating
        Controller.getInstance().setNewsDetailListener(null);
    }

    /**
     * Rebinds every row through the adapter, refreshing what each row displays.
     */
    protected void updateTimeDateFields() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Exactly one progress display is turned on. A pull-to-refresh (true) shows the swipe spinner;
     * any other request shows the loading indicator. A mode without a helper requests nothing:
     * the activity is finishing.
     */
    private void requestNews(boolean showAnimation) {
        if (getHelper() == null) {
            return;
        }
        setLoadingIndicatorVisible(!showAnimation);
        mSwipeRefreshLayout.setRefreshing(showAnimation);
        // The result reaches updateNewsList, which turns both progress displays off again.
        getController().requestNewsList(getHelper().getNewsRequest());
    }

    /**
     * starts the timer for updating the news
     */
    protected void startUpdateTimer() {
        // stop previous timer (if there is one)
        stopUpdateTimer();

        // Each call creates a new named Timer with its own background thread. The first request
        // fires one interval after scheduling and then repeats every interval, e.g. every 60000 ms
        // by default. The task only issues the request; the list changes when updateNewsList is
        // called.
        updateTimer = new Timer("NewsUpdate Timer");
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getController().requestNewsList(getHelper().getNewsRequest());
            }
        }, NEWS_UPDATE_INTERVAL, NEWS_UPDATE_INTERVAL);
    }

    /**
     * stops the timer for updating the news (if such exists)
     */
    protected void stopUpdateTimer() {
        // The field is cleared before cancelling, so later calls see no timer. cancel stops future
        // runs, and purge drops the cancelled task from the timer's queue. With no timer this does
        // nothing.
        Timer timerToStop = updateTimer;
        updateTimer = null;
        // stop currently running timer (if such exists)
        if (timerToStop != null) {
            timerToStop.cancel();
            timerToStop.purge();
        }
    }

    /**
     * Inflates the screen and creates the adapter, with this activity as pin and item-click
     * listener. It then wires the swipe refresh, scroll handling, header, banner and provider
     * badge. It ends by applying the current pin mode, which fills the list from the pins or
     * starts a request.
     */
    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        setContentView(R.layout.screen_news_list);
        super.buildLayout(savedInstanceState);
        setItemsCanFocus(true);

        adapter = new NewsAdapter(this, true);
        // Every change to the adapter's data rebuilds the tooltip, so it can appear once the list
        // has content and a measured width.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                showTooltip();
            }
        });
        adapter.setPinnedListener(this);
        adapter.setItemClickListener(this);
        setListAdapter(adapter);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // The spinner colours come from theme attributes. Any failure to resolve or apply them is
        // logged, and the default colours stay.
        try {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.newsRefreshCircleColor, typedValue, true);
            TypedValue circleBackgroundTypedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.newsRefreshCircleBackground, circleBackgroundTypedValue, true);
            mSwipeRefreshLayout.setColorSchemeColors(typedValue.data);
            mSwipeRefreshLayout.setProgressBackgroundColorSchemeColor(circleBackgroundTypedValue.data);
        } catch (Throwable e) {
            Log.e(TAG, "Can't set ColorSchemeColors", e);
        }

        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            // Pull-to-refresh is enabled only outside pin mode and while the first row sits at the
            // top with its top edge not above the list. Reaching that position merges postponed
            // stories and hides the banner, just as tapping the banner does.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                NewsAdapter adapter = NewsListActivity.this.adapter;
                if (adapter != null && adapter.getCount() > 0 && mSwipeRefreshLayout != null) {
                    int top = mList.getChildCount() == 0 ? 0 : mList.getChildAt(0).getTop();
                    mSwipeRefreshLayout.setEnabled(!mPinMode && firstVisibleItem == 0 && top >= 0);
                    if (firstVisibleItem == 0 && top >= 0) {
                        if (postponedNews.size() > 0) {
                            addNewItems(postponedNews.values());
                            postponedNews.clear();
                        }
                        newsRefreshedView.setVisibility(View.GONE);
                    }
                }
            }
        });
        // The styled attributes are recycled right after the two pin icons are read.
        TypedArray ta = obtainStyledAttributes(R.styleable.NewsAttrs);
        // pin "on" and pin "off" drawables of NewsAttrs
        pinOnDrawableId = ta.getResourceId(R.styleable.NewsAttrs_iconNewsPinModeOn, 0);
        pinOffDrawableId = ta.getResourceId(R.styleable.NewsAttrs_iconNewsPinModeOff, 0);
        ta.recycle();

        TextViewEx listHeaderTextView = (TextViewEx) findViewById(R.id.listHeader);
        // Without a helper the activity is already finishing; the header stays hidden.
        INewsHelper newsHelper = getHelper();
        // A null or empty header hides the header container. The region helper returns an empty
        // header, so in region mode it is always hidden.
        String newsHeaderText = newsHelper != null ? newsHelper.getNewsHeader() : null;
        if (TextUtils.isEmpty(newsHeaderText)) {
            findViewById(R.id.tableContainer).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tableContainer).setVisibility(View.VISIBLE);
            listHeaderTextView.setText(newsHeaderText);
        }

        newsRefreshedView = findViewById(R.id.refreshed_layout);

        // Tapping the banner merges postponed stories, jumps to the first row and opens the newest
        // story in the pane.
        newsRefreshedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewItems(postponedNews.values());
                postponedNews.clear();
                getListView().setSelection(0);
                showFirstItem();
                newsRefreshedView.setVisibility(View.GONE);
            }
        });

        // The pane exists only in layouts that include the story container. This flag decides, for
        // every story, between a fragment and a separate activity.
        mShownDetails = findViewById(R.id.news_story_container) != null;

        setTitle(R.string.news_title);
        setActionSelected(R.id.menu_news);

        onPinModeChanged(mPinMode);

        findViewById(R.id.news_provider_badge_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), NewsProviderInformationActivity.class));
            }
        });
    }

    /**
     * The initialScreenFlag extra marks this screen as the one opened first; back then behaves as
     * on the main screen.
     */
    @Override
    public void onBackPressed() {
        // if opened as the initial screen then back is handled as on the main screen
        if (getIntent().getBooleanExtra("initialScreenFlag", false)) {
            ActivityHelper.onMainScreenBackPressed(this);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Selection is tracked only when the pane exists. The redraw lets the adapter highlight the
     * row through getSelectedPosition.
     */
    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        showDetails(position);
        if (mShownDetails) {
            // if news story is shown in fragment then need to update selection
            mSelectedPosition = position;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * -1 means no row is highlighted, which is the case when stories open in a separate activity.
     */
    @Override
    public int getSelectedPosition() {
        return mShownDetails ? mSelectedPosition : -1;
    }

    /**
     * Called by the controller with a loaded story. It is applied only if the pane still shows
     * that story id, compared ignoring case, because the list may have changed since the request.
     * A story with a body is recorded as read in NewsDatabase, and the list is redrawn to show
     * that.
     */
    @Override
    public void updateNewsDetail(NewsDetailDTO newsDetail, String storyId) {
        // only if there is the relevant fragment (it can be that on the time of update news stories are changing)
        NewsBrowserFragment fragment = (NewsBrowserFragment) getSupportFragmentManager().findFragmentById(R.id.news_story_container);
        if (fragment != null && storyId.equalsIgnoreCase(fragment.getStoryId())) {
            fragment.updateNewsDetail(newsDetail);
            // mark current story as read if news detail successfully loaded
            if (newsDetail != null && newsDetail.getStory() != null) {
                NewsDatabase.getInstance().insert(storyId);
                // update list changes
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Open news story screen with this news item highlighted as selected
     *
     * @param position position of selected item
     */
    private void showDetails(int position) {
        // show story in fragment if possible otherwise launch activity
        if (mShownDetails) {
            // if not visible (there can be situation when story item can be selected while rotation) then just remove the fragment
            showDetailsInFragment(position);
        } else {
            // The browser receives the clicked position, every adapter item in list order, the
            // mode and the in-app flag. The initial-screen flag is passed on so back behaves the
            // same there.
            Intent intent = new Intent(this, NewsBrowserActivity.class);

            intent.putExtra("com.garvatix.ifx.intent_extra.news_item_selected_id", position);

            NewsDTO[] adapterItems = new NewsDTO[adapter.getCount()];
            for (int i = 0; i < adapter.getCount(); i++) {
                adapterItems[i] = adapter.getItem(i);
            }

            intent.putExtra("com.garvatix.ifx.intent_extra.news_items_id", adapterItems);
            intent.putExtra(EXTRAS_MODE_TYPE, mode);
            intent.putExtra(EXTRAS_IN_APP_MODE, true);
            // set to show back in main activity
            if (getIntent().getBooleanExtra("initialScreenFlag", false)) {
                intent.putExtra("initialScreenFlag", true);
            }
            startActivity(intent);
        }
    }

    /**
     * A position outside the adapter, such as one left over after stories were removed, clears the
     * pane instead of showing a story.
     */
    private void showDetailsInFragment(int position) {
        if (position >= 0 && position < adapter.getCount()) {
            showDetailsInFragment(adapter.getItem(position));
        } else {
            removeFragment();
        }
    }

    /**
     * commitAllowingStateLoss lets the replacement go through even after the state has been saved;
     * the change may then be lost if the activity is restored.
     */
    private void showDetailsInFragment(NewsDTO news) {
        NewsBrowserFragment detailsFragment = NewsBrowserFragment.makeInstance(news);
        getSupportFragmentManager().beginTransaction().replace(R.id.news_story_container, detailsFragment).commitAllowingStateLoss();
    }

    /**
     * Creates the helper on first use and caches it; onNewIntent clears the cache when the mode
     * changes. Only region mode gets a helper. Any other mode logs an error, finishes the activity
     * and returns null, which requestNews and buildLayout check.
     */
    private INewsHelper getHelper() {
        if (this.helper != null) {
            return this.helper;
        }

        if (MODE_REGION_NEWS.contentEquals(mode)) {
            this.helper = new RegionNewsHelperImpl();
        } else {
            Log.e(TAG, "Illegal mode, only constant MODE_... from " + TAG + " allowed");
            finish();
        }
        return this.helper;
    }

    /**
     * A pinned story is unpinned only if the database delete succeeds. An unpinned story is pinned
     * only while fewer than MAX_PINNED_NEWS are stored and the database insert succeeds; the
     * controller is then asked to store its detail. In pin mode an unpinned story also leaves the
     * list.
     */
    @Override
    public void OnPinClicked(ImageView v, NewsDTO item) {
        String storyId = item.getStoryId();
        boolean hasPinned = pinnedNews.containsKey(storyId);

        if (hasPinned) {
            if (NewsDatabase.getInstance().deletePinned(storyId)) {
                pinnedNews.remove(storyId);
                if (mPinMode) {
                    int toRemove = adapter.getPosition(item);
                    adapter.remove(item);
                    // in pin mode if story is shown in fragment
                    if (mShownDetails) {
                        if (adapter.getCount() == 0) {
                            // if there is no more stories then remove the fragment
                            removeFragment();
                        } else {
                            // if there are more stories then keep showing the story at the adjusted selection
                            if (toRemove <= mSelectedPosition && mSelectedPosition > 0) {
                                // Removing a row at or above the selection moves the selection up
                                // by one. With selection 3, removing row 1 gives 2, removing row 5
                                // keeps 3, and a selection of 0 stays 0.
                                mSelectedPosition--;
                            }
                            showDetailsInFragment(mSelectedPosition);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                showToast(R.string.news_item_unpinned);
            }
        } else {
            if (pinnedNews.size() < MAX_PINNED_NEWS) {
                if (NewsDatabase.getInstance().insertOrUpdateInPinned(item, "")) {
                    pinnedNews.put(item.getStoryId(), item);
                    getController().storeNewsDetail(item);
                    showToast(R.string.news_item_pinned);
                }
            } else {
                showToast(R.string.news_maximum_pinned);
            }
        }
    }

    /**
     * Answers from the in-memory map, not from the database.
     */
    @Override
    public boolean isPinned(String storyId) {
        return pinnedNews.containsKey(storyId);
    }

    private void showToast(int message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Pull-to-refresh keeps the swipe spinner on and the loading indicator off until
     * updateNewsList arrives.
     */
    @Override
    public void onRefresh() {
        requestNews(true);
    }

    /**
     * Only the pin mode survives recreation; the list itself is refilled from the pins or a new
     * request.
     */
    private void restoreState(Bundle savedState) {
        if (savedState != null) {
            mPinMode = savedState.getBoolean(EXTRAS_PINNED_MODE, false);
        }
    }

    private void saveState(Bundle outState) {
        if (outState != null) {
            outState.putBoolean(EXTRAS_PINNED_MODE, mPinMode);
        }
    }

    /**
     * Rebuilds the map from the database; a story id listed twice keeps its later entry.
     */
    private void loadPinnedNews() {
        pinnedNews.clear();
        for (NewsDTO news : NewsDatabase.getInstance().listPinned()) {
            pinnedNews.put(news.getStoryId(), news);
        }
    }

    /**
     * Comparator for the news, used to sort list
     */
    private Comparator<NewsDTO> comparator = new Comparator<NewsDTO>() {
        // Comparing right against left reverses the natural order, so a later publish date sorts
        // ahead and the list runs newest first.
        @Override
        public int compare(NewsDTO lhs, NewsDTO rhs) {
            // always descending most fresh first
            return rhs.getPublishDate().compareTo(lhs.getPublishDate());
        }
    };

    /**
     * Swaps which empty view the list uses, then reloads the list. Pin mode stops the timer,
     * replaces the contents with the pins, and opens the first pin or clears the pane. Normal mode
     * restarts the timer, discards postponed stories, empties the adapter and requests headlines,
     * so updateNewsList then sees an empty adapter and takes the full list.
     */
    protected void onPinModeChanged(boolean pinMode) {
        View v = findViewById(android.R.id.empty);
        View emptyPins = findViewById(R.id.empty_pins);
        hideView(emptyPins, !pinMode);
        hideView(v, pinMode);
        mList.setEmptyView(pinMode ? emptyPins : v);

        if (pinMode) {
            stopUpdateTimer();
            adapter.setNotifyOnChange(false);
            adapter.clear();
            addNewItems(pinnedNews.values());
            adapter.setNotifyOnChange(true);
            adapter.notifyDataSetChanged();
            setLoadingIndicatorVisible(false);
            if (adapter.getCount() > 0) {
                showFirstItem();
            } else {
                removeFragment();
            }
        } else {
            startUpdateTimer();
            postponedNews.clear();
            adapter.clear();
            requestNews(false);
        }
    }

    /**
     * selects first story to be shown
     */
    void showFirstItem() {
        // Does nothing without the pane. The selection is reset before the redraw so row 0 is
        // highlighted, and a story opens only if the list has one.
        if (mShownDetails) {
            mSelectedPosition = 0;
            adapter.notifyDataSetChanged();
            if (adapter.getCount() > 0) {
                showDetailsInFragment(0);
            }
        }
    }

    /**
     * removes the fragment if it is being shown
     */
    void removeFragment() {
        // Only a fragment actually present in the story container is removed.
        if (mShownDetails) {
            NewsBrowserFragment fragment = (NewsBrowserFragment) getSupportFragmentManager().findFragmentById(R.id.news_story_container);
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }
    }

    /**
     * A null view, such as an empty view absent from the current layout, is ignored.
     */
    protected void hideView(View view, boolean hide) {
        if (view != null) {
            view.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The tooltip is held back while the drawer is open, so closing the drawer is another chance
     * to show it.
     */
    @Override
    protected void onNavigationDrawerClosed() {
        super.onNavigationDrawerClosed();
        showTooltip();
    }

    /**
     * Builds each headline request from the controller's current news category. Its empty header
     * hides the list header in buildLayout.
     */
    private class RegionNewsHelperImpl implements INewsHelper {
        @Override
        public ListNewsHeadlinesRequestDTO getNewsRequest() {
            ListNewsHeadlinesRequestDTO newsRequest = new ListNewsHeadlinesRequestDTO();
            newsRequest.setCategory(getController().getNewsCategory());
            return newsRequest;
        }

        @Override
        public String getNewsHeader() {
            return "";
        }
    }

}
