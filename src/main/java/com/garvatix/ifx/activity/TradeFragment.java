/*
 * Runs a single-market deal ticket: the user picks buy or sell, enters a quantity and optional
 * stop/limit closing orders, watches streaming prices, sees a debounced simulated margin, and
 * submits the order through the Controller. buildLayout wires views and listeners, onResume
 * registers the fragment's listeners with the Controller and resolves the trading account, and
 * onPause cancels any quote and unregisters them again. Prices from marketUpdated and quote
 * refills flow into the shared orderRequest, which completeFillOrderRequest fills with the
 * remaining fields before every simulation or submission. doTrade may first delete one associated
 * order; the delete result refreshes open positions, and that refresh calls doTrade again.
 * orderResponse then routes the outcome to a success dialog, a DMA confirmation, a dealer quote or
 * wait, or a failure dialog.
 */
package com.garvatix.ifx.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiSimulateTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ciapi.core.dto.DmaOrderDTO;
import com.garvatix.ciapi.core.dto.MarketEventDto;
import com.garvatix.ciapi.core.dto.NewTradeOrderRequestDTO;
import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ciapi.core.dto.QuoteDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CheckableProgressDialog;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.DealerWatchListHelper;
import com.garvatix.ifx.activity.helper.LookupsHelper;
import com.garvatix.ifx.activity.helper.PriceClickListener;
import com.garvatix.ifx.activity.helper.QuoteModeHelper;
import com.garvatix.ifx.activity.helper.ResourceUtils;
import com.garvatix.ifx.activity.helper.TradeDialogBuilder;
import com.garvatix.ifx.adapter.PlaneMarketStatusSelector;
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.AppMetric;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.OpenPositionsListener;
import com.garvatix.ifx.controller.listener.OrderResultListener;
import com.garvatix.ifx.controller.listener.OrderStreamingListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.SessionSettings;
import com.garvatix.ifx.view.BaseSLEditor;
import com.garvatix.ifx.view.ClickButton;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.FlatPriceViewWrapper;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IconHolder;
import com.garvatix.ifx.view.PriceInputLayout;
import com.garvatix.ifx.view.SLEditor;
import com.garvatix.ifx.view.TextViewEx;

import java.math.BigDecimal;
import java.util.List;

public class TradeFragment extends BaseDealFragment implements QuoteModeHelper.QuoteModeOutput,
    OrderStreamingListener, DealerWatchListHelper.DwlModeOutput, BaseSLEditor.ValidationResultListener {

  private static final String STATE_ADVANCED_SL_ORDERS = "TradeFragment_state_advanced_sl_orders";
  private static final String STATE_SIMPLE_SL_ORDERS   = "TradeFragment_state_simple_sl_orders";
  private static final String STATE_DIRECTION          = "TradeFragment_state_direction";
  private static final String STATE_HEDGE              = "TradeFragment_state_hedge";
  private static final String STATE_QUANTITY           = "TradeFragment_state_quantity";
  /**
   * Created once in buildLayout and shown by doTrade. The result dialogs dismiss it, and
   * hideToastsAndDialogs dismisses it only when no order request is outstanding.
   */
  private CheckableProgressDialog progressDialog                   = null;
  /**
   * Set to false when doTrade submits an order and back to true in orderResponse.
   * hideToastsAndDialogs checks it so the spinner and dealer dialog stay up while a request is in
   * flight.
   */
  private boolean                 isRequestFinished                = true;
  /**
   * Reset to false in onResume and set to true by the first marketUpdated for this market.
   * validate refuses to enable trading while it is false.
   */
  private boolean                 isMarketsAvailable;
  /**
   * A fresh request object is created in onResume and in cancelQuote. That drops any quote id and
   * prices held by the old object until the next price update or quote refill fills them again.
   */
  private NewTradeOrderRequestDTO orderRequest;
  private ApiTradingAccountDTO    tradingAccount;
  private TextView                spreadTextView;
  private View                    indicator;
  private EditText                stopEditText;
  private EditText                limitEditText;
  private TextInputLayout         inputLayoutTradeQuantity;
  private EditText                quantityEditText;
  private ITextView               buyPriceTextViewWrapper;
  private ITextView               sellPriceTextViewWrapper;
  private FlatPriceView           buyPriceTextView;
  private FlatPriceView           sellPriceTextView;
  private ImageView               buyPriceDirectionArrow;
  private ImageView               sellPriceDirectionArrow;
  private ToggleButton            toggleButtonBuy;
  private ToggleButton            toggleButtonSell;
  private SwitchCompat            autoRollover;
  private SwitchCompat            hedgeCheckBox;
  private View                    acceptQuoteLayout;
  private ClickButton             doTradeButton;
  /**
   * Parsed from the quantity field by fetchEditTextValues. It becomes -1 when the text is not a
   * number, so the low-threshold checks reject it.
   */
  private BigDecimal              tradeQuantity;
  /**
   * Holds the market's price precision. It falls back to 0 when the market info's decimal places
   * are not an integer.
   */
  private int                     decimalPlaces;
  private SLEditor                sLEditor;

  private View   root;
  private View   marginReqContainer;
  private View   slClickArea;
  private TextView                marginReq;
  private TextView                addClosingOrderTitleView;
  private ImageView               addClosingOrderIconView;
  private View                    expiresOnSection;
  private TextView                expiresOnTextView;
  private AlertDialog             dealerDialog;
  private Button                  acceptQuote;
  private TextView                quoteExpiresTimeView;
  private boolean                 isQuoteMode            = false;
  private QuoteModeHelper quoteHelper;

  private TextView pipValueLabel;
  private TextView pipValue;
  private StreamingPriceDTO streamingPriceBean;
  private int               textSelectedColor;
  private int               textUpColor;
  private int               textDownColor;

  private DealerWatchListHelper                    dealerWatchListHelper;

  IconHolder holder;
  PlaneMarketStatusSelector selector;
  TradeDialogBuilder tradeDialog;

  /**
   * Delay before the margin requirement is requested
   */
  private static final int MARGIN_REQ_RUNNABLE_DELAY_MS = 500;

  /**
   * Debounced margin simulation. requestMarginReq reposts it on the quantity field with a 500 ms
   * delay, so only the last change in a burst reaches simulateTrade.
   */
  private Runnable MarginReqRunnable = new Runnable() {
    @Override
    public void run() {
      simulateTrade();
    }
  };

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Drops any pending margin simulation so it cannot run against views that are being torn down.
    quantityEditText.removeCallbacks(MarginReqRunnable);
  }

  /**
   * Built in completeFillOrderRequest only when the arguments carry "from_screen". It may
   * therefore still be null when the success dialog tags the placed-trade event.
   */
  private MarketEventDto localyticEvent;
  private int slimArrowChangeUpColor;
  private int slimArrowChangeDownColor;
  /**
   * The last streamed bid and offer. setSLDirection uses them when the direction changes between
   * price updates.
   */
  private double bidPrice;
  private double offerPrice;

  /**
   * True from submission until an error dialog, a quote expiry, handleException or cancelQuote
   * clears it. While it is true, validate returns false, which keeps the trade button disabled so
   * an order cannot be sent twice.
   */
  private boolean isTradeAmendRequested;

  /**
   * Keeps the stop/limit editor's quote mode in step with the fragment. The editor may not exist
   * yet when this is called early.
   */
  private void setQuoteMode(boolean isQuoteMode) {
    this.isQuoteMode = isQuoteMode;
    if (sLEditor != null) {
      sLEditor.setQuoteMode(this.isQuoteMode);
    }
  }

  /**
   * Uses INVISIBLE rather than GONE so the layout does not jump. In quote mode the margin is
   * always hidden, even when a visible result arrives.
   */
  private void setMarginReqVisible(boolean visible) {
    if (marginReqContainer != null) {
      if (visible && !isQuoteMode()) {
        marginReqContainer.setVisibility(View.VISIBLE);
      } else {
        marginReqContainer.setVisibility(View.INVISIBLE);
      }
    }
  }

  private boolean isQuoteMode() {
    return isQuoteMode;
  }

  @NonNull
  public static TradeFragment createInstance(@NonNull Bundle args) {
    return createInstance(
        (ApiMarketInformationDTO) args.getSerializable("com.garvatix.ifx.intent_extra.market_info"),
        args.getDouble("com.garvatix.ifx.intent_extra.quantity_amount", 0.0),
        args.getString("com.garvatix.ifx.intent_extra.trade_direction"),
        args.getString("com.garvatix.ifx.intent_extra.trade_origin"),
        args.getString("from_screen")
    );
  }

  /**
   * Puts only the values that are actually present into the bundle, so buildLayout can use
   * containsKey to tell whether the caller supplied them. For example, a quantityAmount of 0 or
   * null leaves the quantity field to be prefilled from the stored market quantity instead.
   */
  public static TradeFragment createInstance(ApiMarketInformationDTO info,
      Double quantityAmount,
      String tradeDirection, String tradeOrigin, String fromScreen) {
    Bundle bundle = new Bundle();
    if (info != null) {
      bundle.putSerializable("com.garvatix.ifx.intent_extra.market_info", info);
    }
    if (quantityAmount != null && quantityAmount > 0) {
      bundle.putDouble("com.garvatix.ifx.intent_extra.quantity_amount", quantityAmount);
    }
    if (!TextUtils.isEmpty(tradeDirection)) {
      bundle.putString("com.garvatix.ifx.intent_extra.trade_direction", tradeDirection);
    }
    if (!TextUtils.isEmpty(tradeOrigin)) {
      bundle.putString("com.garvatix.ifx.intent_extra.trade_origin", tradeOrigin);
    }
    if (!TextUtils.isEmpty(fromScreen)) {
      bundle.putString("from_screen", fromScreen);
    }
    TradeFragment tradeFragment = new TradeFragment();
    tradeFragment.setArguments(bundle);
    return tradeFragment;
  }

  /**
   * Receives the result of the delete issued by deleteNfaAssociatedOrdersIfNeed and forwards
   * errors, re-login and latency warnings to the fragment's own handlers.
   */
  private OrderResultListener deleteNfaOrderListener = new OrderResultListener() {
    @Override
    public Handler getHandler() {
      return TradeFragment.this.getHandler();
    }

    @Override
    public void onError(Throwable error) {
      TradeFragment.this.onError(error);
    }

    @Override
    public void handleException(ApiException e, byte serviceId) {
      TradeFragment.this.handleException(e, serviceId);
    }

    @Override
    public void logIn(int levelToStart, String reason) {
      TradeFragment.this.logIn(levelToStart, reason);
    }

    @Override
    public void showLatencyWarning() {
      TradeFragment.this.showLatencyWarning();
    }

    @Override
    public void orderResponse(final ApiTradeOrderResponseDTO response) {
      if (Common.isTradeSuccessful(response)) {
        // A successful delete refreshes open positions with updateNfaPositionsListener, whose
        // callback re-enters doTrade. An unknown trading account sends an empty account id.
        getController().requestOpenPositions(tradingAccount != null ? "" + tradingAccount.getTradingAccountId() : "", updateNfaPositionsListener);
      }else{
        // A failed delete ends the chain and shows the same decline dialog as a failed trade, once
        // runWithLookups lets the runnable run.
        lookupsHelper.runWithLookups(7, new Runnable() {
              @Override public void run() {
                String errorMessage = Common.orderErrorMessage(response, getResources(), getApplication().getApplicationLocale());
                tradeFailedDialog(R.string.error, errorMessage,
                    Common.isInsufficientFundRedCardsStatusReason(response)
                        && !TextUtils.isEmpty(Controller.getInstance().getHtmlAccountPageLink()),
                    response.getStatusReason());
              }
            });
      }
    }
  };
  LookupsHelper lookupsHelper;
  /**
   * Continues the delete-then-trade chain: each positions refresh calls doTrade again. Since
   * deleteNfaAssociatedOrdersIfNeed deletes at most one order per call, a stop and a limit can
   * take two passes before the trade itself is sent.
   */
  private OpenPositionsListener updateNfaPositionsListener = new OpenPositionsListener() {
    @Override public void updateOpenPositions(ApiTradeOrderDTO[] orderDTO) {
      doTrade();
    }

    @Override public Handler getHandler() {
      return TradeFragment.this.getHandler();
    }

    @Override public void onError(Throwable error) {
      TradeFragment.this.onError(error);
    }

    @Override public void updateOpenPosition(ApiTradeOrderDTO openPositionDTO) {}

    @Override public void handleException(ApiException e, byte serviceId) {
      TradeFragment.this.handleException(e, serviceId);
    }

    @Override public void logIn(int levelToStart, String reason) {
      TradeFragment.this.logIn(levelToStart, reason);
    }

    @Override public void showLatencyWarning() {
      TradeFragment.this.showLatencyWarning();
    }
  };

  /**
   * Shows the decline dialog and dismisses the spinner. Every way out of it (Cancel/OK, OK, Add
   * funds, or cancelling) clears isTradeAmendRequested, revalidates and lets quoteHelper restore
   * its state, so the ticket becomes usable again. The two-button variant with Add funds, which
   * opens the account page's funding section, is used only when the caller asks for it.
   */
  private AlertDialog tradeFailedDialog(int title, String message, boolean showAddFundsOption,
      int statusReason) {
    progressDialog.dismiss();
    if (showAddFundsOption) {
      tradeDialog = new TradeDialogBuilder(getMainActivity())
          .setLayout(R.layout.section_alert_dialog_two_buttons);
      tradeDialog.setDialogReason(1).setCanceledOnTouchOutside(false);

      tradeDialog.setNegativeButton(R.id.dialogButtonCancel, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          isTradeAmendRequested = false;

          enableButtonIfPossible();
          quoteHelper.restoreAfterError();

        }
      }).setNegativeButtonText(R.string.ok).setPositiveButton(R.id.dialogButtonOk,
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              isTradeAmendRequested = false;
              enableButtonIfPossible();
              quoteHelper.restoreAfterError();

              Intent intent = HTMLAccountPageActivity
                  .makeIntent(getContext(), "funding");
              getContext().startActivity(intent);
            }
          }).setPositiveButtonText(R.string.add_funds_label);

    } else {
      tradeDialog = new TradeDialogBuilder(getMainActivity())
          .setLayout(R.layout.section_alert_dialog_ok);
      tradeDialog.setDialogReason(1);
      tradeDialog.setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          isTradeAmendRequested = false;
          enableButtonIfPossible();
          quoteHelper.restoreAfterError();

        }
      });
    }
    // With statusReason 75 the message follows the heading after one line break. Any other value,
    // including the -1 passed for quote and streaming failures, wraps the message in the "reason"
    // format after a blank line.
    if (statusReason != 75) {
      tradeDialog.setTitle(title).setMessage(
          ResourceUtils.format(getContext(), R.string.sorry_your_trade_was_declined) + "\n\n"
              + ResourceUtils.format(getContext(), R.string.reason_colon_x, message));
    } else {
      tradeDialog.setTitle(title).setMessage(
          ResourceUtils.format(getContext(), R.string.sorry_your_trade_was_declined) + "\n"
              + message);

    }

    tradeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        isTradeAmendRequested = false;
        enableButtonIfPossible();
        quoteHelper.restoreAfterError();
      }
    });

    // Closes the trade timing that doTrade started, under the error key.
    AppAnalyzer.stop(
        AppAnalyzer.KEY_TRADE_DO,
        AppAnalyzer.KEY_TRADE_DO_ERROR,
        true
    );
    return tradeDialog.show();
  }

  /**
   * Takes the fill price from the first order in the response, so the response must carry at least
   * one order.
   */
  private void tradeSucceededDialog(ApiTradeOrderResponseDTO response) {
    tradeSucceededDialog(response.getOrderId(), info.getName(), fetchTradeDirection(),
        tradeQuantity.toPlainString(), roundPrice(response.getOrders()[0].getPrice()), true);
  }

  @Override
  public void tradeSucceededDialog(OrderDTO response) {
    tradeSucceededDialog(response.getOrderId(), info.getName(), fetchTradeDirection(),
        tradeQuantity.toPlainString(), roundPrice(response.getPrice()), true);
  }

  /**
   * Falls back to the plain double text when the market's decimal places are not an integer; for
   * example, 1.23456 is then shown unrounded as "1.23456".
   */
  private String roundPrice(double price) {
    String result;
    try {
      result =
          Common.roundPrice(price, Integer.parseInt(info.getPriceDecimalPlaces()));
    } catch (NumberFormatException ignored) {
      result = String.valueOf(price);
    }
    return result;
  }

  /**
   * Returns the localized label from the buy toggle alone, so any state other than buy checked
   * reads as sell.
   */
  public final String fetchTradeDirection() {
    int res = toggleButtonBuy.isChecked() ? R.string.buy : R.string.sell;
    return ResourceUtils.format(getContext(), res);
  }

  /**
   * The confirmation cannot be cancelled by touch. "View open positions" opens DealsListsActivity
   * and finishes the host. OK finishes the host and restarts it with its own intent, giving a
   * fresh ticket. Both callers pass true for isShowAlreadyOpenPositions.
   */
  private void tradeSucceededDialog(int refNum, String marketName, String direction,
      String size, String price, final boolean isShowAlreadyOpenPositions) {
    progressDialog.dismiss();
    tradeDialog = new TradeDialogBuilder(getMainActivity(),
        R.layout.dialog_trade_confirmation_template);
    tradeDialog.setLayout(R.layout.section_alert_dialog_trade_confirmation)
        .setDialogReason(3)
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (isShowAlreadyOpenPositions) {
              startActivity(createAfterTradeIntent(-1));
              getMainActivity().finish();
              AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_OK);
            }
          }
        }).setCancelable(false);
    ((TextView) tradeDialog.findView(R.id.trade_confirmation_ref_number)).setText("" + refNum);
    ((TextViewEx) tradeDialog.findView(R.id.trade_confirmation_market_name)).setText(marketName);
    ((TextView) tradeDialog.findView(R.id.trade_confirmation_direction)).setText(direction);
    ((TextView) tradeDialog.findView(R.id.trade_confirmation_quantity)).setText(size);
    ((TextView) tradeDialog.findView(R.id.trade_confirmation_price)).setText(price);
    tradeDialog.findView(R.id.viewOpenPositions).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (isShowAlreadyOpenPositions) {
          startActivity(createAfterTradeIntent(-1));
          getMainActivity().finish();
          AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_OK);
        }
      }
    });
    tradeDialog.findView(R.id.dialogButtonOk).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (isShowAlreadyOpenPositions) {
          getMainActivity().finish();
          getMainActivity().startActivity(getMainActivity().getIntent());
          AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_OK);
        }
      }
    });
    tradeDialog.show();

    //Localytics tagging.
    LocalyticsUtils.tagTradePlacedEvent(localyticEvent);

    boolean isTradeWithStops;
    // A trade counts as "with stop" only when the editor's first stop/limit pair has a stop. This
    // picks which success key closes the trade timing.
    ApiIfDoneDTO[] slOrder = sLEditor.getSLOrderPair();
    isTradeWithStops = (slOrder != null && slOrder.length > 0)
        && (slOrder[0].getStop() != null);

    if (isTradeWithStops) {
      AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_DO, AppAnalyzer.KEY_TRADE_DO_WITH_STOP_SUCCESSFUL, true);
    } else {
      AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_DO, AppAnalyzer.KEY_TRADE_DO_SUCCESSFUL, true);
    }
  }

  /**
   * For trade successful DMA market information
   *
   * @param text Information to be displayed
   */
  private void dmaTradeSucceededDialog(String text) {
    // Mirrors the regular success dialog for DMA markets, but shows only the server's status text
    // and runs its handlers unconditionally. OK also starts the deal-ticket performance
    // measurement again.
    progressDialog.dismiss();
    tradeDialog = new TradeDialogBuilder(getMainActivity(), R.layout.dialog_trade_confirmation_template);
    tradeDialog.setLayout(R.layout.section_alert_dialog_trade_dma_confirmation)
        .setDialogReason(3)
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            startActivity(createAfterTradeIntent(-1));
            getMainActivity().finish();
            AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_OK);
          }
        }).setCancelable(false);
    ((TextView) tradeDialog.findView(R.id.dialog_title)).setText(text);

    tradeDialog.findView(R.id.viewOpenPositions).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        startActivity(createAfterTradeIntent(-1));
        getMainActivity().finish();
        AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_OK);
      }
    });
    tradeDialog.findView(R.id.dialogButtonOk).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        getMainActivity().finish();
        getMainActivity().startActivity(getMainActivity().getIntent());
        AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_OK);
        Controller.getInstance().startPerformanceMeasuring(AppMetric.Type.DEAL_TICKET);
      }
    });
    tradeDialog.show();
  }

  /**
   * Starts the KEY_TRADE_OK timing, which the dialog handlers stop right after launching the
   * intent. The extra flag marks the deals list as opened after a trade.
   */
  protected Intent createAfterTradeIntent(int flags) {
    AppAnalyzer.start(AppAnalyzer.KEY_TRADE_OK);

    Intent intent = new Intent(getContext(), DealsListsActivity.class);
    intent.putExtra("afterTradeScreenFlag", true);
    return intent;
  }

  @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return buildLayout(inflater, savedInstanceState);
  }

  /**
   * Order matters here. Styled colours are read and recycled first. A missing market info is
   * replaced with an empty DTO so later calls do not fail on null. The editor is configured before
   * any listener can call into it. The direction from the arguments is applied only after the
   * toggle listeners are attached, so checking it runs the full direction update.
   */
  protected View buildLayout(LayoutInflater inflater, final Bundle savedInstanceState) {

    TypedArray styledAttrs =
        getActivity().obtainStyledAttributes(R.styleable.TradeStyledAttrs);
    textSelectedColor = styledAttrs.getColor(R.styleable.TradeStyledAttrs_tradeTextSelectedColor, Color.WHITE);
    textUpColor =
        styledAttrs.getColor(R.styleable.TradeStyledAttrs_valueUpColor, Color.WHITE);
    textDownColor =
        styledAttrs.getColor(R.styleable.TradeStyledAttrs_valueDownColor, Color.WHITE);

    slimArrowChangeUpColor = styledAttrs
        .getResourceId(R.styleable.TradeStyledAttrs_marketArrowSlimChangeUp, 0);
    slimArrowChangeDownColor = styledAttrs
        .getResourceId(R.styleable.TradeStyledAttrs_marketArrowSlimChangeDown, 0);
    // Recycling returns the TypedArray to the framework; all attribute values were copied into
    // fields before this.
    styledAttrs.recycle();
    info = (ApiMarketInformationDTO) getArguments().getSerializable(
        "com.garvatix.ifx.intent_extra.market_info");
    if (info == null) {
      info = new ApiMarketInformationDTO();
    }
    View list = inflater.inflate(R.layout.screen_trade_pure, null);
    slClickArea = list.findViewById(R.id.add_closing_order_click_area);
    sLEditor = (SLEditor) list.findViewById(R.id.trade_simple_sl_section);

    marginReq = (TextView) list.findViewById(R.id.margin_req);
    marginReqContainer = list.findViewById(R.id.margin_req_container);

    pipValueLabel = (TextView) list.findViewById(R.id.pip_value_label);
    pipValue = (TextView) list.findViewById(R.id.pip_value);

    expiresOnSection = list.findViewById(R.id.expires_on_section);
    expiresOnTextView = (TextView) list.findViewById(R.id.expiresOn);
    indicator = list.findViewById(R.id.indicator);
    stopEditText = ((PriceInputLayout) list.findViewById(R.id.StopPriceInputLayout)).getPriceEditTextLayout().getEditText();
    limitEditText = ((PriceInputLayout) list.findViewById(R.id.LimitPriceInputLayout)).getPriceEditTextLayout().getEditText();
    inputLayoutTradeQuantity = (TextInputLayout) list.findViewById(R.id.input_layout_trade_quantity);
    quantityEditText = (EditText) list.findViewById(R.id.quantityEditText);
    buyPriceTextView = (FlatPriceView) list.findViewById(R.id.BuyPriceTextView);
    sellPriceTextView = (FlatPriceView) list.findViewById(R.id.SellPriceTextView);
    autoRollover = (SwitchCompat) list.findViewById(R.id.AutoRolloverCheckBox);
    acceptQuoteLayout = list.findViewById(R.id.acceptQuoteLayout);

    toggleButtonBuy = (ToggleButton) list.findViewById(R.id.RadioButtonBuy);
    toggleButtonSell = (ToggleButton) list.findViewById(R.id.RadioButtonSell);

    sellPriceDirectionArrow = (ImageView) list.findViewById(R.id.sell_price_direction_arrow);
    buyPriceDirectionArrow = (ImageView) list.findViewById(R.id.buy_price_direction_arrow);

    spreadTextView = (TextView) list.findViewById(R.id.spread_text_view);
    quoteExpiresTimeView = (TextView) list.findViewById(R.id.quote_expires_time);
    acceptQuote = (Button) list.findViewById(R.id.acceptQuote);
    root = list.findViewById(R.id.root);

    addClosingOrderIconView = (ImageView) list.findViewById(R.id.add_closing_order_icon);
    addClosingOrderTitleView = (TextView) list.findViewById(R.id.add_closing_order_title);
    pipValueLabel.setText(Common.isFXMarket(info) ? R.string.pip_value_colon
        : R.string.point_value_colon);
    // The advanced stop/limit mode comes from the default shared preferences. onResume reads it
    // again so a change made in settings applies on return.
    boolean isSLAdvanced = PreferenceManager.getDefaultSharedPreferences(getContext())
        .getBoolean("preference_default_advanced_stops_limits_enabled", false);
    sLEditor.setEmptyValuesAsErrors(false);
    sLEditor.setMarketInfo(info);
    sLEditor.setValidationResultListener(this);
    sLEditor.setAdvancedMode(isSLAdvanced);
    sLEditor.setNeedToAppendPnlMinusSign(true);
    expiresOnSection.setVisibility(View.GONE);
    selector = new PlaneMarketStatusSelector(getContext());
    holder = new IconHolder((ImageView)list.findViewById(R.id.market_status));
    try {
      decimalPlaces = Integer.parseInt(info.getPriceDecimalPlaces());
    } catch (NumberFormatException e) {
      Log.w(TAG, "Could not parse info.getPriceDecimalPlaces(): "
          + info.getPriceDecimalPlaces());
      decimalPlaces = 0;
    }
    sLEditor.setDecimalPlaces(decimalPlaces);
    if (info.getExpiryUtc() != null) {
      expiresOnTextView.setText(Common.formatDate(info.getExpiryUtc().getTime(), getContext()));
    }
    hideExpiredOnIfNeed();
    // Tapping the closing-order header toggles the editor. Collapsing clears the entered values
    // only when associated orders are not allowed; otherwise the values survive a collapse.
    slClickArea.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        boolean isExpand = sLEditor.getVisibility() != View.VISIBLE;
        expandSLSectionVisibility(isExpand, !Controller.getInstance().isAssociatedOrdersAllowed());
      }
    });
    // Both price views start in the "down" colour and keep their background.
    // updatePriceDirectionState recolours them on every price or direction change.
    buyPriceTextViewWrapper = new FlatPriceViewWrapper(buyPriceTextView);
    ((FlatPriceViewWrapper)buyPriceTextViewWrapper).setKeepBackground(true);
    buyPriceTextViewWrapper.setTextColor(textDownColor);
    sellPriceTextViewWrapper = new FlatPriceViewWrapper(sellPriceTextView);
    ((FlatPriceViewWrapper)sellPriceTextViewWrapper).setKeepBackground(true);
    sellPriceTextViewWrapper.setTextColor(textDownColor);

    list.findViewById(R.id.autorollover_section).setVisibility(info.isAllowRollover() ? View.VISIBLE : View.GONE);
    // Auto-rollover stays disabled until marketUpdated sees a status summary of 0.
    autoRollover.setEnabled(false);
    acceptQuoteLayout.setVisibility(View.INVISIBLE);

    doTradeButton = (ClickButton) list.findViewById(R.id.DoTradeButton);
    Button cancelQuoteButton = (Button) list.findViewById(R.id.cancelQuote);

    // Revalidates on every key event. Returning false lets the edit text still handle the key
    // itself.
    quantityEditText.setOnKeyListener(new View.OnKeyListener() {
      public boolean onKey(View view, int keyCode, KeyEvent event) {
        enableButtonIfPossible();
        return false;
      }
    });
    if(getArguments().containsKey("com.garvatix.ifx.intent_extra.quantity_amount")){
      // This prefill happens before the text watchers are attached, so it neither triggers a
      // margin request nor changes the stop/limit quantity at this point.
      Common.setText(quantityEditText, Common.formatQuantity(getArguments().getDouble("com.garvatix.ifx.intent_extra.quantity_amount", 0.0)));
    }
    TextWatcher validationWatcher = new TextWatcher() {
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void afterTextChanged(Editable s) {
        enableButtonIfPossible();
      }
    };

    // The tag on a field marks it as touched; validate shows quantity errors only once the tag is
    // set. The listener does nothing while the closing-order area is disabled, which is the
    // option-market case. Leaving the stop field also runs the editor's own validation.
    View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!slClickArea.isEnabled()) return;
        if (!hasFocus) {
          if (v.equals(quantityEditText)) {
            quantityEditText.setTag(true);
            validate();
          }
        }
        if (!Common.isOptionMarket(info) && v != null) {
          if (v.equals(stopEditText)) {
            if (!hasFocus) {
              stopEditText.setTag(true);
              sLEditor.validate();
            }
          }
          if (v.equals(limitEditText)) {
            if (!hasFocus) {
              limitEditText.setTag(true);
            }
          }

        }
      }
    };

    quantityEditText.addTextChangedListener(validationWatcher);
    // Every quantity edit reschedules the margin simulation, pushes the resulting order quantity
    // to the editor and, with associated orders, recomputes the closing side from the net
    // position.
    quantityEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        requestMarginReq();
        updateSLQuantity();
        if (getController().isAssociatedOrdersAllowed()) {
          setSLDirectionForNFA(toggleButtonSell.isChecked() ? "sell" : "buy", getQuantity());
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

      @Override
      public void afterTextChanged(Editable s) { }
    });
    quantityEditText.setOnFocusChangeListener(focusChangeListener);
    sLEditor.addOnFocusChangeListener(focusChangeListener);

    quantityEditText.setHint(getString(R.string.minimum_x, Common.getQuantityLowThresholdAsString(info)));
    // When nothing was prefilled, restores the last quantity that doTrade stored for this market.
    // Unlike the earlier prefill, this setText fires the watchers.
    if (TextUtils.isEmpty(quantityEditText.getText().toString())) {
      String qty = Controller.getInstance().getMarketQuantities(info.getMarketId() + "");
      if (!TextUtils.isEmpty(qty)) {
        quantityEditText.setText(qty);
      }
    }
    doTradeButton.setEnabled(false);
    View.OnClickListener tradeBtnClickListener = new View.OnClickListener() {
      @Override public void onClick(View v) {
        doTrade();
      }
    };

    doTradeButton.setOnClickListener(tradeBtnClickListener);
    // A tap on the disabled button marks the quantity as touched and forces editor validation, so
    // the errors that explain why trading is blocked become visible.
    doTradeButton.setOnDisabledClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        quantityEditText.setTag(true);
        sLEditor.setForceValidation(true);
        validate();
      }
    });

    // Makes the two toggles act as a radio pair: checking buy clears sell, and unchecking buy
    // while sell is also unchecked re-checks buy. The stop/limit side is the opposite of the
    // trade, or is derived from the net position when associated orders are allowed.
    toggleButtonBuy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          toggleButtonSell.setChecked(false);
          enableButtonIfPossible();
          if (getController().isAssociatedOrdersAllowed()) {
            setSLDirectionForNFA("buy", getQuantity());
          } else {
            setSLDirection("sell");
          }
        } else if (!isChecked && !toggleButtonSell.isChecked()) {
          toggleButtonBuy.setChecked(true);
        }
        requestMarginReq();
        updateDirectionArrowState();
        updatePriceDirectionState();
        updateSLQuantity();
      }
    });

    // Same radio logic as the buy toggle, mirrored. Checking sell points the closing orders at
    // buy, or at the net-position side in associated-orders mode.
    toggleButtonSell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          toggleButtonBuy.setChecked(false);
          enableButtonIfPossible();
          if (getController().isAssociatedOrdersAllowed()) {
            setSLDirectionForNFA("sell", getQuantity());
          } else {
            setSLDirection("buy");
          }
        } else if (!isChecked && !toggleButtonBuy.isChecked()) {
          toggleButtonSell.setChecked(true);
        }
        requestMarginReq();
        updateDirectionArrowState();
        updatePriceDirectionState();
        updateSLQuantity();
      }
    });

    // Applies the market's side restrictions before preselecting a direction, so a side disabled
    // by limit-up, limit-down, long-only or close-only is never preselected from the arguments.
    setEnabledBuySellButtons(true);
    if ("buy".equals(getArguments()
        .getString("com.garvatix.ifx.intent_extra.trade_direction")) && toggleButtonBuy.isEnabled()) {
      toggleButtonBuy.setChecked(true);
    } else if ("sell".equals(getArguments()
        .getString("com.garvatix.ifx.intent_extra.trade_direction")) && toggleButtonSell.isEnabled()) {
      toggleButtonSell.setChecked(true);
    }
    // Disabling the button before resubmitting stops a second tap from sending the quote twice.
    // The order goes out with the quote id stored by refillQuottedOrderRequest.
    acceptQuote.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        acceptQuote.setEnabled(false);
        quoteHelper.stopAcceptQuoteTimer();
        doTrade();
      }
    });

    cancelQuoteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        cancelQuote();
      }
    });

    // The spinner is created only once per fragment instance, even when the view is rebuilt. It
    // ignores a single back press; its cancel listener forwards to the activity's back handling.
    if (progressDialog == null) {
      progressDialog = new CheckableProgressDialog(getMainActivity());
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setMessage(getResources().getText(R.string.your_request_is_being_processed));
      progressDialog.setCancelable(false);
      progressDialog.setDoubleBackApproach(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          getMainActivity().onBackPressed();
        }
      });
    }

    quoteHelper = new QuoteModeHelper(getMainActivity(), this);
    quoteHelper.setMarketInformation(info);
    dealerWatchListHelper = new DealerWatchListHelper(this);

    hedgeCheckBox = (SwitchCompat) list.findViewById(R.id.TradeHedgeCheckBox);
    // The hedge switch is shown and preset from preferences only when both AOP and hedging are
    // allowed. Otherwise it keeps its inflated state, which completeFillOrderRequest still reads.
    if (getController().allowAOP() && getController().allowHedge()) {
      boolean isHedgeEnabled = PreferenceManager.getDefaultSharedPreferences(getContext())
          .getBoolean("preference_default_hedge_settings", false);
      hedgeCheckBox.setChecked(isHedgeEnabled);
      list.findViewById(R.id.hedge_section).setVisibility(View.VISIBLE);
      list.findViewById(R.id.HedgeInfoButton).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View infoButton) {
          new CustomAlertDialogBuilder(getMainActivity())
              .setLayout(R.layout.section_alert_dialog_ok)
              .setTitle(R.string.information)
              .setMessage(R.string.trade_will_hedge)
              .setPositiveButton(R.id.dialogButtonOk, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
              })
              .show();
        }
      });
    }
    sellPriceTextView.setClickable(true);
    sellPriceTextView.setOnClickListener(new PriceClickListener(toggleButtonSell));
    buyPriceTextView.setClickable(true);
    buyPriceTextView.setOnClickListener(new PriceClickListener(toggleButtonBuy));

    // isMarketsAvailable is true when the first marketUpdate is received this ensures we do not have trade before the price is retrieved
    isMarketsAvailable = info != null;
    boolean isAllowAOP = getController().isAssociatedOrdersAllowed();
    applyMarketInfo(info);
    // Option markets get no closing orders at all. In associated-orders mode the editor is sized
    // to the net quantity and expanded if configured. Otherwise the header is enabled and
    // expansion follows the same setting.
    if (Common.isOptionMarket(info)) {
      sLEditor.setVisibility(View.GONE);
      slClickArea.setEnabled(false);
    } else if (isAllowAOP) {
      updateSLQuantity();
      if (sLEditor.getVisibility() == View.GONE && Controller.getInstance().isExpandClosingOrders()) {
        expandSLSectionVisibility(true, false);
      }
    } else {
      slClickArea.setEnabled(true);
      expandSLSectionVisibility(Controller.getInstance().isExpandClosingOrders(), false);
    }
    return list;
  }

  /**
   * In associated-orders mode the editor is expanded exactly when it already holds values. In
   * every mode it receives the resulting order quantity rather than the raw entry.
   */
  private void updateSLQuantity() {
    if (Controller.getInstance().isAssociatedOrdersAllowed()){
      slClickArea.setEnabled(true);
      expandSLSectionVisibility(!sLEditor.areSLValuesEmpty(), false);
    }
    sLEditor.setQuantity(getOrderQuantity());
  }

  /**
   * Allows deleting an associated order unless the trade is opposite to the existing position and
   * larger than it. For example, a sell position of 10 with a buy of 4 leaves 6, which is allowed;
   * a buy of 12 leaves -2, which is refused. Any exception, such as no position or no account,
   * allows the delete.
   */
  private boolean nfaAllowsToDeleteOrder() {
    if (!Controller.getInstance().isAssociatedOrdersAllowed()) {
      return true;
    }
    try {
      OpenPositionsAdapterAmalgamatedDTO nfaPosition = getController().getNfaPosition(getMarketId(), tradingAccount.getTradingAccountId()+"");
      String direction = toggleButtonSell.isChecked() ? "sell" : "buy";
      if (direction.equalsIgnoreCase(nfaPosition.getDirection())) {
        return true;
      }
      // reject if there is nfa
      return nfaPosition.getQuantity() - getQuantity() >= -Common.EPS;
    } catch (Exception ignored) {
      return true;
    }
  }

  private double getQuantity() {
    return tradeQuantity != null ? tradeQuantity.doubleValue() : 0;
  }

  /**
   * Computes the quantity of the resulting position: a trade in the same direction adds to the
   * position and an opposite trade subtracts, taking the absolute value. For a buy position of 5
   * and a sell of 8 this gives 3. When the result is within EPS of zero, as with a sell of exactly
   * 5, it returns -1.
   */
  private double getOrderQuantity(){
    if (getController().isAssociatedOrdersAllowed()) {
      OpenPositionsAdapterAmalgamatedDTO nfaPosition = getController().getNfaPosition(getMarketId(), tradingAccount != null ? tradingAccount.getTradingAccountId() +"": "");
      if (nfaPosition == null) {
        return getQuantity() ;
      } else {
        int n = getDirection().equalsIgnoreCase(nfaPosition.getDirection()) ? 1 : -1;
        double d = Math.abs(getQuantity() + n * getController().getNfaPositionQuantity(getMarketId(), tradingAccount != null ? tradingAccount.getTradingAccountId() +"": "")) <= Common.EPS ? -1 : Math.abs(getQuantity() + n * getController().getNfaPositionQuantity(getMarketId(), tradingAccount != null ? tradingAccount.getTradingAccountId() +"": ""));
        return d;
      }
    }
    return getQuantity();
  }

  /**
   * Collapsing clears values only when asked. The header icon and title switch between the add and
   * remove wording, and between the associated and closing variants. Revalidation is needed
   * because validate checks the editor only while it is visible.
   */
  private void expandSLSectionVisibility(boolean isExpand, boolean isNeedToClear) {
    if (!isExpand && isNeedToClear) {
      sLEditor.clearSLValues();
    }
    sLEditor.setVisibility(isExpand ? View.VISIBLE : View.GONE);
    addClosingOrderIconView.setImageResource(
        isExpand ? R.drawable.ic_delete : R.drawable.ic_button_plus);
    int id = Controller.getInstance().isAssociatedOrdersAllowed() ? R.string.add_associated_orders : R.string.add_closing_orders;
    int text = Controller.getInstance().isAssociatedOrdersAllowed() ? R.string.associated_orders : R.string.remove_closing_orders;
    addClosingOrderTitleView.setText(isExpand ? text : id);
    enableButtonIfPossible();
  }

  private void requestMarginReq() {
    // Hides the old margin first so a stale figure is never shown for a new quantity or direction.
    // Nothing is scheduled without a direction or when the quantity is outside the market's
    // thresholds; a non-numeric entry parses to -1 and is stopped here too.
    fetchEditTextValues();

    setMarginReqVisible(false);
    if (!(toggleButtonSell.isChecked() || toggleButtonBuy.isChecked())) {
      return;
    }
    //ensure quantity is in range for margin runnable too
    if (tradeQuantity.doubleValue() < Common.getQuantityLowThreshold(info)
        || tradeQuantity.doubleValue() > Common.getQuantityHighThreshold(getDirection(), info)) {
      return;
    }
    quantityEditText.removeCallbacks(MarginReqRunnable);
    quantityEditText.postDelayed(MarginReqRunnable, MARGIN_REQ_RUNNABLE_DELAY_MS);
  }

  /**
   * Also runs from onPause. It clears the quantity, ends the in-flight state, tells quoteHelper to
   * cancel, and replaces the request object. It then restores the stored quantity and asks for a
   * fresh price so the new request gets its bid and offer.
   */
  private void cancelQuote() {
    clearEnteredData();
    isTradeAmendRequested = false;
    enableButtonIfPossible();
    quoteHelper.cancelQuote();
    orderRequest = new NewTradeOrderRequestDTO();
    String qty = Controller.getInstance().getMarketQuantities(info.getMarketId() + "");
    if (!TextUtils.isEmpty(qty)) {
      quantityEditText.setText(qty);
    }
    requestPrice();
  }

  private void clearEnteredData() {
    quantityEditText.setText("");
  }

  /**
   * Starts from the account that matches the market's settings type. With multiple accounts, the
   * session's current account overrides it when it can be found. In associated-orders mode it then
   * reloads the existing orders and the closing side for that account.
   */
  private void updateTradingAccount(String accountId) {
    tradingAccount = getController().getTradingAccount(info.getMarketSettingsTypeId());
    if (getController().isMultipleAccount()) {
      ApiTradingAccountDTO tradingAccountBySettingsTypeId =
          getController().findTradingAccountById(accountId);
      if (tradingAccountBySettingsTypeId != null) {
        tradingAccount = tradingAccountBySettingsTypeId;
      }
    }
    if (getController().isAssociatedOrdersAllowed()) {
      updateAssociatedOrdersInfo();
      setSLDirectionForNFA(toggleButtonSell.isChecked() ? "sell" : "buy", getQuantity());
    }
  }

  /**
   * Loads the existing associated orders for this market and account into the editor and resizes
   * them. Nothing changes when there are none.
   */
  private void updateAssociatedOrdersInfo() {
    ApiIfDoneDTO ifDoneDto = getController().getNfaIfDones(info.getMarketId(), tradingAccount !=
        null ? tradingAccount.getTradingAccountId() +"": "");
    if (ifDoneDto != null) {
      sLEditor.setOrders(ifDoneDto);
      updateSLQuantity();
    }
  }

  /**
   * The market's flags take precedence over the enabled argument: limit-up or long-only always
   * disables sell, and limit-down or close-only always disables buy.
   */
  protected void setEnabledBuySellButtons(boolean enabled) {
    // disable sell button when LimitUp or LongPositionOnly
    if (info.getLimitUp() == true || info.getLongPositionOnly() == true) {
      toggleButtonSell.setEnabled(false);
    } else {
      toggleButtonSell.setEnabled(enabled);
    }
    // disable buy button when LimitDown or CloseOnly
    if (info.getLimitDown() == true || info.getCloseOnly() == true) {
      toggleButtonBuy.setEnabled(false);
    } else {
      toggleButtonBuy.setEnabled(enabled);
    }
  }

  private void hideExpiredOnIfNeed() {
    // The expiry row stays hidden for 24-hour markets or when there is no expiry; buildLayout
    // hides it before this check in any case.
    if (info.getMarket24H() || info.getExpiryUtc() == null) {
      expiresOnSection.setVisibility(View.GONE);
    }
  }

  /**
   * Replaces the lookups helper and the request object and registers the three listeners. It then
   * marks prices unavailable so trading waits for a fresh update for the resolved account, and
   * resumes quotes.
   */
  @Override
  public void onResume() {
    super.onResume();
    if (lookupsHelper != null) {
      lookupsHelper.dismiss();
    }
    lookupsHelper = new LookupsHelper(getMainActivity());
    orderRequest = new NewTradeOrderRequestDTO();
    getController().addOrderStreamingListener(this);
    getController().addOrderResultListener(deleteNfaOrderListener);
    getController().addOpenPositionsListener(updateNfaPositionsListener);

    isMarketsAvailable = false;
    updateTradingAccount(getMainActivity().getSessionSettings().getCurrentAccountId());
    quoteHelper.resumeQuotes();
    updateTimeDateFields();
    boolean isSLAdvanced = PreferenceManager.getDefaultSharedPreferences(getContext())
        .getBoolean("preference_default_advanced_stops_limits_enabled", false);
    sLEditor.setAdvancedMode(isSLAdvanced);
    updateSLQuantity();
  }

  /**
   * Cancels any open quote and clears the quantity before unregistering the listeners that
   * onResume added, so no callback reaches the fragment while it is paused.
   */
  @Override
  public void onPause() {
    super.onPause();
    cancelQuote();
    if (lookupsHelper != null) {
      lookupsHelper.dismiss();
    }
    getController().removeOrderStreamingListener(this);
    getController().removeOrderResultListener(deleteNfaOrderListener);
    getController().removeOpenPositionsListener(updateNfaPositionsListener);

    sLEditor.hidePopUps();
  }

  protected void updateTimeDateFields() {
    if (info == null || info.getExpiryUtc() == null) {
      return;
    }
    expiresOnTextView.setText(Common.formatDate(info.getExpiryUtc().getTime(), getContext()));
  }

  /**
   * For example, "2.5" gives 2.5, while "" or "abc" gives -1, which later fails the low-threshold
   * checks.
   */
  private void fetchEditTextValues() {
    try {
      tradeQuantity = new BigDecimal(quantityEditText.getText().toString());
    } catch (NumberFormatException e) {
      tradeQuantity = new BigDecimal(-1);
    }
  }

  private void enableButtonIfPossible() {
    if (doTradeButton != null) {
      doTradeButton.setEnabled(validate());
    }
  }

  /**
   * Checks in order: quantity range, then the editor's validity if it is visible, then a selected
   * direction, then price availability and that no request is in flight. It also refreshes
   * tradeQuantity and sets or clears the quantity error, so calling it has side effects on the UI.
   */
  private boolean validate() {
    fetchEditTextValues();

    if (info == null) {
      return false;
    }

    boolean isSLValid = true;
    if (sLEditor.getVisibility() == View.VISIBLE) {
      isSLValid = sLEditor.isValid();
    }

    boolean isQuantityErrorLow =
        tradeQuantity.compareTo(new BigDecimal(Common.getQuantityLowThresholdAsString(info)))
            < 0;
    // The high threshold depends on the selected direction and is evaluated only when the low
    // check passed, so only one error message can appear.
    boolean isQuantityErrorHigh = !isQuantityErrorLow && tradeQuantity.compareTo(
        new BigDecimal(
            Common.getQuantityHighThresholdAsString(getDirection(), info))) > 0;

    if (isQuantityErrorLow || isQuantityErrorHigh) {
      // The error is shown only after the field was touched (tag set by focus loss, keyboard hide
      // or a disabled-button tap). Untouched fields are rejected silently.
      if (quantityEditText.getTag() != null) {
        setMarginReqVisible(false);
        inputLayoutTradeQuantity.setError(isQuantityErrorLow ? getString(R.string.min_quantity_error, Common.getQuantityLowThresholdAsString(info)):
            getString(R.string.max_quantity_error, Common.getQuantityHighThresholdAsString(getDirection(), info)));
      }
      return false;
    } else {
      inputLayoutTradeQuantity.setError(null);
    }

    if (!isSLValid) {
      return false;
    }

    if (!(toggleButtonBuy.isChecked() || toggleButtonSell.isChecked())) {
      return false;
    }
    // Requires that a price update has arrived and that the request holds non-negative bid and
    // offer values. These come from marketUpdated or refillQuottedOrderRequest.
    return isMarketsAvailable
        && orderRequest != null
        && orderRequest.getBidPrice() >= 0
        && orderRequest.getOfferPrice() >= 0
        && !isTradeAmendRequested;
  }

  private String getDirection(){
    return toggleButtonBuy.isChecked() ? "buy" : "sell";
  }

  /**
   * In prelogin mode it prompts for login. When disconnected it feeds a synthesized network-error
   * response through orderResponse, so the normal failure dialog appears. When connected it starts
   * the timing and the spinner before anything else.
   */
  private void doTrade() {
    if (Controller.getInstance().isPreloginMode()) {
      ActivityHelper.showLoginPrompt(getMainActivity(), R.string.login_prompt_trade);
    } else if (!getController().isConnected()) {
      orderResponse(Common.generateNetworkErrorResponse(0));
      getMainActivity().flashConnectionState();
    } else {
      AppAnalyzer.start(AppAnalyzer.KEY_TRADE_DO);

      progressDialog.show();

      // When an associated order has to be deleted first, the trade is not sent now. The spinner
      // stays up, and the delete listener's positions refresh calls doTrade again.
      if (deleteNfaAssociatedOrdersIfNeed()) {
        return;
      }
      // Marking the request in flight before sending keeps the button disabled until a response or
      // error clears the flag.
      isTradeAmendRequested = true;
      enableButtonIfPossible();

      completeFillOrderRequest();
      getController().requestNewTradeOrder(orderRequest, info.isDma(), this);
      Controller.getInstance().startPerformanceMeasuring(AppMetric.Type.DEAL_TIME);

      if (getArguments().containsKey("com.garvatix.ifx.intent_extra.trade_origin")) {
        getArguments().getString("com.garvatix.ifx.intent_extra.trade_origin");
      }
      // reset the first-trade-after-notification flags
      SessionSettings sessionSettings = getMainActivity().getSessionSettings();
      // Either first-trade-after-notification flag is reset by the same call.
      if (sessionSettings.isFirstDirectTradeAfterNotification()) {
        sessionSettings.resetFirstTradeAfterNotificationFlags();
      } else if (sessionSettings.isFirstIndirectTradeAfterNotification()) {
        sessionSettings.resetFirstTradeAfterNotificationFlags();
      }
      // Remembers the entered text for this market so later tickets and cancelQuote can prefill
      // it.
      getController().putMarketQuantity(orderRequest.getMarketId() +"", quantityEditText.getText().toString());
      isRequestFinished = false;
    }
  }

  /**
   * Compares the stored associated orders with the editor. A stop or limit counts as removed when
   * there is no pair, or when the pair's order is null or has quantity 0. An empty, non-null pair
   * array counts as neither removed. The stop is handled before the limit, and at most one delete
   * is sent per call; it returns true when a delete was sent.
   */
  private boolean deleteNfaAssociatedOrdersIfNeed() {
    ApiIfDoneDTO ifDoneDto = getController().getNfaIfDones(info.getMarketId(), tradingAccount !=
        null ? tradingAccount.getTradingAccountId() +"": "");
    ApiIfDoneDTO[] slOrderPair = sLEditor.getSLOrderPair();
    if (ifDoneDto == null) {
      return false;
    }
    ApiStopLimitOrderDTO stopOrderDTO = ifDoneDto.getStop();
    ApiStopLimitOrderDTO limitOrderDTO = ifDoneDto.getLimit();
    boolean hasSLOrderPair = slOrderPair != null && slOrderPair.length > 0;
    // the stop / limit is to be removed when no SL pair exists or its order is missing or has zero quantity
    boolean isStopRemoved = slOrderPair == null || (hasSLOrderPair && (slOrderPair[0].getStop() == null || slOrderPair[0].getStop().getQuantity() == 0));
    boolean isLimitRemoved = slOrderPair == null || (hasSLOrderPair && (slOrderPair[0].getLimit() == null || slOrderPair[0].getLimit().getQuantity() == 0));

    if (stopOrderDTO != null && isStopRemoved && nfaAllowsToDeleteOrder()) {
      sLEditor.setStopOrder(null);
      getController().requestDeleteOrder(stopOrderDTO.getOrderId(),  String.valueOf(stopOrderDTO.getTradingAccountId()), info.isDma(), deleteNfaOrderListener);
      return true;
    } else if (limitOrderDTO != null && isLimitRemoved && nfaAllowsToDeleteOrder()) {
      sLEditor.setLimitOrder(null);
      getController().requestDeleteOrder(limitOrderDTO.getOrderId(), String.valueOf(limitOrderDTO.getTradingAccountId()), info.isDma(), deleteNfaOrderListener);
      return true;
    }
    return false;
  }

  /**
   * Runs from the debounced runnable; a null activity means the fragment is no longer attached. It
   * writes the current form into the same orderRequest that doTrade submits.
   */
  private void simulateTrade() {
    ThemeLanguageAwareActivity activity = getMainActivity();
    if (activity == null) {
      return;
    } else if (!getController().isConnected()) {
      activity.flashConnectionState();
      return;
    }

    AppAnalyzer.start(AppAnalyzer.KEY_TRADE_MARGIN);

    completeFillOrderRequest();
    getController().requestSimulateTrade(orderRequest, this);
  }

  private void completeFillOrderRequest() {
    // Copies the form into the shared request. The trading account must already be resolved, since
    // its id is read without a null check.
    orderRequest.setDirection(toggleButtonBuy.isChecked() ? "buy" : "sell");
    orderRequest.setAutoRollover(autoRollover.isChecked());
    orderRequest.setMarketId(info.getMarketId());
    orderRequest.setQuantity(tradeQuantity.doubleValue());

    if (hedgeCheckBox.isChecked()) {
      orderRequest.setPositionMethodId(2);// 2 - Hedge
    } else {
      orderRequest.setPositionMethodId(1);
    }
    orderRequest.setTradingAccountId(tradingAccount.getTradingAccountId());

    ApiIfDoneDTO[] slOrderPair = sLEditor.getSLOrderPair();

    // With the editor hidden, existing orders (id greater than 0) are kept with quantity 0 while
    // never-sent ones are dropped from the pair.
    if (sLEditor.getVisibility() != View.VISIBLE && slOrderPair != null && slOrderPair.length > 0){
      ApiStopLimitOrderDTO limitOrder = slOrderPair[0].getLimit();
      if (limitOrder != null) {
        if (limitOrder.getOrderId() > 0) {
          limitOrder.setQuantity(0);
        } else {
          slOrderPair[0].setLimit(null);
        }
      }

      ApiStopLimitOrderDTO stopOrder = slOrderPair[0].getStop();
      if (stopOrder != null) {
        if (stopOrder.getOrderId() > 0) {
          stopOrder.setQuantity(0);
        } else {
          slOrderPair[0].setStop(null);
        }
      }
    }

    orderRequest.setIfDone(sLEditor.getSLOrderPair());
    // The stop and limit must carry the same trading account as the trade itself.
    if (orderRequest.getIfDone() != null && orderRequest.getIfDone().length > 0) {
      if (orderRequest.getIfDone()[0].getLimit() != null) {
        orderRequest.getIfDone()[0].getLimit().setTradingAccountId(tradingAccount.getTradingAccountId());
      }
      if (orderRequest.getIfDone()[0].getStop() != null) {
        orderRequest.getIfDone()[0].getStop().setTradingAccountId(tradingAccount.getTradingAccountId());
      }
    }

    orderRequest.setOrigin(Controller.getInstance().getOrigin(hedgeCheckBox.isChecked()));

    // The analytics event is built only when the ticket was opened with "from_screen". Its
    // direction uses capitalized labels, unlike the request.
    if (getArguments() != null && getArguments().containsKey("from_screen")) {
      localyticEvent = new MarketEventDto();
      localyticEvent.setSource(getArguments().getString("from_screen"));
      localyticEvent.setDirection(toggleButtonBuy.isChecked() ? "Buy" : "Sell");
      localyticEvent.setType(info.getName());
    }
  }

  /**
   * The argument is the closing-order side: a buy closing order is priced from the offer and a
   * sell from the bid. In associated-orders mode the conversion price is blended with the existing
   * position by getNfaPrice.
   */
  private void setSLDirection(String direction) {
    boolean isBuy = "buy".equalsIgnoreCase(direction);
    double sLDefaultValue = isBuy ? offerPrice : bidPrice;
    double sLetPrice = isBuy ? offerPrice : bidPrice;
    sLEditor.setDirection(direction);
    sLEditor.updatePrice(sLDefaultValue);
    sLEditor.updateEstimatePrice(sLetPrice);
    if (Controller.getInstance().isAssociatedOrdersAllowed()) {
      sLEditor.setConversionPrice(getNfaPrice(getDirection(), sLDefaultValue, getQuantity()));
    }
  }

  private void setSLDirectionForNFA(String direction, double quantity) {
    // Uses the side opposite to the net direction. For example, a sell position of 10 with a buy
    // of 4 keeps the net side sell as long as 6 is not below Common.EPS, so the closing orders
    // become buy.
    setSLDirection("buy".equalsIgnoreCase(getNFADirection(direction, quantity)) ? "sell" : "buy");
  }

  @Override
  public void marketUpdated(StreamingPriceDTO bean) {
    if (!isAdded()) {
      return;
    }
    if (bean.getMarketId() != info.getMarketId()) {
      return;
    }
    streamingPriceBean = quoteHelper.adjustPrice(bean);
    isMarketsAvailable = true;
    String direction;
    if (Controller.getInstance().isAssociatedOrdersAllowed()) {
      direction = getDirection();
    } else {
      direction = getNFADirection(getDirection(), getQuantity());
    }
    boolean isSell = "sell".equalsIgnoreCase(direction);
    // A sell side takes the bid and a buy side the offer, for both the default and the estimate
    // price.
    double sLDefaultValue = isSell ? streamingPriceBean.getBid() : streamingPriceBean.getOffer();
    double sLetPrice = isSell ? streamingPriceBean.getBid() : streamingPriceBean.getOffer();
    sLEditor.updatePrice(sLDefaultValue);
    sLEditor.updateEstimatePrice(sLetPrice);
    if (Controller.getInstance().isAssociatedOrdersAllowed()) {
      sLEditor.setConversionPrice(getNfaPrice(getDirection(), sLDefaultValue, getQuantity()));
    }
    bidPrice = streamingPriceBean.getBid();
    offerPrice = streamingPriceBean.getOffer();
    if (orderRequest != null) {
      orderRequest.setBidPrice(streamingPriceBean.getBid());
      orderRequest.setOfferPrice(streamingPriceBean.getOffer());
      orderRequest.setAuditId(streamingPriceBean.getAuditId());
    }
    boolean need2UseZoom = Common.isFXMarket(info) && !Common.isOptionMarket(info);
    sellPriceTextView.setUseZoom(need2UseZoom);
    buyPriceTextView.setUseZoom(need2UseZoom);
    // The buy view shows the offer and the sell view the bid, rounded to the market's decimal
    // places.
    Common.applyPriceToView(streamingPriceBean.getOffer(), buyPriceTextView, decimalPlaces);
    Common.applyPriceToView(streamingPriceBean.getBid(), sellPriceTextView, decimalPlaces);
    enableButtonIfPossible();
    updatePriceDirectionState();
    // Rollover can be toggled only while the status summary is 0.
    autoRollover.setEnabled(streamingPriceBean.getStatusSummary() == 0);
    spreadTextView.setText(Common.calculateSpread(info, streamingPriceBean));
    sellPriceDirectionArrow.setImageResource(
        streamingPriceBean.getBidDirection() > 0 ? slimArrowChangeUpColor
            : slimArrowChangeDownColor);
    buyPriceDirectionArrow.setImageResource(
        streamingPriceBean.getOfferDirection() > 0 ? slimArrowChangeUpColor
            : slimArrowChangeDownColor);
    // The stop/limit reference uses the opposite side of the raw, unadjusted bean: the offer for a
    // sell and the bid for a buy.
    if ("sell".equals(getDirection())) {
      sLEditor.updateStopLimitPrice(bean.getOffer());
    } else {
      sLEditor.updateStopLimitPrice(bean.getBid());
    }
  }

  @Override
  public void marketUpdated(List<StreamingPriceDTO> beanList) {
    // Applies each update in list order, so the last one for this market wins.
    for (int i = 0; i < beanList.size(); i++) {
      marketUpdated(beanList.get(i));
    }
  }

  @Override
  public void orderResponse(final ApiTradeOrderResponseDTO response) {
    isRequestFinished = true;
    TrackingUtils.sendTradeEvent(
        info, orderRequest, Controller.getInstance().getLegalPartyUniqueReference(), response);
    if (Common.isTradeSuccessful(response)) {
      tradeSucceededDialog(response);
    } else {
      if (Common.isDmaTradeSuccessful(response)) {
        lookupsHelper.runWithLookups(7, new Runnable() {
              @Override public void run() {
                dmaTradeSucceededDialog(Common
                    .codeOrderMessage("", response.getOrders()[0].getStatusReason(),
                        getApplication().getApplicationLocale()));
              }
            });
      } else {
        // A response that opens a dealer quote switches to quote mode; a response that needs a
        // dealer wait starts watching. Either case asks for fresh prices, and only when neither
        // applies is the decline dialog shown.
        setQuoteMode(quoteHelper.showDealerDialogIfNeed(response));
        boolean isWaitingDealerIfNeed = dealerWatchListHelper.startWaitingDealerIfNeed(response);
        if (isQuoteMode() || isWaitingDealerIfNeed) {
          requestPrice();
        }

        if (!isQuoteMode() && !isWaitingDealerIfNeed) {
          lookupsHelper.runWithLookups(7, new Runnable() {
                @Override public void run() {
                  String errorMessage = Common
                      .orderErrorMessage(response, getResources(), getApplication().getApplicationLocale());
                  tradeFailedDialog(R.string.error, errorMessage,
                      Common.isInsufficientFundRedCardsStatusReason(response)
                          && !TextUtils.isEmpty(Controller.getInstance().getHtmlAccountPageLink()),
                      response.getStatusReason());
                }
              });
        }
        // Clears the quote id on every response that is neither a success nor a DMA success, so a
        // later plain submission does not reuse it.
        orderRequest.setQuoteId(null);
      }
    }

    // Closes the deal-time measurement that doTrade started.
    Controller.getInstance().stopPerformanceMeasuring(AppMetric.Type.DEAL_TIME);
  }

  private void requestPrice() {
    // Posts the request to the fragment's handler. The result comes back through marketUpdated,
    // which ignores the update if info has since changed market.
    getHandler().post(new Runnable() {
      @Override
      public void run() {
        if (info != null) {
          getController().requestMarketStreamingCache(TradeFragment.this, new int[] { info.getMarketId() });
        }
      }
    });
  }

  @Override
  public void simulateTradeResponse(ApiSimulateTradeOrderResponseDTO response) {
    Log.d(TAG, String.format("Simulate trade response : status: %s; reason: %s", response.getStatus(),
        response.getStatusReason()));
    if (Common.isTradeSuccessful(response.getStatus(), response.getStatusReason())
        && TextUtils.isEmpty(inputLayoutTradeQuantity.getError())) {
      String currency = Common.getCurrency(response.getCurrencyId());
      double margin = response.getSimulatedTotalMarginRequirement() - response.getActualTotalMarginRequirement();
      setMarginReqVisible(true);
      marginReq.setText(Common.formatMoneyWithCurrencyCode(currency, margin));

      double tradeQuantity = 0;
      if (this.tradeQuantity != null) {
        tradeQuantity = this.tradeQuantity.doubleValue();
      }

      String spr;
      // For CFD markets the pip/point value is the quantity times the trailing-stop conversion
      // factor, converted from the market currency to the account currency. Other markets show the
      // quantity itself formatted in the response currency, so a quantity of 3 shows as 3 in that
      // currency.
      if (Common.isCFDMarket(info)) {
        int fromCurrencyId = info.getMarketCurrencyId();
        int toCurrencyId = Common
            .getCurrencyId(Controller.getInstance().getClientAccountCurrency());

        double price =
            Common.convertFX(Controller.getInstance().getConversionRateInfo(fromCurrencyId,
                toCurrencyId),
                tradeQuantity * info.getTrailingStopConversionFactor(),
                fetchTradeDirection(),
                fromCurrencyId,
                toCurrencyId);
        spr = Common.formatMoneyWithCurrencyCode(currency, price);
      } else {
        spr = Common.formatMoneyWithCurrencyCode(currency, tradeQuantity);
      }

      pipValue.setText(spr);

      AppAnalyzer.stop(
          AppAnalyzer.KEY_TRADE_MARGIN,
          AppAnalyzer.KEY_TRADE_MARGIN_SUCCESSFUL,
          true
      );
    }
  }

  /**
   * Clears the in-flight flag and restores quote state before the base handling, whatever the
   * error.
   */
  @Override
  public void handleException(final ApiException e, byte serviceId) {
    // reset the trade request state regardless of the error type
    isTradeAmendRequested = false;
    quoteHelper.restoreAfterError();
    super.handleException(e, serviceId);
  }

  @Override
  public void fillQuottedPrices(double bidPrice, double offerPrice) {
    buyPriceTextView
        .setText(Common.roundPrice(bidPrice, Integer.parseInt(info.getPriceDecimalPlaces())));
    sellPriceTextView
        .setText(Common.roundPrice(offerPrice, Integer.parseInt(info.getPriceDecimalPlaces())));

  }

  @Override
  public void refillQuottedOrderRequest(double bidPrice, double offerPrice, int quoteId,
      String auditId) {
    orderRequest.setBidPrice(bidPrice);
    orderRequest.setOfferPrice(offerPrice);
    orderRequest.setQuoteId(quoteId + "");
    orderRequest.setAuditId(auditId);
  }

  @Override
  public void quoteRejected(final QuoteDTO quoteDTO) {
    lookupsHelper.runWithLookups(7, new Runnable() {
      @Override public void run() {
        acceptQuote.setEnabled(true);
        String errorMessage = Common
            .quoteErrorMessage(quoteDTO, getApplication().getApplicationLocale());
        tradeFailedDialog(R.string.error, errorMessage, false, -1);
      }
    });
  }

  @Override
  public void showAcceptQuoteLayout(boolean quoteMode) {
    if (quoteMode) {
      acceptQuoteLayout.setVisibility(View.VISIBLE);
      acceptQuote.setFocusable(true);
      acceptQuote.setFocusableInTouchMode(true);
      Common.hideKeyboard(getMainActivity());
      acceptQuote.setFocusable(false);
      acceptQuote.setFocusableInTouchMode(false);
      dealerWatchListHelper.stopWaitingDealer();
      ((DealTicketActivity)getMainActivity()).setTabEnabled(false);
    } else {
      acceptQuoteLayout.setVisibility(View.GONE);
      ((DealTicketActivity)getMainActivity()).setTabEnabled(true);
      enableButtonIfPossible();
      setQuoteMode(false);
    }
    acceptQuote.setEnabled(true);
    requestPrice();
  }

  @Override
  public void acceptQuoteProgress(int timeLeft, int totalTime) {
    quoteExpiresTimeView.setText(Common.getQuoteExpiresTime(timeLeft));
  }

  @Override
  public void showQuoteExpiredDialog() {
    orderRequest.setQuoteId("");
    isTradeAmendRequested = false;
    dealerDialog = new TradeDialogBuilder(getMainActivity())
        .setLayout(R.layout.section_alert_dialog_ok)
        .setDialogReason(1)
        .setTitle(R.string.error)
        .setMessage(R.string.quote_period_has_expired)
        .setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener() {
          @Override
          public void onClick(View v) {
          }
        }).show();
  }

  @Override
  public void showQuoteWaitDialog() {
    Common.hideKeyboard(getActivity());
    dealerDialog = new TradeDialogBuilder(getMainActivity())
        .setLayout(R.layout.section_alert_dialog_request_quote)
        .setNeutralButton(R.id.dialogButtonOk, false, new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            getMainActivity().finish();
          }
        })
        .setCanceledOnTouchOutside(false)
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            getMainActivity().finish();
          }
        })
        .show();
    dealerDialog.getWindow().setDimAmount(0f);
  }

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

  @Override
  public void orderUpdated(OrderDTO streamingResponse, DmaOrderDTO dmaStreamingResponse) {
    dealerWatchListHelper.orderUpdated(streamingResponse);
  }

  @NonNull
  private String getNFADirection(String direction, double quantity){
    try {
      OpenPositionsAdapterAmalgamatedDTO nfaPosition = getController().getNfaPosition(getMarketId(), tradingAccount
          .getTradingAccountId() + "");
      if (!TextUtils.isEmpty(direction) && direction.equalsIgnoreCase(nfaPosition.getDirection())) {
        return direction;
      }
      return nfaPosition.getQuantity() - quantity < Common.EPS ? direction : nfaPosition.getDirection();
    } catch (Exception ignored) {
      return direction;
    }
  }

  /**
   * For the same direction it returns the quantity-weighted average price: 10 at 1.20 plus 5 at
   * 1.26 gives (12 + 6.3) / 15 = 1.22. For the opposite direction it keeps the position price when
   * the position is larger, and otherwise the given price. It sets the position's decimal places
   * before reading its price, and returns the input unchanged on any exception.
   */
  private double getNfaPrice(String direction, double nfaPrice, double quantity){
    try {
      OpenPositionsAdapterAmalgamatedDTO nfaPosition = getController().getNfaPosition(getMarketId(), tradingAccount
          .getTradingAccountId() + "");
      nfaPosition.setPriceDecimalPlaces(Integer.valueOf(info.getPriceDecimalPlaces()));
      double price = new BigDecimal(nfaPosition.getPrice()).doubleValue();
      if (nfaPosition.getDirection().equals(direction)){
        nfaPrice = (price*nfaPosition.getQuantity() + nfaPrice * quantity)/(nfaPosition.getQuantity() + quantity);
      }else{
        nfaPrice = nfaPosition.getQuantity() > quantity ? price : nfaPrice;
      }
    } catch (Exception ignored) { }
    return nfaPrice;
  }

  @Override
  public void tradeFailedDialog(OrderDTO orderDTO) {
    final OrderDTO bean = orderDTO;
    lookupsHelper.runWithLookups(7, new Runnable() {
          @Override public void run() {
            tradeFailedDialog(R.string.error,
                Common.orderStreamingErrorMessage(bean, getApplication().getApplicationLocale()), false, -1);
          }
        });
  }

  @Override
  public void updateMarketInformation(@NonNull ApiMarketInformationDTO[] marketInfo) {
    for (ApiMarketInformationDTO infoDTO : marketInfo) {
      if (infoDTO != null && infoDTO.getMarketId() == info.getMarketId()) {
        info = infoDTO;
        applyMarketInfo(info);
        indicator.setVisibility(View.GONE);
        break;
      }
    }
  }

  /**
   * Pushes market info to the quantity filters, the editor and the quote helper, so all three
   * share the same limits and precision.
   */
  private void applyMarketInfo(ApiMarketInformationDTO info){
    if (info != null) {
      Common.setQuantityFilters(quantityEditText, info);
      sLEditor.setMarketInfo(info);
      quoteHelper.setMarketInformation(info);
    }
  }
  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Rebuilds a visible result dialog for the new configuration.
    if (tradeDialog != null) {
      tradeDialog.refresh();
    }
  }

  @Override public void keyboardIsShown(boolean isShown) {
    // Hiding the keyboard counts as leaving the field: a focused quantity field is marked touched,
    // and validation runs whenever any view inside the root has focus.
    super.keyboardIsShown(isShown);
    if (!isShown) {
      View focusView = root.findFocus();
      if (focusView != null) {
        if (focusView.equals(quantityEditText)) {
          quantityEditText.setTag(true);
        }
        validate();
      }
    }
  }

  private void updateDirectionArrowState() {
    // Tints the selected side's arrow white and clears the tint on the other arrow.
    if (toggleButtonSell.isChecked()) {
        sellPriceDirectionArrow.setColorFilter(ContextCompat.getColor(getContext(), R.color.WHITE), PorterDuff.Mode.SRC_IN);
        buyPriceDirectionArrow.setColorFilter(null);
    } else {
        sellPriceDirectionArrow.setColorFilter(null);
        buyPriceDirectionArrow.setColorFilter(ContextCompat.getColor(getContext(), R.color.WHITE), PorterDuff.Mode.SRC_IN);
    }
  }

  private void updatePriceDirectionState() {
    // The selected side uses the selected colour and the other side the up or down colour from the
    // last price direction. Before any price arrives, the down colour is used.
    int color = textDownColor;
    if (streamingPriceBean != null) {
      color = streamingPriceBean.getDirection() > 0? textUpColor:textDownColor;
    }
    if(toggleButtonSell.isChecked()) {
      sellPriceTextViewWrapper.setTextColor(textSelectedColor);
      buyPriceTextViewWrapper.setTextColor(color);
    }else{
      sellPriceTextViewWrapper.setTextColor(color);
      buyPriceTextViewWrapper.setTextColor(textSelectedColor);
    }
  }

  @Override
  public void onValidationCompleted(boolean isValid) {
    enableButtonIfPossible();
  }
}
