/*
 * Read-only report of one live DMA order: client and server order ids, market, side, size, prices,
 * trading account, and order type and status codes, with getters only.
 */
package com.garvatix.ciapi.core.dto;

/**
 * An active DMA order (execution report). The codes are kept as text as sent.
 */
public class ApiDmaOrderDTO {

    private String ClientOrderId;
    private String OrderId;
    private int MarketId;
    private String BuySell;
    private double OrderQty;
    /**
     * Price and StopPrice are boxed Doubles, so they can be null where the order carries no such
     * price; unboxing a null one into a double throws NullPointerException.
     */
    private Double Price;
    private Double StopPrice;
    private int TradingAccountId;
    private String OrderType;
    private String OrderStatus;

    public String getClientOrderId() {
        return ClientOrderId;
    }

    public String getOrderId() {
        return OrderId;
    }

    public int getMarketId() {
        return MarketId;
    }

    public String getBuySell() {
        return BuySell;
    }

    public double getOrderQty() {
        return OrderQty;
    }

    public Double getPrice() {
        return Price;
    }

    public Double getStopPrice() {
        return StopPrice;
    }

    public int getTradingAccountId() {
        return TradingAccountId;
    }

    public String getOrderType() {
        return OrderType;
    }

    public String getOrderStatus() {
        return OrderStatus;
    }
}
