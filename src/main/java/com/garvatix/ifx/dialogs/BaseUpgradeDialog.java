/*
 * Builds an upgrade prompt as a DialogFragment from parts each subclass supplies: a layout view,
 * texts, and the ids of its two buttons. onCreateDialog fills in the title, message and button
 * labels, hides the negative button when the fragment is not cancelable, and wraps the view in an
 * AlertDialog. The activity captured in onAttach is used to build the dialog and to launch the
 * upgrade page. It is cleared in onDetach, so those steps need the fragment to be attached. A
 * positive click opens the controller's update page link, and a negative click runs onCancel(null)
 * and then dismisses.
 */
package com.garvatix.ifx.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.controller.Controller;

public abstract class BaseUpgradeDialog extends DialogFragment {
	private final String TAG = getClass().getSimpleName();
	/**
	 * Package-private so subclasses can read it for inflating and resources; null after onDetach.
	 */
	ThemeLanguageAwareActivity activity;
	private View dialogView;

	protected abstract String getNegativeButtonText();

	protected abstract String getMessage();

	protected abstract String getTitle();

	protected abstract void onDialogViewCreated(View dialogView);

	protected abstract String getPositiveButtonText();

	protected abstract View getDialogView();

	abstract int getPositiveButtonId();

	abstract int getNegativeButtonId();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a ThemeLanguageAwareActivity, or this cast throws ClassCastException.
		this.activity = (ThemeLanguageAwareActivity) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		activity = null;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Fetched once per dialog creation. If it is null, all label, title and listener setup is
		// skipped and the AlertDialog gets a null view.
		dialogView = getDialogView();
		String positiveButtonText = getPositiveButtonText();
		String negativeButtonText = getNegativeButtonText();
		Button negativeButton = null;

		if (dialogView != null) {
			negativeButton = (Button) dialogView.findViewById(getNegativeButtonId());
			Button positiveButton = (Button) dialogView.findViewById(getPositiveButtonId());
			// Null, empty or whitespace-only text leaves the label that the layout already has.
			if (null != negativeButton && negativeButtonText != null && !"".equalsIgnoreCase(negativeButtonText.trim())) {
				negativeButton.setText(negativeButtonText);
			}
			if (positiveButton != null && positiveButtonText != null && !"".equalsIgnoreCase(positiveButtonText.trim())) {
				positiveButton.setText(positiveButtonText);
			}
			TextView title = (TextView) dialogView.findViewById(R.id.dialogTitle);
			TextView msg = (TextView) dialogView.findViewById(R.id.dialogMessage);
			if (msg != null) {
				msg.setText(getMessage());
			}
			if (title != null) {
				// A null or blank title is hidden with GONE so it takes no space in the layout.
				if (getTitle() != null && !getTitle().trim().equals("")) {
					title.setText(getTitle());
				} else {
					title.setVisibility(View.GONE);
				}
			}
		}

		if (null != negativeButton) {
			// The negative button's visibility always follows isCancelable, whatever the layout
			// sets.
			if (!isCancelable()) {
				negativeButton.setClickable(false);
				negativeButton.setVisibility(View.GONE);
			} else {
				negativeButton.setClickable(true);
				negativeButton.setVisibility(View.VISIBLE);
			}
		}
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		// Runs after the base setup above, so a subclass can override those visibility choices; it
		// receives dialogView even when that is null.
		onDialogViewCreated(dialogView);
		alertDialogBuilder
				.setView(dialogView)
				.setCancelable(isCancelable());

		// Click listeners go on the layout's own buttons, and the builder is given no buttons, so
		// the AlertDialog shows only the custom view.
		setPositiveButton();
		setNegativeButton();

		AlertDialog alertDialog = alertDialogBuilder.create();
		// Tapping outside never cancels, even when the fragment is cancelable.
		alertDialog.setCanceledOnTouchOutside(false);

		return alertDialog;
	}

	private void setNegativeButton() {
		if (dialogView == null) {
			return;
		}
		View negativeButton = dialogView.findViewById(getNegativeButtonId());
		if (null == negativeButton) {
			return;
		}
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNegativeButtonClick(v);
				BaseUpgradeDialog.this.getDialog().dismiss();
			}
		});
	}

	/**
	 * The link is read from the controller's update info for the log and again for the intent,
	 * then launched through ActivityHelper.startActivityIfAllow. The dialog itself stays open.
	 */
	protected void upgradeAction() {
			Intent intent = new Intent();
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setAction(Intent.ACTION_VIEW);
			Log.d(TAG, "Upgrade url " + Controller.getInstance().getUpdateInfo().getPageLink());
			intent.setData(Uri.parse(Controller.getInstance().getUpdateInfo().getPageLink()));
		ActivityHelper.startActivityIfAllow(activity, intent);
	}

	private void setPositiveButton() {
		if (dialogView == null) {
			return;
		}
		View positiveButton = dialogView.findViewById(getPositiveButtonId());
		if (null == positiveButton) {
			return;
		}
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upgradeAction();
			}
		});
	}

	private void onNegativeButtonClick(View v) {
		// Passes a null DialogInterface, so any onCancel override must accept null.
		onCancel(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Reapplies the non-cancelable state to the dialog already created in onCreateDialog,
		// which super.onCreateView has set up by now.
		if (!isCancelable()) {
			getDialog().setCancelable(false);
			getDialog().setCanceledOnTouchOutside(false);
		}

		return view;
	};

}
