/*
 * Builds the request to trade at a market: direction, quantity, the bid and offer prices seen,
 * account, attached stop/limit legs, the positions to close, a quote id, position method,
 * rollover, currency and origin text. AuditId, TradingAccountId, QuoteId, PositionMethodId,
 * AutoRollover, Currency and Origin have setters only, so once set they cannot be read back
 * through this class.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

/**
 * Request to open (or, with Close, close) a trade at the given bid/offer prices.
 */
public class NewTradeOrderRequestDTO implements Serializable {

    private int MarketId;
    private String Direction;
    private double Quantity;
    /**
     * BidPrice and OfferPrice are primitives, so an unset price reads 0.0 rather than null.
     */
    private double BidPrice;
    private double OfferPrice;
    private String AuditId;
    private int TradingAccountId;
    private ApiIfDoneDTO[] IfDone;
    /**
     * Close is an int array, null until set; setClose keeps the caller's array itself, so editing
     * that array later changes the request.
     */
    private int[] Close;
    private String QuoteId;
    private int PositionMethodId;
    private boolean AutoRollover;
    private String Currency;
    private String Origin;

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

    public double getBidPrice() {
        return BidPrice;
    }

    public void setBidPrice(double bidPrice) {
        BidPrice = bidPrice;
    }

    public double getOfferPrice() {
        return OfferPrice;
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

    public int[] getClose() {
        return Close;
    }

    public void setClose(int[] close) {
        Close = close;
    }

    public void setQuoteId(String quoteId) {
        QuoteId = quoteId;
    }

    public void setPositionMethodId(int positionMethodId) {
        PositionMethodId = positionMethodId;
    }

    public void setAutoRollover(boolean autoRollover) {
        AutoRollover = autoRollover;
    }

    public void setCurrency(String currency) {
        Currency = currency;
    }

    public void setOrigin(String origin) {
        Origin = origin;
    }
}
