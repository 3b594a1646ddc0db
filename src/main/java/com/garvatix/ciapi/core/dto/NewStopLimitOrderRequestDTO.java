/*
 * Builds the request for placing or changing a stop/limit order: ids, market, direction, quantity,
 * trigger and current bid/offer prices, account, attached stop/limit legs, an optional linked OCO
 * order, applicability, expiry and flags. OcoOrder has the same type as the request itself, so one
 * request can nest another, and that nested request can nest a further one.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * Request to place or change a stop/limit order.
 */
public class NewStopLimitOrderRequestDTO implements Serializable {

    private int OrderId;
    private int MarketId;
    private String Direction;
    private double Quantity;
    private double TriggerPrice;
    /**
     * BidPrice and OfferPrice have setters but no getters, unlike TriggerPrice, so code working
     * from this object cannot read them back.
     */
    private double BidPrice;
    private double OfferPrice;
    private String AuditId;
    private int TradingAccountId;
    private ApiIfDoneDTO[] IfDone;
    /**
     * Null unless set; the nested request keeps its own IfDone, expiry and flags, separate from
     * those of the outer request.
     */
    private NewStopLimitOrderRequestDTO OcoOrder;
    private String Applicability;
    /**
     * Stored by reference as a mutable Date, so changing the caller's Date after the set changes
     * the request; nothing here checks the expiry against the Applicability text.
     */
    private Date ExpiryDateTimeUTC;
    /**
     * Guaranteed has only a setter, so this class never reports it back.
     */
    private boolean Guaranteed;
    private int PositionMethodId;
    private boolean AutoRollover;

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

    public double getTriggerPrice() {
        return TriggerPrice;
    }

    public void setTriggerPrice(double triggerPrice) {
        TriggerPrice = triggerPrice;
    }

    public void setBidPrice(double bidPrice) {
        BidPrice = bidPrice;
    }

    public void setOfferPrice(double offerPrice) {
        OfferPrice = offerPrice;
    }

    public void setAuditId(String auditId) {
        AuditId = auditId;
    }

    public void setTradingAccountId(int tradingAccountId) {
        TradingAccountId = tradingAccountId;
    }

    public ApiIfDoneDTO[] getIfDone() {
        return IfDone;
    }

    public void setIfDone(ApiIfDoneDTO[] ifDone) {
        IfDone = ifDone;
    }

    public NewStopLimitOrderRequestDTO getOcoOrder() {
        return OcoOrder;
    }

    public void setOcoOrder(NewStopLimitOrderRequestDTO ocoOrder) {
        OcoOrder = ocoOrder;
    }

    public String getApplicability() {
        return Applicability;
    }

    public void setApplicability(String applicability) {
        Applicability = applicability;
    }

    public Date getExpiryDateTimeUTC() {
        return ExpiryDateTimeUTC;
    }

    public void setExpiryDateTimeUTC(Date expiryDateTimeUTC) {
        ExpiryDateTimeUTC = expiryDateTimeUTC;
    }

    public void setGuaranteed(boolean guaranteed) {
        Guaranteed = guaranteed;
    }

    public int getPositionMethodId() {
        return PositionMethodId;
    }

    public void setPositionMethodId(int positionMethodId) {
        PositionMethodId = positionMethodId;
    }

    public boolean getAutoRollover() {
        return AutoRollover;
    }

    public void setAutoRollover(boolean autoRollover) {
        AutoRollover = autoRollover;
    }
}
