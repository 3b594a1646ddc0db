package com.soldanor.ls_client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The message sequences of a session by name. Callers hold its lock.
 */
class SequencesHandler {

    private HashMap<String, SequenceHandler> sequences = new HashMap<String, SequenceHandler>();

    /**
     * A sequence not seen before is created empty.
     */
    SequenceHandler getSequence(String name) {
        SequenceHandler sequence = sequences.get(name);
        if (sequence == null) {
            sequence = new SequenceHandler();
            sequences.put(name, sequence);
        }
        return sequence;
    }

    /**
     * Starts again with no sequences and returns the ones dropped.
     */
    Iterator<Map.Entry<String, SequenceHandler>> reset() {
        HashMap<String, SequenceHandler> old = sequences;
        sequences = new HashMap<String, SequenceHandler>();
        return old.entrySet().iterator();
    }
}
