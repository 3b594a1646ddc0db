package com.garvatix.ifx.activity.helper;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Accepts an edit only while the whole text stays a plain decimal number with at most the given
 * number of digits after the point, e.g. with 2 places "12.34" is kept and "12.345" is refused.
 * A leading minus is accepted only when the filter is signed. With 0 places no point is accepted.
 */
public class DecimalPlacesFilter implements InputFilter {

    private final Pattern pattern;

    public DecimalPlacesFilter(int decimalPlaces) {
        this(false, decimalPlaces);
    }

    public DecimalPlacesFilter(boolean signed, int decimalPlaces) {
        pattern = Pattern.compile((signed ? "-?" : "") + "[0-9]*"
                + (decimalPlaces > 0 ? "(\\.[0-9]{0," + decimalPlaces + "})?" : ""));
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        // null keeps the edit as typed, an empty string refuses it
        return pattern.matcher(result).matches() ? null : "";
    }
}
