/*
 * Extends a price record with market naming, precision, bid/offer directions, status and a
 * weighting, and orders instances for a favourites list. The copy constructor copies both the
 * superclass state and these fields. compareTo sorts by weighting, highest first, and then by
 * market name.
 */
package com.garvatix.ifx.bean;

import android.support.annotation.NonNull;

import com.garvatix.ciapi.core.dto.PriceDTO;

import java.io.Serializable;

public class StreamingPriceDTO extends PriceDTO implements Serializable, Comparable<StreamingPriceDTO>
{
    private String marketName;
    /**
     * Defaults to 5 decimal places.
     */
    private int priceDecimalPlaces = 5;
    private int offerDirection;
    private int bidDirection;
    private String shortName;
    /**
     * -1 until a status is set.
     */
    private int statusSummary = -1;
    private int Weighting;

    public StreamingPriceDTO()
    {}

    /**
     * Passes the source to the superclass copy constructor, then copies each field this class
     * adds.
     */
    public StreamingPriceDTO(StreamingPriceDTO streamingPriceDTO)
    {
        super(streamingPriceDTO);
        this.marketName = streamingPriceDTO.marketName;
        this.priceDecimalPlaces = streamingPriceDTO.priceDecimalPlaces;
        this.offerDirection = streamingPriceDTO.offerDirection;
        this.bidDirection = streamingPriceDTO.bidDirection;
        this.shortName = streamingPriceDTO.shortName;
        this.statusSummary = streamingPriceDTO.statusSummary;
        this.Weighting = streamingPriceDTO.Weighting;
    }

    public String getMarketName()
    {
        return marketName;
    }

    public void setMarketName(String marketName)
    {
        this.marketName = marketName;
    }

    public int getPriceDecimalPlaces()
    {
        return priceDecimalPlaces;
    }

    public void setPriceDecimalPlaces(int priceDecimalPlaces)
    {
        this.priceDecimalPlaces = priceDecimalPlaces;
    }

    public void setOfferDirection(int offerDirection)
    {
        this.offerDirection = offerDirection;
    }

    public void setBidDirection(int bidDirection)
    {
        this.bidDirection = bidDirection;
    }

    public int getOfferDirection()
    {
        return offerDirection;
    }

    public int getBidDirection()
    {
        return bidDirection;
    }

    public String getShortName()
    {
        return shortName;
    }

    public void setShortName(String shortName)
    {
        this.shortName = shortName;
    }

    /**
     * Falls back to the market name when no short name is set; both may be null.
     */
    public String getShortNameIfAvailable()
    {
        return (shortName != null) ? shortName : marketName;
    }

    public void setStatusSummary(int statusSummary)
    {
        this.statusSummary = statusSummary;
    }

    public int getStatusSummary()
    {
        return statusSummary;
    }

    public int getWeighting()
    {
        return Weighting;
    }

    /**
     * Weighting of the market in the favourites ordering; higher weightings sort first.
     */
    public void setWeighting(int weighting)
    {
        Weighting = weighting;
    }

    @Override
    public int compareTo(@NonNull StreamingPriceDTO streamingPriceDTO)
    {
        // Objects that are equal by equals compare as 0 before weightings are looked at.
        if(this.equals(streamingPriceDTO))
            return 0;

        if(this.getWeighting() == streamingPriceDTO.getWeighting())
        {
            // Within the same weighting, markets sort alphabetically by name, and null names go
            // after named ones.
            if((this.getMarketName()==null)&&(streamingPriceDTO.getMarketName()==null))
                return 0;

            if(this.getMarketName()==null)
                return 1;

            if(streamingPriceDTO.getMarketName()==null)
                return -1;

            return getMarketName().compareTo(streamingPriceDTO.getMarketName());
        }

        // A higher weighting sorts first: weighting 5 compared with 2 returns -1.
        if(this.getWeighting() > streamingPriceDTO.getWeighting())
            return -1;

        return 1;
    }

}
