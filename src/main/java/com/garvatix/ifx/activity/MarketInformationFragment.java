/*
 * Shows information about one market in a WebView inside a fragment; constructFragment creates it
 * with the market id stored in the fragment arguments. Outside prelogin mode, each onResume fills
 * a URL template from the controller with the market id, session, account, culture, username and
 * theme, then loads it. In prelogin mode a tappable label asking the user to log in is shown
 * instead. The fragment is its own load listener, so a finished page hides the spinner and ends
 * the load measurement.
 */
package com.garvatix.ifx.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.WebViewHelper;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.TradingApplication;

import java.net.URLEncoder;

public class MarketInformationFragment extends Fragment implements WebViewHelper.OnWebViewLoadListener {
    public final String TAG = getClass().getSimpleName();
    private WebView mWebView;
    private View indicator;
    private static final String MARKET_ID = "MARKET_ID";
    private int marketId;
    
    public static MarketInformationFragment constructFragment(int marketId) {
        MarketInformationFragment result = new MarketInformationFragment();
        // Arguments survive fragment recreation, unlike constructor parameters, and onCreate reads
        // the id back from them.
        Bundle args = new Bundle(1);
        args.putSerializable(MARKET_ID, marketId);
        result.setArguments(args);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creating the fragment drops every live market subscription held by the controller.
        Controller.getInstance().unsubscribeFromAllMarkets();
        marketId = (Integer) getArguments().getSerializable(MARKET_ID);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!Controller.getInstance().isPreloginMode()) {
            mWebView.setVisibility(View.VISIBLE);
            indicator.setVisibility(View.VISIBLE);
            // Reloaded on every resume, so the page reflects the current account and session each
            // time it reappears.
            loadData(mWebView);
        }
    }

    public void loadData(WebView webView) {
        Controller controller = Controller.getInstance();
        TradingApplication application = controller.getApplication();
        String currentAccountId = application.getSessionSettings().getCurrentAccountId();
        ApiTradingAccountDTO currentTradingAccount;
        // With no current account id the default account is used; when neither lookup finds an
        // account, the stored id goes into the URL unchanged.
        if (TextUtils.isEmpty(currentAccountId)) {
            currentTradingAccount = controller.getDefaultTradingAccout();
        } else {
            currentTradingAccount = controller.findTradingAccountById(currentAccountId);
        }
        if (currentTradingAccount != null) {
            currentAccountId = currentTradingAccount.getTradingAccountCode();
        }
        String url = controller.getMarketInfoUrl();
        // An invalid template loads nothing.
        if (!URLUtil.isValidUrl(url)) {
            return;
        } else {
            // Placeholders are replaced as plain text: for market 42, a template ending market={1}
            // becomes market=42. The market id and theme go in unencoded; the other values pass
            // through URLEncoder, which turns a space into a plus sign.
            url = url.replace("{1}", "" + marketId);
        }
        url = url.replace("{2}", URLEncoder.encode(controller.getSessionId()));
        url = url.replace("{3}", URLEncoder.encode(currentAccountId));
        url = url.replace("{4}", URLEncoder.encode(Controller.getCultureIdForLanguage(application.getApplicationLocale().getLanguage())));
        url = url.replace("{5}", URLEncoder.encode(((ThemeLanguageAwareActivity)getActivity()).getSessionSettings().getUsername()));
        url = url.replace("{6}", ActivityHelper.getTheme(getActivity()));
        Log.controller(TAG, String.format("Load market info for market: %d", marketId));
        webView.loadUrl(url);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.screen_market_information_pure, container, false);
        mWebView = (WebView) parentView.findViewById(R.id.webview);
        indicator = parentView.findViewById(R.id.indicator);
        TextView emptyLabel = (TextView) parentView.findViewById(R.id.emptyLabel);
        // In prelogin mode the web view and spinner stay hidden, and onResume skips loading as
        // well.
        if (Controller.getInstance().isPreloginMode()) {
            emptyLabel.setText(R.string.login_prompt_market_information);
            emptyLabel.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                ActivityHelper.showLoginPrompt((ThemeLanguageAwareActivity) getActivity());
              }
            });
            mWebView.setVisibility(View.GONE);
            indicator.setVisibility(View.GONE);
        } else {
            emptyLabel.setVisibility(View.GONE);
        }
        return parentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // Passing this as the listener routes finished loads to onPageLoadFinished. DOM storage
        // and zoom are set afterwards, on top of the helper's settings.
        WebViewHelper.initWebView( mWebView, (ThemeLanguageAwareActivity)getActivity(), this);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(false);
    }
    
    @Override
    public void onPageLoadFinished() {
        // The indicator is null only before onCreateView has run.
        if(indicator!= null){
        	indicator.setVisibility(View.GONE);
        }
        AppAnalyzer.stop( AppAnalyzer.KEY_MARKET_INFORMATION_LOAD);
    }
}
