/*
 * Base for screens that host a WebView whose content subclasses load through loadData. It restores
 * the WebView's state after recreation and passes pause and resume on to it. File uploads asked
 * for by the page open the system picker for images; the upload callbacks wait in fields until
 * onActivityResult hands back the chosen URI. Downloads go to DownloadManager; a broadcast
 * receiver, registered on the first download and unregistered in onDestroy, opens the finished
 * file in a viewer app.
 */
package com.garvatix.ifx.activity;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.garvatix.Log;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.WebViewHelper;

import java.io.File;

public abstract class RestoreWebActivity extends ThemeLanguageAwareActivity implements WebViewHelper.OnWebViewLoadListener {

	/**
	 * Request code that onActivityResult matches to the file chooser.
	 */
	private final static int FILE_CHOOSER_RESULT_CODE = 10000;

	private WebView mWebView;
	/**
	 * Single-URI callback from openFileChooser, used below Lollipop; at most one waits at a time.
	 */
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * Multi-URI callback from onShowFileChooser, used on Lollipop and later; at most one waits at
	 * a time.
	 */
	private ValueCallback<Uri[]> mUploadMessages;

	/**
	 * Id of the most recent download, -1 before any; only this download is checked when a
	 * completion arrives.
	 */
	private long downloadId = -1;
	private boolean downloadReceiverRegistered;

	/**
	 * Looks up downloadId in DownloadManager and opens the file only when the status is successful
	 * and a local URI exists; the cursor is closed either way.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);
			Cursor cursor = downloadManager.query(query);
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
				int status = cursor.getInt(columnIndex);
				String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
				String type = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));

				if (status == DownloadManager.STATUS_SUCCESSFUL && uriString != null) {
					openDownloadedAttachment(context, Uri.parse(uriString), type);
				}
			}
			cursor.close();
		}
	};

	private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
		if (attachmentUri != null) {
			// Get Content Uri.
			if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
				// FileUri - Convert it to contentUri.
				File file = new File(attachmentUri.getPath());
				attachmentUri = FileProvider.getUriForFile(this, "com.evveto.whitelabel.forex.provider", file);
			}

			Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
			openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
			openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				context.startActivity(openAttachmentIntent);
			}
			catch (ActivityNotFoundException e) {
				Log.d(TAG, "Can't open downloaded file");
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		WebView webView = getWebView();
		if (webView != null) webView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		WebView webView = getWebView();
		if (webView != null) webView.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering a receiver that was never registered throws, hence the flag.
		if (downloadReceiverRegistered) {
			unregisterReceiver(receiver);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == FILE_CHOOSER_RESULT_CODE) {
			// On Lollipop and later the array callback is answered; below that the single-URI one
			// is. Either callback is cleared afterwards so the next chooser starts fresh.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				if (mUploadMessages == null)
					return;
				String dataString = null;
				if (data != null)
					dataString = data.getDataString();

				// RESULT_OK with a data string gives a one-element array; a cancelled picker gives
				// null, which the page reads as no file chosen.
				Uri[] results = resultCode == Activity.RESULT_OK && dataString != null ? new Uri[]{Uri.parse(dataString)} : null;
				mUploadMessages.onReceiveValue(results);
				mUploadMessages = null;
			} else {
				if (mUploadMessage == null)
					return;
				Uri result = null;
				if (resultCode == Activity.RESULT_OK && data != null)
					result = data.getData();

				mUploadMessage.onReceiveValue(result);
				mUploadMessage = null;
			}
		}
	}

	protected WebChromeClient getChromeClient() {
		return new CustomWebChromeClient();
	}

	protected class CustomWebChromeClient extends WebChromeClient {

		@Override
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			// A callback still waiting is answered with null before it is replaced, so the page is
			// not left waiting for it.
			if (mUploadMessage != null)
				mUploadMessage.onReceiveValue(null);

			mUploadMessage = uploadMsg;
			startFileChooser();
		}

		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
			if (mUploadMessages != null)
				mUploadMessages.onReceiveValue(null);

			mUploadMessages = filePathCallback;
			startFileChooser();
			// Returning true tells the WebView that this code will answer the callback.
			return true;
		}
	}

	private void startFileChooser() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// Only images are offered; the page's accept type and chooser parameters are not used.
		intent.setType("image/*");

		Intent chooser = Intent.createChooser(intent, "File Chooser");
		startActivityForResult(chooser, FILE_CHOOSER_RESULT_CODE);
	}

	@Override
	protected void buildLayout(Bundle savedInstanceState) {
		setWebView((WebView) findViewById(R.id.webview), savedInstanceState);
	}

	public void setWebView(WebView webView, Bundle savedInstanceState) {
		mWebView = webView;

		// With no WebView the field stays null, and onPause and onResume skip it.
		if (mWebView == null) return;

		mWebView.getSettings().setDomStorageEnabled(true);
		// Subclasses can supply their own chrome client by overriding getChromeClient.
		mWebView.setWebChromeClient(getChromeClient());
		WebViewHelper.initWebView(webView, this, this);

		mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				// Any exception while registering or enqueuing is caught and dropped, so the page
				// stays as it was.
				try {
					// One registration serves every download of the screen; it ends with the screen.
					if (!downloadReceiverRegistered) {
						registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
						downloadReceiverRegistered = true;
					}
					DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
					request.allowScanningByMediaScanner();
					// The system notification stays visible while downloading and after
					// completion.
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
					downloadId = dm.enqueue(request);
				} catch (Exception e) {

				}
			}
		});

		// The saved page is restored first; loadData runs only on a fresh start or when the
		// restored state has no original URL, so a rotation keeps the current page.
		mWebView.restoreState(savedInstanceState);

		if (savedInstanceState == null || TextUtils.isEmpty(mWebView.getOriginalUrl())) loadData(mWebView);
	}

	public WebView getWebView() {
		return mWebView;
	}

	/**
	 * Возвращаем true, если при повороте перстраиваем webView в какое-то другое состояние(двухколоночное/одноколоночное)*/
	@Override
	public boolean fullRebuildRequired() {
		return false;
	}

	@Override
	public void onPageLoadFinished() {
	}

	/**
	 * Called from setWebView to put the first content into the WebView.
	 */
	public abstract void loadData(final WebView webView);
}
