package com.garvatix.ifx.view;

import android.text.TextWatcher;

/**
 * TextWatcher with empty before/on callbacks, so users only implement afterTextChanged.
 */
public abstract class SimpleTextWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
