/*
 * Server reply to register and unregister calls; only Success has a getter.
 */
package com.garvatix.ifx.gcm;

public class GCMResponseDTO {

    boolean Success;

    String ErrorMessage;

    int ErrorCode;

    int HttpStatus;

    public boolean isSuccess() {
        return Success;
    }
}
