package com.soldanor.ls_client;

/**
 * A ConnectionListener that is also told the control link of a new session, in place of
 * onSessionStarted(boolean).
 */
public interface ExtendedConnectionListener extends ConnectionListener {

    void onSessionStarted(boolean isPolling, String controlLink);
}
