/*
 * Holds one market's bar list and bar interval. addPriceAndEmptyCandles appends each bar, first
 * inserting placeholder empty candles, spaced one interval apart, when a bar arrives more than one
 * interval after the previous one on the same day of year. Bars more than a day long, or bars that
 * cross into a new day, get no fillers. numNonEmptyCandles changes only through its setter, not
 * when bars are added. toString prints the first and last five bars.
 */
package com.garvatix.chart;

import com.garvatix.ifx.bean.PriceBarsInterval;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class Market {

    private String marketPriceType;
    private int marketId = -1;

    /* Keeps track of non dummy Candles in the array */
    private int numNonEmptyCandles = 0;

    private final PriceList priceList = new PriceList();
    /**
     * A default interval object is used until setPeriod replaces it.
     */
    private PriceBarsInterval period = new PriceBarsInterval();

    public Market() {
    }

    public void setMarketId(int marketId) {
        this.marketId = marketId;
    }

    public int getMarketId() {
        return marketId;
    }

    public PriceList getPriceList() {
        return priceList;
    }

    public void setNumNonEmptyCandles(int numNonEmptyCandles) {
        this.numNonEmptyCandles = numNonEmptyCandles;
    }

    public int getNumNonEmptyCandles() {
        return numNonEmptyCandles;
    }

    public String getMarketPriceType() {
        return marketPriceType;
    }

    public void setMarketPriceType(String marketPriceType) {
        this.marketPriceType = marketPriceType;
    }

    public void addPriceAndEmptyCandles(MarketDetail price) {

        PriceList priceList = getPriceList();

        // The first bar has no predecessor to measure a gap from.
        if (priceList.size() == 0) {
            priceList.add(price);
            return;
        }

        MarketDetail lastCandle = priceList.get(priceList.size() - 1);
        if (!isNextDayCandle(lastCandle.getTimeStamp(), price.getTimeStamp())) {
            // Intervals longer than one day, such as the weekly one, never get fillers.
            if (getPeriod().getIntervalMillisec() <= 86400000L) {
                long difference = price.getTimeStamp().getTime() - lastCandle.getTimeStamp().getTime();

                long period_gap = getPeriod().getIntervalMillisec();
                // Subtracting 1 keeps the new bar's own slot out of the count. For example, with a
                // 300000 ms interval and a 1,200,000 ms gap, 1,199,999 / 300000 = 3 fillers at +5,
                // +10 and +15 minutes. A gap of exactly one interval gives 0, and a zero or
                // negative gap also gives 0.
                int temp = (int) ((difference - 1) / period_gap);
                if (temp > 0) {

                    // Filler times step forward from the previous bar's time.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(lastCandle.getTimeStamp());

                    while (temp-- > 0) {
                        MarketDetail dummy = new MarketDetail();

                        /* 'int' range holds +-23 days of millisec value. So cast to seconds */
                        cal.add(Calendar.SECOND, (int) (period_gap / 1000));

                        dummy.setIsEmptyCandle(true);
                        dummy.setTimeStamp(cal.getTime());

                        priceList.add(dummy);
                    }
                }
            }
        }

        // The new bar is appended without any check on ordering or duplicates.
        priceList.add(price);
    }


    /**
     * Only DAY_OF_YEAR is compared, in the default time zone. Two times in the same hour of
     * different days count as a day break, and the same calendar day counts as no break.
     */
    private boolean isNextDayCandle(Date lastTimeStamp, Date timeStamp) {
        Calendar current = Calendar.getInstance();
        current.setTime(lastTimeStamp);
        Calendar prev = Calendar.getInstance();
        prev.setTime(timeStamp);

        boolean isDayBreak = false;

        try {
            int curr_day = current.get(Calendar.DAY_OF_YEAR);
            int prev_day = prev.get(Calendar.DAY_OF_YEAR);

            if (curr_day != prev_day)
                isDayBreak = true;
        } catch (Exception e) {
        }

        return isDayBreak;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Market:").append(marketId).
                append(" Period:").append(getPeriod().toString()).
                append(" No of non-Empty candles:").
                append(numNonEmptyCandles).append(" Data:");

        // The first loop prints up to five bars from the front. The tail then starts at max(start,
        // size - 5), so "..." appears only with more than ten bars. With 12 bars the output is 0
        // to 4, "...", then 7 to 11; with 7 bars it is 0 to 6 with no ellipsis.
        int iteration = Math.min(priceList.size(), 5);
        int start = 0;

        for (start = 0; start < iteration; start++) {
            sb.append(priceList.elementAt(start).toString());
        }

        iteration = Math.max(start, priceList.size() - 5);
        if (iteration > start) {
            sb.append("...");
        }

        for (; iteration < priceList.size(); iteration++) {
            sb.append(priceList.elementAt(iteration).toString());
        }

        return sb.toString();
    }

    public void setPeriod(PriceBarsInterval period) {
        this.period = period;
    }

    public PriceBarsInterval getPeriod() {
        return period;
    }

    /**
     * Named Vector subtype so a Market's bars have their own type. Being an inner class, each
     * instance is tied to its Market.
     */
    public class PriceList extends Vector<MarketDetail> {
        private static final long serialVersionUID = -1674821231778251789L;
    }
}
