/*
 * Abstract base for stop/limit order editors. It holds the market info, direction, quantity,
 * target price and estimate price, and it routes changes to the validate and updateEst hooks; the
 * defaults do nothing or return false, so subclasses supply the behaviour. These fields are saved
 * to and restored from a Bundle. calculateEst derives an estimated amount from the market's point
 * factor, bet-per and quantity conversion factor. Listeners hear about validation results and
 * value changes, and FocusListener validates a field the first time it loses focus.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;

import java.util.List;

public abstract class BaseSLEditor extends LinearLayout implements View.OnClickListener {


    /**
     * A callback when validation is completed
     */
    public interface  ValidationResultListener {
        public void onValidationCompleted(boolean isValid);
    }

    /**
     * Fired through onSLValuesChanged.
     */
    public interface SLValueChangeListener {

        void onSLValueChanged();
    }

    protected String mDirection;
    protected double mTargetPrice;
    protected double mQuantity;
    protected double mEstimatePrice;
    protected ApiMarketInformationDTO mInfo;

    /**
     * Bundle keys for the fields saved in onSaveInstanceState.
     */
    protected final String STATE_MARKET_INFO = "BaseSLEditor_market_info";
    protected final String STATE_QUANTITY = "BaseSLEditor_quantity";
    protected final String STATE_TARGET_PRICE = "BaseSLEditor_target_price";
    protected final String STATE_ESTIMATE_PRICE = "BaseSLEditor_estimate_price";
    protected final String STATE_DIRECTION = "BaseSLEditor_direction";
    protected final String STATE_VALIDATION_FORCE = "BaseSLEditor_validation_force";
    protected final String STATE_EMPTY_VALUES_AS_ERRORS = "BaseSLEditor_empty_values_as_errors";

    protected int mDecimalPlaces = 0;
    protected double mStopTargetPrice = 0;
    protected double mLimitTargetPrice = 0;
    /**
     * Cached by notifyValidationResult and returned by isValid.
     */
    protected boolean mIsValid = false;
    protected boolean mIsValidationForced = false;
    protected boolean emptyValuesAsErrors = true;
    protected ValidationResultListener mListener;
    protected boolean mQuoteMode = false;

    private SLValueChangeListener slValueChangeListener;

    public BaseSLEditor(Context context) {
        super(context);
        init(context, null);
    }

    public BaseSLEditor(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BaseSLEditor(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Every constructor calls this hook. It runs while the subclass is still being constructed, so
     * the subclass's own field initializers have not run yet.
     */
    protected void init(Context context, AttributeSet attrs) {

    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The superclass state is dropped and only the Bundle is returned, which is why the
        // restore step hands null to super.
        super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        bundle.putSerializable(STATE_MARKET_INFO, mInfo);
        bundle.putDouble(STATE_QUANTITY, mQuantity);
        bundle.putDouble(STATE_TARGET_PRICE, mTargetPrice);
        bundle.putDouble(STATE_ESTIMATE_PRICE, mEstimatePrice);
        bundle.putString(STATE_DIRECTION, mDirection);
        bundle.putBoolean(STATE_VALIDATION_FORCE, mIsValidationForced);
        bundle.putBoolean(STATE_EMPTY_VALUES_AS_ERRORS, emptyValuesAsErrors);

        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(null);

        if (state instanceof Bundle) {
            Bundle bundle = (Bundle)state;
            mInfo = (ApiMarketInformationDTO)bundle.getSerializable(STATE_MARKET_INFO);
            mQuantity = bundle.getDouble(STATE_QUANTITY);
            mTargetPrice = bundle.getDouble(STATE_TARGET_PRICE);
            mEstimatePrice = bundle.getDouble(STATE_ESTIMATE_PRICE);
            mDirection = bundle.getString(STATE_DIRECTION);
            mIsValidationForced = bundle.getBoolean(STATE_VALIDATION_FORCE);
            emptyValuesAsErrors = bundle.getBoolean(STATE_EMPTY_VALUES_AS_ERRORS);
        }

    }


    public void setEmptyValuesAsErrors(boolean emptyValuesAsErrors) {
        this.emptyValuesAsErrors = emptyValuesAsErrors;
    }

    public void setQuoteMode(boolean value) {
        mQuoteMode = value;
        updateEst();
    }

    public void setForceValidation(boolean value) {
        mIsValidationForced = value;
    }

    public void setMarketInfo(ApiMarketInformationDTO info) {
        mInfo = info;
        try {
            // Any failure is ignored, including a null info or a value Integer.valueOf cannot
            // parse. In that case mInfo is still replaced and the decimal places stay as they
            // were.
            setDecimalPlaces(Integer.valueOf(info.getPriceDecimalPlaces()));
        } catch (Throwable ignore) {
        }
    }

    public void setQuantity(double quantity) {
        mQuantity = quantity;
        // setQuantity and setDirection validate but do not notify the listener; updatePrice does
        // both.
        validate();
    }

    public void setDirection(String direction) {
        mDirection = direction;
        validate();
    }

    public void updatePrice(double price) {
        mTargetPrice = price;
        notifyValidationResult(validate());
    }

    public void updateEstimatePrice(double price) {
        mEstimatePrice = price;
        updateEst();
    }

    protected void updateEst()  {
    }

    /**
     * Returns 0 without market info or with an estimate below EPS. Only the integer part of each
     * price is scaled by pipsPerPoint / 100. Example with divisor 100, betPer 1, factor 1, buy,
     * price 1.2345, estimate 1.2300 and quantity 1000: open = 1.2300 and close = 1.2345, so the
     * result is -0.0045 * 1000 = -4.5.
     */
    protected double calculateEst(double price, double quantity) {
        if (mInfo==null || mEstimatePrice < Common.EPS) {
            return 0;
        }
        double pipsPerPoint = mInfo.getPointFactorDivisor();
        // Non-positive factors are replaced by 1 so the division below never divides by zero.
        double betPer = mInfo.getBetPer() > 0 ? mInfo.getBetPer() : 1;
        double quantityConversionFactor = mInfo.getQuantityConversionFactor() > 0 ? mInfo.getQuantityConversionFactor() : 1;

        // Only an exact lowercase "sell" takes the sell branch. Any other direction, including
        // null, is priced as a buy.
        double openPrice = "sell".equals(mDirection) ? price : mEstimatePrice;
        double closePrice = "sell".equals(mDirection) ? mEstimatePrice : price;
        return (( (int) openPrice * pipsPerPoint / 100 + (openPrice - (int) openPrice))
                - (((int) closePrice * pipsPerPoint / 100 + (closePrice - (int) closePrice)))) * quantity * (1 / (betPer * quantityConversionFactor));
    }

    protected String getEstValue(double amount) {
        try {
            // CFD markets use the market's currency and other markets use the client account
            // currency. Any exception gives an empty string.
            String currency = Common.isCFDMarket(mInfo) ? Common.getCurrency(mInfo.getMarketCurrencyId()) : Controller.getInstance().getClientAccountCurrency();
            return getContext().getString(R.string.order_est_x, Common.formatMoneyWithCurrencyCode(currency, amount));
        } catch (Exception e) {
            return "";
        }
    }

    public void setValidationResultListener(ValidationResultListener listener) {
        mListener = listener;
    }

    protected void notifyValidationResult(boolean isValid) {
        mIsValid = isValid;
        if (mListener != null) {
            mListener.onValidationCompleted(isValid);
        }
    }


    /**
     * Default no-op; subclasses that hold orders override this and getOrders, which returns null
     * here.
     */
    public void setOrders(final ApiIfDoneDTO... orders)  {
    }

    public List<ApiStopLimitOrderDTO> getOrders() {return null;}
    public abstract void clearSLValues();
    public abstract boolean areSLValuesEmpty();

    public boolean validate() {
        return false;
    }

    @Override
    public void onClick(final View v) {
    }

    /**
     * Determines whether or not the editor values are valid
     *
     * @return true if the editor values are valid
     */
    public boolean isValid() {
        return mIsValid;
    }

    // validation methods
    protected String getPriceErrorMessage(ApiStopLimitOrderDTO order) {
        return "";
    }

    protected boolean isValidQuantity(ApiStopLimitOrderDTO order) {
        return false;
    }

    protected boolean isOrderEmpty(ApiStopLimitOrderDTO order) {
        // An order is empty when it is null, or when it is an existing order (id > 0) whose
        // quantity is 0. A new order with id 0 and quantity 0 is not empty.
        return (order == null || (order.getOrderId() > 0 && order.getQuantity() == 0));
    }

    protected void onSLValuesChanged() {
        if (slValueChangeListener != null) {
            slValueChangeListener.onSLValueChanged();
        }
    }

    public void setSlValueChangeListener(SLValueChangeListener slValueChangeListener) {
        this.slValueChangeListener = slValueChangeListener;
    }

    public void setDecimalPlaces(int places) {
        mDecimalPlaces = places;
    }



    /**
     * A no-op default, so FocusListener can call through it before any listener is set.
     */
    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
        }
    };

    /**
     * Replaces the single forwarded listener rather than adding a new one.
     */
    public void addOnFocusChangeListener(final View.OnFocusChangeListener listener) {
        onFocusChangeListener = listener;
    }

    /**
     * Forwards each focus change. The view tag works as a "visited" marker: the first loss of
     * focus tags the view and validates, and later blurs do not validate. A view that already has
     * a tag never triggers validation.
     */
    class FocusListener implements OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            onFocusChangeListener.onFocusChange(v, hasFocus);
            if (!hasFocus && v.getTag() == null) {
                v.setTag(new Object());
                validate();
            }
        }
    }
}
