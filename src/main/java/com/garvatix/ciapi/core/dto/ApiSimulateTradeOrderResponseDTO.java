/*
 * Holds the outcome of a simulated trade: overall status and reason codes, cash and total margin
 * figures as simulated and as actual, a currency id, and per-order results. Each value sits behind
 * a plain getter and setter, and nothing here computes one figure from another.
 */
package com.garvatix.ciapi.core.dto;

public class ApiSimulateTradeOrderResponseDTO {
    private int Status;
    private int StatusReason;
    /**
     * Cash and margin each come as a simulated and an actual value, so a caller can compare the
     * two, and each defaults to 0.0 if it is never set.
     */
    private double SimulatedCash;
    private double ActualCash;
    private double SimulatedTotalMarginRequirement;
    private double ActualTotalMarginRequirement;
    private int CurrencyId;
    /**
     * getOrders and setOrders pass the array reference through, so every holder sees changes to
     * its elements; the field is null until it is set.
     */
    private ApiSimulateOrderResponseDTO[] Orders;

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

    public double getSimulatedCash() {
        return SimulatedCash;
    }

    public void setSimulatedCash(double simulatedCash) {
        SimulatedCash = simulatedCash;
    }

    public double getActualCash() {
        return ActualCash;
    }

    public void setActualCash(double actualCash) {
        ActualCash = actualCash;
    }

    public double getSimulatedTotalMarginRequirement() {
        return SimulatedTotalMarginRequirement;
    }

    public void setSimulatedTotalMarginRequirement(double simulatedTotalMarginRequirement) {
        SimulatedTotalMarginRequirement = simulatedTotalMarginRequirement;
    }

    public double getActualTotalMarginRequirement() {
        return ActualTotalMarginRequirement;
    }

    public void setActualTotalMarginRequirement(double actualTotalMarginRequirement) {
        ActualTotalMarginRequirement = actualTotalMarginRequirement;
    }

    public int getCurrencyId() {
        return CurrencyId;
    }

    public void setCurrencyId(int currencyId) {
        CurrencyId = currencyId;
    }

    public ApiSimulateOrderResponseDTO[] getOrders() {
        return Orders;
    }

    public void setOrders(ApiSimulateOrderResponseDTO[] orders) {
        Orders = orders;
    }
}
