package com.garvatix.ifx.controller;

import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.AppDriver;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.stubs.StreamingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A market subscribed through the app's PricesStreamer (LS queue, LsConnectionManager,
 * ls_client) against the streaming stand-in; its rows reach StreamingCache and the market listener,
 * and after a dropped connection the session is re-opened and rows flow again.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {

    /** A market the trading stand-in does not tick, so only the rows published here move it. */
    private static final int MARKET = 99001;

    private final List<StreamingPriceDTO> seen = new CopyOnWriteArrayList<StreamingPriceDTO>();

    @Test
    public void pricesReachTheCacheAndFlowAgainAfterADroppedConnection() throws Exception {
        AppDriver.signInDemo();
        StreamingServer server = AppDriver.servers().getStreaming();
        Controller controller = Controller.getInstance();
        Prices listener = new Prices();
        controller.addMarketStreamingListener(listener);
        try {
            // |, \ and non-ASCII travel escaped and come back as they were
            server.publish("PRICES", "PRICE." + MARKET, row(1.25, "a|b\\\u00fc"));
            controller.streamMarket(MARKET, true);
            assertTrue("snapshot", AppDriver.waitUntil(() -> saw(1.25, "a|b\\\u00fc"), 30000));

            // published while no session is open: only a re-opened session can carry it
            server.dropSessions();
            server.publish("PRICES", "PRICE." + MARKET, row(1.3, "2"));
            assertTrue("re-opened", AppDriver.waitUntil(() -> saw(1.3, "2"), 30000));
            server.publish("PRICES", "PRICE." + MARKET, row(1.35, "3"));
            assertTrue("update after re-open", AppDriver.waitUntil(() -> saw(1.35, "3"), 10000));
        } finally {
            controller.streamMarket(MARKET, false);
            controller.removeMarketStreamingListener(listener);
        }
    }

    private boolean saw(double bid, String auditId) {
        for (StreamingPriceDTO p : seen) {
            if (p.getMarketId() == MARKET && p.getBid() == bid && auditId.equals(p.getAuditId())) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, String> row(double bid, String auditId) {
        Map<String, String> row = new HashMap<String, String>();
        String[] fields = { "MarketId", String.valueOf(MARKET), "TickDate", "/Date(" + System.currentTimeMillis() + ")/",
                "Bid", String.valueOf(bid), "Offer", String.valueOf(bid + 0.02), "Price", String.valueOf(bid + 0.01),
                "High", "1.4", "Low", "1.2", "Change", "0.01", "Direction", "1", "Delta", "", "ImpliedVolatility", "",
                "AuditId", auditId, "StatusSummary", "0" };
        for (int i = 0; i < fields.length; i += 2) {
            row.put(fields[i], fields[i + 1]);
        }
        return row;
    }

    /** A screen's market listener: keeps what the cache hands out. */
    private class Prices implements MarketStreamingListener {
        private final Handler handler = new Handler(Looper.getMainLooper());

        public void marketUpdated(StreamingPriceDTO update) {
            seen.add(update);
        }

        public void marketUpdated(List<StreamingPriceDTO> updates) {
            seen.addAll(updates);
        }

        public void onError(Throwable t) {
        }

        public void handleException(ApiException e, byte type) {
        }

        public void logIn(int stateCode, String message) {
        }

        public Handler getHandler() {
            return handler;
        }

        public void showLatencyWarning() {
        }
    }
}
