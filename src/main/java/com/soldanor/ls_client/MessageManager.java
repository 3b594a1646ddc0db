package com.soldanor.ls_client;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A message sent on a sequence and the outcome the Server gave it: a DONE or ERR event, or an
 * abort when it could not be sent or the session ended first. The app sends no messages, so
 * outcomes are only logged.
 */
class MessageManager {

    private static Logger actionsLogger = Logger.getLogger("com.soldanor.ls_client.actions");

    private final String message;
    private final String sequence;
    /**
     * -1 sends no LS_max_wait.
     */
    private final int delayTimeout;
    private int prog;
    private boolean hasOutcome = false;
    private ServerUpdateEvent outcome;
    private Exception abortCause;

    MessageManager(String message, String sequence, int delayTimeout) {
        this.message = message;
        this.sequence = sequence;
        this.delayTimeout = delayTimeout;
    }

    String getMessage() {
        return message;
    }

    String getSequence() {
        return sequence;
    }

    int getDelayTimeout() {
        return delayTimeout;
    }

    synchronized void enqueued(int prog) {
        this.prog = prog;
    }

    synchronized int getProg() {
        return prog;
    }

    synchronized boolean hasOutcome() {
        return hasOutcome;
    }

    /**
     * Returns false, keeping the first outcome, when one is already set.
     */
    synchronized boolean setOutcome(ServerUpdateEvent event) {
        if (hasOutcome) {
            return false;
        }
        hasOutcome = true;
        outcome = event;
        return true;
    }

    /**
     * The cause may be null when the session ended before any answer.
     */
    synchronized boolean setAbort(Exception cause) {
        if (hasOutcome) {
            return false;
        }
        hasOutcome = true;
        abortCause = cause;
        return true;
    }

    synchronized void notifyListener() throws PushServerException {
        if (!hasOutcome) {
            throw new PushServerException(PushServerException.MESSAGE_ERROR, toString());
        }
        if (outcome == null) {
            actionsLogger.log(Level.FINE, "Aborted " + this, abortCause);
        } else if (outcome.getErrorCode() != 0) {
            actionsLogger.fine("Refused " + this + ": " + outcome.getErrorCode() + " " + outcome.getErrorMessage());
        } else {
            actionsLogger.fine("Processed " + this);
        }
    }

    public String toString() {
        return "message " + prog + " in sequence " + sequence;
    }
}
