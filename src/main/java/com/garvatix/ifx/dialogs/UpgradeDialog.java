/*
 * Supplies the dismissable upgrade dialog's layout, title, message, button texts and button ids to
 * BaseUpgradeDialog. Both leaving paths, cancelling and running the upgrade action, write a false
 * preference_show_update_dialog flag into the default shared preferences. Because of that, the
 * dialog is recorded as shown whichever way the user answers, and isCancelable always reports
 * true.
 */
package com.garvatix.ifx.dialogs;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ResourceUtils;
import com.garvatix.ifx.util.Common;

public class UpgradeDialog extends BaseUpgradeDialog
{

	@Override
	protected View getDialogView()
	{
		return activity.getLayoutInflater().inflate(R.layout.section_upgrade_dialog, null);
	}

	@Override
	protected String getTitle()
	{
		return activity.getResources().getString(R.string.upgrade_title);
	}

	@Override
	protected String getMessage()
	{
		return ResourceUtils.format(activity, R.string.upgrade_message_recomendation, Common.getBrandName(getActivity()));
	}

	@Override
	protected String getNegativeButtonText()
	{
		return activity.getResources().getString(R.string.not_now);
	}

	@Override
	protected String getPositiveButtonText()
	{
		return activity.getResources().getString(R.string.upgrade_button);
	}

	@Override
	public void onCancel(final DialogInterface dialog)
	{
		// The flag is stored before the base cancel handling runs, so it is written even if that
		// handling closes the activity.
		checkAsShown();
		super.onCancel(dialog);
	}

	@Override
	protected void upgradeAction()
	{
		super.upgradeAction();
		checkAsShown();
	}

	/**
	 * update shared preferences to not show dialog more
	 */
	private void checkAsShown()
	{
		final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplication());
		final SharedPreferences.Editor editor = defaultSharedPreferences.edit();
		// commit writes synchronously and returns whether it succeeded; the return value is
		// ignored here.
		editor.putBoolean("preference_show_update_dialog", false);
		editor.commit();
	}

	@Override
	public boolean isCancelable()
	{
		return true;
	}

	@Override
	protected void onDialogViewCreated(final View view)
	{
	}

	@Override
	int getNegativeButtonId()
	{
		return R.id.close_button;
	}

	@Override
	int getPositiveButtonId()
	{
		return R.id.dialogButtonOk;
	}

}
