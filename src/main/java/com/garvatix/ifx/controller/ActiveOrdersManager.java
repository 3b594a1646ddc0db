/*
 * Caches the active-order list and answers open-position and stop/limit order queries from it,
 * fetching through Controller when the cache is not loaded. requestOrders marks the cache unloaded
 * and schedules delayed fetch tasks on the Handler. Controller answers through updateActiveOrders,
 * and through updateActiveDmaOrders for DMA users. The update refills the cache, answers every
 * queued ListenerRef, clears the queues and asks the widget service to refresh. Each request
 * method answers at once when loaded, or else queues its listener and triggers a fetch. Any
 * streamed order change triggers a fresh fetch.
 */
package com.garvatix.ifx.controller;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiActiveOrderDTO;
import com.garvatix.ciapi.core.dto.ApiDmaOrderDTO;
import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.DmaOrderDTO;
import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.controller.listener.ActiveOrdersListListener;
import com.garvatix.ifx.controller.listener.BaseListener;
import com.garvatix.ifx.controller.listener.OpenPositionsListener;
import com.garvatix.ifx.controller.listener.OrderStreamingListener;
import com.garvatix.ifx.controller.listener.OrdersListListener;
import com.garvatix.ifx.util.DmaUtils;
import com.garvatix.ifx.widget.service.PositionService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActiveOrdersManager implements ActiveOrdersListListener, OrderStreamingListener {
    private static final String TAG = "ActiveOrdersManager";

    /**
     * Each entry may carry a trade order, read as an open position, and a stop/limit order. Null
     * entries are stripped on update.
     */
    private final List<ApiActiveOrderDTO> orders = new CopyOnWriteArrayList<>();
    /**
     * DMA orders stored already mapped to stop/limit form; they join order lists only for DMA
     * users.
     */
    private final List<ApiStopLimitOrderDTO> dmaOrders = new CopyOnWriteArrayList<>();

    /**
     * Pending requests waiting for the next updateActiveOrders, which answers each once and then
     * empties the list.
     */
    private final List<ListenerRef> positionListListeners = new CopyOnWriteArrayList<>();
    private final List<ListenerRef> positionListeners = new CopyOnWriteArrayList<>();
    private final List<ListenerRef> orderListListeners = new CopyOnWriteArrayList<>();
    private final List<ListenerRef> orderListeners = new CopyOnWriteArrayList<>();

    private final RequsetOrderTask requestOrderTask = new RequsetOrderTask();
    private final RequestDmaOrdersTask requestDmaOrdersTask = new RequestDmaOrdersTask();
    /**
     * Delay in milliseconds before a fetch runs. A new requestOrders removes the pending task and
     * reposts it, so calls at 0 ms and 400 ms give one fetch at about 1400 ms.
     */
    private static final int REQUSET_TIMEOUT = 1000;

    /**
     * While false, every getter returns null and request methods queue instead of answering.
     */
    private boolean loaded = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that creates this manager, so the
     * fetch tasks run on that thread.
     */
    private final Handler mHandler = new Handler();

    synchronized void requestOrders() {
        // Marking unloaded first makes requests that arrive before the reply wait for fresh data
        // instead of reading the old list.
        loaded = false;
        mHandler.removeCallbacks(requestOrderTask);
        mHandler.postDelayed(requestOrderTask, REQUSET_TIMEOUT);
        if (getController().isDmaUser) {
            mHandler.removeCallbacks(requestDmaOrdersTask);
            mHandler.postDelayed(requestDmaOrdersTask, REQUSET_TIMEOUT);
        }
    }

    public void invalidate() {
        requestOrders();
    }

    private class RequsetOrderTask implements Runnable {
        @Override
        public void run() {
            // Passing this manager as the listener routes the reply back into updateActiveOrders.
            Controller.getInstance().listActiveOrders(ActiveOrdersManager.this, null);
        }
    }

    private class RequestDmaOrdersTask implements Runnable {
        @Override
        public void run() {
            Controller.getInstance().listActiveDmaOrders(ActiveOrdersManager.this);
        }
    }

    /**
     * Returns clones of trade orders filtered by account. An empty or null accountId means all
     * accounts, and matching is case-insensitive against the id's string form, so "12" matches
     * account 12.
     */
    synchronized ApiTradeOrderDTO[] getOpenPositions(String accountId) {
        if (!loaded) {
            return null;
        }
        List<ApiTradeOrderDTO> positions = new ArrayList<>(orders.size());
        for (ApiActiveOrderDTO dto : orders) {
            ApiTradeOrderDTO order = dto.getTradeOrder();
            if (order != null && (TextUtils.isEmpty(accountId) || accountId.equalsIgnoreCase("" + order.getTradingAccountId()))) {
                try {
                    positions.add(order.clone());
                } catch (CloneNotSupportedException e) {
                    Log.controller(TAG, "Can't clone ApiTradeOrderDTO object");
                }
            }
        }
        // The array is sized to the list, so toArray fills and returns this same array. Its length
        // is also reported as the open-position count.
        ApiTradeOrderDTO[] orders = new ApiTradeOrderDTO[positions.size()];
        LocalyticsUtils.setNumberOfOpenPositions(orders.length);
        return positions.toArray(orders);
    }

    /**
     * Returns a clone of the first trade order whose id matches. An empty id yields null, and a
     * failed clone is logged and the scan goes on.
     */
    private synchronized ApiTradeOrderDTO getOpenPosition(String id) {
        if (!loaded) {
            return null;
        }
        for (ApiActiveOrderDTO dto : orders) {
            ApiTradeOrderDTO order = dto.getTradeOrder();
            if (order != null && !TextUtils.isEmpty(id) && id.equalsIgnoreCase("" + order.getOrderId())) {
                try {
                    return order.clone();
                } catch (CloneNotSupportedException e) {
                    Log.controller(TAG, "Can't clone ApiTradeOrderDTO object");
                }
            }
        }
        return null;
    }

    /**
     * Works in two passes over the cache. The first maps market id to the id of a trade order with
     * an associated stop or limit. The second clones each stop/limit order in the account, sets
     * its parent id from that map when it is associated, and adds the if-done stops and limits of
     * matching trade orders.
     */
    private synchronized ApiStopLimitOrderDTO[] getActiveOrders(String accountId) {
        if (!loaded) {
            return null;
        }
        List<ApiStopLimitOrderDTO> orderList = new ArrayList<>(orders.size());
        SparseIntArray associatedOrders = new SparseIntArray();
        for (ApiActiveOrderDTO dto : orders) {
            ApiTradeOrderDTO order = dto.getTradeOrder();
            if (order != null && order.getAssociatedOrders() != null) {
                if (order.getAssociatedOrders().getLimit() != null) {
                    // SparseIntArray.append behaves like put when the key already exists, so the
                    // later trade wins. If trades 100 and 200 both have an associated order on
                    // market 5, the map holds 5 to 200.
                    associatedOrders.append(order.getAssociatedOrders().getLimit().getMarketId(), order.getOrderId());
                }
                if (order.getAssociatedOrders().getStop() != null) {
                    associatedOrders.append(order.getAssociatedOrders().getStop().getMarketId(), order.getOrderId());
                }
            }
        }
        for (ApiActiveOrderDTO dto : orders) {
            ApiStopLimitOrderDTO slOrder = dto.getStopLimitOrder();
            if (slOrder != null && (TextUtils.isEmpty(accountId) || accountId.equalsIgnoreCase("" + slOrder.getTradingAccountId()))) {
                try {
                    ApiStopLimitOrderDTO stopLimitOrder = slOrder.clone();
                    // The parent id is set only when the market is in the map and the order flags
                    // itself as associated, so unassociated orders on the same market keep their
                    // own parent id.
                    int index = associatedOrders.indexOfKey(stopLimitOrder.getMarketId());
                    if (index >= 0 && stopLimitOrder.isAssociated())
                        stopLimitOrder.setParentOrderId("" + associatedOrders.get(stopLimitOrder.getMarketId()));
                    orderList.add(stopLimitOrder);
                } catch (CloneNotSupportedException e) {
                    Log.controller(TAG, "Can't clone ApiStopLimitOrderDTO object");
                }
            }

            ApiTradeOrderDTO order = dto.getTradeOrder();
            if (order != null && (TextUtils.isEmpty(accountId) || accountId.equalsIgnoreCase("" + order.getTradingAccountId()))) {
                // If-done children are included whenever their parent trade matches the account;
                // their own account ids are not checked.
                orderList.addAll(createSLFromIfDone(order.getIfDone()));
            }
        }
        if (getController().isDmaUser) {
            for (ApiStopLimitOrderDTO dto : dmaOrders) {
                if (TextUtils.isEmpty(accountId) || accountId.equalsIgnoreCase("" + dto.getTradingAccountId())) {
                    // DMA entries go in as the cached instances, not clones.
                    orderList.add(dto);
                }
            }
        }
        ApiStopLimitOrderDTO[] orders = new ApiStopLimitOrderDTO[orderList.size()];
        LocalyticsUtils.setNumberOfActiveOrders(orders.length);
        return orderList.toArray(orders);
    }

    /**
     * Builds the full list for all accounts and scans it linearly. This also reports the
     * all-account order count to LocalyticsUtils.
     */
    private synchronized ApiStopLimitOrderDTO getActiveOrder(String id) {
        if (!loaded || TextUtils.isEmpty(id)) {
            return null;
        }
        for (ApiStopLimitOrderDTO dto : getActiveOrders(null)) {
            if (id.equalsIgnoreCase("" + dto.getOrderId())) {
                return dto;
            }
        }
        return null;
    }

    @Override
    public void showLatencyWarning() {
    }

    /**
     * Does nothing, so a failed fetch leaves loaded false and queued listeners waiting until a
     * later successful update.
     */
    @Override
    public void onError(final Throwable e) {
    }

    @Override
    public void handleException(ApiException exception, byte requestCode) {
    }

    @Override
    public void logIn(int statusCode, String message) {
    }

    /**
     * The same Handler runs the delayed fetch tasks.
     */
    @Override
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Any streamed order change triggers a full refetch rather than patching the cache.
     */
    @Override
    public synchronized void orderUpdated(OrderDTO order, DmaOrderDTO dmaOrder) {
        requestOrders();
    }

    @Override
    public synchronized void updateActiveOrders(ApiActiveOrderDTO[] orders) {
        // Set before the loops below because the getters they call return null while loaded is
        // false.
        loaded = true;

        this.orders.clear();
        this.orders.addAll(Arrays.asList(orders));
        // Drops null entries from the reply so the getters can iterate without null checks.
        this.orders.removeAll(Collections.<ApiActiveOrderDTO>singleton(null));

        // The request methods lock the same monitor, so no new ListenerRef can be added between
        // answering a queue and clearing it.
        for (ListenerRef ref : positionListListeners) {
            getController().updateOpenPositionListWidthAccount(ref.id, getOpenPositions(ref.id),
                    (OpenPositionsListener) ref.listener);
        }
        positionListListeners.clear();

        for (ListenerRef ref : positionListeners) {
            getController().updateOpenPosition(getOpenPosition(ref.id),
                    (OpenPositionsListener) ref.listener);
        }
        positionListeners.clear();

        for (ListenerRef ref : orderListListeners) {
            getController().updateOrderList(getActiveOrders(ref.id), (OrdersListListener) ref.listener);
        }
        orderListListeners.clear();

        for (ListenerRef ref : orderListeners) {
            getController().updateOrder(getActiveOrder(ref.id), (OrdersListListener) ref.listener);
        }
        orderListeners.clear();

        updateWidgets();
    }

    /**
     * Not synchronized. Queued order-list requests are answered here without being removed, so the
     * next updateActiveOrders answers them again. While not loaded they only wait.
     */
    @Override
    public void updateActiveDmaOrders(ApiDmaOrderDTO[] orders) {
        dmaOrders.clear();
        for (ApiDmaOrderDTO dto : orders) {
            dmaOrders.add(DmaUtils.mapToStopLimitOrder(dto));
        }
        if (loaded) {
            for (ListenerRef ref : orderListListeners) {
                getController().updateOrderList(getActiveOrders(ref.id), (OrdersListListener) ref.listener);
            }
        }
        updateWidgets();
    }

    /**
     * Answers from the cache when loaded. Otherwise it queues the listener and triggers a fetch
     * whose reply answers it. The three request methods below follow the same pattern.
     */
    public synchronized void requestOpenPositions(String accountId, OpenPositionsListener listener) {
        if (loaded) {
            getController().updateOpenPositionListWidthAccount(accountId, getOpenPositions(accountId), listener);
        } else {
            positionListListeners.add(new ListenerRef(accountId, listener));
            requestOrders();
        }
    }

    public synchronized void requestOpenPosition(String orderId, OpenPositionsListener listener) {
        if (loaded) {
            getController().updateOpenPosition(getOpenPosition(orderId), listener);
        } else {
            positionListeners.add(new ListenerRef(orderId, listener));
            requestOrders();
        }
    }

    public synchronized void requestActiveOrders(String accountId, OrdersListListener listener) {
        if (loaded) {
            getController().updateOrderList(getActiveOrders(accountId), listener);
        } else {
            orderListListeners.add(new ListenerRef(accountId, listener));
            requestOrders();
        }
    }

    public synchronized void requestActiveOrder(String orderId, OrdersListListener listener) {
        if (loaded) {
            getController().updateOrder(getActiveOrder(orderId), listener);
        } else {
            orderListeners.add(new ListenerRef(orderId, listener));
            requestOrders();
        }
    }

    /**
     * Queued listeners are dropped without an answer, and the next request queues anew and
     * triggers a fetch.
     */
    public synchronized void clear() {
        positionListListeners.clear();
        positionListeners.clear();
        orderListListeners.clear();
        orderListeners.clear();
        loaded = false;
        orders.clear();
    }

    private Controller getController() {
        return Controller.getInstance();
    }

    /**
     * Holds a queued request: an account id for list requests or an order id for single lookups,
     * plus the listener to answer.
     */
    private class ListenerRef {
        final String id;
        final BaseListener listener;

        public ListenerRef(String id, BaseListener listener) {
            this.id = id;
            this.listener = listener;
        }
    }

    /**
     * Null or empty input gives an empty list. Each entry adds its stop before its limit, and a
     * clone failure skips the rest of that entry.
     */
    private ArrayList<ApiStopLimitOrderDTO> createSLFromIfDone(ApiIfDoneDTO[] ifDoneDTOs) {
        ArrayList<ApiStopLimitOrderDTO> orders = new ArrayList<>();
        if (ifDoneDTOs == null || ifDoneDTOs.length == 0) {
            return orders;
        }
        for (ApiIfDoneDTO dto : ifDoneDTOs) {
            try {
                if (dto.getStop() != null)
                    orders.add(dto.getStop().clone());
                if (dto.getLimit() != null)
                    orders.add(dto.getLimit().clone());
            } catch (CloneNotSupportedException e) {
                Log.controller(TAG, "Can't clone ApiStopLimitOrderDTO object");
            }
        }
        return orders;
    }

    /**
     * Skipped when there is no application context or the session came through prelogin. Otherwise
     * it starts PositionService with an action built from ACTION_APPWIDGET_UPDATE plus ".REFRESH".
     */
    private void updateWidgets() {
        Context context = getController().getApplication();
        if (context != null && !getController().getApplication().getSessionSettings().isViaPrelogin()) {
            Log.controller(TAG, "Update positions widgets");
            Intent intent = new Intent(context, PositionService.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE + ".REFRESH");
            context.startService(intent);
        }
    }
}
