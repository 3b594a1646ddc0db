/*
 * Drives the action button on market search rows, which shows one of two theme icons depending on
 * whether the adapter reports the row's market as checked. A click toggles the checked state
 * through the adapter and repaints that row at once. Binding, price application and streaming
 * price updates all run the same refresh so that the button state stays current. Icon resources
 * are read from the theme once, in the constructor.
 */
package com.garvatix.ifx.activity.recycle.delegates;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.recycle.MarketSearchAdapter;
import com.garvatix.ifx.activity.recycle.holders.BaseMarketViewHolder;
import com.garvatix.ifx.activity.recycle.holders.MarketPlainHolderRestyled;
import com.garvatix.ifx.bean.StreamingPriceDTO;

/**
 * Base Delegate implementation class
 */
public class MarketSelectionDelegate extends BaseDelegate<ApiMarketInformationDTO, MarketPlainHolderRestyled, MarketSearchAdapter> {

    private final int addIconResId;
    private final int alreadyAddedResId;
    private final int checkedIconResId;

    public MarketSelectionDelegate(Context context, MarketSearchAdapter adapter) {
        super(context, adapter);

        // Icon ids come from the theme's TradeStyledAttrs, and a missing attribute yields 0. The
        // TypedArray is recycled straight after reading, so it must not be touched later.
        final TypedArray styledAttributes = getContext().obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        alreadyAddedResId = styledAttributes.getResourceId(R.styleable.TradeStyledAttrs_iconMarketAlreadyAdded, 0);
        addIconResId = styledAttributes.getResourceId(R.styleable.TradeStyledAttrs_iconMarketAdd, 0);
        checkedIconResId = styledAttributes.getResourceId(R.styleable.TradeStyledAttrs_iconMarketChecked, 0);
        styledAttributes.recycle();
    }

    @Override
    public void onHolderCreate(final MarketPlainHolderRestyled holder, int position) {
        super.onHolderCreate(holder, position);

        // The listener is set once per holder and reads the market id from the holder at click
        // time, so after a rebind the same listener acts on the newly bound market.
        holder.ActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int marketId = holder.getMarketId();
                // toggleChecked returns the new state, which picks the icon directly without
                // asking the adapter again.
                final boolean isChecked = getAdapter().toggleChecked(holder, marketId);
                validateIcon(holder, marketId, isChecked);
            }
        });
    }

    @Override
    public void onApplyPrice(MarketPlainHolderRestyled holder) {
        // Nothing here depends on the price itself; applying a price only restores the button
        // state.
        ensureHolder(holder);
    }

    @Override
    public void onHolderBind(MarketPlainHolderRestyled holder, ApiMarketInformationDTO data, int position, int viewType) {
        super.onHolderBind(holder, data, position, viewType);
        ensureHolder(holder);
    }

    @Override
    public void updatePrice(StreamingPriceDTO price) {
        super.updatePrice(price);

        // Every holder showing the updated market id is refreshed, since more than one row can
        // show the same market. Holders returned here must be MarketPlainHolderRestyled or the
        // cast throws.
        for (BaseMarketViewHolder holder : getAdapter().holdersForMarketId(price.getMarketId())) {
            ensureHolder((MarketPlainHolderRestyled) holder);
        }
    }

    private void ensureHolder(MarketPlainHolderRestyled holder) {
        // Visibility, enabled and clickable are set on every refresh, so the button is usable
        // whatever state the reused view held before.
        holder.ActionButton.setVisibility(View.VISIBLE);
        holder.ActionButton.setEnabled(true);
        holder.ActionButton.setClickable(true);
        validateIcon(holder, holder.getMarketId());
    }

    private void validateIcon(MarketPlainHolderRestyled holder, int marketId) {
        // This form looks the checked state up in the adapter; the three-argument form takes a
        // state already known, such as the result of a toggle.
        final boolean isChecked = getAdapter().isChecked(marketId);
        validateIcon(holder, marketId, isChecked);
    }

    private void validateIcon(MarketPlainHolderRestyled holder, int marketId, boolean isChecked) {
        // Checked shows the already-added icon and unchecked shows the add icon.
        holder.ActionButton.setImageResource(isChecked
            ? alreadyAddedResId
            : addIconResId);
    }


}
