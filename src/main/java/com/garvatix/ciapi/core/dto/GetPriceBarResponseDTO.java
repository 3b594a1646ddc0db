/*
 * Holds an array of PriceBarDTO together with one separate PartialPriceBar. The accessors keep the
 * two apart, so the partial bar isn't part of the array unless a caller adds it. Both are null
 * until set.
 */
package com.garvatix.ciapi.core.dto;

public class GetPriceBarResponseDTO {

    private PriceBarDTO[] PriceBars;
    private PriceBarDTO PartialPriceBar;

    public PriceBarDTO[] getPriceBars() {
        return PriceBars;
    }

    public void setPriceBars(PriceBarDTO[] priceBars) {
        PriceBars = priceBars;
    }

    public PriceBarDTO getPartialPriceBar() {
        return PartialPriceBar;
    }

    public void setPartialPriceBar(PriceBarDTO partialPriceBar) {
        PartialPriceBar = partialPriceBar;
    }
}
