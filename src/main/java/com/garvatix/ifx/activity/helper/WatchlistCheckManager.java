/*
 * Keeps the set of market ids ticked in a watchlist selection alongside the ids the watchlist had
 * when init ran; the constructor runs init, which seeds the checked set as a copy. update merges a
 * later watchlist into the checked set, addToChecked and removeFromChecked change one id and
 * notify the optional listener, and isInWatchlist answers against the original ids while the other
 * queries use the checked set.
 */
package com.garvatix.ifx.activity.helper;

import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistItemDTO;
import com.garvatix.ifx.util.Common;

import java.util.Arrays;

public class WatchlistCheckManager
{

    private int[] mWatchListIds = new int[] {};
    private int[] mCheckedIds = new int[] {};

    IWatchListCheckmanagerListener mlistener = null;

    public interface IWatchListCheckmanagerListener
    {
        void onMarketAdded(int id);

        void onMarketRemoved(int id);
    }

    public WatchlistCheckManager(ApiClientAccountWatchlistDTO watchList)
    {
        init(watchList);
    }

    public void setWatchlistManagerListener(IWatchListCheckmanagerListener listener)
    {
        mlistener = listener;
    }

    private void notifyMarketChanged(int id, boolean isAdded)
    {
        if (mlistener != null)
        {
            if (isAdded)
            {
                mlistener.onMarketAdded(id);
            }
            else
            {
                mlistener.onMarketRemoved(id);
            }
        }
    }

    public void init(ApiClientAccountWatchlistDTO watchList)
    {
        mWatchListIds = getWatchlistMarketIds(watchList);
        // Copying gives the two fields separate arrays, so edits to the checked set never reach
        // the original watchlist ids.
        mCheckedIds = Arrays.copyOf(mWatchListIds, mWatchListIds.length);
    }

    public void update(ApiClientAccountWatchlistDTO watchList)
    {
        // Only adds: a checked id missing from the new watchlist stays checked, and mWatchListIds
        // is left unchanged. For checked {1, 2} and a watchlist of 2 and 3, only 3 is passed to
        // Common.add.
        int[] watchListIds = getWatchlistMarketIds(watchList);
        for (int id : watchListIds)
        {
            if (!Common.contains(mCheckedIds, id))
            {
                mCheckedIds = Common.add(mCheckedIds, id);
            }
        }
    }

    public boolean contain(int targetId)
    {
        return Common.contains(mCheckedIds, targetId);
    }

    public boolean isChecked(int targetId)
    {
        return Common.contains(mCheckedIds, targetId);
    }

    public int[] removeFromChecked(int marketId)
    {
        mCheckedIds = Common.remove(mCheckedIds, marketId);
        // The listener hears of the removal whether or not the id was in the checked set.
        notifyMarketChanged(marketId, false);
        return mCheckedIds;
    }

    public int[] addToChecked(int marketId)
    {
        mCheckedIds = Common.add(mCheckedIds, marketId);
        notifyMarketChanged(marketId, true);
        return mCheckedIds;
    }

    public boolean isInWatchlist(int id)
    {
        return Common.contains(mWatchListIds, id);
    }

    public int[] getCheckedIds()
    {
        // Returns the field's own array, not a copy.
        return mCheckedIds;
    }

    private int[] getWatchlistMarketIds(ApiClientAccountWatchlistDTO watchList)
    {
        int[] ids;
        // A null watchlist or null item array yields an empty array rather than null; otherwise
        // ids follow item order, duplicates included.
        if (watchList != null && watchList.getItems() != null)
        {
            ApiClientAccountWatchlistItemDTO[] watchListItems = watchList.getItems();
            ids = new int[watchListItems.length];
            for (int i = 0; i < watchListItems.length; i++)
            {
                ids[i] = watchListItems[i].getMarketId();
            }
        }
        else
        {
            ids = new int[] {};
        }
        return ids;
    }
}
