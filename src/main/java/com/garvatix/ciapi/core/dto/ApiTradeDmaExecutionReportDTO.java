/*
 * Carries only an order id, kept as a String.
 */
package com.garvatix.ciapi.core.dto;

public class ApiTradeDmaExecutionReportDTO {
    private String OrderId;

    public String getOrderId() {
        return OrderId;
    }

    public void setOrderId(String orderId) {
        OrderId = orderId;
    }
}
