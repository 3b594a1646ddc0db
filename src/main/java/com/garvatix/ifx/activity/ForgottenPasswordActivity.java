/*
 * Shows the password-recovery web page, choosing its address from the server preference and the
 * brand, then appending in-app, theme and locale query parameters. The inactivity timer is stopped
 * on both resume and pause, and onUserInteraction is empty. Load timing for the page is ended in
 * onPageLoadFinished.
 */
package com.garvatix.ifx.activity;

import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.webkit.WebView;

import com.garvatix.Log;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;

public class ForgottenPasswordActivity extends RestoreWebActivity {
    private final String liveForgottenPasswordUrl 		= "https://trade.example/forgottenpassword/forgottenpassword.aspx";
    private final String liveForgottenPasswordUrlForex 	= "https://trade.example/forgottenpassword/password.aspx";
    private final String preprodForgottenPasswordUrl 	= "https://qa.example/forgottenpassword/forgottenpassword.aspx";

    @Override
    protected void buildLayout(Bundle infoBundle) {
        setContentView(R.layout.screen_forgotten_password);
        super.buildLayout(infoBundle);
        setTitle(R.string.forgotten_password_title);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ActivityHelper.createLoginMenu(this, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        stopInactivityTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopInactivityTimer();
    }

    @Override
    public void loadData(WebView webView) {
        String url = getUrl();
        webView.loadUrl(url);
        Log.controller(TAG, String.format("Load forgotten password url: %s", url));
    }

    @Override
    public void onUserInteraction() {
        // do nothing
    }

    @Override
    public void onPageLoadFinished() {
        super.onPageLoadFinished();
        AppAnalyzer.stop(AppAnalyzer.KEY_FORGOTTEN_PASSWORD_LOAD);
    }

    /**
     * An empty or production server preference selects the live page, with a separate live page
     * for the forexcom brand; the preprod server selects the preprod page; any other server
     * returns an empty string, which loadData then passes to loadUrl as is.
     */
    private String getUrl() {
        String prodServer = getString(R.string.prod_server);
        String preprodServer = getString(R.string.preprod_server);

        // use server preference instead of derived server
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String serverUrl = preferences.getString("preference_server", "");

        StringBuilder urlBuilder = new StringBuilder();
        final boolean isForex = Common.isTargetBrand("forexcom");
        if (TextUtils.isEmpty(serverUrl) || prodServer.equals(serverUrl)) {
            urlBuilder.append(isForex ? liveForgottenPasswordUrlForex : liveForgottenPasswordUrl);
        } else if (preprodServer.equals(serverUrl)) {
            urlBuilder.append(preprodForgottenPasswordUrl);
        } else {
            return "";
        }
        // This parameter always comes first, so every later one can start with "&".
        urlBuilder.append("?inapp=true");

        // The theme parameter is added only when the current theme defines a white-label name; a
        // null name also counts as empty here.
        if (!TextUtils.isEmpty(getThemeName())) {
            urlBuilder.append("&theme=").append(getThemeName());
        }

        String appLocale = Controller.getInstance().getApplication().getApplicationLocale().getLanguage();
        String country = Controller.getCountryForLanguage(appLocale);
        // Non-forex brands send a locale only for non-English languages: language "de" with
        // country "AT" gives "&cu=de-AT", "de" with no country gives "&cu=de", and "en" adds
        // nothing.
        if (!isForex) {
            if (!"en".equals(appLocale)) {
                urlBuilder.append("&cu=")
                        .append(appLocale);

                if (!TextUtils.isEmpty(country)) {
                    urlBuilder.append("-").append(country);
                }
            }
        } else {
            // Forex always sends cu: region 2 gives "jp", region 3 gives "zh", and every other
            // region gives "en".
            final int region = Common.getForexRegion();
            urlBuilder.append("&cu=");
            switch (region) {
                case 2:
                    urlBuilder.append("jp");
                    break;
                case 3:
                    urlBuilder.append("zh");
                    break;
                default:
                    urlBuilder.append("en");
                    break;
            }
        }

        return urlBuilder.toString();
    }

    /**
     * Reads wl_theme_name from the current theme's WhiteLabel attributes, returning "" if the
     * lookup throws; the finally block recycles the TypedArray in either case.
     */
    private String getThemeName() {
        TypedArray a = obtainStyledAttributes(R.styleable.WhiteLabel);
        String themeName = "";
        try {
            themeName = a.getString(R.styleable.WhiteLabel_wl_theme_name);
        } catch (Exception ex) {
        } finally {
            a.recycle();
        }
        return themeName;
    }
}
