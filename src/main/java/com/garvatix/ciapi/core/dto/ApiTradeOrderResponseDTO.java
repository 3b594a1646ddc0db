/*
 * Wraps the outcome of an order action: an overall status and reason code, the order id, per-order
 * results with their OCO and if-done legs, action results, a quote and an error text.
 */
package com.garvatix.ciapi.core.dto;

/**
 * Result of placing, changing or cancelling an order.
 */
public class ApiTradeOrderResponseDTO {

    private int Status;
    private int StatusReason;
    private int OrderId;
    private ApiOrderResponseDTO[] Orders;
    private ApiOrderActionResponseDTO[] Actions;
    private ApiQuoteResponseDTO Quote;
    private String ErrorMessage;

    public int getStatus() {
        return Status;
    }

    /**
     * Status, StatusReason, OrderId and ErrorMessage have setters, so a caller can build or
     * overwrite a result itself, while Orders, Actions and Quote can only be read.
     */
    public void setStatus(int status) {
        Status = status;
    }

    public int getStatusReason() {
        return StatusReason;
    }

    public void setStatusReason(int statusReason) {
        StatusReason = statusReason;
    }

    public int getOrderId() {
        return OrderId;
    }

    public void setOrderId(int orderId) {
        OrderId = orderId;
    }

    public ApiOrderResponseDTO[] getOrders() {
        return Orders;
    }

    public ApiOrderActionResponseDTO[] getActions() {
        return Actions;
    }

    public ApiQuoteResponseDTO getQuote() {
        return Quote;
    }

    public String getErrorMessage() {
        return ErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        ErrorMessage = errorMessage;
    }
}
