/*
 * Wraps a price alert for display, copying the alert's attributes and tracking a live current
 * price. setCurrentPrice recomputes the distance from the alert's fill rate and records whether
 * that distance grew or shrank. The other display fields are set by callers.
 */
package com.garvatix.ifx.bean;

import com.garvatix.ciapi.core.dto.AlertDTO;

public class PriceAlertAdapterDTO extends AlertDTO
{
    /**
     * -1 until the first price arrives.
     */
    private double            currentPrice        = -1;
    private double            distance;
    private int               distanceDirection;
    private int               priceDirection;
    private int               arrowDirection;
    /**
     * -1 until a caller sets the market's precision.
     */
    private int               priceDecimalPlaces  = -1;
    private int               marketStatusSummary = -1;

    /**
     * Leaves every field at its initial value.
     */
    public PriceAlertAdapterDTO()
    {
        
    }
    public PriceAlertAdapterDTO(AlertDTO alertDTO)
    {
        setAlertId(alertDTO.getAlertId());
        setMarketId(alertDTO.getMarketId());
        setCriterion(alertDTO.getCriterion());
        setDirection(alertDTO.getDirection());
        setFillRate(alertDTO.getFillRate());
        setEmailAddress(alertDTO.getEmailAddress());
        setExpiry(alertDTO.getExpiry());
        setExpiryDate(alertDTO.getExpiryDate());
        setCreateDate(alertDTO.getCreateDate());
        setComment(alertDTO.getComment());
        setNotificationMethod(alertDTO.getNotificationMethod());
    }

    public double getCurrentPrice()
    {
        return currentPrice;
    }

    public void setCurrentPrice(double currentPrice)
    {
        this.currentPrice = currentPrice;
        // Keeps the old distance to find the direction of change. For fill rate 100.0, prices
        // 101.5 then 100.5 give distances 1.5 then 0.5, so the direction becomes -1, meaning
        // closer.
        double oldDistance = distance;
        distance = Math.abs(currentPrice - getFillRate());
        // +1 when farther from the fill rate, -1 when closer, 0 when unchanged; the first update
        // compares against a distance of 0.
        distanceDirection = (int) Math.round(Math.signum(distance - oldDistance));
    }

    public int getPriceDirection()
    {
        return priceDirection;
    }

    public void setPriceDirection(int priceDirection)
    {
        this.priceDirection = priceDirection;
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
     * Does not update distanceDirection.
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

    public int getArrowDirection()
    {
        return arrowDirection;
    }

    public void setArrowDirection(int arrowDirection)
    {
        this.arrowDirection = arrowDirection;
    }

    public int getMarketStatusSummary()
    {
        return marketStatusSummary;
    }

    public void setMarketStatusSummary(int marketStatusSummary)
    {
        this.marketStatusSummary = marketStatusSummary;
    }
}
