/*
 * Keeps the latest field values of each subscribed item and passes each server event on to a
 * listener as a change from the previous state. doUpdate turns the 1-based item code into a list
 * index for processUpdate. That method lazily creates one ItemInfo per index under the itemInfos
 * lock, then handles an end-of-snapshot, a lost-updates notice or a value update. In command
 * logic, each item is a table of rows keyed by the key field, and the update array is rewritten in
 * place into an ADD, UPDATE or DELETE for one row. Once notifyUnsub sets unsubscrDone under the
 * same lock, every later event is dropped.
 */
package com.soldanor.ls_client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

class FullTableManager implements TableManager {

    private static Logger actionsLogger = Logger.getLogger("com.soldanor.ls_client.actions");

    // table params

    private final SimpleTableInfo baseInfo;

    /**
     * Chooses whether processUpdate creates plain ItemInfo or CommandLogicItemInfo instances.
     */
    private final boolean isCommandLogic;

    /**
     * Non-null only when the constructor received an ExtendedTableInfo; it enables item-name
     * lookup, named field positions and the field-count check on updates.
     */
    private final ExtendedTableInfo extInfo;

    /**
     * Maps each field name to its Integer position in extInfo.fields; null when extInfo is null.
     */
    private final Map fieldIndexMap;

    // current items

    private final ArrayList itemInfos = new ArrayList();

    // protected by itemInfos

    private boolean unsubscrDone = false;

    // the listener

    private final HandyTableListener listener;

    /**
     * Holds the merged current field values of one item, built from successive partial updates.
     */
    class ItemInfo {

        /**
         * Null until the first update, which fixes the array length.
         */
        protected String[] currState;

        public final int pos;
        public final String name;
        /**
         * Starts as baseInfo.snapshot; it is cleared by an end-of-snapshot event, or by the first
         * update in MERGE mode.
         */
        public boolean snapshotPending;

        public ItemInfo(int pos, String name) {
            this.pos = pos;
            this.name = name;
            this.snapshotPending = baseInfo.snapshot;
        }

        /**
         * Builds a fresh array instead of changing the old one, so the returned previous state
         * stays intact. For example, with state {"a","b"} and update {UNCHANGED,"c"}, the new
         * state is {"a","c"} and {"a","b"} is returned. The first update returns an array of
         * nulls. The UNCHANGED marker is matched by reference, not by equals.
         */
        public String[] update(String[] stateUpdate) {

            if (currState == null) {
                currState = new String[stateUpdate.length];
            }
            String[] oldState = currState;
            currState = new String[currState.length];

            for (int j = 0; j < currState.length; j++) {
                if (stateUpdate[j] != ServerUpdateEvent.UNCHANGED) {
                    currState[j] = stateUpdate[j];
                } else {
                    currState[j] = oldState[j];
                }
            }

            // In MERGE mode the snapshot is a single update, so the first update ends it.
            if (snapshotPending && baseInfo.mode.equals("MERGE")) {
                snapshotPending = false;
            }

            // Never null here, so processUpdate's null check only applies to command logic.
            return oldState;
        }

        public Map getFieldIndexMap() {
            return fieldIndexMap;
        }

        /**
         * Used in log messages: the item name when known, otherwise its position.
         */
        public String toString() {
            if (name != null) {
                return name;
            } else {
                return Integer.toString(pos);
            }
        }
    }

    /**
     * Keeps the stored values of each row by key and reports each event relative to that row
     * rather than to the item's last event.
     */
    class CommandLogicItemInfo extends ItemInfo {

        // maps each key to the last known field values for that key

        private HashMap keyStates = new HashMap();

        // these fields are looked up only if extInfo != null,
        // otherwise a static agreement is applied.

        private final int keyIndex;

        /**
         * Both indexes are -1 when extInfo lists no such field; update then treats the field as
         * missing.
         */
        private final int commandIndex;

        public CommandLogicItemInfo(int pos, String name) {
            super(pos, name);
            if (extInfo != null) {
                Integer index = (Integer) fieldIndexMap.get("key");
                // With no extInfo, the fixed convention puts the key in field 0 and the command in
                // field 1.
                keyIndex = index == null ? -1 : index.intValue();
                index = (Integer) fieldIndexMap.get("command");
                commandIndex = index == null ? -1 : index.intValue();
            } else {
                keyIndex = 0;
                commandIndex = 1;
            }
        }

        public String[] update(String[] stateUpdate) {

            // Merges the partial update into currState; the returned item-level old state is not
            // used, because the per-key stored row is used instead.
            super.update(stateUpdate);

            // check that a "key" field exists
            String key;
            // When the key cannot be read, the null key is used as a normal HashMap key, so all
            // such events share one row.
            if (keyIndex >= 0 && keyIndex < currState.length) {
                key = currState[keyIndex];
            } else {
                actionsLogger.warning("key field not subscribed for item " + this
                        + " - null key forced for command logic");
                key = null;
            }

            // check that a "command" field exists
            String command;
            if (commandIndex >= 0 && commandIndex < currState.length) {
                command = currState[commandIndex];
                if (command == null) {
                    actionsLogger.warning("No value found for command field for item " + this
                            + " - trying to add/update for command logic");
                } else if (command.equals("DELETE")) {
                    // use the literal instance, as commands are compared by identity below
                    command = "DELETE";
                } else if (command.equals("ADD")) {
                    // use the literal instance, as commands are compared by identity below
                    command = "ADD";
                } else if (command.equals("UPDATE")) {
                    // use the literal instance, as commands are compared by identity below
                    command = "UPDATE";
                } else {
                    actionsLogger.warning("Invalid value for command field for item " + this
                            + " - trying to add/update for command logic");
                }
            } else {
                actionsLogger.warning("command field not subscribed for item " + this
                        + " - trying to add/update for command logic");
                command = null;
            }

            // get the stored values for the key
            String[] oldValues = (String[]) keyStates.get(key);

            // Because of the normalization above, only a real DELETE value matches here; a null or
            // unknown command falls through to the add/update branch.
            if (command == "DELETE") {

                if (actionsLogger.isLoggable(Level.FINEST)) {
                    actionsLogger.finest("Processing DELETE event in COMMAND logic for item "
                            + this + " and key " + key);
                }

                // Returning null makes processUpdate skip the listener, so a DELETE for an unknown
                // key has no effect.
                if (oldValues == null) {
                    actionsLogger.warning("Unexpected DELETE command for item " + this
                            + " - discarding the command");
                    return null;
                }

                // execute the delete
                keyStates.remove(key);

                // fill what is left to do to propagate an update event

                // start from first valid index and write nulls for all fields
                for (int i = 0; i < currState.length; i++) {
                    // exception : write the key field
                    if (i == keyIndex) {
                        // The outgoing event keeps the key as UNCHANGED, sets the command to
                        // DELETE and nulls every other field.
                        stateUpdate[i] = ServerUpdateEvent.UNCHANGED;

                        // exception : write the command field
                    } else if (i == commandIndex) {
                        stateUpdate[i] = "DELETE";

                    } else {
                        stateUpdate[i] = null;
                    }
                }

                // return the previous state
                return oldValues;

            } else { // command is ADD, UPDATE or unknown

                if (actionsLogger.isLoggable(Level.FINEST)) {
                    actionsLogger.finest("Processing ADD/UPDATE event in COMMAND logic for item "
                            + this + " and key " + key);
                }

                // For a key with no stored row, every command is handled as an ADD. The same
                // stateUpdate array, filled with the current values and "ADD", is both stored for
                // the key and passed on to the listener. The returned all-null array makes every
                // field count as changed.
                if (oldValues == null) {

                    if (command == "UPDATE") {
                        actionsLogger.warning("Unexpected UPDATE command for item " + this
                                + " - command changed into ADD");
                    }

                    // simply continue with the ADD

                    // first turn the stateUpdate array to a normal update
                    for (int i = 0; i < currState.length; i++) {
                        if (i == commandIndex) {
                            stateUpdate[i] = "ADD";
                        } else {
                            stateUpdate[i] = currState[i];
                        }
                    }

                    // then store it
                    keyStates.put(key, stateUpdate);

                    // return previous state
                    return new String[currState.length];

                } else { // oldValues != null

                    // For a stored key, every command becomes an UPDATE, and each field is
                    // compared with the row's stored values. For example, stored {"k1","ADD","10"}
                    // against current {"k1","UPDATE","12"} yields {UNCHANGED,"UPDATE","12"}.
                    if (command == "ADD") {
                        actionsLogger.warning("Unexpected ADD command for item " + this
                                + " - command changed into UPDATE");
                    }

                    // extract the changed fields

                    for (int i = 0; i < currState.length; i++) {
                        // exception: propagate always the key field
                        if (i == keyIndex) {
                            // The key is never reported as changed for an existing row.
                            stateUpdate[i] = ServerUpdateEvent.UNCHANGED;

                            // exception: handle the command field
                        } else if (i == commandIndex) {

                            // check the previous command
                            if (oldValues[i] == "ADD") {

                                // a key stored after an ADD is now notified as UPDATE
                                stateUpdate[i] = "UPDATE";

                            } else {

                                // the stored command is already an UPDATE
                                stateUpdate[i] = ServerUpdateEvent.UNCHANGED;
                            }

                        } else if (currState[i] == null && oldValues[i] == null) {
                            // this is equivalent to an unchanged
                            stateUpdate[i] = ServerUpdateEvent.UNCHANGED;

                        } else if (currState[i] == null || oldValues[i] == null) {
                            // this is a change

                            stateUpdate[i] = currState[i];

                        } else if (currState[i].equals(oldValues[i])) {

                            // Equal non-null values, and two nulls, are reported as unchanged.
                            stateUpdate[i] = ServerUpdateEvent.UNCHANGED;

                        } else {

                            // A field where exactly one side is null, or the values differ,
                            // carries the current value.
                            stateUpdate[i] = currState[i];
                        }
                    }

                    // finally fill the new state and return the old one

                    // we do not need to copy the new state if it happens to be a normal update
                    if (command == "UPDATE") {
                        // When the command is UPDATE, currState can be stored as it is. For ADD,
                        // null or unknown commands, a copy with "UPDATE" in the command slot is
                        // stored, so the next event for this key reports the command as unchanged.
                        keyStates.put(key, currState);
                    } else {
                        // store the current field values
                        // plus the UPDATE command
                        String[] newStateInCommand = new String[currState.length];
                        for (int i = 0; i < currState.length; i++) {
                            if (i == commandIndex) {
                                newStateInCommand[i] = "UPDATE";
                            } else {
                                newStateInCommand[i] = currState[i];
                            }
                        }
                        keyStates.put(key, newStateInCommand);
                    }

                    // return the old state
                    return oldValues;
                }
            }
        }
    };

    /**
     * The manager works on a clone of baseInfo, and extInfo refers to that clone rather than to
     * the caller's object.
     */
    FullTableManager(SimpleTableInfo baseInfo, HandyTableListener listener,
            final boolean isCommandLogic) {

        this.baseInfo = (SimpleTableInfo) baseInfo.clone();
        this.isCommandLogic = isCommandLogic;
        if (baseInfo instanceof ExtendedTableInfo) {
            this.extInfo = (ExtendedTableInfo) this.baseInfo;
            // For example, fields {"key","command","price"} map to 0, 1 and 2; a repeated name
            // keeps its last position.
            this.fieldIndexMap = new HashMap() {
                {
                    for (int i = 0; i < extInfo.fields.length; i++) {
                        put(extInfo.fields[i], new Integer(i));
                    }
                }
            };
        } else {
            this.extInfo = null;
            this.fieldIndexMap = null;
        }
        this.listener = listener;
    }

    /*
     * TableManager
     */

    public void doUpdate(ServerUpdateEvent event) throws PushServerException {
        int itemCode = event.getItemCode();

        // Item codes start at 1, so code 1 uses list slot 0.
        processUpdate(event, itemCode, itemCode - 1);
    }

    /**
     * An index outside extInfo.items fails with code 2 before any state is touched.
     */
    public void processUpdate(ServerUpdateEvent event, int itemCode, int index)
            throws PushServerException {

        String itemName;

        if (extInfo != null) {
            if (index < 0 || index >= extInfo.items.length) {
                throw new PushServerException(2);
            }
            itemName = extInfo.items[index];
        } else {
            itemName = null;
        }

        ItemInfo ii;
        // The lock covers the item list and unsubscrDone; ItemInfo.update and the listener calls
        // run after it is released.
        synchronized (itemInfos) {

            if (this.unsubscrDone) {
                // notifyUnsub has been called
                return;
            }

            // Pads the list with nulls up to the index. For example, size 2 and index 4 give
            // missing 3, adding slots 2 to 4.
            int missing = (index + 1) - itemInfos.size();
            while (missing > 0) {
                itemInfos.add(null);
                missing--;
            }

            ii = (ItemInfo) itemInfos.get(index);

            if (ii == null) {
                if (isCommandLogic) {
                    // The item is created on its first event of any kind, with pos set to the
                    // 1-based item code.
                    ii = new CommandLogicItemInfo(itemCode, itemName);
                } else {
                    ii = new ItemInfo(itemCode, itemName);
                }
                itemInfos.set(index, ii);
            }
        }

        if (event.isEOS()) {

            ii.snapshotPending = false;

            try {
                listener.onSnapshotEnd(itemCode, itemName);
            } catch (Throwable listenerEx) {
                // listener exceptions are ignored
            }

        } else if (event.getOverflow() > 0) {

            // Lost updates are acceptable only when the table has unfiltered data; otherwise they
            // fail with code 2's sibling code 7.
            if (!baseInfo.hasUnfilteredData()) {
                throw new PushServerException(7);
            } else {
                actionsLogger.warning("Got notification of updates lost for item " + ii);

                try {
                    listener.onRawUpdatesLost(itemCode, itemName, event.getOverflow());
                } catch (Throwable listenerEx) {
                    // listener exceptions are ignored
                }
            }
        } else {
            // With extInfo, every update must carry exactly one value per subscribed field, or it
            // fails with code 3.
            if (extInfo != null && event.getSize() != extInfo.fields.length) {
                throw new PushServerException(3);
            }

            String[] stateUpdate = event.getArray();

            if (actionsLogger.isLoggable(Level.FINEST)) {
                actionsLogger.finest("Got event for item " + ii + " with values "
                        + Arrays.toString(stateUpdate));
            }

            // Read before update, because a MERGE update clears the flag.
            boolean wasPending = ii.snapshotPending;
            String[] oldState = ii.update(stateUpdate);

            // Null comes only from a command-logic DELETE for an unknown key.
            if (oldState == null) {
                return;
            }

            // In command logic, stateUpdate has by now been rewritten into the per-row change.
            UpdateInfoImpl changedState = new UpdateInfoImpl(ii, oldState, stateUpdate,
                    wasPending);

            if (actionsLogger.isLoggable(Level.FINEST)) {
                actionsLogger.finest("Notifying event for item " + ii + " with values "
                        + changedState);
            }

            try {
                listener.onUpdate(itemCode, itemName, changedState);
            } catch (Throwable listenerEx) {
                // listener exceptions are ignored
            }
        }
    }

    /**
     * Copies the items and sets the flag under the lock, so processUpdate drops later events. The
     * listener is then called outside the lock: once for each created item, skipping null padding
     * slots, and finally with onUnsubscrAll.
     */
    public void notifyUnsub() {
        ItemInfo[] ii;

        synchronized (itemInfos) {
            ii = (ItemInfo[]) itemInfos.toArray(new ItemInfo[0]);
            unsubscrDone = true; // later updates are discarded
        }

        for (int i = 0; i < ii.length; i++) {
            if (ii[i] != null) {
                notifyUnsubForItem(ii[i].pos, ii[i].name);
            }
        }
        try {
            listener.onUnsubscrAll();
        } catch (Throwable listenerEx) {
            // listener exceptions are ignored
        }
    }

    public void notifyUnsubForItem(int pos, String name) {
        try {
            listener.onUnsubscr(pos, name);
        } catch (Throwable listenerEx) {
            // listener exceptions are ignored
        }
    }

    public String getGroup() {
        return baseInfo.group;
    }

    public String getMode() {
        return baseInfo.mode;
    }

    public String getSchema() {
        return baseInfo.schema;
    }

    public String getDataAdapter() {
        return baseInfo.dataAdapter;
    }

    public String getSelector() {
        return baseInfo.selector;
    }

    public boolean isSnapshot() {
        return baseInfo.snapshot;
    }

    public Integer getDistinctSnapshotLength() {
        return baseInfo.distinctSnapshotLength;
    }

    public Integer getStart() {
        return baseInfo.start;
    }

    public Integer getEnd() {
        return baseInfo.end;
    }

    public Integer getMaxBufferSize() {
        return baseInfo.bufferSize;
    }

    public Double getMaxFrequency() {
        return baseInfo.maxFrequency;
    }

    public boolean isUnfiltered() {
        return baseInfo.unfiltered;
    }

    /**
     * For example, "MERGE table [g ; s]" for mode MERGE, group g and schema s.
     */
    public String toString() {
        return getMode() + " table [" + getGroup() + " ; " + getSchema() + "]";
    }

}
