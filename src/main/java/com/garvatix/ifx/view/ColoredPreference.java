/*
 * Preference whose title text is always drawn in one fixed opaque ARGB color.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ColoredPreference extends Preference {

	public ColoredPreference(Context context) {
		super(context);
	}

    public ColoredPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	public ColoredPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        // Assumes the inflated layout has a title view with the standard id.
        TextView tv = (TextView) view.findViewById(android.R.id.title);
        tv.setTextColor(0xFF0000FF);
        return view;
    }
}
