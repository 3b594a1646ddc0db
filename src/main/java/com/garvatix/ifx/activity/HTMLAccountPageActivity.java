/*
 * Shows one of three account web pages, statements, personal details or funding, picked by the
 * "page" extra that makeIntent sets. loadData fills a controller-supplied URL template's numbered
 * placeholders with account, session, culture, theme and user values and loads it, or shows an
 * error dialog when the template is not a valid URL or no page is set. Cookie syncing runs between
 * resume and pause. The page reloads after a trading-account switch in multi-account mode, or
 * after a client-account switch otherwise.
 */
package com.garvatix.ifx.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.TradingApplication;

import java.net.URLEncoder;

public class HTMLAccountPageActivity extends WebViewActivity {
	public static final String TAG = "HTMLAccountPageActivity";
	
	public static final String PAGE_VIEW_STATEMENTS = "statements";
	public static final String PAGE_UPDATE_DETAILS = "personal_details";
	public static final String PAGE_ACCOUNT_FUNDING = "funding";
	
	private static final String PARAM_PAGE = "page";
	
	private String mPage;
	
	
	public static Intent makeIntent(Context context, String pageType) {
		Intent intent = new Intent(context, HTMLAccountPageActivity.class);
		intent.putExtra(PARAM_PAGE, pageType);
		// CLEAR_TOP reuses an existing instance in the task and drops the activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        CookieSyncManager.createInstance(this);
        LocalyticsUtils.tagPageViewedEvent("Statements");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
        CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void buildLayout(Bundle infoBundle) {
		mPage = getIntent().getStringExtra(PARAM_PAGE);
		
		super.buildLayout(infoBundle);
		
		int title;
		// Statements and any unlisted page name share one branch; only that branch also marks the
		// statements menu action as selected.
		switch (mPage) {
		case PAGE_ACCOUNT_FUNDING:
			title = R.string.account_funding;
			break;
		case PAGE_UPDATE_DETAILS:
			title = R.string.menu_update_details;
			break;
		case PAGE_VIEW_STATEMENTS:
		default:
			title = R.string.menu_view_statements;
			setActionSelected(R.id.menu_view_statements);
			break;
		}
		setTitle(title);
	}

	@Override
	protected boolean isCutMenu() {
		return false;
	}
	
	@Override
	public void loadData(WebView webView) {
		Controller controller = Controller.getInstance();
		TradingApplication app = controller.getApplication();

		// fall back to the default trading account when no current one is set
		String tradingAcct = controller.getCurrentTradingAccountCode();
		if (TextUtils.isEmpty(tradingAcct)) {
			ApiTradingAccountDTO dto = controller.getDefaultTradingAccout();
			if (dto != null) {
				tradingAcct = dto.getTradingAccountCode();
			}
		}

		String content = controller.getHtmlAccountPageLink();
		
		// Both a valid template URL and a page name are required; failing either shows the error
		// dialog and loads nothing.
		if (URLUtil.isValidUrl(content) && !TextUtils.isEmpty(mPage)) {
			// Placeholders: {1} trading account (empty if none found), {2} session id, {3} culture
			// id for the app language, {4} theme (not encoded), {5} user name, {6} literal
			// "false", {7} page name; "&isMobile=true" is then appended to the result.
			content = content
					.replace("{1}", URLEncoder.encode(tradingAcct == null ? "" : tradingAcct))
					.replace("{2}", URLEncoder.encode(controller.getSessionId()))
					.replace("{3}", URLEncoder.encode(Controller.getCultureIdForLanguage(app.getApplicationLocale().getLanguage())))
					.replace("{4}", ActivityHelper.getTheme(this))
					.replace("{5}", URLEncoder.encode(controller.getClientAccountUserName()))					
					.replace("{6}", "false")
					.replace("{7}", mPage)
					.concat("&isMobile=true")
				;

			Log.controller(TAG, String.format("Load account funding URL for page: %s", mPage));
			
			webView.loadUrl(content);
		} else {
			new CustomAlertDialogBuilder(this)
			.setLayout(R.layout.section_alert_dialog_ok)
			.setTitle(R.string.error)
			.setMessage(R.string.url_is_not_valid)
			.setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			})
			.show();
		}
	}

	@Override
	public void tradingAccountSwitched(String tradingAcctCode) {
		super.tradingAccountSwitched(tradingAcctCode);
		
        // Trading switches reload only in multi-account mode, while clientAccountSwitched reloads
        // only outside it, so each mode reacts to exactly one kind of switch.
        if (getController().isMultipleAccount()) {
            loadData(getWebView());
        }
	}
	
	@Override
	public void clientAccountSwitched(String clientAcctCode) {
		super.clientAccountSwitched(clientAcctCode);
		
        if (!getController().isMultipleAccount()) {
            loadData(getWebView());
        }
	}
	
    @Override
    public void onPageLoadFinished() {
        super.onPageLoadFinished();
        AppAnalyzer.stop(getAnalyzeKey());
    }

    /**
     * Maps the intent's page extra to a timing key, read afresh from the intent rather than mPage;
     * a page outside the three constants yields null.
     */
    public AppAnalyzer.GroupKey getAnalyzeKey() {
    	String page = getIntent().getStringExtra(HTMLAccountPageActivity.PARAM_PAGE);
    	
		AppAnalyzer.GroupKey key = null;
		switch (page) {
			case HTMLAccountPageActivity.PAGE_ACCOUNT_FUNDING:
				key = AppAnalyzer.KEY_ACCOUNT_FOUNDING;
				break;
			case HTMLAccountPageActivity.PAGE_VIEW_STATEMENTS:
				key = AppAnalyzer.KEY_VIEW_STATEMENT;
				break;
			case HTMLAccountPageActivity.PAGE_UPDATE_DETAILS:
				key = AppAnalyzer.KEY_UPDATE_DETAILS;
				break;
		}
		return key;
    }
}
