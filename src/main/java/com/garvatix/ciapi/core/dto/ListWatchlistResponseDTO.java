/*
 * Pairs one client account id with its watchlist array. Both values are stored exactly as set; the
 * id is 0 and the array null until a setter runs.
 */
package com.garvatix.ciapi.core.dto;

public class ListWatchlistResponseDTO {

	private int ClientAccountId;
	private ApiClientAccountWatchlistDTO[] ClientAccountWatchlists;

    public int getClientAccountId() {
        return ClientAccountId;
    }

    public void setClientAccountId(int clientAccountId) {
        ClientAccountId = clientAccountId;
    }

    public void setClientAccountWatchlists(ApiClientAccountWatchlistDTO[] clientAccountWatchlists)
    {
        ClientAccountWatchlists = clientAccountWatchlists;
    }

    public ApiClientAccountWatchlistDTO[] getClientAccountWatchlists()
    {
        return ClientAccountWatchlists;
    }
}
