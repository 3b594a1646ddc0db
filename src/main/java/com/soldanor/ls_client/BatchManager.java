package com.soldanor.ls_client;

import java.io.InputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Batching logic
 */
class BatchManager {
    // for batching or non batching control connection
    private static Logger protLogger= Logger.getLogger("com.soldanor.ls_client.protocol");

    /**
     * Call limit handed to each new BatchingHttpProvider; only batches created after setLimit use
     * the new value.
     */
    private int limit = 0;

    /**
     * The open batch that new calls join, or null when none is open. Guarded by this manager.
     */
    private BatchingHttpProvider batchingProvider= null;

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Performs the given request on the Server, using batching if possible
     */
    MyLineReader getAnswer(String controlUrl, HashMap<String, String> params, BatchMonitor monitor)
            throws SubscrException, PushConnException {
        BatchingHttpProvider toSend= null;
        MyLineReader answer= null;
        BatchingHttpProvider.LineReaderMonitor naReader= null;
        boolean retry= false;

        // batched request submission
        synchronized (monitor) {
            // Locks are taken monitor first, then this manager; taking them in the other order
            // elsewhere could deadlock.
            synchronized (BatchManager.this) {
                if (!monitor.isFilled()) {
                    // Reserves a slot before trying; if a non-empty batch then refuses the call,
                    // expand(1) below gives the slot back.
                    monitor.useOne();
                    
                    // Create and fill the monitor and add it to the batch, if possible
                    if (batchingProvider != null) {
                        protLogger.fine("Batching control request");
                        if (protLogger.isLoggable(Level.FINER)) {
                            protLogger.finer("Control params: " + params);
                        }
                        naReader= batchingProvider.addCall(params);
                        if (naReader != null) {
                            // fill successful
                            if (monitor.isFilled()) {
                                // The call took the last slot, so the batch is detached and sent
                                // at once.
                                toSend= batchingProvider;
                                batchingProvider= null;
                            }
                        } else if (batchingProvider.isEmpty()) {
                            // batching can NEVER be possible with current params
                            protLogger.fine("Batching failed; trying without batch");
                            if (monitor.isFilled()) {
                                // Nothing was queued, so the empty batch is just dropped without
                                // an abort.
                                batchingProvider= null;
                            }
                        } else {
                            protLogger.fine("Batching failed; trying a new batch");
                            // The current batch goes out as is and a fresh one is started. The
                            // retry runs at most once more: on a fresh empty batch a refusal takes
                            // the unbatched path.
                            toSend= batchingProvider;
                            monitor.expand(1);
                            batchingProvider= new BatchingHttpProvider(controlUrl, limit);
                            retry= true;
                        }
                    }
                } else {
                    // close the given batch with an error
                    if (batchingProvider != null) {
                        // The monitor is already full, so every caller waiting on the open batch
                        // gets this error, and this call goes out unbatched.
                        batchingProvider.abort(new SubscrException("wrong requests batch"));
                        batchingProvider= null;
                    }
                }
            }
        } //synchronized monitor

        // Posting happens after both locks are released, so connecting never blocks other callers.
        if (toSend != null) {
            // asynchronously start the batch
            doAsyncPost(toSend);
        }

        if (naReader != null) {
            // wait for the batched answer
            monitor.batchedOne();
            // Blocks until the batch answer reaches this call or the batch fails.
            answer= naReader.getReader();
        } else if (retry) {
            return getAnswer(controlUrl, params, monitor);
        } else {
            answer= getNotBatchedAnswer(controlUrl, params);
        }

        return answer;
    }

    /**
     * Performs the given request on the Server. No batching is applied
     */
    MyLineReader getNotBatchedAnswer(String controlUrl, HashMap<String, String> params) throws PushConnException {
        // A new connection for each call; nothing is shared with any batch.
        HttpProvider conn = new HttpProvider(controlUrl);
        InputStream ret;
        protLogger.fine("Opening control connection");
        if (protLogger.isLoggable(Level.FINER)) {
            protLogger.finer("Control params: " + params);
        }
        ret= conn.doPost(params, false);

        return new MyLineReader(ret, 1024);
    }

    /**
     * Start a new batch, discarding any pending one
     */
    synchronized void startBatch(String controlUrl) {
        // Callers still waiting on the discarded batch get a SubscrException.
        if (batchingProvider != null) {
            batchingProvider.abort(new SubscrException("requests batch discarded"));
        }
        this.batchingProvider= new BatchingHttpProvider(controlUrl, limit);
    }
    
    /**
     * Asynchronously close a pending batch
     */
    void closeBatch() {
        // seize a ref to the batch (under lock)
        BatchingHttpProvider toClose;
        // The swap happens under the lock so two closers cannot both post the same batch; the post
        // itself runs unlocked.
        synchronized (this) {
            toClose= batchingProvider;
            batchingProvider= null;
        }
        // asynchronously close the batch (outside lock)
        if (toClose != null) {
            doAsyncPost(toClose);
        }
    }

    /**
     * Fire a POST activity
     */
    private static void doAsyncPost(final BatchingHttpProvider batchToClose) {
        // post on a separate thread
        Thread myThread= new Thread("Batch closing activity") {
            public void run() {
                try {
                    protLogger.fine("Opening control connection to send batched requests");
                    batchToClose.doPosts();
                } catch (Throwable t) {
                    protLogger.severe("Error in batch operation: " + t.getMessage());
                    // Any failure reaches every waiting caller, so none stays blocked in
                    // getReader.
                    batchToClose.abort(t);
                }
            }
        };
        myThread.start();
    }

    /**
     * Close any pending batch, discarding all its calls
     */
    synchronized void abortBatch() {
        if (batchingProvider != null) {
            batchingProvider.abort(new SubscrException("requests batch aborted"));
            batchingProvider= null;
        }
    }
}
