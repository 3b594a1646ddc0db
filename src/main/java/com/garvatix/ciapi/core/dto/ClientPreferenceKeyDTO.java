/*
 * Serializable key and value string pair, with package-private fields that other code in this
 * package can also reach directly.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

public class ClientPreferenceKeyDTO implements Serializable {
    String Key;
    String Value;

    public String getKey() {
        return Key;
    }

    public void setKey(String key) {
        Key = key;
    }

    public String getValue() {
        return Value;
    }

    public void setValue(String value) {
        Value = value;
    }
}
