package com.garvatix.ifx.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.InactivityTask;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.LogoutListener;
import com.garvatix.ifx.util.Common;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Blank activity that logs the user out and then
 * returns to the sign in screen.
 */
public class FakeStartupActivity extends ThemeLanguageAwareActivity implements LogoutListener {

	private Timer timer;
	private TimerTask task;

	@Override
	public void loggedOut() {

		getController().setNotAuthenticated();
		
		// The task is null when loggedOut runs straight from onResume. Cancelling it stops the
		// 5-second fallback from calling loggedOut a second time after the logout callback has
		// already arrived.
		if (task != null) {
			task.cancel();
		}

		// Jump to the sign in screen
		Intent newIntent = new Intent(this, CityIndexActivity.class);

		// unless the app is being killed, log in automatically when "auto-resume" is selected
		// remember me (as well as auto-resume must be set)
		if (!getIntent().hasExtra("com.garvatix.ifx.intent_extra.kill_app")) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			boolean rememberMe = preferences.getBoolean(
					"preference_remember_me", false);
			if (preferences.getBoolean("preference_auto_resume_login", false) && rememberMe) {
				newIntent.putExtra("com.garvatix.ifx.intent_extra.auto_login", true);
			}
		}
		
		// With CLEAR_TOP, if CityIndexActivity is already in the task, every activity above it,
		// this one included, is removed.
		newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		startActivity(newIntent);
		finish();
	}

	private void initApplicationFromPreferences() {
        Common.setApplicationLocale(this, PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("preference_language", getResources().getString(R.string.default_locale)));
	}
	
	@Override
	protected boolean showIntroDialog() {
		return false;
	}
	
	@Override
	protected void showMarketSearchOverlay() {
	}
	
	@Override
	protected void buildLayout(Bundle infoBundle) {		
		
		// this activity should not set up action bar tabs
		useExtNavigation = false;
	}	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {         
        useAutoGATracking = false;
        super.onCreate(savedInstanceState);
        // A relaunch from recents replays the old intent, kill_app extra and all. The
        // LAUNCHED_FROM_HISTORY check stops that replay from killing the app again.
        if(getIntent().hasExtra("com.garvatix.ifx.intent_extra.kill_app") && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
			loggedOut();
			finish();
		}
        if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			// as user is just opened app from icon it should not go back to this activity
			// if it is on top of the task stack
        	if(Controller.getInstance().isConnected()) {
        		finish();
        		return;
        	}
        }
    }
	
	@Override
	protected void onResume() {
		super.onResume();

		// The listener is registered only while resumed. onPause sets it back to null.
		getController().setLogoutListener(this);
		
		InactivityTask.setTimedOut(false);
        Common.setApplicationLocale(this, PreferenceManager.getDefaultSharedPreferences(this).getString("preference_language", getResources().getString(R.string.default_locale)));
		initApplicationFromPreferences();
		
        // If still authenticated, request the logout and schedule loggedOut after 5000 ms as a
        // fallback. The TimerTask runs on the timer's own thread, not the UI thread.
        if (getController().isAuthenticated()) {
			// also need to set a task that will be run after 5 seconds
			getController().logOut();
					
			task = new TimerTask() {
				@Override
				public void run() {
					loggedOut();
				}
			};

			timer = new Timer("FakeStartupActivityTimer");
			timer.schedule(task, 5000);
			
		} else {
			loggedOut();
		}
	}

	
	@Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        
        if(getIntent().hasExtra("com.garvatix.ifx.intent_extra.kill_app")) {
			loggedOut();
			finish();
		}
	}
	
	@Override
	protected void onPause() {
		getController().setLogoutListener(null);
		
		// Cancelling drops the pending fallback, so loggedOut cannot fire while paused. purge
		// removes the cancelled task from the queue.
		if(timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		
		super.onPause();
	}
    
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

	
}
