/*
 * Plain market-row delegate that adds no behaviour of its own; binding only passes through to the
 * base chain.
 */
package com.garvatix.ifx.activity.recycle.delegates;

import android.content.Context;

import com.garvatix.ifx.activity.recycle.base.BaseMarketAdapter;
import com.garvatix.ifx.activity.recycle.holders.BaseMarketViewHolder;

public class DashboardPlainDelegate<DataType> extends BaseDelegate<DataType, BaseMarketViewHolder, BaseMarketAdapter> {

    public DashboardPlainDelegate(Context context, BaseMarketAdapter adapter) {
        super(context, adapter);
    }

    /**
     * Calling super here lets binding still reach any additional delegate.
     */
    @Override
    public void onHolderBind(BaseMarketViewHolder holder, DataType data, int position, int positionRelative) {
        super.onHolderBind(holder, data, position, positionRelative);
    }

}
