/*
 * Wraps an array of ApiMarketInformationDTO, stored in a field named Markets but read and written
 * through marketInformation accessors.
 */
package com.garvatix.ciapi.core.dto;

public class FullMarketInformationSearchWithoutTagsResponseDTO {

    private ApiMarketInformationDTO[] Markets;

    public ApiMarketInformationDTO[] getMarketInformation() {
        return Markets;
    }

    public void setMarketInformation(ApiMarketInformationDTO[] markets) {
        Markets = markets;
    }
}
