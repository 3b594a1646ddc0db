package com.garvatix.ifx.controller.listener;

import android.text.InputType;
import android.text.method.DigitsKeyListener;

/**
 * DigitsKeyListener that always reports a decimal number input type,
 * signed when a sign is required.
 */
public class SimpleDigitsKeyListener extends DigitsKeyListener {

	private final boolean signRequired;

	public SimpleDigitsKeyListener(boolean sign, boolean decimal) {
		super(sign, decimal);
		signRequired = sign;
	}

	@Override
	public int getInputType() {
		// The decimal flag is always set, whatever the decimal argument; the signed flag only when
		// sign was true, e.g. sign=false gives TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_DECIMAL.
		return (signRequired ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0) | InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
	}
}
