package com.garvatix.ifx.util;

import android.widget.EditText;

/**
 * Provides precision value for the currency of the current session.
 */
public class PrecisionUtil {

    private String clientAccountCurrency;

    public PrecisionUtil(String clientAccountCurrency) {
        this.clientAccountCurrency = clientAccountCurrency;
    }

    /**
     * Apply decimalPlace to P&L number of the position editing fields
     *
     * @param editText is the EditText field which digits after comma to be set
     */
    public void applyPnLPrecision(EditText editText) {
        // JPY accounts get whole numbers. Every other currency, including a null one, gets two
        // decimal places.
        int decimalPlace = "JPY".equalsIgnoreCase(clientAccountCurrency) ? 0 : 2;
        Common.setPriceInputFieldFilters(editText, decimalPlace, true);
    }
}
