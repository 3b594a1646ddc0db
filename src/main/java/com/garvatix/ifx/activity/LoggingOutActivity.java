/*
 * Logs the user out and then quits the application, either when the controller reports the logout
 * done or when a 5-second fallback timer fires, whichever comes first. The connection state is set
 * and the listener registered before logOut is called, so a quick reply still reaches loggedOut.
 */
package com.garvatix.ifx.activity;

import android.os.Bundle;
import android.view.Menu;

import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.listener.LogoutListener;

import java.util.Timer;
import java.util.TimerTask;

public class LoggingOutActivity extends ThemeLanguageAwareActivity implements LogoutListener {

	private Timer timer = new Timer( "LoggingOutActivityTimer");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -4: logging out connection state
		getController().setCurrConnectionState((byte) -4);
		getController().setLogoutListener(this);
		getController().logOut();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				quitApplication();
			}
		};
		// Fallback of 5000 ms in case loggedOut does not arrive first.
		timer.schedule(timerTask, 5000);
	}

	@Override
	public void quitApplication() {
        // Both the timer task and loggedOut can call this. Taking the timer under the lock makes
        // only the first call cancel the timer and quit.
        Timer t;
        synchronized (this) {
            t = timer;
            timer = null;
        }
        if( t == null) {
            return;
        }
		LocalyticsUtils.tagCustomerLoggedOut();
        t.cancel();
        t.purge();
        super.quitApplication();
	}

	@Override
	protected void buildLayout(Bundle savedInstanceState) {
		useExtNavigation = false;
		setContentView( R.layout.screen_logging_out);
	}
	
	@Override
	protected void onDestroy() {
		getController().setLogoutListener(null);
		// Uses the same lock as quitApplication, so a task that fires after this finds the timer
		// null and does not quit.
		synchronized (this) {
			if( timer != null) {
				timer.cancel();
				timer = null;
			}
		}
		super.onDestroy();
	}

	@Override
	protected boolean showIntroDialog() {
		return false;
	}

	@Override
	protected void showMarketSearchOverlay() {
	}

	@Override
	public void loggedOut() {
		getController().setLogoutListener(null);
		quitApplication();
	}
	
	/**
	 * Empty body, so back cannot interrupt the logout.
	 */
	@Override
	public void onBackPressed() {
		
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}
}
