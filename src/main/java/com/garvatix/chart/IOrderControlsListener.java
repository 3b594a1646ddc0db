package com.garvatix.chart;

public interface IOrderControlsListener {
    /**
     * Receives how many orders currently lie above and below the visible area.
     */
    void ordersOutOfBounds(int above, int below);

    /**
     * This callback is called whenever next or previous item became fully out
     * of view on the left or right.
     *
     * @param scrolledLeftOut
     * @param scrolledRightOut
     */
    void ordersOutOfScroll(boolean scrolledLeftOut, boolean scrolledRightOut);

    void layoutUpdate(int aTotalOrders, int aNoOfShowingOrders);
}
