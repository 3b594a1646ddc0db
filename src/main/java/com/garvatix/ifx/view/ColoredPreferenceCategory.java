/*
 * Preference category header whose title color comes from a styleable attribute, with black as the
 * default. The header is shown in capitals, gets extra bottom padding, and uses a tinted underline
 * drawable as its background.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.util.Common;

public class ColoredPreferenceCategory extends PreferenceCategory {

	private int titleColor;
	
	public ColoredPreferenceCategory(Context context) {
		super(context);
		titleColor = Color.BLACK;
	}

    public ColoredPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ColoredPreferenceCategory);
        // titleColor falls back to black when the attribute is not set.
        titleColor = a.getColor(R.styleable.ColoredPreferenceCategory_titleColor, Color.BLACK);
        a.recycle();
    }

	public ColoredPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// This constructor also passes defStyle, so a style can supply the color when the XML
		// attribute is missing.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ColoredPreferenceCategory, defStyle, 0);
		titleColor = a.getColor(R.styleable.ColoredPreferenceCategory_titleColor, Color.BLACK);
		a.recycle();
	}
	
    @Override
    protected View onCreateView(ViewGroup parent) {
        // Assumes the inflated category view is itself a TextView.
        TextView view = (TextView) super.onCreateView(parent);
        view.setAllCaps(true);
        view.setTextColor(titleColor);
        // Adds 8 dp below the existing bottom padding, converted to pixels for the device.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom() + Common.dpToPx(8, getContext()));
        Drawable drawable = getContext().getResources().getDrawable(R.drawable.preference_category_underline);
        // SRC_IN keeps the drawable's shape and paints it in the title color.
        drawable.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
        view.setBackgroundDrawable(drawable);
        return view;
    }
}
