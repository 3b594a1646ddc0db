/*
 * A ProgressDialog with the same finishing-activity guard on show and dismiss as CheckableDialog.
 * Optionally, back must be pressed twice before it cancels.
 */
package com.garvatix.ifx.activity.helper;

import android.app.ProgressDialog;
import android.content.Context;

public class CheckableProgressDialog extends ProgressDialog{
    private static final int ATTEMPTS_DISMISS_LIMIT = 2;
    private boolean isDoubleBackApproach;
    private int attemptNumber = 0;
    public CheckableProgressDialog(Context context) {
        super(context);
    }

    @Override
    public void show() {
        if (!CheckableDialog.canTouchWindow(getContext())) return;
        super.show();
    }

    @Override
    public void dismiss() {
        if (!CheckableDialog.canTouchWindow(getContext())) return;
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        // In double-back mode, back presses are only counted. The press that brings the count to
        // exactly 2 cancels. The count is never reset, so later presses do nothing.
        if (isDoubleBackApproach){
            this.attemptNumber++;
            if (attemptNumber == ATTEMPTS_DISMISS_LIMIT){
                super.cancel();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * When off, the normal back handling of the progress dialog applies.
     */
    public void setDoubleBackApproach(boolean isDoubleBackApproach) {
        this.isDoubleBackApproach = isDoubleBackApproach;
    }
}
