/*
 * Carries one parsed server notification, either a table update or a message outcome. The
 * constructor chosen decides the kind: the table forms set tableCode, which isTableUpdate and
 * toString test. Only the forms that create the values list accept addValue. Callers fill values
 * in field order and then read them through getMap, getArray or getValue.
 */
package com.soldanor.ls_client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class ServerUpdateEvent {

    /**
     * A distinct String instance compared by identity, so the unchanged marker can't be confused
     * with a real value that spells the same text.
     */
    final static String UNCHANGED = new String("UNCHANGED");

    /* Set for table updates only. */
    private String tableCode = null;

    /* See above. */
    private String itemCode = null;

    /* See above. */
    private ArrayList<String> values = null;

    private boolean eos = false;

    private int overflow = 0;

    /* Set for message events only. */
    private int messageProg = 0;
    private String messageSequence = null;
    private int errorCode = 0;
    private String errorMessage = null;

    ServerUpdateEvent(String sequence, int message) {
        this.messageSequence = sequence;
        this.messageProg = message;
    }

    ServerUpdateEvent(String sequence, int message, int errorCode, String errorMessage) {
        this.messageSequence = sequence;
        this.messageProg = message;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    ServerUpdateEvent(String table, String item) {
        this.tableCode = table;
        this.itemCode = item;
        values = new ArrayList<String>();
    }

    /**
     * Overflow notice: no values list is created, so the value accessors can't be used on it.
     */
    ServerUpdateEvent(String table, String item, int overflow) {
        this.tableCode = table;
        this.itemCode = item;
        this.overflow = overflow;
    }

    /**
     * With eos true this is an end-of-snapshot notice and carries no values; with false it behaves
     * like a plain update.
     */
    ServerUpdateEvent(String table, String item, boolean eos) {
        this.tableCode = table;
        this.itemCode = item;
        this.eos = eos;
        if (!eos) {
            values = new ArrayList<String>();
        }
    }

    boolean isTableUpdate() {
        return tableCode != null;
    }

    /**
     * Codes are kept as decimal text and parsed on each call; a non-numeric code raises
     * NumberFormatException.
     */
    Integer getTableCode() {
        return tableCode == null ? null : new Integer(tableCode);
    }

    Integer getItemCode() {
        return itemCode == null ? null : new Integer(itemCode);
    }

    int getOverflow() {
        return overflow;
    }

    boolean isEOS() {
        return eos;
    }

    void addValue(String value) {
        values.add(value);
    }

    int getSize() {
        return values.size();
    }

    String getValue(int i) {
        return values.get(i);
    }

    /**
     * Pairs fields[i] with the i-th value and skips unchanged markers; e.g. fields {"bid","ask"}
     * with values {"10", UNCHANGED} give {bid=10}. values must hold at least fields.length
     * entries.
     */
    Map<String,String> getMap(String[] fields) {
        Map<String,String> toret = new HashMap<String,String>();
        for (int i = 0; i < fields.length; i++) {
            String value = values.get(i);
            if (value != UNCHANGED) {
                toret.put(fields[i], value);
            }
        }
        return toret;
    }

    String[] getArray() {
        String[] toret = new String[values.size()];
        for (int i = 0; i < toret.length; i++) {
            toret[i] = values.get(i);
        }
        return toret;
    }

    int getMessageProg() {
        return messageProg;
    }

    String getMessageSequence() {
        return messageSequence;
    }
    
    int getErrorCode() {
        return errorCode;
    }

    String getErrorMessage() {
        return errorMessage;
    }

    public String toString() {
        return   isTableUpdate()
               ? "event for item n°" + itemCode + " in table n°" + tableCode + " with values " + values
               : "event for message n°" + messageProg + " in sequence "
                   + messageSequence + " with error message (if any): " + errorMessage
               ;
    }
}
