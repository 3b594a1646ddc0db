package com.soldanor.ls_client;

/**
 * Thrown when a subscription request cannot be made: bad table parameters, a discarded batch or no
 * session to send it on.
 */
public class SubscrException extends Exception {

    public SubscrException(String message) {
        super(message);
    }
}
