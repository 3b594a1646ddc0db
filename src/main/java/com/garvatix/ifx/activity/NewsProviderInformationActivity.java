/*
 * Shows a static information screen about the news provider, reached with an up arrow that returns
 * to the previous screen. The session check runs on creation, and the options menu hides the email
 * item.
 */
package com.garvatix.ifx.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;

public class NewsProviderInformationActivity extends ThemeLanguageAwareActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityHelper.checkIfSessionAlive(this);
	}
		
	@Override
	protected void buildLayout(Bundle savedInstanceState) {
		setContentView(R.layout.screen_news_provider_information);
	    setTitle(R.string.news_provider_information_title);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	@Override
	protected void prepareOptionsMenu(Menu menu) {
		super.prepareOptionsMenu(menu);
		// The email action is hidden because this screen has nothing to send.
		ActivityHelper.showMenuItem(R.id.menu_email, menu, false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow acts like the back button instead of starting a parent activity.
			onBackPressed();
		    return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
}
