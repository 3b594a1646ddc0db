/*
 * Base for indicators. calculateAll delegates to recalculateAll, and updateLast recomputes only
 * the final bar of the price list.
 */
package com.garvatix.chart;

public abstract class Indicators implements IIndicators {

    protected abstract void recalculateAll(Market candleList);

    protected abstract void update(Market candleList, int index);

    public void calculateAll(Market candleList) {
        recalculateAll(candleList);
    }

    public void updateLast(Market candleList) {
        // The last index is size() - 1, which is -1 for an empty list.
        update(candleList, candleList.getPriceList().size() - 1);
    }
}
