/*
 * Gives tour pages a parallax effect by shifting the page that is moving out back by half its
 * scroll offset, so it seems to slide at half speed. For a 1000px page at position -0.5,
 * translationX is 250. The reversed variant does the same for positions between 0 and 1 in RTL
 * pagers. Every other page is reset to zero so a reused view keeps no stale offset.
 */
package com.garvatix.tour.activities.viewPager;

import android.support.v4.view.ViewPager;
import android.view.View;

public class TourPageTransformer implements ViewPager.PageTransformer {
    private boolean isUIReversed;

    public TourPageTransformer(boolean isUIReversed) {
        this.isUIReversed = isUIReversed;
    }

    @Override
    public void transformPage(View view, float position) {
        if (isUIReversed) {
            transformReversedPage(view, position);
        } else {
            transformNormalPage(view, position);
        }
    }

    private void transformNormalPage(View view, float position) {
        if(-1 < position && position< 0) {
            view.setTranslationX(-view.getWidth()*position/2);
        } else {
            view.setTranslationX(0);
        }
    }

    private void transformReversedPage(View view, float position) {
        if(0 < position && position< 1) {
            view.setTranslationX(-view.getWidth()*position/2);
        } else {
            view.setTranslationX(0);
        }
    }
}
