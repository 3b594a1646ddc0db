// Stands in for the push-streaming server: the session protocol that com.soldanor.ls_client speaks
// (create_session, bind_session, control add/delete/destroy; snapshot rows, updates, PROBE, LOOP, END).
package com.garvatix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Push server on 127.0.0.1. Values are published per data adapter and item; every session whose
 * tables hold that item gets the row at once, and the last MERGE row of each item is kept for
 * snapshots. With a PriceFeed set, every subscribed PRICES/PRICE.&lt;marketId&gt; item ticks each
 * second.
 */
public class StreamingServer {

    /** Source of price ticks; returns the changed fields, or null for no tick. */
    public interface PriceFeed {
        Map<String, String> tick(int marketId);
    }

    private static final String END = "\u0000END", DROP = "\u0000DROP";
    private static final long PROBE_MILLIS = 5000, TICK_MILLIS = 1000;

    private final HttpServer http;
    private final ScheduledExecutorService ticker;
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final Map<String, Map<String, String>> lastRows = new ConcurrentHashMap<String, Map<String, String>>();
    private final AtomicInteger sessionIds = new AtomicInteger();
    private volatile PriceFeed priceFeed;

    private static class Table {
        String adapter, mode;
        String[] items, fields;
    }

    private static class Session {
        final String id;
        final Map<String, Table> tables = new ConcurrentHashMap<String, Table>();
        final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        boolean polling;
        long keepalive, contentLength, pollingMillis, idleMillis;

        Session(String id) {
            this.id = id;
        }
    }

    public StreamingServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(daemons("Streaming stand-in")));
        http.createContext("/soldanor/create_session.txt", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                Map<String, String> p = parse(readBody(ex)).get(0);
                Session s = new Session("S" + sessionIds.incrementAndGet());
                sessions.put(s.id, s);
                stream(ex, s, p);
            }
        });
        http.createContext("/soldanor/bind_session.txt", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                Map<String, String> p = parse(readBody(ex)).get(0);
                Session s = sessions.get(p.get("LS_session"));
                if (s == null) {
                    answer(ex, "SYNC ERROR\r\n");
                } else {
                    stream(ex, s, p);
                }
            }
        });
        http.createContext("/soldanor/control.txt", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                StringBuilder out = new StringBuilder();
                for (Map<String, String> p : parse(readBody(ex))) {
                    out.append(control(p));
                }
                answer(ex, out.toString());
            }
        });
        ticker = Executors.newSingleThreadScheduledExecutor(daemons("Streaming stand-in ticks"));
    }

    public void start() {
        http.start();
        ticker.scheduleAtFixedRate(new Runnable() {
            public void run() {
                tick();
            }
        }, TICK_MILLIS, TICK_MILLIS, TimeUnit.MILLISECONDS);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        ticker.shutdownNow();
        dropSessions();
        http.stop(0);
    }

    public void setPriceFeed(PriceFeed feed) {
        priceFeed = feed;
    }

    /** Ends every session as a network failure would: the streams close with no END. */
    public void dropSessions() {
        for (Session s : sessions.values()) {
            sessions.remove(s.id);
            s.lines.add(DROP);
        }
    }

    /**
     * Pushes the fields to every table holding the item. MERGE tables get the item's whole last row
     * (fields merged into it); RAW tables get the fields as given. Missing fields go as null.
     */
    public void publish(String dataAdapter, String item, Map<String, String> fields) {
        String key = dataAdapter + "/" + item;
        Map<String, String> merged;
        synchronized (lastRows) {
            merged = new HashMap<String, String>();
            if (lastRows.containsKey(key)) {
                merged.putAll(lastRows.get(key));
            }
            merged.putAll(fields);
            lastRows.put(key, merged);
        }
        for (Session s : sessions.values()) {
            for (Map.Entry<String, Table> t : s.tables.entrySet()) {
                Table table = t.getValue();
                for (int i = 0; table.adapter.equals(dataAdapter) && i < table.items.length; i++) {
                    if (table.items[i].equals(item)) {
                        s.lines.add(row(t.getKey(), i + 1, table, "MERGE".equals(table.mode) ? merged : fields));
                    }
                }
            }
        }
    }

    private void tick() {
        PriceFeed feed = priceFeed;
        if (feed == null) {
            return;
        }
        TreeSet<Integer> markets = new TreeSet<Integer>();
        for (Session s : sessions.values()) {
            for (Table t : s.tables.values()) {
                for (String item : t.items) {
                    Integer id = marketId(t.adapter, item);
                    if (id != null) {
                        markets.add(id);
                    }
                }
            }
        }
        for (Integer id : markets) {
            try {
                Map<String, String> fields = feed.tick(id);
                if (fields != null) {
                    publish("PRICES", "PRICE." + id, fields);
                }
            } catch (RuntimeException e) {
                // a failing feed skips this tick
            }
        }
    }

    private static Integer marketId(String adapter, String item) {
        if (!"PRICES".equals(adapter) || !item.startsWith("PRICE.")) {
            return null;
        }
        try {
            return Integer.valueOf(item.substring("PRICE.".length()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Handles one control request line and returns its answer. */
    private String control(Map<String, String> p) {
        Session s = sessions.get(p.get("LS_session"));
        if (s == null) {
            return "SYNC ERROR\r\n";
        }
        String op = p.get("LS_op");
        if ("add".equals(op)) {
            List<String[]> added = new ArrayList<String[]>();
            if (p.containsKey("LS_table")) {
                added.add(new String[] { p.get("LS_table"), p.get("LS_id"), p.get("LS_Snapshot") });
            }
            for (int k = 1; p.containsKey("LS_table" + k); k++) {
                added.add(new String[] { p.get("LS_table" + k), p.get("LS_id" + k), p.get("LS_Snapshot" + k) });
            }
            if (added.isEmpty() || p.get("LS_schema") == null) {
                return "ERROR\r\n17\r\nNo table requested\r\n";
            }
            for (String[] a : added) {
                Table t = new Table();
                t.adapter = p.get("LS_data_adapter") != null ? p.get("LS_data_adapter") : "DEFAULT";
                t.mode = p.get("LS_mode");
                t.items = a[1].split(" ");
                t.fields = p.get("LS_schema").split(" ");
                s.tables.put(a[0], t);
                for (int i = 0; a[2] != null && !"false".equals(a[2]) && i < t.items.length; i++) {
                    Map<String, String> last = lastRows.get(t.adapter + "/" + t.items[i]);
                    Integer id = marketId(t.adapter, t.items[i]);
                    PriceFeed feed = priceFeed;
                    if (last == null && id != null && feed != null) {
                        // first subscription of a market: its current price comes from the feed
                        Map<String, String> first = feed.tick(id);
                        if (first != null) {
                            publish(t.adapter, t.items[i], first);
                            continue;
                        }
                    }
                    if (last != null) {
                        s.lines.add(row(a[0], i + 1, t, last));
                    }
                }
            }
        } else if ("delete".equals(op)) {
            for (int k = 1; p.containsKey("LS_table" + k); k++) {
                s.tables.remove(p.get("LS_table" + k));
            }
        } else if ("destroy".equals(op)) {
            sessions.remove(s.id);
            s.lines.add(END);
        } else if (!"reconf".equals(op) && !"constrain".equals(op)) {
            return "ERROR\r\n2\r\nUnknown operation\r\n";
        }
        return "OK\r\n";
    }

    /**
     * Sends the session header and then the session's lines, with a PROBE when idle. A streaming
     * connection ends with LOOP when its content length is used up; a poll ends with LOOP once it
     * has sent what was queued (or after the idle time).
     */
    private void stream(HttpExchange ex, Session s, Map<String, String> p) throws IOException {
        s.polling = "true".equals(p.get("LS_polling"));
        s.keepalive = number(p.get("LS_keepalive_millis"), PROBE_MILLIS);
        s.contentLength = number(p.get("LS_content_length"), 50000000);
        s.pollingMillis = number(p.get("LS_polling_millis"), 0);
        s.idleMillis = number(p.get("LS_idle_millis"), 0);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        long sent = 0;
        boolean keep = true;
        try {
            write(out, "OK\r\nSessionId:" + s.id + "\r\nKeepaliveMillis:" + s.keepalive + "\r\n\r\n");
            long idleEnd = System.currentTimeMillis() + s.idleMillis;
            boolean gotData = false;
            while (true) {
                long wait = Math.min(s.keepalive, PROBE_MILLIS);
                if (s.polling) {
                    wait = gotData ? 0 : Math.max(0, Math.min(wait, idleEnd - System.currentTimeMillis()));
                }
                String line = s.lines.poll(wait, TimeUnit.MILLISECONDS);
                if (line == DROP) {
                    break;
                } else if (line == END) {
                    write(out, "END\r\n");
                    break;
                } else if (line != null) {
                    write(out, line + "\r\n");
                    sent += line.length() + 2;
                    gotData = true;
                    if (!s.polling && sent >= s.contentLength) {
                        write(out, "LOOP 0\r\n");
                        break;
                    }
                } else if (s.polling && (gotData || System.currentTimeMillis() >= idleEnd)) {
                    write(out, "LOOP " + s.pollingMillis + "\r\n");
                    break;
                } else {
                    write(out, "PROBE\r\n");
                }
            }
        } catch (IOException e) {
            keep = false;
        } catch (InterruptedException e) {
            keep = false;
        } finally {
            if (!keep) {
                // the client went away: its session ends
                sessions.remove(s.id);
            }
            ex.close();
        }
    }

    private static String row(String table, int itemPos, Table t, Map<String, String> values) {
        StringBuilder b = new StringBuilder(table).append(',').append(itemPos);
        for (String field : t.fields) {
            b.append('|').append(encode(values.get(field)));
        }
        return b.toString();
    }

    /** null is "#", "" is "$", a leading $ or # gets one more $, and |, \, controls and non-ASCII are \\uXXXX. */
    static String encode(String v) {
        if (v == null) {
            return "#";
        } else if (v.isEmpty()) {
            return "$";
        }
        StringBuilder b = new StringBuilder();
        if (v.charAt(0) == '$' || v.charAt(0) == '#') {
            b.append('$');
        }
        for (char c : v.toCharArray()) {
            if (c == '|' || c == '\\' || c < 32 || c > 126) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    private static long number(String v, long def) {
        try {
            return v == null ? def : Long.parseLong(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void answer(HttpExchange ex, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static String readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0;) {
            buf.write(chunk, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    /** One parameter map per request line (a batched control request has several). */
    private static List<Map<String, String>> parse(String body) throws IOException {
        List<Map<String, String>> lines = new ArrayList<Map<String, String>>();
        for (String line : body.split("\r\n")) {
            Map<String, String> p = new LinkedHashMap<String, String>();
            for (String pair : line.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            lines.add(p);
        }
        return lines;
    }

    private static ThreadFactory daemons(final String name) {
        return new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
    }
}
