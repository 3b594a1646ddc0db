/*
 * Carries tag lookup results; getTags sorts the stored array in place on every call unless it is
 * null.
 */
package com.garvatix.ciapi.core.dto;

import java.util.Arrays;

public class MarketInformationTagLookupResponseDTO {
    private ApiPrimaryMarketTagDTO[] Tags;

    public ApiPrimaryMarketTagDTO[] getTags() {
        if (Tags!=null){
            Arrays.sort(Tags);
        }
        return Tags;
    }
}
