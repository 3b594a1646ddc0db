/*
 * Wraps an array of PriceTickDTO, which stays null until setPriceTicks is called.
 */
package com.garvatix.ciapi.core.dto;

public class GetPriceTickResponseDTO {
	
	private PriceTickDTO[] PriceTicks;

    public PriceTickDTO[] getPriceTicks() {
        return PriceTicks;
    }

    public void setPriceTicks(PriceTickDTO[] priceTicks) {
        PriceTicks = priceTicks;
    }
}
