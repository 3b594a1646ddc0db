/*
 * Sends ACRA crash reports to a remote crash-collection endpoint as a URL-encoded form post. send
 * turns the report into text, masks password values with removePasswordInfo, and passes it to
 * sendToHockey. sendToHockey looks up an app id from a theme attribute, builds the endpoint URL,
 * and posts the crash log from createHockeyCrashLog together with the account id, user name and
 * masked text. sendToHockey catches its own exceptions into mSendError, which send clears
 * beforehand and rethrows afterwards as a ReportSenderException.
 */
package com.garvatix.ifx.util;

import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;

import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.Controller;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class CrashReportSender implements ReportSender {

	private static final String TAG = CrashReportSender.class.getSimpleName();

	private static final String BASE_HOCKEY_URL = "https://rink.hockeyapp.net/api/2/apps/";
	private static final String HOCKEY_CRASHES_PATH = "/crashes";

	private final TradingApplication mContext;

	/**
	 * Holds the exception from the latest send attempt; null means the post went through or was
	 * skipped for lack of an app id.
	 */
	private Exception mSendError;

	public CrashReportSender(TradingApplication context) {
		mContext = context;
	}

	@Override
	public void send(CrashReportData report) throws ReportSenderException {
		String description;
		// A null report gives an empty description, but the report itself is still passed on to
		// sendToHockey.
		if (report != null) {
			description = report.toString();
			description = removePasswordInfo(description);
		} else description = "";

		// Cleared first so a failure left over from an earlier report is not rethrown for this
		// one.
		mSendError = null;
		sendToHockey(description, report);
		if (mSendError != null) throw new ReportSenderException("Could not send crash report", mSendError);
	}

	/**
	 * Each pattern matches the quoted value as any run of characters other than a quote or
	 * backslash, or a backslash escape, so an escaped quote inside the value does not end the
	 * match early; a value such as a\"b is replaced as a whole by eight asterisks.
	 */
	private String removePasswordInfo(String data) {
		String result = data.replaceAll("\"Password\":\"(?:[^\"\\\\]|\\\\.)*\"", "\"Password\":\"********\"");
		// A separate pass is needed because the first pattern requires a quote directly before
		// Password, and NewPassword has a letter there.
		result = result.replaceAll("\"NewPassword\":\"(?:[^\"\\\\]|\\\\.)*\"", "\"NewPassword\":\"********\"");
		return result;
	}

	private void sendToHockey(String description, CrashReportData crashReportData) {
		try {
			CharSequence hockeyAppId = null;
			// Debuggable builds read the id from the ifx_debug style through a fresh theme; other
			// builds resolve the attribute in the application's current theme.
			if ((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				Resources.Theme debugTheme = mContext.getResources().newTheme();
				TypedArray debugStyleAttrs = debugTheme.obtainStyledAttributes(R.style.ifx_debug, new int[] { R.attr.hockeyapp_add_id } );
				hockeyAppId = debugStyleAttrs.getString(0);
				debugStyleAttrs.recycle();
			} else {
				TypedValue value = new TypedValue();
				mContext.getTheme().resolveAttribute(R.attr.hockeyapp_add_id, value, true);
				hockeyAppId = value.coerceToString();
			}
			// With no id there is no URL, so the method returns without error, mSendError stays
			// null and send reports success.
			if (TextUtils.isEmpty(hockeyAppId)) return;
			final String url = BASE_HOCKEY_URL + hockeyAppId + HOCKEY_CRASHES_PATH;
			DefaultHttpClient client = new DefaultHttpClient();
			try {
				HttpPost post = new HttpPost(url);

				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("raw", createHockeyCrashLog(crashReportData)));
				nvps.add(new BasicNameValuePair("userID", String.valueOf(Controller.getInstance().getClientAccountId())));
				nvps.add(new BasicNameValuePair("contact", Controller.getInstance().getClientAccountUserName()));
				nvps.add(new BasicNameValuePair("description", description));
				post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				// The response is not inspected; only a thrown exception counts as a failed send.
				client.execute(post);
			} finally {
				// Runs even when execute throws, so the client's connections are released on every
				// path.
				client.getConnectionManager().shutdown();
			}
		} catch (Exception e) {
			e.printStackTrace();
			mSendError = e;
		}
	}

	/**
	 * Header values come from the report except the manufacturer, which is read from the sending
	 * device's Build, and the date, which is the moment the log is built rather than when the
	 * crash happened.
	 */
	private String createHockeyCrashLog(CrashReportData crashReportData) {
		StringBuilder log = new StringBuilder();

		final Date now = new Date();
		log.append("Package: ").append(crashReportData.get(ReportField.PACKAGE_NAME)).append("\n");
		log.append("Version: ").append(crashReportData.get(ReportField.APP_VERSION_CODE)).append("\n");
		log.append("Android: ").append(crashReportData.get(ReportField.ANDROID_VERSION)).append("\n");
		log.append("Manufacturer: ").append(Build.MANUFACTURER).append("\n");
		log.append("Model: ").append(crashReportData.get(ReportField.PHONE_MODEL)).append("\n");
		log.append("Date: ").append(now).append("\n");
		// The blank line separates the header block from the stack trace.
		log.append("\n");

		log.append(crashReportData.get(ReportField.STACK_TRACE));
		return log.toString();
	}

}
