/*
 * Shows a live chat page in a WebView that outlives the activity. The view is held in a static
 * soft reference and built on a MutableContextWrapper, so each new instance rebinds the same view
 * to itself instead of reloading the chat. buildLayout passes the cached view, or null, to
 * setWebView, which either creates and loads a new view or reattaches the existing one. onDestroy
 * detaches the view and points its context at the application. The page-finished callback
 * refreshes the end-chat menu item, which is shown only while the session page is loaded.
 */
package com.garvatix.ifx.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.MutableContextWrapper;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.garvatix.Log;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.JavascriptClosingActivityInterface;
import com.garvatix.ifx.activity.helper.WebViewHelper;

import java.lang.ref.SoftReference;

public class LiveChatWebActivity extends ThemeLanguageAwareActivity implements WebViewHelper.OnWebViewLoadListener {

	private Menu mMenu;
	private String url;

    public static final String TITLE = "com.garvatix.ifx.activity.WebViewActivity.TITLE";
    public static final String URL = "com.garvatix.ifx.activity.WebViewActivity.URL";

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        setContentView(R.layout.screen_chat_web_view);

        Bundle extras = getIntent().getExtras();
        if( extras != null) {
            String tempTitle = extras.getString(TITLE);
            url = extras.getString(URL);
            setTitle(tempTitle);
        }
        // getWebView returns null on first use or after the soft reference was cleared, so
        // setWebView creates a fresh view in that case and reuses the cached one otherwise.
        setWebView(getWebView());

        setActionSelected( R.id.menu_live_chat);
        // This runs after the title taken from the extras, so the chat menu string is the title
        // that ends up shown.
        setTitle( getString( R.string.menu_chat));
    }
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        //add menu items
		ActivityHelper.createLiveChatMenu( this, menu);
		// Kept so checkMenuVisibility, which onPageLoadFinished calls again, can toggle the
		// end-chat item after the page changes.
		mMenu = menu;
    	checkMenuVisibility();
    	return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    WebView webView = getWebView();
	    if( webView == null) {
	        return false;
	    }
	    if( item.getItemId() == R.id.action_end_chat) {
            // A javascript: URL runs the script inside the current page rather than replacing it,
            // so the page can end the session before the view navigates away.
            webView.loadUrl("javascript:CloseChatSession();");
	        if( webView.canGoBack()) {
	            webView.goBack();
	        } else {
	            // With no history left, the shared reference is cleared, so the next instance
	            // builds a fresh view and loads the start URL again instead of reusing the ended
	            // chat.
	            mWebView.clear();
	            finish();
	        }
	        item.setVisible(false);
	    	return true;
	    } else {
	    	return super.onOptionsItemSelected(item);
	    }
	}

	protected static final CharSequence SESSION_STARTED_URL = "https://www.livehelpnow.net/lhn/lc.aspx";
	/**
	 * Static and soft, so the view survives activity recreation but can still be reclaimed by the
	 * garbage collector under memory pressure, after which getWebView yields null.
	 */
	private static SoftReference<WebView> mWebView;

	public void setWebView( WebView webView) {
		// Detaches the view from any earlier parent first, because a view can have only one parent
		// and the addView call below would throw otherwise.
		removeWebView( webView);
		if( webView == null) {
			// The wrapper lets the context be swapped later, which the reuse branch and onDestroy
			// rely on through their casts.
			webView = new WebView(new MutableContextWrapper(this));
			mWebView = new SoftReference<WebView>( webView);
            webView.setWebChromeClient(new WebChromeClient());
            initLiveChatWebView(webView, this, this);

            webView.loadUrl(url);
		} else {
			((MutableContextWrapper) webView.getContext()).setBaseContext(this);
			// The cast just above holds because every view stored here was created on a
			// MutableContextWrapper. The client and bridge are installed again because onDestroy
			// replaced them.
			initLiveChatWebView(webView, this, this);
            // No new load is started on reuse, so no page-finished event will come to hide the
            // progress indicator.
            findViewById(R.id.indicator).setVisibility(View.GONE);
		}
        LinearLayout topLayout = (LinearLayout) findViewById( R.id.webviewlayout);
        // Index 0 places the web view before any other children of the layout.
        topLayout.addView( webView, 0);
        ViewGroup.LayoutParams params = webView.getLayoutParams();
        params.height = ViewGroup.LayoutParams.FILL_PARENT;
        params.width = ViewGroup.LayoutParams.FILL_PARENT;
        webView.setLayoutParams( params);
        webView.setVisibility(View.VISIBLE);
	}
	
	private void removeWebView( WebView webView) {
		if( webView != null) {
			webView.setVisibility(View.GONE);
			if( webView.getParent() != null) {
				((ViewGroup)webView.getParent()).removeView( webView);
			}
		}
	}

	private void checkMenuVisibility() {
		if( mMenu == null) {
			return;
		}
		WebView webView = getWebView();
		//show the end chat action only while a chat session page is open
		ActivityHelper.showMenuItem( R.id.action_end_chat, mMenu, webView != null
				&& !TextUtils.isEmpty(webView.getUrl())
				&& webView.getUrl().contains(SESSION_STARTED_URL));
	}

	public void onPageLoadFinished() {
		checkMenuVisibility();
        findViewById(R.id.indicator).setVisibility(View.GONE);
	}

	public WebView getWebView() {
		return (mWebView == null) ? null : mWebView.get();
	}
	
	@Override
	protected void onDestroy() {
		// Detaches the view and unbinds it from this activity. The static reference is kept so the
		// next instance can reuse it.
		WebView webView = getWebView();
		removeWebView( webView);
		// Pointing the context at the application keeps the retained view from holding on to the
		// destroyed activity.
		if( webView != null) {
			((MutableContextWrapper) webView.getContext()).setBaseContext(getApplicationContext());
			// The plain client and the removed bridge drop the anonymous client and interface that
			// captured this activity; setWebView installs new ones when the view is reused.
			webView.setWebViewClient(new WebViewClient());
			webView.removeJavascriptInterface("Android");
		}
		super.onDestroy();
	}
	
	
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	public void initLiveChatWebView(WebView webView, final ThemeLanguageAwareActivity activity, final WebViewHelper.OnWebViewLoadListener listener) {
		webView.setWebViewClient(new WebViewClient() {

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				WebViewHelper.showErrorDialog(description, activity);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			public void onPageFinished(WebView view, String url) {
				// Only session pages notify the listener, so the menu check runs when a chat is
				// open, while the indicator is hidden after every page.
				if( url.contains( SESSION_STARTED_URL) && listener != null) {
					listener.onPageLoadFinished();
				}
                activity.findViewById(R.id.indicator).setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
                activity.findViewById(R.id.indicator).setVisibility(View.VISIBLE);
				Log.d(activity.TAG, "Loading page");
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				// The load is refused outright; the dialog only informs the user, and both of its
				// exits close the activity.
				handler.cancel();
				new CustomAlertDialogBuilder( activity)
				.setLayout(R.layout.section_alert_dialog_ok)
				.setTitle(R.string.error)
				.setMessage(R.string.notification_error_ssl_cert_invalid)
				.setPositiveButton(R.id.dialogButtonOk, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						handler.cancel();
						activity.finish();
					}
				}).show();
			}

		});

        WebSettings webSettings = webView.getSettings();
        // Pages are always fetched from the network rather than the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);

        // Exposes a bridge object to page scripts under the name Android; onDestroy removes it by
        // that same name.
        webView.addJavascriptInterface(new JavascriptClosingActivityInterface(activity), "Android");
	}

	@Override
	public boolean isDoNothing() {
		return true;
	}
}
