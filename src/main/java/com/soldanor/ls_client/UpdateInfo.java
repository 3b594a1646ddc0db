package com.soldanor.ls_client;

/**
 * One update of one item: new and previous values of every field. Field positions are 1-based;
 * field names work only for tables built from an ExtendedTableInfo.
 */
public interface UpdateInfo {

    int getItemPos();

    String getItemName();

    boolean isValueChanged(int fieldPos);

    boolean isValueChanged(String fieldName);

    String getNewValue(int fieldPos);

    String getNewValue(String fieldName);

    String getOldValue(int fieldPos);

    String getOldValue(String fieldName);

    int getNumFields();

    boolean isSnapshot();
}
