/*
 * Shows the same market-information page as a full activity, using the market id from an
 * ApiMarketInformationDTO passed in the intent. It builds the URL from the controller's template
 * the same way the fragment does. Unlike the fragment, it reads the username and theme from this
 * activity. It reloads the page on every resume while the DTO is present.
 */
package com.garvatix.ifx.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.TradingApplication;

import java.net.URLEncoder;

public class MarketInformationLiteActivity extends RestoreWebActivity {
    private ApiMarketInformationDTO info;
    
    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        // Read before the base layout is built and used on each resume; a missing extra leaves
        // info null, and then nothing is loaded.
        info = (ApiMarketInformationDTO) getIntent().getSerializableExtra("com.garvatix.ifx.intent_extra.market_info");
        setContentView(R.layout.screen_market_information_lite);
        // setContentView runs before the base buildLayout, and getWebView is only called after
        // that base call returns.
        super.buildLayout(savedInstanceState);
        getWebView().setBackgroundColor(Color.TRANSPARENT);

        setTitle(R.string.market_information);
        enableAccountButton(false);
    }

    @Override
    public void loadData(WebView webView) {
        int marketId = info.getMarketId();
        Controller controller = Controller.getInstance();
        TradingApplication application = controller.getApplication();
        String currentAccountId = application.getSessionSettings().getCurrentAccountId();
        ApiTradingAccountDTO currentTradingAccount;
        if (TextUtils.isEmpty(currentAccountId)) {
            currentTradingAccount = controller.getDefaultTradingAccout();
        } else {
            currentTradingAccount = controller.findTradingAccountById(currentAccountId);
        }
        if (currentTradingAccount != null) {
            currentAccountId = currentTradingAccount.getTradingAccountCode();
        }
        String url = controller.getMarketInfoUrl();
        if (!URLUtil.isValidUrl(url)) {
            return;
        } else {
            // Same placeholder order as the fragment: {1} market id, {2} session, {3} account
            // code, {4} culture id, {5} username, {6} theme.
            url = url.replace("{1}", "" + marketId);
        }
        url = url.replace("{2}", URLEncoder.encode(controller.getSessionId()));
        url = url.replace("{3}", URLEncoder.encode(currentAccountId));
        url = url.replace("{4}", URLEncoder.encode(Controller.getCultureIdForLanguage(application.getApplicationLocale().getLanguage())));
        url = url.replace("{5}", URLEncoder.encode(getSessionSettings().getUsername()));
        url = url.replace("{6}", ActivityHelper.getTheme(this));
        Log.controller( TAG, String.format( "Load market info for market: %d", marketId));
        webView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (info != null) {
            loadData( getWebView());
        }
    }

    @Override
    public void onPageLoadFinished() {
        // The base handling runs first, and then the market-information load measurement is
        // stopped.
        super.onPageLoadFinished();
        AppAnalyzer.stop( AppAnalyzer.KEY_MARKET_INFORMATION_LOAD);
    }
}
