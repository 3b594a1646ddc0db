/*
 * Computes three moving averages of closing prices for every bar, with periods and the EMA choice
 * read from ChartSettings, storing them in mvList at the price's index. Each average is zero
 * before its period fills, seeded with a plain mean at index period-1, and afterwards derived from
 * the previous bar's value. Bars must therefore be updated in ascending order, which
 * recalculateAll does from index 0.
 */
package com.garvatix.chart;

import java.util.Vector;

public class MovingAverage extends Indicators{
    public static class MovingAvg{
        public float ma10 = 0; // short moving average
        public float ma20 = 0; // medium moving average
        public float ma50 = 0; // long moving average
    }

    // moving average updated from the previous value; exponential when calculateEMA is set
    private float calculateMAUsingPrevValue(float lastMa, float newPrice, int candlesCount, boolean calculateEMA, float removedOldValue){
        // Simple case: lastMa 10, new close 14, dropped close 6, count 4 gives 10 + 8/4 = 12.
        // Exponential case: count 9 gives weight 0.2, so 10 moving toward 15 gives 11, and
        // removedOldValue is ignored.
        if (calculateEMA) {
            float weightMultiply = 2f /(candlesCount + 1);
            return lastMa + (newPrice - lastMa) * weightMultiply;
        }
        return lastMa + (newPrice - removedOldValue) / candlesCount;
    }

    private final Vector<MovingAvg> mvList = new Vector<MovingAvg>();

    /**
     * Existing entries are reused and overwritten by update; growth appends zeroed MovingAvg
     * objects.
     */
    private void resizeMVList(int newSize){
        if (mvList.size() == newSize)
            return;
        if (mvList.size() > newSize)
            mvList.setSize(newSize);
        for (int i = mvList.size(); i < newSize; i++){
            mvList.add(new MovingAvg());
        }
    }

    @Override
    public void recalculateAll(Market m) {
        int count = m.getPriceList().size(); 
        resizeMVList(count);
        for (int i = 0; i < count; ++i) {
            this.update(m, i);
        }
    }

    @Override
    protected void update(Market m, int i) {
        Market.PriceList priceList = m.getPriceList();
        resizeMVList(priceList.size());

        // After the resize the list matches the price count, so this returns only for an index
        // beyond the prices.
        if (i > mvList.size()-1) {
            return;
        }

        MarketDetail priceDetail = priceList.elementAt(i);
        MovingAvg currentMv = mvList.get(i);
        MovingAvg prevMV;
        // At index 0 the previous value is the current one; it is read only once i passes a
        // period.
        if (i > 0) {
            prevMV = mvList.get(i-1);
        } else{
            prevMV = currentMv;
        }
        
        // Settings are read on every call, so entries computed before a settings change keep the
        // old periods until recalculated.
        ChartSettings config = ChartSettings.getInstance();
        int ma10 = config.getMa10();
        int ma20 = config.getMa20();
        int ma50 = config.getMa50();
        boolean useEma = config.isUseEma();
        
        // re calculate short average
        if (i == (ma10 - 1)){
            float sum = 0;
            for (int j = 0; j < ma10; ++j) {
                sum += priceList.elementAt(i - j).getClose();
            }
            currentMv.ma10 = sum/ma10;
        } else if (i >= ma10) {
            float lastMV = prevMV.ma10;
            float newPrice = priceDetail.getClose();
            float removedOldValue = priceList.elementAt(i - ma10).getClose();
            currentMv.ma10 = calculateMAUsingPrevValue(lastMV, newPrice, ma10, useEma, removedOldValue);
        } else{
            currentMv.ma10 = 0;
        }

        //medium average recalculation
        if (i == (ma20 -1)) {
            float sum = 0;
            for (int j = 0; j < ma20; ++j) {
                sum += priceList.elementAt(i - j).getClose();
            }
            currentMv.ma20 = sum/ma20;
        } else if (i >= ma20) {
            float lastMV = prevMV.ma20;
            float newPrice = priceDetail.getClose();
            float removedOldValue = priceList.elementAt(i - ma20).getClose();
            currentMv.ma20 = calculateMAUsingPrevValue(lastMV, newPrice, ma20, useEma, removedOldValue);
        } else {
            currentMv.ma20 = 0;
        }
        
        //long average recalculation
        if (i == (ma50 - 1)){
            float sum = 0;
            for (int j = 0; j < ma50; ++j) {
                sum += priceList.elementAt(i - j).getClose();
            }
            currentMv.ma50 = sum/ma50;
        } else if (i >= ma50) {
            float lastMV = prevMV.ma50;
            float newPrice = priceDetail.getClose();
            float removedOldValue = priceList.elementAt(i - ma50).getClose();
            currentMv.ma50 = calculateMAUsingPrevValue(lastMV, newPrice, ma50, useEma, removedOldValue);
        } else {
            currentMv.ma50 = 0;
        }
    }

    public Vector<MovingAvg> getMvList(){
        return mvList;
    }
}
