/*
 * Computes MACD, signal and histogram values for each bar into a list kept the same length as the
 * market's price list. recalculateAll walks every index in ascending order, and updateLast
 * recomputes only the last one. Each update reads the previous entry's running averages, so an
 * index is only correct once every lower index has been computed. The three periods are read from
 * ChartSettings on every update, and each average is seeded with a simple mean at its first full
 * window, with zeros before that.
 */
package com.garvatix.chart;

import java.util.Vector;

public class MacdIndicator extends Indicators {

    /**
     * Holds one Macd per bar, aligned by index with the price list. getMacdList returns this same
     * Vector, so callers see later updates.
     */
    private final Vector<Macd> macdList = new Vector<Macd>();

    @Override
    public void recalculateAll(Market candleList) {

        int candleSize = candleList.getPriceList().size();
        resizeMACDList(candleSize);
        for (int i = 0; i < candleSize; i++) {
            update(candleList, i);
        }
    }

    /**
     * Truncates or grows the list to the bar count. Existing entries are kept, so earlier results
     * survive for incremental updates, and new slots get zeroed Macd objects.
     */
    private void resizeMACDList(int candleSize) {
        if (macdList.size() == candleSize) {
            return;
        } else if (macdList.size() > candleSize) {
            macdList.setSize(candleSize);
        }

        for (int i = macdList.size(); i < candleSize; i++) {
            macdList.add(new Macd());
        }
    }

    @Override
    protected void update(Market market, int index) {
        Market.PriceList candles = market.getPriceList();

        // Resizing here lets updateLast handle bars appended since the last call. Indices beyond
        // the list are ignored.
        resizeMACDList(candles.size());
        if (index > macdList.size() - 1) {
            return;
        }

        MarketDetail candle = candles.elementAt(index);
        Macd curr = macdList.get(index);
        // Index 0 has no predecessor, so it uses itself. The EMA branches below never run at index
        // 0 unless a period is 1, and in that case the mean branch handles it.
        Macd prev = index > 0 ? macdList.get(index - 1) : curr;

        ChartSettings settings = ChartSettings.getInstance();

        int emaFast = settings.getMacdFirstEma();
        int emaSlow = settings.getMacdSecondEma();
        int emaSignal = settings.getMacdSignalLineEma();

        float tempPriceSum = 0.0f;

        // Seeding the fast EMA with a period of 12 works like this: index 11 gets the mean of
        // closes 0 through 11, index 12 onward uses the EMA step, and indices before 11 stay 0.
        if (index == emaFast - 1) {
            for (int i = 0; i < emaFast; i++) {
                tempPriceSum = tempPriceSum + candles.elementAt(index - i).getClose();
            }
            curr.ema12 = tempPriceSum / emaFast;
        } else if (index >= emaFast) {
            curr.ema12 = calculateEMAUsingPrevValue(prev.ema12, candle.getClose(), emaFast);
        } else {
            curr.ema12 = 0.0f;
        }


        tempPriceSum = 0.0f;
        // MACD stays 0 until the slow average exists, which is index 25 for a period of 26.
        if (index == emaSlow - 1) {
            for (int i = 0; i < emaSlow; i++) {
                tempPriceSum = tempPriceSum + candles.elementAt(index - i).getClose();
            }
            curr.ema26 = tempPriceSum / emaSlow;
            curr.macd = curr.ema12 - curr.ema26;
        } else if (index >= emaSlow) {
            curr.ema26 = calculateEMAUsingPrevValue(prev.ema26, candle.getClose(), emaSlow);
            curr.macd = curr.ema12 - curr.ema26;
        } else {
            curr.ema26 = 0.0f;
            curr.macd = 0.0f;
        }


        tempPriceSum = 0.0f;
        // With a signal period of 9 and a slow period of 26, the seed index is 8 + 25 = 33. That
        // is the mean of the MACD values at 25 through 33, the first nine nonzero ones, so those
        // lower entries must already be computed.
        if (index == ((emaSignal - 1) + (emaSlow - 1))) {
            for (int i = 0; i < emaSignal; i++) {
                tempPriceSum = tempPriceSum + macdList.elementAt(index - i).macd;
            }
            curr.signal = tempPriceSum / emaSignal;
            curr.histogram = curr.macd - curr.signal;
        } else if (index >= ((emaSignal - 1) + (emaSlow - 1) + 1)) {
            curr.signal = calculateEMAUsingPrevValue(prev.signal, curr.macd, emaSignal);
            curr.histogram = curr.macd - curr.signal;
        } else {
            curr.signal = 0.0f;
            curr.histogram = 0.0f;
        }
    }

    public Vector<Macd> getMacdList() {
        return macdList;
    }

    /**
     * The weight is 2 / (n + 1). For n = 12 that is about 0.1538, so a previous average of 100 and
     * a close of 113 give 100 + 13 × 0.1538 ≈ 102.
     */
    private float calculateEMAUsingPrevValue(float prev_ema, float candle_close_price, int numPeriods) {
        float exponentFactor = 2.0f / (numPeriods + 1.0f);
        return prev_ema + ((candle_close_price - prev_ema) * exponentFactor);
    }

    /* Container class to hold MACD values
    * macd is the difference between two EMAs - usually 12 period and 26 period EMA.
    * Signal line is the EMA of the MACD line itself, note to make use of the signal line the exact same set
    * of calculations need to be run through the previous MACD results.
    * Histogram is just a visual representation of the difference between the MACD line.
    * MACD: EMA12 - EMA26
    * SIGNAL_LINE : EMA(MACD)
    * HISTOGRAM :  MACD - SIGNAL_LINE
    * */
    public static class Macd {
        /**
         * The running averages feed the next bar's calculation. They hold whichever periods
         * ChartSettings supplies, whatever the field names say.
         */
        private float ema26 = 0.0f;
        private float ema12 = 0.0f;
        public float macd = 0.0f;
        public float signal = 0.0f;
        public float histogram = 0.0f;
    }
}
