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
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Markets, charts and watchlists (J11-J13, J25-J27), driven through the app's screens against the
 * stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MarketJobsTest {

    private static final long WAIT = 20000;

    /** J12: a market picked from the search opens its detail: streamed prices, alert ticket, news, information. */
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
        AppDriver.screenshot(detail, "j12-detail-prices");

        TabLayout tabs = detail.findViewById(R.id.tabLayout);
        ViewPager pager = detail.findViewById(R.id.historyPager);
        StaticViewPagerAdapter pages = (StaticViewPagerAdapter) pager.getAdapter();
        tabs.getTabAt(1).select();
        View alert = pages.getFragment(1).getView();
        assertTrue(AppDriver.waitUntil(() -> ((FlatPriceView) alert.findViewById(R.id.SellPriceTextView)).getText() != null
                && ((FlatPriceView) alert.findViewById(R.id.SellPriceTextView)).getText().matches("[0-9.,]+"), WAIT));
        assertEquals(View.VISIBLE, alert.findViewById(R.id.placeAlertButton).getVisibility());
        AppDriver.screenshot(detail, "j12-detail-alert");

        tabs.getTabAt(2).select();
        View news = pages.getFragment(2).getView();
        // the gold story; not the other market's, nor the gold one filed under top news (TOP)
        assertTrue(AppDriver.waitUntil(() -> shown(detail, news).contains("Gold extends gains as dollar weakens"), WAIT));
        assertTrue(text(news), !text(news).contains("Brent crude") && !text(news).contains("Gold steadies"));
        AppDriver.screenshot(detail, "j12-detail-news");

        tabs.getTabAt(3).select();
        WebView info = pages.getFragment(3).getView().findViewById(R.id.webview);
        assertTrue(AppDriver.waitUntil(() -> shadowOf(info).getLastLoadedUrl() != null, WAIT));
        assertTrue(shadowOf(info).getLastLoadedUrl(), shadowOf(info).getLastLoadedUrl().contains("/Pages/MarketInfo?MarketId=71010&"));
    }

    /** J25: popular markets and each watchlist, in list and in grid mode. */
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
        AppDriver.screenshot(screen, "j25-popular");

        // a watchlist shows its markets in the list's order, with streamed prices
        tabs.getTabAt(1).select();
        RecyclerView mine = page(screen, 1).getListView();
        assertTrue(AppDriver.waitUntil(() -> names(mine).size() == 3, WAIT));
        assertEquals(List.of("EUR/USD", "UK 100", "Gold DFT"), names(mine));
        assertTrue(AppDriver.waitUntil(() -> shown(screen, mine).matches("(?s)EUR/USD\\n.*?Sell\\n1\\.[0-9]{5}\\n.*"), WAIT));
        boolean grid = ((MarketAdapter<?>) mine.getAdapter()).isGrid();
        assertTrue(!grid || AppDriver.waitUntil(() -> miniChartsDrawn(screen, mine), WAIT));
        AppDriver.screenshot(screen, grid ? "j25-my-markets-grid" : "j25-my-markets-list");

        // the list/grid button switches every page to the other mode
        screen.findViewById(R.id.actionBtn).performClick();
        AppDriver.waitUntil(() -> false, 500);
        assertEquals(!grid, ((MarketAdapter<?>) mine.getAdapter()).isGrid());
        assertEquals(!grid, mine.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(!grid, ((MarketAdapter<?>) popular.getAdapter()).isGrid());
        // in the grid each market has its mini chart, drawn from its price bars
        assertTrue(grid || AppDriver.waitUntil(() -> miniChartsDrawn(screen, mine), WAIT));
        AppDriver.screenshot(screen, grid ? "j25-my-markets-list" : "j25-my-markets-grid");

        tabs.getTabAt(2).select();
        RecyclerView shares = page(screen, 2).getListView();
        assertTrue(AppDriver.waitUntil(() -> names(shares).equals(List.of("Barclays", "Apple")), WAIT));
    }

    /** J26: create, rename and delete a watchlist; a name too short or already taken is refused. */
    @Test
    public void j26CreateRenameDeleteWatchlist() throws Exception {
        AppDriver.signInDemo();
        ActivityController<WatchListEditActivity> edit = openEditScreen();
        TabLayout tabs = edit.get().findViewById(R.id.tabLayout);
        int before = serverWatchlists().size();

        Activity create = nameScreen(edit, R.id.menu_create_watchlist);
        assertRefused(create, "ab", R.string.please_enter_minimum_characters_for_watch_list_name);
        assertRefused(create, "Shares", R.string.watch_list_title_is_in_use);
        AppDriver.screenshot(create, "j26-name-taken");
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
        AppDriver.screenshot(edit.get(), "j26-renamed");

        shadowOf(edit.get()).clickMenuItem(R.id.menu_delete_watchlist);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(text(confirm.getWindow().getDecorView()), text(confirm.getWindow().getDecorView()).contains("Precious metals"));
        confirm.findViewById(R.id.dialogButtonOk).performClick();
        assertTrue(AppDriver.waitUntil(() -> !serverWatchlists().containsKey("Precious metals")
                && tabs.getTabCount() == before, WAIT));
    }

    /**
     * J27: markets added to "Shares" from the search and from a detail page, reordered and removed on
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
        AppDriver.screenshot(adding.get(), "j27-add-from-search");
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
        AppDriver.screenshot(edit.get(), "j27-reordered");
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

    private static void saveImage(Bitmap image, String name) throws Exception {
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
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
