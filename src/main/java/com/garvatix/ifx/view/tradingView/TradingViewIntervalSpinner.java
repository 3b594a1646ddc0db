/*
 * Contract for an interval picker that drives a TradingView's interval.
 */
package com.garvatix.ifx.view.tradingView;

public interface TradingViewIntervalSpinner {

    void setupWithTradingView(TradingView tradingView, int defaultPosition);

    void hide();
}
