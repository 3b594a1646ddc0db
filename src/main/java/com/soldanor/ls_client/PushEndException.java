package com.soldanor.ls_client;

/**
 * Thrown when the Server ends the session with END. The cause is 0 when the Server gave no code.
 */
class PushEndException extends Exception {

    private final int endCause;

    PushEndException() {
        this(0);
    }

    PushEndException(int endCause) {
        super("Session ended by the Server, cause " + endCause);
        this.endCause = endCause;
    }

    int getEndCause() {
        return endCause;
    }
}
