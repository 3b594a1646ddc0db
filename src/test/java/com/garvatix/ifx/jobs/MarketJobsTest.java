package com.garvatix.ifx.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvatix.chart.ChartCandleStick;
import com.garvatix.chart.ChartSettings;
import com.garvatix.chart.MarketDetail;
import com.garvatix.chart.objects.ActiveOrderChartObject;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.AppDriver;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ChartActivity;
import com.garvatix.ifx.activity.ChartPreferencesActivity;
import com.garvatix.ifx.activity.DetailedViewActivity;
import com.garvatix.ifx.activity.MarketSearchActivity;
import com.garvatix.ifx.activity.PositionActivity;
import com.garvatix.ifx.activity.TradingViewActivity;
import com.garvatix.ifx.activity.WatchListActivity;
import com.garvatix.ifx.activity.WatchListEditActivity;
import com.garvatix.ifx.activity.WatchListFragment;
import com.garvatix.ifx.activity.helper.StaticViewPagerAdapter;
import com.garvatix.ifx.activity.recycle.MarketAdapter;
import com.garvatix.ifx.activity.recycle.MarketsEditAdapter;
import com.garvatix.ifx.activity.recycle.base.BaseRecyclerAdapter;
import com.garvatix.ifx.activity.recycle.holders.BaseMarketChartViewHolder;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.StatePagerAdapter;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.ifx.view.ChartView;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.LinearListView;
import com.garvatix.stubs.StubServers;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Markets, charts and watchlists, driven through the app's screens against the
 * stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MarketJobsTest {

    private static final long WAIT = 20000;

    /**
     * The streaming client's reconnection back-off keeps, across tests, the time of its last attempt
     * on the SystemClock, which Robolectric starts afresh for each test: moving the clock on, as a
     * device's clock moves on between sessions, lets the next sign-in connect at once.
     */
    @Before
    public void clockMovesOn() {
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 3_600_000L);
    }

    /** A query matching several markets, the product filter, a query matching none, browse by tag. */
    @Test
    public void j11SearchBrowseAndFilterMarkets() throws Exception {
        // a brand that offers both CFDs and spread bets, chosen as the developer setting does
        Common.setApplicationTheme((TradingApplication) RuntimeEnvironment.getApplication(), "cityindex");
        AppDriver.signInDemo();
        ActivityController<MarketSearchActivity> searchScreen = start(MarketSearchActivity.class);
        MarketSearchActivity search = searchScreen.get();
        RecyclerView list = search.findViewById(android.R.id.list);
        search(search, "usd");
        assertTrue(AppDriver.waitUntil(() -> names(list).size() == 6, WAIT));
        for (String name : names(list)) {
            assertTrue(name, name.contains("USD"));
        }
        assertTrue(AppDriver.waitUntil(() -> shown(search, list).matches("(?s)USD/JPY\\n.*?Sell\\n[0-9]+\\.[0-9]{3}\\n.*"), WAIT));
        AppDriver.screenshot(search, "search-search-usd");

        // filter: spread bets off -> the search runs again with CFD markets only
        search.findViewById(R.id.filter_button).performClick();
        Intent filterIntent = shadowOf(search).getNextStartedActivityForResult().intent;
        searchScreen.pause();
        Activity filter = AppDriver.open(filterIntent);
        LinearListView products = filter.findViewById(android.R.id.list);
        for (int i = 0; i < products.getChildCount(); i++) {
            View row = products.getChildAt(i);
            if (((TextView) row.findViewById(R.id.filter_product_name)).getText().toString().startsWith("Spread")) {
                ((CheckBox) row.findViewById(R.id.filter_product_chbox)).setChecked(false);
            }
        }
        filter.onBackPressed();
        shadowOf(search).receiveResult(filterIntent, shadowOf(filter).getResultCode(), null);
        searchScreen.resume();
        assertTrue(AppDriver.waitUntil(() -> names(list).size() == 3, WAIT));
        assertTrue(names(list).toString(), names(list).stream().noneMatch(n -> n.endsWith("DFT")));

        // a query that matches nothing: the empty list and the "no markets found" dialog
        search(search, "zzz");
        String none = search.getString(R.string.search_no_markets_found);
        assertTrue(AppDriver.waitUntil(() -> shownDialog(none) != null, WAIT));
        assertEquals(0, names(list).size());
        shownDialog(none).dismiss();

        // browse: Commodities -> Metals lists gold and silver
        ViewPager pager = search.findViewById(R.id.searchPager);
        ((TabLayout) search.findViewById(R.id.tabLayout)).getTabAt(1).select();
        AppDriver.waitUntil(() -> false, 500);
        View browse = ((StaticViewPagerAdapter) pager.getAdapter()).getFragment(1).getView();
        ListView tags = browse.findViewById(R.id.tags_list);
        assertTrue(AppDriver.waitUntil(() -> tags.getAdapter() != null && tags.getAdapter().getCount() > 1, WAIT));
        clickTag(tags, "Commodities");
        clickTag(tags, "Metals");
        RecyclerView browsed = browse.findViewById(android.R.id.list);
        assertTrue(AppDriver.waitUntil(() -> names(browsed).size() == 4, WAIT));
        assertTrue(names(browsed).toString(), names(browsed).stream().allMatch(n -> n.startsWith("Gold") || n.startsWith("Silver")));
        AppDriver.waitUntil(() -> shown(search, browsed).contains("Sell"), WAIT);
        AppDriver.screenshot(search, "search-browse-metals");
    }

    /** A market picked from the search opens its detail: streamed prices, alert ticket, news, information. */
    @Test
    public void j12MarketDetail() throws Exception {
        AppDriver.signInDemo();
        MarketSearchActivity search = start(MarketSearchActivity.class).get();
        RecyclerView list = search.findViewById(android.R.id.list);
        search(search, "gold");
        assertTrue(AppDriver.waitUntil(() -> names(list).size() == 2, WAIT));
        layout(search);
        list.findViewHolderForAdapterPosition(names(list).indexOf("Gold")).itemView.performClick();
        Activity detail = AppDriver.next(search, WAIT);
        assertTrue(AppDriver.waitUntil(() -> "Gold".equals(title(detail)), WAIT));
        FlatPriceView buy = detail.findViewById(R.id.BuyPriceTextView);
        assertTrue(AppDriver.waitUntil(() -> buy.getText() != null && buy.getText().matches("[0-9.,]+"), WAIT));
        String first = buy.getText();
        assertTrue(AppDriver.waitUntil(() -> !first.equals(buy.getText()), WAIT));
        AppDriver.screenshot(detail, "detail-detail-prices");
        // the day's change in percent is taken on the price the day started from: up 2 to 102 is 2.00%
        StubServers servers = AppDriver.servers();
        servers.getStreaming().setPriceFeed(market -> market != 71010 ? null
                : Map.of("MarketId", "71010", "Bid", "101.9", "Offer", "102.1", "Price", "102", "Change", "2"));
        try {
            TextView percent = detail.findViewById(R.id.ChangeOnDayPercents);
            assertTrue(AppDriver.waitUntil(() -> "(2.00%)".equals(percent.getText().toString()), WAIT));
        } finally {
            servers.getTrading().setStreaming(servers.getStreaming());
        }

        TabLayout tabs = detail.findViewById(R.id.tabLayout);
        ViewPager pager = detail.findViewById(R.id.historyPager);
        StaticViewPagerAdapter pages = (StaticViewPagerAdapter) pager.getAdapter();
        tabs.getTabAt(1).select();
        View alert = pages.getFragment(1).getView();
        assertTrue(AppDriver.waitUntil(() -> ((FlatPriceView) alert.findViewById(R.id.SellPriceTextView)).getText() != null
                && ((FlatPriceView) alert.findViewById(R.id.SellPriceTextView)).getText().matches("[0-9.,]+"), WAIT));
        assertEquals(View.VISIBLE, alert.findViewById(R.id.placeAlertButton).getVisibility());
        AppDriver.screenshot(detail, "detail-detail-alert");

        tabs.getTabAt(2).select();
        View news = pages.getFragment(2).getView();
        // the gold story; not the other market's, nor the gold one filed under top news (TOP)
        assertTrue(AppDriver.waitUntil(() -> shown(detail, news).contains("Gold extends gains as dollar weakens"), WAIT));
        assertTrue(text(news), !text(news).contains("Brent crude") && !text(news).contains("Gold steadies"));
        AppDriver.screenshot(detail, "detail-detail-news");

        tabs.getTabAt(3).select();
        WebView info = pages.getFragment(3).getView().findViewById(R.id.webview);
        assertTrue(AppDriver.waitUntil(() -> shadowOf(info).getLastLoadedUrl() != null, WAIT));
        assertTrue(shadowOf(info).getLastLoadedUrl(), shadowOf(info).getLastLoadedUrl().contains("/Pages/MarketInfo?MarketId=71010&"));
    }

    /** Popular markets and each watchlist, in list and in grid mode. */
    @Test
    public void j25Watchlists() throws Exception {
        AppDriver.signInDemo();
        WatchListActivity screen = start(WatchListActivity.class).get();
        TabLayout tabs = screen.findViewById(R.id.tabLayout);
        assertTrue(AppDriver.waitUntil(() -> tabs.getTabCount() >= 3, WAIT));
        assertEquals("My markets", tabs.getTabAt(1).getText().toString());
        assertEquals("Shares", tabs.getTabAt(2).getText().toString());

        // popular markets: the markets of the Popular tag, CFD and spread bet
        RecyclerView popular = page(screen, 0).getListView();
        assertTrue(AppDriver.waitUntil(() -> names(popular).size() == 14, WAIT));
        assertTrue(names(popular).toString(), names(popular).containsAll(List.of("EUR/USD", "UK 100", "Gold DFT", "Brent Crude")));
        AppDriver.screenshot(screen, "watchlists-popular");

        // a watchlist shows its markets in the list's order, with streamed prices
        tabs.getTabAt(1).select();
        RecyclerView mine = page(screen, 1).getListView();
        assertTrue(AppDriver.waitUntil(() -> names(mine).size() == 3, WAIT));
        assertEquals(List.of("EUR/USD", "UK 100", "Gold DFT"), names(mine));
        assertTrue(AppDriver.waitUntil(() -> shown(screen, mine).matches("(?s)EUR/USD\\n.*?Sell\\n1\\.[0-9]{5}\\n.*"), WAIT));
        boolean grid = ((MarketAdapter<?>) mine.getAdapter()).isGrid();
        assertTrue(!grid || AppDriver.waitUntil(() -> miniChartsDrawn(screen, mine), WAIT));
        AppDriver.screenshot(screen, grid ? "watchlists-my-markets-grid" : "watchlists-my-markets-list");

        // the list/grid button switches every page to the other mode
        screen.findViewById(R.id.actionBtn).performClick();
        AppDriver.waitUntil(() -> false, 500);
        assertEquals(!grid, ((MarketAdapter<?>) mine.getAdapter()).isGrid());
        assertEquals(!grid, mine.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(!grid, ((MarketAdapter<?>) popular.getAdapter()).isGrid());
        // in the grid each market has its mini chart, drawn from its price bars
        assertTrue(grid || AppDriver.waitUntil(() -> miniChartsDrawn(screen, mine), WAIT));
        AppDriver.screenshot(screen, grid ? "watchlists-my-markets-list" : "watchlists-my-markets-grid");

        tabs.getTabAt(2).select();
        RecyclerView shares = page(screen, 2).getListView();
        assertTrue(AppDriver.waitUntil(() -> names(shares).equals(List.of("Barclays", "Apple")), WAIT));
        // the screen is left, so it follows no later test's watchlist updates
        AppDriver.leave(screen);
    }

    /** Create, rename and delete a watchlist; a name too short or already taken is refused. */
    @Test
    public void j26CreateRenameDeleteWatchlist() throws Exception {
        AppDriver.signInDemo();
        ActivityController<WatchListEditActivity> edit = openEditScreen();
        TabLayout tabs = edit.get().findViewById(R.id.tabLayout);
        int before = serverWatchlists().size();

        Activity create = nameScreen(edit, R.id.menu_create_watchlist);
        assertRefused(create, "ab", R.string.please_enter_minimum_characters_for_watch_list_name);
        assertRefused(create, "Shares", R.string.watch_list_title_is_in_use);
        AppDriver.screenshot(create, "watchlist-names-name-taken");
        nameDone(edit, create, "  Metals ");
        assertTrue(AppDriver.waitUntil(() -> serverWatchlists().containsKey("Metals")
                && tabs.getTabCount() == before + 1 && "Metals".equals(currentTab(tabs)), WAIT));
        assertEquals(List.of(), serverWatchlists().get("Metals"));

        Activity rename = nameScreen(edit, R.id.menu_rename_watchlist);
        assertEquals("Metals", ((EditText) rename.findViewById(R.id.watchListName)).getText().toString());
        nameDone(edit, rename, "Precious metals");
        assertTrue(AppDriver.waitUntil(() -> serverWatchlists().containsKey("Precious metals")
                && "Precious metals".equals(currentTab(tabs)), WAIT));
        assertTrue(!serverWatchlists().containsKey("Metals"));
        AppDriver.screenshot(edit.get(), "watchlist-names-renamed");

        shadowOf(edit.get()).clickMenuItem(R.id.menu_delete_watchlist);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(text(confirm.getWindow().getDecorView()), text(confirm.getWindow().getDecorView()).contains("Precious metals"));
        confirm.findViewById(R.id.dialogButtonOk).performClick();
        assertTrue(AppDriver.waitUntil(() -> !serverWatchlists().containsKey("Precious metals")
                && tabs.getTabCount() == before, WAIT));
    }

    /**
     * Markets added to "Shares" from the search and from a detail page, reordered and removed on
     * the edit screen; the stand-in server's list follows each step and ends as it began.
     */
    @Test
    public void j27EditWatchlistContents() throws Exception {
        AppDriver.signInDemo();
        assertEquals(List.of(71014, 71015), serverWatchlists().get("Shares"));

        // add from the search, opened from the Shares page of the watchlists screen
        ActivityController<WatchListActivity> lists = start(WatchListActivity.class);
        TabLayout listTabs = lists.get().findViewById(R.id.tabLayout);
        assertTrue(AppDriver.waitUntil(() -> listTabs.getTabCount() >= 3, WAIT));
        listTabs.getTabAt(2).select();
        AppDriver.waitUntil(() -> false, 300);
        shadowOf(lists.get()).clickMenuItem(R.id.menu_search);
        Intent addIntent = shadowOf(lists.get()).getNextStartedActivity();
        lists.pause().stop();
        ActivityController<MarketSearchActivity> adding = Robolectric.buildActivity(MarketSearchActivity.class, addIntent).setup();
        RecyclerView found = adding.get().findViewById(android.R.id.list);
        search(adding.get(), "tesla");
        assertTrue(AppDriver.waitUntil(() -> names(found).size() == 2, WAIT));
        layout(adding.get());
        found.findViewHolderForAdapterPosition(names(found).indexOf("Tesla")).itemView.findViewById(R.id.actionButton).performClick();
        AppDriver.screenshot(adding.get(), "watchlist-edit-add-from-search");
        adding.pause();
        assertTrue(AppDriver.waitUntil(() -> List.of(71014, 71015, 71016).equals(serverWatchlists().get("Shares")), WAIT));
        adding.stop().destroy();

        // add from a market's detail page: the star opens the watchlists, ticking Shares adds it
        Intent detailIntent = intent(DetailedViewActivity.class)
                .putExtra("com.garvatix.ifx.intent_extra.detailed_view_items", new int[]{71008})
                .putExtra("com.garvatix.ifx.intent_extra.detailed_view_position", 71008);
        ActivityController<DetailedViewActivity> detail = Robolectric.buildActivity(DetailedViewActivity.class, detailIntent).setup();
        assertTrue(AppDriver.waitUntil(() -> detail.get().findViewById(R.id.indicator).getVisibility() != View.VISIBLE, WAIT));
        layout(detail.get());
        ((View) detail.get().findViewById(R.id.action_add_to_watchlist_icon).getParent()).performClick();
        ListView popup = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        int row = -1;
        for (int i = 0; i < popup.getAdapter().getCount(); i++) {
            if (String.valueOf(popup.getAdapter().getItem(i)).contains("Shares") || text(popup.getAdapter().getView(i, null, popup)).contains("Shares")) {
                row = i;
            }
        }
        popup.performItemClick(null, row, row);
        assertTrue(AppDriver.waitUntil(() -> List.of(71014, 71015, 71016, 71008).equals(serverWatchlists().get("Shares")), WAIT));
        detail.pause().stop().destroy();

        // edit screen: drag Tesla to the top, then remove Tesla and US 500
        ActivityController<WatchListEditActivity> edit = openEditScreen();
        TabLayout tabs = edit.get().findViewById(R.id.tabLayout);
        tabs.getTabAt(1).select();
        AppDriver.waitUntil(() -> false, 300);
        RecyclerView rows = ((Fragment) ((StatePagerAdapter<?>) ((ViewPager) edit.get().findViewById(R.id.watchListPager))
                .getAdapter()).getItem(1)).getView().findViewById(android.R.id.list);
        assertTrue(AppDriver.waitUntil(() -> names(rows).size() == 4, WAIT));
        MarketsEditAdapter<?> editing = (MarketsEditAdapter<?>) rows.getAdapter();
        editing.onItemMove(0, 0, false);      // the drag starts on Tesla's grip
        editing.onItemMove(2, 1, true);
        editing.onItemMove(1, 0, true);
        editing.onItemMove(0, 0, false);      // dropped: the new order is saved
        assertEquals(List.of("Tesla", "Barclays", "Apple", "US 500"), names(rows));
        assertTrue(AppDriver.waitUntil(() -> List.of(71016, 71014, 71015, 71008).equals(serverWatchlists().get("Shares")), WAIT));
        layout(edit.get());
        AppDriver.screenshot(edit.get(), "watchlist-edit-reordered");
        for (String market : List.of("Tesla", "US 500")) {
            layout(edit.get());
            rows.findViewHolderForAdapterPosition(names(rows).indexOf(market)).itemView
                    .findViewById(R.id.watchListEditCellDeleteButton).performClick();
            Dialog confirm = ShadowDialog.getLatestDialog();
            assertTrue(text(confirm.getWindow().getDecorView()).contains(market));
            confirm.findViewById(R.id.dialogButtonOk).performClick();
            // the market goes once the "removed" message has gone without an undo
            assertTrue(AppDriver.waitUntil(() -> !names(rows).contains(market), WAIT));
            AppDriver.waitUntil(() -> false, 4000);
        }
        assertTrue(AppDriver.waitUntil(() -> List.of(71014, 71015).equals(serverWatchlists().get("Shares")), WAIT));
        // a drag after the removals saves just the rows shown: Apple up, then back down
        for (List<Integer> order : List.of(List.of(71015, 71014), List.of(71014, 71015))) {
            editing.onItemMove(0, 0, false);
            editing.onItemMove(1, 0, true);
            editing.onItemMove(0, 0, false);
            assertTrue(AppDriver.waitUntil(() -> order.equals(serverWatchlists().get("Shares")), WAIT));
        }
    }

    /**
     * The native chart draws the server's price bars with each indicator the settings turn on,
     * draws objects, and opens the order ticket from an order on the chart; the detail page opens
     * the web chart of the market.
     */
    @Test
    public void j13Charts() throws Exception {
        AppDriver.signInDemo();
        ApiMarketInformationDTO eurusd = find("eur/usd", "EUR/USD");
        // opened as the "show chart" push action opens it
        Intent chartIntent = intent(ChartActivity.class).putExtra("MarketName", "EUR/USD")
                .putExtra("MarketNumber", eurusd.getMarketId()).putExtra(Common.EXTRA_MARKET_INFO, eurusd);
        ActivityController<ChartActivity> screen = Robolectric.buildActivity(ChartActivity.class, chartIntent).setup();
        ChartView view = screen.get().findViewById(R.id.chartView);
        showSurface(shadowOf(view).getFakeSurfaceHolder());
        ChartCandleStick chart = view.getChart();
        assertTrue(AppDriver.waitUntil(() -> chart.getCurrentPrice() != null, WAIT));

        // the candles are the server's 15-minute mid price bars
        JsonObject bars = server("GetPriceBars", "MarketId=71001&Interval=MINUTE&Span=15&PriceBars=500&PriceType=MID");
        JsonObject first = bars.getAsJsonArray("PriceBars").get(0).getAsJsonObject();
        MarketDetail oldest = chart.getPrice(0);
        assertEquals(first.get("BarDate").getAsString(), "/Date(" + oldest.getTimeStamp().getTime() + ")/");
        assertEquals(first.get("Open").getAsFloat(), oldest.getOpen(), 0.000001);
        assertEquals(first.get("High").getAsFloat(), oldest.getHigh(), 0.000001);
        assertEquals(first.get("Low").getAsFloat(), oldest.getLow(), 0.000001);
        assertEquals(first.get("Close").getAsFloat(), oldest.getClose(), 0.000001);
        Bitmap plain = chart.createChartImage();
        AppDriver.save(plain, "charts-candles");

        // moving averages on: the line under the price shows them at the cursor, put on an older bar
        chartSettings(screen, "chart_ma_ema", true);
        touch(view, 300, 990);
        TextView line = screen.get().findViewById(R.id.chartIndicators);
        int at = chart.getCursorPosition();
        // (shown to 5 places from averages the chart rolls forward in floats: the plain average within 0.00002)
        assertTrue(AppDriver.waitUntil(() -> line.getText().toString().startsWith("MA10 "), WAIT));
        float[] ma = numbers(line.getText().toString(), "MA10 (\\S+)  MA20 (\\S+)");
        assertEquals(average(chart, at, 10), ma[0], 0.00002);
        assertEquals(average(chart, at, 20), ma[1], 0.00002);
        Bitmap withMa = chart.createChartImage();
        assertTrue(!withMa.sameAs(plain));

        // Bollinger bands instead: middle = 20-bar average
        chartSettings(screen, "chart_ma_ema", false);
        chartSettings(screen, "chart_use_bollinger_bands", true);
        touch(view, 300, 990);
        assertTrue(AppDriver.waitUntil(() -> line.getText().toString().startsWith("BB "), WAIT));
        float[] bb = numbers(line.getText().toString(), "BB (\\S+) / (\\S+) / (\\S+)");
        assertEquals(average(chart, at, 20), bb[1], 0.00002);
        assertTrue(bb[0] > bb[1] && bb[1] > bb[2]);
        Bitmap previous = chart.createChartImage();
        AppDriver.save(previous, "charts-bollinger");

        // parabolic SAR, then each lower indicator in place of the trade buttons: each draws something else
        chartSettings(screen, "chart_parabolic_sar", true);
        chartSettings(screen, "chart_display_trade_buttons_preference", false);
        for (String lower : List.of("RSI", "STOCH", "MACD", "ROC Momentum")) {
            chartSettings(screen, "chart_indicator_bottom_type_preference", lower);
            AppDriver.waitUntil(() -> false, 300);
            Bitmap image = chart.createChartImage();
            assertTrue(lower, !image.sameAs(previous));
            AppDriver.save(image, "charts-" + lower.replace(' ', '-'));
            previous = image;
        }

        // a drawing object: a trend line dragged across the chart is kept for the market
        view.setDesignMode(true, "TL1", 1);
        touch(view, 100, 300, 500, 200);
        view.setDesignMode(false);
        assertEquals(1, ChartSettings.getInstance().getChartObjectsInfo(71001).size());
        assertTrue(!chart.createChartImage().sameAs(previous));

        // the demo account's EUR/USD position, opened 30 hours ago, is drawn once the price scale takes
        // in the orders (the chart's own scale-to-orders control; the screen has no button for it);
        // tapping it offers Amend, which opens the position's ticket
        chart.setScaleToOrderMin(true);
        chart.setScaleToOrderMax(true);
        assertTrue(AppDriver.waitUntil(() -> positionLabel(chart) != null, WAIT));
        float[] label = positionLabel(chart);
        touch(view, label[0], label[1]);
        Dialog actions = ShadowDialog.getLatestDialog();
        assertTrue(text(actions.getWindow().getDecorView()), text(actions.getWindow().getDecorView()).contains("Buy: 10000"));
        actions.findViewById(R.id.dialogButtonOk).performClick();
        Intent ticket = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(PositionActivity.class.getName(), ticket.getComponent().getClassName());
        assertTrue(ticket.hasExtra("com.garvatix.ifx.intent_extra.position_bean"));
        screen.pause().stop().destroy();

        // the detail page's chart button opens the web chart of the market
        Activity detail = AppDriver.open(intent(DetailedViewActivity.class)
                .putExtra("com.garvatix.ifx.intent_extra.detailed_view_items", new int[]{71010})
                .putExtra("com.garvatix.ifx.intent_extra.detailed_view_position", 71010));
        assertTrue(AppDriver.waitUntil(() -> detail.findViewById(R.id.BtnDetailedChart) != null
                && detail.findViewById(R.id.BtnDetailedChart).isShown(), WAIT));
        detail.findViewById(R.id.BtnDetailedChart).performClick();
        Activity web = AppDriver.next(detail, WAIT);
        assertEquals(TradingViewActivity.class, web.getClass());
        WebView page = web.findViewById(R.id.trading_view);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("71010"));
    }

    // ---- helpers ----

    /**
     * Opens the chart's settings from its menu, changes one setting there and comes back. The chart
     * screen stops meanwhile, so its surface goes and comes back, as on a device.
     */
    private static void chartSettings(ActivityController<ChartActivity> chart, String key, Object value) {
        MenuItem settings = menuItem(chart.get(), chart.get().getString(R.string.menu_settings));
        chart.get().onOptionsItemSelected(settings);
        ShadowActivity.IntentForResult started = shadowOf(chart.get()).getNextStartedActivityForResult();
        Intent intent = started.intent;
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf((ChartView) chart.get().findViewById(R.id.chartView)).getFakeSurfaceHolder();
        chart.pause().stop();
        for (SurfaceHolder.Callback c : new ArrayList<>(surface.getCallbacks())) {
            c.surfaceDestroyed(surface);
        }
        ActivityController<ChartPreferencesActivity> prefs = Robolectric.buildActivity(ChartPreferencesActivity.class, intent).setup();
        Preference preference = prefs.get().findPreference(key);
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
        prefs.get().onBackPressed();
        shadowOf(chart.get()).callOnActivityResult(started.requestCode, shadowOf(prefs.get()).getResultCode(), null);
        prefs.pause().stop().destroy();
        chart.restart().start();
        showSurface(surface);
        chart.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The chart's surface is created and sized, as when its window shows. */
    private static void showSurface(ShadowSurfaceView.FakeSurfaceHolder surface) {
        for (SurfaceHolder.Callback c : new ArrayList<>(surface.getCallbacks())) {
            c.surfaceCreated(surface);
        }
        surface.emitSurfaceChanged(0, 720, 1000);
    }

    /** The shown menu item with this title among the screen's action bar items. */
    private static MenuItem menuItem(Activity activity, String title) {
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = find(activity.getWindow().getDecorView(), Toolbar.class).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible() && title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T t = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** A finger put down at the first point, moved through the others and lifted at the last. */
    private static void touch(View view, float... xy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + xy.length, MotionEvent.ACTION_UP,
                xy[xy.length - 2], xy[xy.length - 1], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The numbers the pattern's groups pick out of the text. */
    private static float[] numbers(String text, String pattern) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(pattern).matcher(text);
        assertTrue(text, m.find());
        float[] values = new float[m.groupCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = Float.parseFloat(m.group(i + 1).replace(",", ""));
        }
        return values;
    }

    /** Average close of the n bars up to this one. */
    private static float average(ChartCandleStick chart, int at, int n) {
        float sum = 0;
        for (int i = at - n + 1; i <= at; i++) {
            sum += chart.getPrice(i).getClose();
        }
        return sum / n;
    }

    /** Where a position's label is drawn on the chart (after a draw), or null. */
    private static float[] positionLabel(ChartCandleStick chart) {
        chart.createChartImage();
        for (int y = 0; y < 1000; y += 4) {
            for (int x = 0; x < 720; x += 8) {
                ActiveOrderChartObject o = chart.getActiveOrderChartObject(x, y);
                if (o != null && o.getType() == 0) {
                    return new float[]{x, y};
                }
            }
        }
        return null;
    }

    /** A stand-in trading server call with the signed-in session. */
    private static JsonObject server(String call, String query) {
        try {
            String url = AppDriver.servers().getTradingUrl() + call + "?UserName=demo&session="
                    + URLEncoder.encode(Controller.getInstance().getSessionId(), "UTF-8") + "&" + query;
            try (InputStream in = new URL(url).openStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }


    /** The market of that name among the search's results for the query. */
    private static ApiMarketInformationDTO find(String query, String name) {
        MarketSearchActivity search = start(MarketSearchActivity.class).get();
        RecyclerView list = search.findViewById(android.R.id.list);
        search(search, query);
        assertTrue(AppDriver.waitUntil(() -> names(list).contains(name), WAIT));
        BaseRecyclerAdapter<?, ?> adapter = (BaseRecyclerAdapter<?, ?>) list.getAdapter();
        return (ApiMarketInformationDTO) adapter.getItemAtPosition(names(list).indexOf(name));
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    /** The watchlists screen, then its Edit > Edit watchlist menu. */
    private static ActivityController<WatchListEditActivity> openEditScreen() {
        ActivityController<WatchListActivity> lists = start(WatchListActivity.class);
        TabLayout listTabs = lists.get().findViewById(R.id.tabLayout);
        assertTrue(AppDriver.waitUntil(() -> listTabs.getTabCount() >= 3, WAIT));
        shadowOf(lists.get()).clickMenuItem(R.id.menu_edit_watchlist);
        Intent intent = shadowOf(lists.get()).getNextStartedActivityForResult().intent;
        lists.pause().stop();
        ActivityController<WatchListEditActivity> edit = Robolectric.buildActivity(WatchListEditActivity.class, intent).setup();
        TabLayout tabs = edit.get().findViewById(R.id.tabLayout);
        assertTrue(AppDriver.waitUntil(() -> tabs.getTabCount() >= 2, WAIT));
        return edit;
    }

    /** Opens the name screen a menu item of the edit screen starts. */
    private static Activity nameScreen(ActivityController<WatchListEditActivity> edit, int menuItem) {
        shadowOf(edit.get()).clickMenuItem(menuItem);
        Intent intent = shadowOf(edit.get()).peekNextStartedActivityForResult().intent;
        edit.pause();
        return AppDriver.open(intent);
    }

    /** Types a name the name screen must refuse with the given message, and closes the message. */
    private static void assertRefused(Activity nameScreen, String name, int message) {
        ((EditText) nameScreen.findViewById(R.id.watchListName)).setText(name);
        nameScreen.findViewById(R.id.okButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog.getWindow().getDecorView()).contains(nameScreen.getString(message)));
        assertTrue(!nameScreen.isFinishing());
        dialog.dismiss();
    }

    /** Types an accepted name and hands the name screen's result back to the edit screen. */
    private static void nameDone(ActivityController<WatchListEditActivity> edit, Activity nameScreen, String name) {
        ((EditText) nameScreen.findViewById(R.id.watchListName)).setText(name);
        nameScreen.findViewById(R.id.okButton).performClick();
        assertTrue(nameScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(nameScreen).getResultCode());
        shadowOf(edit.get()).receiveResult(shadowOf(edit.get()).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(nameScreen).getResultIntent());
        edit.resume();
    }

    private static String currentTab(TabLayout tabs) {
        int i = tabs.getSelectedTabPosition();
        return i < 0 ? null : String.valueOf(tabs.getTabAt(i).getText());
    }

    /** The stand-in server's watchlists of the signed-in user: name to market ids in order. */
    private static Map<String, List<Integer>> serverWatchlists() {
        Map<String, List<Integer>> lists = new LinkedHashMap<>();
        for (JsonElement w : server("GetWatchlists", "IncludeMarketInformation=false").getAsJsonArray("ClientAccountWatchlists")) {
            List<Integer> ids = new ArrayList<>();
            for (JsonElement item : w.getAsJsonObject().getAsJsonArray("Items")) {
                ids.add(item.getAsJsonObject().get("MarketId").getAsInt());
            }
            lists.put(w.getAsJsonObject().get("WatchlistDescription").getAsString(), ids);
        }
        return lists;
    }

    @SuppressWarnings("unchecked")
    private static WatchListFragment page(WatchListActivity screen, int position) {
        ViewPager pager = screen.findViewById(R.id.watchListPager);
        return ((StatePagerAdapter<WatchListFragment>) pager.getAdapter()).getFragment(position, R.id.watchListPager);
    }

    /** Measures and lays out the screen as a 360x640 dp window would, so lists create their rows. */
    private static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    private static Intent intent(Class<?> c) {
        return new Intent(RuntimeEnvironment.getApplication(), c);
    }

    /** Starts a screen and keeps its controller, to pause and resume it as another screen comes and goes. */
    private static <T extends Activity> ActivityController<T> start(Class<T> c) {
        ActivityController<T> controller = Robolectric.buildActivity(c, intent(c)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void search(Activity search, String query) {
        EditText text = search.findViewById(R.id.SearchText);
        text.setText(query);
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Names of the markets the list's adapter holds, in the order shown. */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        BaseRecyclerAdapter<?, ?> adapter = (BaseRecyclerAdapter<?, ?>) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getOriginCount(); i++) {
            ApiMarketInformationDTO m = (ApiMarketInformationDTO) adapter.getItemAtPosition(i);
            if (m != null && m.getName() != null) {
                names.add(m.getName());
            }
        }
        return names;
    }

    private static void clickTag(ListView tags, String name) {
        for (int i = 0; i < tags.getAdapter().getCount(); i++) {
            View row = tags.getAdapter().getView(i, null, tags);
            if (((TextView) row.findViewById(R.id.market_tag_row_title)).getText().toString().equals(name)) {
                row.findViewById(R.id.container).performClick();
                AppDriver.waitUntil(() -> false, 200);
                return;
            }
        }
        throw new AssertionError("no tag " + name);
    }

    /** Whether every market row of the grid shows a mini chart with its price bars loaded. */
    private static boolean miniChartsDrawn(Activity activity, RecyclerView grid) {
        layout(activity);
        int charts = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = grid.getChildViewHolder(grid.getChildAt(i));
            if (holder instanceof BaseMarketChartViewHolder) {
                if (!((BaseMarketChartViewHolder<?, ?>) holder).ChartView.getChartCandleStick().isDataLoaded) {
                    return false;
                }
                charts++;
            }
        }
        return charts > 0;
    }

    /** The texts a view shows once its screen is laid out. */
    private static String shown(Activity activity, View v) {
        layout(activity);
        return text(v);
    }

    /** The dialog on screen that shows this text, or null. */
    private static Dialog shownDialog(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && text(d.getWindow().getDecorView()).contains(text)) {
                return d;
            }
        }
        return null;
    }

    /** The title the screen's action bar shows. */
    private static String title(Activity activity) {
        return ((TextView) ((AppCompatActivity) activity).getSupportActionBar().getCustomView()).getText().toString();
    }

    /** All texts under a view, joined. */
    private static String text(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        } else if (v instanceof FlatPriceView) {
            sb.append(((FlatPriceView) v).getText()).append('\n');
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                sb.append(text(g.getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
