/*
 * Opens a demo-account sign-up page in a web view, choosing the page from the current brand and
 * region. Two named brands each map five region codes to a fixed page, and any other brand reads
 * the page from a themed attribute. The inactivity timer is stopped on both resume and pause, so
 * this screen does not run it, and the end of a page load closes the timing measurement for this
 * screen.
 */
package com.garvatix.ifx.activity;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;

public class OpenDemoAccountActivity extends RestoreWebActivity {
	
	@Override
	protected void buildLayout(Bundle savedInstanceState) {
		setContentView(R.layout.screen_open_demo_account);
	    super.buildLayout(savedInstanceState); 
	    setTitle(R.string.open_demo_account);
	}
	
    public void loadData(WebView webView) {
        String url = "";
        // Region codes 0 to 4 each select one page; a code outside that range leaves url at its
        // initial value.
        if(Common.isTargetBrand("forexcom")){
        	switch(Common.getForexRegion()) {
        		case 0:
        			url = "https://www.brand-a.example/en-uk/open-mobile-app-demo-uk";
        			break;
        		case 1:
        			url = "https://www.brand-a.example/en-us/open-mobile-app-demo";
        			break;
        		case 2:
        			url = "https://www.brand-a.example/jp/open-demo-account/";
        		    break;
        		case 3:
        			url = "https://www.brand-a.example/uk/cns/faq_account.html#5";
        			break;
                case 4:
                    url = "https://www.brand-a.example/en-ca/open-mobile-app-demo";
                    break;
        	}        	
        }
        else if(Common.isTargetBrand("cityindex")){
        	switch(Common.getCityIndexRegion()) {
        		case 0:
        			url = "https://www.brand-b-uk.example/demo-account/";
        		    break;
        		case 1:
        			url = "https://www.brand-b-au.example/demo-account/";
        			break;
        		case 2:
        			url = "https://www.brand-b-sg.example/demo-account/";
        			break;
        		case 3:
        			url = "https://www.brand-b-ae.example/ar/education/demo-account/";
        			break;
        		case 4:
        			url = "https://www.brand-b-ae.example/en/education/demo-account/";
        			break;
        	}        	
        }
        else {
	        // Other brands take the page from the theme's WhiteLabel attribute, and the TypedArray
	        // is recycled as soon as the value is read.
	        TypedArray a = obtainStyledAttributes(R.styleable.WhiteLabel);
	        url = a.getString(R.styleable.WhiteLabel_url_open_demo_account);
	        a.recycle();
        }
        webView.loadUrl(url);
    }
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	// Replaces the usual menu with the login menu and always shows it.
    	ActivityHelper.createLoginMenu(this, menu);
    	    	
    	return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // Stopped here as well as in onPause, so returning to this page does not leave an
        // inactivity timeout running while the user fills in the form.
        stopInactivityTimer();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
        stopInactivityTimer();
	}
	
	@Override
	public void onPageLoadFinished() {
		super.onPageLoadFinished();
		AppAnalyzer.stop(AppAnalyzer.KEY_OPEN_DEMO_ACCOUNT_LOAD);
	}
	
}
