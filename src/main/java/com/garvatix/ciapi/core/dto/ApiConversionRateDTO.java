/*
 * Read-only view of a rate between two currencies keyed by int ids. With no setters, its four
 * fields read 0 until something outside the class's methods fills them.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

/**
 * Conversion rate between two currencies.
 */
public class ApiConversionRateDTO implements Serializable {

    private int FromCurrencyId;
    private int ToCurrencyId;
    private double Bid;
    private double Offer;

    public int getFromCurrencyId() {
        return FromCurrencyId;
    }

    public int getToCurrencyId() {
        return ToCurrencyId;
    }

    public double getBid() {
        return Bid;
    }

    public double getOffer() {
        return Offer;
    }
}
