/*
 * Links one market to a watchlist: it carries the owning watchlist's id, the market id, the item's
 * position in the list and, optionally, the full market details as an ApiMarketInformationDTO.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

/**
 * One market of a watchlist.
 */
public class ApiClientAccountWatchlistItemDTO implements Serializable {

    private String WatchlistId;
    private int MarketId;
    private int DisplayOrder;
    /**
     * Null until setMarketInformation is called; nothing in this class ties its MarketId to the
     * MarketId field above.
     */
    private ApiMarketInformationDTO MarketInformation;

    public String getWatchlistId() {
        return WatchlistId;
    }

    public void setWatchlistId(String watchlistId) {
        WatchlistId = watchlistId;
    }

    public int getMarketId() {
        return MarketId;
    }

    public void setMarketId(int marketId) {
        MarketId = marketId;
    }

    public int getDisplayOrder() {
        return DisplayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        DisplayOrder = displayOrder;
    }

    public ApiMarketInformationDTO getMarketInformation() {
        return MarketInformation;
    }

    public void setMarketInformation(ApiMarketInformationDTO marketInformation) {
        MarketInformation = marketInformation;
    }
}
