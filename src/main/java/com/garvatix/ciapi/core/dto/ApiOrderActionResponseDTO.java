/*
 * Holds the result of an action on an order: two order ids, a quantity, a profit-and-loss amount
 * with its currency, and a type code. Each value sits behind a plain getter and setter with no
 * validation. It implements Serializable, so all fields, including the currency string, are
 * written when an instance is serialized.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

public class ApiOrderActionResponseDTO implements Serializable {
    private int ActionedOrderId;
    private int ActioningOrderId;
    private double Quantity;
    private double ProfitAndLoss;
    /**
     * The currency is kept as a separate string beside the double amount, and nothing here
     * converts between currencies.
     */
    private String ProfitAndLossCurrency;
    private int OrderActionTypeId;

    public int getActionedOrderId() {
        return ActionedOrderId;
    }

    public void setActionedOrderId(int actionedOrderId) {
        ActionedOrderId = actionedOrderId;
    }

    public int getActioningOrderId() {
        return ActioningOrderId;
    }

    public void setActioningOrderId(int actioningOrderId) {
        ActioningOrderId = actioningOrderId;
    }

    public double getQuantity() {
        return Quantity;
    }

    public void setQuantity(double quantity) {
        Quantity = quantity;
    }

    public double getProfitAndLoss() {
        return ProfitAndLoss;
    }

    public void setProfitAndLoss(double profitAndLoss) {
        ProfitAndLoss = profitAndLoss;
    }

    public String getProfitAndLossCurrency() {
        return ProfitAndLossCurrency;
    }

    public void setProfitAndLossCurrency(String profitAndLossCurrency) {
        ProfitAndLossCurrency = profitAndLossCurrency;
    }

    public int getOrderActionTypeId() {
        return OrderActionTypeId;
    }

    public void setOrderActionTypeId(int orderActionTypeId) {
        OrderActionTypeId = orderActionTypeId;
    }
}
