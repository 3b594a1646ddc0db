/*
 * Collects a stop (a price, or a distance in points for a trailing stop) and a limit price, with
 * optional per-leg quantities, and builds them into a single if-done order pair. The owning screen
 * feeds in market info, direction, decimal places, main quantity and target price through setters.
 * Text watchers and focus listeners on the four inputs run validate(), which checks each price
 * through TradeValidator and each quantity against the main quantity and the market minimum. The
 * stop and limit DTO fields are shared state: setStopOrder/setLimitOrder load them into the
 * inputs, the quantity watchers write edits back into them, and getSLOrderPair copies the current
 * input values into them before returning them. onFinishInflate must run before most setters,
 * because they dereference the input layouts it looks up.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.OrderMinDistanceHelper;
import com.garvatix.ifx.activity.helper.TradeValidator;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.CurrencyUtil;

import java.math.BigDecimal;
import java.util.List;

public class SLEditor extends BaseSLEditor {
    /**
     * Keys for the stop/limit state stored in the Bundle that super.onSaveInstanceState returns.
     * The two quantity keys are written only when their field has text, which is why restore
     * checks containsKey for them.
     */
    protected final String STATE_STOP_PRICE = "SLEditor_stop_price";
    protected final String STATE_LIMIT_PRICE = "SLEditor_limit_price";
    protected final String STATE_STOP_QUANTITY = "SLEditor_stop_quantity";
    protected final String STATE_LIMIT_QUANTITY = "SLEditor_limit_quantity";
    protected final String STATE_STOP_DISABLED = "SLEditor_stop_disabled";
    protected final String STATE_LIMIT_DISABLED = "SLEditor_limit_disabled";
    protected final String STATE_STOP_ORDER = "SLEditor_stop_order";
    protected final String STATE_LIMIT_ORDER = "SLEditor_limit_order";

    /**
     * Values of currentStopType, set from the three toggle buttons in updateStopType. Only
     * GUARANTEED marks the stop DTO as guaranteed, and only TRAILING switches the stop input to
     * points.
     */
    public static final int NORMAL_STOP_TYPE = 0;
    public static final int GUARANTEED_STOP_TYPE = 1;
    public static final int TRAILING_STOP_TYPE = 2;

    /**
     * The orders being edited. Null means no order of that kind. getSLOrderPair reuses these
     * objects when they exist, so fields already on them, such as the order id, go out with the
     * edited values.
     */
    private ApiStopLimitOrderDTO stop = null;
    private ApiStopLimitOrderDTO limit = null;

    /**
     * When set, getSLOrderPair leaves that leg out, and that leg's price validator returns whether
     * the other leg is still enabled.
     */
    private boolean limitDisabled = false;
    private boolean stopDisabled = false;

    private PriceInputLayout stopPriceInputLayout;
    private TextView associatedStopQuantity;
    private TextView associatedLimitQuantity;
    private View associatedStopQuantityContainer;
    private View associatedLimitQuantityContainer;
    private PriceInputLayout limitPriceInputLayout;
    private EditTextLayout stopQuantityEditTextLayout;
    private EditTextLayout limitQuantityEditTextLayout;
    private boolean advancedMode = false;
    private ToggleButtonEx stopTypeNormalButton;
    private ToggleButtonEx stopTypeGuaranteedButton;
    private ToggleButtonEx stopTypeTrailingButton;
    private View stopTypeInfoSection;
    private int currentStopType = NORMAL_STOP_TYPE;
    private boolean needToShowTrailingStopInfo;
    private boolean needToShowGuaranteedStopInfo;
    /**
     * Raised while updateStopType re-checks the toggles. It stops the checked listener from
     * recursing and makes the quantity watchers ignore the text changes made during that time.
     */
    private boolean onBind = false;
    private boolean isGuaranteedStopPermitted = true;
    private boolean needToHideAssociatedQuantity;
    private boolean needToShowStopQuantityInSimpleMode;
    private boolean needToShowLimitQuantityInSimpleMode;
    private PopupWindow trailingPopUp;
    private boolean needToShowPointsAwayForTailingStop;
    /**
     * Stays -1 until setConversionPrice is called. The value is kept so that onFinishInflate can
     * pass it to the price layouts when it was set before inflation.
     */
    private double mConversionPrice = -1.0d;

    public SLEditor(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SLEditor(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SLEditor(Context context) {
        super(context);
    }

    /**
     * The null checks let this be called before onFinishInflate has looked up the layouts; in that
     * case the value reaches them from mConversionPrice during inflation.
     */
    public void setConversionPrice(double conversionPrice) {
        mConversionPrice = conversionPrice;
        if (stopPriceInputLayout != null) {
            stopPriceInputLayout.setConversionPrice(conversionPrice);
        }
        if (limitPriceInputLayout != null) {
            limitPriceInputLayout.setConversionPrice(conversionPrice);
        }
    }

    /**
     * The three getters read straight from the price layouts. For a trailing stop the distance
     * comes from getStopPoints, not getStopPrice.
     */
    public BigDecimal getStopPrice() {
        return stopPriceInputLayout.getPrice();
    }

    public BigDecimal getStopPoints(){
        return stopPriceInputLayout.getPoints();
    }

    public BigDecimal getLimitPrice() {
        return limitPriceInputLayout.getPrice();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Fresh empty DTOs give the quantity watchers an order to write into before any
        // setStopOrder/setLimitOrder call.
        stop = new ApiStopLimitOrderDTO();
        limit = new ApiStopLimitOrderDTO();

        stopPriceInputLayout = (PriceInputLayout) findViewById(R.id.StopPriceInputLayout);
        // The flag passed to setType tells the layout which leg it serves: true for stop, false
        // for limit.
        stopPriceInputLayout.setType(true);
        stopPriceInputLayout.setConversionPrice(mConversionPrice);
        limitPriceInputLayout = (PriceInputLayout) findViewById(R.id.LimitPriceInputLayout);
        limitPriceInputLayout.setType(false);
        limitPriceInputLayout.setConversionPrice(mConversionPrice);

        // Both wrappers contain a child with the same id, edit_text_layout. Searching inside each
        // wrapper is what tells the stop quantity field apart from the limit one.
        View stopQuantityWrapper = findViewById(R.id.stop_quantity_sl_layout);
        stopQuantityEditTextLayout = (EditTextLayout) stopQuantityWrapper.findViewById(R.id.edit_text_layout);
        View limitQuantityWrapper = findViewById(R.id.limit_quantity_sl_layout);
        limitQuantityEditTextLayout = (EditTextLayout) limitQuantityWrapper.findViewById(R.id.edit_text_layout);

        stopTypeNormalButton = (ToggleButtonEx) findViewById(R.id.StopOrderNormal);
        stopTypeGuaranteedButton = (ToggleButtonEx) findViewById(R.id.StopOrderGuaranteed);
        stopTypeTrailingButton = (ToggleButtonEx) findViewById(R.id.StopOrderTrailing);
        stopTypeInfoSection = findViewById(R.id.StopTypeInfoSection);
        // Both info flags default to true, so the stop-type info shows until the user presses the
        // don't-show button in the popup, which stores false under these same keys.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        needToShowTrailingStopInfo =
                sp.getBoolean("preference_show_trailing_stop_info", true);
        needToShowGuaranteedStopInfo =
                sp.getBoolean("preference_show_guaranteed_stop_info", true);
        associatedStopQuantity = (TextView) findViewById(R.id.associated_stop_quantity_text_view);
        associatedLimitQuantity = (TextView) findViewById(R.id.associated_limit_quantity_text_view);
        associatedStopQuantityContainer = findViewById(R.id.associated_stop_quantity_layout);
        associatedLimitQuantityContainer = findViewById(R.id.associated_limit_quantity_layout);

        // Associated quantities are shown only when associated orders are allowed and
        // hideAssociatedQuantityFields has not been called. INVISIBLE keeps their space in the
        // layout.
        updateAssociatedQuantityState();

        ImageView stopTypeInfoButton = (ImageView) findViewById(R.id.stopTypeInfoButton);
        stopTypeInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStopTypeInfoPopup(view);
            }
        });

        // The stop-type section is set up last. Its initial check of the normal button happens
        // before its listeners are attached, so inflation does not trigger updateStopType.
        initQuantityInputFields();
        initPriceInputFields();
        initStopTypeSection();
    }

    private void updateAssociatedQuantityState() {
        associatedStopQuantityContainer.setVisibility(isShowAssociatedQuantity() ? View.VISIBLE : View.INVISIBLE);
        associatedLimitQuantityContainer.setVisibility(isShowAssociatedQuantity() ? View.VISIBLE : View.INVISIBLE);
    }

    private void initPriceInputFields() {
        stopPriceInputLayout.setNeedToFillTrailingZeroes(true);
        limitPriceInputLayout.setNeedToFillTrailingZeroes(true);

        // One listener instance serves both price fields; on every focus change it runs the base
        // handling and then validate().
        SLEditor.FocusChangedListener focusListener = new FocusChangedListener();
        limitPriceInputLayout.setOnFocusChangeListener(focusListener);
        limitPriceInputLayout.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The tag marks the field as touched. The price validators show an error only on a
                // touched field or when validation is forced, so an untouched form shows no errors
                // while still reporting invalid.
                limitPriceInputLayout.setTag(true);
                validate();
                onSLValuesChanged();
            }
        });

        stopPriceInputLayout.setOnFocusChangeListener(focusListener);
        stopPriceInputLayout.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                stopPriceInputLayout.setTag(true);
                validate();
                onSLValuesChanged();
            }
        });
    }

    private void initQuantityInputFields() {
        SLEditor.FocusChangedListener focusListener = new FocusChangedListener();
        // Quantity inputs are editable only when associated orders are not allowed and the account
        // is not isMT4Account. The same two conditions also gate whether the fields are shown at
        // all.
        boolean enabled = !Controller.getInstance().isAssociatedOrdersAllowed()
                && !Controller.getInstance().isMT4Account();
        stopQuantityEditTextLayout.setInputEnabled(enabled);
        limitQuantityEditTextLayout.setInputEnabled(enabled);
        stopQuantityEditTextLayout.setOnFocusChangeListener(focusListener);
        limitQuantityEditTextLayout.setOnFocusChangeListener(focusListener);
        stopQuantityEditTextLayout.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Edits are ignored during a stop-type sync, when there is no stop DTO, or when
                // the field is hidden, so hidden text cannot overwrite the order quantity.
                if (!onBind && stop != null && isStopQuantityFieldAvailable()) {
                    try {
                        stopQuantityEditTextLayout.setTag(true);
                        // Text that is empty or not a number, such as "" or ".", makes BigDecimal
                        // throw. The catch then sets both the DTO and the layout to 0. Text "1.5"
                        // puts 1.5 in both.
                        double quantity = new BigDecimal(s.toString()).doubleValue();
                        stopPriceInputLayout.setQuantity(quantity);
                        setOrderQuantity(stop, quantity);
                    } catch (NumberFormatException e) {
                        setOrderQuantity(stop, 0);
                        stopPriceInputLayout.setQuantity(0);
                    }

                    // validate() notifies before it runs the quantity checks, which can only lower
                    // mIsValid. Passing its return value notifies again with the final result,
                    // quantity errors included.
                    notifyValidationResult(validate());
                    onSLValuesChanged();
                }
            }
        });
        limitQuantityEditTextLayout.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Same flow as the stop watcher, applied to the limit leg.
                if (!onBind && limit != null && isLimitQuantityFieldAvailable()) {
                    try {
                        limitQuantityEditTextLayout.setTag(true);
                        double quantity = new BigDecimal(s.toString()).doubleValue();
                        limitPriceInputLayout.setQuantity(quantity);
                        setOrderQuantity(limit, quantity);
                    } catch (NumberFormatException e) {
                        setOrderQuantity(limit, 0);
                        limitPriceInputLayout.setQuantity(0);
                    }

                    notifyValidationResult(validate());
                    onSLValuesChanged();
                }
            }
        });
    }

    /**
     * A new popup is built on each tap and kept in trailingPopUp so hidePopUps can dismiss it.
     * Being focusable and outside-touchable with a background, it closes on a touch outside it.
     */
    private void showStopTypeInfoPopup(View anchor) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View popupView = inflater.inflate(R.layout.section_trailing_stop_popup, null);
        trailingPopUp = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        trailingPopUp.setFocusable(true);
        trailingPopUp.setOutsideTouchable(true);
        trailingPopUp.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView tooltipInfoView = (TextView) popupView.findViewById(R.id.stop_type_tooltip_info);
        // The type is captured when the popup opens, so the don't-show button turns off the info
        // for the type the popup actually described.
        final boolean isTrailingType = currentStopType == TRAILING_STOP_TYPE;
        // For a guaranteed stop, the premium from market info is formatted with either the percent
        // or the units text, depending on how OrderMinDistanceHelper says that premium is
        // expressed.
        String guaranteedStopText = getContext().getString(
                OrderMinDistanceHelper.isGuaranteedOrderPremiumInPercent(mInfo) ? R.string.guaranteed_pop_up_percents : R.string.guaranteed_pop_up_units,
                OrderMinDistanceHelper.getGuaranteedOrderPremium(mInfo));
        tooltipInfoView.setText(isTrailingType ?
                getContext().getString(R.string.trailing_pop_up) : guaranteedStopText);

        ButtonEx dontShowButton = (ButtonEx)popupView.findViewById(R.id.dont_show_tooltip_button);
        dontShowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isTrailingType) {
                    needToShowTrailingStopInfo = false;
                } else {
                    needToShowGuaranteedStopInfo = false;
                }
                // The false value is persisted, so later editors read it in onFinishInflate; the
                // in-memory flag hides the info section right away.
                PreferenceManager
                        .getDefaultSharedPreferences(getContext())
                        .edit()
                        .putBoolean(isTrailingType ? "preference_show_trailing_stop_info"
                                : "preference_show_guaranteed_stop_info", false)
                        .apply();
                updateStopTypeInfoSection();
                hidePopUps();
            }
        });

        trailingPopUp.showAsDropDown(anchor);
    }

    private void initStopTypeSection() {
        // Clicking an already-checked toggle would uncheck it. Re-checking it keeps one of the
        // three buttons on, as in a radio group.
        final OnClickListener cancelOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButtonEx toggleButton = (ToggleButtonEx) v;
                if (!toggleButton.isChecked()) {
                    toggleButton.setChecked(true);
                }
            }
        };

        stopTypeNormalButton.setChecked(true);

        final CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // updateStopType calls setChecked on all three buttons, which calls this listener
                // again; the flag ends that recursion. Only the event for the newly checked button
                // is acted on.
                if (onBind) return;
                if (b) {
                    onBind = true;
                    updateStopType(compoundButton);
                    onBind = false;
                }
            }
        };


        stopTypeNormalButton.setOnCheckedChangeListener(changeListener);
        stopTypeNormalButton.setOnClickListener(cancelOnClickListener);

        stopTypeGuaranteedButton.setOnCheckedChangeListener(changeListener);
        stopTypeGuaranteedButton.setOnClickListener(cancelOnClickListener);

        stopTypeTrailingButton.setOnCheckedChangeListener(changeListener);
        stopTypeTrailingButton.setOnClickListener(cancelOnClickListener);
    }

    @Override
    public void setMarketInfo(ApiMarketInformationDTO info) {
        super.setMarketInfo(info);

        // PnL amounts use 0 decimals when the client account currency is JPY (any letter case) and
        // 2 otherwise.
        final String clientCurrency = (new CurrencyUtil(info)).getClientAccountCurrency();
        final int pnLCurrencyPrecision =
                "JPY".equalsIgnoreCase(clientCurrency) ? 0 : 2;

        stopPriceInputLayout.setMarketInfo(info);
        limitPriceInputLayout.setMarketInfo(info);

        // The guaranteed button is shown only when associated orders are not allowed, the market
        // allows guaranteed orders, and setGuaranteedOrderDisabled has not been called. This keeps
        // the button hidden after that call even when market info arrives again.
        boolean guaranteedOrderVisible =
                !Controller.getInstance().isAssociatedOrdersAllowed() &&
                        mInfo.isAllowGuaranteedOrders() &&
                        isGuaranteedStopPermitted;
        stopTypeGuaranteedButton.setVisibility(guaranteedOrderVisible ? VISIBLE : GONE);

        stopPriceInputLayout.setPnlCurrencyValue(clientCurrency);
        limitPriceInputLayout.setPnlCurrencyValue(clientCurrency);
        stopPriceInputLayout.setPnlCurrencyPrecision(pnLCurrencyPrecision);
        limitPriceInputLayout.setPnlCurrencyPrecision(pnLCurrencyPrecision);
        stopPriceInputLayout.updatePriceFilters(mDecimalPlaces);
        limitPriceInputLayout.updatePriceFilters(mDecimalPlaces);
        Common.setQuantityFilters(stopQuantityEditTextLayout.getEditText(), mInfo);
        Common.setQuantityFilters(limitQuantityEditTextLayout.getEditText(), mInfo);
        // The hint shows the market's minimum quantity, the same threshold validateQuantity
        // enforces.
        final String hint = getContext().getString(R.string.minimum_x, Common.getQuantityLowThresholdAsString(info));
        stopQuantityEditTextLayout.setHint(hint);
        limitQuantityEditTextLayout.setHint(hint);

        updatePointsHint();
    }

    /**
     * Any button other than normal or guaranteed counts as trailing. After the type is chosen, all
     * three toggles are forced to match it, so exactly one stays checked.
     */
    private void updateStopType(CompoundButton button) {
        if (button.equals(stopTypeNormalButton)) {
            currentStopType = NORMAL_STOP_TYPE;
        } else if (button.equals(stopTypeGuaranteedButton)) {
            currentStopType = GUARANTEED_STOP_TYPE;
        } else {
            currentStopType = TRAILING_STOP_TYPE;
        }
        stopTypeNormalButton.setChecked(currentStopType == NORMAL_STOP_TYPE);
        stopTypeGuaranteedButton.setChecked(currentStopType == GUARANTEED_STOP_TYPE);
        stopTypeTrailingButton.setChecked(currentStopType == TRAILING_STOP_TYPE);
        if (stop != null) {
            stop.setGuaranteed(currentStopType == GUARANTEED_STOP_TYPE);
        }
        updateStopTypeInfoSection();
        updateQuantityVisibility();
        // A trailing stop hides the price and PnL and takes a points distance (mode 1). The other
        // types take a price (mode 0). getSLOrderPair and validateStopPrice read points or price
        // by the same rule.
        stopPriceInputLayout.setPriceVisibility(currentStopType == TRAILING_STOP_TYPE ? View.GONE : View.VISIBLE);
        stopPriceInputLayout.setPnLVisibility(currentStopType != TRAILING_STOP_TYPE ? View.VISIBLE : View.GONE);
        // 0 - price input, 1 - points input
        stopPriceInputLayout.setInputMode(currentStopType != TRAILING_STOP_TYPE ? 0 : 1);
        updatePointsHint();
        notifyValidationResult(validate());
        onSLValuesChanged();
    }

    /**
     * Both hints say pips on FX markets and points elsewhere. For a trailing stop with the
     * points-away option set, the stop hint is then replaced, so the order of these calls matters.
     */
    private void updatePointsHint() {
        final String pointsShortName = getContext().getString(Common.isFXMarket(mInfo) ?
                R.string.pips : R.string.points);

        stopPriceInputLayout.setPointsHint(pointsShortName);
        limitPriceInputLayout.setPointsHint(pointsShortName);
        if(needToShowPointsAwayForTailingStop && currentStopType == TRAILING_STOP_TYPE) {
            String pointsAway = getContext().getString(R.string.points_away);
            stopPriceInputLayout.setPointsHint(pointsAway);
        }
    }

    /**
     * Only the trailing and guaranteed types have info, each shown until its flag is turned off;
     * the normal type always hides the section. The message views are switched only while the
     * section is visible.
     */
    private void updateStopTypeInfoSection() {
        boolean visible =
                (currentStopType == TRAILING_STOP_TYPE && needToShowTrailingStopInfo) ||
                        (currentStopType == GUARANTEED_STOP_TYPE && needToShowGuaranteedStopInfo);
        stopTypeInfoSection.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if (!visible) {
            return;
        }
        findViewById(R.id.guaranteedTypeInfoMessage).setVisibility(
                currentStopType == TRAILING_STOP_TYPE ? View.GONE : View.VISIBLE);
        findViewById(R.id.trailingTypeInfoMessage).setVisibility(
                currentStopType != TRAILING_STOP_TYPE ? View.GONE : View.VISIBLE);
    }

    /**
     * GONE removes the hidden fields from the layout. Visibility follows the same availability
     * checks that decide where the leg quantities are read from.
     */
    private void updateQuantityVisibility() {
        findViewById(R.id.stop_quantity_sl_layout)
                .setVisibility(isStopQuantityFieldAvailable() ? View.VISIBLE : View.GONE);
        findViewById(R.id.limit_quantity_sl_layout)
                .setVisibility(isLimitQuantityFieldAvailable() ? View.VISIBLE : View.GONE);
    }

    /**
     * Both availability checks require that associated orders are not allowed, that the account is
     * not isMT4Account, and that the editor is in advanced mode or that leg's simple-mode flag is
     * set.
     */
    private boolean isStopQuantityFieldAvailable() {
        return !Controller.getInstance().isAssociatedOrdersAllowed()
                && !Controller.getInstance().isMT4Account()
                && (advancedMode || needToShowStopQuantityInSimpleMode);
    }

    private boolean isLimitQuantityFieldAvailable() {
        return (advancedMode || needToShowLimitQuantityInSimpleMode)
                && !Controller.getInstance().isAssociatedOrdersAllowed()
                && !Controller.getInstance().isMT4Account();
    }

    /**
     * Safe to call before any popup exists; it dismisses only the most recently created popup.
     */
    public void hidePopUps() {
        if (trailingPopUp != null) {
            trailingPopUp.dismiss();
        }
    }

    @Override
    public void updatePrice(double targetPrice) {
        super.updatePrice(targetPrice);
        // The layouts receive the target price for their own use, alongside the base class.
        stopPriceInputLayout.setTargetPrice(targetPrice);
        limitPriceInputLayout.setTargetPrice(targetPrice);
    }

    /**
     * Overrides the reference price both validators compare against. A value of 0 makes them fall
     * back to mTargetPrice on their next run.
     */
    public void updateStopLimitPrice(double mPrice) {
        this.mStopTargetPrice = mPrice;
        this.mLimitTargetPrice = mPrice;
        notifyValidationResult(validate());
    }

    private void setOrderQuantity(ApiStopLimitOrderDTO order, double quantity) {
        if (order != null) {
            order.setQuantity(quantity);
        }
    }

    @Override
    public void setDirection(String direction) {
        super.setDirection(direction);
        updateEst();
        stopPriceInputLayout.setDirection(direction);
        limitPriceInputLayout.setDirection(direction);
    }

    @Override
    public void setOrders(ApiIfDoneDTO... orders) {
        // With no orders passed, nothing is loaded, but the current values are still validated.
        boolean hasIfDone = (orders != null && orders.length > 0);
        if (hasIfDone) {
            // A leg whose input is disabled is cleared. Otherwise the first valid stop (flag true)
            // or limit (flag false) is loaded. In advanced mode an empty DTO replaces a missing
            // one so the quantity watcher has an order to fill.
            if (!stopPriceInputLayout.isInputDisabled()) {
                ApiStopLimitOrderDTO sl = Common.getFirstValidSLOrder(true, orders);
                if (advancedMode && sl == null) {
                    sl = new ApiStopLimitOrderDTO();
                }
                setStopOrder(sl);
            } else {
                setStopOrder(null);
            }
            if (!limitPriceInputLayout.isInputDisabled()) {
                ApiStopLimitOrderDTO limit = Common.getFirstValidSLOrder(false, orders);
                if (advancedMode && limit == null) {
                    limit = new ApiStopLimitOrderDTO();
                }
                setLimitOrder(limit);
            } else {
                setLimitOrder(null);
            }
        }
        validate();
    }

    /**
     * The price text is filled only for a trigger above Common.EPS, rounded to mDecimalPlaces, and
     * the quantity only when it is positive. Otherwise the fields are emptied.
     */
    public void setLimitOrder(ApiStopLimitOrderDTO order) {
        limit = order;
        limitPriceInputLayout.setText(limit != null && limit.getTriggerPrice() > Common.EPS ?
                Common.roundPrice(limit.getTriggerPrice(), mDecimalPlaces) : "");
        limitQuantityEditTextLayout.setText(limit != null && limit.getQuantity() > 0 ?
                String.valueOf(limit.getQuantity()) : "");
    }

    public void setStopOrder(ApiStopLimitOrderDTO order) {
        stop = order;
        stopPriceInputLayout.setText(stop != null && stop.getTriggerPrice() > Common.EPS ?
                Common.roundPrice(stop.getTriggerPrice(), mDecimalPlaces) : "");
        stopQuantityEditTextLayout.setText(stop != null && stop.getQuantity() > 0 ?
                String.valueOf(stop.getQuantity()) : "");
        // The stop type is taken from the order: the guaranteed flag wins over a trailing
        // distance, and anything else falls back to normal. setChecked reaches updateStopType only
        // when the check state changes. For trailing, the check comes first so the input is
        // already in points mode when the distance is set.
        if (stop != null && stop.isGuaranteed()) {
            stopTypeGuaranteedButton.setChecked(true);
        } else if (stop != null && stop.getTrailingDistance() > 0) {
            stopTypeTrailingButton.setChecked(true);
            stopPriceInputLayout.setPoints(new BigDecimal(order.getTrailingDistance()));
        } else {
            stopTypeNormalButton.setChecked(true);
        }
    }

    @Override
    public List<ApiStopLimitOrderDTO> getOrders() {
        return null;
    }

    /**
     * Returns null when the editor is hidden or when neither leg produced an order. Otherwise it
     * returns a single if-done holding the stop and/or limit.
     */
    @Nullable
    public ApiIfDoneDTO[] getSLOrderPair() {
        if (getVisibility() != View.VISIBLE) {
            return null;
        }

        ApiIfDoneDTO ifDone = new ApiIfDoneDTO();
        if (!limitDisabled) {
            // A limit price above EPS is written into the existing DTO, or into a new one from
            // Common.newStopOrLimit. An empty price on an order that already has an id keeps that
            // order in the result with quantity 0 instead of dropping it.
            if (getLimitPrice().doubleValue() > Common.EPS) {
                if (limit != null) {
                    limit.setTriggerPrice(getLimitPrice().doubleValue());
                    limit.setQuantity(getLimitQuantity());
                    limit.setDirection(mDirection);
                    ifDone.setLimit(limit);
                } else {
                    ifDone.setLimit(Common.newStopOrLimit(getLimitPrice(),
                            BigDecimal.valueOf(getLimitQuantity()), mDirection));
                }
            } else {
                if (limit != null && limit.getOrderId() > 0) {
                    limit.setQuantity(0);
                    ifDone.setLimit(limit);
                } else {
                    ifDone.setLimit(null);
                }
            }
        }

        if (!stopDisabled) {
            boolean isTrailingStop = currentStopType == TRAILING_STOP_TYPE;
            // A trailing stop is judged by its points, not its price. It is sent with trigger 0
            // and the points as trailing distance; for example, 25 points gives trigger 0 and
            // distance 25.
            if ((!isTrailingStop && getStopPrice().doubleValue() > Common.EPS) ||
                    (isTrailingStop && getStopPoints().doubleValue() > Common.EPS)) {
                if (stop != null) {
                    stop.setTriggerPrice(isTrailingStop ? 0 : getStopPrice().doubleValue());
                    stop.setQuantity(getStopQuantity());
                    stop.setDirection(mDirection);
                    stop.setTrailingDistance(isTrailingStop ? getStopPoints().doubleValue() : 0);
                    ifDone.setStop(stop);
                } else {
                    // The new order is built from the price input even for a trailing stop, then
                    // its trigger is overwritten with 0 and the distance is set.
                    ApiStopLimitOrderDTO o = Common.newStopOrLimit(getStopPrice(),
                            BigDecimal.valueOf(getStopQuantity()), mDirection);
                    ifDone.setStop(o);
                    if (isTrailingStop) {
                        o.setTriggerPrice(0d);
                        o.setTrailingDistance(getStopPoints().doubleValue());
                    }
                }
            } else {
                if (stop != null && stop.getOrderId() > 0) {
                    stop.setQuantity(0);
                    ifDone.setStop(stop);
                } else {
                    ifDone.setStop(null);
                }
            }
        }

        return (ifDone.getStop() != null || ifDone.getLimit() != null) ?
                new ApiIfDoneDTO[]{ifDone} : null;

    }

    /**
     * The quantity comes from the stop field when that field is available, and from the main
     * mQuantity otherwise. A parse failure leaves 0, and a negative result becomes 0; for example,
     * an mQuantity of -1 yields 0.
     */
    private double getStopQuantity() {
        double quantity = 0;
        try {
            quantity = isStopQuantityFieldAvailable() ?
                    stopQuantityEditTextLayout.getValue().doubleValue() : mQuantity;
        } catch (Exception ignored) {
        }

        return quantity < 0 ? 0 : quantity;
    }

    /**
     * Same rule as getStopQuantity, using the limit field and its availability check.
     */
    private double getLimitQuantity() {
        double quantity = 0;
        try {
            quantity = isLimitQuantityFieldAvailable() ?
                    limitQuantityEditTextLayout.getValue().doubleValue() : mQuantity;
        } catch (Exception ignored) {
        }

        return quantity < 0 ? 0 : quantity;
    }

    @Override
    public boolean validate() {
        // Without market info nothing can be checked, so the editor reports invalid.
        if (mInfo == null) {
            return false;
        }
        // Both validators always run, not short-circuited, so each field's error and
        // associated-quantity visibility are refreshed on every pass.
        boolean slValid = validateStopPrice();
        boolean limitValid = validateLimitPrice();
        boolean valid = slValid && limitValid;
        if (mIsValid != valid) {
            mIsValid = valid;
        }
        notifyValidationResult(mIsValid);

        // The quantity checks run after the notification and can only set mIsValid to false. The
        // returned value can therefore be stricter than the one just reported.
        validateQuantity(stopQuantityEditTextLayout, stop, isStopQuantityFieldAvailable());
        validateQuantity(limitQuantityEditTextLayout, limit, isLimitQuantityFieldAvailable());

        return mIsValid;
    }

    private boolean validateStopPrice() {
        // A disabled stop is acceptable only while the limit leg is still enabled.
        if (stopDisabled) {
            return !limitDisabled;
        }

        BigDecimal stopPrice = currentStopType == TRAILING_STOP_TYPE ?
                stopPriceInputLayout.getPoints() : stopPriceInputLayout.getPrice();
        BigDecimal limitPrice = limitPriceInputLayout.getPrice();

        // When empty values count as errors, an empty stop is valid only if the limit holds a
        // price above EPS; for example, stop empty with limit 1.2345 gives true, and both empty
        // gives false. Otherwise clearing the stop is always allowed.
        if ((stopPrice == null || stopPrice.doubleValue() < Common.EPS)) {
            if (emptyValuesAsErrors) {
                stopPriceInputLayout.setError(null);
                return !(limitPrice == null || !(limitPrice.doubleValue() > Common.EPS));
            } else {
                stopPriceInputLayout.setError(null);
                // This is the case when it is legal to clear SL
                return true;
            }
        }

        String error = null;
        ApiStopLimitOrderDTO order = new ApiStopLimitOrderDTO();
        order.setTriggerPrice(stopPrice.doubleValue());
        if (currentStopType == TRAILING_STOP_TYPE) {
            error = stopPrice.doubleValue() < Common.EPS ?
                    getContext().getString(R.string.sl_price_error_greater, String.valueOf(0)) :
                    null;
        } else {
            // The stop target falls back to mTargetPrice only while it is 0. The copied value then
            // stays until updateStopLimitPrice resets it.
            if (mStopTargetPrice == 0) {
                mStopTargetPrice = mTargetPrice;
            }
            // For non-trailing stops, TradeValidator checks the trigger in a temporary order
            // against the target price, direction and market info, and returns null or empty when
            // the price is acceptable.
            error = TradeValidator.getSLOrderErrorMessage(getContext(), mStopTargetPrice, mDirection, mInfo,
                    Common.STOP, order);
        }
        if (stopPriceInputLayout.getTag() != null || mIsValidationForced) {
            stopPriceInputLayout.setError(error);
        }

        // The associated stop quantity is hidden while the price has an error and shown again once
        // the price is valid, if associated quantities are on.
        if (!TextUtils.isEmpty(error)) {
            associatedStopQuantityContainer.setVisibility(View.GONE);
        } else if (isShowAssociatedQuantity()){
            associatedStopQuantityContainer.setVisibility(View.VISIBLE);
        }

        return TextUtils.isEmpty(error);
    }

    private boolean validateLimitPrice() {
        // A disabled limit is acceptable only while the stop leg is still enabled.
        if (limitDisabled) {
            return !stopDisabled;
        }
        // This always reads the stop price, even for a trailing stop, so a trailing distance alone
        // does not satisfy the "one leg must be filled" rule below.
        BigDecimal stopPrice = stopPriceInputLayout.getPrice();
        BigDecimal limitPrice = limitPriceInputLayout.getPrice();

        if (limitPrice == null || (limitPrice.doubleValue() < Common.EPS)) {
            if (emptyValuesAsErrors) {
                limitPriceInputLayout.setError(null);
                return !(stopPrice == null || !(stopPrice.doubleValue() > Common.EPS));
            } else {
                limitPriceInputLayout.setError(null);
                // This is the case when it is legal to clear SL
                return true;
            }
        }

        ApiStopLimitOrderDTO order = new ApiStopLimitOrderDTO();
        order.setTriggerPrice(limitPrice.doubleValue());
        // Same target-price fallback as for the stop, kept in a separate field.
        if (mLimitTargetPrice == 0) {
            mLimitTargetPrice = mTargetPrice;
        }
        String limitError = TradeValidator.getSLOrderErrorMessage(getContext(), mLimitTargetPrice, mDirection, mInfo,
                Common.LIMIT, order);
        if (limitPriceInputLayout.getTag() != null || mIsValidationForced) {
            limitPriceInputLayout.setError(limitError);
        }

        if (!TextUtils.isEmpty(limitError)) {
            associatedLimitQuantityContainer.setVisibility(View.GONE);
        } else if (isShowAssociatedQuantity()){
            associatedLimitQuantityContainer.setVisibility(View.VISIBLE);
        }

        return TextUtils.isEmpty(limitError);
    }

    /**
     * Skipped when the field is hidden or there is no order. A quantity above the main quantity
     * fails first. A positive quantity below the market minimum fails next; for example, with a
     * minimum of 1, a quantity of 0.5 fails. Zero is accepted.
     */
    private void validateQuantity(EditTextLayout editText, ApiStopLimitOrderDTO order, boolean visible) {
        if(!visible || order == null) return;

        if (!isValidQuantity(order)) {
            setQuantityError(editText, getContext().getString(R.string.quantity_reached));
            mIsValid = false;
        } else if (order.getQuantity() > 0.0 &&
                order.getQuantity() < Common.getQuantityLowThreshold(mInfo)) {
            String error = getContext().getString(
                    R.string.min_quantity_error,
                    Common.getQuantityLowThresholdAsString(mInfo));
            setQuantityError(editText, error);
            mIsValid = false;
        } else {
            setQuantityError(editText, null);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        stopPriceInputLayout.setEnabled(enabled);
        limitPriceInputLayout.setEnabled(enabled);
    }

    private boolean isShowAssociatedQuantity() {
        return Controller.getInstance().isAssociatedOrdersAllowed() && !needToHideAssociatedQuantity;
    }

    @Override
    public boolean areSLValuesEmpty() {
        // Hidden quantity fields do not count, so with both hidden, empty price fields alone make
        // the editor empty.
        return stopPriceInputLayout.isEmpty() && limitPriceInputLayout.isEmpty() &&
                (!isStopQuantityFieldAvailable() || stopQuantityEditTextLayout.isEmpty()) &&
                (!isLimitQuantityFieldAvailable() || limitQuantityEditTextLayout.isEmpty());
    }

    @Override
    public void clearSLValues() {
        // Input mode returns to price before the text is cleared. The stop-type toggles are left
        // as they are.
        limitPriceInputLayout.setInputMode(0);
        stopPriceInputLayout.setInputMode(0);
        limitPriceInputLayout.setText("");
        stopPriceInputLayout.setText("");
        stopQuantityEditTextLayout.setText("");
        limitQuantityEditTextLayout.setText("");
    }

    /**
     * Only the currently checked toggle stays enabled, which locks in the current stop type.
     */
    public void setStopTypeChangeDisabled() {
        stopTypeNormalButton.setEnabled(stopTypeNormalButton.isChecked());
        stopTypeGuaranteedButton.setEnabled(stopTypeGuaranteedButton.isChecked());
        stopTypeTrailingButton.setEnabled(stopTypeTrailingButton.isChecked());
    }

    public void allowOnlyPriceInput() {
        stopPriceInputLayout.allowOnlyPriceInput();
        limitPriceInputLayout.allowOnlyPriceInput();
    }

    /**
     * Associated wording is used only for entry orders when associated orders are allowed.
     */
    public void updateStopLimitLabels(boolean isEntryOrder) {
        ((TextView) findViewById(R.id.LimitOrderTypeLabel)).setText(
                getContext().getString(Controller.getInstance().isAssociatedOrdersAllowed() && isEntryOrder ? R.string.associated_br_limit : R.string.limit));
        ((TextView) findViewById(R.id.StopOrderTypeLabel)).setText(
                getContext().getString(Controller.getInstance().isAssociatedOrdersAllowed() && isEntryOrder ? R.string.associated_br_stop : R.string.stop_type));

    }

    @Override
    public void setQuantity(double value) {
        super.setQuantity(value);
        mQuantity = value;

        // A layout whose own quantity field is hidden works from the main quantity instead.
        if(!isStopQuantityFieldAvailable()) {
            stopPriceInputLayout.setQuantity(value);
        }
        if(!isLimitQuantityFieldAvailable()) {
            limitPriceInputLayout.setQuantity(value);
        }

        String quantity;
        // The quantity text is the formatted value when above EPS. It is "0" when associated
        // orders are allowed and the value is negative, and empty otherwise.
        if (value > Common.EPS) {
            quantity = Common.decimalFormat(value);
        } else if (Controller.getInstance().isAssociatedOrdersAllowed() && value < 0) {
            quantity = String.valueOf(0);
        } else {
            quantity = "";
        }

        // Only an empty visible field is touched. If the DTO already has a positive quantity, the
        // field gets the main quantity. Otherwise a fresh zero-quantity DTO is installed through
        // setStopOrder, which also resets the stop type to normal.
        if (isStopQuantityFieldAvailable() &&
                TextUtils.isEmpty(stopQuantityEditTextLayout.getEditText().getText())) {
            if (stop != null && stop.getQuantity() > 0) {
                stopQuantityEditTextLayout.setText(quantity);
            } else {
                stop = new ApiStopLimitOrderDTO();
                stop.setQuantity(0);
                setStopOrder(stop);
            }
        }
        if (isLimitQuantityFieldAvailable() &&
                TextUtils.isEmpty(limitQuantityEditTextLayout.getEditText().getText())) {
            if (limit != null && limit.getQuantity() > 0) {
                limitQuantityEditTextLayout.setText(quantity);
            } else {
                limit = new ApiStopLimitOrderDTO();
                limit.setQuantity(0);
                setLimitOrder(limit);
            }
        }
        // With associated quantities shown, both legs show and use the main quantity.
        if (isShowAssociatedQuantity()) {
            updateAssociatedQuantity(value);
        }
    }

    private void updateAssociatedQuantity(double value) {
        // Negative values show as 0. The formatted text is parsed back so the layouts use exactly
        // the rounded number displayed, or 0 if it does not parse.
        String stringValue = Common.formatQuantity(value < 0 ? 0 : value);
        associatedLimitQuantity.setText(stringValue);
        associatedStopQuantity.setText(stringValue);
        try {
            double quantity = new BigDecimal(stringValue).doubleValue();
            stopPriceInputLayout.setQuantity(quantity);
            limitPriceInputLayout.setQuantity(quantity);
        } catch (Exception e) {
            stopPriceInputLayout.setQuantity(0);
            limitPriceInputLayout.setQuantity(0);
        }
    }

    /**
     * An error is set only on a touched field, matching the rule for the price fields.
     */
    private void setQuantityError(EditTextLayout editText, String error) {
        if (editText.getTag() != null) {
            editText.setError(error);
        }
    }

    /**
     * Lets the owner show an outside limit-quantity error; it appears only once the user has
     * touched that field.
     */
    public void setLimitQuantityError(String error) {
        if (limitQuantityEditTextLayout.getTag() != null) {
            limitQuantityEditTextLayout.setError(error);
        }
    }

    public void setAdvancedMode(boolean advancedMode) {
        // A real mode change clears every entered value. Calling it with the current mode only
        // refreshes quantity-field visibility.
        if (this.advancedMode != advancedMode) {
            this.advancedMode = advancedMode;
            clearSLValues();
        }
        this.advancedMode = advancedMode;
        updateQuantityVisibility();
    }

    @Override
    protected boolean isValidQuantity(ApiStopLimitOrderDTO order) {
        // A leg may equal the main quantity but not exceed it; for example, 10 against 10 is valid
        // and 12 against 10 is not.
        return !(order.getQuantity() > mQuantity);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Relies on the superclass state being a Bundle. The DTOs are stored as Serializable and
        // the prices as plain strings, with no exponent notation.
        Bundle bundle = (Bundle) super.onSaveInstanceState();
        bundle.putSerializable(STATE_STOP_ORDER, stop);
        bundle.putSerializable(STATE_LIMIT_ORDER, limit);
        bundle.putBoolean(STATE_STOP_DISABLED, stopDisabled);
        bundle.putBoolean(STATE_LIMIT_DISABLED, limitDisabled);
        bundle.putString(STATE_STOP_PRICE, stopPriceInputLayout.getPrice().toPlainString());
        bundle.putString(STATE_LIMIT_PRICE, limitPriceInputLayout.getPrice().toPlainString());
        if (!TextUtils.isEmpty(stopQuantityEditTextLayout.getText())) {
            bundle.putString(STATE_STOP_QUANTITY, stopQuantityEditTextLayout.getText().toString());
        }
        if (!TextUtils.isEmpty(limitQuantityEditTextLayout.getText())) {
            bundle.putString(STATE_LIMIT_QUANTITY, limitQuantityEditTextLayout.getText().toString());
        }
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);

        // Restore works only on a Bundle. The DTOs are reassigned directly, without setStopOrder,
        // so the stop-type toggles are not changed here.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            bundle.putBoolean(STATE_STOP_DISABLED, stopDisabled);
            bundle.putBoolean(STATE_LIMIT_DISABLED, limitDisabled);
            stop = (ApiStopLimitOrderDTO) bundle.getSerializable(STATE_STOP_ORDER);
            limit = (ApiStopLimitOrderDTO) bundle.getSerializable(STATE_LIMIT_ORDER);
            stopPriceInputLayout.setText(bundle.getString(STATE_STOP_PRICE));
            limitPriceInputLayout.setText(bundle.getString(STATE_LIMIT_PRICE));
            if (bundle.containsKey(STATE_STOP_QUANTITY)) {
                stopQuantityEditTextLayout.setText(bundle.getString(STATE_STOP_QUANTITY));
            }
            if (bundle.containsKey(STATE_LIMIT_QUANTITY)) {
                limitQuantityEditTextLayout.setText(bundle.getString(STATE_LIMIT_QUANTITY));
            }
        }
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Children's own states are not saved or restored; their values travel in this view's
        // Bundle instead. The two quantity fields share an id, so separate states would collide in
        // the id-keyed container.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    @Override
    public void setDecimalPlaces(int decimalPlaces) {
        // Precision goes to both layouts, and setMarketInfo and the setOrder methods use it to
        // round prices.
        super.setDecimalPlaces(decimalPlaces);

        stopPriceInputLayout.setDecimalPlaces(decimalPlaces);
        limitPriceInputLayout.setDecimalPlaces(decimalPlaces);
    }

    /**
     * Adds re-validation after the base focus handling, so leaving a field updates its errors.
     */
    protected class FocusChangedListener extends BaseSLEditor.FocusListener {
        protected FocusChangedListener() {
            super();
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            super.onFocusChange(v, hasFocus);
            validate();
        }
    }

    public void setGuaranteedOrderDisabled() {
        // The flag is remembered so that a later setMarketInfo does not show the button again.
        isGuaranteedStopPermitted = false;
        stopTypeGuaranteedButton.setVisibility(GONE);
    }

    public void hideAssociatedQuantityFields() {
        // The flag is remembered, so isShowAssociatedQuantity stays false even when associated
        // orders are allowed.
        needToHideAssociatedQuantity = true;
        updateAssociatedQuantityState();
    }

    public void showStopQuantityInSimpleMode() {
        // Shows the stop quantity field outside advanced mode, as long as the associated-order and
        // isMT4Account conditions still allow it.
        needToShowStopQuantityInSimpleMode = true;
        updateQuantityVisibility();
    }

    public void showLimitQuantityInSimpleMode() {
        // Counterpart of the stop method, for the limit quantity field.
        needToShowLimitQuantityInSimpleMode = true;
        updateQuantityVisibility();
    }

    /**
     * Read by updatePointsHint, so it takes effect on the next stop-type change or market-info
     * update.
     */
    public void setNeedToShowPointsAwayForTailingStop(boolean need){
        needToShowPointsAwayForTailingStop = need;
    }

    public void setNeedToAppendPnlMinusSign(boolean need) {
        // Affects only the stop layout; the limit layout keeps its own PnL sign handling.
        stopPriceInputLayout.setNeedToAppendPnlMinusSign(need);
    }
}
