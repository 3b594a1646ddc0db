/*
 * Drives an order ticket screen where the user sets a quantity, a trigger price, a direction, a
 * good-till choice and optional closing orders, then places a new stop/limit order or updates an
 * existing one. Arguments built by createInstance set the market, the prefilled values and the
 * starting mode. When an order bean is passed, the fragment switches to editing mode and fills the
 * fields from it. Streaming prices, market updates and order responses come in through the
 * listener callbacks. Each input change reruns validate, which checks quantity thresholds and the
 * minimum distance from the latest price and then enables or disables the buttons. OCO work is
 * handed to the host activity through ControlOCOListener, which the host must implement before the
 * fragment attaches.
 */
package com.garvatix.ifx.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiSimulateTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ciapi.core.dto.MarketEventDto;
import com.garvatix.ciapi.core.dto.NewStopLimitOrderRequestDTO;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.LookupsHelper;
import com.garvatix.ifx.activity.helper.OrderMinDistanceHelper;
import com.garvatix.ifx.activity.helper.PriceInTicks;
import com.garvatix.ifx.activity.helper.TradeDialogBuilder;
import com.garvatix.ifx.adapter.PlaneMarketStatusSelector;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.AppMetric;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.OrdersListListener;
import com.garvatix.ifx.controller.listener.SimpleDigitsKeyListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.SessionSettings;
import com.garvatix.ifx.view.BaseSLEditor;
import com.garvatix.ifx.view.ClickButton;
import com.garvatix.ifx.view.EditTextLayout;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.FlatPriceViewWrapper;
import com.garvatix.ifx.view.GoodTillWidget;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.SLEditor;
import com.garvatix.ifx.view.SimpleTextWatcher;
import com.garvatix.ifx.view.TextViewEx;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * Registered with the Controller as an order list listener between onResume and onPause, which is
 * how it receives prices, market info and order responses. The SLEditor reports value changes back
 * to it, and the GoodTillWidget reports selection changes.
 */
public class OrderDealFragment extends BaseDealFragment
                               implements OrdersListListener, BaseSLEditor.ValidationResultListener,
                               GoodTillWidget.ValueUpdatedListener,
                               BaseSLEditor.SLValueChangeListener {

    /**
     * Bundle key for the request that onSaveFragment rebuilds from the fields. buildLayout reads
     * it back into mRequest.
     */
    private static final String STATE_ORDER = "OrderDealFragment_order";
    private static final String STATE_OCO_ORDER = "OrderDealFragment_oco_order";
    /**
     * Used both as an argument key and as live state: onGoodTillWidgetValueUpdated rewrites it, so
     * a recreated fragment restores the widget's selection from its arguments.
     */
    public static final String STATE_ORDER_APPLICABILITY = "OrderDealFragment_order_applicability";
    public static final String STATE_ORDER_END_DATE = "OrderDealFragment_order_end_date";
    /**
     * The mode comes from the EXTRA_STATE_OCO argument. In MODE_OCO, placing, updating and
     * handling responses are left to the host listener.
     */
    private static final int MODE_ORDER = 0;
    private static final int MODE_OCO = 1;
    public static final String EXTRA_TRADING_ACCOUNT = "extra_trading_account";
    public static final String EXTRA_PRICE = "extra_price";
    public static final String EXTRA_MARKET_INFO = "extra_market_info";
    public static final String EXTRA_STATE_OCO = "extra_state_oco";
    public final String TAG = getClass().getSimpleName();
    /**
     * Progress dialog shown while a request is in flight. orderResponse cancels it when one
     * exists.
     */
    private AlertDialog dialog;
    private ApiTradingAccountDTO tradingAccount;
    private TextView marginReq;
    private EditTextLayout quantityEditText, priceEditText;
    private FlatPriceView buyPriceTextView, sellPriceTextView;
    /**
     * Read from the theme in buildLayout, with white as the fallback. updatePriceDirectionState
     * applies them to the two price views.
     */
    private int textNormalColor, textSelectedColor, textUpColor, textDownColor;
    private ITextView buyPriceTextViewWrapper, sellPriceTextViewWrapper;
    private ClickButton placeOrderButton;
    private View stopAndLimitButton;
    private ImageView sellPriceDirectionArrow, buyPriceDirectionArrow;

    private SLEditor sLEditor;

    private ToggleButton toggleButtonBuy, toggleButtonSell;
    private ImageView addClosingOrderIconView;
    private TextView addClosingOrderTitleView;
    /**
     * Filled from saved state in buildLayout. restoreOrder reads its direction only when it is
     * given null.
     */
    private NewStopLimitOrderRequestDTO mRequest;
    /**
     * Non-null only in editing mode. It supplies the order id and auto-rollover for the outgoing
     * request and the original if-done orders used when closing orders are removed.
     */
    private NewStopLimitOrderRequestDTO initialOrderRequest;
    private TradeDialogBuilder tradeDialog;

    /**
     * Latest streaming price for this market, or null until the first one arrives. validatePrice
     * returns false while it is null, so the place button stays disabled until a price has been
     * received.
     */
    private StreamingPriceDTO lastPrice;
    private Button ocoOrderButton;
    /**
     * These hold drawable resource ids from getResourceId, not colour values. marketUpdated sets
     * them as the arrow images.
     */
    private int slimArrowChangeUpColor, slimArrowChangeDownColor;
    private GoodTillWidget goodTillWidget;
    private TextView spreadTextView;
    /**
     * Parsed from the market info. It falls back to 0 when the text is not an integer.
     */
    private int decimalPlaces;
    private boolean orderEditingMode;
    private SwitchCompat hedgeCheckBox;
    /**
     * Recreated on every onResume and dismissed in onPause. orderResponse runs its result dialog
     * through it.
     */
    LookupsHelper lookupHelper;
    /**
     * Assigned in onAttach from the host context. Many methods dereference it without a null
     * check, so it must be set before buildLayout runs.
     */
    private ControlOCOListener controlOCOListener;
    PlaneMarketStatusSelector selector;
    private int mCurrentMode;
    private View indicator;
    /**
     * Built by completeFillOrderRequest only when a from_screen argument exists. orderResponse
     * sends it after a successful order.
     */
    private MarketEventDto localyticEvent;

    /**
     * Unpacks the caller's extras and passes them to the private overload, which drops empty or
     * non-positive values. For example, a missing quantity reads as 0.0, which is not stored, so
     * buildLayout does not prefill the quantity field.
     */
    public static OrderDealFragment createInstance(@NonNull Bundle b) {
        return createInstance(
                (ApiMarketInformationDTO) b.getSerializable("com.garvatix.ifx.intent_extra.market_info"),
                b.getDouble("com.garvatix.ifx.intent_extra.quantity_amount", 0.0),
                b.getString("com.garvatix.ifx.intent_extra.trade_direction"),
                b.getBoolean(EXTRA_STATE_OCO, false),
                b.getInt(STATE_ORDER_APPLICABILITY, 0),
                b.getLong(STATE_ORDER_END_DATE),
                (ApiStopLimitOrderDTO) b.getSerializable("com.garvatix.ifx.intent_extra.order_bean"),
                (ApiStopLimitOrderDTO) b.getSerializable("com.garvatix.ifx.intent_extra.oco_order_bean"),
                b.getString("from_screen")
        );
    }

    /**
     * Builds the argument bundle that buildLayout and updateGoodTillWidgetState read later. Market
     * info, a positive quantity, a non-empty direction and from_screen are stored only when
     * present. The OCO flag, applicability, end date and both order beans are stored every time,
     * and the beans may be null.
     */
    private static OrderDealFragment createInstance(
            ApiMarketInformationDTO marketInformation,
            Double quantityAmount,
            String tradeDirection,
            boolean ocoState,
            int orderApplicability,
            long orderEndDate,
            ApiStopLimitOrderDTO orderBean,
            ApiStopLimitOrderDTO ocoOrdersBean,
            String fromScreen) {

        Bundle b = new Bundle();

        if (marketInformation != null) {

            b.putSerializable("com.garvatix.ifx.intent_extra.market_info", marketInformation);

        }

        if (quantityAmount != null && quantityAmount > 0.0) {

            b.putDouble("com.garvatix.ifx.intent_extra.quantity_amount", quantityAmount);

        }

        if (!TextUtils.isEmpty(tradeDirection)) {

            b.putString("com.garvatix.ifx.intent_extra.trade_direction", tradeDirection);

        }

        // Stored unconditionally because buildLayout and updateGoodTillWidgetState read these keys
        // with their own defaults. A stored 0 end date means no date was chosen.
        b.putBoolean(EXTRA_STATE_OCO, ocoState);
        b.putInt(STATE_ORDER_APPLICABILITY, orderApplicability);
        b.putLong(STATE_ORDER_END_DATE, orderEndDate);
        b.putSerializable("com.garvatix.ifx.intent_extra.order_bean", orderBean);
        b.putSerializable("com.garvatix.ifx.intent_extra.oco_order_bean", ocoOrdersBean);

        if (!TextUtils.isEmpty(fromScreen)) {

            b.putString("from_screen", fromScreen);

        }

        OrderDealFragment orderDealFragment = new OrderDealFragment();
        orderDealFragment.setArguments(b);

        return orderDealFragment;

    }

    /**
     * True once buildLayout has found an order bean in the arguments. The place button then sends
     * an update instead of a new order.
     */
    public boolean isInEditingMode() {
        return orderEditingMode;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return buildLayout(inflater, savedInstanceState);
    }

    /**
     * Builds and wires the whole ticket. Theme colours and views are bound first, then saved state
     * is applied, the SLEditor is configured, listeners are attached, direction buttons are
     * enabled per market flags, and finally editing mode is entered if an order bean was passed.
     * Listeners are attached before the fields are prefilled, so the prefilled text runs through
     * the same watchers as typed text.
     */
    protected View buildLayout(LayoutInflater inflater, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.screen_order_restyled, null);
        // The typed array must be recycled after reading. Missing attributes fall back to white or
        // to resource id 0.
        TypedArray array = getContext().obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        textNormalColor = array.getColor(R.styleable.TradeStyledAttrs_ticketTextNormalColor, Color.WHITE);
        textSelectedColor = array.getColor(R.styleable.TradeStyledAttrs_tradeTextSelectedColor, Color.WHITE);
        textUpColor = array.getColor(R.styleable.TradeStyledAttrs_valueUpColor, Color.WHITE);
        textDownColor = array.getColor(R.styleable.TradeStyledAttrs_valueDownColor, Color.WHITE);
        slimArrowChangeUpColor = array.getResourceId(R.styleable.TradeStyledAttrs_marketArrowSlimChangeUp, 0);
        slimArrowChangeDownColor = array.getResourceId(R.styleable.TradeStyledAttrs_marketArrowSlimChangeDown, 0);
        array.recycle();

        // Later lines call methods on info without a null check, so the market info argument is
        // required when no saved state replaces it.
        info = (ApiMarketInformationDTO) getArguments().getSerializable("com.garvatix.ifx.intent_extra.market_info");

        marginReq = (TextView) view.findViewById(R.id.margin_req);

        goodTillWidget = (GoodTillWidget) view.findViewById(R.id.goodTillWidget);

        indicator = view.findViewById(R.id.indicator);
        quantityEditText = (EditTextLayout) view.findViewById(R.id.QuantityEditText);
        priceEditText = (EditTextLayout) view.findViewById(R.id.PriceEditText);

        buyPriceTextView = (FlatPriceView) view.findViewById(R.id.BuyPriceTextView);
        sellPriceTextView = (FlatPriceView) view.findViewById(R.id.SellPriceTextView);

        placeOrderButton = (ClickButton) view.findViewById(R.id.PlaceOrderButton);
        stopAndLimitButton = view.findViewById(R.id.StopAndLimitButton);
        ocoOrderButton = (Button) view.findViewById(R.id.OCOOrderButton);

        sLEditor = (SLEditor) view.findViewById(R.id.trade_simple_sl_section);
        addClosingOrderIconView = (ImageView) view.findViewById(R.id.add_closing_order_icon);
        addClosingOrderTitleView = (TextView) view.findViewById(R.id.add_closing_order_title);

        toggleButtonBuy = (ToggleButton) view.findViewById(R.id.RadioButtonBuy);
        toggleButtonSell = (ToggleButton) view.findViewById(R.id.RadioButtonSell);

        sellPriceDirectionArrow = (ImageView) view.findViewById(R.id.sell_price_direction_arrow);
        buyPriceDirectionArrow = (ImageView) view.findViewById(R.id.buy_price_direction_arrow);
        spreadTextView = (TextView) view.findViewById(R.id.spread_text_view);
        hedgeCheckBox = (SwitchCompat) view.findViewById(R.id.HedgeCheckBox);

        mCurrentMode = getArguments().getBoolean(EXTRA_STATE_OCO, false) ? MODE_OCO : MODE_ORDER;

        // For example, "5" gives five decimal places, while text that is not an integer logs a
        // warning and gives 0.
        try {
            decimalPlaces = Integer.parseInt(info.getPriceDecimalPlaces());
        } catch (NumberFormatException ex) {
            Log.w(TAG, "Could not parse info.getPriceDecimalPlaces()");
            decimalPlaces = 0;
        }

        priceEditText.setDecimalPlaces(decimalPlaces);
        priceEditText.setNeedToFillTrailingZeroes(true);

        sLEditor.setDecimalPlaces(decimalPlaces);
        sLEditor.setSlValueChangeListener(this);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());

        // The advanced stops and limits preference decides whether the good-till widget is shown
        // at all. The widget is editable only in order mode.
        boolean advancedMode = pref.getBoolean("preference_default_advanced_stops_limits_enabled", false);
        goodTillWidget.setVisibility(advancedMode ? View.VISIBLE : View.GONE);
        goodTillWidget.setEnabled(mCurrentMode == MODE_ORDER);

        // On recreation, saved market info replaces the argument copy and decimalPlaces is
        // re-parsed, keeping the earlier value if parsing fails. The trading account is looked up
        // again when it was not saved.
        if (savedInstanceState != null) {

            info = (ApiMarketInformationDTO) savedInstanceState.getSerializable(EXTRA_MARKET_INFO);

            if (info != null) {

                try {

                    decimalPlaces = Integer.valueOf(info.getPriceDecimalPlaces());

                } catch (Exception ex) { // NOPMD
                }

            }

            tradingAccount = (ApiTradingAccountDTO) savedInstanceState.getSerializable(EXTRA_TRADING_ACCOUNT);

            if (tradingAccount == null) {

                updateTradingAccount(getSessionSettings().getCurrentAccountId());

            }

            if (savedInstanceState.containsKey(STATE_ORDER)) {

                mRequest = (NewStopLimitOrderRequestDTO) savedInstanceState.getSerializable(STATE_ORDER);

            }

        }

        // Restores the good-till choice from the arguments before the listener is attached.
        // onGoodTillWidgetValueUpdated keeps those arguments current.
        updateGoodTillWidgetState();
        goodTillWidget.setValueUpdatedListener(this);

        sLEditor.setEmptyValuesAsErrors(false);
        sLEditor.setMarketInfo(info);
        sLEditor.setGuaranteedOrderDisabled();
        sLEditor.setValidationResultListener(this);
        sLEditor.hideAssociatedQuantityFields();
        sLEditor.setAdvancedMode(advancedMode);
        sLEditor.setNeedToShowPointsAwayForTailingStop(true);

        // Markets that trade around the clock, or that have no expiry, do not show the expiry row.
        // Otherwise the expiry date is formatted for display.
        if (info.getMarket24H() || info.getExpiryUtc() == null) {

            final View expiryDateSection = view.findViewById(R.id.expires_on_section);
            expiryDateSection.setVisibility(View.GONE);

        } else {

            TextView orderExpiresOn = (TextView) view.findViewById(R.id.orderExpiresOn);
            orderExpiresOn.setText(com.garvatix.ifx.util.Common.formatDate(info.getExpiryUtc().getTime(), getContext()));

        }

        // Applied again because the saved-state branch above may have changed decimalPlaces after
        // the first call.
        priceEditText.setDecimalPlaces(decimalPlaces);

        // Associated orders
        view.findViewById(R.id.add_closing_order_click_area).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                expandSLSectionVisibility(sLEditor.getVisibility() != View.VISIBLE, true);
                enableDisabledButtonsIfPossible();

            }
        });

        // Order Prices
        buyPriceTextViewWrapper = new FlatPriceViewWrapper(buyPriceTextView);
        sellPriceTextViewWrapper = new FlatPriceViewWrapper(sellPriceTextView);

        //Quantity and Price validation
        View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {

                    if (v.equals(quantityEditText.getEditText())) {

                        OrderDealFragment.this.quantityEditText.getEditText().setTag(Boolean.valueOf(true));
                        validate();

                    } else if (v.equals(priceEditText.getEditText())) {

                        OrderDealFragment.this.priceEditText.getEditText().setTag(Boolean.valueOf(true));
                        validate();

                    }

                }

            }

        };

        quantityEditText.getEditText().setHint(getString(R.string.minimum_x, Common.getQuantityLowThresholdAsString(info)));
        quantityEditText.setOnFocusChangeListener(onFocusChangeListener);
        // Each edit revalidates and passes the quantity to the SLEditor. Unparsable text, such as
        // an empty field, arrives as 0.
        quantityEditText.getEditText().addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {

                enableDisabledButtonsIfPossible();
                sLEditor.setQuantity(getQuantity().doubleValue());

            }

        });

        // Prefills the last quantity remembered for this market, which doTrade stores with
        // putMarketQuantity after each placement.
        if (TextUtils.isEmpty(quantityEditText.getEditText().getText().toString())) {

            String quantityStr = Controller.getInstance().getMarketQuantities(info.getMarketId() + "");

            if (!TextUtils.isEmpty(quantityStr)) {

                quantityEditText.getEditText().setText(quantityStr);

            }

        }

        com.garvatix.ifx.util.Common.setQuantityFilters(quantityEditText.getEditText(), info);
        com.garvatix.ifx.util.Common.setPriceInputFieldFilters(priceEditText.getEditText(), decimalPlaces, false);

        // A quantity from the arguments overrides the remembered one, but only on first creation,
        // so text restored after recreation is kept.
        if (getArguments().containsKey("com.garvatix.ifx.intent_extra.quantity_amount") && savedInstanceState == null) {

            com.garvatix.ifx.util.Common.setText(quantityEditText.getEditText(), com.garvatix.ifx.util.Common.formatQuantity(getArguments().getDouble(
                    "com.garvatix.ifx.intent_extra.quantity_amount", 0.0)));

        }

        priceEditText.setOnFocusChangeListener(onFocusChangeListener);

        // A price change moves the SLEditor's reference prices, so distances and estimates on
        // closing orders follow the trigger price.
        priceEditText.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

                enableDisabledButtonsIfPossible();

                // Plug in new price to sLEditor
                sLEditor.updatePrice(getPrice().doubleValue());
                sLEditor.updateEstimatePrice(getPrice().doubleValue());
                sLEditor.updateStopLimitPrice(getPrice().doubleValue());

            }
        });

        priceEditText.getEditText().setKeyListener(new SimpleDigitsKeyListener(false, true));

        // Sell is disabled on limit-up or long-only markets, and buy is disabled on limit-down or
        // close-only markets. The direction argument below is applied only to an enabled toggle.
        if (!info.getLimitUp() && !info.getLongPositionOnly()) {

            enableDisabledButton(toggleButtonSell);

        } else {

            disableEnabledButton(toggleButtonSell);

        }

        if (!info.getLimitDown() && !info.getCloseOnly()) {

            enableDisabledButton(toggleButtonBuy);

        } else {

            disableEnabledButton(toggleButtonBuy);

        }

        // Option markets never show the closing orders editor. For other markets, the Controller's
        // expand setting decides whether it starts open.
        if (Common.isOptionMarket(info)) {

            sLEditor.setVisibility(View.GONE);

        } else {

            boolean shouldExpandSLSection = Controller.getInstance().isExpandClosingOrders();
            expandSLSectionVisibility(shouldExpandSLSection, false);

        }

        // The two toggles act as a radio pair. Unchecking the checked one re-checks it, so one
        // direction stays selected. The SLEditor gets the opposite direction, because a closing
        // order for a buy is a sell. Replaying lastPrice refreshes the price views and validation,
        // and marketUpdated returns early if no price has arrived yet.
        toggleButtonBuy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                if (isChecked) {

                    toggleButtonSell.setChecked(false);
                    enableDisabledButtonsIfPossible();
                    sLEditor.setDirection("sell");

                } else if (!isChecked && !toggleButtonSell.isChecked()) {

                    toggleButtonBuy.setChecked(true);

                }

                marketUpdated(lastPrice);
                updateDirectionArrowState();
                updatePriceDirectionState();

            }

        });

        // Mirror of the buy listener. Selecting sell unchecks buy and gives the SLEditor "buy" as
        // the closing direction.
        toggleButtonSell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                if (isChecked) {

                    toggleButtonBuy.setChecked(false);
                    enableDisabledButtonsIfPossible();
                    sLEditor.setDirection("buy");

                } else if (!isChecked && !toggleButtonBuy.isChecked()) {

                    toggleButtonSell.setChecked(true);

                }

                marketUpdated(lastPrice);
                updateDirectionArrowState();
                updatePriceDirectionState();

            }

        });

        if ("buy".equals(getArguments().getString("com.garvatix.ifx.intent_extra.trade_direction")) && toggleButtonBuy.isEnabled()) {

            toggleButtonBuy.setChecked(true);

        } else if ("sell".equals(getArguments().getString("com.garvatix.ifx.intent_extra.trade_direction")) && toggleButtonSell.isEnabled()) {

            toggleButtonSell.setChecked(true);

        }

        // In editing mode the same button sends an update of the existing order instead of a new
        // one.
        placeOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (orderEditingMode) {
                    requestUpdateOrder();
                } else {
                    doTrade();
                }
            }
        });

        // Clicking the disabled button marks both fields as touched and forces SLEditor
        // validation, so validate then shows the errors that keep the button disabled.
        placeOrderButton.setOnDisabledClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                OrderDealFragment.this.quantityEditText.getEditText().setTag(Boolean.valueOf(true));
                OrderDealFragment.this.priceEditText.getEditText().setTag(Boolean.valueOf(true));
                sLEditor.setForceValidation(true);
                validate();

            }
        });

        // Cancels the OCO when this fragment is the OCO leg or when the host already holds an OCO
        // request. Otherwise it asks the host to add one in the opposite direction with the
        // current good-till choice, passing a timestamp of 0 when no date is set.
        ocoOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mCurrentMode == MODE_OCO || controlOCOListener.hasOCORequest()) {
                    controlOCOListener.cancelOCO();
                } else {
                    String direction = toggleButtonBuy.isChecked() ? "sell" : "buy";
                    long goodUntilTimestampNew = goodTillWidget.getGoodUntilDate() != null ? goodTillWidget.getGoodUntilDate().getTime() : 0;
                    controlOCOListener.addOCO(direction, goodTillWidget.getSelectedItem(), goodUntilTimestampNew);
                }

                updateOCOModeUI();

            }
        });

        // The hedge switch appears only when the Controller allows both AOP and hedging. Its
        // starting state comes from the default hedge preference.
        if (getController().allowAOP() && getController().allowHedge()) {

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            boolean aopHedge = sharedPref.getBoolean("preference_default_hedge_settings", false);
            hedgeCheckBox.setChecked(aopHedge);
            view.findViewById(R.id.hedge_section).setVisibility(View.VISIBLE);
            view.findViewById(R.id.HedgeInfoButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Information-only dialog. Its OK handler does nothing beyond the dialog's own
                    // dismissal.
                    new CustomAlertDialogBuilder(getMainActivity())
                            .setLayout(R.layout.section_alert_dialog_ok)
                            .setTitle(R.string.information)
                            .setMessage(R.string.trade_will_hedge)
                            .setPositiveButton(R.id.dialogButtonOk, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                }
                            })
                            .show();

                }
            });

        }

        applyMarketInfo(info);

        // The order bean takes priority and the OCO bean is the fallback. Either one puts the
        // fragment into editing mode: it passes 11 to setCurrActionState, fills the fields and
        // blocks changes to the stop type. New orders instead ask the SLEditor to append a minus
        // sign to PnL.
        NewStopLimitOrderRequestDTO orderBeanRequest = convertInitialRequest((ApiStopLimitOrderDTO) getArguments().getSerializable("com.garvatix.ifx.intent_extra.order_bean"));

        if (orderBeanRequest == null) {

            orderBeanRequest = convertInitialRequest((ApiStopLimitOrderDTO) getArguments().getSerializable("com.garvatix.ifx.intent_extra.oco_order_bean"));

        }

        if (orderBeanRequest != null) {

            getController().setCurrActionState((byte) 11);
            orderEditingMode = true;
            initialOrderRequest = orderBeanRequest;
            fillOrderFields(initialOrderRequest);
            sLEditor.setStopTypeChangeDisabled();

        } else {

            sLEditor.setNeedToAppendPnlMinusSign(true);

        }

        updateOCOModeUI();

        // Editing keeps the original direction by disabling the toggle that is not checked.
        if (orderEditingMode) {
            disableEnabledButton(toggleButtonBuy.isChecked() ? toggleButtonSell : toggleButtonBuy);
        }

        return view;

    }

    /**
     * Does nothing for a null or empty array. Otherwise it opens the closing orders section and
     * loads the if-dones. When associated orders are not allowed, the separate quantity field is
     * shown if an order's quantity differs from the main one. The first order found with flag true
     * is compared with the initial order's quantity; for example, 5 against 10 shows the stop
     * quantity. The first order found with flag false is compared with the current field quantity.
     * The comparisons use exact double inequality.
     */
    private void initOrders(ApiIfDoneDTO[] ifDoneList) {
        if (ifDoneList == null || ifDoneList.length == 0) {

            return;

        }

        expandSLSectionVisibility(true, false);

        sLEditor.setOrders(ifDoneList);
        enableDisabledButtonsIfPossible();


        ApiStopLimitOrderDTO order = Common.getFirstValidSLOrder(true, ifDoneList);

        if (order != null && initialOrderRequest != null) {

            if (order.getQuantity() != initialOrderRequest.getQuantity()) {
                if (!Controller.getInstance().isAssociatedOrdersAllowed()) {

                    sLEditor.showStopQuantityInSimpleMode();

                }
            }

        }

        order = Common.getFirstValidSLOrder(false, ifDoneList);

        if (order != null) {

            if (order.getQuantity() != getQuantity().doubleValue()) {
                if (!Controller.getInstance().isAssociatedOrdersAllowed()) {

                    sLEditor.showLimitQuantityInSimpleMode();

                }
            }

        }

    }

    /**
     * Checks run in this order: OCO mode delegates to the host, prelogin mode shows a login
     * prompt, and a missing connection sends a synthetic network error through orderResponse.
     * After those checks the request is built from the current fields, the host's OCO request is
     * attached, and the request is sent with this fragment as the callback. The quantity text is
     * remembered for the market for prefilling later.
     */
    public void doTrade() {
        if (mCurrentMode == MODE_OCO) {
            controlOCOListener.doOrderOCOTrade();
            return;
        }
        if (Controller.getInstance().isPreloginMode()) {
            ActivityHelper.showLoginPrompt(getMainActivity(), R.string.login_prompt_trade);
            return;
        }
        Controller.getInstance().startPerformanceMeasuring(AppMetric.Type.DEAL_TIME);
        if (!getController().isConnected()) {
            orderResponse(Common.generateNetworkErrorResponse(0));
            getMainActivity().flashConnectionState();
            return;
        }
        AppAnalyzer.start(AppAnalyzer.KEY_ORDER_PLACE);
        enableDisabledButtonsIfPossible();
        dialog = new CustomAlertDialogBuilder(getMainActivity())
                .setLayout(R.layout.section_alert_dialog_without_buttons)
                .setTitle(R.string.processing_request)
                .setMessage(R.string.your_request_is_being_processed)
                .setCancelable(true)
                .show();
        NewStopLimitOrderRequestDTO orderRequest = completeFillOrderRequest();

        orderRequest.setOcoOrder(controlOCOListener.getOCORequest());
        // For MT4 accounts, the if-done quantities are adjusted to the main quantity before the
        // request is sent.
        if (getController().isMT4Account()) {
            ActivityHelper.updateIfDonesQuantity(getQuantity(), orderRequest == null ? null : orderRequest.getIfDone());
        }

        getController().requestNewStopLimitOrder(orderRequest, info.isDma(), this);

        getController().putMarketQuantity(orderRequest.getMarketId() + "", quantityEditText.getEditText().getText().toString());
    }

    /**
     * Follows the same guards and progress dialog as doTrade but passes null as the callback
     * argument. With an initial order it sends an update. If the SLEditor returns no closing pair,
     * the original if-dones are sent with zero quantities instead. Without an initial order it
     * falls back to a new order request.
     */
    public void requestUpdateOrder() {
        if (mCurrentMode == MODE_OCO) {
            controlOCOListener.updateOrderOCOTrade();
            return;
        }
        if (Controller.getInstance().isPreloginMode()) {
            ActivityHelper.showLoginPrompt((DealTicketActivity) getActivity(), R.string.login_prompt_trade);
            return;
        }
        Controller.getInstance().startPerformanceMeasuring(AppMetric.Type.DEAL_TIME);

        DealTicketActivity mainActivity = (DealTicketActivity) getActivity();

        if (!getController().isConnected()) {
            orderResponse(Common.generateNetworkErrorResponse(0));
            mainActivity.flashConnectionState();
            return;
        }
        AppAnalyzer.start(AppAnalyzer.KEY_ORDER_PLACE);
        enableDisabledButtonsIfPossible();
        dialog = new CustomAlertDialogBuilder(mainActivity)
                .setLayout(R.layout.section_alert_dialog_without_buttons)
                .setTitle(R.string.processing_request)
                .setMessage(R.string.your_request_is_being_processed)
                .setCancelable(true)
                .show();

        NewStopLimitOrderRequestDTO orderRequest = completeFillOrderRequest();
        orderRequest.setOcoOrder(controlOCOListener.getOCORequest());
        if (initialOrderRequest != null) {
            ApiIfDoneDTO[] ifDone = sLEditor.getSLOrderPair();
            if (ifDone != null) {
                orderRequest.setIfDone(ifDone);
            } else {
                orderRequest.setIfDone(generateSLPairForDelete());
            }
            getController().requestUpdateStopLimitOrder(orderRequest, info.isDma(), null);
        } else {
            getController().requestNewStopLimitOrder(orderRequest, info.isDma(), null);
            getController().putMarketQuantity(orderRequest.getMarketId() + "", quantityEditText.getEditText().getText().toString());
        }

    }

    /**
     * Replaces any leftover lookup helper, registers for Controller callbacks, and rereads the
     * account and the advanced-mode preference, since either may have changed while paused.
     */
    @Override
    public void onResume() {

        super.onResume();

        if (lookupHelper != null) {

            lookupHelper.dismiss();

        }

        lookupHelper = new LookupsHelper(getMainActivity());

        getController().addOrderListListener(this);
        updateTradingAccount(getSessionSettings().getCurrentAccountId());

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());

        boolean advancedMode = pref.getBoolean("preference_default_advanced_stops_limits_enabled", false);
        sLEditor.setAdvancedMode(advancedMode);
        sLEditor.setQuantity(getQuantity().doubleValue());

    }

    /**
     * Hides SLEditor popups and unregisters, matching the registration in onResume, so no
     * callbacks reach a paused fragment.
     */
    @Override
    public void onPause() {

        super.onPause();
        sLEditor.hidePopUps();

        if (lookupHelper != null) {

            lookupHelper.dismiss();

        }

        getController().removeOrderListListener(this);

    }

    @Override
    public Controller getController() {

        return Controller.getInstance();

    }

    /**
     * Only the first non-null entry whose market id matches the current market is applied. It
     * replaces info, reapplies filters and editor settings, and hides the loading indicator. Other
     * markets are ignored.
     */
    @Override
    public void updateMarketInformation(ApiMarketInformationDTO toCollect[]) {

        for (ApiMarketInformationDTO market : toCollect) {

            if (market == null) {

                continue;

            }

            if (market.getMarketId() == info.getMarketId()) {

                info = market;
                applyMarketInfo(info);
                indicator.setVisibility(View.GONE);
                return;

            }

        }

    }

    /**
     * Pushes market-dependent settings, such as quantity filters, to the views. A null info is
     * ignored.
     */
    private void applyMarketInfo(ApiMarketInformationDTO info) {
        if (info != null) {
            sLEditor.setMarketInfo(info);
            com.garvatix.ifx.util.Common.setQuantityFilters(quantityEditText.getEditText(), info);
        }
    }

    /**
     * Single-order updates need no action on this screen.
     */
    @Override
    public void updateOrder(final ApiStopLimitOrderDTO order) {

    }

    @Override
    public void updateOrders(final ApiStopLimitOrderDTO[] orders) {

    }


    /**
     * Ignored in OCO mode. The request is rebuilt from the current fields for the tracking event,
     * which also rebuilds the analytics event. The result dialog runs through the lookup helper
     * with argument 7. On failure, closing the error dialog revalidates so the buttons come back.
     * On success, a confirmation dialog links to the orders list or to a fresh ticket for the same
     * market.
     */
    @Override
    public void orderResponse(final ApiTradeOrderResponseDTO response) {
        if (mCurrentMode == MODE_OCO) {
            return;
        }
        final boolean error = !com.garvatix.ifx.util.Common.isTradeSuccessful(response);
        final Resources res = getResources();
        final NewStopLimitOrderRequestDTO request = completeFillOrderRequest();
        TrackingUtils.sendOrderEvent(info, request, Controller.getInstance().getLegalPartyUniqueReference(), response);
        lookupHelper.runWithLookups(7, new Runnable() {
            public void run() {
                if (error) {
                    tradeDialog = new TradeDialogBuilder(getMainActivity())
                            .setLayout(R.layout.section_alert_dialog_ok);
                    String errorMessage = com.garvatix.ifx.util.Common.orderErrorMessage(response, res, getApplication().getApplicationLocale());

                    // For status reason 75, a leading line break is removed from the message.
                    if (response.getStatusReason() == 75 && errorMessage.startsWith("\n")) {

                        errorMessage = errorMessage.replaceFirst("\n", "");

                    }

                    tradeDialog.setDialogReason(1);

                    tradeDialog.setTitle(R.string.error)
                            .setMessage(errorMessage)
                            .setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {


                                    enableDisabledButtonsIfPossible();

                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {

                                    enableDisabledButtonsIfPossible();

                                }

                            })
                            .show();
                } else {

                    // The confirmation cannot be cancelled by the user. Its cancel listener and
                    // the view-orders button both open the deals list in orders mode and finish
                    // this activity.
                    tradeDialog = new TradeDialogBuilder(getMainActivity(), R.layout.dialog_order_confirmation_template);
                    tradeDialog.setLayout(R.layout.section_alert_dialog_trade_confirmation)
                            .setDialogReason(3)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    Intent intent = new Intent(getMainActivity(), DealsListsActivity.class);
                                    intent.putExtra("com.garvatix.ifx.activity.DealsListsActivity.EXTRA_ORDERS_MODE", true);
                                    startActivity(intent);
                                    getMainActivity().finish();
                                }
                            })
                            .setCancelable(false);

                    ((TextView) tradeDialog.findView(R.id.trade_confirmation_ref_number)).setText(String.valueOf(response.getOrderId()));
                    ((TextViewEx) tradeDialog.findView(R.id.trade_confirmation_market_name)).setText(info.getName());
                    String quantity = quantityEditText.getEditText().getText().toString();
                    String price = priceEditText.getEditText().getText().toString();
                    String direction = getString(toggleButtonBuy.isChecked() ? R.string.buy : R.string.sell);
                    // When the host reports that the trade came from the OCO leg, the confirmation
                    // shows that request's quantity, trigger price and direction instead of this
                    // form's.
                    if (controlOCOListener.isTradeMadeFromOCO()) {
                        NewStopLimitOrderRequestDTO ocoRequest = controlOCOListener.getOCORequest();
                        quantity = String.valueOf(ocoRequest.getQuantity());
                        price = String.valueOf(ocoRequest.getTriggerPrice());
                        direction = getString("buy".equals(ocoRequest.getDirection()) ? R.string.buy : R.string.sell);
                    }
                    ((TextView) tradeDialog.findView(R.id.trade_confirmation_direction)).setText(direction);
                    ((TextView) tradeDialog.findView(R.id.trade_confirmation_quantity)).setText(quantity);
                    ((TextView) tradeDialog.findView(R.id.trade_confirmation_price)).setText(price);
                    Button viewOpenPosition = (Button) tradeDialog.findView(R.id.viewOpenPositions);
                    viewOpenPosition.setText(R.string.view_orders);
                    viewOpenPosition.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getMainActivity(), DealsListsActivity.class);
                            intent.putExtra("com.garvatix.ifx.activity.DealsListsActivity.EXTRA_ORDERS_MODE", true);
                            startActivity(intent);
                            getMainActivity().finish();
                        }
                    });
                    Button newOrder = (Button) tradeDialog.findView(R.id.dialogButtonOk);
                    newOrder.setText(R.string.place_another_order);
                    // Finishes this ticket and opens a new one for the same market, direction and
                    // quantity text.
                    newOrder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getMainActivity().finish();
                            com.garvatix.ifx.util.Common.requestOrderActivityForCurrentMarket(getMainActivity(), info, getDirection(),
                                    Double.valueOf(quantityEditText.getEditText().getText().toString()), "Order Activity");
                        }
                    });
                    // The analytics event is sent only when the ticket was opened with a
                    // from_screen argument and completeFillOrderRequest has built the event.
                    if (getArguments() != null
                            && getArguments().containsKey("from_screen")
                            && localyticEvent != null) {
                        LocalyticsUtils.tagOrderPlacedEvent(localyticEvent);
                    }
                    tradeDialog.show();
                    AppAnalyzer.stop(AppAnalyzer.KEY_ORDER_PLACE,
                            error ? AppAnalyzer.KEY_ORDER_PLACE_ERROR : AppAnalyzer.KEY_ORDER_PLACE_SUCCESSFUL, true);
                }
            }
        });
        // No progress dialog exists yet when the request failed before being sent
        if (dialog != null) {
            dialog.cancel();
        }
        // Ends the DEAL_TIME measurement started in doTrade or requestUpdateOrder.
        Controller.getInstance().stopPerformanceMeasuring(AppMetric.Type.DEAL_TIME);
    }

    /**
     * Ignores calls when the fragment is detached, when the price is null, or when it is for
     * another market. The buy view shows the offer and the sell view shows the bid. It revalidates
     * on every tick because validatePrice measures the allowed range from this price. Arrows show
     * the up drawable for a positive direction and the down drawable otherwise, including zero.
     */
    @Override
    public void marketUpdated(StreamingPriceDTO price) {

        if (!isAdded()) {

            return;

        }

        if (price == null) {

            return;

        }

        if (price.getMarketId() != info.getMarketId()) {

            return;

        }

        lastPrice = price;

        // Zoomed price display is used only for FX markets that are not option markets.
        boolean zoomedOut = Common.isFXMarket(info) && !Common.isOptionMarket(info);

        sellPriceTextView.setUseZoom(zoomedOut);
        buyPriceTextView.setUseZoom(zoomedOut);

        Common.applyPriceToView(price.getOffer(), buyPriceTextView, decimalPlaces);
        Common.applyPriceToView(price.getBid(), sellPriceTextView, decimalPlaces);

        enableDisabledButtonsIfPossible();
        updatePriceDirectionState();


        spreadTextView.setText(Common.calculateSpread(info, lastPrice));

        sellPriceDirectionArrow.setImageResource(lastPrice.getBidDirection() > 0 ? slimArrowChangeUpColor : slimArrowChangeDownColor);
        buyPriceDirectionArrow.setImageResource(lastPrice.getOfferDirection() > 0 ? slimArrowChangeUpColor : slimArrowChangeDownColor);

    }

    /**
     * When the form is valid, the place and OCO buttons are enabled, and the stop-and-limit button
     * too unless associated orders are allowed. When it is invalid, the place and stop-and-limit
     * buttons are disabled. The OCO button stays enabled in OCO mode, where clicking it cancels
     * the OCO.
     */
    private void enableDisabledButtonsIfPossible() {

        if (validate()) {
            if (!getController().isAssociatedOrdersAllowed()) {
                enableDisabledButton(stopAndLimitButton);
            }
            enableDisabledButton(ocoOrderButton);
            enableDisabledButton(placeOrderButton);
        } else {
            disableEnabledButton(stopAndLimitButton);
            disableEnabledButton(placeOrderButton);
            if (mCurrentMode == MODE_ORDER) {
                disableEnabledButton(ocoOrderButton);
            } else {
                enableDisabledButton(ocoOrderButton);
            }
        }
    }

    /**
     * Each price in the list goes through the single-price overload, which filters by market.
     */
    @Override
    public void marketUpdated(List<StreamingPriceDTO> priceList) {

        for (int i = 0; i < priceList.size(); i++) {

            marketUpdated(priceList.get(i));

        }

    }

    /**
     * Shows the extra margin this order would need as simulated total minus actual total. For
     * example, 1500 minus 1000 shows 500 in the response currency. It runs only on success and
     * while the quantity field has no error, and validate hides the label again on a quantity
     * error.
     */
    @Override
    public void simulateTradeResponse(ApiSimulateTradeOrderResponseDTO response) {
        Log.d(TAG, String.format("Simulate trade response : status: %s; reason: %s", response.getStatus(), response.getStatusReason()));

        if (com.garvatix.ifx.util.Common.isTradeSuccessful(response.getStatus(), response.getStatusReason()) && TextUtils.isEmpty(quantityEditText.getError())) {

            String requiredText = com.garvatix.ifx.util.Common.getCurrency(response.getCurrencyId());
            double marginRequired = response.getSimulatedTotalMarginRequirement() - response.getActualTotalMarginRequirement();

            marginReq.setVisibility(View.VISIBLE);
            marginReq.setText(getString(R.string.required_margin_x, com.garvatix.ifx.util.Common.formatMoneyWithCurrencyCode(requiredText, marginRequired)));

            AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_MARGIN, AppAnalyzer.KEY_TRADE_MARGIN_SUCCESSFUL, true);

        }
    }

    /**
     * Builds a new request from the current widget state on each call. It is called when placing,
     * updating, handling a response and saving state. In editing mode it copies the order id and
     * auto-rollover from the initial request. Guaranteed is set to false every time. The hedge
     * switch maps to position method 2 when checked and 1 otherwise. As a side effect it replaces
     * the analytics event whenever a from_screen argument exists.
     */
    public NewStopLimitOrderRequestDTO completeFillOrderRequest() {

        NewStopLimitOrderRequestDTO orderRequest = new NewStopLimitOrderRequestDTO();
        if (initialOrderRequest != null) {
            orderRequest.setOrderId(initialOrderRequest.getOrderId());
            orderRequest.setAutoRollover(initialOrderRequest.getAutoRollover());
        }
        orderRequest.setGuaranteed(false);
        orderRequest.setDirection(toggleButtonBuy.isChecked() ? "buy" : "sell");
        // A selected time gives GTD with the widget's date as expiry. Day end gives GFD and
        // anything else gives GTC, both with a null expiry.
        orderRequest.setApplicability(goodTillWidget.isTimeSelected() ? "GTD" : goodTillWidget.isDayEndSelected() ? "GFD" : "GTC");
        orderRequest.setExpiryDateTimeUTC(goodTillWidget.isTimeSelected() ? goodTillWidget.getGoodUntilDate() : null);
        orderRequest.setMarketId(info.getMarketId());
        orderRequest.setTriggerPrice(getPrice().doubleValue());
        orderRequest.setQuantity(getQuantity().doubleValue());

        if (tradingAccount != null) {

            orderRequest.setTradingAccountId(tradingAccount.getTradingAccountId());

        }
        if (hedgeCheckBox.isChecked()) {

            orderRequest.setPositionMethodId(2);

        } else {

            orderRequest.setPositionMethodId(1);

        }

        orderRequest.setIfDone(sLEditor.getSLOrderPair());

        // Bid, offer and audit id are added only after a streaming price has arrived.
        if (lastPrice != null) {
            orderRequest.setBidPrice(lastPrice.getBid());
            orderRequest.setOfferPrice(lastPrice.getOffer());
            orderRequest.setAuditId(lastPrice.getAuditId());
        }

        if (getArguments() != null && getArguments().containsKey("from_screen")) {
            localyticEvent = new MarketEventDto();
            localyticEvent.setSource(getArguments().getString("from_screen"));
            localyticEvent.setDirection(toggleButtonBuy.isChecked() ? "Buy" : "Sell");
            localyticEvent.setType(info.getName());
            localyticEvent.setOcoAdded(controlOCOListener.hasOCORequest());
            String goodTill = goodTillWidget.isTimeSelected() ? "Date/Time" : goodTillWidget.isDayEndSelected() ? "Day End" : "Cancelled";
            localyticEvent.setGoodTill(goodTill);
        }

        return orderRequest;

    }

    @Override
    protected ThemeLanguageAwareActivity getMainActivity() {

        return (ThemeLanguageAwareActivity) getActivity();

    }

    /**
     * Returns "sell" whenever buy is not checked, including when neither toggle is checked.
     */
    private String getDirection() {

        return toggleButtonBuy.isChecked() ? "buy" : "sell";
    }

    public SessionSettings getSessionSettings() {

        return getController().getApplication().getSessionSettings();

    }

    /**
     * Starts with the account the Controller picks for the market's settings type. With multiple
     * accounts, the account matching currentAccountId replaces it when found. Does nothing while
     * info is null.
     */
    private void updateTradingAccount(String currentAccountId) {

        if (info == null) {

            return;

        }

        tradingAccount = getController().getTradingAccount(info.getMarketSettingsTypeId());

        if (getController().isMultipleAccount()) {

            ApiTradingAccountDTO account = getController().findTradingAccountById(currentAccountId);

            if (account != null) {

                tradingAccount = account;

            }

        }

    }

    /**
     * Parses the raw field text, so "1.5" gives 1.5, and text BigDecimal rejects, such as an empty
     * field, gives ZERO.
     */
    private BigDecimal getQuantity() {

        try {

            return new BigDecimal(quantityEditText.getEditText().getText().toString());

        } catch (NumberFormatException e) {

            return BigDecimal.ZERO;

        }

    }

    /**
     * Same parsing as getQuantity for the price field, so an empty price reads as ZERO and fails
     * validate's positive-price check.
     */
    private BigDecimal getPrice() {

        try {

            return new BigDecimal(priceEditText.getEditText().getText().toString());

        } catch (NumberFormatException e) {

            return BigDecimal.ZERO;

        }

    }

    /**
     * Used when an edited order leaves no closing pair in the SLEditor. It sets quantity 0 on the
     * limit and the stop of each non-null if-done from the initial request and returns that array
     * for the update request. It relies on initialOrderRequest being non-null, which
     * requestUpdateOrder checks first.
     */
    private ApiIfDoneDTO[] generateSLPairForDelete() {


        ApiIfDoneDTO[] ifDoneOrders = initialOrderRequest.getIfDone();

        for (ApiIfDoneDTO ifDone : ifDoneOrders) {
            if (ifDone != null && ifDone.getLimit() != null) {
                ifDone.getLimit().setQuantity(0);
            }

            if (ifDone != null && ifDone.getStop() != null) {
                ifDone.getStop().setQuantity(0);
            }

        }
        return ifDoneOrders;
    }

    /**
     * Copies an existing order into a request. The OCO order is converted by recursion, which ends
     * at a null OCO, and the if-dones go through Common.cloneIfDone. Returns null for a null bean,
     * which buildLayout uses to choose between the order bean and the OCO bean.
     */
    private NewStopLimitOrderRequestDTO convertInitialRequest(ApiStopLimitOrderDTO orderBean) {


        if (orderBean == null) {

            return null;

        }

        NewStopLimitOrderRequestDTO result = new NewStopLimitOrderRequestDTO();
        result.setApplicability(orderBean.getApplicability());
        result.setAutoRollover(orderBean.isAutoRollover());
        result.setDirection(orderBean.getDirection());
        result.setExpiryDateTimeUTC(orderBean.getExpiryDateTimeUTC());
        result.setQuantity(orderBean.getQuantity());
        result.setTriggerPrice(orderBean.getTriggerPrice());
        result.setGuaranteed(orderBean.isGuaranteed());
        result.setPositionMethodId(orderBean.getPositionMethodId());
        result.setOcoOrder(convertInitialRequest(orderBean.getOcoOrder()));
        result.setIfDone(com.garvatix.ifx.util.Common.cloneIfDone(orderBean.getIfDone()));
        result.setTradingAccountId(orderBean.getTradingAccountId());
        result.setMarketId(orderBean.getMarketId());
        result.setOrderId(orderBean.getOrderId());

        return result;

    }

    /**
     * Checks run in order and stop at the first failure: market info present, quantity within
     * thresholds, a direction chosen, the SLEditor valid when it is visible, then a positive price
     * within the distance rule. Besides returning the result, it sets or clears the quantity error
     * text and hides the margin label on quantity errors.
     */
    private boolean validate() {

        ApiMarketInformationDTO info = this.info;
        boolean errors = info == null;

        if (errors) {

            return false;

        }

        // For example, with a low threshold of 1 a quantity of 0.5 sets quantityLess. The high
        // threshold depends on direction and is checked only when the lower checks pass.
        boolean quantityLess = getQuantity().compareTo(new BigDecimal(com.garvatix.ifx.util.Common.getQuantityLowThresholdAsString(this.info))) < 0,
                quantityNegative = getQuantity().compareTo(BigDecimal.ZERO) < 0,
                quantityGreater = !quantityLess && !quantityNegative
                        && getQuantity().compareTo(new BigDecimal(com.garvatix.ifx.util.Common.getQuantityHighThresholdAsString(getDirection(), this.info))) > 0;

        errors = quantityLess || quantityNegative || quantityGreater;

        if (!errors) {
            quantityEditText.setError(null);
        } else {
            // Error text is shown only once the field has been tagged by losing focus or by a
            // disabled-button click. Until then the form is still reported invalid, but silently.
            if (quantityEditText.getEditText().getTag() != null) {
                if (quantityLess) {
                    quantityEditText.setError(getString(R.string.min_quantity_error, com.garvatix.ifx.util.Common.getQuantityLowThresholdAsString(this.info)));
                } else if (quantityNegative) {
                    quantityEditText.setError(getString(R.string.negative_quantity_error));
                } else if (quantityGreater) {
                    quantityEditText.setError(getString(R.string.max_quantity_error, com.garvatix.ifx.util.Common.getQuantityHighThresholdAsString(getDirection(),this.info)));
                }

            }

            marginReq.setVisibility(View.INVISIBLE);
            return false;

        }

        if (!toggleButtonBuy.isChecked() && !toggleButtonSell.isChecked()) {

            return false;

        }

        if (sLEditor.getVisibility() == View.VISIBLE && !sLEditor.validate()) {

            return false;

        }

        return getPrice().compareTo(BigDecimal.ZERO) > 0 && validatePrice();

    }

    /**
     * Uses the offer as the reference price when buying and the bid when selling. It builds a
     * range of the market's minimum distance in ticks on both sides of that price. The trigger
     * must lie at or beyond either bound. For example, if the range works out to 1.1990 to 1.2010,
     * then 1.2005 fails while 1.1990 and 1.2010 pass. It fails while no price or no market info is
     * present.
     */
    private boolean validatePrice() {
        if (lastPrice == null) {
            return false;
        }
        if (info != null) {
            double px = "buy".equalsIgnoreCase(getDirection()) ? lastPrice.getOffer() : lastPrice.getBid();
            double minDistanceInTicks = OrderMinDistanceHelper.getMinDistanceInTicks(px, false, info);

            PriceInTicks minPrice = new PriceInTicks(px, info);
            BigDecimal rangeFrom = BigDecimal.valueOf(minPrice.subtract(minDistanceInTicks).ToPrice());
            BigDecimal rangeTo = BigDecimal.valueOf(minPrice.add(minDistanceInTicks).ToPrice());

            BigDecimal currentPrice = getPrice();
            // The order price must be positive and lie outside the minimum distance range around the market price
            boolean validationCondition = !(currentPrice.doubleValue() < Common.EPS)
                    && (currentPrice.compareTo(rangeFrom) <= 0 || currentPrice.compareTo(rangeTo) >= 0);
            if (!validationCondition) {
                // Tagged fields show "greater than 0" for a near-zero price, and otherwise the
                // excluded range rounded to the market's decimals.
                if (priceEditText.getEditText().getTag() != null) {
                    String formattedRangeFrom = com.garvatix.ifx.util.Common.roundPrice(rangeFrom.doubleValue(), decimalPlaces);
                    String formattedRangeTo = com.garvatix.ifx.util.Common.roundPrice(rangeTo.doubleValue(), decimalPlaces);
                    if (currentPrice.doubleValue() < Common.EPS) {
                        priceEditText.setError(getString(R.string.price_error_greater, Integer.toString(0)));
                    } else {
                        priceEditText.setError(getString(R.string.price_error_between, formattedRangeFrom, formattedRangeTo));
                    }
                }
                return false;
            }


        } else {
            return false;
        }
        priceEditText.setError(null);
        return true;
    }


    /**
     * Tolerates null views, since a layout may leave some buttons out.
     */
    private void disableEnabledButton(View buttonView) {

        if (buttonView != null) {
            buttonView.setEnabled(false);
        }

    }

    private void enableDisabledButton(View buttonView) {

        if (buttonView != null) {

            buttonView.setEnabled(true);

        }

    }

    /**
     * Sets the place label for new or edited orders, and shows "create OCO" only in order mode
     * with no OCO held. The flag named visibility actually hides the button when true. The button
     * is visible only when editing, in OCO mode, or in order mode when the initial order already
     * has an OCO. For new orders it stays hidden.
     */
    public void updateOCOModeUI() {
        placeOrderButton.setText(orderEditingMode ? R.string.update_order : R.string.place_order);
        ocoOrderButton.setText(mCurrentMode == MODE_ORDER && !controlOCOListener.hasOCORequest() ? R.string.create_oco : R.string.cancel_oco);
        boolean visibility = ((mCurrentMode != MODE_OCO) || (initialOrderRequest == null))
                && ((mCurrentMode != MODE_ORDER) || (initialOrderRequest == null) || (initialOrderRequest.getOcoOrder() == null));
        ocoOrderButton.setVisibility(visibility ? View.GONE : View.VISIBLE);
    }

    /**
     * Puts an existing order into the form. Direction comes from the exact strings "buy" or
     * "sell". The hedge switch reflects position method 2 and is locked. A GTD choice is applied
     * only when an expiry date exists. Finally the if-dones are loaded, which opens the closing
     * orders section when any exist.
     */
    private void fillOrderFields(NewStopLimitOrderRequestDTO orderRequest) {
        com.garvatix.ifx.util.Common.setText(quantityEditText.getEditText(), com.garvatix.ifx.util.Common.decimalFormat(orderRequest.getQuantity()));
        com.garvatix.ifx.util.Common.setText(priceEditText.getEditText(), com.garvatix.ifx.util.Common.roundPrice(orderRequest.getTriggerPrice(), decimalPlaces));
        if (orderRequest.getDirection().equals("buy")) {
            toggleButtonBuy.setChecked(true);
        } else if (orderRequest.getDirection().equals("sell")) {
            toggleButtonSell.setChecked(true);
        }
        hedgeCheckBox.setChecked(orderRequest.getPositionMethodId() == 2);
        hedgeCheckBox.setEnabled(false);

        if ("GFD".equalsIgnoreCase(orderRequest.getApplicability())) {
            goodTillWidget.setDayEndSelected(true);
        } else if ("GTC".equalsIgnoreCase(orderRequest.getApplicability())) {
            goodTillWidget.setCancelledSelected(true);
        } else if ("GTD".equalsIgnoreCase(orderRequest.getApplicability()) && orderRequest.getExpiryDateTimeUTC() != null) {
            goodTillWidget.setGoodUntilDate(orderRequest.getExpiryDateTimeUTC());
        }
        initOrders(orderRequest.getIfDone());
    }

    /**
     * Like fillOrderFields, but quantity and price at or below EPS show as empty and the hedge
     * switch is left alone. An empty if-done list clears the SLEditor. Given null, it empties both
     * fields, selects GTC, clears closing orders, and checks the toggle opposite to mRequest's
     * direction.
     */
    private void restoreOrder(NewStopLimitOrderRequestDTO restoredRequest) {

        if (restoredRequest != null) {

            com.garvatix.ifx.util.Common.setText(quantityEditText.getEditText(), restoredRequest.getQuantity() > Common.EPS ? com.garvatix.ifx.util.Common.decimalFormat(restoredRequest.getQuantity()) : "");
            com.garvatix.ifx.util.Common.setText(priceEditText.getEditText(), restoredRequest.getTriggerPrice() > Common.EPS ? com.garvatix.ifx.util.Common.roundPrice(restoredRequest.getTriggerPrice(), decimalPlaces) : "");
            if (restoredRequest.getDirection().equals("buy")) {
                toggleButtonBuy.setChecked(true);
            } else if (restoredRequest.getDirection().equals("sell")) {
                toggleButtonSell.setChecked(true);
            }
            if ("GFD".equalsIgnoreCase(restoredRequest.getApplicability())) {
                goodTillWidget.setDayEndSelected(true);
            } else if ("GTC".equalsIgnoreCase(restoredRequest.getApplicability())) {
                goodTillWidget.setCancelledSelected(true);
            } else if ("GTD".equalsIgnoreCase(restoredRequest.getApplicability()) && restoredRequest.getExpiryDateTimeUTC() != null) {
                goodTillWidget.setGoodUntilDate(restoredRequest.getExpiryDateTimeUTC());

            }
            initSLOrders(restoredRequest.getIfDone());
        } else {
            quantityEditText.getEditText().setText("");
            priceEditText.getEditText().setText("");
            toggleButtonBuy.setChecked(!(mRequest.getDirection().equals("buy")));
            toggleButtonSell.setChecked(mRequest.getDirection().equals("buy"));
            goodTillWidget.setCancelledSelected(true);
            initSLOrders(null);

        }
    }

    /**
     * The arrow on the selected side is tinted white and the other arrow's tint is removed.
     */
    private void updateDirectionArrowState() {

        if (toggleButtonSell.isChecked()) {

            sellPriceDirectionArrow.setColorFilter(ContextCompat.getColor(getContext(), R.color.WHITE), PorterDuff.Mode.SRC_IN);
            buyPriceDirectionArrow.setColorFilter(null);

        } else {

            sellPriceDirectionArrow.setColorFilter(null);
            buyPriceDirectionArrow.setColorFilter(ContextCompat.getColor(getContext(), R.color.WHITE), PorterDuff.Mode.SRC_IN);
        }


    }

    /**
     * The selected side uses the selected text colour. The other side shows the up or down colour
     * from the last price's direction, or the normal colour when there is no price or the
     * direction is 0.
     */
    private void updatePriceDirectionState() {
        int directionColor = textNormalColor;
        if (lastPrice != null && lastPrice.getDirection() != 0) {
            directionColor = lastPrice.getDirection() > 0 ? textUpColor : textDownColor;
        }
        if (toggleButtonSell.isChecked()) {
            sellPriceTextViewWrapper.setTextColor(textSelectedColor);
            buyPriceTextViewWrapper.setTextColor(directionColor);
        } else {
            sellPriceTextViewWrapper.setTextColor(directionColor);
            buyPriceTextViewWrapper.setTextColor(textSelectedColor);
        }

    }

    /**
     * A positive end date takes priority and selects date mode. Otherwise the stored applicability
     * index is restored, defaulting to 0.
     */
    public void updateGoodTillWidgetState() {

        long timestampE = getArguments().getLong(STATE_ORDER_END_DATE, 0);

        if (timestampE > 0) {

            goodTillWidget.setGoodUntilDate(new Date(timestampE));

        } else {

            goodTillWidget.setSelectedItem(getArguments().getInt(STATE_ORDER_APPLICABILITY, 0));

        }

    }

    /**
     * Unlike initOrders, an empty or null list clears any SLEditor values rather than leaving them
     * untouched.
     */
    private void initSLOrders(ApiIfDoneDTO[] ifDoneList) {
        if (ifDoneList == null || ifDoneList.length == 0) {
            sLEditor.clearSLValues();
            return;
        }
        initOrders(ifDoneList);
    }

    private void clearErrors() {
        quantityEditText.setError(null);
        priceEditText.setError(null);

    }

    /**
     * Saves market info, account, last price and a request rebuilt from the current fields.
     * buildLayout reads back the market info, account and request.
     */
    @Override
    public void onSaveFragment(Bundle outState) {
        super.onSaveFragment(outState);
        outState.putSerializable(EXTRA_MARKET_INFO, info);
        outState.putSerializable(EXTRA_TRADING_ACCOUNT, tradingAccount);
        outState.putSerializable(EXTRA_PRICE, lastPrice);
        outState.putSerializable(STATE_ORDER, completeFillOrderRequest());
    }

    /**
     * Collapsing with needToClear wipes the closing order values. Expanding first sends the
     * current quantity and price, so the editor opens with matching references. The icon and title
     * follow the new state and whether associated orders are allowed. It revalidates at the end
     * because validate checks the SLEditor only while it is visible.
     */
    private void expandSLSectionVisibility(boolean condition, boolean needToClear) {

        if (!condition && needToClear) {
            sLEditor.clearSLValues();
        }

        if (condition) {
            sLEditor.setQuantity(getQuantity().doubleValue());
            sLEditor.updatePrice(getPrice().doubleValue());
            sLEditor.updateEstimatePrice(getPrice().doubleValue());
            sLEditor.updateStopLimitPrice(getPrice().doubleValue());

        }


        sLEditor.setVisibility(condition ? View.VISIBLE : View.GONE);

        addClosingOrderIconView.setImageResource(condition ? R.drawable.ic_delete : R.drawable.ic_button_plus);

        addClosingOrderTitleView.setText(condition ? Controller.getInstance().isAssociatedOrdersAllowed() ? R.string.associated_orders : R.string.remove_closing_orders :
                Controller.getInstance().isAssociatedOrdersAllowed() ? R.string.add_associated_orders : R.string.add_closing_orders);

        enableDisabledButtonsIfPossible();

    }

    /**
     * Rebuilds any open result dialog so it fits the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        if (tradeDialog != null) {

            tradeDialog.refresh();

        }

    }

    /**
     * Writes the selection to the arguments so updateGoodTillWidgetState can restore it after
     * recreation. A missing date is stored as 0, which selects index mode on restore. The values
     * are also forwarded to the host for the OCO order.
     */
    @Override
    public void onGoodTillWidgetValueUpdated(GoodTillWidget widget) {
        getArguments().putInt(STATE_ORDER_APPLICABILITY, widget.getSelectedItem());
        long timestamp = widget.getGoodUntilDate() == null ? 0 : widget.getGoodUntilDate().getTime();
        getArguments().putLong(STATE_ORDER_END_DATE, timestamp);
        controlOCOListener.updateOCOGoodTill(widget.getSelectedItem(), timestamp);
    }

    /**
     * Any closing order change can flip validity, so the buttons are re-evaluated.
     */
    @Override
    public void onSLValueChanged() {
        enableDisabledButtonsIfPossible();
    }

    /**
     * Fails fast with ClassCastException when the host does not implement ControlOCOListener,
     * since later code relies on that listener being present.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof ControlOCOListener)) {
            throw new ClassCastException(context.toString()
                    + " must implement ControlOCOListener");
        }

        controlOCOListener = (ControlOCOListener) context;
    }

    public boolean isOCOTradeOrder() {
        return mCurrentMode == MODE_OCO;
    }

    /**
     * No action here. Button state follows onSLValueChanged and this fragment's own validate calls
     * instead.
     */
    @Override
    public void onValidationCompleted(boolean isValid) {
    }

    /**
     * Contract the host activity implements to own the OCO order. In OCO mode the fragment hands
     * placing and updating to it. In order mode the fragment attaches the host's request to
     * outgoing orders, asks it whether a trade came from OCO, and forwards good-till changes.
     */
    interface ControlOCOListener {
        void doOrderOCOTrade();
        void updateOrderOCOTrade();
        void addOCO(String orderDirection, int goodTill, long goodTillTimeStamp);
        boolean isTradeMadeFromOCO();
        NewStopLimitOrderRequestDTO getOCORequest();
        boolean hasOCORequest();
        void updateOCOGoodTill(int goodTill, long goodTillTimeStamp);
        void cancelOCO();
    }


}
