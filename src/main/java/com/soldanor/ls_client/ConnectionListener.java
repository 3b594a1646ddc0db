package com.soldanor.ls_client;

/**
 * Receives the events of a connection opened by LSClient.openConnection. Calls come one at a time
 * on a notification thread.
 */
public interface ConnectionListener {

    void onConnectionEstablished();

    void onSessionStarted(boolean isPolling);

    void onNewBytes(long bytes);

    void onDataError(PushServerException e);

    void onActivityWarning(boolean warningOn);

    void onEnd(int cause);

    void onClose();

    void onFailure(PushServerException e);

    void onFailure(PushConnException e);
}
