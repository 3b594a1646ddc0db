package com.soldanor.ls_client;

import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends messages in parallel within one message batch: each message is sent on its own thread,
 * the next one as soon as the previous has joined the batch, and the batch is closed (so posted)
 * once no message is waiting.
 */
class MessageParallelizer implements BatchListener {

    private static Logger actionsLogger = Logger.getLogger("com.soldanor.ls_client.actions");

    private final ServerManager sm;
    private final LinkedList<Object[]> queue = new LinkedList<Object[]>();
    /**
     * The message being added to the batch, or null when none is.
     */
    private Object[] current = null;

    MessageParallelizer(BatchMonitor monitor, ServerManager sm) {
        this.sm = sm;
        monitor.setListener(this);
    }

    void enqueueMessage(MessageManager mm, int prog) {
        Object[] next = null;
        synchronized (this) {
            queue.add(new Object[] { mm, Integer.valueOf(prog) });
            if (current == null) {
                next = current = queue.removeFirst();
            }
        }
        if (next != null) {
            send(next);
        }
    }

    /**
     * Called with the monitor's lock held, so the batch is closed outside this object's lock.
     */
    public void onMessageBatched() {
        Object[] next;
        synchronized (this) {
            next = current = queue.poll();
        }
        if (next == null) {
            sm.closeMessageBatch();
        } else {
            send(next);
        }
    }

    private void send(final Object[] next) {
        new Thread("Message sending activity") {
            public void run() {
                try {
                    sm.sendMessage((MessageManager) next[0], ((Integer) next[1]).intValue());
                } catch (Exception e) {
                    // the outcome was already set to aborted by the manager
                    actionsLogger.log(Level.FINE, "Error sending " + next[0], e);
                }
                boolean notBatched;
                synchronized (MessageParallelizer.this) {
                    notBatched = current == next;
                }
                // sent outside the batch, or failed: go on with the next one
                if (notBatched) {
                    onMessageBatched();
                }
            }
        }.start();
    }
}
