/*
 * Wraps a single watchlist as the only field of a save request, and the setter also accepts null.
 */
package com.garvatix.ciapi.core.dto;

public class ApiSaveWatchlistRequestDTO {
    private ApiClientAccountWatchlistDTO Watchlist;

    public ApiClientAccountWatchlistDTO getWatchlist() {
        return Watchlist;
    }

    public void setWatchlist(ApiClientAccountWatchlistDTO watchlist) {
        Watchlist = watchlist;
    }
}
