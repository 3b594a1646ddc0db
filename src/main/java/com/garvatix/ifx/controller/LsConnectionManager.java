/*
 * Keeps one streaming client connection per metadata adapter alive and makes subscription calls
 * wait until it is up. Each of the two lazily created singletons owns a ConnectionEntry that
 * bundles the client, its ConnectionInfo and an atomic connected flag; callers set url, user and
 * session id, then subscribe or unsubscribe. Every subscribe and unsubscribe call first goes
 * through waitForConnection, which starts ReconnectManager and parks on FlaggedWaiter until a
 * timer task opens the connection and breaks the wait. Client callbacks and LsExceptionHandler
 * clear the flag on failures and call reconnect, so the timer keeps retrying with growing delays
 * until closeConnection stops it.
 */
package com.garvatix.ifx.controller;

import android.os.SystemClock;

import com.garvatix.Log;
import com.soldanor.ls_client.ConnectionInfo;
import com.soldanor.ls_client.ConnectionListener;
import com.soldanor.ls_client.ExtendedTableInfo;
import com.soldanor.ls_client.HandyTableListener;
import com.soldanor.ls_client.LSClient;
import com.soldanor.ls_client.PushConnException;
import com.soldanor.ls_client.PushServerException;
import com.soldanor.ls_client.PushUserException;
import com.soldanor.ls_client.SimpleTableInfo;
import com.soldanor.ls_client.SubscrException;
import com.soldanor.ls_client.SubscribedTableKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

final class LsConnectionManager {

    private final String TAG = getClass().getSimpleName();
    private static LsConnectionManager instance = null;
    private static LsConnectionManager instanceDma;
    /**
     * Shared by waitForConnection, which waits on it, and the reconnect timer task, which wakes it
     * once a connection is open.
     */
    private final FlaggedWaiter waiter = new FlaggedWaiter();
    private ReconnectManager reconnectManager;
    private LsExceptionHandler exceptionHandler;
    private ConnectionEntry connection;
    private LSConnectionListener connectionListener;
    /**
     * Adapter used by getInstance; the one-argument constructor replaces it before init copies it
     * into the ConnectionInfo.
     */
    private String adapterMeta = "STREAMINGALL";

    private LsConnectionManager() {
        init();
    }

    private LsConnectionManager(String adapterMeta) {
        // Must be assigned before init(), because getConnectionInfo reads adapterMeta while
        // building the ConnectionInfo.
        this.adapterMeta = adapterMeta;
        init();
    }

    private void init() {
        createConnectionObject();
        exceptionHandler = new LsExceptionHandler();
        reconnectManager = new ReconnectManager();
    }

    /**
     * Lazily creates the default-adapter manager; synchronized so concurrent first calls share one
     * instance. getDmaInstance below gives a second manager with its own client, timer and waiter
     * for the FIXDMA adapter.
     */
    public synchronized static LsConnectionManager getInstance() {
        if (instance == null) {
            instance = new LsConnectionManager();
        }

        return instance;
    }

    public synchronized static LsConnectionManager getDmaInstance() {
        if(instanceDma == null) {
            instanceDma = new LsConnectionManager("FIXDMA");
        }
        return instanceDma;
    }

    /**
     * connection is assigned before getConnectionInfo runs and its connectionInfo is still null at
     * that point, so a fresh ConnectionInfo with the default timings is built here.
     */
    private void createConnectionObject() {
        connection = new ConnectionEntry();
        connection.client = new LSClient();
        connection.connectionInfo = getConnectionInfo();
    }

    /**
     * The setters lock on the entry, which the reconnect task also holds while opening, so a
     * change waits for any attempt in progress and applies from the next attempt, because that
     * same ConnectionInfo object is passed to openConnection.
     */
    public void setStreamingUrl(String pushServerUrl) {
        synchronized (connection) {
            connection.connectionInfo.pushServerUrl = pushServerUrl;
        }
    }

    public void setUserName(String user) {
        synchronized (connection) {
            connection.connectionInfo.user = user;
        }
    }

    /**
     * The session id is stored in the ConnectionInfo password field.
     */
    public void setSessionId(String password) {
        synchronized (connection) {
            connection.connectionInfo.password = password;
        }
    }

    private ConnectionInfo getConnectionInfo() {
        if (connection.connectionInfo != null) {
            return connection.connectionInfo;
        } else {
            ConnectionInfo info = new ConnectionInfo();
            info.pushServerUrl = null;
            info.user = null;
            info.password = null;
            info.adapter = adapterMeta;

            // The timings below are in milliseconds: a 30 s keepalive, a 20 s probe warning, 10 s
            // probe and streaming timeouts, and a 3 s reconnection timeout.
            info.keepaliveMillis = 30 * 1000L;
            info.probeWarningMillis = 20 * 1000L;
            info.probeTimeoutMillis = 10 * 1000L;
            info.streamingTimeoutMillis = 10 * 1000L;
            info.reconnectionTimeoutMillis = 3 * 1000L;

            return info;
        }
    }

    /**
     * Starts retrying only while the flag says disconnected; ReconnectManager.start ignores the
     * call if a task is already scheduled, so repeated failure callbacks do not pile up attempts.
     */
    public void reconnect() {
        if (!connection.connected.get()) {
            reconnectManager.start();
        }
    }

    /**
     * Drops queued subscription requests and cancels any scheduled attempt before closing the
     * client under the entry lock.
     */
    public void closeConnection() {
        Controller.getInstance().clearSubscriptionQueue();
        reconnectManager.stop();
        synchronized (connection) {
            // Clearing the flag before closing makes the compareAndSet(true, false) in onClose and
            // onEnd fail, so a deliberate close does not schedule a reconnection.
            connection.connected.set(false);
            connection.client.closeConnection();
        }
    }

    /**
     * Blocks the caller until the flag is true. The flag is re-checked after every wake-up,
     * because one break can wake several waiters or come before a wait. An interrupt is swallowed
     * and the thread keeps waiting, so this returns only once a connection is open.
     */
    private void waitForConnection() {
        if (connection.connected.get()) {
            return;
        }
        reconnectManager.start();
        while (!connection.connected.get()) {
            try {
                waiter.waitUntilBreak();
            } catch (InterruptedException ex) {
                // keep waiting until the connection is established
            }
        }
    }

    /**
     * Returns the client's keys, or null when the client throws; the exception goes to
     * exceptionHandler, which may clear the flag and restart reconnection.
     */
    public SubscribedTableKey[] subscribeItems(ExtendedTableInfo info, HandyTableListener listener) {
        waitForConnection();
        SubscribedTableKey[] ok = null;
        try {
            ok = connection.client.subscribeItems(info, listener);
        } catch (Exception ex) {
            exceptionHandler.handle(ex);
        }
        return ok;
    }

    /**
     * Same flow as subscribeItems for a single table; force is passed to the client unchanged.
     */
    public SubscribedTableKey subscribeTable(SimpleTableInfo info, HandyTableListener listener, boolean force) {
        waitForConnection();
        SubscribedTableKey table = null;
        try {
            table = connection.client.subscribeTable(info, listener, force);
        } catch (Exception ex) {
            exceptionHandler.handle(ex);
        }
        return table;
    }

    public void unsubscribeTables(SubscribedTableKey[] tables) {
        waitForConnection();
        // Null keys are removed first; if none are left the client is not called.
        SubscribedTableKey[] verifiedTables = sanitizeTable(tables);
        if (verifiedTables == null) {
            return;
        }
        try {
            connection.client.unsubscribeTables(verifiedTables);
        } catch (Exception ex) {
            exceptionHandler.handle(ex);
        }
    }

    /**
     * Copies the non-null keys into a new array. Example: [a, null, b] gives [a, b], while null,
     * an empty array or [null] gives null, which unsubscribeTables treats as nothing to do.
     */
    private SubscribedTableKey[] sanitizeTable(SubscribedTableKey[] tables) {
        if (tables == null) {
            return null;
        }
        List<SubscribedTableKey> filtered = new ArrayList<SubscribedTableKey>();
        for (SubscribedTableKey table : tables) {
            if (table == null) {
                continue;
            }
            filtered.add(table);
        }
        if (filtered.size() > 0) {
            return filtered.toArray(new SubscribedTableKey[filtered.size()]);
        }
        return null;
    }

    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    public void addOnConnectionEstablishedListener(LSConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    /**
     * Broken waiter connection wrapper class. Used to break thread in a
     * blocking state when stream was broken and try to reconnect.
     */
    private class FlaggedWaiter {
        /**
         * Remembers a break that came while nobody was waiting, so the next waitUntilBreak returns
         * at once instead of missing the signal.
         */
        private boolean avoidWaiting;

        synchronized void breakWaiting() {
            avoidWaiting = true;
            notifyAll();
        }

        /**
         * Waits at most once per call and then clears the flag; the loop in waitForConnection
         * copes with a wake-up that is not followed by a connected flag.
         */
        synchronized void waitUntilBreak() throws InterruptedException {
            if (!avoidWaiting) {
                wait();
            }
            avoidWaiting = false;
        }
    }

    /**
     * This class is responsible for holding and updating connection states
     * information.
     */
    public class ConnectionEntry implements ConnectionListener {
        /**
         * Set by the reconnect task after openConnection returns and by onConnectionEstablished;
         * cleared by the failure callbacks, closeConnection and the exception handler.
         */
        private final AtomicBoolean connected = new AtomicBoolean(false);
        private LSClient client = null;
        private ConnectionInfo connectionInfo = null;

        @Override
        public void onSessionStarted(boolean isPolling) {
            Log.streaming(TAG, "onSessionStarted: isPolling=" + isPolling + " " + connectionInfo.adapter);
        }

        @Override
        public void onNewBytes(long bytes) {
            /**
             * Not in use
             */
        }

        /**
         * On a connection failure the flag is cleared unconditionally, so reconnect starts a retry
         * unless one is already scheduled.
         */
        @Override
        public void onFailure(PushConnException e) {
            Log.w(TAG, "onFailure(PushConn): " + e.getMessage() + " " + connectionInfo.adapter);
            connected.set(false);
            reconnect();
        }

        @Override
        public void onFailure(PushServerException e) {
            Log.e(TAG, "onFailure(PushServer): " + e.getMessage() + " " + connectionInfo.adapter);
            connected.set(false);
            reconnect();
        }

        @Override
        public void onEnd(int cause) {
            Log.e(TAG, "onEnd: " + cause + " " + connectionInfo.adapter);
            // Only a change from connected to disconnected triggers a retry; if the flag was
            // already false, for example after closeConnection, nothing is scheduled.
            if (connected.compareAndSet(true, false)) {
                reconnect();
            }
        }

        @Override
        public void onDataError(PushServerException ex) {
            Log.e(TAG, "onDataError: " + ex.getMessage() + " " + connectionInfo.adapter);
            connected.set(false);
            reconnect();
        }

        @Override
        public void onConnectionEstablished() {
            Log.controller(TAG, "onConnectionEstablished " + connectionInfo.adapter);
            Log.controller(TAG, "onConnectionEstablished " + connectionInfo.adapter);
            // Leaves an already-true flag as it is, since the reconnect task may have set it
            // first.
            connected.compareAndSet(false, true);

            // Reads the field once into a local, so a concurrent replacement between the null
            // check and the call cannot change which listener runs.
            LSConnectionListener temp = connectionListener;
            if (temp != null) {
                temp.OnConnectionEstablished();
            }
        }

        @Override
        public void onClose() {
            Log.controller(TAG, "onClose " + connectionInfo.adapter);
            if (connected.compareAndSet(true, false)) {
                reconnect();
            }
        }

        @Override
        public void onActivityWarning(boolean warningOn) {
            Log.controller(TAG, "onActivityWarning: " + warningOn + " " + connectionInfo.adapter);
        }
    }

    /**
     * Class helps to start and stop reconnection trial.
     */
    private class ReconnectManager {
        /**
         * One timer thread per manager, so attempts run one after another.
         */
        private final Timer timer = new Timer("ReconnectionManager");
        /**
         * After more than RECONNECTION_TRIALS attempts in a row the delay grows from
         * RECONNECT_TIMEOUT to RECONNECT_TIMEOUT_LONG, both in milliseconds.
         */
        private static final int RECONNECTION_TRIALS = 5;
        private static final int RECONNECTION_TRIALS_LONG = 2;
        /**
         * Used as a time window in milliseconds against elapsed realtime: a start more than 3000
         * ms after the last attempt ended resets the trial count.
         */
        private static final int TRESHOLD_TRIALS_COUNT = 3000;
        private static final int RECONNECT_TIMEOUT = 5000;
        private static final int RECONNECT_TIMEOUT_LONG = 30000;
        /**
         * Elapsed realtime when the last attempt finished, whether it succeeded or failed; 0
         * before the first attempt ends.
         */
        private long connectionOpenTime;
        private TimerTask task;
        int trialsCount = 0;

        ReconnectManager() {
        }

        private TimerTask getTask() {
            return new TimerTask() {
                @Override
                public void run() {
                    // The whole attempt runs under the entry lock, so the setters and
                    // closeConnection wait for it to finish.
                    synchronized (connection) {
                        try {
                            connection.client.openConnection(connection.connectionInfo, connection);
                            connection.connected.set(true);
                            Log.d(TAG, "Connection opened with Metadata Adapter:" + connection.connectionInfo.adapter);
                        } catch (Exception ex) {
                            // failed attempt, another one is scheduled below
                        } finally {
                            // Stamped before start() runs, so increaseTrialIfPossible sees this
                            // attempt as recent and counts the next one.
                            connectionOpenTime = SystemClock.elapsedRealtime();
                            // task must be cleared before start(), otherwise start would see a
                            // pending task and return without scheduling the next attempt.
                            stopTask();
                            if (connection.connected.get()) {
                                // Releases threads parked in waitForConnection.
                                waiter.breakWaiting();
                                Log.d(TAG, "Reconnection completed");
                            } else {
                                // The attempt failed: the next one is scheduled, and because
                                // connectionOpenTime was just set the trial count rises and the
                                // delay follows getDelay.
                                start();
                            }
                        }
                    }
                }
            };
        }

        /**
         * Example: counts 1 to 5 give 5000 ms, 6 and above give 30000 ms, and 0 after a reset runs
         * the attempt at once.
         */
        private long getDelay() {
            if (trialsCount == 0) {
                return 0;
            }
            return trialsCount > RECONNECTION_TRIALS ? RECONNECT_TIMEOUT_LONG : RECONNECT_TIMEOUT;
        }

        /**
         * Returns early while a task is pending, so each manager queues at most one attempt at a
         * time.
         */
        public synchronized void start() {
            if (task != null) {
                return;
            }
            increaseTrialIfPossible();
            task = getTask();
            timer.schedule(task, getDelay());
            Log.d(TAG, "Reconnection start with delay " + getDelay());
        }

        /**
         * Cancels the pending task and lets purge drop it from the timer queue.
         */
        public synchronized void stopTask() {
            if (task == null) {
                return;
            }
            task.cancel();
            task = null;
            timer.purge();
        }

        public void stop() {
            stopTask();
            Log.d(TAG, "Task stopped");
        }

        /**
         * Trace: an attempt fails at time T and calls start at once, so T + 3000 is not below now
         * and the count rises 1, 2, 3 and so on; a start more than 3 s after the last attempt,
         * such as one from a later callback, resets it to 0. Past 7 attempts a warning is logged,
         * but retries go on.
         */
        private void increaseTrialIfPossible() {
            if (connectionOpenTime + TRESHOLD_TRIALS_COUNT < SystemClock.elapsedRealtime()) {
                trialsCount = 0;
                Log.d(TAG, "Trials count was reseted");
            } else {
                trialsCount++;
                if (trialsCount > RECONNECTION_TRIALS + RECONNECTION_TRIALS_LONG) {
                    Log.w(TAG, "Too much reconnection");
                }
                Log.d(TAG, "Trials count increased to " + trialsCount);
            }
        }
    }

    /**
     * Class intended to handle SoldaNor exceptions.
     */
    private class LsExceptionHandler {
        /**
         * Only PushConnException, PushServerException and SubscrException mark the connection lost
         * and start reconnection; PushUserException and other exceptions are only logged. Every
         * exception is also logged as an error with the adapter name.
         */
        public void handle(Exception e) {
            if (e instanceof PushConnException) {
            } else if (e instanceof PushServerException) {
            } else if (e instanceof SubscrException) {
            } else if (e instanceof PushUserException) {
                Log.w(TAG, "Check subscription parameters, there are something wrong with them");
            } else {
                Log.w(TAG, "Can't handle unknown exception");
            }

            if (e instanceof PushConnException || e instanceof PushServerException || e instanceof SubscrException) {
                connection.connected.set(false);
                reconnect();
            }

            Log.e(TAG, "Exception " + e.getClass().getName() + " " + e.getMessage() + " " + connection.connectionInfo.adapter);
        }
    }

    /**
     * Called from ConnectionEntry.onConnectionEstablished after the connected flag is set, each
     * time the client reports an established connection.
     */
    interface LSConnectionListener {
        void OnConnectionEstablished();
    }
}
