package com.garvatix.ifx.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An account summary box: a caption above a value. The field index says which account figure the
 * box shows; callers map it to the caption and value texts.
 */
public class StatsSwappingView extends LinearLayout {
    private final TextView caption;
    private final TextView value;
    private int fieldIndex = -1;

    public StatsSwappingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        caption = new TextView(context);
        caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        value = new TextView(context);
        value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        for (TextView child : new TextView[]{caption, value}) {
            child.setSingleLine(true);
            child.setGravity(Gravity.CENTER_HORIZONTAL);
            addView(child, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setCaption(CharSequence text) {
        caption.setText(text);
    }

    public void setText(CharSequence text) {
        value.setText(text);
    }

    /**
     * Colours the value only; the caption keeps its colour.
     */
    public void setTextColor(int color) {
        value.setTextColor(color);
    }

    public void setFieldIndex(int fieldIndex) {
        this.fieldIndex = fieldIndex;
    }

    public int getFieldIndex() {
        return fieldIndex;
    }
}
