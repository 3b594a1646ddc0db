package com.garvatix.ciapi.core.dto;

/**
 * Result for one order of a trade order response, with its OCO and if-done legs.
 */
public class ApiOrderResponseDTO {

    private int Status;
    private int StatusReason;
    private double Price;
    private ApiOrderResponseDTO OCO;
    private ApiIfDoneResponseDTO[] IfDone;

    public int getStatus() {
        return Status;
    }

    public int getStatusReason() {
        return StatusReason;
    }

    public double getPrice() {
        return Price;
    }

    public ApiOrderResponseDTO getOCO() {
        return OCO;
    }

    public ApiIfDoneResponseDTO[] getIfDone() {
        return IfDone;
    }
}
