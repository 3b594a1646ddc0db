/*
 * Holds shared state for candlestick-style charts: chart type codes, the current price range,
 * pixel sizes derived from density-independent constants, a stroke paint and the market data being
 * drawn. The constructor converts sizes to pixels before creating the paint and a fresh
 * MarketData. Bounds stores a rectangle's corners and reports its size regardless of corner order.
 */
package com.garvatix.chart;

import android.graphics.Paint;

public class ChartCandleStickBase
{
    /**
     * Simple name of the runtime class, so each subclass gets its own tag.
     */
    final String TAG = getClass().getSimpleName();

    /**
     * The four public codes are positive and the indicator codes negative; all twelve values are
     * distinct.
     */
    public static final int CHART_TYPE_CANDLE = 1;
    public static final int CHART_TYPE_BAR = 2;
    public static final int CHART_TYPE_LINE = 3;
    public static final int CHART_TYPE_MOUNTAIN = 4;
    static final int CHART_TYPE_MA10 = -3;
    static final int CHART_TYPE_MA20 = -2;
    static final int CHART_TYPE_MA50 = -1;
    static final int CHART_TYPE_BOLLINGERS = -7;
    static final int CHART_TYPE_MACD = -6;
    static final int CHART_TYPE_STOCHASTIC = -5;
    static final int CHART_TYPE_PARABOLIC_SAR = -8;
    static final int CHART_TYPE_RSI = -4;
    float minPrice = 0;
    float maxPrice = 0;
    final float CHART_LINE_WIDTH = 2;
    final float CHART_DIVIDER_LINE_WIDTH = 1;
    /**
     * Sizes in density-independent units that dipToPixels scales.
     */
    static final float CANDLE_STICK_WIDTH = 8;
    static final float CANDLE_STICK_PADDING = 4;
    private static final float CANDLE_STICK_MIDDLE = CANDLE_STICK_PADDING;
    float candleWidthInPixels = 0;
    float candlePaddingInPixels = 0;
    float candleMiddleInPixels = 0;
    float candleOvalRadius = 0;
    private float CHART_OVAL_RADIUS = 0;

    final Paint mainPaint;
    MarketData marketData;

    ChartCandleStickBase(final float density)
    {
        dipToPixels(density);

        mainPaint = new Paint();
        // Stroke width is 2 raw pixels, not scaled by density.
        mainPaint.setStrokeWidth(CHART_LINE_WIDTH);

        marketData = new MarketData();
    }

    private void dipToPixels(final float density)
    {
        // Example: at density 2 a candle is 16 pixels wide, with 8 pixels of padding and an 8
        // pixel middle offset.
        candleWidthInPixels = (CANDLE_STICK_WIDTH * density);
        candlePaddingInPixels = (CANDLE_STICK_PADDING * density);
        candleMiddleInPixels = (CANDLE_STICK_MIDDLE * density);

        candleOvalRadius = CHART_OVAL_RADIUS * density;

        CHART_OVAL_RADIUS = CHART_OVAL_RADIUS * density;
    }

    public MarketData getMarketData()
    {
        return marketData;
    }

    /**
     * Inner class, so each Bounds needs an enclosing chart instance.
     */
    public class Bounds
    {
        float y1 = 0;
        float y2 = 0;
        float x1 = 0;
        float x2 = 0;

        void setBounds(final float x1, final float y1, final float x2, final float y2)
        {
            this.y1 = y1;
            this.y2 = y2;
            this.x1 = x1;
            this.x2 = x2;
        }


        public float getHeight()
        {
            // Absolute difference, so either corner order gives a non-negative size.
            return Math.abs(y2 - y1);
        }

        public float getWidth()
        {
            return Math.abs(x2 - x1);
        }

        public float getY1()
        {
            return y1;
        }

        public float getY2()
        {
            return y2;
        }

        public float getX1()
        {
            return x1;
        }

        public float getX2()
        {
            return x2;
        }
    }
}
