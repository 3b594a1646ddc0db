/*
 * Chart marker for a pending stop or limit order: either an entry order or an order attached to a
 * position or an entry order. It builds a multi-line text summary of the order from getOrder and
 * shows a two-button dialog with amend and delete. Amending depends on the type and on the parent
 * order, which is looked up through the chart window acting as an IOrderManager. A trade parent
 * opens the stop/limit modification screen; otherwise the entry order screen is opened. Each
 * action returns early once the object is disposed. The order is cast to ApiStopLimitOrderDTO
 * throughout.
 */
package com.garvatix.chart.objects;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.garvatix.chart.IChartWindow;
import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiOrderDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ModifyStopOrLimitOrderActivity;
import com.garvatix.ifx.activity.OrderActivity;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.bean.ActiveOrdersAdapterDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;

public class OrderChartObject extends ActiveOrderChartObject {

    public OrderChartObject(IChartWindow parentWindow, String orderId, String name, double trailingStop) {
        super(parentWindow, orderId, name, trailingStop);
    }

    @Override
    public int getParentOrderId() {
        ApiOrderDTO order = getOrder();
        if (order != null && !isDisposed()) {
            ApiStopLimitOrderDTO orderSL = (ApiStopLimitOrderDTO) order;
            int result = order.getOrderId();
            if (!TextUtils.isEmpty(orderSL.getParentOrderId())) {
                try {
                    result = Integer.parseInt(orderSL.getParentOrderId());
                } catch (NumberFormatException e) {
                    // searched parent id can't be parsed as integer
                }
            }
            return result;
        }
        return -1;
    }   

    @Override
    protected void setOrder(ApiOrderDTO order) {
        super.setOrder(order);

        // Type 2 orders, which amendOrder treats as having a parent order, get an amber price
        // marker.
        if (getType() == 2) {
            priceMarkerPaint.setColor(Color.rgb(204, 153, 0));
        }
    }

    @Override
    public String toString() {
        if (isDisposed()) {
            return "";
        }
        ApiOrderDTO order = getOrder();
        ApiStopLimitOrderDTO orderSL = (ApiStopLimitOrderDTO) order;
        StringBuilder result = new StringBuilder();
        // Decimal places default to 5 when there is no market info or its value does not parse.
        int policyDecNumber = 5;
        if (marketInfo != null) {
            try {
                policyDecNumber = Integer.parseInt(marketInfo.getPriceDecimalPlaces());
            } catch (NumberFormatException e) {
                policyDecNumber = 5;
            }
        }
        // No parent id means an entry order. Otherwise STOP orders read as trailing when the
        // trailing distance exceeds EPS, else as stop, and all other orders read as limit.
        if (TextUtils.isEmpty(orderSL.getParentOrderId())) {
            result.append(getStringFromResources(R.string.entry_order));
        } else if (orderSL.getTypeId() == Common.STOP) {
            result.append(getStringFromResources((orderSL.getTrailingDistance() > Common.EPS) ? R.string.trailing
                    : R.string.stop_order));
        } else {
            result.append(getStringFromResources(R.string.limit_order));
        }
        result.append('\n');
        if ("buy".equalsIgnoreCase(orderSL.getDirection())) {
            result.append(getStringFromResources(R.string.buy_colon));
        } else {
            result.append(getStringFromResources(R.string.sell_colon));
        }
        result.append(Common.formatQuantity(orderSL.getQuantity()));
        result.append('\n');
        result.append(getStringFromResources(R.string.order_price_colon));
        result.append(Common.roundPrice(orderSL.getTriggerPrice(), policyDecNumber));
        // Only entry orders with a non-empty if-done list get an attachment line.
        if (TextUtils.isEmpty(orderSL.getParentOrderId()) && orderSL.getIfDone() != null
                && orderSL.getIfDone().length > 0) {
            boolean existStop = false;
            boolean existLimit = false;
            ApiIfDoneDTO[] ifDones = orderSL.getIfDone();
            // The loop sets flags and stops as soon as both a stop and a limit are seen. An
            // if-done with no limit counts as a stop. For [limit only, stop only], the first item
            // sets existLimit and the second sets existStop and breaks, giving the stop-and-limit
            // text.
            for (int i = 0; i < ifDones.length; i++) {
                if (orderSL.getIfDone()[i].getLimit() != null && orderSL.getIfDone()[i].getStop() != null) {
                    existStop = true;
                    existLimit = true;
                    break;
                }
                if (orderSL.getIfDone()[i].getLimit() != null) {
                    if (existStop) {
                        existLimit = true;
                        break;
                    }
                    existLimit = true;
                } else {
                    if (existLimit) {
                        existStop = true;
                        break;
                    }
                    existStop = true;
                }
            }
            if (existStop && existLimit) {
                result.append('\n');
                result.append(getStringFromResources(R.string.order_stop_and_limit_attached));
            } else if (existLimit) {
                result.append('\n');
                result.append(getStringFromResources(R.string.order_limit_attached));
            } else {
                result.append('\n');
                result.append(getStringFromResources(R.string.order_stop_attached));
            }
        }
        return result.toString();
    }

    @Override
    public AlertDialog showActionDialog(final DialogInterface.OnDismissListener onCloseAction) {
        if (isDisposed()) {
            return null;
        }
        // Any type other than 1 is treated as attached, which triggers the parent check before
        // delete is wired.
        final boolean isAttached = (type != 1);
        final AlertDialog dialog = prepareAlertDialog(R.layout.section_alert_dialog_two_buttons, onCloseAction);
        if (dialog == null) {
            return null;
        }

        // The dialog is shown before its views are looked up and filled in.
        dialog.show();

        // Clearing the dim flag keeps the chart behind the dialog at full brightness.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        TextView infoTV = (TextView) dialog.findViewById(R.id.dialogMessage);
        infoTV.setText(toString());

        // hide title
        dialog.findViewById(R.id.dialogTitle).setVisibility(View.GONE);

        Button amendButton = (Button) dialog.findViewById(R.id.dialogButtonOk);
        amendButton.setText(R.string.amend);
        amendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amendOrder();
                dialog.dismiss();
                // Both buttons dismiss the dialog and then notify the caller's close action.
                onCloseAction.onDismiss(dialog);
            }
        });
        Button deleteButton = (Button) dialog.findViewById(R.id.dialogButtonCancel);
        deleteButton.setText(R.string.delete);
        // Returning here skips the delete listener entirely. A parent that is a trade, or that is
        // not found, leaves delete active.
        if (isAttached) {
            int parentOrderId = Integer.parseInt(((ApiStopLimitOrderDTO) getOrder()).getParentOrderId());
            ApiOrderDTO parent = ((IOrderManager) parentWindow).findOrder(parentOrderId);
            // orders attached to an entry order can't be deleted on their own
            if (parent != null && (parent instanceof ApiStopLimitOrderDTO)) {
                deleteButton.setEnabled(false);
                return dialog;
            }
        }
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteOrder();
                dialog.dismiss();
                onCloseAction.onDismiss(dialog);
            }
        });
        return dialog;
    }

    private void deleteOrder() {
        if (isDisposed()) {
            return;
        }
        // The delete request is only sent from the positive button of this confirmation dialog;
        // the negative button has an empty handler.
        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder((ThemeLanguageAwareActivity) context);
        builder.setLayout(R.layout.section_alert_dialog_two_buttons);
        builder.setTitle(R.string.delete_order);
        builder.setMessage(R.string.are_you_sure_you_want_to_delete_this_order);
        builder.setPositiveButton(R.id.dialogButtonOk, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiOrderDTO order = getOrder();
                if (order != null) {
                    // The request carries the order id, the trading account id as text and the
                    // market's DMA flag, and a tracking event follows it.
                    Controller.getInstance().requestDeleteOrder(order.getOrderId(),
                            String.valueOf(order.getTradingAccountId()), marketInfo.isDma(), null);
                    TrackingUtils.sendOrderOnDeleteEvent(marketInfo, (ApiStopLimitOrderDTO) order);
                }
            }
        });
        builder.setPositiveButtonText(R.string.delete);
        builder.setNegativeButton(R.id.dialogButtonCancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        builder.show();
    }

    private void amendOrder() {
        if (isDisposed()) {
            return;
        }
        // Nothing happens unless the chart window also acts as an IOrderManager.
        if (parentWindow != null && (parentWindow instanceof IOrderManager)) {
            if (getType() == 2) {
                ApiStopLimitOrderDTO order = (ApiStopLimitOrderDTO) getOrder();
                int parentOrderId = Integer.parseInt((order).getParentOrderId());
                ApiOrderDTO parent = ((IOrderManager) parentWindow).findOrder(parentOrderId);
                // If the parent order is not found, nothing is opened.
                if (parent == null) {
                    return;
                } else if (parent instanceof ApiTradeOrderDTO) {
                    Intent reOpenPositionIntent = new Intent(context, ModifyStopOrLimitOrderActivity.class);
                    reOpenPositionIntent.putExtra("com.garvatix.ifx.intent_extra.market_info", marketInfo);
                    reOpenPositionIntent.putExtra("com.garvatix.ifx.intent_extra.button_text", R.string.update_orders);
                    // The parent id is passed as the position id, alongside this order's own id.
                    reOpenPositionIntent.putExtra("com.garvatix.ifx.intent_extra.position_id", parentOrderId);
                    reOpenPositionIntent.putExtra("com.garvatix.ifx.intent_extra.order_id", order.getOrderId());

                    reOpenPositionIntent.putExtra("showAttachedPosition", true);
                    reOpenPositionIntent.putExtra("com.garvatix.ifx.intent_extra.show_good_until_section", true);
                    context.startActivity(reOpenPositionIntent);
                } else if (parent instanceof ApiStopLimitOrderDTO) {
                    // For an order attached to an entry order, the parent entry order is edited
                    // instead.
                    amendEntryOrder((ApiStopLimitOrderDTO) parent);
                }
            } else {
                // Orders of any other type are edited directly as entry orders.
                amendEntryOrder((ApiStopLimitOrderDTO) getOrder());
            }
        }
    }

    private void amendEntryOrder(ApiStopLimitOrderDTO order) {
        if (isDisposed()) {
            return;
        }
        ActiveOrdersAdapterDTO bean = new ActiveOrdersAdapterDTO(order);
        Intent activeOrderIntent = new Intent(context, OrderActivity.class);
        activeOrderIntent.putExtra("com.garvatix.ifx.intent_extra.market_info", marketInfo);
        activeOrderIntent.putExtra("com.garvatix.ifx.intent_extra.order_bean", bean);

        // When the order has an OCO parent that can be found, the intent carries that parent's id.
        // The order_bean extra is replaced with the parent order, because putExtra overwrites the
        // earlier value under the same key.
        int pid = ((IOrderManager) parentWindow).getParentOrderIdForOcoOrder(bean.getOrderId());
        if (pid >= 0) {
            ApiOrderDTO pOrder = ((IOrderManager) parentWindow).findOrder(pid);
            if (pOrder != null) {
                activeOrderIntent.putExtra("com.garvatix.ifx.intent_extra.main_order_id", pOrder.getOrderId());
                activeOrderIntent.putExtra("com.garvatix.ifx.intent_extra.order_bean", pOrder);
            }
        }

        context.startActivity(activeOrderIntent);
    }
}
