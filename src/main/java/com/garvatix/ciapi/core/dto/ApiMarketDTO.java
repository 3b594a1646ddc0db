/*
 * Short market entry with id, name and weighting, all settable; ApiMarketInformationDTO has fields
 * of the same names and types, and this class carries only those three.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

/**
 * A market as listed in searches and market lists.
 */
public class ApiMarketDTO implements Serializable {

    private int MarketId;
    private String Name;
    private int Weighting;

    public int getMarketId() {
        return MarketId;
    }

    public void setMarketId(int marketId) {
        MarketId = marketId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public int getWeighting() {
        return Weighting;
    }

    public void setWeighting(int weighting) {
        Weighting = weighting;
    }
}
