/*
 * Base IMarketViewHolder in which every getter returns null. Subclasses override only the views
 * they have, and callers must check for null, as ChangeFieldAdapterHolder does with getChangeView.
 */
package com.garvatix.ifx.adapter;

import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;

import java.util.List;

public class BaseMarketViewHolder implements IMarketViewHolder {

    @Override
    public ITextView getMarketNameView() {
        return null;
    }

    @Override
    public ITextView getPriceView() {
        return null;
    }

    @Override
    public ITextView getChangeView() {
        return null;
    }

    @Override
    public ITextView getAdditionalPriceView() {
        return null;
    }

    @Override
    public IImageView getMarketStatusIconView() {
        return null;
    }

    @Override
    public List<IView> getActiveElements() {
        return null;
    }
}
