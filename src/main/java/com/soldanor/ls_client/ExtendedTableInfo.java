package com.soldanor.ls_client;

/**
 * An extension of SimpleTableInfo that also keeps the single
 * items and fields of the subscription.<BR>
 * The group and the schema are built by joining the items and
 * the fields with spaces.
 */
public class ExtendedTableInfo extends SimpleTableInfo {

    /**
     * Array of items.
     */
    final String[] items;
    /**
     * Array of fields.
     */
    final String[] fields;

    
    /**
     * Constructor of the object.
     *
     * @param items
     *            The items to subscribe.
     *
     * @param dataAdapter
     *            The adapter name.
     *
     * @param fields
     *            The fields to subscribe.
     *
     * @param sn
     *            Snapshot request yes or no.
     * @throws SubscrException 
     */
    public ExtendedTableInfo(String[] items, String dataAdapter, String[] fields, boolean sn) throws SubscrException {
        // Both arrays must be non-null and hold at least one entry, because the join reads index
        // 0. Example: {"a", "b"} gives group "a b".
        super(getGroupName(items), dataAdapter, getSchemaName(fields), sn);

        // Copied, so later changes to the caller's arrays do not reach this object.
        this.items= items.clone();
        this.fields= fields.clone();
    }

    /**
     * Returns the subscription items.
     * @return A copy of the items array.
     */
    public String[] getItems() {
        return items.clone();
    }

    /**
     * Returns the subscription fields.
     * @return A copy of the fields array.
     */
    public String[] getFields() {
        return fields.clone();
    }

    /**
     * Returns the subscription items as a space-separated string.
     */
    public String getGroup() {
        return group;
    }

    /**
     * Returns the subscription fields as a space-separated string.
     */
    public String getSchema() {
        return schema;
    }

    private static String getGroupName(String[] items) {
        StringBuffer group= new StringBuffer(items[0]);
        for (int i= 1; i < items.length; i++) {
            group.append(' ').append(items[i]);
        }

        return group.toString();
    }

    private static String getSchemaName(String[] fields) {
        StringBuffer schema= new StringBuffer(fields[0]);
        for (int i= 1; i < fields.length; i++) {
            schema.append(' ').append(fields[i]);
        }

        return schema.toString();
    }

    /**
     * Returns a clone of the object.
     */
    public Object clone() {
        // The arrays are not copied again here; this class never writes into them.
        ExtendedTableInfo ret= (ExtendedTableInfo) super.clone();
        return ret;
    }

    // ranges are ignored for this kind of table
    public void setRange(int first, int last) {
    }

}
