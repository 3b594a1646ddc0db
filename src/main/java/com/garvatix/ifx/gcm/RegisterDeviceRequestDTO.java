/*
 * Carries the values that GCM.registerDevice copies into its JSON body: session key, user name,
 * registration key, locale id, app id and brand key. Callers fill it through the setters before
 * making the call.
 */
package com.garvatix.ifx.gcm;

public class RegisterDeviceRequestDTO {


    private String sessionKey;
    private String userName;
    private String registrationKey;
    /**
     * Package-private, unlike the other fields, and defaults to 0 when not set. It is sent as the
     * Language property.
     */
    int localeId;
    /**
     * Sent as 0 when setAppId is never called.
     */
    private int AppId = 0;
    private String BrandKey;

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }



    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getRegistrationKey() {
        return registrationKey;
    }

    public void setRegistrationKey(String registrationKey) {
        this.registrationKey = registrationKey;
    }

    public int getLocaleId() {
        return localeId;
    }

    public void setLocaleId(int localeId) {
        this.localeId = localeId;
    }

    public int getAppId() {
        return AppId;
    }

    public void setAppId(int appId) {
        AppId = appId;
    }

    public String getBrandKey() {
        return BrandKey;
    }

    public void setBrandKey(String brandKey) {
        BrandKey = brandKey;
    }
}
