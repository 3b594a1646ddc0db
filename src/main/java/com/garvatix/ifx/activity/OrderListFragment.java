/*
 * Shows the current account's active stop and limit orders and keeps them in step with streaming
 * order and price updates, and handles deleting one or all orders. onResume registers this
 * fragment with the Controller for order lists, order streaming, market prices, market
 * information, order results and connection state, and also for DMA results and streaming when the
 * user is a DMA user. It then requests orders; onPause removes the same registrations and
 * unsubscribes from all markets, so the two must stay paired. Loaded orders go into the
 * OrdersAdapter, whose market ids drive requests for market information, cached prices and price
 * streaming. Delete results remove the row and show a success or error dialog.
 */
package com.garvatix.ifx.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeDmaOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.DmaOrderDTO;
import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.LookupsHelper;
import com.garvatix.ifx.activity.helper.TradeDialogBuilder;
import com.garvatix.ifx.activity.recycle.OrdersAdapter;
import com.garvatix.ifx.activity.recycle.base.BaseMarketAdapter;
import com.garvatix.ifx.activity.recycle.base.BaseRecyclerAdapter;
import com.garvatix.ifx.adapter.ChangeField;
import com.garvatix.ifx.bean.ActiveOrdersAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.AppMetric;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.ConnectionStateListener;
import com.garvatix.ifx.controller.listener.DmaOrderResultListener;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.OrderResultListener;
import com.garvatix.ifx.controller.listener.OrderStreamingListener;
import com.garvatix.ifx.controller.listener.OrdersListListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;

import java.util.List;

public class OrderListFragment extends BaseDealListFragment<ActiveOrdersAdapterDTO, OrdersAdapter> implements
        OrdersListListener,
        DmaOrderResultListener,
        OrderStreamingListener,
        MarketStreamingListener,
        MarketInformationListener,
        OrderResultListener,
        BaseMarketAdapter.OnChangeFieldChangedListener,
        BaseRecyclerAdapter.OnItemClickListener<ActiveOrdersAdapterDTO>,
        ConnectionStateListener {

    /**
     * Builds the fragment with an empty argument bundle, so no state is passed in.
     */
    public static OrderListFragment createInstance() {
        Bundle args = new Bundle();

        OrderListFragment fragment = new OrderListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Header over the switchable change column; it is looked up in onCreateView and may be null
     * when the layout has no such view, which onChangeFieldChanged checks before setting text.
     */
    private TextView changeColumnHeader;
    /**
     * Last result dialog built by showDeleteResultDialog, kept so onConfigurationChanged can
     * refresh it.
     */
    private TradeDialogBuilder tradeDialog;

    /**
     * @see OrdersListListener.updateOrders
     */
    @Override
    public void updateOrders(ApiStopLimitOrderDTO[] orders) {
        // streamMarket is called with false for the market ids the adapter holds before the new
        // orders replace its contents; the true call below uses the ids after the update.
        if (getListAdapter() != null)
            Controller.getInstance().streamMarket(getListAdapter().getMarketIds(), false);

        getListAdapter().updateOrders(orders);

        // These calls read the adapter's market ids after updateOrders, so market information,
        // cached prices and streaming are asked for the markets of the new order set.
        Controller.getInstance().requestMarketInformation(getListAdapter().getMarketIds());
        Controller.getInstance().requestMarketStreamingCache(this, getListAdapter().getMarketIds());
        Controller.getInstance().streamMarket(getListAdapter().getMarketIds(), true);

        // Ends the load started by requestOrders: the spinner shown there is hidden, and the
        // orders-load timer and the login performance measure stop.
        setLoadingIndicatorVisible(false);

        AppAnalyzer.stop(AppAnalyzer.KEY_ORDERS_LOAD);

        Controller.getInstance().stopPerformanceMeasuring(AppMetric.Type.LOGIN);
    }

    // area OrderStreamingListenerIF

    /**
     * @see OrderStreamingListener.updateOrder
     */
    @Override
    public void updateOrder(final ApiStopLimitOrderDTO order) {
        // handle order canceled/executed
        if (order == null)
            return;

        // Status ids 3, 4, 5, 6, 8, 9 and 10 drop the order from the list; any other id counts as
        // a live order whose row is merged or added.
        switch (order.getStatusId()) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
                processDeletedOrder(order.getOrderId());
                break;
            default:
                processAcceptedOrder(order);
                // Once we receive confirmation the order has been accepted we should request prices for any associated positions
                getController().requestMarketInformation(getListAdapter().getMarketIds());
                // Streaming is switched on and cached prices requested for this order's market
                // only, so a newly added row can show a price.
                getController().streamMarket(order.getMarketId(), true);
                getController().requestMarketStreamingCache(this, new int[]{order.getMarketId()});
                break;
        }
    }

    // endarea

    @Override
    public void orderUpdated(OrderDTO order, DmaOrderDTO dmaOrder) {
        // An update carries either a standard OrderDTO or, when that is null, a DMA order. For a
        // standard order the four listed statuses, compared without regard to case, remove the
        // row. Any other status asks the Controller for that active order again, with this
        // fragment as listener; the id is turned into a string for the request.
        if (order != null) {
            if ("closed".equalsIgnoreCase(order.getStatus())
                    || "open".equalsIgnoreCase(order.getStatus())
                    || "cancelled".equalsIgnoreCase(order.getStatus())
                    || "rejected".equalsIgnoreCase(order.getStatus())) {
                processDeletedOrder(order.getOrderId());
                return;
            }
            getController().requestActiveOrder(order.getOrderId() + "", this);
            return;
        }
        // A DMA order with status "0" is requested again as an active order; every other status
        // removes its row.
        switch (dmaOrder.getOrderStatus()) {
            case "0": {
                getController().requestActiveOrder(dmaOrder.getOrderId() + "", this);
                break;
            }
            default:
                processDeletedOrder(dmaOrder.getOrderId());
        }
    }

    /**
     * Merges an accepted order into the list. An existing row, found by order id, gets its expiry,
     * last-change time, if-done and OCO links, quantity, trigger price, status, type and
     * applicability copied over in place; its other fields keep their old values. A new order is
     * added only in a single-account session, or when its trading account id, as a string, equals
     * the session's current account id.
     */
    private void processAcceptedOrder(final ApiStopLimitOrderDTO order) {

        OrdersAdapter adapter = getListAdapter();

        int id = order.getOrderId();
        if (adapter.contains(id)) {
            int position = adapter.getItemPosition(id);
            ActiveOrdersAdapterDTO updateItem = adapter.getItem(position);
            updateItem.setExpiryDateTimeUTC(order.getExpiryDateTimeUTC());
            updateItem.setLastChangedDateTimeUTC(order.getLastChangedDateTimeUTC());
            updateItem.setIfDone(order.getIfDone());
            updateItem.setOcoOrder(order.getOcoOrder());
            updateItem.setQuantity(order.getQuantity());
            updateItem.setTriggerPrice(order.getTriggerPrice());
            updateItem.setStatusId(order.getStatusId());
            updateItem.setTypeId(order.getTypeId());
            updateItem.setApplicability(order.getApplicability());
        } else {
            if(!Controller.getInstance().isMultipleAccount()) {
                addCreatedOrder(order);
            } else {
                String orderTradingAccount =  order.getTradingAccountId()+"";
                String currentTradingAccount = Controller.getInstance().getApplication().getSessionSettings()
                        .getCurrentAccountId();
                if(orderTradingAccount.equals(currentTradingAccount)) {
                    addCreatedOrder(order);
                }
            }
        }
        // Runs in every case, including when a multi-account order for another account was skipped
        // and nothing changed.
        adapter.notifyDataSetChanged();
    }

    /**
     * Adds a row for the order, then asks haveMarketId about its market; when that reports the
     * market absent, market information and streaming are requested for that one market id.
     */
    private void addCreatedOrder(ApiStopLimitOrderDTO order) {
        OrdersAdapter adapter = getListAdapter();
        adapter.addOrder(order);
        if (!adapter.haveMarketId(order.getMarketId())) {
            getController().requestMarketInformation(order.getMarketId());
            getController().streamMarket(new int[]{order.getMarketId()}, true);
        }
    }

    /**
     * Removes the row with this order id; the list is redrawn only when remove reports a removal,
     * so an unknown id changes nothing.
     */
    private void processDeletedOrder(int order) {
        OrdersAdapter adapter = getListAdapter();
        if (adapter.remove(order)) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void marketUpdated(StreamingPriceDTO price) {
        getListAdapter().updatePrice(price);
    }

    @Override
    public void marketUpdated(List<StreamingPriceDTO> prices) {
        // A null or empty list becomes an empty array, so updatePrices always receives a non-null
        // array.
        getListAdapter().updatePrices(prices == null ? new StreamingPriceDTO[0] :
                prices.size() > 0 ? prices.toArray(new StreamingPriceDTO[prices.size()]) : new StreamingPriceDTO[0]);
    }


    @Override
    public void updateMarketInformation(ApiMarketInformationDTO[] markets) {
        // The base class handles the markets first, then the adapter stores them for its rows.
        super.updateMarketInformation(markets);
        getListAdapter().updateMarkets(markets);
    }

    // region OrderResultListener

    @Override
    public void orderResponse(final ApiTradeOrderResponseDTO response) {
        // Handles the result of deleting a standard order. The row is looked up before any
        // removal, so analytics gets a full order event when the row is still listed and an
        // order-deleted event otherwise.
        final boolean error = !Common.isTradeSuccessful(response);

        ActiveOrdersAdapterDTO dto = getListAdapter().getItemById(response.getOrderId());
        if(dto != null) {
            TrackingUtils.sendOrderEvent(getListAdapter().getMarketInfo(dto.getMarketId()),
                    dto,
                    Controller.getInstance().getLegalPartyUniqueReference(),
                    response);
        } else {
            TrackingUtils.sendOrderDeletedEvent(response,
                    Controller.getInstance().getLegalPartyUniqueReference());
        }

        if (error) {
            // On failure the error text is built and shown inside a Runnable handed to
            // runWithLookups with the OrderStatusChanged key, and the delete timer stops there.
            lookupHelper.runWithLookups(OrderStatusChanged, new Runnable() {
                @Override
                public void run() {
                    String errorMsg = Common.orderErrorMessage(response, getContext().getResources(), getController().getApplication().getApplicationLocale());
                    showDeleteResultDialog(errorMsg, error);
                    AppAnalyzer.stop(AppAnalyzer.KEY_ORDER_DELETE);
                }
            });
        } else {
            // On success the row is removed, a success dialog shown and the delete timer stopped;
            // the deal-time measure below stops in both cases.
            processDeletedOrder(response.getOrderId());
            showDeleteResultDialog(getResources().getString(R.string.your_order_has_been_deleted), error);
            AppAnalyzer.stop(AppAnalyzer.KEY_ORDER_DELETE);
        }


        Controller.getInstance().stopPerformanceMeasuring(AppMetric.Type.DEAL_TIME);
    }

    @Override
    public void dmaOrderResponse(ApiTradeDmaOrderResponseDTO response) {
        // For a DMA delete, the cancelled order id comes from the execution report as a string and
        // is parsed to an int. On failure the server's reject reason text is shown as an error.
        // The delete timer stops in both cases.
        boolean error = !Common.isDmaOrderSuccessful(response);
        if (!error) {
            processDeletedOrder(Integer.parseInt(response.getCancelledExecutionReport().getOrderId()));
            showDeleteResultDialog(getResources().getString(R.string.your_order_has_been_deleted), error);
        } else {
            showDeleteResultDialog(response.getCancelRejectReasonText(), true);
        }
        AppAnalyzer.stop(AppAnalyzer.KEY_ORDER_DELETE);
    }


    // endregion OrderResultListener

    ///////////////////
    // Other section
    /////////////////

    LookupsHelper lookupHelper;

    /**
     * Shows one OK dialog with an error or success title, passing 1 as the dialog reason for
     * errors and 0 for success. Nothing is shown while a fragment tagged CloseAllOrdersDialog.TAG
     * is present. The OK button's listener is empty.
     */
    private void showDeleteResultDialog(String message, boolean isError) {
        if (getBaseActivity().getSupportFragmentManager().findFragmentByTag(CloseAllOrdersDialog.TAG) != null) {
            return;
        }
        tradeDialog = new TradeDialogBuilder(getBaseActivity())
                .setLayout(R.layout.section_alert_dialog_ok);
        tradeDialog
                .setDialogReason(isError ? 1 : 0)
                .setTitle(isError ? R.string.error : R.string.success)
                .setMessage(message)
                .setNeutralButton(R.id.dialogButtonOk, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .show();
    }

    ///////////////////
    // Life cycle
    /////////////////

    @Override
    public void onResume() {
        // In prelogin mode no listener is registered and no orders are requested; only the spinner
        // is hidden.
        super.onResume();

        if (!Controller.getInstance().isPreloginMode()) {
            setLoadingIndicatorVisible(true);
            if (lookupHelper != null) {
                lookupHelper.dismiss();
            }
            // A fresh LookupsHelper replaces any earlier one, which is dismissed first.
            lookupHelper = new LookupsHelper(getBaseActivity());

            Controller controller = getController();
            controller.setCurrActionState((byte) 9);
            controller.addOrderListListener(this);
            controller.addOrderStreamingListener(this);
            controller.addMarketStreamingListener(this);
            controller.addMarketInformationListener(this);
            controller.addOrderResultListener(this);
            controller.requestMarketStreamingCache(this);
            controller.addConnectionStateListener(this);

            // DMA result and order streaming listeners are added only for DMA users, matching the
            // same check in onPause.
            if (controller.isDmaUser) {
                controller.addDmaOrderResultListener(this);
                controller.addDmaOrderStreamingListener(this);
            }

            // Orders are requested after every listener is registered, for the account id held in
            // the session settings.
            requestOrders(getBaseActivity().getSessionSettings().getCurrentAccountId());
        } else {
            setLoadingIndicatorVisible(false);
        }
    }

    /**
     * In multi-account mode a trading account switch reloads orders for the passed account;
     * single-account sessions only run the base handling.
     */
    @Override
    public void tradingAccountSwitched(String accountID) {
        super.tradingAccountSwitched(accountID);
        Controller controller = getController();
        if (controller.isMultipleAccount()) {
            requestOrders(accountID);
        }
    }

    /**
     * Only single-account sessions reload on a client account switch, and they use the session's
     * current account id rather than the passed one.
     */
    @Override
    public void clientAccountSwitched(String accountID) {
        super.clientAccountSwitched(accountID);
        Controller controller = getController();
        if (!controller.isMultipleAccount()) {
            requestOrders(getBaseActivity().getSessionSettings().getCurrentAccountId());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Mirrors onResume: the lookup helper is dismissed and cleared, listeners removed and all
        // market subscriptions dropped.
        if (!Controller.getInstance().isPreloginMode()) {
            if (lookupHelper != null) {
                lookupHelper.dismiss();
                lookupHelper = null;
            }
            Controller controller = getController();
            controller.removeOrderListListener(this);
            controller.removeOrderStreamingListener(this);
            controller.removeOrderResultListener(this);
            controller.removeMarketStreamingListener(this);
            controller.removeMarketInformationListener(this);
            controller.removeConnectionStateListener(this);
            controller.unsubscribeFromAllMarkets();
            if (controller.isDmaUser) {
                controller.removeDmaOrderResultListener(this);
                controller.removeDmaOrderStreamingListener(this);
            }
        }
    }

    ///////////////////////////
    // View creation section
    /////////////////////////

    @Override
    protected View buildLayout(LayoutInflater inflater, Bundle savedInstanceState) {
        // Inflated without a parent view; the base class is responsible for placing it.
        return inflater.inflate(R.layout.screen_order_list, null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Both the footer and the action button in the close-all section start the delete-all
        // confirmation through startAction.
        View result = super.onCreateView(inflater, container, savedInstanceState);

        View footer = inflater.inflate(R.layout.section_close_all_action_footer, null);
        TextView footerTextView = (TextView) footer.findViewById(R.id.footerLabel);
        footerTextView.setText(R.string.delete_all_orders);

        TextView main = (TextView) result.findViewById(R.id.sectionActionLabel);
        main.setText(R.string.delete_all_orders);

        setFooterView(footer);

        footer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startAction();
            }
        });

        // Starts with an empty OrdersAdapter and no market ids; rows arrive when updateOrders
        // runs.
        OrdersAdapter adapter = new OrdersAdapter(getContext(), new int[0]);
        adapter.setOnChangeFieldChangeListener(this);
        setListAdapter(adapter);

        changeColumnHeader = (TextView) result.findViewById(R.id.changeColumnHeader);
        View changeView = result.findViewById(R.id.changeContainer);
        if (changeView != null) {
            // Tapping the change header advances the adapter to its next change field.
            changeView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrdersAdapter adapter = getListAdapter();
                    if (adapter != null) {
                        adapter.nextChangeField();
                    }
                }
            });
        }
        // Called directly so the header shows the adapter's starting field before any tap.
        onChangeFieldChanged(adapter, adapter.getCurrentChangeField());

        setActionPanelView(((ViewGroup) result.findViewById(R.id.closeAllSection)));
        result.findViewById(R.id.actionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAction();
            }
        });

        return result;
    }

    /**
     * Only the distance-away and OCO-id fields set header text; any other field leaves the text as
     * it was.
     */
    @Override
    public void onChangeFieldChanged(BaseMarketAdapter adapter, ChangeField field) {
        if (changeColumnHeader != null) {
            switch (field.id()) {
                case R.id.ChangeField_distance_away:
                    changeColumnHeader.setText(R.string.distance_away);
                    break;
                case R.id.ChangeField_oco_id:
                    changeColumnHeader.setText(R.string.oco_id);
                    break;
            }
        }
    }

    /**
     * Key handed to runWithLookups when showing an order delete error.
     */
    private static final int OrderStatusChanged = 7;


    /**
     * Asks for confirmation before deleting all orders. Yes opens CloseAllOrdersDialog under its
     * tag, which also keeps showDeleteResultDialog from showing a dialog while it is open.
     * Cancel's listener is empty.
     */
    private void startAction() {
        final ThemeLanguageAwareActivity ctx = getBaseActivity();
        View view = ctx.getLayoutInflater().inflate(R.layout.section_alert_dialog_two_buttons, (ViewGroup) ctx.findViewById(R.id.dialogRoot));

        new CustomAlertDialogBuilder(ctx)
                .setMessage(R.string.delete_all_orders_confirmation)
                .setPositiveButton(R.id.dialogButtonOk, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new CloseAllOrdersDialog()
                                .show(ctx.getSupportFragmentManager(), CloseAllOrdersDialog.TAG);
                    }
                })
                .setPositiveButtonText(R.string.yes)

                .setNegativeButton(R.id.dialogButtonCancel, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .setNegativeButtonText(R.string.cancel)
                .setView(view)
                .show();
    }

    ///////////////////////
    // Listener section
    /////////////////////
    private void requestOrders(String accID) {
        // Every order load goes through here: the spinner is shown until updateOrders hides it,
        // and the Controller reports the list back to this fragment.
        this.setLoadingIndicatorVisible(true);
        getController().requestActiveOrders(this, accID);
    }

    @Override
    public void applyFilter(String accountId) {
        // Ignored while the fragment is not attached; otherwise the current rows are cleared
        // before orders for the new account are requested.
        if (!isAdded())
            return;

        OrdersAdapter adapter = getListAdapter();
        if (adapter != null) {
            adapter.clear();
        }
        requestOrders(accountId);
    }

    // region OnItemClickListener

    @Override
    public void onItemClick(View itemView, ActiveOrdersAdapterDTO dto, int position) {
        // Taps are ignored while loading, while the market's information is missing and for DMA
        // orders. An order with no parent id that is not associated opens the deal ticket; any
        // other order opens the stop or limit edit screen, with the parent id parsed as the
        // position id.
        boolean loadingIndicatorVisible = isLoadingIndicatorVisible();
        boolean haveMarketInfo = getListAdapter().haveMarketInfo(dto.getMarketId());
        boolean isDmaOrder = dto.isDmaOrder();
        if (loadingIndicatorVisible || !haveMarketInfo || isDmaOrder) {
            return;
        }
        if (TextUtils.isEmpty(dto.getParentOrderId()) && !dto.isAssociated()) {
            Intent i = new Intent(getActivity(), DealTicketActivity.class);
            i.putExtra("com.garvatix.ifx.intent_extra.market_info", getListAdapter().getMarketInfo(dto.getMarketId()));
            i.putExtra("com.garvatix.ifx.intent_extra.order_bean", dto);

            // an OCO-linked order opens the ticket of its main order
            for (int u = 0; u < getListAdapter().getOriginCount(); u++) {
                // Scans every origin row by index; the first row whose OCO order id equals the
                // tapped id replaces the order bean and adds its own id as the main order id.
                // Example: tapping order 12 when row 10 links OCO order 12 sends row 10 with main
                // order id 10.
                ActiveOrdersAdapterDTO dtoCurr = getListAdapter().getItemAtPosition(u);
                if (dtoCurr.getOcoOrder() != null && dtoCurr.getOcoOrder().getOrderId() == dto.getOrderId()) {
                    i.putExtra("com.garvatix.ifx.intent_extra.main_order_id", dtoCurr.getOrderId());
                    i.putExtra("com.garvatix.ifx.intent_extra.order_bean", dtoCurr);
                    break;
                }
            }

            startActivity(i);
            // The deal-ticket performance measure starts after the activity is launched.
            Controller.getInstance().startPerformanceMeasuring(AppMetric.Type.DEAL_TICKET);
        } else {
            // The stop-and-limit load timer starts before the edit screen is launched.
            AppAnalyzer.start(AppAnalyzer.KEY_STOP_AND_LIMIT_LOAD);
            Intent i = new Intent(getContext(), ModifyStopOrLimitOrderActivity.class);
            i.putExtra("com.garvatix.ifx.intent_extra.market_info", getListAdapter().getMarketInfo(dto.getMarketId()));
            i.putExtra("com.garvatix.ifx.intent_extra.position_id", Integer.parseInt(dto.getParentOrderId()));
            i.putExtra("com.garvatix.ifx.intent_extra.order_id", dto.getOrderId());

            startActivity(i);
        }
    }

    // endregion OnItemClickListener


    // region Configuration change listener

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the last result dialog is refreshed, and only when one has been built.
        if (tradeDialog != null) {
            tradeDialog.refresh();
        }
    }

    // endregion Configuration change listener

    @Override
    public void saveState(Bundle outState) {

    }

    // /////////////////////////////
    // Connection state listener
    // /////////////////////////////

    @Override
    public void connectionStatusChanged(byte connState, byte prevState) {
        // Any connection state change reloads orders for the current account, whatever the new or
        // previous state.
        requestOrders(getBaseActivity().getSessionSettings().getCurrentAccountId());
    }


    @Override
    public boolean displayNotLoggedIn() {
        // Always reports true.
        return true;
    }
}
