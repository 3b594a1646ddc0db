/*
 * Collects several control requests into one HTTP post and hands each caller its own answer, read
 * in turn from the single response stream. addCall appends request lines through addLine and links
 * one LineReaderMonitor per call into a chain. doPosts or abort then marks the batch consumed, so
 * doPosts posts at most once. The first monitor then gets a reader, or every monitor in the chain
 * gets the error. When a caller closes its BatchedLineReader, the same reader passes to the next
 * monitor, so answers are consumed in call order.
 */
package com.soldanor.ls_client;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.logging.Logger;

class BatchingHttpProvider extends HttpProvider {
    private static Logger streamLogger= Logger.getLogger("com.soldanor.ls_client.stream");

    public static class LineReaderMonitor {

        private BatchedLineReader answer;
        private Throwable error;
        private LineReaderMonitor next;

        /**
         * set the next monitor
         */
        private void setNext(LineReaderMonitor requestMonitor) {
            next= requestMonitor;
        }

        /**
         * sets the actual LineReader retrieved after batching
         */
        private synchronized void setReader(BatchedLineReader reader) {
            answer= reader;
            reader.setMaster(this);
            notify();
        }

        /**
         * sets an error on this monitor and on all the following ones
         */
        private void setError(Throwable t) {
            synchronized (this) {
                error= t;
                notify();
            }
            // The error travels down the chain recursively, so every caller still waiting behind
            // this one is woken with the same cause.
            if (next != null) {
                next.setError(t);
            }
        }

        /**
         * gets the actual LineReader retrieved after batching
         * 
         * @throws SubscrException
         */
        public synchronized MyLineReader getReader() throws PushConnException, SubscrException {
            // Loops because wait can return on interrupt or spuriously. It exits only after
            // setReader or setError has stored a value.
            while (answer == null && error == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // ignore
                }
            }
            if (error != null) {
                // Any other Throwable is wrapped in a PushConnException, so callers see only the
                // two declared exception types.
                if (error instanceof PushConnException) {
                    throw (PushConnException) error;
                } else if (error instanceof SubscrException) {
                    throw (SubscrException) error;
                } else {
                    throw new PushConnException("Unexpected error", error);
                }
            }

            return answer;
        }

        /**
         * Callback on closing the BatchedLineReader. Returns true when the
         * streaming reading is moved to a next monitor
         */
        private boolean onReaderClose() {
            // The open reader is handed on rather than closed, because every call's answer sits in
            // the same stream. Only the last monitor's close reaches the real close.
            if (next != null) {
                next.setReader(answer);
                return true;
            }
            return false;
        }
    }

    // both guarded by "this"
    private LineReaderMonitor firstReader, lastReader;
    private boolean consumed= false;
    private final int limit;

    public BatchingHttpProvider(String url, int limit) {
        super(url);
        this.limit= limit;
    }

    /**
     * Add a new call to the batch
     */
    public synchronized LineReaderMonitor addCall(HashMap<String, String> params) throws PushConnException,
            SubscrException {
        // verify add to an already closed batch
        if (consumed) {
            throw new SubscrException("Illegal use of a batch");
        }

        // A false from addLine is turned into null. BatchManager reads null as "this call does not
        // fit", and then either starts a new batch or sends the call without batching.
        if (!addLine(params, limit)) {
            return null;
        }

        LineReaderMonitor toRet= new LineReaderMonitor();
        // Appending at the tail keeps the chain in the same order as the lines added to the post,
        // which is the order the readers are handed out.
        if (lastReader == null) {
            firstReader= toRet;
        } else {
            lastReader.setNext(toRet);
        }
        lastReader= toRet;
        return toRet;
    }

    /**
     * check whether the batch is empty
     */
    public synchronized boolean isEmpty() {
        return firstReader == null;
    }

    /**
     * Create a connection and get the reader
     */
    public void doPosts() {
        LineReaderMonitor first;
        synchronized (this) {
            if (consumed) {
                return;
            }
            // Set under the lock, so a later addCall throws and a second doPosts returns without
            // posting again.
            consumed= true;
            first= firstReader;
        }

        if (first == null) {
            return;
        }

        InputStream stream= null;
        try {
            stream= connectAndGetAnswer(false);
        } catch (PushConnException e) {
            streamLogger.severe("Error in batch operation: " + e.getMessage());
            // Passes the connection failure to the whole chain, so no caller blocked in getReader
            // waits forever.
            abort(e);
            return;
        }
        // Only the first monitor receives the reader. The others receive it one by one as each
        // previous caller closes it.
        first.setReader(new BatchedLineReader(new InputStreamReader(stream), 1024));
    }

    /**
     * cancel a batch
     */
    public void abort(Throwable t) {
        LineReaderMonitor first;
        synchronized (this) {
            boolean okToPost= !consumed;
            consumed= true;
            first= firstReader;
        }

        // check if empty
        if (first == null) {
            return;
        } else {
            first.setError(t);
        }
    }

    static class BatchedLineReader extends MyLineReader {

        private LineReaderMonitor master;

        public BatchedLineReader(InputStreamReader in, int bufferLength) {
            super(in, bufferLength);
        }

        public void setMaster(LineReaderMonitor master) {
            this.master= master;
        }

        public void close() throws Throwable {
            // Returns early while a next monitor exists, leaving the stream open for it.
            if (master.onReaderClose()) {
                return;
            }
            streamLogger.finer("Closing control connection");
            super.close();
        }
    }
}
