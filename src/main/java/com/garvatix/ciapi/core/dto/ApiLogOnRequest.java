/*
 * Collects the values sent to log on: user name, password, app key, app version and device
 * comments. It has only setters, so no method of the class gives a value back, and each field
 * stays null until its setter is called.
 */
package com.garvatix.ciapi.core.dto;

/**
 * Log on request; AppComments describes the device.
 */
public class ApiLogOnRequest {

    private String UserName;
    private String Password;
    private String AppKey;
    private String AppVersion;
    private String AppComments;

    public void setUserName(String userName) {
        UserName = userName;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public void setAppKey(String appKey) {
        AppKey = appKey;
    }

    public void setAppVersion(String appVersion) {
        AppVersion = appVersion;
    }

    public void setAppComments(String appComments) {
        AppComments = appComments;
    }
}
