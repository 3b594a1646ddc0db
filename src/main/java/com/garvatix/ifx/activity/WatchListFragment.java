/*
 * Shows a watchlist's markets with live prices as either a list or an auto-fitting grid, chosen by
 * a shared preference, and opens detail or trade screens from taps. The watchlist arrives as a
 * serialized argument read in onCreate. onResume registers with the Controller and any host
 * WatchListActivity, then applyListMode builds the adapter, picks the layout manager and requests
 * information, cached prices and streaming for the ids. onPause unregisters and stops streaming
 * those ids. The selected change column is kept in step between the adapter, the header text and
 * the activity.
 */
package com.garvatix.ifx.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.recycle.DividerItemDecoration;
import com.garvatix.ifx.activity.recycle.MarketAdapter;
import com.garvatix.ifx.activity.recycle.base.BaseMarketAdapter;
import com.garvatix.ifx.activity.recycle.base.BaseRecyclerAdapter;
import com.garvatix.ifx.activity.recycle.utils.AutoFitGridLayoutManager;
import com.garvatix.ifx.activity.recycle.utils.IfxRecyclerView;
import com.garvatix.ifx.adapter.ChangeField;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;

import java.util.Comparator;
import java.util.List;

public class WatchListFragment extends Fragment implements
        MarketStreamingListener, MarketInformationListener, BaseMarketAdapter.OnChangeFieldChangedListener, WatchListActivity.WatchListFragmentCallback,
        BaseRecyclerAdapter.OnItemClickListener<ApiMarketInformationDTO>,
        BaseMarketAdapter.OnSpreadButtonClickListener<ApiMarketInformationDTO>, View.OnClickListener {

    private final String TAG = getClass().getSimpleName();
    /**
     * One main-looper handler shared by every instance and returned from getHandler.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    private static final String TRADE_ORIGIN = "Watchlist Activity";
    public static final String ARG_WATCHLIST = "mWatchlist";
    private View loadingIndicator;

    protected IfxRecyclerView mList;
    protected MarketAdapter<ApiMarketInformationDTO> mAdapter;

    protected ApiClientAccountWatchlistDTO mWatchlist;

    private TextView changeColumnHeader;
    /**
     * Last change field applied; onChangeFieldChanged compares against it to ignore repeats.
     */
    private ChangeField currentChangeFieldIndex;


    /**
     * Returns a new instance of this fragment for the given watchlist parameters.
     */
    public static WatchListFragment makeInstance(ApiClientAccountWatchlistDTO wl) {

        // The watchlist travels in the fragment arguments so it is available again when the
        // fragment is recreated.
        WatchListFragment wf = new WatchListFragment();
        Bundle args = new Bundle(1);
        args.putSerializable(ARG_WATCHLIST, wl);
        wf.setArguments(args);
        return wf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in onCreate, before onCreateView and onResume use it.
        if (getArguments() != null) {
            mWatchlist = (ApiClientAccountWatchlistDTO) getArguments().getSerializable(ARG_WATCHLIST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup rootView, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.section_watchlist_view, null);

        mList = (IfxRecyclerView) view.findViewById(android.R.id.list);
        mList = (IfxRecyclerView) view.findViewById(android.R.id.list);

        // The divider is added once each time the view is created.
        dividerItemDecoration = new DividerItemDecoration(
                getContext(), 1);
        mList.addItemDecoration(dividerItemDecoration);

        changeColumnHeader = ((TextView) view.findViewById(R.id.changeColumnHeader));
        loadingIndicator = view.findViewById(R.id.indicator);

        // Starts hidden; onResume shows it until market information has arrived.
        setLoadingIndicatorVisible(false);
        mList.setEmptyView(view.findViewById(android.R.id.empty));

        // The change container is optional in the layout; tapping it cycles the change column
        // through onClick.
        View view1 = view.findViewById(R.id.changeContainer);
        if (view1 != null) {
            view1.setOnClickListener(this);
        }

        return view;
    }


    @Override
    public void onResume() {

        super.onResume();

        // The activity callback is registered only when the host is a WatchListActivity.
        if (getActivity() instanceof WatchListActivity) {
            ((WatchListActivity) getActivity()).addWatchListFragmentCallback(this);
        }

        Controller.getInstance().addMarketStreamingListener(this);
        Controller.getInstance().addMarketInformationListener(this);

        // Hidden again by updateMarketInformation once every id has been updated.
        setLoadingIndicatorVisible(true); /* Optimistic status */

        // Rebuilds the adapter and re-requests data on every resume.
        applyListMode();

    }

    DividerItemDecoration dividerItemDecoration;

    @Override
    public void onPause() {
        super.onPause();

        if (getActivity() instanceof WatchListActivity) {
            ((WatchListActivity) getActivity()).removeWatchListFragmentCallback(this);
        }
        Controller.getInstance().removeMarketStreamingListener(this);
        Controller.getInstance().removeMarketInformationListener(this);

        // Stops streaming for the same ids that applyListMode started.
        if (mWatchlist != null) {
            int[] marketIds = getMarketIds();
            Controller.getInstance().streamMarket(marketIds, false);
        }
    }

    @Override
    public void onChangeFieldChanged(BaseMarketAdapter adapter, ChangeField newIndex) {
        // Null and unchanged values are ignored; for example switching from change to spread
        // updates the header and tells the activity, and a second spread does nothing.
        if (newIndex != null && !newIndex.equals(currentChangeFieldIndex)) {

            currentChangeFieldIndex = newIndex;

            onChangeColumnChanged(currentChangeFieldIndex);
            if (getActivity() instanceof WatchListActivity && newIndex != null) {
                ((WatchListActivity) getActivity()).notifyChangeFieldChanged(this, currentChangeFieldIndex);
            }

        }
    }

    public IfxRecyclerView getListView() {
        return mList;
    }

    @SuppressWarnings("deprecation")
    private void onChangeColumnChanged(ChangeField newIndex) {

        this.currentChangeFieldIndex = newIndex;

        if (changeColumnHeader == null) {
            return;
        }
        if (mAdapter != null) {
            mAdapter.setChangeField(newIndex);
        }

        switch (newIndex.id()) {
            case R.id.ChangeField_spread:
                changeColumnHeader.setText(R.string.spread);
                break;
            case R.id.ChangeField_change:
                changeColumnHeader.setText(R.string.change);
                break;
            case R.id.ChangeField_change_percent:
                changeColumnHeader.setText(String.format("%s%%", getString(R.string.change)));
                break;
            case R.id.ChangeField_high:
                changeColumnHeader.setText(R.string.high);
                break;
            case R.id.ChangeField_low:
                changeColumnHeader.setText(R.string.low);
                break;
            case R.id.ChangeField_update:
                changeColumnHeader.setText(R.string.updated);
                break;
            default:
                changeColumnHeader.setText("");
                break;
        }
    }


    @SuppressWarnings("deprecation")

    protected int[] getMarketIds() {
        // Ids in watchlist item order, for example items 10 and 20 give {10, 20}; empty when there
        // is no watchlist or no items.
        if (mWatchlist == null || mWatchlist.getItems().length == 0) {
            return new int[0];
        }

        int[] marketIds = new int[mWatchlist.getItems().length];

        for (int i = 0; i < mWatchlist.getItems().length; i++) {
            marketIds[i] = mWatchlist.getItems()[i].getMarketId();
        }
        return marketIds;
    }

    /**
     * Reads the alternative-view preference, defaulting to the Controller's value; true selects
     * the linear list.
     */
    protected boolean getListViewMode() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("preference_alternative_markets_view", Controller.defaultAlternativeMarketsView);
    }

    @SuppressWarnings("unchecked")
    protected void applyListMode() {
        if (mWatchlist == null) {
            return;
        }

        int[] marketIds = getMarketIds();

        // The adapter's grid flag is the negation of the preference: true gives a linear list and
        // a non-grid adapter, false gives a grid.
        boolean useLinearLayoutManager = getListViewMode();

        mAdapter = new MarketAdapter(getContext(), getMarketIds(), !useLinearLayoutManager, getWatchlistItemsComparator());
        mAdapter.setOnChangeFieldChangeListener(this);
        // Takes the adapter's initial change field so the header matches it.
        currentChangeFieldIndex = mAdapter.getCurrentChangeField();

        ensureMode(!useLinearLayoutManager);

        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnSpreadButtonClickListener(this);
        mAdapter.setFooterAlwaysVisible(false);

        // Requests are sent only after the adapter is attached, so the responses have somewhere to
        // go.
        mList.setAdapter(mAdapter);
        Controller.getInstance().requestMarketInformation(marketIds);
        Controller.getInstance().requestMarketStreamingCache(this, marketIds);
        Controller.getInstance().streamMarket(marketIds, true);
    }

    /**
     * Refreshes the header first; true installs the auto-fit grid with its minimum column width,
     * and false installs a linear manager.
     */
    private void ensureMode(boolean linearLayoutMode) {
        onChangeColumnChanged(currentChangeFieldIndex);
        if (linearLayoutMode) {
            final AutoFitGridLayoutManager layoutManager = new AutoFitGridLayoutManager(getContext());
            layoutManager.setMinColumnWidthId(R.dimen.grid_column_width);
            mList.setLayoutManager(layoutManager);
        } else {
            mList.setLayoutManager(new LinearLayoutManager(getContext()));
        }
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public void updateMarketInformation(ApiMarketInformationDTO[] mArray) {
        if (mAdapter == null)
            return;

        mAdapter.updateMarkets(mArray);
        //Test for response
        if (getMarketIds().length == mAdapter.getUpdatedMarketIds().length) {
            setLoadingIndicatorVisible(false);
        }

    }

    @Override
    public void marketUpdated(StreamingPriceDTO spDTO) {
        if (mAdapter != null) {
            mAdapter.updatePrice(spDTO);
        }
    }

    @Override
    public void marketUpdated(List<StreamingPriceDTO> listPrices) {
        if (mAdapter != null) {
            mAdapter.updatePrices(listPrices.toArray(new StreamingPriceDTO[listPrices.size()]));
        }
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
    public void logIn(int requestCode, String error) {
        //not used
    }

    /**
     * Chooses the origin tag by whether this instance is a PopularMarketsFragment; it is called
     * before each trade request.
     */
    protected void setOrigin() {
        if (this instanceof PopularMarketsFragment) {
            Controller.getInstance().setOrigin("origin18");
        } else {
            Controller.getInstance().setOrigin("origin19");
        }
    }

    @Override
    public void showLatencyWarning() {
        //not used
    }

    @Override
    public void onItemClick(View view, ApiMarketInformationDTO item, int position) {
        if (item != null) {
            // Starts the detail-load timing, then opens the detail screen with all ids and the
            // tapped market's id.
            AppAnalyzer.start(AppAnalyzer.KEY_MARKET_DETAIL_LOAD);
            DetailedViewActivity.intentActivity(getContext(), getMarketIds(), item.getMarketId());
        }
    }

    /**
     * The adapter's grid flag should equal the negated preference, so equality means the layout is
     * stale. For example, a preference of true while the adapter is a grid switches the list to
     * linear.
     */
    @Override
    public void onInvalidateRequired() {
        if (mAdapter != null) {
            boolean expected = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("preference_alternative_markets_view", Controller.defaultAlternativeMarketsView);
            if (expected == mAdapter.isGrid()) {
                ensureMode(!expected);
                mAdapter.changeViewType(getListView(), !expected);
            }
        }
    }

    @Override
    public void onChangeFieldChanged(ChangeField newIndex) {
        // The current field is stored before the activity is notified, so the same value coming
        // back through this path is ignored.
        onChangeFieldChanged(mAdapter, newIndex);
    }

    @Override
    public void onClick(View v) {
        // Cycling the change column works only in list mode.
        if (v.getId() == R.id.changeContainer) {
            if (mAdapter != null && !mAdapter.isGrid()) {
                mAdapter.nextChangeField();
            }
        }
    }

    @Override
    public void onSellClick(View view, ApiMarketInformationDTO item, int position, long id, StreamingPriceDTO streamingPriceDTO) {

        if (item != null) {
            setOrigin();
            // Opens a sell trade with a 0.0 argument and the tapped row's streaming price.
            Common.requestTradeActivity(getContext(), item, "sell", 0.0, TRADE_ORIGIN, streamingPriceDTO);
        }
    }

    @Override
    public void onBuyClick(View view, ApiMarketInformationDTO item, int position, long id, StreamingPriceDTO streamingPriceDTO) {
        if (item != null) {
            setOrigin();

            Common.requestTradeActivity(getContext(), item, "buy", 0.0, TRADE_ORIGIN, streamingPriceDTO);
        }

    }

    @Override
    public void onTradeClick(View view, ApiMarketInformationDTO item, int position, long id, StreamingPriceDTO streamingPriceDTO) {

        if (item != null) {
            setOrigin();
            // Opens a buy trade, passing the result of needToOpenTradeInOrderMode as the last
            // argument in place of the price.
            Common.requestTradeActivity(getContext(), item, "buy", 0.0, TRADE_ORIGIN,
                    Common.needToOpenTradeInOrderMode(item, streamingPriceDTO));
        }

    }

    /**
     * Safe to call before the view exists, because the indicator is null until then.
     */
    protected void setLoadingIndicatorVisible(boolean isVisible) {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }


    @NonNull
    protected Comparator<ApiMarketInformationDTO> getWatchlistItemsComparator() {
        // The comparator receives the watchlist's market ids in item order.
        return new MarketAdapter.TargetComporator(getMarketIds());
    }

    /**
     * Adds space pixels to the right and bottom of every item and nothing on the left or top; for
     * example, 8 gives 8-pixel gaps after each cell.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                RecyclerView parent, RecyclerView.State state) {
            outRect.right = space;
            outRect.bottom = space;
        }
    }

}
