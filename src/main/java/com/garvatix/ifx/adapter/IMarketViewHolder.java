package com.garvatix.ifx.adapter;

import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;

import java.util.List;

/**
 * Holder of the views whose appearance depends on market status and change.
 **/
@Deprecated
public interface IMarketViewHolder {
    /**
     * GridMarketStatusSelector skips any getter that returns null, so a holder may leave out the
     * views it lacks.
     */
    public ITextView getPriceView();

    public ITextView getAdditionalPriceView();
    
    public ITextView getMarketNameView();

    public ITextView getChangeView();
    
    public IImageView getMarketStatusIconView();
    
    public List<IView> getActiveElements();
}
