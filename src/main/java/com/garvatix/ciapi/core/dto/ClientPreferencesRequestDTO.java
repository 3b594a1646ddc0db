/*
 * Holds an array of preference key strings, although both the field and its accessors carry the
 * singular name Key.
 */
package com.garvatix.ciapi.core.dto;

public class ClientPreferencesRequestDTO {

    private String[] Key;

    public String[] getKey() {
        return Key;
    }

    public void setKey(String[] keys) {
        Key = keys;
    }
}
