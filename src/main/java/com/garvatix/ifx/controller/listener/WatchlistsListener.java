/*
 * Receives watchlist arrays and adds an onError overload taking the request first, then the
 * throwable, unlike BaseListener's.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ifx.controller.BaseRequest;

public interface WatchlistsListener extends BaseListener {

	public void updateWatchlists(ApiClientAccountWatchlistDTO[] pWatchlists);

	public void onError(BaseRequest pRequest, Throwable mE);

}
