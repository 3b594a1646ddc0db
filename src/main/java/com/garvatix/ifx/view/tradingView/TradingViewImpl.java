/*
 * Hosts a web chart in a WebView and links it with native code. Setters only store fields.
 * loadChart fills placeholders in a URL template from those fields and loads the page, while later
 * interval changes, positions and orders are pushed as JavaScript built from string resource
 * templates. The page calls back through the "AndroidNative" bridge: chartLoaded marks the chart
 * ready and redraws the stored positions and orders, and the other callbacks go to the Listener,
 * which must be set before the page uses them.
 */
package com.garvatix.ifx.view.tradingView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvatix.ifx.R;
import com.garvatix.ifx.util.Common;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TradingViewImpl extends WebView implements TradingView {
    /**
     * Value of the tradingViewMode attribute that selects the simple default URL; any other value
     * selects the extended one.
     */
    private static final int MODE_SIMPLE = 0;
    private static final String THEME_LIGHT = "light";
    private static final String THEME_DARK = "dark";

    private boolean isSimpleMode;
    private String interval, url, marketName, userName, sessionId, chartSettings;
    /**
     * Defaults to -1, and loadChart writes whatever value is held into {5}, so an unset id yields
     * "-1".
     */
    private int marketId = -1;
    private boolean isDarkMode, isHideMarketName, isClosingFifo;
    /**
     * Set true only by the page's chartLoaded callback and never cleared here, so after the first
     * load updateChart just pushes the interval.
     */
    private boolean isChartLoaded;
    private TimeZone timeZone;
    private Locale locale;
    private Listener listener;

    /**
     * Last lists given to showPositions and showOrders, kept so chartLoaded can redraw them once
     * the page is ready; the hide methods leave them intact.
     */
    private ArrayList<ChartPosition> positions = new ArrayList<>();
    private ArrayList<ChartOrder> orders = new ArrayList<>();

    public TradingViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttrs(context, attrs);
        init();
    }

    public TradingViewImpl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parseAttrs(context, attrs);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        // JavaScript must be on for the bridge and for every evaluateJavascript call in this class
        // to run.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setBackgroundColor(Color.TRANSPARENT);
        addJavascriptInterface(new JavaScriptInterface(), "AndroidNative");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                // Saved chart settings are injected at each page start, so any reload restores
                // them; null or empty settings inject nothing.
                if (chartSettings != null && !chartSettings.isEmpty()) {
                    String js = getContext().getString(R.string.trading_view_chart_settings_js, chartSettings);
                    evaluateJavascript(js, null);
                }
            }
        });
    }

    private void parseAttrs(Context context, AttributeSet attrs) {
        // Without attributes isSimpleMode stays false, so loadChart falls back to the extended
        // default URL.
        if (attrs == null) {
            return;
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TradingViewImpl);
        try {
            // An absent attribute reads as MODE_SIMPLE, so simple mode is true; a mode of 1 gives
            // false.
            isSimpleMode = a.getInt(R.styleable.TradingViewImpl_tradingViewMode, MODE_SIMPLE) == MODE_SIMPLE;
        } finally {
            a.recycle();
        }
    }

    @Override
    public String getInterval() {
        return interval;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void setMarketId(int marketId) {
        this.marketId = marketId;
    }

    @Override
    public void setMarketName(String marketName) {
        this.marketName = marketName;
    }

    @Override
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void setDarkMode(boolean isDarkMode) {
        this.isDarkMode = isDarkMode;
    }

    @Override
    public void setHideMarketName(boolean isHideMarketName) {
        this.isHideMarketName = isHideMarketName;
    }

    @Override
    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    @Override
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    @Override
    public void setClosingFifo(boolean isClosingFifo) {
        this.isClosingFifo = isClosingFifo;
    }

    @Override
    public void setInterval(String interval) {
        this.interval = interval;
    }

    @Override
    public void setChartSettings(String chartSettings) {
        this.chartSettings = chartSettings;
    }

    @Override
    public void setTradingViewListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void updateChart() {
        if (!isChartLoaded) {
            loadChart();
        } else {
            updateChartInterval();
        }
    }

    @Override
    public void loadChart() {
        // sessionId, userName, interval, timeZone and locale must be set first: String.replace
        // throws NullPointerException on a null replacement, as does getID on a null timeZone. A
        // null or empty url is first replaced by the default template for the current mode and
        // kept.
        if (url == null || url.isEmpty()) {
            url = isSimpleMode
                    ? getResources().getString(R.string.trading_view_default_url_simple)
                    : getResources().getString(R.string.trading_view_default_url_extended);
        }
        // The url field keeps its placeholders so the chart can be loaded again later
        String chartUrl = url.replace("{1}", sessionId)
                .replace("{2}", userName)
                .replace("{3}", interval)
                .replace("{4}", timeZone.getID())
                .replace("{5}", Integer.toString(marketId))
                .replace("{6}", locale.getLanguage())
                .replace("{7}", isDarkMode ? THEME_DARK : THEME_LIGHT)
                .replace("{8}", true + "")
                .replace("{9}", (isHideMarketName ? true : false) + "")
                .replace("chartType={10}&", "")
                .replace("priceType={11}&", "")
                .replace("closeTradesFIFO={12}&", "");
        // {8} is always "true", and the chartType, priceType and closeTradesFIFO parameters are
        // cut out with their trailing "&"; the FIFO part is then appended from a resource only
        // when closing FIFO is on.
        if (isClosingFifo) {
            chartUrl = chartUrl.concat(getResources().getString(R.string.trading_view_close_fifo_url_part));
        }
        loadUrl(chartUrl);
    }

    private void updateChartInterval() {
        // Sends only the new interval to the loaded page, without reloading it.
        String js = getResources().getString(R.string.trading_view_update_interval_js, interval);
        evaluateJavascript(js, null);
    }

    @Override
    public void showPositions(List<ChartPosition> positions) {
        // Copied into this class's own list, so later changes to the caller's list don't alter
        // what chartLoaded redraws.
        this.positions.clear();
        this.positions.addAll(positions);
        drawPositions();
    }

    private void drawPositions() {
        // Builds one fragment per position and wraps them all in the update script; an empty list
        // sends the same empty update as hidePositions. Text goes through escapeJs because it
        // lands inside JavaScript source.
        String positionsJs = "";
        for (ChartPosition position : positions) {
            positionsJs = positionsJs.concat(
                    getContext().getString(R.string.trading_view_position_js,
                            position.orderId,
                            escapeJs(marketName),
                            Common.formatQuantity(position.quantity),
                            escapeJs(position.direction),
                            Common.format(position.openPrice, 5))
            );
        }

        String js = getContext().getString(R.string.trading_view_update_positions_js, positionsJs);
        evaluateJavascript(js, null);
    }

    @Override
    public void hidePositions() {
        // Clears the drawn positions only; the stored list is kept, so a later chartLoaded draws
        // it again.
        String js = getContext().getString(R.string.trading_view_update_positions_js, "");
        evaluateJavascript(js, null);
    }

    @Override
    public void showOrders(List<ChartOrder> orders) {
        this.orders.clear();
        this.orders.addAll(orders);
        drawOrders();
    }

    private void drawOrders() {
        // Same pattern as drawPositions; a null parent order id becomes an empty string.
        String ordersJs = "";
        for (ChartOrder order : orders) {
            ordersJs = ordersJs.concat(
                    getContext().getString(R.string.trading_view_order_js,
                            order.orderId,
                            (order.parentOrderId == null) ? "" : escapeJs(order.parentOrderId),
                            escapeJs(marketName),
                            Common.formatQuantity(order.quantity),
                            escapeJs(order.direction),
                            Common.format(order.triggerPrice, 5),
                            order.typeId)
            );
        }

        String js = getContext().getString(R.string.trading_view_update_orders_js, ordersJs);
        evaluateJavascript(js, null);
    }

    @Override
    public void hideOrders() {
        // Clears the drawn orders but keeps the stored list for chartLoaded.
        String js = getContext().getString(R.string.trading_view_update_orders_js, "");
        evaluateJavascript(js, null);
    }

    @Override
    public void hide() {
        // INVISIBLE keeps the view's layout space, unlike GONE.
        setVisibility(View.INVISIBLE);
    }

    /**
     * Makes text fit inside a quoted JavaScript string literal, and null passes through as null;
     * for example it's becomes it\'s.
     */
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '<':
                case '>':
                case '\u2028':
                case '\u2029':
                    sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Its methods run when page script calls them, on a WebView background thread rather than the
     * UI thread. Ids arrive as strings, so a non-numeric id throws NumberFormatException, and a
     * null listener throws NullPointerException.
     */
    private class JavaScriptInterface {

        @JavascriptInterface
        public void closeTrade(String id) {
            listener.onClosePositionClick(Integer.parseInt(id));
        }

        @JavascriptInterface
        public void cancelOrder(String id) {
            listener.onCancelOrderClick(Integer.parseInt(id));
        }

        @JavascriptInterface
        public void chartLoaded(int s) {
            // Drawing calls evaluateJavascript, which must run on the UI thread, so it is posted
            // there; the cast requires the view's context to be an Activity.
            isChartLoaded = true;
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    drawPositions();
                    drawOrders();
                }
            });
        }

        @JavascriptInterface
        public void saveChartSettings(String stateString) {
            // Hands the chart's state string to the listener; passing it back through
            // setChartSettings gets it injected at the next page start.
            listener.onChartSettingsChange(stateString);
        }
    }
}
