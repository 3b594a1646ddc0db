/*
 * Web-view screen for adding or withdrawing funds. It fills the page URL template with the session
 * id, trading account code and username, then loads the page. When the page finishes loading, it
 * stops the add-funds timing in AppAnalyzer.
 */
package com.garvatix.ifx.activity;

import android.text.TextUtils;
import android.webkit.WebView;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.AppAnalyzer;

import java.net.URLEncoder;

public class AddWithdrawFunds extends WebViewActivity {

    @Override
    public void onPageLoadFinished() {
        super.onPageLoadFinished();
        AppAnalyzer.stop(AppAnalyzer.KEY_ADD_FUNDS);
    }

    @Override
    public void loadData(WebView webView) {
        // Nothing is loaded when no URL template is set.
        if (!TextUtils.isEmpty(url)) {
            Controller controller = Controller.getInstance();
            String tradingAccountCode = controller.getCurrentTradingAccountCode();
            // Falls back to the default trading account when no current one is set. If both are
            // absent, an empty string replaces {1}.
            if (TextUtils.isEmpty(tradingAccountCode)) {
                final ApiTradingAccountDTO tradingAccout = controller.getDefaultTradingAccout();
                if (tradingAccout != null) {
                    tradingAccountCode = tradingAccout.getTradingAccountCode();
                }
            }
            // Each value is URL-encoded before it replaces its placeholder; e.g. with the template
            // "...&a={1}" and account code "A 1", the result is "...&a=A+1".
            final String url = this.url
                    .replace("{0}", URLEncoder.encode(Controller.getInstance()
                            .getSessionId()))
                    .replace("{1}", URLEncoder.encode(tradingAccountCode == null ? "" : tradingAccountCode))
                    .replace("{2}",
                            URLEncoder.encode(getSessionSettings().getUsername()));
            // log the URL template only, the filled-in URL carries the session id
            Log.controller(TAG, String.format("Try to add/withdraw funds using URL: %s", this.url));
            webView.loadUrl(url);

        }
    }
}
