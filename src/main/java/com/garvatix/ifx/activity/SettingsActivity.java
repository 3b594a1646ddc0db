/*
 * Builds the settings screen from R.xml.preferences and then prunes it in onCreate according to
 * the build flags and Controller state. Debuggable builds keep a developer section with version,
 * server and logging controls. Other builds drop that section and the first inactivity timeout
 * choice, and any category left with no items is removed from the root. Edits to every wired
 * preference go to onPreferenceChange, which dispatches on the key to update summaries, logging
 * flags, the server connection, locale or theme. Alert checkboxes are saved remotely through
 * Controller; the result comes back through updateClientPreference or the error callbacks, which
 * either record the confirmed state in the actual* fields or put the checkboxes back.
 */
package com.garvatix.ifx.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ciapi.core.dto.ClientPreferenceKeyDTO;
import com.garvatix.ciapi.core.dto.SaveClientPreferenceRequestDTO;
import com.garvatix.ciapi.core.dto.UpdateDeleteClientPreferenceResponseDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.CheckableProgressDialog;
import com.garvatix.ifx.activity.recycle.utils.MiniChartPeriodHelper;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.ConnectionManager;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.SaveClientPreferenceListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.ifx.widget.WidgetController;

import java.util.Arrays;

/**
 * Acts both as the change listener for the preferences wired in onCreate and as the listener for
 * remote client preference saves, so the fields below carry state between those two roles.
 */
public class SettingsActivity extends AppCompatPreferenceActivity
        implements Preference.OnPreferenceChangeListener, SaveClientPreferenceListener
{
    /**
     * getClass() is evaluated at run time, so the tag names the runtime class of this instance.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Keeps a second density change from opening another warning while one is still showing; only
     * the "Later" button clears it.
     */
    private boolean isDensityAlertDisplayed;
    /**
     * Kept as fields because toggling custom servers enables and re-summarises all three at once;
     * they are assigned only in debuggable builds.
     */
    private EditTextPreference ciapiUrl;
    private EditTextPreference streamingUrl;
    private EditTextPreference gcmRegisterUrl;
    
    /**
     * Spinner shown while an alert setting is being saved remotely; the response and error
     * callbacks dismiss it.
     */
    private CheckableProgressDialog progressDialog;
    /**
     * Last alert states confirmed by the server. These start as false and are set only by a
     * successful updateClientPreference; restoreActualRiskWarning writes them back into the
     * checkboxes.
     */
    private boolean actualAlertsEmailSettings;
    private boolean actualAlertsPushSettings;
    private boolean actualOrderAlertsPushSettings;
    
    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper;
     * getHandler hands it to the listener machinery.
     */
    private final Handler handler = new Handler();
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Built before the preferences are loaded so that any alert handler can show it; it is
        // cancelable, so the user can dismiss it while a request is still pending.
        progressDialog =
            new CheckableProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getText(R.string.please_wait));
        progressDialog.setCancelable(true);
        
        // Must run before any findPreference call, because every key looked up below comes from
        // this XML.
        addPreferencesFromResource(R.xml.preferences);
        
        PreferenceScreen root =
                (PreferenceScreen) findPreference("preference_root");
        
        // Reads the debuggable flag from this application's own ApplicationInfo, so the branch
        // follows the build type rather than any stored setting.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        {
            // developer settings are only available in debuggable builds
            Preference whiteLabelPreference =
                    findPreference("preference_white_label");
            whiteLabelPreference.setOnPreferenceChangeListener(this);
            // The summary shows the stored label, or R.string.whitelabel when nothing has been
            // saved yet.
            whiteLabelPreference.setSummary(getPreferenceScreen()
                    .getSharedPreferences()
                    .getString("preference_white_label",
                            getResources().getString(R.string.whitelabel)));
            
            Preference languagePreference =
                    findPreference("preference_language");
            languagePreference.setOnPreferenceChangeListener(this);
            languagePreference.setSummary(
                    getLanguageName(getPreferenceScreen().getSharedPreferences()
                            .getString("preference_language",
                                    getResources().getString(R.string.default_locale))));
            
            ListPreference densityPreference = (ListPreference) findPreference("preference_density_scale");
            densityPreference.setOnPreferenceChangeListener(this);
            // The summary is the current entry text with "%" appended; onPreferenceChange rebuilds
            // it the same way for a new value.
            densityPreference.setSummary(densityPreference.getEntry() + "%");
            
            CheckBoxPreference appAnalyzerPreference =
                    (CheckBoxPreference) findPreference("preference_analyze_performance");
            appAnalyzerPreference.setOnPreferenceChangeListener(this);
            
            // Each log toggle is handled in onPreferenceChange by passing its new Boolean to the
            // matching Log setter.
            findPreference("preference_log_streaming")
                    .setOnPreferenceChangeListener(this);
            findPreference("preference_log_http")
                    .setOnPreferenceChangeListener(this);
            findPreference("preference_log_chart")
                    .setOnPreferenceChangeListener(this);
            findPreference("preference_log_controller")
                    .setOnPreferenceChangeListener(this);
            findPreference("preference_log_ping")
                    .setOnPreferenceChangeListener(this);
            CheckBoxPreference customServers =
                (CheckBoxPreference) findPreference("preference_enable_custom_servers");
            customServers.setOnPreferenceChangeListener(this);
            
            ciapiUrl =
                (EditTextPreference) findPreference("preference_ciapi_url");
            ciapiUrl.setOnPreferenceChangeListener(this);
            // The URL fields can be edited only while the custom servers box is checked, and each
            // summary shows the stored text.
            ciapiUrl.setEnabled(customServers.isChecked());
            ciapiUrl.setSummary(ciapiUrl.getText());
            
            streamingUrl =
                (EditTextPreference) findPreference("preference_streaming_url");
            streamingUrl.setOnPreferenceChangeListener(this);
            streamingUrl.setEnabled(customServers.isChecked());
            streamingUrl.setSummary(streamingUrl.getText());
            
            gcmRegisterUrl =
                (EditTextPreference) findPreference("preference_gcm_backend_url");
            gcmRegisterUrl.setOnPreferenceChangeListener(this);
            gcmRegisterUrl.setEnabled(customServers.isChecked());
            gcmRegisterUrl.setSummary(gcmRegisterUrl.getText());
            
            CommonController.UpdateInfo updateInfo =
                Controller.getInstance().getUpdateInfo();
            
            // currentVersion must parse as an int for the Integer.valueOf calls below; otherwise
            // NumberFormatException ends onCreate.
            String currentVersion =
                updateInfo.getCurrentVersion();
            String currentVersionString =
                updateInfo.getCurrentVersionString();
            
            // Joins every dot-separated part except the last, each followed by a dot. For example,
            // "2.5.17" gives "2.5.", and a string with no dots gives "".
            String prefix = "";
            final String[] split = currentVersionString.split("\\.");
            for (int i = 0; i < split.length - 1; i++)
            {
                prefix =
                    prefix + split[i] + ".";
            }
            
            // Offers one version below the current one, the current one and one above. For
            // example, currentVersion "17" with currentVersionString "2.5.17" gives the values
            // {"16","17","18"} and the labels {"2.5.16","2.5.17","2.5.18"}.
            String[] entriesValues =
                {
                    String.valueOf(Integer.valueOf(currentVersion) - 1),
                    currentVersion,
                    String.valueOf(Integer.valueOf(currentVersion) + 1) };
            String[] entriesView =
                {
                    prefix + String.valueOf(Integer.valueOf(currentVersion) - 1),
                    currentVersionString,
                    prefix + String.valueOf(Integer.valueOf(currentVersion) + 1) };
            
            // Both reads fall back to currentVersion when nothing is stored under the key.
            String latestVersion =
                    getPreferenceScreen().getSharedPreferences()
                    .getString("key_latest_version", currentVersion);
            String minimalVersion =
                    getPreferenceScreen().getSharedPreferences()
                    .getString("key_minimal_version", currentVersion);
            
            ListPreference minimalVersionPreference =
                    (ListPreference) findPreference("key_minimal_version");
            // The entries are replaced on every launch, so getValueOrDefault keeps the
            // preference's own value when it has one and uses the value read above only when that
            // is empty.
            minimalVersionPreference.setEntryValues(entriesValues);
            minimalVersionPreference.setEntries(entriesView);
            minimalVersionPreference.setValue(getValueOrDefault(minimalVersionPreference,
                    minimalVersion));
            // The summary shows the raw numeric value, not the prefix-joined label.
            minimalVersionPreference.setSummary(minimalVersionPreference.getValue());
            minimalVersionPreference.setOnPreferenceChangeListener(this);
            
            ListPreference latestVersionPreference =
                    (ListPreference) findPreference("key_latest_version");
            latestVersionPreference.setEntryValues(entriesValues);
            latestVersionPreference.setEntries(entriesView);
            latestVersionPreference.setValue(getValueOrDefault(latestVersionPreference,
                    latestVersion));
            latestVersionPreference.setSummary(latestVersionPreference.getValue());
            latestVersionPreference.setOnPreferenceChangeListener(this);
            
            // Pre-Login credentials
            //------------------------
            EditTextPreference pl_userNameET =
                    (EditTextPreference) findPreference("preference_prelogin_user_name");
            // Summaries show the stored text; onPreferenceChange keeps them in step with each
            // edit.
            pl_userNameET.setSummary(pl_userNameET.getText());
            pl_userNameET.setOnPreferenceChangeListener(this);
            
            EditTextPreference pl_pwordET =
                    (EditTextPreference) findPreference("preference_prelogin_user_password");
            pl_pwordET.setSummary(pl_pwordET.getText());
            pl_pwordET.setOnPreferenceChangeListener(this);
            
            //------------------------
            
            
            // Pre-Login KVP change
            //------------------------
            findPreference("kvp_manual_change").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // Opens the developer screen; returning false reports the click as unhandled
                    // to the framework.
                    Intent intent = new Intent(SettingsActivity.this, KVPChangeDeveloperPreferenceActivity.class);
                    SettingsActivity.this.startActivity(intent);
                    return false;
                }
            });
            //------------------------
        }
        else
        {
            // Non-debuggable builds lose the whole developer category, so the fields set in the
            // branch above stay null.
            root.removePreference(
                findPreference("preference_development_settings")
            );
            
            // Release builds drop the first inactivity timeout option
            ListPreference inactivityTimeoutPreference =
                (ListPreference) findPreference("preference_inactivity_timeout");
            // Entry values and entries both drop index 0, so the two arrays stay aligned; for
            // example, three timeout options become the last two. subList(1, length) expects at
            // least one item.
            CharSequence[] entryValues =
                inactivityTimeoutPreference.getEntryValues();
            entryValues =
                Arrays.asList(entryValues)
                    .subList(1, entryValues.length)
                    .toArray(new CharSequence[0]);
            inactivityTimeoutPreference.setEntryValues(entryValues);
            
            CharSequence[] entries =
                inactivityTimeoutPreference.getEntries();
            entries =
                Arrays.asList(entries)
                    .subList(1, entries.length)
                    .toArray(new CharSequence[0]);
            inactivityTimeoutPreference.setEntries(entries);
        }

        // Items in the account category are removed according to Controller state below, and the
        // category itself is dropped once it holds none.
        PreferenceCategory account_settings =
            (PreferenceCategory) root.findPreference("preference_account_settings");
        Preference change_password =
                findPreference("preference_change_password");
        // Do we have a Change Password link?
        if (Controller.getInstance().isPreloginMode())
        {
            account_settings.removePreference(change_password);
        }
        else
        {
            change_password.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    TrackingUtils.sendUserEvent("Trading Platform",
                                                "My Account",
                                                "Change Password",
                                                Controller.getInstance()
                                                            .getLegalPartyUniqueReference());
                    startActivity(new Intent(SettingsActivity.this,
                            ChangePasswordActivity.class));
                    return true;
                }
            });
        }
        
        Preference update_details =
                findPreference("preference_update_details");
        // Do we have a Update details link?
        if (!TextUtils.isEmpty(Controller.getInstance().getHtmlAccountPageLink())
                && !Controller.getInstance().isPreloginMode()
                && Controller.getInstance().showPersonalDetails())
        {
            update_details.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    TrackingUtils.sendUserEvent("Trading Platform",
                                                "My Account",
                                                "Update Details",
                            Controller.getInstance().getLegalPartyUniqueReference());
                    startActivity(HTMLAccountPageActivity.makeIntent(SettingsActivity.this,
                            "personal_details"));
                    AppAnalyzer.start(AppAnalyzer.KEY_UPDATE_DETAILS);
                    return true;
                }
            });
        }
        else
        {
            account_settings.removePreference(update_details);
        }
        
        if (account_settings.getPreferenceCount() == 0)
        {
            root.removePreference(account_settings);
        }
        
        Preference initialScreenPreference =
            findPreference("preference_initial_screen");
        initialScreenPreference.setOnPreferenceChangeListener(this);
        // A null stored value matches no entry, so getInitialScreenName falls back to the default
        // screen.
        initialScreenPreference.setSummary(getInitialScreenName(getPreferenceScreen().getSharedPreferences()
                .getString("preference_initial_screen", null)));
        
        // Wires the time zone preference and may remove its category.
        prepareDefaultSettings();
        
        Preference inactivityTimeoutPreference =
            findPreference("preference_inactivity_timeout");
        inactivityTimeoutPreference.setOnPreferenceChangeListener(this);
        // When nothing is stored, the null matches no value and the summary is empty.
        inactivityTimeoutPreference.setSummary(getInactivityTimeoutName(getPreferenceScreen().getSharedPreferences()
                .getString("preference_inactivity_timeout", null)));

        Preference contact_preference = findPreference("preference_mobile_contact");
        // The contact link is removed when contactURL is empty.
        if (TextUtils.isEmpty(Controller.getInstance().contactURL))
        {
            account_settings.removePreference(contact_preference);
        }
        else
        {
            contact_preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // Uses the current trading account code, then the default account's code, and
                    // finally an empty string.
                    Intent intent =
                            new Intent(getBaseContext(), WebViewActivity.class);
                    String tradingAccountCode = Controller.getInstance().getCurrentTradingAccountCode();
                    if (TextUtils.isEmpty(tradingAccountCode))
                    {
                        ApiTradingAccountDTO defaultAccount =
                            Controller.getInstance().getDefaultTradingAccout();
                        if (defaultAccount !=  null)
                        {
                            tradingAccountCode = defaultAccount.getTradingAccountCode();
                        }
                    }
                    // Fills the {0}, {1} and {2} placeholders in contactURL with the session id,
                    // the client account user name and the account code; a template without a
                    // placeholder simply leaves that value out.
                    String url = Controller.getInstance().contactURL
                            .replace("{0}", Controller.getInstance().getSessionId())
                            .replace("{1}", Controller.getInstance().getClientAccountUserName())
                                .replace("{2}", tradingAccountCode == null ? "" : tradingAccountCode);
                    intent.putExtra("com.garvatix.ifx.activity.WebViewActivity.URL", url);
                    intent.putExtra("com.garvatix.ifx.activity.WebViewActivity.USE_HTML_TITLE", true);
                    startActivity(intent);
                    return false;
                }
            });
        }
        
        findPreference("preference_auto_resume_login").setOnPreferenceChangeListener(this);
        
        // The colour scheme choice is offered only when the theme defines both the alternative and
        // the default scheme names; its entries then come from the array the theme names in
        // wl_colour_scheme_names.
        TypedArray whiteLabelArray =
            obtainStyledAttributes(R.styleable.WhiteLabel);
        if (!TextUtils.isEmpty(whiteLabelArray.getString(R.styleable.WhiteLabel_alternativeColourSchemeIgName))
        && !TextUtils.isEmpty(whiteLabelArray.getString(R.styleable.WhiteLabel_defaultColourSchemeIgName)))
        {
            ListPreference colourSchemePreference =
                (ListPreference) findPreference("preference_colour_scheme");
            colourSchemePreference.setOnPreferenceChangeListener(this);
            colourSchemePreference.setEntries(whiteLabelArray.getResourceId(R.styleable.WhiteLabel_wl_colour_scheme_names, 0));
            colourSchemePreference.setSummary(getColourSchemeName(
                    getPreferenceScreen().getSharedPreferences().getString("preference_colour_scheme", "default")));
        }
        else
        {
            ListPreference colourSchemePreference =
                    (ListPreference) findPreference("preference_colour_scheme");
            PreferenceCategory displaySettingsCategory =
                (PreferenceCategory) root.findPreference("preference_display_settings");
            // Otherwise the choice is removed, and the display category is dropped if that left it
            // empty.
            displaySettingsCategory.removePreference(colourSchemePreference);
            
            if (displaySettingsCategory.getPreferenceCount() == 0) {
                root.removePreference(displaySettingsCategory);
            }
        }
        // The TypedArray is recycled once the values have been read; it must not be used after
        // this.
        whiteLabelArray.recycle();
        
        PreferenceCategory loginCategory =
            (PreferenceCategory) root.findPreference("preference_login_settings");
        final Preference twoFAPreference =
            findPreference("preference_two_factor_authentication");
        final Controller controller =
            Controller.getInstance();
        // The preference stays only outside prelogin mode, when Controller reports it enabled for
        // the trading account and the settings URL is non-empty. A click fills {0} with the
        // session id and {1} with the user name.
        if (!controller.isPreloginMode()
            && controller.is2FAEnabledForTradingAccount()
            && !TextUtils.isEmpty(controller.get2FASettingsURL()))
        {
            twoFAPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    Intent intent = new Intent(SettingsActivity.this, WebViewActivity.class);
                    String twoFaSettingsUrlTemplate = controller.get2FASettingsURL();
                    String sessionId = controller.getSessionId();
                    String clientAccountUserName = controller.getClientAccountUserName();
                    String url = twoFaSettingsUrlTemplate.replace("{0}", sessionId).replace("{1}", clientAccountUserName);
                    intent.putExtra("com.garvatix.ifx.activity.WebViewActivity.TITLE", getString(R.string.two_factor_authentication));
                    intent.putExtra("com.garvatix.ifx.activity.WebViewActivity.URL", url);
                    startActivity(intent);
                    return true;
                }
            });
        }
        else
        {
            loginCategory.removePreference(twoFAPreference);
        }
        
        findPreference("preference_default_chat_time_period").setOnPreferenceChangeListener(this);
        // Alert preferences are prepared last and may remove further categories from root.
        preparePriceAlertsSettings(root);
        
        LocalyticsUtils.tagPageViewedEvent("Settings");
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        ((TradingApplication) getApplication()).stopInactivityTimer();
        // Registers for save responses; onPause clears the registration.
        Controller.getInstance().setClientPreferenceListener(this);
        WidgetController.getInstance().updateWidgets(this);
        Log.d(TAG, "Widget updated on activity resume");
    }
    
    /**
     * Dispatches on the key. Returning true lets the framework store newValue, while a key not
     * matched here returns false and the value is not stored. Every matched key returns true,
     * including the alert keys, whose confirmation arrives later.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        if (preference.getKey().equals("preference_density_scale"))
        {
            ListPreference densityPreference =
                (ListPreference) preference;
            // newValue must be one of the entry values; the summary becomes that entry's text
            // followed by "%", and the value is parsed as a float and applied right away.
            preference.setSummary(new StringBuilder().append(densityPreference.getEntries()[densityPreference.findIndexOfValue((String) newValue)]).append("%"));
            ((TradingApplication) getApplication()).setDensityScale(Float.valueOf((String) newValue));
            if (!isDensityAlertDisplayed)
            {
                isDensityAlertDisplayed = true;
                // The dialog is shown only while isDensityAlertDisplayed is false. "Later" clears
                // the flag and closes the dialog; "Restart now" launches this package's launch
                // intent.
                new AlertDialog.Builder(this)
                .setTitle("Warning!")
                .setMessage("It is developers setting, application has to be restarted to apply the changes correctly!")
                        .setPositiveButton("Later", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which)
                            {
                                isDensityAlertDisplayed = false;
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Restart now", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which)
                            {
                                Intent intent =
                                        getApplication().getPackageManager().getLaunchIntentForPackage(
                                                getApplication().getPackageName());
                                // FLAG_ACTIVITY_NEW_TASK is required because the start comes from
                                // the application context rather than from an activity;
                                // EXCLUDE_FROM_RECENTS keeps the relaunched task out of the
                                // recents list.
                                intent.setFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                getApplication().startActivity(intent);
                            }
                        }).show();
            }
            return true;
        }
        // PL credentials, save to prefs and update summary
        else if (preference.getKey().equals("preference_prelogin_user_name") ||
                 preference.getKey().equals("preference_prelogin_user_password"))
        {
            // Only the summary changes here; the framework stores the value because the branch
            // returns true.
            preference.setSummary((String) newValue);
            return true;
        }
        
        else if (preference.getKey().equals("preference_default_chat_time_period"))
        {
            // Clears every cached entry in the "charts" preferences file and the period helper's
            // state, so charts pick up the new period. It then writes the value to the default
            // preferences itself and sets the summary from the entries array.
            getSharedPreferences("charts", Context.MODE_PRIVATE).edit().clear().apply();
            MiniChartPeriodHelper.getInstance().clear();
            PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit()
                            .putString("preference_default_chat_time_period", newValue.toString()).apply();
            preference.setSummary(getChartPeriod(newValue.toString()));
            return true;
        }
        else if (preference.getKey().equals("preference_analyze_performance"))
        {
            // Passes the checkbox's new Boolean to AppAnalyzer.
            AppAnalyzer.setEnable((Boolean) newValue);
            return true;
        }
        else if (preference.getKey().equals("preference_initial_screen"))
        {
            preference.setSummary(getInitialScreenName((String) newValue));
            return true;
        }
        else if (preference.getKey().equals("preference_time_zone"))
        {
            return onTimeZonePreferenceChange(preference, newValue);
        }
        else if (preference.getKey().equals("preference_inactivity_timeout"))
        {
            // Summary is looked up from the parallel timeout arrays; an unknown value gives an
            // empty summary.
            preference.setSummary(getInactivityTimeoutName((String) newValue));
            
            return true;
        }
        else if (preference.getKey().equals("preference_white_label"))
        {
            String newWhiteLabel = (String) newValue;
            preference.setSummary(newWhiteLabel);
            // Updates the summary and applies the chosen label's theme through Common.
            Common.setApplicationTheme(this, newWhiteLabel);
            return true;
        }
        else if (preference.getKey().equals("preference_language"))
        {
            String newLanguage = (String) newValue;
            // Applies the new locale through Common, then shows the matching language name.
            Common.setApplicationLocale(this, newLanguage);
            preference.setSummary(getLanguageName(newLanguage));
            return true;
        }
        else if (preference.getKey().equals("preference_auto_resume_login"))
        {
            // Accepted as-is so that the framework stores it; nothing else reacts here.
            return true;
        }
        else if (preference.getKey().equals("preference_log_streaming"))
        {
            Log.setLogStreaming((Boolean) newValue);
            return true;
        }
        else if (preference.getKey().equals("preference_log_http"))
        {
            Log.setLogHttp((Boolean) newValue);
            return true;
        }
        else if (preference.getKey().equals("preference_log_chart"))
        {
            Log.setLogChart((Boolean) newValue);
            return true;
        }
        else if (preference.getKey().equals("preference_log_controller"))
        {
            Log.setLogController((Boolean) newValue);
            return true;
        }
        else if (preference.getKey().equals("preference_log_ping"))
        {
            Log.setLogPing((Boolean) newValue);
            return true;
        }
        else if (preference.getKey().equals("preference_enable_custom_servers"))
        {
            // Enabling builds a connection from the three fields' current text and shows the
            // connection's URLs as summaries. Disabling takes the Controller's current connection.
            // Either way, storeServerConnection persists it and installs it.
            boolean enabled = (Boolean) newValue;
            ciapiUrl.setEnabled(enabled);
            streamingUrl.setEnabled(enabled);
            gcmRegisterUrl.setEnabled(enabled);
            ConnectionManager.Connection conn = null;
            if (enabled) {
                conn = ConnectionManager.createCustomConnection(
                        ciapiUrl.getText(),
                        streamingUrl.getText(),
                        gcmRegisterUrl.getText());
                ciapiUrl.setSummary(conn.getTradingUrl());
                streamingUrl.setSummary(conn.getStreamingUrl());
                gcmRegisterUrl.setSummary(conn.getGCMRegisterUrl());
            } else {
                conn = Controller.getInstance().getConnection();
            }
            storeServerConnection(conn);
            return true;
        }
        else if (preference.getKey().equals("preference_ciapi_url"))
        {
            // Stores the new URL under "preference_tradingAPI", the key storeServerConnection also
            // writes, then rebuilds the Controller's connection and keeps its streaming and
            // register URLs. commit writes synchronously.
            SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                    .edit();
            
            String ciapiUrl = (String) newValue;
            editor.putString("preference_tradingAPI", ciapiUrl);
            editor.commit();
            
            // The local ciapiUrl shadows the field, so the field is reached through this.
            this.ciapiUrl.setSummary(ciapiUrl);
            
            Controller controller = Controller.getInstance();
            ConnectionManager.Connection connection = controller.getConnection();
            controller.setConnection(ConnectionManager.createCustomConnection(
                    ciapiUrl,
                    connection.getStreamingUrl(),
                    connection.getGCMRegisterUrl()));
            
            return true;
        }
        else if (preference.getKey().equals("preference_streaming_url"))
        {
            // Same pattern for the streaming URL: stored under "preference_streamingAPI", with the
            // trading and register URLs kept from the current connection.
            SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                    .edit();
            
            String streamingUrl = (String) newValue;
            editor.putString("preference_streamingAPI", streamingUrl);
            editor.commit();
            
            this.streamingUrl.setSummary(streamingUrl);
            
            Controller controller = Controller.getInstance();
            ConnectionManager.Connection connection = controller.getConnection();
            controller.setConnection(ConnectionManager.createCustomConnection(
                    connection.getTradingUrl(),
                    streamingUrl,
                    connection.getGCMRegisterUrl()));
            
            return true;
        }
        else if (preference.getKey().equals("preference_gcm_backend_url"))
        {
            // Same pattern for the register URL: stored under "preference_GCMRegister", with the
            // trading and streaming URLs kept from the current connection.
            SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                    .edit();
            
            String gcmRegisterUrl = (String) newValue;
            editor.putString("preference_GCMRegister", gcmRegisterUrl);
            editor.commit();
            
            this.gcmRegisterUrl.setSummary(gcmRegisterUrl);
            
            Controller controller = Controller.getInstance();
            ConnectionManager.Connection connection = controller.getConnection();
            controller.setConnection(ConnectionManager.createCustomConnection(
                    connection.getTradingUrl(),
                    connection.getStreamingUrl(),
                    gcmRegisterUrl));
            
            return true;
        }
        else if (preference.getKey().equals("key_minimal_version"))
        {
            // Version summaries show the raw selected value.
            preference.setSummary((String) newValue);
            return true;
        }
        else if (preference.getKey().equals("key_latest_version"))
        {
            preference.setSummary((String) newValue);
            return true;
        }
        else if (preference.getKey().equals("preference_colour_scheme"))
        {
            // Summary is the scheme's display name from the theme's names array, or empty when the
            // lookup fails.
            preference.setSummary(getColourSchemeName((String) newValue));
            return true;
        }
        else if (preference.getKey().equals("preference_price_alerts_email"))
        {
            // Returns true at once so the checkbox shows the new state; the server's answer later
            // confirms it or reverts it.
            return onAlertsEmailSettingsPreferenceChange(newValue);
        }
        else if (preference.getKey().equals("preference_price_alerts_push")
                || preference.getKey().equals("preference_order_alerts_push"))
        {
            return onAlertsPushSettingsPreferenceChange(preference, newValue);
        }
        return false;
    }
    
    /**
     * Returns the name at the same index as the matching value in the two parallel arrays. If
     * nothing matches, it looks up the default screen value, which getDefaultInitialScreenValue
     * also writes into the ListPreference. It returns "" if neither matches.
     */
    private CharSequence getInitialScreenName(String initialScreenValue)
    {
        CharSequence[] names = getResources()
                .getTextArray(R.array.initial_screens);
        CharSequence[] values = getResources().getTextArray(
                R.array.initial_screen_values);
        for (int i = 0; i < values.length; i++)
        {
            if (values[i].equals(initialScreenValue))
            {
                return names[i];
            }
        }
        
        String defaultInitialScreenValue = getDefaultInitialScreenValue();
        for (int i = 0; i < values.length; i++)
        {
            if (values[i].equals(defaultInitialScreenValue))
            {
                return names[i];
            }
        }
        
        return "";
    }

    /**
     * Treats the stored value as an index into the period entries. For example, "2" gives the
     * third entry. A non-numeric or out-of-range value is logged and gives "".
     */
    private CharSequence getChartPeriod(String indexValue)
    {
        try
        {
            int index = Integer.valueOf(indexValue);
            return getResources().getStringArray(R.array.chart_history_period_entries)[index];
        } catch (Exception e)
        {
            Log.e(TAG, String.format("Can't parse idex of chart period value, due reason: %s", e.getMessage()));
            return "";
        }
    }
    
    /**
     * Has a side effect: besides returning the default, it sets the initial screen ListPreference
     * to that value.
     */
    private String getDefaultInitialScreenValue()
    {
        String value =
            getResources().getString(R.string.default_initial_screen);
        ((ListPreference) findPreference("preference_initial_screen"))
                .setValue(value);
        return value;
    }
    
    /**
     * Parallel-array lookup; a null or unknown value gives "".
     */
    private CharSequence getTimeZone(String timeZoneValue)
    {
        CharSequence[] names = getResources().getTextArray(R.array.time_zone);
        CharSequence[] values = getResources().getTextArray(
                R.array.time_zone_values);

        for (int i = 0; i < values.length; i++)
        {
            if (values[i].equals(timeZoneValue))
            {
                return names[i];
            }
        }

        return "";
    }

    /**
     * Same parallel-array lookup for timeouts; a null or unknown value gives "".
     */
    private CharSequence getInactivityTimeoutName(String value)
    {
        CharSequence[] names = getResources().getTextArray(
                R.array.inactivity_timeouts);
        CharSequence[] values = getResources().getTextArray(
                R.array.inactivity_timeout_values);

        for (int i = 0; i < values.length; i++)
        {
            if (values[i].equals(value))
            {
                return names[i];
            }
        }

        return "";
    }
    
    /**
     * Takes the names array from the theme attribute and the values from R.array.scheme_values.
     * Any exception, such as a resource id of 0 when the attribute is missing, is swallowed and
     * gives "". The finally block recycles the TypedArray even after the early return.
     */
    private CharSequence getColourSchemeName(String value)
    {
        TypedArray whiteLabelArray = null;
        try
        {
            whiteLabelArray =
                obtainStyledAttributes(R.styleable.WhiteLabel);

            int resourceID =
                whiteLabelArray
                    .getResourceId(R.styleable.WhiteLabel_wl_colour_scheme_names, 0);
            CharSequence[] names = getResources().getTextArray(resourceID);
            CharSequence[] values =
                getResources().getTextArray(R.array.scheme_values);
            for (int i = 0; i < values.length; i++)
            {
                if (values[i].equals(value))
                {
                    return names[i];
                }
            }
            
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (whiteLabelArray != null)
            {
                whiteLabelArray.recycle();
            }
        }
        
        return "";
    }
    
    /**
     * Parallel-array lookup of the language display name; an unknown value gives "".
     */
    private CharSequence getLanguageName(String value)
    {
        CharSequence[] names =
                getResources().getTextArray(R.array.languages);

        CharSequence[] values = getResources().getTextArray(R.array.language_values);
        for (int i = 0; i < values.length; i++)
        {
            if (values[i].equals(value))
            {
                return names[i];
            }
        }

        return "";
    }
    
    /**
     * Writes all three URLs in one commit and then installs the same connection in Controller, so
     * the stored keys and the live connection match.
     */
    private void storeServerConnection(ConnectionManager.Connection conn)
    {
        SharedPreferences.Editor ed =
            PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                .edit();
        ed.putString("preference_tradingAPI", conn.getTradingUrl());
        ed.putString("preference_streamingAPI", conn.getStreamingUrl());
        ed.putString("preference_GCMRegister", conn.getGCMRegisterUrl());
        ed.commit();
        Controller.getInstance().setConnection(conn);
    }

    /**
     * Wires the time zone preference and sets its summary from the stored value, which is null
     * when none is stored. The category is removed only when it holds no items.
     */
    private void prepareDefaultSettings()
    {
        PreferenceCategory defaultSettingsPreferenceCategory = (PreferenceCategory) findPreference("preference_category_default_settings");
        Preference timeZonePreference = findPreference("preference_time_zone");
        timeZonePreference.setOnPreferenceChangeListener(this);
        timeZonePreference.setSummary(getTimeZone(getPreferenceScreen().getSharedPreferences()
                .getString("preference_time_zone", null)));
        
        if (defaultSettingsPreferenceCategory.getPreferenceCount() == 0)
        {
            PreferenceScreen root =
                    (PreferenceScreen) findPreference("preference_root");
            root.removePreference(defaultSettingsPreferenceCategory);
        }
    }

    /**
     * Updates the summary only; the framework stores the value because this returns true.
     */
    private boolean onTimeZonePreferenceChange(Preference preference, Object newValue)
    {
        preference.setSummary(getTimeZone((String) newValue));
        return true;
    }

    /**
     * When showAlerts is false, the whole push alerts category is removed and nothing below runs,
     * so no alert listeners are set. The order checkbox is dropped when order alerts are hidden,
     * and the email category is dropped when that option is disabled.
     */
    private void preparePriceAlertsSettings(PreferenceScreen root)
    {
        PreferenceCategory pushAlertsPreferenceCategory =
            (PreferenceCategory) findPreference("preference_category_alert_settings");
        if (!Controller.getInstance().showAlerts())
        {
            ((PreferenceScreen) findPreference("preference_root")).removePreference(pushAlertsPreferenceCategory);
            return;
        }
        
        CheckBoxPreference pushPreference =
                (CheckBoxPreference) findPreference("preference_price_alerts_push");
        pushPreference.setOnPreferenceChangeListener(this);
        
        CheckBoxPreference orderPreference =
                            (CheckBoxPreference) findPreference("preference_order_alerts_push");
        if (!Controller.getInstance().isShowOrderAlerts()) {
            pushAlertsPreferenceCategory.removePreference(orderPreference);
        } else {
            orderPreference.setOnPreferenceChangeListener(this);
        }
        
        PreferenceCategory emailAlertsPreferenceCategory =
            (PreferenceCategory) findPreference("preference_category_alert_email_settings");
        
        CheckBoxPreference emailPreference =
                (CheckBoxPreference) findPreference("preference_price_alerts_email");
        if (!Controller.getInstance().isEmailPriceAlertsOptionEnabled())
        {
            root.removePreference(emailAlertsPreferenceCategory);
        }
        else
        {
            emailPreference.setOnPreferenceChangeListener(this);
        }
    }
    
    /**
     * Shows the spinner and sends "Alerts_Email" with "on" or "off" through Controller.
     * updateClientPreference or the error callbacks then dismiss the spinner and confirm or revert
     * the checkbox.
     */
    private boolean onAlertsEmailSettingsPreferenceChange(Object newValue)
    {
        progressDialog.show();
        
        ClientPreferenceKeyDTO key = new ClientPreferenceKeyDTO();
        key.setKey("Alerts_Email");
        
        boolean isChecked = (Boolean) newValue;
        if (isChecked)
        {
            key.setValue("on");
        }
        else
        {
            key.setValue("off");
        }
        
        SaveClientPreferenceRequestDTO saveClientPreferenceRequestDTO =
            new SaveClientPreferenceRequestDTO();
        saveClientPreferenceRequestDTO.setClientPreference(key);
        
        Controller.getInstance().requestSaveClientPreference(
            saveClientPreferenceRequestDTO);
        
        return true;
    }
    
    /**
     * The key follows which checkbox changed, and the value is "On" or "Off". Only the two push
     * keys reach this method, so one of the branches always sets the key.
     */
    private boolean onAlertsPushSettingsPreferenceChange(Preference preference,
            Object newValue)
    {
        progressDialog.show();
        
        ClientPreferenceKeyDTO key = new ClientPreferenceKeyDTO();
        if (preference.getKey().equals("preference_price_alerts_push"))
        {
            key.setKey("Alerts_Push");
        }
        else if (preference.getKey().equals("preference_order_alerts_push")) {
            key.setKey("Alerts_Order_Push");
        }
        
        boolean isChecked = (Boolean) newValue;
        if (isChecked)
        {
            key.setValue("On");
        }
        else
        {
            key.setValue("Off");
        }
        
        SaveClientPreferenceRequestDTO saveClientPreferenceRequestDTO =
            new SaveClientPreferenceRequestDTO();
        saveClientPreferenceRequestDTO.setClientPreference(key);
        
        Controller.getInstance().requestSaveClientPreference(
            saveClientPreferenceRequestDTO);
        
        return true;
    }
    
    @Override
    public Handler getHandler()
    {
        return handler;
    }
    
    /**
     * Both failure paths log the stack trace and put the alert checkboxes back to their last
     * confirmed state.
     */
    @Override
    public void onError(Throwable detailedFault)
    {
        Log.e(TAG, Log.getStackTraceString(detailedFault));
        
        restoreActualRiskWarning();
    }
    
    @Override
    public void handleException(ApiException apiException, byte resultType)
    {
        Log.e(TAG,  Log.getStackTraceString(apiException));
        
        restoreActualRiskWarning();
    }
    
    /**
     * Dismisses the spinner and sets each alert checkbox back to its actual* value. The email and
     * order lookups are null-checked because preparePriceAlertsSettings can remove those
     * preferences.
     */
    public void restoreActualRiskWarning()
    {
        progressDialog.dismiss();
        
        CheckBoxPreference emailSettings =
            (CheckBoxPreference) findPreference("preference_price_alerts_email");
        if (emailSettings != null)
        {
            emailSettings.setChecked(actualAlertsEmailSettings);
        }
        
        CheckBoxPreference pushSettings =
            (CheckBoxPreference) findPreference("preference_price_alerts_push");
        pushSettings.setChecked(actualAlertsPushSettings);
        
        CheckBoxPreference orderSettings =
                            (CheckBoxPreference) findPreference("preference_order_alerts_push");
        if (orderSettings != null)
        {
            orderSettings.setChecked(actualOrderAlertsPushSettings);
        }
    }
    
    @Override
    public void logIn(int statusCode, String errorMessage)
    {
        // The listener interface requires this callback; here it only logs.
        Log.e(TAG, "Tried to login. ErrorCode: " + statusCode + "; Message: " + errorMessage);
    }
    
    @Override
    public void showLatencyWarning()
    {
        Log.e(TAG, "Tried to showLatencyWarning.");
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Unregisters so that responses arriving while this screen is paused are not delivered to
        // it.
        Controller.getInstance().setClientPreferenceListener(null);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Refreshes widgets again on stop, so changes made on this screen reach them.
        WidgetController.getInstance().updateWidgets(this);
        Log.d(TAG, "Widget updated on activity stop");
    }
    
    @Override
    public void updateClientPreference(String requestKey,
            UpdateDeleteClientPreferenceResponseDTO response)
    {
        // HEDGE_PREFERENCE only dismisses the spinner. A successful response copies the
        // checkbox's current state into the matching actual* field; any other puts the
        // checkboxes back.
        if ("HEDGE_PREFERENCE".equals(requestKey)
            || "Alerts_Email".equals(requestKey) || "Alerts_Push".equals(requestKey) || "Alerts_Order_Push".equals(requestKey))
        {
            // The spinner is dismissed for all four keys before the result is checked.
            progressDialog.dismiss();
            if (response.isSuccessful())
            {
                if ("Alerts_Email".equals(requestKey))
                {
                    CheckBoxPreference emailSettings =
                        (CheckBoxPreference) findPreference("preference_price_alerts_email");
                    actualAlertsEmailSettings = emailSettings.isChecked();
                }
                else if ("Alerts_Push".equals(requestKey))
                {
                    CheckBoxPreference pushSettings =
                        (CheckBoxPreference) findPreference("preference_price_alerts_push");
                    actualAlertsPushSettings = pushSettings.isChecked();
                }
                else if ("Alerts_Order_Push".equals(requestKey))
                {
                    CheckBoxPreference orderSettings =
                        (CheckBoxPreference) findPreference("preference_order_alerts_push");
                    actualOrderAlertsPushSettings = orderSettings.isChecked();
                }
            }
            else
            {
                restoreActualRiskWarning();
            }
        }
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        // Reports a screen view on every start, not just on creation.
        TrackingUtils.sendScreen(this);
    }
    
    /**
     * Returns the preference's own value when it is non-empty, otherwise the given fallback; for
     * example, an empty or null stored value returns minimalVersion.
     */
    private String getValueOrDefault(ListPreference minimalVersionPreference,
                                        String minimalVersion)
    {
        if (!TextUtils.isEmpty(minimalVersionPreference.getValue()))
        {
            return minimalVersionPreference.getValue();
        }
        return minimalVersion;
    }
}
