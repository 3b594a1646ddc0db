/*
 * Wraps an array of ApiStopLimitOrderHistoryDTO, which is null until setStopLimitOrderHistory is
 * called.
 */
package com.garvatix.ciapi.core.dto;

public class ListStopLimitOrderHistoryResponseDTO {

    private ApiStopLimitOrderHistoryDTO[] StopLimitOrderHistory;

    public ApiStopLimitOrderHistoryDTO[] getStopLimitOrderHistory() {
        return StopLimitOrderHistory;
    }

    public void setStopLimitOrderHistory(ApiStopLimitOrderHistoryDTO[] stopLimitOrderHistory) {
        StopLimitOrderHistory = stopLimitOrderHistory;
    }
}
