/*
 * Describes a bar interval as a unit, from minute up to year, together with a count of that unit
 * and its length in milliseconds. One constructor builds it from unit and count. Another maps a
 * raw millisecond length to the largest fitting unit and truncates to a whole count. equal
 * compares only the millisecond lengths, and the string methods give a short label such as "15min"
 * or the unit name.
 */
package com.garvatix.ifx.bean;

public class PriceBarsInterval
{
    private final PriceInterval      priceInterval;
    private final int                priceSpan;
    private final long                 intervalMillisec;

    /**
     * Builds a zero-length interval: 0 ms maps to MINUTE with span 0.
     */
    public PriceBarsInterval()
    {
        this(0);
    }

    /**
     * The millisecond length is derived from the unit and span; a null unit makes the switch throw
     * NullPointerException.
     */
    public PriceBarsInterval(int priceSpan, PriceInterval priceInterval)
    {
        this.priceInterval = priceInterval;
        this.priceSpan = priceSpan;
        this.intervalMillisec = getTimeInMilliSeconds(priceInterval, priceSpan);
    }

    /**
     * Every division truncates, so the stored length is rounded down to a whole number of the
     * chosen unit. For example, 5,400,000 ms is 90 minutes, which is not under 60, so it becomes
     * HOUR with span 1 and length 3,600,000 ms.
     */
    public PriceBarsInterval(long intervalMillisec)
    {
        long secs = intervalMillisec/1000L;
        long mins = secs/60L;
        if (mins<60L)
        {
            this.priceInterval = PriceInterval.MINUTE;
            this.priceSpan = (int)mins;
            this.intervalMillisec = 1000L*(mins*60L);
            return;
        }

        long hrs = mins/60L;
        if (hrs<24L)
        {
            this.priceInterval = PriceInterval.HOUR;
            this.priceSpan = (int) hrs;
            this.intervalMillisec = 1000L *(hrs*60L*60L);
            return;
        }

        long dys = hrs/24L;
        // Fewer than 7 days stays daily. 10 days becomes 1 week (10/7), 45 days becomes 1 month
        // (45/30), and 400 days becomes 1 year.
        if (dys<7L)
        {
            this.priceInterval = PriceInterval.DAILY;
            this.priceSpan = (int)dys;
            this.intervalMillisec = 1000L*(dys*60L*60L*24L);
            return;
        }
        else if (dys<30L)
        {
            this.priceInterval = PriceInterval.WEEKLY;
            long weeks = dys/7L;
            this.priceSpan = (int)weeks;
            this.intervalMillisec = 1000L*(weeks*60L*60L*24L*7L);
            return;
        }
        else if (dys<365L)
        {
            this.priceInterval = PriceInterval.MONTHLY;
            long months = dys/30L;
            this.priceSpan = (int)months;
            this.intervalMillisec = 1000L*(months*60L*60L*24L*30L);
            return;
        }
        else
        {
            this.priceInterval = PriceInterval.YEAR;
            long years = dys/365L;
            this.priceSpan = (int)years;
            this.intervalMillisec = 1000L*(years*60L*60L*24L*365L);
        }

    }

    public long getIntervalMillisec()
    {
        return intervalMillisec;
    }

    /**
     * Intervals with a different unit and span but the same length count as equal, such as 60
     * minutes and 1 hour.
     */
    public boolean equal(PriceBarsInterval priceBarsInterval2)
    {
        return this.getIntervalMillisec() == priceBarsInterval2.getIntervalMillisec();
    }

    public PriceInterval getPriceInterval()
    {
        return priceInterval;
    }

    public int getPriceSpan()
    {
        return priceSpan;
    }

    public enum PriceInterval
    {
        MINUTE,
        HOUR,
        DAILY,
        WEEKLY,
        MONTHLY,
        YEAR,
    }

    /**
     * The cast to long comes before the multiplication so large spans do not overflow int; one
     * year alone is 31,536,000,000 ms. Months count as 30 days and years as 365.
     */
    private long getTimeInMilliSeconds(PriceInterval priceInterval, int priceSpan)
    {
        switch (priceInterval)
        {
            case MINUTE:
                return (long) priceSpan * 60 * 1000;

            case HOUR:
                return (long) priceSpan * 60 * 60 * 1000;

            case DAILY:
                return (long) priceSpan * 24 * 60 * 60  * 1000;

            case WEEKLY:
                return (long) priceSpan * 7 * 24 * 60 * 60  * 1000;

            case MONTHLY:
                return (long) priceSpan * 30 * 24 * 60 * 60  * 1000;

            case YEAR:
                return (long) priceSpan * 365 * 24 * 60 * 60  * 1000;

            default:
                return (long) priceSpan * 60 * 1000;
        }
    }

    @Override
    public String toString()
    {
        // For example, span 15 with MINUTE gives "15min".
        return priceSpan + getPriceIntervalStringShort();
    }

    private String getPriceIntervalStringShort()
    {
        switch (priceInterval)
        {
            case MINUTE:
                return "min";

            case HOUR:
                return "hr";

            case DAILY:
                return "d";

            case WEEKLY:
                return "w";

            case MONTHLY:
                return "m";

            case YEAR:
                return "y";

            default:
                return "min";
         }
    }

    /**
     * Returns DAY, WEEK and MONTH rather than the enum names for those units.
     */
    public String getPriceIntervalString()
    {
        switch (priceInterval)
        {
            case MINUTE:
                return "MINUTE";

            case HOUR:
                return "HOUR";

            case DAILY:
                return "DAY";

            case WEEKLY:
                return "WEEK";

            case MONTHLY:
                return "MONTH";

            case YEAR:
                return "YEAR";

            default:
                return "MINUTE";

        }
    }

}
