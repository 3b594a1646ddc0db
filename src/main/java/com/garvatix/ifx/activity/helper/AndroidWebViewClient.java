package com.garvatix.ifx.activity.helper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvatix.Log;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;

/**
 * Shows the R.id.indicator view while a page loads. Also forwards load, error and PDF events for
 * WebViewHelper.
 */
class AndroidWebViewClient extends WebViewClient{

	private final WebViewHelper.OnWebViewLoadListener listener;
	private final ThemeLanguageAwareActivity activity;
	
	AndroidWebViewClient(ThemeLanguageAwareActivity activity, final WebViewHelper.OnWebViewLoadListener onPageLoadFinishedListener) {
		super();
		this.activity = activity;
		this.listener = onPageLoadFinishedListener;
	}

	@Override
	public void onPageStarted(final WebView view, String url, Bitmap favicon) {
		// Show Progress
		View fullscreenReference = activity.findViewById(R.id.indicator);
		if (fullscreenReference != null) {
			fullscreenReference.setVisibility(View.VISIBLE);
		}
		Log.d(activity.TAG, "Loading page");
		super.onPageStarted(view, url, favicon);
	}
	
	
	@Override
	public void onPageFinished(final WebView view, final String url) {
		// Hide Progress
		View fullscreenReference = activity.findViewById(R.id.indicator);
		if (fullscreenReference != null) {
			fullscreenReference.setVisibility(View.GONE);
		}
		
		// Route the page's window.close() to the activity's JavaScript bridge
		view.loadUrl("javascript:window.close=function(){Android.closeActivity();}");
		
		// Call parent method
		super.onPageFinished(view, url);
		// If an onPageLoadFinishedListener has been set, let's invoke the callback
		if (listener != null) {
			listener.onPageLoadFinished();
			// The generic callback fires first. Registration listeners then also get the loaded
			// URL.
			if (listener instanceof WebViewHelper.OnRegistrationPageLoadListener) {
				((WebViewHelper.OnRegistrationPageLoadListener) listener).onRegistrationPageLoaded(url);
			}
		}
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		WebViewHelper.showErrorDialog(description, activity);
		super.onReceivedError(view, errorCode, description, failingUrl);
	}
	
	@Override
	public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
		// The base WebViewClient cancels the request. The dialog tells the user why the page
		// stopped.
		super.onReceivedSslError(view, handler, error);
		WebViewHelper.showErrorDialog(activity.getString(R.string.notification_error_ssl_cert_invalid), activity);
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		// Catch the url if it's a PDF and open it in an external viewer
		if (url.endsWith("pdf")) {
			try {
				// Use a native PDF reader if available
				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW) {{
					setDataAndType(Uri.parse(url), "application/pdf");
				}});
			} catch (Exception e) {
				// Use online Google PDF viewer if no native PDF reader is installed
				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW) {{
					setData(Uri.parse("https://drive.google.com/viewerng/viewer?embedded=true&url=" + url));
				}});
			}
			// Returning true stops the WebView itself from loading the URL.
			return true;
		}
		return false;
	}
}
