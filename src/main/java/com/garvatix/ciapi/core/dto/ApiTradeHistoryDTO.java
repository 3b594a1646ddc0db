/*
 * Holds one executed trade as a history record: order, market and account ids, market name,
 * direction, quantity, price, currency, realised profit and loss with its currency, two
 * timestamps, a trade reference, commission and spread cost. Every value sits behind a plain
 * getter and setter with no validation or conversion. The class implements Serializable, so a
 * record can be written as a whole.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

public class ApiTradeHistoryDTO implements Serializable {

    /**
     * Primitive ids and amounts default to 0 when they are never set, so an unset id cannot be
     * told apart from an id of 0.
     */
    private int OrderId;
    private int MarketId;
    private String MarketName;
    /**
     * Direction is a free string, and this class does not restrict its values.
     */
    private String Direction;
    private double OriginalQuantity;
    private double Price;
    private int TradingAccountId;
    private String Currency;
    /**
     * RealisedPnl is boxed like Commission, so it too may be null, and assigning its getter's null
     * result to a double throws NullPointerException.
     */
    private Double RealisedPnl;
    private String RealisedPnlCurrency;
    /**
     * Both timestamps stay as the raw strings they were set with, and nothing here parses them or
     * checks their format.
     */
    private String LastChangedDateTimeUtc;
    private String ExecutedDateTimeUtc;
    private String TradeReference;
    /**
     * Commission and SpreadCost start as null, so their getters return null unless a
     * setter replaces them. A caller can tell unset values from values that were set.
     */
    private Double Commission;
    private Double SpreadCost;

    public int getOrderId() {
        return OrderId;
    }

    public void setOrderId(int orderId) {
        this.OrderId = orderId;
    }

    public int getMarketId() {
        return MarketId;
    }

    public void setMarketId(int marketId) {
        this.MarketId = marketId;
    }

    public String getMarketName() {
        return MarketName;
    }

    public void setMarketName(String marketName) {
        this.MarketName = marketName;
    }

    public String getDirection() {
        return Direction;
    }

    public void setDirection(String direction) {
        this.Direction = direction;
    }

    public double getOriginalQuantity() {
        return OriginalQuantity;
    }

    public void setOriginalQuantity(double originalQuantity) {
        this.OriginalQuantity = originalQuantity;
    }

    public double getPrice() {
        return Price;
    }

    public void setPrice(double price) {
        this.Price = price;
    }

    public int getTradingAccountId() {
        return TradingAccountId;
    }

    public void setTradingAccountId(int tradingAccountId) {
        this.TradingAccountId = tradingAccountId;
    }

    public String getCurrency() {
        return Currency;
    }

    public void setCurrency(String currency) {
        this.Currency = currency;
    }

    public Double getRealisedPnl() {
        return RealisedPnl;
    }

    public void setRealisedPnl(Double realisedPnl) {
        this.RealisedPnl = realisedPnl;
    }

    public String getRealisedPnlCurrency() {
        return RealisedPnlCurrency;
    }

    public void setRealisedPnlCurrency(String realisedPnlCurrency) {
        this.RealisedPnlCurrency = realisedPnlCurrency;
    }

    public String getLastChangedDateTimeUtc() {
        return LastChangedDateTimeUtc;
    }

    public void setLastChangedDateTimeUtc(String lastChangedDateTimeUtc) {
        this.LastChangedDateTimeUtc = lastChangedDateTimeUtc;
    }

    public String getExecutedDateTimeUtc() {
        return ExecutedDateTimeUtc;
    }

    public void setExecutedDateTimeUtc(String executedDateTimeUtc) {
        ExecutedDateTimeUtc = executedDateTimeUtc;
    }

    public String getTradeReference() {
        return TradeReference;
    }

    public void setTradeReference(String tradeReference) {
        TradeReference = tradeReference;
    }

    public Double getCommission() {
        return Commission;
    }

    /**
     * Passing null puts the field back to its unset state.
     */
    public void setCommission(Double commission) {
        Commission = commission;
    }

    public Double getSpreadCost() {
        return SpreadCost;
    }

    /**
     * Passing null puts the field back to its unset state, as for commission.
     */
    public void setSpreadCost(Double spreadCost) {
        SpreadCost = spreadCost;
    }
}
