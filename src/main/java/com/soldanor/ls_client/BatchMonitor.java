package com.soldanor.ls_client;

/**
 * Controls the status of a batch.
 */
class BatchMonitor {
    /**
     * Once set, only clear() resets it; while it is true, pendingCalls is left unchanged.
     */
    private boolean unlimitedBatch= false;
    /**
     * Slots left in the batch. Example: expand(2) followed by two useOne calls leaves 0, and
     * isFilled() turns true.
     */
    private int pendingCalls= 0;
    private boolean empty= true;
    private BatchListener listener= null;

    /**
     * Expand the batch by the given number of calls; a non-positive
     * number makes the batch unlimited
     */
    synchronized void expand(int calls) {
        if (calls <= 0) {
            unlimitedBatch= true;
        } else {
            if (!unlimitedBatch) {
                pendingCalls+= calls;
            }
        }
    }

    /**
     * Occupy one call slot of the batch
     */
    synchronized void useOne() {
        // Set even when the batch is unlimited or already full.
        empty= false;
        if (!unlimitedBatch) {
            // Never drops below 0; further calls on a full monitor leave it at 0.
            if (pendingCalls > 0) {
                pendingCalls--;
            }
        }
    }

    /**
     * notifies the listener, if any, that a call has been batched
     */
    synchronized void batchedOne() {
        if (listener != null) {
            listener.onMessageBatched();
        }
    }

    /**
     * check if no call has been used yet
     */
    synchronized boolean isEmpty() {
        return empty;
    }

    /**
     * check unlimited batch property
     */
    synchronized boolean isUnlimited() {
        return unlimitedBatch;
    }

    /**
     * check if the batch cannot hold more calls
     */
    synchronized boolean isFilled() {
        if (unlimitedBatch) {
            return false;
        }

        return pendingCalls == 0;
    }

    /**
     * resets the monitor status
     */
    synchronized void clear() {
        unlimitedBatch= false;
        pendingCalls= 0;
        empty= true;
    }
    
    /**
     * registers an external listener
     */
    public synchronized void setListener(BatchListener requestListener) {
        listener= requestListener;
    }
    
    /**
     * checks for an external listener
     */
    public synchronized boolean hasListener() {
        return listener != null;
    }
}
