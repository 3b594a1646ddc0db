/*
 * Carries a contact id and a token as the request passed to
 * ServiceMethods.Send2FAVerificationCode; after the empty constructor they are 0 and null.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

public class Api2FACodeRequestDTO implements Serializable {

    private int ContactId;
    private String Token;

    public Api2FACodeRequestDTO() {
    }

    public String getToken() {
        return Token;
    }

    public void setToken(String newToken) {
        Token = newToken;
    }

    public int getContactId() {
        return ContactId;
    }

    public void setContactId(int newContactId) {
        ContactId = newContactId;
    }
}
