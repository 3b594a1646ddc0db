/*
 * Drives whole user journeys under Robolectric, with native graphics on a fixed phone-sized
 * screen, against the local stub servers: history, price alerts, news, account web pages, support
 * and settings. Each test signs in through home(), moves on by tapping drawer items, buttons and
 * list rows, and follows each started screen with AppDriver.next or opened. It checks both what
 * the screens show and what the trading server stored, reading the latter back through api(),
 * which reuses the app's own session id. Every wait goes through AppDriver.waitUntil, which keeps
 * the main looper turning so asynchronous loads and streamed updates can land. Controller,
 * NewsDatabase and ChartSettings are process-wide singletons, so choices made early in a test stay
 * in force for its later steps.
 */
package com.garvatix.ifx.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvatix.chart.ChartSettings;
import com.garvatix.ifx.AppDriver;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.BaseHistoryFragment;
import com.garvatix.ifx.activity.BaseSearchFragment;
import com.garvatix.ifx.activity.ChartPreferencesActivity;
import com.garvatix.ifx.activity.CityIndexActivity;
import com.garvatix.ifx.activity.ClientMessagesActivity;
import com.garvatix.ifx.activity.DetailedViewActivity;
import com.garvatix.ifx.activity.MarketSearchActivity;
import com.garvatix.ifx.activity.NewsListActivity;
import com.garvatix.ifx.activity.NewsListFragment;
import com.garvatix.ifx.activity.NewsProviderInformationActivity;
import com.garvatix.ifx.activity.OrderHistoryBrowseActivity;
import com.garvatix.ifx.activity.PriceAlertListActivity;
import com.garvatix.ifx.activity.SettingsActivity;
import com.garvatix.ifx.activity.TradeHistoryActivity;
import com.garvatix.ifx.activity.TradeHistoryBrowseActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.StaticViewPagerAdapter;
import com.garvatix.ifx.activity.recycle.utils.MiniChartPeriodHelper;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.dialogs.FeedbackDialog;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.NewsDatabase;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.GoodTillWidget;
import com.garvatix.ifx.view.ValuePickerWidget;
import com.garvatix.ifx.view.wheelscroller.DateTimePicker;
import com.garvatix.tour.activities.TourActivity;
import com.garvatix.tour.views.TourIndicatorView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;
import java.util.Scanner;
import java.util.TimeZone;

/** History, price alerts, news, account pages, support and settings, driven as a user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountJobsTest {

    /** Signs in with the demo account and accepts a mandatory message; returns the screen with the drawer. */
    static Activity home() throws Exception {
        // The screen signInDemo leads to is returned as is, even when it is the client messages
        // screen; only a pending mandatory message is cleared first.
        Activity a = AppDriver.signInDemo();
        if (a instanceof ClientMessagesActivity && Controller.getInstance().hasMandatoryMessages()) {
            AbsListView list = ((ClientMessagesActivity) a).getListView();
            // Rows exist only after the adapter has bound them; until then getChildAt(0) would be
            // null.
            AppDriver.waitUntil(() -> list.getChildCount() > 0, 5000);
            ((CheckBox) list.getChildAt(0).findViewById(R.id.messageAction)).setChecked(true);
            // Checking the row's box is expected to send the acceptance through the row's
            // checked-change handling; the wait ends once the controller no longer reports
            // mandatory messages.
            AppDriver.waitUntil(() -> !Controller.getInstance().hasMandatoryMessages(), 10000);
        }
        return a;
    }

    /** Taps a drawer item and returns the screen it opens. */
    static Activity menu(Activity from, int itemId) {
        // Clicks the drawer item's view by id, so the item must be present in the current layout.
        from.findViewById(itemId).performClick();
        return AppDriver.next(from, 10000);
    }

    /** Waits for the activity to start one of the class (passing over others, e.g. the tour) and builds it. */
    static Activity opened(Activity from, Class<? extends Activity> c) {
        Intent[] started = new Intent[1];
        assertTrue(c.getSimpleName() + " started", AppDriver.waitUntil(() -> {
            // getNextStartedActivity removes each intent from the shadow's queue, so intents for
            // other classes are dropped on the way. The loop stops as soon as a match is held,
            // leaving later intents queued. Example: a queue of [tour, TradeHistory] clears
            // started on the first pass and keeps the TradeHistory intent on the second.
            for (Intent i = shadowOf(from).getNextStartedActivity(); i != null && started[0] == null; i = shadowOf(from).getNextStartedActivity()) {
                started[0] = c.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return started[0] != null;
        }, 30000));
        return AppDriver.open(started[0]);
    }

    /** Calls the stand-in trading service in this session (a GET when body is null). */
    static JsonElement api(String call, JsonObject body) throws Exception {
        // Using the controller's session id makes these calls act on the same server-side account
        // the app sees. The call name is appended directly, so the trading URL must end in a
        // slash.
        HttpURLConnection c = (HttpURLConnection) new URL(AppDriver.servers().getTradingUrl() + call + "?UserName=demo&session="
                + Controller.getInstance().getSessionId()).openConnection();
        if (body != null) {
            // setDoOutput switches HttpURLConnection to POST; with a null body the request stays a
            // GET.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws on an error status, so a failing server call fails the test
        // instead of returning an error body.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes Scanner return the whole response as one token.
            return JsonParser.parseString(s.useDelimiter("\\A").next());
        }
    }

    static JsonObject json(String text) {
        // Gson's parseString reads leniently, which is why the tests can write request bodies with
        // unquoted keys and single-quoted strings.
        return JsonParser.parseString(text).getAsJsonObject();
    }

    static String text(View root, int id) {
        // Fails with a ClassCastException if the id belongs to a view that is not a TextView, and
        // with a NullPointerException if the id is absent.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The title the screen's action bar shows. */
    static String title(Activity a) {
        android.support.v7.app.ActionBar bar = ((android.support.v7.app.AppCompatActivity) a).getSupportActionBar();
        // Covers screens that show their title in a custom TextView as well as plain action bar
        // titles; a null title comes back as the text "null".
        return String.valueOf(bar.getCustomView() instanceof TextView ? ((TextView) bar.getCustomView()).getText() : bar.getTitle());
    }

    /** The page of the pager whose view shows the text in the view with this id. */
    static View page(ViewPager pager, int id, String shown) {
        // Only pages the ViewPager has currently built are searched, by default the current page
        // and its neighbours.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (shown.equals(text(pager.getChildAt(i), id))) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shows " + shown);
    }

    /** The first row of the list (a ListView or RecyclerView) holding a text view that shows text, waiting for it. */
    static View rowWith(ViewGroup list, String text) {
        // Waits up to 10 s by default.
        return rowWith(list, text, 10000);
    }

    static View rowWith(ViewGroup list, String text, long timeoutMs) {
        View[] found = new View[1];
        // The waitUntil result is ignored, so callers get null on timeout. With a timeout of 0 the
        // loop in waitUntil never runs and the condition is checked exactly once, which is how the
        // tests assert that a row is absent.
        AppDriver.waitUntil(() -> {
            // Only child views that currently exist are scanned, so a row scrolled out of a
            // recycling list is not found.
            for (int i = 0; i < list.getChildCount() && found[0] == null; i++) {
                found[0] = shows(list.getChildAt(i), text) ? list.getChildAt(i) : null;
            }
            return found[0] != null;
        }, timeoutMs);
        return found[0];
    }

    static boolean shows(View v, String text) {
        // Hidden views that hold the text do not count, because of the isShown check;
        // contentEquals compares the displayed CharSequence, spans included.
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return true;
        }
        // Depth-first over the children, stopping at the first view that matches.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The alert of the stand-in for the market, or null. */
    static JsonObject serverAlert(int marketId) throws Exception {
        // Returns the first alert on the market in the server's current ListAlerts reply.
        for (JsonElement e : api("ListAlerts", null).getAsJsonObject().getAsJsonArray("PriceAlerts")) {
            if (e.getAsJsonObject().get("MarketId").getAsInt() == marketId) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Draws a window's view (e.g. a dialog's) into target/screens/NAME.png. */
    static void shot(View root, String name) throws Exception {
        // Uses the view's existing size rather than measuring it again, which suits dialogs that
        // are already laid out. The 1-pixel minimum avoids createBitmap rejecting a zero size.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        AppDriver.save(bitmap, name);
    }

    /** Waits for a dialog with an OK button (e.g. a request's result after its progress dialog) and presses OK. */
    static void pressOk() {
        View[] ok = new View[1];
        // The assignment inside the condition captures the button. A progress dialog that shows
        // first has no OK button, so the wait continues until the result dialog replaces it.
        assertTrue("a dialog with OK", AppDriver.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && (ok[0] = ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOk)) != null, 10000));
        ok[0].performClick();
    }

    /** The latest dialog shown, once it is showing. */
    static android.app.Dialog dialog() {
        // The latest dialog is returned even if the wait timed out, so it may be null or not
        // showing.
        AppDriver.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 10000);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void j23TradeAndOrderHistory() throws Exception {
        Activity start = home();
        // trades placed earlier: 30 Silver bought and sold again, a buy stop placed and cancelled
        int bought = api("NewTradeOrder", json("{MarketId:71011,Direction:'buy',Quantity:30,TradingAccountId:400101}"))
                .getAsJsonObject().get("OrderId").getAsInt();
        // Listing the buy's OrderId in Close makes this sell close that position, which gives the
        // history the matching pair checked below.
        int sold = api("NewTradeOrder", json("{MarketId:71011,Direction:'sell',Quantity:30,TradingAccountId:400101,Close:["
                + bought + "]}")).getAsJsonObject().get("OrderId").getAsInt();
        int stop = api("NewStopLimitOrderRequest", json("{MarketId:71011,Direction:'buy',Quantity:20,TriggerPrice:100,"
                + "TradingAccountId:400101,Applicability:'GTC'}")).getAsJsonObject().get("OrderId").getAsInt();
        // Cancelling the stop is what makes it appear as cancelled in the order history tab.
        api("CancelOrder", json("{OrderId:" + stop + ",TradingAccountId:'400101'}"));

        TradeHistoryActivity history = (TradeHistoryActivity) menu(start, R.id.menu_history);
        ViewPager tabs = history.findViewById(R.id.historyPager);
        StaticViewPagerAdapter pages = (StaticViewPagerAdapter) tabs.getAdapter();
        // Item 0 of the history pager is the trades tab's fragment.
        AbsListView trades = ((BaseHistoryFragment) pages.getItem(0)).getListView();
        // Newest trades come first, so the first Silver row is the closing sell.
        View row = rowWith(trades, "Silver"); // the newest Silver trade: the closing sell
        assertNotNull(row);
        AppDriver.screenshot(history, "history-trade-history");
        row.findViewById(R.id.container).performClick();

        // its details, then a swipe to the next older trade: the opening buy
        TradeHistoryBrowseActivity browse = (TradeHistoryBrowseActivity) AppDriver.next(history, 10000);
        ViewPager pager = browse.findViewById(R.id.historyPager);
        assertEquals("Silver", title(browse));
        // Pages are found by the serial number shown, which is the order id, because the pager
        // holds several built pages at once.
        View sellPage = page(pager, R.id.tradeHistoryItemSerialNumber, String.valueOf(sold));
        assertEquals(browse.getString(R.string.sell), text(sellPage, R.id.tradeHistoryItemTradeType));
        assertEquals("30", text(sellPage, R.id.tradeHistoryItemQuantity));
        assertTrue(text(sellPage, R.id.tradeHistoryRealizedPnL).length() > 0);
        AppDriver.screenshot(browse, "history-trade-history-browse");
        // One page further is the next older trade; the fixed 300 ms wait lets the page change
        // settle before the title is read again.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        AppDriver.waitUntil(() -> false, 300);
        assertEquals("Silver", title(browse));
        View buyPage = page(pager, R.id.tradeHistoryItemSerialNumber, String.valueOf(bought));
        assertEquals(browse.getString(R.string.buy), text(buyPage, R.id.tradeHistoryItemTradeType));

        // order history tab: the cancelled stop and its details
        tabs.setCurrentItem(1);
        // Item 1 is the order history tab; its list loads after the tab is selected.
        AbsListView orders = ((BaseHistoryFragment) pages.getItem(1)).getListView();
        View orderRow = rowWith(orders, "Silver");
        assertNotNull(orderRow);
        AppDriver.screenshot(history, "history-order-history");
        orderRow.findViewById(R.id.container).performClick();
        OrderHistoryBrowseActivity order = (OrderHistoryBrowseActivity) AppDriver.next(history, 10000);
        View orderPage = page(order.findViewById(R.id.historyPager), R.id.orderHistoryItemSerialNumber, String.valueOf(stop));
        assertEquals(order.getString(R.string.cancelled), text(orderPage, R.id.orderHistoryItemStatus));
        assertEquals(order.getString(R.string.stop), text(orderPage, R.id.orderHistoryItemOrderType));
        assertEquals("20", text(orderPage, R.id.orderHistoryItemQuantity));
        // The stop was placed with GTC applicability, which the page renders with the history_gtc
        // string.
        assertEquals(order.getString(R.string.history_gtc), text(orderPage, R.id.orderHistoryItemGoodUntil));
        AppDriver.screenshot(order, "history-order-history-browse");
    }

    @Test
    public void j24PriceAlerts() throws Exception {
        Activity start = home();
        PriceAlertListActivity list = (PriceAlertListActivity) menu(start, R.id.menu_alerts);
        // The server's own count is the target, so the test does not depend on how many alerts
        // earlier runs left behind.
        int onServer = api("ListAlerts", null).getAsJsonObject().getAsJsonArray("PriceAlerts").size();
        assertTrue(AppDriver.waitUntil(() -> !list.isLoadingIndicatorVisible() && list.getListAdapter().getOriginCount() == onServer, 10000));
        // A condition that never holds makes waitUntil run the main looper for the full second,
        // letting the list settle before the screenshot.
        AppDriver.waitUntil(() -> false, 1000);
        AppDriver.screenshot(list, "alerts-alerts");

        // create for Gold: add, search the market, the alert page of its detail screen
        list.findViewById(R.id.add_alert_layout).performClick();
        MarketSearchActivity search = (MarketSearchActivity) AppDriver.next(list, 10000);
        EditText query = search.findViewById(R.id.SearchText);
        query.setText("Gold");
        // Sends the keyboard's search action, which runs the search just as the search key would.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ViewPager searchPages = search.findViewById(R.id.searchPager);
        // Item 0 of the search pager holds the result list searched for the Gold row.
        ViewGroup results = ((BaseSearchFragment) ((StaticViewPagerAdapter) searchPages.getAdapter()).getItem(0)).getRecyclerView();
        rowWith(results, "Gold").performClick();
        Activity detail = AppDriver.next(search, 10000);
        // the alert page comes with the market's information
        AppDriver.waitUntil(() -> {
            FlatPriceView offer = detail.findViewById(R.id.BuyPriceTextView);
            return offer != null && offer.getText() != null && offer.getText().length() > 0;
        }, 10000);
        EditText price = ((ValuePickerWidget) detail.findViewById(R.id.pricePicker)).getEditText();
        View place = detail.findViewById(R.id.placeAlertButton);
        price.setText("0");
        // Calling the focus listener directly triggers the validation that a real loss of focus
        // would run. With a price of 0 the place button must turn off and the picker must show the
        // >0 error.
        price.getOnFocusChangeListener().onFocusChange(price, false); // the field loses the focus
        AppDriver.waitUntil(() -> false, 300);
        assertFalse(place.isEnabled());
        assertEquals(">0", String.valueOf(((ValuePickerWidget) detail.findViewById(R.id.pricePicker)).getError()));
        AppDriver.screenshot(detail, "alerts-alert-zero");
        // A positive price has to enable the button again without any further focus change.
        price.setText("9000");
        AppDriver.waitUntil(place::isEnabled, 5000);
        // good till a date: the time entry opens the date picker
        ((GoodTillWidget) detail.findViewById(R.id.goodTillWidget)).setTimeSelected(true);
        // The dialog is the date picker that the time choice opened.
        android.app.Dialog picker = dialog();
        java.util.Calendar day = java.util.Calendar.getInstance();
        // Three days ahead at 15:30 local time keeps the expiry in the future whenever the test
        // runs.
        day.add(java.util.Calendar.DAY_OF_MONTH, 3);
        day.set(java.util.Calendar.HOUR_OF_DAY, 15);
        day.set(java.util.Calendar.MINUTE, 30);
        ((DateTimePicker) picker.findViewById(R.id.DateTimePickerView)).setDate(day.getTime());
        picker.findViewById(R.id.OKButton).performClick();
        // The date is read back after OK so the exact milliseconds held by the widget can be
        // compared with the server's ExpiryDate.
        java.util.Date until = ((GoodTillWidget) detail.findViewById(R.id.goodTillWidget)).getGoodUntilDate();
        AppDriver.screenshot(detail, "alerts-alert-new");
        place.performClick();
        pressOk();
        // The ticket closes itself after OK; AppDriver.back then restarts and resumes the list,
        // which was paused when the ticket opened.
        AppDriver.waitUntil(detail::isFinishing, 10000);
        AppDriver.back(list);
        JsonObject gold = serverAlert(71010);
        assertEquals(9000, gold.get("FillRate").getAsDouble(), 0);
        assertEquals(1, gold.get("Criterion").getAsInt());
        assertEquals(2, gold.get("Expiry").getAsInt());
        // The server stores the expiry in /Date(milliseconds)/ form, holding exactly the date the
        // widget kept.
        assertEquals("/Date(" + until.getTime() + ")/", gold.get("ExpiryDate").getAsString());

        // the list follows the streamed update (Added); edit the new alert
        rowWith(list.getListView(), "Gold").performClick();
        Activity edit = AppDriver.next(list, 10000);
        EditText editPrice = edit.findViewById(R.id.priceEditText);
        // The edit ticket opens prefilled with the saved price and the time-based expiry.
        assertEquals("9000", editPrice.getText().toString());
        assertTrue(((CompoundButton) edit.findViewById(R.id.TimeRadioButton)).isChecked());
        View update = edit.findViewById(R.id.placeAlertButton);
        AppDriver.waitUntil(() -> edit.<FlatPriceView>findViewById(R.id.BuyPriceTextView).getText().length() > 0, 10000);
        // Update stays disabled until a value differs from the saved alert.
        assertFalse(update.isEnabled());
        editPrice.setText("8000");
        AppDriver.waitUntil(update::isEnabled, 5000);
        AppDriver.screenshot(edit, "alerts-alert-edit");
        update.performClick();
        pressOk();
        assertEquals(8000, serverAlert(71010).get("FillRate").getAsDouble(), 0);
        AppDriver.back(list);

        // delete it from its ticket
        rowWith(list.getListView(), "Gold").performClick();
        Activity delete = AppDriver.next(list, 10000);
        delete.findViewById(R.id.deleteAlertButton).performClick();
        pressOk();
        // The ticket is already finishing right after OK, with no wait needed.
        assertTrue(delete.isFinishing());
        AppDriver.back(list);
        assertNull(serverAlert(71010));

        // an alert whose price is already reached triggers on the server: the streamed update shows it
        api("NewAlertRequest", json("{MarketId:71010,Criterion:1,Direction:1,FillRate:1,Expiry:1,ExpiryDate:'',NotificationMethod:1}"));
        // The trigger dialog shows the screen title and the market name on two lines of one text
        // view, and shows() matches that whole text.
        String triggered = list.getString(R.string.alert_screen_title) + "\nGold";
        assertTrue(AppDriver.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), triggered), 15000));
        shot(dialog().getWindow().getDecorView(), "alerts-alert-triggered");
        // Triggering removes the alert from the server as well.
        assertNull(serverAlert(71010));
        pressOk();

        // an alert good till a date ends then: the streamed update takes it off the list
        api("NewAlertRequest", json("{MarketId:71011,Criterion:1,Direction:1,FillRate:1000,Expiry:2,ExpiryDate:'/Date("
                + (System.currentTimeMillis() + 3000) + ")/',NotificationMethod:1}"));
        // The alert expires 3 s after creation: it must first appear, then disappear within 15 s,
        // and each poll of rowWith with timeout 0 is a single immediate check.
        assertNotNull(rowWith(list.getListView(), "Silver"));
        assertTrue(AppDriver.waitUntil(() -> rowWith(list.getListView(), "Silver", 0) == null, 15000));
        assertNull(serverAlert(71011));
    }

    @Test
    public void j28News() throws Exception {
        Activity start = home();
        NewsListActivity news = (NewsListActivity) menu(start, R.id.menu_news);
        AbsListView list = news.getListView();
        // the region's category (UK: stock market stories)
        String ftse = "FTSE 100 opens flat; miners offset weaker banks";
        // Only the region's default category is listed, so the FTSE story is present and the
        // foreign exchange story is not.
        View row = rowWith(list, ftse);
        assertNotNull(row);
        assertNull(rowWith(list, "Sterling slips after weaker services survey", 0));
        AppDriver.screenshot(news, "news-news");

        // pin the story: kept in the news database; the pin mode lists only pinned stories
        row.findViewById(R.id.news_pin).performClick();
        // NEWS-0003 is the story id behind the FTSE row.
        assertTrue(NewsDatabase.getInstance().containsInPinned("NEWS-0003"));
        // Toggling pin mode lists the database's pinned stories, so the list's child count must
        // equal the database's count.
        shadowOf(news).clickMenuItem(R.id.menu_news_pin_mode);
        int pinned = NewsDatabase.getInstance().listPinned().size();
        assertTrue(AppDriver.waitUntil(() -> list.getChildCount() == pinned, 5000));
        assertNotNull(rowWith(list, ftse));
        assertNull(rowWith(list, "Wall Street futures point to cautious start", 0));
        AppDriver.screenshot(news, "news-news-pinned");
        // Unpinning while in pin mode takes the row off the list at once, leaving one row fewer.
        rowWith(list, ftse).findViewById(R.id.news_pin).performClick();
        assertFalse(NewsDatabase.getInstance().containsInPinned("NEWS-0003"));
        assertTrue(AppDriver.waitUntil(() -> list.getChildCount() == pinned - 1, 5000));
        assertNull(rowWith(list, ftse, 0));
        // Toggles pin mode back off, so the full category list returns before the story is opened.
        shadowOf(news).clickMenuItem(R.id.menu_news_pin_mode);

        // open the story
        rowWith(list, ftse).performClick(); // the row is the adapter's click container
        Activity story = AppDriver.next(news, 10000);
        WebView text = story.findViewById(R.id.news_item_message);
        // ShadowWebView records the last loadDataWithBaseURL call, and polling waits until the
        // story's HTML has arrived in it.
        assertTrue(AppDriver.waitUntil(() -> shadowOf(text).getLastLoadDataWithBaseURL() != null && shadowOf(text).getLastLoadDataWithBaseURL().data.contains("London's blue-chip index"), 10000));
        AppDriver.screenshot(story, "news-news-story");

        // provider information
        news.findViewById(R.id.news_provider_badge_layout).performClick();
        // The badge lives on the list screen, so the new screen starts from the list and not from
        // the story.
        Activity provider = AppDriver.next(news, 10000);
        assertEquals(NewsProviderInformationActivity.class, provider.getClass());
        AppDriver.screenshot(provider, "news-news-provider");

        // another category (as the news widget's region choice sets it): foreign exchange stories in English
        Controller.getInstance().setNewsCategory("FX");
        // The category set on the controller takes effect when the list screen is opened again
        // from the drawer.
        NewsListActivity fx = (NewsListActivity) menu(news, R.id.menu_news);
        assertNotNull(rowWith(fx.getListView(), "Sterling slips after weaker services survey"));
        assertNull(rowWith(fx.getListView(), ftse, 0));
        // The French headline is left out although it is foreign exchange news, because this
        // category keeps only English stories.
        assertNull(rowWith(fx.getListView(), "L'euro recule face au dollar avant les chiffres de l'emploi", 0));
        // the news list has no market mode of its own (market news is the detail screen's tab): it closes
        Intent marketMode = new Intent(fx, NewsListActivity.class).putExtra(NewsListActivity.EXTRAS_MODE_TYPE, NewsListActivity.MODE_MARKET_NEWS);
        // create() alone is enough to see the screen finish itself in market mode.
        assertTrue(Robolectric.buildActivity(NewsListActivity.class, marketMode).create().get().isFinishing());

        // the market news tab of Gold's detail screen
        Activity search = menu(fx, R.id.menu_search);
        EditText query = search.findViewById(R.id.SearchText);
        query.setText("Gold");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ViewPager searchPages = search.findViewById(R.id.searchPager);
        rowWith(((BaseSearchFragment) ((StaticViewPagerAdapter) searchPages.getAdapter()).getItem(0)).getRecyclerView(), "Gold").performClick();
        DetailedViewActivity detail = (DetailedViewActivity) AppDriver.next(search, 10000);
        // The detail screen's tabs are built only once the market information arrives, hence the
        // wait until the news tab's index exists.
        TabLayout tabs = detail.findViewById(R.id.tabLayout); // its tabs come with the market's information
        assertTrue(AppDriver.waitUntil(() -> tabs.getTabCount() > DetailedViewActivity.FRAGMENT_NEWS, 10000));
        tabs.getTabAt(DetailedViewActivity.FRAGMENT_NEWS).select();
        NewsListFragment marketNews = null;
        // If more than one NewsListFragment is attached, the last one in the manager's list is
        // used.
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            marketNews = f instanceof NewsListFragment ? (NewsListFragment) f : marketNews;
        }
        ViewGroup marketList = marketNews.getView().findViewById(android.R.id.list);
        assertNotNull(rowWith(marketList, "Gold extends gains as dollar weakens"));
        // The market tab lists only Gold stories that pass its filter, so the second Gold headline
        // must be absent.
        assertNull(rowWith(marketList, "Gold steadies near two-week high as yields slip", 0));
        AppDriver.screenshot(detail, "news-market-news");
    }

    /** The URL the screen's web view was asked to load, once it is. */
    static String url(Activity a) {
        WebView[] web = new WebView[1];
        // The WebView is searched for on each poll, since the page may add it after the screen
        // starts; null comes back if none ever loaded a URL.
        AppDriver.waitUntil(() -> (web[0] = webView(a.getWindow().getDecorView())) != null && shadowOf(web[0]).getLastLoadedUrl() != null, 10000);
        return web[0] == null ? null : shadowOf(web[0]).getLastLoadedUrl();
    }

    static WebView webView(View v) {
        // Children are searched before the view itself, depth-first, and the first WebView found
        // wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return v instanceof WebView ? (WebView) v : null;
    }

    @Test
    @Config(shadows = AppDriver.ShadowWebViewFirstStart.class)
    public void j30AccountWebPages() throws Exception {
        // Stripping the API path leaves the server root that the web pages are served under.
        String base = AppDriver.servers().getTradingUrl().replace("/TradingAPI/", "");
        // statements, funding buttons and live chat switched on in the app's developer KVP store (it overrides the server's KVPs)
        RuntimeEnvironment.getApplication().getSharedPreferences("preference_manual_kvps", 0).edit()
                .putString("Show_View_Statements", "true").putString("Show_Account_Funding", "true")
                .putString("mobile_accountfundingbutton", "{'available':true,'link':'" + base + "/Pages/AddFunds?session={0}&account={1}'}")
                .putString("mobile_withdrawfundsbutton", "{'available':true,'link':'" + base + "/Pages/WithdrawFunds?account={1}&user={2}'}")
                .putString("Mobile_Chat_URL", base + "/Pages/Chat?name={0}&email={1}").commit();
        // The developer KVPs are written before signing in so that the session reads them.
        Activity start = home();
        // The culture value can differ, so the pages are compared only by this prefix and their
        // page suffix.
        String account = base + "/Pages/Account?account=DM400101&culture=";

        Activity statements = menu(start, R.id.menu_view_statements);
        assertTrue(url(statements), url(statements).startsWith(account) && url(statements).endsWith("&page=statements&isMobile=true"));
        AppDriver.screenshot(statements, "account-web-statements");

        // funding from the finances panel's dialog
        start.findViewById(R.id.hideDialogBtn).performClick();
        // The finances panel's button opens a dialog whose funding entry starts the web page from
        // the home screen.
        dialog().findViewById(R.id.fund_tv).performClick();
        Activity funding = AppDriver.next(start, 10000);
        assertTrue(url(funding), url(funding).startsWith(account) && url(funding).endsWith("&page=funding&isMobile=true"));

        // personal details from the settings
        SettingsActivity settings = (SettingsActivity) menu(start, R.id.menu_settings);
        Preference details = settings.findPreference("preference_update_details");
        // Invokes the preference's click listener directly, as a tap on it would.
        details.getOnPreferenceClickListener().onPreferenceClick(details);
        String personal = url(AppDriver.next(settings, 10000));
        assertTrue(personal, personal.startsWith(account) && personal.endsWith("&page=personal_details&isMobile=true"));

        // The template's {0} and {1} are filled in: session={0}&account={1} becomes the current
        // session id and DM400101.
        assertEquals(base + "/Pages/AddFunds?session=" + Controller.getInstance().getSessionId() + "&account=DM400101",
                url(menu(start, R.id.menu_add_funds)));
        // Here {1} is the account and {2} the user name, in the order the template names them.
        assertEquals(base + "/Pages/WithdrawFunds?account=DM400101&user=demo", url(menu(start, R.id.menu_withdraw_funds)));
        Activity calendar = menu(start, R.id.menu_economic_calendar);
        assertEquals(base + "/Pages/Calendar", url(calendar));
        assertEquals("Economic calendar", title(calendar));
        assertEquals(base + "/Pages/Help", url(menu(start, R.id.menu_help)));
        Activity chat = menu(start, R.id.menu_live_chat);
        // For chat, {0} takes the user name and {1} the account's e-mail address.
        assertEquals(base + "/Pages/Chat?name=demo&email=demo@example.com", url(chat));
        AppDriver.screenshot(chat, "account-web-live-chat");
    }

    @Test
    public void j31Support() throws Exception {
        Activity start = home();
        // call and e-mail hand over to the phone's dialer and mail app
        start.findViewById(R.id.menu_click_to_call).performClick();
        // The dialer intent is read straight from the queue, so it must be the next activity the
        // tap starts.
        Intent dial = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+44 20 7000 0000", dial.getDataString());
        start.findViewById(R.id.menu_email).performClick();
        Intent mail = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // the feedback form closed again before its posted height check runs
        start.findViewById(R.id.menu_feedback).performClick();
        android.support.v4.app.FragmentManager fragments = ((FragmentActivity) start).getSupportFragmentManager();
        // Opening the form, dismissing it and then idling the looper runs its posted height check
        // with the dialog already gone, so that path is exercised without a crash.
        fragments.executePendingTransactions();
        ((FeedbackDialog) fragments.findFragmentByTag(FeedbackDialog.TAG)).dismissAllowingStateLoss();
        fragments.executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();

        // feedback: a type and a comment, sent to the feedback page (KVP feedback_process_url)
        start.findViewById(R.id.menu_feedback).performClick();
        // Lets the second form show before its views are used.
        AppDriver.waitUntil(() -> false, 300);
        FeedbackDialog feedback = (FeedbackDialog) ((FragmentActivity) start).getSupportFragmentManager().findFragmentByTag(FeedbackDialog.TAG);
        View form = feedback.getView();
        View submit = form.findViewById(R.id.SubmitBtn);
        ((Spinner) form.findViewById(R.id.spinner)).setSelection(1);
        AppDriver.waitUntil(() -> false, 200);
        // A type without a comment still leaves Submit disabled.
        assertFalse(submit.isEnabled());
        ((EditText) form.findViewById(R.id.comments)).setText("Charts load slowly on the train");
        AppDriver.waitUntil(submit::isEnabled, 5000);
        submit.performClick();
        // The form's completion message becomes visible only after the send has finished.
        assertTrue(AppDriver.waitUntil(() -> form.findViewById(R.id.compliteMessage).getVisibility() == View.VISIBLE, 10000));
        shot(feedback.getDialog().getWindow().getDecorView(), "support-feedback-sent");
        // A GET on the feedback URL is expected to return what was posted, so the JSON fields can
        // be checked.
        try (Scanner page = new Scanner(new URL(Controller.feedbackProcessUrl).openStream(), "UTF-8")) {
            String received = page.useDelimiter("\\A").next();
            assertTrue(received, received.contains("\"Message\":\"Charts load slowly on the train\"") && received.contains("\"UserName\":\"demo\""));
        }

        // the tour: its pages, then into the app on the last page
        TourActivity tour = (TourActivity) menu(start, R.id.menu_getting_started);
        ViewPager pages = tour.findViewById(R.id.pager);
        AppDriver.screenshot(tour, "support-tour");
        // the page's dots, the first one filled in the indicator's colour (drawn as its row draws it)
        View dots = ((StaticViewPagerAdapter) pages.getAdapter()).getItem(0).getView().findViewById(R.id.button_right);
        ViewGroup bar = (ViewGroup) dots.getParent();
        for (int i = 0; i < bar.getChildCount(); i++) {
            // The last TourIndicatorView among the button's siblings is used as the dots view.
            dots = bar.getChildAt(i) instanceof TourIndicatorView ? bar.getChildAt(i) : dots;
        }
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(bar.getWidth(), dots.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(drawn);
        // Shifting the canvas up by the dots' top draws only their row into a bitmap as high as
        // the dots.
        canvas.translate(0, -dots.getTop());
        bar.draw(canvas);
        // At the xhdpi qualifier the density is 2, so the step is 18 dp, or 36 px, from the dots'
        // left edge to the first dot's filled area.
        float step = (4 * 4 + 2) * tour.getResources().getDisplayMetrics().density; // radius 4dp x 4 + stroke 1dp x 2
        assertEquals(0xFF1565C0, drawn.getPixel(dots.getLeft() + (int) step, dots.getHeight() / 2));
        // Each button tap must advance exactly one page, and the tap on the last page starts the
        // app's initial screen.
        for (int page = 0; page < pages.getAdapter().getCount(); page++) {
            assertEquals(page, pages.getCurrentItem());
            ((StaticViewPagerAdapter) pages.getAdapter()).getItem(page).getView().findViewById(R.id.button_right).performClick();
            AppDriver.waitUntil(() -> false, 100);
        }
        Intent app = shadowOf(tour).getNextStartedActivity();
        // The started screen must be the one ActivityHelper picks as the initial screen.
        assertEquals(ActivityHelper.getIntentForInitialScreen(tour).getComponent(), app.getComponent());
        // Finishing the tour clears the flag that shows the introduction again.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(tour).getBoolean("preference_show_intro_key_new", true));
    }

    /** Makes the choice on a settings screen as its list, check box or text dialog does. */
    static void choose(PreferenceActivity screen, String key, Object value) {
        Preference p = screen.findPreference(key);
        // Fails at once if the screen does not offer the key, for example one reserved for
        // debuggable builds.
        assertNotNull(key + " offered", p);
        if (p instanceof ListPreference) {
            // A list value has to be one of its entries, as its dialog would allow.
            assertTrue(value + " offered for " + key, ((ListPreference) p).findIndexOfValue((String) value) >= 0);
        }
        // As the framework does, the value is stored only when there is no change listener or the
        // listener accepts it. Any preference that is neither a list nor a check box is cast to
        // EditTextPreference.
        if (p.getOnPreferenceChangeListener() == null || p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) {
            if (p instanceof ListPreference) {
                ((ListPreference) p).setValue((String) value);
            } else if (p instanceof CheckBoxPreference) {
                ((CheckBoxPreference) p).setChecked((Boolean) value);
            } else {
                ((EditTextPreference) p).setText((String) value);
            }
        }
        // Lets the work the change posted run before the next step.
        AppDriver.waitUntil(() -> false, 100);
    }

    /** The value of a client preference on the stand-in trading server. */
    static String serverPreference(String key) throws Exception {
        // Reads the first entry of ClientPreferences for the single key requested.
        return api("GetClientPreferencesList", json("{Key:['" + key + "']}")).getAsJsonObject()
                .getAsJsonArray("ClientPreferences").get(0).getAsJsonObject().get("Value").getAsString();
    }

    @Test
    public void j33Settings() throws Exception {
        TimeZone deviceZone = TimeZone.getDefault();
        // The default time zone is JVM-wide, so it is put back in the finally block; otherwise
        // Tokyo time would carry over into later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            Activity start = home();
            // a debuggable build also offers the language and the custom servers
            start.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            SettingsActivity settings = (SettingsActivity) menu(start, R.id.menu_settings);
            AppDriver.screenshot(settings, "settings-settings");

            choose(settings, "preference_language", "fr");
            choose(settings, "preference_colour_scheme", "alternate");
            choose(settings, "preference_initial_screen", "history");
            // in French dates are written day first on a 24-hour clock; then in GMT instead of the device's zone (Tokyo)
            assertEquals("01/01/1970 09:00", Common.formatDateTime(new Date(0), settings));
            // Switching to GMT drops the nine-hour Tokyo offset, so epoch zero reads as midnight.
            choose(settings, "preference_time_zone", "gmt");
            assertEquals("01/01/1970 00:00", Common.formatDateTime(new Date(0), settings));
            choose(settings, "preference_default_chat_time_period", "5");
            // The choice 5 is expected to set a 4-hour default interval, that is 14400000 ms.
            assertEquals(4 * 3600000L, MiniChartPeriodHelper.getInstance().getDefaultInterval());

            // custom servers: the trading calls go to the URL typed here from now on
            String trading = AppDriver.servers().getTradingUrl().replaceAll("/$", "");
            // The trailing slash is removed so the typed URL equals exactly what the connection
            // reports.
            choose(settings, "preference_ciapi_url", trading);
            choose(settings, "preference_streaming_url", AppDriver.servers().getStreamingUrl());
            choose(settings, "preference_gcm_backend_url", AppDriver.servers().getGcmUrl());
            // Switching custom servers on last applies all three URLs typed above at once.
            choose(settings, "preference_enable_custom_servers", true);
            assertEquals(trading, Controller.getInstance().getConnection().getTradingUrl());

            // alert options are saved to the server
            boolean push = ((CheckBoxPreference) settings.findPreference("preference_price_alerts_push")).isChecked();
            choose(settings, "preference_price_alerts_push", !push);
            // The expected server value flips with the old setting: if push was on, the server
            // must now hold Off.
            assertTrue(AppDriver.waitUntil(() -> call(() -> serverPreference("Alerts_Push")).equals(push ? "Off" : "On"), 10000));
            choose(settings, "preference_price_alerts_email", true);
            assertTrue(AppDriver.waitUntil(() -> call(() -> serverPreference("Alerts_Email")).equals("on"), 10000));

            // The inactivity timeout chosen here is what the 11-second idle below runs past.
            choose(settings, "preference_inactivity_timeout", "0");
            AppDriver.screenshot(settings, "settings-settings-chosen");

            // the next screen: French, the alternative colours; after 10 s without a touch the session ends
            Activity history = menu(start, R.id.menu_history);
            assertEquals("fr", history.getResources().getConfiguration().locale.getLanguage());
            assertTrue(Common.isDarkTheme(history));
            // Advances the looper clock 11 s with no touch, past the 10-second inactivity period,
            // which ends the session.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            // Ending the session starts the login screen from the history screen.
            Activity login = AppDriver.next(history, 10000);
            assertEquals(CityIndexActivity.class, login.getClass());
            assertTrue(shows(dialog().getWindow().getDecorView(), login.getString(R.string.you_have_exceeded_inactivity_period)));
            shot(dialog().getWindow().getDecorView(), "settings-timed-out");
            pressOk();

            // signing in again, remembering the account number, leads to the chosen initial screen
            ((TextView) login.findViewById(R.id.UserNameEditText)).setText("demo");
            ((TextView) login.findViewById(R.id.PasswordEditText)).setText("demo123");
            ((CompoundButton) login.findViewById(R.id.RememberMeCheckBox)).setChecked(true);
            // Ticking remember me raises a save-login dialog, and its save button must be pressed
            // before logging in.
            dialog().findViewById(R.id.btnSaveLogin).performClick();
            login.findViewById(R.id.LoginButton).performClick();
            // opened passes over any screens started before the chosen initial screen.
            Activity initial = opened(AppDriver.next(login, 10000), TradeHistoryActivity.class);
            AppDriver.screenshot(initial, "settings-initial-screen");

            // chart preferences (the chart screen's settings): a new RSI period is kept and used
            ChartPreferencesActivity chart = (ChartPreferencesActivity) AppDriver.open(new Intent(initial, ChartPreferencesActivity.class));
            choose(chart, "chart_rsi_period", "21");
            assertEquals(21, ChartSettings.getInstance().getRsiAvgPeriod());
            // The RSI period is stored as an int in the default preferences, not as the list's
            // string value.
            assertEquals(21, PreferenceManager.getDefaultSharedPreferences(chart).getInt("chart_rsi_period", 0));
            AppDriver.screenshot(chart, "settings-chart-preferences");
            choose(chart, "chart_rsi_period", "14"); // the default again (the chart settings live on in this process)

            // remember me: the login screen shows the account number until it is switched off in the settings
            assertEquals("demo", Robolectric.buildActivity(CityIndexActivity.class).setup().get()
                    .<TextView>findViewById(R.id.UserNameEditText).getText().toString());
            // The settings screen opens from the initial screen, because the earlier screens were
            // left behind at the timeout.
            settings = (SettingsActivity) menu(initial, R.id.menu_settings);
            assertTrue(((CheckBoxPreference) settings.findPreference("preference_remember_me")).isChecked());
            choose(settings, "preference_remember_me", false);
            // Switching remember me off clears the saved name, so a new login screen starts with
            // an empty field.
            assertEquals("", Robolectric.buildActivity(CityIndexActivity.class).setup().get()
                    .<TextView>findViewById(R.id.UserNameEditText).getText().toString());
        } finally {
            // Restores the JVM-wide zone even when an assertion has failed.
            TimeZone.setDefault(deviceZone);
        }
    }

    /**
     * Unlike Supplier, this lets lambdas throw checked exceptions such as those from api().
     */
    interface Call<T> {
        T run() throws Exception;
    }

    static <T> T call(Call<T> c) {
        try {
            return c.run();
        } catch (Exception e) {
            // The checked exception is rethrown as an AssertionError, so conditions passed to
            // waitUntil can call the server and still fail the test on error.
            throw new AssertionError(e);
        }
    }
}
