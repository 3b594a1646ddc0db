/*
 * Keeps the mini price charts in market list rows supplied with historical price bars while the
 * list is attached. onAttach registers for historical-price and interval-change events and starts
 * a timer that asks every bound holder to request bars for its own interval. onDetach undoes each
 * of those steps and dereferences the timer, so it must follow onAttach. Incoming bars are matched
 * against the pending (market, secondary id) pairs, pushed into the shared chart helper, and the
 * timer is kept at the shortest interval among the bound holders.
 */
package com.garvatix.ifx.activity.recycle.delegates;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;

import com.garvatix.chart.ChartCandleStickMini;
import com.garvatix.ciapi.core.dto.PriceBarDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.HistoricalPricesTimerHelper;
import com.garvatix.ifx.activity.recycle.base.BaseMarketAdapter;
import com.garvatix.ifx.activity.recycle.holders.BaseMarketChartViewHolder;
import com.garvatix.ifx.activity.recycle.utils.MiniChartPeriodHelper;
import com.garvatix.ifx.activity.recycle.utils.MiniChartsHolder;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.HistoricalPriceValue;
import com.garvatix.ifx.controller.listener.HistoricalPricesListener;
import com.garvatix.ifx.util.Common;

import java.util.ArrayList;
import java.util.List;

public class ChartDelegate<DataType, VH extends BaseMarketChartViewHolder, AdapterType extends BaseMarketAdapter>
        extends BaseDelegate<DataType, VH, AdapterType>
    implements HistoricalPricesListener, MiniChartPeriodHelper.OnMarketIntervalChangeListener {


    public static final String TAG = "ChartDelegate";


    /**
     * One main-looper handler shared by every instance and returned from getHandler.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    private HistoricalPricesTimerHelper mHistoricalTimer;
    /**
     * The pair whose interval is currently the shortest, as chosen in ensureMinVisibleInterval;
     * only responses for this pair are passed to the timer.
     */
    private Pair mMinIntervalKey;

    /**
     * Pairs with a request in flight. The array is replaced rather than edited on every change,
     * and it may hold the same pair more than once.
     */
    private Pair<Long, Long>[] mLoadingStates = new Pair[0];

    private final MiniChartPeriodHelper mPeriodHelper = MiniChartPeriodHelper.getInstance();
    /**
     * Field initializers run after the superclass constructor, so getContext already returns the
     * context here.
     */
    private final MiniChartsHolder mChartHelper = createMiniChartHelper();

    private final int mBackgroundResource;
    public ChartDelegate(Context context, AdapterType adapter) {
        super(context, adapter);

        TypedArray a = getContext().obtainStyledAttributes(R.styleable.MarketsListStyledAttrs);
        // Falls back to 0 when the theme lacks the attribute; the typed array is recycled right
        // after the read.
        mBackgroundResource = a.getResourceId(R.styleable.MarketsListStyledAttrs_marketListSelector, 0);
        a.recycle();
    }

    @Override
    public void onAttach() {
        super.onAttach();
        Controller controller = Controller.getInstance();
        controller.addHistoricalPricesListener(this);

        mPeriodHelper.addOnMarketIntervalChangeListener(this);
        mHistoricalTimer = new HistoricalPricesTimerHelper(new PriceBarsInterval(mPeriodHelper.getDefaultInterval()));
        // The holders are read at every tick, so rows bound after attachment are included, each
        // using its own market's interval from the period helper.
        mHistoricalTimer.setRequestHistoricalPricesListener(new HistoricalPricesTimerHelper.IRequestHistoricalPricesListener() {
            @Override
            public void requestHistoricalPrices() {
                BaseMarketAdapter adapter = getAdapter();
                ArrayList<BaseMarketChartViewHolder> holders = adapter.getHolders();
                for (BaseMarketChartViewHolder holder : holders) {
                    PriceBarsInterval interval = mPeriodHelper.getMarketInterval(
                            holder.getMarketId(), holder.getSecondaryId());
                    holder.requestHistoricalPrices(interval);
                }
            }
        });
        mHistoricalTimer.restartTimer();

    }




    @Override
    public void onDetach() {
        super.onDetach();

        Controller.getInstance().removeHistoricalPricesListener(this);

        mPeriodHelper.removeOnMarketIntervalChangeListener(this);

        mChartHelper.recycle();

        mHistoricalTimer.setRequestHistoricalPricesListener(null);
        mHistoricalTimer.cancelTask();


    }


    @Override
    public void onHolderBind(VH holder, DataType data, int position,
                             int positionRelative) {
        super.onHolderBind(holder, data, position, positionRelative);

        // Binding can change which markets are on screen, so the shortest interval is recomputed
        // on every bind.
        ensureMinVisibleInterval();
    }





    @Override
    public void updateHistoricalPrices(final PriceBarDTO[] priceBars,
                                       @Nullable final PriceBarDTO partialBar, final int marketId,
                                       final PriceBarsInterval interval, final String priceType) {

        updateHistoricalPrices(priceBars, partialBar, marketId, interval, priceType, false);
    }


    /**
     * Replays cached entries through the same path as live updates, passing along each entry's
     * reused flag; a null cache does nothing.
     */
    @Override
    public void updateHistoricalPrices(List<HistoricalPriceValue> cache) {
        int length = (cache != null) ? cache.size() : 0;
        for (int i = 0; i < length; i++) {
            final HistoricalPriceValue entry = cache.get(i);
            updateHistoricalPrices(entry.getPriceBars(), entry.getPartialBar(),
                    entry.getMarketId(),  entry.getInterval(), entry.getPriceType(),
                    entry.isReused());
        }
    }


    public void updateHistoricalPrices(PriceBarDTO[] priceBars, @Nullable PriceBarDTO partialBar,
                                       int marketId, PriceBarsInterval interval, String priceType, boolean isReused) {
        // Updates for markets that this adapter does not hold are ignored.
        boolean needHandle = ((BaseMarketAdapter)getAdapter()).haveMarketId(marketId);

        if (needHandle) {
            ArrayList<Pair> removals = new ArrayList<Pair>();
            //check all needed sec_market loading
            //allow duplication:
            for (Pair key : mLoadingStates) {
                // The loop walks the array captured when it started, so setLoading replacing
                // mLoadingStates inside it does not disturb the iteration. Every pending pair for
                // this market is served with the same bars, whatever its secondary id.
                if ((Long)key.first == marketId) {
                    setLoading(key, false);
                    onChartUpdate(priceBars, partialBar, key, interval);
                    removals.add(key);
                }
            }

            ArrayList<BaseMarketChartViewHolder> holders = getAdapter().holdersForMarketId(marketId);
            for (BaseMarketChartViewHolder holder : holders) {
                holder.ensureMiniChart(true);
            }


            ensureMinVisibleInterval();

            // The timer is told about the response only when it belongs to the pair whose interval
            // the timer currently runs on.
            if (removals.contains(mMinIntervalKey)) {
                mHistoricalTimer.onUpdateHistoricalPrices(partialBar, isReused);
            }
        }

    }


    private void onChartUpdate(PriceBarDTO[] priceBars, @Nullable PriceBarDTO partialBar, Pair<Long, Long> pair, PriceBarsInterval interval) {
        mChartHelper.updateHistoricalPrices(priceBars, partialBar, pair, interval);

    }









    /**
     * Picks the shortest interval among bound holders, keeping the first one on ties. Example:
     * holders on 60000 ms and 3600000 ms intervals give 60000 ms. With no holders, or before
     * onAttach has created the timer, nothing changes.
     */
    public void ensureMinVisibleInterval() {
        PriceBarsInterval minInterval = null;
        Pair pairForMin = null;
        BaseMarketAdapter adapter = getAdapter();
        ArrayList<BaseMarketChartViewHolder> holders = adapter.getHolders();
        for (BaseMarketChartViewHolder holder : holders) {
            Pair key = Pair.create(holder.getMarketId(), holder.getSecondaryId());
            PriceBarsInterval interval = mPeriodHelper.getMarketInterval(key);
            if (minInterval == null || minInterval.getIntervalMillisec() > interval.getIntervalMillisec()) {
                minInterval = interval;
                pairForMin = key;
            }
        }
        if (minInterval != null && pairForMin != null && mHistoricalTimer != null) {
            mMinIntervalKey = pairForMin;
            mHistoricalTimer.setInterval(minInterval);
        }

    }






    public void setLoading(long marketId, long impliedMarketId, boolean isLoading) {
        setLoading(Pair.create(marketId, impliedMarketId), isLoading);
    }

    /**
     * Adding appends to a copy that is one entry longer; removing drops the first equal pair and
     * ignores an absent one. Example: removing index 1 of three entries copies entry 0, then entry
     * 2 into slot 1, leaving two.
     */
    public void setLoading(Pair pair, boolean isLoading) {
        final int length = mLoadingStates.length;
        if (isLoading) {
            Pair[] loadings = new Pair[length + 1];
            System.arraycopy(mLoadingStates, 0, loadings, 0, length);
            loadings[length] = pair;
            mLoadingStates = loadings;
        } else {
            int index = Common.indexOf(mLoadingStates, pair);
            if (index != -1) {
                Pair[] states = new Pair[length - 1];
                System.arraycopy(mLoadingStates, 0, states, 0, index);
                System.arraycopy(mLoadingStates, index + 1, states, index, length - index  - 1);
                mLoadingStates = states;
            }
        }
    }

    /**
     * Pair equality compares both ids, so a pending request for another secondary id of the same
     * market does not count.
     */
    public boolean isLoading(long marketId, long secondaryId) {
        return Common.contains(mLoadingStates, Pair.create(marketId, secondaryId), false);

    }



    @Override
    public Handler getHandler() {
        return mHandler;
    }

    public MiniChartsHolder getChartHelper() {
        return mChartHelper;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the mini chart type key restyles the charts: the helper switches type, and each
        // bound chart view is redrawn through postInvalidate, which may be called off the main
        // thread. Every key still continues along the chain.
        if (key.equals("mini_chart_type_preference")) {
            getChartHelper().changeChartType(Controller.getInstance().getMiniChartType());
            final ArrayList<BaseMarketChartViewHolder> holders = getAdapter().getHolders();
            for (BaseMarketChartViewHolder holder : holders) {
                holder.ChartView.postInvalidate();
            }
        }
        super.onSharedPreferenceChanged(prefs, key);
    }


    private MiniChartsHolder createMiniChartHelper() {
        return new MiniChartsHolder(getContext());
    }




    /**
     * Any error clears every pending request, not only the one for the failing market.
     */
    @Override
    public void onError(Throwable error) {
        mLoadingStates = new Pair[0];

    }

    @Override
    public void handleException(ApiException apiException, byte code) {
        mLoadingStates = new Pair[0];

    }

    @Override
    public void showLatencyWarning() {

    }


    @Override
    public void logIn(int userId, String sessionId) {

    }


    /**
     * Only rows for this exact pair are updated, and only when their chart already holds data
     * whose period differs from the new interval; charts without loaded data are left alone.
     */
    @Override
    public void onMarketIntervalChangeListener(long marketId, long impliedMarketId, PriceBarsInterval interval) {
        final ArrayList<BaseMarketChartViewHolder> holders = getAdapter().getHolders();
        for (BaseMarketChartViewHolder holder : holders) {
            if (holder.getMarketId() == marketId && holder.getSecondaryId() == impliedMarketId) {
                ChartCandleStickMini chartCandleStick = holder.ChartView.getChartCandleStick();
                if (chartCandleStick != null &&
                        chartCandleStick.getMarketData() != null &&
                        chartCandleStick.getMarketData().getPeriod() != null
                        && chartCandleStick.getMarketData().getPeriod().getIntervalMillisec() != interval.getIntervalMillisec()) {
                    holder.onIntervalChanged(interval);

                }
            }
        }

    }

    public int getBackgroundResource() {
        return mBackgroundResource;
    }

}
