/*
 * Lists market search results, always in the restyled plain row, and starts streaming for markets
 * it shows. Three constructors choose between plain, popup and checkable behaviour; a popup
 * manager or a true select flag adds a selection delegate. toggleChecked either flips a market in
 * the check manager and tells the listener, or opens the popup. mSubscriptions holds the streamed
 * ids, changed only through synchronized methods that also call the Controller's streamMarket with
 * true or false. updateMarkets subscribes newly shown markets, and forceSubscription keeps one
 * extra market streamed.
 */
package com.garvatix.ifx.activity.recycle;

import android.content.Context;
import android.view.ViewGroup;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.WatchlistCheckManager;
import com.garvatix.ifx.activity.recycle.delegates.MarketSelectionDelegate;
import com.garvatix.ifx.activity.recycle.holders.BaseMarketViewHolder;
import com.garvatix.ifx.activity.recycle.holders.MarketPlainHolder;
import com.garvatix.ifx.activity.recycle.holders.MarketPlainHolderRestyled;
import com.garvatix.ifx.activity.recycle.holders.MarketSearchPlainHolder;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.WatchlistPopupManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MarketSearchAdapter extends MarketAdapter<MarketPlainHolder> {

    private OnCheckedChangeListener mCheckedChangeListener;
    private final boolean isCheckableMode;
    private WatchlistPopupManager mPopupManager;
    private WatchlistCheckManager mManager;
    /**
     * Ids this adapter has asked to stream, without duplicates because every add checks indexOf
     * first. The array is replaced on each change and read under the adapter's lock.
     */
    private int[] mSubscriptions = new int[0];
    /**
     * A value of -1 means no market has been forced yet; mLastListed records whether the forced
     * market was already subscribed before forcing.
     */
    private int mLastSubscription = -1;
    private boolean mLastListed = false;

    public MarketSearchAdapter(Context context, int[] ids) {
        super(context, ids, false);
        this.isCheckableMode = false;
    }

    public MarketSearchAdapter(Context context, int[] ids, WatchlistPopupManager popupManager) {
        super(context, ids, false);
        // Checkable mode is set even when popupManager is null, in which case no selection
        // delegate is added.
        this.isCheckableMode = true;
        if (popupManager != null) {
            mPopupManager = popupManager;
            addDelegate(new MarketSelectionDelegate(context, this));
        }
    }

    public MarketSearchAdapter(Context context, int[] ids, boolean isGrid, boolean isSelectAction, WatchlistCheckManager manager) {
        super(context, ids, isGrid);
        this.isCheckableMode = isSelectAction;
        if (isCheckableMode) {
            addDelegate(new MarketSelectionDelegate(context, this));
        }
        mManager = manager;
    }

    @Override
    public BaseMarketViewHolder createHolder(ViewGroup parent, int viewType) {
        // The view type and grid flag are ignored here, so every row is a MarketSearchPlainHolder.
        return new MarketSearchPlainHolder(inflate(parent, R.layout.section_market_list_plain_row_restyled), this);
    }

    /**
     * At most one forced market is tracked. When the id changes, the previous forced id is
     * unsubscribed unless it was already subscribed when forced; the first call unsubscribes
     * nothing. Repeating the same id does not refresh the list.
     */
    public void forceSubscription(int marketId) {
        // This must be read before addSubscription, which would otherwise make it always true.
        boolean listed = haveSubscription(marketId);
        addSubscription(marketId);
        if (mLastSubscription != marketId) {
            if (!mLastListed && mLastSubscription != -1) {
                removeSubscription(mLastSubscription);
            }
            // For example, forcing 5 (not yet subscribed) and then 8 unsubscribes 5; had 5 already
            // been subscribed by updateMarkets, it would stay.
            notifyDataSetChanged();
            mLastSubscription = marketId;
            mLastListed = listed;
        }
    }

    public boolean isCheckableMode() {
        return isCheckableMode;
    }

    public synchronized void addSubscription(int marketId) {
        // The Controller is called only for ids not already in the set, so repeated calls send
        // nothing.
        if (Common.indexOf(mSubscriptions, marketId) == -1) {
            mSubscriptions = Common.add(mSubscriptions, marketId);
            Controller.getInstance().streamMarket(marketId, true);
        }
    }

    private synchronized void addSubscriptions(int[] ids) {
        if (ids != null) {
            // Collects only the new ids, so one batched streamMarket call covers them. Repeats
            // within ids are dropped because each add updates mSubscriptions before the next
            // check.
            List<Integer> list = new ArrayList<>(ids.length);
            for (int id : ids) {
                if (Common.indexOf(mSubscriptions, id) == -1) {
                    mSubscriptions = Common.add(mSubscriptions, id);
                    list.add(id);
                }
            }
            if (list.size() > 0) {
                Controller.getInstance().streamMarket(Common.toArray(list), true);
            }
        }
    }

    private synchronized void removeSubscription(int marketId) {
        // Removes the id from the set and stops its stream.
        mSubscriptions =  Common.remove(mSubscriptions, marketId);
        Controller.getInstance().streamMarket(marketId, false);
    }

    public synchronized boolean haveSubscription(int marketId) {
        return Common.contains(mSubscriptions, marketId);
    }

    public synchronized int[] getSubscriptions() {
        // Returns a copy, so callers cannot alter the tracked set.
        return Arrays.copyOf(mSubscriptions, mSubscriptions.length);
    }

    public boolean toggleChecked(MarketPlainHolderRestyled holder, int marketId) {
        boolean isChecked = false;
        // Toggling a check needs both an id this adapter holds and a check manager; otherwise the
        // popup manager, if present, opens anchored on the row's action button. The result is true
        // only when the market was just added to the checked set.
        if (haveMarketId(marketId) && mManager != null) {
            if(mManager.contain(marketId)){
                mManager.removeFromChecked(marketId);
                if(mCheckedChangeListener!=null)
                    mCheckedChangeListener.onCheckedChange(getMarketInfo(marketId),false);
            } else {
                mManager.addToChecked(marketId);
                if(mCheckedChangeListener!=null)
                    mCheckedChangeListener.onCheckedChange(getMarketInfo(marketId),true);
                isChecked  = true;
            }
        } else if (mPopupManager != null) {
            mPopupManager.show(holder.ActionButton, marketId);
        }
        return isChecked;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mCheckedChangeListener = listener;
    }

    public boolean isChecked(int marketId){
        // Without a check manager, no market reads as checked.
        return mManager!=null&&mManager.isChecked(marketId);
    }

    @Override
    public void updateMarkets(ApiMarketInformationDTO[] values) {
        // The base adapter stores, sorts and refreshes first. Then only markets this adapter
        // contains, that are not yet subscribed and for which Common.isLSEMarket is false, are
        // subscribed in one batch.
        super.updateMarkets(values);
        if (values != null) {
            List<Integer> list = new ArrayList<>(values.length);
            for (ApiMarketInformationDTO info : values) {
                int marketId = info.getMarketId();
                if (contains(marketId) && !haveSubscription(marketId) && !Common.isLSEMarket(info)) {
                    list.add(marketId);
                }
            }
            if (list.size() > 0) {
                addSubscriptions(Common.toArray(list));
            }
        }
    }

    /**
     * Receives the market info and its new checked state after each toggle through the check
     * manager.
     */
    public static interface OnCheckedChangeListener {
        void onCheckedChange(ApiMarketInformationDTO info, boolean isChecked);
    }
}
