package com.garvatix.ifx.activity.helper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.garvatix.Log;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.CityIndexActivity;
import com.garvatix.ifx.activity.FakeStartupActivity;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.ifx.widget.WidgetController;

import java.util.TimerTask;

/**
 * Task for checking idle time period.
 * When it runs and there are no active widgets, the user is logged out
 * (unless the activity is paused) and the activity is finished.
 */
public class InactivityTask extends TimerTask {

	private final String TAG = getClass().getSimpleName();

    public static final String SHOW_TIMEOUT_DIALOG = "showTimeoutDialog";

    private final ThemeLanguageAwareActivity activity;

	/**
	 * Static, so it is shared by all tasks and activities. It is set on the first idle run and
	 * cleared only in exit, so a timeout is acted on once.
	 */
	private static boolean isTimedOut = false;

	public InactivityTask(ThemeLanguageAwareActivity activity) {

		this.activity = activity;

	}

    public static boolean isTimedOut() {
        return  isTimedOut;
    }

    public static void setTimedOut(boolean timedOut){
        isTimedOut = timedOut;
    }

    /**
     *  Logs out unless the activity is already logging out, is a FakeStartupActivity or is paused.
     */
    public static void handleTimeout(ThemeLanguageAwareActivity activity) {
        if (activity.isLoggingOut() || activity instanceof FakeStartupActivity) return;
        if (!activity.isPaused()) {
            Controller.getInstance().clearRequestQueue();
            Controller.getInstance().stopStreamings();
            exit(activity);
        }
    }

    /**
     * Shows the "You have exceeded inactivity period" dialog; the dialog flag is removed
     * from the intent when the dialog is confirmed or cancelled.
     */
    public static AlertDialog showTimeoutDialog(final ThemeLanguageAwareActivity activity, final Intent intent) {
        View layout = activity.getLayoutInflater().inflate(R.layout.section_alert_dialog_ok, null);
        return new CustomAlertDialogBuilder(activity)
                .setMessage(R.string.you_have_exceeded_inactivity_period)
                .setTitle(R.string.warning)
                .setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        intent.removeExtra(SHOW_TIMEOUT_DIALOG);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        intent.removeExtra(SHOW_TIMEOUT_DIALOG);
                    }
                })
                .setView(layout)
                .show();
    }

    @Override
    public void run() {

        int count = WidgetController.getActiveWidgetIds(activity).size();

        // Active widgets keep the session alive, so nothing happens while any exist.
        if (count > 0)
            return;

        if (!isTimedOut) {

            // It is set before handling. If the activity is paused, the flag stays true and
            // showDialogIfNeed finishes the logout later.
            isTimedOut = true;

            handleTimeout(activity);

            // let the widgets show the logout
            WidgetController.getInstance().updateWidgets(activity);
            Log.d(TAG, "Broadcast widget on timeout");
        }
    }

    /**
     *  Stops the inactivity timer, logs out and returns to the start activity with the timeout dialog flag.
     */
    private static void exit(ThemeLanguageAwareActivity activity) {

        ((TradingApplication) activity.getApplication()).stopInactivityTimer();

        // Cleared so the next session starts without a pending timeout.
        isTimedOut = false;

        Controller controller = Controller.getInstance();

        controller.setCurrConnectionState((byte) -4);

        controller.logOut();

        // It is marked before the new activity starts, so later handleTimeout calls return early.
        activity.setLoggingOut(true);

        Intent intent = new Intent(activity, CityIndexActivity.class);
        // The extra tells the start activity to show the timeout dialog. The dialog removes the
        // extra once it is dismissed.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(SHOW_TIMEOUT_DIALOG, true);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Returns true while the timeout is still pending, that is, when the activity was paused or
     * already logging out.
     */
    public boolean showDialogIfNeed() {
        if (isTimedOut) {
            handleTimeout(activity);
        }
        return isTimedOut;
    }
}
