/*
 * Holds one registration key, set by the caller and read back through its getter, for a device
 * unregister request.
 */
package com.garvatix.ifx.gcm;

/**
 * Input for GCM.unRegisterDevice.
 */
public class UnRegisterDeviceRequestDTO {

    private String registrationKey;

    public String getRegistrationKey() {
        return registrationKey;
    }

    public void setRegistrationKey(String registrationKey) {
        this.registrationKey = registrationKey;
    }
}
