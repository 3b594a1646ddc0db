package com.soldanor.ls_client;

/**
 * Thrown when the connection to the Server cannot be opened or breaks: an I/O failure, an HTTP
 * error answer or an unusable address.
 */
public class PushConnException extends Exception {

    public PushConnException(String message) {
        super(message);
    }

    public PushConnException(Throwable cause) {
        super(cause);
    }

    public PushConnException(String message, Throwable cause) {
        super(message, cause);
    }
}
