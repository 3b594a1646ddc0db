/*
 * Read-only result of a log on, exposing the session, user type, password-change and two-factor
 * flags, the two-factor token and the extra two-factor methods.
 */
package com.garvatix.ciapi.core.dto;

/**
 * Result of a log on. With two-factor authentication enabled, TwoFAToken is set instead of Session.
 */
public class ApiLogOnResponseDTO {

    private String Session;
    private int UserType;
    private boolean PasswordChangeRequired;
    private boolean Is2FAEnabled;
    private String TwoFAToken;
    /**
     * Has no initial value, so it is null, not an empty array, whenever nothing has filled it.
     */
    private Additional2FAMethodsDTO[] Additional2FAMethods;

    public String getSession() {
        return Session;
    }

    public int getUserType() {
        return UserType;
    }

    public boolean getPasswordChangeRequired() {
        return PasswordChangeRequired;
    }

    public boolean getIs2FAEnabled() {
        return Is2FAEnabled;
    }

    public String getTwoFAToken() {
        return TwoFAToken;
    }

    public Additional2FAMethodsDTO[] getAdditional2FAMethods() {
        return Additional2FAMethods;
    }
}
