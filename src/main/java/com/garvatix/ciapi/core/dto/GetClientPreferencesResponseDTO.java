/*
 * Serializable wrapper around an array of ClientPreferenceKeyDTO key and value pairs, kept in a
 * package-private field that the setter replaces.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

public class GetClientPreferencesResponseDTO implements Serializable {

        ClientPreferenceKeyDTO[] ClientPreferences;


    public ClientPreferenceKeyDTO[] getClientPreferences() {
        return ClientPreferences;
    }

    public void setClientPreferences(ClientPreferenceKeyDTO[] clientPreferences) {
        this.ClientPreferences = clientPreferences;
    }



}
