/*
 * Shows a web page whose URL and title come from intent extras, built on RestoreWebActivity.
 * loadData loads the stored url into the given WebView. A flag extra switches to a chrome client
 * that copies the page's HTML title into the screen title. The back key goes to WebViewHelper
 * first, and the options menu is swapped for the login menu.
 */
package com.garvatix.ifx.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.WebViewHelper;

public class WebViewActivity extends RestoreWebActivity {


    /**
     * Intent extra keys: URL and TITLE are read as strings, ACTION as an int, and USE_HTML_TITLE
     * as a boolean.
     */
    public static final String URL = "com.garvatix.ifx.activity.WebViewActivity.URL";
    public static final String TITLE = "com.garvatix.ifx.activity.WebViewActivity.TITLE";
    public static final String ACTION = "com.garvatix.ifx.activity.WebViewActivity.ACTION";
    public static final String USE_HTML_TITLE = "com.garvatix.ifx.activity.WebViewActivity.USE_HTML_TITLE";


    protected String url;

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        setContentView(R.layout.screen_web_view);

        Bundle bundleExtra = getIntent().getExtras();
        // With no extras at all, url stays null and no title is set.
        if (bundleExtra != null) {
            String title = bundleExtra.getString(TITLE);
            url = bundleExtra.getString(URL);
            setTitle(title);
        }

        super.buildLayout(savedInstanceState);

        // setActionSelected is called only when the caller supplied ACTION, so the 0 default is
        // never used for a missing extra.
        if (getIntent().hasExtra(ACTION)) {
            setActionSelected(getIntent().getIntExtra(ACTION, 0));
        }
    }

    @Override
    protected WebChromeClient getChromeClient() {
        // USE_HTML_TITLE defaults to false, so the base chrome client is used unless the caller
        // asks for HTML titles.
        if (getIntent() != null && getIntent().getBooleanExtra(USE_HTML_TITLE, false)) {
            return new TitleWebChromeClient();
        } else {
            return super.getChromeClient();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        // Short-circuit: the default key handling runs only when WebViewHelper reports that it did
        // not handle the key.
        return WebViewHelper.onKeyDown(keyCode, getWebView()) || super.onKeyDown(keyCode, ev);
    }

    protected class TitleWebChromeClient extends RestoreWebActivity.CustomWebChromeClient {
        protected TitleWebChromeClient() {
            super();
        }

        @Override
        public void onReceivedTitle(WebView webView, String title) {
            super.onReceivedTitle(webView, title);
            // Null or empty page titles are ignored, so the title from the intent stays in place.
            if (!TextUtils.isEmpty(title)) {
                setTitle(title);
            }
        }
    }


    @Override
    public void loadData(WebView webView) {
        webView.loadUrl(url);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // isCutMenu returns true here, so the login menu is always used; a subclass returning
        // false falls through to the base menu.
        if (isCutMenu()) {
            ActivityHelper.createLoginMenu(this, menu);
            return true;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    protected boolean isCutMenu() {
        return true;
    }
}
