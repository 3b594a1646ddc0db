/*
 * Chooses an upgrade dialog from the controller's update info, but only when update checking is
 * on, no update is installed and an activity is passed: a blocking dialog when canOperate is
 * false, the regular one when it is true, otherwise null.
 */
package com.garvatix.ifx.dialogs;

import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;

public class UpdateDialogCreator
{
	public static final String DIALOG_TAG = BaseUpgradeDialog.class.getSimpleName();

	public static BaseUpgradeDialog createDialog(final ThemeLanguageAwareActivity activity)
	{
		final CommonController.UpdateInfo updateInfo = Controller.getInstance().getUpdateInfo();
		if (updateInfo.isCheckUpdate() && !updateInfo.isUpdated() && activity != null)
		{
			if (!updateInfo.isUpdated() && !updateInfo.canOperate())
			{
				return new BlockingUpgradeDialog();
			}
			else if (!updateInfo.isUpdated() && updateInfo.canOperate())
			{
				return new UpgradeDialog();
			}
		}
		return null;
	}
}
