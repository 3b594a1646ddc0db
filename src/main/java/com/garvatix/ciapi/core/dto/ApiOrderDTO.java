/*
 * Holds one order as a settable bean: ids, market, direction, quantity, price text, account,
 * currency, status and type codes, attached stop/limit legs, and position and rollover settings.
 * IfDone holds an array of stop/limit pairs, AssociatedOrders a single pair and OcoOrder one
 * linked stop/limit order, so an order can carry related orders in up to three places.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

/**
 * Common part of trade orders and stop/limit orders. Price is kept as text, as the server sends it.
 * DmaOrder and DmaOrderId are set on the client for DMA orders.
 */
public class ApiOrderDTO implements Serializable {

    private int OrderId;
    private int MarketId;
    private String Direction;
    private double Quantity;
    /**
     * Because the price is text, comparing or computing with it needs parsing; a null reaches
     * callers unchanged.
     */
    private String Price;
    private int TradingAccountId;
    private int CurrencyId;
    /**
     * StatusId and TypeId are raw int codes with no checking here; an unset one reads 0.
     */
    private int StatusId;
    private int TypeId;
    /**
     * Null until set; setIfDone stores the caller's array itself, so later edits to that array
     * show through getIfDone.
     */
    private ApiIfDoneDTO[] IfDone;
    private ApiStopLimitOrderDTO OcoOrder;
    private ApiIfDoneDTO AssociatedOrders;
    private boolean Associated;
    private boolean AutoRollover;
    private int PositionMethodId;
    /**
     * The two DMA fields are independent: setting DmaOrderId does not set DmaOrder, so a caller
     * must set both to keep them consistent.
     */
    private boolean DmaOrder;
    private String DmaOrderId;

    public int getOrderId() {
        return OrderId;
    }

    public void setOrderId(int orderId) {
        OrderId = orderId;
    }

    public int getMarketId() {
        return MarketId;
    }

    public void setMarketId(int marketId) {
        MarketId = marketId;
    }

    public String getDirection() {
        return Direction;
    }

    public void setDirection(String direction) {
        Direction = direction;
    }

    public double getQuantity() {
        return Quantity;
    }

    public void setQuantity(double quantity) {
        Quantity = quantity;
    }

    public String getPrice() {
        return Price;
    }

    public void setPrice(String price) {
        Price = price;
    }

    public int getTradingAccountId() {
        return TradingAccountId;
    }

    public void setTradingAccountId(int tradingAccountId) {
        TradingAccountId = tradingAccountId;
    }

    public int getCurrencyId() {
        return CurrencyId;
    }

    public void setCurrencyId(int currencyId) {
        CurrencyId = currencyId;
    }

    public int getStatusId() {
        return StatusId;
    }

    public void setStatusId(int statusId) {
        StatusId = statusId;
    }

    public int getTypeId() {
        return TypeId;
    }

    public void setTypeId(int typeId) {
        TypeId = typeId;
    }

    public ApiIfDoneDTO[] getIfDone() {
        return IfDone;
    }

    public void setIfDone(ApiIfDoneDTO[] ifDone) {
        IfDone = ifDone;
    }

    public ApiStopLimitOrderDTO getOcoOrder() {
        return OcoOrder;
    }

    public void setOcoOrder(ApiStopLimitOrderDTO ocoOrder) {
        OcoOrder = ocoOrder;
    }

    public ApiIfDoneDTO getAssociatedOrders() {
        return AssociatedOrders;
    }

    public void setAssociatedOrders(ApiIfDoneDTO associatedOrders) {
        AssociatedOrders = associatedOrders;
    }

    public boolean isAssociated() {
        return Associated;
    }

    public void setAssociated(boolean associated) {
        Associated = associated;
    }

    public boolean isAutoRollover() {
        return AutoRollover;
    }

    public void setAutoRollover(boolean autoRollover) {
        AutoRollover = autoRollover;
    }

    public int getPositionMethodId() {
        return PositionMethodId;
    }

    public void setPositionMethodId(int positionMethodId) {
        PositionMethodId = positionMethodId;
    }

    public boolean isDmaOrder() {
        return DmaOrder;
    }

    public void setDmaOrder(boolean dmaOrder) {
        DmaOrder = dmaOrder;
    }

    public String getDmaOrderId() {
        return DmaOrderId;
    }

    public void setDmaOrderId(String dmaOrderId) {
        DmaOrderId = dmaOrderId;
    }
}
