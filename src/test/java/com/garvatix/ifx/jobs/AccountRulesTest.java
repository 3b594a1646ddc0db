/*
 * Robolectric tests of the app's account rules: the price alert ticket's checks, the streamed
 * alert list, the notification code, the pinned-news store, order-history rendering, the
 * initial-screen choice, chart preference limits and a failed feedback send. The ticket tests
 * build a Gold market from JSON, open PriceAlertDealTicketActivity with it and feed it ticks
 * through marketUpdated. Several tests change process-wide state: the Controller's client
 * messages, the ChartSettings singleton and CommonController.feedbackProcessUrl. Each of them puts
 * the old value back at its end so the tests do not depend on their order.
 */
package com.garvatix.ifx.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.AlertDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderHistoryDTO;
import com.garvatix.ciapi.core.dto.ClientMessageDTO;
import com.garvatix.ciapi.core.dto.NewsDTO;
import com.garvatix.ciapi.core.dto.PriceAlertDTO;
import com.garvatix.ciapi.core.impl.ServiceMethodsImpl;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.AppDriver;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ChartPreferencesActivity;
import com.garvatix.ifx.activity.ClientMessagesActivity;
import com.garvatix.ifx.activity.DashboardActivity;
import com.garvatix.ifx.activity.DealsListsActivity;
import com.garvatix.ifx.activity.PriceAlertDealTicketActivity;
import com.garvatix.ifx.activity.TradeHistoryActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.HistoryHelper;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.PriceAlertsManager;
import com.garvatix.ifx.util.NewsDatabase;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/** Rules and error paths under the history, alert, news, support and settings jobs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountRulesTest {

    /** A market no server prices (so only the ticks given here arrive). */
    private static ApiMarketInformationDTO gold() {
        // Gson reads this lenient JSON, with unquoted keys and single-quoted strings. The market
        // id 99001 is the same id that price() puts on every tick.
        return new Gson().fromJson("{MarketId:99001,Name:'Gold',PriceDecimalPlaces:'2',MarketTypeId:3,BetPer:1,PointFactorDivisor:100}",
                ApiMarketInformationDTO.class);
    }

    /**
     * Builds a tick with only the market id, bid and offer set. Every other field keeps its
     * default.
     */
    private static StreamingPriceDTO price(double bid, double offer) {
        StreamingPriceDTO p = new StreamingPriceDTO();
        p.setMarketId(99001);
        p.setBid(bid);
        p.setOffer(offer);
        return p;
    }

    /**
     * setup() runs the whole create, start and resume sequence. A null alert leaves out the alert
     * extra, which opens a blank ticket. A given alert opens the ticket pre-filled from it, as
     * editedAlertCanBeUpdatedOnlyWhenChanged shows.
     */
    private static PriceAlertDealTicketActivity ticket(AlertDTO alert) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PriceAlertDealTicketActivity.class)
                .putExtra("com.garvatix.ifx.intent_extra.market_info", gold());
        if (alert != null) {
            intent.putExtra("com.garvatix.ifx.intent_extra.alert_bean", alert);
        }
        return Robolectric.buildActivity(PriceAlertDealTicketActivity.class, intent).setup().get();
    }

    /** A finger down and up on the view, as the screen delivers a tap. */
    private static void tap(View v) {
        // Sends DOWN and then UP at point (1,1), with down time 0 and event time 10, so the view's
        // touch handling sees a whole tap. Each event is recycled after it is dispatched, which
        // returns it to MotionEvent's pool.
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            android.view.MotionEvent e = android.view.MotionEvent.obtain(0, 10, action, 1, 1, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void alertTicketNeedsAStreamedPriceAndAPriceAboveZeroOtherThanTheCurrentOne() {
        PriceAlertDealTicketActivity ticket = ticket(null);
        EditText price = ticket.findViewById(R.id.priceEditText);
        View place = ticket.findViewById(R.id.placeAlertButton);
        TextView relation = ticket.findViewById(R.id.alertPriceRelationTextView);

        // The price is typed before any tick arrives, so the button stays disabled until
        // marketUpdated supplies a current price.
        price.setText("2100");
        assertFalse("no price streamed yet", place.isEnabled());
        // With the default buy side, 2100 is compared with the offer of 2050.10. It is above it,
        // so the relation reads "higher than" and the button is enabled.
        ticket.marketUpdated(price(2049.80, 2050.10));
        assertTrue(place.isEnabled());
        assertEquals(ticket.getString(R.string.alert_higher_than), relation.getText().toString());

        // Zero breaks the above-zero rule. Typing it only disables the button, and the ">0" error
        // appears after the tap on the disabled button.
        price.setText("0");
        assertFalse(place.isEnabled());
        assertNull("the error waits until the field is left", price.getError());
        tap(place); // a tap on the disabled button shows the error
        assertEquals(">0", String.valueOf(price.getError()));

        // This price equals the buy side's offer exactly. The error text pairs the ≠ sign with
        // that price.
        price.setText("2050.10"); // the buy side's current price: neither above nor below
        assertFalse(place.isEnabled());
        assertEquals("\u2260 2050.10", String.valueOf(price.getError()));

        ((android.widget.CompoundButton) ticket.findViewById(R.id.RadioButtonSell)).setChecked(true);
        // On the sell side the price is compared with the bid of 2049.80 instead, so the same
        // 2050.10 becomes valid.
        assertTrue("above the sell side's 2049.80", place.isEnabled());
        // 2000 is below the bid of 2049.80, so the relation switches to "lower than".
        price.setText("2000");
        assertEquals(ticket.getString(R.string.alert_lower_than), relation.getText().toString());

        ((android.widget.CompoundButton) ticket.findViewById(R.id.TimeRadioButton)).setChecked(true);
        // The time expiry is chosen but no time has been entered, so the button is disabled again.
        assertFalse("good till a time needs the time", place.isEnabled());
    }

    @Test
    public void editedAlertCanBeUpdatedOnlyWhenChanged() {
        // Direction 2 shows as the sell radio checked, and fill rate 2100 fills the price field as
        // "2100".
        AlertDTO alert = new AlertDTO();
        alert.setAlertId(7);
        alert.setMarketId(99001);
        alert.setDirection(2);
        alert.setCriterion(1);
        alert.setFillRate(2100);
        alert.setExpiry(1);
        PriceAlertDealTicketActivity ticket = ticket(alert);
        ticket.marketUpdated(price(2049.80, 2050.10));
        EditText price = ticket.findViewById(R.id.priceEditText);
        View update = ticket.findViewById(R.id.placeAlertButton);
        assertEquals("2100", price.getText().toString());
        assertTrue(((android.widget.CompoundButton) ticket.findViewById(R.id.RadioButtonSell)).isChecked());
        // The ticket still matches the alert, so there is nothing to update and the button stays
        // disabled.
        assertFalse(update.isEnabled());
        // A difference of 0.00001 counts as unchanged. A full point, as in 2101, enables the
        // button.
        price.setText("2100.00001"); // within the tolerance of 0.00001
        assertFalse(update.isEnabled());
        price.setText("2101");
        assertTrue(update.isEnabled());
        price.setText("2100");
        ((android.widget.CompoundButton) ticket.findViewById(R.id.RadioButtonBuy)).setChecked(true);
        assertTrue(update.isEnabled());
    }

    /**
     * The id is also used as the fill rate. The created millis set both the create and the
     * triggered date, so the list order follows the created value.
     */
    private static PriceAlertDTO streamed(int id, String state, long created) {
        PriceAlertDTO a = new PriceAlertDTO();
        a.setAlertId(id);
        a.setFillRate(id);
        a.setAlertState(state);
        a.setCreateDate(new Date(created));
        a.setMarketName("Gold");
        a.setTriggeredDate(new Date(created));
        return a;
    }

    @Test
    public void streamedAlertChangesKeepTheListNewestFirst() {
        PriceAlertsManager alerts = new PriceAlertsManager();
        // Before the first load the manager returns null, not an empty array.
        assertNull("nothing until loaded", alerts.getPriceAlerts());
        // The null entry is skipped, which leaves 2 alerts. Alert 2, created at 3000, comes before
        // alert 1, created at 1000: newest first.
        alerts.updateAlerts(new AlertDTO[]{streamed(1, null, 1000), null, streamed(2, null, 3000)});
        assertEquals(2, alerts.getPriceAlerts().length);
        assertEquals(2, alerts.getPriceAlerts()[0].getAlertId());

        // Alert 3 is created at 2000. Sent twice as Added, it still appears only once.
        alerts.priceAlertUpdated(streamed(3, "Added", 2000));
        alerts.priceAlertUpdated(streamed(3, "Added", 2000)); // a repeated Added replaces, no duplicate
        PriceAlertDTO updated = streamed(1, "Updated", 1000);
        updated.setFillRate(42);
        // An Updated alert with a known id replaces the stored one. The check at 182 reads its new
        // fill rate of 42.
        alerts.priceAlertUpdated(updated);
        // Triggered takes alert 2 out of the list. That is why only alerts 3 and 1 remain at 179.
        alerts.priceAlertUpdated(streamed(2, "Triggered", 3000));
        alerts.priceAlertUpdated(streamed(9, "Deleted", 5000)); // unknown id: ignored
        alerts.priceAlertUpdated(streamed(3, "Pending", 2000)); // unknown state: ignored

        AlertDTO[] list = alerts.getPriceAlerts();
        assertEquals(2, list.length);
        assertEquals(3, list[0].getAlertId());
        assertEquals(1, list[1].getAlertId());
        assertEquals(42, list[1].getFillRate(), 0);
        // Deleted with a known id removes it, which leaves only alert 1.
        alerts.priceAlertUpdated(streamed(3, "Deleted", 2000));
        assertEquals(1, alerts.getPriceAlerts().length);
    }

    @Test
    public void alertNotificationMethodFollowsTheAlertSettings() {
        // The bare activity only serves as a Context for the default preferences.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        int[] codes = new int[4];
        // Bit 0 of i sets the e-mail flag and bit 1 the push flag. So i=3 turns both on, and the
        // expected code is 1 + 4 = 5.
        for (int i = 0; i < 4; i++) {
            PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("preference_price_alerts_email", (i & 1) != 0)
                    .putBoolean("preference_price_alerts_push", (i & 2) != 0).commit();
            codes[i] = ActivityHelper.getPriceAlertNotificationMethodCode(a);
        }
        // none, e-mail, push, both
        assertEquals("[0, 1, 4, 5]", java.util.Arrays.toString(codes));
    }

    @Test
    public void pinnedStoriesAndReadMarksAreKeptInTheNewsDatabase() {
        // The same database object serves the pinned stories and the read marks checked at 231.
        NewsDatabase db = NewsDatabase.obtain(RuntimeEnvironment.getApplication());
        NewsDTO story = new NewsDTO();
        story.setStoryId("RULES-1");
        story.setHeadline("Copper climbs");
        story.setPublishDate(new GregorianCalendar(2024, Calendar.MARCH, 4, 9, 0));

        // Deleting a story that was never pinned returns false.
        assertFalse("not pinned: nothing to delete", db.deletePinned("RULES-1"));
        assertTrue(db.insertOrUpdateInPinned(story, "Copper rose 1 percent."));
        assertTrue(db.containsInPinned(story));
        assertEquals("Copper rose 1 percent.", db.getNewsTextFromPinned("RULES-1"));
        story.setHeadline("Copper climbs to a two-year high");
        // Pinning the same story id again returns true as well. The loop below then counts exactly
        // one row, which carries the new headline.
        assertTrue("pinned again: updated in place", db.insertOrUpdateInPinned(story, "Copper rose 2 percent."));
        NewsDTO pinned = null;
        int rows = 0;
        for (NewsDTO n : db.listPinned()) {
            rows += n.getStoryId().equals("RULES-1") ? 1 : 0;
            pinned = n.getStoryId().equals("RULES-1") ? n : pinned;
        }
        assertEquals(1, rows);
        assertEquals("Copper climbs to a two-year high", pinned.getHeadline());
        // The publish date is compared in millis, so the stored date keeps the full time of day.
        assertEquals(story.getPublishDate().getTimeInMillis(), pinned.getPublishDate().getTimeInMillis());
        assertTrue(db.deletePinned(story));
        assertFalse(db.containsInPinned("RULES-1"));
        // Asking for the text of a story that is not pinned gives an empty string, not null.
        assertEquals("", db.getNewsTextFromPinned("RULES-1"));

        NewsDTO undated = new NewsDTO();
        undated.setStoryId("RULES-2");
        // The story has no publish date, and the store refuses it.
        assertFalse("a story without a date is refused", db.insertOrUpdateInPinned(undated, ""));

        assertFalse(db.contains("RULES-3"));
        // The read marks behave as a set. The first insert returns true, and a repeat returns
        // false.
        assertTrue(db.insert("RULES-3"));
        assertFalse("marked read once", db.insert("RULES-3"));
        assertTrue(db.contains("RULES-3"));
    }

    /**
     * Builds the order from JSON with the status, good-till code and price put in. The double is
     * concatenated in its Java form, so 0 becomes 0.0, which is still a valid JSON number.
     */
    private static ApiStopLimitOrderHistoryDTO order(int status, int applicability, double price) {
        return new Gson().fromJson("{OrderId:5,MarketName:'Gold',Direction:'sell',OriginalQuantity:2,TriggerPrice:2000,Price:" + price
                + ",TypeId:3,StatusId:" + status + ",OrderApplicabilityId:" + applicability + ",TradingAccountId:1}",
                ApiStopLimitOrderHistoryDTO.class);
    }

    @Test
    public void orderHistoryShowsStatusGoodTillAndExecutionPriceByTheirCodes() throws Exception {
        Activity a = AppDriver.signInDemo(); // the product row needs the account
        String[] status = new String[12];
        // Renders status codes 0 to 11. Only the codes asserted below are checked; codes 1 and 6
        // give an empty string.
        for (int s = 0; s < status.length; s++) {
            status[s] = HistoryHelper.getOrderStatusString(a, order(s, 1, 0));
        }
        assertEquals("", status[1]);
        assertEquals(a.getString(R.string.order_status_accepted), status[2]);
        assertEquals(a.getString(R.string.order_status_open), status[3]);
        assertEquals(a.getString(R.string.cancelled), status[4]);
        assertEquals(a.getString(R.string.order_status_rejected), status[5]);
        assertEquals("", status[6]);
        assertEquals(a.getString(R.string.closed), status[9]);
        assertEquals(a.getString(R.string.order_status_redcard), status[10]);

        // The good-till labels are indexed by code minus one: 1 is GTT, 2 is GTC and 3 is GFD.
        int[] goodTill = {R.string.history_gtt, R.string.history_gtc, R.string.history_gfd};
        for (int applicability = 1; applicability <= 3; applicability++) {
            View page = LayoutInflater.from(a).inflate(R.layout.section_order_history_browse_item, null);
            // Status 9 is a closed order. Only code 1 gets a price of 2001.5; the others have 0
            // and so show no execution price. Type id 3 renders as "limit".
            HistoryHelper.renderOrderHistoryBrowseItem(order(9, applicability, applicability == 1 ? 2001.5 : 0), page);
            assertEquals(a.getString(goodTill[applicability - 1]),
                    ((TextView) page.findViewById(R.id.orderHistoryItemGoodUntil)).getText().toString());
            assertEquals(a.getString(R.string.limit), ((TextView) page.findViewById(R.id.orderHistoryItemOrderType)).getText().toString());
            // an execution price is shown only when the order was filled (a price above zero)
            assertEquals(applicability == 1 ? "2001.5" : "",
                    ((TextView) page.findViewById(R.id.orderHistoryItemExecutionPrice)).getText().toString());
        }
    }

    @Test
    public void initialScreenComesFromTheSettingAfterItsOneTimeReset() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        // This is the Controller singleton's own list, edited in place. The copy in kept is
        // restored at 294 and 295 so later tests see the original messages.
        java.util.List<ClientMessageDTO> messages = Controller.getInstance().getClientMessages();
        java.util.List<ClientMessageDTO> kept = new java.util.ArrayList<ClientMessageDTO>(messages);
        messages.clear(); // all messages answered
        prefs.edit().putString("preference_initial_screen", "history").commit();
        // the first look resets a stored choice to the default once
        assertEquals(DashboardActivity.class.getName(), ActivityHelper.getIntentForInitialScreen(a).getComponent().getClassName());
        // After the one-time reset, the stored value is honoured: "history" leads to
        // TradeHistoryActivity.
        prefs.edit().putString("preference_initial_screen", "history").commit();
        assertEquals(TradeHistoryActivity.class.getName(), ActivityHelper.getIntentForInitialScreen(a).getComponent().getClassName());
        prefs.edit().putString("preference_initial_screen", "orders").commit();
        // "orders" opens DealsListsActivity with two extras: one selects the orders mode and one
        // marks the screen as the initial one.
        Intent orders = ActivityHelper.getIntentForInitialScreen(a);
        assertEquals(DealsListsActivity.class.getName(), orders.getComponent().getClassName());
        assertTrue(orders.getBooleanExtra("com.garvatix.ifx.activity.DealsListsActivity.EXTRA_ORDERS_MODE", false));
        assertTrue(orders.getBooleanExtra("initialScreenFlag", false));
        // An unknown value falls back to the dashboard.
        prefs.edit().putString("preference_initial_screen", "nonsense").commit();
        assertEquals(DashboardActivity.class.getName(), ActivityHelper.getIntentForInitialScreen(a).getComponent().getClassName());
        // a mandatory message comes before any screen
        messages.add(new Gson().fromJson("{Id:99,Headline:'Terms',IsMandatory:true}", ClientMessageDTO.class));
        // With a mandatory message waiting, ClientMessagesActivity wins over the stored setting,
        // which is still "nonsense".
        assertEquals(ClientMessagesActivity.class.getName(), ActivityHelper.getIntentForInitialScreen(a).getComponent().getClassName());
        messages.clear();
        messages.addAll(kept);
    }

    @Test
    public void chartPreferenceNumbersAreWholeAndAtLeastOne() {
        ChartPreferencesActivity chart = Robolectric.buildActivity(ChartPreferencesActivity.class).setup().get();
        android.preference.Preference rsi = chart.findPreference("chart_rsi_period");
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(chart);
        // The current RSI period is kept so that 313 can restore it, because the ChartSettings
        // singleton outlives this test.
        int before = com.garvatix.chart.ChartSettings.getInstance().getRsiAvgPeriod();
        // Setting the same value again is accepted, and the activity's result code stays 3.
        assertTrue(rsi.getOnPreferenceChangeListener().onPreferenceChange(rsi, String.valueOf(before)));
        assertEquals("the same value again is no change", 3, shadowOf(chart).getResultCode());
        // "0" is raised to the minimum of 1, both in ChartSettings and in the stored preference,
        // and the result code becomes 2.
        rsi.getOnPreferenceChangeListener().onPreferenceChange(rsi, "0");
        assertEquals(1, com.garvatix.chart.ChartSettings.getInstance().getRsiAvgPeriod());
        assertEquals(1, prefs.getInt("chart_rsi_period", -1));
        assertEquals(2, shadowOf(chart).getResultCode());
        rsi.getOnPreferenceChangeListener().onPreferenceChange(rsi, "12");
        rsi.getOnPreferenceChangeListener().onPreferenceChange(rsi, "twelve");
        assertEquals(1, com.garvatix.chart.ChartSettings.getInstance().getRsiAvgPeriod());
        // Puts the period back for the tests that follow.
        rsi.getOnPreferenceChangeListener().onPreferenceChange(rsi, String.valueOf(before));
    }

    @Test
    public void feedbackGoesToTheFeedbackPageAndFailsWhenItCannotBeReached() throws IOException {
        // Port 0 lets the system choose a free port. The socket closes when the try block ends,
        // which leaves a port number that nothing listens on.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // The static URL is saved here and restored in the finally block, so later tests use the
        // normal feedback address.
        String saved = CommonController.feedbackProcessUrl;
        CommonController.feedbackProcessUrl = "http://127.0.0.1:" + closedPort + "/Feedback";
        try {
            // The call must fail with ApiException. If it returns instead, the next line fails the
            // test.
            new ServiceMethodsImpl().sendFeedback("key", "1.0", "demo", "demo", "demo@example.com", "Idea", "More charts", null);
            throw new AssertionError("sent to a closed port");
        } catch (ApiException expected) {
            // the dialog then unlocks its form for another try
        } finally {
            CommonController.feedbackProcessUrl = saved;
        }
    }
}
