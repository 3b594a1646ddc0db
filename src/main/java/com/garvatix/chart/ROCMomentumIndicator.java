/*
 * Computes the rate of change of closing prices as a percentage over a lookback read from
 * ChartSettings, one value per bar in ROCMomentumPoints; bars before the lookback is available get
 * 0.
 */
package com.garvatix.chart;

import java.util.Vector;

public class ROCMomentumIndicator extends Indicators{
    public static class ROCMomentum{
        public float ROCMomentum = 0;
    }

    private final Vector<ROCMomentum> ROCMomentumPoints = new Vector<ROCMomentum>();

    @Override
    public void recalculateAll(Market m) {
        int count = m.getPriceList().size(); 
        resizeROCMomentumList(count);
        for (int i = 0; i < count; i++) {
            this.update(m, i);
        }
    }

    private void resizeROCMomentumList(int newSize){
        if (ROCMomentumPoints.size() == newSize)
            return;
        if (ROCMomentumPoints.size() > newSize)
            ROCMomentumPoints.setSize(newSize);
        for (int i = ROCMomentumPoints.size(); i < newSize; i++){
            ROCMomentumPoints.add(new ROCMomentum());
        }
    }

    @Override
    protected void update(Market m, int i) {
        Market.PriceList priceList = m.getPriceList();
        // Resizing on every call keeps the list in step with the prices even when update runs
        // without recalculateAll.
        resizeROCMomentumList(priceList.size());

        if (i > ROCMomentumPoints.size()-1) {
            return;
        }

        ROCMomentum ROCMomentumDetail = ROCMomentumPoints.get(i);

        ChartSettings conf = ChartSettings.getInstance();
        int avgPeriod = conf.getROCMomentumAvgPeriod();

        // With lookback 10, close 110 at i and 100 at i-10 give (110-100)/100*100 = 10. A zero
        // close at i-10 yields Infinity or NaN under float division rather than an exception.
        if (i >= avgPeriod){
            MarketDetail pricePrev = priceList.elementAt(i);
            MarketDetail priceN = priceList.elementAt(i-avgPeriod);

            float rocMomentum = (pricePrev.getClose() - priceN.getClose()) / priceN.getClose();

            ROCMomentumDetail.ROCMomentum = rocMomentum * 100;
        }
        else{
            ROCMomentumDetail.ROCMomentum = 0;
        }
    }

    public Vector<ROCMomentum> getROCMomentumPoints(){
        return ROCMomentumPoints;
    }
}
