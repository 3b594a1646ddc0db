package com.garvatix.ifx.view;

/**
 * A view that shows a price in three digit groups, see Common.applyPriceToView.
 */
public interface SplitPriceView {
    void setPriceDigits(String point, String pipettes, String change);

    void setUseZoom(boolean useZoom);
}
