package com.soldanor.ls_client;

/**
 * The key of a subscribed table: the table code the session sent to the Server.
 */
public class SubscribedTableKey {

    private final Integer keyValue;

    SubscribedTableKey(int keyValue) {
        this.keyValue = Integer.valueOf(keyValue);
    }

    public Integer getKeyValue() {
        return keyValue;
    }

    public boolean equals(Object o) {
        return o instanceof SubscribedTableKey && keyValue.equals(((SubscribedTableKey) o).keyValue);
    }

    public int hashCode() {
        return keyValue.hashCode();
    }

    public String toString() {
        return "table " + keyValue;
    }
}
