/*
 * Builds on the plane selector's market name styling with a dashboard-specific colour read from
 * the theme at construction, replacing the name view's text colour after the superclass has styled
 * it.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.content.res.TypedArray;

import com.garvatix.ifx.R;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.ITextView;

/**
 * Selector using a dashboard specific market name colour.
 **/
public class DashboardMarketStatusSelector extends PlaneMarketStatusSelector {

    private final int dashboardMarketNameColour;
    
    public DashboardMarketStatusSelector(Context context) {
        super(context);
        
        TypedArray arr = context.obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        // Defaults to 0, a fully transparent colour, when the theme omits the attribute.
        dashboardMarketNameColour = arr.getColor(R.styleable.TradeStyledAttrs_dashboardMarketNameColor, 0);
        arr.recycle();
    }

    @Override
    protected void applyMarketNameStyle(ITextView vi, int marketStatus) {
        // Runs first so the colour set below is the one that remains.
        super.applyMarketNameStyle(vi, marketStatus);
        if (vi == null) return;
        switch (marketStatus) {
            // suspended, closed
            case Common.MARKET_STATUS_SUSPENDED:
            case Common.MARKET_STATUS_CLOSED:
                vi.setTextColor(marketClosedColour);
                break;
            default:
                vi.setTextColor(dashboardMarketNameColour);
        }
    }
}
