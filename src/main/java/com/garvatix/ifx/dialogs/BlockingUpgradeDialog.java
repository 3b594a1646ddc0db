/*
 * Non-cancelable upgrade prompt that shows only the upgrade button; any dismiss or cancel quits
 * the application through the host activity, so the user cannot continue without upgrading.
 */
package com.garvatix.ifx.dialogs;

import android.content.DialogInterface;
import android.view.View;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ResourceUtils;
import com.garvatix.ifx.util.Common;

public class BlockingUpgradeDialog extends BaseUpgradeDialog {

	@Override
	protected View getDialogView() {
		return activity.getLayoutInflater().inflate(R.layout.section_upgrade_dialog, null);
	}

	@Override
	protected String getTitle() {
		return activity.getResources().getString(R.string.upgrade_title);
	}

	@Override
	protected String getMessage() {
		return ResourceUtils.format(activity, R.string.upgrade_message_blocking, Common.getBrandName(activity));
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Does not call super; dismissing always leads to quitting the app.
		exit();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		exit();
	}

	private void exit() {
		// activity is null after onDetach, so a late dismiss does nothing.
		if (activity != null) {
			activity.quitApplication();
		}
	}

	@Override
	protected String getPositiveButtonText() {
		return activity.getResources().getString(R.string.upgrade_button_blocking);
	}

	@Override
	protected void onDialogViewCreated(View dialogView) {
		// Assumes the layout contains close_button; hides it even though the base class already
		// hides it for non-cancelable dialogs.
		dialogView.findViewById(getNegativeButtonId()).setVisibility(View.GONE);
	}

	@Override
	int getNegativeButtonId() {
		return R.id.close_button;
	}

	@Override
	protected String getNegativeButtonText() {
		// Null keeps whatever label the layout gives the negative button.
		return null;
	}

	@Override
	int getPositiveButtonId() {
		return R.id.dialogButtonOk;
	}

	@Override
	public boolean isCancelable() {
		// false makes the base class hide the negative button and mark the dialog non-cancelable.
		return false;
	}
}
