/*
 * Describes a subscription request: a group, a mode and a schema fixed at construction, plus
 * optional settings. The optional settings are held as nullable wrappers, so "not set" stays
 * distinct from any value. The constructor and the checked setters throw SubscrException when a
 * setting doesn't apply to the mode, so those setters can't store an option the mode rejects.
 * Getters turn unset options into defaults, and clone gives a field-by-field copy.
 */
package com.soldanor.ls_client;

public class SimpleTableInfo implements Cloneable {

    /**
     * Modes are matched with equals against the constructor's mode string, so case must match
     * exactly.
     */
    public static final String COMMAND = "COMMAND";
    public static final String DISTINCT = "DISTINCT";
    public static final String MERGE = "MERGE";
    public static final String RAW = "RAW";

    final String group;
    final String mode;
    final String schema;
    final boolean snapshot;
    String dataAdapter = null;
    String selector = null;
    Integer distinctSnapshotLength = null;
    Integer start = null;
    Integer end = null;
    Integer bufferSize = null;
    Double maxFrequency = null;
    boolean unfiltered = false;

    public SimpleTableInfo(String group, String mode, String schema, boolean snapshot)
                                                                        throws SubscrException {
        this.group = group;
        this.mode = mode;
        this.schema = schema;

        // Snapshot is accepted only for MERGE, DISTINCT and COMMAND; asking for it in RAW mode
        // throws rather than being dropped.
        if (snapshot) {
            if (!mode.equals(MERGE) && !mode.equals(DISTINCT) && !mode.equals(COMMAND)) {
                throw new SubscrException("Snapshot ineffective for mode " + mode);
            }
            this.snapshot = true;
        } else {
            this.snapshot = false;
        }
    }

    public String getGroup() {
        return group;
    }

    public String getMode() {
        return mode;
    }

    public String getSchema() {
        return schema;
    }

    public boolean isSnapshot() {
        return snapshot;
    }

    public void setDataAdapter(String dataAdapter) {
        this.dataAdapter = dataAdapter;
    }

    public String getDataAdapter() {
        return dataAdapter;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    public String getSelector() {
        return selector;
    }

    /**
     * Both bounds are stored together; until this is called, getStart and getEnd report 0.
     */
    public void setRange(int start, int end) {
        this.start = new Integer(start);
        this.end = new Integer(end);
    }

    public int getStart() {
        return start != null ?  start.intValue() : 0;
    }

    public int getEnd() {
        return end != null? end.intValue() : 0;
    }

    /**
     * Only MERGE and DISTINCT accept a buffer size; COMMAND is rejected here even though it
     * accepts a max frequency.
     */
    public void setRequestedBufferSize(int size) throws SubscrException {
        if (!mode.equals(MERGE) && !mode.equals(DISTINCT)) {
                throw new SubscrException("Buffer size ineffective for mode " + mode);
        }
        bufferSize = new Integer(size);
    }

    /**
     * Returns -1 when no buffer size was requested.
     */
    public int getBufferSize() {
        return bufferSize != null ?  bufferSize.intValue() : -1;
    }

    public void setRequestedMaxFrequency(double maxFreq) throws SubscrException {
        if (!mode.equals(MERGE) && !mode.equals(DISTINCT) && !mode.equals(COMMAND)) {
                throw new SubscrException("Max frequency ineffective for mode " + mode);
        }
        maxFrequency = new Double(maxFreq);
    }

    public double getRequestedMaxFrequency() {
        return maxFrequency != null ? maxFrequency.doubleValue() : 0.0;
    }

    public void requestUnfilteredDispatching() throws SubscrException {
        if (!mode.equals(MERGE) && !mode.equals(DISTINCT) && !mode.equals(COMMAND)) {
                throw new SubscrException("Unfiltered dispatching cannot be specified for mode "
                                                                            + mode);
        }
        unfiltered = true;
    }

    public boolean isUnfilteredDispatching() {
        return unfiltered;
    }

    /**
     * Two checks run in order: the mode must be DISTINCT, and then snapshot must be on. For
     * example, a DISTINCT table built with snapshot false throws "Snapshot not requested for the
     * item".
     */
    public void setRequestedDistinctSnapshotLength(int len) throws SubscrException {
        if (!mode.equals(DISTINCT)) {
                throw new SubscrException("Snapshot length ineffective for mode " + mode);
        } else if (!snapshot) {
                throw new SubscrException("Snapshot not requested for the item");
        }
        distinctSnapshotLength = new Integer(len);
    }

    public int getDistinctSnapshotLength() {
        return distinctSnapshotLength != null ? distinctSnapshotLength.intValue() : 0;
    }

    /**
     * RAW and COMMAND always report unfiltered data; MERGE and DISTINCT report it only after
     * requestUnfilteredDispatching.
     */
    boolean hasUnfilteredData() {
        return mode.equals(RAW) || unfiltered || mode.equals(COMMAND);
    }

    /**
     * The catch can't be reached because the class implements Cloneable, so this returns a copy
     * whose fields refer to the same immutable strings and wrappers.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }
}
