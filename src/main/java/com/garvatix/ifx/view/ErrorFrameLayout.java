/*
 * Puts an error icon over the right edge of the first TextInputLayout found among its children.
 * The icon is built once at construction, taking its drawable from a theme attribute, but it is
 * added to the layout only when the first non-empty error arrives. After that, setErrorText shows
 * or hides it and passes the message to the TextInputLayout's own error.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.util.Common;

/**
 * FrameLayout that shows an error mark next to its child {@link TextInputLayout}.
 */

public class ErrorFrameLayout extends FrameLayout {

  /**
   * Built at construction but left detached from this layout until the first non-empty error.
   */
  ImageView mError;

  public ErrorFrameLayout(@NonNull Context context) {
    super(context);
    initView(context);
  }

  public ErrorFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }

  public ErrorFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs,
      @AttrRes int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView(context);
  }

  public ErrorFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs,
      @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initView(context);
  }

  private void initView(Context context) {
    int size = Common.dpToPx(28, context);
    mError = new ImageView(context);
    mError.setId(R.id.spinnerErrorMark);
    // No AttributeSet is passed, so the drawable comes from the context's theme rather than from
    // this view's XML attributes.
    TypedArray customAttrs = context.obtainStyledAttributes(R.styleable.ErrorFrameLayoutAttr);
    mError.setImageDrawable(customAttrs.getDrawable(R.styleable.ErrorFrameLayoutAttr_errorIndicatorDrawable));
    mError.setScaleType(ImageView.ScaleType.FIT_CENTER);
    LayoutParams errorParams = new LayoutParams(
        size,
        size
    );
    // Square of 28 dp, centred vertically at the end edge over the input.
    errorParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
    mError.setLayoutParams(errorParams);
    mError.setBaselineAlignBottom(true);
    customAttrs.recycle();
  }

  public void setErrorText(String errorText) {
    TextInputLayout inputLayout = getInputLayout();
    // Without a TextInputLayout child the call does nothing, so the error is not shown anywhere.
    if (inputLayout == null) {
      return;
    }
    if (TextUtils.isEmpty(errorText)) {
      inputLayout.setError(null);
      mError.setVisibility(GONE);
    } else {
      if (!inputLayout.isErrorEnabled()) {
        inputLayout.setErrorEnabled(true);
      }
      // Added only once; later errors reuse the attached view and just change its visibility.
      if (mError.getParent() == null) {
        addView(mError);
      }

      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mError.getLayoutParams();
      layoutParams.setMargins(0, 0, 0, Common.dpToPx(10, getContext()));
      // 50 dp keeps the mark clear of the password visibility toggle, 10 dp otherwise; margins are
      // recomputed on each error so a toggle change is picked up.
      layoutParams.setMarginEnd(Common
          .dpToPx(
              inputLayout.isPasswordVisibilityToggleEnabled() ? 50 : 10,
              getContext()
          ));
      mError.setLayoutParams(layoutParams);

      mError.setVisibility(VISIBLE);
      inputLayout.setError(errorText);
    }
  }

  private TextInputLayout getInputLayout() {
    // Returns the first TextInputLayout child in child order, or null if none; deeper descendants
    // are not searched.
    for (int i = 0; i < getChildCount(); i++) {
      if (TextInputLayout.class.isInstance(getChildAt(i))) {
        return (TextInputLayout) getChildAt(i);
      }
    }
    return null;
  }
}
