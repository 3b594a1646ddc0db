/*
 * Maps market status codes to icon resource ids taken from the current theme. The constructor
 * reads three ids from TradeStyledAttrs once and recycles the array. getMarketStatusDefaultIconId
 * then picks the closed, phone-only or fallback icon for a status.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.content.res.TypedArray;

import com.garvatix.ifx.R;
import com.garvatix.ifx.util.Common;

public class MarketStatusSelector{
    protected final int                     marketIconNormalChangeUndefine;
    protected final int                     marketIconClosedDefault;
    protected final int                     marketIconPhoneOnlyDefault;

    public MarketStatusSelector(Context context) {
        final TypedArray ta = context.obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        // 0 when the theme does not define the attribute.
        marketIconNormalChangeUndefine = ta.getResourceId(R.styleable.TradeStyledAttrs_marketIconNormalChangeUndefined, 0);
        marketIconClosedDefault = ta.getResourceId(R.styleable.TradeStyledAttrs_marketIconClosedDefault, 0);
        marketIconPhoneOnlyDefault = ta.getResourceId(R.styleable.TradeStyledAttrs_marketIconPhoneOnlyDefault, 0);
        // The ids are already copied into fields, so the TypedArray can be returned at once.
        ta.recycle();
    }

    public int getMarketStatusDefaultIconId(int marketStatus){
        int iconId;
        switch (marketStatus){
            // statuses shown with the closed icon
            case Common.MARKET_STATUS_INDICATIVE:
            case Common.MARKET_STATUS_SUSPENDED:
            case Common.MARKET_STATUS_CLOSED:
                iconId = marketIconClosedDefault;
                break;
            case Common.MARKET_STATUS_PHONE_ONLY:             // 2 - PHONE ONLY
                iconId = marketIconPhoneOnlyDefault;
                break;
            // Any status not listed above uses the fallback icon.
            default:
                iconId = marketIconNormalChangeUndefine;
                break;
        }
        return iconId;
    }
}
