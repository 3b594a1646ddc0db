/*
 * Holds one chart bar: its date plus open, high, low and close prices. It has getters only, so the
 * fields stay null or zero until something fills them.
 */
package com.garvatix.ciapi.core.dto;

import java.util.Date;

/**
 * One price bar of a chart.
 */
public class PriceBarDTO {

    private Date BarDate;
    private double Open;
    private double High;
    private double Low;
    private double Close;

    public Date getBarDate() {
        return BarDate;
    }

    public double getOpen() {
        return Open;
    }

    public double getHigh() {
        return High;
    }

    public double getLow() {
        return Low;
    }

    public double getClose() {
        return Close;
    }
}
