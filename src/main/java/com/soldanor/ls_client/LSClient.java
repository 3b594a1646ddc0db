package com.soldanor.ls_client;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Client of the push-streaming Server: opens one session at a time and subscribes tables on it.
 * With stream-sense on, a streaming connection that gives no answer in time is replaced by a
 * polling one.
 */
public class LSClient {

    private static Logger sessionLogger = Logger.getLogger("com.soldanor.ls_client.session");

    private ServerManager sm = null;
    private MyServerListener msl = null;
    /**
     * The listener of the current session (the stream-sense wrapper, if any).
     */
    private ConnectionListener listener = null;
    /**
     * Bumped whenever a session opens or closes, so events of an old session are refused.
     */
    private int phase = 0;
    /**
     * True while openConnection runs; subscriptions wait for it, since the listener may hear of the
     * connection before the session has started.
     */
    private boolean opening = false;

    public LSClient() {
    }

    /**
     * Closes any current session, then opens a new one and returns once it has started.
     */
    public void openConnection(ConnectionInfo info, ConnectionListener listener)
            throws PushConnException, PushServerException, PushUserException {
        ConnectionInfo connInfo = (ConnectionInfo) info.clone();
        synchronized (this) {
            opening = true;
        }
        try {
            if (connInfo.enableStreamSense && !connInfo.isPolling) {
                final ExtConnectionListener ext = new ExtConnectionListener(listener);
                final ServerManager manager;
                try {
                    manager = newSession(connInfo, ext);
                } catch (PushConnException e) {
                    ext.abort();
                    throw e;
                }
                // connects on its own thread: a stream held back by the network never answers
                new Thread("Soldanor connecting thread") {
                    public void run() {
                        try {
                            manager.connect();
                            if (!isCurrent(manager)) {
                                throw new PushConnException("Connection closed while opening");
                            }
                            manager.start();
                        } catch (Throwable t) {
                            ext.onConnectException(new Exception(t));
                        }
                    }
                }.start();
                boolean streamingBlocked;
                try {
                    streamingBlocked = ext.waitStreamingTimeoutAnswer();
                } catch (Exception e) {
                    close(false);
                    throw e;
                }
                if (!streamingBlocked) {
                    ext.flushAndStart();
                    return;
                }
                sessionLogger.info("Streaming not available, switching to polling");
                ext.abort();
                connInfo.isPolling = true;
            }
            ServerManager manager = newSession(connInfo, listener);
            try {
                manager.connect();
            } catch (Exception e) {
                close(false);
                throw e;
            }
            manager.start();
        } finally {
            synchronized (this) {
                opening = false;
                notifyAll();
            }
        }
    }

    private ServerManager newSession(ConnectionInfo connInfo, ConnectionListener l) throws PushConnException {
        close(false);
        synchronized (this) {
            phase++;
            MyServerListener newListener = new MyServerListener(this, l, phase);
            sm = new ServerManager(connInfo, newListener);
            msl = newListener;
            listener = l;
            return sm;
        }
    }

    private synchronized boolean isCurrent(ServerManager manager) {
        return sm == manager;
    }

    synchronized ConnectionListener getActiveListener(int phase) {
        return phase == this.phase ? listener : null;
    }

    /**
     * Ends the current session, if any: its tables are told of their unsubscription and its
     * listener gets onClose. A session closed to open another one tells its listener nothing.
     */
    public void closeConnection() {
        close(true);
    }

    private void close(boolean notifyListener) {
        ServerManager closing;
        MyServerListener closingMsl;
        ConnectionListener closingListener;
        synchronized (this) {
            phase++;
            if (sm == null) {
                return;
            }
            closing = sm;
            closingMsl = msl;
            closingListener = listener;
            sm = null;
            msl = null;
            listener = null;
        }
        TableManager[] tables = closing.close();
        for (int i = 0; i < tables.length; i++) {
            tables[i].notifyUnsub();
        }
        closingMsl.onClosed(notifyListener ? closingListener : null);
        if (!notifyListener && closingListener instanceof ExtConnectionListener) {
            // replaced by a new session: its pending events are dropped and its queue ends
            ((ExtConnectionListener) closingListener).abort();
        }
    }

    private synchronized ServerManager waitSession() throws SubscrException {
        while (opening) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new SubscrException("Interrupted while the connection was opening");
            }
        }
        if (sm == null) {
            throw new SubscrException("Not connected");
        }
        return sm;
    }

    public SubscribedTableKey subscribeTable(SimpleTableInfo table, HandyTableListener listener, boolean commandLogic)
            throws SubscrException, PushServerException, PushUserException, PushConnException {
        try {
            return waitSession().subscrTable(new FullTableManager(table, listener, commandLogic), false);
        } catch (PhaseException e) {
            throw new SubscrException("Connection closed");
        }
    }

    /**
     * Each item becomes its own table, with its own key.
     */
    public SubscribedTableKey[] subscribeItems(ExtendedTableInfo items, HandyTableListener listener)
            throws SubscrException, PushServerException, PushUserException, PushConnException {
        try {
            return waitSession().subscrItems(new VirtualTableManager(items, listener), false);
        } catch (PhaseException e) {
            throw new SubscrException("Connection closed");
        }
    }

    /**
     * Keys not subscribed in the current session are skipped.
     */
    public void unsubscribeTables(SubscribedTableKey[] keys) throws SubscrException, PushServerException, PushConnException {
        ServerManager manager = waitSession();
        TableManager[] found = manager.detachTables(keys);
        ArrayList<SubscribedTableKey> detached = new ArrayList<SubscribedTableKey>();
        for (int i = 0; i < keys.length; i++) {
            if (found[i] != null) {
                detached.add(keys[i]);
            }
        }
        try {
            manager.unsubscrTables(detached.toArray(new SubscribedTableKey[detached.size()]), false);
        } catch (PhaseException e) {
            throw new SubscrException("Connection closed");
        } finally {
            for (int i = 0; i < found.length; i++) {
                if (found[i] != null) {
                    found[i].notifyUnsub();
                }
            }
        }
        if (sessionLogger.isLoggable(Level.FINE)) {
            sessionLogger.fine("Unsubscribed " + detached);
        }
    }
}
