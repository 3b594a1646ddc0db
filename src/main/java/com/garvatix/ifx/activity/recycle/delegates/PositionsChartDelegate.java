/*
 * Chart delegate for open-position rows. It reads the up and down value colours from the theme
 * once, at construction, and exposes them through getters. It also gives each newly created
 * holder's root view the background resource supplied by the base delegate.
 */
package com.garvatix.ifx.activity.recycle.delegates;

import android.content.Context;
import android.content.res.TypedArray;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.recycle.base.BasePositionsAdapter;
import com.garvatix.ifx.activity.recycle.holders.PositionsChartsHolder;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;

/**
 * Base Delegate implementation class
 */
public class PositionsChartDelegate extends ChartDelegate<OpenPositionsAdapterDTO, PositionsChartsHolder, BasePositionsAdapter> {

    private final int valueDownColor;
    private final int valueUpColor;

    public PositionsChartDelegate(Context context, BasePositionsAdapter adapter) {
        super(context, adapter);

        // Both colours fall back to opaque black, 0xFF000000, when the theme lacks the attribute.
        // The TypedArray is recycled right after.
        TypedArray styledAttributes = context.obtainStyledAttributes(R.styleable.TradeStyledAttrs);

        valueUpColor = styledAttributes.getColor(R.styleable.TradeStyledAttrs_valueUpColor, 0xFF000000);
        valueDownColor = styledAttributes.getColor(R.styleable.TradeStyledAttrs_valueDownColor, 0xFF000000);
        styledAttributes.recycle();
    }

    @Override
    public void onHolderCreate(PositionsChartsHolder holder, int position) {
        super.onHolderCreate(holder, position);

        // The background is set at creation only, not on bind, so it is not reapplied when a
        // holder is rebound.
        holder.ItemView.setBackgroundResource(getBackgroundResource());
    }

    public int getValueUpColor() {
        return valueUpColor;
    }

    public int getValueDownColor() {
        return valueDownColor;
    }
}
