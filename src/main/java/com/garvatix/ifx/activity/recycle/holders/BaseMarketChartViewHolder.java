/*
 * Holder for market rows with a mini candlestick chart, where any loading waits until the chart
 * view reports a width. Chart data and loading flags are reached through the adapter's
 * ChartDelegate, keyed by market id plus a secondary id (the holder's id), and the bar interval
 * comes from the shared MiniChartPeriodHelper. Attaching a market or price calls ensureMiniChart,
 * which either stores runnables that onSizeChange replays once a non-zero width arrives, or asks
 * Controller for historical prices sized to that width. Clicking the chart advances the stored
 * interval for this key.
 */
package com.garvatix.ifx.activity.recycle.holders;

import android.view.View;

import com.garvatix.chart.ChartCandleStickMini;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.recycle.base.BaseMarketAdapter;
import com.garvatix.ifx.activity.recycle.delegates.ChartDelegate;
import com.garvatix.ifx.activity.recycle.utils.MiniChartPeriodHelper;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.view.MiniChartView;

/**
 * ViewHolder base class for market items
 */
public abstract class BaseMarketChartViewHolder<DataType, AdapterType extends BaseMarketAdapter> extends BaseMarketViewHolder<DataType, AdapterType> implements MiniChartView.OnSizeChangeListener {

    public static final String TAG = "BaseMarketChartViewHolder";
    /**
     * Fetched from the adapter by class. The chart cache and loading flags queried through it are
     * keyed by market and secondary id rather than by holder.
     */
    private final ChartDelegate mDelegate;
    private final MiniChartPeriodHelper mPeriodHelper;
    /**
     * Last width reported by onSizeChange. 0 means no width has been reported yet and makes chart
     * work wait.
     */
    private int mChartWidth;
    /**
     * Replays ensureMiniChart once a width arrives. Unlike mRequestRunnable it is not cleared
     * after running, so it runs again on each later width change.
     */
    private Runnable mPrepareRunnable;
    /**
     * Replays a deferred history request, and is dropped after one attempt.
     */
    private Runnable mRequestRunnable;

    public final MiniChartView ChartView;
    View Progress;

    public BaseMarketChartViewHolder(View itemView, AdapterType adapter) {
        super(itemView, adapter);

        mDelegate = (ChartDelegate) adapter.getDelegate(ChartDelegate.class);
        mPeriodHelper = MiniChartPeriodHelper.getInstance();
        ChartView = (MiniChartView) itemView.findViewById(R.id.minichartview);
        Progress = itemView.findViewById(R.id.indicator);
        ChartView.setOnSizeChangeListener(this);

        ChartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // nextFor gives the next period index for this key. The progress indicator is
                // shown, the chart helper's recycle is called for the key, and the new interval is
                // stored.
                int periodIndex = mPeriodHelper.nextFor(getMarketId(), getSecondaryId());
                Progress.setVisibility(View.VISIBLE);
                mDelegate.getChartHelper().recycle(getMarketId(), getSecondaryId());
                mPeriodHelper.setMarketInterval(new PriceBarsInterval(mPeriodHelper.byIndex(periodIndex)), getMarketId(), getSecondaryId());
            }
        });
    }

    @Override
    public void setMarket(ApiMarketInformationDTO market) {
        super.setMarket(market);
        // Deferred work belongs to the previous market, so it is discarded when a new market is
        // set and cannot run against the wrong market.
        mPrepareRunnable = null;
        mRequestRunnable = null;
    }

    @Override
    public void onMarketAttach(ApiMarketInformationDTO market) {
        super.onMarketAttach(market);

        final ChartCandleStickMini chartData = getChart();

        // The caption is the label of the interval currently stored for this market key.
        ChartView.setCaption(mPeriodHelper.byValue(mPeriodHelper
                .getMarketInterval(getMarketId(), getSecondaryId()).getIntervalMillisec()));

        ChartView.setChartCandleStick(chartData);
        ChartView.setMarketId(getMarketId());
        ChartView.setPriceDecimalPlaces(getDecimalPlaces());

        ensureMiniChart(false);
    }

    @Override
    public void onPriceAttach(StreamingPriceDTO price) {
        super.onPriceAttach(price);

        final ChartCandleStickMini chartCandleStick = ChartView.getChartCandleStick();
        mPeriodHelper.getMarketInterval(getMarketId(), getSecondaryId());
        chartCandleStick.setCurrentPrice(price);

        // While no data is loaded, each arriving price triggers another load attempt.
        if (!chartCandleStick.isDataLoaded) {
            ensureMiniChart(false);
        }
    }

    @Override
    public void onSizeChange(int width, int height) {
        // Zero widths and repeats of the same width are ignored. The request runnable is skipped
        // if a load for this key is already running, but it is dropped either way.
        if (width != mChartWidth && width > 0) {
            mChartWidth = width;
            if (mPrepareRunnable != null) {
                mPrepareRunnable.run();
            }
            if (mRequestRunnable != null) {
                if (!mDelegate.isLoading(getMarketId(), getSecondaryId())) {
                    mRequestRunnable.run();
                }
                mRequestRunnable = null;
            }
        }
    }

    public void ensureMiniChart(boolean needInvalidate) {

        // The width is checked first because the request needs it to size the candle count. The
        // loading check comes next, then the null market check.
        if (mChartWidth == 0) {
            // parent is not ready yet to give size, wait
            toggleProgressBar(true);
            mPrepareRunnable = new Runnable() {
                @Override
                public void run() {
                    ensureMiniChart(false);
                }
            };
            return;
        }
        if (mDelegate.isLoading(getMarketId(), getSecondaryId())) {
            toggleProgressBar(true);
            return;
        }
        if (getMarket() == null) {
            return;
        }

        final ChartCandleStickMini chart = ChartView.getChartCandleStick();
        final PriceBarsInterval barsInterval = mPeriodHelper.getMarketInterval(getMarketId(), getSecondaryId());

        // Example: if the width fits 40 candles but only 25 are held, and Controller does not
        // report full history, more history is requested and isDataLoaded is cleared, so progress
        // shows. With 1 or fewer candles, or full history already held, no request is made.
        if (chart.isDataLoaded) {
            final int idealNumberOfCandles = chart.getMiniChartNumberOfCandles(mChartWidth);
            final int numberOfCandles = chart.getMarketData().getPriceCount();
            if (numberOfCandles > 1 && !Controller.getInstance().isAllHistoricalPriceData(
                    ChartView.getMarketId(),
                    ChartView.getMarketInterval(),
                    idealNumberOfCandles)) {
                if (numberOfCandles < idealNumberOfCandles) {
                    requestHistoricalPrices(barsInterval);
                    chart.isDataLoaded = false;
                }
            }
        } else {
            if (!mDelegate.isLoading(getMarketId(), getSecondaryId())) {
                requestHistoricalPrices(barsInterval);
            } else {
                ChartView.setCaption(mPeriodHelper.byValue(barsInterval.getIntervalMillisec()));
            }
        }
        if (needInvalidate) {
            ChartView.invalidate();
        }
        // Progress stays visible while the chart has no loaded data.
        toggleProgressBar(!chart.isDataLoaded);
    }

    private void toggleProgressBar(boolean enable) {
        final int newVisibility = enable ? View.VISIBLE : View.INVISIBLE;

        // Visibility is only set when it actually changes.
        if (newVisibility != Progress.getVisibility()) {
            Progress.setVisibility(newVisibility);
        }
    }

    public void requestHistoricalPrices(final PriceBarsInterval barsInterval) {

        if (mDelegate.isLoading(getMarketId(), getSecondaryId())) {
            return;
        }

        if (mChartWidth == 0) {
            // parent is not ready yet to give size, wait
            mRequestRunnable = new Runnable() {
                @Override
                public void run() {
                    requestHistoricalPrices(barsInterval);
                }
            };
            return;
        }

        // The loading flag is set before the request, so repeated calls for the same key return
        // early. The candle count sent to Controller is derived from the width and passed as a
        // string, with mDelegate handed along.
        mDelegate.setLoading(getMarketId(), getSecondaryId(), true);
        ChartView.setCaption(mPeriodHelper.byValue(barsInterval.getIntervalMillisec()));
        Controller.getInstance().requestHistoricalPrices(new int[]{getMarketId()}, barsInterval,
                String.valueOf(ChartView.getChartCandleStick().getMiniChartNumberOfCandles(mChartWidth)), mDelegate);
    }

    public void onIntervalChanged(PriceBarsInterval barsInterval) {
        Progress.setVisibility(View.VISIBLE);
        requestHistoricalPrices(barsInterval);
    }

    public ChartCandleStickMini getChart() {
        return mDelegate.getChartHelper().getChart(getMarketId(), getSecondaryId());
    }

    public long getSecondaryId() {
        // The secondary key is the holder's id, so two rows for one market with different ids keep
        // separate charts and intervals.
        return getId();
    }
}
