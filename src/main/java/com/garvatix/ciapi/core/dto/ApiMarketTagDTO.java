/*
 * Models a market tag with an id, name, type and weighting, and gives it a sort order and an
 * equality test. compareTo puts higher weightings first and breaks ties by name, so sorting tags
 * puts the heaviest at the front. equals compares id, weighting and type but not name, and
 * compareTo returns 0 for equal objects before it looks at names.
 */
package com.garvatix.ciapi.core.dto;

import android.support.annotation.NonNull;

import java.io.Serializable;

public class ApiMarketTagDTO implements Serializable, Comparable<ApiMarketTagDTO> {
    private int MarketTagId;
    private String Name;
    private int Type;
    private int Weighting;

    public int getMarketTagId() {
        return MarketTagId;
    }

    public void setMarketTagId(int marketTagId) {
        MarketTagId = marketTagId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public int getType() {
        return Type;
    }

    public void setType(int type) {
        Type = type;
    }

    /**
     * Returns the raw name, so a tag with no name prints as null.
     */
    public String toString() {
        return Name;
    }

    public int getWeighting() {
        return Weighting;
    }

    public void setWeighting(int weighting) {
        Weighting = weighting;
    }

    /**
     * Example: weightings 5 and 2 give -1, so 5 sorts first; equal weightings compare names in
     * ascending order, and a null name sorts after any non-null name.
     */
    @Override
    public int compareTo(@NonNull ApiMarketTagDTO other) {
        if (this.equals(other)) {
            return 0;
        }

        if (this.getWeighting() == other.getWeighting()) {
            if (this.getName() == null) {
                return other.getName() == null ? 0 : 1;
            }
            if (other.getName() == null) {
                return -1;
            }
            return this.getName().compareTo(other.getName());
        }

        return this.getWeighting() > other.getWeighting() ?
                -1 :
                1;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }

        if (!(object instanceof ApiMarketTagDTO)) {
            return false;
        }

        ApiMarketTagDTO marketTag = (ApiMarketTagDTO) object;

        if (marketTag.MarketTagId != this.MarketTagId) {
            return false;
        }
        if (marketTag.Weighting != this.Weighting) {
            return false;
        }
        if (marketTag.getType() != this.Type) {
            return false;
        }

        return true;
    }
}
