package com.soldanor.ls_client;

/**
 * Connection information for the Server.<BR>
 * All the connection properties are in this class.
 */
public class ConnectionInfo implements Cloneable {

    /**
     * Content length requested for the stream connection.
     * <BR>The default is 50000000.
     */
    public long contentLength= 50* 1000* 1000;
    /**
     * Duration expressed in Milliseconds.
     * <BR>The default is 0.
     */
    public long keepaliveMillis= 0* 1000;
    /**
     * Duration expressed in Milliseconds.
     * <BR>The default is 3 seconds.
     */
    public long probeTimeoutMillis= 3* 1000;
    /**
     * Duration expressed in Milliseconds.
     * <BR>The default is 2 seconds.
     */
    public long probeWarningMillis= 2* 1000;
    /**
     * Duration expressed in Milliseconds.
     * <BR>The default is 5 seconds.
     */
    public long reconnectionTimeoutMillis= 5* 1000;
    /**
     * Enables StreamSense.
     * The default is to have StreamSense enabled.
     */
    public boolean enableStreamSense= true;
    /**
     * Enables the handling of the Control Link.
     * By default, Control Link Handling is enabled.
     */
    public boolean enableControlLinkHandling= true;
    /**
     * Duration expressed in Milliseconds.
     * <BR>The default is 5 seconds.
     */
    public long streamingTimeoutMillis= 5* 1000;

    /**
     * The complete URL of the Server.
     */
    public String pushServerUrl= null;

    /**
     * The complete URL of the Server for control requests.
     */
    public String pushServerControlUrl= null;

    /**
     * Username for the LS protocol.
     */
    public String user= null;

    /**
     * Password for the LS protocol.
     */
    public String password= null;

    /**
     * Adapter set name of the Soldanor Server dedicated to the connection.
     * A null value means the "DEFAULT" Adapter Set.
     */
    public String adapter= null;

    /**
     * Setting this flag to "true" requests a polling connection.
     */
    public boolean isPolling= false;

    /**
     * Duration expressed in Milliseconds.
     * Polling interval used in polling mode.
     * The default value is 0.
     */
    public long pollingMillis= (long) 0;

    /**
     * Duration expressed in Milliseconds.
     * Idle time used in polling mode.
     * The default value is 30 seconds.
     */
    public long pollingIdleMillis= (long) 30000;

    /** 
     * The constraints to be applied to the connection.
     * Default are no constraints.
     */

    public ConnectionConstraints constraints= new ConnectionConstraints();

    /**
     * Returns the adapter set name ("DEFAULT" is implied
     * in case a null valued adapter is set).
     *
     * @return The implied adapter set name of the Soldanor Server.
     */
    String getAdapterSet() {
        if (adapter != null) {
            return adapter;
        } else {
            return "DEFAULT";
        }
    }

    /**
     * returns a description of the Connection information.
     * Password is excluded for safety.
     */
    public String toString() {
        // Needs a non-null constraints field; a null pushServerUrl prints as "null".
        return pushServerUrl + " - " + constraints.toString();
    }

    public Object clone() {
        try {
            ConnectionInfo ret= (ConnectionInfo) super.clone();
            // Deep-copies constraints, so changing maxBandwidth on the clone leaves the original
            // alone; the other fields are primitives or Strings.
            ret.constraints= (ConnectionConstraints) ret.constraints.clone();
            return ret;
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

        ConnectionInfo ci2= (ConnectionInfo) anObj;
        // Every field except enableControlLinkHandling takes part in equality.
        if (ci2.probeTimeoutMillis != probeTimeoutMillis) {
            return false;
        }
        if (ci2.probeWarningMillis != probeWarningMillis) {
            return false;
        }
        if (ci2.keepaliveMillis != keepaliveMillis) {
            return false;
        }
        if (ci2.reconnectionTimeoutMillis != reconnectionTimeoutMillis) {
            return false;
        }
        if (ci2.enableStreamSense != enableStreamSense) {
            return false;
        }
        if (ci2.streamingTimeoutMillis != streamingTimeoutMillis) {
            return false;
        }
        if (ci2.contentLength != contentLength) {
            return false;
        }
        if (ci2.isPolling != isPolling) {
            return false;
        }

        if (ci2.pollingMillis != pollingMillis) {
            return false;
        }
        if (ci2.pollingIdleMillis != pollingIdleMillis) {
            return false;
        }

        if (!equals(ci2.pushServerUrl, pushServerUrl)) {
            return false;
        }
        if (!equals(ci2.pushServerControlUrl, pushServerControlUrl)) {
            return false;
        }
        if (!equals(ci2.user, user)) {
            return false;
        }
        // The password is compared even though toString leaves it out.
        if (!equals(ci2.password, password)) {
            return false;
        }
        // Compares the implied set name, so a null adapter equals an explicit "DEFAULT".
        if (!equals(ci2.getAdapterSet(), getAdapterSet())) {
            return false;
        }
        // Delegates to ConnectionConstraints.equals, which compares maxBandwidth only.
        if (!equals(ci2.constraints, constraints)) {
            return false;
        }
        return true;
    }

    private boolean equals(Object o1, Object o2) {
        if (o1 == null && o2 == null) {
            return true;
        }
        if (o1 == null || o2 == null) {
            return false;
        }
        return o1.equals(o2);
    }

}
