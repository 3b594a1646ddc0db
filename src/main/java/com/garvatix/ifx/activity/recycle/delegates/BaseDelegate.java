/*
 * Base for delegates that act on an adapter's behalf when holders are created or bound, when
 * market or price data arrives, and when a preference changes. Every hook except onApplyPrice
 * forwards the same call to an optional additional delegate, so delegates form a chain. A subclass
 * that overrides a hook must call super to keep the rest of the chain informed.
 */
package com.garvatix.ifx.activity.recycle.delegates;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.activity.recycle.base.BaseRecyclerAdapter;
import com.garvatix.ifx.activity.recycle.holders.BaseViewHolder;
import com.garvatix.ifx.bean.StreamingPriceDTO;

public abstract class BaseDelegate<DataType, VH extends BaseViewHolder, AdapterType extends BaseRecyclerAdapter>
        implements SharedPreferences.OnSharedPreferenceChangeListener {


    private final Context mContext;
    private final AdapterType mAdapter;

    /**
     * The next delegate in the chain; when it is null, each hook ends here.
     */
    private BaseDelegate mAdditionalDelegate;


    /**
     * Because the constructor is package-private, only classes in this package can subclass.
     */
    BaseDelegate(Context context, AdapterType adapter) {
        mContext = context;
        mAdapter = adapter;
    }

    public Context getContext() {
        return mContext;
    }

    public AdapterType getAdapter() {
        return mAdapter;
    }

    public void onAttach() {
        if (mAdditionalDelegate != null) {
            mAdditionalDelegate.onAttach();
        }
    }

    public void onDetach() {
        if (mAdditionalDelegate != null) {
            mAdditionalDelegate.onDetach();
        }

    }

    public void onHolderCreate(VH holder, int viewType) {
        if (mAdditionalDelegate != null) {
            mAdditionalDelegate.onHolderCreate(holder, viewType);
        }

    }


    public void onHolderBind(VH holder, DataType data, int position, int positionRelative) {
        if (mAdditionalDelegate != null) {
            mAdditionalDelegate.onHolderBind(holder, data, position, positionRelative);
        }
    }

    /**
     * This hook is not forwarded, so only the delegate it is called on reacts.
     */
    public void onApplyPrice(VH holder) {
    }

    public void updateMarkets(ApiMarketInformationDTO[] markets) {
        if (mAdditionalDelegate != null) {
            mAdditionalDelegate.updateMarkets(markets);
        }

    }

    public void updateMarket(ApiMarketInformationDTO market) {
        if (mAdditionalDelegate != null) {
            mAdditionalDelegate.updateMarket(market);
        }

    }

    public void updatePrices(StreamingPriceDTO[] rates) {
        if (mAdditionalDelegate != null) {
            mAdditionalDelegate.updatePrices(rates);
        }

    }

    public void updatePrice(StreamingPriceDTO price) {
        if (mAdditionalDelegate != null) {
            mAdditionalDelegate.updatePrice(price);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (mAdditionalDelegate != null) {
            mAdditionalDelegate.onSharedPreferenceChanged(prefs, key);
        }

    }
}
