/*
 * Contract for a chart view: callers set market, session and display fields, then call updateChart
 * or loadChart, and push positions and orders to draw.
 */
package com.garvatix.ifx.view.tradingView;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public interface TradingView {


    String getInterval();

    void setUrl(String url);

    void setMarketId(int marketId);

    void setMarketName(String marketName);

    void setUserName(String userName);

    void setSessionId(String sessionId);

    void setDarkMode(boolean isDarkMode);

    void setHideMarketName(boolean isHideMarketName);

    void setTimeZone(TimeZone timeZone);

    void setLocale(Locale locale);

    void setClosingFifo(boolean isClosingFifo);

    void setInterval(String interval);

    void setChartSettings(String chartSettings);

    void setTradingViewListener(Listener listener);

    void updateChart();

    void loadChart();

    void showPositions(List<ChartPosition> positions);

    void hidePositions();

    void showOrders(List<ChartOrder> orders);

    void hideOrders();

    void hide();

    /**
     * Receives actions raised from inside the chart: closing a position, cancelling an order, and
     * new chart settings to store.
     */
    interface Listener {


        void onClosePositionClick(int id);

        void onCancelOrderClick(int id);

        void onChartSettingsChange(String newValue);
    }
}
