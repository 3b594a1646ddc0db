/*
 * Base for market-search screens, showing markets in a RecyclerView through a MarketSearchAdapter
 * that follows the Controller's market list, market information and streaming price callbacks.
 * updateMarketsList stores the markets and their ids, resets the adapter and requests market
 * information. updateMarketInformation fills and sorts the adapter and requests a streaming cache,
 * and marketUpdated then pushes live prices. Listeners are registered in onResume and removed in
 * onPause, so updates arrive only while the screen is resumed. Two mode flags decide whether taps
 * trade, add to a watchlist or create a price alert.
 */
package com.garvatix.ifx.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.TradeDialogBuilder;
import com.garvatix.ifx.activity.helper.WatchlistCheckManager;
import com.garvatix.ifx.activity.helper.WatchlistManagerHolder;
import com.garvatix.ifx.activity.recycle.DividerItemDecoration;
import com.garvatix.ifx.activity.recycle.MarketAdapter;
import com.garvatix.ifx.activity.recycle.MarketSearchAdapter;
import com.garvatix.ifx.activity.recycle.base.BaseMarketAdapter;
import com.garvatix.ifx.activity.recycle.base.BaseRecyclerAdapter;
import com.garvatix.ifx.activity.recycle.utils.IfxRecyclerView;
import com.garvatix.ifx.activity.recycle.utils.MarketSearchComparator;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.LookupListener;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.MarketsListListener;
import com.garvatix.ifx.tooltip.Tooltip;
import com.garvatix.ifx.tooltip.TooltipPreferenceHelper;
import com.garvatix.ifx.tooltip.TooltipUtils;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.SessionSettings;
import com.garvatix.ifx.view.TooltipStateListener;

import java.util.Arrays;
import java.util.List;

public abstract class BaseSearchFragment extends Fragment implements
        MarketsListListener, MarketStreamingListener, MarketInformationListener,
        BaseMarketAdapter.OnSpreadButtonClickListener<ApiMarketInformationDTO>,
        LookupListener,
        BaseRecyclerAdapter.OnItemClickListener<ApiMarketInformationDTO>,
        BaseRecyclerAdapter.OnItemLongClickListener<ApiMarketInformationDTO> {


    /**
     * Kept so that a visible no-markets dialog is refreshed rather than stacked, and is dismissed
     * when the view is destroyed.
     */
    protected TradeDialogBuilder searchDialog;
    /**
     * The empty-view label; updateSearchPlaceholder chooses its text.
     */
    protected TextView searchPlaceholder;
    private View loadingIndicator;
    protected IfxRecyclerView mList;
    private MarketSearchAdapter mAdapter;
    /**
     * Ids taken from mMarkets in array order by collectMarketIds; null until the first list
     * arrives. Compared with the adapter's ids to decide whether a list update needs a full
     * reload.
     */
    private int[] mMarketIds;
    /**
     * Last received market list; null means nothing is cached, which onResume uses to decide
     * whether to show the loading indicator.
     */
    private ApiMarketDTO[] mMarkets;
    /**
     * Empty or null means no query; clearSearch sets it to null.
     */
    protected String searchString = "";
    /**
     * When set, createAdapter picks the watchlist variant of the adapter.
     */
    protected boolean addToWatchlistMode = false;
    /**
     * When set, taps and buy/sell clicks open the price alert screen instead of trading.
     */
    protected boolean addPriceAlertMode = false;

    /**
     * Set only when the host implements the interface; lets the host stop the tooltip from
     * showing.
     */
    private TooltipStateListener tooltipStateListener;


    /**
     * Key passed to AppAnalyzer.stop each time a market list arrives.
     */
    protected abstract AppAnalyzer.GroupKey getKey();

    /**
     * Identifies the price alert result in onActivityResult.
     */
    private final static int CREATE_ALERT_REQUEST_CODE = 101;
    /**
     * Host callback told when the list has items; cleared in onDetach.
     */
    private IDataAvailableProvider mDataAvailableProvider;

    /**
     * Origin label sent with every trade request from this screen; subclasses can assign their
     * own.
     */
    protected String TRADE_ORIGIN = "PopularMarkets Activity";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The subclass layout must contain the list, an empty view with its label and, optionally,
        // the indicator.
        View layout = buildLayout(inflater);
        View emptyView = layout.findViewById(android.R.id.empty);


        searchPlaceholder = (TextView) layout.findViewById(R.id.emptyLabel);
        mList = (IfxRecyclerView) layout.findViewById(android.R.id.list);
        // Adds the divider decoration and the layout manager from createLayoutManager, which
        // subclasses can replace.
        RecyclerView.ItemDecoration itemDecoration =  new DividerItemDecoration(mList.getContext(), 1);
        mList.addItemDecoration(itemDecoration);
        mList.setLayoutManager(createLayoutManager());
        mList.setEmptyView(emptyView);

        loadingIndicator = layout.findViewById(R.id.indicator);
        setLoadingIndicatorVisible(false);

        // Restores the mode flags before createAdapter runs, because the adapter variant depends
        // on them.
        onRestoreFragment(savedInstanceState == null ? getArguments() : savedInstanceState);

        MarketSearchAdapter adapter = (MarketSearchAdapter) createAdapter();

        // The ids are still null on a first creation before any market list has arrived.
        adapter.setMarketIds(getMarketIds());
        setListAdapter(adapter);

        updateSearchPlaceholder();

        return layout;
    }

    @CallSuper
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the two mode flags are saved; markets and the search string are not.
        outState.putBoolean("addToWatchlist", addToWatchlistMode);
        outState.putBoolean("addPriceAlert", addPriceAlertMode);
    }

    /**
     * Subclasses that read extra state override this and must call super, which sets the two mode
     * flags from the fragment's arguments.
     */
    @CallSuper
    protected void onRestoreFragment(@NonNull Bundle arguments) {
        addToWatchlistMode = getArguments().getBoolean("addToWatchlist");
        addPriceAlertMode = getArguments().getBoolean("addPriceAlert");
    }

    protected RecyclerView.LayoutManager createLayoutManager() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Auto-measure lets the list size itself to its content.
        layoutManager.setAutoMeasureEnabled(true);
        return layoutManager;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribes to list, streaming and information updates; onPause removes the same three
        // listeners.
        getController().addMarketsListListener(this);
        getController().addMarketStreamingListener(this);
        getController().addMarketInformationListener(this);
        // With no cached list, the indicator stays visible until updateMarketsList hides it.
        setLoadingIndicatorVisible(mMarkets == null);// if no cache
    }

    @Override
    public void onPause() {
        super.onPause();
        getController().removeMarketsListListener(this);
        getController().removeMarketInformationListener(this);
        getController().removeMarketStreamingListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog and tooltip are dismissed so that neither outlives the view it belongs to.
        if (searchDialog != null && searchDialog.getDialog().isShowing()) {
            searchDialog.getDialog().dismiss();
        }
        if(tooltip != null){
            tooltip.dismiss();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a ThemeLanguageAwareActivity, while the data-available and tooltip
        // callbacks are used only if the host implements them.
        if (!(context instanceof ThemeLanguageAwareActivity))
            throw new RuntimeException(context.toString() + " must be instance of ThemeLanguageAwareActivity");
        if(context instanceof IDataAvailableProvider){
            this.mDataAvailableProvider = (IDataAvailableProvider) context;
        }
        if(context instanceof TooltipStateListener) {
            this.tooltipStateListener = (TooltipStateListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mDataAvailableProvider = null;
    }

    /**
     * Swaps adapters under a lock on the fragment. The old adapter's observer is removed before
     * the new one gets the click listeners and mObserver, so only the current adapter drives list
     * visibility. Passing null leaves the list with no adapter.
     */
    public void setListAdapter(final MarketSearchAdapter adapter) {
        synchronized (BaseSearchFragment.this) {
            if (mAdapter != null) {
                mAdapter.unregisterAdapterDataObserver(mObserver);
            }
            mAdapter = adapter;
            if (mAdapter != null) {
                mAdapter.setOnItemClickListener(this);
                mAdapter.setOnItemLongClickListener(this);
                mAdapter.registerAdapterDataObserver(mObserver);
            }
            mList.setAdapter(mAdapter);
        }
    }

    /**
     * Returns false so that the host handles back presses itself; subclasses can override this
     * together with goBack.
     */
    public boolean canGoBack() {
        return false;
    }

    public void goBack() {
        // nothing
    }

    /**
     * Only toggles the indicator; mObserver controls the list's own visibility.
     */
    protected void setLoadingIndicatorVisible(boolean isVisible) {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    protected boolean isLoadingIndicatorVisible() {
        return loadingIndicator != null && loadingIndicator.getVisibility() == View.VISIBLE;
    }

    protected ThemeLanguageAwareActivity getMainActivity() {
        return (ThemeLanguageAwareActivity) getActivity();
    }

    protected abstract View buildLayout(LayoutInflater inflater);

    public MarketSearchAdapter getListAdapter() {
        return mAdapter;
    }

    @Override
    public void marketUpdated(StreamingPriceDTO price) {
        // Streaming prices go straight to the adapter, so an adapter must have been set in
        // onCreateView.
        getListAdapter().updatePrice(price);
    }


    @Override
    public void marketUpdated(List<StreamingPriceDTO> items) {
        getListAdapter().updatePrices(items);
    }


    @Override
    public void updateMarketInformation(ApiMarketInformationDTO[] markets) {
        // The host activity also receives the information while the fragment is attached.
        ThemeLanguageAwareActivity activity = getMainActivity();
        if (activity != null) {
            activity.updateMarketInformation(markets);
        }
        getListAdapter().updateMarkets(markets);
        // After merging, the list is re-sorted with MarketSearchComparator, and then a streaming
        // cache is requested for the adapter's ids so that prices follow.
        getListAdapter().sort(new MarketSearchComparator());
        Controller.getInstance().requestMarketStreamingCache(this, getListAdapter().getMarketIds());
    }

    /**
     * Current tooltip, or null; showTooltip resets it to null when the host refuses it.
     */
    private volatile Tooltip tooltip;

    /**
     * Anchors the tooltip on the action button of the first visible row; with no rows, or no such
     * button, nothing is shown.
     */
    public void showTooltip(){
        if (mList != null) {
            View parentView = null;
            if (mList.getChildCount() > 0) {
                parentView = mList.getChildAt(0).findViewById(R.id.actionButton);
            }
            if(parentView != null)
                showTooltip(parentView);
        }

    }

    public synchronized void hideTooltip(){
        if(tooltip != null && tooltip.isShowing()){
            tooltip.dismiss();
        }

    }

    /**
     * Returns early if a tooltip is already showing. Otherwise it builds one at 70% of the list
     * width, with the arrow reversed for right-to-left layouts. It then either shows it or drops
     * it when the host currently disallows tooltips. Confirming it stores it as shown under this
     * class name and the current client account user name.
     */
    private synchronized void showTooltip(View anchorView){
        if (tooltip != null && tooltip.isShowing()) {
            return;
        }
        tooltip = new Tooltip.Builder(getActivity())
                .anchorView(anchorView)
                .contentView(new SpannableString(getString(R.string.tooltip_add_to_watchlist)),
                        getString(R.string.tooltip_got_it),
                        TooltipUtils.DefaultType.DEFAULT)
                .showArrow(true)
                .gravity(Gravity.START)
                .isReversed(Common.isRightToLeftLayout())
                .maxWidth(mList.getWidth() * 0.7F)
                .onDismissListener(new Tooltip.OnDismissListener() {
                    @Override
                    public void onDismiss(Tooltip tooltip, boolean gotIt) {
                        if(gotIt){
                            TooltipPreferenceHelper.getInstance(getActivity())
                                    .setShown(BaseSearchFragment.class.getSimpleName(), Controller.getInstance().getClientAccountUserName());
                        }

                    }
                })
                .showOverlay(true)
                .build();
        if(tooltipStateListener != null && !tooltipStateListener.isShowTooltipAllowed()) {
            tooltip = null;
        } else {
            tooltip.show();
        }
    }


    @Override
    public void onSellClick(View v, ApiMarketInformationDTO market, int adapterPosition, long id,
                            StreamingPriceDTO streamingPrice) {
        // Price alert mode opens the alert screen with direction sell; otherwise a sell ticket is
        // requested for a non-null market with its streaming price.
        if(addPriceAlertMode) {
            openAddAlertScreen(market, "sell");
        } else {
           if(market != null) {
                Common.requestTradeActivity(getContext(), market, "sell", 0.0, TRADE_ORIGIN, streamingPrice);
            }
        }
    }

    @Override
    public void onBuyClick(View v, ApiMarketInformationDTO market, int adapterPosition, long id,
                           StreamingPriceDTO streamingPrice) {
        // Same as onSellClick but with direction buy.
        if(addPriceAlertMode) {
            openAddAlertScreen(market, "buy");
        } else {
            if(market != null) {
                Common.requestTradeActivity(getContext(), market, "buy", 0.0, TRADE_ORIGIN, streamingPrice);
            }
        }
    }

    @Override
    public void onTradeClick(View v, ApiMarketInformationDTO market, int adapterPosition, long id,
                             StreamingPriceDTO streamingPrice) {
        if(market != null) {
            // Passes no direction, unlike onBuyClick and onSellClick, and ignores the alert mode.
            Common.requestTradeActivity(getContext(), market, null, 0.0, TRADE_ORIGIN, streamingPrice);
        }
    }

    private boolean needToDisableTradeTicketTypeChange(StreamingPriceDTO streamingPrice) {
        return streamingPrice.getStatusSummary() != 0;
    }

    @Override
    public boolean onItemLongClick(View view, ApiMarketInformationDTO item, int position) {
        // Returning false leaves long presses unhandled.
        return false;
    }

    @Override
    public void onItemClick(View view, ApiMarketInformationDTO market, int position) {
        // Price alert mode opens the alert screen without a direction. Prelogin users tapping a
        // market for which Common.isLSEMarket holds get a login prompt. Any other tap opens the
        // detail view paged over all listed ids, starting at the tapped market.
        if (addPriceAlertMode) {
            openAddAlertScreen(market, "");
        } else {
            if(Controller.getInstance().isPreloginMode() && Common.isLSEMarket(market)){
                ActivityHelper.showLoginPrompt(getMainActivity(), R.string.login_prompt_prices);
            } else {
                DetailedViewActivity.intentActivity(getContext(), getListAdapter().getMarketIds(), market.getMarketId());
            }

        }
    }


    /**
     * Opens DetailedViewActivity in alert mode over the adapter's ids, positioned by market id. An
     * empty direction omits that extra, and the result returns under CREATE_ALERT_REQUEST_CODE.
     */
    private void openAddAlertScreen(ApiMarketInformationDTO market, String direction) {
        Intent intent = new Intent(getActivity(), DetailedViewActivity.class);
        intent.putExtra("com.garvatix.ifx.intent_extra.detailed_view_items", getListAdapter().getMarketIds());
        intent.putExtra("com.garvatix.ifx.intent_extra.detailed_view_position", market.getMarketId());
        intent.putExtra("addPriceAlert", true);
        if (!TextUtils.isEmpty(direction))
            intent.putExtra("com.garvatix.ifx.intent_extra.trade_direction", direction);
        startActivityForResult(intent, CREATE_ALERT_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successfully created alert finishes the host activity.
        if (requestCode == CREATE_ALERT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
    }

    @Override
    public Handler getHandler() {
        ThemeLanguageAwareActivity activity = getMainActivity();
        // Returns null when the fragment is detached, so callers must allow for a missing handler.
        return activity != null ? activity.getHandler() : null;
    }

    @Override
    public void onError(Throwable t) {
        // Errors, API exceptions, login requests and latency warnings below are all passed to the
        // host and dropped while the fragment is detached.
        ThemeLanguageAwareActivity activity = getMainActivity();
        if (activity != null) {
            activity.onError(t);
        }
    }

    @Override
    public void handleException(ApiException exception, byte methodId) {
        ThemeLanguageAwareActivity activity = getMainActivity();
        if (activity != null) {
            activity.handleException(exception, methodId);
        }
    }

    @Override
    public void logIn(int errorCode, String message) {
        ThemeLanguageAwareActivity activity = getMainActivity();
        if (activity != null) {
            activity.logIn(errorCode, message);
        }
    }

    @Override
    public void showLatencyWarning() {
        ThemeLanguageAwareActivity activity = getMainActivity();
        if (activity != null) {
            activity.showLatencyWarning();
        }
    }

    /**
     * Account switches reset the search and list only if the fragment is added. Trading account
     * switches count only in multiple-account mode, and client account switches only outside it.
     */
    public void tradingAccountSwitched(String tradingAccountName) {
        if (!isAdded()) {
            return;
        }

        if (getController().isMultipleAccount()) {
            clearSearch();
            clear();
        }
    }

    public void clientAccountSwitched(String clientAccountName) {
        if (!isAdded()) {
            return;
        }

        if (!getController().isMultipleAccount()) {
            clearSearch();
            clear();
        }
    }

    @Override
    public void currencyLookupReceived(String currency) {

    }

    @Override
    public void orderStatusReasonLookupReceived(String status) {

    }

    @Override
    public void instructionStatusReasonLookupReceived(String instructionStatusReason) {

    }

    @Override
    public void quantityStatusReasonLookupReceived(String quantityStatusReason) {

    }


    /**
     * Changes the label only when the adapter's origin count is zero. For example, a null or empty
     * searchString shows the new-search hint, while "abc" shows the no-results message.
     */
    protected void updateSearchPlaceholder() {
        if (getListAdapter() != null && getListAdapter().getOriginCount() == 0) {
            if (TextUtils.isEmpty(searchString)) {
                searchPlaceholder.setText(R.string.search_placeholder_new_mes);
            } else {
                searchPlaceholder.setText(R.string.search_empty_result_mes);
            }
        }
    }

    protected void showEmptySearchDialog() {
        // A visible dialog is refreshed in place; otherwise a new one is built with the search
        // result title and no-markets message.
        if (searchDialog != null && searchDialog.getDialog().isShowing()) {
            searchDialog.refresh();
        } else {
            searchDialog = new TradeDialogBuilder(getMainActivity()).setLayout(R.layout.section_alert_dialog_ok);
            searchDialog.setDialogReason(1)
                    .setTitle(R.string.search_result)
                    .setMessage(R.string.search_no_markets_found)
                    .setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    })
                    .show();
        }
    }

    /**
     * Resets the query to null, empties the adapter, drops queued controller requests and hides
     * the indicator, and then updates the placeholder so that the new-search hint shows.
     */
    protected void clearSearch() {
        searchString = null;
        MarketSearchAdapter adapter = getListAdapter();
        if (adapter != null)
            adapter.clear();
        getController().clearRequestQueue();
        setLoadingIndicatorVisible(false);
        updateSearchPlaceholder();
    }

    protected SessionSettings getSessionSettings() {
        return Controller.getInstance().getApplication().getSessionSettings();
    }

    /**
     * Forgets the cached markets and sets the ids to an empty array rather than null; the search
     * string is kept.
     */
    protected void clear() {
        mMarkets = null;
        mMarketIds = new int[0];
        if (getListAdapter() != null) {
            getListAdapter().clear();
        }
        setLoadingIndicatorVisible(false);
    }

    protected Controller getController() {
        return Controller.getInstance();
    }

    /**
     * Watchlist mode with a host holding a watchlist to add gets an adapter built with that host's
     * check manager, and alert mode gets an adapter without one. Any other case, including
     * watchlist mode without such a host, falls back to the popup-manager adapter, which needs the
     * host to be a WatchlistManagerHolder. Each variant uses this fragment as its spread-button
     * listener.
     */
    public MarketAdapter createAdapter() {
        MarketSearchAdapter adapter = null;
        if (addToWatchlistMode) {
            if (getMainActivity() instanceof WatchlistManagerHolder && ((WatchlistManagerHolder) getMainActivity()).isHoldWatchlistToAdd()) {
                WatchlistCheckManager checkManager = ((WatchlistManagerHolder) getMainActivity()).getCheckManager();
                adapter = new MarketSearchAdapter(getContext(), getMarketIds(), false, true, checkManager);
            }
        } else if (addPriceAlertMode) {
            adapter = new MarketSearchAdapter(getContext(), getMarketIds(), false, false, null);
        }

        if (adapter == null) {
            adapter = new MarketSearchAdapter(getContext(),
                    getMarketIds(), ((WatchlistManagerHolder) getMainActivity()).getPopupManager());
        }

        adapter.setOnSpreadButtonClickListener(this);
        return adapter;
    }

    /**
     * Parsed from a string resource; a non-numeric value throws NumberFormatException.
     */
    protected int getMaxResults() {
        return Integer.parseInt(getResources().getString(R.string.default_max_markets_size));
    }

    @Override
    public void updateMarketsList(ApiMarketDTO[] markets) {
        updateMarketsList(markets, false);
    }

    /**
     * Stores the markets and ids, stops the analytics timer, then chooses a refresh path and
     * always hides the indicator at the end.
     */
    public void updateMarketsList(final ApiMarketDTO[] markets, final boolean markImmediately) {
        final MarketSearchAdapter adapter = getListAdapter();
        setMarkets(markets);
        AppAnalyzer.stop(this.getKey());
        if (adapter != null) {
            // A reload happens if markImmediately is set or the id arrays differ, for example
            // [1,2] versus [1,3] or the same ids in another order. It empties the adapter, drops
            // all streaming subscriptions and queued requests, and requests information for the
            // new ids. Matching ids only re-stream the adapter's existing subscriptions. A null
            // list keeps the old ids, so it reloads only when forced or when the ids already
            // differ.
            if (markImmediately || !Arrays.equals(getMarketIds(), adapter.getMarketIds())) {
                adapter.clear();
                getController().unsubscribeFromAllMarkets();
                getController().clearRequestQueue();
                if (markets != null) {
                    adapter.setMarketIds(getMarketIds());
                    Controller.getInstance().requestMarketInformation(getListAdapter().getMarketIds());
                }
            } else {
                getController().streamMarket(adapter.getSubscriptions(), true);
            }
        }
        setLoadingIndicatorVisible(false);
    }

    private void collectMarketIds(ApiMarketDTO[] markets) {
        // Rebuilds the ids in the same order as the markets; a null array keeps the previous ids.
        if (markets != null) {
            mMarketIds = new int[markets.length];

            for (int i = 0; i < mMarketIds.length; i++)
                mMarketIds[i] = markets[i].getMarketId();
        }
    }

    public int[] getMarketIds() {
        return mMarketIds;
    }

    public ApiMarketDTO[] getMarkets() {
        return mMarkets;
    }

    public void setMarkets(ApiMarketDTO[] markets) {
        // Markets and ids change together here, so the comparison in updateMarketsList reflects
        // the latest list.
        mMarkets = markets;
        collectMarketIds(markets);
    }

    public String getPageTitle() {
        return getContext().getString(R.string.find_a_market);
    }

    public IfxRecyclerView getRecyclerView(){
        return mList;
    }

    /**
     * Runs on full adapter changes. It hides the list when it is empty so that the empty view
     * shows, and notifies the data provider whenever items exist. The provider is read once into a
     * local so that the null check and the call see the same value.
     */
    private final RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            RecyclerView.Adapter adapter = getListAdapter();
            if(mList != null) {
                boolean hasDataToDisplay = adapter != null && adapter.getItemCount() > 0;
                mList.setVisibility(hasDataToDisplay ? View.VISIBLE : View.GONE);

                IDataAvailableProvider provider = mDataAvailableProvider;
                if(provider != null && hasDataToDisplay) {
                    provider.onDataAvailable(BaseSearchFragment.this);
                }
            }
        }
    };

    /**
     * Interface to callback list state observer
     */
    interface IDataAvailableProvider {
        /**
         * Called when {@link BaseSearchFragment} is not empty and its data is presented on screen
         * @param fragment the fragment whose list has data
         */
        void onDataAvailable(BaseSearchFragment fragment);
    }
}
