/*
 * Builds the grid cell for one open position and a mini candlestick chart inside it. Each cell is
 * inflated once or reused through a ViewHolder stored in the view's tag. It is then filled with
 * the market name, current and open prices, unrealised P&L, direction and quantity. Charts come
 * from a shared PositionsMiniChartHelper, keyed by market id for amalgamated positions and by
 * order id otherwise. Each position keeps a period index into two parallel resource arrays;
 * tapping the chart advances it and asks the Controller singleton for historical prices, with the
 * hosting Context as the HistoricalPricesListener. getView reads the inherited adapter, so
 * setAdapter must run before any cell is built.
 */
package com.garvatix.ifx.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvatix.Log;
import com.garvatix.chart.ChartCandleStickMini;
import com.garvatix.chart.objects.ActiveOrderChartObject;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.helper.ListSelectionHelper;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.HistoricalPricesListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.MiniChartView;
import com.garvatix.ifx.view.TextViewWrapper;

import java.util.ArrayList;
import java.util.List;

class PositionAdapterGridHelper extends PositionAdapterHelper {

    private final String TAG = getClass().getSimpleName();

    /**
     * Number of candles that fit the screen width minus the price column. It is computed once in
     * the constructor and sent, as a string, with every period-change request.
     */
    private int minNumberOfCandles;

    /**
     * chartPeriodValues and chartPeriodEntries are parallel: index i of the values (an interval in
     * milliseconds, kept as text) is shown with the name at index i of the entries.
     */
    private final String[] chartPeriodValues;
    private final String[] chartPeriodEntries;
    /**
     * Used when the chart has no interval yet (0), or when its interval matches none of
     * chartPeriodValues.
     */
    private final int defaultPeriodIndex;

    /**
     * Returned by getCurrentChartPeriod when the index is out of range or the value at that index
     * cannot be parsed.
     */
    private static final long DEFAULT_CHART_INTERVAL = 900000; // in milliseconds ... 15 minutes

    /**
     * Applied as the background of every cell; it is 0 when the theme does not define the
     * attribute.
     */
    private final int selectorDrawable;
    /**
     * Text colours for the buy and sell labels; both fall back to black when the theme lacks them.
     */
    private final int valueUpColor;
    private final int valueDownColor;

    /**
     * Styles the status arrow, price and P&L views of a holder as the last step of getView.
     */
    final GridMarketStatusSelector selector;

    final PositionsMiniChartHelper chartHelper;

    public PositionAdapterGridHelper(Context context) {
        super(context);

        chartPeriodValues = context.getResources().getStringArray(R.array.mini_chart_period_values);
        chartPeriodEntries = context.getResources().getStringArray(R.array.mini_chart_period_entries);
        defaultPeriodIndex = context.getResources().getInteger(R.integer.default_mini_chart_period_index);

        TypedArray styledAttributes = context.obtainStyledAttributes(R.styleable.MarketsListStyledAttrs);
        selectorDrawable = styledAttributes.getResourceId(R.styleable.MarketsListStyledAttrs_marketListSelector, 0);
        styledAttributes.recycle();

        TypedArray tradeStyledAttributes = context.obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        valueUpColor = tradeStyledAttributes.getColor(R.styleable.TradeStyledAttrs_valueUpColor, Color.BLACK);
        valueDownColor = tradeStyledAttributes.getColor(R.styleable.TradeStyledAttrs_valueDownColor, Color.BLACK);
        tradeStyledAttributes.recycle();

        selector = new PlaneMarketStatusSelector(context);

        this.chartHelper = new PositionsMiniChartHelper(context, false);

        // This needs the context set by super, so it comes after that call; it measures candle
        // capacity once for the whole adapter.
        setMiniChartNumberOfCandles();
    }

    @Override
    public View getView(final int position, final ListSelectionHelper helper, View resultView, boolean isSelector) {
        ViewHolder holder;

        // The holder caches the looked-up child views in the tag, so a recycled view skips the
        // findViewById calls.
        if (resultView == null) {
            resultView = ((Activity) context).getLayoutInflater().inflate(R.layout.section_position_ticket_cell, null);

            holder = new ViewHolder();

            holder.container = resultView.findViewById(R.id.container);
            holder.arrow = (ImageView) resultView.findViewById(R.id.price_direction_arrow);
            holder.title = (TextView) resultView.findViewById(R.id.market_name);
            holder.currentPrice = (FlatPriceView) resultView.findViewById(R.id.ticket_current_price);
            holder.direction = (TextView) resultView.findViewById(R.id.ticket_direction);
            holder.pnl = (FlatPriceView) resultView.findViewById(R.id.ticket_pnl);
            holder.openPrice = (FlatPriceView) resultView.findViewById(R.id.ticket_open_price);
            holder.quantity = (TextView) resultView.findViewById(R.id.ticket_quantity);
            holder.miniChart = (MiniChartView) resultView.findViewById(R.id.minichartview);
            holder.indicator = resultView.findViewById(R.id.indicator);

            resultView.setTag(holder);
        } else {
            holder = (ViewHolder) resultView.getTag();
        }

        // Set on every bind, so new and recycled cells both get it.
        resultView.setBackgroundResource(selectorDrawable);

        final OpenPositionsAdapterDTO item = adapter.getItem(position);
        final ApiMarketInformationDTO market = adapter.getMarketInfo(item.getMarketId());

        // Amalgamated positions share one chart per market; other positions get their own chart
        // per order.
        final ChartCandleStickMini chartMiniFromService = chartHelper.getChart(item.isAmalgamated() ? item.getMarketId() : item.getOrderId(), item.getMarketId());
        // An interval of 0 means the chart has no period yet, so the default is used. Otherwise
        // the interval is matched as text, e.g. 900000 is looked up as "900000".
        if (chartMiniFromService.getMarketData().getPeriod().getIntervalMillisec() == 0) {
            item.setCurrentPeriodIndex(defaultPeriodIndex);
        } else {
            item.setCurrentPeriodIndex(getPeriodIndexByValue("" + chartMiniFromService.getMarketData().getPeriod().getIntervalMillisec()));
        }
        if (item.getCurrentPeriodIndex() == -1) {
            item.setCurrentPeriodIndex(defaultPeriodIndex);
        }
        // Gives a blank caption when the index falls outside chartPeriodEntries.
        holder.miniChart.setCaption(getCurrentChartPeriodName(item));
        holder.miniChart.setChartCandleStick(chartMiniFromService, false);
        // The chart is shown and the indicator hidden here; checkMiniChart just below can show the
        // indicator again while data is loading.
        holder.miniChart.setVisibility(View.VISIBLE);
        holder.indicator.setVisibility(View.GONE);

        holder.miniChart.getChartCandleStick().setCurrentPrice(item.getCurrentPrice());
        holder.miniChart.setMarketId(item.getMarketId());
        holder.miniChart.setPriceDecimalPlaces(item.getPriceDecimalPlaces());
        // A new listener is attached on each bind, so a recycled view always acts on the item it
        // currently shows.
        holder.miniChart.setOnClickListener(new OnChartClickListener(item, holder.miniChart, resultView.findViewById(R.id.indicator)));

        checkMiniChart(holder.miniChart, holder.container.findViewById(R.id.indicator));

        if (market != null) {
            holder.title.setText(market.getName());
            // Price zoom is turned on only for FX markets that are not option markets. When market
            // info is missing, only the title is cleared and the zoom flags keep their earlier
            // values.
            final boolean useZoom = Common.isFXMarket(market) && !Common.isOptionMarket(market);
            holder.currentPrice.setUseZoom(useZoom);
            holder.openPrice.setUseZoom(useZoom);
        } else {
            holder.title.setText("");
        }

        Common.applyPriceToView(item.getCurrentPrice(), holder.currentPrice, item.getPriceDecimalPlaces());
        Common.applyPriceToView(item.getPriceDouble(), holder.openPrice, item.getPriceDecimalPlaces());

        // pnl stays -1 when there is no P&L. Otherwise it is -1 when PnL is below Common.EPS and 1
        // at or above it; for example a PnL of exactly 0 gives -1.
        Common.PnLInfo pnlInfo = Common.calculatePnL(item, market);
        int pnl = -1;
        if (!pnlInfo.Empty) {
            pnl = (pnlInfo.PnL < Common.EPS) ? -1 : 1;
            final String pnlText = context.getString(R.string.un_p_and_l);
            final String pnlValue = " " + pnlText + "  " + pnlInfo.PnlCurrency + " " + Common.formatMoney(pnlInfo.PnL) + " ";

            StyleSpan bold = new StyleSpan(Typeface.BOLD);
            SpannableStringBuilder str = new SpannableStringBuilder(pnlValue);
            // Bold starts at index pnlText.length()+1, just after the leading space and the label,
            // so it covers the separator, the currency and the amount. For a 3-character label,
            // bold begins at index 4.
            str.setSpan(bold, pnlText.length() + 1, pnlValue.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            holder.pnl.setText(str);
        } else {
            holder.pnl.setText("");
        }

        // Exact, case-sensitive match: any other value is shown as sell. getDirection() must not
        // be null, or equals throws.
        if (item.getDirection().equals("buy")) {
            holder.direction.setText(R.string.buy);
            holder.direction.setTextColor(valueUpColor);
        } else {
            holder.direction.setText(R.string.sell);
            holder.direction.setTextColor(valueDownColor);
        }

        holder.quantity.setText(Common.decimalFormat(item.getQuantity()));

        resultView.setClickable(true);

        resultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        resultView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The context must be a ThemeLanguageAwareActivity for this cast; returning true
                // consumes the long press.
                adapter.openReTradeDialog((ThemeLanguageAwareActivity) context, item);
                return true;
            }
        });

        // Touch handling for row selection is delegated to the ListSelectionHelper passed in.
        resultView.setOnTouchListener(helper.getOnTouchListener());

        holder.indicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // pnl is the sign worked out above, -1 or 1.
        selector.applyMarketStatusStyle(holder, item.getMarketStatusSummary(),
                item.getArrowDirection(), item.getPriceDirection(), 0, pnl, 1);

        return resultView;
    }

    public void marketUpdated(StreamingPriceDTO dto) {
        // Forwards streaming prices to the shared chart helper, which owns every chart.
        chartHelper.marketUpdated(dto);
    }

    public void recycleCharts() {
        chartHelper.recycleCharts();
    }

    public void changeChartType() {
        // The chart type is read from the Controller when this is called, not cached here.
        chartHelper.changeChartType(Controller.getInstance().getMiniChartType());
    }

    /**
     * Replaces the order overlay on this position's chart with a single object built from the
     * position. Existing orders are cleared first, so repeated calls do not pile up copies.
     * Without market info it returns and leaves the chart unchanged.
     */
    public void updatePositionsForCharts(OpenPositionsAdapterDTO position, ApiMarketInformationDTO apiMarketInformationDTO) {
        if (apiMarketInformationDTO == null) return;

        List<ActiveOrderChartObject> orderObjects = new ArrayList<ActiveOrderChartObject>();
        orderObjects.add(ActiveOrderChartObject.getActiveOrderObjectFromPosition(null, context, position, apiMarketInformationDTO, false, false));

        final ChartCandleStickMini chart =
                chartHelper.getChart(position.isAmalgamated() ? position.getMarketId() : position.getOrderId(), position.getMarketId());

        chart.clearOrders();
        chart.addOrders(orderObjects);
    }

    /**
     * The MiniChartView is created only to use its chart's candles-per-width calculation; it is
     * never attached to a layout.
     */
    private void setMiniChartNumberOfCandles() {
        MiniChartView chartView = new MiniChartView(context);
        minNumberOfCandles = chartView.getChartCandleStick().getMiniChartNumberOfCandles(getMiniChartMinWidth());
    }

    /**
     * Returned as a string because the historical-price request takes the candle count that way.
     */
    public String getMiniChartNumberOfCandles() {
        return String.valueOf(minNumberOfCandles);
    }

    /**
     * Full display width in pixels minus the fixed price-column dimension; for example, 1080 px
     * with a 300 px column gives 780.
     */
    public int getMiniChartMinWidth() {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int priceWidth = context.getResources().getDimensionPixelSize(R.dimen.market_ticket_cell_prices);
        return metrics.widthPixels - priceWidth;
    }

    /**
     * Asks for more history when a loaded chart holds fewer candles than fit its current width. A
     * request needs all four conditions: the context is a listener, more than one candle is
     * loaded, the Controller does not already have all the data, and the count is below capacity.
     * For example, capacity 60 with 40 loaded requests 60. Clearing isDataLoaded then shows the
     * indicator until new data arrives.
     */
    private void checkMiniChart(MiniChartView miniChartView, View indicator) {
        final ChartCandleStickMini chartCandleStickMini = miniChartView.getChartCandleStick();
        final Context context = this.context;

        if (chartCandleStickMini.isDataLoaded) {
            final int currentMiniChartWidth = chartCandleStickMini.getMiniChartNumberOfCandles(miniChartView.getWidth());
            final int currentNumberOfCandles = chartCandleStickMini.getMarketData().getPriceCount();

            if (context instanceof HistoricalPricesListener
                    && currentNumberOfCandles > 1
                    && !Controller.getInstance().isAllHistoricalPriceData(miniChartView.getMarketId(), miniChartView.getMarketInterval(), currentMiniChartWidth)
                    && currentNumberOfCandles < currentMiniChartWidth
                    ) {

                Controller.getInstance().requestHistoricalPrices(
                        new int[] { miniChartView.getMarketId() },
                        miniChartView.getMarketInterval(),
                        String.valueOf(currentMiniChartWidth),
                        (HistoricalPricesListener) context
                );

                chartCandleStickMini.isDataLoaded = false;
            }
        }

        // The indicator is visible exactly while the chart is not loaded; a null indicator is
        // skipped.
        if (indicator != null) {
            indicator.setVisibility(chartCandleStickMini.isDataLoaded ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Advances the index and wraps to 0 after the last value; with 4 values, 3 becomes 0 and 1
     * becomes 2. If chartPeriodValues is null, the index is left as it is.
     */
    private void setNextPeriodIndex(OpenPositionsAdapterDTO openPositionsAdapterDTO) {
        if (chartPeriodValues != null) {
            openPositionsAdapterDTO.setCurrentPeriodIndex(openPositionsAdapterDTO.getCurrentPeriodIndex() >= chartPeriodValues.length - 1 ? 0 : openPositionsAdapterDTO.getCurrentPeriodIndex() + 1);
        }
    }

    /**
     * Returns an empty string for any index outside the entries, including -1.
     */
    private String getCurrentChartPeriodName(OpenPositionsAdapterDTO openPositionsAdapterDTO) {
        return chartPeriodEntries != null
                && openPositionsAdapterDTO.getCurrentPeriodIndex() >= 0
                && openPositionsAdapterDTO.getCurrentPeriodIndex() < chartPeriodEntries.length ?
                chartPeriodEntries[openPositionsAdapterDTO.getCurrentPeriodIndex()] : "";
    }

    /**
     * Linear search by exact string equality. When nothing matches it returns defaultPeriodIndex,
     * not -1.
     */
    private int getPeriodIndexByValue(final String value) {
        if (chartPeriodValues != null) {
            for (int i = 0; i < chartPeriodValues.length; i++) {
                if (chartPeriodValues[i].equals(value)) {
                    return i;
                }
            }
        }

        return defaultPeriodIndex;
    }

    /**
     * Compares numerically, so every entry in chartPeriodValues must parse as a long, or
     * Long.valueOf throws here. With no match, the raw number is returned as text, e.g. 123 gives
     * "123".
     */
    private String getPeriodNameByValue(long value) {
        if (chartPeriodEntries != null && chartPeriodValues != null) {
            for (int i = 0; i < chartPeriodValues.length; i++) {
                if (Long.valueOf(chartPeriodValues[i]) == value) {
                    return chartPeriodEntries[i];
                }
            }
        }

        return String.valueOf(value);
    }

    private long getCurrentChartPeriod(OpenPositionsAdapterDTO openPositionsAdapterDTO) {
        if (chartPeriodValues != null
                && openPositionsAdapterDTO.getCurrentPeriodIndex() >= 0
                && openPositionsAdapterDTO.getCurrentPeriodIndex() < chartPeriodValues.length) {

            String value = chartPeriodValues[openPositionsAdapterDTO.getCurrentPeriodIndex()];

            try {
                // Long.decode also accepts hex ("0x") and reads a leading 0 as octal, so plain
                // decimal values without leading zeros parse as intended. A parse failure is
                // logged and falls through to the default.
                return Long.decode(value);
            } catch (NumberFormatException e) {
                Log.chart(TAG, "Can't parse period interval, wrong value is '" + value + "'");
            }
        }

        return DEFAULT_CHART_INTERVAL;
    }

    /**
     * The caption changes right away, even when the context is not a listener and nothing is
     * requested. Analytics timing starts only when market info is known. The request uses the
     * fixed candle count from the constructor, not the chart's current width, and passes the
     * literal "MID".
     */
    private void requestHistoricalPrices(long interval, MiniChartView miniChartView, OpenPositionsAdapterDTO openPositionsAdapterDTO) {
        miniChartView.setCaption(getCurrentChartPeriodName(openPositionsAdapterDTO));

        if (context instanceof HistoricalPricesListener) {
            if (adapter.getMarketInfo(openPositionsAdapterDTO.getMarketId()) != null) {
                AppAnalyzer.start(
                        AppAnalyzer.getMiniChartPeriodKey(AppAnalyzer.KEY_MINI_CHART_LOAD,
                                adapter.getMarketInfo(openPositionsAdapterDTO.getMarketId()).getName(),
                                getPeriodNameByValue(interval)
                        )
                );
            }

            Controller.getInstance().requestHistoricalPrices(
                    new int[] { openPositionsAdapterDTO.getMarketId() },
                    new PriceBarsInterval(interval),
                    getMiniChartNumberOfCandles(),
                    "MID",
                    (HistoricalPricesListener) context
            );
        }
    }

    /**
     * Exposes the cell views to the selector through the ITextView and IImageView interfaces. The
     * arrow and title get a new wrapper on each call; the FlatPriceViews are returned directly.
     */
    private class ViewHolder extends BaseMarketViewHolder {
        View container;
        ImageView arrow;
        TextView title;
        FlatPriceView currentPrice;
        TextView direction;
        FlatPriceView pnl;
        FlatPriceView openPrice;
        TextView quantity;
        MiniChartView miniChart;
        View indicator;

        @Override
        public IImageView getMarketStatusIconView() {
            return new ImageViewWrapper(arrow);
        }

        @Override
        public ITextView getMarketNameView() {
            return new TextViewWrapper(title);
        }

        @Override
        public ITextView getPriceView() {
            return currentPrice;
        }

        @Override
        public ITextView getChangeView() {
            return pnl;
        }
    }

    private class OnChartClickListener implements View.OnClickListener {

        private final OpenPositionsAdapterDTO bean;
        private final MiniChartView miniChart;
        private final View indicator;

        OnChartClickListener(OpenPositionsAdapterDTO bean, MiniChartView miniChartView, View indicator) {
            this.bean = bean;
            this.miniChart = miniChartView;
            this.indicator = indicator;
        }

        @Override
        public void onClick(View view) {
            // The index is advanced first, so the caption and the request both use the new period.
            setNextPeriodIndex(bean);

            // When there is an indicator, the chart is hidden and the indicator shown until data
            // arrives. Without one, the chart is set to GONE and then back to VISIBLE.
            if(indicator != null) {
                indicator.setVisibility(View.VISIBLE);
                miniChart.setVisibility(View.GONE);
            } else {
                this.miniChart.setVisibility(View.GONE);
                this.miniChart.setVisibility(View.VISIBLE);
            }

            requestHistoricalPrices(getCurrentChartPeriod(bean), miniChart, bean);
        }
    }

}
