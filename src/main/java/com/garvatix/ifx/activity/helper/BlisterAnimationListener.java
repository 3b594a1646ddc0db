/*
 * Shows a view's background when an animation starts and hides it 100 ms after the animation ends.
 * It does this by setting the background's alpha to fully opaque (255) and then fully transparent
 * (0).
 */
package com.garvatix.ifx.activity.helper;

import android.view.View;
import android.view.animation.Animation;

public class BlisterAnimationListener implements Animation.AnimationListener{

    private final View blister;

    public BlisterAnimationListener(View blister){
        this.blister = blister;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        blister.getBackground().setAlpha(255);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The delayed hide is posted to the view's message queue. The background must still be set
        // when it runs.
        blister.postDelayed(new Runnable() {
            @Override
            public void run() {
                blister.getBackground().setAlpha(0);
            }
        }, 100);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
