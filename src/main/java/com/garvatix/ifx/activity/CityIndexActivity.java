/*
 * Runs the login screen. It loads saved remember-me choices and credentials from the default
 * shared preferences into the form, and keeps the login button and remember-me checkbox in step
 * with the typed text. It writes the text back to preferences whenever a field or the remember-me
 * choice changes. A login, whether from typed, auto-login or prelogin credentials, stores the
 * credentials in the session settings and hands over to LoggingInActivity. That activity is
 * started for result with code 9001 when this screen was itself started for result. onCreate can
 * skip the form and log in straight away from saved credentials, and onResume refreshes the server
 * spinner and shows either a timeout dialog or an update check.
 */
package com.garvatix.ifx.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.garvatix.Log;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.InactivityTask;
import com.garvatix.ifx.adapter.ServerListAdapter;
import com.garvatix.ifx.controller.ConnectionManager;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.VersionInformationListener;
import com.garvatix.ifx.gcm.GCM;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.ButtonEx;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered with the controller as the version-information listener while resumed. Handles clicks
 * for the login, apply-for-account, view-markets and open-demo-account views.
 */
public class CityIndexActivity extends ThemeLanguageAwareActivity implements VersionInformationListener, View.OnClickListener {
    private EditText login;
    private EditText password;
    private Spinner servers;
    private Button loginButton;
    private ViewFlipper flipper;
    /**
     * Set once the user starts a login or prelogin, and never cleared in this class, so a version
     * callback that arrives afterwards shows no update dialog.
     */
    private boolean loginButtonWasClicked = false;
    private TextView viewMarketsButton;
    private View applyForAccountButton;
    private View openDemoAccount;
    private CheckBox rememberMe;
    private View forgottenPasswordView;
    /**
     * Kept so that onResume can tell whether a timeout dialog from an earlier resume is still
     * showing, and does not stack a second one on top of it.
     */
    private AlertDialog timeoutDialog;
    /**
     * True only while enableButtonIfPossible changes the checkbox from code, so the checkbox
     * listener ignores those changes and neither opens its warning dialog nor rewrites
     * preferences.
     */
    private boolean updatingRememberMe = false;

    /**
     * Starts this activity for result. If user was redirected to login page and entered
     * credentials <code>Activity#onActivityResult(int, int, Intent)</code> should be
     * invoked with requestCode 9000 and resultCode <code>RESULT_OK</code>
     */
    public static void startForResult(final Activity activity) {
        final Intent intent = new Intent(activity, CityIndexActivity.class);
        // A login started from here ends in onActivityResult with code 9001; on RESULT_OK this
        // screen sets RESULT_OK and finishes, so the caller gets the result for code 9000.
        activity.startActivityForResult(intent, 9000);
    }

    @Override
    public void onBackPressed() {
        // Closes the screen directly without calling the superclass handler.
        finish();
    }

    @Override
    public void onClick(View v) {
        // Compares the clicked view with the fields assigned in buildLayout; a view that matches
        // none of them does nothing.
        if (v.equals(loginButton)) {
            AppAnalyzer.start(AppAnalyzer.KEY_LOG_IN);
            Controller.getInstance().clearPriceAlertsManager();
            loginButtonWasClicked = true;
            // Saves the current field text under the remember-me flags before the same text is
            // copied into the session settings.
            synchronizePreferences();
            getSessionSettings().setUsername(login.getText().toString());
            getSessionSettings().setPassword(password.getText().toString());
            // False marks credentials the user typed, so proceedWithLogin records a remember-me
            // tracking event first.
            proceedWithLogin(false);
        } else if (v.equals(applyForAccountButton)) {
            TrackingUtils.sendApplyForAccountEvent(Controller.getInstance().getLegalPartyUniqueReference());
            // One resource flag chooses between the browser and the in-app screen, and the
            // demo-account branch below reads the same flag.
            if (getResources().getBoolean(R.bool.load_apply_for_account_in_browser)) {
                TypedArray ta = obtainStyledAttributes(R.styleable.WhiteLabel);
                String applyForAccountUrl = ta.getString(R.styleable.WhiteLabel_applyForAccountUrl);
                ta.recycle();
                ActivityHelper.startActivityIfAllow(this, new Intent(Intent.ACTION_VIEW, Uri.parse(applyForAccountUrl)));
            } else {
                AppAnalyzer.start(AppAnalyzer.KEY_CREATE_ACCOUNT_LOAD);
                startActivity(new Intent(this, ApplyForAccountActivity.class));
            }
        } else if (v.equals(viewMarketsButton)) {
            AppAnalyzer.start(AppAnalyzer.KEY_TRY_OUR_APP);
            TrackingUtils.sendTryOurAppEvent(Controller.getInstance().getLegalPartyUniqueReference());
            loginButtonWasClicked = true;
            // Only debuggable builds read prelogin credentials from two preferences, and only when
            // both are non-empty; otherwise control falls through to the theme values below.
            if ((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String login = sharedPreferences.getString("preference_prelogin_user_name", null);
                String password = sharedPreferences.getString("preference_prelogin_user_password", null);
                if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) {
                    getSessionSettings().setUsername(login);
                    getSessionSettings().setPassword(password);
                    proceedWithLogin(true);
                    return;
                }
            }
            // The theme attributes supply the prelogin username and password used by the
            // view-markets path.
            TypedArray ta = obtainStyledAttributes(R.styleable.WhiteLabel);
            getSessionSettings().setUsername(ta.getString(R.styleable.WhiteLabel_wl_prelogin_user));
            getSessionSettings().setPassword(ta.getString(R.styleable.WhiteLabel_wl_prelogin_password));
            // True marks a prelogin: no remember-me event is sent, and LoggingInActivity receives
            // extra_prelogin set to true.
            proceedWithLogin(true);
            ta.recycle();
        } else if (v.equals(openDemoAccount)) {
            TrackingUtils.sendOpenDemoAccountEvent(Controller.getInstance().getLegalPartyUniqueReference());
            if (getResources().getBoolean(R.bool.load_apply_for_account_in_browser)) {
                TypedArray ta = obtainStyledAttributes(R.styleable.WhiteLabel);
                String openDemoAccountUrl = ta.getString(R.styleable.WhiteLabel_url_open_demo_account);
                ta.recycle();
                ActivityHelper.startActivityIfAllow(this, new Intent(Intent.ACTION_VIEW, Uri.parse(openDemoAccountUrl)));
            } else {
                AppAnalyzer.start(AppAnalyzer.KEY_OPEN_DEMO_ACCOUNT_LOAD);
                startActivity(new Intent(this, OpenDemoAccountActivity.class));
            }
        }
    }

    /**
     * Reverts remember me checkbox to neutral state
     */
    private void cancelRemeberMeDialog() {
        // Clears all three flags, including preference_password_was_changed, so later edits
        // restore the checkbox from a plain false.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        editor.putBoolean("preference_remember_me", false);
        editor.putBoolean("preference_remember_pass", false);
        editor.putBoolean("preference_password_was_changed", false);
        editor.commit();

        // Unchecking from code is not guarded by updatingRememberMe, so the listener's unchecked
        // branch runs and writes the same two flags again before synchronizing.
        rememberMe.setChecked(false);
        synchronizePreferences();
    }

    /**
     * Mirrors the field text into preferences according to the flags. Both flags set stores login
     * and password; remember_me alone stores the login and drops the password; with remember_me
     * false both are removed whatever remember_pass says.
     */
    private void synchronizePreferences() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean rememberMe = pref.getBoolean("preference_remember_me", false);
        boolean rememberPass = pref.getBoolean("preference_remember_pass", false);
        SharedPreferences.Editor editor = pref.edit();
        if (rememberPass) {
            editor.putString("preference_password", password.getText().toString());
        } else {
            editor.remove("preference_password");
        }
        if (rememberMe) {
            editor.putString("preference_login", login.getText().toString());
        } else {
            editor.remove("preference_login");
            // The password is dropped here as well, so the remember_pass flag on its own never
            // keeps a stored password.
            editor.remove("preference_password");
        }
        // commit writes synchronously, so a login started right after this call sees the updated
        // values.
        editor.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActivityHelper.createLoginMenu(this, menu);
        return true;
    }

    @Override
    protected void showMarketSearchOverlay() {}

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        setContentView(R.layout.screen_main);
        flipper = (ViewFlipper) findViewById(R.id.flipper);
        // While an auto-login is pending with lastError at -1, the form stays hidden; onCreate may
        // hand over to the login screen at once, and onResume shows the form again once the extra
        // is gone.
        if (getIntent().hasExtra("com.garvatix.ifx.intent_extra.auto_login") && lastError == -1) {
            flipper.setVisibility(View.INVISIBLE);
        }
        applyForAccountButton = findViewById(R.id.applyForAccount);
        View applyForAccountSection = findViewById(R.id.applyForAccountSection);

        openDemoAccount = findViewById(R.id.openDemoAccount);

        viewMarketsButton = (TextView) findViewById(R.id.viewMarkets);

        final TypedArray ta = obtainStyledAttributes(R.styleable.WhiteLabel);
        // The attribute defaults to true, so the section stays visible when a theme does not set
        // it.
        applyForAccountSection.setVisibility(ta.getBoolean(R.styleable.WhiteLabel_wl_apply_for_account_enabled, true) ? View.VISIBLE : View.GONE);

        final String brandName = ta.getString(R.styleable.WhiteLabel_brandName);
        // A missing or empty demo URL hides the demo link and centres the view-markets text;
        // otherwise that text is aligned to the end beside the link.
        if (TextUtils.isEmpty(ta.getString(R.styleable.WhiteLabel_url_open_demo_account))) {
            openDemoAccount.setVisibility(View.GONE);
            viewMarketsButton.setGravity(Gravity.CENTER);
        } else {
            viewMarketsButton.setGravity(Gravity.END);
            openDemoAccount.setVisibility(View.VISIBLE);
        }

        // Recycled after the last read; brandName is already copied out as a String.
        ta.recycle();

        applyForAccountButton.setOnClickListener(this);
        loginButton = (Button) findViewById(R.id.LoginButton);
        loginButton.setOnClickListener(this);
        login = (EditText) findViewById(R.id.UserNameEditText);
        login = (EditText) findViewById(R.id.UserNameEditText);
        // Rejects an insertion that is exactly one space, so typing a space inserts nothing.
        // Pasted text such as "ab c" still passes, which is why the login checks also test for a
        // contained space.
        InputFilter[] filters = new InputFilter[] {
            new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    if (source.toString().equals(" ")) {
                        return "";
                    }
                    return source;
                }
            }
        };
        login.setFilters(filters);
        password = (EditText) findViewById(R.id.PasswordEditText);
        rememberMe = (CheckBox) findViewById(R.id.RememberMeCheckBox);
        servers = (Spinner) findViewById(R.id.EnvironmentSelectorControl);
        forgottenPasswordView = findViewById(R.id.forgottenPasswordLabel);
        openDemoAccount.setOnClickListener(this);
        // When started for result, the view-markets prelogin path is hidden, so only a real login
        // can produce the result for the caller.
        if (getCallingActivity() == null) {
            viewMarketsButton.setOnClickListener(this);
        } else {
            viewMarketsButton.setVisibility(View.GONE);
        }

        // Every edit to either field re-evaluates the enabled states and re-saves the text under
        // the current remember-me flags.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                enableButtonIfPossible();
                synchronizePreferences();
            }
        };
        // The fields and checkbox are filled before the text watcher and checkbox listener are
        // attached, so restoring saved values neither rewrites preferences nor opens the warning
        // dialog.
        initLayoutFromPreferences();
        login.addTextChangedListener(textWatcher);
        password.addTextChangedListener(textWatcher);
        rememberMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Skips changes made by enableButtonIfPossible.
                if (updatingRememberMe) {
                    return;
                }
                // The box stays checked while the dialog is open; only the cancel button or
                // cancelling the dialog unchecks it again.
                if (isChecked) {
                    final View dialogView = getLayoutInflater().inflate(
                            R.layout.section_alert_dialog_login, (ViewGroup) findViewById(R.id.dialogRoot));
                    final TypedArray ta = CityIndexActivity.this.obtainStyledAttributes(
                            R.styleable.WhiteLabel);
                    // The theme's account-number label is formatted into the text of both save
                    // buttons.
                    final String accountNumber = ta.getString(R.styleable.WhiteLabel_wl_account_number_label);

                    ((ButtonEx) dialogView.findViewById(R.id.btnSaveLogin)).setText(
                        getString(R.string.save_account_number_only, accountNumber));
                    ((ButtonEx) dialogView.findViewById(R.id.btnSavePassword)).setText(
                        getString(R.string.save_account_number_and_password, accountNumber));

                    ta.recycle();

                    // Each choice commits its flags and then calls synchronizePreferences, so the
                    // current field text is stored or removed at once, not at the next edit.
                    new CustomAlertDialogBuilder(CityIndexActivity.this)
                            .setTitle(R.string.warning)
                            .setMessage(R.string.saving_password_warning).setPositiveButton(R.id.btnSaveLogin,
                                    new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            SharedPreferences.Editor editor =
                                                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                                            editor.putBoolean("preference_remember_me", true);
                                            editor.putBoolean("preference_remember_pass", false);
                                            // Resetting the changed-password flag lets
                                            // enableButtonIfPossible restore the checked state
                                            // from preference_remember_me on later edits.
                                            editor.putBoolean("preference_password_was_changed", false);
                                            editor.commit();
                                            synchronizePreferences();
                                        }
                                    }).setNeutralButton(R.id.btnSavePassword, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            SharedPreferences.Editor editor =
                                                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                                            editor.putBoolean("preference_remember_me", true);
                                            editor.putBoolean("preference_remember_pass", true);
                                            editor.putBoolean("preference_password_was_changed", false);
                                            editor.commit();
                                            synchronizePreferences();
                                        }
                                    })
                            .setNegativeButton(R.id.dialogButtonCancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    cancelRemeberMeDialog();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    cancelRemeberMeDialog();
                                }
                            }).setView(dialogView)
                            .setCanceledOnTouchOutside(false)
                            .show();
                } else {
                    // A user uncheck clears both flags, and synchronizePreferences then deletes
                    // the stored login and password; preference_password_was_changed is left as it
                    // was.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                    editor.putBoolean("preference_remember_me", false);
                    editor.putBoolean("preference_remember_pass", false);
                    editor.commit();
                    synchronizePreferences();
                }
            }
        });
        // Sets the first visibility from the theme; the server spinner's listener runs the same
        // check again after each selection.
        updateForgottenPasswordSectionVisibility();
        forgottenPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppAnalyzer.start(AppAnalyzer.KEY_FORGOTTEN_PASSWORD_LOAD);
                final Intent intent = new Intent(CityIndexActivity.this, ForgottenPasswordActivity.class);
                startActivity(intent);
            }
        });
        // Advances the flipper to its next child once all views are wired.
        flipper.showNext();
        // Sets the first enabled states of the button and checkbox from the restored text.
        enableButtonIfPossible();

        // The branch view is shown only when the branch string is non-empty and the layout
        // contains that view.
        if (!TextUtils.isEmpty(getString(R.string.branch))) {
            final View version = findViewById(R.id.branch);
            if (version != null) {
                version.setVisibility(View.VISIBLE);
            }
        }
        // Debug builds keep the action bar and title it with the brand name; other builds hide the
        // action bar when there is one.
        if (Common.isDebug(this)) {
            setTitle(brandName);
        } else {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    /**
     * Combines the controller's current connection with the semicolon-separated names from the
     * theme attribute, keyed by name so duplicates collapse. For example, a current "A" and an
     * attribute "A;B" give two entries. The list order follows HashMap iteration, not the
     * attribute order.
     */
    private List<ConnectionManager.Connection> getAvailibleConnections() {
        Map<String, ConnectionManager.Connection> enableConnections = new HashMap<String, ConnectionManager.Connection>();
        ConnectionManager.Connection defaultConnection = getController().getConnection();
        enableConnections.put(defaultConnection.getName(), defaultConnection);
        // try to add possible account server name to enabled server list.
        TypedArray ta = obtainStyledAttributes(R.styleable.WhiteLabel);
        String serverName = ta.getString(R.styleable.WhiteLabel_wl_extra_server_names);
        ta.recycle();
        if (serverName != null) {
            for(String connName : serverName.split(";")) {
                ConnectionManager.Connection conn = ConnectionManager.getInstance().getConnection(connName);
                enableConnections.put(conn.getName(), conn);
            }
        }
        List<ConnectionManager.Connection> list = new ArrayList<ConnectionManager.Connection>(enableConnections.size());
        for (ConnectionManager.Connection con : enableConnections.values()) {
            list.add(con);
        }
        return list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved false flag removes the timeout extra, so a recreated screen does not show the
        // timeout dialog again; onSaveInstanceState writes this flag.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("showTimeoutDialog")
                    && !savedInstanceState.getBoolean("showTimeoutDialog")) {
                getIntent().removeExtra("showTimeoutDialog");
            }
        }

        // The Play services check runs only when the GCM helper reports it as not done yet, and
        // the helper then marks it done.
        if (GCM.isGCMEnabled() && !GCM.isPlayServicesChecked(this)) {
            GCM.checkPlayServices(this);
            GCM.setPlayServicesChecked(this);
        }

        if (getIntent().hasExtra("com.garvatix.ifx.intent_extra.auto_login") && lastError == -1) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            boolean rememberMe = pref.getBoolean("preference_remember_me", false);
            boolean rememberPass = pref.getBoolean("preference_remember_pass", false);

            // Auto-login needs both remember flags; the saved values are put into the session
            // before they are checked.
            if (rememberMe && rememberPass) {
                String login = pref.getString("preference_login", "");
                String password = pref.getString("preference_password", "");
                getSessionSettings().setUsername(login);
                getSessionSettings().setPassword(password);

                // Uses the same rule as the login button: a non-blank login with no space and a
                // non-empty password. A saved login " " fails this, and the form is shown instead.
                boolean hasLogin = !("").equals(login.trim())
                        && !login.contains(" ") && password.length() > 0;
                if (hasLogin) {
                    // Returns with the auto-login extra still in the intent, so the form stays
                    // hidden; onResume removes the extra afterwards.
                    proceedWithLogin(false);
                    return;
                }
            }
        }
        // From here the form is used, so the extra is removed and onResume makes the flipper
        // visible.
        getIntent().removeExtra("com.garvatix.ifx.intent_extra.auto_login");
        // Standalone launches start with empty session credentials; a screen started for result
        // keeps whatever the session already holds.
        if (getCallingActivity() == null) {
            getSessionSettings().setUsername("");
            getSessionSettings().setPassword("");
        }
        // The error-code extra is optional; when present, its connection error is shown over the
        // form.
        if (!getIntent().hasExtra("com.garvatix.ifx.intent_extra.login_error_code")) {
            return;
        }
        ActivityHelper.showConnectionError(this, (Integer) getIntent().getSerializableExtra("com.garvatix.ifx.intent_extra.login_error_code"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The extra is removed before the dialog is built, so the timeout message appears once for
        // each intent that carries it; the OK handler does nothing itself.
        if (getIntent().hasExtra("com.garvatix.ifx.intent_extra.login_timeout")) {
            getIntent().removeExtra("com.garvatix.ifx.intent_extra.login_timeout");
            new CustomAlertDialogBuilder(this)
                    .setLayout(R.layout.section_alert_dialog_ok)
                    .setTitle(R.string.error)
                    .setMessage(R.string.sorry_your_login_attempt_timed_out)
                    .setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    }).show();
        }
    }

    /**
     * Catches both Play services failures from installing the security provider, so onResume
     * carries on in either case; the not-available case is only logged.
     */
    private void updateAndroidSecurityProvider(Activity callingActivity) {
        // Installs or updates the Android security provider if needed.
        try {
            // Play services' ProviderInstaller installs or updates the security provider and runs
            // synchronously on the calling thread.
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            // Indicates that Google Play Services is either not installed or not up to date.
            GoogleApiAvailability.getInstance().getErrorDialog(callingActivity,
                    e.getConnectionStatusCode(), 0);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        updateAndroidSecurityProvider(this);
        // Shows the form unless an auto-login is still pending from onCreate; the extra is then
        // cleared, so the next resume always shows it.
        if (!getIntent().hasExtra("com.garvatix.ifx.intent_extra.auto_login")) {
            flipper.setVisibility(View.VISIBLE);
        }
        getIntent().removeExtra("com.garvatix.ifx.intent_extra.auto_login");
        // The controller's connection state is reset only for standalone launches.
        if (getCallingActivity() == null) {
            getController().setCurrConnectionState((byte) -1);
        }
        // The inactivity timer is stopped on the login screen; onUserInteraction is overridden
        // empty, so taps here reach no handling in the superclass.
        stopInactivityTimer();
        reloadServerConnections();
        // A requested timeout dialog takes priority over the version check; the isShowing test
        // avoids stacking dialogs on repeated resumes.
        if (getIntent().getBooleanExtra("showTimeoutDialog", false)
                && (timeoutDialog == null || !timeoutDialog.isShowing())) {
            timeoutDialog = InactivityTask.showTimeoutDialog(this, getIntent());
        }
        else if (getController().shouldUpdateVersionInformation() && !Common.isAutoResumeMode(getBaseContext())) {
            // The listener registered here is cleared in onPause, so a callback can only reach
            // this screen while it is resumed.
            getController().setVersionInformationListerner(this);
            getController().requestVersionInformation();
        }
    }

    @Override
    public void versionInformationWasLoaded() {
        // No update dialog appears while paused or once a login has started.
        if (!isPaused() && !loginButtonWasClicked) {
            showOrDismissUpdateDialog(shouldShowUpdateDialog());
        }
    }

    @Override
    public void onUserInteraction() {}

    @Override
    protected void onPause() {
        super.onPause();
        stopInactivityTimer();
        // Resets lastError to -1, which the auto-login checks in onCreate and buildLayout need
        // before they act on a later launch.
        lastError = -1;
        getController().setVersionInformationListerner(null);
    }

    @Override
    protected boolean showIntroDialog() {
        // The login screen never shows the intro dialog.
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves whether the intent still asks for the timeout dialog; onCreate reads this back to
        // drop the extra.
        outState.putBoolean("showTimeoutDialog", getIntent().getBooleanExtra("showTimeoutDialog", false));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9001 is the LoggingInActivity request from proceedWithLogin. RESULT_OK is passed on to
        // this screen's caller and the screen closes; any other result leaves it open.
        if (requestCode == 9001) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Restores the checkbox, and the saved text only when remember-me is set; a missing password
     * key gives an empty field.
     */
    private void initLayoutFromPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean rememberMe = prefs.getBoolean("preference_remember_me", false);
        this.rememberMe.setChecked(rememberMe);
        if (rememberMe) {
            login.setText(prefs.getString("preference_login", ""));
            password.setText(prefs.getString("preference_password", ""));
        }
    }

    private void proceedWithLogin(boolean pressButton) {
        // Tracking covers typed and auto logins only; remember_pass is tested first, so both flags
        // set reports the account-and-password case.
        if (!pressButton) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            if (pref.getBoolean("preference_remember_pass", false)) {
                TrackingUtils.sendRememberMeEvent("Remember both account and password");
            } else if (pref.getBoolean("preference_remember_me", false)) {
                TrackingUtils.sendRememberMeEvent("Remember account only");
            } else {
                TrackingUtils.sendRememberMeEvent("Do not remember");
            }
        }
        final Intent intent = new Intent(this, LoggingInActivity.class);
        intent.putExtra("extra_prelogin", pressButton);
        // The controller releases the network before LoggingInActivity takes over.
        getController().releaseNetwork();
        // A screen started for result chains the result request so that onActivityResult can pass
        // success back to its caller.
        if (getCallingActivity() == null) {
            startActivity(intent);
        } else {
            startActivityForResult(intent, 9001);
        }
    }

    /**
     * Enables login for a non-blank login with no space and a non-empty password. For example,
     * "abc" and "x" enable it, while "a b" and "x" disable it.
     */
    private void enableButtonIfPossible() {
        boolean hasLogin = !("").equals(login.getText().toString().trim())
                && !login.getText().toString().contains(" ") && password.getText().length() > 0;
        loginButton.setEnabled(hasLogin);

        // Re-evaluated without the password, so the checkbox becomes usable as soon as a valid
        // account is typed.
        hasLogin = !("").equals(login.getText().toString().trim())
                && !login.getText().toString().contains(" ");
        // Raised around the setChecked calls below so the checkbox listener ignores them.
        updatingRememberMe = true;
        if (hasLogin) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // load status of check box from settings
            boolean rememberStateIsChecked = prefs.getBoolean("preference_remember_me", false);
            boolean isPasswordChanged = prefs.getBoolean("preference_password_was_changed", false);

            /*
             * If password was changed then user should see false state of
             * check box
             */
            if (isPasswordChanged) {
                rememberMe.setChecked(false);
            } else {
                rememberMe.setChecked(rememberStateIsChecked);
            }
        } else {
            rememberMe.setChecked(false);
        }
        updatingRememberMe = false;
        // Enabled only for a valid login, so the remember dialog cannot open with a blank or
        // spaced account.
        rememberMe.setEnabled(hasLogin);
    }

    private void reloadServerConnections() {
        List<ConnectionManager.Connection> list;
        // Debuggable builds offer every known connection; other builds offer only the current
        // connection plus the theme's extra names.
        if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            list = ConnectionManager.getInstance().getConnections();
        } else {
            list = getAvailibleConnections();
        }
        // With one connection or none, the selector is hidden and the controller keeps its current
        // connection.
        if (list.size() <= 1) {
            findViewById(R.id.EnvironmentContainer).setVisibility(View.GONE);
            return;
        }
        if (list.size() > 1) {
            findViewById(R.id.EnvironmentContainer).setVisibility(View.VISIBLE);
            ServerListAdapter adapter = new ServerListAdapter(this, list);
            servers.setAdapter(adapter);
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // With custom servers enabled, a connection built from the stored URLs is put first
            // and selected.
            if (preferences.getBoolean("preference_enable_custom_servers", false)) {
                adapter.insert(ConnectionManager.createCustomConnection(
                        preferences.getString("preference_tradingAPI", ""),
                        preferences.getString("preference_streamingAPI", ""),
                        preferences.getString("preference_GCMRegister", "")), 0);
                servers.setSelection(0);
            } else {
                // Selects the controller's current connection by name, falling back to the first
                // entry when it is not listed.
                servers.setSelection(getConnectionIndex(list, getController().getConnection().getName()));
            }
            servers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                        long id) {
                    ConnectionManager.Connection con = (ConnectionManager.Connection) parent.getItemAtPosition(position);
                    // A selection switches the controller's connection and saves its name and
                    // URLs, so a custom entry can be rebuilt from them on later resumes.
                    getController().setConnection(con);
                    SharedPreferences.Editor editor =
                            PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                    editor.putString("preference_server", con.getName());
                    editor.putString("preference_tradingAPI", con.getTradingUrl());
                    editor.putString("preference_streamingAPI", con.getStreamingUrl());
                    editor.commit();
                    updateForgottenPasswordSectionVisibility();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    /**
     * Linear search by name that returns 0 when nothing matches. For example, list [A, B] with
     * name "C" gives 0, which selects the first entry.
     */
    private int getConnectionIndex(List<ConnectionManager.Connection> con, String name) {
        int i = 0;
        for(ConnectionManager.Connection c : con) {
            if (c.getName().equals(name)) {
                return i;
            }
            i++;
        }
        return 0;
    }

    @SuppressWarnings("resource")
    private void updateForgottenPasswordSectionVisibility() {
        // Defaults to hidden; any exception while reading the attribute keeps it hidden, and the
        // array is recycled in every case.
        boolean b = false;
        final TypedArray ta = obtainStyledAttributes(R.styleable.WhiteLabel);
        try {
            b = ta.getBoolean(R.styleable.WhiteLabel_wl_forgotten_password_enabled, false);
        } catch (Exception ignored) {
        } finally {
            ta.recycle();
        }
        forgottenPasswordView.setVisibility(b ? View.VISIBLE : View.GONE);
    }

}
