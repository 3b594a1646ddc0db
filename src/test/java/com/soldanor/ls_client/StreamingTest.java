package com.soldanor.ls_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garvatix.stubs.StreamingServer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A price item subscribed through LSClient on a push server on 127.0.0.1: snapshot, update,
 * escaped values, and a dropped connection opened again.
 */
public class StreamingTest {

    private static final String[] SCHEMA = { "MarketId", "Bid", "Offer", "AuditId" };

    private StreamingServer server;
    private final LSClient client = new LSClient();
    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
    private final LinkedBlockingQueue<UpdateInfo> updates = new LinkedBlockingQueue<UpdateInfo>();

    @Before
    public void startServer() throws Exception {
        server = new StreamingServer(0);
        server.start();
    }

    @After
    public void stopServer() {
        client.closeConnection();
        server.stop();
    }

    @Test
    public void priceUpdatesReachTheTableAndADroppedSessionIsReopened() throws Exception {
        ConnectionInfo info = new ConnectionInfo();
        info.pushServerUrl = "http://127.0.0.1:" + server.getPort() + "/";
        info.adapter = "STREAMINGALL";
        info.user = "demo";
        info.password = "token";
        info.keepaliveMillis = 30 * 1000L;
        server.publish("PRICES", "PRICE.7", row("7", "1.25", "1.27", "a|b\\\u00fc"));

        client.openConnection(info, new Events());
        SubscribedTableKey[] keys = subscribe();

        UpdateInfo snapshot = next();
        assertTrue(snapshot.isSnapshot());
        assertEquals("PRICE.7", snapshot.getItemName());
        assertEquals("1.25", snapshot.getNewValue("Bid"));
        assertEquals("a|b\\\u00fc", snapshot.getNewValue("AuditId"));

        server.publish("PRICES", "PRICE.7", row(null, "1.26", null, null));
        UpdateInfo update = next();
        assertFalse(update.isSnapshot());
        assertEquals("1.26", update.getNewValue("Bid"));
        assertEquals("1.25", update.getOldValue("Bid"));
        assertEquals("1.27", update.getNewValue("Offer"));

        server.dropSessions();
        assertTrue(events.poll(10, TimeUnit.SECONDS) instanceof PushConnException);
        client.openConnection(info, new Events());
        SubscribedTableKey[] newKeys = subscribe();
        assertFalse(newKeys[0].equals(keys[0]));
        assertEquals("1.26", next().getNewValue("Bid"));
        server.publish("PRICES", "PRICE.7", row(null, "1.3", null, null));
        assertEquals("1.3", next().getNewValue("Bid"));
    }

    private SubscribedTableKey[] subscribe() throws Exception {
        ExtendedTableInfo table = new ExtendedTableInfo(new String[] { "PRICE.7" }, "MERGE", SCHEMA, true);
        table.setDataAdapter("PRICES");
        SubscribedTableKey[] keys = client.subscribeItems(table, new HandyTableListener() {
            public void onUpdate(int itemPos, String itemName, UpdateInfo update) {
                updates.add(update);
            }

            public void onSnapshotEnd(int itemPos, String itemName) {
            }

            public void onRawUpdatesLost(int itemPos, String itemName, int lostUpdates) {
            }

            public void onUnsubscr(int itemPos, String itemName) {
            }

            public void onUnsubscrAll() {
            }
        });
        assertEquals(1, keys.length);
        return keys;
    }

    private UpdateInfo next() throws InterruptedException {
        UpdateInfo update = updates.poll(10, TimeUnit.SECONDS);
        assertNotNull("no update within 10 s", update);
        return update;
    }

    private static Map<String, String> row(String marketId, String bid, String offer, String auditId) {
        Map<String, String> row = new HashMap<String, String>();
        String[] values = { marketId, bid, offer, auditId };
        for (int i = 0; i < SCHEMA.length; i++) {
            if (values[i] != null) {
                row.put(SCHEMA[i], values[i]);
            }
        }
        return row;
    }

    /** Keeps the failures of the connection. */
    private class Events implements ConnectionListener {
        public void onConnectionEstablished() {
        }

        public void onSessionStarted(boolean isPolling) {
        }

        public void onNewBytes(long bytes) {
        }

        public void onDataError(PushServerException e) {
            events.add(e);
        }

        public void onActivityWarning(boolean warningOn) {
        }

        public void onEnd(int cause) {
            events.add(Integer.valueOf(cause));
        }

        public void onClose() {
        }

        public void onFailure(PushServerException e) {
            events.add(e);
        }

        public void onFailure(PushConnException e) {
            events.add(e);
        }
    }
}
