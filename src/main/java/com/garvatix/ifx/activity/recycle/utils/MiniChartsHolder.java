/*
 * Builds and caches small candlestick charts, keyed by a pair of market ids and styled with theme
 * colours read once in the constructor. getChart returns the chart cached for a pair, or makes one
 * with createChart and stores it. updateHistoricalPrices fetches that chart and passes it to
 * applyMarket, which turns price bars into a Market and sets it on the chart. changeChartType
 * updates the stored type, which later createChart calls use, and also every cached chart. recycle
 * releases one cached chart or all of them; the no-argument form also empties the cache.
 */
package com.garvatix.ifx.activity.recycle.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.util.Pair;

import com.garvatix.chart.ChartCandleStickMini;
import com.garvatix.chart.Market;
import com.garvatix.chart.MarketDetail;
import com.garvatix.ciapi.core.dto.PriceBarDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.controller.Controller;

import java.util.HashMap;

public class MiniChartsHolder
{
    /**
     * Multiplies the screen density passed to each chart; a density of 3.0 becomes 1.5.
     */
    public static final float DENSITY_RATE = 0.5f;

    private final Context mContext;
    /**
     * Keys are Pair instances compared by their two components, so Pair.create(4L, 9L) and a
     * separately built pair with equal Longs reach the same chart.
     */
    private final HashMap<Pair, ChartCandleStickMini> mCache = new HashMap<>();
    private final int mLineColor;
    private final int mBackgroundColor;

    private final int mCandleNeitralColor;
    private final int mCandlePositiveColor;
    private final int mCandleNegativeColor;

    /**
     * Always replaced by the constructor; changeChartType changes it later for charts created
     * afterwards.
     */
    private int mChartType = 1;
    private boolean isBackgroundTransparent = false;

    public MiniChartsHolder(Context context, int chartType, boolean isBackgroundTransparent)
    {
        mContext = context;
        mChartType = chartType;
        this.isBackgroundTransparent = isBackgroundTransparent;
        // Each TypedArray is recycled before the next is obtained. When the theme lacks an
        // attribute, these defaults apply: white lines, black background, a fixed argb neutral
        // colour, green for positive candles and red for negative ones.
        TypedArray typedArray = context.obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        mLineColor = typedArray.getColor(R.styleable.TradeStyledAttrs_tradeTextColor, Color.WHITE);
        typedArray.recycle();
        typedArray = context.obtainStyledAttributes(R.styleable.Background);
        mBackgroundColor = typedArray.getColor(R.styleable.Background_background_color, Color.BLACK);
        typedArray.recycle();
        typedArray = context.obtainStyledAttributes(R.styleable.CandleChartAttrs);
        mCandleNeitralColor = typedArray.getColor(R.styleable.CandleChartAttrs_chart_neutral_color,
                                                  Color.argb(0xFF, 0x00, 0xA2, 0xE5));
        mCandlePositiveColor = typedArray.getColor(R.styleable.CandleChartAttrs_chart_positive_color,
                                                   Color.GREEN);
        mCandleNegativeColor = typedArray.getColor(R.styleable.CandleChartAttrs_chart_negative_color,
                                                   Color.RED);
        typedArray.recycle();
    }

    public MiniChartsHolder(Context context)
    {
        // Takes the chart type from the Controller singleton and keeps the background opaque.
        this(context, Controller.getInstance().getMiniChartType());
    }

    public MiniChartsHolder(Context context, int chartType)
    {
        this(context, chartType, false);
    }

    public ChartCandleStickMini createChart()
    {
        // With a display density of 2.0 the chart gets 0.5 * 2.0 = 1.0.
        ChartCandleStickMini chart = new ChartCandleStickMini(mContext, DENSITY_RATE * mContext
                .getResources().getDisplayMetrics().density, mChartType);
        // A transparent holder ignores the themed background colour.
        chart.setBackGroundColor(isBackgroundTransparent ? Color.TRANSPARENT : mBackgroundColor);
        chart.setLineColor(mLineColor);
        chart.setPaddingTop(10.f);
        chart.setPaddingBottom(10.f);
        chart.setCandleNeutralColor(mCandleNeitralColor);
        chart.setCandlePositiveColor(mCandlePositiveColor);
        chart.setCandleNegativeColor(mCandleNegativeColor);
        return chart;
    }

    public void recycle()
    {
        // Every chart is recycled, and the map is then cleared, so the next getChart for any pair
        // creates a new chart.
        for (ChartCandleStickMini chart : mCache.values())
            if (chart != null)
                chart.recycle();
        mCache.clear();
    }

    public void recycle(long minMarketId, long maxMarketId)
    {
        // The longs are boxed into a Pair<Long, Long>, so this targets the same key that
        // getChart(long, long) uses.
        recycle(Pair.create(minMarketId, maxMarketId));
    }

    public void recycle(Pair<Long, Long> markets)
    {
        // A pair with no cached chart is ignored.
        ChartCandleStickMini chart = mCache.get(markets);
        if (chart != null)
            chart.recycle();
    }

    public ChartCandleStickMini getChart(long minMarketId, long maxMarketId)
    {
        return getChart(Pair.create(minMarketId, maxMarketId));
    }

    public ChartCandleStickMini getChart(Pair<Long, Long> markets)
    {
        // Lazy creation: the first request for a pair builds and stores the chart, and later
        // requests return that same instance.
        ChartCandleStickMini result = mCache.get(markets);
        if (result == null)
        {
            result = createChart();
            mCache.put(markets, result);
        }
        return result;
    }

    public void changeChartType(int newType)
    {
        mChartType = newType;
        // Cached values always come from createChart, so none is null here. Each chart is switched
        // in place, with no need to rebuild it.
        for (final ChartCandleStickMini chart : mCache.values())
            chart.changeType(newType);
    }

    public void updateHistoricalPrices(PriceBarDTO[] result, PriceBarDTO currentPrice,
                                       Pair<Long, Long> marketIds, final PriceBarsInterval timeFrame)
    {
        final ChartCandleStickMini chart = getChart(marketIds);
        // The first id of the pair is used as the market id. The chart is created if the pair is
        // not cached yet.
        applyMarket(chart, result, currentPrice, marketIds.first, timeFrame);
    }

    public void applyMarket(final ChartCandleStickMini chart, final PriceBarDTO[] result,
                            final PriceBarDTO currentPrice,
                            long marketId,
                            final PriceBarsInterval timeFrame)
    {
        // If either the chart or the bar array is null, nothing happens.
        if (chart != null && result != null)
        {
            final Market market = new Market();
            // The cast to int keeps only the low 32 bits of ids outside the int range.
            market.setMarketId((int) marketId);
            market.setNumNonEmptyCandles(result.length);

            // Bars are copied in array order, with each double price narrowed to float.
            for (final PriceBarDTO pbd : result)
            {
                final MarketDetail detail = new MarketDetail();
                detail.setTimeStamp(pbd.getBarDate());
                detail.setClose((float) pbd.getClose());
                detail.setHigh((float) pbd.getHigh());
                detail.setLow((float) pbd.getLow());
                detail.setOpen((float) pbd.getOpen());
                market.getPriceList().add(detail);
            }
            market.setPeriod(timeFrame);

            chart.setMarket(market);

            // The live bar is appended after the historical ones and counted as one more candle.
            // With 20 bars the count goes from 20 to 21. Its close is also sent to the chart as
            // the current price.
            if (currentPrice != null)
            {
                final MarketDetail detail = new MarketDetail();
                detail.setTimeStamp(currentPrice.getBarDate());
                detail.setClose((float) currentPrice.getClose());
                detail.setHigh((float) currentPrice.getHigh());
                detail.setLow((float) currentPrice.getLow());
                detail.setOpen((float) currentPrice.getOpen());
                market.getPriceList().add(detail);
                market.setNumNonEmptyCandles(result.length + 1);

                chart.setCurrentPrice(currentPrice.getClose());
            }
        }
    }
}
