/*
 * Shows one open position, either a single trade or an amalgamated group, and lets the user close
 * it, manage its stop and limit orders, place price alerts and toggle auto-rollover, with a chart
 * beside it. buildLayout reads the position bean and market info from intent extras and wires the
 * views. onResume registers the activity with the Controller, starts market and margin streaming
 * and calls refresh, which asks for the position again. Controller callbacks (marketUpdated,
 * updateTradeMargin, updateOpenPosition(s), orderResponse) then mutate positionBean and
 * orderRequest and redraw the screen. onPause stops the streams and removes the listeners; the
 * order streaming listener stays until onStop.
 */
package com.garvatix.ifx.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.AlertDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiOrderActionResponseDTO;
import com.garvatix.ciapi.core.dto.ApiOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ciapi.core.dto.DmaOrderDTO;
import com.garvatix.ciapi.core.dto.MarketEventDto;
import com.garvatix.ciapi.core.dto.NewTradeOrderRequestDTO;
import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ciapi.core.dto.QuoteDTO;
import com.garvatix.ciapi.core.dto.SaveAlertRequestDTO;
import com.garvatix.ciapi.core.dto.TradeMarginDTO;
import com.garvatix.ciapi.core.dto.UpdateTradeOrderRequestDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.AddAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.AddSLDialogBuilder;
import com.garvatix.ifx.activity.helper.CheckableProgressDialog;
import com.garvatix.ifx.activity.helper.CloseTradeDialogBuilder;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.DealerWatchListHelper;
import com.garvatix.ifx.activity.helper.InformationDialogBuilder;
import com.garvatix.ifx.activity.helper.LookupsHelper;
import com.garvatix.ifx.activity.helper.QuoteModeHelper;
import com.garvatix.ifx.activity.helper.ResourceUtils;
import com.garvatix.ifx.activity.helper.TradeDialogBuilder;
import com.garvatix.ifx.adapter.ImageViewWrapper;
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.AppMetric;
import com.garvatix.ifx.controller.BaseRequest;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.AlertsListListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.OpenPositionsListener;
import com.garvatix.ifx.controller.listener.OrderResultListener;
import com.garvatix.ifx.controller.listener.OrderStreamingListener;
import com.garvatix.ifx.controller.listener.TradeMarginListener;
import com.garvatix.ifx.controller.listener.WatchlistsListener;
import com.garvatix.ifx.tooltip.Tooltip;
import com.garvatix.ifx.tooltip.TooltipPreferenceHelper;
import com.garvatix.ifx.tooltip.TooltipUtils;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.ifx.util.WatchlistPopupManager;
import com.garvatix.ifx.view.ClickButton;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.LinearListView;
import com.garvatix.ifx.view.TextViewEx;
import com.garvatix.ifx.view.ValuePickerWidget;
import com.garvatix.ifx.view.tradingView.TradingView;
import com.garvatix.ifx.view.tradingView.TradingViewIntervalSpinner;
import com.garvatix.ifx.view.tradingView.TradingViewMapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Every listener interface here is fed by the Controller. Registration happens in onResume and
 * removal in onPause, except OrderStreamingListener, which is removed in onStop. Callbacks
 * therefore reach this instance only while it is resumed, apart from order streaming events.
 */
public class PositionActivity extends BaseTradeActivity implements TradeMarginListener,
        SharedPreferences.OnSharedPreferenceChangeListener, MarketStreamingListener, OrderResultListener, QuoteModeHelper.QuoteModeOutput,
        OrderStreamingListener,
        DealerWatchListHelper.DwlModeOutput, TradingView.Listener, OpenPositionsListener,
        WatchlistsListener, AlertsListListener {

    /**
     * Passed as the origin label to Common.requestOrderActivityForCurrentMarket when the user
     * picks "place another trade" after a close.
     */
    private static final String TRADE_ORIGIN = "Position Activity";
    /**
     * Position on screen, taken from an intent extra in buildLayout. It may be an
     * OpenPositionsAdapterAmalgamatedDTO, in which case its child positions are updated too.
     * Streaming callbacks change its prices, quantity, P&L and if-done orders in place.
     */
    private OpenPositionsAdapterDTO positionBean;
    /**
     * Reusable close-trade request. marketUpdated refreshes its bid, offer and audit id on every
     * tick, refillQuottedOrderRequest adds quote data, and completeFillOrderRequest fills the
     * remaining fields just before each send.
     */
    private NewTradeOrderRequestDTO orderRequest;
    /**
     * Latest order returned for this position by updateOpenPosition or updateOpenPositions; null
     * until the first answer arrives. The confirmation dialog, placeAnotherTrade and
     * createUpdateRequest read direction, quantity, rollover and if-dones from it.
     */
    private ApiTradeOrderDTO order;

    /**
     * Created once in buildLayout. It is shown before close, stop/limit and alert requests and
     * dismissed by their result handlers or by hideToastsAndDialogs.
     */
    private CheckableProgressDialog progressDialog;
    private ApiMarketInformationDTO info;
    private TextView positionTypeTextView;
    private FlatPriceView positionOpeningPriceTextView;
    private FlatPriceView positionProfitAndLossTextView;
    private FlatPriceView positionCurrentPriceTextView;
    private FlatPriceView positionMarginTextView;
    private TextViewEx positionQuantityTextView;
    private SwitchCompat autoRolloverCheckBox;
    private ImageView btnDetailedChart;
    private Button closeButton;
    private ImageView closeButtonPhoneView;

    private View chartArea;
    /**
     * Non-null only while an auto-rollover update is pending. orderResponse uses this to treat the
     * next response as the rollover result, and refreshChangingFields leaves the switch alone
     * meanwhile so it does not jump back.
     */
    private AlertDialog autoRolloverDialog;
    private View addSLLayout;

    private OrderAdapter mAdapter;
    LookupsHelper lookupHelper;

    /**
     * initSLOrders treats exactly this many stops and this many limits (one of each) as a full
     * set, which greys out the "add" area.
     */
    private final static int ADD_SL_ORDER_PERMIT_COUNT = 1;

    /**
     * Mirrors whether the close panel is open; toggleClose sets it and the layout listener in
     * buildLayout reopens the panel when it is true.
     */
    private boolean isCloseLayoutOpened;
    private CloseTradeDialogBuilder closeTradeDialog;
    private CustomAlertDialogBuilder alertDialog;
    /**
     * Disables closing, set from an intent extra in onCreate and restored from saved state; every
     * close-button enable expression checks it.
     */
    private boolean tradeDisabled = false;
    /**
     * True from the moment a close is submitted until its outcome is handled. It disables the
     * panel's buttons and stops an empty position list from being reported as "closed elsewhere".
     */
    private boolean isPositionClosing;
    /**
     * Recorded in onPause as whether the progress dialog was up, so a close that finished while
     * paused still shows the closed dialog in updateOpenPosition.
     */
    private boolean isInterruptedPositionClosing = false;
    /**
     * Alert level parsed from the alert dialog's text; completeFillAlertRequest compares it with
     * the live price.
     */
    private BigDecimal alertPrice;
    private TextView chartNoDataTextView;
    /**
     * Last P&L computed for the screen, used to seed a newly opened close panel.
     */
    private Common.PnLInfo lastPnL;
    /**
     * Latest tick after quoteHelper.adjustPrice; null until the first tick. Dialogs and stop/limit
     * updates take bid and offer from it.
     */
    private StreamingPriceDTO lastPriceBean;

    private QuoteModeHelper quoteHelper;
    private DealerWatchListHelper dealerWatchListHelper;
    private ApiTradingAccountDTO tradingAccount;
    /**
     * Value requested by the rollover switch, copied into positionBean only when the server
     * confirms it.
     */
    protected boolean newAutoRolloverValue;
    protected LinearListView mList;
    private AlertDialog dealerDialog;

    private MarketEventDto localyticEvent;
    private Button acceptQuote;
    private WatchlistPopupManager mWatchlistManager;
    private AddAlertDialogBuilder addPriceAlertDialog;
    private boolean isAddingNewSlAvailable;
    private View addSLLayoutClickingArea;
    private AddSLDialogBuilder addSLDialog;
    private View acceptQuoteLayout;

    private Tooltip tooltip;

    private TradingView tradingView;
    private ImageView directionArrow;
    private TradingViewIntervalSpinner intervalSpinner;
    /**
     * Status summary of the last tick. The -1 start value matches none of the status constants, so
     * the close actions stay unavailable until a tick arrives.
     */
    private int marketStatus = -1;

    // request code
    private final static int SHOW_MARKET_INFORMATION = 2;
    /**
     * False only while a close request is in flight, so hideToastsAndDialogs does not dismiss the
     * spinner or dealer dialog too early.
     */
    private boolean isRequestFinished = true;
    /**
     * Theme colours and icon ids filled from TradeStyledAttrs in onCreate; the icon ids feed
     * getMarketStatusIconId.
     */
    protected int valueUpColour;
    protected int valueDownColour;
    protected int valueSteadyColour;
    protected int valueNormalColour;
    protected int marketClosedColour;
    protected int marketIconNormalChangeUp;
    protected int marketIconNormalChangeDown;
    protected int marketIconClosed;
    protected int marketIconSuspended;
    protected int marketIconPhoneOnly;
    protected int marketIconIndicativeChangeUp;
    protected int marketIconIndicativeChangeDown;
    protected int marketIconNormalChangeUndefine;
    /**
     * Colours actually used for prices and P&L, loaded in buildLayout with black as fallback;
     * "steady" comes from the tradeTextColor attribute.
     */
    private int valueUpColor;
    private int valueDownColor;
    private int valueSteadyColor;
    /**
     * Close quantity as text, kept in step with the close panel's input. It starts at "0" and is
     * parsed with Double.parseDouble in completeFillOrderRequest, so the text must be numeric by
     * then.
     */
    private String quantity = "0";
    /**
     * Separate result listener for stop/limit updates and deletions. Those outcomes show a success
     * or error dialog and re-request the position instead of going through the close-trade path in
     * orderResponse.
     */
    OrderResultListener slResultsListener = new OrderResultListener() {
        @Override
        public void orderResponse(ApiTradeOrderResponseDTO response) {
            // Error is decided before the spinner is dismissed so both branches show the right
            // dialog.
            boolean error = !Common.isTradeSuccessful(response);
            progressDialog.dismiss();

            if (error) {
                // The error text needs lookup data, so it is built inside runWithLookups rather
                // than straight away.
                lookupHelper.runWithLookups(7, new Runnable() {
                    @Override
                    public void run() {
                        String message = Common.orderErrorMessage(response, getResources(),
                                getController().getApplication().getApplicationLocale());
                        showOrderResultDialog(message, error);
                        AppAnalyzer.stop(AppAnalyzer.KEY_ORDER_DELETE);
                    }
                });
            } else {
                showOrderResultDialog(getResources().getString(R.string.your_order_has_been_saved), error);
                AppAnalyzer.stop(AppAnalyzer.KEY_ORDER_DELETE);
            }
            // Runs for success and failure alike, so the stop/limit list is reloaded from the
            // server either way.
            refresh(positionBean);
            Controller.getInstance().stopPerformanceMeasuring(AppMetric.Type.DEAL_TIME);
        }

        // Reuses the tradeDialog field; the reason code is 1 on error and 0 on success, and the OK
        // handler is empty, so the button only closes the dialog.
        private void showOrderResultDialog(String message, boolean error) {
            tradeDialog = new TradeDialogBuilder(PositionActivity.this)
                    .setLayout(R.layout.section_alert_dialog_ok);
            tradeDialog.setDialogReason(error ? 1 : 0)
                    .setTitle(error ? R.string.error : R.string.success)
                    .setMessage(message)
                    .setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    }).show();
        }

        // The remaining callbacks forward to the activity so that connection, session and latency
        // handling behave as for the activity's own requests.
        @Override
        public Handler getHandler() {
            return PositionActivity.this.getHandler();
        }

        @Override
        public void onError(Throwable error) {
            PositionActivity.this.onError(error);
        }

        @Override
        public void handleException(ApiException e, byte errorCode) {
            PositionActivity.this.handleException(e, errorCode);
        }

        @Override
        public void logIn(int el, String sessionId) {
            PositionActivity.this.logIn(el, sessionId);
        }

        @Override
        public void showLatencyWarning() {
            PositionActivity.this.showLatencyWarning();
        }
    };

    /**
     * Redraws the values that move with ticks and margin updates: current price, P&L and its
     * colour, margin, quantity and the rollover switch. It also pushes P&L into an open close
     * panel. Both marketUpdated and updateTradeMargin end here.
     */
    private void refreshChangingFields(OpenPositionsAdapterDTO position) {
        try {
            // A bad decimal-places string or price is caught and logged here, so only the current
            // price is skipped and the rest of the refresh still runs.
            int decimalPlaces = Integer.parseInt(info.getPriceDecimalPlaces());

            // A current price of -1 or less is not drawn, and the view keeps whatever it showed
            // before.
            if (position.getCurrentPrice() > -1) {
                Common.applyPriceToView(position.getCurrentPrice(), positionCurrentPriceTextView, decimalPlaces);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while refresh changing fields.", e);
        }

        Common.PnLInfo pnl = Common.calculatePnL(position, info);
        lastPnL = pnl;

        if (closeTradeDialog != null) {
            // In quote mode the panel's P&L comes from calculatePnL with the extra true argument;
            // otherwise it shares the screen's value.
            Common.PnLInfo calculatePnL = closeTradeDialog.isQuoteMode() ? Common.calculatePnL(position, info, true) : pnl;
            closeTradeDialog.updatePnL(calculatePnL);
        }

        // An Empty result leaves the P&L text and colour unchanged.
        if (!pnl.Empty) {
            positionProfitAndLossTextView.setText(Common.formatMoneyWithCurrencyCode(pnl.PnlCurrency, pnl.PnL));
            // Values within Common.EPS of zero count as flat, so tiny rounding residues do not
            // flash up or down colours.
            if (pnl.PnL > Common.EPS) {
                positionProfitAndLossTextView.setTextColor(valueUpColor);
            } else if (pnl.PnL < -Common.EPS) {
                positionProfitAndLossTextView.setTextColor(valueDownColor);
            } else {
                positionProfitAndLossTextView.setTextColor(valueSteadyColor);
            }
        }

        // The switch is re-synced from the bean only when no rollover request is pending; during
        // one the user's choice stays visible.
        if (autoRolloverDialog == null) {
            autoRolloverCheckBox.setChecked(positionBean.isAutoRollover());
        }

        positionMarginTextView.setText(Common.formatMoneyWithCurrencyCode(Controller.getInstance()
                .getClientAccountCurrency(), position.getMarginRequirementConverted().doubleValue()));
        positionCurrentPriceTextView.setTextColor(getCurrentPriceColor(position.getPriceDirection()));
        positionQuantityTextView.setText(Common.decimalFormat(position.getQuantity()));
    }

    /**
     * Sign of the direction picks the colour: 1 gives up, 0 gives steady, and -1 or any other
     * negative gives down.
     */
    private int getCurrentPriceColor(int priceDirection) {
        int color;

        if (priceDirection > 0) {
            color = valueUpColor;
        } else if (priceDirection == 0) {
            color = valueSteadyColor;
        } else {
            color = valueDownColor;
        }
        return color;
    }

    /**
     * Redraws the fields that change only with the position, then asks the server for it again.
     * Amalgamated positions are requested by trading account id and answered in
     * updateOpenPositions; single ones by order id and answered in updateOpenPosition.
     */
    private void refresh(final OpenPositionsAdapterDTO position) {

        setTitle(info.getName());

        // Price zoom is used only for FX markets that are not option markets.
        boolean updateIsNeeded = Common.isFXMarket(info) && !Common.isOptionMarket(info);

        int priceDecimalPlaces = Integer.parseInt(info.getPriceDecimalPlaces());
        positionOpeningPriceTextView.setUseZoom(updateIsNeeded);

        Common.applyPriceToView(position.getPriceDouble(), positionOpeningPriceTextView,
                priceDecimalPlaces);
        positionCurrentPriceTextView.setUseZoom(updateIsNeeded);
        positionQuantityTextView.setText(Common.decimalFormat(position.getQuantity()));
        positionTypeTextView.setText(position.getDirection().equals("buy") ? R.string.buy : R.string.sell);
        positionTypeTextView.setBackgroundColor(Common.getAttributeValue(this, "buy".equals(position.getDirection()) ? R.attr.colorChangeUp : R.attr.colorChangeDown));

        // Stops and limits can be edited on a single position, or on an amalgamated one when
        // associated orders are allowed, but never on option markets.
        final boolean isSLAvailable = (!position.isAmalgamated() || getController().isAssociatedOrdersAllowed()) && !Common.isOptionMarket(info);

        if (!isSLAvailable) {
            addSLLayout.setVisibility(View.GONE);
        } else {
            initSLOrders(position.getIfDone());
        }
        if (getWindow() != null) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        // Uses the stored quantity text; until the close panel exists this call does nothing.
        enableButtonsIfPossible(quantity);
        refreshChangingFields(position);
        String id;

        if (position.isAmalgamated()) {
            id = "" + position.getTradingAccountId();
            getController().requestOpenPositions(id, this);
        } else {
            id = "" + position.getOrderId();
            getController().requestOpenPosition(id, this);
        }
    }

    /**
     * Does nothing without a view, so the arrow may be absent from a layout.
     */
    private void applyMarketStatusIcon(IImageView imageView, int statusSummary, int priceDirection) {
        if (imageView == null) {
            return;
        }

        imageView.setImageResource(getMarketStatusIconId(statusSummary, priceDirection));
    }


    /**
     * Ignores ticks for other markets. A buy position is valued at the bid and a sell at the
     * offer, the side it would close on. With bid 1.1000 and offer 1.1002, a buy shows 1.1000 and
     * a sell 1.1002.
     */
    @Override
    public void marketUpdated(StreamingPriceDTO bean) {
        if (positionBean.getMarketId() != bean.getMarketId()) {
            return;
        }

        bean = quoteHelper.adjustPrice(bean);
        lastPriceBean = bean;
        double price = "buy".equals(positionBean.getDirection()) ? bean.getBid() : bean.getOffer();
        positionBean.setCurrentPrice(price);
        positionBean.setPriceDirection("buy".equals(positionBean.getDirection()) ? bean.getBidDirection() : bean.getOfferDirection());
        // Each child of an amalgamated position is priced by its own direction, since children may
        // differ in direction.
        if (positionBean instanceof OpenPositionsAdapterAmalgamatedDTO) {
            for (OpenPositionsAdapterDTO openPositionsAdapterDTO : ((OpenPositionsAdapterAmalgamatedDTO) positionBean).getPositionsList()) {
                openPositionsAdapterDTO.setCurrentPrice("buy".equals(openPositionsAdapterDTO.getDirection()) ? bean.getBid() : bean.getOffer());
                openPositionsAdapterDTO.setPriceDirection("buy".equals(openPositionsAdapterDTO.getDirection()) ? bean.getBidDirection() : bean.getOfferDirection());
            }
        }

        int decimalPlaces = Integer.parseInt(info.getPriceDecimalPlaces());

        // Keeps the close request priced at the latest tick so a close sent now carries the
        // current bid, offer and audit id.
        orderRequest.setBidPrice(bean.getBid());
        orderRequest.setOfferPrice(bean.getOffer());
        orderRequest.setAuditId(bean.getAuditId());

        refreshChangingFields(positionBean);
        // The close controls follow the tick's status summary, while the arrow icon below uses the
        // position's stored status summary.
        marketStatus = bean.getStatusSummary();
        applyMarketStatusIcon(new ImageViewWrapper(directionArrow),
                positionBean.getMarketStatusSummary(), positionBean.getPriceDirection());

        if (closeTradeDialog != null) {
            closeTradeDialog.updatePrice(bean, decimalPlaces,
                    getMarketStatusIconId(positionBean.getMarketStatusSummary(), positionBean.getPriceDirection()),
                    getCurrentPriceColor(positionBean.getPriceDirection()), positionBean.getDirection());
        }

        if (addPriceAlertDialog != null) {
            addPriceAlertDialog.updatePrice(bean, decimalPlaces, info,
                    getMarketStatusIconId(positionBean.getMarketStatusSummary(), positionBean.getPriceDirection()),
                    getCurrentPriceColor(positionBean.getPriceDirection()));
        }

        // Under associated orders the stop/limit dialog also gets the NFA average price; any
        // failure while fetching or converting it is ignored.
        if (addSLDialog != null) {
            addSLDialog.updatePrice(bean, decimalPlaces);
            if (Controller.getInstance().isAssociatedOrdersAllowed()) {
                try {
                    double averagePrice = getController().getNfaAveragePrice(info, positionBean.getTradingAccountId() + "");
                    addSLDialog.updateConversionPrice(new BigDecimal(averagePrice).doubleValue());
                } catch (Exception ignored) {
                }
            }
        }

        // Actions are possible on a normal market, or on a phone-only market when a support phone
        // number exists; every other status disables them.
        boolean isActionsAvailable;

        // 0 = tradeable, 2 = phone only
        if (marketStatus == Common.MARKET_STATUS_NORMAL)
            isActionsAvailable = true;
        else if (marketStatus == Common.MARKET_STATUS_PHONE_ONLY) {
            isActionsAvailable = !TextUtils.isEmpty(Controller.getSupportPhone());
        } else {
            isActionsAvailable = false;
        }

        // btnDetailedChart is disabled while the close panel is open, so its state also keeps the
        // close button off during closing.
        closeButton.setEnabled(btnDetailedChart.isEnabled() && isActionsAvailable && !positionBean.isMultidirection() && !tradeDisabled);
        // For phone-only markets the button text is blank and a phone overlay is shown instead.
        closeButton.setText(marketStatus != Common.MARKET_STATUS_PHONE_ONLY ? getString(R.string.close_trade) : "");
        closeButtonPhoneView.setVisibility(marketStatus == Common.MARKET_STATUS_PHONE_ONLY ? View.VISIBLE : View.GONE);

        // The click handler is replaced on each tick to match the status; for other statuses the
        // old handler stays but the button is disabled above.
        if (marketStatus == Common.MARKET_STATUS_NORMAL) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleClose(true, false);
                    getController().setCurrActionState((byte) 6);
                }
            });

        } else if (marketStatus == Common.MARKET_STATUS_PHONE_ONLY) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityHelper.requestCustomerServiceDialing(PositionActivity.this);
                }
            });
        }

        enableButtonsIfPossible(quantity);
        autoRolloverCheckBox.setEnabled(isActionsAvailable);
        // Decimal places are stamped on the tick only after the dialogs above were updated; a
        // parse failure is ignored.
        try {
            bean.setPriceDecimalPlaces(Integer.parseInt(info.getPriceDecimalPlaces()));
        } catch (Exception ignored) {
        }
    }

    /**
     * Also locks the panel's cancel button while a close is in progress, so it cannot be dismissed
     * mid-request.
     */
    public void setPositionClosing(boolean positionClosing) {
        isPositionClosing = positionClosing;
        if (closeTradeDialog != null) {
            closeTradeDialog.setCancelButtonEnabled(!isPositionClosing);
        }
    }

    /**
     * Applies each tick in list order through the single-tick path.
     */
    @Override
    public void marketUpdated(List<StreamingPriceDTO> beansList) {
        for (int i = 0; i < beansList.size(); i++) {
            marketUpdated(beansList.get(i));
        }
    }

    /**
     * Completes the close request: the direction is the opposite of the position, quantity comes
     * from the typed text, and the close list is the position's order ids. If-done is cleared so
     * the close carries no attached orders.
     */
    private void completeFillOrderRequest() {
        orderRequest.setDirection("buy".equals(positionBean.getDirection()) ? "sell" : "buy");
        orderRequest.setAutoRollover(autoRolloverCheckBox.isChecked());
        orderRequest.setMarketId(info.getMarketId());
        orderRequest.setQuantity(Double.parseDouble(quantity));
        android.util.Log.i("quantity", quantity + " ");
        orderRequest.setTradingAccountId(tradingAccount.getTradingAccountId());
        orderRequest.setIfDone(null);
        orderRequest.setClose(positionBean.getOrderIds());
        orderRequest.setOrigin(Controller.getInstance().getOrigin(false));
    }

    /**
     * Handles every trade-order result sent to this activity. A pending auto-rollover update is
     * resolved first and returns early; otherwise the response is a close outcome: plain success,
     * DMA success, or a failure that may turn into a dealer or quote wait.
     */
    @Override
    public void orderResponse(final ApiTradeOrderResponseDTO response) {
        isRequestFinished = true;
        TrackingUtils.sendTradeEvent(info, orderRequest, Controller.getInstance()
                .getLegalPartyUniqueReference(), response);
        lookupHelper.runWithLookups(7, new Runnable() {
            @Override
            public void run() {
                // Rollover result: on success the new value is stored on the bean; on failure the
                // switch is reset to the stored value and the error is shown.
                if (autoRolloverDialog != null) {
                    autoRolloverDialog.cancel();
                    autoRolloverDialog = null;

                    if (Common.isTradeSuccessful(response)) {
                        positionBean.setAutoRollover(newAutoRolloverValue);
                    } else {
                        String message = Common.orderErrorMessage(response, getResources(),
                                ((TradingApplication)getApplication()).getApplicationLocale());
                        autoRolloverCheckBox.setChecked(positionBean.isAutoRollover());
                        failedDialog(message);

                    }
                    AppAnalyzer.stop(AppAnalyzer.KEY_SINGLE_POSITION_CLOSE);
                    return;
                }
                if (Common.isTradeSuccessful(response)) {
                    ApiOrderResponseDTO[] orders = response.getOrders();
                    // A success without orders just clears the closing state; with orders, the
                    // first order's price and the summed action P&L go into the confirmation.
                    if (orders == null || orders.length <= 0) {
                        progressDialog.dismiss();
                        setPositionClosing(false);
                        enableButtonsIfPossible(quantity);
                    } else {
                        tradeSucceededDialog(response.getOrderId(),
                                response.getOrders()[0].getPrice(), fetchPnl(response));
                    }
                } else if (Common.isDmaTradeSuccessful(response)) {
                    dmaTradeSucceededDialog(Common.codeOrderMessage("", response.getOrders()[0].getStatusReason(),
                            ((TradingApplication)getApplication()).getApplicationLocale()));
                } else {
                    // Either helper may turn a failure into a wait for a dealer or a quote. In
                    // that case a fresh price is requested and no failure dialog is shown.
                    boolean quotedDialogShown = quoteHelper.showDealerDialogIfNeed(response);
                    boolean dmaDialogShown = dealerWatchListHelper.startWaitingDealerIfNeed(response);

                    if (quotedDialogShown || dmaDialogShown) {
                        requestPrice();
                    }

                    if (!quotedDialogShown && !dmaDialogShown) {
                        String message = Common.orderErrorMessage(response, getResources(),
                                ((TradingApplication)getApplication()).getApplicationLocale());
                        tradeFailedDialog(message);
                    }

                    // The quote id is cleared after every failure so the next request is not sent
                    // with an old quote.
                    orderRequest.setQuoteId(null);
                }
                AppAnalyzer.stop(AppAnalyzer.KEY_SINGLE_POSITION_CLOSE);
                Controller.getInstance().stopPerformanceMeasuring(AppMetric.Type.DEAL_TIME);
            }
        });
    }

    /**
     * Posted to the handler so the cache request runs on its thread. If info is null the request
     * is skipped.
     */
    private void requestPrice() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (info != null) {
                    getController().requestMarketStreamingCache(PositionActivity.this,
                            new int[]{info.getMarketId()});
                }
            }
        });
    }

    /**
     * Prefixes the reason with the standard "declined" text, separated by a blank line.
     */
    public void tradeFailedDialog(String message) {
        String result = ResourceUtils.format(this, R.string.sorry_your_trade_was_declined) + "\n\n"
                + ResourceUtils.format(this, R.string.reason_colon_x, message);
        failedDialog(result);
    }

    /**
     * Dismisses the spinner first. Whether the user presses OK or cancels, closing state is
     * cleared, the quote helper is restored and the panel buttons are re-evaluated, so the user
     * can try again.
     */
    private void failedDialog(String message) {
        progressDialog.dismiss();

        tradeDialog = new TradeDialogBuilder(this);
        tradeDialog.setLayout(R.layout.section_alert_dialog_ok)
                .setDialogReason(1)
                .setTitle(R.string.error)
                .setMessage(message)
                .setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener() {
                    public void onClick(View view) {
                        setPositionClosing(false);
                        quoteHelper.restoreAfterError();
                        enableButtonsIfPossible(quantity);
                    }

                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setPositionClosing(false);
                        quoteHelper.restoreAfterError();
                        enableButtonsIfPossible(quantity);
                    }
                })
                .show();
    }

    @Override
    public void tradeSucceededDialog(OrderDTO bean) {
        // Streaming confirmations carry no action list, so the P&L section is hidden.
        tradeSucceededDialog(bean.getOrderId(),bean.getPrice(), null);
    }

    public String fetchTradeDirection() {
        return ResourceUtils.format(this, "buy".equals(positionBean.getDirection()) ? R.string.sell : R.string.buy);
    }

    /**
     * Confirmation for a completed close. It cannot be cancelled by outside taps, and cancelling
     * it finishes the activity. Direction comes from the last server order, while quantity comes
     * from the sent request; a null pnl hides the P&L row.
     */
    private void tradeSucceededDialog(int orderId, double price, String pnl) {
        progressDialog.dismiss();
        isInterruptedPositionClosing = false;

        tradeDialog = new TradeDialogBuilder(this, R.layout.dialog_order_confirmation_template);
        tradeDialog.setLayout(R.layout.section_alert_dialog_trade_confirmation).
                setDialogReason(3).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }).
                setCancelable(false);
        ((TextView) tradeDialog.findView(R.id.dialog_title)).setText(R.string.trade_confirmation_partial_closing_position);
        ((TextView) tradeDialog.findView(R.id.trade_confirmation_ref_number)).setText(String.valueOf(orderId));
        ((TextView) tradeDialog.findView(R.id.trade_confirmation_market_name)).setText(info.getName());
        ((TextView) tradeDialog.findView(R.id.trade_confirmation_direction)).setText("buy"
                .equalsIgnoreCase(order.getDirection()) ? R.string.buy : R.string.sell);
        ((TextView) tradeDialog.findView(R.id.trade_confirmation_quantity))
                .setText(String.valueOf(orderRequest.getQuantity()));
        ((TextView) tradeDialog.findView(R.id.trade_confirmation_price)).setText(String.valueOf(price));
        ((TextView) tradeDialog.findView(R.id.trade_confirmation_pnl)).setText(pnl);
        tradeDialog.findView(R.id.trade_confirmation_pnl_section).setVisibility(pnl == null ? View.GONE : View.VISIBLE);
        Button viewOpenPositions = (Button) tradeDialog.findView(R.id.viewOpenPositions);
        viewOpenPositions.setText(R.string.view_open_positions);
        viewOpenPositions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewOpenPositions();
            }
        });
        Button okButton = (Button) tradeDialog.findView(R.id.dialogButtonOk);
        okButton.setText(R.string.place_another_trade);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                placeAnotherTrade();
            }
        });
        tradeDialog.show();
    }

    /**
     * Like the plain confirmation but with a DMA layout whose title is the supplied status
     * message.
     */
    private void dmaTradeSucceededDialog(String message) {
        progressDialog.dismiss();
        isInterruptedPositionClosing = false;

        tradeDialog = new TradeDialogBuilder(this, R.layout.dialog_order_confirmation_template);
        tradeDialog.setLayout(R.layout.section_alert_dialog_trade_dma_confirmation).
                setDialogReason(3).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }).
                setCancelable(false);
        ((TextView) tradeDialog.findView(R.id.dialog_title)).setText(message);
        tradeDialog.findView(R.id.viewOpenPositions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewOpenPositions();
            }
        });
        tradeDialog.findView(R.id.dialogButtonOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                placeAnotherTrade();
            }
        });
        tradeDialog.show();
    }

    /**
     * Opens the deals list and finishes. When no server order was received, the list opens in
     * orders mode.
     */
    private void viewOpenPositions() {
        Intent resultIntent = new Intent(this, DealsListsActivity.class);
        if (order == null) {
            resultIntent.putExtra("com.garvatix.ifx.activity.DealsListsActivity.EXTRA_ORDERS_MODE", true);
        }
        startActivity(resultIntent);
        finish();
    }

    /**
     * Opens a new order screen for the same market, prefilled with the last server order's
     * direction and quantity, then finishes.
     */
    private void placeAnotherTrade() {
        Common.requestOrderActivityForCurrentMarket(this, info, order.getDirection(), order.getQuantity(), TRADE_ORIGIN);
        PositionActivity.this.finish();
    }

    /**
     * Sums P&L over all actions; the currency is taken from the last action that names one.
     * Actions of 12.5 USD and -2.5 with no currency give Common.formatMoney(10.0) followed by "
     * USD". Returns null when the response has no actions.
     */
    private String fetchPnl(ApiTradeOrderResponseDTO response) {
        ApiOrderActionResponseDTO[] actions = response.getActions();


        if (actions != null) {
            double pnl = 0;
            String currency = "";
            for (ApiOrderActionResponseDTO action : actions) {
                if (action.getProfitAndLossCurrency() != null) {
                    currency = action.getProfitAndLossCurrency();
                }

                pnl += action.getProfitAndLoss();
            }

            return Common.formatMoney(pnl) + " " + currency;
        }

        return null;
    }

    /**
     * Registers the preference listener (removed in onDestroy), reads the close-disabled flag and
     * loads theme colours and icons.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .registerOnSharedPreferenceChangeListener(this);

        // The intent value is read first and restore runs afterwards, so a saved state value
        // overrides it.
        if (getIntent() != null && getIntent().hasExtra("com.garvatix.ifx.intent_extra.position_activity_close_disabled")) {
            tradeDisabled = getIntent().getExtras().getBoolean("com.garvatix.ifx.intent_extra.position_activity_close_disabled", false);
        }

        restore(savedInstanceState);
        ActivityHelper.checkIfSessionAlive(this);

        mWatchlistManager = new WatchlistPopupManager(this);

        TypedArray a = obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        valueUpColour = a.getColor(R.styleable.TradeStyledAttrs_valueUpColor,0);
        valueDownColour = a.getColor(R.styleable.TradeStyledAttrs_valueDownColor,0);
        valueSteadyColour = a.getColor(R.styleable.TradeStyledAttrs_valueSteadyColor,0);
        valueNormalColour = a.getColor(R.styleable.TradeStyledAttrs_valueNormalColor,0);
        marketClosedColour = a.getColor(R.styleable.TradeStyledAttrs_marketClosedColor,0);
        marketIconNormalChangeUp = a.getResourceId(R.styleable.TradeStyledAttrs_marketIconNormalChangeUp,0);
        marketIconNormalChangeDown = a.getResourceId(R.styleable.TradeStyledAttrs_marketIconNormalChangeDown,0);
        marketIconClosed = a.getResourceId(R.styleable.TradeStyledAttrs_marketIconClosed,0);
        marketIconSuspended = a.getResourceId(R.styleable.TradeStyledAttrs_marketIconSuspended,0);
        marketIconPhoneOnly = a.getResourceId(R.styleable.TradeStyledAttrs_marketIconPhoneOnly,0);
        marketIconIndicativeChangeUp = a.getResourceId(R.styleable.TradeStyledAttrs_marketIconIndicativeChangeUp,0);
        marketIconIndicativeChangeDown = a.getResourceId(R.styleable.TradeStyledAttrs_marketIconIndicativeChangeDown,0);
        // The attribute array must be recycled once the values are read.
        a.recycle();
    }

    /**
     * Status 0 and 1 pick up or down icons by direction, where a direction of 0 counts as down.
     * Statuses 2, 3 and 4 map to the phone-only, suspended and closed icons, and any other value
     * gets the undefined icon.
     */
    private int getMarketStatusIconId(int marketStatus, int priceDirection) {
        switch (marketStatus) {
            case 0:
                return priceDirection > 0 ? marketIconNormalChangeUp : marketIconNormalChangeDown;
            case 1:
                return priceDirection > 0 ? marketIconIndicativeChangeUp : marketIconIndicativeChangeDown;
            case 2:
                return marketIconPhoneOnly;
            case 3:
                return marketIconSuspended;
            case 4:
                return marketIconClosed;
            default:
                return marketIconNormalChangeUndefine;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .unregisterOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Rebuilds the lookup helper, registers every listener, starts margin and market streaming,
     * asks for a cached price, then refreshes. Text starts in the steady colour until a tick sets
     * a direction.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (lookupHelper != null)
            lookupHelper.dismiss();
        lookupHelper = new LookupsHelper(this);

        Controller controller = getController();
        controller.requestConversionRatesForFxMarkets();
        controller.addOrderResultListener(this);
        controller.addOrderResultListener(slResultsListener);
        controller.addOrderStreamingListener(this);
        controller.addTradeMarginListener(this);
        controller.addMarketStreamingListener(this);
        controller.addOpenPositionsListener(this);
        controller.addWatchlistsListener(this);
        controller.requestWatchlists(false);
        controller.addAlertsListListener(this);

        // Margin is streamed unless streaming data is calculated locally, in which case only when
        // margin is shown.
        if (!Controller.calculateStreamingData || controller.showMargin())
            controller.streamTradeMargin(true);
        controller.streamMarket(positionBean.getMarketId(), true);
        controller.requestMarketStreamingCache(this, new int[]{info.getMarketId()});

        refresh(positionBean);

        positionProfitAndLossTextView.setTextColor(valueSteadyColor);
        positionCurrentPriceTextView.setTextColor(valueSteadyColor);

        quoteHelper.resumeQuotes();
    }

    /**
     * Cancels any quote and closes the panel before unsubscribing, so no quote or close request is
     * left open while the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        cancelQuote();
        toggleClose(false, false);
        if ((closeTradeDialog != null) && (closeTradeDialog.getDialog() != null)
                && closeTradeDialog.getDialog().isShowing()) {
            closeTradeDialog.getDialog().dismiss();
        }

        if (lookupHelper != null) {
            lookupHelper.dismiss();
        }

        if (tooltip != null) {
            tooltip.dismiss();
        }

        // Must be read before the spinner can be dismissed, so updateOpenPosition can tell that a
        // close finished while the activity was away.
        isInterruptedPositionClosing = progressDialog != null && progressDialog.isShowing();
        final Controller controller = Controller.getInstance();
        controller.streamMarket(positionBean.getMarketId(), false);
        controller.streamTradeMargin(false);
        controller.removeTradeMarginListener(this);
        controller.removeMarketStreamingListener(this);
        controller.removeOrderResultListener(this);
        controller.removeOrderResultListener(slResultsListener);
        controller.removeOpenPositionsListener(this);
        controller.removeWatchlistsListener(this);
        controller.removeAlertsListListener(this);
        quoteHelper.pauseQuotes();
    }

    /**
     * The order streaming listener is removed here, not in onPause, so order updates still arrive
     * while the activity is paused but visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Controller.getInstance().removeOrderStreamingListener(this);
    }

    /**
     * Builds the screen from intent extras. Without market info it goes to the deals list and
     * stops, so code below can rely on info being set.
     */
    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        setContentView(R.layout.screen_position);

        // This listener is never removed, so it runs on every layout pass. The close-action extra
        // is removed after the first read, which makes it act only once.
        findViewById(R.id.chartArea).getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        boolean isCloseButtonPressed = getIntent().getBooleanExtra("com.garvatix.ifx.intent_extra.position_activity_close_action", false);
                        getIntent().removeExtra("com.garvatix.ifx.intent_extra.position_activity_close_action");
                        // Opens the close panel by clicking the button, posted so it runs after
                        // layout, when the button's state and listener have been set.
                        if (!isCloseOpened() && (isCloseButtonPressed || isCloseLayoutOpened)
                                && !tradeDisabled) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    closeButton.performClick();
                                }
                            });
                        } else if (isCloseButtonPressed) {
                            // When the close-action extra cannot open the panel, the close panel
                            // is forced shut, which also resets the close button state and
                            // requests a fresh price.
                            toggleClose(false, false);
                        }
                    }
                });

        positionBean = (OpenPositionsAdapterDTO) getIntent()
                .getSerializableExtra("com.garvatix.ifx.intent_extra.position_bean");
        info = (ApiMarketInformationDTO) getIntent().getSerializableExtra("com.garvatix.ifx.intent_extra.market_info");


        // Missing market info sends the user to the deals list as a new task; the return keeps the
        // rest of the setup from using null info.
        if (info == null) {
            Intent resultIntent = new Intent(this, DealsListsActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            resultIntent.setAction(Intent.ACTION_PICK_ACTIVITY);
            startActivity(resultIntent);
            finish();
            return;
        }

        mAdapter = new OrderAdapter(this);
        mList = (LinearListView) findViewById(R.id.SLOrdersList);
        mList.setAdapter(mAdapter);

        orderRequest = new NewTradeOrderRequestDTO();

        addSLLayout = findViewById(R.id.add_sl_layout);
        addSLLayoutClickingArea = findViewById(R.id.add_closing_order_click_area);

        // Option markets never offer stops or limits, so the add area is hidden and gets no click
        // handler.
        if (Common.isOptionMarket(info)) {
            addSLLayout.setVisibility(View.GONE);
        } else {
            addSLLayoutClickingArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddSlDialog();
                }
            });
        }

        TypedArray a = obtainStyledAttributes(R.styleable.TradeStyledAttrs);

        directionArrow = (ImageView) findViewById(R.id.price_direction_arrow);

        valueUpColor = a.getColor(R.styleable.TradeStyledAttrs_valueUpColor, Color.BLACK);
        valueSteadyColor = a.getColor(R.styleable.TradeStyledAttrs_tradeTextColor, Color.BLACK);
        valueDownColor = a.getColor(R.styleable.TradeStyledAttrs_valueDownColor, Color.BLACK);

        a.recycle();

        positionOpeningPriceTextView = (FlatPriceView) findViewById(R.id.positionCellOpenPrice);
        positionCurrentPriceTextView = (FlatPriceView) findViewById(R.id.positionCellCurrentPrice);
        positionProfitAndLossTextView = (FlatPriceView) findViewById(R.id.positionProfitAndLoss);
        positionMarginTextView = (FlatPriceView) findViewById(R.id.positionMargin);
        positionQuantityTextView = (TextViewEx) findViewById(R.id.positionCellCount);
        positionTypeTextView = (TextView) findViewById(R.id.positionCellType);
        closeButton = (ClickButton) findViewById(R.id.positionCloseButton);
        closeButtonPhoneView = (ImageView) findViewById(R.id.close_button_phone_overlay);


        // A multi-direction position can never be closed from here; marketUpdated keeps this
        // state.
        if (positionBean.isMultidirection()) {
            closeButton.setEnabled(false);
        }

        autoRolloverCheckBox = (SwitchCompat) findViewById(R.id.AutoRolloverCheckBox);
        // The switch stays disabled until a tick reports that actions are available.
        autoRolloverCheckBox.setEnabled(false);
        autoRolloverCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Only a real change sends a request, so resyncing the switch from the
                        // bean with setChecked does not trigger an update. A blocking dialog stays
                        // up until orderResponse or handleException clears autoRolloverDialog.
                        if (isChecked != positionBean.isAutoRollover()) {
                            UpdateTradeOrderRequestDTO orderRequest = new UpdateTradeOrderRequestDTO();

                            orderRequest.setOrderId(positionBean.getOrderId());
                            orderRequest.setDirection(positionBean.getDirection());
                            orderRequest.setCurrency(Common.getCurrency(positionBean
                                    .getCurrencyId()));
                            orderRequest.setAutoRollover(isChecked);
                            orderRequest.setMarketId(info.getMarketId());
                            orderRequest.setQuantity(positionBean.getQuantity());
                            orderRequest.setTradingAccountId(tradingAccount
                                    .getTradingAccountId());

                            autoRolloverDialog = new CustomAlertDialogBuilder(PositionActivity.this)
                                    .setLayout(R.layout.section_alert_dialog_without_buttons)
                                    .setTitle(R.string.processing_request)
                                    .setMessage(R.string.your_request_is_being_processed)
                                    .setCancelable(false)
                                    .show();
                            newAutoRolloverValue = isChecked;
                            getController().requestUpdateTradeOrder(orderRequest, info.isDma(), PositionActivity.this);

                        }
                    }
                });
        // Auto-rollover is hidden for amalgamated positions and otherwise shown only when the
        // market allows rollover.
        if (positionBean.isAmalgamated()) {
            findViewById(R.id.autorollover_section).setVisibility(View.GONE);
        } else {
            findViewById(R.id.autorollover_section).setVisibility(info.isAllowRollover() ? View.VISIBLE : View.GONE);
        }
        btnDetailedChart = (ImageView) findViewById(R.id.BtnDetailedChart);
        btnDetailedChart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full chart with the short market name when one exists and the current
                // chart interval.
                Intent newIntent = new Intent(PositionActivity.this, TradingViewActivity.class);
                String marketName = TextUtils.isEmpty(info.getMobileShortName())
                        ? info.getName() : info.getMobileShortName();
                newIntent.putExtra("MarketName", marketName);
                newIntent.putExtra("MarketNumber", positionBean.getMarketId());
                newIntent.putExtra("MarketPriceDecimalPlaces", positionBean.getPriceDecimalPlaces());
                newIntent.putExtra("com.garvatix.ifx.intent_extra.market_info", info);
                newIntent.putExtra("chart_interval", tradingView.getInterval());
                startActivity(newIntent);
            }
        });
        acceptQuote = (Button) findViewById(R.id.acceptQuote);
        acceptQuote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled first so a second tap cannot send the quoted trade twice.
                acceptQuote.setEnabled(false);
                quoteHelper.stopAcceptQuoteTimer();
                requestTrade();
            }
        });
        Button cancelQuote = (Button) findViewById(R.id.cancelQuote);
        cancelQuote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelQuote();
                enableButtonsIfPossible(quantity);
            }
        });

        // Starts with the account for the market's settings type and switches to the session's
        // current account when several exist and that one is found.
        tradingAccount = getController().getTradingAccount(info.getMarketSettingsTypeId());

        if (getController().isMultipleAccount()) {
            ApiTradingAccountDTO currentAccount = getController().findTradingAccountById(
                    getSessionSettings().getCurrentAccountId());

            if (currentAccount != null) {
                tradingAccount = currentAccount;
            }
        }
        acceptQuoteLayout = findViewById(R.id.acceptQuoteLayout);
        acceptQuoteLayout.setVisibility(View.GONE);
        // Created once. Back is handled in two steps, and cancelling the dialog acts like pressing
        // back.
        if (progressDialog == null) {
            progressDialog = new CheckableProgressDialog(this);
            progressDialog
                    .setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog
                    .setMessage(getResources().getText(R.string.your_request_is_being_processed));
            progressDialog.setCancelable(false);
            progressDialog.setDoubleBackApproach(true);
            progressDialog
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            onBackPressed();
                        }
                    });
        }

        quoteHelper = new QuoteModeHelper(this, this);
        quoteHelper.setMarketInformation(info);
        dealerWatchListHelper = new DealerWatchListHelper(this);
        chartArea = findViewById(R.id.chartArea);
        // Waits until the window fills the screen in at least one dimension, then hides a chart
        // shorter than 85dp and stops listening.
        chartArea.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        final View decorView = getWindow().getDecorView();
                        final DisplayMetrics metrics = getResources().getDisplayMetrics();

                        if (decorView.getWidth() == metrics.widthPixels || decorView.getHeight() == metrics.heightPixels) {
                            // hide the chart when there is too little room for it
                            if (chartArea.getHeight() < Common.dpToPx(85, PositionActivity.this)) {
                                chartArea.setVisibility(View.GONE);
                            }
                            chartArea.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });

        ((TextView) findViewById(R.id.add_closing_order_title)).setText(getController().isAssociatedOrdersAllowed()
                ? R.string.associated_stops_and_limits
                : R.string.add_stops_and_limits);
        // The account button stays disabled on this screen.
        enableAccountButton(false);
        //noinspection ConstantConditions
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tradingView = (TradingView) findViewById(R.id.trading_view);
        intervalSpinner = (TradingViewIntervalSpinner) findViewById(R.id.interval_spinner);
        chartNoDataTextView = (TextView) findViewById(R.id.chart_no_data_text_view);

        // Option markets get no chart, only a "no data" message.
        if (!Common.isOptionMarket(info)) {
            setupChart();
        } else {
            hideChart();
        }
    }

    /**
     * Sets up the chart session, market and theme, draws the position and its stop/limit lines,
     * and applies the default interval from preferences. Integer.parseInt throws if that
     * preference is not numeric.
     */
    private void setupChart() {
        tradingView.setUrl(getController().getSimpleTradingViewUrl());

        tradingView.setSessionId(Controller.getInstance().getSessionId());
        tradingView.setUserName(Controller.getInstance().getApplication()
                .getSessionSettings().getUsername());
        tradingView.setTimeZone(Common.getSettingsTimeZone(this));
        tradingView.setMarketId(getMarketId());
        tradingView.setLocale(((TradingApplication)getApplication()).getApplicationLocale());
        tradingView.setDarkMode(Common.isDarkTheme(this));
        tradingView.setMarketName(info.getName());
        tradingView.setHideMarketName(true);
        tradingView.setTradingViewListener(this);

        tradingView.showPositions(TradingViewMapper.mapPosition(positionBean));
        updateChartOrders(positionBean.getIfDone());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        String intervals = sharedPreferences.getString(
                "preference_default_chat_time_period",
                getString(R.string.default_default_chat_time_period));

        int defaultInterval = Integer.parseInt(intervals);
        intervalSpinner.setupWithTradingView(tradingView, defaultInterval);
    }

    /**
     * INVISIBLE rather than GONE keeps the chart button's space in the layout.
     */
    private void hideChart() {
        tradingView.hide();
        intervalSpinner.hide();

        btnDetailedChart.setVisibility(View.INVISIBLE);
        chartNoDataTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Flattens if-done pairs into one list for the chart, limit before stop for each entry; two
     * entries each holding a stop and a limit give four orders.
     */
    private void updateChartOrders(ApiIfDoneDTO[] orders) {
        List<ApiStopLimitOrderDTO> ifDones = new ArrayList<ApiStopLimitOrderDTO>() {{
            for (ApiIfDoneDTO order : orders) {
                if (order.getLimit() != null) {
                    add(order.getLimit());
                }

                if (order.getStop() != null) {
                    add(order.getStop());
                }
            }
        }};

        tradingView.showOrders(TradingViewMapper.mapOrders(ifDones));
    }

    /**
     * Opens the stop/limit dialog in the closing direction with the latest price, position
     * quantity and any existing orders. Its OK button sends updateSLOrders after connection and
     * login checks. The add area is then disabled for one second to absorb double taps.
     */
    private void showAddSlDialog() {

        addSLDialog = new AddSLDialogBuilder(PositionActivity.this)
                .setLayout(R.layout.section_add_sl_dialog)
                .setMarketInfo(info)
                .setDirection("buy".equals(positionBean.getDirection()) ? "sell" : "buy");

        final int decimalPlaces = Integer.parseInt(info.getPriceDecimalPlaces());

        addSLDialog.updatePrice(lastPriceBean, decimalPlaces);

        if (Controller.getInstance().isAssociatedOrdersAllowed()) {
            try {
                addSLDialog.updateConversionPrice(new BigDecimal(positionBean.getPrice()).doubleValue());
            } catch (Exception ignored) {
            }
        }

        // Under associated orders the quantity is the NFA position quantity for the account;
        // otherwise it is parsed from the displayed quantity text.
        final BigDecimal positionQuantity = getController().isAssociatedOrdersAllowed()
                ? new BigDecimal(getController().getNfaPositionQuantity(positionBean.getMarketId(),
                positionBean.getTradingAccountId() + ""))
                : new BigDecimal(positionQuantityTextView.getText().toString());
        final BigDecimal quantityLowThreshold = new BigDecimal(
                Common.getQuantityLowThresholdAsString(info));
        addSLDialog.setQuantity(positionQuantity, quantityLowThreshold);

        addSLDialog.setOpenPrice(positionBean.getPriceDouble());
        addSLDialog.setButton(R.id.dialogButtonOk, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getController().isConnected()) {
                    flashConnectionState();
                    return;
                }
                if (Controller.getInstance().isPreloginMode()){
                    ActivityHelper.showLoginPrompt(PositionActivity.this, R.string.login_prompt_trade);
                    return;
                }

                updateSLOrders(addSLDialog.getOrders());
            }
        }, getString(R.string.set_sl));

        if (getController().isAssociatedOrdersAllowed()) {

            String tradingAccountId = "";

            if (tradingAccount != null) {
                tradingAccountId = tradingAccount.getTradingAccountId() + "";
            }

            double quantity = getController().getNfaPositionQuantity(info.getMarketId(), tradingAccountId);
            ApiIfDoneDTO ifDone = getController().getNfaIfDones(info.getMarketId(), tradingAccountId);

            // With associated orders and no NFA if-done, the method returns here: no dialog is
            // shown and the add area stays enabled.
            if (ifDone == null) {
                return;
            }
            // Missing legs are filled with blank orders sized to the position, so the dialog
            // always gets both a stop and a limit.
            if (ifDone.getStop() == null) {
                ifDone.setStop(new ApiStopLimitOrderDTO());
                ifDone.getStop().setQuantity(quantity);
            }

            if (ifDone.getLimit() == null) {
                ifDone.setLimit(new ApiStopLimitOrderDTO());
                ifDone.getLimit().setQuantity(quantity);
            }

            addSLDialog.setInitialOrders(ifDone);
        } else {
            // Without associated orders, the dialog gets Common.cloneIfDone of the position's
            // array instead of the array itself.
            ApiIfDoneDTO[] ifDones = positionBean.getIfDone();

            if (ifDones != null && ifDones.length > 0) {
                addSLDialog.setInitialOrders(Common.cloneIfDone(ifDones));
            }
        }

        // Dim amount 0 keeps the screen behind the dialog undimmed.
        addSLDialog.show().getWindow().setDimAmount(0.0f);

        addSLLayoutClickingArea.setEnabled(false);
        addSLLayoutClickingArea.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Restores the state computed by the last initSLOrders, not simply true.
                addSLLayoutClickingArea.setEnabled(isAddingNewSlAvailable);
            }
        }, 1000);
    }

    /**
     * Points at the add-alert menu item. A tooltip dismissed by the user is recorded per user
     * name, so it is not offered again. Any failure while building or showing it is swallowed, and
     * no tooltip appears.
     */
    private void showTooltip() {
        View menuItemView = findViewById(R.id.action_add_alert);

        try {
            tooltip = new Tooltip.Builder(this)
                    .anchorView(menuItemView)
                    .showOverlay(true)
                    .showArrow(true)
                    .margin(-Common.dpToPx(10, this))
                    .contentView(new SpannableString(getString(R.string.tooltip_add_an_alert)),
                            getString(R.string.tooltip_got_it), TooltipUtils.DefaultType.DEFAULT)
                    .gravity(Gravity.START)
                    .maxWidth(closeButton.getWidth() * 0.6F)
                    .isReversed(Common.isRightToLeftLayout())
                    .onDismissListener(new Tooltip.OnDismissListener() {
                        @Override
                        public void onDismiss(Tooltip tooltip, boolean byUser) {
                            if (byUser) {
                                TooltipPreferenceHelper.getInstance(PositionActivity.this)
                                        .setShown(TAG, Controller.getInstance().getClientAccountUserName());
                            }
                        }
                    }).build();
            tooltip.show();
        } catch (Exception ignored) { // if fails just do not show tooltip
        }
    }

    /**
     * With no children returns the position's own if-dones; otherwise adds only the first child
     * through Common.addIfDone.
     */
    private ApiIfDoneDTO[] mergeOrders(ApiIfDoneDTO[] children) {
        if (children == null || children.length == 0) {
            return positionBean.getIfDone();
        }

        return Common.addIfDone(positionBean.getIfDone(), children[0]);
    }

    /**
     * Lets open dialogs re-lay themselves for the new configuration instead of being rebuilt.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mWatchlistManager.dismissNotForce();

        if (addPriceAlertDialog != null) {
            addPriceAlertDialog.refresh();
        }

        if (closeTradeDialog != null) {
            closeTradeDialog.refresh();
        }

        if (addSLDialog != null) {
            addSLDialog.refresh();
        }
    }

    /**
     * Hides edit, shows add-alert and hides email when the news panel is allowed. It posts the
     * tooltip so it runs after the menu item view exists.
     */
    @Override
    protected void prepareOptionsMenu(@NonNull Menu menu) {
        super.prepareOptionsMenu(menu);
        ActivityHelper.showMenuItem(R.id.menu_edit, menu, false);
        ActivityHelper.showMenuItem(R.id.action_add_alert, menu, true);

        MenuItem item = menu.findItem(R.id.menu_email);
        if (item != null && Controller.getInstance().isNewsPanelAllow()) {
            item.setVisible(false);
        }

        if (!Controller.getInstance().isPreloginMode()) {
            TooltipPreferenceHelper preferenceHelper = TooltipPreferenceHelper.getInstance(this);

            if (!preferenceHelper.alreadyShown(TAG, Controller.getInstance().getClientAccountUserName())) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        showTooltip();
                    }
                });
            }
        }
    }

    /**
     * Add-alert builds a new dialog unless one is already showing. The home button behaves like
     * back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_alert) {
            if (addPriceAlertDialog != null && addPriceAlertDialog.getDialog() != null
                    && addPriceAlertDialog.getDialog().isShowing()) {
                return true;
            }

            addPriceAlertDialog = new AddAlertDialogBuilder(PositionActivity.this)
                    .setLayout(R.layout.section_add_alert_dialog);
            addPriceAlertDialog.setValueChangeListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Sends the alert text to the close button logic, which does nothing unless
                    // the close panel is open.
                    enableButtonsIfPossible(s.toString());
                    // An empty field maps to ValuePickerWidget.DEFAULT_VALUE; non-numeric text
                    // throws NumberFormatException from the BigDecimal constructor.
                    alertPrice = TextUtils.isEmpty(s) ? ValuePickerWidget.DEFAULT_VALUE
                            : new BigDecimal(s.toString());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            addPriceAlertDialog.updatePrice(lastPriceBean,
                    Integer.parseInt(info.getPriceDecimalPlaces()), info,
                    getMarketStatusIconId(positionBean.getMarketStatusSummary(), positionBean.getPriceDirection()),
                    getCurrentPriceColor(positionBean.getPriceDirection()));
            addPriceAlertDialog.setButton(R.id.dialogButtonOk, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!getController().isConnected()) {
                        flashConnectionState();
                        return;
                    }

                    if (Controller.getInstance().isPreloginMode()) {
                        ActivityHelper.showLoginPrompt(PositionActivity.this, R.string.login_prompt_place_alerts);
                        return;
                    }

                    Common.hideKeyboard(PositionActivity.this);
                    // The keyboard is hidden first and the alert is placed one millisecond later
                    // on the chart view's queue.
                    chartArea.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            placeAlert();
                        }
                    }, 1);
                }
            }, getString(R.string.alert_place));
            addPriceAlertDialog.show();

            return true;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Offline, a generated network-error response goes through slResultsListener, so the user sees
     * the same dialog as for a server failure. Otherwise the request is built from the position
     * and the dialog's orders replace its if-dones.
     */
    private void updateSLOrders(ApiIfDoneDTO[] ifDones) {
        if (!getController().isConnected()) {
            slResultsListener.orderResponse(Common.generateNetworkErrorResponse(0));
            flashConnectionState();
            return;
        }

        progressDialog.show();
        UpdateTradeOrderRequestDTO request = createUpdateRequest();
        // lastPriceBean must be set by now; it comes from the first tick.
        request.setBidPrice(lastPriceBean.getBid());
        request.setOfferPrice(lastPriceBean.getOffer());
        request.setIfDone(ifDones);
        getController().requestUpdateTradeOrder(request, info.isDma(), slResultsListener);
        Controller.getInstance().startPerformanceMeasuring(AppMetric.Type.DEAL_TIME);
    }

    /**
     * Sends the alert only when the limit check returns false; the result comes back through
     * updateAlert(Integer).
     */
    private void placeAlert() {
        if (!getController().isConnected()) {
            flashConnectionState();
            return;
        }

        if (!Controller
                .getInstance()
                .checkIfAlertsLimitReached(this, false, R.string.alert_limit_reached_dialog_now_message)) {
            progressDialog.show();
            getController().requestNewAlert(completeFillAlertRequest(), this);
            AppAnalyzer.start(AppAnalyzer.KEY_ALERT_PLACE);
        }
    }

    /**
     * Builds the alert from the dialog. Buy alerts compare against the offer and sell alerts
     * against the bid. A buy at 1.2050 with offer 1.2000 gets "at or above", one at 1.1950 gets
     * "at or below", and an equal price gets no criterion.
     */
    private SaveAlertRequestDTO completeFillAlertRequest() {
        final SaveAlertRequestDTO alert = new SaveAlertRequestDTO();
        alert.setMarketId(info.getMarketId());

        if (addPriceAlertDialog != null) {
            alert.setDirection(addPriceAlertDialog.getAlertDirection());
        }

        double referencePrice = 0;

        // direction 1 = buy, 2 = sell
        if (addPriceAlertDialog.getAlertDirection() == Common.DIRECTION_BUY_CODE) {
            alert.setDirection(Common.DIRECTION_BUY_CODE);
            referencePrice = lastPriceBean.getOffer();
        }

        if (addPriceAlertDialog.getAlertDirection() == Common.DIRECTION_SELL_CODE) {
            alert.setDirection(Common.DIRECTION_SELL_CODE);
            referencePrice = lastPriceBean.getBid();
        }

        if (alertPrice.doubleValue() > referencePrice) {
            alert.setCriterion(Common.CRITERION_AT_OR_ABOVE);
        } else if (alertPrice.doubleValue() < referencePrice) {
            alert.setCriterion(Common.CRITERION_AT_OR_BELOW);
        }

        // The fill rate is set only for a positive alert price.
        if (alertPrice.compareTo(BigDecimal.ZERO) > 0) {
            alert.setFillRate(alertPrice.doubleValue());
        }
        alert.setEmailAddress(getController().getClientAccountEmailAddress());

        // Good-till 1 gives expiry 1 with an empty date; 3 with a chosen date gives expiry 2 with
        // a JSON date; other values leave expiry unset.
        switch (addPriceAlertDialog.getGoodTillValue()) {
            case 1: {
                alert.setExpiry(1);
                alert.setExpiryDate("");
                break;
            }
            case 3: {
                if (addPriceAlertDialog.getGoodUntilDate() != null) {
                    alert.setExpiry(2);
                    alert.setExpiryDate(Common.dateToJSONString(addPriceAlertDialog.getGoodUntilDate()));
                }
                break;
            }
        }

        // Analytics event for a successful placement; updateAlert(Integer) sends it.
        localyticEvent = new MarketEventDto();
        localyticEvent.setSource(LocalyticsUtils.getScreenNameForLocalytics(this));
        localyticEvent.setDirection(alert.getDirection() == Common.DIRECTION_BUY_CODE ? "Buy" : "Sell");
        localyticEvent.setType(info.getName());
        // The event labels good-till 1 as "Cancelled" and every other value as "Date/Time".
        localyticEvent.setGoodTill(addPriceAlertDialog.getGoodTillValue() == 1 ? "Cancelled" : "Date/Time");
        alert.setNotificationMethod(ActivityHelper.getPriceAlertNotificationMethodCode(this));
        return alert;
    }

    /**
     * Ends quote mode: the accept button is disabled, the helper cancels, the quote panel closes
     * and the quote id is cleared.
     */
    protected void cancelQuote() {
        acceptQuote.setEnabled(false);
        quoteHelper.cancelQuote();
        showAcceptQuoteLayout(false);
        setPositionClosing(false);
        orderRequest.setQuoteId(null);
    }

    /**
     * A failed rollover request also closes the pending dialog and resets the switch before the
     * base handling.
     */
    @Override
    public void handleException(ApiException e, byte errorCode) {
        quoteHelper.restoreAfterError();
        if (autoRolloverDialog != null) {
            autoRolloverDialog.cancel();
            autoRolloverDialog = null;
            autoRolloverCheckBox.setChecked(positionBean.isAutoRollover());
        }
        super.handleException(e, errorCode);
    }

    /**
     * Offline, a generated network error goes to orderResponse so the failure path runs; otherwise
     * it shows the spinner, completes the request, sends it and starts deal timing.
     */
    private void requestTrade() {
        if (!getController().isConnected()) {
            orderResponse(Common.generateNetworkErrorResponse(0));
            flashConnectionState();
            return;
        }

        progressDialog.show();
        completeFillOrderRequest();
        getController().requestNewTradeOrder(orderRequest, info.isDma(), this);
        Controller.getInstance().startPerformanceMeasuring(AppMetric.Type.DEAL_TIME);
    }

    /**
     * The market info screen may return updated info, which replaces the current one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case SHOW_MARKET_INFORMATION: {
                if ((resultCode == RESULT_OK)
                        && data.hasExtra("com.garvatix.ifx.intent_extra.market_info")) {
                    info = (ApiMarketInformationDTO) data
                            .getSerializableExtra("com.garvatix.ifx.intent_extra.market_info");
                }
                break;
            }
        }
    }

    /**
     * Copies a dealer's quote into the close request so accepting it sends the quoted prices and
     * quote id.
     */
    @Override
    public void refillQuottedOrderRequest(double bid, double offer, int quoteId, String auditId) {
        orderRequest.setBidPrice(bid);
        orderRequest.setOfferPrice(offer);
        orderRequest.setQuoteId("" + quoteId);
        orderRequest.setAuditId(auditId);
    }

    /**
     * Clears the closing state and sets the quote id to an empty string. No dialog appears while
     * paused; the dialog's OK dismisses the close panel.
     */
    @Override
    public void showQuoteExpiredDialog() {
        setPositionClosing(false);
        orderRequest.setQuoteId("");
        if (paused) return;
        new CustomAlertDialogBuilder(this)
                .setLayout(R.layout.section_alert_dialog_ok)
                .setTitle(R.string.error)
                .setMessage(R.string.quote_period_has_expired)
                .setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        closeTradeDialog.getDialog().dismiss();
                    }
                })
                .show();
    }

    /**
     * Both cancelling the trade and cancelling the dialog finish the activity.
     */
    @Override
    public void showQuoteWaitDialog() {
        dealerDialog = new TradeDialogBuilder(this)
                .setLayout(R.layout.section_alert_dialog_ok).setDialogReason(2)
                .setTitle(R.string.wait_for_a_quote)
                .setMessage(R.string.your_trade_has_been_sent_to_dealer)
                .setNeutralButtonText(R.string.cancel_trade)
                .setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }).show();
    }

    /**
     * The rejection text needs lookups, so it is built inside runWithLookups.
     */
    @Override
    public void quoteRejected(final QuoteDTO data) {
        lookupHelper.runWithLookups(7, new Runnable() {
            @Override
            public void run() {
                String message = Common.quoteErrorMessage(data, ((TradingApplication)getApplication()).getApplicationLocale());
                tradeFailedDialog(message);
            }
        });
    }

    /**
     * Dismisses only when no close request is pending.
     */
    @Override
    public void hideToastsAndDialogs() {
        if (progressDialog != null && isRequestFinished) {
            progressDialog.dismiss();
        }
        if (dealerDialog != null && dealerDialog.isShowing() && isRequestFinished) {
            dealerDialog.dismiss();
            dealerDialog = null;
        }
    }

    /**
     * Entering quote mode opens the close panel in quote mode and hides and locks the close button
     * and switch; leaving it closes the panel again.
     */
    @Override
    public void showAcceptQuoteLayout(boolean showAcceptQuoteLayout) {
        boolean isClickable = !showAcceptQuoteLayout;
        closeButton.setClickable(isClickable);
        autoRolloverCheckBox.setEnabled(isClickable);
        acceptQuote.setEnabled(true);
        closeButton.setVisibility(showAcceptQuoteLayout ? View.GONE : View.VISIBLE);
        toggleClose(showAcceptQuoteLayout, true);
    }


    /**
     * Assumes the close panel exists while a quote countdown runs.
     */
    @Override
    public void acceptQuoteProgress(int progress, int secTillExpiry) {
        closeTradeDialog.setProgress(progress, secTillExpiry);
    }

    // =========================================================================
    // Implemented methods
    // ========================================================================
    @Override
    public void updateTradeMargin(TradeMarginDTO tradeMargin) {
        // Amalgamated positions accept any margin update for their market; single positions only
        // the one for their order id.
        boolean doUpdate = false;
        if (positionBean instanceof OpenPositionsAdapterAmalgamatedDTO) {
            doUpdate = positionBean.getMarketId() == tradeMargin.getMarketId();
            if (doUpdate) {
                ((OpenPositionsAdapterAmalgamatedDTO) positionBean).updateTradeMargin(tradeMargin);
            }
        } else {
            doUpdate = tradeMargin.getOrderId() == positionBean.getOrderId();
            if (doUpdate) {
                positionBean.setProfitAndLoss(tradeMargin.getOTEConverted());
                positionBean.setOteConvertedCurrencyISOCode(tradeMargin.getOTEConvertedCurrencyISOCode());
            }
        }
        if (doUpdate) {
            refreshChangingFields(positionBean);
        }
    }

    @Override
    public void updateTradeMargin(List<TradeMarginDTO> dtoList) {
        // An empty list needs no work.
        if (dtoList.size() == 0) {
            return;
        }
        for (TradeMarginDTO tradeMarginDTO : dtoList) {
            updateTradeMargin(tradeMarginDTO);
        }
    }

    /**
     * Refreshes the screen when the update is for this market (amalgamated) or this order
     * (single).
     */
    @Override
    public void orderUpdated(final OrderDTO bean, DmaOrderDTO dmaOrder) {
        dealerWatchListHelper.orderUpdated(bean);

        if (positionBean.isAmalgamated()) {
            if (bean.getMarketId() == positionBean.getMarketId()) {
                refresh(positionBean);
            }
        } else if (positionBean.getOrderId() == bean.getOrderId()) {
            refresh(positionBean);
        }
    }

    @Override
    public void tradeFailedDialog(final OrderDTO bean) {
        // A "red card" status on an amalgamated position gets a fixed message; otherwise the
        // message needs lookup data.
        if (positionBean.isAmalgamated() && "red card".equalsIgnoreCase(bean.getStatus())) {
            tradeFailedDialog(getString(R.string.amalgamated_trade_failed_message));
        } else {
            lookupHelper.runWithLookups(7, new Runnable() {
                @Override
                public void run() {
                    String message = Common.orderStreamingErrorMessage(bean, ((TradingApplication)getApplication()).getApplicationLocale());
                    tradeFailedDialog(message);
                }
            });
        }
    }

    /**
     * Works only while the close panel exists. Close is enabled on a normal market with a quantity
     * above EPS, no close running and a bid of at least zero. In quote mode the buttons are left
     * as set; "" or "abc" parse to -1 and disable close.
     */
    private void enableButtonsIfPossible(String quantity) {
        Double quantityValue = -1.0;
        if (closeTradeDialog != null) {
            if (!TextUtils.isEmpty(quantity.toString())) {
                try {
                    quantityValue = Double.parseDouble(quantity.toString());
                } catch (Exception ignored) {
                }
            }
            if (marketStatus == Common.MARKET_STATUS_NORMAL && quantityValue > Common.EPS && !isPositionClosing
                    && orderRequest.getBidPrice() >= 0.0) {
                closeTradeDialog.setCloseBuySellButtonEnabled(true);
            } else if (!closeTradeDialog.isQuoteMode()) {
                closeTradeDialog.setCloseBuySellButtonEnabled(false);
            }
            if (!closeTradeDialog.isQuoteMode()) {
                closeTradeDialog.setCancelButtonEnabled(!isPositionClosing);
            } else {
                closeTradeDialog.setCancelButtonEnabled(true);
            }
        }
    }

    /**
     * An empty list means the position is gone and is reported unless this screen closed it. Only
     * amalgamated positions are rebuilt from the list.
     */
    @Override
    public void updateOpenPositions(ApiTradeOrderDTO[] orders) {
        if (orders == null || orders.length <= 0) {
            if (!isPositionClosing) {
                notifyPositionClosed();
            }
            return;
        }
        if (!(positionBean instanceof OpenPositionsAdapterAmalgamatedDTO)) {
            return;
        }

        final OpenPositionsAdapterAmalgamatedDTO amalgamatedDTO = (OpenPositionsAdapterAmalgamatedDTO) positionBean;
        List<OpenPositionsAdapterDTO> currentOders = new ArrayList<>();

        // Orders of other markets are skipped; a known order id keeps its previous P&L until the
        // next margin update.
        for (ApiTradeOrderDTO order : orders) {
            if (positionBean.getMarketId() == order.getMarketId()) {
                OpenPositionsAdapterDTO current = amalgamatedDTO.getPositions().get(order.getOrderId());
                OpenPositionsAdapterDTO newOder = new OpenPositionsAdapterDTO(order);

                if (current != null) {
                    newOder.setProfitAndLoss(current.getProfitAndLoss());
                }

                currentOders.add(newOder);
            }
        }

        // Children are replaced as a whole so orders closed elsewhere drop out.
        amalgamatedDTO.clearPositions();

        for (OpenPositionsAdapterDTO open : currentOders) {
            amalgamatedDTO.addPosition(open);
        }

        tradingView.showPositions(TradingViewMapper.mapPosition(amalgamatedDTO));

        if (getController().isAssociatedOrdersAllowed()) {

            ApiIfDoneDTO nfaOrders = getController().getNfaIfDones(amalgamatedDTO.getMarketId(), amalgamatedDTO.getTradingAccountId() + "");
            initSLOrders(nfaOrders);

            updateChartOrders(nfaOrders != null ? new ApiIfDoneDTO[]{nfaOrders} : new ApiIfDoneDTO[0]);

        } else {
            updateChartOrders(new ApiIfDoneDTO[0]);
        }

        refreshChangingFields(positionBean);
        AppAnalyzer.stop(AppAnalyzer.KEY_SINGLE_POSITION_LOAD);
        // The amalgamated bean itself becomes the last server order.
        order = amalgamatedDTO;
    }

    /**
     * Copies quantity and if-dones into the bean and redraws. Under associated orders the list
     * shows the order's associated orders instead of its if-dones.
     */
    @Override
    public void updateOpenPosition(ApiTradeOrderDTO order) {
        if (order != null) {
            positionBean.setQuantity(order.getQuantity());
            positionBean.setIfDone(order.getIfDone());
            refreshChangingFields(positionBean);
            tradingView.showPositions(TradingViewMapper.mapPosition(positionBean));

            AppAnalyzer.stop(AppAnalyzer.KEY_SINGLE_POSITION_LOAD);

            this.order = order;
            ApiIfDoneDTO[] currentIfDones;
            if (Controller.getInstance().isAssociatedOrdersAllowed()) {
                currentIfDones = new ApiIfDoneDTO[]{order.getAssociatedOrders()};
            } else {
                currentIfDones = order.getIfDone();
            }

            initSLOrders(currentIfDones);
            updateChartOrders(currentIfDones);
        } else if (!isPositionClosing) {
            showPositionClosedDialog();
        } else if (isInterruptedPositionClosing) {
            showPositionClosedDialog();
        }
    }

    /**
     * Fills the stop/limit list and sets the add area. 0 stops and 0 limits: shown and enabled. 1
     * and 1: hidden and disabled. 2 and 0: hidden, rows open the modify screen. 1 and 0: shown,
     * rows open the add dialog.
     */
    protected void initSLOrders(ApiIfDoneDTO... source) {
        mAdapter.clear();

        int stopCount = 0;
        int limitCount = 0;

        if (source != null) {
            for (ApiIfDoneDTO o : source) {
                if (o == null) {
                    continue;
                }

                if (o.getStop() != null) {
                    mAdapter.add(o.getStop());
                    ++stopCount;
                }

                if (o.getLimit() != null) {
                    mAdapter.add(o.getLimit());
                    ++limitCount;
                }
            }
        }

        mAdapter.notifyDataSetChanged();

        isAddingNewSlAvailable = (stopCount != ADD_SL_ORDER_PERMIT_COUNT || limitCount != ADD_SL_ORDER_PERMIT_COUNT);

        final boolean isSLOrdersAvailable = (stopCount > 1 || limitCount > 1);

        addSLLayout.setVisibility((stopCount == ADD_SL_ORDER_PERMIT_COUNT && limitCount == ADD_SL_ORDER_PERMIT_COUNT) || isSLOrdersAvailable
                ? View.GONE : View.VISIBLE);

        addSLLayout.setAlpha(isAddingNewSlAvailable ? 1.0f : 0.4f);
        addSLLayoutClickingArea.setEnabled(isAddingNewSlAvailable);

        // When a side has several orders, a row opens the modify screen for that order; otherwise
        // it opens the add dialog.
        mAdapter.setOnOrderClickListener(isSLOrdersAvailable ? new OnOrderClickListener() {
            @Override
            public void onClick(int orderId) {
                AppAnalyzer.start(AppAnalyzer.KEY_STOP_AND_LIMIT_LOAD);
                Intent stopLimitOrderIntent = new Intent(PositionActivity.this, ModifyStopOrLimitOrderActivity.class);

                stopLimitOrderIntent.putExtra("com.garvatix.ifx.intent_extra.market_info",
                        getIntent().getSerializableExtra("com.garvatix.ifx.intent_extra.market_info"));
                stopLimitOrderIntent.putExtra("com.garvatix.ifx.intent_extra.position_id", positionBean.getOrderId());
                stopLimitOrderIntent.putExtra("com.garvatix.ifx.intent_extra.order_id", orderId);
                startActivity(stopLimitOrderIntent);
            }
        } : new OnOrderClickListener() {
            @Override
            public void onClick(int id) {
                showAddSlDialog();
            }
        });
    }

    /**
     * Hides the keyboard and the close panel before showing the notice.
     */
    protected void showPositionClosedDialog() {

        hideSoftKeyboard();
        toggleClose(false, false);
        notifyPositionClosed();
    }

    /**
     * OK and any other dismissal both finish the activity, since the position no longer exists.
     */
    protected void notifyPositionClosed() {
        new CustomAlertDialogBuilder(PositionActivity.this)
                .setLayout(R.layout.section_alert_dialog_ok).setTitle(R.string.notification)
                .setMessage(R.string.position_was_closed_notification)
                .setPositiveButton(R.id.dialogButtonOk, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PositionActivity.this.finish();
                    }
                }).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                PositionActivity.this.finish();
            }
        });
    }

    @Override
    public void connectionStatusChanged(byte response, byte state) {
        // For any state other than -2 the pending request is marked finished and its dialogs are
        // hidden.
        if (state != -2) {
            isRequestFinished = true;
            hideToastsAndDialogs();
        }
        super.connectionStatusChanged(response, state);
    }

    /**
     * Only the close-disabled flag is saved; restore reads it back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("com.garvatix.ifx.intent_extra.position_activity_close_disabled", tradeDisabled);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restore(savedInstanceState);
    }

    protected void restore(Bundle state) {
        if (state != null) {
            tradeDisabled = state.getBoolean("com.garvatix.ifx.intent_extra.position_activity_close_disabled", false);
        }
    }

    @Override
    public void updateWatchlists(ApiClientAccountWatchlistDTO[] watchlists) {
        mWatchlistManager.setWatchLists(watchlists);
    }

    /**
     * A failed watchlists request closes the watchlist popup; other errors are ignored here.
     */
    @Override
    public void onError(BaseRequest request, Throwable e) {
        if (request instanceof CommonController.WatchlistsRequest) {
            mWatchlistManager.dismiss();
        }
    }

    @Override
    public int getMarketId() {
        return info.getMarketId();
    }

    /**
     * Receives the order id of a tapped stop/limit row.
     */
    public interface OnOrderClickListener {
        public void onClick(int orderId);
    }

    /**
     * Returns 0 when the theme has no action bar size.
     */
    private int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        return actionBarHeight;
    }

    /**
     * Opens or closes the close panel. Opening builds a new panel sized to the root height minus
     * the action bar and wires the quantity watcher, OK and cancel; quote mode starts from the
     * typed quantity. Both paths update the close button and request a fresh price.
     */
    public void toggleClose(boolean shown, final boolean quoteMode) {

        if (shown) {
            closeTradeDialog = new CloseTradeDialogBuilder(this, findViewById(R.id.root).getHeight() - getActionBarHeight(), quoteMode);
            closeTradeDialog.setQuantityChangeListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Called before the field is updated, so the new text is passed directly.
                    enableButtonsIfPossible(s.toString());
                    quantity = s.toString();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            closeTradeDialog.setCloseTradeDialogListener(new CloseTradeDialogBuilder.CloseTradeDialogListener() {
                @Override
                public void onDialogLayoutRefreshed() {
                    // After the panel re-lays itself, its height is set once from the next layout
                    // pass and the listener is removed.
                    findViewById(R.id.root).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onGlobalLayout() {
                            closeTradeDialog.updateDialogHeight(findViewById(R.id.root).getHeight() - getActionBarHeight());
                            findViewById(R.id.root).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                    });
                }
            });

            // Default quantity is the whole displayed position, with the market's low threshold as
            // minimum and a step derived from that threshold.
            closeTradeDialog.setQuantity(new BigDecimal(quoteMode ? quantity : positionQuantityTextView.getText()
                            .toString()), new BigDecimal(
                            Common.getQuantityLowThresholdAsString(info)),
                    Common.calculateQuantityIncrementStep(Common.formatQuantityLowThresholdPure(info)));

            closeTradeDialog.setButton(R.id.dialogButtonOk, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Offline, a generated network error runs the normal failure path.
                            if (!getController().isConnected()) {
                                orderResponse(Common.generateNetworkErrorResponse(0));
                                flashConnectionState();
                                return;
                            }

                            if (!quoteMode) {
                                // Marks the request in flight, starts close timing and locks the
                                // panel before sending.
                                isRequestFinished = false;
                                AppAnalyzer.start(AppAnalyzer.KEY_SINGLE_POSITION_CLOSE);
                                setPositionClosing(true);
                                enableButtonsIfPossible(quantity);
                                requestTrade();
                                if (getIntent().hasExtra("com.garvatix.ifx.intent_extra.trade_origin")) {
                                    getIntent().getStringExtra("com.garvatix.ifx.intent_extra.trade_origin");
                                }
                            } else {
                                quoteHelper.stopAcceptQuoteTimer();
                                requestTrade();
                            }
                        }
                    },
                    getString(quoteMode ? R.string.accept_quote : R.string.close_trade));
            closeTradeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Outside quote mode, cancelling re-enables the chart button and restores the
                    // close button for the current status. In quote mode it cancels the quote.
                    if (!quoteMode) {
                        isCloseLayoutOpened = false;
                        btnDetailedChart.setEnabled(true);
                        // Disabled unless the market is normal or phone-only with a support
                        // number; then enabled when the position is single-direction and closing
                        // is allowed.
                        closeButton.setEnabled(!(marketStatus == Common.MARKET_STATUS_NORMAL
                                || (marketStatus == Common.MARKET_STATUS_PHONE_ONLY && !TextUtils
                                .isEmpty(Controller.getSupportPhone()))) ? false
                                : !positionBean.isMultidirection() && !tradeDisabled);

                        getController().setCurrActionState((byte) 7);
                    } else {
                        cancelQuote();
                        enableButtonsIfPossible(quantity);
                    }
                }
            });
            closeTradeDialog.show();

            // Seeds the new panel with the last tick and P&L so it does not wait for the next
            // update.
            if (lastPriceBean != null) {
                closeTradeDialog.updatePrice(lastPriceBean, Integer.parseInt(info.getPriceDecimalPlaces()),
                        getMarketStatusIconId(positionBean.getMarketStatusSummary(), positionBean.getPriceDirection()),
                        getCurrentPriceColor(positionBean.getPriceDirection()), positionBean.getDirection());
            }

            if (quoteMode) {
                closeTradeDialog.updatePnL(Common.calculatePnL(positionBean, info, true));
            } else if (lastPnL != null) {
                closeTradeDialog.updatePnL(lastPnL);
            }

            closeTradeDialog.setQuotes(info);
            closeTradeDialog.setDirection(positionBean.getDirection());
        }

        isCloseLayoutOpened = shown;
        if (!shown) {
            btnDetailedChart.setEnabled(true);
            closeButton.setEnabled(!(marketStatus == Common.MARKET_STATUS_NORMAL
                    || (marketStatus == Common.MARKET_STATUS_PHONE_ONLY && !TextUtils
                    .isEmpty(Controller.getSupportPhone()))) ? false
                    : !positionBean.isMultidirection() && !tradeDisabled);
            getController().setCurrActionState((byte) 7);
        } else {
            btnDetailedChart.setEnabled(false);
            closeButton.setEnabled(false);
            enableButtonsIfPossible(quantity);
        }

        // Runs on both open and close so the panel or button gets a current price.
        requestPrice();
    }

    public boolean isCloseOpened() {
        return isCloseLayoutOpened;
    }

    @Override
    public void updateAlerts(AlertDTO[] alerts) {
        // do nothing
    }

    @Override
    public void onDeleteAlert(boolean succeed) {
        // do nothing
    }

    @Override
    public void updateAlert(final AlertDTO alert) {
        // do nothing
    }

    /**
     * A negative id means placement failed, shown with an error dialog; otherwise a success dialog
     * appears and the analytics event is sent.
     */
    @Override
    public void updateAlert(Integer alertId) {
        final boolean failed = alertId < 0;

        CustomAlertDialogBuilder dialogBuilder;
        Resources res = getResources();

        if (failed) {
            dialogBuilder = new TradeDialogBuilder(this)
                    .setLayout(R.layout.section_alert_dialog_ok_new)
                    .setDialogReason(1);
            String message = res.getString(R.string.alert_transaction_failed);
            dialogBuilder.setMessage(message);
        } else {
            dialogBuilder = new InformationDialogBuilder(this)
                    .setLayout(R.layout.section_alert_dialog_ok_new)
                    .setDialogTitle(getString(R.string.alert_place_success));
            LocalyticsUtils.tagAlertCreatedEvent(localyticEvent);
        }

        alertDialog = dialogBuilder;
        // On success, OK or cancel checks the alert limit again, which can show the limit message.
        alertDialog.setCanceledOnTouchOutside(true)
                .setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!failed) {
                            boolean maxAlertsReached = Controller.getInstance().
                                    checkIfAlertsLimitReached(PositionActivity.this, false, R.string.alert_limit_reached_dialog_now_message);
                            if (maxAlertsReached) {
                                return;
                            }
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (!failed) {
                            boolean maxAlertsReached = Controller.getInstance().
                                    checkIfAlertsLimitReached(PositionActivity.this, false, R.string.alert_limit_reached_dialog_now_message);
                            if (maxAlertsReached) {
                                return;
                            }
                        }
                    }
                });
        alertDialog.show();
        progressDialog.dismiss();
        AppAnalyzer.stop(AppAnalyzer.KEY_ALERT_PLACE);
    }
    /**
     * Builds a stop/limit update from the position and the last server order, so order must
     * already be set by a position response; otherwise the order calls throw NullPointerException.
     */
    private UpdateTradeOrderRequestDTO createUpdateRequest() {
        UpdateTradeOrderRequestDTO request = new UpdateTradeOrderRequestDTO();
        request.setAutoRollover(order.isAutoRollover());
        request.setCurrency(Common.getCurrency(positionBean.getCurrencyId()));
        request.setDirection(positionBean.getDirection());
        request.setMarketId(positionBean.getMarketId());
        request.setOrderId(positionBean.getOrderId());
        request.setQuantity(positionBean.getQuantity());
        request.setTradingAccountId(positionBean.getTradingAccountId());
        request.setIfDone(checkIfDones(order.getIfDone()));
        return request;
    }

    /**
     * Trailing stops are sent with guaranteed off and a zero trigger price. The orders are changed
     * in place and the same array is returned; null is returned as is.
     */
    public ApiIfDoneDTO[] checkIfDones(ApiIfDoneDTO[] ifDones) {


        if (ifDones != null) {
            for (ApiIfDoneDTO ifDone : ifDones) {
                if (ifDone.getStop() != null && ifDone.getStop().getTrailingDistance() > 0) {
                    ifDone.getStop().setGuaranteed(false);
                    ifDone.getStop().setTriggerPrice(0);
                }
            }
        }

        return ifDones;
    }

    /**
     * List rows for stop and limit orders. Row views are reused, with the container and delete
     * button cached in view tags so they are found only once.
     */
    private class OrderAdapter extends ArrayAdapter<ApiStopLimitOrderDTO> {
        private OnOrderClickListener onOrderClickListener;

        public OrderAdapter(Context context) {
            super(context, R.layout.section_position_sl_cell, new ArrayList<ApiStopLimitOrderDTO>());
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.section_position_sl_cell, null);
            }
            final ApiStopLimitOrderDTO bean = getItem(position);
            final TextView positionTypeTextView = (TextView) convertView.findViewById(R.id.positionOrderCellType);
            // The label is the opposite of the position's direction, while the colour follows the
            // order's own direction.
            positionTypeTextView.setText(positionBean.getDirection().equals("buy") ? R.string.sell : R.string.buy);
            positionTypeTextView.setBackgroundColor(Common.getAttributeValue(getContext(), "buy".equals(bean.getDirection()) ? R.attr.colorChangeUp : R.attr.colorChangeDown));

            FlatPriceView price = (FlatPriceView) convertView.findViewById(R.id.price);
            FlatPriceView quantity = (FlatPriceView) convertView.findViewById(R.id.quantity);
            TextView orderType = (TextView) convertView.findViewById(R.id.orderType);
            int decimalPlaces = Integer.parseInt(info.getPriceDecimalPlaces());

            // Guaranteed wins over type; trailing shows only when associated orders are off.
            if (bean.isGuaranteed()) {
                orderType.setText(R.string.guaranteed);
            } else if (bean.getTypeId() == Common.STOP) {
                // type 2 is a stop order
                orderType.setText(getController().isAssociatedOrdersAllowed()
                        ? R.string.associated_br_stop
                        : (bean.getTrailingDistance() > 0 ? R.string.trailing
                        : R.string.stop));
            } else {
                orderType.setText(getController().isAssociatedOrdersAllowed() ? R.string.associated_br_limit
                        : R.string.limit);
            }

            price.setText(Common.roundPrice(bean.getTriggerPrice(), decimalPlaces));
            quantity.setText(Common.decimalFormat(bean.getQuantity()));

            View container;
            if (convertView.getTag() == null) {
                container = convertView.findViewById(R.id.container);
                convertView.setTag(container);
            } else {
                container = (View) convertView.getTag();
            }

            View delete;
            if (container.getTag() == null) {
                delete = convertView.findViewById(R.id.positionOrderCellDeleteButton);
                container.setTag(delete);
            } else {
                delete = (View) container.getTag();
            }

            // Ids derived from hashCode link the row and delete button for left/right focus
            // navigation.
            container.setId(container.hashCode());
            delete.setId(delete.hashCode());
            container.setNextFocusLeftId(delete.getId());
            delete.setNextFocusRightId(container.getId());
            delete.setEnabled(true);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCancelOrderDialog(bean);
                }
            });
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onOrderClickListener != null) {
                        onOrderClickListener.onClick(bean.getOrderId());
                    }
                }
            });
            return convertView;
        }

        public void setOnOrderClickListener(OnOrderClickListener onOrderClickListener) {
            this.onOrderClickListener = onOrderClickListener;
        }

    }

    /**
     * Confirms before deleting; the delete result goes to slResultsListener like other stop/limit
     * changes.
     */
    private void showCancelOrderDialog(final ApiStopLimitOrderDTO order) {
        new CustomAlertDialogBuilder(PositionActivity.this)
                .setLayout(R.layout.section_alert_dialog_two_buttons)
                .setTitle(R.string.delete_closing_order)
                .setMessage(R.string.are_you_sure_you_want_to_delete_this_order)
                .setPositiveButton(R.id.dialogButtonOk, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Controller.getInstance().requestDeleteOrder(order.getOrderId(), String.valueOf(order.getTradingAccountId()), info.isDma(), slResultsListener);
                        Controller.getInstance().startPerformanceMeasuring(AppMetric.Type.DEAL_TIME);
                    }
                }).setPositiveButtonText(R.string.delete)
                .setNegativeButton(R.id.dialogButtonCancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }).setNegativeButtonText(R.string.cancel).show();

    }

    /**
     * Chart close requests are honoured only on a normal market, and the panel is opened via
     * runOnUiThread.
     */
    @Override
    public void onClosePositionClick(int orderId) {
        if (marketStatus == Common.MARKET_STATUS_NORMAL) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toggleClose(true, false);
                    getController().setCurrActionState((byte) 6);
                }
            });
        }
    }

    @Override
    public void onChartSettingsChange(String settings) {

    }

    @Override
    public void fillQuottedPrices(double bid, double offer) {

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    /**
     * Finds the order among associated orders or the position's if-dones; an unknown id does
     * nothing.
     */
    @Override
    public void onCancelOrderClick(int orderId) {
        ApiStopLimitOrderDTO orderToCancel = null;

        if (getController().isAssociatedOrdersAllowed()) {
            orderToCancel = findOrderOrNull(orderId, positionBean.getAssociatedOrders());
        } else {
            for (ApiIfDoneDTO ifDone : positionBean.getIfDone()) {
                orderToCancel = findOrderOrNull(orderId, ifDone);
                if (orderToCancel != null) {
                    break;
                }
            }
        }

        if (orderToCancel != null) {
            showCancelOrderDialog(orderToCancel);
        }
    }

    /**
     * Stop is checked before limit; returns null if neither leg has the id.
     */
    private ApiStopLimitOrderDTO findOrderOrNull(int orderId, ApiIfDoneDTO ifDone) {
        if (ifDone.getStop() != null && ifDone.getStop().getOrderId() == orderId) {
            return ifDone.getStop();
        } else if (ifDone.getLimit() != null && ifDone.getLimit().getOrderId() == orderId) {
            return ifDone.getLimit();
        }

        return null;
    }

}
