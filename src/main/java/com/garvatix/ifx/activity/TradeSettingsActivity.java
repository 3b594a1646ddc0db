/*
 * Settings screen with three switches. Advanced orders and close-all-positions write their state
 * straight to the default shared preferences when toggled. The hedge switch is shown only when the
 * controller allows both AOP and hedge, and it saves to the server: a toggle shows a progress
 * dialog and sends HEDGE_PREFERENCE as on or off. The result returns through the
 * SaveClientPreferenceListener callbacks. Success stores the new value locally, while an error or
 * failed response reverts the switch to the last confirmed value. The listener is registered only
 * while the screen is resumed.
 */
package com.garvatix.ifx.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ClientPreferenceKeyDTO;
import com.garvatix.ciapi.core.dto.SaveClientPreferenceRequestDTO;
import com.garvatix.ciapi.core.dto.UpdateDeleteClientPreferenceResponseDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.CheckableProgressDialog;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.SaveClientPreferenceListener;

/**
 * Allow user to change default ticket settings.
 * @see ThemeLanguageAwareActivity
 */
public class TradeSettingsActivity extends ThemeLanguageAwareActivity implements SaveClientPreferenceListener {
    SwitchCompat hedge;
    SwitchCompat advancedOrders;
    SwitchCompat closeAllPosition;
    View hedgeSection;
    /**
     * The last hedge value the server confirmed, or the locally stored one at start; the switch is
     * reverted to it on failure.
     */
    private boolean actualHedgeSettings;
    /**
     * Built in buildLayout; shown when a hedge save starts and dismissed by the response
     * callbacks.
     */
    private CheckableProgressDialog progressDialog;

    public static void launch(@NonNull Context context) {
        context.startActivity(new Intent(context, TradeSettingsActivity.class));
    }

    /**
     * Fires on every change of the hedge switch, so programmatic changes must detach it first, as
     * restoreActualHedge does.
     */
    private CompoundButton.OnCheckedChangeListener hedgeCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            progressDialog.show();
            ClientPreferenceKeyDTO dto = new ClientPreferenceKeyDTO();
            dto.setKey("HEDGE_PREFERENCE");
            if (isChecked) {
                dto.setValue("on");
            } else {
                dto.setValue("off");
            }
            SaveClientPreferenceRequestDTO request = new SaveClientPreferenceRequestDTO();
            request.setClientPreference(dto);
            Controller.getInstance().requestSaveClientPreference(request);
        }
    };

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        setContentView(R.layout.screen_trade_settings);

        progressDialog = new CheckableProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage((getResources().getText(R.string.please_wait)));
        // The user can cancel the dialog while a save is pending; the switch keeps its new state
        // until a callback arrives.
        progressDialog.setCancelable(true);

        hedgeSection = findViewById(R.id.hedge_section);
        hedge = (SwitchCompat) findViewById(R.id.hedge);
        // When hidden, the hedge listener is never attached, so this screen sends no hedge save
        // requests.
        if (Controller.getInstance().allowAOP() && Controller.getInstance().allowHedge()) {
            hedgeSection.setVisibility(View.VISIBLE);
            actualHedgeSettings = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("preference_default_hedge_settings", false);
            hedge.setChecked(actualHedgeSettings);
            hedge.setOnCheckedChangeListener(hedgeCheckListener);
        } else {
            hedgeSection.setVisibility(View.GONE);
        }

        advancedOrders = (SwitchCompat) findViewById(R.id.advanced_orders);
        // Off when the key has never been stored.
        init(advancedOrders, "preference_default_advanced_stops_limits_enabled", false);

        closeAllPosition = (SwitchCompat) findViewById(R.id.close_all_positions);
        // Uses the bool resource as the default when the key has never been stored.
        init(closeAllPosition, "preference_enable_close_all_position", getResources().getBoolean(R.bool.default_enable_close_all_position));

        setTitle(R.string.ticket_settings);
        enableAccountButton(false);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The stored value is applied before the listener is attached, so setting the initial state
     * does not write it back.
     */
    private void init(SwitchCompat sw, final String key, boolean defaultValue) {
        applySettings(sw, key, defaultValue);

        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceManager.getDefaultSharedPreferences(TradeSettingsActivity.this)
                    .edit()
                    .putBoolean(key, isChecked)
                    .apply();
            }
        });
    }

    private void applySettings(SwitchCompat sw, final String key, boolean defaultValue) {
        sw.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(key, defaultValue));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onError(Throwable t) {
        Log.e(TAG, Log.getStackTraceString(t));
        restoreActualHedge();
    }

    @Override
    public void handleException(ApiException apiex, byte errorCode) {
        Log.e(TAG, Log.getStackTraceString(apiex));
        restoreActualHedge();
    }

    /**
     * Detaching first matters: with the listener attached, setChecked would send another save
     * request for the reverted value.
     */
    private void restoreActualHedge() {
        progressDialog.dismiss();
        hedge.setOnCheckedChangeListener(null);
        hedge.setChecked(actualHedgeSettings);
        hedge.setOnCheckedChangeListener(hedgeCheckListener);
    }

    @Override
    public void updateClientPreference(String key, UpdateDeleteClientPreferenceResponseDTO res) {
        // Responses for other keys are ignored and leave the dialog open.
        if (!"HEDGE_PREFERENCE".equals(key)) {
            return;
        }
        progressDialog.dismiss();
        if (res.isSuccessful() && "HEDGE_PREFERENCE".equals(key)) {
            // On success the switch state becomes the confirmed value; e.g. turning hedge on and
            // getting success stores true under the key that buildLayout reads on the next launch.
            actualHedgeSettings = hedge.isChecked();
            PreferenceManager
                    .getDefaultSharedPreferences(this)
                    .edit()
                    .putBoolean("preference_default_hedge_settings", actualHedgeSettings)
                    .apply();
        } else {
            restoreActualHedge();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Callbacks reach this screen only between onResume and onPause.
        Controller.getInstance().setClientPreferenceListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Controller.getInstance().setClientPreferenceListener(null);
    }

}
