/*
 * Colours and icons for a market's views are chosen from its status and signed change values,
 * using theme colours and drawable ids read once in the constructor. applyMarketStatusStyle takes
 * each view from an IMarketViewHolder and applies, in order, the status icon, the market name
 * colour, the enabled state of active elements, and the colours of the price, additional price and
 * change views. Every step returns early for a null view, so a holder may leave any of them out.
 * Only the change view receives the caller's change view type; both price views use the default
 * type.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

import com.garvatix.ifx.R;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;

import java.util.List;

/**
 * Applies grid colours and status icons to market views according to market status and change.
 **/
public class GridMarketStatusSelector extends MarketStatusSelector {

    /**
     * Type passed for the change view; P_AND_L makes applyPriceColor colour the view even when
     * colouring is switched off.
     */
    public static final int CHANGE_VIEW_TYPE_DEFAULT = 0;
    public static final int CHANGE_VIEW_TYPE_P_AND_L = 1;

    protected final int marketIconNormalChangeUp;
    protected final int marketIconNormalChangeDown;
    protected final int marketIconIndicativeChangeUp;
    protected final int marketIconIndicativeChangeDown;
    
    protected final int marketIconPhoneOnly;
    protected final int marketIconSuspended;
    protected final int marketIconClosed;

    protected final int valueUpColour;
    protected final int valueDownColour;
    protected final int valueSteadyColour;
    protected final int valueNormalColour;
    protected final int marketClosedColour;
    protected final int marketNameColour;
    
    final int ticketPriceBackgroundUndefColor;

    private final int changeUndefBackgroundId;
    
    public GridMarketStatusSelector(Context context) {
        super(context);

        // Colours fall back to transparent and drawable ids to 0 when the theme lacks an
        // attribute; the typed array is recycled at the end and must not be read after that.
        TypedArray arr = context.obtainStyledAttributes(R.styleable.TradeStyledAttrs);

        valueUpColour = arr.getColor(R.styleable.TradeStyledAttrs_valueUpColor, Color.TRANSPARENT);
        valueDownColour = arr.getColor(R.styleable.TradeStyledAttrs_valueDownColor, Color.TRANSPARENT);
        valueSteadyColour = arr.getColor(R.styleable.TradeStyledAttrs_valueSteadyColor, Color.TRANSPARENT);
        valueNormalColour = arr.getColor(R.styleable.TradeStyledAttrs_valueNormalColor, Color.TRANSPARENT);
        marketClosedColour = arr.getColor(R.styleable.TradeStyledAttrs_marketClosedColor, Color.TRANSPARENT);
        marketNameColour = arr.getColor(R.styleable.TradeStyledAttrs_marketNameColor, Color.TRANSPARENT);

        marketIconNormalChangeUp = arr.getResourceId(R.styleable.TradeStyledAttrs_marketIconNormalChangeUp, 0);
        marketIconNormalChangeDown = arr.getResourceId(R.styleable.TradeStyledAttrs_marketIconNormalChangeDown, 0);
        marketIconClosed = arr.getResourceId(R.styleable.TradeStyledAttrs_marketIconClosed, 0);
        marketIconSuspended = arr.getResourceId(R.styleable.TradeStyledAttrs_marketIconSuspended, 0);
        marketIconPhoneOnly = arr.getResourceId(R.styleable.TradeStyledAttrs_marketIconPhoneOnly, 0);
        marketIconIndicativeChangeUp = arr.getResourceId(R.styleable.TradeStyledAttrs_marketIconIndicativeChangeUp, 0);
        marketIconIndicativeChangeDown = arr.getResourceId(R.styleable.TradeStyledAttrs_marketIconIndicativeChangeDown, 0);
        
        ticketPriceBackgroundUndefColor = (arr.getColor(R.styleable.TradeStyledAttrs_ticketPriceBackgroundUndefined, Color.TRANSPARENT));
        changeUndefBackgroundId = (arr.getColor(R.styleable.TradeStyledAttrs_changeBackgroundUndefined, Color.TRANSPARENT));
        
        arr.recycle();
    }
    
    /**
     * Will leave previous values of price and change views.
     **/
    public void applyMarketStatusStyle(IMarketViewHolder holder, int marketStatus, int change) {
        // Passes 0 for every view change, so under normal status the price, additional price and
        // change views all get the steady colour, while only change picks the icon.
        applyMarketStatusStyle(holder, marketStatus, change, 0, 0, 0, CHANGE_VIEW_TYPE_DEFAULT);
    }
    
    public void applyMarketStatusStyle(IMarketViewHolder holder, int marketStatus, int change, int priceViewChange, int additionalPriceChange) {
        // The change view change is 0 here, so under normal status that view is coloured steady.
        applyMarketStatusStyle(holder, marketStatus, change, priceViewChange, additionalPriceChange, 0, CHANGE_VIEW_TYPE_DEFAULT);
    }
    
    /**
     * Applies status icon, market name colour, enabled state of active elements
     * and price colours of the holder's views according to market status and change values.
     *
     * @param elem holder of the market views
     * @param marketStatus market status
     * @param priceChange change used to choose the status icon
     * @param priceViewChange change used to colour the price view
     * @param additionalPriceChange change used to colour the additional price view
     * @param changeViewChange change used to colour the change view
     * @param changeViewType type of the change view value, {@code CHANGE_VIEW_TYPE_DEFAULT}
     * or {@code CHANGE_VIEW_TYPE_P_AND_L}
     **/
    public void applyMarketStatusStyle(IMarketViewHolder elem, int marketStatus, int priceChange, int priceViewChange, int additionalPriceChange, int changeViewChange, int changeViewType) {
        // The status icon is chosen from priceChange alone, independent of the three view change
        // values.
        applyMarketStatusIcon(elem.getMarketStatusIconView(), marketStatus, priceChange);
        applyMarketNameStyle(elem.getMarketNameView(), marketStatus);
        applyActiveElementsStatus(elem.getActiveElements(), marketStatus);
        applyPriceColor(elem.getPriceView(), marketStatus, priceViewChange);
        applyPriceColor(elem.getAdditionalPriceView(), marketStatus, additionalPriceChange);
        applyPriceColor(elem.getChangeView(), marketStatus, changeViewChange, changeViewType);
    }
    
    /**
     * Suspended and closed markets use the closed colour; every other status, including
     * unrecognised ones, gets the plain market name colour.
     */
    protected void applyMarketNameStyle(ITextView vi, int marketStatus) {
        if (vi == null) return;
        switch (marketStatus) {
            // suspended, closed
            case Common.MARKET_STATUS_SUSPENDED:
            case Common.MARKET_STATUS_CLOSED:
                vi.setTextColor(marketClosedColour);
                break;
            default:
                vi.setTextColor(marketNameColour);
        }
    }
    
    private void applyActiveElementsStatus(List<? extends IView> elems, int marketStatus) {
        if (elems == null) return;
        final boolean enabled;
        
        // Only normal and phone-only markets keep their active elements enabled; indicative,
        // suspended, closed and unrecognised statuses disable every element in the list.
        switch (marketStatus) {
            case Common.MARKET_STATUS_NORMAL:
            case Common.MARKET_STATUS_PHONE_ONLY:
                enabled = true;
                break;
            default:
                enabled = false;
        }
        
        for (IView el : elems) {
            el.setEnabled(enabled);
        }
    }
    
    private void applyMarketStatusIcon(IImageView marketStatusImageView, int marketStatus, int priceChange) {
        if (marketStatusImageView == null) return;
        marketStatusImageView.setImageResource(getMarketStatusIconId(marketStatus, priceChange));
    }
    
    /**
     * Applies colour representation to {@code vi} type of change of one value only.
     **/
    public void applyPriceColor(ITextView vi, int marketStatus, int change) {
        applyPriceColor(vi, marketStatus, change, CHANGE_VIEW_TYPE_DEFAULT);
    }
    
    /**
     * Applies colour representation to {@code vi} type of change of one value only.
     **/
    public void applyPriceColor(ITextView vi, int marketStatus, int change, int changeViewType) {
        // priceColouring always returns true, so calls through this overload never take the
        // uncoloured branch of the five-argument version.
        applyPriceColor(vi, marketStatus, change, changeViewType, priceColouring());
    }
    
    public void applyPriceColor(ITextView vi, int marketStatus, int change, int changeViewType, boolean colored) {
        if (vi == null) return;

        // The uncoloured branch applies only to a normal market and a non-P&L view; any other
        // status falls through to the switch even when colouring is off.
        if (!colored && CHANGE_VIEW_TYPE_P_AND_L != changeViewType) {
            if (marketStatus == Common.MARKET_STATUS_NORMAL) {
                vi.setTextColor(valueNormalColour);
                vi.setLabelColor(valueNormalColour);
                // This is the only place a background is set, so the switch below leaves any
                // earlier background of the view in place.
                vi.setBackgroundColor(changeUndefBackgroundId);
                return;
            }
        }
        
        // Labels keep the normal colour except for suspended and closed markets, where label and
        // text both take the closed colour.
        switch (marketStatus) {
            case Common.MARKET_STATUS_INDICATIVE:
            case Common.MARKET_STATUS_PHONE_ONLY:
                vi.setLabelColor(valueNormalColour);
                vi.setTextColor(valueNormalColour);
                break;
            case Common.MARKET_STATUS_NORMAL:
                vi.setLabelColor(valueNormalColour);
                // The sign of change picks the text colour: 3 gives the up colour, -2 the down
                // colour and 0 the steady colour.
                if (change > 0)
                    vi.setTextColor(valueUpColour);
                else if (change < 0)
                    vi.setTextColor(valueDownColour);
                else
                    vi.setTextColor(valueSteadyColour);
                break;
            // suspended, closed
            case Common.MARKET_STATUS_SUSPENDED:
            case Common.MARKET_STATUS_CLOSED:
                vi.setLabelColor(marketClosedColour);
                vi.setTextColor(marketClosedColour);
                break;
            default:
                vi.setLabelColor(valueNormalColour);
                vi.setTextColor(valueNormalColour);
        }
    }

    private int getMarketStatusIconId(int status, int change) {
        switch (status) {
            case Common.MARKET_STATUS_SUSPENDED:
                return marketIconSuspended;
            case Common.MARKET_STATUS_NORMAL:
                // A zero change counts as down here, so a normal market with change 0 shows the
                // down icon.
                return change > 0 ? marketIconNormalChangeUp : marketIconNormalChangeDown;
            case Common.MARKET_STATUS_INDICATIVE:
                if (change > 0)
                    return marketIconIndicativeChangeUp;
                if (change < 0)
                    return marketIconIndicativeChangeDown;
                // Indicative markets likewise show the down icon for a zero change, as the
                // negative and zero paths return the same id.
                return marketIconIndicativeChangeDown;
            case Common.MARKET_STATUS_PHONE_ONLY:
                return marketIconPhoneOnly;
            case Common.MARKET_STATUS_CLOSED:
                return marketIconClosed;
            default:
                // Unrecognised status values fall through to this default icon.
                return marketIconNormalChangeUndefine;
        }
    }
    
    private boolean priceColouring() {
        return true;
    }
}
