// Stands in for the JSON trading service (REST calls of the app's ServiceMethodsImpl), the GCM recipient
// service and the feedback page; it runs on 127.0.0.1 for tests and the start.
package com.garvatix.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Trading service over HTTP on 127.0.0.1. Calls are routed by the last path segment, so any base path
 * works (the README uses /TradingAPI for trading, /GCM for push registration, /Feedback and /Pages/..
 * for the web pages the KVPs link to). Accounts, markets, watchlists, messages, translations and the
 * starting positions/orders/history come from trading-data.json beside this class; everything after
 * that (trades, orders, alerts, watchlists, preferences, cash) is kept in memory.
 * <p>
 * Prices: each instrument follows a deterministic random path seeded by its CFD market id (a sum of
 * smoothly interpolated random steps on time scales from a year down to 3 s), so the same instant
 * always has the same price, price bars are reproducible and the current price moves every second.
 * Once a second stop/limit orders are checked against the current bid/offer and filled when crossed,
 * and margins are published to the streaming stand-in.
 */
public class TradingServer {

    private static final String DATA_FILE = "stubs/server/com/garvatix/stubs/trading-data.json";
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final long MINUTE = 60000, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    private static final long[] SCALES = {365 * DAY, 30 * DAY, DAY, HOUR, 5 * MINUTE, 20000, 3000};
    private static final double[] AMPLITUDES = {0.10, 0.04, 0.012, 0.004, 0.0012, 0.0004, 0.00015};
    private static final double EPS = 1e-9;

    // order types and states (ids as the app reads them), order-level and instruction reasons
    static final int TRADE = 1, STOP = 2, LIMIT = 3;
    static final int PENDING = 1, ACCEPTED = 2, OPEN = 3, CANCELLED = 4, REJECTED = 5, CLOSED = 9;
    static final int OK = 1, MIN_SIZE = 40, MAX_SIZE = 41, TOO_CLOSE = 42, WRONG_SIDE = 43, NOT_FOUND = 44,
            WRONG_ACCOUNT = 45, NO_FUNDS = 63;
    private static final Map<Integer, String> STATUS_NAMES = new HashMap<Integer, String>();

    static {
        String[] names = {"", "Pending", "Accepted", "Open", "Cancelled", "Rejected", "", "", "", "Closed"};
        for (int i = 0; i < names.length; i++) {
            STATUS_NAMES.put(i, names[i]);
        }
    }

    static class Market {
        int id, decimals, currencyId, settingsType;
        long seed;
        double base, spread, point, qcf, minSize, maxSize, minDistance, margin, vol;
        String name;
        Set<Integer> tags = new HashSet<Integer>();
        JsonObject info;
    }

    static class Order {
        int id, marketId, account, type, status, parent, positionMethod = 1;
        String direction, applicability = "GTC";
        double quantity, originalQuantity, price, trigger, trailing;
        boolean guaranteed, autoRollover;
        long created, changed, executed, expiry;
        Order stop, limit, oco;

        boolean buy() {
            return "buy".equals(direction);
        }
    }

    static class Account {
        int id;
        String type;
        double cash;
    }

    /** A history line and when it happened (lists are newest first). */
    static class Entry {
        final long time;
        final int account;
        final JsonObject json;

        Entry(long time, int account, JsonObject json) {
            this.time = time;
            this.account = account;
            this.json = json;
        }
    }

    /** Answered as an HTTP error with the service's error body. */
    static class ApiError extends Exception {
        final int status, code;

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final HttpServer http;
    private final ScheduledExecutorService timer;
    private final JsonObject data;
    private final Map<Integer, Market> markets = new LinkedHashMap<Integer, Market>();
    private final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
    private final List<Order> orders = new ArrayList<Order>();
    private final List<Entry> tradeHistory = new ArrayList<Entry>(), orderHistory = new ArrayList<Entry>();
    private final Map<String, String> sessions = new HashMap<String, String>(), twoFaTokens = new HashMap<String, String>();
    private final Map<String, String> passwords = new HashMap<String, String>(), preferences = new HashMap<String, String>();
    private final Map<Integer, JsonObject> alerts = new LinkedHashMap<Integer, JsonObject>();
    private final List<JsonObject> watchlists = new ArrayList<JsonObject>();
    private final Set<Integer> answeredMessages = new HashSet<Integer>();
    private final long historyStart;
    private final int clientAccountId, currencyId;
    private int nextOrderId = 1000001, nextAlertId = 1, nextWatchlistId = 100;
    private volatile StreamingServer streaming;
    private final Map<Integer, double[]> dayRanges = new ConcurrentHashMap<Integer, double[]>();

    public TradingServer(int port) throws IOException {
        InputStream in = TradingServer.class.getResourceAsStream("trading-data.json");
        if (in == null) {
            in = new FileInputStream(DATA_FILE);
        }
        try {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            in.close();
        }
        historyStart = data.get("HistoryStart").getAsLong();
        clientAccountId = data.getAsJsonObject("Account").get("ClientAccountId").getAsInt();
        currencyId = data.get("CurrencyId").getAsInt();
        load();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "Trading stand-in")));
        http.createContext("/", this::handle);
        timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "Trading stand-in timer"));
    }

    public void start() {
        http.start();
        timer.scheduleAtFixedRate(this::onTimer, 1, 1, TimeUnit.SECONDS);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:port, without a trailing slash. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        timer.shutdownNow();
        http.stop(0);
    }

    /** Prices, orders and margins are pushed through this streaming server from now on. */
    public void setStreaming(StreamingServer server) {
        streaming = server;
        server.setPriceFeed(this::priceFields);
    }

    // ---- data --------------------------------------------------------------------------------

    private void load() {
        for (JsonElement e : data.getAsJsonObject("Account").getAsJsonArray("TradingAccounts")) {
            Account a = new Account();
            a.id = e.getAsJsonObject().get("TradingAccountId").getAsInt();
            a.type = str(e.getAsJsonObject(), "TradingAccountType");
            a.cash = num(e.getAsJsonObject(), "Cash");
            accounts.put(a.id, a);
        }
        for (JsonElement e : data.getAsJsonArray("Instruments")) {
            JsonObject i = e.getAsJsonObject();
            markets.put(i.get("CfdId").getAsInt(), market(i, true));
            markets.put(i.get("SbId").getAsInt(), market(i, false));
        }
        for (JsonElement e : data.getAsJsonArray("Users")) {
            passwords.put(str(e.getAsJsonObject(), "UserName"), str(e.getAsJsonObject(), "Password"));
        }
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("Preferences").entrySet()) {
            preferences.put(e.getKey(), e.getValue().getAsString());
        }
        for (JsonElement e : data.getAsJsonArray("Watchlists")) {
            watchlists.add(e.getAsJsonObject().deepCopy());
        }
        long now = System.currentTimeMillis();
        for (JsonElement e : data.getAsJsonArray("Alerts")) {
            JsonObject a = e.getAsJsonObject().deepCopy();
            a.addProperty("AlertId", nextAlertId++);
            a.addProperty("ExpiryDate", date(now + 365 * DAY));
            a.addProperty("CreateDate", date(now));
            alerts.put(a.get("AlertId").getAsInt(), a);
        }
        // history: each line is a trade opened and closed at the prices of those times
        for (JsonElement e : data.getAsJsonArray("History")) {
            JsonObject h = e.getAsJsonObject();
            long opened = now - (long) (num(h, "OpenedHoursAgo") * HOUR), closed = now - (long) (num(h, "ClosedHoursAgo") * HOUR);
            Order open = seedOrder(h, TRADE, opened);
            execute(open, fillPrice(open, opened), Collections.<Order>emptyList(), opened, null);
            Order close = seedOrder(h, TRADE, closed);
            close.direction = open.buy() ? "sell" : "buy";
            execute(close, fillPrice(close, closed), Collections.singletonList(open), closed, null);
        }
        for (JsonElement e : data.getAsJsonArray("Positions")) {
            JsonObject p = e.getAsJsonObject();
            long opened = now - (long) (num(p, "HoursAgo") * HOUR);
            Order o = seedOrder(p, TRADE, opened);
            execute(o, fillPrice(o, opened), Collections.<Order>emptyList(), opened, null);
            double close = closePrice(o, now);
            if (p.has("Stop")) {
                o.stop = leg(o, STOP, close * (1 + (o.buy() ? -1 : 1) * num(p, "Stop") / 100), o.quantity);
            }
            if (p.has("Limit")) {
                o.limit = leg(o, LIMIT, close * (1 + (o.buy() ? 1 : -1) * num(p, "Limit") / 100), o.quantity);
            }
        }
        for (JsonElement e : data.getAsJsonArray("Orders")) {
            JsonObject p = e.getAsJsonObject();
            Order o = seedOrder(p, "Stop".equals(str(p, "Type")) ? STOP : LIMIT, now);
            boolean above = o.buy() == (o.type == STOP);
            o.trigger = round(fillPrice(o, now) * (1 + (above ? 1 : -1) * num(p, "Pct") / 100), markets.get(o.marketId).decimals);
            o.status = ACCEPTED;
            orders.add(o);
        }
    }

    private Market market(JsonObject i, boolean cfd) {
        Market m = new Market();
        m.id = i.get(cfd ? "CfdId" : "SbId").getAsInt();
        m.seed = i.get("CfdId").getAsLong();
        m.settingsType = cfd ? 2 : 1;
        m.name = str(i, "Name") + (cfd ? "" : " DFT");
        m.decimals = i.get("Decimals").getAsInt();
        m.base = num(i, "Price");
        m.spread = num(i, "Spread");
        m.point = num(i, "Point");
        // P&L = price move / (BetPer * QuantityConversionFactor) * quantity, as the app computes it:
        // a CFD pays the price move per unit (per 100 units for prices in pence), a spread bet per point
        m.qcf = cfd ? (i.has("CfdQcf") ? num(i, "CfdQcf") : 1 / m.point) : 1;
        m.minSize = num(i, cfd ? "MinSize" : "SbMinSize");
        m.maxSize = m.minSize * 10000;
        // the app counts distances in ticks of BetPer * QuantityConversionFactor
        m.minDistance = num(i, "MinDistance") / m.qcf;
        m.margin = num(i, "Margin");
        m.vol = num(i, "Vol");
        m.currencyId = cfd ? i.get("CurrencyId").getAsInt() : currencyId;
        for (JsonElement t : i.getAsJsonArray("Tags")) {
            m.tags.add(t.getAsInt());
        }
        m.info = obj("MarketId", m.id, "Name", m.name, "MobileShortName", m.name, "Weighting", m.id % 1000, "BetPer", m.point,
                "CloseOnly", false, "LimitDown", false, "LimitUp", false, "LongPositionOnly", false,
                "Market24H", i.has("Market24H"), "DefaultQuoteLength", "10", "ExpiryUtc", null,
                "MinDistance", m.minDistance, "MinDistanceUnits", 27, "GuaranteedOrderMinDistance", m.minDistance * 2,
                "GuaranteedOrderMinDistanceUnits", 27, "GuaranteedOrderPremium", 0.3, "GuaranteedOrderPremiumUnits", 1,
                "MarketCurrencyId", m.currencyId, "MarketSettingsType", cfd ? "CFD" : "Spread", "MarketSettingsTypeId", m.settingsType,
                "MarketTypeId", 2, "MarketUnderlyingTypeId", i.get("Type").getAsInt(), "MaxSize", m.maxSize,
                "MaxLongSize", m.maxSize, "MaxShortSize", m.maxSize, "WebMinSize", m.minSize,
                "NewsUnderlyingOverrideCode", null, "NewsUnderlyingOverrideType", null, "OptionType", null,
                "PointFactorDivisor", 100, "PriceDecimalPlaces", String.valueOf(m.decimals), "QuantityConversionFactor", m.qcf,
                "StrikePrice", null, "TrailingStopConversionFactor", 1.0, "UnderlyingRicCode", str(i, "Ric"),
                "AllowGuaranteedOrders", false, "AllowRollover", false, "Disabled", false, "Dma", false);
        return m;
    }

    private Order seedOrder(JsonObject p, int type, long time) {
        Order o = newOrder(markets.get(p.get("MarketId").getAsInt()), p.get("TradingAccountId").getAsInt(),
                str(p, "Direction"), num(p, "Quantity"), type);
        o.created = o.changed = time;
        return o;
    }

    // ---- prices --------------------------------------------------------------------------------

    double mid(Market m, long t) {
        double x = 0;
        for (int i = 0; i < SCALES.length; i++) {
            double u = (double) t / SCALES[i];
            long k = (long) Math.floor(u);
            double f = u - k;
            f = f * f * (3 - 2 * f);
            x += AMPLITUDES[i] * m.vol * (random(m.seed, i, k) * (1 - f) + random(m.seed, i, k + 1) * f);
        }
        return m.base * Math.exp(x);
    }

    /** A fixed random number in [-1, 1) for (seed, scale, step). */
    private static double random(long seed, int scale, long step) {
        long h = seed * 0x9E3779B97F4A7C15L + scale * 0xC2B2AE3D27D4EB4FL + step * 0x165667B19E3779F9L;
        h = (h ^ (h >>> 33)) * 0xff51afd7ed558ccdL;
        h = (h ^ (h >>> 33)) * 0xc4ceb9fe1a85ec53L;
        return ((h ^ (h >>> 33)) >>> 11) * 0x1.0p-52 - 1;
    }

    double bid(Market m, long t) {
        return round(mid(m, t) - m.spread / 2, m.decimals);
    }

    double offer(Market m, long t) {
        return round(bid(m, t) + m.spread, m.decimals);
    }

    private double price(Market m, long t, String type) {
        return "BID".equalsIgnoreCase(type) ? bid(m, t) : "ASK".equalsIgnoreCase(type) || "OFFER".equalsIgnoreCase(type)
                ? offer(m, t) : round((bid(m, t) + offer(m, t)) / 2, m.decimals + 1);
    }

    /** Where an order in this direction trades: the offer for a buy, the bid for a sell. */
    private double fillPrice(Order o, long t) {
        Market m = markets.get(o.marketId);
        return o.buy() ? offer(m, t) : bid(m, t);
    }

    /** Where a position closes: the bid for a long one, the offer for a short one. */
    private double closePrice(Order p, long t) {
        Market m = markets.get(p.marketId);
        return p.buy() ? bid(m, t) : offer(m, t);
    }

    /** The bar of length starting at from, up to to (now for the bar in progress), from 16 samples per length. */
    private JsonObject bar(Market m, long from, long length, long to, String type) {
        double open = price(m, from, type), high = open, low = open, close = open;
        for (int i = 1; i <= 16 && from + length * i / 16 <= to; i++) {
            close = price(m, from + length * i / 16, type);
            high = Math.max(high, close);
            low = Math.min(low, close);
        }
        if (to < from + length) {
            close = price(m, to, type);
            high = Math.max(high, close);
            low = Math.min(low, close);
        }
        return obj("BarDate", date(from), "Open", open, "High", high, "Low", low, "Close", close);
    }

    /** The streaming PRICES row of a market now (the stand-in streaming server calls this every second). */
    Map<String, String> priceFields(int marketId) {
        Market m = markets.get(marketId);
        if (m == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        JsonObject today = bar(m, now - Math.floorMod(now, DAY), DAY, now, "MID");
        double mid = price(m, now, "MID"), change = round(mid - today.get("Open").getAsDouble(), m.decimals + 1);
        // the day's range also keeps the prices ticked since the start: {day, high, low}
        double[] range = dayRanges.merge(marketId, new double[]{now / DAY, mid, mid},
                (a, b) -> a[0] != b[0] ? b : new double[]{a[0], Math.max(a[1], b[1]), Math.min(a[2], b[2])});
        today.addProperty("High", Math.max(range[1], today.get("High").getAsDouble()));
        today.addProperty("Low", Math.min(range[2], today.get("Low").getAsDouble()));
        Map<String, String> f = new HashMap<String, String>();
        f.put("MarketId", String.valueOf(marketId));
        f.put("TickDate", date(now));
        f.put("Bid", String.valueOf(bid(m, now)));
        f.put("Offer", String.valueOf(offer(m, now)));
        f.put("Price", String.valueOf(mid));
        f.put("High", today.get("High").getAsString());
        f.put("Low", today.get("Low").getAsString());
        f.put("Change", String.valueOf(change));
        f.put("Direction", change >= 0 ? "1" : "0");
        f.put("Delta", "0");
        f.put("ImpliedVolatility", "0");
        f.put("AuditId", marketId + "-" + now);
        f.put("StatusSummary", "0");
        return f;
    }

    // ---- money ---------------------------------------------------------------------------------

    /** Converts an amount in the market's currency into the account currency. */
    private double convert(Market m, double amount) {
        for (JsonElement e : data.getAsJsonArray("ConversionRates")) {
            JsonObject r = e.getAsJsonObject();
            double rate = (num(r, "Bid") + num(r, "Offer")) / 2;
            if (r.get("FromCurrencyId").getAsInt() == m.currencyId && r.get("ToCurrencyId").getAsInt() == currencyId) {
                return amount * rate;
            } else if (r.get("ToCurrencyId").getAsInt() == m.currencyId && r.get("FromCurrencyId").getAsInt() == currencyId) {
                return amount / rate;
            }
        }
        return amount;
    }

    /** Profit of a position of this direction opened at open and closed at close, in account currency. */
    private double pnl(Market m, boolean buy, double open, double close, double quantity) {
        return round(convert(m, (buy ? close - open : open - close) / (m.point * m.qcf) * quantity), 2);
    }

    private double marginOf(Market m, double quantity, long now) {
        return convert(m, quantity * mid(m, now) / (m.point * m.qcf) * m.margin);
    }

    /** Cash, margin and equity of one trading account, or of the client account (accountId null). */
    JsonObject margin(Integer accountId, long now) {
        double cash = 0, margin = 0, ote = 0;
        for (Account a : accounts.values()) {
            cash += accountId == null || a.id == accountId ? a.cash : 0;
        }
        for (Order p : positions(accountId)) {
            Market m = markets.get(p.marketId);
            margin += marginOf(m, p.quantity, now);
            ote += pnl(m, p.buy(), p.price, closePrice(p, now), p.quantity);
        }
        double equity = cash + ote;
        return obj("Cash", round(cash, 2), "Margin", round(margin, 2), "MarginIndicator", equity > 0 ? round(margin / equity * 100, 2) : 0,
                "NetEquity", round(equity, 2), "OpenTradeEquity", round(ote, 2), "TradeableFunds", round(equity - margin, 2),
                "PendingFunds", 0, "TradingResource", round(equity, 2), "TotalMarginRequirement", round(margin, 2),
                "CurrencyId", currencyId, "CurrencyIsoCode", currencyIso());
    }

    private List<Order> positions(Integer accountId) {
        List<Order> list = new ArrayList<Order>();
        for (Order o : orders) {
            if (o.status == OPEN && (accountId == null || o.account == accountId)) {
                list.add(o);
            }
        }
        return list;
    }

    // ---- trading -------------------------------------------------------------------------------

    private Order newOrder(Market m, int account, String direction, double quantity, int type) {
        Order o = new Order();
        o.id = nextOrderId++;
        o.marketId = m.id;
        o.account = account;
        o.direction = "buy".equalsIgnoreCase(direction) ? "buy" : "sell";
        o.quantity = o.originalQuantity = quantity;
        o.type = type;
        o.created = o.changed = System.currentTimeMillis();
        return o;
    }

    private Order leg(Order parent, int type, double trigger, double quantity) {
        Order l = newOrder(markets.get(parent.marketId), parent.account, parent.buy() ? "sell" : "buy", quantity, type);
        l.trigger = round(trigger, markets.get(parent.marketId).decimals);
        l.parent = parent.id;
        l.status = parent.status == OPEN ? ACCEPTED : PENDING;
        return l;
    }

    /** Checks the market, the account and the size of a new order; OK or an order status reason. */
    private int checkOrder(Market m, Account a, double quantity) {
        if (m == null || a == null) {
            return m == null ? NOT_FOUND : WRONG_ACCOUNT;
        }
        if ((m.settingsType == 2) != "CFD".equals(a.type)) {
            return WRONG_ACCOUNT;
        }
        return quantity < m.minSize - EPS ? MIN_SIZE : quantity > m.maxSize + EPS ? MAX_SIZE : OK;
    }

    /**
     * Checks the price of a stop or limit order against the reference price ref: a sell stop and a
     * buy limit lie below ref, a sell limit and a buy stop above, at least the market's minimum
     * distance away. A leg closing a long position is a sell.
     */
    private int checkTrigger(Market m, boolean sell, int type, double trigger, double ref) {
        boolean below = sell == (type == STOP);
        if (below ? trigger >= ref : trigger <= ref) {
            return WRONG_SIDE;
        }
        return Math.abs(trigger - ref) < m.minDistance * m.point * m.qcf - Math.pow(10, -m.decimals) / 2 ? TOO_CLOSE : OK;
    }

    /** Checks the if-done legs of an order that trades (or traded) at ref. */
    private int checkLegs(Market m, boolean buy, JsonArray ifDone, double ref) {
        for (JsonElement e : ifDone == null ? new JsonArray() : ifDone) {
            for (int type : new int[]{STOP, LIMIT}) {
                JsonObject l = member(e, type == STOP ? "Stop" : "Limit");
                int reason = l == null || num(l, "TrailingDistance") > 0 ? OK : checkTrigger(m, buy, type, num(l, "TriggerPrice"), ref);
                if (reason != OK) {
                    return reason;
                }
            }
        }
        return OK;
    }

    /** Adds or changes the parent's legs from request if-done entries (an OrderId names a leg to change). */
    private void applyLegs(Order parent, JsonArray ifDone, double ref, long now) {
        for (JsonElement e : ifDone == null ? new JsonArray() : ifDone) {
            for (int type : new int[]{STOP, LIMIT}) {
                JsonObject l = member(e, type == STOP ? "Stop" : "Limit");
                if (l == null) {
                    continue;
                }
                Order old = type == STOP ? parent.stop : parent.limit;
                double quantity = num(l, "Quantity") > 0 ? Math.min(num(l, "Quantity"), parent.quantity) : parent.quantity;
                Order leg = old != null && old.id == (int) num(l, "OrderId") ? old : leg(parent, type, num(l, "TriggerPrice"), quantity);
                if (old != null && old != leg) {
                    cancel(old, now);
                }
                leg.trigger = round(num(l, "TriggerPrice"), markets.get(parent.marketId).decimals);
                leg.quantity = quantity;
                leg.guaranteed = bool(l, "Guaranteed");
                leg.trailing = type == STOP ? num(l, "TrailingDistance") : 0;
                if (leg.trailing > 0) {
                    Market m = markets.get(parent.marketId);
                    leg.trigger = round(ref + (parent.buy() ? -1 : 1) * leg.trailing * m.point, m.decimals);
                }
                leg.applicability = l.has("Applicability") && !l.get("Applicability").isJsonNull() ? str(l, "Applicability") : "GTC";
                leg.changed = now;
                if (type == STOP) {
                    parent.stop = leg;
                } else {
                    parent.limit = leg;
                }
                publishOrder(leg);
            }
        }
    }

    /** The positions an order closes: those named, else (unless hedging) opposite ones in its market. */
    private List<Order> closingTargets(Order o, JsonArray close) {
        List<Order> targets = new ArrayList<Order>();
        for (Order p : positions(o.account)) {
            boolean named = false;
            for (JsonElement id : close == null ? new JsonArray() : close) {
                named |= id.getAsInt() == p.id;
            }
            if (p.marketId == o.marketId && p.buy() != o.buy() && (named || (close == null || close.size() == 0) && o.positionMethod != 2)) {
                targets.add(p);
            }
        }
        return targets;
    }

    /**
     * Executes an order at price: it closes (part of) the targets, and what is left of it becomes an
     * open position (keeping its id and legs). Records the history and publishes the changes.
     */
    private void execute(Order o, double price, List<Order> targets, long now, JsonArray actions) {
        Market m = markets.get(o.marketId);
        double left = o.quantity, realised = 0;
        for (Order p : targets) {
            if (left < EPS) {
                break;
            }
            double q = Math.min(left, p.quantity), r = pnl(m, p.buy(), p.price, price, q);
            accounts.get(p.account).cash += r;
            realised += r;
            left -= q;
            p.quantity -= q;
            p.changed = now;
            if (p.quantity < EPS) {
                finish(p, CLOSED, now);
            } else {
                for (Order l : new Order[]{p.stop, p.limit}) {
                    if (l != null) {
                        l.quantity = Math.min(l.quantity, p.quantity);
                    }
                }
                publishOrder(p);
            }
            if (actions != null) {
                actions.add(obj("ActionedOrderId", p.id, "ActioningOrderId", o.id, "Quantity", q, "ProfitAndLoss", r,
                        "ProfitAndLossCurrency", currencyIso(), "OrderActionTypeId", p.status == CLOSED ? 2 : 3));
            }
        }
        tradeHistory.add(new Entry(now, o.account, obj("OrderId", o.id, "MarketId", m.id, "MarketName", m.name,
                "Direction", o.direction, "OriginalQuantity", o.quantity, "Price", price, "TradingAccountId", o.account,
                "Currency", currencyIso(m.currencyId), "RealisedPnl", targets.isEmpty() ? null : round(realised, 2),
                "RealisedPnlCurrency", currencyIso(), "LastChangedDateTimeUtc", date(now), "ExecutedDateTimeUtc", date(now),
                "TradeReference", "T" + o.id, "Commission", 0, "SpreadCost", 0)));
        if (actions != null && left > EPS) {
            actions.add(obj("ActionedOrderId", o.id, "ActioningOrderId", o.id, "Quantity", left, "ProfitAndLoss", 0,
                    "ProfitAndLossCurrency", currencyIso(), "OrderActionTypeId", 1));
        }
        if (o.type != TRADE) {
            orderHistory.add(historyLine(o, left > EPS ? OPEN : CLOSED, price, now));
        }
        o.price = price;
        o.executed = o.changed = now;
        if (o.oco != null) {
            o.oco.oco = null;
            cancel(o.oco, now);
            o.oco = null;
        }
        if (left > EPS) {
            o.quantity = left;
            o.type = TRADE;
            o.status = OPEN;
            o.parent = 0;
            for (Order l : new Order[]{o.stop, o.limit}) {
                if (l != null) {
                    l.status = ACCEPTED;
                    l.quantity = Math.min(l.quantity, left);
                    publishOrder(l);
                }
            }
            if (!orders.contains(o)) {
                orders.add(o);
            }
            publishOrder(o);
        } else {
            finish(o, CLOSED, now);
        }
    }

    /** Ends a live order or position with this status; its legs are cancelled. */
    private void finish(Order o, int status, long now) {
        o.status = status;
        o.changed = now;
        orders.remove(o);
        for (Order l : new Order[]{o.stop, o.limit}) {
            if (l != null) {
                cancel(l, now);
            }
        }
        o.stop = o.limit = null;
        publishOrder(o);
    }

    /** Cancels an entry order (its OCO partner stays, unlinked) or a leg (taken off its parent). */
    private void cancel(Order o, long now) {
        if (o.oco != null) {
            o.oco.oco = null;
            o.oco = null;
        }
        for (Order p : orders) {
            if (p.stop == o) {
                p.stop = null;
            }
            if (p.limit == o) {
                p.limit = null;
            }
        }
        orderHistory.add(historyLine(o, CANCELLED, 0, now));
        finish(o, CANCELLED, now);
    }

    private Entry historyLine(Order o, int status, double price, long now) {
        Market m = markets.get(o.marketId);
        return new Entry(now, o.account, obj("OrderId", o.id, "MarketName", m.name, "Direction", o.direction,
                "OriginalQuantity", o.originalQuantity, "Price", price, "TriggerPrice", o.trigger, "TradingAccountId", o.account,
                "TypeId", o.type, "OrderApplicabilityId", "GTD".equals(o.applicability) ? 2 : "GFD".equals(o.applicability) ? 3 : 1,
                "StatusId", status, "CreatedDateTimeUtc", date(o.created), "LastChangedDateTimeUtc", date(now)));
    }

    private boolean expired(Order o, long now) {
        return "GTD".equals(o.applicability) && o.expiry > 0 && o.expiry <= now
                || "GFD".equals(o.applicability) && Math.floorDiv(o.created, DAY) < Math.floorDiv(now, DAY);
    }

    /** True when the price has crossed the order's trigger. */
    private boolean crossed(Order o, long now) {
        double p = fillPrice(o, now);
        return o.type == LIMIT ? (o.buy() ? p <= o.trigger : p >= o.trigger) : (o.buy() ? p >= o.trigger : p <= o.trigger);
    }

    /** Once a second: expires, trails and fills stop/limit orders and legs. */
    synchronized void checkOrders(long now) {
        for (Order o : new ArrayList<Order>(orders)) {
            Market m = markets.get(o.marketId);
            if (o.status == ACCEPTED && expired(o, now)) {
                cancel(o, now);
            } else if (o.status == ACCEPTED && crossed(o, now)) {
                Account a = accounts.get(o.account);
                List<Order> targets = closingTargets(o, null);
                double opening = o.quantity;
                for (Order p : targets) {
                    opening -= p.quantity;
                }
                if (opening > EPS && marginOf(m, opening, now) > margin(a.id, now).get("TradeableFunds").getAsDouble()) {
                    orderHistory.add(historyLine(o, REJECTED, 0, now));
                    finish(o, REJECTED, now);
                } else {
                    execute(o, o.guaranteed && o.type == STOP ? o.trigger : fillPrice(o, now), targets, now, null);
                }
            } else if (o.status == OPEN) {
                for (Order l : new Order[]{o.stop, o.limit}) {
                    if (l == null || o.status != OPEN) {
                        continue;
                    }
                    if (l.trailing > 0) {
                        double trail = fillPrice(l, now) + (l.buy() ? 1 : -1) * l.trailing * m.point;
                        l.trigger = round(l.buy() ? Math.min(l.trigger, trail) : Math.max(l.trigger, trail), m.decimals);
                    }
                    if (expired(l, now)) {
                        cancel(l, now);
                    } else if (crossed(l, now)) {
                        if (o.stop == l) {
                            o.stop = null;
                        } else {
                            o.limit = null;
                        }
                        execute(l, l.guaranteed && l.type == STOP ? l.trigger : fillPrice(l, now),
                                Collections.singletonList(o), now, null);
                    }
                }
            }
        }
    }

    private void onTimer() {
        try {
            long now = System.currentTimeMillis();
            checkOrders(now);
            publishMargins(now);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    // ---- streaming -----------------------------------------------------------------------------

    private void publishOrder(Order o) {
        StreamingServer s = streaming;
        if (s == null) {
            return;
        }
        Market m = markets.get(o.marketId);
        Map<String, String> f = new HashMap<String, String>();
        f.put("OrderId", String.valueOf(o.id));
        f.put("ClientAccountId", String.valueOf(clientAccountId));
        f.put("TradingAccountId", String.valueOf(o.account));
        f.put("Currency", currencyIso(m.currencyId));
        f.put("CurrencyId", String.valueOf(m.currencyId));
        f.put("Direction", o.buy() ? "1" : "0");
        f.put("AutoRollover", String.valueOf(o.autoRollover));
        f.put("ExecutionPrice", String.valueOf(o.price));
        f.put("LastChangedTime", date(o.changed));
        f.put("MarketId", String.valueOf(o.marketId));
        f.put("OpenPrice", String.valueOf(o.price));
        f.put("OriginalLastChangedDateTime", date(o.created));
        f.put("OriginalQuantity", String.valueOf(o.originalQuantity));
        f.put("PositionMethodId", String.valueOf(o.positionMethod));
        f.put("Price", String.valueOf(o.type == TRADE ? o.price : o.trigger));
        f.put("Quantity", String.valueOf(o.quantity));
        f.put("Type", o.type == TRADE ? "Trade" : o.type == STOP ? "Stop" : "Limit");
        f.put("Status", STATUS_NAMES.get(o.status));
        f.put("ReasonId", "1");
        s.publish("ORDERS", "ORDERS", f);
    }

    private void publishMargins(long now) {
        StreamingServer s = streaming;
        if (s == null) {
            return;
        }
        List<Map<String, String>> trades = new ArrayList<Map<String, String>>();
        Map<String, String> client;
        Map<Integer, Map<String, String>> byAccount = new LinkedHashMap<Integer, Map<String, String>>();
        synchronized (this) {
            client = fields(margin(null, now));
            client.put("CurrencyISO", currencyIso());
            for (Account a : accounts.values()) {
                Map<String, String> f = fields(margin(a.id, now));
                f.put("TradingAccountId", String.valueOf(a.id));
                byAccount.put(a.id, f);
            }
            for (Order p : positions(null)) {
                Market m = markets.get(p.marketId);
                Map<String, String> f = new HashMap<String, String>();
                String[] values = {"ClientAccountId", "" + clientAccountId, "DirectionId", p.buy() ? "1" : "0",
                        "MarginRequirementConverted", "" + round(marginOf(m, p.quantity, now), 2),
                        "MarginRequirementConvertedCurrencyId", "" + currencyId, "MarginRequirementConvertedCurrencyISOCode", currencyIso(),
                        "MarketId", "" + m.id, "MarketTypeId", "2", "Multiplier", "1", "OrderId", "" + p.id,
                        "OTEConverted", "" + pnl(m, p.buy(), p.price, closePrice(p, now), p.quantity),
                        "OTEConvertedCurrencyId", "" + currencyId, "OTEConvertedCurrencyISOCode", currencyIso(),
                        "PriceCalculatedAt", "" + closePrice(p, now), "PriceTakenAt", "" + p.price, "Quantity", "" + p.quantity};
                for (int i = 0; i < values.length; i += 2) {
                    f.put(values[i], values[i + 1]);
                }
                trades.add(f);
            }
        }
        s.publish("CLIENTACCOUNTMARGIN", "CLIENTACCOUNTMARGIN", client);
        for (Map<String, String> f : byAccount.values()) {
            s.publish("TRADINGACCOUNTMARGIN", "TRADINGACCOUNTMARGIN", f);
        }
        for (Map<String, String> f : trades) {
            s.publish("TRADEMARGIN", "TRADEMARGIN", f);
        }
    }

    private static Map<String, String> fields(JsonObject o) {
        Map<String, String> f = new HashMap<String, String>();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            f.put(e.getKey(), e.getValue().getAsString());
        }
        return f;
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String body = read(ex.getRequestBody());
        int status = 200;
        String answer, type = "application/json; charset=utf-8";
        try {
            if (path.endsWith("/Feedback") || path.contains("/Pages/")) {
                answer = "<html><body><p>" + name + "</p></body></html>";
                type = "text/html; charset=utf-8";
            } else if (path.endsWith("Recipient/Register") || path.endsWith("Recipient/UnRegister")) {
                answer = GSON.toJson(obj("Success", true, "ErrorMessage", null, "ErrorCode", 0, "HttpStatus", 200));
            } else {
                JsonObject b = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
                Object result;
                synchronized (this) {
                    result = call(name, q, b);
                }
                answer = result instanceof String ? (String) result : GSON.toJson((JsonElement) result);
            }
        } catch (ApiError e) {
            status = e.status;
            answer = GSON.toJson(obj("ErrorCode", e.code, "ErrorMessage", e.getMessage(), "HttpStatus", e.status));
        } catch (RuntimeException e) {
            status = 400;
            answer = GSON.toJson(obj("ErrorCode", 4000, "ErrorMessage", "Bad request: " + e, "HttpStatus", 400));
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private Object call(String name, Map<String, String> q, JsonObject b) throws ApiError {
        long now = System.currentTimeMillis();
        switch (name) {
            case "GetVersionInfo":
                return data.get("VersionInfo");
            case "LogOn":
                return logOn(b);
            case "Send2FAVerificationCode":
                if (!twoFaTokens.containsKey(str(b, "Token"))) {
                    throw new ApiError(400, 400, "The verification code could not be sent");
                }
                return obj("ScheduledUTC", date(now));
            case "VerifyAuthCode":
                String user = twoFaTokens.get(str(b, "Token"));
                if (user == null || !code(user).equals(str(b, "Code"))) {
                    throw new ApiError(400, 4002, "Invalid verification code");
                }
                twoFaTokens.remove(str(b, "Token"));
                return session(user);
            default:
        }
        String user = sessions.get(q.get("session"));
        if (user == null) {
            throw new ApiError(401, 4011, "Session is not valid");
        }
        Integer account = q.get("TradingAccountId") == null || q.get("TradingAccountId").isEmpty() ? null
                : Integer.valueOf(q.get("TradingAccountId"));
        int max = q.containsKey("MaxResults") ? Integer.parseInt(q.get("MaxResults")) : Integer.MAX_VALUE;
        switch (name) {
            case "DeleteSession":
                sessions.remove(q.get("session"));
                return new JsonObject();
            case "ChangePassword":
                if (!passwords.get(user).equals(str(b, "OldPassword"))) {
                    throw new ApiError(401, 4010, "Invalid username or password");
                }
                passwords.put(user, str(b, "NewPassword"));
                return obj("IsPasswordChanged", true);
            case "GetClientAndTradingAccount":
                JsonObject info = data.getAsJsonObject("Account").deepCopy();
                info.addProperty("LogonUserName", user);
                for (JsonElement a : info.getAsJsonArray("TradingAccounts")) {
                    a.getAsJsonObject().remove("Cash");
                }
                return info;
            case "GetInterestingMessageTranslations":
                JsonArray pairs = new JsonArray();
                JsonObject all = data.getAsJsonObject("Translations");
                for (String key : b.has("InterestedTranslationKeys") && b.get("InterestedTranslationKeys").isJsonArray()
                        ? strings(b.getAsJsonArray("InterestedTranslationKeys")) : all.keySet()) {
                    if (all.has(key)) {
                        pairs.add(obj("Key", key, "Value", all.get(key).getAsString().replace("{base}", getUrl())));
                    }
                }
                return obj("TranslationKeyValuePairs", pairs);
            case "LookupRequest":
                JsonElement lookup = data.getAsJsonObject("Lookups").get(q.get("LookupEntityName"));
                return obj("ApiLookupDTOList", lookup == null ? new JsonArray() : lookup);
            case "GetClientPreferencesList":
                JsonArray prefs = new JsonArray();
                for (String key : strings(b.getAsJsonArray("Key"))) {
                    if (preferences.containsKey(key)) {
                        prefs.add(obj("Key", key, "Value", preferences.get(key)));
                    }
                }
                return obj("ClientPreferences", prefs);
            case "SaveClientPreference":
                preferences.put(str(b.getAsJsonObject("ClientPreference"), "Key"), str(b.getAsJsonObject("ClientPreference"), "Value"));
                return obj("Successful", true);
            case "DeleteClientPreference":
                return obj("Successful", preferences.remove(str(b, "Key")) != null);
            case "GetClientAccountMargin":
                return margin(null, now);
            case "GetClientCommunicationMessages":
                JsonArray messages = new JsonArray();
                for (JsonElement m : data.getAsJsonArray("Messages")) {
                    if (!answeredMessages.contains(m.getAsJsonObject().get("Id").getAsInt())) {
                        messages.add(m);
                    }
                }
                return obj("ClientCommunicationMessages", messages);
            case "SendMessageResponse":
                int messageId = (int) num(b, "ClientCommunicationId");
                return obj("Success", answeredMessages.add(messageId), "ClientCommunicationId", messageId);
            case "GetClientBanners":
                return obj("Banners", JsonParser.parseString(data.get("Banners").toString().replace("{base}", getUrl())));
            case "TagLookup":
                return obj("Tags", data.get("Tags"));
            case "SearchWithTags":
                return obj("Markets", search(q));
            case "ListMarketInformation":
                JsonArray infos = new JsonArray();
                for (String id : q.get("MarketIds").split(",")) {
                    Market m = id.trim().isEmpty() ? null : markets.get(Integer.valueOf(id.trim()));
                    if (m != null) {
                        infos.add(m.info);
                    }
                }
                return obj("MarketInformation", infos);
            case "GetPriceBars":
                return priceBars(q, now);
            case "ListConversionRateFXMarkets":
                return obj("ConversionRateFxMarkets", data.get("ConversionRates"));
            case "ListActiveOrders":
                return activeOrders(account);
            case "ListActiveDmaOrders":
                return obj("ExecutionReports", new JsonArray(), "Success", true, "StatusReasonId", 1, "StatusReasonDescription", "");
            case "CancelDmaOrder":
                return obj("CancelSuccess", false, "CancelRejectReasonText", "No such DMA order", "CancelledExecutionReport", null);
            case "ListTradeHistory":
                return obj("TradeHistory", history(tradeHistory, account, max));
            case "ListStopLimitOrderHistory":
                return obj("StopLimitOrderHistory", history(orderHistory, account, max));
            case "SimulateTrade":
                return trade(b, true, now);
            case "NewTradeOrder":
                return trade(b, false, now);
            case "UpdateTradeOrder":
                return updateTrade(b, now);
            case "NewStopLimitOrderRequest":
                return newStopLimit(b, now);
            case "UpdateStopLimitOrderRequest":
                return updateStopLimit(b, now);
            case "CancelOrder":
                Order o = find((int) num(b, "OrderId"));
                if (o == null || o.status == OPEN) {
                    return rejected(NOT_FOUND);
                }
                cancel(o, now);
                return response(o.id, orderResult(o, 0));
            case "GetWatchlists":
                JsonArray lists = new JsonArray();
                for (JsonObject w : watchlists) {
                    JsonObject copy = w.deepCopy();
                    for (JsonElement item : copy.getAsJsonArray("Items")) {
                        Market m = markets.get(item.getAsJsonObject().get("MarketId").getAsInt());
                        item.getAsJsonObject().add("MarketInformation",
                                "true".equals(q.get("IncludeMarketInformation")) && m != null ? m.info : JsonNull.INSTANCE);
                    }
                    lists.add(copy);
                }
                return obj("ClientAccountId", clientAccountId, "ClientAccountWatchlists", lists);
            case "SaveWatchlist":
                saveWatchlist(b.getAsJsonObject("Watchlist"));
                return new JsonObject();
            case "DeleteWatchlist":
                watchlists.removeIf(w -> str(w, "WatchlistId").equals(str(b, "WatchlistId")));
                return new JsonObject();
            case "ListAlerts":
                return obj("PriceAlerts", GSON.toJsonTree(new ArrayList<JsonObject>(alerts.values())));
            case "NewAlertRequest":
            case "UpdateAlertRequest":
                return new JsonPrimitive(saveAlert(b, "NewAlertRequest".equals(name), now));
            case "DeleteAlertRequest":
                return new JsonPrimitive(alerts.remove((int) num(b, "AlertId")) != null);
            case "PostAppPerformance":
                return new JsonObject();
            case "SendFeedback":
                return "Thank you for your feedback";
            default:
                throw new ApiError(404, 404, "Unknown call " + name);
        }
    }

    private JsonObject logOn(JsonObject b) throws ApiError {
        String user = str(b, "UserName");
        if (user == null || !passwords.containsKey(user) || !passwords.get(user).equals(str(b, "Password"))) {
            throw new ApiError(401, 4010, "Invalid username or password");
        }
        if (code(user).isEmpty()) {
            return session(user);
        }
        String token = UUID.randomUUID().toString();
        twoFaTokens.put(token, user);
        JsonObject r = logOnAnswer(null);
        r.addProperty("Is2FAEnabled", true);
        r.addProperty("TwoFAToken", token);
        r.add("Additional2FAMethods", new JsonArray());
        r.getAsJsonArray("Additional2FAMethods").add(obj("ContactId", 1, "ContactCategoryId", 1, "Value", userData(user, "Contact")));
        return r;
    }

    private JsonObject session(String user) {
        String session = UUID.randomUUID().toString();
        sessions.put(session, user);
        return logOnAnswer(session);
    }

    private static JsonObject logOnAnswer(String session) {
        return obj("Session", session, "UserType", 0, "PasswordChangeRequired", false, "Is2FAEnabled", false,
                "TwoFAToken", null, "Additional2FAMethods", new JsonArray());
    }

    private String code(String user) {
        String code = userData(user, "TwoFACode");
        return code == null ? "" : code;
    }

    private String userData(String user, String key) {
        for (JsonElement e : data.getAsJsonArray("Users")) {
            if (user.equals(str(e.getAsJsonObject(), "UserName"))) {
                return str(e.getAsJsonObject(), key);
            }
        }
        return null;
    }

    private JsonArray search(Map<String, String> q) {
        String text = q.getOrDefault("Query", "").toLowerCase();
        boolean cfd = "true".equals(q.get("Cfd")), sb = "true".equals(q.get("SpreadBet"));
        Integer tag = q.get("TagId") == null ? null : Integer.valueOf(q.get("TagId"));
        Set<Integer> tags = new HashSet<Integer>();
        if (tag != null) {
            tags.add(tag);
            for (JsonElement t : data.getAsJsonArray("Tags")) {
                if (t.getAsJsonObject().get("MarketTagId").getAsInt() == tag) {
                    for (JsonElement c : t.getAsJsonObject().getAsJsonArray("Children")) {
                        tags.add(c.getAsJsonObject().get("MarketTagId").getAsInt());
                    }
                }
            }
        }
        JsonArray found = new JsonArray();
        int max = q.containsKey("MaxResults") ? Integer.parseInt(q.get("MaxResults")) : 100;
        for (Market m : markets.values()) {
            boolean type = cfd == sb || (m.settingsType == 2 ? cfd : sb);
            if (found.size() < max && type && m.name.toLowerCase().contains(text)
                    && (tag == null || !Collections.disjoint(tags, m.tags))) {
                found.add(m.info);
            }
        }
        return found;
    }

    private JsonObject priceBars(Map<String, String> q, long now) throws ApiError {
        Market m = markets.get(Integer.valueOf(q.get("MarketId")));
        if (m == null) {
            throw new ApiError(404, 404, "Unknown market " + q.get("MarketId"));
        }
        String[] names = {"MINUTE", "HOUR", "DAY", "WEEK", "MONTH", "YEAR"};
        long[] units = {MINUTE, HOUR, DAY, 7 * DAY, 30 * DAY, 365 * DAY};
        long unit = units[Math.max(0, Arrays.asList(names).indexOf(q.get("Interval").toUpperCase()))];
        long length = unit * Math.max(1, Integer.parseInt(q.getOrDefault("Span", "1")));
        int count = Math.min(5000, Integer.parseInt(q.getOrDefault("PriceBars", "100")));
        long current = now - Math.floorMod(now, length);
        JsonArray bars = new JsonArray();
        for (long start = current - count * length; start < current; start += length) {
            if (start >= historyStart) {
                bars.add(bar(m, start, length, start + length, q.get("PriceType")));
            }
        }
        return obj("PriceBars", bars, "PartialPriceBar", bar(m, current, length, now, q.get("PriceType")));
    }

    private JsonObject activeOrders(Integer account) {
        JsonArray list = new JsonArray();
        for (Order o : orders) {
            if (account == null || o.account == account) {
                list.add(obj("TradeOrder", o.status == OPEN ? orderJson(o, true) : null,
                        "StopLimitOrder", o.status == OPEN ? null : orderJson(o, true), "TypeId", o.type));
            }
        }
        return obj("ActiveOrders", list);
    }

    /** A position (TradeOrder) or a stop/limit order (StopLimitOrder) as the app's DTOs read them. */
    private JsonObject orderJson(Order o, boolean withLinks) {
        if (o == null) {
            return null;
        }
        JsonArray ifDone = new JsonArray();
        if (withLinks && (o.stop != null || o.limit != null)) {
            ifDone.add(obj("Stop", orderJson(o.stop, false), "Limit", orderJson(o.limit, false)));
        }
        JsonObject j = obj("OrderId", o.id, "MarketId", o.marketId, "Direction", o.direction, "Quantity", o.quantity,
                "Price", String.valueOf(o.type == TRADE ? o.price : o.trigger), "TradingAccountId", o.account,
                "CurrencyId", markets.get(o.marketId).currencyId, "StatusId", o.status, "TypeId", o.type, "IfDone", ifDone,
                "OcoOrder", withLinks ? orderJson(o.oco, false) : null, "AssociatedOrders", null, "Associated", false,
                "AutoRollover", o.autoRollover, "PositionMethodId", o.positionMethod, "LastChangedDateTimeUTC", date(o.changed));
        if (o.type == TRADE) {
            j.addProperty("ParentOrderId", o.parent);
            j.addProperty("ExecutedDateTimeUTC", date(o.executed));
        } else {
            j.addProperty("Guaranteed", o.guaranteed);
            j.addProperty("TriggerPrice", o.trigger);
            j.addProperty("TrailingDistance", String.valueOf(o.trailing));
            j.addProperty("ExpiryDateTimeUTC", o.expiry > 0 ? date(o.expiry) : null);
            j.addProperty("Applicability", o.applicability);
            j.addProperty("ParentOrderId", o.parent == 0 ? null : String.valueOf(o.parent));
        }
        return j;
    }

    private static JsonArray history(List<Entry> entries, Integer account, int max) {
        List<Entry> sorted = new ArrayList<Entry>(entries);
        sorted.sort((a, b) -> Long.compare(b.time, a.time));
        JsonArray list = new JsonArray();
        for (Entry e : sorted) {
            if (list.size() < max && (account == null || e.account == account)) {
                list.add(e.json);
            }
        }
        return list;
    }

    /** NewTradeOrder (or SimulateTrade): a market trade at the current bid/offer. */
    private JsonObject trade(JsonObject b, boolean simulate, long now) {
        Market m = markets.get((int) num(b, "MarketId"));
        Account a = accounts.get((int) num(b, "TradingAccountId"));
        int reason = checkOrder(m, a, num(b, "Quantity"));
        if (reason != OK) {
            return simulate ? simulated(a, reason, 0, now) : rejected(reason);
        }
        Order o = newOrder(m, a.id, str(b, "Direction"), num(b, "Quantity"), TRADE);
        o.positionMethod = (int) num(b, "PositionMethodId") == 2 ? 2 : 1;
        o.autoRollover = bool(b, "AutoRollover");
        double price = fillPrice(o, now), opening = o.quantity;
        JsonArray close = b.has("Close") && b.get("Close").isJsonArray() ? b.getAsJsonArray("Close") : null;
        List<Order> targets = closingTargets(o, close);
        for (Order p : targets) {
            opening -= p.quantity;
        }
        reason = close != null && close.size() > 0 && targets.isEmpty() ? NOT_FOUND : checkLegs(m, o.buy(), array(b, "IfDone"), price);
        double added = opening > EPS ? marginOf(m, opening, now) : 0;
        if (reason == OK && added > margin(a.id, now).get("TradeableFunds").getAsDouble()) {
            reason = NO_FUNDS;
        }
        if (simulate || reason != OK) {
            nextOrderId--;
            return simulate ? simulated(a, reason, added, now) : rejected(reason);
        }
        JsonArray actions = new JsonArray();
        execute(o, price, targets, now, actions);
        if (o.status == OPEN) {
            applyLegs(o, array(b, "IfDone"), price, now);
        }
        JsonObject r = response(o.id, orderResult(o, price));
        r.add("Actions", actions);
        return r;
    }

    private JsonObject simulated(Account a, int reason, double added, long now) {
        JsonObject before = a == null ? margin(null, now) : margin(a.id, now);
        double margin = before.get("TotalMarginRequirement").getAsDouble(), cash = before.get("Cash").getAsDouble();
        JsonArray list = new JsonArray();
        list.add(obj("Status", reason == OK ? 1 : REJECTED, "StatusReason", reason));
        return obj("Status", reason == OK ? 1 : 2, "StatusReason", reason == OK ? 1 : 2, "SimulatedCash", cash, "ActualCash", cash,
                "SimulatedTotalMarginRequirement", round(margin + added, 2), "ActualTotalMarginRequirement", margin,
                "CurrencyId", currencyId, "Orders", list);
    }

    /** UpdateTradeOrder: changes a position's auto-rollover and its stop/limit legs. */
    private JsonObject updateTrade(JsonObject b, long now) {
        Order p = find((int) num(b, "OrderId"));
        if (p == null || p.status != OPEN) {
            return rejected(NOT_FOUND);
        }
        Market m = markets.get(p.marketId);
        int reason = checkLegs(m, p.buy(), array(b, "IfDone"), closePrice(p, now));
        if (reason != OK) {
            return rejected(reason);
        }
        p.autoRollover = bool(b, "AutoRollover");
        p.changed = now;
        applyLegs(p, array(b, "IfDone"), closePrice(p, now), now);
        publishOrder(p);
        return response(p.id, orderResult(p, p.price));
    }

    /** NewStopLimitOrderRequest: an entry order (stop or limit by where its price lies), maybe with an OCO partner. */
    private JsonObject newStopLimit(JsonObject b, long now) {
        Order o = entryOrder(b, now);
        JsonObject ocoRequest = member(b, "OcoOrder");
        Order oco = o.status != REJECTED && ocoRequest != null ? entryOrder(ocoRequest, now) : null;
        int reason = o.status == REJECTED ? o.parent : oco != null && oco.status == REJECTED ? oco.parent : OK;
        if (reason != OK) {
            return rejected(reason);
        }
        for (Order e : oco == null ? new Order[]{o} : new Order[]{o, oco}) {
            e.status = ACCEPTED;
            e.parent = 0;
            orders.add(e);
            applyLegs(e, array(e == o ? b : ocoRequest, "IfDone"), e.trigger, now);
            publishOrder(e);
        }
        if (oco != null) {
            o.oco = oco;
            oco.oco = o;
        }
        return response(o.id, orderResult(o, o.trigger));
    }

    /** Builds an entry order from a request; a rejected one has status REJECTED and its reason in parent. */
    private Order entryOrder(JsonObject b, long now) {
        Market m = markets.get((int) num(b, "MarketId"));
        Account a = accounts.get((int) num(b, "TradingAccountId"));
        int reason = checkOrder(m, a, num(b, "Quantity"));
        Order o = new Order();
        if (reason == OK) {
            o = newOrder(m, a.id, str(b, "Direction"), num(b, "Quantity"), TRADE);
            o.trigger = round(num(b, "TriggerPrice"), m.decimals);
            double ref = fillPrice(o, now);
            o.type = o.buy() == o.trigger < ref ? LIMIT : STOP;
            reason = checkTrigger(m, !o.buy(), o.type, o.trigger, ref);
            reason = reason == OK ? checkLegs(m, o.buy(), array(b, "IfDone"), o.trigger) : reason;
            setTerms(o, b);
        }
        if (reason != OK) {
            o.status = REJECTED;
            o.parent = reason;
        }
        return o;
    }

    private void setTerms(Order o, JsonObject b) {
        o.applicability = b.has("Applicability") && !b.get("Applicability").isJsonNull() ? str(b, "Applicability") : "GTC";
        o.expiry = dateMs(b.get("ExpiryDateTimeUTC"));
        o.guaranteed = bool(b, "Guaranteed");
        o.autoRollover = bool(b, "AutoRollover");
        o.positionMethod = (int) num(b, "PositionMethodId") == 2 ? 2 : 1;
    }

    /** UpdateStopLimitOrderRequest: new price, size or terms of an entry order or of a position's leg. */
    private JsonObject updateStopLimit(JsonObject b, long now) {
        Order o = find((int) num(b, "OrderId"));
        if (o == null || o.status == OPEN) {
            return rejected(NOT_FOUND);
        }
        Market m = markets.get(o.marketId);
        double trigger = round(num(b, "TriggerPrice"), m.decimals), quantity = num(b, "Quantity");
        Order parent = o.parent == 0 ? null : find(o.parent);
        int reason = checkTrigger(m, !o.buy(), o.type, trigger, parent != null ? closePrice(parent, now) : fillPrice(o, now));
        if (reason == OK && parent == null) {
            reason = checkOrder(m, accounts.get(o.account), quantity);
            reason = reason == OK ? checkLegs(m, o.buy(), array(b, "IfDone"), trigger) : reason;
        }
        if (reason != OK) {
            return rejected(reason);
        }
        o.trigger = trigger;
        o.quantity = parent != null ? Math.min(quantity > 0 ? quantity : o.quantity, parent.quantity) : quantity;
        o.changed = now;
        setTerms(o, b);
        if (parent == null) {
            applyLegs(o, array(b, "IfDone"), trigger, now);
        }
        publishOrder(o);
        return response(o.id, orderResult(o, trigger));
    }

    /** A live position, entry order or leg by id. */
    private Order find(int id) {
        for (Order o : orders) {
            for (Order c : new Order[]{o, o.stop, o.limit}) {
                if (c != null && c.id == id) {
                    return c;
                }
            }
        }
        return null;
    }

    private JsonObject orderResult(Order o, double price) {
        JsonArray ifDone = new JsonArray();
        if (o.stop != null || o.limit != null) {
            ifDone.add(obj("Stop", o.stop == null ? null : obj("Status", o.stop.status, "StatusReason", OK, "Price", o.stop.trigger),
                    "Limit", o.limit == null ? null : obj("Status", o.limit.status, "StatusReason", OK, "Price", o.limit.trigger)));
        }
        return obj("OrderId", o.id, "Status", o.status, "StatusReason", OK, "Price", price,
                "OCO", o.oco == null ? null : obj("Status", o.oco.status, "StatusReason", OK, "Price", o.oco.trigger, "IfDone", new JsonArray()),
                "IfDone", ifDone);
    }

    private static JsonObject response(int orderId, JsonObject result) {
        JsonArray list = new JsonArray();
        list.add(result);
        return obj("Status", 1, "StatusReason", OK, "OrderId", orderId, "Orders", list, "Actions", new JsonArray(),
                "Quote", null, "ErrorMessage", null);
    }

    private static JsonObject rejected(int reason) {
        JsonArray list = new JsonArray();
        list.add(obj("Status", REJECTED, "StatusReason", reason, "Price", 0, "OCO", null, "IfDone", new JsonArray()));
        return obj("Status", 2, "StatusReason", 2, "OrderId", 0, "Orders", list, "Actions", new JsonArray(),
                "Quote", null, "ErrorMessage", null);
    }

    private void saveWatchlist(JsonObject w) {
        String id = w.has("WatchlistId") && !w.get("WatchlistId").isJsonNull() ? str(w, "WatchlistId") : "0";
        JsonObject saved = w.deepCopy();
        if ("0".equals(id)) {
            id = String.valueOf(nextWatchlistId++);
            saved.addProperty("DisplayOrder", watchlists.size());
        }
        saved.addProperty("WatchlistId", id);
        JsonArray items = new JsonArray();
        int order = 0;
        for (JsonElement e : array(w, "Items") == null ? new JsonArray() : array(w, "Items")) {
            items.add(obj("WatchlistId", id, "MarketId", e.getAsJsonObject().get("MarketId").getAsInt(), "DisplayOrder", order++));
        }
        saved.add("Items", items);
        for (int i = 0; i < watchlists.size(); i++) {
            if (str(watchlists.get(i), "WatchlistId").equals(id)) {
                watchlists.set(i, saved);
                return;
            }
        }
        watchlists.add(saved);
    }

    private int saveAlert(JsonObject b, boolean create, long now) throws ApiError {
        int id = create ? nextAlertId++ : (int) num(b, "AlertId");
        JsonObject old = alerts.get(id);
        if (!create && old == null) {
            throw new ApiError(404, 404, "Alert " + id + " not found");
        }
        long expiry = dateMs(b.get("ExpiryDate"));
        alerts.put(id, obj("AlertId", id, "MarketId", (int) num(b, "MarketId"), "Criterion", (int) num(b, "Criterion"),
                "Direction", (int) num(b, "Direction"), "FillRate", num(b, "FillRate"), "Expiry", (int) num(b, "Expiry"),
                "EmailAddress", str(b, "EmailAddress") == null ? "" : str(b, "EmailAddress"),
                "ExpiryDate", date(expiry > 0 ? expiry : now + 365 * DAY), "CreateDate", old == null ? date(now) : str(old, "CreateDate"),
                "Comment", str(b, "Comment") == null ? "" : str(b, "Comment"), "NotificationMethod", (int) num(b, "NotificationMethod")));
        return id;
    }

    // ---- helpers -------------------------------------------------------------------------------

    private String currencyIso() {
        return currencyIso(currencyId);
    }

    private String currencyIso(int id) {
        for (JsonElement e : data.getAsJsonObject("Lookups").getAsJsonArray("Currency")) {
            if (e.getAsJsonObject().get("Id").getAsInt() == id) {
                return str(e.getAsJsonObject(), "TranslationText");
            }
        }
        return "";
    }

    static double round(double v, int decimals) {
        double f = Math.pow(10, decimals);
        return Math.round(v * f) / f;
    }

    static String date(long ms) {
        return "/Date(" + ms + ")/";
    }

    /** Milliseconds of a "/Date(ms)/" value, 0 for null or anything else. */
    private static long dateMs(JsonElement e) {
        String s = e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
        Matcher m = Pattern.compile("/Date\\((-?\\d+)").matcher(s);
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }

    /** A JSON object from name/value pairs (null, strings, numbers, booleans or JSON values). */
    static JsonObject obj(Object... nameValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            Object v = nameValues[i + 1];
            o.add((String) nameValues[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static JsonObject member(JsonElement e, String name) {
        JsonElement v = e != null && e.isJsonObject() ? e.getAsJsonObject().get(name) : null;
        return v != null && v.isJsonObject() ? v.getAsJsonObject() : null;
    }

    private static JsonArray array(JsonObject o, String name) {
        return o.has(name) && o.get(name).isJsonArray() ? o.getAsJsonArray(name) : null;
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    /** A number member (also given as a string), 0 when missing or not a number. */
    private static double num(JsonObject o, String name) {
        try {
            return o.has(name) && o.get(name).isJsonPrimitive() ? o.get(name).getAsDouble() : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean bool(JsonObject o, String name) {
        return o.has(name) && o.get(name).isJsonPrimitive() && o.get(name).getAsBoolean();
    }

    private static List<String> strings(JsonArray a) {
        List<String> list = new ArrayList<String>();
        for (JsonElement e : a == null ? new JsonArray() : a) {
            list.add(e.getAsString());
        }
        return list;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buf.write(chunk, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
