package com.soldanor.ls_client;

/**
 * Thrown on LOOP: the stream content length is used up (or a poll is over) and the session must
 * be rebound after the given time.
 */
class PushLengthException extends Exception {

    private final long holdingMillis;

    PushLengthException(long holdingMillis) {
        super("Rebind requested after " + holdingMillis + " ms");
        this.holdingMillis = holdingMillis;
    }

    long getHoldingMillis() {
        return holdingMillis;
    }
}
