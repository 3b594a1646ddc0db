/*
 * Fills one row view of the trade-history list or the stop/limit order-history list from a DTO.
 * Each render method finds the child views by id inside the given row and formats prices,
 * quantities and dates through Common. Each also picks buy and sell colours from the theme,
 * falling back to resources. Optional sections depend on Controller settings: commission and
 * spread cost for trades, product type for orders. getOrderStatusString turns an order status id
 * into localized text and is used by the order renderer.
 */
package com.garvatix.ifx.activity.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiStopLimitOrderHistoryDTO;
import com.garvatix.ciapi.core.dto.ApiTradeHistoryDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;

public class HistoryHelper {

	/**
	 * Direction values are compared case-sensitively with this lowercase text, so any other
	 * spelling renders as a sell.
	 */
	private static final String BUY = "buy";

	public static void renderTradeHistoryBrowseItem(ApiTradeHistoryDTO tradeHistory, View v) {
		
		final TextView openingPriceField = (TextView)v.findViewById(R.id.tradeHistoryItemOpeningPrice);
        final Context context = openingPriceField.getContext();
        final Controller controller = Controller.getInstance();

        // Resource colours are the defaults, and each is replaced only if the theme resolves the
        // matching attribute, so one colour can come from the theme while the other stays from
        // resources.
        int colorUp   = context.getResources().getColor(R.color.colorChangeUp);
        int colorDown = context.getResources().getColor(R.color.colorChangeDown);
        try {
            TypedValue typedValue = new TypedValue();
            if (context.getTheme().resolveAttribute(R.attr.colorChangeUp, typedValue, true))
                colorUp = typedValue.data;

            if (context.getTheme().resolveAttribute(R.attr.colorChangeDown, typedValue, true))
                colorDown = typedValue.data;
        }
        catch (Exception ex) {
            // keep the resource colours if the theme attributes cannot be resolved
        }

        openingPriceField.setText(Common.decimalFormat(tradeHistory.getPrice()));

        final TextView realisedPnlField = (TextView)v.findViewById(R.id.tradeHistoryRealizedPnL);
        // All three colours are read before recycle, because the TypedArray must not be used after
        // it is recycled.
        TypedArray attrValues =  v.getContext().obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        // Each falls back to black when unset.
        int positiveColor = attrValues.getColor(R.styleable.TradeStyledAttrs_valueUpColor, Color.BLACK);
        int negativeColor = attrValues.getColor(R.styleable.TradeStyledAttrs_valueDownColor, Color.BLACK);
        int unchangedColor = attrValues.getColor(R.styleable.TradeStyledAttrs_tradeTextColor, Color.BLACK);
        attrValues.recycle();

        // The realised P&L colour follows the sign: positive uses the up colour, negative the down
        // colour, and zero the unchanged colour. A null value blanks the text and leaves the
        // colour as it was.
        if (tradeHistory.getRealisedPnl() != null)
        {
            realisedPnlField.setText(Common.formatMoneyWithCurrencyCode(tradeHistory.getRealisedPnlCurrency(), tradeHistory.getRealisedPnl()));

            if (tradeHistory.getRealisedPnl() > 0){
                realisedPnlField.setTextColor(positiveColor);
            } else if (tradeHistory.getRealisedPnl() < 0){
                realisedPnlField.setTextColor(negativeColor);
            } else {
                realisedPnlField.setTextColor(unchangedColor);
            }
        }
        else
        {
            realisedPnlField.setText("");
        }

        // Missing timestamps leave the date views untouched instead of clearing them.
        if(tradeHistory.getExecutedDateTimeUtc() != null) {
            ((TextView)v.findViewById(R.id.tradeHistoryItemDateExecuted)).setText(Common
                    .formatDateTimeFromJson(tradeHistory.getExecutedDateTimeUtc(), v.getContext()));
        }

        if(tradeHistory.getLastChangedDateTimeUtc() != null) {
            ((TextView)v.findViewById(R.id.tradeHistoryItemDateLastChanged)).setText(Common
                    .formatDateTimeFromJson(tradeHistory.getLastChangedDateTimeUtc(), v.getContext()));
        }

        ((TextView)v.findViewById(R.id.tradeHistoryItemQuantity)).
                setText(Common.decimalFormat(tradeHistory.getOriginalQuantity()));
        final TextView tradeTypeView = (TextView)v.findViewById(R.id.tradeHistoryItemTradeType);
        // The constant is on the left of equals, so a null direction shows as a sell rather than
        // throwing.
        tradeTypeView.setText((BUY.equals(tradeHistory.getDirection()))?R.string.buy:R.string.sell);
        tradeTypeView.setBackgroundColor(
                (BUY.equals(tradeHistory.getDirection()))?colorUp:colorDown);

		((TextView)v.findViewById(R.id.tradeHistoryItemSerialNumberLabel)).setText(R.string.serial_number_colon);
		((TextView)v.findViewById(R.id.tradeHistoryItemSerialNumber)).setText(String.valueOf(tradeHistory.getOrderId()));

        //Display commission
        if( controller.isCostOfTradeCommissionsEnabled() ){
            // The container is only ever made visible here, never hidden. The commission is
            // negated, so 2.5 is shown as -2.5 in the account currency, not the realised P&L
            // currency.
            v.findViewById(R.id.tradeHistoryItemCommissionContainer).setVisibility(View.VISIBLE);
            final TextView tradeHistoryCommission = (TextView)v.findViewById(R.id.tradeHistoryItemCommission);
            if (tradeHistory.getCommission() != null)
                tradeHistoryCommission.setText(Common.formatMoneyWithCurrencyCode(controller.getClientAccountCurrency(), tradeHistory.getCommission() * -1));
        }

        //display spread cost
        if( controller.isCostOfTradeSpreadCostEnabled() ){
            // Unlike commission, the spread cost is shown with its sign unchanged.
            v.findViewById(R.id.tradeHistoryItemSpreadCostContainer).setVisibility(View.VISIBLE);
            final TextView tradeHistorySpreadCost = (TextView)v.findViewById(R.id.tradeHistoryItemSpreadCost);
            if (tradeHistory.getSpreadCost() != null)
                tradeHistorySpreadCost.setText(Common.formatMoneyWithCurrencyCode(controller.getClientAccountCurrency(), tradeHistory.getSpreadCost()));
        }

    }

	/**
	 * Mirrors the trade renderer but adds the order-specific fields: trigger price, duration,
	 * order type, product and status.
	 */
	public static void renderOrderHistoryBrowseItem(ApiStopLimitOrderHistoryDTO orderHistoryDTO, View v) {

        final TextView triggerPriceField = (TextView)v.findViewById(R.id.orderHistoryItemTriggerPrice);
        final Context context = triggerPriceField.getContext();

        int colorUp   = context.getResources().getColor(R.color.colorChangeUp);
        int colorDown = context.getResources().getColor(R.color.colorChangeDown);
        try {
            TypedValue typedValue = new TypedValue();
            if (context.getTheme().resolveAttribute(R.attr.colorChangeUp, typedValue, true))
                colorUp = typedValue.data;

            if (context.getTheme().resolveAttribute(R.attr.colorChangeDown, typedValue, true))
                colorDown = typedValue.data;
        }
        catch (Exception ex) {
            // keep the resource colours if the theme attributes cannot be resolved
        }

        triggerPriceField.setText(Common.decimalFormat(orderHistoryDTO.getTriggerPrice()));

        // The execution price view is filled only for a positive price; otherwise it keeps its
        // existing text.
        if(orderHistoryDTO.getPrice() > 0) {
            ((TextView)v.findViewById(R.id.orderHistoryItemExecutionPrice)).
                    setText(Common.decimalFormat(orderHistoryDTO.getPrice()));
        }
        // Order dates go through formatDateTime, whereas trade dates use formatDateTimeFromJson.
        if(orderHistoryDTO.getCreatedDateTimeUtc() != null)
            ((TextView)v.findViewById(R.id.orderHistoryItemDatePlaced)).
                setText(Common.formatDateTime(orderHistoryDTO.getCreatedDateTimeUtc(), v.getContext()));

        if(orderHistoryDTO.getLastChangedDateTimeUtc() != null)
            ((TextView)v.findViewById(R.id.orderHistoryItemDateClosed)).
                setText(Common.formatDateTime(orderHistoryDTO.getLastChangedDateTimeUtc(), v.getContext()));

        TextView goodUntilTextView = (TextView)v.findViewById(R.id.orderHistoryItemGoodUntil);
        // Applicability ids 1, 2 and 3 map to the GTT, GTC and GFD strings; any other id leaves
        // the view's text unchanged.
        switch (orderHistoryDTO.getOrderApplicabilityId()) {
            case 1:
                goodUntilTextView.setText(R.string.history_gtt);
                break;
            case 2:
                goodUntilTextView.setText(R.string.history_gtc);
                break;
            case 3:
                goodUntilTextView.setText(R.string.history_gfd);
                break;
            default:
                break;
        }

        ((TextView)v.findViewById(R.id.orderHistoryItemQuantity)).
                setText(Common.decimalFormat(orderHistoryDTO.getOriginalQuantity()));
        final TextView tradeTypeView = (TextView)v.findViewById(R.id.orderHistoryItemTradeType);
        tradeTypeView.setText(orderHistoryDTO.getDirection().equals(BUY)? R.string.buy : R.string.sell);
        tradeTypeView.setBackgroundColor(
                (orderHistoryDTO.getDirection().equals(BUY))?colorUp:colorDown);

        ((TextView)v.findViewById(R.id.orderHistoryItemOrderType)).setText(
                ResourceUtils.format(
                        v.getContext(),
                        (orderHistoryDTO.getTypeId() == Common.STOP) ? R.string.stop : R.string.limit));

		((TextView)v.findViewById(R.id.orderHistoryItemSerialNumberLabel)).setText(R.string.order_serial_number_colon);
		((TextView)v.findViewById(R.id.orderHistoryItemSerialNumber)).setText(String.valueOf(orderHistoryDTO.getOrderId()));

        // With only one product, the product section is hidden; this method never makes it visible
        // again.
        if (!Controller.getInstance().isMultipleProducts())
            v.findViewById(R.id.product_type_section).setVisibility(View.GONE);

        String accTypeId = Controller.getInstance().getTradingAccountTypeById(orderHistoryDTO.getTradingAccountId());
        TextView productTypeTextView = (TextView)v.findViewById(R.id.orderHistoryItemProduct);
        // The product label depends on the account type looked up from the order's trading account
        // id; any type other than these two strings shows "?".
        if ("CFD".equals(accTypeId)) {
            productTypeTextView.setText(R.string.cfd);
        } else if("Spread Betting".equals(accTypeId)) {
            productTypeTextView.setText(R.string.spread_bet);
        } else productTypeTextView.setText("?");

        ((TextView)v.findViewById(R.id.orderHistoryItemStatus)).setText(getOrderStatusString(v.getContext(),orderHistoryDTO));

	}

	public static String getOrderStatusString(Context ctx, ApiStopLimitOrderHistoryDTO orderDTO)
	{
		String result = "";
        // Status ids 2, 3, 4, 5, 9 and 10 have labels; any other id returns the empty string,
        // which blanks the status view.
        switch(orderDTO.getStatusId()) {
            case 2:
                result = ResourceUtils.format(ctx, R.string.order_status_accepted);
                break;
            case 3:
                result = ResourceUtils.format(ctx, R.string.order_status_open);
                break;
            case 4:
                result =ResourceUtils.format(ctx, R.string.cancelled);
                break;
            case 5:
                result = ResourceUtils.format(ctx, R.string.order_status_rejected);
                break;
            case 9:
            	result = ResourceUtils.format(ctx, R.string.closed);
                break;
            case 10:
                result = ResourceUtils.format(ctx, R.string.order_status_redcard);
                break;
        }
        return result;
    }
}
