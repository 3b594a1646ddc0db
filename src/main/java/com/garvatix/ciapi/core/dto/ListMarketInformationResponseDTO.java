/*
 * Holds an array of ApiMarketInformationDTO in a field with the same name as its accessors.
 */
package com.garvatix.ciapi.core.dto;

public class ListMarketInformationResponseDTO {

    private ApiMarketInformationDTO[] MarketInformation;

    public ApiMarketInformationDTO[] getMarketInformation() {
        return MarketInformation;
    }

    public void setMarketInformation(ApiMarketInformationDTO[] marketInformation) {
        MarketInformation = marketInformation;
    }
}
