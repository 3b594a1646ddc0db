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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Trading service over HTTP on 127.0.0.1. Calls are routed by the last path segment, so any base path
 * works (StubServers uses /TradingAPI/ for trading, /GCM/ for push registration; /Feedback and /Pages/..
 * are the web pages the KVPs link to; feedback POSTed to /Feedback is listed on that page). Accounts,
 * markets, watchlists, messages, translations and the starting positions, orders and history come from
 * trading-data.json beside this class; what follows (trades, orders, alerts, watchlists, preferences, cash,
 * feedback) is kept in memory.
 * <p>
 * Prices: each instrument follows a deterministic random path seeded by its CFD market id (a sum of
 * smoothly joined random steps on time scales from a year down to 3 s), so an instant always has the
 * same price, price bars are reproducible and the current price moves every second. Once a second,
 * stop/limit orders are filled when the bid/offer crosses them, price alerts are triggered and margins
 * are published through the streaming stand-in.
 */
public class TradingServer {

    private static final String DATA_FILE = "stubs/server/com/garvatix/stubs/trading-data.json";
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final long MINUTE = 60000, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    private static final long[] SCALES = {365 * DAY, 30 * DAY, DAY, HOUR, 5 * MINUTE, 20000, 3000};
    private static final double[] AMPLITUDES = {0.10, 0.04, 0.012, 0.004, 0.0012, 0.0004, 0.00015};
    private static final double EPS = 1e-9;

    // order types, order states (ids as the app reads them) and order-level status reasons
    static final int TRADE = 1, STOP = 2, LIMIT = 3;
    static final int PENDING = 1, ACCEPTED = 2, OPEN = 3, CANCELLED = 4, REJECTED = 5, CLOSED = 9;
    static final int OK = 1, MIN_SIZE = 40, MAX_SIZE = 41, TOO_CLOSE = 42, WRONG_SIDE = 43, NOT_FOUND = 44,
            WRONG_ACCOUNT = 45, NO_FUNDS = 63;
    private static final String[] STATUS_NAMES = {"", "Pending", "Accepted", "Open", "Cancelled", "Rejected", "", "", "", "Closed"};

    static class Market {
        int id, decimals, currencyId, settingsType;
        long seed;
        double base, spread, point, qcf, minSize, maxSize, minDistance, margin, vol;
        String name;
        Set<Integer> tags = new HashSet<Integer>();
        JsonObject info;
    }

    /** A position (type TRADE, status OPEN), a stop/limit entry order or a stop/limit leg of either. */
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
    /** Trading account id to its data object, whose Cash changes with the realised profits. */
    private final Map<Integer, JsonObject> accounts = new LinkedHashMap<Integer, JsonObject>();
    private final List<Order> orders = new ArrayList<Order>();
    private final List<JsonObject> tradeHistory = new ArrayList<JsonObject>(), orderHistory = new ArrayList<JsonObject>();
    private final Map<String, String> sessions = new HashMap<String, String>(), twoFaTokens = new HashMap<String, String>();
    private final Map<String, String> preferences = new HashMap<String, String>();
    /** User name to its data object (Password, TwoFACode and Contact for 2FA). */
    private final Map<String, JsonObject> users = new HashMap<String, JsonObject>();
    private final Map<Integer, JsonObject> alerts = new LinkedHashMap<Integer, JsonObject>();
    private final List<JsonObject> watchlists = new ArrayList<JsonObject>();
    private final Set<Integer> answeredMessages = new HashSet<Integer>();
    /** The bodies posted to the feedback page (the KVP feedback_process_url). */
    private final List<String> feedback = new ArrayList<String>();
    private final Map<String, String> devices = new HashMap<String, String>();
    /** Market id to {day, high, low} of the prices ticked today. */
    private final Map<Integer, double[]> dayRanges = new ConcurrentHashMap<Integer, double[]>();
    private final long historyStart;
    private final int clientAccountId, currencyId;
    private int nextOrderId = 1000001, nextAlertId = 1, nextWatchlistId = 100;
    private volatile StreamingServer streaming;

    public TradingServer(int port) throws IOException {
        // trading.data names another data file (a variant of trading-data.json), e.g. for tests
        InputStream in = System.getProperty("trading.data") != null ? new FileInputStream(System.getProperty("trading.data"))
                : TradingServer.class.getResourceAsStream("trading-data.json");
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
        load(System.currentTimeMillis());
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

    // ---- data ----------------------------------------------------------------------------------

    private void load(long now) {
        for (JsonElement e : data.getAsJsonObject("Account").getAsJsonArray("TradingAccounts")) {
            accounts.put(e.getAsJsonObject().get("TradingAccountId").getAsInt(), e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("Instruments")) {
            markets.put(e.getAsJsonObject().get("CfdId").getAsInt(), market(e.getAsJsonObject(), true));
            markets.put(e.getAsJsonObject().get("SbId").getAsInt(), market(e.getAsJsonObject(), false));
        }
        for (JsonElement e : data.getAsJsonArray("Users")) {
            users.put(str(e.getAsJsonObject(), "UserName"), e.getAsJsonObject());
        }
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("Preferences").entrySet()) {
            preferences.put(e.getKey(), e.getValue().getAsString());
        }
        for (JsonElement e : data.getAsJsonArray("Watchlists")) {
            watchlists.add(e.getAsJsonObject().deepCopy());
        }
        for (JsonElement e : data.getAsJsonArray("Alerts")) {
            saveAlert(e.getAsJsonObject(), 0, now);
        }
        // each history line is a trade opened and closed at the prices of those times
        for (JsonElement e : data.getAsJsonArray("History")) {
            JsonObject h = e.getAsJsonObject();
            long opened = now - (long) (num(h, "OpenedHoursAgo") * HOUR), closed = now - (long) (num(h, "ClosedHoursAgo") * HOUR);
            Order open = seedOrder(h, TRADE, opened), close = seedOrder(h, TRADE, closed);
            execute(open, fillPrice(open, opened), Collections.<Order>emptyList(), opened, null);
            close.direction = open.buy() ? "sell" : "buy";
            execute(close, fillPrice(close, closed), Collections.singletonList(open), closed, null);
        }
        // positions open HoursAgo; their Stop/Limit are percent distances from the current price
        for (JsonElement e : data.getAsJsonArray("Positions")) {
            JsonObject p = e.getAsJsonObject();
            long opened = now - (long) (num(p, "HoursAgo") * HOUR);
            Order o = seedOrder(p, TRADE, opened);
            execute(o, fillPrice(o, opened), Collections.<Order>emptyList(), opened, null);
            double close = closePrice(o, now), side = o.buy() ? 1 : -1;
            o.stop = p.has("Stop") ? leg(o, STOP, close * (1 - side * num(p, "Stop") / 100), o.quantity) : null;
            o.limit = p.has("Limit") ? leg(o, LIMIT, close * (1 + side * num(p, "Limit") / 100), o.quantity) : null;
        }
        // entry orders Pct percent away from the current price, on the side where they wait
        for (JsonElement e : data.getAsJsonArray("Orders")) {
            JsonObject p = e.getAsJsonObject();
            Order o = seedOrder(p, "Stop".equals(str(p, "Type")) ? STOP : LIMIT, now);
            double side = o.buy() == (o.type == STOP) ? 1 : -1;
            o.trigger = round(fillPrice(o, now) * (1 + side * num(p, "Pct") / 100), markets.get(o.marketId).decimals);
            o.status = ACCEPTED;
            orders.add(o);
        }
    }

    /** The CFD or the spread bet market of an instrument. */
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
            double f = (u - k) * (u - k) * (3 - 2 * (u - k));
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

    /** The price of type BID, ASK (offer) or else MID at time t. */
    private double price(Market m, long t, String type) {
        double bid = round(mid(m, t) - m.spread / 2, m.decimals), offer = round(bid + m.spread, m.decimals);
        return "BID".equalsIgnoreCase(type) ? bid : "ASK".equalsIgnoreCase(type) ? offer : round((bid + offer) / 2, m.decimals + 1);
    }

    /** Where an order in this direction trades: the offer for a buy, the bid for a sell. */
    private double fillPrice(Order o, long t) {
        return price(markets.get(o.marketId), t, o.buy() ? "ASK" : "BID");
    }

    /** Where a position closes: the bid for a long one, the offer for a short one. */
    private double closePrice(Order p, long t) {
        return price(markets.get(p.marketId), t, p.buy() ? "BID" : "ASK");
    }

    /** The bar of length starting at from, up to to (now for the bar in progress), from 16 samples per length. */
    private JsonObject bar(Market m, long from, long length, long to, String type) {
        // High and low come from the open and at most 17 sampled prices: 16 evenly spaced ones,
        // plus `to` for a bar still in progress. A move that falls between two samples therefore
        // never shows in the bar. A live service builds its bars from every tick.
        double open = price(m, from, type), high = open, low = open, close = open;
        for (int i = 1; i <= 17; i++) {
            long t = i <= 16 ? from + length * i / 16 : to;
            if (t <= to && (i <= 16 || to < from + length)) {
                close = price(m, t, type);
                high = Math.max(high, close);
                low = Math.min(low, close);
            }
        }
        return obj("BarDate", date(from), "Open", open, "High", high, "Low", low, "Close", close);
    }

    /** The streaming PRICES row of a market now (the streaming stand-in asks every second). */
    Map<String, String> priceFields(int marketId) {
        Market m = markets.get(marketId);
        if (m == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        JsonObject today = bar(m, now - Math.floorMod(now, DAY), DAY, now, "MID");
        double mid = price(m, now, "MID"), change = round(mid - today.get("Open").getAsDouble(), m.decimals + 1);
        double[] range = dayRanges.merge(marketId, new double[]{now / DAY, mid, mid},
                (a, b) -> a[0] != b[0] ? b : new double[]{a[0], Math.max(a[1], b[1]), Math.min(a[2], b[2])});
        return map(null, "MarketId", marketId, "TickDate", date(now), "Bid", price(m, now, "BID"), "Offer", price(m, now, "ASK"),
                "Price", mid, "High", Math.max(range[1], today.get("High").getAsDouble()),
                "Low", Math.min(range[2], today.get("Low").getAsDouble()), "Change", change, "Direction", change >= 0 ? 1 : 0,
                "Delta", 0, "ImpliedVolatility", 0, "AuditId", marketId + "-" + now, "StatusSummary", 0);
    }

    // ---- money ---------------------------------------------------------------------------------

    /** Converts an amount in the market's currency into the account currency. */
    private double convert(Market m, double amount) {
        // Rates are the fixed Bid/Offer pairs of the data file, taken at their mid. A pair is used
        // in either direction: the amount is multiplied for a matching pair and divided when only
        // the reverse pair exists. A currency with no pair converts 1:1. On a live service,
        // conversion rates move with the market.
        for (JsonElement e : data.getAsJsonArray("ConversionRates")) {
            JsonObject r = e.getAsJsonObject();
            double rate = (num(r, "Bid") + num(r, "Offer")) / 2;
            if (num(r, "FromCurrencyId") == m.currencyId && num(r, "ToCurrencyId") == currencyId) {
                return amount * rate;
            } else if (num(r, "ToCurrencyId") == m.currencyId && num(r, "FromCurrencyId") == currencyId) {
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
        for (Map.Entry<Integer, JsonObject> a : accounts.entrySet()) {
            cash += accountId == null || a.getKey().equals(accountId) ? num(a.getValue(), "Cash") : 0;
        }
        for (Order p : positions(accountId)) {
            Market m = markets.get(p.marketId);
            margin += marginOf(m, p.quantity, now);
            ote += pnl(m, p.buy(), p.price, closePrice(p, now), p.quantity);
        }
        double equity = cash + ote;
        return obj("Cash", round(cash, 2), "Margin", round(margin, 2), "MarginIndicator", margin > 0 ? round(equity / margin * 100, 2) : 0,
                "NetEquity", round(equity, 2), "OpenTradeEquity", round(ote, 2), "TradeableFunds", round(equity - margin, 2),
                "PendingFunds", 0, "TradingResource", round(equity, 2), "TotalMarginRequirement", round(margin, 2),
                "CurrencyId", currencyId, "CurrencyIsoCode", currencyIso(currencyId));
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

    /** The margin the part of o that opens a position (not closing the targets) would add. */
    private double addedMargin(Order o, List<Order> targets, long now) {
        double opening = o.quantity;
        for (Order p : targets) {
            opening -= p.quantity;
        }
        return opening > EPS ? marginOf(markets.get(o.marketId), opening, now) : 0;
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

    /** A stop or limit leg closing the parent; it is live once the parent is an open position. */
    private Order leg(Order parent, int type, double trigger, double quantity) {
        Order l = newOrder(markets.get(parent.marketId), parent.account, parent.buy() ? "sell" : "buy", quantity, type);
        l.trigger = round(trigger, markets.get(parent.marketId).decimals);
        l.parent = parent.id;
        l.status = parent.status == OPEN ? ACCEPTED : PENDING;
        return l;
    }

    /** Checks the market, the account and the size of a new order: OK or an order status reason. */
    private int checkOrder(Market m, JsonObject account, double quantity) {
        if (m == null || account == null || (m.settingsType == 2) != "CFD".equals(str(account, "TradingAccountType"))) {
            return m == null ? NOT_FOUND : WRONG_ACCOUNT;
        }
        return quantity < m.minSize - EPS ? MIN_SIZE : quantity > m.maxSize + EPS ? MAX_SIZE : OK;
    }

    /**
     * Checks the price of a stop or limit order against the reference price ref: a sell stop and a
     * buy limit lie below ref, a sell limit and a buy stop above, at least the market's minimum
     * distance away. A leg closing a long position is a sell.
     */
    private int checkTrigger(Market m, boolean sell, int type, double trigger, double ref) {
        if (sell == (type == STOP) ? trigger >= ref : trigger <= ref) {
            return WRONG_SIDE;
        }
        return Math.abs(trigger - ref) < m.minDistance * m.point * m.qcf - Math.pow(10, -m.decimals) / 2 ? TOO_CLOSE : OK;
    }

    /** Checks the if-done legs of an order in direction buy that trades (or traded) at ref. */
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

    /** Adds or changes the parent's legs from request if-done entries (an OrderId names the leg to change). */
    private void applyLegs(Order parent, JsonArray ifDone, double ref, long now) {
        Market m = markets.get(parent.marketId);
        for (JsonElement e : ifDone == null ? new JsonArray() : ifDone) {
            for (int type : new int[]{STOP, LIMIT}) {
                JsonObject l = member(e, type == STOP ? "Stop" : "Limit");
                if (l == null) {
                    continue;
                }
                Order old = type == STOP ? parent.stop : parent.limit;
                double quantity = num(l, "Quantity") > 0 ? Math.min(num(l, "Quantity"), parent.quantity) : parent.quantity;
                Order leg = old != null && old.id == (int) num(l, "OrderId") ? old : leg(parent, type, 0, quantity);
                if (old != null && old != leg) {
                    cancel(old, now);
                }
                leg.quantity = quantity;
                leg.guaranteed = bool(l, "Guaranteed");
                leg.trailing = type == STOP ? num(l, "TrailingDistance") : 0;
                leg.trigger = round(leg.trailing > 0 ? ref + (parent.buy() ? -1 : 1) * leg.trailing * m.point
                        : num(l, "TriggerPrice"), m.decimals);
                leg.applicability = str(l, "Applicability") != null ? str(l, "Applicability") : "GTC";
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

    /** The positions an order closes: those named, else (unless hedging) the opposite ones in its market. */
    private List<Order> closingTargets(Order o, JsonArray close) {
        List<Order> targets = new ArrayList<Order>();
        boolean named = close != null && close.size() > 0;
        for (Order p : positions(o.account)) {
            if (p.marketId == o.marketId && p.buy() != o.buy()
                    && (named ? close.contains(new JsonPrimitive(p.id)) : o.positionMethod != 2)) {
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
            double q = Math.min(left, p.quantity), r = pnl(m, p.buy(), p.price, price, q);
            if (q < EPS) {
                break;
            }
            accounts.get(p.account).addProperty("Cash", num(accounts.get(p.account), "Cash") + r);
            realised += r;
            left -= q;
            p.quantity -= q;
            p.changed = now;
            if (p.quantity < EPS) {
                finish(p, CLOSED, now);
            } else {
                limitLegs(p);
                publishOrder(p);
            }
            if (actions != null) {
                actions.add(obj("ActionedOrderId", p.id, "ActioningOrderId", o.id, "Quantity", q, "ProfitAndLoss", r,
                        "ProfitAndLossCurrency", currencyIso(currencyId), "OrderActionTypeId", p.status == CLOSED ? 2 : 3));
            }
        }
        tradeHistory.add(obj("OrderId", o.id, "MarketId", m.id, "MarketName", m.name,
                "Direction", o.direction, "OriginalQuantity", o.quantity, "Price", price, "TradingAccountId", o.account,
                "Currency", currencyIso(m.currencyId), "RealisedPnl", targets.isEmpty() ? null : round(realised, 2),
                "RealisedPnlCurrency", currencyIso(currencyId), "LastChangedDateTimeUtc", date(now), "ExecutedDateTimeUtc", date(now),
                "TradeReference", "T" + o.id, "Commission", 0, "SpreadCost", 0));
        if (actions != null && left > EPS) {
            actions.add(obj("ActionedOrderId", o.id, "ActioningOrderId", o.id, "Quantity", left, "ProfitAndLoss", 0,
                    "ProfitAndLossCurrency", currencyIso(currencyId), "OrderActionTypeId", 1));
        }
        if (o.type != TRADE) {
            orderHistory.add(historyLine(o, left > EPS ? OPEN : CLOSED, price, now));
        }
        o.price = price;
        o.executed = o.changed = now;
        if (o.oco != null) {
            cancel(o.oco, now);
        }
        if (left < EPS) {
            finish(o, CLOSED, now);
            return;
        }
        o.quantity = left;
        o.type = TRADE;
        o.status = OPEN;
        o.parent = 0;
        for (Order l : limitLegs(o)) {
            l.status = ACCEPTED;
            publishOrder(l);
        }
        if (!orders.contains(o)) {
            orders.add(o);
        }
        publishOrder(o);
    }

    /** Cuts the legs down to the position's quantity and returns them. */
    private List<Order> limitLegs(Order p) {
        List<Order> legs = new ArrayList<Order>();
        for (Order l : new Order[]{p.stop, p.limit}) {
            if (l != null) {
                l.quantity = Math.min(l.quantity, p.quantity);
                legs.add(l);
            }
        }
        return legs;
    }

    /** Ends a live order or position with this status; its legs are cancelled. */
    private void finish(Order o, int status, long now) {
        o.status = status;
        o.changed = now;
        orders.remove(o);
        for (Order l : limitLegs(o)) {
            cancel(l, now);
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
            p.stop = p.stop == o ? null : p.stop;
            p.limit = p.limit == o ? null : p.limit;
        }
        orderHistory.add(historyLine(o, CANCELLED, 0, now));
        finish(o, CANCELLED, now);
    }

    private JsonObject historyLine(Order o, int status, double price, long now) {
        Market m = markets.get(o.marketId);
        return obj("OrderId", o.id, "MarketName", m.name, "Direction", o.direction,
                "OriginalQuantity", o.originalQuantity, "Price", price, "TriggerPrice", o.trigger, "TradingAccountId", o.account,
                "TypeId", o.type, "OrderApplicabilityId", "GTD".equals(o.applicability) ? 1 : "GFD".equals(o.applicability) ? 3 : 2,
                "StatusId", status, "CreatedDateTimeUtc", date(o.created), "LastChangedDateTimeUtc", date(now));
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

    /** Once a second: expires, trails and fills entry orders and legs (a guaranteed stop fills at its price). */
    synchronized void checkOrders(long now) {
        for (Order o : new ArrayList<Order>(orders)) {
            Market m = markets.get(o.marketId);
            if (o.status == ACCEPTED && expired(o, now)) {
                cancel(o, now);
            } else if (o.status == ACCEPTED && crossed(o, now)) {
                List<Order> targets = closingTargets(o, null);
                if (addedMargin(o, targets, now) > margin(o.account, now).get("TradeableFunds").getAsDouble()) {
                    orderHistory.add(historyLine(o, REJECTED, 0, now));
                    finish(o, REJECTED, now);
                } else {
                    execute(o, o.guaranteed && o.type == STOP ? o.trigger : fillPrice(o, now), targets, now, null);
                }
            }
            for (Order l : o.status == OPEN ? limitLegs(o) : Collections.<Order>emptyList()) {
                if (l.trailing > 0) {
                    double trail = fillPrice(l, now) + (l.buy() ? 1 : -1) * l.trailing * m.point;
                    l.trigger = round(l.buy() ? Math.min(l.trigger, trail) : Math.max(l.trigger, trail), m.decimals);
                }
                if (o.status != OPEN) {
                    break;
                } else if (expired(l, now)) {
                    cancel(l, now);
                } else if (crossed(l, now)) {
                    o.stop = o.stop == l ? null : o.stop;
                    o.limit = o.limit == l ? null : o.limit;
                    execute(l, l.guaranteed && l.type == STOP ? l.trigger : fillPrice(l, now), Collections.singletonList(o), now, null);
                }
            }
        }
    }

    private void onTimer() {
        try {
            long now = System.currentTimeMillis();
            checkOrders(now);
            checkAlerts(now);
            publishMargins(now);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    // ---- streaming -----------------------------------------------------------------------------

    /**
     * Once a second: triggers the alerts whose side of the market (the offer for Direction 1, the bid for 2)
     * reached FillRate (rising to it for Criterion 1, falling for 2) and ends those past their ExpiryDate (Expiry 2).
     */
    synchronized void checkAlerts(long now) {
        for (JsonObject a : new ArrayList<JsonObject>(alerts.values())) {
            Market m = markets.get((int) num(a, "MarketId"));
            double p = m == null ? 0 : price(m, now, num(a, "Direction") == 1 ? "ASK" : "BID");
            boolean hit = m != null && (num(a, "Criterion") == 1 ? p >= num(a, "FillRate") : p <= num(a, "FillRate"));
            if (hit || num(a, "Expiry") == 2 && dateMs(a.get("ExpiryDate")) <= now) {
                alerts.remove((int) num(a, "AlertId"));
                publishAlert(a, hit ? "Triggered" : "Deleted", hit ? p : 0, now);
            }
        }
    }

    /** A PRICEALERTS row (adapter and item PRICEALERTS) for the alert's new state (Added, Updated, Deleted, Triggered). */
    private void publishAlert(JsonObject a, String state, double triggered, long now) {
        StreamingServer s = streaming;
        Market m = a == null ? null : markets.get((int) num(a, "MarketId"));
        if (s != null && a != null) {
            s.publish("PRICEALERTS", "PRICEALERTS", map(a, "MarketName", m == null ? "" : m.name, "ClientAccountId", clientAccountId,
                    "TriggeredPrice", triggered, "TriggeredDate", date(now), "AlertState", state));
        }
    }

    /** An ORDERS row (adapter ORDERS, item ORDERS) for the order's new state. */
    private void publishOrder(Order o) {
        StreamingServer s = streaming;
        if (s != null) {
            int ccy = markets.get(o.marketId).currencyId;
            s.publish("ORDERS", "ORDERS", map(null, "OrderId", o.id, "ClientAccountId", clientAccountId, "TradingAccountId", o.account,
                    "Currency", currencyIso(ccy), "CurrencyId", ccy, "Direction", o.buy() ? 1 : 0, "AutoRollover", o.autoRollover,
                    "ExecutionPrice", o.price, "LastChangedTime", date(o.changed), "MarketId", o.marketId, "OpenPrice", o.price,
                    "OriginalLastChangedDateTime", date(o.created), "OriginalQuantity", o.originalQuantity,
                    "PositionMethodId", o.positionMethod, "Price", o.type == TRADE ? o.price : o.trigger, "Quantity", o.quantity,
                    "Type", o.type == TRADE ? "Trade" : o.type == STOP ? "Stop" : "Limit", "Status", STATUS_NAMES[o.status],
                    "ReasonId", OK));
        }
    }

    /** CLIENTACCOUNTMARGIN, TRADINGACCOUNTMARGIN (one row per trading account) and TRADEMARGIN (per position). */
    private void publishMargins(long now) {
        StreamingServer s = streaming;
        if (s == null) {
            return;
        }
        List<String> adapters = new ArrayList<String>();
        List<Map<String, String>> values = new ArrayList<Map<String, String>>();
        synchronized (this) {
            adapters.add("CLIENTACCOUNTMARGIN");
            values.add(map(margin(null, now), "CurrencyISO", currencyIso(currencyId)));
            for (int id : accounts.keySet()) {
                adapters.add("TRADINGACCOUNTMARGIN");
                values.add(map(margin(id, now), "TradingAccountId", id));
            }
            for (Order p : positions(null)) {
                Market m = markets.get(p.marketId);
                adapters.add("TRADEMARGIN");
                values.add(map(null, "ClientAccountId", clientAccountId, "DirectionId", p.buy() ? 1 : 0,
                        "MarginRequirementConverted", round(marginOf(m, p.quantity, now), 2), "MarginRequirementConvertedCurrencyId",
                        currencyId, "MarginRequirementConvertedCurrencyISOCode", currencyIso(currencyId), "MarketId", m.id,
                        "MarketTypeId", 2, "Multiplier", 1, "OrderId", p.id, "OTEConverted", pnl(m, p.buy(), p.price, closePrice(p, now),
                        p.quantity), "OTEConvertedCurrencyId", currencyId, "OTEConvertedCurrencyISOCode", currencyIso(currencyId),
                        "PriceCalculatedAt", closePrice(p, now), "PriceTakenAt", p.price, "Quantity", p.quantity));
            }
        }
        for (int i = 0; i < adapters.size(); i++) {
            s.publish(adapters.get(i), adapters.get(i), values.get(i));
        }
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), name = path.substring(path.lastIndexOf('/') + 1);
        String body = read(ex.getRequestBody()), answer, type = "application/json; charset=utf-8";
        int status = 200;
        try {
            if (path.endsWith("/Feedback") && "POST".equals(ex.getRequestMethod())) {
                synchronized (this) {
                    feedback.add(body);
                }
                answer = "Thank you for your feedback";
                type = "text/plain; charset=utf-8";
            } else if (path.endsWith("/Feedback") || path.contains("/Pages/")) {
                // the feedback page lists the feedback posted to it
                answer = "<html><body><p>" + name + "</p>" + (path.endsWith("/Feedback") ? "<pre>" + String.join("\n", feedback)
                        .replace("&", "&amp;").replace("<", "&lt;") + "</pre>" : "") + "</body></html>";
                // Any path under /Pages/ gets a placeholder page that shows only its last path
                // segment. The real site serves the page's content.
                type = "text/html; charset=utf-8";
            } else if (path.endsWith("Recipient/Register") || path.endsWith("Recipient/UnRegister")) {
                answer = GSON.toJson(recipient(name, JsonParser.parseString(body).getAsJsonObject()));
            } else {
                JsonObject b = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
                Object result;
                synchronized (this) {
                    result = call(name, query(ex.getRequestURI().getRawQuery()), b);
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

    /** GCM recipient service: Register keeps the device key for the user of a live session, UnRegister drops it. */
    private synchronized JsonObject recipient(String name, JsonObject b) {
        String key = str(b, "RegistrationKey"), user = str(b, "UserName");
        boolean ok = "Register".equals(name) ? key != null && user != null && user.equals(sessions.get(str(b, "SessionKey")))
                : devices.containsKey(key);
        if (ok && "Register".equals(name)) {
            devices.put(key, user);
        } else if (ok) {
            devices.remove(key);
        }
        return obj("Success", ok, "ErrorMessage", ok ? null : "Unknown session or device", "ErrorCode", ok ? 0 : 4011, "HttpStatus", 200);
    }

    /** Registration key to user name of the devices registered for push messages. */
    public synchronized Map<String, String> getDevices() {
        return new HashMap<String, String>(devices);
    }

    private Object call(String name, Map<String, String> q, JsonObject b) throws ApiError {
        long now = System.currentTimeMillis();
        String user = name.equals("VerifyAuthCode") ? twoFaTokens.get(str(b, "Token")) : sessions.get(q.get("session"));
        switch (name) {
            case "GetVersionInfo":
                return withBase(data.get("VersionInfo"));
            case "LogOn":
                return logOn(b);
            // No code is sent here: the call only checks that the token is known and returns the
            // current time. VerifyAuthCode then accepts the user's fixed TwoFACode from the data
            // file. The real service sends the code to the user's contact.
            case "Send2FAVerificationCode":
                if (!twoFaTokens.containsKey(str(b, "Token"))) {
                    throw new ApiError(400, 400, "The verification code could not be sent");
                }
                return obj("ScheduledUTC", date(now));
            case "VerifyAuthCode":
                if (user == null || !str(users.get(user), "TwoFACode").equals(str(b, "Code"))) {
                    throw new ApiError(400, 4002, "Invalid verification code");
                }
                twoFaTokens.remove(str(b, "Token"));
                return session(user);
            default:
                if (user == null) {
                    throw new ApiError(401, 4011, "Session is not valid");
                }
        }
        String accountId = q.get("TradingAccountId");
        Integer account = accountId == null || accountId.isEmpty() ? null : Integer.valueOf(accountId);
        int max = q.containsKey("MaxResults") ? Integer.parseInt(q.get("MaxResults")) : Integer.MAX_VALUE;
        JsonArray list = new JsonArray();
        switch (name) {
            case "DeleteSession":
                sessions.remove(q.get("session"));
                return new JsonObject();
            case "ChangePassword":
                if (!str(users.get(user), "Password").equals(str(b, "OldPassword"))) {
                    throw new ApiError(401, 4010, "Invalid username or password");
                }
                users.get(user).addProperty("Password", str(b, "NewPassword"));
                users.get(user).remove("PasswordChangeRequired");
                return obj("IsPasswordChanged", true);
            case "GetClientAndTradingAccount":
                JsonObject info = data.getAsJsonObject("Account").deepCopy();
                info.addProperty("LogonUserName", user);
                for (JsonElement a : info.getAsJsonArray("TradingAccounts")) {
                    a.getAsJsonObject().remove("Cash");
                }
                return info;
            case "GetInterestingMessageTranslations":
                JsonObject all = data.getAsJsonObject("Translations");
                for (String key : array(b, "InterestedTranslationKeys") != null
                        ? strings(array(b, "InterestedTranslationKeys")) : new ArrayList<String>(all.keySet())) {
                    if (all.has(key)) {
                        list.add(obj("Key", key, "Value", withBase(all.get(key))));
                    }
                }
                return obj("TranslationKeyValuePairs", list);
            case "LookupRequest":
                JsonElement lookup = data.getAsJsonObject("Lookups").get(q.get("LookupEntityName"));
                return obj("ApiLookupDTOList", lookup == null ? list : lookup);
            case "GetClientPreferencesList":
                for (String key : strings(array(b, "Key"))) {
                    if (preferences.containsKey(key)) {
                        list.add(obj("Key", key, "Value", preferences.get(key)));
                    }
                }
                return obj("ClientPreferences", list);
            case "SaveClientPreference":
                preferences.put(str(member(b, "ClientPreference"), "Key"), str(member(b, "ClientPreference"), "Value"));
                return obj("Successful", true);
            case "DeleteClientPreference":
                return obj("Successful", preferences.remove(str(b, "Key")) != null);
            case "GetClientAccountMargin":
                return margin(null, now);
            case "GetClientCommunicationMessages":
                for (JsonElement m : data.getAsJsonArray("Messages")) {
                    if (!answeredMessages.contains((int) num(m.getAsJsonObject(), "Id"))) {
                        list.add(m);
                    }
                }
                return obj("ClientCommunicationMessages", list);
            case "SendMessageResponse":
                int messageId = (int) num(b, "ClientCommunicationId");
                return obj("Success", answeredMessages.add(messageId), "ClientCommunicationId", messageId);
            case "GetClientBanners":
                return obj("Banners", withBase(data.get("Banners")));
            case "TagLookup":
                return obj("Tags", data.get("Tags"));
            case "SearchWithTags":
                return obj("Markets", search(q));
            case "ListMarketInformation":
                for (String id : q.getOrDefault("MarketIds", "").split(",")) {
                    Market m = id.trim().isEmpty() ? null : markets.get(Integer.valueOf(id.trim()));
                    if (m != null) {
                        list.add(m.info);
                    }
                }
                return obj("MarketInformation", list);
            case "GetPriceBars":
                return priceBars(q, now);
            case "ListConversionRateFXMarkets":
                return obj("ConversionRateFxMarkets", data.get("ConversionRates"));
            case "ListActiveOrders":
                for (Order o : orders) {
                    if (account == null || o.account == account) {
                        list.add(obj("TradeOrder", o.status == OPEN ? orderJson(o, true) : null,
                                "StopLimitOrder", o.status == OPEN ? null : orderJson(o, true), "TypeId", o.type));
                    }
                }
                return obj("ActiveOrders", list);
            case "ListTradeHistory":
                return obj("TradeHistory", history(tradeHistory, account, max));
            case "ListStopLimitOrderHistory":
                return obj("StopLimitOrderHistory", history(orderHistory, account, max));
            case "SimulateTrade":
            case "NewTradeOrder":
                return trade(b, name.equals("SimulateTrade"), now);
            case "UpdateTradeOrder":
                return updateTrade(b, now);
            case "NewStopLimitOrderRequest":
                return newStopLimit(b, now);
            case "UpdateStopLimitOrderRequest":
                return updateStopLimit(b, now);
            case "CancelOrder":
                Order cancelled = find((int) num(b, "OrderId"));
                if (cancelled == null || cancelled.status == OPEN) {
                    return rejected(NOT_FOUND);
                }
                cancel(cancelled, now);
                return response(cancelled, 0);
            case "GetWatchlists":
                for (JsonObject w : watchlists) {
                    JsonObject copy = w.deepCopy();
                    for (JsonElement item : copy.getAsJsonArray("Items")) {
                        Market m = markets.get((int) num(item.getAsJsonObject(), "MarketId"));
                        item.getAsJsonObject().add("MarketInformation",
                                "true".equals(q.get("IncludeMarketInformation")) && m != null ? m.info : JsonNull.INSTANCE);
                    }
                    list.add(copy);
                }
                return obj("ClientAccountId", clientAccountId, "ClientAccountWatchlists", list);
            case "SaveWatchlist":
                saveWatchlist(member(b, "Watchlist"));
                return new JsonObject();
            case "DeleteWatchlist":
                watchlists.removeIf(w -> str(w, "WatchlistId").equals(str(b, "WatchlistId")));
                return new JsonObject();
            case "ListAlerts":
                alerts.values().forEach(list::add);
                return obj("PriceAlerts", list);
            case "NewAlertRequest":
                int added = saveAlert(b, 0, now);
                publishAlert(alerts.get(added), "Added", 0, now);
                return new JsonPrimitive(added);
            case "UpdateAlertRequest":
                if (!alerts.containsKey((int) num(b, "AlertId"))) {
                    throw new ApiError(404, 404, "Alert " + (int) num(b, "AlertId") + " not found");
                }
                publishAlert(alerts.get(saveAlert(b, (int) num(b, "AlertId"), now)), "Updated", 0, now);
                return new JsonPrimitive((int) num(b, "AlertId"));
            case "DeleteAlertRequest":
                JsonObject deleted = alerts.remove((int) num(b, "AlertId"));
                publishAlert(deleted, "Deleted", 0, now);
                return new JsonPrimitive(deleted != null);
            case "PostAppPerformance":
                return new JsonObject();
            case "SendFeedback":
                return "Thank you for your feedback";
            default:
                throw new ApiError(404, 404, "Unknown call " + name);
        }
    }

    /** Checks the password; a user with a 2FA code gets a token to verify instead of a session. */
    private JsonObject logOn(JsonObject b) throws ApiError {
        String user = str(b, "UserName");
        if (user == null || !users.containsKey(user) || !str(users.get(user), "Password").equals(str(b, "Password"))) {
            throw new ApiError(401, 4010, "Invalid username or password");
        }
        if (str(users.get(user), "TwoFACode") == null) {
            return session(user);
        }
        String token = UUID.randomUUID().toString();
        twoFaTokens.put(token, user);
        JsonObject r = logOnAnswer(null);
        r.addProperty("Is2FAEnabled", true);
        r.addProperty("TwoFAToken", token);
        r.getAsJsonArray("Additional2FAMethods").add(obj("ContactId", 1, "ContactCategoryId", 1, "Value", str(users.get(user), "Contact")));
        return r;
    }

    private JsonObject session(String user) {
        String session = UUID.randomUUID().toString();
        sessions.put(session, user);
        JsonObject r = logOnAnswer(session);
        r.addProperty("PasswordChangeRequired", users.get(user).has("PasswordChangeRequired"));
        return r;
    }

    private static JsonObject logOnAnswer(String session) {
        return obj("Session", session, "UserType", 0, "PasswordChangeRequired", false, "Is2FAEnabled", false,
                "TwoFAToken", null, "Additional2FAMethods", new JsonArray());
    }

    /** Markets whose name holds Query, of the types asked (both when neither), under TagId or its children. */
    private JsonArray search(Map<String, String> q) {
        String text = q.getOrDefault("Query", "").toLowerCase();
        boolean cfd = "true".equals(q.get("Cfd")), sb = "true".equals(q.get("SpreadBet"));
        Set<Integer> tags = new HashSet<Integer>();
        if (q.get("TagId") != null) {
            tags.add(Integer.valueOf(q.get("TagId")));
            for (JsonElement t : data.getAsJsonArray("Tags")) {
                for (JsonElement c : tags.contains((int) num(t.getAsJsonObject(), "MarketTagId"))
                        ? t.getAsJsonObject().getAsJsonArray("Children") : new JsonArray()) {
                    tags.add((int) num(c.getAsJsonObject(), "MarketTagId"));
                }
            }
        }
        JsonArray found = new JsonArray();
        int max = q.containsKey("MaxResults") ? Integer.parseInt(q.get("MaxResults")) : 100;
        for (Market m : markets.values()) {
            if (found.size() < max && (cfd == sb || (m.settingsType == 2 ? cfd : sb)) && m.name.toLowerCase().contains(text)
                    && (tags.isEmpty() || !Collections.disjoint(tags, m.tags))) {
                found.add(m.info);
            }
        }
        return found;
    }

    /** PriceBars bars of Span Intervals before the one in progress (none before HistoryStart), oldest first. */
    private JsonObject priceBars(Map<String, String> q, long now) throws ApiError {
        Market m = markets.get(Integer.valueOf(q.get("MarketId")));
        if (m == null) {
            throw new ApiError(404, 404, "Unknown market " + q.get("MarketId"));
        }
        List<String> names = Arrays.asList("MINUTE", "HOUR", "DAY", "WEEK", "MONTH", "YEAR");
        long[] units = {MINUTE, HOUR, DAY, 7 * DAY, 30 * DAY, 365 * DAY};
        long length = units[Math.max(0, names.indexOf(q.get("Interval").toUpperCase()))]
                * Math.max(1, Integer.parseInt(q.getOrDefault("Span", "1")));
        long current = now - Math.floorMod(now, length);
        JsonArray bars = new JsonArray();
        for (long start = current - Math.min(5000, Integer.parseInt(q.getOrDefault("PriceBars", "100"))) * length;
                start < current; start += length) {
            if (start >= historyStart) {
                bars.add(bar(m, start, length, start + length, q.get("PriceType")));
            }
        }
        return obj("PriceBars", bars, "PartialPriceBar", bar(m, current, length, now, q.get("PriceType")));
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
            return merge(j, obj("ParentOrderId", o.parent, "ExecutedDateTimeUTC", date(o.executed)));
        }
        return merge(j, obj("Guaranteed", o.guaranteed, "TriggerPrice", o.trigger, "TrailingDistance", String.valueOf(o.trailing),
                "ExpiryDateTimeUTC", o.expiry > 0 ? date(o.expiry) : null, "Applicability", o.applicability,
                "ParentOrderId", o.parent == 0 ? null : String.valueOf(o.parent)));
    }

    /** The account's (or all) history lines, newest first. */
    private static JsonArray history(List<JsonObject> lines, Integer account, int max) {
        List<JsonObject> sorted = new ArrayList<JsonObject>(lines);
        sorted.sort((a, b) -> Long.compare(dateMs(b.get("LastChangedDateTimeUtc")), dateMs(a.get("LastChangedDateTimeUtc"))));
        JsonArray list = new JsonArray();
        for (JsonObject line : sorted) {
            if (list.size() < max && (account == null || num(line, "TradingAccountId") == account)) {
                list.add(line);
            }
        }
        return list;
    }

    /** NewTradeOrder (or SimulateTrade): a market trade at the current bid/offer. */
    private JsonObject trade(JsonObject b, boolean simulate, long now) {
        Market m = markets.get((int) num(b, "MarketId"));
        JsonObject account = accounts.get((int) num(b, "TradingAccountId"));
        int reason = checkOrder(m, account, num(b, "Quantity")), id = nextOrderId;
        double added = 0;
        Order o = null;
        if (reason == OK) {
            o = newOrder(m, (int) num(b, "TradingAccountId"), str(b, "Direction"), num(b, "Quantity"), TRADE);
            o.positionMethod = (int) num(b, "PositionMethodId") == 2 ? 2 : 1;
            o.autoRollover = bool(b, "AutoRollover");
            JsonArray close = array(b, "Close");
            List<Order> targets = closingTargets(o, close);
            reason = close != null && close.size() > 0 && targets.isEmpty() ? NOT_FOUND
                    : checkLegs(m, o.buy(), array(b, "IfDone"), fillPrice(o, now));
            added = addedMargin(o, targets, now);
            reason = reason == OK && added > margin(o.account, now).get("TradeableFunds").getAsDouble() ? NO_FUNDS : reason;
            if (reason == OK && !simulate) {
                JsonArray actions = new JsonArray();
                execute(o, fillPrice(o, now), targets, now, actions);
                if (o.status == OPEN) {
                    applyLegs(o, array(b, "IfDone"), o.price, now);
                }
                return merge(response(o, o.price), obj("Actions", actions));
            }
        }
        nextOrderId = id;
        if (!simulate) {
            return rejected(reason);
        }
        JsonObject before = margin(o == null ? null : o.account, now);
        double margin = before.get("TotalMarginRequirement").getAsDouble(), cash = before.get("Cash").getAsDouble();
        JsonArray results = new JsonArray();
        results.add(obj("Status", reason == OK ? 1 : REJECTED, "StatusReason", reason));
        return obj("Status", reason == OK ? 1 : 2, "StatusReason", reason == OK ? 1 : 2, "SimulatedCash", cash, "ActualCash", cash,
                "SimulatedTotalMarginRequirement", round(margin + added, 2), "ActualTotalMarginRequirement", margin,
                "CurrencyId", currencyId, "Orders", results);
    }

    /** UpdateTradeOrder: changes a position's auto-rollover and its stop/limit legs. */
    private JsonObject updateTrade(JsonObject b, long now) {
        Order p = find((int) num(b, "OrderId"));
        if (p == null || p.status != OPEN) {
            return rejected(NOT_FOUND);
        }
        int reason = checkLegs(markets.get(p.marketId), p.buy(), array(b, "IfDone"), closePrice(p, now));
        if (reason != OK) {
            return rejected(reason);
        }
        p.autoRollover = bool(b, "AutoRollover");
        p.changed = now;
        applyLegs(p, array(b, "IfDone"), closePrice(p, now), now);
        publishOrder(p);
        return response(p, p.price);
    }

    /** NewStopLimitOrderRequest: an entry order (a stop or a limit by where its price lies), maybe with an OCO partner. */
    private JsonObject newStopLimit(JsonObject b, long now) {
        JsonObject ocoRequest = member(b, "OcoOrder");
        Order o = entryOrder(b, now), oco = o.status != REJECTED && ocoRequest != null ? entryOrder(ocoRequest, now) : null;
        if (o.status == REJECTED || oco != null && oco.status == REJECTED) {
            return rejected(o.status == REJECTED ? o.parent : oco.parent);
        }
        for (Order e : oco == null ? new Order[]{o} : new Order[]{o, oco}) {
            e.status = ACCEPTED;
            orders.add(e);
            applyLegs(e, array(e == o ? b : ocoRequest, "IfDone"), e.trigger, now);
            e.oco = e == o ? oco : o;
            publishOrder(e);
        }
        return response(o, o.trigger);
    }

    /** Builds an entry order from a request; a rejected one has status REJECTED and its reason in parent. */
    private Order entryOrder(JsonObject b, long now) {
        Market m = markets.get((int) num(b, "MarketId"));
        int reason = checkOrder(m, accounts.get((int) num(b, "TradingAccountId")), num(b, "Quantity"));
        Order o = new Order();
        if (reason == OK) {
            o = newOrder(m, (int) num(b, "TradingAccountId"), str(b, "Direction"), num(b, "Quantity"), TRADE);
            o.trigger = round(num(b, "TriggerPrice"), m.decimals);
            double ref = fillPrice(o, now);
            o.type = o.buy() == o.trigger < ref ? LIMIT : STOP;
            reason = checkTrigger(m, !o.buy(), o.type, o.trigger, ref);
            reason = reason == OK ? checkLegs(m, o.buy(), array(b, "IfDone"), o.trigger) : reason;
            setTerms(o, b);
        }
        o.status = reason == OK ? 0 : REJECTED;
        o.parent = reason == OK ? 0 : reason;
        return o;
    }

    private void setTerms(Order o, JsonObject b) {
        o.applicability = str(b, "Applicability") != null ? str(b, "Applicability") : "GTC";
        o.expiry = dateMs(b.get("ExpiryDateTimeUTC"));
        o.guaranteed = bool(b, "Guaranteed");
        o.autoRollover = bool(b, "AutoRollover");
        o.positionMethod = (int) num(b, "PositionMethodId") == 2 ? 2 : 1;
    }

    /** UpdateStopLimitOrderRequest: a new price, size or terms for an entry order or a position's leg. */
    private JsonObject updateStopLimit(JsonObject b, long now) {
        Order o = find((int) num(b, "OrderId"));
        if (o == null || o.status == OPEN) {
            return rejected(NOT_FOUND);
        }
        Market m = markets.get(o.marketId);
        Order parent = o.parent == 0 ? null : find(o.parent);
        double trigger = round(num(b, "TriggerPrice"), m.decimals), quantity = num(b, "Quantity");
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
        return response(o, trigger);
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

    /** A successful answer about order o (Orders[0] with its legs and OCO partner). */
    private static JsonObject response(Order o, double price) {
        JsonArray ifDone = new JsonArray(), results = new JsonArray();
        if (o.stop != null || o.limit != null) {
            ifDone.add(obj("Stop", o.stop == null ? null : obj("Status", o.stop.status, "StatusReason", OK, "Price", o.stop.trigger),
                    "Limit", o.limit == null ? null : obj("Status", o.limit.status, "StatusReason", OK, "Price", o.limit.trigger)));
        }
        results.add(obj("OrderId", o.id, "Status", o.status, "StatusReason", OK, "Price", price, "IfDone", ifDone,
                "OCO", o.oco == null ? null : obj("Status", o.oco.status, "StatusReason", OK, "Price", o.oco.trigger, "IfDone", new JsonArray())));
        return obj("Status", 1, "StatusReason", OK, "OrderId", o.id, "Orders", results, "Actions", new JsonArray(),
                "Quote", null, "ErrorMessage", null);
    }

    /** A refused instruction: status 2 (reason 2) with the order's status reason. */
    private static JsonObject rejected(int reason) {
        JsonArray results = new JsonArray();
        results.add(obj("Status", REJECTED, "StatusReason", reason, "Price", 0, "OCO", null, "IfDone", new JsonArray()));
        return obj("Status", 2, "StatusReason", 2, "OrderId", 0, "Orders", results, "Actions", new JsonArray(),
                "Quote", null, "ErrorMessage", null);
    }

    /** Saves a watchlist; WatchlistId "0" creates one. */
    private void saveWatchlist(JsonObject w) {
        String id = str(w, "WatchlistId") == null || "0".equals(str(w, "WatchlistId")) ? String.valueOf(nextWatchlistId++)
                : str(w, "WatchlistId");
        JsonObject saved = merge(w.deepCopy(), obj("WatchlistId", id, "Items", new JsonArray()));
        for (JsonElement e : array(w, "Items") == null ? new JsonArray() : array(w, "Items")) {
            saved.getAsJsonArray("Items").add(obj("WatchlistId", id, "MarketId", (int) num(e.getAsJsonObject(), "MarketId"),
                    "DisplayOrder", saved.getAsJsonArray("Items").size()));
        }
        for (int i = 0; i <= watchlists.size(); i++) {
            if (i == watchlists.size()) {
                watchlists.add(merge(saved, obj("DisplayOrder", i)));
                break;
            } else if (str(watchlists.get(i), "WatchlistId").equals(id)) {
                watchlists.set(i, saved);
                break;
            }
        }
    }

    /** Stores an alert as AlertId (0: a new one) and returns its id. */
    private int saveAlert(JsonObject b, int id, long now) {
        JsonObject old = alerts.get(id);
        id = id == 0 ? nextAlertId++ : id;
        long expiry = dateMs(b.get("ExpiryDate"));
        alerts.put(id, obj("AlertId", id, "MarketId", (int) num(b, "MarketId"), "Criterion", (int) num(b, "Criterion"),
                "Direction", (int) num(b, "Direction"), "FillRate", num(b, "FillRate"), "Expiry", (int) num(b, "Expiry"),
                "EmailAddress", str(b, "EmailAddress") == null ? "" : str(b, "EmailAddress"),
                "ExpiryDate", date(expiry > 0 ? expiry : now + 365 * DAY), "CreateDate", old == null ? date(now) : str(old, "CreateDate"),
                "Comment", str(b, "Comment") == null ? "" : str(b, "Comment"), "NotificationMethod", (int) num(b, "NotificationMethod")));
        return id;
    }

    // ---- helpers -------------------------------------------------------------------------------

    private String currencyIso(int id) {
        for (JsonElement e : data.getAsJsonObject("Lookups").getAsJsonArray("Currency")) {
            if (num(e.getAsJsonObject(), "Id") == id) {
                return str(e.getAsJsonObject(), "TranslationText");
            }
        }
        return "";
    }

    /** The data value with {base} replaced by this server's URL. */
    private JsonElement withBase(JsonElement e) {
        return JsonParser.parseString(e.toString().replace("{base}", getUrl()));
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
        Matcher m = Pattern.compile("/Date\\((-?\\d+)").matcher(e == null || !e.isJsonPrimitive() ? "" : e.getAsString());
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

    /** Adds the members of extra to o and returns o. */
    private static JsonObject merge(JsonObject o, JsonObject extra) {
        for (Map.Entry<String, JsonElement> e : extra.entrySet()) {
            o.add(e.getKey(), e.getValue());
        }
        return o;
    }

    /** Streaming field values: the members of base (may be null) and then name/value pairs, as text. */
    private static Map<String, String> map(JsonObject base, Object... nameValues) {
        Map<String, String> f = new HashMap<String, String>();
        for (Map.Entry<String, JsonElement> e : merge(base == null ? new JsonObject() : base.deepCopy(), obj(nameValues)).entrySet()) {
            f.put(e.getKey(), e.getValue().getAsString());
        }
        return f;
    }

    private static JsonObject member(JsonElement e, String name) {
        JsonElement v = e != null && e.isJsonObject() ? e.getAsJsonObject().get(name) : null;
        return v != null && v.isJsonObject() ? v.getAsJsonObject() : null;
    }

    private static JsonArray array(JsonObject o, String name) {
        return o.has(name) && o.get(name).isJsonArray() ? o.getAsJsonArray(name) : null;
    }

    private static String str(JsonObject o, String name) {
        return o != null && o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    /** A number member (also one given as a string), 0 when missing or not a number. */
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
