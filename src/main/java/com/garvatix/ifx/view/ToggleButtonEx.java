package com.garvatix.ifx.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * A toggle button that can be made read-only: taps no longer toggle it, while setChecked from code
 * still works.
 */
public class ToggleButtonEx extends ToggleButton {
    private boolean readOnly;

    public ToggleButtonEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public void toggle() {
        if (!readOnly) {
            super.toggle();
        }
    }
}
