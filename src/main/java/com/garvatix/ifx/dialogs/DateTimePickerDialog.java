/*
 * Shows a date-time picker dialog whose done button is enabled only while the picked time is not
 * before the current minute. showDateTimePickerDialog lets the caller's listener prepare the
 * picker, then stores the done button in a field that onDateChange uses on every picker change. A
 * tap on done checks the date again with checkDate: a past time shows a warning and keeps the
 * picker open, while a valid time goes to the listener and closes the dialog. Cancelling is passed
 * on only to listeners that also implement DateTimeDialogListener.
 */
package com.garvatix.ifx.dialogs;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.helper.CheckableDialog;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.ifx.view.wheelscroller.DateTimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTimePickerDialog implements DateTimePicker.IDateTimeChangeListener {
	/**
	 * Set by showDateTimePickerDialog; until then onDateChange changes nothing.
	 */
	private Button doneButton;


	@Override
	public void onDateChange(Date date) {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.set(Calendar.MILLISECOND, 0);
		Date now = calendar.getTime();
		// Seconds of the current time are cleared before comparing, so the check works at minute
		// level. Milliseconds are cleared as well.
		now.setSeconds(0);
		if (doneButton != null) {
			// Example: now is 10:15:00; a pick of 10:15 or 10:15:30 enables done, and a pick of
			// 10:14 disables it.
			if (now.before(date) || now.equals(date)) {
				doneButton.setEnabled(true);
			} else {
				doneButton.setEnabled(false);
			}
		}
	}

	/**
	 * Returns false and shows a warning when date is earlier than the current minute, and true
	 * otherwise. Example: at 10:15:40, now becomes 10:15:00, so 10:15:00 passes and 10:14:59
	 * fails.
	 */
	public boolean checkDate(final ThemeLanguageAwareActivity activity, final Date date) {

		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.set(Calendar.MILLISECOND, 0);
		Date now = calendar.getTime();
		now.setSeconds(0);

		if (now.after(date)) {
			LayoutInflater inflater = activity.getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.section_alert_dialog_ok, null);

			CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(activity);
			builder
					.setMessage(R.string.expiry_time_mes)
					.setTitle(R.string.warning)
					.setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Reruns the done-button check for the rejected date, which disables
							// done because the date is in the past.
							onDateChange(date);
						}
					})
					.setView(dialogView)
					.show();
			return false;
		}
		return true;
	}

	public void showDateTimePickerDialog(final ThemeLanguageAwareActivity activity, final IPrepareDateTimeDialogListener listener) {
		final TradingApplication app = (TradingApplication) activity.getApplication();

		final CheckableDialog dialog = new CheckableDialog(activity, Common.getCurrentColourSchemeId(activity));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.section_date_time_picker);
		dialog.getWindow().setBackgroundDrawableResource(R.color.dialogWindowBackground);

		final DateTimePicker dtp = (DateTimePicker) dialog.findViewById(R.id.DateTimePickerView);
		// The caller configures the picker before this object registers for changes. The done
		// button is assigned before registration, so onDateChange can reach it.
		listener.prepareDateTimePicker(dtp);

		doneButton = (Button) dialog.findViewById(R.id.OKButton);
		dtp.setDateChangedListener(this);

		// The dialog closes only when checkDate accepts the date; otherwise the warning shows and
		// the picker stays open.
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkDate(activity, dtp.getDate())) {
					listener.onDoneButtonClick(dtp);
					dialog.dismiss();
				}
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Plain IPrepareDateTimeDialogListener callers get no cancel notice.
				if (listener instanceof DateTimeDialogListener) {
					((DateTimeDialogListener) listener).onDialogCancelled();
				}
			}
		});
		dialog.show();
	}

	/**
	 * prepareDateTimePicker runs once before the dialog shows; onDoneButtonClick runs only with a
	 * validated date.
	 */
	public interface IPrepareDateTimeDialogListener {

		public void prepareDateTimePicker(DateTimePicker dtp);

		public void onDoneButtonClick(DateTimePicker dtp);

	}

	/**
	 * For callers that also need to know when the picker was cancelled without a choice.
	 */
	public static interface DateTimeDialogListener extends IPrepareDateTimeDialogListener {

		void onDialogCancelled();

	}

}
