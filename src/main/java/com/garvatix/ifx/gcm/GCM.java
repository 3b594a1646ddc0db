/*
 * Keeps push registration state in a private SharedPreferences file and talks to the server's
 * Recipient endpoints. After a successful registration the caller stores the registration id
 * together with the account, app version code, locale, brand key and registration URL. Later,
 * isRegistrationIdValid reports whether that stored record matches every one of the current
 * values. registerDevice and unregisterDevice build small JSON bodies and POST them through the
 * supplied JsonApi. The class also checks Google Play services and keeps a flag recording that the
 * check has been done.
 */
package com.garvatix.ifx.gcm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ciapi.jsonclient.JsonApi;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonObject;

public class GCM {

    /**
     * Keys in the "GCM" preferences file. storeRegistrationId writes the six registration keys
     * together, while the Play services flag is written on its own by setPlayServicesChecked.
     */
    private static final String	PROPERTY_REG_ID	= "registration_id";

    private static final String PROPERTY_REG_ACCOUNT = "registration_account";

    private static final String  PROPERTY_APP_VERSION = "appVersion";

    private static final String  PROPERTY_APP_LOCALE = "appLocale";

    private static final String  PROPERTY_APP_BRAND_KEY = "brandKey";

    private static final String  PROPERTY_REG_URL = "registration_url";

    private static final String PROPERTY_PLAY_SERVICES_CHECKED = "play_services_checked";

    /**
     * Request code passed to getErrorDialog. The Activity receives it back in its activity-result
     * callback when the resolution screen closes.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Every read and write in this class goes through this one app-private file, so all of the
     * keys share a single store.
     */
    private final static SharedPreferences getGCMPreferences(Context ctx)
    {	
        return ctx.getSharedPreferences("GCM",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns an empty string when no registration has been stored yet.
     */
    public final static String getRegistrationId(Context ctx)
    {
        SharedPreferences prefs = getGCMPreferences(ctx);
        return prefs.getString(PROPERTY_REG_ID,
                "");
    }

    /**
     * Returns true only when all six stored values match. The registration id must match exactly,
     * including case. Account, brand key and URL are compared ignoring case, and the version code
     * and locale must be equal. For example, a stored account "Bob" passes for "bob", but a stored
     * id "ABC" fails for "abc". A stored empty string always fails.
     */
    public final static boolean isRegistrationIdValid(Context ctx ,String userName, int appLocale, String brandKey, String registerUrl  ,String regKey)
    {
        SharedPreferences prefs = getGCMPreferences(ctx);

        //init vars
        String currentLoginId;
        String currentAccount;
        int currentVersion;
        int currentLocale;
        String currentBrandKey;
        String currentRegUrl;

        //get values
        currentLoginId = prefs.getString(PROPERTY_REG_ID,"");
        //do initial check
        if(TextUtils.isEmpty(currentLoginId))
        {
            // An empty id means nothing has been stored, so there is no record to compare against.
            return false;
        }
        else if(!currentLoginId.equals(regKey))
        {
            return false;
        }

        currentAccount = prefs.getString(PROPERTY_REG_ACCOUNT, "");
        if(!TextUtils.isEmpty(currentAccount))
        {
            if(!currentAccount.equalsIgnoreCase(userName))
            {
                return false;
            }
        }
        else
        {
            return false;
        }


        // Integer.MIN_VALUE stands for "absent". Because the stored version is compared against
        // the installed versionCode, installing a new build invalidates the cached record.
        currentVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        if(currentVersion != getAppVersion(ctx))
        {
            return false;
        }

        // The missing-locale entry uses the same default. Any locale different from the stored one
        // fails the check.
        currentLocale = prefs.getInt(PROPERTY_APP_LOCALE, Integer.MIN_VALUE);
        if(currentLocale != appLocale)
        {
            return false;
        }

        currentBrandKey = prefs.getString(PROPERTY_APP_BRAND_KEY, "");
        if(!TextUtils.isEmpty(currentBrandKey))
        {
            if(!currentBrandKey.equalsIgnoreCase(brandKey))
            {
                return false;
            }
        }
        else
        {
            return false;
        }

        currentRegUrl = prefs.getString(PROPERTY_REG_URL, "");
        if(!TextUtils.isEmpty(currentRegUrl))
        {
            if(!currentRegUrl.equalsIgnoreCase(registerUrl))
            {
                return false;
            }
        }
        else
        {
            return false;
        }


        return true;

    }

    /**
     * Reads the installed versionCode of this app's own package. NameNotFoundException is rethrown
     * unchecked, so both isRegistrationIdValid and storeRegistrationId can throw a
     * RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Writes all six values in a single editor, and the app version is read here rather than
     * passed in. apply() updates the in-memory preferences at once and persists them in the
     * background, so a later isRegistrationIdValid in the same process sees the new values. If
     * userName, brandKey or registerUrl is empty, the stored record will never validate.
     */
    public final static void storeRegistrationId(Context ctx, String idKey, String userName,int appLocale,String brandKey ,String registerUrl)
    {
        final SharedPreferences	prefs = getGCMPreferences(ctx);
        final int appVersion = getAppVersion(ctx);
        SharedPreferences.Editor	editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, idKey);
        editor.putString(PROPERTY_REG_ACCOUNT, userName);
        editor.putString(PROPERTY_REG_URL, registerUrl);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.putInt(PROPERTY_APP_LOCALE, appLocale);
        editor.putString(PROPERTY_APP_BRAND_KEY, brandKey);
        editor.apply();
    }
    /**
     * DeviceType is sent as "1" when Common.isTablet reports a tablet and "2" otherwise, and OS is
     * always "1". This relies on the Controller singleton already holding the application. Any
     * ApiException from the POST propagates to the caller.
     */
    public static GCMResponseDTO registerDevice(RegisterDeviceRequestDTO gcmRegisterDeviceRequestDTO, JsonApi jsonApi) throws ApiException {

        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("SessionKey", gcmRegisterDeviceRequestDTO.getSessionKey());
        jsonObject.addProperty("UserName", gcmRegisterDeviceRequestDTO.getUserName());
        jsonObject.addProperty("RegistrationKey", gcmRegisterDeviceRequestDTO.getRegistrationKey());
        jsonObject.addProperty("DeviceType", ((Common.isTablet(Controller.getInstance().getApplication())) ? "1" : "2"));
        jsonObject.addProperty("OS", "1");
        jsonObject.addProperty("Language", gcmRegisterDeviceRequestDTO.getLocaleId());
        jsonObject.addProperty("AppId", gcmRegisterDeviceRequestDTO.getAppId());
        jsonObject.addProperty("BrandKey", gcmRegisterDeviceRequestDTO.getBrandKey());

        // The response is parsed into GCMResponseDTO and cast; only its Success flag is exposed.
        GCMResponseDTO gcmResponseDTO = (GCMResponseDTO) jsonApi.callPostMethod("Recipient/Register", jsonObject.toString(), GCMResponseDTO.class);
        return  gcmResponseDTO;
    }

    public static GCMResponseDTO unRegisterDevice(UnRegisterDeviceRequestDTO gcmUnRegisterDeviceRequestDTO, JsonApi jsonApi) throws ApiException {

        // Only the registration key is sent to unregister.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("RegistrationKey", gcmUnRegisterDeviceRequestDTO.getRegistrationKey());
        GCMResponseDTO gcmResponseDTO = (GCMResponseDTO) jsonApi.callPostMethod("Recipient/UnRegister", jsonObject.toString(), GCMResponseDTO.class);

        return  gcmResponseDTO;
    }
    /**
     * GCM counts as enabled only when the connection supplies a non-empty register URL that is not
     * the literal "invalid".
     */
    public static boolean isGCMEnabled()
    {
        String gcmRegisterUrl = Controller.getInstance().getConnection().getGCMRegisterUrl();

        if (!TextUtils.isEmpty(gcmRegisterUrl)  &&
                !"invalid".equals(gcmRegisterUrl) )
            return true;

        return false;
    }

    /**
     * Returns true only on ConnectionResult.SUCCESS. A resolution dialog is shown only when the
     * error is user-resolvable and ctx is an Activity, since the dialog needs one. With any other
     * context the method just returns false.
     */
    public static boolean checkPlayServices(Context ctx)
    {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode) && (ctx instanceof Activity)) {
                Dialog d = GoogleApiAvailability.getInstance().getErrorDialog((Activity)ctx, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);
                d.show();
            }
            return false;
        }
        return true;
    }

    /**
     * Stays false until setPlayServicesChecked runs, and nothing in this class clears it.
     */
    public static boolean isPlayServicesChecked(Context ctx)
    {
        return getGCMPreferences(ctx).getBoolean(PROPERTY_PLAY_SERVICES_CHECKED, false);
    }

    public static void setPlayServicesChecked(Context ctx)
    {
        SharedPreferences sharedPreferences = getGCMPreferences(ctx);
        SharedPreferences.Editor	editor = sharedPreferences.edit();
        editor.putBoolean(PROPERTY_PLAY_SERVICES_CHECKED, true);
        editor.apply();
    }
}
