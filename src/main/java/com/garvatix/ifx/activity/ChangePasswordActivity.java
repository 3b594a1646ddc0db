/*
 * Lets a user change their password by entering the old password, the new one and a confirmation,
 * then sending the old and new values to the shared Controller. Typing and focus changes in the
 * three fields both run updateButtonsState, which re-validates, updates the inline error texts and
 * enables or disables the buttons. The "had focus" flags hold back errors until a field has been
 * visited and left, or until submit is pressed. The Controller reports back through the
 * ChangePasswordListener callbacks only while this screen is registered between onResume and
 * onPause. When the Controller says a password change is required, a successful change carries the
 * login on instead of just clearing the form.
 */
package com.garvatix.ifx.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiChangePasswordResponseDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.CheckableProgressDialog;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.ChangePasswordListener;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.ErrorFrameLayout;

public class ChangePasswordActivity extends ThemeLanguageAwareActivity implements ChangePasswordListener {
	
	private EditText newPasswordEditText;
	private EditText reenterPasswordEditText;
	private EditText oldPasswordEditText;
	private CheckableProgressDialog dialog;
	private Button submitButton;
	private Button clearButton;
	
	private PasswordTextWatcher passwordTextWatcher;
	private PasswordFocusChangeListener focusChangeListener;
	/**
	 * Set only after a field has gained and then lost focus, or by submit. Until then
	 * enteredDataIsValid shows no length or match error for that field.
	 */
	private boolean oldPasswordHadFocus = false;
	private boolean newPasswordHadFocus = false;
	private boolean reenterPasswordHadFocus = false;
	/**
	 * True after the server rejects the old password. Editing the old-password field or a later
	 * success resets it.
	 */
	private boolean incorrectOldPassword = false;
	private ErrorFrameLayout newPasswordContainer;
	private ErrorFrameLayout reenterPasswordContainer;
	private ErrorFrameLayout oldPasswordContainer;
	private TextInputLayout newPasswordInputLayout;
	private TextInputLayout reenterPasswordInputLayout;
	private TextInputLayout oldPasswordInputLayout;

	@Override
	protected void buildLayout(Bundle savedInstanceState) {
		this.setContentView(R.layout.screen_change_password);
		
		// Created before setUpEditTexts because that method attaches these same instances to all
		// three fields.
		passwordTextWatcher = new PasswordTextWatcher();
		focusChangeListener = new PasswordFocusChangeListener();
		
		setUpEditTexts();
		setUpButtons();
		// Needs both the fields and the buttons to exist, so it must run after both setup calls.
		// With empty fields this disables both buttons.
		updateButtonsState();
		
		if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
		
		setTitle(R.string.change_password_title);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// While a forced change is pending the inactivity timer is stopped, so the user is not
		// timed out of this screen.
		if( getController().getPasswordChangeRequired() )
		{
			stopInactivityTimer();
		}
        // Paired with the unregister in onPause, so change-password results are delivered only
        // while this screen is in the foreground.
        Controller.getInstance().setChangePasswordListener(this);
	}
	
	@Override
	public void onBackPressed() {
		// Backing out of a forced change releases the network, and the caller gets RESULT_CANCELED
		// rather than a request to continue logging in.
		if( getController().getPasswordChangeRequired() )
		{
			getController().releaseNetwork();
		}
		
		this.setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();

		Controller.getInstance().setChangePasswordListener(null);
	}
	
	@Override
	public void handleException(ApiException apiException, byte res) {
		dismissProgressDialog();
		super.handleException(apiException, res);
	}
	
	@Override
	protected void showMarketSearchOverlay()
	{
		if( ! getController().getPasswordChangeRequired() )
		{
			super.showMarketSearchOverlay();
		}
	}
	
	@Override
	protected boolean showIntroDialog()
	{
		if( ! getController().getPasswordChangeRequired() )
		{
			super.showIntroDialog();
		}
		
		// Always returns false, whether or not the parent's intro dialog was shown.
		return false;
	}
	
	@Override
	public void onSuccessfulChangePassword(ApiChangePasswordResponseDTO ChangePasswordResponseDTO) {
		dismissProgressDialog();
		
		if (ChangePasswordResponseDTO.getIsPasswordChanged()) {
			// In the forced-change case the fields are not cleared here, because the dialog's OK
			// handler reads the new password from its field later.
			boolean continueLogoutProcess = getController().getPasswordChangeRequired();
			showResponseDialog(R.string.change_password_success, continueLogoutProcess);
			
			if( ! continueLogoutProcess )
			{
				cancelRememberMe();
				clear();
			}
			
			incorrectOldPassword = false;
		} else {
			showResponseDialog(R.string.change_password_failure, false);
		}
	}

	@Override
	public void onFailureChangePassword(ApiException exception) {
		dismissProgressDialog();
		
		// Error code 4010 is handled as a wrong old password. The error is shown inline through
		// enteredDataIsValid, whose return value is ignored here, and submit is disabled until the
		// next state update.
		if (exception.getErrorCode() == 4010) {
			incorrectOldPassword = true;
			submitButton.setEnabled(false);
			enteredDataIsValid();
		} else {
			showResponseDialog(R.string.change_password_failure, false);
		}
	}
	
	private void setUpEditTexts()
	{
		oldPasswordEditText = (EditText) findViewById(R.id.oldPassword);
		oldPasswordEditText.addTextChangedListener(passwordTextWatcher);
		oldPasswordEditText.setOnFocusChangeListener(focusChangeListener);
		
		newPasswordEditText = (EditText) findViewById(R.id.newPassword);
		newPasswordEditText.addTextChangedListener(passwordTextWatcher);
		newPasswordEditText.setOnFocusChangeListener(focusChangeListener);

		newPasswordContainer = (ErrorFrameLayout) findViewById(R.id.newPasswordContainer);
		reenterPasswordContainer = (ErrorFrameLayout) findViewById(R.id.reenterPasswordContainer);
		oldPasswordContainer = (ErrorFrameLayout) findViewById(R.id.oldPasswordContainer);

		newPasswordInputLayout = (TextInputLayout) findViewById(R.id.newPasswordInputLayout);
		reenterPasswordInputLayout = (TextInputLayout) findViewById(R.id.reenterPasswordInputLayout);
		oldPasswordInputLayout = (TextInputLayout) findViewById(R.id.oldPasswordInputLayout);

		reenterPasswordEditText = (EditText) findViewById(R.id.reenterPassword);
		reenterPasswordEditText.addTextChangedListener(passwordTextWatcher);
		reenterPasswordEditText.setOnFocusChangeListener(focusChangeListener);
		reenterPasswordEditText.setOnEditorActionListener(new DoneActionListener());
	}
	
	private void setUpButtons()
	{
		submitButton = (Button) findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
        	   submit();
           }
        });
        
        clearButton = (Button) findViewById(R.id.clearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
        	   clear();
           }
        });
	}
	
	private void updateButtonsState()
	{
		submitButton.setEnabled(enteredDataIsValid());
		clearButton.setEnabled(anyTextWasEntered());
	}
	
	/**
	 * Besides returning whether the form can be submitted, this updates visible state. It shows
	 * the password-visibility toggle only for non-empty fields and sets or clears each container's
	 * error text.
	 */
	private boolean enteredDataIsValid() {
		boolean valid = true;
		String oldPassword = oldPasswordEditText.getText().toString();
		String newPassword = newPasswordEditText.getText().toString();
		String confirmedNewPassword = reenterPasswordEditText.getText().toString();
		oldPasswordInputLayout.setPasswordVisibilityToggleEnabled(!TextUtils.isEmpty(oldPassword));
		newPasswordInputLayout.setPasswordVisibilityToggleEnabled(!TextUtils.isEmpty(newPassword));
		reenterPasswordInputLayout.setPasswordVisibilityToggleEnabled(!TextUtils.isEmpty(confirmedNewPassword));
		if (!validatePasswordSize(oldPassword) && oldPasswordHadFocus) {
			oldPasswordContainer.setErrorText(getString(R.string.change_password_length_failure));
			valid = false;
		} else if(incorrectOldPassword) {
            oldPasswordContainer.setErrorText(getString(R.string.change_password_incorrect_password));
        } else {
			oldPasswordContainer.setErrorText(null);
		}

		if (!validatePasswordSize(newPassword) && newPasswordHadFocus) {
			newPasswordContainer.setErrorText(getString(R.string.change_password_length_failure));
			valid = false;
		} else {
			newPasswordContainer.setErrorText(null);
		}

		if (!validatePasswordSize(confirmedNewPassword) && reenterPasswordHadFocus) {
			reenterPasswordContainer.setErrorText(getString(R.string.change_password_length_failure));
			valid = false;
		} else if (!newPassword.equals(confirmedNewPassword) && newPasswordHadFocus && reenterPasswordHadFocus) {
			reenterPasswordContainer.setErrorText(getString(R.string.change_password_do_not_match_failure));
			valid = false;
		} else {
			reenterPasswordContainer.setErrorText(null);
		}

		// Empty fields block submission even when no error is displayed. For example, on a fresh
		// form, valid stays true but this returns false.
		if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmedNewPassword)) {
			return false;
		}

		return valid;
	}
	
	/**
	 * Rejects blank and spaced values and anything shorter than six characters. For example,
	 * "abcdef" passes, while "abcde", "abc def" and "      " all fail.
	 */
	private boolean validatePasswordSize(String password)
	{
		return !TextUtils.isEmpty(password.trim()) && !password.contains(" ") && password.length() >= 6;
	}
	
	private boolean anyTextWasEntered()
	{
		boolean oldPasswordEmpty = TextUtils.isEmpty(oldPasswordEditText.getText().toString());
		boolean newPasswordEmpty = TextUtils.isEmpty(newPasswordEditText.getText().toString());
		boolean confirmedNewPasswordEmpty = TextUtils.isEmpty(reenterPasswordEditText.getText().toString());
		
		return !oldPasswordEmpty || !newPasswordEmpty || !confirmedNewPasswordEmpty;
	}
	
	private void submit() {
		/* Set all fields as touched, so it shows error if needed */
		oldPasswordHadFocus = true;
		newPasswordHadFocus = true;
		reenterPasswordHadFocus = true;
		updateButtonsState();
		
		// Runs the validation a second time after updateButtonsState. Only a fully valid form
		// shows the spinner and sends the request.
		if (enteredDataIsValid()) {
			String oldPassword = oldPasswordEditText.getText().toString();
			String newPassword = newPasswordEditText.getText().toString();

			Common.hideKeyboard(this);
			showProgressDialog();
			Controller.getInstance().requestChangePassword(oldPassword, newPassword);
		}
	}
	
	private void clear()
	{
		incorrectOldPassword = false;
		oldPasswordHadFocus = false;
		// Clearing the tag means the focus listener must see the field gain focus again before it
		// can mark the field as visited.
		oldPasswordEditText.setTag(null);
		// setText fires the text watcher, which re-runs updateButtonsState. The explicit button
		// disabling at the end then leaves both buttons off.
		oldPasswordEditText.setText("");
		oldPasswordEditText.setCompoundDrawables(null, null, null, null);
		oldPasswordEditText.clearFocus();
		
		newPasswordHadFocus = false;
		newPasswordEditText.setTag(null);
		newPasswordEditText.setText("");
		newPasswordEditText.setCompoundDrawables(null, null, null, null);
		newPasswordEditText.clearFocus();
		
		reenterPasswordHadFocus = false;
		reenterPasswordEditText.setTag(null);
		reenterPasswordEditText.setText("");
		reenterPasswordEditText.setError(null, null);
		reenterPasswordEditText.setCompoundDrawables(null, null, null, null);
		reenterPasswordEditText.clearFocus();
		
		submitButton.setEnabled(false);
		clearButton.setEnabled(false);
	}
	
	/**
	 * Called only from the dialog's OK handler in the forced-change path. It saves the new
	 * password only if "remember password" is on, and otherwise removes any saved password.
	 */
	private void updatePreferences() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean rememberPass = sharedPreferences.getBoolean("preference_remember_pass", false);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if(rememberPass) {
			String password = newPasswordEditText.getText().toString();
			editor.putString("preference_password", password);
		} else {
			editor.remove("preference_password");
		}
		editor.commit();
	}

	/**
	 * Used after a voluntary change. It turns off remember-password and auto-resume login, deletes
	 * the stored password and records that the password was changed.
	 */
	private void cancelRememberMe() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("preference_password_was_changed", true);
		editor.putBoolean("preference_auto_resume_login", false);
		editor.putBoolean("preference_remember_pass", false);
		editor.remove("preference_password");
		editor.commit();
	}

	private void showProgressDialog()
	{
		// Cancels any spinner that is still open, so only one is ever referenced by the dialog
		// field.
		if (dialog != null)
        { 
            dialog.cancel();
        }
        
        dialog = new CheckableProgressDialog(this); 
        dialog.setMessage(getResources().getString(R.string.please_wait));        
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();
	}
	
	private void dismissProgressDialog()
	{
		if (dialog != null) {
            dialog.cancel();
        }
	}
	
	/**
	 * With continueLoginProcess true, OK stores the new password in the session settings, clears
	 * the change-required flag, updates preferences and finishes with RESULT_OK plus the
	 * continueLoginProcess extra. With false, OK only dismisses the dialog.
	 */
	private void showResponseDialog(int message, final boolean continueLoginProcess) {
		CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
		builder.setLayout(R.layout.section_alert_dialog_ok).setMessage(message).setNeutralButtonText(R.string.ok).setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if( continueLoginProcess )
				{
					getSessionSettings().setPassword(newPasswordEditText.getText().toString());
					getController().setPasswordChangeRequired(false);
					updatePreferences();
					
					Intent intent = getIntent();
					intent.putExtra("continueLoginProcess", true);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		}).show();
	}
	
	/**
	 * Uses each field's tag as a "has been focused" marker: gaining focus sets it, and losing
	 * focus while it is set marks the field as visited.
	 */
	private class PasswordFocusChangeListener implements View.OnFocusChangeListener
	{
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) 
		{
			if (v.equals(oldPasswordEditText))
			{			
				if (hasFocus)
				{
					oldPasswordEditText.setTag(true);
				}
				else if (oldPasswordEditText.getTag() != null)
				{
					oldPasswordHadFocus = true;
				}
			} 
			else if (v.equals(newPasswordEditText))
			{			
				if (hasFocus)
				{
					newPasswordEditText.setTag(true);
				}
				else if (newPasswordEditText.getTag() != null)
				{
					newPasswordHadFocus = true;
				}
			} 
			else if (v.equals(reenterPasswordEditText))
			{			
				if (hasFocus)
				{
					reenterPasswordEditText.setTag(true);
				}
				else if (reenterPasswordEditText.getTag() != null)
				{
					reenterPasswordHadFocus = true;
				}
			}
			
			// Runs on every focus change, so errors for a field appear as soon as the user leaves
			// it.
			updateButtonsState();
		}
		
	}
	
	private class PasswordTextWatcher implements TextWatcher
	{

		@Override
		public void afterTextChanged(Editable s) 
		{/* Do nothing */}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{/* Do nothing */}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			// Compares by identity with the old field's Editable to tell which field changed. Any
			// edit there drops the incorrect-old-password error.
			if (s == oldPasswordEditText.getText())
			{
				incorrectOldPassword = false;
			}
			updateButtonsState();
		}
		
	}

	/**
	 * Attached only to the confirmation field, so finishing that field from the keyboard submits
	 * the form.
	 */
	private class DoneActionListener implements TextView.OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
			// Fires on the Done or Next action, or on a hardware key's ACTION_DOWN. The matching
			// key-up event does not submit a second time.
			if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
				submit();
			}

			// Returning false leaves the event unconsumed, so the keyboard's default handling
			// still runs after submit.
			return false;
		}
	}
}
