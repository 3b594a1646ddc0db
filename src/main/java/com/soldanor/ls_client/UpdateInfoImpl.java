/*
 * Presents one item update to a listener by pairing the item's previous field values with the
 * incoming event; both arrays are indexed alike. A field whose event slot is the
 * ServerUpdateEvent.UNCHANGED instance reads as not changed, and its new value falls back to the
 * previous one. Fields are addressed either by 1-based position or by name, and the getIndex
 * overloads turn both into an array index.
 */
package com.soldanor.ls_client;

import java.util.Map;

class UpdateInfoImpl implements UpdateInfo {

    private final FullTableManager.ItemInfo info;
    private final String[] prevState;
    private final String[] updEvent;
    private final boolean isSnapshot;

    UpdateInfoImpl(FullTableManager.ItemInfo info, String[] prevState, String[] updEvent,
            boolean isSnapshot) {
        this.info = info;
        this.prevState = prevState;
        this.updEvent = updEvent;
        this.isSnapshot = isSnapshot;
    }

    public int getItemPos() {
        return info.pos;
    }

    public String getItemName() {
        return info.name;
    }

    public boolean isValueChanged(int fieldPos) {
        return updEvent[getIndex(fieldPos)] != ServerUpdateEvent.UNCHANGED;
    }

    public boolean isValueChanged(String fieldName) {
        return updEvent[getIndex(fieldName)] != ServerUpdateEvent.UNCHANGED;
    }

    public String getNewValue(int fieldPos) {
        int index = getIndex(fieldPos);
        String toret = updEvent[index];
        if (toret != ServerUpdateEvent.UNCHANGED) {
            return toret;
        } else {
            return prevState[index];
        }
    }

    public String getNewValue(String fieldName) {
        int index = getIndex(fieldName);
        String toret = updEvent[index];
        if (toret != ServerUpdateEvent.UNCHANGED) {
            return toret;
        } else {
            return prevState[index];
        }
    }

    public String getOldValue(int fieldPos) {
        return prevState[getIndex(fieldPos)];
    }

    public String getOldValue(String fieldName) {
        return prevState[getIndex(fieldName)];
    }

    /**
     * Counted from prevState, which is taken to be as long as updEvent.
     */
    public int getNumFields() {
        return prevState.length;
    }

    public boolean isSnapshot() {
        return isSnapshot;
    }

    /**
     * Converts a 1-based position to an index: position 1 gives 0, and 0 or anything past the
     * field count throws.
     */
    private int getIndex(int pos) throws IllegalArgumentException {
        if (pos <= 0 || pos > prevState.length) {
            throw new IllegalArgumentException();
        } else {
            return pos - 1;
        }
    }

    /**
     * The item's map is expected to hold 0-based indexes, which are used as they are; an unknown
     * name or a missing map throws.
     */
    private int getIndex(String name) throws IllegalArgumentException {
        Map map = info.getFieldIndexMap();
        if (map == null) {
            throw new IllegalArgumentException();
        }
        Integer index = (Integer) map.get(name);
        if (index == null) {
            throw new IllegalArgumentException();
        } else {
            return index.intValue();
        }
    }

    /**
     * Unchanged fields show their old value in parentheses; e.g. old {"5","7"} with event {"6",
     * UNCHANGED} prints "[ 6, (7) ]".
     */
    public String toString() {
        int iMax = updEvent.length - 1;
        if (iMax < 0)
            return "[]";

        StringBuffer b = new StringBuffer();
        b.append("[ ");
        for (int i = 0;; i++) {
            Object element = updEvent[i];
            if (element == ServerUpdateEvent.UNCHANGED) {
                b.append('(').append(prevState[i]).append(')');
            } else {
                b.append(element);
            }
            if (i == iMax)
                return b.append(" ]").toString();
            b.append(", ");
        }
    }
}
