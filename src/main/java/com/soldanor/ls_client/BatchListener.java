package com.soldanor.ls_client;

/**
 * Told by a BatchMonitor each time a request has joined the current batch.
 */
interface BatchListener {

    void onMessageBatched();
}
