/*
 * Shows a view when a show animation starts and sets it GONE when a hide animation ends, doing
 * neither once the animation has been canceled.
 */
package com.garvatix.ifx.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class FVAnimationListener extends AnimatorListenerAdapter {

	private final View mView;

	private final boolean isHide;

	/**
	 * Set by onAnimationCancel and never cleared, so after one cancel this listener stays inert
	 * for any later run.
	 */
	private boolean isCanceled;

	public FVAnimationListener(View view, boolean isHide) {
		this.mView = view;
		this.isHide = isHide;
	}

	@Override
	public void onAnimationStart(Animator animation) {
		if(!isCanceled && !isHide) {
			mView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		if(!isCanceled && isHide) {
			mView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		this.isCanceled = true;
	}
}
