/*
 * A numeric input view that inflates a layout holding an EditText, plus and minus image buttons
 * and a label, and keeps the entered number as a BigDecimal bounded by min and max. Typing updates
 * value through a TextWatcher. A tap runs the add or subtract trigger once. A long press starts
 * ButtonRepeater, which reposts itself on a Handler with a shrinking delay until the touch ends.
 * add, subtract and setValue write through editText.setText, so the watcher re-parses the text and
 * value ends up holding what is shown. The PreChangeListener hears about a tap before the step,
 * and the ChangeListener hears about it after the text is updated.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.util.Common;

import java.lang.reflect.Field;
import java.math.BigDecimal;

public class ValuePickerWidget extends RelativeLayout {

    private static final String LOG_IDENTIFIER = "FloatPickerWidget";
    private static final boolean DEBUG_MODE = false;

    private static final float DEFAULT_INCREMENT = 1.0f;
    private static final String DEFAULT_ADD_BUTTON_LABEL = "+";
    private static final String DEFAULT_SUBTRACT_BUTTON_LABEL = "-";

    private static final int ADD_ACTION = 1;
    private static final int SUBTRACT_ACTION = 2;
    private static final int UNKNOWN_ACTION = 0;

    private static final int DEFAULT_REPEAT_RATE = 200;
    private static final int DEFAULT_REPEAT_ACCELERATION = 100;

    private final static int MINIMUM_REPEATE_RATE = 25;
    private final static int REPEAT_STOPPED = 0;
    private final static int REPEAT_ADD = 1;
    private final static int REPEAT_SUBTRACT = -1;
    private static final String STATE_VALUE = "ValuePickerWidget_value";
    private static final String STATE_DECIMAL_PLACES = "ValuePickerWidget_decimal_places";
    private static final String STATE_INCREMENT_STEP = "ValuePickerWidget_increment_step";
    private static final String STATE_MIN_VALUE = "ValuePickerWidget_min_value";
    private static final String STATE_MAX_VALUE = "ValuePickerWidget_max_value";
    private static final int DEFAULT_DECIMAL_PLACES = 0;

    private static final BigDecimal DEFAULT_MINIMUM_VALUE = new BigDecimal(0);
    private static final BigDecimal DEFAULT_MAXIMUM_VALUE = new BigDecimal(999999999);

    /**
     * Marker for empty or unparseable text: the TextWatcher assigns this exact instance, which
     * add() and the focus handler test by reference, while refreshPlusMinusButtonsState tests it
     * with equals.
     */
    public static final BigDecimal DEFAULT_VALUE = new BigDecimal(-1);

    private final int DEFAULT_LAYOUT = 0;

    private final int layout;

    private String hint = "";
    private String label = "";

    private TextInputLayout editTextWrapper;

    private EditText editText;

    private ImageView buttonAdd;
    private ImageView buttonSubtract;

    private String addButtonLabel;
    private String subtractButtonLabel;
    private BigDecimal value;
    private BigDecimal incrementStep = new BigDecimal(1);

    private int decimalPlaces;

    private BigDecimal min;

    private BigDecimal max = DEFAULT_MAXIMUM_VALUE;

    private int startingRepeatRate;

    private int repeatAcceleration;

    /**
     * Delay in milliseconds before the next repeat. It starts at the 200 ms default rather than
     * startingRepeatRate and shrinks by repeatAcceleration each step. It is reset to
     * startingRepeatRate only when a run finds the repeat stopped.
     */
    private int currentRepeatRate = DEFAULT_REPEAT_RATE;

    private ChangeListener changeListener;

    private PreChangeListener preChangeListener;

    private Handler repeatHandler = new Handler();

    private ButtonRepeater buttonRepeater = new ButtonRepeater();

    private TextView labelTextView;

    /**
     * Holds REPEAT_ADD, REPEAT_SUBTRACT or REPEAT_STOPPED; ButtonRepeater reads it on every run to
     * pick the step or end the loop.
     */
    private int repeatState = REPEAT_STOPPED;

    /**
     * True while a long-press repeat is running; the button's touch listener returns it, so touch
     * events are consumed during the loop.
     */
    private boolean touchEventsInterceptedByIncrementingLoop = false;

    /**
     * When set, both buttons stay disabled while value is null or equal to -1.
     */
    private boolean isIncrementNullValueProhibited;

    /**
     * Starts as a no-op so the EditText's focus handler can call it without a check;
     * addOnFocusChangeListener replaces it, so only one listener is held at a time.
     */
    private View.OnFocusChangeListener onFocusChangeListener;

    /**
     * Enables reformatting the value to decimalPlaces when the EditText loses focus.
     */
    private boolean isNeedToFillTrailingZeroes = false;

    /**
     * Reads layout, label and hint from the styled attributes and inflates the layout before
     * create() looks up its child views. min and max fall back to 0 and 999999999 when the
     * attribute is absent or not a number, since a missing string makes the BigDecimal constructor
     * throw. Decimal places, repeat timings and button labels come from unnamespaced attributes,
     * with defaults.
     */
    public ValuePickerWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributeArray = context
                .getTheme()
                .obtainStyledAttributes(attrs, R.styleable.ValuePickerWidget, 0, 0);

        layout = attributeArray.getResourceId(DEFAULT_LAYOUT, 0);

        int labelId = attributeArray.getResourceId(R.styleable.ValuePickerWidget_pickerLabel, 0);
        if (labelId != 0) {
            label = context.getString(labelId);
        }

        int hintId = attributeArray.getResourceId(R.styleable.ValuePickerWidget_pickerHint, 0);
        if (hintId != 0) {
            hint = context.getString(hintId);
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(layout, this, true);

        try {
            min = new BigDecimal(attributeArray.getString(R.styleable.ValuePickerWidget_pickerMin));
        } catch (Exception t) {
            t.printStackTrace();
            min = DEFAULT_MINIMUM_VALUE;
        }

        try {
            max = new BigDecimal(attributeArray.getString(R.styleable.ValuePickerWidget_pickerMax));
        } catch (Exception e) {
            Log.w(LOG_IDENTIFIER, "Unable to parse float value for attribute maximum_value, using default value. Exception: " + e);
            max = DEFAULT_MAXIMUM_VALUE;
        }
        attributeArray.recycle();

        decimalPlaces = attrs.getAttributeIntValue(null,
                "decimal_places",
                DEFAULT_DECIMAL_PLACES);

        startingRepeatRate = attrs.getAttributeIntValue(null,
                "starting_repeat_rate",
                DEFAULT_REPEAT_RATE);

        repeatAcceleration = attrs.getAttributeIntValue(null,
                "repeat_acceleration",
                DEFAULT_REPEAT_ACCELERATION);

        addButtonLabel = attrs.getAttributeValue(null, "add_button_label");
        if (addButtonLabel == null) {
            addButtonLabel = DEFAULT_ADD_BUTTON_LABEL;
        }

        subtractButtonLabel = attrs.getAttributeValue(null, "subtract_button_label");
        if (subtractButtonLabel == null) {
            subtractButtonLabel = DEFAULT_SUBTRACT_BUTTON_LABEL;
        }

        create(context, attrs);

        onFocusChangeListener = new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        };
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The value is saved as the displayed text, and min or max as an empty string when null so
        // that restore can skip them; the superclass state is not kept in the returned Bundle.
        super.onSaveInstanceState();

        Bundle bundle = new Bundle();
        bundle.putString(STATE_VALUE, editText.getText().toString());
        bundle.putInt(STATE_DECIMAL_PLACES, decimalPlaces);
        bundle.putString(STATE_INCREMENT_STEP, incrementStep.toPlainString());
        bundle.putString(STATE_MIN_VALUE, min != null ? min.toPlainString() : "");
        bundle.putString(STATE_MAX_VALUE, max != null ? max.toPlainString() : "");
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(null);
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Setting the text re-runs the TextWatcher, which rebuilds value from it; empty min,
            // max or step strings leave the current fields unchanged.
            editText.setText(bundle.getString(STATE_VALUE));
            decimalPlaces = bundle.getInt(STATE_DECIMAL_PLACES, DEFAULT_DECIMAL_PLACES);

            String minValue = bundle.getString(STATE_MIN_VALUE);
            if (!TextUtils.isEmpty(minValue)) {
                min = new BigDecimal(minValue);
            }

            String maxValue = bundle.getString(STATE_MAX_VALUE);
            if (!TextUtils.isEmpty(maxValue)) {
                max = new BigDecimal(maxValue);
            }

            String incrementStepValue = bundle.getString(STATE_INCREMENT_STEP);
            if (!TextUtils.isEmpty(incrementStepValue)) {
                incrementStep = new BigDecimal(incrementStepValue);
            }

        }
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Only this view's own state is frozen and the EditText and other children are skipped, so
        // the Bundle above is what carries the entered text.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    @Override
    public void setEnabled(boolean enabled) {
        editTextWrapper.setEnabled(enabled);
        // The buttons get the enabled flag combined with the null-value rule, not the flag alone.
        refreshPlusMinusButtonsState(enabled);
        super.setEnabled(enabled);
    }

    public BigDecimal getMax() {
        return max;
    }

    public void setMax(final BigDecimal max) {
        this.max = max;
    }

    public BigDecimal getMin() {
        // Falls back to 0 after setMin(null).
        return min == null ? DEFAULT_MINIMUM_VALUE : min;
    }

    public void setMin(final BigDecimal min) {
        this.min = min;
    }

    private void create(Context context, final AttributeSet set) {
        final AddButtonTrigger addButtonTrigger = new AddButtonTrigger();
        final SubtractButtonTrigger subtractButtonTrigger = new SubtractButtonTrigger();

        buttonAdd = (ImageView) findViewById(R.id.plus_numberpicker);
        buttonSubtract = (ImageView) findViewById(R.id.minus_numberpicker);

        // These values are the long-press repeat direction: ADD_ACTION is 1, which equals
        // REPEAT_ADD, and the subtract button passes REPEAT_SUBTRACT.
        buildButton(buttonAdd, ADD_ACTION, addButtonTrigger);
        buildButton(buttonSubtract, REPEAT_SUBTRACT, subtractButtonTrigger);


        editText = (EditText) findViewById(R.id.numberEditText);
        editText.setHint(hint);
        editTextWrapper = (TextInputLayout) findViewById(R.id.input_layout_wrapper);
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Empty or non-numeric text maps to the DEFAULT_VALUE instance itself; typed
                    // "-1" gives a different instance that only equals it.
                    value = TextUtils.isEmpty(s) ? DEFAULT_VALUE : new BigDecimal(s.toString());
                } catch (Exception e) {
                    value = DEFAULT_VALUE;
                }
                refreshPlusMinusButtonsState(isEnabled());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                onFocusChangeListener.onFocusChange(v, hasFocus);
                // On losing focus with trailing zeroes enabled, value is rebuilt from
                // Common.format with decimalPlaces as both arguments and written back, and setText
                // re-runs the watcher. The reference check skips only the marker instance.
                if (isNeedToFillTrailingZeroes) {
                    if (!hasFocus && value != null && value != DEFAULT_VALUE) {
                        value = fillValueByTrailingZeros();
                        editText.setText(value.toString());
                    }
                }
            }
        });

        labelTextView = (TextView) findViewById(R.id.label);
        // GONE here removes the label's space, while setLabel uses INVISIBLE for an empty label,
        // which keeps it.
        if (TextUtils.isEmpty(label)) {
            labelTextView.setVisibility(View.GONE);
        } else {
            labelTextView.setText(label);
        }
    }

    private void refreshPlusMinusButtonsState(boolean isEnabled) {
        boolean isAddAndSubtractButtonsEnabled;
        // For example, with the prohibition on and the text empty, value is -1 and both buttons
        // are disabled even when isEnabled is true.
        final boolean isValueNull = isIncrementNullValueProhibited && (value == null || value.equals(DEFAULT_VALUE));
        isAddAndSubtractButtonsEnabled = !isValueNull && isEnabled;
        buttonAdd.setEnabled(isAddAndSubtractButtonsEnabled);
        buttonSubtract.setEnabled(isAddAndSubtractButtonsEnabled);
    }

    public void setLabel(String newLabel) {
        if (TextUtils.isEmpty(newLabel)) {
            labelTextView.setVisibility(View.INVISIBLE);
        } else {
            labelTextView.setVisibility(View.VISIBLE);
            labelTextView.setText(newLabel);
        }
        invalidate();
    }

    /**
     * Wires one button for taps, long-press repeating and touch release. repeatDir feeds
     * startRepeating, and triggerAction performs the single step on a tap and decides the action
     * type reported to the PreChangeListener.
     */
    private void buildButton(final View button,
                             final int repeatDir,
                             final TriggerAction triggerAction) {
        button.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View clickedButton) {
                startRepeating(repeatDir);
                touchEventsInterceptedByIncrementingLoop = true;
                // Keeps the parent from intercepting the gesture, so a scrolling container does
                // not take over the press while the loop runs.
                clickedButton.getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
        });

        button.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // The step's setText resets the selection, so the cursor is put back afterwards,
                // clamped to the new text length.
                int cursorPosition = editText.getSelectionStart();
                // A null value only shows min through updateAndAlertListener; value itself stays
                // null.
                if (value == null) {
                    if (preChangeListener != null) {
                        preChangeListener.
                                onValueChange(ValuePickerWidget.this, value, getActionType(triggerAction));
                    }
                    updateAndAlertListener();
                } else {
                    if (preChangeListener != null) {
                        preChangeListener.
                                onValueChange(ValuePickerWidget.this, value, getActionType(triggerAction));
                    }
                    triggerAction.click();
                }
                editText.requestFocus();
                editText.setSelection(Math.min(cursorPosition, editText.getText().length()));
            }
        });

        button.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, android.view.MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    // This stops the loop only by state. The repeater already posted still runs
                    // once, takes no step and resets the delay to startingRepeatRate.
                    startRepeating(REPEAT_STOPPED);
                    touchEventsInterceptedByIncrementingLoop = false;
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                }

                // The flag is cleared before returning on up or cancel, so those events go on to
                // the button's own handling.
                return touchEventsInterceptedByIncrementingLoop;
            }
        });

    }

    private int getActionType(TriggerAction trigger) {
        if (trigger != null && trigger instanceof AddButtonTrigger) {
            return ADD_ACTION;
        } else if (trigger != null && trigger instanceof SubtractButtonTrigger) {
            return SUBTRACT_ACTION;
        }
        return UNKNOWN_ACTION;
    }

    /**
     * Returns the limit of the EditText's LengthFilter by reading its private field through
     * reflection, or -1 if there is none. With several LengthFilters the last one wins, and a
     * failure is logged and leaves the earlier result.
     */
    public int getMaxLengthForView(EditText editText) {
        int length = -1;

        InputFilter[] editFilters = editText.getFilters();
        for (InputFilter inputFilter : editFilters) {

            if (inputFilter instanceof android.text.InputFilter.LengthFilter) {
                try {
                    // LengthFilter keeps its limit in a private field
                    Field f =
                            inputFilter.getClass().getDeclaredField("mMax");
                    f.setAccessible(true);
                    if (f.isAccessible()) {
                        length = f.getInt(inputFilter);
                    }
                } catch (IllegalAccessException e) {
                    Log.w(inputFilter.getClass().getName(), e);
                } catch (IllegalArgumentException e) {
                    Log.w(inputFilter.getClass().getName(), e);
                } catch (NoSuchFieldException e) {
                    Log.w(inputFilter.getClass().getName(), e);
                }
            }

        }

        return length;

    }

    /**
     * From null or the empty-text marker the value jumps to min; otherwise incrementStep is added
     * and the sum capped at max. For example, value 9 with step 1 and max 10 gives 10, and the
     * next add gives 11, capped back to 10. The change check is by reference.
     */
    protected void add() {
        BigDecimal originalValue = this.value;
        BigDecimal newValue;
        if (this.value == null || this.value == DEFAULT_VALUE) {
            newValue = this.min;
        } else {
            newValue = this.value.add(incrementStep);
            newValue = max.min(newValue);
        }

        this.value = newValue;

        if (this.value != originalValue) {
            updateAndAlertListener();
        }
    }

    protected void subtract() {
        BigDecimal originalValue = this.value;
        // A null value shows min, as the click handler does. Starting from
        // DEFAULT_VALUE, the result is the larger of min and -1 minus the step.
        if (this.value == null) {
            updateAndAlertListener();
            return;
        }
        // The result is floored at min: value 3 with step 1 and min 0 gives 2, and 0 stays 0.
        this.value = min.max(this.value.subtract(incrementStep));
        if (this.value != originalValue) {
            updateAndAlertListener();
        }
    }

    private void updateAndAlertListener() {
        // Null shows min without touching value. Otherwise setText triggers the TextWatcher, so
        // value becomes the rounded text parsed back before the listener reads it; for example,
        // 2.5 with 0 places becomes 2.
        final String updatedText = this.value == null ? getMin().toString() : getRoundedValue();
        editText.setText(updatedText);
        if (changeListener != null) {
            changeListener.onValueChange(this, this.value);
        }
    }

    /**
     * Needs a non-null value. It rounds half to even, so 1.25 with one place gives 1.2 and 1.35
     * gives 1.4.
     */
    public String getRoundedValue() {
        return value.setScale(decimalPlaces, BigDecimal.ROUND_HALF_EVEN).toString();
    }

    public BigDecimal getValue() {
        return value;
    }

    /**
     * Clamps into the range from min to max, with compareTo returning 1 when its left side is
     * greater; for example, 150 with max 100 becomes 100. Writing the text re-parses value through
     * the watcher, and the parsed result is what is returned and passed to the listener.
     */
    public BigDecimal setValue(BigDecimal originalValue) {
        BigDecimal newValue = originalValue;
        if (newValue.compareTo(this.max) == 1) {
            newValue = this.max;
        }

        if (this.min.compareTo(newValue) == 1) {
            newValue = this.min;
        }

        this.value = newValue;

        editText.setText(String.valueOf(this.value));
        editText.invalidate();
        if (this.changeListener != null) {
            this.changeListener.onValueChange(this, this.value);
        }
        return this.value;
    }

    /**
     * Sets value without updating the text or notifying listeners; the next text change overwrites
     * it.
     */
    public void setInitValue(BigDecimal initValue)
    {
        this.value = initValue;
    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * An exception from the wrapper's setError is swallowed, and the error area is enabled only
     * for a non-empty message.
     */
    public void setError(String errorMsg) {
        try {
            editTextWrapper.setError(errorMsg);
        } catch (Throwable ex) {
        }
        if (TextUtils.isEmpty(errorMsg)) {
            editTextWrapper.setErrorEnabled(false);
        } else {
            editTextWrapper.setErrorEnabled(true);
        }
        editTextWrapper.invalidate();
        getEditText().invalidate();
    }

    public CharSequence getError() {
        return editTextWrapper.getError();
    }

    /**
     * Each of these setters holds one listener and replaces any earlier one.
     */
    public void onPreValueChange(PreChangeListener newListener) {
        this.preChangeListener = newListener;
    }

    public void onValueChange(ChangeListener newListener) {
        this.changeListener = newListener;
    }

    /**
     * Stores the direction and, unless stopping, schedules the repeater after the current delay;
     * stopping removes nothing already posted to the Handler.
     */
    private void startRepeating(int repeatState) {
        this.repeatState = repeatState;
        if (this.repeatState != REPEAT_STOPPED) {
            repeatHandler.postDelayed(this.buttonRepeater, this.currentRepeatRate);
        }
    }

    public int getDecimalPlaces() {
        return decimalPlaces;
    }

    public void setDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
        this.incrementStep = decimalPlaces <= 0 ? new BigDecimal(1) : BigDecimal.ONE.divide(new BigDecimal(Math.pow(10, decimalPlaces == 1 ? decimalPlaces : decimalPlaces - 1)));
    }

    public void setIncrementStep(BigDecimal incrementStep) {
        this.incrementStep = incrementStep;
        // decimalPlaces follows the step's scale, so 0.25 gives 2 places and 5 gives 0.
        this.decimalPlaces = incrementStep.scale();
    }

    public void prohibitIncrementNullValue() {
        isIncrementNullValueProhibited = true;
        // Applies the null-value rule to the current value at once.
        refreshPlusMinusButtonsState(isEnabled());
    }

    @NonNull
    private BigDecimal fillValueByTrailingZeros() {
        return new BigDecimal(Common.format(value == null ? 0D : value.doubleValue(), decimalPlaces, decimalPlaces));
    }

    public void addOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
        this.onFocusChangeListener = onFocusChangeListener;
    }

    public void setNeedToFillTrailingZeroes(boolean isNeedToFillTrailingZeroes) {
        this.isNeedToFillTrailingZeroes = isNeedToFillTrailingZeroes;
    }

    /**
     * Called on a tap before the step, with the value before the change and ADD_ACTION,
     * SUBTRACT_ACTION or UNKNOWN_ACTION.
     */
    public static interface PreChangeListener {

        void onValueChange(ValuePickerWidget numberPicker,
                           BigDecimal oldValue, int triggerAction);

    }

    /**
     * Called after the displayed text is updated, with the value as parsed from that text.
     */
    public static interface ChangeListener {

        void onValueChange(ValuePickerWidget numberPicker,
                           BigDecimal newValue);

    }

    public static interface TriggerAction {

        void click();

    }

    /**
     * The defaults are a 200 ms start and 100 ms acceleration. The first run comes 200 ms after
     * the long press and reposts for 200 ms. The second reposts for 100 ms. The delay then drops
     * below 25, so it is clamped to 25 and an extra step is taken. From then on each run reposts
     * for 25 ms and takes two steps.
     */
    private class ButtonRepeater implements Runnable {

        public void run() {
            trigger();

            if (repeatState != REPEAT_STOPPED) {
                repeatHandler.postDelayed(buttonRepeater, currentRepeatRate);
                currentRepeatRate -= repeatAcceleration;
                if (currentRepeatRate < MINIMUM_REPEATE_RATE) {
                    currentRepeatRate = MINIMUM_REPEATE_RATE;
                    trigger();
                }
            } else {
                currentRepeatRate = startingRepeatRate;
            }
        }

        /**
         * Takes no step when the repeat is stopped.
         */
        private void trigger() {

            if (repeatState == REPEAT_ADD) {
                ValuePickerWidget.this.add();
            }

            if (repeatState == REPEAT_SUBTRACT) {
                ValuePickerWidget.this.subtract();
            }
        }

    }

    /**
     * Single-tap action for the plus button; getActionType recognises it by its class.
     */
    private class AddButtonTrigger implements TriggerAction {

        public void click() {
            ValuePickerWidget.this.add();
        }
    }

    private class SubtractButtonTrigger implements TriggerAction {

        public void click() {
            ValuePickerWidget.this.subtract();
        }
    }

}
