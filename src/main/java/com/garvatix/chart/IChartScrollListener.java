/*
 * Callback that reports a chart view and the bar index range it shows after a scroll.
 */
package com.garvatix.chart;

public interface IChartScrollListener {
    void chartScrolled(ChartCandleStick chartView, int start_index, int end_index);
}
