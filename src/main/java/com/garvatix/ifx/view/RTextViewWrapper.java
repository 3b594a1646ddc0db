package com.garvatix.ifx.view;

import android.widget.TextView;

/**
 * TextViewWrapper for widget rows: a RemoteViews cannot be read back, so the colours set by the
 * style selectors are kept in public fields for the widget adapter to copy across.
 */
public class RTextViewWrapper extends TextViewWrapper {
    public int textColor;
    public int backgroundColor;

    public RTextViewWrapper(TextView view) {
        super(view);
    }

    @Override
    public void setTextColor(int color) {
        textColor = color;
        super.setTextColor(color);
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        super.setBackgroundColor(color);
    }

    public void setTextSize(float size) {
        mView.setTextSize(size);
    }
}
