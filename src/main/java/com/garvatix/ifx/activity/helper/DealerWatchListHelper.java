package com.garvatix.ifx.activity.helper;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ifx.util.Common;

/**
 * Follows one trade that the server put on the dealer watch list (status reason 95) instead of
 * filling it. Its outcome arrives later as a streamed order update: reason 1 means the dealer
 * accepted it, any other reason but 95 means it was refused.
 */
public class DealerWatchListHelper {

    private static final String TAG = "DealerWatchListHelper";

    /**
     * Matches no real order, so orderUpdated ignores every update while nothing is waited for.
     */
    private static final int UNDEFINED_ORDER_ID = -1;
    private static final int ORDER_ACCEPTED_REASON = 1;

    private final DwlModeOutput output;
    private int waitingOrderId = UNDEFINED_ORDER_ID;

    public DealerWatchListHelper(DwlModeOutput output) {
        this.output = output;
    }

    /**
     * Returns true when the response puts the order on the dealer watch list; the order is then
     * waited for and the caller shows no failure.
     */
    public boolean startWaitingDealerIfNeed(ApiTradeOrderResponseDTO response) {
        if (response != null && response.getStatusReason() == Common.STATUS_REASON_DEALER_WATCH_LIST) {
            waitingOrderId = response.getOrderId();
            Log.d(TAG, "Waiting for the dealer, order " + waitingOrderId);
            return true;
        }
        return false;
    }

    public void stopWaitingDealer() {
        waitingOrderId = UNDEFINED_ORDER_ID;
    }

    public void orderUpdated(OrderDTO order) {
        if (order == null || waitingOrderId == UNDEFINED_ORDER_ID || order.getOrderId() != waitingOrderId
                || order.getReasonId() == Common.STATUS_REASON_DEALER_WATCH_LIST) {
            return;
        }
        stopWaitingDealer();
        if (order.getReasonId() == ORDER_ACCEPTED_REASON) {
            output.tradeSucceededDialog(order);
        } else {
            output.tradeFailedDialog(order);
        }
    }

    public interface DwlModeOutput {

        void tradeSucceededDialog(OrderDTO order);

        void tradeFailedDialog(OrderDTO order);
    }
}
