/*
 * Wraps a price alert array typed as the base AlertDTO, so elements may be any AlertDTO subtype.
 */
package com.garvatix.ciapi.core.dto;

public class PriceAlertResponseDTO {

    private AlertDTO[] PriceAlerts;

    public AlertDTO[] getPriceAlerts() {
        return PriceAlerts;
    }

    public void setPriceAlerts(AlertDTO[] priceAlerts) {
        PriceAlerts = priceAlerts;
    }
}
