/*
 * A compound view that inflates a layout holding an EditTextLayout and a label and exposes the
 * inner EditText, the hint, the error display and the focus listener. It reads layout, label and
 * hint from the same ValuePickerWidget attributes and keeps no numeric value of its own; callers
 * work with the EditText returned by getEditText().
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvatix.ifx.R;

import java.math.BigDecimal;

public class ValuePickerWidgetRestyled extends RelativeLayout {

    private final int DEFAULT_LAYOUT = 0;

    private final int layout;

    private String hint = "";
    private String label = "";

    private EditTextLayout editTextLayout;

    private EditText editText;

    private TextView labelTextView;

    /**
     * Inflates before create(), which looks up the child views by id; label and hint stay empty
     * when their attributes are absent.
     */
    public ValuePickerWidgetRestyled(Context context, AttributeSet attrs) {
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

        attributeArray.recycle();

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(layout, this, true);

        create(context, attrs);

    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Only this view's own state is frozen; the inflated children, including the EditText, are
        // skipped on save and restore.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    @Override
    public void setEnabled(boolean enabled) {
        editTextLayout.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    private void create(Context context, final AttributeSet set) {

        // The hint goes to the EditTextLayout and the EditText is taken from it, so the inflated
        // layout must contain that view under this id.
        editTextLayout = (EditTextLayout) findViewById(R.id.edit_text_layout);
        editTextLayout.setHint(hint);
        editText = editTextLayout.getEditText();

        final TypedArray attributeArray = context
                .getTheme()
                .obtainStyledAttributes(set, R.styleable.ValuePickerWidget, 0, 0);
        final boolean isInitValueNotSet = attributeArray.getBoolean(R.styleable.ValuePickerWidget_pickerInitValueNotSet, false);
        attributeArray.recycle();
        labelTextView = (TextView) findViewById(R.id.label);
        labelTextView = (TextView) findViewById(R.id.label);
        // GONE removes the label's space, whereas setLabel uses INVISIBLE for an empty label and
        // keeps it.
        if (TextUtils.isEmpty(label)) {
            labelTextView.setVisibility(View.GONE);
        } else {
            labelTextView.setText(label);
        }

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

    public EditText getEditText() {
        return editText;
    }

    /**
     * An exception from setError is swallowed, and the error area is turned on only for a
     * non-empty message.
     */
    public void setError(String errorMsg) {
        try {
            editTextLayout.setError(errorMsg);
        } catch (Throwable ex) {
        }
        if (TextUtils.isEmpty(errorMsg)) {
            editTextLayout.setErrorEnabled(false);
        } else {
            editTextLayout.setErrorEnabled(true);
        }
        editTextLayout.invalidate();
        getEditText().invalidate();
    }

    public CharSequence getError() {
        return editTextLayout.getError();
    }

    public void setHint(CharSequence hint) {
        editTextLayout.setHint(hint);
    }

    public void bindErrorView(TextView errorTextView) {
        editTextLayout.bindErrorView(errorTextView);
    }

    public static interface ChangeListener {

        void onValueChange(ValuePickerWidgetRestyled valuePickerWidget, BigDecimal newValue);

    }

    /**
     * Forwards to the EditTextLayout, so the listener is attached there and not to this view.
     */
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        editTextLayout.setOnFocusChangeListener(l);
    }
}
