/*
 * Holds one watchlist as a plain bean: an id, a description, a display position and the array of
 * its items, each an ApiClientAccountWatchlistItemDTO. No field is checked or derived, so every
 * value is exactly what its last setter stored.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

/**
 * A watchlist; a new one is saved with WatchlistId "0".
 */
public class ApiClientAccountWatchlistDTO implements Serializable {

    private String WatchlistId;
    private String WatchlistDescription;
    private int DisplayOrder;
    private ApiClientAccountWatchlistItemDTO[] Items;

    public String getWatchlistId() {
        return WatchlistId;
    }

    public void setWatchlistId(String watchlistId) {
        WatchlistId = watchlistId;
    }

    public String getWatchlistDescription() {
        return WatchlistDescription;
    }

    public void setWatchlistDescription(String watchlistDescription) {
        WatchlistDescription = watchlistDescription;
    }

    public int getDisplayOrder() {
        return DisplayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        DisplayOrder = displayOrder;
    }

    /**
     * Returns the stored array itself, not a copy, so changes to its elements show in this
     * watchlist.
     */
    public ApiClientAccountWatchlistItemDTO[] getItems() {
        return Items;
    }

    public void setItems(ApiClientAccountWatchlistItemDTO[] items) {
        Items = items;
    }
}
