/*
 * Streams order changes by subscribing in RAW mode, without a snapshot, to the ORDERS item of the
 * ORDERS adapter, with the field list below as schema. Subscribe and unsubscribe are sent as
 * request objects through the inherited processor. Each incoming update is turned into an OrderDTO
 * and handed to the OrderStreamingListener given through setListener.
 */
package com.garvatix.ifx.controller;

import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ifx.controller.listener.OrderStreamingListener;
import com.soldanor.ls_client.UpdateInfo;

public class OrderStreamer extends BaseSingleSubscriptionStreamer {

    private static final String ADAPTER_DATA = "ORDERS";
    private static final String SUBSCRIPTION_MODE = "RAW";
    private static final boolean SNAPSHOT_NEED = false;
    private static final String[] SCHEMA = new String[]{
        "OrderId",
        "ClientAccountId",
        "TradingAccountId",
        "Currency",
        "CurrencyId",
        "Direction",
        "AutoRollover",
        "ExecutionPrice",
        "LastChangedTime",
        "MarketId",
        "OpenPrice",
        "OriginalLastChangedDateTime",
        "OriginalQuantity",
        "PositionMethodId",
        "Price",
        "Quantity",
        "Type",
        "Status",
        "ReasonId"
    };
    private static final String[] ITEMS = new String[]{"ORDERS"};

    /**
     * Public entry point that runs the same subscribe path as the inherited doSubscribeAll hook.
     */
    public void subscribeToOrders() {
        doSubscribeAll();
    }

    @Override
    protected void doSubscribeAll() {
        OrdersSubscribeRequest request = new OrdersSubscribeRequest();
        request.setClearable(false);
        processor.processRequest(request);
    }

    @Override
    protected void doUnsubscribeAll(boolean priority) {
        // priority is not used here; the unsubscribe request is queued the same way in either
        // case.
        processor.processRequest(new OrdersUnsubscribeRequest());
    }

    /**
     * The request classes are empty; the base classes supply all behaviour, and these only give
     * order requests their own type.
     */
    private class OrdersUnsubscribeRequest extends BaseUnsubscribeRequest {
    }

    private class OrdersSubscribeRequest extends BaseSubscribeRequest {
    }

    @Override
    protected String[] getItems() {
        return ITEMS;
    }

    @Override
    protected String[] getSchema() {
        return SCHEMA;
    }

    public void setListener(OrderStreamingListener listener) {
        this.listener = listener;
    }

    /**
     * Casts the inherited listener field, so it expects only an OrderStreamingListener to have
     * been stored there through setListener.
     */
    public OrderStreamingListener getListener() {
        return ((OrderStreamingListener) this.listener);
    }

    @Override
    protected StreamListener createStreamListener() {
        // setListener must be called before updates arrive, because the update is passed to
        // getListener() without a null check; the second argument to orderUpdated is always null
        // here.
        return new StreamListener() {
            @Override
            public void onUpdateReceived(UpdateInfo updateInfo) {
                OrderDTO orderChange = OrderDTO.fromUpdateInfo(updateInfo);
                getListener().orderUpdated(orderChange, null);
            }
        };
    }

    @Override
    protected String getAdapter() {
        return ADAPTER_DATA;
    }

    @Override
    protected String getMode() {
        return SUBSCRIPTION_MODE;
    }

    @Override
    protected boolean isSnapshot() {
        return SNAPSHOT_NEED;
    }
}
