package com.garvatix.ifx.view;

import android.widget.TextView;

/**
 * Exposes a TextView through ITextView; every call goes to the wrapped view. A plain text view has
 * no label, so label colour calls are ignored.
 */
public class TextViewWrapper implements ITextView {
    final TextView mView;

    public TextViewWrapper(TextView view) {
        this.mView = view;
    }

    @Override
    public void setEnabled(boolean enabled) {
        mView.setEnabled(enabled);
    }

    @Override
    public void setText(CharSequence text) {
        mView.setText(text);
    }

    @Override
    public void setLabelColor(int color) {
        //not used
    }

    @Override
    public void setTextColor(int color) {
        mView.setTextColor(color);
    }

    @Override
    public void setBackgroundColor(int color) {
        mView.setBackgroundColor(color);
    }

    @Override
    public String getText() {
        return mView.getText().toString();
    }
}
