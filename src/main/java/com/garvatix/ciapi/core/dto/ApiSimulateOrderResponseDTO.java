/*
 * Holds one simulated order's status and status-reason codes as ints, and
 * ApiSimulateTradeOrderResponseDTO keeps an array of these.
 */
package com.garvatix.ciapi.core.dto;

public class ApiSimulateOrderResponseDTO {
    private int Status;
    private int StatusReason;

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public int getStatusReason() {
        return StatusReason;
    }

    public void setStatusReason(int statusReason) {
        StatusReason = statusReason;
    }
}
