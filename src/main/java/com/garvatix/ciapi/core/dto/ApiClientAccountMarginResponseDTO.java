/*
 * Holds the margin figures that ServiceMethods.GetClientAccountMargin returns: nine double amounts
 * plus a currency id and an ISO code. Each value is stored and returned exactly as given; no
 * figure is computed from another here, so relations such as margin against equity are left to the
 * sender and to callers. Until a setter runs, amounts read 0.0, CurrencyId 0 and CurrencyIsoCode
 * null, so a zero here can mean either a real zero or a value that was never set.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

public class ApiClientAccountMarginResponseDTO implements Serializable {
    /**
     * Amounts are doubles, so sums or differences of them carry binary rounding error; comparing
     * them with == can fail where a tolerance would not.
     */
    private double TradingResource;
    private double NetEquity;
    private double Margin;
    private double TotalMarginRequirement;
    private double MarginIndicator;
    private double OpenTradeEquity;
    private double TradeableFunds;
    private double PendingFunds;
    private double Cash;
	/**
	 * CurrencyId and CurrencyIsoCode have separate setters, so nothing in this class keeps the two
	 * in step.
	 */
	private int CurrencyId;
	private String CurrencyIsoCode;

    public double getCash() {
        return Cash;
    }

    public void setCash(double cash) {
        this.Cash = cash;
    }

    public double getMargin() {
        return Margin;
    }

    public void setMargin(double margin) {
        this.Margin = margin;
    }

    public double getMarginIndicator() {
        return MarginIndicator;
    }

    public void setMarginIndicator(double marginIndicator) {
        this.MarginIndicator = marginIndicator;
    }

    public double getNetEquity() {
        return NetEquity;
    }

    public void setNetEquity(double netEquity) {
        this.NetEquity = netEquity;
    }
    public double getOpenTradeEquity() {
        return OpenTradeEquity;
    }

    public void setOpenTradeEquity(double openTradeEquity) {
        this.OpenTradeEquity = openTradeEquity;
    }
    public double getTradeableFunds() {
        return TradeableFunds;
    }

    public void setTradeableFunds(double tradeableFunds) {
        this.TradeableFunds = tradeableFunds;
    }
    public double getPendingFunds() {
        return PendingFunds;
    }

    public void setPendingFunds(double pendingFunds) {
        this.PendingFunds = pendingFunds;
    }
    public double getTradingResource() {
        return TradingResource;
    }

    public void setTradingResource(double tradingResource) {
        this.TradingResource = tradingResource;
    }
    public double getTotalMarginRequirement() {
        return TotalMarginRequirement;
    }

    public void setTotalMarginRequirement(double totalMarginRequirement) {
        this.TotalMarginRequirement = totalMarginRequirement;
    }

    public int getCurrencyId() {
        return CurrencyId;
    }

    public void setCurrencyId(int currencyId) {
        CurrencyId = currencyId;
    }

    public String getCurrencyIsoCode() {
        return CurrencyIsoCode;
    }

    public void setCurrencyIsoCode(String currencyIsoCode) {
        CurrencyIsoCode = currencyIsoCode;
    }
}
