/*
 * A screen for placing or amending a price alert on one market: it streams that market's bid and
 * offer, lets the user pick buy or sell, enter a trigger price and an expiry, and sends the
 * request through the shared Controller. onCreate takes the market from the arguments,
 * onCreateView builds the views before restoring saved state into them, and onResume/onPause
 * register and unregister the streaming and alert listeners. Every input change goes through
 * enableDisabledButtonsIfPossible, which runs validate and isAlertAmended to gate the place
 * button. placeAlert shows a processing dialog that updateAlert(Integer) or handleException later
 * cancels; on success the host activity may be notified.
 */
package com.garvatix.ifx.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.garvatix.ciapi.core.dto.AlertDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.MarketEventDto;
import com.garvatix.ciapi.core.dto.PriceAlertDTO;
import com.garvatix.ciapi.core.dto.SaveAlertRequestDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.InformationDialogBuilder;
import com.garvatix.ifx.activity.helper.TradeDialogBuilder;
import com.garvatix.ifx.adapter.PlaneMarketStatusSelector;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.AlertsListListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.SimpleDigitsKeyListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.PreLoginHelper;
import com.garvatix.ifx.view.ClickButton;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.FlatPriceViewWrapper;
import com.garvatix.ifx.view.GoodTillWidget;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IconHolder;
import com.garvatix.ifx.view.ValuePickerWidget;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class PriceAlertDealTicketFragment extends Fragment implements AlertsListListener, GoodTillWidget.ValueUpdatedListener, MarketStreamingListener, PreLoginHelper.OnMarketInformationCheckedListener {
    /**
     * Built from the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Key for the market in the saved instance state; PARAM_INFO is the key for the same object in
     * the fragment arguments.
     */
    private static final String ARGUMENT_KEY_INFO = "ARGUMENT_KEY_INFO";
    private static final String STATE_KEY_DIRECTION = PriceAlertDealTicketFragment.class.getSimpleName() + ".direction";
    private static final String STATE_KEY_GOOD_UNTIL_DATE = PriceAlertDealTicketFragment.class.getSimpleName() + ".goodUntilDate";
    private static final String STATE_KEY_PRICE = PriceAlertDealTicketFragment.class.getSimpleName() + ".alertPrice";
    private static final String PARAM_INFO = "PARAM_INFO";
    private static final String TARGET_DIRECTION = "TARGET_DIRECTION";

    /**
     * Built in completeFillAlertRequest and tagged later in updateAlert, only when the request
     * succeeds.
     */
    private MarketEventDto localyticEvent;

    private GoodTillWidget goodTillWidget;
    /**
     * Kept in step with the widget by onGoodTillWidgetValueUpdated; null means no date has been
     * chosen.
     */
    private Date goodUntilDate;

    private FlatPriceView sellPriceTextView;
    private FlatPriceView buyPriceTextView;
    /**
     * Wrappers over the two price views, used to switch the price colour between the selected and
     * normal theme colours.
     */
    private ITextView sellPriceTextViewWrapper;
    private ITextView buyPriceTextViewWrapper;
    private TextView spreadTextView;

    private EditText priceEditText;

    private ToggleButton toggleButtonSell;
    private ToggleButton toggleButtonBuy;

    private ClickButton placeAlertButton;
    private Button deleteAlertButton;

    private AlertDialog dialog;

    private PlaneMarketStatusSelector selector;
    private IconHolder holder;

    private int textSelectedColor;
    private int textNormalColor;

    /**
     * Becomes true only after a price for this market arrives; until then isValidPrice rejects
     * every input, so the place button stays disabled.
     */
    private boolean isMarketsAvailable = false;

    /**
     * The parsed content of the price field, refreshed by fetchPriceValue; ZERO stands for empty
     * or unparsable input.
     */
    private BigDecimal alertPrice = BigDecimal.ZERO;

    private ApiMarketInformationDTO marketInfo;
    private ValuePickerWidget priceView;
    /**
     * The alert being edited. When null, the screen creates a new alert: the success text, the
     * limit check and the request type all depend on it.
     */
    private AlertDTO initialAlertBean;
    /**
     * Reused across placements and filled again by completeFillAlertRequest, so fields that a call
     * does not set keep their earlier values.
     */
    private SaveAlertRequestDTO requestAlertBean;
    /**
     * The result dialog built in updateAlert, kept so onConfigurationChanged can refresh it; the
     * progress dialog is held separately in dialog.
     */
    private CustomAlertDialogBuilder alertDialog;
    /**
     * Weak, so the retained fragment does not keep its host activity reachable after the activity
     * is gone.
     */
    private WeakReference<AlertPlaceListener> listener;

    /**
     * Bound to the looper of the thread that constructs the fragment and handed to the Controller
     * through getHandler.
     */
    protected final Handler handler = new Handler();

    @Override
    public Handler getHandler() {
        return handler;
    }

    /**
     * The direction is stored only when non-empty; prepareViews checks for exactly "sell" and
     * falls back to buy otherwise. Retaining the instance keeps the fields across configuration
     * changes.
     */
    public static PriceAlertDealTicketFragment constructFragment(ApiMarketInformationDTO marketInfo, String preselectedDirection) {
        PriceAlertDealTicketFragment fragment = new PriceAlertDealTicketFragment();

        final Bundle args = new Bundle(1);
        args.putSerializable(PARAM_INFO, marketInfo);
        if (!TextUtils.isEmpty(preselectedDirection)) {
            args.putString(TARGET_DIRECTION, preselectedDirection);
        }
        fragment.setArguments(args);
        fragment.setRetainInstance(true);

        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Has to run before onCreateView, because prepareViews reads the decimal places from
        // marketInfo.
        marketInfo = (ApiMarketInformationDTO) getArguments().getSerializable(PARAM_INFO);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
    }

    /**
     * Needs the views from prepareViews. A missing date selects good-till-cancelled, a direction
     * other than "sell" (case-insensitive) selects buy, and a missing price key clears the field.
     * A null bundle leaves the defaults from prepareViews.
     */
    public void loadState(Bundle state) {
        if (state == null) {
            return;
        }
        marketInfo = (ApiMarketInformationDTO) state.getSerializable(ARGUMENT_KEY_INFO);
        if (marketInfo == null) {
            marketInfo = new ApiMarketInformationDTO();
        }
        goodUntilDate = (Date) state.getSerializable(STATE_KEY_GOOD_UNTIL_DATE);
        if (goodUntilDate != null) {
            goodTillWidget.setGoodUntilDate(goodUntilDate);
        } else {
            goodTillWidget.setCancelledSelected(true);
        }

        String direction = state.getString(STATE_KEY_DIRECTION);
        if ("sell".equalsIgnoreCase(direction)) {
            toggleButtonSell.setChecked(true);
        } else {
            toggleButtonBuy.setChecked(true);
        }

        if (state.containsKey(STATE_KEY_PRICE)) {
            try {
                String price = state.getString(STATE_KEY_PRICE);
                priceEditText.setText(price);
            } catch (Exception e) {
            }
        } else {
            priceEditText.setText("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting here means stale prices from before the pause cannot validate input until a
        // fresh update arrives.
        isMarketsAvailable = false;

        Controller.getInstance().addMarketStreamingListener(this);
        Controller.getInstance().addAlertsListListener(this);

        // Asks for the cached price so the views fill at once, then turns on live streaming;
        // onPause turns both off again.
        Controller.getInstance().requestMarketStreamingCache(this, new int[]{marketInfo.getMarketId()});
        Controller.getInstance().streamMarket(marketInfo.getMarketId(), true);

        enableDisabledButtonsIfPossible();

        // Stops the load timer for this screen.
        AppAnalyzer.stop(AppAnalyzer.KEY_ALERT_LOAD);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // When the page is hidden after its views exist, it drops the unsent entry: direction back
        // to buy, price cleared, error removed and keyboard hidden.
        if (!menuVisible && toggleButtonBuy != null && priceEditText != null) {
            initLayoutDefault();
            ((ThemeLanguageAwareActivity) getActivity()).hideSoftKeyboard();
            priceEditText.clearFocus();
            priceEditText.setTag(null);
            priceView.setError(null);
        }
    }

    /**
     * The toggles are checked while their listeners are still attached, so the buy listener clears
     * sell and recolours. The listeners are then removed and prepareToggleCellButtons attaches
     * fresh ones.
     */
    private void initLayoutDefault() {
        toggleButtonBuy.setChecked(true);
        toggleButtonSell.setChecked(false);
        toggleButtonBuy.setOnCheckedChangeListener(null);
        toggleButtonSell.setOnCheckedChangeListener(null);
        prepareToggleCellButtons(getView());

        // reset the price field and its error
        priceEditText.setTag(null);
        // Clearing the text fires the TextWatcher, which re-evaluates the place button.
        priceEditText.setText("");
        priceView.setError(null);
    }

    @Override
    public void onPause() {
        super.onPause();

        Controller.getInstance().streamMarket(marketInfo.getMarketId(), false);
        Controller.getInstance().removeMarketStreamingListener(this);
        Controller.getInstance().removeAlertsListListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Mirrors loadState: the price is written only when present, and the direction is written
        // as "buy" or "sell" from the buy toggle.
        state.putSerializable(STATE_KEY_GOOD_UNTIL_DATE, goodUntilDate);
        state.putSerializable(ARGUMENT_KEY_INFO, marketInfo);
        if (!TextUtils.isEmpty(priceEditText.getText())) {
            state.putString(STATE_KEY_PRICE, priceEditText.getText().toString());
        }
        state.putString(STATE_KEY_DIRECTION, toggleButtonBuy.isChecked() ? "buy" : "sell");
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void handleException(ApiException apiException, byte response) {
        if (dialog != null && dialog.isShowing())
            dialog.cancel();
        Log.e(TAG, "Exception during update " + apiException.getMessage());
    }

    @Override
    public void marketUpdated(StreamingPriceDTO streamingPriceDTO) {
        if (streamingPriceDTO == null) return;
        // Updates for other streamed markets are ignored.
        if (streamingPriceDTO.getMarketId() != marketInfo.getMarketId()) return;
        isMarketsAvailable = true;

        if (toggleButtonSell.isChecked()) {
            sellPriceTextViewWrapper.setTextColor(textSelectedColor);
        } else {
            sellPriceTextViewWrapper.setTextColor(textNormalColor);
        }

        // Throws NumberFormatException if the market's decimal-place string is not an integer.
        int decimalPlaces = Integer.parseInt(marketInfo.getPriceDecimalPlaces());
        // Zoomed digits only for FX markets that are not option markets.
        boolean useZoom = Common.isFXMarket(marketInfo) && !Common.isOptionMarket(marketInfo);

        sellPriceTextView.setUseZoom(useZoom);
        buyPriceTextView.setUseZoom(useZoom);

        Common.applyPriceToView(streamingPriceDTO.getBid(), sellPriceTextView, decimalPlaces);
        Common.applyPriceToView(streamingPriceDTO.getOffer(), buyPriceTextView, decimalPlaces);

        spreadTextView.setText(Common.calculateSpread(marketInfo, streamingPriceDTO));

        enableDisabledButtonsIfPossible();
    }

    @Override
    public void marketUpdated(List<StreamingPriceDTO> streamingPriceDTOs) {
        for (int i = 0; i < streamingPriceDTOs.size(); i++) {
            StreamingPriceDTO streamingPriceDTO = streamingPriceDTOs.get(i);
            marketUpdated(streamingPriceDTO);
        }
    }

    @Override
    public void updateAlert(Integer alert) {
        // A negative code marks failure, e.g. -1 shows the failed-transaction dialog; zero or
        // above shows the success dialog.
        boolean error = false;
        if (alert < 0) {
            error = true;
        }

        Resources resources = getResources();
        if (error) {
            alertDialog = new TradeDialogBuilder((ThemeLanguageAwareActivity) getActivity())
                    .setLayout(R.layout.section_alert_dialog_ok_new)
                    .setDialogReason(1);
            alertDialog.setMessage(resources.getString(R.string.alert_transaction_failed));
        } else {
            // A new alert gets the "placed" text and an edited alert gets the "updated" text.
            int resId = (initialAlertBean == null) ?
                    R.string.alert_place_success : R.string.alert_update_success;
            alertDialog = new InformationDialogBuilder((ThemeLanguageAwareActivity) getActivity())
                    .setLayout(R.layout.section_alert_dialog_ok_new)
                    .setDialogTitle(getString(resId));
            LocalyticsUtils.tagAlertCreatedEvent(localyticEvent);
        }

        final boolean finalError = error;
        // Both the OK button and cancelling re-evaluate the place button. After a new alert
        // succeeds, both run the alert-limit check, and that check returns early when the limit is
        // reached. Only the OK path, when it gets past that check, notifies the listener.
        alertDialog.setCanceledOnTouchOutside(true)
                .setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        enableDisabledButtonsIfPossible();
                        if (!finalError) {
                            if (initialAlertBean == null) {
                                if (Controller.getInstance().checkIfAlertsLimitReached(
                                        (ThemeLanguageAwareActivity) getActivity(), false, R.string.alert_limit_reached_dialog_now_message))
                                        return;
                            }
                            notifyListener();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        enableDisabledButtonsIfPossible();
                        if (!finalError) {
                            if (initialAlertBean == null) {
                                if (Controller.getInstance().checkIfAlertsLimitReached(
                                        (ThemeLanguageAwareActivity) getActivity(), false, R.string.alert_limit_reached_dialog_now_message))
                                    return;
                            }
                        }
                    }
                });
        alertDialog.show();

        // Closes the processing dialog opened by placeAlert and stops the timer started there.
        dialog.cancel();
        AppAnalyzer.stop(AppAnalyzer.KEY_ALERT_PLACE);
    }

    private void notifyListener() {
        // Checks the weak reference, so nothing is called once the host is gone.
        if (listener != null && listener.get() != null) {
            listener.get().onAlertPlaced();
        }
    }

    @Override
    public void updateAlert(AlertDTO alert) {
    }

    @Override
    public void updateAlerts(AlertDTO[] priceAlertDTOs) {
    }

    @Override
    public void logIn(int status, String message) {
    }

    @Override
    public void onDeleteAlert(boolean status) {
    }

    @Override
    public void showLatencyWarning() {

    }

    @Override
    public void onError(Throwable throwable) {
    }

    /**
     * Updates for the alert being edited are dropped; all others go to the host activity.
     */
    public void priceAlertUpdated(PriceAlertDTO pa) {
        if (pa == null) {
            return;
        }
        if (((initialAlertBean != null) && (initialAlertBean.getAlertId() == pa.getAlertId()))) {
            return;
        }
        ((ThemeLanguageAwareActivity) getActivity()).priceAlertUpdated(pa);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_price_alert_deal_ticket_pure, null);

        prepareViews(view);
        // loadState comes after prepareViews because it writes into the widgets that prepareViews
        // looks up.
        loadState(savedInstanceState);

        // A fresh request object for each new view.
        requestAlertBean = new SaveAlertRequestDTO();
        return view;
    }

    private void prepareViews(View view) {
        // The -1 defaults are used when the theme does not define the colours.
        TypedArray styledAttrs = getActivity().obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        textNormalColor = styledAttrs.getColor(R.styleable.TradeStyledAttrs_ticketTextNormalColor, -1);
        textSelectedColor = styledAttrs.getColor(R.styleable.TradeStyledAttrs_tradeTextSelectedColor, -1);
        styledAttrs.recycle();

        selector = new PlaneMarketStatusSelector((ThemeLanguageAwareActivity) getActivity());
        holder = new IconHolder(
                (ImageView) view.findViewById(R.id.market_status)
        );

        sellPriceTextView = (FlatPriceView) view.findViewById(R.id.SellPriceTextView);
        buyPriceTextView = (FlatPriceView) view.findViewById(R.id.BuyPriceTextView);
        spreadTextView = (TextView) view.findViewById(R.id.spread_text_view);
        sellPriceTextViewWrapper = new FlatPriceViewWrapper(sellPriceTextView);
        buyPriceTextViewWrapper = new FlatPriceViewWrapper(buyPriceTextView);

        goodTillWidget = (GoodTillWidget) view.findViewById(R.id.goodTillWidget);
        goodTillWidget.setValueUpdatedListener(this);

        prepareToggleCellButtons(view);
        preparePriceEditText(view);

        placeAlertButton = (ClickButton) view.findViewById(R.id.placeAlertButton);
        placeAlertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // In pre-login mode a login prompt is shown and no alert is placed.
                if (Controller.getInstance().isPreloginMode()) {
                    ActivityHelper.showLoginPrompt((ThemeLanguageAwareActivity) getActivity(), R.string.login_prompt_place_alerts);
                    return;
                }
                placeAlert();
            }
        });

        deleteAlertButton = (Button) view.findViewById(R.id.deleteAlertButton);
        deleteAlertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Does nothing until initialAlertBean is set.
                if (initialAlertBean != null) {
                    deleteAlert(initialAlertBean.getAlertId());
                }
            }
        });

        // Runs after prepareToggleCellButtons so the toggle listeners enforce the single
        // selection.
        if (getArguments() != null && "sell".equals(getArguments().get(TARGET_DIRECTION))) {
            toggleButtonSell.setChecked(true);
        } else {
            toggleButtonBuy.setChecked(true);
        }
    }

    private void prepareToggleCellButtons(View view) {
        toggleButtonBuy = (ToggleButton) view.findViewById(R.id.RadioButtonBuy);
        toggleButtonSell = (ToggleButton) view.findViewById(R.id.RadioButtonSell);

        // The two toggles act as a radio pair: checking one unchecks the other, and unchecking the
        // only checked one checks it again. For example, tapping buy while it is checked unchecks
        // it, sell is not checked, so buy is checked back. One side is therefore always selected.
        toggleButtonBuy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    toggleButtonSell.setChecked(false);
                } else if (!isChecked && !toggleButtonSell.isChecked()) {
                    toggleButtonBuy.setChecked(true);
                }
                if (toggleButtonBuy.isChecked()) {
                    buyPriceTextViewWrapper.setTextColor(textSelectedColor);
                } else {
                    buyPriceTextViewWrapper.setTextColor(textNormalColor);
                }
                enableDisabledButtonsIfPossible();
            }
        });
        toggleButtonSell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    toggleButtonBuy.setChecked(false);
                } else if (!isChecked && !toggleButtonBuy.isChecked()) {
                    toggleButtonSell.setChecked(true);
                }

                if (toggleButtonSell.isChecked()) {
                    sellPriceTextViewWrapper.setTextColor(textSelectedColor);
                } else {
                    sellPriceTextViewWrapper.setTextColor(textNormalColor);
                }
                enableDisabledButtonsIfPossible();
            }
        });
    }


    private void preparePriceEditText(View view) {
        priceView = (ValuePickerWidget) view.findViewById(R.id.pricePicker);
        priceEditText = priceView.getEditText();
        // Every edit re-evaluates the place button, which also reparses alertPrice.
        priceEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                enableDisabledButtonsIfPossible();
            }
        });
        priceEditText.setKeyListener(new SimpleDigitsKeyListener(false, true));
        // The first parse is guarded, so a bad decimal-place string leaves the field without
        // filters at this point.
        try {
            int decimalPlaces = Integer.parseInt(marketInfo.getPriceDecimalPlaces());
            Common.setPriceFilters(priceEditText, decimalPlaces);
        } catch (NumberFormatException e) {
            // no filter then
        }
        priceEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus marks the field as visited through its tag, so isValidPrice may now
                // show the ">0" error. Before that, an empty field shows no error.
                if (!hasFocus && v.equals(priceEditText)) {
                    priceEditText.setTag(Boolean.valueOf(true));
                    validate();
                }
            }
        });

        // Unlike the guarded parse above, this parse is not caught.
        int decimalPlaces = Integer.parseInt(marketInfo.getPriceDecimalPlaces());
        priceView.setDecimalPlaces(decimalPlaces);
        priceView.setMin(new BigDecimal(0));
        priceView.onPreValueChange(new ValuePickerWidget.PreChangeListener() {
            @Override
            public void onValueChange(ValuePickerWidget view, BigDecimal oldValue, int newValue) {
                // Seeds the picker when it has no value yet (null or the default) with the mid
                // price, e.g. bid 1.2000 and offer 1.2004 give 1.2002. Dividing by 2 always ends,
                // so BigDecimal.divide cannot throw here. Seeding waits until both price views
                // hold text.
                if ((oldValue == null || oldValue.compareTo(ValuePickerWidget.DEFAULT_VALUE) == 0)
                        && !TextUtils.isEmpty(sellPriceTextView.getText()) && !TextUtils.isEmpty(buyPriceTextView.getText())) {
                    BigDecimal avg = new BigDecimal(sellPriceTextView.getText()).add(new BigDecimal(buyPriceTextView.getText())).divide(new BigDecimal(2));
                    view.setInitValue(avg);
                }
            }
        });
        Common.setPriceFilters(priceEditText, decimalPlaces);
    }

    private void enableDisabledButtonsIfPossible() {
        // The button is enabled only when the input is valid and, for an existing alert, something
        // differs from it.
        if (validate()) {
            if (isAlertAmended()) {
                placeAlertButton.setEnabled(true);
            } else {
                placeAlertButton.setEnabled(false);
            }
        } else {
            placeAlertButton.setEnabled(false);
        }
    }

    /**
     * fetchPriceValue runs first so the price check sees the current text. As a side effect,
     * isValidPrice sets or clears the error on the picker.
     */
    private boolean validate() {
        fetchPriceValue();
        return isValidPrice()
                && marketInfo != null && (toggleButtonSell.isChecked() || toggleButtonBuy.isChecked());
    }

    /**
     * An empty field throws NumberFormatException and leaves alertPrice at ZERO.
     */
    private void fetchPriceValue() {
        try {
            this.alertPrice = new BigDecimal(priceEditText.getText().toString());
        } catch (NumberFormatException e) {
            this.alertPrice = BigDecimal.ZERO;
        }
    }

    /**
     * The price is compared with the current price of the selected side: bid for sell, offer for
     * buy. Any price that differs from it is valid. An equal price is rejected with a "≠" error,
     * e.g. offer 1.2004 and input 1.2004. The comparison goes through double, so 1.20 equals 1.2.
     */
    private boolean isValidPrice() {
        if (alertPrice.compareTo(BigDecimal.ZERO) > 0 && isMarketsAvailable) {
            String priceStr = null;
            if (toggleButtonSell.isChecked()) {
                priceStr = sellPriceTextView.getText();
            }

            if (toggleButtonBuy.isChecked()) {
                priceStr = buyPriceTextView.getText();
            }

            if (!TextUtils.isEmpty(priceStr)) {
                BigDecimal price = new BigDecimal(priceStr);

                if (alertPrice.doubleValue() > price.doubleValue()) {
                    priceView.setError(null);
                    return true;
                }
                if (alertPrice.doubleValue() < price.doubleValue()) {
                    priceView.setError(null);
                    return true;
                }
                priceView.setError("\u2260 " + alertPrice);
                return false;
            } else {
                return false;
            }
        } else {
            // This branch is also reached with a positive price while no stream data has arrived;
            // in that case no error is shown.
            if (priceEditText.getTag() != null && alertPrice.compareTo(BigDecimal.ZERO) <= 0) {
                priceView.setError(">0");
            }
            return false;
        }
    }

    /**
     * Returns true for a new alert. For an existing alert it returns true when the price moves by
     * more than Common.EPS, the direction changes, or the expiry differs. An alert stored as
     * expiry 1 always counts as changed. Expiry 2 counts as changed when its stored date is
     * missing or differs from goodUntilDate.
     */
    private boolean isAlertAmended() {
        if (initialAlertBean == null) {
            return true;
        }
        if (Math.abs(alertPrice.doubleValue() - initialAlertBean.getFillRate()) > Common.EPS) {
            return true;
        }
        if ((toggleButtonBuy.isChecked() && initialAlertBean.getDirection() != Common.DIRECTION_BUY_CODE) ||
                (toggleButtonSell.isChecked() && initialAlertBean.getDirection() != Common.DIRECTION_SELL_CODE)) {
            return true;
        }
        if (1 == initialAlertBean.getExpiry()) {
            return true;
        }
        if (2 == initialAlertBean.getExpiry()) {
            Date initialGoodTilDate = initialAlertBean.getExpiryDate();
            if (initialGoodTilDate == null || initialGoodTilDate.getTime() != goodUntilDate.getTime()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The criterion comes from where the alert price lies relative to the current price of the
     * chosen side. For example, alert 1.2100 against offer 1.2004 gives AT_OR_ABOVE, and 1.1900
     * gives AT_OR_BELOW. An equal price leaves the criterion as it was in the reused bean.
     */
    private void completeFillAlertRequest() {
        if (requestAlertBean == null) {
            requestAlertBean = new SaveAlertRequestDTO();
        }
        requestAlertBean.setMarketId(marketInfo.getMarketId());
        String priceStr = "";
        if (toggleButtonBuy.isChecked()) {
            requestAlertBean.setDirection(Common.DIRECTION_BUY_CODE);
            priceStr = buyPriceTextView.getText();
        }
        if (toggleButtonSell.isChecked()) {
            requestAlertBean.setDirection(Common.DIRECTION_SELL_CODE);
            priceStr = sellPriceTextView.getText();
        }
        BigDecimal currentPrice = new BigDecimal(priceStr);
        if (alertPrice.doubleValue() > currentPrice.doubleValue()) {
            requestAlertBean.setCriterion(Common.CRITERION_AT_OR_ABOVE);
        } else if (alertPrice.doubleValue() < currentPrice.doubleValue()) {
            requestAlertBean.setCriterion(Common.CRITERION_AT_OR_BELOW);
        }

        // A zero price does not overwrite the fill rate.
        if (alertPrice.compareTo(BigDecimal.ZERO) > 0) {
            requestAlertBean.setFillRate(alertPrice.doubleValue());
        }

        requestAlertBean.setEmailAddress(getController().getClientAccountEmailAddress());

        // 1 = good till cancelled, 3 = good until a date
        switch (goodTillWidget.getSelectedItem()) {
            case 1:
                requestAlertBean.setExpiry(1);
                requestAlertBean.setExpiryDate("");
                break;
            case 3:
                if (goodUntilDate == null)
                    break;
                requestAlertBean.setExpiry(2);
                requestAlertBean.setExpiryDate(Common.dateToJSONString(goodUntilDate));
                break;
        }

        // The analytics event is built only while the fragment is attached; updateAlert tags it on
        // success.
        if (getActivity() != null) {
            localyticEvent = new MarketEventDto();
            localyticEvent.setSource(LocalyticsUtils.getScreenNameForLocalytics(getActivity()));
            localyticEvent.setDirection(requestAlertBean.getDirection() == Common.DIRECTION_BUY_CODE ? "Buy" : "Sell");
            localyticEvent.setType(marketInfo.getName());
            localyticEvent.setGoodTill(goodTillWidget.getSelectedItem() == 1 ? "Cancelled" : "Date/Time");
        }

        requestAlertBean.setNotificationMethod(ActivityHelper.getPriceAlertNotificationMethodCode((ThemeLanguageAwareActivity) getActivity()));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-lays out the result dialog after rotation; the fragment itself is retained.
        if (alertDialog != null) {
            alertDialog.refresh();
        }
    }

    private void placeAlert() {
        // When offline, the activity shows the connection state and nothing is sent.
        if (!getController().isConnected()) {
            ((ThemeLanguageAwareActivity) getActivity()).flashConnectionState();
            return;
        }
        if (Controller.getInstance().checkIfAlertsLimitReached(
                (ThemeLanguageAwareActivity) getActivity(), false, R.string.alert_limit_reached_dialog_now_message))
            return;

        enableDisabledButtonsIfPossible();
        // The price is reparsed right before the request is built from it.
        fetchPriceValue();
        // The processing dialog is stored in dialog so the result or exception callback can cancel
        // it.
        dialog = new CustomAlertDialogBuilder((ThemeLanguageAwareActivity) getActivity())
                .setLayout(R.layout.section_alert_dialog_without_buttons)
                .setTitle(R.string.processing_request)
                .setMessage(R.string.your_request_is_being_processed)
                .setCancelable(true)
                .show();

        completeFillAlertRequest();
        // An existing alert is sent as an update carrying its id; otherwise a new alert is
        // requested. Either way this fragment receives the callbacks.
        if (initialAlertBean != null) {
            requestAlertBean.setAlertId(initialAlertBean.getAlertId());
            getController().requestUpdateAlert(requestAlertBean, this);
        } else {
            getController().requestNewAlert(requestAlertBean, this);
        }
        // Started here and stopped in updateAlert once the result arrives.
        AppAnalyzer.start(AppAnalyzer.KEY_ALERT_PLACE);
    }

    /**
     * Shows the same processing dialog as placeAlert, sends the delete request with this fragment
     * as listener and starts the delete timer.
     */
    public void deleteAlert(int alertId) {
        dialog = new CustomAlertDialogBuilder((ThemeLanguageAwareActivity) getActivity())
                .setLayout(R.layout.section_alert_dialog_without_buttons)
                .setTitle(R.string.processing_request)
                .setMessage(R.string.your_request_is_being_processed)
                .setCancelable(true)
                .show();
        getController().requestDeleteAlert(alertId, this);
        AppAnalyzer.start(AppAnalyzer.KEY_ALERT_DELETE);
    }

    @Override
    public void setMarketInformation(ApiMarketInformationDTO dto) {
        this.marketInfo = dto;
    }

    @Override
    public int getMarketId() {
        return marketInfo.getMarketId();
    }

    public CommonController getController() {
        return Controller.getInstance();
    }

    @Override
    public void onGoodTillWidgetValueUpdated(GoodTillWidget widget) {
        // Keeps goodUntilDate in step with the widget for the amendment check, the request and
        // saved state.
        goodUntilDate = goodTillWidget.getGoodUntilDate();
        enableDisabledButtonsIfPossible();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is kept only when the host implements AlertPlaceListener; otherwise
        // notifyListener does nothing.
        if (context instanceof AlertPlaceListener) {
            listener = new WeakReference<>(((AlertPlaceListener) context));
        }
    }

    /**
     * Implemented by the host to hear that an alert was placed or updated, after the user presses
     * OK on the success dialog and, for a new alert, the limit check lets it through.
     */
    public interface AlertPlaceListener {
        void onAlertPlaced();
    }
}
