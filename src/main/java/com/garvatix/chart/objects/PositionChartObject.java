/*
 * Presents an open trade position on the chart. It colours its background and price marker by
 * trade direction, and builds a text summary of quantity, opening price, unrealised P&L and
 * attached stop or limit orders. A two-button dialog lets the user amend or close the position. An
 * OpenPositionsAdapterDTO holds the live figures: setPositionBean sets it, or it is built from the
 * current order on first need. updateTradeMargin feeds it P&L and marketUpdated feeds it the
 * current price. setOrder reads the colour fields at the moment it runs, so themed colours loaded
 * later by setContext reach the paints only on a later setOrder.
 */
package com.garvatix.chart.objects;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.garvatix.chart.IChartWindow;
import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.TradeMarginDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.PositionActivity;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;

public class PositionChartObject extends ActiveOrderChartObject {

    /**
     * Built-in position colours. setContext replaces them with theme values and falls back to
     * these same defaults when an attribute is absent.
     */
    int SellColor = Color.rgb(102, 0, 0);
    int SellPriceColor = Color.rgb(153, 0, 0);
    int BuyColor = Color.rgb(0, 87, 174);
    int BuyPriceColor = Color.rgb(0, 102, 204);
    /**
     * Position figures used for the P&L line and the dialog buttons. It stays null until set or
     * until a method here creates it from the current order.
     */
    OpenPositionsAdapterDTO positionBean;

    /**
     * Both flags come from the constructor. The first decides whether Amend gets a click listener,
     * and the second disables the Close button when false.
     */
    private boolean mEnabledAmend = true;
    private boolean mEnabledClosed = true;

    public PositionChartObject(IChartWindow parentWindow, String name, String orderType, double orderId, boolean enabledAmend, boolean enabledClosed) {
        super(parentWindow, name, orderType, orderId);
        mEnabledAmend = enabledAmend;
        mEnabledClosed = enabledClosed;
    }

    /**
     * Reads all four colours from the CandleChartAttrs style of the new context. It only runs when
     * the base class has stored a non-null context.
     */
    @Override
    protected void setContext(Context context) {
        super.setContext(context);
        if (this.context != null) {
            try {
                // Any exception keeps the colours already set.
                TypedArray a = this.context.obtainStyledAttributes(R.styleable.CandleChartAttrs);
                final int buyCol_default = Color.rgb(0, 87, 174);
                final int buyPriceCol_default = Color.rgb(0, 102, 204);
                BuyColor = a.getColor(R.styleable.CandleChartAttrs_chart_position_buy_color, buyCol_default);
                BuyPriceColor = a.getColor(R.styleable.CandleChartAttrs_chart_position_buy_price_color, buyPriceCol_default);
                final int sellCol_default = Color.rgb(102, 0, 0);
                final int sellPriceColor_default = Color.rgb(153, 0, 0);
                SellColor = a.getColor(R.styleable.CandleChartAttrs_chart_position_sell_color, sellCol_default);
                SellPriceColor = a.getColor(R.styleable.CandleChartAttrs_chart_position_sell_price_color, sellPriceColor_default);
                a.recycle();
            } catch (Exception e) {
                // nop
            }
        }
    }

    /**
     * Builds the dialog message as lines of direction and quantity, opening price and unrealised
     * P&L, plus at most one attached-order line after a blank line. It returns an empty string
     * once disposed, and it casts the order to ApiTradeOrderDTO.
     */
    @Override
    public String toString() {
        if (isDisposed())
            return "";
        final ApiTradeOrderDTO order = (ApiTradeOrderDTO) getOrder();

        StringBuilder str = new StringBuilder();
        // Price precision defaults to 5 digits. If the market reports "3", prices round to 3
        // digits; a null market or a non-numeric string keeps 5.
        int prcDigits = 5;
        if (marketInfo != null) {
            try {
                prcDigits = Integer.parseInt(marketInfo.getPriceDecimalPlaces());
            } catch (NumberFormatException ex) {
                // nop
            }
        }

        // A direction of "buy" in any case gets the buy label. Any other value, including null,
        // gets the sell label.
        String dirString = "buy".equalsIgnoreCase(order.getDirection()) ? getStringFromResources(R.string.buy_colon) : getStringFromResources(R.string.sell_colon);
        str.append(dirString).append(Common.formatQuantity(order.getQuantity())).append('\n');
        str.append(getStringFromResources(R.string.opening_price_colon)).append(Common.roundPrice(order.getPriceDouble(), prcDigits)).append('\n');
        str.append(getStringFromResources(R.string.un_p_and_l_colon));
        Common.PnLInfo pnlInfo = Common.calculatePnL(positionBean, marketInfo);
        // An empty P&L prints a bare "0" with no currency. Otherwise the formatted amount is
        // followed by a space and the currency code.
        str.append(pnlInfo.Empty ? "0" : Common.formatMoney(pnlInfo.PnL) + " " + pnlInfo.PnlCurrency).append('\n');
        final boolean hasLimits = hasLimitOrders();
        final boolean hasStop = hasStopOrders();
        // The combined message is checked first, so an order with both a stop and a limit gets one
        // line, not two.
        if (hasLimits && hasStop) {
            str.append('\n').append(getStringFromResources(R.string.order_stop_and_limit_attached));
        } else if (hasLimits) {
            str.append('\n').append(getStringFromResources(R.string.order_limit_attached));
        } else if (hasStop) {
            str.append('\n').append(getStringFromResources(R.string.order_stop_attached));
        }
        return str.toString();
    }

    /**
     * The base class stores the order first. A null order leaves both paints with their previous
     * colours.
     */
    @Override
    protected void setOrder(ApiOrderDTO order) {
        super.setOrder(order);
        if (order == null)
            return;
        if ("buy".equalsIgnoreCase(order.getDirection())) {
            bgPaint.setColor(BuyColor);
            priceMarkerPaint.setColor(BuyPriceColor);
        } else {
            bgPaint.setColor(SellColor);
            priceMarkerPaint.setColor(SellPriceColor);
        }
    }

    /**
     * Returns true as soon as any if-done entry carries a limit. A null order, or a null or empty
     * if-done array, gives false.
     */
    protected boolean hasLimitOrders() {
        if (getOrder() == null) {
            return false;
        }
        if (getOrder().getIfDone() == null || getOrder().getIfDone().length == 0) {
            return false;
        }

        for (ApiIfDoneDTO ifDone : getOrder().getIfDone())
            if (ifDone.getLimit() != null)
                return true;
        return false;
    }

    /**
     * Same scan as hasLimitOrders, but it looks for a non-null stop on any if-done entry.
     */
    protected boolean hasStopOrders() {
        if (getOrder() == null) {
            return false;
        }

        if (getOrder().getIfDone() == null || getOrder().getIfDone().length == 0) {
            return false;
        }
        for (ApiIfDoneDTO ifDone : getOrder().getIfDone()) {
            if (ifDone.getStop() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the converted open trade equity and its currency on the position bean, where
     * calculatePnL picks them up for the next summary. tradeMargin must not be null.
     */
    public void updateTradeMargin(TradeMarginDTO tradeMargin) {
        if (positionBean == null) {
            positionBean = new OpenPositionsAdapterDTO((ApiTradeOrderDTO) getOrder());
        }
        positionBean.setProfitAndLoss(tradeMargin.getOTEConverted());
        positionBean.setOteConvertedCurrencyISOCode(tradeMargin.getOTEConvertedCurrencyISOCode());
    }

    /**
     * Keeps the bean's current price in step with streaming quotes. The bean is created from the
     * order if it is still missing.
     */
    public void marketUpdated(StreamingPriceDTO bean) {
        if (positionBean == null) {
            positionBean = new OpenPositionsAdapterDTO((ApiTradeOrderDTO) getOrder());
        }

        // A "buy" position is marked at the bid and any other direction at the offer. This check
        // ignores case.
        double curPrc = "buy".equalsIgnoreCase(positionBean.getDirection()) ? bean.getBid() : bean.getOffer();
        positionBean.setCurrentPrice(curPrc);
    }

    /**
     * Shows the amend/close dialog with the summary as its message and no title. It returns null
     * when the object is disposed or no dialog could be prepared.
     */
    @Override
    public AlertDialog showActionDialog(final DialogInterface.OnDismissListener onCloseAction) {
        if (isDisposed())
            return null;
        final AlertDialog dialog = prepareAlertDialog(R.layout.section_alert_dialog_two_buttons, onCloseAction);
        if (dialog == null) {
            return null;
        }

        // The dialog is shown before any lookups, so its layout is in place when findViewById
        // runs.
        dialog.show();
        // Clearing the dim flag keeps the chart behind the dialog at full brightness.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        final TextView messageTxv = (TextView) dialog.findViewById(R.id.dialogMessage);
        messageTxv.setText(toString());

        final View titleTxv = dialog.findViewById(R.id.dialogTitle);
        titleTxv.setVisibility(View.GONE);

        final Button btnOk = (Button) dialog.findViewById(R.id.dialogButtonOk);
        btnOk.setText(R.string.amend);
        // Amend works only outside option markets and when amending was allowed at construction.
        // Otherwise the button stays disabled with no listener.
        if (!Common.isOptionMarket(marketInfo) && mEnabledAmend) {
            btnOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (positionBean != null) {
                        // For an amalgamated position, amending is refused with a notice. The
                        // notice only appears when the context is a ThemeLanguageAwareActivity;
                        // otherwise the click does nothing but close. With no bean yet,
                        // amendPosition builds one.
                        if (positionBean.isAmalgamated()) {
                            if (context instanceof ThemeLanguageAwareActivity) {
                                Common.showNotAllowedDialog(R.string.you_cannot_view_orders_amalgamated, (ThemeLanguageAwareActivity) context);
                            }
                        } else {
                            amendPosition();
                        }
                    } else {
                        amendPosition();
                    }
                    // Each button dismisses the dialog and then calls onCloseAction itself, so the
                    // caller must pass a non-null listener.
                    dialog.dismiss();
                    onCloseAction.onDismiss(dialog);
                }
            });
        } else {
            btnOk.setEnabled(false);
        }

        final Button btnClose = (Button) dialog.findViewById(R.id.dialogButtonCancel);
        btnClose.setText(R.string.close);
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closePosition();
                dialog.dismiss();
                onCloseAction.onDismiss(dialog);
            }
        });
        // Because && binds tighter than ||, Close is disabled when a known bean is multi-direction
        // or when closing was not allowed, whatever the other condition.
        if (positionBean != null && positionBean.isMultidirection() || !mEnabledClosed) {
            btnClose.setEnabled(false);
        } else {
            btnClose.setEnabled(true);
        }
        return dialog;
    }

    public void setPositionBean(OpenPositionsAdapterDTO positionBean) {
        this.positionBean = positionBean;
    }

    /**
     * False when no position bean has been set or created yet.
     */
    public boolean isAmalgamated() {
        return positionBean != null && positionBean.isAmalgamated();
    }

    /**
     * Opens PositionActivity in close mode with the position, market info and the "DetailedChart
     * Activity" origin. It records the single-position-load key with AppAnalyzer first, and
     * FLAG_ACTIVITY_SINGLE_TOP reuses the activity if it is already on top.
     */
    private void closePosition() {
        if (isDisposed())
            return;
        if (positionBean == null) {
            positionBean = new OpenPositionsAdapterDTO((ApiTradeOrderDTO) getOrder());
        }
        AppAnalyzer.start(AppAnalyzer.KEY_SINGLE_POSITION_LOAD);
        Intent intent = new Intent(context, PositionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.garvatix.ifx.intent_extra.position_bean", positionBean);
        intent.putExtra("com.garvatix.ifx.intent_extra.position_activity_close_action", true);
        intent.putExtra("com.garvatix.ifx.intent_extra.market_info", marketInfo);
        intent.putExtra("com.garvatix.ifx.intent_extra.trade_origin", "DetailedChart Activity");
        context.startActivity(intent);
    }

    /**
     * Opens PositionActivity without the close-action extra, and does nothing for option markets.
     * When the Controller reports trading disabled for this position, a close-disabled extra is
     * added. Unlike closePosition, no launch flags are set.
     */
    private void amendPosition() {
        if (isDisposed())
            return;
        if (positionBean == null) {
            positionBean = new OpenPositionsAdapterDTO((ApiTradeOrderDTO) getOrder());
        }
        if (!Common.isOptionMarket(marketInfo)) {
            Intent intent = new Intent(context, PositionActivity.class);
            intent.putExtra("com.garvatix.ifx.intent_extra.position_bean", positionBean);
            intent.putExtra("com.garvatix.ifx.intent_extra.trade_origin", "DetailedChart Activity");
            intent.putExtra("com.garvatix.ifx.intent_extra.market_info", marketInfo);
            if (!Controller.getInstance().isTradeEnabled(positionBean)) {
                intent.putExtra("com.garvatix.ifx.intent_extra.position_activity_close_disabled", true);
            }
            context.startActivity(intent);
        }
    }

}
