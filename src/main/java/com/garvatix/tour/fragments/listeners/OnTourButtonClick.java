/*
 * Routes clicks from the tour's left and right buttons to the matching listener callback, holding
 * the listener weakly and dropping clicks once it is gone.
 */
package com.garvatix.tour.fragments.listeners;

import android.view.View;

import com.garvatix.ifx.R;

import java.lang.ref.WeakReference;

public class OnTourButtonClick implements View.OnClickListener {
    private WeakReference<OnTourFragmentClickListener> listener;

    public OnTourButtonClick(OnTourFragmentClickListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public void onClick(View view) {
        if (this.listener.get() == null) {
            return;
        }

        // Any other view id matches no case and is ignored.
        switch (view.getId()) {
            case R.id.button_left:
                listener.get().onLeftButtonClick();
                break;
            case R.id.button_right:
                listener.get().onRightButtonClick();
                break;
        }
    }
}
