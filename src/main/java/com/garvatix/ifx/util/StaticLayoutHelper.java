/*
 * Builds a StaticLayout for a span of text. On API 23 and later it uses the builder so that the
 * line limit applies. Otherwise it uses the older constructor, which takes the same arguments
 * except maxLines.
 */
package com.garvatix.ifx.util;

import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * Builds a StaticLayout with a line limit. Before API 23 the public constructor has no line limit,
 * so maxLines is not applied there.
 */
public class StaticLayoutHelper {

    public static StaticLayout create(CharSequence source, int start, int end, TextPaint paint, int width,
                                      Layout.Alignment align, float spacingMult, float spacingAdd,
                                      boolean includePad, TextUtils.TruncateAt ellipsize, int ellipsizedWidth,
                                      int maxLines) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The builder's setLineSpacing takes the added spacing first and the multiplier
            // second, the reverse of the constructor's order.
            return StaticLayout.Builder.obtain(source, start, end, paint, width)
                    .setAlignment(align)
                    .setLineSpacing(spacingAdd, spacingMult)
                    .setIncludePad(includePad)
                    .setEllipsize(ellipsize)
                    .setEllipsizedWidth(ellipsizedWidth)
                    .setMaxLines(maxLines)
                    .build();
        }
        // On this path maxLines is not passed, so the text may run past that many lines.
        return new StaticLayout(source, start, end, paint, width, align, spacingMult, spacingAdd, includePad,
                ellipsize, ellipsizedWidth);
    }
}
