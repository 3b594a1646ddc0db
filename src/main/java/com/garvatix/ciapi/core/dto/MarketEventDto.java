/*
 * Describes one user action on a market through its source, type, direction and good-till choice
 * as plain strings, plus two boolean flags.
 */
package com.garvatix.ciapi.core.dto;

/**
 * What is reported to analytics about a placed trade, order or alert.
 */
public class MarketEventDto {

    private String Source;
    private String Type;
    private String Direction;
    private String GoodTill;
    /**
     * AdvancedSL has a getter but no setter, so no method of this class ever makes it true; it
     * stays false unless set from outside the class's methods.
     */
    private boolean AdvancedSL;
    private boolean OcoAdded;

    public String getSource() {
        return Source;
    }

    public void setSource(String source) {
        Source = source;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getDirection() {
        return Direction;
    }

    public void setDirection(String direction) {
        Direction = direction;
    }

    public String getGoodTill() {
        return GoodTill;
    }

    public void setGoodTill(String goodTill) {
        GoodTill = goodTill;
    }

    public boolean isAdvancedSL() {
        return AdvancedSL;
    }

    public boolean isOcoAdded() {
        return OcoAdded;
    }

    public void setOcoAdded(boolean ocoAdded) {
        OcoAdded = ocoAdded;
    }
}
