/*
 * Adapts a single ImageView to IMarketViewHolder by wrapping it in an ImageViewWrapper, which is
 * returned as the market status icon. Every other accessor returns null, so callers must
 * null-check before using the text views or the active-element list.
 */
package com.garvatix.ifx.view;

import android.widget.ImageView;

import com.garvatix.ifx.adapter.IMarketViewHolder;
import com.garvatix.ifx.adapter.ImageViewWrapper;

import java.util.List;

public class IconHolder implements IMarketViewHolder {
	private final ImageViewWrapper icon;

	public IconHolder (ImageView imageView) {
		this.icon = new ImageViewWrapper (imageView);
	}

	@Override
	public IImageView getMarketStatusIconView () {
		return icon;
	}

	@Override
	public List<IView> getActiveElements () {
		return null;
	}

	@Override
	public ITextView getAdditionalPriceView () {
		return null;
	}

	@Override
	public ITextView getChangeView () {
		return null;
	}

	@Override
	public ITextView getMarketNameView () {
		return null;
	}

	@Override
	public ITextView getPriceView () {
		return null;
	}
}
