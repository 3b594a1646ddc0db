/*
 * Wraps a stop/limit order for display and adds live-price fields to the copied order data. The
 * constructor copies the source order's attributes through setters. After that, each price update
 * goes through setCurrentPrice, which keeps the distance to the trigger price and records whether
 * it grew or shrank. The other display fields are plain values that callers set: price and arrow
 * directions, decimal places, market status and linked order id.
 */
package com.garvatix.ifx.bean;

import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;

public class ActiveOrdersAdapterDTO extends ApiStopLimitOrderDTO
{
    private static final long serialVersionUID     = 1L;
    /**
     * -1 until the first price update arrives.
     */
    private double            currentPrice         = -1;
    private double            distance;
    private int               distanceDirection;
    private int               priceDirection;
    private int               arrowDirection;
    /**
     * Defaults to 5 decimal places until a caller sets the market's precision.
     */
    private int               priceDecimalPlaces   = 5;
    /**
     * -1 until a market status has been set.
     */
    private int               marketStatusSummary  = -1;
    
    private int               linkedOrderId        = 0;

    /**
     * Copies each listed attribute from the source order; the display fields keep their initial
     * values until set.
     */
    public ActiveOrdersAdapterDTO(ApiStopLimitOrderDTO orderDTO)
    {
        setApplicability(orderDTO.getApplicability());
        setCurrencyId(orderDTO.getCurrencyId());
        setDirection(orderDTO.getDirection());
        setExpiryDateTimeUTC(orderDTO.getExpiryDateTimeUTC());
        setLastChangedDateTimeUTC(orderDTO.getLastChangedDateTimeUTC());
        setIfDone(orderDTO.getIfDone());
        setMarketId(orderDTO.getMarketId());
        setOcoOrder(orderDTO.getOcoOrder());
        setOrderId(orderDTO.getOrderId());
        setParentOrderId(orderDTO.getParentOrderId());
        setQuantity(orderDTO.getQuantity());
        setStatusId(orderDTO.getStatusId());
        setTradingAccountId(orderDTO.getTradingAccountId());
        setTriggerPrice(orderDTO.getTriggerPrice());
        setTypeId(orderDTO.getTypeId());
        setTrailingDistance(orderDTO.getTrailingDistance());
        setAssociatedOrders(orderDTO.getAssociatedOrders());
        setAssociated(orderDTO.isAssociated());
        setPositionMethodId(orderDTO.getPositionMethodId());
        setGuaranteed(orderDTO.isGuaranteed());
        setDmaOrder(orderDTO.isDmaOrder());
        setDmaOrderId(orderDTO.getDmaOrderId());
    }

    public double getCurrentPrice()
    {
        return currentPrice;
    }

    public void setCurrentPrice(double currentPrice)
    {
        this.currentPrice = currentPrice;
        // The previous distance is kept so the direction of change can be worked out. With trigger
        // 1.2000, a price of 1.2050 gives distance 0.0050; a next price of 1.2030 gives 0.0030, so
        // the direction becomes -1, meaning closer to the trigger.
        double oldDistance = distance;
        distance = Math.abs(currentPrice - getTriggerPrice());
        // signum gives +1 if the price moved away from the trigger, -1 if it moved closer and 0 if
        // the distance is unchanged. On the first update the old distance is 0, so the result is
        // +1 unless the price sits exactly on the trigger.
        distanceDirection = (int) Math.round(Math.signum(distance - oldDistance));
    }

    public int getPriceDecimalPlaces()
    {
        return priceDecimalPlaces;
    }

    public void setPriceDecimalPlaces(int priceDecimalPlaces)
    {
        this.priceDecimalPlaces = priceDecimalPlaces;
    }

    public double getDistance()
    {
        return distance;
    }

    /**
     * Sets the distance directly without recomputing distanceDirection.
     */
    public void setDistance(double distance)
    {
        this.distance = distance;
    }

    public int getDistanceDirection()
    {
        return distanceDirection;
    }

    public void setDistanceDirection(int distanceDirection)
    {
        this.distanceDirection = distanceDirection;
    }

    public int getPriceDirection()
    {
        return priceDirection;
    }

    public void setPriceDirection(int priceDirection)
    {
        this.priceDirection = priceDirection;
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

    public void setLinkedOrderId(int linkedOrderId)
    {
        this.linkedOrderId = linkedOrderId;
    }

    public int getLinkedOrderId()
    {
        return linkedOrderId;
    }
}
