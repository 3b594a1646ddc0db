/*
 * Computes Bollinger bands for each price bar: a rolling mean of closing prices over a period,
 * with upper and lower bands a multiple of the population standard deviation away. Results live in
 * a list kept the same length as the market's price list and indexed like it. recalculateAll walks
 * every index in order, and update relies on that order because each middle after the first full
 * window is derived from the previous entry's middle. Period and multiplier come from the shared
 * ChartSettings.
 */
package com.garvatix.chart;

import java.util.Vector;

public class BollingerBands extends Indicators
{
    public static class Bollingers
    {
        public float middle = 0;
        public float upper = 0;
        public float lower = 0;
    }

    private final Vector<Bollingers> bollingersList = new Vector<Bollingers>();

    /**
     * Truncates, or pads with zero-valued entries, so indexes match the price list; existing
     * entries are reused.
     */
    private void resizeMVList(int size)
    {
        if (bollingersList.size() == size)
            return;

        if (bollingersList.size() > size)
            bollingersList.setSize(size);

        for (int i = bollingersList.size(); i < size; i++)
        {
            bollingersList.add(new Bollingers());
        }
    }

    @Override
    protected void recalculateAll(Market market)
    {
        final int size = market.getPriceList().size();
        resizeMVList(size);

        for (int s = 0; s < size; s++)
        {
            update(market, s);
        }
    }

    @Override
    protected void update(Market market, int dataIndex)
    {
        final Market.PriceList ds = market.getPriceList();

        resizeMVList(ds.size());

        // Skips an index past the end of the price list.
        if (dataIndex > bollingersList.size() - 1)
            return;

        final MarketDetail curData = ds.elementAt(dataIndex);
        final Bollingers curBollingers = bollingersList.get(dataIndex);
        final Bollingers prevBollingers = (dataIndex > 0 ? bollingersList.get(dataIndex - 1) : curBollingers);
        final ChartSettings cs = ChartSettings.getInstance();

        // Clamped so the period is at least 2 and the multiplier at least 1.
        final int period = (cs.getBollingerBandsPeriod() >= 2 ? cs.getBollingerBandsPeriod() : 2);
        final int deviations = (cs.getBollingerBandsDeviations() >= 1 ? cs.getBollingerBandsDeviations() : 1);

        // middle
        if (dataIndex == period - 1)
        {
            // First full window: plain average of the last period closes. Example: period 3 and
            // closes 1, 2, 3 give a middle of 2.
            float middle = 0;

            for (int i = 0; i < period; i++)
            {
                middle += ds.elementAt(dataIndex - i).getClose();
            }

            curBollingers.middle = middle / period;
        }
        else if (dataIndex < period)
        {
            // Earlier bars lack a full window, so all three values are zeroed and no deviation is
            // computed.
            curBollingers.middle = 0;
            curBollingers.lower = 0;
            curBollingers.upper = 0;
            return;
        }
        else
        {
            // Rolling mean: add the new close and drop the one leaving the window. Continuing the
            // example, a fourth close of 4 gives 2 + (4 - 1) / 3 = 3.
            curBollingers.middle = calculateUsingPrevValue(prevBollingers.middle, curData.getClose(), period, ds.elementAt(dataIndex - period).getClose());
        }

        // standard deviation
        double sum = 0;

        for (int i = 0; i < period; i++)
        {
            sum += Math.pow(ds.elementAt(dataIndex - i).getClose() - curBollingers.middle, 2);
        }


        // Divides by period, not period minus one. For closes 1, 2, 3 around 2 the sum is 2, so
        // the deviation is about 0.816, and a multiplier of 2 gives bands near 0.37 and 3.63.
        final double standardDeviation = Math.sqrt(sum / period);

        // upper & lower
        curBollingers.lower = (float) (curBollingers.middle - (standardDeviation * deviations));
        curBollingers.upper = (float) (curBollingers.middle + (standardDeviation * deviations));
    }

    public Vector<Bollingers> getBollingersList()
    {
        return bollingersList;
    }

    private float calculateUsingPrevValue(float prevTemp1, float close, int period, float close2)
    {
        return prevTemp1 + ((close - close2) / period);
    }
}
