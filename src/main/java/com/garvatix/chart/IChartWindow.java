/*
 * Contract for a chart window. It converts between bar index, price value, date and screen
 * position, and it exposes the visible index range, the bounds, the prices, value formatting and
 * the display density.
 */
package com.garvatix.chart;

import android.graphics.RectF;

public interface IChartWindow {
    float translateIndexToScreen(int index);

    int translateScreenToIndex(float screen);

    float translateValueToScreen(float value);

    float translateScreenToValue(float screen);

    String formatValue(float value);

    int getNearestRealIndexFromDate(long date);

    int getIndexFromDate(long date);

    MarketDetail getPrice(int index);

    MarketDetail getCurrentPrice();

    int getStartIndex();

    int getEndIndex();

    RectF getWindowBounds();

    long getDateFromIndex(int index);

    float getDensity();
}
