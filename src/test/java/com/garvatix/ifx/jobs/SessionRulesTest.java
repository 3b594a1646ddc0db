/*
 * Checks three pieces of plain logic without a device: how the account summary's list rows map to
 * data slots and back, which field the sixth summary slot takes, and the order of the dashboard's
 * popular markets; each test builds its own objects and shares no state.
 */
package com.garvatix.ifx.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ifx.activity.DashboardActivity;
import com.garvatix.ifx.activity.recycle.CFOAdapter;
import com.garvatix.ifx.util.SessionSettings;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/** Plain rules under the session jobs: the account summary slots and the dashboard's popular markets. */
public class SessionRulesTest {

    @Test
    public void summaryRowsMapToSlotsAroundTheTwoHeaders() {
        // The row-to-slot mapping is checked with no data rows in the adapter.
        CFOAdapter adapter = new CFOAdapter(new ArrayList<>(), null);
        // rows 0 and 4 are the "visible" and "hidden" headers; rows 1-3 are slots 0-2, rows 5-7 slots 3-5
        int[] slots = new int[8];
        for (int row = 0; row < 8; row++) {
            slots[row] = adapter.getDataPositionByItemPosition(row);
        }
        // The second header (row 4) maps to 2, the slot just before it, not to -1 like the first
        // header.
        assertArrayEquals(new int[] {-1, 0, 1, 2, 2, 3, 4, 5}, slots);
        for (int slot = 0; slot < 6; slot++) {
            // The round trip is checked for data slots only, since header rows have no slot of
            // their own.
            assertEquals(slot, adapter.getDataPositionByItemPosition(adapter.getItemPositionByDataPosition(slot)));
        }
    }

    @Test
    public void theSixthSlotTakesTheFieldNoOtherSlotShows() {
        SessionSettings settings = new SessionSettings();
        // stored "1::2::0::5::3" leaves net equity (4) for the last slot; the search order is 0, 1, 5, 2, 4, 3
        assertEquals(4, settings.getFreeCFOField(new int[] {1, 2, 0, 5, 3, -1}));
        // Only 5 is missing from the first five slots, so it is the one left.
        assertEquals(5, settings.getFreeCFOField(new int[] {4, 3, 2, 0, 1, -1}));
        // With every field already shown, the first field in the search order, 0, is returned.
        assertEquals(0, settings.getFreeCFOField(new int[] {0, 1, 2, 3, 4, 5}));
    }

    @Test
    public void popularMarketsComeByWeightingThenName() {
        // The mixed-case ties and the null check that equal weightings sort by name ignoring case
        // ("apple" before "Gold") and that null goes last.
        ApiMarketDTO[] markets = {market("Gold", 2), market("apple", 2), null, market("UK 100", 5), market("brent", 1)};
        Arrays.sort(markets, new DashboardActivity.PopularWatchlistComparator());
        assertEquals("[UK 100, apple, Gold, brent, null]", Arrays.toString(Arrays.stream(markets)
                .map(m -> m == null ? null : m.getName()).toArray()));
    }

    /**
     * Only the name and weighting are set, the two values the comparator reads.
     */
    static ApiMarketDTO market(String name, int weighting) {
        ApiMarketDTO m = new ApiMarketDTO();
        m.setName(name);
        m.setWeighting(weighting);
        return m;
    }
}
