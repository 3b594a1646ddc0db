/*
 * Generic RecyclerView holder that stores the bound data object, the item position and a long id,
 * and tags its item view with itself. Data uses the same two-step pattern as the market holder:
 * setData stores, applyData dispatches to onDataAttach or to onEmptyDataAttach for null, and
 * forceSetData does both. onCreate and the attach methods are empty hooks for subclasses.
 */
package com.garvatix.ifx.activity.recycle.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * ViewHolder base class for data items
 */
public class BaseViewHolder<DataType> extends RecyclerView.ViewHolder {

    public static final String TAG = "BaseViewHolder";

    public final View ItemView;

    private DataType mDataObject;
    private int mItemPosition;
    /**
     * 0 until setId runs. The chart holder uses it as its secondary chart key.
     */
    private long mId;

    /**
     * Constructor
     *
     * @param itemView mapped holder view
     */
    BaseViewHolder(View itemView) {
        super(itemView);
        ItemView = itemView;
        // Lets code holding only the view get this holder back through getTag.
        itemView.setTag(this);
    }

    public void setItemPosition(int itemPosition) {
        mItemPosition = itemPosition;
    }

    public int getItemPosition() {
        return mItemPosition;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getId() {
        return mId;
    }

    public void setData(DataType dataObject) {
        mDataObject = dataObject;
    }

    public void forceSetData(DataType data) {
        setData(data);
        applyData(data);
    }

    public void applyData(final DataType data) {
        if (data == null) {
            onEmptyDataAttach();
        } else {
            onDataAttach(data);
        }
    }

    public DataType getAttachedData() {
        return mDataObject;
    }

    public void onDataAttach(DataType data) {

    }

    public void onEmptyDataAttach() {

    }

    public void onCreate() {

    }
}
