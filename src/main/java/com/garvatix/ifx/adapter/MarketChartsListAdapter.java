/*
 * Shows each streamed market as a row with buy and sell ticket prices, high and low, spread and a
 * candlestick mini chart. getView binds a StreamingPriceDTO into a recycled ViewsHolder, takes
 * that market's chart from MiniChartHelper, and sets click handling from the row's status summary.
 * Historical bars come in through updateHistoricalPrices and live ticks through marketUpdated.
 * Both reach the chart helper only for market ids that indexMap maps to an index below getCount.
 * Tapping a chart in the watch list moves that market to its next period in the shared
 * MiniChartPeriodHelper singleton and starts an AppAnalyzer measurement, which
 * updateHistoricalPrices stops when the bars arrive.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvatix.chart.ChartCandleStickMini;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.PriceBarDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.ThemeLanguageAwareListActivity;
import com.garvatix.ifx.activity.WatchListActivity;
import com.garvatix.ifx.activity.WatchListFragment;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.ListSelectionHelper;
import com.garvatix.ifx.activity.recycle.utils.MiniChartPeriodHelper;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.HistoricalPricesListener;
import com.garvatix.ifx.controller.listener.OnSpreadButtonListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;
import com.garvatix.ifx.view.MiniChartView;
import com.garvatix.ifx.view.TextViewWrapper;
import com.garvatix.ifx.view.TicketPriceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MarketChartsListAdapter extends MarketListAdapter {
	
	public static final long DEFAULT_CHART_INTERVAL = 900000;
	/**
	 * Gives the adapter its context. It is also cast to OnSpreadButtonListener when buy or sell is
	 * clicked, and checked against WatchListFragment before a chart-load measurement starts.
	 */
	private final ListSelectionHelper.IListSelectionHelperProvider mProvider;
	
	private final MiniChartHelper chartHelper;
    protected final int selectorDrawable;
	private final GridMarketStatusSelector selector;
	/**
	 * chartPeriodEntries and chartPeriodValues are parallel resource arrays: the display name at
	 * index i belongs to the millisecond value at the same index.
	 */
	private final String[] chartPeriodEntries;
	private final String[] chartPeriodValues;
	/**
	 * Returned by getPeriodIndexByValue when no value matches.
	 */
	private final int defaultPeriodIndex;
	private final String TAG = getClass().getSimpleName();
	/**
	 * Computed once in the constructor and sent as a string with every historical price request.
	 */
	private int minNumberOfCandles;
	
	public MarketChartsListAdapter(ListSelectionHelper.IListSelectionHelperProvider provider, int marketRowId) {
		super(provider.getContext(), marketRowId);
		mProvider = provider;
        context = provider.getContext();
        
 		chartPeriodValues = context.getResources().getStringArray(R.array.mini_chart_period_values);
		chartPeriodEntries = context.getResources().getStringArray(R.array.mini_chart_period_entries);
		defaultPeriodIndex = context.getResources().getInteger(R.integer.default_mini_chart_period_index);
		// A TypedArray has to be recycled after reading. getResourceId yields 0 when the theme
		// does not set marketListSelector.
		TypedArray styles = context.obtainStyledAttributes(R.styleable.MarketsListStyledAttrs);
        selectorDrawable = styles.getResourceId(R.styleable.MarketsListStyledAttrs_marketListSelector, 0);        
        styles.recycle();
        
        selector = new GridMarketStatusSelector(context);
        chartHelper = new MiniChartHelper(context);
		
		// Runs last in the constructor, after the context and the helpers exist, because it builds
		// a view from getContext().
		setMiniChartNumberOfCandles();
	}

    @Override
    @NonNull
	public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
		final ViewsHolder holder;
		final StreamingPriceDTO rowData = getItem(position);
        // A new row is inflated and its subviews are cached in a ViewsHolder stored as the view's
        // tag. A recycled row only reads the tag back, so every value below must be set again on
        // each bind.
        if (convertView == null) {
            convertView = inflater.inflate(marketRowId, null);
            
            holder = new ViewsHolder();
            
            holder.view = convertView.findViewById(R.id.container);
            holder.arrow = (ImageView) convertView.findViewById(R.id.price_direction_arrow);
            holder.buy = (TicketPriceView)convertView.findViewById(R.id.buy_button);
            holder.sell = (TicketPriceView)convertView.findViewById(R.id.sell_button);
            holder.high = (TextView) convertView.findViewById(R.id.high_price);
            holder.low = (TextView) convertView.findViewById(R.id.low_price);
            holder.spread = (TextView) convertView.findViewById(R.id.spread_label);
            holder.title = (TextView) convertView.findViewById(R.id.market_name);
            
            holder.miniChart = (MiniChartView) convertView.findViewById(R.id.minichartview);
            
            holder.indicator = convertView.findViewById(R.id.indicator);

            convertView.setTag(holder);
        } else {
            // get holder back...much faster than inflate
            holder = (ViewsHolder) convertView.getTag();
        }

        holder.view.setBackgroundResource(selectorDrawable);
        
        ApiMarketInformationDTO bean = getMarketInfo(rowData.getMarketId());
        // Price zoom on the ticket buttons is used only for FX markets that are not options.
        boolean isFxMarket = Common.isFXMarket(bean) && !Common.isOptionMarket(bean);
        holder.buy.setUseZoom(isFxMarket);
        holder.sell.setUseZoom(isFxMarket);
        
        holder.buy.setTitle(R.string.buy);
        holder.sell.setTitle(R.string.sell);
       
        final int dp = rowData.getPriceDecimalPlaces();
        holder.title.setText(rowData.getMarketName());
        
        // A negative high or low counts as not available and shows as an empty label instead of a
        // rounded price.
        holder.high.setText(rowData.getHigh() >= 0 ? Common.roundPrice(rowData.getHigh(), rowData.getPriceDecimalPlaces()) : "");
        holder.low.setText(rowData.getLow() >= 0 ? Common.roundPrice(rowData.getLow(), rowData.getPriceDecimalPlaces()) : "");
        holder.buy.setPriceDecimalPlaces(dp);
        holder.sell.setPriceDecimalPlaces(dp);
        holder.buy.setPrice(rowData.getOffer());
        holder.sell.setPrice(rowData.getBid());        
        final String spread = Common.calculateSpread(bean, rowData);
        holder.spread.setText(spread);

        // The chart is looked up by market id, not by position, so the same market gets the same
        // chart whatever row view shows it.
        final ChartCandleStickMini chart = chartHelper.getChart(rowData.getMarketId());

        holder.miniChart.setCaption(getCurrentChartPeriodName(rowData));
        holder.miniChart.setChartCandleStick(chart);
        holder.miniChart.setVisibility(View.VISIBLE);
        
        if (holder.indicator != null) {
        	holder.indicator.setVisibility(View.GONE);
        }
        
        holder.miniChart.getChartCandleStick().setCurrentPrice(rowData);
        holder.miniChart.setMarketId(rowData.getMarketId());
        holder.miniChart.setPriceDecimalPlaces(dp);
        
        // Tapping a chart to cycle its period works only when the adapter lives in a
        // WatchListActivity.
        if (getContext() instanceof WatchListActivity) {
        	holder.miniChart.setOnClickListener(new OnChartClickListener(rowData, holder.miniChart, holder.indicator));
        }
        
        checkMiniChart(holder.miniChart, holder.view.findViewById(R.id.indicator));
 		
        // The row is captured so that a click on the container reaches the hosting
        // ThemeLanguageAwareListActivity's onListItemClick as a normal list click. Other contexts
        // ignore the click.
        final View row = convertView;
 		holder.view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = getContext();
				if (context instanceof ThemeLanguageAwareListActivity) {
					ThemeLanguageAwareListActivity activity = (ThemeLanguageAwareListActivity) context;
					activity.onListItemClick(activity.getListView(), row, position, getItemId(position));
				}
			}
 		});
 		
 		// swallow clicks on the loading indicator
 		holder.indicator.setOnClickListener(new View.OnClickListener() {			
 			@Override
 			public void onClick(View v) {
			}
		});
 		
 		selector.applyMarketStatusStyle(holder, rowData.getStatusSummary(), rowData.getDirection(), rowData.getBidDirection(), rowData.getOfferDirection());
 		
        // Status 0 sends buy and sell to the provider's trade handlers. Status 2 makes both dial
        // customer service, and they are enabled only when a support phone number is set. Other
        // status values set no listener here, so a recycled row keeps the listener it had before.
        if (rowData.getStatusSummary() == 0) {
        	holder.sell.getButton().setOnClickListener(new OnSellClickListener(rowData.getMarketId()));
        	holder.buy.getButton().setOnClickListener(new OnBuyClickListener(rowData.getMarketId()));
        } else if (2 == rowData.getStatusSummary()) {
        	holder.sell.getButton().setOnClickListener(new DialClickListener());
        	holder.buy.getButton().setOnClickListener(new DialClickListener());
        	holder.sell.setEnabled(!TextUtils.isEmpty(Controller.getInstance().getSupportPhone()));
        	holder.buy.setEnabled(!TextUtils.isEmpty(Controller.getInstance().getSupportPhone()));
        }
        
       return convertView;
	}

	/**
	 * Called from onDestroy and renewMarketList to release every chart the helper holds.
	 */
	public void recycleCharts() {
		chartHelper.recycleCharts();
	}
	
	/**
	 * Builds a throwaway MiniChartView only to ask its chart how many candles fit in the minimum
	 * mini chart width.
	 */
	private void setMiniChartNumberOfCandles() {
		MiniChartView miniChartView = new MiniChartView(getContext());
		minNumberOfCandles = miniChartView.getChartCandleStick().getMiniChartNumberOfCandles(getMiniChartMinWidth());
	}
	
	/**
	 * Returned as a string because the controller's historical price request takes the candle
	 * count in that form.
	 */
	public String getMiniChartNumberOfCandles() {
		return String.valueOf(minNumberOfCandles);
	}
	
	/**
	 * Does nothing when the adapter no longer has a context.
	 */
	class DialClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			Context context = getContext();
			if (context != null) {
				ActivityHelper.requestCustomerServiceDialing(context);
			}
		}
	}
	
	/**
	 * Exposes the row's views to GridMarketStatusSelector through the BaseMarketViewHolder
	 * accessors. Sell is the main price view and buy is the additional one.
	 */
	private class ViewsHolder extends BaseMarketViewHolder {
		public View view;
        ImageView arrow;
        TextView title;
        TextView high;
        TextView low;
        TextView spread;
        TicketPriceView buy;
        TicketPriceView sell;
        MiniChartView miniChart;
        View indicator;
        
        @Override
        public IImageView getMarketStatusIconView() {
        	// The status icon is optional: a layout without price_direction_arrow gets null here.
        	return arrow != null ? new ImageViewWrapper(arrow) : null; 
        }
        
        @Override
        public ITextView getMarketNameView() {
        	return new TextViewWrapper(title);
        }
        
        @Override
        public ITextView getPriceView() {
        	return sell;
        }
        
        @Override
        public ITextView getAdditionalPriceView() {
        	return buy;
        }
        
        /**
         * Built lazily once per holder as an unmodifiable list of sell then buy. This works
         * because the holder's buttons never change after inflation.
         */
        private List<IView> actives = null;
        
        @Override
        public List<IView> getActiveElements() {
        	if (actives == null) {
        		actives = new ArrayList<IView>(2);
        		actives.add(sell);
        		actives.add(buy);
        		actives = Collections.unmodifiableList(actives);
        	}
        	return actives;
        }
	}
	
	/**
	 * Holds the DTO, chart and indicator of the row as they were at bind time.
	 */
	private class OnChartClickListener implements View.OnClickListener {

		private final StreamingPriceDTO bean;
		private final MiniChartView miniChart;
		private final View indicator;

		public OnChartClickListener(StreamingPriceDTO bean, MiniChartView miniChart, View indicator) {
			this.bean = bean;
			this.miniChart = miniChart;
			this.indicator = indicator;
		}

		@Override
		public void onClick(View v) {
			// The period has to advance first so that getCurrentChartPeriod below reads the new
			// interval.
			setNextPeriodIndex(bean);
			// With a loading indicator, the chart is swapped for it. Without one, the chart is
			// hidden and shown again in the same call.
			if (indicator != null) {
				indicator.setVisibility(View.VISIBLE);
				miniChart.setVisibility(View.GONE);
			} else {
				miniChart.setVisibility(View.GONE);
				miniChart.setVisibility(View.VISIBLE);
			}
			// Drops this market's chart held by the helper, then updates the caption for the new
			// period.
			chartHelper.recycleChart(bean.getMarketId());
			requestHistoricalPrices(getCurrentChartPeriod(bean), miniChart, bean);
		}
		
	}
	
	@Override
	public void updateHistoricalPrices(PriceBarDTO[] pb, @Nullable PriceBarDTO minMax, int marketId, PriceBarsInterval interval, String priseBarType) {
		// Bars for a market with no row, or whose mapped index is at or past getCount, are
		// ignored. For example, if market 42 maps to index 5 while the list holds 3 items, nothing
		// changes.
		if (indexMap.containsKey(marketId) && indexMap.get(marketId) < getCount()) {
			chartHelper.updateHistoricalPrices(pb, minMax, marketId, interval);
			notifyDataSetChanged();
			if (getMarketInfo(marketId) != null) {
				// Builds the same kind of key as requestHistoricalPrices from the market name and
				// the interval's period name, and stops that measurement.
				AppAnalyzer.GroupKey key = AppAnalyzer.getMiniChartPeriodKey(AppAnalyzer.KEY_MINI_CHART_LOAD, getMarketInfo(marketId).getName(), getPeriodNameByValue(interval.getIntervalMillisec()));
				AppAnalyzer.stop(key);
			}
		}
	}

	@Override
	public void marketUpdated(StreamingPriceDTO rowData) {
		// Null updates are dropped before the base adapter sees them.
		if (rowData == null) {
			return;
		}
		
		super.marketUpdated(rowData);
		
		if (indexMap.containsKey(rowData.getMarketId()) && indexMap.get(rowData.getMarketId()) < getCount()) {
			chartHelper.marketUpdated(rowData);
		}
	}
	
	@Override
	public void onDestroy() {
		recycleCharts();
	}

	/**
	 * Unlike renewMarketList, this keeps the existing charts. Both casts require the context to be
	 * a ThemeLanguageAwareActivity, or a ClassCastException follows.
	 */
	@Override
	public void restoreMarketList(int[] markets, PriceBarsInterval interval, String priseBarType, HistoricalPricesListener historicalPricesListener) {
		((ThemeLanguageAwareActivity) getContext()).getController().requestHistoricalPrices(markets, interval, getMiniChartNumberOfCandles(), priseBarType, historicalPricesListener);
	}

	@Override
	public void renewMarketList(int[] markets, PriceBarsInterval interval, String priseBarType, HistoricalPricesListener historicalPricesListener) {
		recycleCharts();
		((ThemeLanguageAwareActivity) getContext()).getController().requestHistoricalPrices(markets, interval, getMiniChartNumberOfCandles(), priseBarType, historicalPricesListener);
	}

	/**
	 * The market id is used for both key arguments of the period helper. nextFor gives the next
	 * period index, and byIndex turns it into the interval stored for the market.
	 */
	protected void setNextPeriodIndex(StreamingPriceDTO bean) {
		MiniChartPeriodHelper chartPeriod = MiniChartPeriodHelper.getInstance();
		long oldParent = bean.getMarketId();
		int newIndex = chartPeriod.nextFor(oldParent, oldParent);
		chartPeriod.setMarketInterval(new PriceBarsInterval(chartPeriod.byIndex(newIndex)), oldParent, oldParent);
	}
	
	/**
	 * Turns the market's current interval in milliseconds into its display name through the period
	 * helper.
	 */
	private String getCurrentChartPeriodName(StreamingPriceDTO bean) {
		return MiniChartPeriodHelper.getInstance().byValue(getCurrentChartPeriod(bean));
	}

	
	/**
	 * Linear scan with string equality against the resource values. Falls back to
	 * defaultPeriodIndex, including when the array is null.
	 */
	private int getPeriodIndexByValue(String period) {
		if (chartPeriodValues != null) {
			for (int i = 0; i < chartPeriodValues.length; i++) {
				if (chartPeriodValues[i].equals(period)) {
					return i;
				}
			}
		}
		
		return defaultPeriodIndex;
	}
	
	/**
	 * Updates the caption right away. An AppAnalyzer load measurement starts only when the
	 * provider is a WatchListFragment.
	 */
	private void requestHistoricalPrices(long timeInterval, MiniChartView miniChart, StreamingPriceDTO bean) {
		miniChart.setCaption(getCurrentChartPeriodName(bean));
		if (mProvider instanceof WatchListFragment) {
			AppAnalyzer.GroupKey key = AppAnalyzer.getMiniChartPeriodKey(AppAnalyzer.KEY_MINI_CHART_LOAD, bean.getMarketName(), getPeriodNameByValue(timeInterval));
			AppAnalyzer.start(key);
		}
	}
	
	protected long getCurrentChartPeriod(StreamingPriceDTO bean) {
		return MiniChartPeriodHelper.getInstance().getMarketInterval(bean.getMarketId(), bean.getMarketId()).getIntervalMillisec();
	}
	
	/**
	 * Each value is parsed as a long, so every entry in the values array must be numeric, and the
	 * entries array must be at least as long. An unmatched value falls back to its own digits:
	 * 60000 with no matching entry returns "60000".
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

	/**
	 * Reads the chart type from the Controller singleton, applies it to all charts, then redraws
	 * so visible rows pick it up.
	 */
	@Override
	public void changeChartType() {
		int type = Controller.getInstance().getMiniChartType();
		chartHelper.changeChartType(type);
		notifyDataSetChanged(); 
	}
	
	/**
	 * The provider is cast when the click happens, so it must implement OnSpreadButtonListener or
	 * the click throws. The same holds for OnSellClickListener below.
	 */
	private class OnBuyClickListener implements View.OnClickListener {

		private final int marketId;
		
		private OnBuyClickListener(int marketId) {
			this.marketId = marketId;
		}

		@Override
		public void onClick(View v) {
			((OnSpreadButtonListener) mProvider).onBuyClick(v, marketId);
		}
	}
	
	private class OnSellClickListener implements View.OnClickListener {

		private final int marketId;
		
		private OnSellClickListener(int marketId) {
			this.marketId = marketId;
		}

		@Override
		public void onClick(View v) {
			((OnSpreadButtonListener) mProvider).onSellClick(v, marketId);
		}
	}
	
}
