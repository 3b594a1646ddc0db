/*
 * Wraps an array of ApiActiveOrderDTO, which is null until set and has no success or status
 * fields.
 */
package com.garvatix.ciapi.core.dto;

public class ListActiveOrdersResponseDTO {

    private ApiActiveOrderDTO[] ActiveOrders;

    public ApiActiveOrderDTO[] getActiveOrders() {
        return ActiveOrders;
    }

    public void setActiveOrders(ApiActiveOrderDTO[] activeOrders) {
        ActiveOrders = activeOrders;
    }
}
