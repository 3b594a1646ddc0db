package com.garvatix.ifx.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvatix.ifx.util.Common;

/**
 * Builds the default tooltip content: a message with a "got it" button under it.
 */
public class TooltipUtils {
    private static final int TEXT_COLOR = 0xFF333333;

    /**
     * DEFAULT centres the button under the message, CORNER puts it in the bottom end corner.
     */
    public enum DefaultType {
        DEFAULT, CORNER
    }

    static View createContentView(Context context, Spannable text, String buttonText, DefaultType type,
                                  View.OnClickListener onButtonClick) {
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        final TextView message = new TextView(context);
        message.setText(text);
        message.setTextColor(TEXT_COLOR);
        layout.addView(message);

        final TextView button = new TextView(context);
        button.setText(buttonText);
        button.setAllCaps(true);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        // The theme's accent colour, or a plain blue when the theme has none.
        final int accent = Common.getAttributeValue(context, android.R.attr.colorAccent);
        button.setTextColor(accent != 0 ? accent : Color.rgb(33, 150, 243));
        final int pad = Common.dpToPx(8, context);
        button.setPadding(pad, pad, pad, 0);
        button.setOnClickListener(onButtonClick);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = type == DefaultType.CORNER ? Gravity.END : Gravity.CENTER_HORIZONTAL;
        layout.addView(button, params);
        return layout;
    }
}
