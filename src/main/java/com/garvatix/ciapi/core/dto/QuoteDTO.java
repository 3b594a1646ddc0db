/*
 * Holds one quote: its ids, bid and offer prices with their adjustments, quantity, status and type
 * codes, and request and approval times. It has no parsing or factory logic, so each field is
 * filled through its setter and reads back unchanged. Unset numbers stay 0, the flag false and the
 * strings null.
 */
package com.garvatix.ciapi.core.dto;

public class QuoteDTO {

    /**
     * QuoteId and OrderId are separate ints; both default to 0 when unset, so here 0 cannot be
     * told apart from a missing id.
     */
    private int QuoteId;
    private int OrderId;

    private int MarketId;
    /**
     * Each price has its own adjustment field stored beside it, and no method here combines the
     * two.
     */
    private double BidPrice;
    private double BidAdjust;
    private double OfferPrice;
    private double OfferAdjust;
    private double Quantity;
    private int CurrencyId;
    private int StatusId;
    private int TypeId;
    /**
     * Both UTC timestamps are kept as raw strings; nothing here parses them, unlike the Date
     * fields in PriceAlertDTO.
     */
    private String RequestDateTimeUTC;
    private String ApprovalDateTimeUTC;
    /**
     * Held as an int, so only whole values are stored.
     */
    private int BreathTimeSecs;
    private boolean IsOversize;
    private int ReasonId;
    private int TradingAccountId;

    public int getQuoteId() {
        return QuoteId;
    }

    public void setQuoteId(int quoteId) {
        QuoteId = quoteId;
    }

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

    public double getBidPrice() {
        return BidPrice;
    }

    public void setBidPrice(double bidPrice) {
        BidPrice = bidPrice;
    }

    public double getBidAdjust() {
        return BidAdjust;
    }

    public void setBidAdjust(double bidAdjust) {
        BidAdjust = bidAdjust;
    }

    public double getOfferPrice() {
        return OfferPrice;
    }

    public void setOfferPrice(double offerPrice) {
        OfferPrice = offerPrice;
    }

    public double getOfferAdjust() {
        return OfferAdjust;
    }

    public void setOfferAdjust(double offerAdjust) {
        OfferAdjust = offerAdjust;
    }

    public double getQuantity() {
        return Quantity;
    }

    public void setQuantity(double quantity) {
        Quantity = quantity;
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

    public String getRequestDateTimeUTC() {
        return RequestDateTimeUTC;
    }

    public void setRequestDateTimeUTC(String requestDateTimeUTC) {
        RequestDateTimeUTC = requestDateTimeUTC;
    }

    public String getApprovalDateTimeUTC() {
        return ApprovalDateTimeUTC;
    }

    public void setApprovalDateTimeUTC(String approvalDateTimeUTC) {
        ApprovalDateTimeUTC = approvalDateTimeUTC;
    }

    public int getBreathTimeSecs() {
        return BreathTimeSecs;
    }

    public void setBreathTimeSecs(int breathTimeSecs) {
        BreathTimeSecs = breathTimeSecs;
    }

    /**
     * The boolean accessor is named isIsOversize, keeping the whole field name after the is
     * prefix; callers must use that exact name.
     */
    public boolean isIsOversize() {
        return IsOversize;
    }

    public void setIsOversize(boolean isOversize) {
        IsOversize = isOversize;
    }

    public int getReasonId() {
        return ReasonId;
    }

    public void setReasonId(int reasonId) {
        ReasonId = reasonId;
    }

    public int getTradingAccountId() {
        return TradingAccountId;
    }

    public void setTradingAccountId(int tradingAccountId) {
        TradingAccountId = tradingAccountId;
    }
}
