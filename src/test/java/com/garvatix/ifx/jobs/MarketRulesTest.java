package com.garvatix.ifx.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistItemDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.activity.PopularMarketsFragment;
import com.garvatix.ifx.activity.recycle.utils.MarketSearchComparator;
import com.garvatix.ifx.util.Common;
import com.google.gson.Gson;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rules under the market and watchlist jobs: the order of search results and popular markets,
 * and the order a dragged watchlist is saved in.
 */
public class MarketRulesTest {

    /** A market as the server's JSON gives it. */
    private static ApiMarketInformationDTO market(String name, int weighting, int typeId) {
        return new Gson().fromJson("{\"Name\":\"" + name + "\",\"Weighting\":" + weighting
                + ",\"MarketTypeId\":" + typeId + "}", ApiMarketInformationDTO.class);
    }

    private static List<String> names(List<ApiMarketInformationDTO> markets) {
        List<String> names = new ArrayList<>();
        for (ApiMarketInformationDTO m : markets) {
            names.add(m == null ? null : m.getName());
        }
        return names;
    }

    @Test
    public void searchResultsOrder() {
        // heavier first; equal weights by name, capitals before small letters; options after all others
        List<ApiMarketInformationDTO> found = new ArrayList<>(Arrays.asList(
                market("Gold", 5, 2), market("Wheat Mar 25 Call 600", 99, Common.OPTION_MARKET_TYPE_ID),
                market("apple", 5, 2), null, market("Silver", 10, 2), market("EUR/USD", 5, 2)));
        found.sort(new MarketSearchComparator());
        assertEquals(Arrays.asList(null, "Silver", "EUR/USD", "Gold", "apple", "Wheat Mar 25 Call 600"), names(found));
    }

    @Test
    public void popularMarketsOrder() {
        // heavier first; equal weights by name ignoring case; missing markets last
        List<ApiMarketInformationDTO> popular = new ArrayList<>(Arrays.asList(
                market("beta", 2, 2), null, market("Alpha", 2, 2), market("UK 100", 6, 2)));
        popular.sort(new PopularMarketsFragment.PopularMarketsComparator());
        assertEquals(Arrays.asList("UK 100", "Alpha", "beta", null), names(popular));
    }

    private static ApiClientAccountWatchlistDTO watchlist(int... marketIds) {
        ApiClientAccountWatchlistDTO w = new ApiClientAccountWatchlistDTO();
        w.setWatchlistId("7");
        w.setWatchlistDescription("Shares");
        ApiClientAccountWatchlistItemDTO[] items = new ApiClientAccountWatchlistItemDTO[marketIds.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = new ApiClientAccountWatchlistItemDTO();
            items[i].setMarketId(marketIds[i]);
            items[i].setDisplayOrder(10 + i);
        }
        w.setItems(items);
        return w;
    }

    private static int[] ids(ApiClientAccountWatchlistDTO w) {
        return Arrays.stream(w.getItems()).mapToInt(ApiClientAccountWatchlistItemDTO::getMarketId).toArray();
    }

    @Test
    public void draggedWatchlistOrder() {
        // the dragged market lands at the drop place, and display orders are numbered again from 0
        ApiClientAccountWatchlistDTO moved = Common.moveMarketInWatchlist(watchlist(1, 2, 3, 4), 3, 0);
        assertArrayEquals(new int[]{4, 1, 2, 3}, ids(moved));
        assertArrayEquals(new int[]{0, 1, 2, 3},
                Arrays.stream(moved.getItems()).mapToInt(ApiClientAccountWatchlistItemDTO::getDisplayOrder).toArray());
        assertEquals("7", moved.getWatchlistId());
        // dropped past the end: last; picked from outside the list: order kept
        assertArrayEquals(new int[]{2, 3, 4, 1}, ids(Common.moveMarketInWatchlist(watchlist(1, 2, 3, 4), 0, 9)));
        assertArrayEquals(new int[]{1, 2, 3}, ids(Common.moveMarketInWatchlist(watchlist(1, 2, 3), 5, 0)));
        // removing a market keeps the others' order; removing one that is not there changes nothing
        assertArrayEquals(new int[]{1, 3}, ids(Common.removeMarketFromWatchlist(watchlist(1, 2, 3), 2)));
        assertArrayEquals(new int[]{1, 2, 3}, ids(Common.removeMarketFromWatchlist(watchlist(1, 2, 3), 9)));
        assertNull(Common.getWatchlist("8", Arrays.asList(watchlist(1))));
    }
}
