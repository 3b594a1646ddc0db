package com.soldanor.ls_client;

/**
 * Represents the set of constraints that can be sent to the server to
 * change the default behavior in terms of real time updates. It is 
 * possible to request some bandwidth limit for data updates.
 */
public class ConnectionConstraints implements Cloneable {

    /**
     * The maxBandwidth to negotiate with the server.
     * The default is null, meaning no constraint.
     */
    public Double maxBandwidth= null;

    /**
     * Returns a String representation of constraints.
     *
     * @return A String representation of this object.
     */
    public String toString() {
        // Example: 12.5 gives "BW = 12.5"; null gives "NO CONSTRAINTS".
        String toRet= null;
        if (maxBandwidth != null) {
            toRet= "BW = " + maxBandwidth;
        }
        if (toRet != null) {
            return toRet;
        }

        return "NO CONSTRAINTS";
    }

    public Object clone() {
        try {
            // A shallow copy; maxBandwidth is an immutable Double, so the copy does not change
            // when the original does.
            return super.clone();
        } catch (CloneNotSupportedException ex) { // Never happens
            return null;
        }
    }

    public boolean equals(Object anObj) {
        if (anObj == this) {
            return true;
        }
        if (anObj == null) {
            return false;
        }

        ConnectionConstraints cc2= (ConnectionConstraints) anObj;
        // Uses Double.equals, so NaN matches NaN while 0.0 and -0.0 differ.
        if (!equals(cc2.maxBandwidth, maxBandwidth)) {
            return false;
        }
        return true;
    }

    private boolean equals(Object o1, Object o2) {
        // Two nulls count as equal; a null never equals a value.
        if (o1 == null && o2 == null) {
            return true;
        }
        if (o1 == null || o2 == null) {
            return false;
        }
        return o1.equals(o2);
    }

}
