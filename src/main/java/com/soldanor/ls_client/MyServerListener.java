package com.soldanor.ls_client;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessControlException;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listens to Server callbacks and notifies external ConnectionListeners.
 */
class MyServerListener implements ServerManager.ServerListener {

    /**
     * Error message for onSessionStarted reflection related failure
     */
    private static String NO_EXT_ONSESSION = "Couldn't find the expected \"onSessionStartedExt\" method; using \"onSessionStarted\"";

    /**
     * Error message for onSessionStarted reflection related failure
     */
    private static String NO_ANY_ONSESSION = "Couldn't find any onSessionStarted implementation";
    
    private static String NO_NEW_ONSESSION = "Couldn't find the new public \"onSessionStarted\" implementation, falling back to the old version";

    /**
     * Logger used for user actions.
     */
    private static Logger actionsLogger = Logger
            .getLogger("com.soldanor.ls_client.actions");

    /**
     * Shared dispatcher, available only when asynchronous HTTP is enabled.
     */
    private static final ExecutorService mySharedCallbackSender = HttpProvider.asyncEnabled ? 
        ServerManager.createSingleThreadExecutor("Shared notifications queue") : null;

    /**
     * Shared messages dispatcher, available only when asynchronous HTTP is
     * enabled.
     */
    private static final ExecutorService mySharedMessageCallbackSender = HttpProvider.asyncEnabled ? 
        ServerManager.createSingleThreadExecutor("Shared messages notifications queue") : null;

    /**
     * Dispatcher for ConnectionListener callbacks.
     */
    private final ExecutorService myCallbackSender;
    
    /**
     * Dispatcher for message notifications.
     */
    private final ExecutorService myMessageCallbackSender;

    /**
     * The LSClient object
     */
    private final LSClient owner;

    /**
     * The initial Listener (that may be changed in Web Phase).
     */
    private final ConnectionListener initialListener;

    /**
     * The initial phase for owning LSClient (connection
     * phase, if online).
     */
    private final int initialPhase;

    /**
     * True if the soldanor.extended_session_info system property is set
     * to "true".
     */
    private final boolean extendedSessionInfo;

    /**
     * Synchronized flag to set when an error has occurred.
     */
    private boolean failed = false;

    /*
     * =============================================== Initialization
     */

    /**
     * Constructor.
     * 
     * @param owner
     *            The LSClient object
     * @param initialListener
     *            The initial Listener (that may be changed in Web Phase).
     * @param initialPhase
     *            The initial phase.
     */
    MyServerListener(LSClient owner,
            ConnectionListener initialListener, int initialPhase) {
        // Callbacks from every instance share one single-thread queue when asynchronous HTTP is
        // enabled. Otherwise each instance gets its own queues. Either way the callbacks for this
        // listener run one at a time, in the order they were submitted.
        this.owner = owner;
        this.initialListener = initialListener;
        this.initialPhase = initialPhase;
        myCallbackSender = mySharedCallbackSender != null ? mySharedCallbackSender : 
            ServerManager.createSingleThreadExecutor("Notifications queue");
        myMessageCallbackSender = mySharedMessageCallbackSender != null ? mySharedMessageCallbackSender : 
            ServerManager.createSingleThreadExecutor("Messages notifications queue");

        // Stays null when the property is absent or cannot be read, and either case disables
        // extended session info.
        String property = null;

        try {
            property = System.getProperty("soldanor.extended_session_info");
        } catch (AccessControlException ace) {
            // property not readable; treated as unset
        }

        if (property != null) {

            // The comparison ignores case, so "TRUE" or "True" also enable it; any other value
            // disables it.
            extendedSessionInfo = property.equalsIgnoreCase("true");

            // optional event
            if (extendedSessionInfo) {
                actionsLogger.log(Level.FINER, "Extended session info enabled");
            }
        } else {
            extendedSessionInfo = false;
        }

    }

    /*
     * =============================================== callbacks from external
     * threads
     */

    /**
     * Notifies the ConnectionListener of a successful connection.
     */
    public void onConnectionEstablished() {
        // Listener code runs on the notification queue, not on the caller's thread. A Throwable
        // from the listener is dropped inside the task, so it never reaches the queue or the
        // caller.
        myCallbackSender.execute(new Runnable() {
            public void run() {
                try {
                    initialListener.onConnectionEstablished();
                } catch (Throwable t) {
                    // ignored
                }
            }
        });
    }

    /**
     * Notifies the ConnectionListener of successful authorization on server.
     * 
     * @param sessionID
     *            the session Id string associated with the session
     * @param isPolling
     *            if true, the session will be managed in polling mode, without
     *            streaming.
     * @param controlLink
     *            a link to be used to send control requests to the server
     *            related to this session. May be null.
     */
    public void onSessionStarted(final String sessionID,
            final boolean isPolling, final String controlLink) {
        // This is not filtered by the failed flag or by the active listener; the initial listener
        // is always the one told of the session start.
        myCallbackSender.execute(new Runnable() {
            public void run() {
                try {
                    if (extendedSessionInfo) {
                        sendExtendedSessionInfo(initialListener, sessionID, isPolling,
                            controlLink);
                    } else {
                        sendSessionInfo(initialListener, isPolling, controlLink);
                    }
                } catch (Throwable t) {
                    // ignored
                }
            }
        });
    }

    /**
     * Offers an update for external notification and waits for completion.
     * 
     * @param manager
     *            TableManager object.
     * @param serverEvent
     *            object including all the elements of an update received from
     *            the server on a item-field pair
     * @return true if the update was correctly forwarded, false if it was
     *         ignored; the lack of forwarding can happen if an update arrives
     *         when the listener was already replaced.
     */
    public boolean onUpdate(TableManager manager, ServerUpdateEvent serverEvent) {

        // Updates are forwarded synchronously on the caller's thread, not through the queue, which
        // is why the caller can wait for completion.
        if (owner.getActiveListener(initialPhase) != null) {

            // call forwarding method
            try {
                manager.doUpdate(serverEvent);
            } catch (PushServerException pse) {
                actionsLogger.log(Level.FINER, "Error in received values", pse);
                // A bad update still returns true: it is reported to the listener as a data error
                // instead of being forwarded.
                onDataError(pse);
            }
            return true;
        }

        // operation refused if listener was replaced
        return false;
    }

    /**
     * The method offers an outcome (from the server) for external notification,
     * which is dispatched asynchronously.<BR>
     * 
     * @param msgAlerter
     *            MessageManager object.
     * @param messagesManager
     *            the SequenceHandler object to which the message belongs.
     * @param serverEvent
     *            ServerUpdateEvent object including the outcome returned by the
     *            server, or null if an exception is to be forwarded.
     * @param exception
     *            the exception to be forwarded when no outcome is available.
     * @return false if the outcome or the exception was refused by the
     *         MessageManager (in which case a data error is notified), true
     *         otherwise.
     */
    public boolean onMessageOutcome(final MessageManager msgAlerter,
            final SequenceHandler messagesManager,
            final ServerUpdateEvent serverEvent, final Exception exception) {

        // forward the exception or the outcome to msgAlerter
        boolean ok;

        // check which notification follows (outcome or error)
        if (serverEvent == null)
            ok = msgAlerter.setAbort(exception);
        else
            ok = msgAlerter.setOutcome(serverEvent);

        // A refused outcome or abort is reported as MESSAGE_ERROR, and no delivery task is queued
        // for it.
        if (!ok) {
            // bad behavior due to unexpected notifications
            onDataError(new PushServerException(PushServerException.MESSAGE_ERROR));
            return false;
        }

        // For the "UNORDERED_MESSAGES" sequence each outcome is delivered on its own, looked up by
        // its progressive number. Every other sequence goes through the loop below.
        if (msgAlerter.getSequence().equals("UNORDERED_MESSAGES")) {
            // The progressive number is read now and captured as a final local for the task, which
            // runs later on the message queue.
            final int num = msgAlerter.getProg();

            myMessageCallbackSender.execute(new Runnable() {
                public void run() {
                    MessageManager unordMsg = messagesManager
                            .ifHasOutcomeExtractIt(num);

                    if (unordMsg != null) {
                        try {
                            unordMsg.notifyListener();
                        } catch (PushServerException pse) {
                            onDataError(pse);
                        } catch (Throwable t) {
                            // ignored
                        }
                    }
                }
            });
        } else {
            myMessageCallbackSender.execute(new Runnable() {
                public void run() {
                    // One task may deliver several messages: it keeps extracting until null is
                    // returned. A task that finds nothing simply ends.
                    while (true) {
                        MessageManager ordMsg = messagesManager
                                .ifFirstHasOutcomeExtractIt();

                        if (ordMsg == null)
                            break;

                        try {
                            ordMsg.notifyListener();
                        } catch (PushServerException pse) {
                            onDataError(pse);
                        } catch (Throwable t) {
                            // ignored
                        }
                    }
                }
            });
        }

        return true;
    }
    
    /* (non-Javadoc)
     * @see com.soldanor.ls_client.ServerManager.ServerListener#onEndMessages()
     */
    public void onEndMessages() {
        // The shared message queue serves other instances and is never shut down here.
        // ExecutorService.shutdown lets already queued notifications run, but the queue then
        // accepts no new tasks.
        if( myMessageCallbackSender != mySharedMessageCallbackSender) {
            myMessageCallbackSender.shutdown();
        }
    }

    /**
     * The method is called when a new set of server notifications is to be
     * forwarded to the ConnectionListener. The real notification is left to a
     * dispatching thread.
     * 
     * @return false if the listener was replaced.
     */
    public synchronized boolean onNewBytes(final long bytes) {

        // The listener is resolved while holding the lock and captured for the task, so the queued
        // notification goes to the listener that was active at call time. A null here means it was
        // replaced, and the notification is refused.
        final ConnectionListener activeListener = owner
                .getActiveListener(initialPhase);

        // Once a terminal event has set failed, every later notification through these guarded
        // methods is dropped.
        if (activeListener == null || failed)
            return false;

        myCallbackSender.execute(new Runnable() {
            public void run() {
                try {
                    activeListener.onNewBytes(bytes);
                } catch (Throwable t) {
                    // ignored
                }
            }
        });

        return true;
    }

    /**
     * The method is called when a data error notification is to be forwarded to
     * the ConnectionListener.
     * 
     * @return false if the listener was replaced.
     */
    public synchronized boolean onDataError(final PushServerException pse) {

        final ConnectionListener activeListener = owner
                .getActiveListener(initialPhase);

        if (activeListener == null || failed)
            return false;

        myCallbackSender.execute(new Runnable() {
            public void run() {
                try {
                    activeListener.onDataError(pse);
                } catch (Throwable t) {
                    // ignored
                }
            }
        });

        return true;
    }

    /**
     * The method is called when a new data streaming is being resumed after a
     * period of suspension because of bad network.
     */
    public synchronized void onStreamingReturned() {

        // Only an ExtConnectionListener has this callback. It always targets the initial listener,
        // even if another listener is active now.
        if (!(initialListener instanceof ExtConnectionListener)
                || failed)
            return;

        myCallbackSender.execute(new Runnable() {
            public void run() {
                ((ExtConnectionListener) initialListener)
                        .onStreamingReturned();
            }
        });
    }

    /**
     * The method is called when session ends because of server end; the calls
     * to the ConnectionListener end.
     * 
     * @param cause
     *            the error code provided by the server as specified in the
     *            Allowed Error Codes table in the Protocol document.
     * @return false if the listener was replaced.
     */
    public synchronized boolean onEnd(final int cause) {

        final ConnectionListener activeListener = owner
                .getActiveListener(initialPhase);

        if (activeListener == null || failed)
            return false;

        // Failed is set before queueing, so the listener receives at most one of onEnd,
        // onReconnectTimeout and the onFailure variants. Any later one returns false.
        failed = true;

        myCallbackSender.execute(new Runnable() {
            public void run() {
                try {
                    activeListener.onEnd(cause);
                } catch (Throwable t) {
                    // ignored
                }
            }
        });

        return true;
    }

    /**
     * The method is called to receive warning notifications about server
     * inactivity.
     * 
     * @param warningOn
     *            true if inactivity is being notified, false if the notification
     *            ends.
     * @return false if the listener was replaced.
     */
    public synchronized boolean onActivityWarning(final boolean warningOn) {

        final ConnectionListener activeListener = owner
                .getActiveListener(initialPhase);

        if (activeListener == null || failed)
            return false;

        myCallbackSender.execute(new Runnable() {
            public void run() {
                try {
                    activeListener.onActivityWarning(warningOn);
                } catch (Throwable t) {
                    // ignored
                }
            }
        });

        return true;
    }

    /**
     * The method is called to notify of a reconnection timeout; the calls to
     * the ConnectionListener end.
     * 
     * @return false if the listener was replaced.
     */
    public synchronized boolean onReconnectTimeout() {

        final ConnectionListener activeListener = owner
                .getActiveListener(initialPhase);

        if (activeListener == null || failed)
            return false;

        failed = true;

        final PushServerException rte = new PushServerException(
                PushServerException.RECONNECTION_TIMEOUT);

        // Both branches carry the same RECONNECTION_TIMEOUT exception. An ExtConnectionListener
        // receives it as a connect timeout, and any other listener receives it as a plain failure.
        if (activeListener instanceof ExtConnectionListener) {
            myCallbackSender.execute(new Runnable() {
                public void run() {
                    ((ExtConnectionListener) activeListener)
                            .onConnectTimeout(rte);
                }
            });
        } else {
            myCallbackSender.execute(new Runnable() {
                public void run() {
                    try {
                        activeListener.onFailure(rte);
                    } catch (Throwable t) {
                        // ignored
                    }
                }
            });
        }

        return true;
    }

    /**
     * The method is called to notify of a connection timeout to the initial
     * listener, if it supports extended notifications.
     */
    public synchronized void onConnectTimeout() {
        // Unlike onReconnectTimeout, this does not set failed, so it may be delivered more than
        // once and later notifications still get through.
        if (!(initialListener instanceof ExtConnectionListener)
                || failed)
            return;

        final PushServerException rte = new PushServerException(
                PushServerException.RECONNECTION_TIMEOUT);

        myCallbackSender.execute(new Runnable() {
            public void run() {
                ((ExtConnectionListener) initialListener)
                        .onConnectTimeout(rte);
            }
        });
    }

    /**
     * Method for context-dependent error notifications.
     * 
     * @param incapsulatingExc
     *            error occurred during connection
     */
    public synchronized void onConnectException(final Exception incapsulatingExc) {
        if (!(initialListener instanceof ExtConnectionListener)
                || failed)
            return;

        myCallbackSender.execute(new Runnable() {
            public void run() {
                try {
                    ((ExtConnectionListener) initialListener)
                            .onConnectException(incapsulatingExc);
                } catch (Throwable t) {
                    // ignored
                }
            }
        });
    }

    /**
     * The method is called to receive error notifications; the calls to the
     * ConnectionListener end.
     * 
     * @param pse
     *            A PushServerException instance.
     * @return false if the listener was replaced.
     */
    public synchronized boolean onFailure(final PushServerException pse) {

        final ConnectionListener activeListener = owner
                .getActiveListener(initialPhase);

        if (activeListener == null || failed)
            return false;

        failed = true;

        myCallbackSender.execute(new Runnable() {
            public void run() {
                try {
                    activeListener.onFailure(pse);
                } catch (Throwable t) {
                    // ignored
                }
            }
        });

        return true;
    }

    /**
     * The method is called to receive connection error notifications; the
     * calls to the ConnectionListener end.
     * 
     * @param pce
     *            A PushConnException instance.
     * @return false if the listener was replaced.
     */
    public synchronized boolean onFailure(final PushConnException pce) {

        final ConnectionListener activeListener = owner
                .getActiveListener(initialPhase);

        if (activeListener == null || failed)
            return false;

        failed = true;

        myCallbackSender.execute(new Runnable() {
            public void run() {
                try {
                    activeListener.onFailure(pce);
                } catch (Throwable t) {
                    // ignored
                }
            }
        });

        return true;
    }

    /**
     * The method is called to ask for the end of the current active connection.
     * 
     * @return false if the listener was replaced.
     */
    public boolean onClose() {
        // This is not synchronized and does not check failed; it only requires the listener to be
        // active for the initial phase.
        if (owner.getActiveListener(initialPhase) == null)
            return false;

        owner.closeConnection();

        return true;
    }

    /**
     * After this call the MyServerListener will no longer notify the listeners.
     * 
     * @param closedListener
     *            ConnectionListener to be notified. Can be null.
     */
    public synchronized void onClosed(final ConnectionListener closedListener) {
        // Set first, so no guarded notification can be queued after the close notification.
        failed = true;
        if (closedListener != null) {
            // The close notification is queued before the shutdown below, and shutdown still runs
            // queued tasks, so it is delivered.
            myCallbackSender.execute(new Runnable() {
                public void run() {
                    try {
                        closedListener.onClose();
                    } catch (Throwable t) {
                        // ignored
                    }
                }
            });
        }

        // The shared queue outlives this instance; only a per-instance queue is shut down.
        if( myCallbackSender != mySharedCallbackSender) {
            myCallbackSender.shutdown();
        }
    }

    /**
     * Utility method that sends extended session info. When the proper
     * onSessionStartedExt method cannot be found, it calls sendSessionInfo.
     * 
     * @param listener
     *            the connectionListener to be notified
     * @param sessionID
     *            the session Id string associated with the session
     * @param isPolling
     *            if true, the session will be managed in polling mode, without
     *            streaming.
     * @param controlLink
     *            a link to be used to send control requests to the server
     *            related to this session. May be null.
     */
    public static void sendExtendedSessionInfo(ConnectionListener listener,
            String sessionID, boolean isPolling, String controlLink) {
        // The lookup uses getMethod, so it finds only a public onSessionStartedExt(String,
        // boolean), declared or inherited. The control link is not passed to it.
        Method onSessionStartedExt;

        try {
            onSessionStartedExt = listener.getClass().getMethod(
                    "onSessionStartedExt",
                    new Class[] { String.class, boolean.class });
        } catch (NoSuchMethodException e) {
            // If lookup fails, the session info is sent without the session id, through the
            // ordinary onSessionStarted path.
            actionsLogger.log(Level.WARNING, NO_EXT_ONSESSION, e);
            sendSessionInfo(listener, isPolling, controlLink);
            return;
        } catch (SecurityException e) {
            actionsLogger.log(Level.WARNING, NO_EXT_ONSESSION, e);
            sendSessionInfo(listener, isPolling, controlLink);
            return;
        }

        try {
            // Once the method is found, an access error falls back to the ordinary path; other
            // invocation errors are dropped. This includes the listener's own exceptions, which
            // arrive wrapped in InvocationTargetException.
            onSessionStartedExt.invoke(listener, new Object[] { sessionID,
                    new Boolean(isPolling) });
        } catch (IllegalAccessException e1) {
            actionsLogger.log(Level.WARNING, NO_EXT_ONSESSION, e1);
            sendSessionInfo(listener, isPolling, controlLink);
        } catch (IllegalArgumentException e1) {
            // ignored
        } catch (InvocationTargetException e1) {
            // ignored
        }
    }

    /**
     * Utility method that sends session info. The two-argument
     * onSessionStarted method is called if the listener is an
     * ExtendedConnectionListener, the one-argument version otherwise.
     * 
     * @param listener
     *            the connectionListener to be notified
     * @param isPolling
     *            if true, the session will be managed in polling mode, without
     *            streaming.
     * @param controlLink
     *            a link to be used to send control requests to the server
     *            related to this session. May be null.
     */
    public static void sendSessionInfo(ConnectionListener listener,
            boolean isPolling, String controlLink) {
        // Only an ExtendedConnectionListener receives the control link; other listeners get the
        // polling flag alone.
        if (listener instanceof ExtendedConnectionListener) {
            ((ExtendedConnectionListener) listener).onSessionStarted(isPolling, controlLink);
        } else {
            listener.onSessionStarted(isPolling);
        }
    }

}
