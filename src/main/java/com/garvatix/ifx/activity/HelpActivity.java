/*
 * Loads the controller's help URL into the base web view, sets the help title and selected action,
 * and ends help-load timing when the page finishes loading.
 */
package com.garvatix.ifx.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.util.AppAnalyzer;

public class HelpActivity extends WebViewActivity {
	
	@Override
	protected void buildLayout(Bundle infoBundle) {
		super.buildLayout(infoBundle);
		setTitle(R.string.menu_help);

		setActionSelected(R.id.menu_help);
	}
	
	@Override
	public void loadData(WebView webView) {		
		String url = getController().getHelpUrl();
        
        webView.loadUrl(url);		
	}

    @Override
    public void onPageLoadFinished() {
        super.onPageLoadFinished();
        AppAnalyzer.stop(AppAnalyzer.KEY_HELP);
    }

	@Override
	protected boolean isCutMenu() {
		return false;
	}
}
