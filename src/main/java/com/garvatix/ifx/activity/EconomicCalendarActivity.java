/*
 * Shows the economic calendar page in a WebViewActivity, loading the URL held in CommonController
 * and titling the screen from it. Web settings are set before the superclass stores the view, and
 * the analytics timer for the calendar stops when the page finishes loading.
 */
package com.garvatix.ifx.activity;

import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.util.AppAnalyzer;

public class EconomicCalendarActivity extends WebViewActivity {

	@Override
	protected void buildLayout(Bundle savedInstanceState) {
		super.buildLayout(savedInstanceState);

		setTitle(CommonController.calendarTitle);

		setActionSelected(R.id.menu_economic_calendar);
	}

	@Override
	public void setWebView(WebView webView, Bundle savedInstanceState) {

		// Popup windows, wide viewport and overview mode must be on before the superclass attaches
		// the view.
		if (webView != null) {
			final WebSettings settings = webView.getSettings();
			settings.setLoadWithOverviewMode(true);
			settings.setUseWideViewPort(true);

			// allow pages to open popup windows
			settings.setSupportMultipleWindows(true);
		}

		super.setWebView(webView, savedInstanceState);
	}

	@Override
	public void loadData(WebView webView) {
		webView.loadUrl(CommonController.calendarUrl);
	}

	@Override
	public void onPageLoadFinished() {
		super.onPageLoadFinished();
		AppAnalyzer.stop(AppAnalyzer.KEY_ECONOMIC_CALENDAR);
	}

	@Override
	protected void prepareOptionsMenu(final Menu menu) {
		super.prepareOptionsMenu(menu);
		// The email menu item is hidden on this screen.
		ActivityHelper.showMenuItem(R.id.menu_email, menu, false);
	}

	@Override
	protected boolean isCutMenu() {
		return false;
	}

}
