/*
 * Has the same shape as ListMarketInformationResponseDTO, a single ApiMarketInformationDTO array,
 * but it is a separate type with no shared base.
 */
package com.garvatix.ciapi.core.dto;

public class ListMarketInformationSearchResponseDTO {

    private ApiMarketInformationDTO[] MarketInformation;

    public ApiMarketInformationDTO[] getMarketInformation() {
        return MarketInformation;
    }

    public void setMarketInformation(ApiMarketInformationDTO[] marketInformation) {
        MarketInformation = marketInformation;
    }






}
