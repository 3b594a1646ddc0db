package com.garvatix.ciapi.core.dto;

/**
 * Request to delete one watchlist.
 */
public class ApiDeleteWatchlistRequestDTO {

    private String WatchlistId;

    public void setWatchlistId(String watchlistId) {
        WatchlistId = watchlistId;
    }
}
