/*
 * Serializable pair of a Token string and a Code string, both settable and readable, with no
 * checks on either value.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

public class ApiVerify2FaRequestDTO implements Serializable{

    private String Token;

    private String Code;

    public String getToken() {
        return Token;
    }

    public void setToken(String token) {
        Token = token;
    }

    public String getCode() {
        return Code;
    }

    public void setCode(String code) {
        Code = code;
    }
}
