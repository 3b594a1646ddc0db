/*
 * Wraps a trade order as an open-position row and adds live values such as current price, profit
 * and loss, converted margin and display directions. The constructor copies the listed order
 * attributes. The remaining fields start at their initial values and are filled in by callers.
 * isMultidirection and getOrderIds describe a single position here and are overridden by the
 * amalgamated subclass.
 */
package com.garvatix.ifx.bean;

import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;

import java.io.Serializable;

public class OpenPositionsAdapterDTO extends ApiTradeOrderDTO implements Serializable
{
    /**
     * -1 until a current price is set.
     */
    private double            currentPrice               = -1;
    /**
     * Null until profit and loss is known, unlike the primitive numeric fields.
     */
    private Double            profitAndLoss;
    private String            oteConvertedCurrencyISOCode;
    /**
     * -1 until set; the copy constructor does not copy it, so callers set it separately.
     */
    private int               priceDecimalPlaces         = -1;
    private int               priceDirection;
    private int               marketStatusSummary        = -1;
    private int               arrowDirection;
    /**
     * Stored as a primitive, so it is 0 rather than null when no margin is known.
     */
    private double            marginRequirementConverted;
    /**
     * -1 until set.
     */
    private int               currentPeriodIndex         = -1;

    public OpenPositionsAdapterDTO()
    {
    }
    
    /**
     * Copies only the listed attributes; profit and loss, margin, decimal places and display
     * fields are not taken from the source.
     */
    public OpenPositionsAdapterDTO(ApiTradeOrderDTO orderDTO)
    {
        setCurrencyId(orderDTO.getCurrencyId());
        setDirection(orderDTO.getDirection());
        setLastChangedDateTimeUTC(orderDTO.getLastChangedDateTimeUTC());
        setExecutedDateTimeUTC(orderDTO.getExecutedDateTimeUTC());
        setIfDone(orderDTO.getIfDone());
        setMarketId(orderDTO.getMarketId());
        setOrderId(orderDTO.getOrderId());
        setPrice(orderDTO.getPrice());
        setQuantity(orderDTO.getQuantity());
        setStatusId(orderDTO.getStatusId());
        setTradingAccountId(orderDTO.getTradingAccountId());
        setAmalgamated(orderDTO.isAmalgamated());
        setAutoRollover(orderDTO.isAutoRollover());
        setAssociated(orderDTO.isAssociated());
        setAssociatedOrders(orderDTO.getAssociatedOrders());
        setPositionMethodId(orderDTO.getPositionMethodId());
    }

    public double getCurrentPrice()
    {
        return currentPrice;
    }

    public void setCurrentPrice(double currentPrice)
    {
        this.currentPrice = currentPrice;
    }

    public Double getProfitAndLoss()
    {
        return profitAndLoss;
    }

    public void setProfitAndLoss(Double profitAndLoss)
    {
        this.profitAndLoss = profitAndLoss;
    }

    public void setPriceDecimalPlaces(int priceDecimalPlaces)
    {
        this.priceDecimalPlaces = priceDecimalPlaces;
    }

    public int getPriceDecimalPlaces()
    {
        return priceDecimalPlaces;
    }

    public int getPriceDirection()
    {
        return priceDirection;
    }

    /**
     * Boxes the stored primitive, so this never returns null.
     */
    public Double getMarginRequirementConverted()
    {
        return marginRequirementConverted;
    }
    
    public void setMarginRequirementConverted(Double marginRequirementConverted)
    {
        // A null argument is stored as 0.
        this.marginRequirementConverted = marginRequirementConverted == null ? 0 : marginRequirementConverted;
    }

    public void setPriceDirection(int priceDirection)
    {
        this.priceDirection = priceDirection;
    }

    public String getOteConvertedCurrencyISOCode()
    {
        return oteConvertedCurrencyISOCode;
    }

    public void setOteConvertedCurrencyISOCode(String oteConvertedCurrencyISOCode)
    {
        this.oteConvertedCurrencyISOCode = oteConvertedCurrencyISOCode;
    }

    public void setMarketStatusSummary(int marketStatusSummary)
    {
        this.marketStatusSummary = marketStatusSummary;
    }

    public int getMarketStatusSummary()
    {
        return marketStatusSummary;
    }
    
    public void setArrowDirection(int arrowDirection)
    {
        this.arrowDirection = arrowDirection;
    }
    
    public int getArrowDirection()
    {
        return arrowDirection;
    }
    
    /**
     * A single position has only one direction.
     */
    public boolean isMultidirection(){return false;}
    /**
     * Returns a one-element array holding this order's id.
     */
    public int[] getOrderIds(){return new int[]{getOrderId()};}
    public int getCurrentPeriodIndex()
    {
        return currentPeriodIndex;
    }

    public void setCurrentPeriodIndex(int currentPeriodIndex)
    {
        this.currentPeriodIndex = currentPeriodIndex;
    }
}
