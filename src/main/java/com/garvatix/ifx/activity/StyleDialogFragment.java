/*
 * Base DialogFragment that builds a CheckableDialog with the fragment's theme. The title comes
 * from getTitleResource, or the title bar is removed when it returns -1. After start, the dialog
 * is capped at 70 percent of the screen height, except on phones in landscape. The host activity
 * is kept while attached if it is a ThemeLanguageAwareActivity.
 */
package com.garvatix.ifx.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.view.Window;

import com.garvatix.ifx.activity.helper.CheckableDialog;
import com.garvatix.ifx.util.Common;

public abstract class StyleDialogFragment extends DialogFragment {
	/**
	 * One static handler on the main looper, shared by all instances.
	 */
	private static final Handler mHandler = new Handler(Looper.getMainLooper());

	private ThemeLanguageAwareActivity mActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is not kept across configuration changes and is recreated with its
		// activity.
		setRetainInstance(false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Other activity types leave the field null, so getOurActivity returns null for them.
		if (activity instanceof ThemeLanguageAwareActivity) {
			mActivity = (ThemeLanguageAwareActivity)activity;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new CheckableDialog(getContext(), getTheme());

		if (getTitleResource() != -1) {
			dialog.setTitle(getTitleResource());
		} else {
			// The no-title feature has to be requested before the dialog gets its content.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Posted so it runs after the window has been laid out and its measured height is known.
		// For example, a 1920 px tall screen caps the dialog at 1344 px. A dialog closed before it
		// runs is left alone.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (getDialog() == null || !isAdded()) {
					return;
				}
				Window window = getDialog().getWindow();
				// On phones in landscape no cap is applied.
				if (!Common.isTablet(getActivity()) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					return;
				}

				int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.7);
				// The dialog is only shrunk, never grown, and its width stays wrap content.
				if (window.getDecorView().getMeasuredHeight() > maxHeight) {
					window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, maxHeight);
				}
			}
		});
	}

	/**
	 * Null before attach, after detach, or when the host is another activity type.
	 */
	public ThemeLanguageAwareActivity getOurActivity() {
		return mActivity;
	}

	/**
	 * Subclasses return a string resource id here to get a titled dialog.
	 */
	public int getTitleResource() {
		return -1;
	}
}
