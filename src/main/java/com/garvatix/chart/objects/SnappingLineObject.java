/*
 * A line extended across the view whose ends, when set from screen coordinates, snap their value
 * to the nearest open, high, low or close of the bar under them. Setting the points through other
 * routes leaves their values unsnapped.
 */
package com.garvatix.chart.objects;

import android.graphics.PointF;

import com.garvatix.chart.IChartWindow;
import com.garvatix.chart.MarketDetail;

public class SnappingLineObject extends LineObject {

    public SnappingLineObject(IChartWindow parentWindow, String name) {
        super(parentWindow, name);
        type = 2;
        infinite = true;
    }

    @Override
    public void setBeginPointF(PointF begin) {
        super.setBeginPointF(begin);
        translatePoint(beginPoint);
    }

    @Override
    public void setEndPointF(PointF end) {
        super.setEndPointF(end);
        translatePoint(endPoint);
    }

    protected void translatePoint(ObjectPoint point) {
        if (parentWindow == null) {
            return;
        }
        // The candle is fetched at the point's index minus one. When no candle comes back, the
        // value stays as dragged.
        MarketDetail detail = parentWindow.getPrice(point.getIndex() - 1);
        if (detail != null) {
            float[] prices = new float[] {detail.getOpen(), detail.getHigh(), detail.getLow(), detail.getClose()};
            point.setValue(getSnappingValue(point.getValue(), prices));
        }
    }

    /**
     * Returns the price nearest to value and skips negative prices; if every price is negative,
     * value comes back unchanged. Ties keep the earlier price. For value 1.2050 and prices
     * {1.2000, 1.2100, 1.1950, 1.2060}, the gaps are about 0.005, 0.005, 0.01 and 0.001, so the
     * result is 1.2060.
     */
    protected float getSnappingValue(float value, float[] prices) {
        float result = value;
        float diff = -1;
        int length = prices.length;
        for (int i = 0; i < length; i++) {
            float price = prices[i];
            if (price < 0) {
                continue;
            }
            float dif = Math.abs(price - value);
            if (diff < 0 || diff > dif) {
                diff = dif;
                result = price;
            }
        }
        return result;
    }
}
