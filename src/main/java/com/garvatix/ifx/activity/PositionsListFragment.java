/*
 * Shows the current account's open positions in a recycler list and keeps that list current from
 * Controller callbacks. Outside prelogin mode, onResume registers this fragment as listener for
 * margin, positions, prices, market information, order streaming and connection state, then asks
 * for the account's positions; onPause undoes those registrations and the market subscriptions.
 * When positions arrive, market information, cached prices and margin are requested for their
 * markets and streaming starts, and later updates are passed straight to the adapter. A preference
 * controls a close-all footer and action panel, and an intent extra can ask for one position to be
 * opened in PositionActivity once it and its market are known.
 */
package com.garvatix.ifx.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.DmaOrderDTO;
import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ciapi.core.dto.TradeMarginDTO;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.recycle.PositionsAdapterNew;
import com.garvatix.ifx.activity.recycle.base.BaseRecyclerAdapter;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.AppMetric;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.ConnectionStateListener;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.OpenPositionsListener;
import com.garvatix.ifx.controller.listener.OrderStreamingListener;
import com.garvatix.ifx.controller.listener.OrdersListListener;
import com.garvatix.ifx.controller.listener.TradeMarginListener;
import com.garvatix.ifx.util.AppAnalyzer;

import java.util.List;

public class PositionsListFragment extends BaseDealListFragment<OpenPositionsAdapterDTO, PositionsAdapterNew> implements BaseRecyclerAdapter.OnItemClickListener<OpenPositionsAdapterDTO>,
        BaseRecyclerAdapter.OnItemLongClickListener<OpenPositionsAdapterDTO>, OpenPositionsListener, TradeMarginListener, MarketStreamingListener, MarketInformationListener, OrderStreamingListener,
        OrdersListListener, ConnectionStateListener

{
    /**
     * Attaches an empty argument bundle; nothing is passed in through arguments.
     */
    public static PositionsListFragment createInstance() {

        Bundle args = new Bundle();
        PositionsListFragment fragment = new PositionsListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Int extra on the host activity's intent naming a position id to open. Both
     * updateOpenPositions and updateMarketInformation check it, and it is removed only after
     * tryShowOpenPosition succeeds, so a callback that finds no market information yet leaves it
     * for a later callback to retry.
     */
    public final static String EXTRA_SHOW_OPENED_POSITION_FOR_ID = "extra_show_opened_position_for_id";

    private final String TAG = getClass().getSimpleName();

    /**
     * Origin tag given to Controller.setOrigin on each resume, unless the activity was started
     * with the position picker action, which sets a different tag.
     */
    private final static String origin = "origin20";

    @Override
    protected View buildLayout(LayoutInflater inflater, Bundle savedInstanceState) {
        // Inflated with a null root, so the layout's root layout parameters are not resolved
        // against a parent here.
        return inflater.inflate(R.layout.screen_positions_list, null);
    }

    @Override
    public void onRestoreFragment(@NonNull Bundle state) {
        super.onRestoreFragment(state);
        // Kept so onViewCreated can hand it to the adapter, which only exists once onCreateView
        // has run.
        mState = state;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The footer and the action button below both start the same close-all confirmation; the
        // footer begins hidden and onResume and updateMarketInformation decide its visibility.
        footer = inflater.inflate(R.layout.section_close_all_action_footer, null);
        ((TextView) footer.findViewById(R.id.footerLabel)).setText(R.string.close_all_positions);
        ((TextView) view.findViewById(R.id.sectionActionLabel)).setText(R.string.close_all_positions);
        footer.setVisibility(View.GONE);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAction();
            }
        });
        setFooterView(footer);

        // Created with an empty market id array; rows arrive later through updateOpenPositions.
        // Long clicks are turned off, so only the item click listener is wired.
        PositionsAdapterNew posAdapter = new PositionsAdapterNew(getActivity(), new int[0], false, true);
        posAdapter.setOnItemClickListener(this);
        posAdapter.setItemLongClickable(false);
        setListAdapter(posAdapter);
        posAdapter.onRestoreInstanceState(savedInstanceState);

        mActionSection = (ViewGroup) view.findViewById(R.id.closeAllSection);
        setActionPanelView(mActionSection);

        view.findViewById(R.id.actionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAction();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restores a second time, from the bundle captured by onRestoreFragment, after the base
        // class has finished creating the view.
        getListAdapter().onRestoreInstanceState(mState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The adapter may not exist if state is saved before onCreateView has run.
        if (getListAdapter() != null) {
            getListAdapter().onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    private View footer;
    private ViewGroup mActionSection;
    private Bundle mState;

    @Override
    public void applyFilter(String accountId) {
        if(!isAdded()){
            return;
        }
        PositionsAdapterNew listadapter = getListAdapter();
        if (listadapter != null) {
            listadapter.clear();
        }
        requestPositions(accountId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The preference is read on every resume, so a change made elsewhere shows here the next
        // time the fragment resumes.
        if (isEnableCloseAllPosition()) {
            footer.setVisibility(View.VISIBLE);
            mActionSection.setVisibility(View.VISIBLE);
            setActionPanelView(mActionSection);
        } else {
            footer.setVisibility(View.GONE);
            mActionSection.setVisibility(View.GONE);
            setActionPanelView(null);
        }
        final Intent intent = getActivity().getIntent();
        // For the position picker action, the single_position_info extra is removed before opening
        // PositionActivity, so resuming again later does not reopen it. Market info and position
        // bean are copied from the incoming intent, and the close-disabled flag is forwarded only
        // if the caller set it.
        if ("android.intent.action.PICKACTIVITY.POSITION".equals(intent.getAction())) {
            if (intent.hasExtra("single_position_info")) {
                AppAnalyzer.start(AppAnalyzer.KEY_SINGLE_POSITION_LOAD);
                intent.removeExtra("single_position_info");
                final Intent openPosIntent = new Intent(getActivity(), PositionActivity.class);
                openPosIntent.putExtra("com.garvatix.ifx.intent_extra.market_info", intent.getSerializableExtra("com.garvatix.ifx.intent_extra.market_info"));
                openPosIntent.putExtra("com.garvatix.ifx.intent_extra.position_bean", intent.getSerializableExtra("com.garvatix.ifx.intent_extra.position_bean"));
                if (intent.hasExtra("com.garvatix.ifx.intent_extra.position_activity_close_disabled")) {
                    openPosIntent.putExtra("com.garvatix.ifx.intent_extra.position_activity_close_disabled", intent.getBooleanExtra("com.garvatix.ifx.intent_extra.position_activity_close_disabled", false));
                }
                startActivityForResult(openPosIntent, SHOW_MARKET_INFORMATION);
            }
            Controller.getInstance().setOrigin("origin22");
        } else {
            Controller.getInstance().setOrigin(origin);
        }

        // In prelogin mode no listeners are registered and the loading indicator is hidden.
        if (!getController().isPreloginMode()) {
            setLoadingIndicatorVisible(true);
            final Controller controller = getController();
            controller.requestConversionRatesForFxMarkets();
            controller.addTradeMarginListener(this);
            controller.addOpenPositionsListener(this);
            controller.addMarketStreamingListener(this);
            controller.addMarketInformationListener(this);
            controller.addOrderStreamingListener(this);
            controller.addConnectionStateListener(this);
            // Margin streaming starts when streaming data is not calculated locally, or whenever
            // the controller reports that margin is shown.
            if (!Controller.calculateStreamingData || getController().showMargin()) {
                getController().streamTradeMargin(true);
            }
        } else {
            setLoadingIndicatorVisible(false);
        }

        if (!Controller.getInstance().isPreloginMode()) {
            if (getListAdapter() != null) {
                // Re-subscribes the markets already in the adapter, since onPause unsubscribed
                // from all markets; prices resume before the fresh position list arrives.
                Controller.getInstance().streamMarket(getListAdapter().getMarketIds(), true);
            }
            requestPositions(((ThemeLanguageAwareActivity)getActivity()).getSessionSettings().getCurrentAccountId());
        }
    }

    /**
     * Shows the loading indicator; updateOpenPositions hides it when the reply comes back through
     * this listener.
     */
    private void requestPositions(String currentAccountId) {
        setLoadingIndicatorVisible(true);
        getController().requestOpenPositions(currentAccountId, this);
    }

    @Override
    public boolean displayNotLoggedIn() {
        return true;
    }

    @Override
    public void connectionStatusChanged(byte status, byte previousStatus) {
        // Any status change re-requests positions; neither status value is inspected.
        requestPositions(((ThemeLanguageAwareActivity)getActivity()).getSessionSettings().getCurrentAccountId());
    }

    @Override
    public void updateOpenPosition(final ApiTradeOrderDTO tradeOrder) {
        // Status 3 adds the position and asks for its market's information, a price subscription
        // and cached prices; status 9 removes the row by order id; every other status is ignored.
        switch (tradeOrder.getStatusId()) {
            case 3: {
                getListAdapter().processPositionOpen(tradeOrder);
                getController().requestMarketInformation(tradeOrder.getMarketId());
                getController().streamMarket(tradeOrder.getMarketId(), true);
                getController().requestMarketStreamingCache(PositionsListFragment.this, new int[]{tradeOrder.getMarketId()});
                break;
            }
            case 9: {
                getListAdapter().processPositionClose(tradeOrder.getOrderId());
                break;
            }
            default: //do nothing
        }
    }

    /**
     * Shows a Yes/Cancel confirmation; only Yes opens CloseAllPositionsDialog, and the Cancel
     * handler does nothing itself.
     */
    private void startAction() {
        final ThemeLanguageAwareActivity ctx = (ThemeLanguageAwareActivity) getActivity();
        final View customView = ctx.getLayoutInflater().inflate(R.layout.section_alert_dialog_two_buttons, (ViewGroup) ctx.findViewById(R.id.dialogRoot));
        final CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(ctx);
        dialog.setMessage(R.string.close_all_positions_confirmation).setPositiveButton(R.id.dialogButtonOk, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final CloseAllPositionsDialog d = new CloseAllPositionsDialog();
                d.show(ctx.getSupportFragmentManager(), CloseAllPositionsDialog.TAG);
            }
        }).setPositiveButtonText(R.string.yes).setNegativeButton(R.id.dialogButtonCancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }).setNegativeButtonText(R.string.cancel).setView(customView).show();
    }

    @Override
    public void updateOrder(ApiStopLimitOrderDTO apiOrderDTO) {
        // do nothing, orders are not displayed here
    }

    @Override
    public void updateOpenPositions(ApiTradeOrderDTO[] positions) {
        // Unsubscribes the markets of the list being replaced, so that after the adapter swaps
        // rows only the new list's markets are streamed.
        if (getListAdapter() != null) {
            Controller.getInstance().streamMarket(getListAdapter().getMarketIds(), false);
        }
        setLoadingIndicatorVisible(false);
        getListAdapter().updateOpenPositions(positions);
        if (getActivity().getIntent().hasExtra(EXTRA_SHOW_OPENED_POSITION_FOR_ID)) {
            // The -1 default is not reached because hasExtra was checked first. If market
            // information for the position is not yet in the adapter, the call fails and the extra
            // stays for updateMarketInformation.
            final boolean tryShowOpenPosition = tryShowOpenPosition(getActivity().getIntent().getIntExtra(EXTRA_SHOW_OPENED_POSITION_FOR_ID, -1));
            if (tryShowOpenPosition) {
                getActivity().getIntent().removeExtra(EXTRA_SHOW_OPENED_POSITION_FOR_ID);
            }
        }
        // Information, cached prices and streaming are requested for the new market ids, then the
        // margin cache; replies come back through this fragment's listener methods.
        Controller.getInstance().requestMarketInformation(getListAdapter().getMarketIds());
        Controller.getInstance().requestMarketStreamingCache(PositionsListFragment.this, getListAdapter().getMarketIds());
        Controller.getInstance().streamMarket(getListAdapter().getMarketIds(), true);
        Controller.getInstance().requestTradeMarginCache();
        // Ends the positions-and-orders timing and the login performance measurement started
        // elsewhere.
        AppAnalyzer.stop(AppAnalyzer.getPositionAndOrdersKey(getContext()));
        Controller.getInstance().stopPerformanceMeasuring(AppMetric.Type.LOGIN);
    }

    @Override
    public void updateOrders(ApiStopLimitOrderDTO[] orders) {
        // do nothing we not displaying orders here
    }

    @Override
    public void marketUpdated(StreamingPriceDTO priceUpdate) {
        getListAdapter().updatePrice(priceUpdate);
    }

    @Override
    public void marketUpdated(List<StreamingPriceDTO> streamingPriceUpdate) {
        // A null list becomes an empty array, so the adapter always receives an array.
        getListAdapter().updatePrices(streamingPriceUpdate != null ? streamingPriceUpdate.toArray(new StreamingPriceDTO[streamingPriceUpdate.size()]) : new StreamingPriceDTO[0]);
    }

    @Override
    public void updateMarketInformation(final ApiMarketInformationDTO[] marketInformation) {
        ((ThemeLanguageAwareActivity) getActivity()).updateMarketInformation(marketInformation);
        // The activity gets the information even when it is empty; an empty array returns before
        // the adapter, footer or pending position are touched.
        if (marketInformation.length == 0) {
            return;
        }
        Log.streaming(TAG, "Markets information updated size:" + marketInformation.length);
        getListAdapter().updateMarkets(marketInformation);
        // The footer shows only when the preference is on and the list has at least one position.
        if (isEnableCloseAllPosition() && getListAdapter().getItems().size() > 0) {
            footer.setVisibility(View.VISIBLE);
        } else {
            footer.setVisibility(View.GONE);
        }

        if (getActivity().getIntent().hasExtra(EXTRA_SHOW_OPENED_POSITION_FOR_ID)) {
            final boolean tryShowOpenPosition = tryShowOpenPosition(getActivity().getIntent().getIntExtra(EXTRA_SHOW_OPENED_POSITION_FOR_ID, -1));
            if (tryShowOpenPosition) {
                getActivity().getIntent().removeExtra(EXTRA_SHOW_OPENED_POSITION_FOR_ID);
            }
        }
    }

    @Override
    public void updateTradeMargin(TradeMarginDTO tradeMargin) {
        getListAdapter().updateTradeMargin(tradeMargin);
    }

    @Override
    public void updateTradeMargin(List<TradeMarginDTO> marginData) {
        getListAdapter().updateTradeMargin(marginData);
    }

    /**
     * Returns true only when the adapter, the position with that id and its market information are
     * all found; then it opens PositionActivity with both beans. The close-disabled flag is set
     * when the controller says trading is not enabled for that position.
     */
    protected boolean tryShowOpenPosition(final int positionId) {
        if (getListAdapter() != null) {
            final OpenPositionsAdapterDTO positionDto = getListAdapter().findOpenPosition(positionId);
            if (positionDto != null) {
                final ApiMarketInformationDTO marketInfo = getListAdapter().getMarketInfo(positionDto.getMarketId());
                if (marketInfo != null) {
                    AppAnalyzer.start(AppAnalyzer.KEY_SINGLE_POSITION_LOAD);
                    final Intent intent = new Intent(getActivity(), PositionActivity.class);
                    intent.putExtra("com.garvatix.ifx.intent_extra.market_info", marketInfo);
                    intent.putExtra("com.garvatix.ifx.intent_extra.position_bean", positionDto);
                    if (!getController().isTradeEnabled(positionDto)) {
                        intent.putExtra("com.garvatix.ifx.intent_extra.position_activity_close_disabled", true);
                    }
                    startActivity(intent);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isEnableCloseAllPosition() {
        // Defaults to false when never set. The value is also reported to LocalyticsUtils on each
        // call, which happens on every resume and every non-empty market information update.
        final boolean isEnabled = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("preference_enable_close_all_position", false);
        LocalyticsUtils.setEnableCloseAllPositions(isEnabled);
        return isEnabled;
    }

    @Override
    public void onPause() {
        super.onPause();
        final Controller controller = Controller.getInstance();
        // Mirrors the registrations made in onResume under the same prelogin check, and drops
        // market subscriptions so prices stop while paused.
        if (!Controller.getInstance().isPreloginMode()) {
            controller.streamTradeMargin(false);
            controller.removeTradeMarginListener(this);
            controller.removeOpenPositionsListener(this);
            controller.removeMarketStreamingListener(this);
            controller.removeMarketInformationListener(this);
            controller.unsubscribeFromAllMarkets();
            controller.removeOrderStreamingListener(this);
            controller.removeConnectionStateListener(this);
        }
    }

    @Override
    public void saveState(Bundle outState) {
        getListAdapter().onSaveInstanceState(outState);
    }

    /**
     * Request code for the PositionActivity started from the position picker intent in onResume.
     */
    private static final int SHOW_MARKET_INFORMATION = 2;

    @Override
    public void orderUpdated(OrderDTO result, DmaOrderDTO dmaOrderDTO) {
        // Statuses are compared ignoring case. Closed, cancelled or rejected remove the row by
        // order id; open requests that single position, which returns through updateOpenPosition;
        // any other status, including null, requests the active order instead.
        if ("closed".equalsIgnoreCase(result.getStatus()) || "cancelled".equalsIgnoreCase(result.getStatus()) || "rejected".equalsIgnoreCase(result.getStatus())) {
            int id = result.getOrderId();
            getListAdapter().processPositionClose(id);
        } else if ("open".equalsIgnoreCase(result.getStatus())) {
            getController().requestOpenPosition("" + result.getOrderId(), this);
        } else {
            getController().requestActiveOrder("" + result.getOrderId(), this);
        }
    }
}
