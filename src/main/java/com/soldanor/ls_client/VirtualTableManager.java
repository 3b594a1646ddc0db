/*
 * Handles a subscription to a list of items by treating each item as its own one-item table. The
 * outer manager answers the table-wide settings but refuses updates. getItemManager hands out a
 * MonoTableManager per item. Each of those forwards its updates and unsubscriptions to one
 * FullTableManager that holds the listener. The per-item managers read the outer manager's table
 * through the inner-class link.
 */
package com.soldanor.ls_client;

import java.util.logging.Logger;

class VirtualTableManager implements TableManager {

    private ExtendedTableInfo table;
    /**
     * Shared by every per-item manager, so updates for all items reach a single listener.
     */
    private FullTableManager managerWithListener = null;

    private static Logger actionsLogger = Logger
            .getLogger("com.soldanor.ls_client.actions");

    VirtualTableManager(ExtendedTableInfo table, HandyTableListener listener) {
        this.table = (ExtendedTableInfo) table.clone();
        this.managerWithListener = new FullTableManager(table, listener, false);
    }

    /**
     * Updates have to go through the per-item managers; any call here throws PushServerException.
     */
    public void doUpdate(ServerUpdateEvent event) throws PushServerException {
        throw new PushServerException(12);
    }

    public String getGroup() {
        return table.group;
    }

    public String getMode() {
        return table.mode;
    }

    public String getSchema() {
        return table.schema;
    }

    public String getDataAdapter() {
        return table.dataAdapter;
    }

    public String getSelector() {
        return table.selector;
    }

    public boolean isSnapshot() {
        return table.snapshot;
    }

    public Integer getDistinctSnapshotLength() {
        return table.distinctSnapshotLength;
    }

    public Integer getStart() {
        return table.start;
    }

    public Integer getEnd() {
        return table.end;
    }

    public Integer getMaxBufferSize() {
        return table.bufferSize;
    }

    public Double getMaxFrequency() {
        return table.maxFrequency;
    }

    public boolean isUnfiltered() {
        return table.unfiltered;
    }

    public int getNumItems() {
        return table.items.length;
    }

    /**
     * Here itemCode is a 0-based index into the items array.
     */
    public String getItemName(int itemCode) {
        return table.items[itemCode];
    }

    /**
     * A new manager is built on each call and holds only the index; everything else it reads lives
     * in the outer instance.
     */
    public MonoTableManager getItemManager(int itemCode) {
        return new MonoTableManager(itemCode);
    }

    /**
     * Nothing to do at table level; each MonoTableManager.notifyUnsub reports unsubscription for
     * its own item.
     */
    public void notifyUnsub() {
    }

    public String toString() {
        return getMode() + " items [" + getGroup() + "] with fields [" + getSchema()
                + "]";
    }

    class MonoTableManager implements TableManager {

        private int itemIndex;

        public MonoTableManager(int itemIndex) {
            this.itemIndex = itemIndex;
        }

        /**
         * The item name serves as the group of the one-item table.
         */
        public String getGroup() {
            return table.items[itemIndex];
        }

        public String getMode() {
            return VirtualTableManager.this.getMode();
        }

        public String getSchema() {
            return VirtualTableManager.this.getSchema();
        }

        public String getDataAdapter() {
            return table.dataAdapter;
        }

        public String getSelector() {
            return table.selector;
        }

        public boolean isSnapshot() {
            return VirtualTableManager.this.isSnapshot();
        }

        public Integer getDistinctSnapshotLength() {
            return VirtualTableManager.this.getDistinctSnapshotLength();
        }

        /**
         * A single-item table has no range, so both bounds are null.
         */
        public Integer getStart() {
            return null;
        }

        public Integer getEnd() {
            return null;
        }

        public Integer getMaxBufferSize() {
            return VirtualTableManager.this.getMaxBufferSize();
        }

        public Double getMaxFrequency() {
            return VirtualTableManager.this.getMaxFrequency();
        }

        public boolean isUnfiltered() {
            return VirtualTableManager.this.isUnfiltered();
        }

        public void doUpdate(ServerUpdateEvent event) throws PushServerException {

            if (event.getItemCode().intValue() != 1) { // each item is a single-item table
                throw new PushServerException(2);
            }
            // Forwards the 1-based item number itemIndex + 1 together with the 0-based itemIndex;
            // e.g. index 2 becomes item 3.
            managerWithListener.processUpdate(event, itemIndex + 1, itemIndex);
        }

        public void notifyUnsub() {
            // Uses the same 1-based numbering as doUpdate, so the shared manager sees one code per
            // item for both updates and unsubscription.
            int code = itemIndex + 1;
            String itemName = table.items[itemIndex];
            managerWithListener.notifyUnsubForItem(code, itemName);
        }

        public String toString() {
            return getMode() + " item " + getGroup() + " with fields ["
                    + getSchema() + "]";
        }
    }
}
