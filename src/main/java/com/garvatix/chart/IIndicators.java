package com.garvatix.chart;

interface IIndicators {
    /**
     * Calculate all data from the scratch
     */
    public void calculateAll(Market candleList);

      /**
       * Recomputes only the last bar instead of rebuilding every value.
       */
      public void updateLast(Market candleList);
}
