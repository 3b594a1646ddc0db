package com.soldanor.ls_client;

/**
 * Thrown by a PushServerProxy that has been disposed: the session it served is over.
 */
class PhaseException extends Exception {

    PhaseException() {
        super("Session already closed");
    }
}
