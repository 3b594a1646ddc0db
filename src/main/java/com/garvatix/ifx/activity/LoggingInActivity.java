/*
 * Drives the login screen: onCreate starts the login on the shared controller with the prelogin
 * flag read from the intent, and arms a 30-second timeout that abandons the attempt. The
 * controller reports back through the listener callbacks, which route to a password change, a
 * two-factor screen or the initial screen. onActivityResult resumes the login after either of
 * those sub-screens returns. Listeners are registered in onResume and dropped on pause, back,
 * destroy or error, and a received exception is kept so onResume can show it again.
 */
package com.garvatix.ifx.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;

import com.garvatix.ciapi.core.dto.Additional2FAMethodsDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.controller.AppMetric;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.LoginListener;
import com.garvatix.ifx.controller.listener.LoginProgressListener;

import java.util.Timer;
import java.util.TimerTask;

public class LoggingInActivity extends ThemeLanguageAwareActivity implements LoginListener,LoginProgressListener {
    public static final String EXTRA_PRELOGIN = "extra_prelogin";
	private ApiException exception;
	private boolean wasException = false;
	/**
	 * Stored together with the exception so onResume can replay handleException with the same pair
	 * when the activity comes back.
	 */
	private byte errorType;

	/**
	 * 30 seconds, in milliseconds.
	 */
	private static final long TIMEOUT = 30 * 1000;
	private static final int CHANGE_PASSWORD_REQUEST_CODE = 0;
	private static final int TWO_FA_REQUEST_CODE = 1;
	private ProgressBar progress;
	private TimerTask timeoutTask;
    private Timer timer;
	public static final String CONTINUE_LOGIN_PROCESS = "continueLoginProcess"; 


	@Override
	public void updateLoginScreen() {
		// Cancelled before any branch runs, so a success that arrives near the deadline does not
		// also trigger the timeout redirect.
		timeoutTask.cancel();
		if (getController().getPasswordChangeRequired()) {
			Intent intent = new Intent(this, ChangePasswordActivity.class);
			startActivityForResult(intent,CHANGE_PASSWORD_REQUEST_CODE);
		} else {
			// When started for a result, the activity only reports success to its caller.
			// Otherwise it opens the initial screen itself, but only while in the foreground,
			// since onResume does that once connected.
			if (getCallingActivity() != null) {
				setResult( RESULT_OK);
				finish();
			} else if( !isPaused()) {
                startInitialScreen();
			}
		}
	}

	@Override
	public void _2FAuthRequired(String _2FAToken,Additional2FAMethodsDTO[] _2FAMethods) {
		timeoutTask.cancel();
		// The token and methods are saved in session settings so the invalid-code dialog in logIn
		// can reopen this screen without the controller sending them again.
		getSessionSettings().set2FAToken(_2FAToken);
		getSessionSettings().setAdditional2FAMethods(_2FAMethods);
		Intent intent = new Intent(this, TwoFAAuthActivity.class);
		intent.putExtra("_2FAToken", _2FAToken);
		intent.putExtra("_2FAMethods", _2FAMethods);

		startActivityForResult(intent,TWO_FA_REQUEST_CODE);
	}


	@Override
	protected void buildLayout(Bundle savedInstanceState) {
		useExtNavigation = false;
		setContentView(R.layout.screen_logging_in);
		this.progress = (ProgressBar) findViewById(R.id.progress);
		// Determinate with a maximum of 100, so updateLoginProgress can map a fraction straight to
		// a percentage.
		progress.setIndeterminate(false);
		progress.setMax(100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == CHANGE_PASSWORD_REQUEST_CODE){
			if(resultCode == RESULT_OK){
				if (data != null) {
					boolean continueLoginProcess = data.getBooleanExtra(CONTINUE_LOGIN_PROCESS, false);
					if (continueLoginProcess) {
						// Only a result that carries the continue flag resumes the login; a result
						// without the flag, or any other result code, closes the activity.
						getController().processLogin(false, true);
					} else {
						finish();
					}
				}
			}else{
				finish();
			}

		}else if (requestCode == TWO_FA_REQUEST_CODE){
			if(resultCode == RESULT_OK){
				if (data != null) {
					// The earlier timeout was cancelled when the two-factor screen opened, so
					// verifying the code gets a reset bar and a new 30-second window.
					progress.setProgress(0);
					startTimeoutTask();
					getController().processLogin(false, true, data.getStringExtra("_2FAVerifyCode"));
				} else {
					finish();
				}
			}else{
				finish();
			}
		}
	}

	/**
	 * Overridden without calling super, so whatever the base activity does on user interaction is
	 * skipped on this screen.
	 */
	@Override
	public void onUserInteraction() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Already connected, for example when login finished while in the background, so it goes
		// straight on, to the password change first while the server still requires it.
		if (Controller.getInstance().isConnected()) {
			if (getController().getPasswordChangeRequired()) {
				if (!isFinishing()) {
					updateLoginScreen();
				}
			} else {
				startInitialScreen();
			}
		} else {
			stopInactivityTimer();
			// After an error the listeners stay unregistered, and the stored error is shown again
			// instead.
			if(!wasException){
				Controller.getInstance().setLoginListener(this);
				Controller.getInstance().setLoginProgressListener(this);
			}else{
				super.handleException(exception, errorType);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Only the login listener is cleared here, because onPause already cleared the progress
		// listener.
		Controller.getInstance().setLoginListener(null);
        if( timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopInactivityTimer();
        Controller.getInstance().setLoginProgressListener(null);
	}

	@Override
	public void onBackPressed() {
		Controller.getInstance().setLoginListener(null);
        getSessionSettings().setViaPrelogin(false);
		// Backing out abandons the login: the prelogin flag is reset and the network released
		// before the timer is stopped.
		getController().releaseNetwork();
        if( timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
		super.onBackPressed();
	}



	@Override
	protected boolean showIntroDialog() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        boolean isPrelogin = false;
        if( intent != null) {
            try {
                // Any failure while reading the extra leaves isPrelogin false.
                isPrelogin = intent.getBooleanExtra(EXTRA_PRELOGIN, false);
            } catch( Exception ex) {}
        }

		Controller.getInstance().processLogin(isPrelogin, false);
		getController().startPerformanceMeasuring(AppMetric.Type.LOGIN);
		startTimeoutTask();
	}

	private void startTimeoutTask() {
        // A cancelled Timer cannot schedule again, so the old one is stopped and each call creates
        // a new Timer.
        if( timer != null) {
            timer.cancel();
            timer.purge();
        }
        if( timeoutTask != null) {
            timeoutTask.cancel();
        }
		timeoutTask = new TimerTask(){
			// Runs on the timer's own thread after TIMEOUT. It releases the network, reopens
			// CityIndexActivity with the login_timeout extra while clearing the activities above
			// it, and closes this screen.
			public void run(){
				Intent intent = new Intent(LoggingInActivity.this, CityIndexActivity.class);
				getController().releaseNetwork();
				intent.putExtra("com.garvatix.ifx.intent_extra.login_timeout", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				LoggingInActivity.this.finish();
			}
		};

        timer = new Timer("LoggingInActivityTimer");
        timer.schedule( timeoutTask, TIMEOUT);
	}

	@Override
	public void updateLoginProgress(float progressVal) {
		// Scales the fraction to the bar: with a maximum of 100, 0.42 becomes 42.
		progress.setProgress((int) (progressVal * progress.getMax()));
	}

	@Override
	public void handleException(ApiException e, byte errorType) {
		// Clearing the listener and the timer stops later callbacks and the timeout redirect from
		// acting on a failed login.
		Controller.getInstance().setLoginListener(null);
        if( timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

		// Recorded so onResume shows this error again instead of registering listeners.
		wasException = true;
		this.exception = e;
		this.errorType = errorType;
		super.handleException(e, errorType);
	}

	@Override
	public void logIn(int msgId, String message) {
		// 10: the entered two-factor authentication code was rejected
		if (msgId == 10) {
			// The timeout is stopped while the user reads the dialog. OK reopens the two-factor
			// screen with the saved token and methods, and cancelling closes this screen.
			timeoutTask.cancel();
			new CustomAlertDialogBuilder(this)
			.setLayout(R.layout.section_alert_dialog_ok)
			.setTitle(R.string.error)
			.setMessage(getString(R.string.auth_code_was_not_valid_message))
			.setPositiveButton(R.id.dialogButtonOk, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_2FAuthRequired(getSessionSettings().get2FAToken(), getSessionSettings().getAdditional2FAMethods());
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			}).setCancelable(true).show();
		} else {
			super.logIn(msgId, message);
		}
	}	


	@Override
	protected void showMarketSearchOverlay() {
	}

	@Override
	protected boolean shouldClearQueueInOnPause() {
		return false;
	}

	private void startInitialScreen() {
        // finish removes this screen from the back stack, so back does not return to it.
        startActivity( ActivityHelper.getIntentForInitialScreen(this));
        finish();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}
}
