/*
 * Carries the traffic of one session. connectForSession opens the stream connection and wraps it
 * so its bytes are counted. startSession reads the answer and the session header through a line
 * reader, waitUpdate then reads data lines from that same reader, and resyncSession swaps in a new
 * reader after LOOP. Control requests go through the translator with the latest
 * PushServerProxyInfo. The volatile disposed flag is checked again after blocking steps, so a
 * dispose from another thread turns an ongoing call into PhaseException instead of a connection
 * error.
 */
package com.soldanor.ls_client;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gateway to the Server for one session: owns the stream connection and sends the requests of the
 * session through a PushServerTranslator. Once disposed, every call throws PhaseException.
 */
class PushServerProxy {

    private static Logger streamLogger = Logger.getLogger("com.soldanor.ls_client.stream");
    private static Logger sessionLogger = Logger.getLogger("com.soldanor.ls_client.session");

    /**
     * Table codes are unique across all sessions, so a key kept from a closed session never names
     * a table of a later one.
     */
    private static final AtomicInteger lastTableCode = new AtomicInteger(0);

    /**
     * What the Server told about the session in the header of its stream.
     */
    static class PushServerProxyInfo {
        final String sessionId;
        final String controlAddress;
        final String rebindAddress;
        final String controlLink;
        final long keepaliveMillis;

        PushServerProxyInfo(String sessionId, String controlAddress, String rebindAddress, String controlLink,
                long keepaliveMillis) {
            this.sessionId = sessionId;
            this.controlAddress = controlAddress;
            this.rebindAddress = rebindAddress;
            this.controlLink = controlLink;
            this.keepaliveMillis = keepaliveMillis;
        }

        public String toString() {
            return "[session " + sessionId + ", control " + controlAddress + ", rebind " + rebindAddress
                    + ", keepalive " + keepaliveMillis + " ms]";
        }
    }

    private final PushServerTranslator translator;
    /**
     * Replaced by each resyncSession while other threads send requests with it; null until
     * startSession has read the header.
     */
    private volatile PushServerProxyInfo info;
    private volatile MyLineReader reader;
    /**
     * The stream connection of the session, kept to be closed if dispose comes before its header.
     */
    private volatile InputStream stream;
    private volatile boolean disposed = false;
    /**
     * Running sum over the first stream and every rebound one, since both connectForSession and
     * resyncSession wrap their stream with counted.
     */
    private volatile long totalBytes = 0;

    PushServerProxy(ConnectionInfo info) throws PushConnException {
        translator = new PushServerTranslator(info);
    }

    private void checkPhase() throws PhaseException {
        if (disposed) {
            throw new PhaseException();
        }
    }

    /**
     * Counts the bytes read from the stream connections.
     */
    private InputStream counted(InputStream in) {
        return new FilterInputStream(in) {
            public int read() throws IOException {
                int b = super.read();
                // read() gives -1 at the end of the stream, so only a real byte is counted.
                if (b >= 0) {
                    totalBytes++;
                }
                return b;
            }

            public int read(byte[] buf, int off, int len) throws IOException {
                int n = super.read(buf, off, len);
                // A bulk read gives -1 at the end, or 0 when len is 0; only a positive count is
                // added. For example, a read returning 512 adds 512.
                if (n > 0) {
                    totalBytes += n;
                }
                return n;
            }
        };
    }

    InputStream connectForSession() throws PhaseException, PushConnException, PushServerException, PushUserException {
        checkPhase();
        // Kept in the field so that dispose can close the raw stream while no reader exists yet.
        stream = counted(translator.callSession());
        return stream;
    }

    /**
     * Reads the answer and the session header; the same reader then goes on with the data lines.
     */
    void startSession(InputStream stream) throws PhaseException, PushConnException, PushServerException, PushUserException {
        checkPhase();
        MyLineReader newReader = new MyLineReader(stream, 1024);
        try {
            // An END before the session even started is not a normal end, so it is reported as a
            // protocol error.
            translator.checkAnswer(newReader);
        } catch (PushEndException e) {
            throw new PushServerException(PushServerException.PROTOCOL_ERROR);
        }
        info = translator.readSessionId(newReader);
        // The reader is published only after the header is read. Until then, dispose closes the
        // raw stream instead.
        reader = newReader;
        // Catches a dispose that came while the header was being read. In that case the stream has
        // already been closed by the closing thread.
        checkPhase();
    }

    String getSessionId() {
        // Read once into a local, so the null check and the field access see the same info even if
        // a rebind replaces it meanwhile.
        PushServerProxyInfo current = info;
        return current == null ? null : current.sessionId;
    }

    String getControlLink() {
        PushServerProxyInfo current = info;
        return current == null ? null : current.controlLink;
    }

    long getKeepaliveMillis() {
        PushServerProxyInfo current = info;
        // 0 before the header is known.
        return current == null ? 0 : current.keepaliveMillis;
    }

    long getTotalBytes() {
        return totalBytes;
    }

    /**
     * Asynchronous reading is not used: updates are read by the listening thread.
     */
    HttpProvider.AsyncStream getAsyncStream() {
        return null;
    }

    /**
     * Waits for the next line of the stream. Returns null for a line with no data (PROBE).
     */
    ServerUpdateEvent waitUpdate(ServerManager.ActivityController activity)
            throws PushServerException, PushConnException, PushEndException, PhaseException, PushLengthException {
        checkPhase();
        String line;
        try {
            // Blocks until a line comes. A dispose on another thread closes the reader and breaks
            // this read.
            line = translator.waitCommand(reader);
        } catch (PushConnException e) {
            // the stream closed by dispose
            checkPhase();
            throw e;
        }
        // Activity is reported for every line read, including a PROBE, before parsing.
        activity.onActivity();
        checkPhase();
        return line == null ? null : translator.parsePushData(line);
    }

    /**
     * Rebinds the session on a new stream connection after LOOP.
     */
    void resyncSession() throws PushEndException, PushServerException, PushConnException, PhaseException {
        checkPhase();
        MyLineReader newReader = null;
        try {
            // The rebind uses the current info; the new stream is counted like the first one.
            newReader = new MyLineReader(counted(translator.callResync(info, null)), 1024);
            translator.checkAnswer(newReader);
            info = translator.readSessionId(newReader);
        } catch (PushUserException e) {
            close(newReader);
            // A refused rebind is reported as a server refusal rather than a user error.
            throw new PushServerException(PushServerException.SERVER_REFUSAL, e);
        } catch (PushEndException e) {
            close(newReader);
            throw e;
        } catch (PushServerException e) {
            close(newReader);
            throw e;
        } catch (PushConnException e) {
            close(newReader);
            throw e;
        }
        // The old reader is closed only after the swap, so waitUpdate never finds the field
        // without a reader.
        MyLineReader oldReader = reader;
        reader = newReader;
        close(oldReader);
        // A dispose during the rebind may have closed only the old reader it saw, so the new one
        // is closed here.
        if (disposed) {
            close(newReader);
            throw new PhaseException();
        }
    }

    SubscribedTableKey getTableCode() {
        // Codes start at 1 and rise across all proxies.
        return new SubscribedTableKey(lastTableCode.incrementAndGet());
    }

    boolean isTableCodeConsumed(Integer code) {
        // True only for codes already handed out: with last code 3, codes 1 to 3 are true, while
        // 0, 4 and null are false.
        return code != null && code.intValue() > 0 && code.intValue() <= lastTableCode.get();
    }

    void requestSubscr(TableManager mgr, SubscribedTableKey key, BatchMonitor monitor)
            throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
        checkPhase();
        // The table code is sent as the decimal string of the key.
        translator.callTableRequest(info, String.valueOf(key.getKeyValue()), mgr, monitor);
    }

    void requestItemsSubscr(VirtualTableManager mgr, SubscribedTableKey[] keys, BatchMonitor monitor)
            throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
        checkPhase();
        translator.callItemsRequest(info, toNames(keys), mgr, monitor);
    }

    void delSubscrs(SubscribedTableKey[] keys, BatchMonitor monitor)
            throws PhaseException, PushConnException, PushServerException, SubscrException {
        checkPhase();
        try {
            translator.callDelete(info, toNames(keys), monitor);
        } catch (PushUserException e) {
            throw new PushServerException(PushServerException.SERVER_REFUSAL, e);
        }
    }

    void constrainSubscrs(SubscribedTableKey[] keys, SubscriptionConstraints constraints)
            throws PhaseException, PushConnException, PushServerException, SubscrException {
        checkPhase();
        try {
            translator.callReconf(info, toNames(keys), constraints);
        } catch (PushUserException e) {
            // A refusal of a reconfiguration is reported as a frequency error.
            throw new PushServerException(PushServerException.MAXFREQ_ERROR, e);
        }
    }

    void requestNewConstraints(ConnectionConstraints constraints)
            throws PhaseException, PushConnException, PushServerException {
        checkPhase();
        try {
            translator.callConstrainRequest(info, constraints);
        } catch (PushUserException e) {
            throw new PushServerException(PushServerException.SERVER_REFUSAL, e);
        }
    }

    void sendMessage(String message) throws PhaseException, PushConnException, PushServerException, PushUserException {
        checkPhase();
        translator.callSendMessageRequest(info, message);
    }

    void requestSendMessage(MessageManager mm, int prog, BatchMonitor monitor)
            throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
        checkPhase();
        // The message progressive is sent as a decimal string.
        translator.callGuaranteedSendMessageRequest(info, String.valueOf(prog), mm, monitor);
    }

    void startBatch() throws PhaseException {
        checkPhase();
        translator.startControlBatch(info);
    }

    void startMessageBatch() throws PhaseException {
        checkPhase();
        translator.startMessageBatch(info);
    }

    /**
     * Not phase-checked, so closing a batch still reaches the translator after dispose.
     */
    void closeBatch() {
        translator.closeControlBatch();
    }

    void closeMessageBatch() {
        translator.closeMessageBatch();
    }

    /**
     * Ends the session: pending batches are dropped and, on a separate thread (a blocked read can
     * hold the stream), the Server is asked to destroy the session and the stream is closed.
     */
    void dispose(final boolean destroy) {
        // Only the first call goes on; later calls return at once.
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
        }
        // Pending batches are dropped at once, before the slow closing work starts.
        translator.abortBatches();
        // Captured now so the destroy request names the session as it was at dispose.
        final PushServerProxyInfo current = info;
        new Thread("Session closing activity") {
            public void run() {
                if (destroy && current != null) {
                    try {
                        translator.callDestroyRequest(current);
                    } catch (Exception e) {
                        sessionLogger.log(Level.FINER, "Error destroying session " + current.sessionId, e);
                    }
                }
                // Closing the reader also closes the underlying stream through the reader chain.
                // The raw stream is closed directly only when no header was read yet.
                if (reader != null) {
                    close(reader);
                } else if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        streamLogger.log(Level.FINER, "Error closing stream connection", e);
                    }
                }
            }
        }.start();
    }

    private static void close(MyLineReader toClose) {
        if (toClose != null) {
            try {
                streamLogger.finer("Closing stream connection");
                toClose.close();
            } catch (Throwable e) {
                streamLogger.log(Level.FINER, "Error closing stream connection", e);
            }
        }
    }

    private static String[] toNames(SubscribedTableKey[] keys) {
        // Each key becomes the decimal string of its value, in the same order; an empty array
        // gives an empty array.
        String[] names = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            names[i] = String.valueOf(keys[i].getKeyValue());
        }
        return names;
    }
}
