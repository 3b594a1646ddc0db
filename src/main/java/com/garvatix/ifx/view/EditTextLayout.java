/*
 * Wraps an EditText inside a TextInputLayout, adding a separate underline view and error text. It
 * tracks the typed text as a BigDecimal in value, with -1 meaning empty or unparseable. Focus,
 * enabled and error changes all recolour the underline and reset the hint colour through
 * reflection on the TextInputLayout. On losing focus it can pad the number to a set count of
 * decimal places. Instance state is saved and restored as a Bundle holding only the text and
 * decimal places, with the children's own state skipped.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.util.Common;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;

/**
 * Input field built around a {@link TextInputLayout} with an underline view
 * and an error text view below it.
 */
public class EditTextLayout extends FrameLayout {

  /**
   * Sentinel for "no number"; getValue returns it for empty or unparseable text, and null before
   * any text change.
   */
  public static final double DEFAULT_DOUBLE_VALUE = -1d;
  public static final BigDecimal DEFAULT_VALUE = new BigDecimal(DEFAULT_DOUBLE_VALUE);
  private static final String STATE_VALUE = "EditTextLayout_value";
  private static final String STATE_DECIMAL_PLACES = "EditTextLayout_decimal_places";
  private TextInputLayout textInputLayout;
  private TextView errorView;
  private View inputUnderlineView;
  @Nullable
  private View.OnFocusChangeListener editTextFocusChangeListener;
  private EditText editTextView;
  private BigDecimal value;
  private boolean isErrorEnabled = false;
  /**
   * Kept apart from the view's enabled flag so setEnabled(true) cannot re-enable input that
   * setInputEnabled(false) turned off.
   */
  private boolean isInputEnabled = true;
  private boolean isNeedToFillTrailingZeroes = false;
  private int decimalPlaces;
  private boolean useFloatingHint = true;
  private boolean hideError = false;

  public EditTextLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public EditTextLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }

  private void init(@NonNull Context context, @Nullable AttributeSet attrs) {
    View view = inflate(getContext(), R.layout.edit_text_layout, this);

    errorView = (TextView) view.findViewById(R.id.error_view);
    inputUnderlineView = view.findViewById(R.id.underline_view);
    textInputLayout = (TextInputLayout) view.findViewById(R.id.text_input_layout);
    editTextView = (EditText) view.findViewById(R.id.text_input_edit_text);
    editTextView
        .setOnFocusChangeListener(
            new OnFocusChangeListener() {
              @Override
              public void onFocusChange(View v, boolean hasFocus) {
                // Recoloured on every focus change, since getUnderlineBackgroundRes picks the
                // focused or unfocused colour from hasFocus.
                inputUnderlineView.setBackgroundColor(getUnderlineBackgroundRes());
                updateHintUnfocusedColor();
                if (editTextFocusChangeListener != null) {
                  editTextFocusChangeListener.onFocusChange(v, hasFocus);
                }
                if (isNeedToFillTrailingZeroes && !hasFocus && value != null) {
                  // The formatted string is parsed back into value; the text is rewritten only if
                  // the result differs from -1. compareTo ignores scale, so an empty field, padded
                  // to "-1.00", is left blank.
                  value = fillValueByTrailingZeros();
                  if (value.compareTo(DEFAULT_VALUE) != 0) {
                    editTextView.setText(value.toString());
                  }
                }
              }
            }
        );
    editTextView
        .addTextChangedListener(
            new SimpleTextWatcher() {
              @Override
              public void afterTextChanged(Editable s) {
                try {
                  // Empty text gives the sentinel, and text such as "." or "-" throws and also
                  // gives it. Every setText here, including restore and zero filling, recomputes
                  // value through this watcher.
                  value = TextUtils.isEmpty(s) ? DEFAULT_VALUE : new BigDecimal(s.toString());
                } catch (Exception e) {
                  value = DEFAULT_VALUE;
                }
              }
            }
        );

    decimalPlaces = 0;
    updateHintUnfocusedColor();

    TypedArray a = context.getTheme()
        .obtainStyledAttributes(
            attrs,
            R.styleable.EditTextLayout,
            0,
            0
        );
    hideError = a
        .getBoolean(R.styleable.EditTextLayout_hideError, false);
    useFloatingHint = a
        .getBoolean(R.styleable.EditTextLayout_useFloatingHint, true);

    // INVISIBLE keeps the error line's space reserved so the layout does not jump when an error
    // appears; hideError removes it entirely.
    errorView.setVisibility(hideError ? GONE : INVISIBLE);
    setHint(a.getString(R.styleable.EditTextLayout_editTextHint));
    a.recycle();
  }

  /**
   * With a floating hint the hint lives on the TextInputLayout; otherwise the EditText shows it as
   * a plain hint and its top and side padding are zeroed.
   */
  public void setHint(CharSequence hint) {
    textInputLayout.setHintEnabled(useFloatingHint);
    textInputLayout.setHint(useFloatingHint ? hint : "");
    editTextView.setHint(useFloatingHint ? "" : hint);
    if (!useFloatingHint) {
      editTextView.setPadding(0, 0, 0, editTextView.getPaddingBottom());
    }
  }

  public void addTextChangedListener(TextWatcher textWatcher) {
    editTextView.addTextChangedListener(textWatcher);
  }

  public Editable getText() {
    return editTextView.getText();
  }

  public void setText(CharSequence text) {
    editTextView.setText(text);
  }

  public EditText getEditText() {
    return editTextView;
  }

  @Override
  public void setEnabled(boolean isEnabled) {
    // Both flags must be true; turning off touch focus stops the field from being tapped into.
    isEnabled = isEnabled && isInputEnabled;
    super.setEnabled(isEnabled);
    textInputLayout.setEnabled(isEnabled);
    editTextView.setCursorVisible(isEnabled);
    editTextView.setFocusableInTouchMode(isEnabled);
    inputUnderlineView.setBackgroundColor(getUnderlineBackgroundRes());
    updateHintUnfocusedColor();
  }

  /**
   * Error state takes priority over enabled and focus in both the underline and hint colour
   * choices.
   */
  public void setErrorEnabled(boolean isErrorEnabled) {
    this.isErrorEnabled = isErrorEnabled;
    inputUnderlineView.setBackgroundColor(getUnderlineBackgroundRes());
    textInputLayout
        .setHintTextAppearance(
            isErrorEnabled
                ? R.style.EditTextLayoutErrorHintAppearance
                : R.style.EditTextLayoutHintAppearance
        );
    // While hideError is set the error view stays GONE whatever the error state.
    if (!hideError) {
      errorView.setVisibility(isErrorEnabled ? VISIBLE : INVISIBLE);
    }
    updateHintUnfocusedColor();
  }

  /**
   * Order is error, then disabled, then focused versus unfocused; the returned value goes straight
   * to setBackgroundColor.
   */
  private int getUnderlineBackgroundRes() {
    if (isErrorEnabled) {
      return Common.getAttributeValue(getContext(), R.attr.textInputErrorColor);
    } else if (!isEnabled()) {
      return Common.getAttributeValue(getContext(), R.attr.textInputUnderlineDisabledColor);
    } else {
      if (editTextView.hasFocus()) {
        return Common.getAttributeValue(getContext(), R.attr.textInputUnderlineFocusedColor);
      } else {
        return Common.getAttributeValue(getContext(), R.attr.textInputUnderlineUnfocusedColor);
      }
    }
  }

  public boolean isEmpty() {
    return editTextView.getText().toString().isEmpty();
  }

  public void setError(String error) {
    errorView.setText(error);
    // A null or empty message clears the error state; any other text turns it on.
    isErrorEnabled = !TextUtils.isEmpty(error);
    setErrorEnabled(isErrorEnabled);
  }

  public void bindErrorView(TextView errorView) {
    // After binding, error visibility toggles the supplied view instead, and the built-in one
    // stays hidden.
    this.errorView.setVisibility(GONE);
    this.errorView = errorView;
    hideError = false;
  }

  @Override
  public void setOnFocusChangeListener(@Nullable OnFocusChangeListener l) {
    editTextFocusChangeListener = l;
  }

  @Nullable
  @Override
  public OnFocusChangeListener getOnFocusChangeListener() {
    return editTextFocusChangeListener;
  }

  /**
   * Replaces the private default hint color of the TextInputLayout via reflection
   * and refreshes its label state.
   */
  private void updateHintUnfocusedColor() {
    try {
      Field defaultTextColor = textInputLayout.getClass().getDeclaredField("mDefaultTextColor");
      defaultTextColor.setAccessible(true);

      // A single empty state set matches every state, so the colour applies whether focused,
      // pressed or otherwise.
      ColorStateList mDefaultTextColor = new ColorStateList(
          new int[][]{new int[0]},
          new int[]{getHintUnfocusedColor()}
      );


      defaultTextColor.set(textInputLayout, mDefaultTextColor);


      Method method = textInputLayout.getClass().getDeclaredMethod("updateLabelState", boolean.class);
      method.setAccessible(true);
      method.invoke(textInputLayout, true);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Same priority as the underline, but an enabled field uses separate colours for empty and
   * filled text.
   */
  private int getHintUnfocusedColor() {
    if (isErrorEnabled) {
      return Common.getAttributeValue(getContext(), R.attr.textInputErrorColor);
    } else if (!isEnabled()) {
      return Common.getAttributeValue(getContext(), R.attr.textInputHintDisabledColor);
    } else {
      if (TextUtils.isEmpty(editTextView.getText().toString())) {
        return Common.getAttributeValue(getContext(), R.attr.textInputHintEmptyUnfocusedColor);
      } else {
        return Common.getAttributeValue(getContext(), R.attr.textInputHintFilledUnfocusedColor);
      }
    }
  }

  public CharSequence getError() {
    return errorView.getText().toString();
  }

  public void setSelection(int selection) {
    // Positions past the end are clamped to the text length.
    editTextView.setSelection(Math.min(selection, editTextView.getText().length()));
  }

  public void setInputEnabled(boolean isInputEnabled) {
    this.isInputEnabled = isInputEnabled;
    setEnabled(isInputEnabled);
  }

  /**
   * Returns value with filled decimal places chars '0'
   */
  @NonNull
  private BigDecimal fillValueByTrailingZeros() {
    // A null value is treated as 0 and formatted with exactly decimalPlaces digits on both bounds
    // before being parsed back.
    return new BigDecimal(Common.format((value == null ? 0d : value.doubleValue()), decimalPlaces, decimalPlaces));
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    super.onSaveInstanceState();

    Bundle bundle = new Bundle();
    bundle.putString(STATE_VALUE, editTextView.getText().toString());
    bundle.putInt(STATE_DECIMAL_PLACES, decimalPlaces);

    return bundle;
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    // The saved Bundle is not a View saved-state object, and View.onRestoreInstanceState throws on
    // such a state, so null is passed to the superclass instead.
    super.onRestoreInstanceState(null);

    if (state instanceof Bundle) {
      Bundle bundle = (Bundle) state;
      editTextView.setText(bundle.getString(STATE_VALUE));
      decimalPlaces = bundle.getInt(STATE_DECIMAL_PLACES, 0);
    }
  }

  @Override
  protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
    // Children are not frozen by their ids, so several of these layouts in one screen cannot
    // overwrite each other's EditText state; the text comes back through the Bundle instead.
    dispatchFreezeSelfOnly(container);
  }

  @Override
  protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
    dispatchThawSelfOnly(container);
  }

  public void setNeedToFillTrailingZeroes(boolean needToFillTrailingZeroes) {
    isNeedToFillTrailingZeroes = needToFillTrailingZeroes;
  }

  public BigDecimal getValue() {
    return value;
  }

  /**
   * Only used when filling trailing zeros on focus loss; it does not limit what can be typed.
   */
  public void setDecimalPlaces(int decimalPlaces) {
    this.decimalPlaces = decimalPlaces;
  }
}
