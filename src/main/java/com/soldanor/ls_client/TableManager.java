package com.soldanor.ls_client;

/**
 * A subscribed table as the session sees it: the parameters of its subscription request and the
 * handling of its updates.
 */
interface TableManager {

    void doUpdate(ServerUpdateEvent event) throws PushServerException;

    void notifyUnsub();

    String getGroup();

    String getMode();

    String getSchema();

    String getDataAdapter();

    String getSelector();

    boolean isSnapshot();

    boolean isUnfiltered();

    Integer getDistinctSnapshotLength();

    Integer getStart();

    Integer getEnd();

    Integer getMaxBufferSize();

    Double getMaxFrequency();
}
