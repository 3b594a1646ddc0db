/*
 * Keeps three linked inputs for one order level in step: an absolute price, a distance in points
 * and a profit-or-loss amount. Whichever field gains focus sets mInputMode, and each field's text
 * watcher parses its entry into mPrice, mPoints or mPnL. When the edited field is the active one,
 * refresh derives the other two through PNLCalculations and ConversionUtil, using the market info,
 * quantity, direction, reference price and stop flag set from outside. setMarketInfo has to come
 * before any non-zero value reaches refresh, because refresh reads the CurrencyUtil it creates.
 * State is saved as plain strings in a Bundle and shown again through initState.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.ConversionUtil;
import com.garvatix.ifx.util.CurrencyUtil;
import com.garvatix.ifx.util.PNLCalculations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;

public class PriceInputLayout extends FrameLayout {
    /**
     * refresh passes this for both precision arguments of Common.format, and it also sets the
     * points field's decimal places and input filter.
     */
    private static final int POINTS_DECIMAL_PLACES = 1;
    /**
     * Prefixed to PnL entries while needToAppendPnlMinusSign is on, so PnL typed in that mode is
     * negative.
     */
    private static final String MINUS_SIGN = "-";

    private EditTextLayout priceEditTextLayout;
    private EditTextLayout pointsEditTextLayout;
    private EditTextLayout pnlEditTextLayout;

    private SimpleTextWatcher priceTextWatcher;
    private SimpleTextWatcher pointsTextWatcher;
    private SimpleTextWatcher pnlTextWatcher;

    private LinearLayout pnlLayout;
    private LinearLayout priceLayout;
    private TextView pointsHintLayout;
    private TextView pnlHintLayout;

    private String mPnlCurrency;

    /**
     * Source-only annotation grouping the three int modes; these values are what mInputMode holds
     * and what the state bundle stores under STATE_MODE.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface OrderInputMode {
        int Price = 0;
        int Points = 1;
        int PnL = 2;
    }

    /**
     * While true, setEnabled keeps all three fields disabled whatever it is passed; it is saved
     * and restored with the view state.
     */
    private boolean isInputDisabled = false;

    /**
     * Price decimals, set by setDecimalPlaces or updatePriceFilters; used to round derived prices
     * and to reapply the price filter on restore, and zero until one of them is called.
     */
    private int decimalPlaces;

    private String mDirection;
    private double mTargetPrice;
    private boolean mStopOrder;
    /**
     * A negative value means no conversion price was given, so the price helpers fall back to
     * mTargetPrice.
     */
    private double mConversionPrice = -1;
    private boolean needToAppendPnlMinusSign = false;

    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; both must use the same
     * set.
     */
    private static final String STATE_MODE = "SimpleSLEditor_mode";
    private static final String STATE_PRICE = "SimpleSLEditor_price";
    private static final String STATE_POINTS = "SimpleSLEditor_points";
    private static final String STATE_PNL = "SimpleSLEditor_pnl";
    private static final String STATE_DISABLED = "SimpleSLEditor_disabled";
    private static final String STATE_SUPER = "SimpleSLEditor_super";

    private ApiMarketInformationDTO mInfo;
    /**
     * Below Common.EPS the PnL helpers return 0 and the points and price helpers use 0 as the
     * reference price.
     */
    private double mQuantity = 0;

    private CurrencyUtil cUtil;

    /**
     * One listener instance, installed on all three fields, that switches mInputMode on focus and
     * forwards to an optional outer listener.
     */
    private InputFocusListener mFocusListener = new InputFocusListener();

    /**
     * Last parsed values of the three fields; empty or unparseable text leaves ZERO, which refresh
     * treats as no input.
     */
    private BigDecimal mPrice = BigDecimal.ZERO;
    private BigDecimal mPoints = BigDecimal.ZERO;
    private BigDecimal mPnL = BigDecimal.ZERO;

    public PriceInputLayout(@NonNull Context context, @Nullable AttributeSet editTextAttrs) {
        super(context, editTextAttrs);

        init(context, editTextAttrs);
    }

    public PriceInputLayout(@NonNull Context context, @Nullable AttributeSet editTextAttrs, int defStyleAttrs) {
        super(context, editTextAttrs, defStyleAttrs);

        init(context, editTextAttrs);
    }

    private void init(@NonNull Context context, @Nullable final AttributeSet editTextAttrs) {
        // Inflates into this FrameLayout and looks up the child views; every later method expects
        // these lookups to have found their views.
        View view = inflate(getContext(), R.layout.price_edit_text_layout, this);

        priceLayout = (LinearLayout) view.findViewById(R.id.price_layout);
        pnlLayout = (LinearLayout) view.findViewById(R.id.pnl_layout);

        pointsHintLayout = (TextView) view.findViewById(R.id.points_hint_textview);
        pnlHintLayout = (TextView) view.findViewById(R.id.pnl_hint_textview);

        priceEditTextLayout = (EditTextLayout) view.findViewById(R.id.price_edit_text_layout);
        priceEditTextLayout.setOnFocusChangeListener(mFocusListener);
        pointsEditTextLayout = (EditTextLayout) view.findViewById(R.id.points_edit_text_layout);
        pointsEditTextLayout.setOnFocusChangeListener(mFocusListener);
        pnlEditTextLayout = (EditTextLayout) view.findViewById(R.id.pnl_edit_text_layout);
        pnlEditTextLayout.setOnFocusChangeListener(mFocusListener);

        // Only the price field gets an error view, which is why setError and getError go to it
        // alone.
        priceEditTextLayout.bindErrorView((TextView) view.findViewById(R.id.price_error_view));

        // Each watcher stores its parsed value and calls refresh only when its own field is the
        // active mode, so text that refresh writes into the other fields starts no further
        // recalculation.
        priceTextWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                priceChanged(editable.toString());
            }
        };

        pointsTextWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                pointsChanged(editable.toString());
            }
        };

        pnlTextWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // With negative PnL on, typing 5 turns the text into -5; the insert calls this
                // watcher again, which now sees the sign and adds nothing. If deletions leave only
                // "-", the field is emptied so a lone sign is not left behind.
                if (needToAppendMinusSign(s)) {
                    s.insert(0, MINUS_SIGN);
                } else if (needToRemoveMinusSign(s)) {
                    s.clear();
                }
                pnlChanged(s.toString());

            }

            private boolean needToAppendMinusSign(Editable s) {
                return needToAppendPnlMinusSign && mInputMode == OrderInputMode.PnL
                        && !TextUtils.isEmpty(s.toString()) && !s.toString().contains(MINUS_SIGN);
            }

            private boolean needToRemoveMinusSign(Editable s) {
                return needToAppendPnlMinusSign && mInputMode == OrderInputMode.PnL && s.toString().equals(MINUS_SIGN);
            }
        };



        priceEditTextLayout.getEditText().addTextChangedListener(priceTextWatcher);
        pointsEditTextLayout.getEditText().addTextChangedListener(pointsTextWatcher);
        pnlEditTextLayout.getEditText().addTextChangedListener(pnlTextWatcher);
    }

    /**
     * Each of these setters stores its input and recalculates the other fields from the active
     * one.
     */
    public void setDirection(String direction) {
        mDirection = direction;
        refresh();
    }

    public void setTargetPrice(double price) {
        this.mTargetPrice = price;
        refresh();
    }

    public void setConversionPrice(double conversionPrice) {
        mConversionPrice = conversionPrice;
        refresh();
    }

    /**
     * Only stored; the new type takes effect at the next refresh.
     */
    public void setType(boolean isStopOrder) {
        mStopOrder = isStopOrder;
    }

    /**
     * The field being edited and the source of refresh's recalculation; changed by focus,
     * setInputMode and state restore, and package-private unlike the other fields.
     */
    int mInputMode = OrderInputMode.Price;

    /**
     * Recomputes the two fields that are not the active mode, or clears both when the active value
     * is zero. BigDecimal.equals also compares scale, so an entry of "0.0" does not count as zero
     * here and is converted like any other value.
     */
    private void refresh() {
        switch (mInputMode) {
            case OrderInputMode.Price:
                if (BigDecimal.ZERO.equals(mPrice)) {
                    pointsEditTextLayout.setText(null);
                    pnlEditTextLayout.setText(null);
                    break;
                }

                // Price mode: points and PnL both come straight from the entered price.
                pointsEditTextLayout.setText(Common.format(getPointsFromPrice(mPrice.doubleValue()),
                        POINTS_DECIMAL_PLACES, POINTS_DECIMAL_PLACES));
                pnlEditTextLayout.setText(Common.format(getPnlFromPrice(mPrice.doubleValue()),
                        cUtil.getDecimalsForPNL(2)));
                break;
            case OrderInputMode.Points:
                if (BigDecimal.ZERO.equals(mPoints)) {
                    priceEditTextLayout.setText(null);
                    pnlEditTextLayout.setText(null);
                    break;
                }

                // Points mode goes points to price to PnL; the PnL line reads mPrice, which holds
                // the price just written only once the price field's watcher has parsed it, so
                // these two lines keep this order.
                priceEditTextLayout.setText(Common.roundPrice(getPriceFromPoints(mPoints.doubleValue()), decimalPlaces));
                pnlEditTextLayout.setText(Common.format(getPnlFromPrice(mPrice.doubleValue()), cUtil.getDecimalsForPNL(2)));
                break;
            case OrderInputMode.PnL:
                if (BigDecimal.ZERO.equals(mPnL)) {
                    priceEditTextLayout.setText(null);
                    pointsEditTextLayout.setText(null);
                    break;
                }

                // PnL mode goes PnL to points to price, with the same ordering dependency on
                // mPoints.
                pointsEditTextLayout.setText(Common.format(getPointsFromPnl(mPnL.doubleValue()), POINTS_DECIMAL_PLACES, POINTS_DECIMAL_PLACES));
                priceEditTextLayout.setText(Common.roundPrice(getPriceFromPoints(mPoints.doubleValue()), decimalPlaces));
                break;
        }
    }

    /**
     * new BigDecimal rejects empty text, a lone "-" and non-numbers; each becomes ZERO, which
     * clears the dependent fields when this is the active mode.
     */
    private void priceChanged(String text) {
        try {
            mPrice = new BigDecimal(text);
        } catch (NumberFormatException e) {
            mPrice = BigDecimal.ZERO;
        }

        if (mInputMode == OrderInputMode.Price) {
            refresh();
        }
    }

    private void pointsChanged(String text) {
        try {
            mPoints = new BigDecimal(text);
        } catch (NumberFormatException e) {
            mPoints = BigDecimal.ZERO;
        }

        if (mInputMode == OrderInputMode.Points) {
            refresh();
        }
    }

    private void pnlChanged(String text) {
        try {
            mPnL = new BigDecimal(text);
        } catch (NumberFormatException e) {
            mPnL = BigDecimal.ZERO;
        }

        if (mInputMode == OrderInputMode.PnL) {
            refresh();
        }
    }

    /**
     * Uses the opposite of mDirection and the conversion price if set, otherwise the target price,
     * then passes the result with the market and target currency ids to ConversionUtil. Returns 0
     * without a positive quantity or market info.
     */
    private double getPnlFromPrice(double price) {
        if(mQuantity < Common.EPS || mInfo == null){
            return 0.0;
        }

        double priceToUse = mConversionPrice < 0 ? mTargetPrice : mConversionPrice;
        double result = PNLCalculations.calculatePNLFromStopLimitPrice(mInfo, PNLCalculations.setupOppositeDirection(mDirection),
                price, priceToUse, mQuantity);

        return ConversionUtil.applyPnLConversion(mInfo, mInfo.getMarketCurrencyId(), cUtil.getTargetCurrencyId(),
                result, PNLCalculations.setupOppositeDirection(mDirection).getValue(), true);
    }

    /**
     * Runs the entered PnL through the same ConversionUtil call as getPnlFromPrice but with its
     * last flag false, then turns it into points for the quantity, stop/limit type and opposite
     * direction.
     */
    private double getPointsFromPnl(double pnl) {
        if(mQuantity < Common.EPS || mInfo == null){
            return 0.0;
        }

        return PNLCalculations.
                calculatePointsFromPnl(ConversionUtil.applyPnLConversion(mInfo, mInfo.getMarketCurrencyId(),
                        cUtil.getTargetCurrencyId(), pnl, PNLCalculations.setupOppositeDirection(mDirection).getValue(), false), mQuantity,
                        mInfo, PNLCalculations.setupStopLimitType(mStopOrder), PNLCalculations.setupOppositeDirection(mDirection));
    }

    /**
     * Unlike the PnL helpers, a missing quantity still calculates, but against a reference price
     * of 0; only missing market info returns 0.
     */
    private double getPointsFromPrice(double price) {
        if (mInfo == null)
            return 0;

        double priceToUse = mConversionPrice < 0 ? mTargetPrice : mConversionPrice;
        priceToUse = mQuantity < Common.EPS ? 0 : priceToUse;

        return PNLCalculations.calculatePointsFromPrice(price, priceToUse, mInfo,
                PNLCalculations.setupStopLimitType(mStopOrder),
                PNLCalculations.setupOppositeDirection(mDirection));
    }

    /**
     * Inverse of getPointsFromPrice, with the same choice of reference price.
     */
    private double getPriceFromPoints(double points) {
        if (mInfo == null)
            return 0;

        double priceToUse = mConversionPrice < 0 ? mTargetPrice : mConversionPrice;
        priceToUse = mQuantity < Common.EPS ? 0 : priceToUse;

        return PNLCalculations.calculatePriceFromPoints(priceToUse, points, mInfo,
                PNLCalculations.setupStopLimitType(mStopOrder),
                PNLCalculations.setupOppositeDirection(mDirection));
    }

    /**
     * Combines the requested state with isInputDisabled, so setEnabled(true) leaves the fields off
     * while input is disabled; only the three fields change, not this layout's own enabled state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        priceEditTextLayout.setEnabled(enabled && !isInputDisabled);
        pointsEditTextLayout.setEnabled(enabled && !isInputDisabled);
        pnlEditTextLayout.setEnabled(enabled && !isInputDisabled);
    }

    public void setPointsHint(CharSequence hint) {
        pointsHintLayout.setText(hint);
    }

    public void setError(String message) {
        priceEditTextLayout.setError(message);
    }

    public void setText(String text) {
        Common.setText(priceEditTextLayout.getEditText(), text);
    }

    public boolean isEmpty() {
        return (priceEditTextLayout.isEmpty() && pointsEditTextLayout.isEmpty() && pnlEditTextLayout.isEmpty());
    }

    public void setPriceFilters(int decimalPlaces) {
        Common.setPriceInputFieldFilters(priceEditTextLayout.getEditText(), decimalPlaces, false);
    }

    /**
     * Reports the price field's state as that of the whole control.
     */
    public boolean isEnabled() {
        return priceEditTextLayout.isEnabled();
    }

    public EditTextLayout getPriceEditTextLayout() {
        return priceEditTextLayout;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // States that are not a Bundle go to the superclass unchanged; otherwise the parsed values
        // replace the fields and initState shows them again.
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }

        Bundle savedState = (Bundle) state;
        super.onRestoreInstanceState(savedState.getParcelable(STATE_SUPER));
        mInputMode = savedState.getInt(STATE_MODE, 0);

        mPrice = new BigDecimal(savedState.getString(STATE_PRICE));
        mPoints = new BigDecimal(savedState.getString(STATE_POINTS));
        mPnL = new BigDecimal(savedState.getString(STATE_PNL));

        isInputDisabled = savedState.getBoolean(STATE_DISABLED);
        initState();
    }

    @Nullable
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle savedState = new Bundle();
        savedState.putInt(STATE_MODE, mInputMode);
        // toPlainString gives digits without exponent notation, and the restore path parses these
        // strings back with new BigDecimal.
        savedState.putString(STATE_PRICE, mPrice.toPlainString());
        savedState.putString(STATE_POINTS, mPoints.toPlainString());
        savedState.putString(STATE_PNL, mPnL.toPlainString());
        savedState.putBoolean(STATE_DISABLED, isInputDisabled);
        savedState.putParcelable(STATE_SUPER, super.onSaveInstanceState());

        return savedState;
    }

    public BigDecimal getPrice(){
        return mPrice;
    }

    /**
     * Stores the value and also writes it as text into the points field.
     */
    public void setPoints(BigDecimal bd){
        mPoints = bd;
        pointsEditTextLayout.setText(mPoints.toString());
    }

    public BigDecimal getPoints(){
        return mPoints;
    }

    /**
     * Reapplies filters and enabled state, shows the saved price only when it is positive, rounded
     * to decimalPlaces, then refreshes the other fields from the restored mode.
     */
    private void initState() {
        setPriceFilters(decimalPlaces);
        setEnabled(!isInputDisabled);

        if (mPrice.doubleValue() > Common.EPS) {
            Common.setText(priceEditTextLayout.getEditText(), Common.roundPrice(mPrice.doubleValue(), decimalPlaces));
        }

        refresh();
    }

    /**
     * PnL uses the price decimal count here and points always one; unlike updatePriceFilters this
     * leaves the input filters unchanged.
     */
    public void setDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;

        priceEditTextLayout.setDecimalPlaces(decimalPlaces);
        pointsEditTextLayout.setDecimalPlaces(POINTS_DECIMAL_PLACES);
        pnlEditTextLayout.setDecimalPlaces(decimalPlaces);
    }

    public void updatePriceFilters(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;

        setPriceFilters(decimalPlaces);
        // Points stay at one decimal and pass true as the last flag, as the PnL filter does, while
        // the price filter passes false.
        Common.setPriceInputFieldFilters(pointsEditTextLayout.getEditText(), POINTS_DECIMAL_PLACES, true);
    }

    /**
     * Outer watchers attach to the price field only.
     */
    public void addTextChangedListener(TextWatcher textWatcher) {
        priceEditTextLayout.getEditText().addTextChangedListener(textWatcher);
    }

    /**
     * Replaces the forward target of the listener that init installed rather than registering on
     * this layout; the casts expect that listener to still be on each field.
     */
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
        ((InputFocusListener) priceEditTextLayout.getOnFocusChangeListener()).setListener(onFocusChangeListener);
        ((InputFocusListener) pointsEditTextLayout.getOnFocusChangeListener()).setListener(onFocusChangeListener);
        ((InputFocusListener) pnlEditTextLayout.getOnFocusChangeListener()).setListener(onFocusChangeListener);
    }

    /**
     * True when any of the three edit texts carries a tag.
     */
    public boolean editTextTagsNotEmpty() {
        return (priceEditTextLayout.getEditText().getTag() != null || pointsEditTextLayout.getEditText().getTag() != null
                || pnlEditTextLayout.getEditText().getTag() != null);
    }

    public void setPriceVisibility(int visibility) {
        priceLayout.setVisibility(visibility);
    }

    public void setPnLVisibility(int visibility) {
        pnlLayout.setVisibility(visibility);
    }

    /**
     * Without a key listener or focus the points and PnL fields cannot be typed into or focused,
     * so the focus listener never moves the mode away from Price.
     */
    public void allowOnlyPriceInput() {
        pointsEditTextLayout.getEditText().setKeyListener(null);
        pnlEditTextLayout.getEditText().setKeyListener(null);

        pointsEditTextLayout.getEditText().setFocusable(false);
        pnlEditTextLayout.getEditText().setFocusable(false);
    }

    public boolean isInputDisabled() {
        return isInputDisabled;
    }

    public void setInputDisabled(boolean inputDisabled) {
        isInputDisabled = inputDisabled;
    }

    public CharSequence getError() {
        return priceEditTextLayout.getError();
    }

    /**
     * PnL never fills trailing zeroes, whatever is requested.
     */
    public void setNeedToFillTrailingZeroes(boolean needToFillTrailingZeroes) {
        priceEditTextLayout.setNeedToFillTrailingZeroes(needToFillTrailingZeroes);
        pointsEditTextLayout.setNeedToFillTrailingZeroes(needToFillTrailingZeroes);
        pnlEditTextLayout.setNeedToFillTrailingZeroes(false);
    }

    public void setPnlCurrencyValue(String currency) {
        mPnlCurrency = currency;
        // The hint is the R.string.pnl format with the currency substituted.
        pnlHintLayout.setText(getContext().getString(R.string.pnl, currency));
    }

    public void setPnlCurrencyPrecision(int precision) {
        Common.setPriceInputFieldFilters(pnlEditTextLayout.getEditText(), precision, true);
    }

    /**
     * Rebuilds the CurrencyUtil that refresh uses for PnL decimals on each call.
     */
    public void setMarketInfo(ApiMarketInformationDTO info) {
        mInfo = info;
        cUtil = new CurrencyUtil(mInfo);

        refresh();
    }

    public void setQuantity(double quantity) {
        mQuantity = quantity;
        refresh();
    }

    public void setInputMode(int inputMode) {
        mInputMode = inputMode;
        refresh();
    }

    /**
     * Only stored; the PnL watcher reads it on the next edit.
     */
    public void setNeedToAppendPnlMinusSign(boolean append) {
        needToAppendPnlMinusSign = append;
    }

    /**
     * Switches mInputMode only on gaining focus, by matching the focused view against the three
     * edit texts; losing focus keeps the mode. It does not call refresh, so the other fields
     * update on the next edit, and the outer listener, if set, gets every event.
     */
    class InputFocusListener implements OnFocusChangeListener {

        OnFocusChangeListener mListener = null;

        public void setListener(OnFocusChangeListener listener) {
            mListener = listener;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                if (v.equals(priceEditTextLayout.getEditText())) {
                    mInputMode = OrderInputMode.Price;
                } else if (v.equals(pointsEditTextLayout.getEditText())) {
                    mInputMode = OrderInputMode.Points;
                } else if (v.equals(pnlEditTextLayout.getEditText())) {
                    mInputMode = OrderInputMode.PnL;
                }
            }

            if (mListener != null) {
                mListener.onFocusChange(v, hasFocus);
            }
        }
    }
}
