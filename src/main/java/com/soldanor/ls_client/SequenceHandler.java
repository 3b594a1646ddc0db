/*
 * Keeps outgoing messages keyed by a progressive number and hands them back once they have an
 * outcome. enqueue numbers the messages 1, 2, 3 and so on. ifFirstHasOutcomeExtractIt releases
 * them strictly in that order and returns null while the oldest pending one has no outcome.
 * ifHasOutcomeExtractIt removes any given number once its outcome is known.
 */
package com.soldanor.ls_client;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class SequenceHandler {
    private ConcurrentHashMap<Integer,MessageManager> messages = new ConcurrentHashMap<Integer,MessageManager>();
    /**
     * Number of the next message to release in order; it starts at 1 to match the first number
     * enqueue hands out.
     */
    private Integer peek = 1;
    private Integer prog = 0;

    public synchronized int enqueue(MessageManager mm) {
        prog++;
        messages.put(prog, mm);
        mm.enqueued(prog);
        return prog;
    }

    public synchronized Iterator<Map.Entry<Integer,MessageManager>> iterator() {
    	return messages.entrySet().iterator();
    }
    
    public synchronized MessageManager ifFirstHasOutcomeExtractIt() {
        MessageManager toret = ifHasOutcomeExtractIt(peek);
        if (toret == null) {
            return null;
        } else {
            // Moves on only after a successful extraction, so a message still waiting for its
            // outcome holds back every later one.
            peek++;
            return toret;
        }
    }

    public MessageManager getMessage(int prog) {
        return messages.isEmpty() ? null : messages.get(prog);
    }
    
    public synchronized MessageManager ifHasOutcomeExtractIt(int prog) {
        MessageManager mm = getMessage(prog);
        if (mm == null) {
            return null;
        } else if (!mm.hasOutcome()) {
            return null;
        } else {
            messages.remove(prog);
            return mm;
        }
    }
}
