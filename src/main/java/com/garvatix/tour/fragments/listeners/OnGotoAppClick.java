/*
 * Forwards a click on any view to the listener's onGotoAppClick, holding the listener only weakly
 * so the handler does not keep it alive.
 */
package com.garvatix.tour.fragments.listeners;

import android.view.View;

import java.lang.ref.WeakReference;

public class OnGotoAppClick implements View.OnClickListener {
    private WeakReference<OnTourFragmentClickListener> listener;

    public OnGotoAppClick(OnTourFragmentClickListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public void onClick(View view) {
        if (this.listener.get() == null) {
            return;
        }

        listener.get().onGotoAppClick();
    }
}
