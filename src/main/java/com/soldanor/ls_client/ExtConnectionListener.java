package com.soldanor.ls_client;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;

/**
 * Internal utility class that wraps a ConnectionListener
 * and forwards the events to it on a single dedicated queue,
 * while tracking the outcome of the streaming attempt.
 */
class ExtConnectionListener implements ExtendedConnectionListener {

    private final ConnectionListener target;

    /**
     * Single thread, so the wrapped listener gets events one at a time, in the order they were
     * queued.
     */
    private final ExecutorService myCallbackSender;

    /**
     * Released once per streaming outcome: onStreamingReturned, onEnd, onConnectException or a
     * failure. Release and acquire also make the plain field writes below visible to the waiting
     * thread.
     */
    private final Semaphore streamingLock= new Semaphore(0);
    private final Semaphore flushLock= new Semaphore(0);

    /**
     * Set only by onConnectTimeout; this is the value waitStreamingTimeoutAnswer returns.
     */
    private boolean streamingAppended= false;

    private Exception incapsulatedConnFailure= null;

    /**
     * Constructor of the object using the wrapped listener (the real downstream listener
     * of Soldanor events).
     * @param listener a non-null ConnectionListener object.
     */
    public ExtConnectionListener(ConnectionListener listener) {
        target= listener;
        
        myCallbackSender= ServerManager.createSingleThreadExecutor("Stream-sense queue");
        
        // holds the queued events until flushAndStart or abort is called
        myCallbackSender.execute(new Runnable() {
            public void run() {
                try {
                    // An interrupt from shutdownNow also ends this wait.
                    flushLock.acquire();
                } catch (InterruptedException e) {
                    // ignore and go
                }
            }
        });

    }

    public void flushAndStart() {
        flushLock.release();
    }

    /**
     * Events still queued are dropped and never reach the wrapped listener; later execute calls
     * are rejected.
     */
    public void abort() {
        //interrupts the running task and discards the queued ones
        myCallbackSender.shutdownNow();
        //also releases flushLock
        flushLock.release();
    }

    public boolean waitStreamingTimeoutAnswer() throws PushConnException, PushServerException, PushUserException {
        //wait for the streaming outcome (or some connection/closing failure)
        try {
            // An interrupt ends the wait early; the fields are then read as they stand.
            streamingLock.acquire();
        } catch (InterruptedException e) {
            // don't care
        }

        //case in which a connection failure was reported
        if (incapsulatedConnFailure != null) {
            // The queue is shut down before rethrowing, so no buffered event reaches the listener
            // after the failure.
            abort();
            // Only the cause is rethrown, and any cause of another type becomes a
            // RuntimeException.
            Throwable cause= incapsulatedConnFailure.getCause();
            if (cause instanceof PushConnException) {
                throw (PushConnException) cause;
            } else if (cause instanceof PushServerException) {
                throw (PushServerException) cause;
            } else if (cause instanceof PushUserException) {
                throw (PushUserException) cause;
            } else {
                throw new RuntimeException(cause);
            }
        }

        return streamingAppended;
    }

    public void onConnectionEstablished() {
        myCallbackSender.execute(new Runnable() {
            public void run() {
                target.onConnectionEstablished();
            }
        });
    }

    public void onSessionStartedExt(final String sessionID, final boolean isPolling) {
        myCallbackSender.execute(new Runnable() {
            public void run() {
                MyServerListener.sendExtendedSessionInfo(target, sessionID, isPolling, null);
            }
        });
    }

    public void onSessionStarted(final boolean isPolling, final String controlLink) {
        myCallbackSender.execute(new Runnable() {
            public void run() {
                MyServerListener.sendSessionInfo(target, isPolling, controlLink);
            }
        });
    }

    public void onStreamingReturned() {
        streamingLock.release();
    }

    public void onNewBytes(final long bytes) {
        myCallbackSender.execute(new Runnable() {
            public void run() {
                target.onNewBytes(bytes);
            }
        });
    }

    public void onDataError(final PushServerException pe) {
        myCallbackSender.execute(new Runnable() {
            public void run() {
                target.onDataError(pe);
            }
        });
    }

    public void onActivityWarning(final boolean warningOn) {
        myCallbackSender.execute(new Runnable() {
            public void run() {
                target.onActivityWarning(warningOn);
            }
        });
    }

    public void onClose() {
        myCallbackSender.execute(new Runnable() {
            public void run() {
                target.onClose();
            }
        });
        // Queued events, onClose included, still run; any event queued afterwards is rejected.
        myCallbackSender.shutdown();
    }

    public void onSessionStarted(boolean isPolling) {
    }

    public void onEnd(final int cause) {
        myCallbackSender.execute(new Runnable() {
            public void run() {
                target.onEnd(cause);
            }
        });

        // failed a pending activity
        streamingLock.release();
    }

    public void onConnectTimeout(PushServerException e) {
        // Set before onFailure releases the lock, so the waiter sees true.
        streamingAppended= true;
        onFailure(e);
    }

    public void onConnectException(Exception e) {
        // Stored before the release so the waiter finds it; no event is queued for the listener.
        incapsulatedConnFailure= e;
        // failed a pending activity
        streamingLock.release();
    }

    public void onFailure(final PushServerException e) {
        // After onClose or abort the queue rejects new tasks. The failure is then dropped, but the
        // waiter is still released.
        try {
            myCallbackSender.execute(new Runnable() {
                public void run() {
                    target.onFailure(e);
                }
            });
        } catch (RejectedExecutionException ree) {
            //possible if the queue has already been shut down
        }
        // failed a pending activity
        streamingLock.release();
    }

    public void onFailure(final PushConnException e) {
        try {
            myCallbackSender.execute(new Runnable() {
                public void run() {
                    target.onFailure(e);
                }
            });
        } catch (RejectedExecutionException ree) {
            //possible if the queue has already been shut down
        }
        // failed a pending activity
        streamingLock.release();
    }

}
