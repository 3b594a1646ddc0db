/*
 * A Dialog that skips show and dismiss while its owning activity is finishing. canTouchWindow
 * finds that activity either as the context itself or as the base context of a ContextWrapper.
 */
package com.garvatix.ifx.activity.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

public class CheckableDialog extends Dialog{
    public CheckableDialog(Context context) {
        super(context);
    }

    public CheckableDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void show() {
        if (!canTouchWindow(getContext())) return;
        super.show();
    }

    @Override
    public void dismiss() {
        if (!canTouchWindow(getContext())) return;
        super.dismiss();
    }

    public static boolean canTouchWindow(Context context) {
        Activity activity = null;
        // Activity is itself a ContextWrapper, so it has to be tested first. Only one wrapper
        // level is unwrapped.
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            ContextWrapper contextWrapper = (ContextWrapper) context;
            if (contextWrapper.getBaseContext() instanceof Activity) {
                activity = (Activity) contextWrapper.getBaseContext();
            }
        }
        // If no activity is found, for example with an application context, the window counts as
        // usable and true is returned.
        return activity == null || !activity.isFinishing();
    }

}
