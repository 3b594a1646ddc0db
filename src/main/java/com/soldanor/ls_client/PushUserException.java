package com.soldanor.ls_client;

/**
 * Thrown when the Server refuses a request with an ERROR answer, carrying the code and the
 * message it sent.
 */
public class PushUserException extends Exception {

    private final int errorCode;

    public PushUserException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
