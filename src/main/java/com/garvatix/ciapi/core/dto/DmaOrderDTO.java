/*
 * Holds the state of one order as a flat mutable bean, with numeric codes kept as ints, quantities
 * and prices as doubles, and times as strings. fromUpdateInfo builds an instance from an
 * UpdateInfo update but fills only the order id and status, so every other field keeps its
 * default. toString lists every field for logging.
 */
package com.garvatix.ciapi.core.dto;

import com.soldanor.ls_client.UpdateInfo;

public class DmaOrderDTO {
    /**
     * Fields that no setter touches keep the Java defaults: 0 for ints, 0.0 for doubles and null
     * for strings.
     */
    private int tradingAccountId;
    private String clientOrderId;
    private int orderId;
    private String orderStatus;
    /**
     * execType and orderRejectReason are stored as given; this class doesn't interpret them or
     * check them against orderStatus.
     */
    private String execType;
    private int orderRejectReason;
    private int marketId;
    private String symbol;
    /**
     * buySell, orderType and timeInForce hold raw integer codes, and this class gives them no
     * meaning.
     */
    private int buySell;
    private int orderType;
    private double orderQty;
    private double price;
    private double stopPrice;
    private int timeInForce;
    /**
     * Expiry is held both as text and as a double millisecond value, and this class never converts
     * or syncs one to the other.
     */
    private String expireDateTime;
    private double expireTimeMs;
    /**
     * lastQty and lastPrice are stored beside the cumulative and average figures below, and no
     * arithmetic links them here.
     */
    private double lastQty;
    private double lastPrice;
    private double averagePrice;
    private double cumulativeQty;
    private double leavesQty;
    private String text;
    private String transactionDateTime;
    private int statusReasonId;

    /**
     * Reads the "OrderId" value as a string and parses it with Integer.valueOf before it is
     * unboxed into the int field. For example, "42" gives orderId 42, while a missing or
     * non-numeric value throws NumberFormatException and no DTO is returned. "OrderStatus" is
     * copied as is. No other field is read from the update.
     */
    public static DmaOrderDTO fromUpdateInfo(UpdateInfo updateInfo){
        DmaOrderDTO dto = new DmaOrderDTO();

        // This parse comes first, so a bad OrderId aborts the call before the status is set.
        dto.setOrderId(Integer.valueOf(updateInfo.getNewValue("OrderId")));
        dto.setOrderStatus(updateInfo.getNewValue("OrderStatus"));

        return dto;
    }

    public int getTradingAccountId() {
        return tradingAccountId;
    }

    public void setTradingAccountId(int tradingAccountId) {
        this.tradingAccountId = tradingAccountId;
    }

    public String getClientOrderId() {
        return clientOrderId;
    }

    public void setClientOrderId(String clientOrderId) {
        this.clientOrderId = clientOrderId;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getExecType() {
        return execType;
    }

    public void setExecType(String execType) {
        this.execType = execType;
    }

    public int getOrderRejectReason() {
        return orderRejectReason;
    }

    public void setOrderRejectReason(int orderRejectReason) {
        this.orderRejectReason = orderRejectReason;
    }

    public int getMarketId() {
        return marketId;
    }

    public void setMarketId(int marketId) {
        this.marketId = marketId;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public int getBuySell() {
        return buySell;
    }

    public void setBuySell(int buySell) {
        this.buySell = buySell;
    }

    public int getOrderType() {
        return orderType;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    public double getOrderQty() {
        return orderQty;
    }

    public void setOrderQty(double orderQty) {
        this.orderQty = orderQty;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getStopPrice() {
        return stopPrice;
    }

    public void setStopPrice(double stopPrice) {
        this.stopPrice = stopPrice;
    }

    public int getTimeInForce() {
        return timeInForce;
    }

    public void setTimeInForce(int timeInForce) {
        this.timeInForce = timeInForce;
    }

    public String getExpireDateTime() {
        return expireDateTime;
    }

    public void setExpireDateTime(String expireDateTime) {
        this.expireDateTime = expireDateTime;
    }

    public double getExpireTimeMs() {
        return expireTimeMs;
    }

    public void setExpireTimeMs(double expireTimeMs) {
        this.expireTimeMs = expireTimeMs;
    }

    public double getLastQty() {
        return lastQty;
    }

    public void setLastQty(double lastQty) {
        this.lastQty = lastQty;
    }

    public double getLastPrice() {
        return lastPrice;
    }

    public void setLastPrice(double lastPrice) {
        this.lastPrice = lastPrice;
    }

    public double getAveragePrice() {
        return averagePrice;
    }

    public void setAveragePrice(double averagePrice) {
        this.averagePrice = averagePrice;
    }

    public double getCumulativeQty() {
        return cumulativeQty;
    }

    public void setCumulativeQty(double cumulativeQty) {
        this.cumulativeQty = cumulativeQty;
    }

    public double getLeavesQty() {
        return leavesQty;
    }

    public void setLeavesQty(double leavesQty) {
        this.leavesQty = leavesQty;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTransactionDateTime() {
        return transactionDateTime;
    }

    public void setTransactionDateTime(String transactionDateTime) {
        this.transactionDateTime = transactionDateTime;
    }

    public int getStatusReasonId() {
        return statusReasonId;
    }

    public void setStatusReasonId(int statusReasonId) {
        this.statusReasonId = statusReasonId;
    }

    /**
     * Each string field except orderStatus is wrapped in single quotes, and a null string is
     * written as null. The output starts with DmaOrderDTO{, separates fields with ", " and ends
     * with }.
     */
    @Override
    public String toString(){
        final StringBuilder sb = new StringBuilder("DmaOrderDTO{");
        sb.append("tradingAccountId=").append(tradingAccountId);
        sb.append(", clientOrderId='").append(clientOrderId).append('\'');
        sb.append(", orderId=").append(orderId);
        sb.append(", orderStatus=").append(orderStatus);
        sb.append(", execType='").append(execType).append('\'');
        sb.append(", orderRejectReason=").append(orderRejectReason);
        sb.append(", marketId=").append(marketId);
        sb.append(", symbol='").append(symbol).append('\'');
        sb.append(", buySell=").append(buySell);
        sb.append(", orderType=").append(orderType);
        sb.append(", orderQty=").append(orderQty);
        sb.append(", price=").append(price);
        sb.append(", stopPrice=").append(stopPrice);
        sb.append(", timeInForce=").append(timeInForce);
        sb.append(", expireDateTime='").append(expireDateTime).append('\'');
        sb.append(", expireTimeMs=").append(expireTimeMs);
        sb.append(", lastQty=").append(lastQty);
        sb.append(", lastPrice=").append(lastPrice);
        sb.append(", averagePrice=").append(averagePrice);
        sb.append(", cumulativeQty=").append(cumulativeQty);
        sb.append(", leavesQty=").append(leavesQty);
        sb.append(", text='").append(text).append('\'');
        sb.append(", transactionDateTime='").append(transactionDateTime).append('\'');
        sb.append(", statusReasonId=").append(statusReasonId);
        sb.append('}');
        return sb.toString();
    }
}
