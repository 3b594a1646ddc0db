/*
 * Market adapter delegate with no behaviour of its own: it fixes the holder type to
 * BaseMarketViewHolder and leaves all binding to BaseDelegate.
 */
package com.garvatix.ifx.activity.recycle.delegates;

import android.content.Context;

import com.garvatix.ifx.activity.recycle.base.BaseMarketAdapter;
import com.garvatix.ifx.activity.recycle.holders.BaseMarketViewHolder;

/**
 * Base Delegate implementation class
 */
public class PlainDelegate<DataType> extends BaseDelegate<DataType, BaseMarketViewHolder, BaseMarketAdapter> {

    public PlainDelegate(Context context, BaseMarketAdapter adapter) {
        super(context, adapter);
    }

    @Override
    public void onHolderBind(BaseMarketViewHolder holder, DataType data, int position, int viewType) {
        // Only forwards to the base binding.
        super.onHolderBind(holder, data, position, viewType);
    }
}
