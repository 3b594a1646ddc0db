package com.garvatix.ifx.activity.recycle.holders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holder for a header or footer row: an empty full-width frame that receives the adapter's header
 * or footer view when bound.
 */
public class BasePlaceViewHolder extends BaseViewHolder<Object> {

    private BasePlaceViewHolder(View itemView) {
        super(itemView);
    }

    public static BasePlaceViewHolder create(Context context) {
        final FrameLayout place = new FrameLayout(context);
        place.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new BasePlaceViewHolder(place);
    }

    /**
     * Moves the view into this row, out of any row that held it before.
     */
    public void bindView(View view) {
        final ViewGroup place = (ViewGroup) ItemView;
        if (view.getParent() == place) {
            return;
        }
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        place.removeAllViews();
        place.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
