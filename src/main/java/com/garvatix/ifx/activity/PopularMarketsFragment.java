/*
 * Shows a watchlist built from the Controller's popular markets rather than a stored one, ordered
 * by weighting. On create, and again on invalidation while the list is missing or empty, each
 * popular market becomes one watchlist item holding only its market id. After such a rebuild,
 * onInvalidateRequired reapplies the list mode before passing on to the base class.
 */
package com.garvatix.ifx.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistItemDTO;
import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.controller.Controller;

import java.util.Comparator;

public class PopularMarketsFragment extends WatchListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ApiMarketDTO[] popularMarkets = Controller.getInstance().getPopularMarkets();
        if (popularMarkets != null && popularMarkets.length > 0) {
            mWatchlist = createPopularWatchlist();
        }
    }

    /**
     * Returns null when there are no popular markets; both callers check first, so mWatchlist is
     * only replaced by a filled list.
     */
    private ApiClientAccountWatchlistDTO createPopularWatchlist() {
        final ApiMarketDTO[] popularMarkets = Controller.getInstance().getPopularMarkets();
        ApiClientAccountWatchlistDTO popularWatchlist = new ApiClientAccountWatchlistDTO();
        if (popularMarkets != null && popularMarkets.length > 0) {
            ApiClientAccountWatchlistItemDTO[] items = new ApiClientAccountWatchlistItemDTO[popularMarkets.length];
            for (int i = 0; i < items.length; i++) {
                items[i] = new ApiClientAccountWatchlistItemDTO();
                items[i].setMarketId(popularMarkets[i].getMarketId());
            }
            popularWatchlist.setItems(items);
            return popularWatchlist;
        }
        return null;
    }

    @Override
    public void onInvalidateRequired() {
        // Rebuilds only when there is no watchlist or it has no items; an existing filled list is
        // kept.
        if (mWatchlist == null || mWatchlist.getItems().length == 0) {
            ApiMarketDTO[] popularMarkets = Controller.getInstance().getPopularMarkets();
            if (popularMarkets != null && popularMarkets.length > 0) {
                mWatchlist = createPopularWatchlist();
                applyListMode();
            }
        }

        super.onInvalidateRequired();
    }

    @NonNull
    @Override
    protected Comparator<ApiMarketInformationDTO> getWatchlistItemsComparator() {
        return new PopularMarketsComparator();
    }

    /**
     * Orders markets by descending weighting, then by name ascending without regard to case, with
     * nulls last. Example: weightings 5 and 3 return -1, so 5 comes first; on equal weightings
     * "alpha" sorts before "Beta", since negating rhs-versus-lhs gives lhs-versus-rhs order.
     */
    public static class PopularMarketsComparator implements Comparator<ApiMarketInformationDTO> {

        @Override
        public int compare(ApiMarketInformationDTO lhs, ApiMarketInformationDTO rhs) {
            if (lhs == null && rhs == null) {
                return 0;
            }
            if (lhs == null) {
                return 1;
            }
            if (rhs == null) {
                return -1;
            }
            if (lhs.getWeighting() == rhs.getWeighting()) {
                return rhs.getName().compareToIgnoreCase(lhs.getName()) * -1;
            }
            return lhs.getWeighting() > rhs.getWeighting() ? -1 : 1;
        }
    }
}
