/*
 * Overrides the grid selector's colouring of a price view for a flat layout, choosing text and
 * background colours from the price status, the direction of the last price jump and validity.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.garvatix.ifx.view.ITextView;

/**
 * All colour fields it uses come from GridMarketStatusSelector.
 */
public class PlaneMarketStatusSelector extends GridMarketStatusSelector {
    /**
     * Constructor
     *
     * @param context the context used by the selector
     */
    public PlaneMarketStatusSelector(Context context) {
        super(context);
    }

    @Override
    public void applyPriceColor(ITextView view, int priceStatus, int priceJump, int status, boolean valid) {
        // A null view is a no-op.
        if (view == null) {
            return;
        }

        // Statuses 1 and 2 use the normal text colour and statuses 3 and 4 the closed colour; in
        // both cases the background is filled only when the view has text.
        switch (priceStatus) {
            case 1:
            case 2:
                view.setBackgroundColor(!TextUtils.isEmpty(view.getText()) ? ticketPriceBackgroundUndefColor : Color.TRANSPARENT);
                view.setTextColor(valueNormalColour);
                break;

            case 3:
            case 4:
                view.setBackgroundColor(!TextUtils.isEmpty(view.getText()) ? ticketPriceBackgroundUndefColor : Color.TRANSPARENT);
                view.setTextColor(marketClosedColour);
                break;
            default:
                // When valid or status is 1, the sign of priceJump picks the colour: +5 gives the
                // up colour, -5 the down colour and 0 the steady colour. Otherwise the background
                // is transparent and the text uses the normal colour.
                if (valid || status == 1) {
                    if (priceJump > 0) {
                        view.setBackgroundColor(TextUtils.isEmpty(view.getText()) ? Color.TRANSPARENT : ticketPriceBackgroundUndefColor);
                        view.setTextColor(valueUpColour);
                    } else if (priceJump < 0) {
                        view.setBackgroundColor(TextUtils.isEmpty(view.getText()) ? Color.TRANSPARENT : ticketPriceBackgroundUndefColor);
                        view.setTextColor(valueDownColour);
                    } else {
                        view.setBackgroundColor(!TextUtils.isEmpty(view.getText()) ? ticketPriceBackgroundUndefColor : Color.TRANSPARENT);
                        view.setTextColor(valueSteadyColour);
                    }
                } else {
                    view.setBackgroundColor(Color.TRANSPARENT);
                    view.setTextColor(valueNormalColour);
                }
        }
    }
}
