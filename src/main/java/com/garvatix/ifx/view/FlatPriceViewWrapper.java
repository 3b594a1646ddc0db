/*
 * Adapts a FlatPriceView to the ITextView interface by forwarding text, text color and enabled
 * calls to it; background colors are dropped while keepBackground is set, and label color is
 * ignored.
 */
package com.garvatix.ifx.view;

public class FlatPriceViewWrapper implements ITextView {
    final FlatPriceView mView;
    boolean keepBackground = false;

    public FlatPriceViewWrapper(FlatPriceView view) {
        this.mView = view;
    }

    public void setKeepBackground(boolean b) {
        keepBackground = b;
    }

    @Override
    public void setEnabled(boolean enabled) {
        mView.setEnabled(enabled);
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
        // keepBackground starts false, so background colors pass through until
        // setKeepBackground(true) is called.
        if (!keepBackground) {
            mView.setBackgroundColor(color);
        }
    }

    @Override
    public String getText() {
        return mView.getText();
    }

    @Override
    public void setText(CharSequence text) {
        mView.setText(text);
    }
}
