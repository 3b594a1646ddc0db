package com.garvatix.ifx.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * FlatPriceView that records which change field it currently shows.
 */
public class SwappingFlatPriceView extends FlatPriceView implements SwappingView {
    private int mFieldId = -1;

    public SwappingFlatPriceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The field shown before any setFieldId call.
     */
    @Override
    public void setDefaultId(int id) {
        mFieldId = id;
    }

    @Override
    public int getFieldId() {
        return mFieldId;
    }

    @Override
    public void setFieldId(int id) {
        mFieldId = id;
    }
}
