/*
 * Lets the user edit a stop price and a limit price, each through a ValuePickerWidget that wraps
 * an EditText, and turns them into one ApiIfDoneDTO. Each text change parses the field into
 * stopPrice or limitPrice, then revalidates, refreshes the estimate labels and notifies the
 * listener. validate() derives the nearest allowed stop and limit prices from the target price;
 * the pickers use these as step bounds and starting values. setOrders loads existing orders, whose
 * DTOs getSLOrderPair later updates in place, and view state is saved as one Bundle that initState
 * writes back into the children.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.OrderMinDistanceHelper;
import com.garvatix.ifx.activity.helper.PriceInTicks;
import com.garvatix.ifx.activity.helper.TradeValidator;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.SimpleDigitsKeyListener;
import com.garvatix.ifx.util.Common;

import java.math.BigDecimal;
import java.util.List;

public class SimpleSLEditor extends BaseSLEditor {

    /**
     * Keys for this view's own entries in the Bundle returned by the base class.
     */
    protected final String STATE_STOP_PRICE = "SimpleSLEditor_stop_price";
    protected final String STATE_LIMIT_PRICE = "SimpleSLEditor_limit_price";
    protected final String STATE_STOP_THRESHOLD = "SimpleSLEditor_stop_threshold";
    protected final String STATE_LIMIT_THRESHOLD = "SimpleSLEditor_limit_threshold";
    protected final String STATE_STOP_ORDER = "SimpleSLEditor_stop_order";
    protected final String STATE_LIMIT_ORDER = "SimpleSLEditor_limit_order";
    protected final String STATE_STOP_DISABLED = "SimpleSLEditor_stop_disabled";
    protected final String STATE_LIMIT_DISABLED = "SimpleSLEditor_limit_disabled";
    protected final String STATE_STOP_HINT = "SimpleSLEditor_stop_hint";
    protected final String STATE_LIMIT_HINT = "SimpleSLEditor_limit_hint";

    private EditText simpleLimitEditText;
    private EditText simpleStopEditText;
    private ValuePickerWidget simpleLimitView;
    private ValuePickerWidget simpleStopView;
    private TextView stopEst;
    private TextView limitEst;

    /**
     * Parsed field values; zero stands for an empty or unparsable field, never null after a text
     * change.
     */
    private BigDecimal stopPrice = BigDecimal.ZERO;
    private BigDecimal limitPrice = BigDecimal.ZERO;

    /**
     * Orders loaded by setOrders; they are reused by getSLOrderPair so an edit keeps the orderId,
     * and null means a new order is built instead.
     */
    private ApiStopLimitOrderDTO stop = null;
    private ApiStopLimitOrderDTO limit = null;
    private boolean limitDisabled = false;
    private boolean stopDisabled = false;
    /**
     * Hints shown in a disabled field; kept so initState can apply them again after a restore.
     */
    private String stopHintMessage;
    private String limitHintMessage;


    public SimpleSLEditor(Context context) {
        super(context);
    }

    public SimpleSLEditor(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleSLEditor(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The cast assumes the base class saves a Bundle; null thresholds are stored as empty
        // strings because Bundle strings cannot tell null apart once parsed.
        Bundle b = (Bundle) super.onSaveInstanceState();
        b.putString(STATE_STOP_PRICE, stopPrice.toPlainString());
        b.putString(STATE_LIMIT_PRICE, limitPrice.toPlainString());
        b.putString(STATE_STOP_THRESHOLD, (stopThresholdPrice == null) ? "" : stopThresholdPrice.toPlainString());
        b.putString(STATE_LIMIT_THRESHOLD, (limitThresholdPrice == null) ? "" : limitThresholdPrice.toPlainString());

        b.putSerializable(STATE_STOP_ORDER, stop);
        b.putSerializable(STATE_LIMIT_ORDER, limit);
        b.putBoolean(STATE_STOP_DISABLED, stopDisabled);
        b.putBoolean(STATE_LIMIT_DISABLED, limitDisabled);
        b.putString(STATE_STOP_HINT, stopHintMessage);
        b.putString(STATE_LIMIT_HINT, limitHintMessage);
        return b;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        if(state instanceof Bundle) {
            Bundle b = (Bundle)state;
            // Prices were saved with toPlainString, so they parse back exactly; an empty threshold
            // string returns to null, meaning validate has not run yet.
            stopPrice = new BigDecimal(b.getString(STATE_STOP_PRICE));
            limitPrice = new BigDecimal(b.getString(STATE_LIMIT_PRICE));
            String s = b.getString(STATE_STOP_THRESHOLD);
            stopThresholdPrice = (TextUtils.isEmpty(s)) ? null : new BigDecimal(s);
            s = b.getString(STATE_LIMIT_THRESHOLD);
            limitThresholdPrice = (TextUtils.isEmpty(s)) ? null : new BigDecimal(s);
            stop = (ApiStopLimitOrderDTO) b.getSerializable(STATE_STOP_ORDER);
            limit =  (ApiStopLimitOrderDTO) b.getSerializable(STATE_LIMIT_ORDER);
            stopDisabled = b.getBoolean(STATE_STOP_DISABLED);
            limitDisabled = b.getBoolean(STATE_LIMIT_DISABLED);
            stopHintMessage = b.getString(STATE_STOP_HINT);
            limitHintMessage = b.getString(STATE_LIMIT_HINT);
            // Child state is not restored by the framework (see dispatchRestoreInstanceState), so
            // the restored values are pushed into the pickers here.
            initState();
        }
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Freezes only this view, so the EditTexts do not save their own text; the prices in the
        // Bundle are the single source restored through initState.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }


    public BigDecimal getStopPrice() {
        return stopPrice;
    }

    public BigDecimal getlimitPrice() {
        return limitPrice;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Every later method uses these child views without null checks, so it needs inflation to
        // have finished first.
        simpleLimitView = (ValuePickerWidget) findViewById(R.id.LimitValuePicker);
        simpleLimitEditText = simpleLimitView.getEditText();
        simpleStopView = (ValuePickerWidget) findViewById(R.id.StopValuePicker);
        simpleStopEditText = simpleStopView.getEditText();

        stopEst = (TextView) findViewById(R.id.stop_est);
        limitEst = (TextView) findViewById(R.id.limit_est);

        simpleLimitView.prohibitIncrementNullValue();
        // The bracketed label is chosen from the controller flag alone; updateStopLimitLabels can
        // later also require needBracketsForOCO.
        simpleLimitView.setLabel(getContext().getString(Controller.getInstance().isAssociatedOrdersAllowed() ? R.string.associated_br_limit : R.string.limit));
        simpleLimitView.setMin(new BigDecimal(0));
        simpleLimitView.setNeedToFillTrailingZeroes(true);

        simpleStopView.prohibitIncrementNullValue();
        simpleStopView.setLabel(getContext().getString(Controller.getInstance().isAssociatedOrdersAllowed() ? R.string.associated_br_stop : R.string.stop));
        simpleStopView.setMin(new BigDecimal(0));
        simpleStopView.setNeedToFillTrailingZeroes(true);

        // One focus listener and one key listener are shared by both fields.
        FocusChangedListener focusChangedListener = new FocusChangedListener();
        SimpleDigitsKeyListener digitsKeyListener = new SimpleDigitsKeyListener(false, true);

        // Runs before each picker step, so the bounds follow the current direction and threshold:
        // a non-sell limit may rise at most to limitThresholdPrice, a sell limit may fall at least
        // to it.
        simpleLimitView.onPreValueChange(new ValuePickerWidget.PreChangeListener() {
            @Override
            public void onValueChange(ValuePickerWidget view, BigDecimal newVal, int action) {
                view.setDecimalPlaces(mDecimalPlaces);
                if (!"sell".equals(mDirection)) {
                    view.setMax(limitThresholdPrice);
                    view.setMin(new BigDecimal(0));
                } else {
                    view.setMax(new BigDecimal(Integer.MAX_VALUE));
                    view.setMin(limitThresholdPrice);
                }

                // An empty, default or zero value is seeded with the threshold, so stepping starts
                // from the nearest allowed price rather than from zero.
                if((newVal == null) || newVal.compareTo(ValuePickerWidget.DEFAULT_VALUE) == 0 || newVal.compareTo(BigDecimal.ZERO) == 0) {
                    view.setInitValue(limitThresholdPrice);
                }
            }
        });
        simpleLimitView.addOnFocusChangeListener(focusChangedListener);
        simpleLimitEditText.setKeyListener(digitsKeyListener);
        simpleLimitEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // The tag marks the field as touched by the user; validateLimitPrice shows
                    // errors only for touched fields unless validation is forced.
                    simpleLimitEditText.setTag(true);
                    limitPrice = new BigDecimal(simpleLimitEditText.getText().toString());
                } catch (NumberFormatException ex) {
                    // Empty text, or text such as "." that BigDecimal rejects, counts as zero,
                    // meaning no limit.
                    limitPrice = BigDecimal.ZERO;
                }
                // validate runs first so thresholds and mIsValid are current before estimates are
                // drawn and listeners are told of the change.
                validate();
                updateEst();
                onSLValuesChanged();
            }
        });
        // Mirror of the limit picker with directions swapped: a sell stop is capped at
        // stopThresholdPrice, a buy stop starts at it.
        simpleStopView.onPreValueChange(new ValuePickerWidget.PreChangeListener() {
            @Override
            public void onValueChange(ValuePickerWidget view, BigDecimal newVal, int action) {
                view.setDecimalPlaces(mDecimalPlaces);
                if ("sell".equals(mDirection)) {
                    view.setMax(stopThresholdPrice);
                    view.setMin(new BigDecimal(0));
                } else {
                    view.setMax(new BigDecimal(Integer.MAX_VALUE));
                    view.setMin(stopThresholdPrice);
                }
                if((newVal == null) || newVal.compareTo(ValuePickerWidget.DEFAULT_VALUE) == 0 || newVal.compareTo(BigDecimal.ZERO) == 0) {
                    view.setInitValue(stopThresholdPrice);
                }
            }

        });
        simpleStopView.addOnFocusChangeListener(focusChangedListener);
        simpleStopEditText.setKeyListener(digitsKeyListener);
        simpleStopEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Same flow as the limit field: mark as touched, parse, and fall back to zero
                    // on text that cannot be parsed.
                    simpleStopEditText.setTag(true);
                    stopPrice = new BigDecimal(simpleStopEditText.getText().toString());
                } catch (NumberFormatException ex) {
                    stopPrice = BigDecimal.ZERO;
                }
                validate();
                updateEst();
                onSLValuesChanged();
            }
        });
        // Applies any state restored before inflation finished, as well as the defaults.
        initState();
    }



    /**
     * Reapplies decimal places, disabled flags, hints, input filters and prices to the pickers; a
     * price is written only when above Common.EPS, so zero leaves the field as it is.
     */
    private void initState() {
        simpleLimitView.setDecimalPlaces(mDecimalPlaces);
        simpleStopView.setDecimalPlaces(mDecimalPlaces);
        simpleLimitView.setEnabled(!limitDisabled);
        if(!TextUtils.isEmpty(limitHintMessage) && limitDisabled) {
            simpleLimitEditText.setHint(limitHintMessage);
        }
        simpleStopView.setEnabled(!stopDisabled);
        if(!TextUtils.isEmpty(stopHintMessage) && stopDisabled) {
            simpleStopEditText.setHint(stopHintMessage);
        }
        Common.setPriceFilters(simpleLimitEditText, mDecimalPlaces);
        Common.setPriceFilters(simpleStopEditText, mDecimalPlaces);
        if (stopPrice.doubleValue() > Common.EPS) {
            Common.setText(simpleStopEditText, Common.roundPrice(stopPrice.doubleValue(), mDecimalPlaces));
        }
        if (limitPrice.doubleValue() > Common.EPS) {
            Common.setText(simpleLimitEditText, Common.roundPrice(limitPrice.doubleValue(), mDecimalPlaces));
        }


    }

    @Override
    public void setMarketInfo(ApiMarketInformationDTO info) {
        super.setMarketInfo(info);
        // Input filters are set again so the fields accept the decimal places now held in
        // mDecimalPlaces.
        Common.setPriceFilters(simpleLimitEditText, mDecimalPlaces);
        Common.setPriceFilters(simpleStopEditText, mDecimalPlaces);
    }


    @Override
    public void updatePrice(double price) {
        super.updatePrice(price);
    }

    @Override
    public void setDirection(String direction) {
        super.setDirection(direction);
        // Estimates depend on direction, so they are recomputed right away.
        updateEst();
    }

    @Override
    public void setOrders(ApiIfDoneDTO... orders) {
        // Only the first ApiIfDoneDTO is read; a disabled side drops its order even if one was
        // given.
        if(orders != null && orders.length > 0) {
            stop = stopDisabled ? null : orders[0].getStop();
            limit = limitDisabled ? null : orders[0].getLimit();
        } else {
            stop = null;
            limit = null;
        }
        // A trigger price at or below Common.EPS shows as an empty field, which the text watcher
        // reads back as zero.
        Common.setText(simpleStopEditText, stop != null && stop.getTriggerPrice() > Common.EPS ? Common.roundPrice(stop.getTriggerPrice(), mDecimalPlaces) : "");
        Common.setText(simpleLimitEditText, limit != null && limit.getTriggerPrice() > Common.EPS ? Common.roundPrice(limit.getTriggerPrice(), mDecimalPlaces) : "");
        validate();
    }

    @Override
    public List<ApiStopLimitOrderDTO> getOrders() {
        return null;
    }

    @Override
    protected void updateEst() {
        // An estimate is shown only outside quote mode, for a positive price that passes
        // validation, and when the controller enables estimates; otherwise the label is hidden.
        if(!mQuoteMode && stopPrice != null && stopPrice.doubleValue() > Common.EPS && validateStopPrice() && Controller.getInstance().isShowESTcalculation()) {
            // Visibility is changed only when it differs, to avoid needless relayouts.
            if(stopEst.getVisibility() != VISIBLE) {
                stopEst.setVisibility(VISIBLE);
            }
            stopEst.setText(getEstValue(calculateEst(stopPrice.doubleValue(), mQuantity)));
        } else if(stopEst.getVisibility() == VISIBLE) {
            stopEst.setVisibility(GONE);
        }

        if(!mQuoteMode && limitPrice != null && limitPrice.doubleValue() > Common.EPS && validateLimitPrice() && Controller.getInstance().isShowESTcalculation()) {
            if(limitEst.getVisibility() != VISIBLE) {
                limitEst.setVisibility(VISIBLE);
            }
            limitEst.setText(getEstValue(calculateEst(limitPrice.doubleValue(), mQuantity)));
        } else if(limitEst.getVisibility() == VISIBLE) {
            limitEst.setVisibility(GONE);
        }
    }


    /**
     * Builds a single If/Done order from the fields, or returns null when neither side yields an
     * order; a disabled side is left unset.
     */
    @Nullable
    public ApiIfDoneDTO[] getSLOrderPair() {
        ApiIfDoneDTO order = new ApiIfDoneDTO();
        if (!limitDisabled) {
            if (limitPrice.doubleValue() > Common.EPS) {
                if (limit != null) {
                    // The loaded DTO is changed in place, so the editor's own limit field reflects
                    // the sent values afterwards.
                    limit.setTriggerPrice(limitPrice.doubleValue());
                    limit.setQuantity(mQuantity);
                    limit.setDirection(mDirection);
                    order.setLimit(limit);
                } else {
                    order.setLimit(Common.newStopOrLimit(limitPrice, BigDecimal.valueOf(mQuantity), mDirection));
                }
            } else {
                // an existing order with zero quantity is sent to cancel it
                if (limit != null && limit.getOrderId() > 0) {
                    limit.setQuantity(0.);
                    order.setLimit(limit);
                } else {
                    order.setLimit(null);
                }
            }
        }
        if (!stopDisabled) {
            if (stopPrice.doubleValue() > Common.EPS) {
                if (stop != null) {
                    stop.setTriggerPrice(stopPrice.doubleValue());
                    stop.setQuantity(mQuantity);
                    stop.setDirection(mDirection);
                    // Trailing distance is cleared so the edited stop is sent as a fixed stop at
                    // the new trigger price.
                    stop.setTrailingDistance(0d);
                    order.setStop(stop);
                } else {
                    order.setStop(Common.newStopOrLimit(stopPrice, BigDecimal.valueOf(mQuantity), mDirection));
                }
            } else {
                // Same cancel rule as for the limit: only an order with a server id above zero is
                // sent with quantity zero; otherwise the stop is omitted.
                if (stop != null && stop.getOrderId() > 0) {
                    stop.setQuantity(0.);
                    order.setStop(stop);
                } else {
                    order.setStop(null);
                }
            }
        }
        // For example a limit of 1.2 with an empty stop and no loaded stop gives one order that
        // has only a limit set.
        return order.getStop() != null || order.getLimit() != null ? new ApiIfDoneDTO[]{order} : null;
    }

    BigDecimal stopThresholdPrice, limitThresholdPrice;

    @Override
    public boolean validate() {
        // Without market information no tick size or minimum distance is known, so the editor
        // reports invalid.
        if (mInfo == null) {
            return false;
        }

        // nearest allowed stop and limit prices at the minimum distance from the target price
        double distToStop = OrderMinDistanceHelper.getMinDistanceInTicks(mTargetPrice, false, mInfo);
        double distToLimit = OrderMinDistanceHelper.getMinDistanceInTicks(mTargetPrice, false, mInfo);
        PriceInTicks ticks = new PriceInTicks(mTargetPrice, mInfo);
        // A sell puts the stop below and the limit above the target price, a buy the other way
        // round; with a distance of 5 ticks a sell gets a stop 5 ticks below and a limit 5 ticks
        // above the target.
        if ("sell".equals(mDirection)) {
            stopThresholdPrice = new BigDecimal(ticks.subtract(distToStop).ToPrice());
            limitThresholdPrice = new BigDecimal(ticks.add(distToLimit).ToPrice());
        } else {
            stopThresholdPrice = new BigDecimal(ticks.add(distToStop).ToPrice());
            limitThresholdPrice = new BigDecimal(ticks.subtract(distToLimit).ToPrice());
        }
        boolean valid = validateStopPrice() && validateLimitPrice();

        // mIsValid always ends equal to the combined result of the two sides.
        if (mIsValid != valid)
            mIsValid = valid;

        // Listeners are notified on every call, not only when the result changes.
        notifyValidationResult(mIsValid);
        return mIsValid;
    }

    private boolean validateStopPrice() {
        // A disabled stop passes only while the limit is enabled, so the pair is invalid when both
        // sides are disabled.
        if (stopDisabled) {
            return !limitDisabled;
        }

        if (stopPrice == null || stopPrice.doubleValue() < Common.EPS) {
            // With emptyValuesAsErrors an empty stop is accepted only if the limit has a price, so
            // at least one of the two is required; the error text is cleared either way.
            if(emptyValuesAsErrors) {
                simpleStopView.setError(null);
                return limitPrice == null || limitPrice.doubleValue() <= Common.EPS ? false : true;
            } else {
                simpleStopView.setError(null);
                return true;
            }
        }

        // A temporary DTO carries the price into the validator so the loaded stop order is not
        // changed.
        ApiStopLimitOrderDTO stop = new ApiStopLimitOrderDTO();
        stop.setTriggerPrice(stopPrice.doubleValue());
        String error = TradeValidator.getSLOrderErrorMessage(getContext(), mTargetPrice, mDirection, mInfo, Common.STOP, stop);
        // The error is shown only once the user has typed in the field or validation is forced,
        // but the result reflects the error either way.
        if (simpleStopEditText.getTag() != null || mIsValidationForced) {
            simpleStopView.setError(error);
        }
        return TextUtils.isEmpty(error);
    }

    private boolean validateLimitPrice() {
        // Same rules as validateStopPrice with stop and limit swapped.
        if (limitDisabled) {
            return !stopDisabled;
        }

        // Empty limit: valid on its own unless emptyValuesAsErrors is set, in which case the stop
        // must carry a price.
        if (limitPrice == null || limitPrice.doubleValue() < Common.EPS) {
            if(emptyValuesAsErrors) {
                simpleLimitView.setError(null);
                return stopPrice == null || stopPrice.doubleValue() <= Common.EPS ? false : true;
            } else {
                simpleLimitView.setError(null);
                return true;
            }
        }

        ApiStopLimitOrderDTO limit = new ApiStopLimitOrderDTO();
        limit.setTriggerPrice(limitPrice.doubleValue());
        String error = TradeValidator.getSLOrderErrorMessage(getContext(), mTargetPrice, mDirection, mInfo, Common.LIMIT, limit);
        if (simpleLimitEditText.getTag() != null || mIsValidationForced) {
            simpleLimitView.setError(error);
        }
        return TextUtils.isEmpty(error);
    }


    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled side stays inert even when the whole editor is enabled.
        simpleStopEditText.setCursorVisible(enabled && !stopDisabled);
        simpleStopEditText.setFocusableInTouchMode(enabled && !stopDisabled);
        simpleStopEditText.setEnabled(enabled && !stopDisabled);
        simpleLimitEditText.setCursorVisible(enabled && !limitDisabled);
        simpleLimitEditText.setFocusableInTouchMode(enabled && !limitDisabled);
        simpleLimitEditText.setEnabled(enabled && !limitDisabled);
    }

    public void setLimitDisabled(boolean limitDisabled, @Nullable String hint) {
        this.limitDisabled = limitDisabled;
        limitHintMessage = hint;
        // Passing false only updates the flag; the picker is enabled again through initState or
        // setEnabled. The null check allows a call before inflation.
        if(simpleLimitView != null && simpleLimitView.isEnabled() && limitDisabled) {
            simpleLimitView.setEnabled(false);
            if (!TextUtils.isEmpty(limitHintMessage)) {
                simpleLimitEditText.setHint(limitHintMessage);
            }
        }
    }

    @Override
    public boolean areSLValuesEmpty() {
        // Checks raw text rather than parsed prices, so text that parses to zero still counts as a
        // value.
        return simpleLimitEditText.getText().toString().isEmpty() && simpleStopEditText.getText().toString().isEmpty();
    }

    @Override
    public void clearSLValues() {
        // setText fires the text watchers, so both prices fall back to zero and the editor
        // revalidates.
        simpleLimitEditText.setText("");
        simpleStopEditText.setText("");
    }


    public void setStopDisabled(boolean stopDisabled, @Nullable String hint) {
        this.stopDisabled = stopDisabled;
        stopHintMessage = hint;
        if(simpleStopView != null && simpleStopView.isEnabled() && stopDisabled) {
            simpleStopView.setEnabled(false);
            if(!TextUtils.isEmpty(stopHintMessage)) {
                simpleStopEditText.setHint(stopHintMessage);
            }
        }
    }


    /**
     * The bracketed labels are used only when associated orders are allowed and needBracketsForOCO
     * is true.
     */
    public void updateStopLimitLabels(boolean needBracketsForOCO) {
        final String stopLabel = getContext().getString(Controller.getInstance().isAssociatedOrdersAllowed() && needBracketsForOCO
                ? R.string.associated_br_stop
                : R.string.stop);
        final String limitLabel = getContext().getString(Controller.getInstance().isAssociatedOrdersAllowed() && needBracketsForOCO
                ? R.string.associated_br_limit
                : R.string.limit);
        simpleLimitView.setLabel(limitLabel);
        simpleStopView.setLabel(stopLabel);
    }

    @Override
    public void setDecimalPlaces(int decimalPlaces) {
        super.setDecimalPlaces(decimalPlaces);
        // Passes the new precision down to both pickers so stepping and trailing zeroes match it.
        simpleLimitView.setDecimalPlaces(decimalPlaces);
        simpleStopView.setDecimalPlaces(decimalPlaces);
    }

    /**
     * Shared by both pickers; the whole pair is revalidated whenever either field gains or loses
     * focus.
     */
    protected class FocusChangedListener extends FocusListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            super.onFocusChange(v, hasFocus);

            validate();
        }
    }
}
