/*
 * Stores the money figures of a client account: cash, margin, margin indicator, equity, trading
 * resource, tradeable and pending funds, total margin requirement, and the currency by id and ISO
 * code. Every field is settable, but only the first six have getters, so the last five are written
 * yet never handed back by this class.
 */
package com.garvatix.ciapi.core.dto;

/**
 * Margin figures of a client account, as kept on the client.
 */
public class ClientAccountMarginDTO {

    /**
     * All amounts are doubles that start at 0.0, so a figure never set reads the same as a real
     * zero balance; binary doubles also cannot hold most decimal cents exactly, so sums of them
     * can drift by tiny amounts.
     */
    private double Cash;
    private double Margin;
    private double MarginIndicator;
    private double NetEquity;
    private double OpenTradeEquity;
    private double TradingResource;
    private double TradeableFunds;
    private double PendingFunds;
    private double TotalMarginRequirement;
    private int CurrencyId;
    private String CurrencyISO;

    public double getCash() {
        return Cash;
    }

    public void setCash(double cash) {
        Cash = cash;
    }

    public double getMargin() {
        return Margin;
    }

    public void setMargin(double margin) {
        Margin = margin;
    }

    public double getMarginIndicator() {
        return MarginIndicator;
    }

    public void setMarginIndicator(double marginIndicator) {
        MarginIndicator = marginIndicator;
    }

    public double getNetEquity() {
        return NetEquity;
    }

    public void setNetEquity(double netEquity) {
        NetEquity = netEquity;
    }

    public double getOpenTradeEquity() {
        return OpenTradeEquity;
    }

    public void setOpenTradeEquity(double openTradeEquity) {
        OpenTradeEquity = openTradeEquity;
    }

    public double getTradingResource() {
        return TradingResource;
    }

    public void setTradingResource(double tradingResource) {
        TradingResource = tradingResource;
    }

    public void setTradeableFunds(double tradeableFunds) {
        TradeableFunds = tradeableFunds;
    }

    public void setPendingFunds(double pendingFunds) {
        PendingFunds = pendingFunds;
    }

    public void setTotalMarginRequirement(double totalMarginRequirement) {
        TotalMarginRequirement = totalMarginRequirement;
    }

    public void setCurrencyId(int currencyId) {
        CurrencyId = currencyId;
    }

    public void setCurrencyISO(String currencyISO) {
        CurrencyISO = currencyISO;
    }
}
