package com.garvatix.chart;

import java.util.Date;

/**
 * One candle of a chart: open, high, low and close at a time stamp. Empty candles fill gaps in a
 * day; generated candles lie after the current price.
 */
public class MarketDetail {

    private float open;
    private float high;
    private float low;
    private float close;
    private Date timeStamp;
    private boolean isEmptyCandle;
    private boolean isGeneratedCandle;

    public float getOpen() {
        return open;
    }

    public void setOpen(float open) {
        this.open = open;
    }

    public float getHigh() {
        return high;
    }

    public void setHigh(float high) {
        this.high = high;
    }

    public float getLow() {
        return low;
    }

    public void setLow(float low) {
        this.low = low;
    }

    public float getClose() {
        return close;
    }

    public void setClose(float close) {
        this.close = close;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    public boolean getIsEmptyCandle() {
        return isEmptyCandle;
    }

    public void setIsEmptyCandle(boolean isEmptyCandle) {
        this.isEmptyCandle = isEmptyCandle;
    }

    public boolean isGeneratedCandle() {
        return isGeneratedCandle;
    }

    public void setIsGeneratedCandle(boolean isGeneratedCandle) {
        this.isGeneratedCandle = isGeneratedCandle;
    }
}
