/*
 * Serializable request that holds a single preference Key string in a package-private field.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

public class ClientPreferenceRequestDTO implements Serializable {
    String Key;

    public String getKey() {
        return Key;
    }

    public void setKey(String key) {
        Key = key;
    }
}
