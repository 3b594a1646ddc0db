/*
 * Holds a single ApiMarketInformationDTO, unlike the list and search responses, which hold arrays
 * of it.
 */
package com.garvatix.ciapi.core.dto;

public class GetMarketInformationResponseDTO {

    private ApiMarketInformationDTO MarketInformation;

    public ApiMarketInformationDTO getMarketInformation() {
        return MarketInformation;
    }

    public void setMarketInformation(ApiMarketInformationDTO marketInformation) {
        MarketInformation = marketInformation;
    }
}
