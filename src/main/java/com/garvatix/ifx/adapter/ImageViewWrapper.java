/*
 * Adapts an Android ImageView to IImageView, passing image resource and enabled state calls
 * unchanged to the wrapped view.
 */
package com.garvatix.ifx.adapter;

import android.widget.ImageView;

import com.garvatix.ifx.view.IImageView;

public class ImageViewWrapper implements IImageView {

    final ImageView mView;
    
    public ImageViewWrapper(ImageView wrap) {
        this.mView = wrap;
    }

    @Override
    public void setImageResource(int resourceId) {
        mView.setImageResource(resourceId);
    }

    @Override
    public void setEnabled(boolean enabled) {
        mView.setEnabled(enabled);
    }
}
