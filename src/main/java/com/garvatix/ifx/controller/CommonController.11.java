package com.garvatix.ifx.controller;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garvatix.Log;
import com.garvatix.ciapi.core.ServiceMethods;
import com.garvatix.ciapi.core.dto.ApiClientApplicationMessageTranslationRequestDTO;
import com.garvatix.ciapi.core.dto.ClientPreferenceKeyDTO;
import com.garvatix.ciapi.core.dto.GetClientPreferencesResponseDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ciapi.jsonclient.JsonApi;
import com.garvatix.ifx.bean.EconomicCalendarDTO;
import com.garvatix.ifx.bean.KeyValuePairDTO;
import com.garvatix.ifx.bean.MessageTranslationsResponseDTO;
import com.google.gson.Gson;
import java.util.Map;

public abstract class CommonController {

    final String TAG = getClass().getSimpleName();

    public static String calendarTitle = null;
    public static String calendarUrl = null;
    private boolean isVersionInformationLoading = false;

    QueueProcessor requestProcessor;
    JsonApi api;
    private int authState;
    ServiceMethods methods;

    private class AuthThread implements Runnable {
        private final boolean prelogin;
        private final boolean continueLogin;
        private final String _2FAVerificationCode ;

        private boolean stopAuthenticating = false;

        private AuthThread(boolean prelogin, boolean continueLogin, final String _2FAVerificationCode) {
            this.prelogin = prelogin;
            this.continueLogin = continueLogin;
            this._2FAVerificationCode = _2FAVerificationCode;
        }

        public void setStopAuthenticating(boolean stopAuthenticating) {
            this.stopAuthenticating = stopAuthenticating;
        }

        @Override
        public void run() {
            Log.controller(TAG, "Starting authentication thread, auth state = " + authState);
            // Polls until stopped or interrupted: every 2 s while authState is non-zero, otherwise
            // sends one login request and then waits 8 s before trying again.
            while (!Thread.interrupted() && !stopAuthenticating) {
                // Only try to log in while the auth state is 0
                if (authState != 0) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }
                } else {
                    // Restarts the request queue if it is not running, so the login request below
                    // has a processor to run on.
                    if (!requestProcessor.isStarted()) {
                        restartNetwork();
                    }

                    if (continueLogin) {
                        Log.controller(TAG, "Continue login process, auth state = " + authState);

                        // An empty or null code continues the plain login; any other value goes
                        // through the 2FA login with that code.
                        if (TextUtils.isEmpty(_2FAVerificationCode)) {
                            doRequestToContinueLogin();
                        } else {
                            doRequestTo2FALogin(_2FAVerificationCode);
                        }
                    } else {
                        // wait until version information is loaded
                        if (isVersionInformationLoading) {
                            Log.controller(TAG, "Wait until version information will be loaded. State = " + authState);
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                            }

                            // Goes back to the loop check without the 8 s pause, so login starts
                            // within about 500 ms once version loading ends.
                            continue;
                        }
                        Log.controller(TAG, "Do login request, auth state = " + authState);
                        doRequestLogin(prelogin);
                    }

                    try {
                        Thread.sleep(8000);
                    } catch (InterruptedException e) {
                    }
                }
            }

            Log.controller(TAG, "Authentication thread finished, auth state = " + authState);
        }
    }

    private abstract class BaseLoginRequest extends BaseRESTRequest {

        private void parseEconomicCalendarDTO(String response) {
            // Both fields are static and cleared first, so an empty or unparsable response leaves
            // them null rather than holding values from an earlier login.
            calendarTitle = null;
            calendarUrl = null;

            if (!TextUtils.isEmpty(response)) {
                Gson gson = createGson();
                try {
                    Map<String, Object> social = gson.fromJson(response, Map.class);

                    // A missing "data" entry makes dto null, and the exception that follows is
                    // caught, which leaves both fields null.
                    Object data = social.get("data");
                    String json = gson.toJson(data);
                    EconomicCalendarDTO dto = gson.fromJson(json, EconomicCalendarDTO.class);
                    calendarTitle = dto.getTitle();
                    calendarUrl = dto.getLink();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private MessageTranslationsResponseDTO requestInterestingTranslations() throws ApiException {
            ApiClientApplicationMessageTranslationRequestDTO request = new ApiClientApplicationMessageTranslationRequestDTO();
            // A null or non-numeric culture id falls back to 0.
            int cultureId = 0;
            String cultureIdStr = getCultureIdForLanguage(getApplicationLocale().getLanguage());
            try {
                cultureId = Integer.parseInt(cultureIdStr);
            } catch (NumberFormatException ex) { }
            request.setInterestedTranslationKeys(KVP_KEYS);
            request.setCultureId(cultureId);

            MessageTranslationsResponseDTO translationsResponse =
                    methods.GetInterestingMessageTranslations(request, api);

            return translationsResponse;
        }


        private double[] getPriceToleranceValues(SharedPreferences prefs, MessageTranslationsResponseDTO translationsResponse) {

            try {
                // A stored preference takes precedence over the server translation.
                String priceToleranceString = prefs.contains("DefaultPriceToleranceValues")
                        ? prefs.getString("DefaultPriceToleranceValues", "")
                        : findTranslationValue("DefaultPriceToleranceValues", translationsResponse);

                if (priceToleranceString == null) return new double[]{};
                // For example, "0.5,1,2" gives {0.5, 1.0, 2.0}. Any entry that fails to parse,
                // including an empty string, makes the whole result an empty array.
                String[] split = priceToleranceString.split(",");

                double[] result = new double[split.length];

                for (int i = 0; i < split.length; i++) {
                    result[i] = Double.parseDouble(split[i]);
                }


                return result;
            }
            catch (Exception ex ){ return new double[]{}; }
        }

        private String findTranslationValue(String key, MessageTranslationsResponseDTO response) {
            KeyValuePairDTO[] pairs = response.getTranslationKeyValuePairs();

            if (pairs == null) return null;

            // Scans from the end, so when a key is duplicated the last pair wins. Returns null
            // when there are no pairs or no match.
            for (int i = pairs.length - 1; i >= 0; i--) {
                if (key.equals(pairs[i].getKey())) return pairs[i].getValue();
            }

            return null;
        }

        private String findPreferenceValue(String key, GetClientPreferencesResponseDTO response) {
            ClientPreferenceKeyDTO[] preferences = response.getClientPreferences();
            if (preferences == null) return null;

            // Scans from the end, so when a key is duplicated the last preference wins.
            for (int i = preferences.length - 1; i >= 0; i--) {
                if (key.equals(preferences[i].getKey())) return preferences[i].getValue();
            }

            return null;
        }

        protected abstract void onLoggedIn() throws ApiException;

        protected String getAccountType() {
            int daysLeft = getClientAccountDaysUntilExpitityForDemo();
            // A negative day count means Live, a positive one means Demo and zero means Test. For
            // example, -1 gives "Live", 5 gives "Demo" and 0 gives "Test".
            return daysLeft < 0 ? "Live" : (daysLeft > 0 ? "Demo" : "Test");
        }

        private class LinkHandler {
            public String link;
            public boolean available;
        }
    }

    private abstract class BaseRESTRequest extends BaseRequest {

        protected abstract void requestBody() throws ApiException ;

        String timer_name;
        String category;

        protected void onError(ApiException ex) {
            // Errors from a request that was cancelled in the meantime are dropped.
            if(!BaseRESTRequest.this.isCancelled())
                handleException(ex, BaseRESTRequest.this);
        }

        public void run() {
            if (isCancelled()) return;

            try {
                System.nanoTime();
                requestBody();
                System.nanoTime();
                // Set only when requestBody finished without an ApiException.
                executed = true;
            } catch (ApiException ex)  {
                executed = false;
                onError(ex);
            }
        }
    }
}
