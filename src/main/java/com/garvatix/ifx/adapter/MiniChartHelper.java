/*
 * Keeps one mini candlestick chart per market id, built on first request with colours read from
 * the current theme, and feeds it either a full set of historical bars or single streaming price
 * updates. getChart is the only place charts are created and stored, so historical and streaming
 * updates for an unseen market both add a new map entry. The chart type is held in one field;
 * changing it retypes every cached chart and applies to charts created later. recycleChart and
 * recycleCharts release charts and drop them from the map, so later requests for those markets
 * build fresh ones.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.garvatix.chart.ChartCandleStickMini;
import com.garvatix.chart.Market;
import com.garvatix.chart.MarketDetail;
import com.garvatix.ciapi.core.dto.PriceBarDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;

/**
 * Note. All charts created by this helper are stored in a map keyed by market id,
 * so recycling them when they are no longer in use is important.
 */
public class MiniChartHelper {

    protected final Context context;

    /**
     * The chart is built with display density times this rate, so a density of 2.0 passes 1.0 to
     * the chart constructor.
     */
    protected static final float DENSITY_RATE = 0.5f;

    protected int chartType = 1;
    protected boolean transparentBackground = false;

    protected final SparseArray<ChartCandleStickMini> chartMap = new SparseArray<ChartCandleStickMini>();

    public MiniChartHelper(Context context, int chartType, boolean transparentBackground) {
        this.context = context;
        this.chartType = chartType;
        this.transparentBackground = transparentBackground;
    }

    public MiniChartHelper(Context context, int chartType) {
        this(context, chartType, false);
    }

    /**
     * Takes the chart type from the Controller singleton and uses an opaque background.
     */
    public MiniChartHelper(Context context) {
        this(context, Controller.getInstance().getMiniChartType());
    }

    /**
     * Skips null values, then clears the map so no recycled chart is handed out again.
     */
    public void recycleCharts() {
        for (int i = 0; i < chartMap.size(); i++) {
            ChartCandleStickMini chart = chartMap.valueAt(i);
            if (chart != null) {
                chart.recycle();
            }
        }
        chartMap.clear();
    }

    /**
     * The entry is removed even when no chart was stored for the id.
     */
    public void recycleChart(int marketId) {
        ChartCandleStickMini chart = chartMap.get(marketId);
        if (chart != null) {
            chart.recycle();
        }
        chartMap.remove(marketId);
    }

    public ChartCandleStickMini getChart(int marketId) {
        // A chart is created only when the id has no entry yet; later calls return the same stored
        // instance.
        if (chartMap.indexOfKey(marketId) < 0) {
            chartMap.put(marketId, createChart(context, chartType, transparentBackground));
        }
        return chartMap.get(marketId);
    }

    public static ChartCandleStickMini createChart(Context context, int chartType, boolean transparentBackground) {
        final float density = context.getResources().getDisplayMetrics().density;
        ChartCandleStickMini chart = new ChartCandleStickMini(context, (density * DENSITY_RATE), chartType);
        // Each TypedArray is recycled as soon as its values are read, before the next one is
        // obtained.
        TypedArray typedArray = context.obtainStyledAttributes(R.styleable.Background);
        int chartBackgroundColor = typedArray.getColor(R.styleable.Background_background_color,
                Color.BLACK);
        typedArray.recycle();

        typedArray = context.obtainStyledAttributes(R.styleable.TradeStyledAttrs);

        int lineColor = typedArray.getColor(R.styleable.TradeStyledAttrs_tradeTextColor,
                Color.WHITE);
        typedArray.recycle();

        // The transparent flag overrides the themed background colour.
        chart.setBackGroundColor(transparentBackground ? Color.TRANSPARENT : chartBackgroundColor);
        chart.setLineColor(lineColor);

        //colors
        typedArray = context.obtainStyledAttributes(R.styleable.CandleChartAttrs);

        // The fallback colours apply only when the theme does not define these attributes: opaque
        // red for negative candles, opaque green for positive and a fixed opaque blue for neutral.
        chart.setCandleNegativeColor(typedArray.getColor(
                R.styleable.CandleChartAttrs_chart_negative_color, 0xFFFF0000));
        chart.setCandlePositiveColor(typedArray.getColor(
                R.styleable.CandleChartAttrs_chart_positive_color, 0xFF00FF00));
        chart.setCandleNeutralColor(typedArray.getColor(
                R.styleable.CandleChartAttrs_chart_neutral_color, Color.argb(0xFF, 0, 0xa2, 0xe5)));
        typedArray.recycle();

        return chart;
    }

    /**
     * The stored type is also used by getChart for charts created after this call.
     */
    public void changeChartType(int chartType) {
        this.chartType = chartType;
        for (int i = 0; i < chartMap.size(); i++) {
            ChartCandleStickMini chart = chartMap.valueAt(i);
            chart.changeType(chartType);
        }
    }

    public static ChartCandleStickMini createChart(Context context, int chartType) {
        return createChart(context, chartType, false);
    }

    /**
     * A null update is ignored; otherwise the chart is created if this market has none yet.
     */
    public void marketUpdated(StreamingPriceDTO update) {
        if (update != null) {
            ChartCandleStickMini chart = getChart(update.getMarketId());
            if (chart != null) {
                chart.setCurrentPrice(update);
            }
        }

    }

    public void updateHistoricalPrices(PriceBarDTO[] priceBar,
                                       @Nullable PriceBarDTO latestPriceBar,
                                       int marketId,
                                       PriceBarsInterval Interval) {
        ChartCandleStickMini chart = getChart(marketId);
        setMarket(chart, priceBar, latestPriceBar, marketId, Interval);
    }

    /**
     * With a null bar array nothing changes, and latestPriceBar is ignored as well.
     */
    protected void setMarket(ChartCandleStickMini chart,
                             PriceBarDTO[] priceBar,
                             @Nullable PriceBarDTO latestPriceBar,
                             int marketId,
                             PriceBarsInterval interval) {
        if (priceBar != null) {
            Market market = new Market();
            market.setMarketId(marketId);

            // The count equals the number of historical bars unless a latest bar is appended
            // below.
            market.setNumNonEmptyCandles(priceBar.length);

            // Bars keep their array order, and each double price is narrowed to float.
            for (PriceBarDTO dto : priceBar) {
                MarketDetail marketDetail = new MarketDetail();
                marketDetail.setTimeStamp(dto.getBarDate());
                marketDetail.setClose((float) dto.getClose());
                marketDetail.setHigh((float) dto.getHigh());
                marketDetail.setLow((float) dto.getLow());
                marketDetail.setOpen((float) dto.getOpen());

                market.getPriceList().add(marketDetail);
            }
            market.setPeriod(interval);
            // The chart receives the Market before the latest bar is added to the same Market
            // object.
            chart.setMarket(market);

            if (latestPriceBar != null) {
                MarketDetail marketDetail = new MarketDetail();
                marketDetail.setTimeStamp(latestPriceBar.getBarDate());
                marketDetail.setClose((float) latestPriceBar.getClose());
                marketDetail.setHigh((float) latestPriceBar.getHigh());
                marketDetail.setLow((float) latestPriceBar.getLow());
                marketDetail.setOpen((float) latestPriceBar.getOpen());

                market.getPriceList().add(marketDetail);
                // For example, 20 historical bars plus a latest bar give 21 non-empty candles;
                // that bar's close is then shown as the current price.
                market.setNumNonEmptyCandles(priceBar.length + 1);

                //show current price
                chart.setCurrentPrice(latestPriceBar.getClose());
            }

        }
    }
}
