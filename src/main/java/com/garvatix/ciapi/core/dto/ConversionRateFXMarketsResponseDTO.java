/*
 * Serializable wrapper around an array of ApiConversionRateDTO that is null until set. The setter
 * is written before the getter, but both simply assign and return that one array.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

public class ConversionRateFXMarketsResponseDTO implements Serializable {

    private ApiConversionRateDTO[] ConversionRateFxMarkets;

    public void setConversionRateFxMarkets(ApiConversionRateDTO[] conversionRateFxMarkets) {
        ConversionRateFxMarkets = conversionRateFxMarkets;
    }

    public ApiConversionRateDTO[] getConversionRateFxMarkets() {
        return ConversionRateFxMarkets;
    }
}
