package com.garvatix.ifx.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.AppDriver;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.CityIndexActivity;
import com.garvatix.ifx.activity.DealTicketActivity;
import com.garvatix.ifx.activity.DealsListsActivity;
import com.garvatix.ifx.activity.OrderDealFragment;
import com.garvatix.ifx.activity.OrderListFragment;
import com.garvatix.ifx.activity.PositionActivity;
import com.garvatix.ifx.activity.PositionsListFragment;
import com.garvatix.ifx.activity.TradeSettingsActivity;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.EditTextLayout;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.GoodTillWidget;
import com.garvatix.ifx.view.LinearListView;
import com.garvatix.ifx.view.PriceInputLayout;
import com.garvatix.ifx.view.ValuePickerWidget;
import com.garvatix.ifx.view.wheelscroller.DateTimePicker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TradingJobsTest {

    /** Each job trades its own markets (CFD ids of the stand-in's instruments), so no job sees another's deals. */
    private static final int UK100 = 71006, GERMANY40 = 71007, US500 = 71008, JAPAN225 = 71009, SILVER = 71011, BRENT = 71012,
            TESLA = 71016, EURGBP = 71004, BARCLAYS = 71014, CFD_ACCOUNT = 400101;

    /** Tests started in this JVM; each starts an hour of device time after the one before. */
    private static int testsStarted;

    /** Time allowed for what the servers stream (the first prices come once the streaming connection is up). */
    private static final long WAIT = 30000;

    /**
     * As on a device: frames come every 16 ms of the looper clock, not at once (PositionActivity
     * answers every layout pass with a price request that changes its views again); a spinner
     * reports a changed selection only (the OCO leg's good-till widget follows the main order's);
     * the time since boot never goes back: the app's singletons (the streaming reconnection count,
     * price subscriptions) outlive a test, while Robolectric starts each test's clock anew.
     */
    @Before
    public void device() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16));
        ShadowSystemClock.simulateDeepSleep(java.time.Duration.ofHours(++testsStarted));
    }

    /** Signs in with the demo account (AppDriver) and checks the session began: a screen after the login one. */
    private static Activity signIn() throws Exception {
        Activity home = AppDriver.signInDemo();
        assertFalse("signed in", home instanceof CityIndexActivity);
        return home;
    }

    /**
     * The session ends with the test, as when the user logs out: the controller outlives the test's
     * application, and its watchdog would otherwise end the next test's sign-in.
     */
    @After
    public void logOut() {
        Controller.getInstance().logOut();
    }

    /** A GET (body null) or POST call to the stand-in trading server with the app's session. */
    private static JsonObject call(String name, String query, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppDriver.servers().getTradingUrl() + name + "?UserName=demo&session="
                + URLEncoder.encode(Controller.getInstance().getSessionId(), "UTF-8") + "&" + query).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    /** What the server's state now shows (a GET call). */
    private static JsonObject server(String name, String query) throws Exception {
        return call(name, query, null);
    }

    /** Sets up the server's state (a POST call, as another device of the user would). */
    private static JsonObject post(String name, String body) throws Exception {
        return call(name, "", body);
    }

    /** The market's mid price now, from the server's price bars. */
    private static double mid(int marketId) throws Exception {
        return server("GetPriceBars", "MarketId=" + marketId + "&Interval=MINUTE&Span=1&PriceBars=1&PriceType=MID")
                .getAsJsonObject("PartialPriceBar").get("Close").getAsDouble();
    }

    /** A market trade placed straight on the server; its order id. */
    private static int trade(int marketId, String direction, double quantity) throws Exception {
        return post("NewTradeOrder", "{\"MarketId\":" + marketId + ",\"Direction\":\"" + direction + "\",\"Quantity\":" + quantity
                + ",\"TradingAccountId\":" + CFD_ACCOUNT + ",\"PositionMethodId\":1}").get("OrderId").getAsInt();
    }

    /** The open position of this id on the server, or null. */
    private static JsonObject position(int orderId) throws Exception {
        for (JsonElement e : server("ListActiveOrders", "TradingAccountId=" + CFD_ACCOUNT).getAsJsonArray("ActiveOrders")) {
            JsonElement t = e.getAsJsonObject().get("TradeOrder");
            if (t.isJsonObject() && t.getAsJsonObject().get("OrderId").getAsInt() == orderId) {
                return t.getAsJsonObject();
            }
        }
        return null;
    }

    /** The market's information as the app's controller fetches and caches it. */
    private static ApiMarketInformationDTO market(int id) {
        Controller.getInstance().requestMarketInformation(id);
        ApiMarketInformationDTO[] info = new ApiMarketInformationDTO[1];
        assertTrue("market information of " + id, AppDriver.waitUntil(() -> {
            for (String key : new String[]{String.valueOf(CFD_ACCOUNT), null}) {
                info[0] = Controller.getInstance().getMarketInfo(id, key);
                if (info[0] != null && info[0].getMarketId() == id) {
                    return true;
                }
            }
            return false;
        }, WAIT));
        return info[0];
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static EditText priceInput(Activity a, int layoutId) {
        return ((PriceInputLayout) a.findViewById(layoutId)).getPriceEditTextLayout().getEditText();
    }

    /**
     * Builds the activity of class c that from starts next; others started meanwhile (the
     * once-after-login tour) are left aside.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from, Class<T> c) {
        Intent[] started = new Intent[1];
        AppDriver.waitUntil(() -> {
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && c.getName().equals(i.getComponent().getClassName())) {
                    started[0] = i;
                    return true;
                }
            }
            return false;
        }, WAIT);
        assertNotNull(c.getSimpleName() + " started from " + from.getClass().getSimpleName(), started[0]);
        return (T) AppDriver.open(started[0]);
    }

    /** A finger tap (down, up) in the middle of the view, as the touch screen delivers it. */
    private static void tap(View v) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.waitUntil(() -> false, 200);
    }

    /**
     * The activity with the dialog shown over it (at the bottom, 90% wide, the screen dimmed) in
     * NAME.png; the pre-draw pass lets centred single-line fields scroll their text into view.
     */
    private static void screenshot(Activity a, Dialog d, String name) throws Exception {
        View root = a.getWindow().getDecorView(), dialog = d.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        dialog.measure(View.MeasureSpec.makeMeasureSpec(648, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        dialog.layout(0, 0, 648, dialog.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        preDraw(root);
        preDraw(dialog);
        root.draw(canvas);
        canvas.drawColor(0x99000000);
        canvas.translate(36, 1280 - dialog.getMeasuredHeight());
        dialog.draw(canvas);
        AppDriver.save(bitmap, name);
    }

    /** The pre-draw pass of a frame for the text fields: a centred single-line text is scrolled into view. */
    private static void preDraw(View v) {
        if (v instanceof EditText) {
            ((EditText) v).onPreDraw();
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            preDraw(((android.view.ViewGroup) v).getChildAt(i));
        }
    }

    private static double price(Activity a, int id) {
        return price(a.getWindow().getDecorView(), id);
    }

    private static double price(View v, int id) {
        return Double.parseDouble(((FlatPriceView) v.findViewById(id)).getText());
    }

    /**
     * A buy on US 500 and a sell on Germany 40 from the deal ticket, each with a stop and a limit
     * 50 points away; a size under the market's minimum is refused by the ticket itself.
     */
    @Test
    public void j14MarketTrade() throws Exception {
        Activity home = signIn();
        for (int marketId : new int[]{US500, GERMANY40}) {
            boolean buy = marketId == US500;
            Common.requestTradeActivity(home, market(marketId), buy ? "buy" : "sell", 0.0, "test");
            Activity ticket = next(home, DealTicketActivity.class);
            assertTrue(AppDriver.waitUntil(() -> ticket.findViewById(R.id.BuyPriceTextView) != null
                    && !((FlatPriceView) ticket.findViewById(R.id.BuyPriceTextView)).getText().isEmpty(), WAIT));
            View trade = ticket.findViewById(R.id.DoTradeButton);
            int before = server("ListActiveOrders", "TradingAccountId=" + CFD_ACCOUNT).getAsJsonArray("ActiveOrders").size();
            type(ticket, R.id.quantityEditText, "0.5");
            tap(trade);
            assertEquals("The minimum quantity is 1", String.valueOf(((TextInputLayout) ticket.findViewById(R.id.input_layout_trade_quantity)).getError()));
            assertFalse(trade.isEnabled());
            if (buy) {
                AppDriver.screenshot(ticket, "trade-min-size");
            }
            type(ticket, R.id.quantityEditText, buy ? "2" : "1");
            tap(ticket.findViewById(R.id.add_closing_order_click_area));
            double ref = price(ticket, buy ? R.id.BuyPriceTextView : R.id.SellPriceTextView), away = buy ? 50 : -50;
            long stop = Math.round(ref - away), limit = Math.round(ref + away);
            priceInput(ticket, R.id.StopPriceInputLayout).setText(String.valueOf(stop));
            priceInput(ticket, R.id.LimitPriceInputLayout).setText(String.valueOf(limit));
            assertTrue(AppDriver.waitUntil(trade::isEnabled, WAIT));
            AppDriver.screenshot(ticket, "trade-ticket-" + (buy ? "buy" : "sell"));
            tap(trade);
            Dialog confirmation = dialogWith(R.id.trade_confirmation_price);
            screenshot(ticket, confirmation, "trade-confirmation-" + (buy ? "buy" : "sell"));
            int id = Integer.parseInt(text(confirmation, R.id.trade_confirmation_ref_number));
            JsonObject p = position(id);
            assertNotNull("position " + id + " on the server", p);
            assertEquals(buy ? "buy" : "sell", p.get("Direction").getAsString());
            assertEquals(buy ? 2 : 1, p.get("Quantity").getAsDouble(), 0);
            assertEquals(p.get("Price").getAsDouble(), Double.parseDouble(text(confirmation, R.id.trade_confirmation_price)), 1e-9);
            JsonObject legs = p.getAsJsonArray("IfDone").get(0).getAsJsonObject();
            assertEquals(stop, legs.getAsJsonObject("Stop").get("TriggerPrice").getAsDouble(), 0);
            assertEquals(limit, legs.getAsJsonObject("Limit").get("TriggerPrice").getAsDouble(), 0);
            assertEquals(before + 1, server("ListActiveOrders", "TradingAccountId=" + CFD_ACCOUNT).getAsJsonArray("ActiveOrders").size());
            confirmation.dismiss();
            ticket.finish();
        }
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The row of the positions list whose title is this market name, or null. */
    private static View row(RecyclerView list, String market) {
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.positionCellTitle);
            if (title != null && market.equals(title.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The market names of the rows shown. */
    private static java.util.List<String> titles(RecyclerView list) {
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.positionCellTitle);
            if (title != null) {
                names.add(title.getText().toString());
            }
        }
        return names;
    }

    /** The list of the deals screen's page on show (built once the pager has laid out). */
    private static RecyclerView rows(Activity screen) {
        return screen.findViewById(android.R.id.list);
    }

    /** True for a row that shows a current price (its market streams, so it can be traded). */
    private static boolean priced(View row) {
        return row != null && !flat(row, R.id.positionCellCurrentPrice).isEmpty();
    }

    private static String flat(View row, int id) {
        return ((FlatPriceView) row.findViewById(id)).getText();
    }

    private static double number(String text) {
        return Double.parseDouble(text.replaceAll("[^0-9.-]", ""));
    }

    /**
     * Two buys of UK 100 made on the server while the list is open arrive through streaming as
     * one amalgamated row of size 3 (two rows when expanded); its P&L is streamed and the total margin
     * grows by the new positions' margin (3 x price x 5%).
     */
    @Test
    public void j18Positions() throws Exception {
        signIn();
        Activity screen = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), DealsListsActivity.class));
        TextView margin = screen.findViewById(R.id.summaryBoxMarginNavi);
        assertTrue(AppDriver.waitUntil(() -> rows(screen) != null && margin.getText().toString().matches(".*[0-9].*"), WAIT));
        double before = number(margin.getText().toString());
        trade(UK100, "buy", 1);
        trade(UK100, "buy", 2);
        assertTrue(AppDriver.waitUntil(() -> row(rows(screen), "UK 100") != null
                && "3".equals(flat(row(rows(screen), "UK 100"), R.id.positionCellCount)), WAIT));
        String pnl = flat(row(rows(screen), "UK 100"), R.id.positionCellProfitLoss);
        assertTrue("P&L streamed", AppDriver.waitUntil(() -> !flat(row(rows(screen), "UK 100"), R.id.positionCellProfitLoss).equals(pnl), WAIT));
        double added = 3 * number(flat(row(rows(screen), "UK 100"), R.id.positionCellCurrentPrice)) * 0.05;
        assertTrue("margin streamed", AppDriver.waitUntil(() -> Math.abs(number(margin.getText().toString()) - before - added) < added * 0.02, WAIT));
        int count = rows(screen).getAdapter().getItemCount();
        tap(row(rows(screen), "UK 100").findViewById(R.id.list_item_parent_arrow));
        assertEquals(count + 2, rows(screen).getAdapter().getItemCount());
        AppDriver.screenshot(screen, "positions-positions");
    }

    /** The last shown dialog still showing that holds a view of this id (waited for), or an assertion error. */
    private static Dialog dialogWith(int id) {
        Dialog[] found = new Dialog[1];
        AppDriver.waitUntil(() -> {
            found[0] = null;
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                found[0] = d.isShowing() && d.findViewById(id) != null ? d : found[0];
            }
            return found[0] != null;
        }, WAIT);
        assertNotNull("a dialog with " + id, found[0]);
        return found[0];
    }

    /**
     * A Tesla position of 3 is closed in part (1) from the positions list's close button, then
     * (the remaining 2) whole; the server's position shrinks, then is gone, and the list shows one
     * row per market the server still holds positions in, none of them Tesla.
     */
    @Test
    public void j19ClosePosition() throws Exception {
        signIn();
        int id = trade(TESLA, "buy", 3);
        Activity[] list = {AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), DealsListsActivity.class))};
        for (String part : new String[]{"1", null}) {
            assertTrue(AppDriver.waitUntil(() -> priced(row(rows(list[0]), "Tesla")), WAIT));
            tap(row(rows(list[0]), "Tesla").findViewById(R.id.positionCellCloseButton));
            Activity position = next(list[0], PositionActivity.class);
            Dialog close = dialogWith(R.id.input_layout_quantity_edit);
            EditText quantity = ((ValuePickerWidget) close.findViewById(R.id.input_layout_quantity_edit)).getEditText();
            assertEquals(part == null ? "2" : "3", quantity.getText().toString());
            if (part != null) {
                quantity.setText(part);
            }
            screenshot(position, close, "close-position-close-" + (part == null ? "whole" : "part"));
            tap(close.findViewById(R.id.dialogButtonOk));
            Dialog done = dialogWith(R.id.trade_confirmation_pnl);
            screenshot(position, done, "close-position-closed-" + (part == null ? "whole" : "part"));
            JsonObject p = position(id);
            if (part != null) {
                assertEquals(2, p.get("Quantity").getAsDouble(), 0);
            } else {
                assertEquals(null, p);
            }
            tap(done.findViewById(R.id.viewOpenPositions));
            list[0] = next(position, DealsListsActivity.class);
        }
        java.util.Set<Integer> markets = new java.util.HashSet<Integer>();
        for (JsonElement e : server("ListActiveOrders", "TradingAccountId=" + CFD_ACCOUNT).getAsJsonArray("ActiveOrders")) {
            if (e.getAsJsonObject().get("TradeOrder").isJsonObject()) {
                markets.add(e.getAsJsonObject().getAsJsonObject("TradeOrder").get("MarketId").getAsInt());
            }
        }
        AppDriver.waitUntil(() -> titles(rows(list[0])).size() == markets.size(), WAIT);
        assertEquals(markets.size(), titles(rows(list[0])).size());
        assertFalse(titles(rows(list[0])).contains("Tesla"));
        AppDriver.screenshot(list[0], "close-position-positions");
    }

    /** The stop/limit order of this id on the server (an entry order), or null. */
    private static JsonObject order(int orderId) throws Exception {
        for (JsonElement e : server("ListActiveOrders", "TradingAccountId=" + CFD_ACCOUNT).getAsJsonArray("ActiveOrders")) {
            JsonElement o = e.getAsJsonObject().get("StopLimitOrder");
            if (o.isJsonObject() && o.getAsJsonObject().get("OrderId").getAsInt() == orderId) {
                return o.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Fills the order page: quantity, price and the good-till choice (the spinner, and for GTD the
     * date picker; 0: none, as on an OCO leg, whose choice follows its main order).
     */
    private static void fillOrder(View page, String quantity, long price, int goodTill, Date until) {
        ((EditTextLayout) page.findViewById(R.id.QuantityEditText)).getEditText().setText(quantity);
        ((EditTextLayout) page.findViewById(R.id.PriceEditText)).getEditText().setText(String.valueOf(price));
        if (goodTill > 0) {
            ((Spinner) page.findViewById(R.id.goodTillWidget).findViewById(R.id.spinner_alert)).setSelection(goodTill - 1);
        }
        if (goodTill == GoodTillWidget.TIME) {
            Dialog picker = dialogWith(R.id.DateTimePickerView);
            ((DateTimePicker) picker.findViewById(R.id.DateTimePickerView)).setDate(until);
            tap(picker.findViewById(R.id.OKButton));
        }
        GoodTillWidget shown = page.findViewById(R.id.goodTillWidget);
        assertTrue(AppDriver.waitUntil(() -> goodTill == 0 || shown.getSelectedItem() == goodTill, WAIT));
    }

    /**
     * Three entry orders on Japan 225 from the ticket's order page: a buy limit 100 below the
     * market, good till cancelled, with an OCO leg (a sell stop 150 below); a sell limit 100 above,
     * good till tomorrow noon; a buy stop 100 above, good for the day. The server holds each with its
     * terms (and the OCO pair linked).
     */
    @Test
    public void j15EntryOrders() throws Exception {
        Activity home = signIn();
        // advanced stops and limits (a trade setting) show the good-till choice
        PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("preference_default_advanced_stops_limits_enabled", true).commit();
        Calendar noon = Calendar.getInstance();
        noon.add(Calendar.DAY_OF_MONTH, 1);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        noon.set(Calendar.SECOND, 0);
        noon.set(Calendar.MILLISECOND, 0);
        String[] applicability = {"GTC", "GTD", "GFD"};
        for (int i = 0; i < 3; i++) {
            boolean buy = i != 1;
            Common.requestTradeActivity(home, market(JAPAN225), buy ? "buy" : "sell", 0.0, "test");
            DealTicketActivity ticket = next(home, DealTicketActivity.class);
            ((TabLayout) ticket.findViewById(R.id.tabLayout)).getTabAt(DealTicketActivity.ORDER_FRAGMENT).select();
            assertTrue(AppDriver.waitUntil(() -> ticket.getCurrentFragment() instanceof OrderDealFragment
                    && !((FlatPriceView) ticket.getCurrentFragment().getView().findViewById(R.id.BuyPriceTextView)).getText().isEmpty(), WAIT));
            View page = ticket.getCurrentFragment().getView();
            double ref = price(page, buy ? R.id.BuyPriceTextView : R.id.SellPriceTextView);
            long trigger = Math.round(i == 0 ? ref - 100 : ref + 100);
            fillOrder(page, "2", trigger, new int[]{GoodTillWidget.CANCELED, GoodTillWidget.TIME, GoodTillWidget.DAY_END}[i], noon.getTime());
            if (i == 0) {
                tap(page.findViewById(R.id.OCOOrderButton));
                assertTrue(AppDriver.waitUntil(() -> ticket.getCurrentFragment() != null && ticket.getCurrentFragment().getView() != page, WAIT));
                fillOrder(ticket.getCurrentFragment().getView(), "1", Math.round(ref - 150), 0, null);
            }
            View place = ticket.getCurrentFragment().getView().findViewById(R.id.PlaceOrderButton);
            assertTrue(AppDriver.waitUntil(place::isEnabled, WAIT));
            AppDriver.screenshot(ticket, "entry-orders-order-" + applicability[i]);
            tap(place);
            Dialog confirmation = dialogWith(R.id.trade_confirmation_ref_number);
            screenshot(ticket, confirmation, "entry-orders-placed-" + applicability[i]);
            JsonObject o = order(Integer.parseInt(text(confirmation, R.id.trade_confirmation_ref_number)));
            assertNotNull(o);
            assertEquals(buy ? "buy" : "sell", o.get("Direction").getAsString());
            assertEquals(trigger, o.get("TriggerPrice").getAsDouble(), 1e-9);
            assertEquals(i == 2 ? 2 : 3, o.get("TypeId").getAsInt());
            assertEquals(applicability[i], o.get("Applicability").getAsString());
            if (i == 1) {
                assertEquals("/Date(" + noon.getTimeInMillis() + ")/", o.get("ExpiryDateTimeUTC").getAsString());
            }
            if (i == 0) {
                JsonObject oco = o.getAsJsonObject("OcoOrder");
                assertEquals("sell", oco.get("Direction").getAsString());
                assertEquals(Math.round(ref - 150), oco.get("TriggerPrice").getAsDouble(), 1e-9);
            }
            confirmation.dismiss();
            ticket.finish();
        }
    }

    /** An entry order placed straight on the server; its order id. */
    private static int order(int marketId, String direction, double quantity, double trigger) throws Exception {
        return post("NewStopLimitOrderRequest", "{\"MarketId\":" + marketId + ",\"Direction\":\"" + direction + "\",\"Quantity\":"
                + quantity + ",\"TriggerPrice\":" + trigger + ",\"TradingAccountId\":" + CFD_ACCOUNT
                + ",\"Applicability\":\"GTC\",\"PositionMethodId\":1}").get("OrderId").getAsInt();
    }

    /** The orders list's Silver row of this direction, or null. */
    private static View silverRow(Activity orders, String direction) {
        for (int i = 0; rows(orders) != null && i < rows(orders).getChildCount(); i++) {
            View r = rows(orders).getChildAt(i);
            TextView title = r.findViewById(R.id.orderCellTitle);
            if (title != null && "Silver".equals(title.getText().toString())
                    && direction.equalsIgnoreCase(((TextView) r.findViewById(R.id.orderCellType)).getText().toString())) {
                return r;
            }
        }
        return null;
    }

    /** The image under v whose id was replaced by its hash code (the order row's delete button). */
    private static View renamed(View v) {
        if (v instanceof android.widget.ImageView && v.getId() == v.hashCode()) {
            return v;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View found = renamed(((android.view.ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Of two Silver orders (a buy limit 1.00 below the market, a sell limit 1.00 above), the
     * buy is opened from the orders list in the ticket and moved 0.50 lower, and the sell is deleted
     * with its row's delete button; the server holds the new price, then no sell order.
     */
    @Test
    public void j16ModifyAndCancelOrder() throws Exception {
        signIn();
        double buyAt = Math.round(mid(SILVER) - 1), sellAt = Math.round(mid(SILVER) + 1);
        int buy = order(SILVER, "buy", 10, buyAt), sell = order(SILVER, "sell", 10, sellAt);
        Activity list = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), DealsListsActivity.class)
                .putExtra(DealsListsActivity.EXTRA_ORDERS_MODE, true));
        assertTrue(AppDriver.waitUntil(() -> silverRow(list, "Buy") != null && silverRow(list, "Sell") != null, WAIT));
        AppDriver.screenshot(list, "modify-order-orders");
        tap(silverRow(list, "Buy"));
        DealTicketActivity ticket = next(list, DealTicketActivity.class);
        assertTrue(AppDriver.waitUntil(() -> ticket.getCurrentFragment() instanceof OrderDealFragment
                && ((OrderDealFragment) ticket.getCurrentFragment()).isInEditingMode(), WAIT));
        View page = ticket.getCurrentFragment().getView();
        EditText price = ((EditTextLayout) page.findViewById(R.id.PriceEditText)).getEditText();
        assertEquals(buyAt, Double.parseDouble(price.getText().toString()), 1e-9);
        String moved = String.format(java.util.Locale.US, "%.3f", buyAt - 0.5);
        price.setText(moved);
        View place = page.findViewById(R.id.PlaceOrderButton);
        assertTrue(AppDriver.waitUntil(place::isEnabled, WAIT));
        AppDriver.screenshot(ticket, "modify-order-modify");
        tap(place);
        Dialog changed = dialogWith(R.id.trade_confirmation_ref_number);
        screenshot(ticket, changed, "modify-order-modified");
        assertEquals(String.valueOf(buy), text(changed, R.id.trade_confirmation_ref_number));
        assertEquals(buyAt - 0.5, order(buy).get("TriggerPrice").getAsDouble(), 1e-9);
        // View orders: the sell order's row, its delete button, then the confirmation's Delete
        tap(changed.findViewById(R.id.viewOpenPositions));
        Activity orders = next(ticket, DealsListsActivity.class);
        assertTrue(AppDriver.waitUntil(() -> silverRow(orders, "Sell") != null && silverRow(orders, "Buy") != null
                && moved.equals(flat(silverRow(orders, "Buy"), R.id.orderCellPrice)), WAIT));
        tap(renamed(silverRow(orders, "Sell")));
        Dialog confirm = dialogWith(R.id.dialogButtonOk);
        screenshot(orders, confirm, "modify-order-delete");
        tap(confirm.findViewById(R.id.dialogButtonOk));
        assertTrue(AppDriver.waitUntil(() -> {
            try {
                return order(sell) == null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, WAIT));
        assertTrue(AppDriver.waitUntil(() -> silverRow(orders, "Sell") == null && silverRow(orders, "Buy") != null, WAIT));
        AppDriver.screenshot(orders, "modify-order-orders-after");
    }

    /** The client preference KEY as the server holds it, or null. */
    private static String preference(String key) throws Exception {
        for (JsonElement e : post("GetClientPreferencesList", "{\"Key\":[\"" + key + "\"]}").getAsJsonArray("ClientPreferences")) {
            return e.getAsJsonObject().get("Value").getAsString();
        }
        return null;
    }

    /**
     * From the deal ticket's menu, the trade settings switch hedging, advanced stops and limits
     * and close-all on: hedging is saved to the server's client preferences, the other two on the
     * device; the next ticket starts hedged with the good-till choice on its order page, and the
     * positions list offers close-all. Hedging is switched off again at the end (saved "off").
     */
    @Test
    public void j17TradeSettings() throws Exception {
        Activity home = signIn();
        Common.requestTradeActivity(home, market(EURGBP), "buy", 0.0, "test");
        DealTicketActivity ticket = next(home, DealTicketActivity.class);
        assertTrue(AppDriver.waitUntil(() -> ticket.findViewById(R.id.TradeHedgeCheckBox) != null, WAIT));
        assertFalse(((CompoundButton) ticket.findViewById(R.id.TradeHedgeCheckBox)).isChecked());
        shadowOf(ticket).clickMenuItem(R.id.tradeSettings);
        Activity settings = next(ticket, TradeSettingsActivity.class);
        for (int id : new int[]{R.id.hedge, R.id.advanced_orders, R.id.close_all_positions}) {
            assertFalse(((CompoundButton) settings.findViewById(id)).isChecked());
            tap(settings.findViewById(id));
        }
        assertTrue(AppDriver.waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(settings)
                .getBoolean("preference_default_hedge_settings", false), WAIT));
        AppDriver.screenshot(settings, "trade-settings-settings");
        assertEquals("on", preference("HEDGE_PREFERENCE"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("preference_default_advanced_stops_limits_enabled", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("preference_enable_close_all_position", false));
        settings.finish();
        ticket.finish();

        Common.requestTradeActivity(home, market(EURGBP), "buy", 0.0, "test");
        DealTicketActivity again = next(home, DealTicketActivity.class);
        assertTrue(AppDriver.waitUntil(() -> again.findViewById(R.id.TradeHedgeCheckBox) != null, WAIT));
        assertTrue(((CompoundButton) again.findViewById(R.id.TradeHedgeCheckBox)).isChecked());
        ((TabLayout) again.findViewById(R.id.tabLayout)).getTabAt(DealTicketActivity.ORDER_FRAGMENT).select();
        assertTrue(AppDriver.waitUntil(() -> again.getCurrentFragment() instanceof OrderDealFragment, WAIT));
        assertEquals(View.VISIBLE, again.getCurrentFragment().getView().findViewById(R.id.goodTillWidget).getVisibility());
        AppDriver.screenshot(again, "trade-settings-order-page");
        Activity list = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), DealsListsActivity.class));
        assertTrue(AppDriver.waitUntil(() -> list.findViewById(R.id.closeAllSection) != null
                && list.findViewById(R.id.closeAllSection).getVisibility() == View.VISIBLE, WAIT));
        AppDriver.screenshot(list, "trade-settings-positions");

        shadowOf(again).clickMenuItem(R.id.tradeSettings);
        Activity off = next(again, TradeSettingsActivity.class);
        tap(off.findViewById(R.id.hedge));
        assertTrue(AppDriver.waitUntil(() -> !PreferenceManager.getDefaultSharedPreferences(off)
                .getBoolean("preference_default_hedge_settings", true), WAIT));
        assertEquals("off", preference("HEDGE_PREFERENCE"));
    }

    /** The stop (STOP) or limit leg of the position on the server, or null. */
    private static JsonObject leg(int positionId, String type) throws Exception {
        JsonObject p = position(positionId);
        if (p == null || p.getAsJsonArray("IfDone").size() == 0) {
            return null;
        }
        JsonElement l = p.getAsJsonArray("IfDone").get(0).getAsJsonObject().get(type);
        return l.isJsonObject() ? l.getAsJsonObject() : null;
    }

    /** Waits for the stop/limit result ("saved") and closes it with OK. */
    private static void saved(Activity a, String name) throws Exception {
        Dialog result = dialogWith(R.id.dialogButtonOk);
        assertTrue(AppDriver.waitUntil(() -> result.findViewById(R.id.dialogMessage) != null
                && text(result, R.id.dialogMessage).contains("saved"), WAIT));
        screenshot(a, result, name);
        tap(result.findViewById(R.id.dialogButtonOk));
    }

    /** Types the stop and limit prices (null: leave) into the add/change dialog and presses Set. */
    private static void setStopLimit(Dialog d, String stop, String limit) {
        View editor = d.findViewById(R.id.sl_section);
        if (stop != null) {
            ((PriceInputLayout) editor.findViewById(R.id.StopPriceInputLayout)).getPriceEditTextLayout().getEditText().setText(stop);
        }
        if (limit != null) {
            ((PriceInputLayout) editor.findViewById(R.id.LimitPriceInputLayout)).getPriceEditTextLayout().getEditText().setText(limit);
        }
        View set = d.findViewById(R.id.dialogButtonOk);
        assertTrue(AppDriver.waitUntil(set::isEnabled, WAIT));
    }

    /**
     * On a Brent position of 10 opened from the positions list: a stop 1.00 below and a limit
     * 1.00 above the price are added, the stop is moved to 1.50 below, the limit is removed with its
     * row's delete button; the server's legs follow each step and the position screen lists them.
     */
    @Test
    public void j20StopsAndLimits() throws Exception {
        signIn();
        int id = trade(BRENT, "buy", 10);
        Activity list = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), DealsListsActivity.class));
        assertTrue(AppDriver.waitUntil(() -> priced(row(rows(list), "Brent Crude")), WAIT));
        tap(row(rows(list), "Brent Crude"));
        PositionActivity position = next(list, PositionActivity.class);
        View add = position.findViewById(R.id.add_closing_order_click_area);
        // the screen has the position as the server sent it (its field order), and a price
        java.lang.reflect.Field loaded = PositionActivity.class.getDeclaredField("order");
        loaded.setAccessible(true);
        assertTrue(AppDriver.waitUntil(() -> {
            try {
                return loaded.get(position) != null && add.isEnabled()
                        && !((FlatPriceView) position.findViewById(R.id.positionCellCurrentPrice)).getText().isEmpty();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, WAIT));
        double bid = price(position, R.id.positionCellCurrentPrice);
        String stop = String.format(java.util.Locale.US, "%.2f", bid - 1), limit = String.format(java.util.Locale.US, "%.2f", bid + 1),
                moved = String.format(java.util.Locale.US, "%.2f", bid - 1.5);
        tap(add);
        Dialog dialog = dialogWith(R.id.sl_section);
        setStopLimit(dialog, stop, limit);
        screenshot(position, dialog, "stops-limits-add");
        tap(dialog.findViewById(R.id.dialogButtonOk));
        saved(position, "stops-limits-added");
        assertEquals(Double.parseDouble(stop), leg(id, "Stop").get("TriggerPrice").getAsDouble(), 1e-9);
        assertEquals(Double.parseDouble(limit), leg(id, "Limit").get("TriggerPrice").getAsDouble(), 1e-9);
        LinearListView legs = position.findViewById(R.id.SLOrdersList);
        assertTrue(AppDriver.waitUntil(() -> legs.getChildCount() == 2, WAIT));

        // change: the stop's row opens the dialog with both legs, the stop gets a new price
        tap((View) legs.getChildAt(0).getTag());
        Dialog change = dialogWith(R.id.sl_section);
        setStopLimit(change, moved, null);
        tap(change.findViewById(R.id.dialogButtonOk));
        saved(position, "stops-limits-changed");
        assertEquals(Double.parseDouble(moved), leg(id, "Stop").get("TriggerPrice").getAsDouble(), 1e-9);
        assertEquals(Double.parseDouble(limit), leg(id, "Limit").get("TriggerPrice").getAsDouble(), 1e-9);

        // remove: the limit row's delete button, then Delete
        View limitRow = null;
        for (int i = 0; i < legs.getChildCount(); i++) {
            if (flat(legs.getChildAt(i), R.id.price).equals(limit)) {
                limitRow = legs.getChildAt(i);
            }
        }
        tap(renamed(limitRow));
        Dialog delete = dialogWith(R.id.dialogButtonCancel);
        tap(delete.findViewById(R.id.dialogButtonOk));
        saved(position, "stops-limits-removed");
        assertEquals(null, leg(id, "Limit"));
        assertEquals(Double.parseDouble(moved), leg(id, "Stop").get("TriggerPrice").getAsDouble(), 1e-9);
        assertTrue(AppDriver.waitUntil(() -> legs.getChildCount() == 1, WAIT));
        AppDriver.screenshot(position, "stops-limits-position");
    }

    /** The view of the deals screen's page of this fragment class. */
    private static View page(Activity deals, Class<?> fragment) {
        for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) deals).getSupportFragmentManager().getFragments()) {
            if (fragment.isInstance(f) && f.getView() != null) {
                return f.getView();
            }
        }
        return null;
    }

    /** Taps the list's close-all footer, answers Yes and waits for the summary with this message. */
    private static void closeAll(Activity deals, Class<?> fragment, String name, String message) throws Exception {
        assertTrue(AppDriver.waitUntil(() -> page(deals, fragment) != null && page(deals, fragment).findViewById(R.id.footerLabel) != null
                && page(deals, fragment).findViewById(R.id.footerLabel).isShown(), WAIT));
        AppDriver.screenshot(deals, name + "-before");
        tap((View) page(deals, fragment).findViewById(R.id.footerLabel).getParent());
        Dialog yes = dialogWith(R.id.dialogButtonCancel);
        java.util.List<Dialog> earlier = new java.util.ArrayList<Dialog>(ShadowDialog.getShownDialogs());
        tap(yes.findViewById(R.id.dialogButtonOk));
        Dialog[] summary = new Dialog[1];
        assertTrue(AppDriver.waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (!earlier.contains(d) && d.isShowing() && d.findViewById(R.id.dialogMessage) != null
                        && message.equals(text(d, R.id.dialogMessage))) {
                    summary[0] = d;
                }
            }
            return summary[0] != null;
        }, 90000));
        screenshot(deals, summary[0], name);
        tap(summary[0].findViewById(R.id.dialogButtonOk));
    }

    /**
     * With close-all on (a trade setting), two US 500 buys (1 and 2), a Germany 40 sell and a Silver
     * order are made; close all positions from the positions list closes each market and direction
     * with one order (a sell of 3 for US 500), delete all orders from the orders list cancels every
     * order; the server then holds neither positions nor orders in the account, and the lists show none.
     */
    @Test
    public void j21CloseAllAndCancelAll() throws Exception {
        Activity home = signIn();
        PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("preference_enable_close_all_position", true).commit();
        trade(US500, "buy", 1);
        int second = trade(US500, "buy", 2);
        trade(GERMANY40, "sell", 1);
        order(SILVER, "buy", 10, Math.round(mid(SILVER) - 1));
        Activity deals = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), DealsListsActivity.class));
        assertTrue(AppDriver.waitUntil(() -> row(rows(deals), "US 500") != null && row(rows(deals), "Germany 40") != null, WAIT));
        closeAll(deals, PositionsListFragment.class, "close-all-closed-all", "All positions have been closed.");
        JsonObject active = server("ListActiveOrders", "TradingAccountId=" + CFD_ACCOUNT);
        for (JsonElement e : active.getAsJsonArray("ActiveOrders")) {
            assertFalse("no position left", e.getAsJsonObject().get("TradeOrder").isJsonObject());
        }
        // one sell of 3 closed both US 500 buys
        int closes = 0;
        for (JsonElement e : server("ListTradeHistory", "TradingAccountId=" + CFD_ACCOUNT + "&MaxResults=20").getAsJsonArray("TradeHistory")) {
            JsonObject h = e.getAsJsonObject();
            if (h.get("MarketId").getAsInt() == US500 && "sell".equals(h.get("Direction").getAsString()) && h.get("OrderId").getAsInt() > second) {
                assertEquals(3, h.get("OriginalQuantity").getAsDouble(), 0);
                closes++;
            }
        }
        assertEquals(1, closes);
        assertTrue(AppDriver.waitUntil(() -> titles(rows(deals)).isEmpty(), WAIT));

        ((TabLayout) deals.findViewById(R.id.tabLayout)).getTabAt(1).select();
        closeAll(deals, OrderListFragment.class, "close-all-deleted-all", "All orders have been deleted.");
        assertEquals(0, server("ListActiveOrders", "TradingAccountId=" + CFD_ACCOUNT).getAsJsonArray("ActiveOrders").size());
        assertTrue(AppDriver.waitUntil(() -> page(deals, OrderListFragment.class).findViewById(R.id.orderCellTitle) == null, WAIT));
        AppDriver.screenshot(deals, "close-all-orders-after");
    }

    /** The server's open positions in this market. */
    private static int positions(int marketId) throws Exception {
        int count = 0;
        for (JsonElement e : server("ListActiveOrders", "TradingAccountId=" + CFD_ACCOUNT).getAsJsonArray("ActiveOrders")) {
            JsonElement t = e.getAsJsonObject().get("TradeOrder");
            count += t.isJsonObject() && t.getAsJsonObject().get("MarketId").getAsInt() == marketId ? 1 : 0;
        }
        return count;
    }

    /**
     * A long press on the Barclays position's row offers to trade the market again; Trade (with
     * "do not show again" ticked) opens the deal ticket on a buy of Barclays, where 100 more are
     * bought; the next long press goes straight to the ticket.
     */
    @Test
    public void j22ReTrade() throws Exception {
        signIn();
        trade(BARCLAYS, "buy", 100);
        Activity list = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), DealsListsActivity.class));
        assertTrue(AppDriver.waitUntil(() -> priced(row(rows(list), "Barclays")), WAIT));
        row(rows(list), "Barclays").performLongClick();
        Dialog offer = dialogWith(R.id.doNotShowAgainCheckbox);
        assertTrue(text(offer, R.id.dialogMessage).contains("Barclays"));
        screenshot(list, offer, "re-trade-retrade");
        tap(offer.findViewById(R.id.doNotShowAgainCheckbox));
        tap(offer.findViewById(R.id.dialogButtonOk));
        DealTicketActivity ticket = next(list, DealTicketActivity.class);
        assertTrue(AppDriver.waitUntil(() -> ticket.findViewById(R.id.BuyPriceTextView) != null
                && !((FlatPriceView) ticket.findViewById(R.id.BuyPriceTextView)).getText().isEmpty(), WAIT));
        assertEquals(BARCLAYS, ticket.getMarketId());
        assertTrue(((CompoundButton) ticket.findViewById(R.id.RadioButtonBuy)).isChecked());
        type(ticket, R.id.quantityEditText, "100");
        View trade = ticket.findViewById(R.id.DoTradeButton);
        assertTrue(AppDriver.waitUntil(trade::isEnabled, WAIT));
        tap(trade);
        Dialog confirmation = dialogWith(R.id.trade_confirmation_price);
        screenshot(ticket, confirmation, "re-trade-traded");
        assertEquals(2, positions(BARCLAYS));
        ticket.finish();
        assertTrue(AppDriver.waitUntil(() -> row(rows(list), "Barclays") != null
                && "200".equals(flat(row(rows(list), "Barclays"), R.id.positionCellCount)), WAIT));
        row(rows(list), "Barclays").performLongClick();
        assertNotNull(next(list, DealTicketActivity.class));
    }
}
