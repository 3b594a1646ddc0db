/*
 * Account application screen. It loads a sign-up web page chosen by brand and region, keeps the
 * inactivity timer stopped while the screen is shown, and records which registration steps the
 * user reached by matching the URLs of loaded pages. When the activity stops, the four step flags
 * are reported to LocalyticsUtils.
 */
package com.garvatix.ifx.activity;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;

import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.WebViewHelper;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;

public class ApplyForAccountActivity extends RestoreWebActivity implements WebViewHelper.OnRegistrationPageLoadListener {

    /**
     * Step flags are only ever set to true, by onRegistrationPageLoaded, and are never reset while
     * this instance lives.
     */
    private boolean isAccountInfoAdded;
    private boolean isAddressInfoAdded;
    private boolean isTradingExperienceAdded;
    private boolean isSignatureSubmitted;

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        setContentView(R.layout.screen_apply_for_account);
        super.buildLayout(savedInstanceState);
        setTitle(R.string.create_an_account);
    }

    @Override
    public void setWebView(WebView webView, Bundle savedInstanceState) {
        super.setWebView(webView, savedInstanceState);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
    }

    @Override
    public void loadData(WebView webView) {
        String url = "";
        // For the forexcom brand, the address depends on Common.getForexRegion(): regions 0 to 4
        // each map to a fixed page, and the app-user query flag is then appended.
        if (Common.isTargetBrand("forexcom")) {
            switch (Common.getForexRegion()) {
                case 0:
                    url = "https://application.broker.example/en-uk/step/1";
                    break;
                case 1:
                    url = "https://application.broker.example/en-us/step/1";
                    break;
                case 2:
                    url = "https://apply.broker.example/gcjp/1";
                    break;
                case 3:
                    url = "https://application.broker.example/cn-uk/step/1";
                    break;
                case 4:
                    url = "https://application.broker.example/en-ca/step/1";
                    break;
            }
            url += "?isappuser=true";
        } else {
            // Other brands read the address from the theme's WhiteLabel applyForAccountUrl
            // attribute, and the TypedArray is recycled once it has been read.
            TypedArray a = obtainStyledAttributes(R.styleable.WhiteLabel);
            url = a.getString(R.styleable.WhiteLabel_applyForAccountUrl);
            a.recycle();
        }
        webView.loadUrl(url);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ActivityHelper.createLoginMenu(this, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after super.onResume(), so for this lifecycle step the timer ends up stopped.
        stopInactivityTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopInactivityTimer();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys go to WebViewHelper first; the activity handles a key only when the helper returns
        // false.
        return WebViewHelper.onKeyDown(keyCode, getWebView()) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPageLoadFinished() {
        super.onPageLoadFinished();
        AppAnalyzer.stop(AppAnalyzer.KEY_CREATE_ACCOUNT_LOAD);
    }

    @Override
    public void onRegistrationPageLoaded(String url) {
        // Each step is matched in two path spellings; e.g. ".../en-uk/step/3" sets
        // isAddressInfoAdded. The else-if chain sets at most one flag per call, and a URL matching
        // none of them changes nothing.
        if (url.contains("/step/2") || url.contains("/step2")) {
            isAccountInfoAdded = true;
        } else if (url.contains("/step/3") || url.contains("/step3")) {
            isAddressInfoAdded = true;
        } else if (url.contains("/step/4") || url.contains("/step4")) {
            isTradingExperienceAdded = true;
        } else if (url.contains("/ThankYou") || url.contains("/thank-you")) {
            isSignatureSubmitted = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Sent on every stop, so leaving and returning produces another event carrying the
        // accumulated flags.
        LocalyticsUtils.tagRegistrationStartedEvent(isAccountInfoAdded, isAddressInfoAdded,
                isTradingExperienceAdded, isSignatureSubmitted);
    }
}
