/*
 * Binds a list of streaming market prices to an Android list and merges market information and
 * live price ticks into the item objects already shown, rather than replacing them. Items are
 * found by market id through indexMap. Updates reach updatePrices only when indexMap holds the
 * market at a position still inside the adapter. sort reorders items with MarketComparator and
 * then rebuilds indexMap, so position lookups by id stay correct. Mini chart rows compare their
 * loaded bars with how many candles fit their width, and ask the Controller for more history when
 * they fall short.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.garvatix.chart.ChartCandleStickMini;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.PriceBarDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.HistoricalPricesListener;
import com.garvatix.ifx.view.MiniChartView;

import java.util.List;

public abstract class MarketListAdapter extends ChangeFieldAdapter<StreamingPriceDTO> {

    /**
     * Taken from the system service once; subclasses use it to inflate marketRowId rows.
     */
    protected final LayoutInflater      inflater;
    /**
     * Layout resource for a row, also handed to the superclass together with R.id.market_name.
     */
    final int                           marketRowId;
    /**
     * When true, addMarketInfo sorts the list once market info exists for every item.
     */
    private boolean needSort = false;

    public MarketListAdapter(Context context, int marketRowId) {
        super(context, marketRowId, R.id.market_name);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.marketRowId = marketRowId;
    }

    /**
     * Builds a new array in position order; an empty adapter gives a zero-length array. The array
     * holds the adapter's own item objects, so changing an element changes the row it backs.
     */
    public StreamingPriceDTO[] getItems(){
        final StreamingPriceDTO[] items = new StreamingPriceDTO[this.getCount()];
        for(int iter =0; iter < this.getCount(); iter ++){
            items[iter] = getItem(iter);
        }
        return items;
    }

    /**
     * Checks history only while the chart reports loaded data. A request is made when the context
     * is a HistoricalPricesListener, more than one bar is loaded, the Controller does not report
     * all data for this market, interval and candle count, and fewer bars are loaded than fit.
     * Example: the width fits 30 candles and 12 bars are loaded, so 30 bars are requested.
     */
    protected void checkMiniChart(MiniChartView miniChartView, View progressView){
        final ChartCandleStickMini chartCandleStickMini = miniChartView.getChartCandleStick();
        final Context context = getContext();
        if(chartCandleStickMini.isDataLoaded){
            final int numberOfCandles = chartCandleStickMini.getMiniChartNumberOfCandles(miniChartView.getWidth());
            final int countPriceData = chartCandleStickMini.getMarketData().getPriceCount();
            if(context instanceof HistoricalPricesListener){
                if(countPriceData > 1 && !Controller.getInstance().isAllHistoricalPriceData
                        (miniChartView.getMarketId(), miniChartView.getMarketInterval(), numberOfCandles)
                        && countPriceData < numberOfCandles) {
                    Controller.getInstance().requestHistoricalPrices(
                            new int[]{miniChartView.getMarketId()},
                            miniChartView.getMarketInterval(),
                            String.valueOf(numberOfCandles),
                            (HistoricalPricesListener) context);
                    // Clearing the flag marks the chart as waiting, so the progress view below is
                    // shown and later calls skip the request until data is loaded again.
                    chartCandleStickMini.isDataLoaded = false;
                }
            }
        }


        // progressView may be null; when present it is visible only while the chart has no loaded
        // data.
        if(progressView!=null){
            progressView.setVisibility((chartCandleStickMini.isDataLoaded)?View.GONE:View.VISIBLE);
        }

    }

    /**
     * Space left for the mini chart is the screen width in pixels minus the price cell dimension.
     * Example: a 1080 px screen and a 360 px cell give 720.
     */
    public int getMiniChartMinWidth(){
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        final int marketTicketCellPricesWidth = getContext().getResources().getDimensionPixelSize(R.dimen.market_ticket_cell_prices);
        return metrics.widthPixels - marketTicketCellPricesWidth;
    }

    /**
     * The id is the market id, so row ids follow markets rather than positions.
     */
    @Override
    public long getItemId( int position) {
        return getItem(position).getMarketId();
    }

    @Override
    public int getMarketId(int position) {
        return (int)getItemId(position);
    }

    @Override
    public long getItemId(StreamingPriceDTO item) {
        return item.getMarketId();
    }

    /**
     * The passed item is swapped for the adapter's instance at the indexed position, so names and
     * decimal places land on the object the list shows. Nothing happens if the market is not
     * indexed or its index is past getCount. A non-numeric decimal places string makes parseInt
     * throw NumberFormatException.
     */
    @Override
    protected void applyMarketInfo(ApiMarketInformationDTO dto, StreamingPriceDTO item) {
        int id = item.getMarketId();
        if(indexMap.containsKey(id) && indexMap.get(id) < getCount()){
            item = getItem(indexMap.get(id));
            item.setMarketName(dto.getName());
            item.setShortName(dto.getMobileShortName());
            item.setPriceDecimalPlaces(Integer.parseInt(dto.getPriceDecimalPlaces()));
        }
    }

    /**
     * Returns true whatever the superclass returns.
     */
    @Override
    public boolean addMarketInfo(ApiMarketInformationDTO[] marketsInfo) {
        super.addMarketInfo(marketsInfo);
        if(needSort){
            // Sorting waits until infoMap holds as many entries as there are items. Example: 5
            // items and 4 info entries means no sort yet.
            if (getCount() == infoMap.size()) {
                sort();
            }
        }
        return true;
    }

    /**
     * After sorting, positions have moved, so indexMap is cleared and refilled under its lock.
     * Without this, updatePrices and applyMarketInfo would write to the wrong rows. The refresh
     * comes last so the list draws the new order.
     */
    public void sort(){
        super.sort(new MarketComparator(this));
        synchronized (indexMap) {
            indexMap.clear();
            for (int i = 0; i < this.getCount(); i++) {
                indexMap.put(getItem(i).getMarketId(), i);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void marketUpdated(StreamingPriceDTO update) {
        // Ignores updates for markets not in the list, or indexed past the current count.
        if(indexMap.containsKey(update.getMarketId()) && indexMap.get(update.getMarketId()) < getCount()){
            updatePrices(update);
            notifyDataSetChanged();
        }
    }

    public void marketUpdated(List<StreamingPriceDTO> updatedMarkets) {
        for (int i = 0; i < updatedMarkets.size(); i++) {
            marketUpdated(updatedMarkets.get(i));
        }
    }

    /**
     * Expects indexMap to contain the market, which marketUpdated checks first. It copies every
     * price field onto the existing item. Decimal places come from market info when it is present
     * and otherwise keep their earlier value.
     */
    protected void updatePrices(StreamingPriceDTO update){
        StreamingPriceDTO item = getItem(indexMap.get(update.getMarketId()));
        item.setOffer(update.getOffer());
        item.setBid(update.getBid());
        item.setHigh(update.getHigh());
        item.setLow(update.getLow());
        item.setChange(update.getChange());
        item.setPrice(update.getPrice());
        if  (infoMap.containsKey(update.getMarketId()))
            item.setPriceDecimalPlaces(Integer.parseInt(infoMap.get(update.getMarketId()).getPriceDecimalPlaces()));
        item.setDirection(update.getDirection());
        item.setOfferDirection(update.getOfferDirection());
        item.setBidDirection(update.getBidDirection());
        item.setStatusSummary((update.getStatusSummary()));
        item.setDelta(update.getDelta());
        item.setImpliedVolatility(update.getImpliedVolatility());
        item.setTickDate(update.getTickDate());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // key must be non-null here, because equals is called on it.
        if(key.equals("mini_chart_type_preference") ){
            changeChartType();
        }
    }

    /**
     * Empty hook, called when the mini chart type preference changes; subclasses that draw charts
     * override it.
     */
    public void changeChartType(){

    }

    @Override
    protected ChangeFieldHolder createChangeFieldHolder() {
        return null;
    }

    @Override
    protected String getChangeFieldKey() {
        return null;
    }

    /**
     * Default ignores historical bars; chart-showing subclasses override it.
     */
    public void updateHistoricalPrices( PriceBarDTO[] data
            , @Nullable PriceBarDTO actualPBData, int count, PriceBarsInterval interval, String period){
    }

    public abstract void restoreMarketList(int[] marketIds, PriceBarsInterval interval, String period, HistoricalPricesListener chartAdapter); //For restored market update chart data
    public abstract void renewMarketList(int[] marketIds, PriceBarsInterval interval, String period , HistoricalPricesListener chartAdapter); //For newly added market update chart data
    public abstract void onDestroy();

}
