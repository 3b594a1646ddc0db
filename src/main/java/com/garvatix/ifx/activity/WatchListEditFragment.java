/*
 * Shows one watchlist's markets in an editable list whose rows can be dragged, and fills those
 * rows with market information and live prices from the shared Controller. onResume registers the
 * fragment as a listener and calls updateWatchlist. That method requests information, cached
 * prices and streaming for the watchlist's market ids, then rebuilds the adapter, divider and
 * touch helper. onPause unregisters the fragment. The watchlist survives recreation through the
 * saved-instance bundle, and the activity reference is recovered from getActivity when the
 * no-argument constructor was used.
 */
package com.garvatix.ifx.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistItemDTO;
import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.recycle.DividerItemDecoration;
import com.garvatix.ifx.activity.recycle.MarketsEditAdapter;
import com.garvatix.ifx.activity.recycle.OnStartDragListener;
import com.garvatix.ifx.activity.recycle.SimpleItemTouchHelperCallback;
import com.garvatix.ifx.activity.recycle.utils.IfxRecyclerView;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;

import java.util.List;

public class WatchListEditFragment extends Fragment implements MarketStreamingListener, MarketInformationListener, OnStartDragListener {

    /**
     * Built from the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();
    private static final String EXTRA_WATCHLIST = "EXTRA_WATCHLIST";

    /**
     * Set by the two-argument constructor or recovered in onCreateView; the adapter and getHandler
     * both depend on it.
     */
    private WatchListEditActivity mContext;

    private View loadingIndicator;

    private ApiClientAccountWatchlistDTO watchlist;

    /**
     * True only between onResume and onPause; while it is false, updateWatchlist just stores the
     * watchlist, so the next onResume applies it.
     */
    private boolean active = false;
    private MarketsEditAdapter<ApiMarketInformationDTO> mAdapter;
    private ItemTouchHelper mItemTouchHelper;
    private DividerItemDecoration mDividerItemDecoration;
    protected IfxRecyclerView mList;

    /**
     * Used when the system recreates the fragment; mContext and watchlist are then filled in by
     * onCreateView.
     */
    public WatchListEditFragment() {
    }

    public WatchListEditFragment(WatchListEditActivity context, ApiClientAccountWatchlistDTO wlDTO) {
        mContext = context;
        watchlist = wlDTO;
    }

    public static WatchListEditFragment newInstance(WatchListEditActivity context,
            ApiClientAccountWatchlistDTO wlDTO) {
        return new WatchListEditFragment(context, wlDTO);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.section_watchlist_edit_view, null);
        View emptyView = view.findViewById(android.R.id.empty);
        mList = (IfxRecyclerView) view.findViewById(android.R.id.list);
        mList.setEmptyView(emptyView);
        loadingIndicator = view.findViewById(R.id.indicator);

        // With the no-argument constructor there is no activity reference, so the host is cast
        // here; if the cast fails the error is logged and mContext stays null.
        if (mContext == null) {
            try {
                mContext = (WatchListEditActivity) getActivity();
            } catch (Throwable e) {
                Log.e(TAG, "Can't restore WatchlistEditFragment", e);
            }
        }

        // A saved watchlist replaces the one passed to the constructor.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_WATCHLIST)) {
            try {
                watchlist = (ApiClientAccountWatchlistDTO) savedInstanceState
                        .getSerializable(EXTRA_WATCHLIST);
            } catch (Throwable e) {
                Log.e(TAG, "Can't load stored state from WatchlistEditFragment", e);
            }
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreateView reads back.
        outState.putSerializable(EXTRA_WATCHLIST, watchlist);
    }

    @Override
    public void onPause() {
        // Cleared first, so any updateWatchlist call arriving from now on only stores its
        // argument.
        active = false;
        super.onPause();

        Controller.getInstance().removeMarketInformationListener(this);
        Controller.getInstance().removeMarketStreamingListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before updateWatchlist so the stored watchlist is applied immediately rather than
        // just kept.
        active = true;


        Controller.getInstance().addMarketStreamingListener(this);
        Controller.getInstance().addMarketInformationListener(this);

        updateWatchlist(watchlist);
    }


    /**
     * Copies the item market ids in watchlist order, for example items with ids 10 and 20 give
     * {10, 20}; returns an empty array when there is no watchlist or it has no items.
     */
    private int[] getMarketIds() {

        if (watchlist == null || watchlist.getItems().length == 0) {
            return new int[0];
        }

        int[] marketIds = new int[watchlist.getItems().length];

        for (int i = 0; i < watchlist.getItems().length; i++) {
            marketIds[i] = watchlist.getItems()[i].getMarketId();
        }
        return marketIds;
    }

    @Override
    public void logIn(int requestCode, String error) {
        // noop
    }

    @Override
    public void showLatencyWarning() {
        // noop
    }

    /**
     * Gives an empty title while no watchlist is set.
     */
    public CharSequence getTitle() {
        return watchlist == null ? "" : watchlist.getWatchlistDescription();
    }

    /**
     * Always stores the watchlist, but rebuilds the list and sends requests only while resumed and
     * when the watchlist is non-null.
     */
    public void updateWatchlist(final ApiClientAccountWatchlistDTO wlDTO) {
        this.watchlist = wlDTO;
        if (!active) {
            return;
        }

        if (watchlist != null) {


            int[] marketIds = new int[watchlist.getItems().length];

            int i = 0;
            for (ApiClientAccountWatchlistItemDTO item : watchlist.getItems()) {

                ApiMarketDTO mInfo = new ApiMarketDTO();

                marketIds[i] = item.getMarketId();
                mInfo.setMarketId(item.getMarketId());
                i++;
            }

            // i equals the item count; with no ids nothing is requested, so the indicator is
            // hidden here instead of in updateMarketInformation.
            if (i > 0) {
                Controller.getInstance().requestMarketInformation(marketIds);
                Controller.getInstance().requestMarketStreamingCache(this, getMarketIds());
                Controller.getInstance().streamMarket(getMarketIds(), true);
            } else {
                // no markets to load: hide the loading indicator
                loadingIndicator.setVisibility(View.GONE);
            }

            // The adapter is recreated on every call, seeded with the ids in watchlist order.
            mList.setItemAnimator(new DefaultItemAnimator());
            mAdapter = new MarketsEditAdapter<ApiMarketInformationDTO>(mContext, marketIds, this);
            mList.setAdapter(mAdapter);
            mList.setLayoutManager(new LinearLayoutManager(getContext()));

            // The previous divider is removed first so repeated updates do not stack extra
            // dividers.
            if (mDividerItemDecoration != null) {
                mList.removeItemDecoration(mDividerItemDecoration);
            }
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mList.getContext(), 1);
            mList.addItemDecoration(dividerItemDecoration);
            mDividerItemDecoration = dividerItemDecoration;

            // The old helper is detached before a new one bound to the new adapter is attached, so
            // only one helper handles drag gestures.
            if (mItemTouchHelper != null) {
                mItemTouchHelper.attachToRecyclerView(null);
            }
            ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(mAdapter);
            mItemTouchHelper = new ItemTouchHelper(callback);
            mItemTouchHelper.attachToRecyclerView(mList);

        }

    }

    /**
     * Compares the adapter's market ids with the new watchlist's ids position by position; returns
     * false on null or on a length difference. It reads mAdapter, so it needs updateWatchlist to
     * have run first.
     */
    private boolean isWatchlistsEqual(ApiClientAccountWatchlistDTO newWl) {
        if (newWl == null) {
            return false;
        }
        if (mAdapter.getItemCount() != newWl.getItems().length) {
            return false;
        }

        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            if (mAdapter.getItem(i).getMarketId() != newWl.getItems()[i].getMarketId()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Responses that arrive before the first adapter is built are dropped; the first accepted
     * response hides the loading indicator.
     */
    @Override
    public void updateMarketInformation(ApiMarketInformationDTO[] mArray) {
        if (mAdapter == null)
            return;
        loadingIndicator.setVisibility(View.GONE);

        mAdapter.updateMarkets(mArray);
    }

    @Override
    public Handler getHandler() {
        // Returns the host activity's handler, so it needs mContext to be set.
        return mContext.getHandler();
    }

    @Override
    public void onError(Throwable th) {
        Log.e(TAG, "Error during update " + th.getMessage());
    }

    @Override
    public void handleException(ApiException ex, byte requestId) {
        Log.e(TAG, "Exception during update " + ex.getMessage());
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder holder) {

        // The adapter receives this fragment as its drag listener and calls here to start a drag
        // through the current helper.
        mItemTouchHelper.startDrag(holder);
    }

    /** Streaming */

    @Override
    public void marketUpdated(StreamingPriceDTO spDTO) {
        if (mAdapter != null) {
            mAdapter.updatePrice(spDTO);
        }
    }

    @Override
    public void marketUpdated(List<StreamingPriceDTO> listPrices) {
        if (mAdapter != null) {
            // Converts the list to an array of exactly its size for the adapter.
            mAdapter.updatePrices(listPrices.toArray(new StreamingPriceDTO[listPrices.size()]));
        }
    }
}
