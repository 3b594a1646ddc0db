/*
 * Shows a fixed piece of text in front of whatever text the view is given. Every setText call
 * funnels through the two-argument override, which rebuilds the displayed text from the constant
 * text and the new text via getMergeText. The constant text and the space divider flag can come
 * from layout attributes, and init re-applies the current text once they are read.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garvatix.ifx.R;

public class ConstantTextView extends AppCompatTextView {

  public static final String TAG = "ConstantTextView";

  private CharSequence mConstantText;

  private SpannableStringBuilder mBuilder;

  private boolean useSpaceDivider = false;

  public ConstantTextView(Context context) {
    super(context);

    init(null);
  }

  public ConstantTextView(Context context, AttributeSet attrs) {
    super(context, attrs);

    init(attrs);
  }

  public ConstantTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    init(attrs);
  }

  /**
   * Runs only when inflated from layout; a view built from code keeps a null constant text until
   * setConstantText is called.
   */
  private void init(AttributeSet attributeSet) {
    if (attributeSet != null) {
      TypedArray obtainStyledAttributes = getContext().obtainStyledAttributes(
          attributeSet,
          R.styleable.ConstantTextView
      );
      useSpaceDivider = obtainStyledAttributes.getBoolean(
          R.styleable.ConstantTextView_useSpaceDivider,
          useSpaceDivider
      );
      setConstantText(obtainStyledAttributes.getString(R.styleable.ConstantTextView_constantText));
      obtainStyledAttributes.recycle();
      // The superclass constructor already set the text before the constant text was known, so
      // setting it again prepends the prefix.
      setText(getText());
    }
  }

  public void setConstantText(CharSequence constantText) {
    mConstantText = constantText;
  }

  @Override
  public void setText(CharSequence text, TextView.BufferType type) {
    super.setText(
        getMergeText(text),
        type
    );
  }

  /**
   * Prepends the constant text to the given text, optionally separated by a space.
   */
  protected CharSequence getMergeText(CharSequence text) {
    // Created lazily because the superclass constructor calls setText before this class's fields
    // are initialised. One builder is cleared and reused on every call.
    if (mBuilder == null) {
      mBuilder = new SpannableStringBuilder();
    }
    mBuilder.clear();
    if (!TextUtils.isEmpty(mConstantText)) {
      mBuilder.append(mConstantText);
    }
    if (!TextUtils.isEmpty(text)) {
      // With the divider on, constant "USD" and text "12" give "USD 12", while " 12" gives the
      // same result with no doubled space; an empty constant with "12" still gives " 12".
      if (useSpaceDivider && text.charAt(0) != ' ') {
        mBuilder.append(' ');
      }
      mBuilder.append(text);
    }
    return mBuilder;
  }

}
