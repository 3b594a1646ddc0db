/*
 * Base holder for market rows. It stores the market, the streaming price and flags derived from
 * them (option market, zoom, decimal places) that subclasses read when drawing. Updates happen in
 * two steps: set* stores and derives, apply* dispatches to onMarketAttach or onPriceAttach (or the
 * empty-data variant on null), and force* does both. setMarket must come before setPrice, because
 * the price takes the holder's decimal places. Setting a change-field holder walks the view tree,
 * hiding excluded ITextViews and indexing the listed ones by view id.
 */
package com.garvatix.ifx.activity.recycle.holders;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.recycle.base.BaseMarketAdapter;
import com.garvatix.ifx.adapter.ChangeField;
import com.garvatix.ifx.adapter.ChangeFieldHolder;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.SwappingView;

/**
 * ViewHolder base class for market items
 */
public abstract class BaseMarketViewHolder<DataType, AdapterType extends BaseMarketAdapter> extends BaseViewHolder<DataType> {

    public static final String TAG = "BaseMarketViewHolder";

    public final View Container;

    private final AdapterType mAdapter;

    private boolean isUseZoom;
    private boolean isOptionMarket;
    private StreamingPriceDTO mPrice;
    private SparseArray<ITextView> mAdditionalViews;
    private ChangeFieldHolder mChangeFieldHolder;
    private ApiMarketInformationDTO mMarket;
    /**
     * -1 until setMarket runs; after that it holds the market's decimal places, or 0 when the
     * market is null.
     */
    private int mDecimalPlaces = -1;

    public BaseMarketViewHolder(View itemView, AdapterType adapter) {
        super(itemView);
        mAdapter = adapter;
        Container = itemView.findViewById(R.id.container);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // getChangeView returns null here, so this block only runs in subclasses whose change view
        // is a SwappingView. A click asks the adapter to move to the next change field.
        if (getSwappingView() != null) {
            final SwappingView swappingView = getSwappingView();
            swappingView.setDefaultId(mAdapter.getCurrentChangeField().id());
            swappingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAdapter.nextChangeField();
                }
            });
        }
    }

    public void setChangeFieldHolder(ChangeFieldHolder changeFieldHolder) {
        mChangeFieldHolder = changeFieldHolder;
        // Passing null clears the reference but leaves views already collected or hidden as they
        // are, and a later collection adds to the existing map.
        if (changeFieldHolder != null) {
            collectAdditionalViews(ItemView, changeFieldHolder);
        }
    }

    public void setMarket(ApiMarketInformationDTO market) {
        mMarket = market;
        isOptionMarket = Common.isOptionMarket(mMarket);
        // Zoom applies only to FX markets that are not option markets.
        isUseZoom = Common.isFXMarket(mMarket) && !isOptionMarket;
        mDecimalPlaces = mMarket != null ? Integer.valueOf(getMarket().getPriceDecimalPlaces()) : 0;
    }

    public void forceSetMarket(ApiMarketInformationDTO market) {
        setMarket(market);
        applyMarket(market);
    }

    public void applyMarket(final ApiMarketInformationDTO market) {
        if (market == null) {
            onEmptyMarketAttach();
        } else {
            onMarketAttach(market);
        }
    }

    public void setPrice(StreamingPriceDTO price) {
        mPrice = price;
        if (price != null) {
            // The holder's decimal places are written into the price object itself, so a price set
            // before any market receives -1.
            price.setPriceDecimalPlaces(getDecimalPlaces());
        }
    }

    public void forceSetPrice(final StreamingPriceDTO price) {
        setPrice(price);
        applyPrice(price);
    }

    public void forceApplyPrice() {
        applyPrice(mPrice);
    }

    public void applyPrice(final StreamingPriceDTO price) {
        if (price == null) {
            onEmptyPriceAttach();
        } else {
            onPriceAttach(price);
        }
    }

    public ChangeFieldHolder getChangeFieldHolder() {
        return mChangeFieldHolder;
    }

    public ApiMarketInformationDTO getMarket() {
        return mMarket;
    }

    public StreamingPriceDTO getPrice() {
        return mPrice;
    }

    public int getMarketId() {
        // Returns -1 when no market is set.
        return mMarket != null ? mMarket.getMarketId() : -1;
    }

    public boolean isUseZoom() {
        return isUseZoom;
    }

    public boolean isOptionMarket() {
        return isOptionMarket;
    }

    public int getDecimalPlaces() {
        return mDecimalPlaces;
    }

    private void collectAdditionalViews(View view, ChangeFieldHolder changeFieldHolder) {
        if (view instanceof ITextView) {
            // Excepted views are hidden with GONE and not indexed, so a view that is both excepted
            // and listed is only hidden.
            if (changeFieldHolder.isExcept(view.getId())) {
                view.setVisibility(View.GONE);
            } else if (changeFieldHolder.contains(view.getId())) {
                if (mAdditionalViews == null) {
                    mAdditionalViews = new SparseArray<>();
                }
                mAdditionalViews.put(view.getId(), (ITextView) view);
            }
        }
        // Recurses depth-first over every descendant, root included.
        if (view instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup) view;
            final int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                collectAdditionalViews(viewGroup.getChildAt(i), changeFieldHolder);
            }
        }
    }

    public final ITextView getAdditionalView(int id) {
        return mAdditionalViews != null ? mAdditionalViews.get(id) : null;
    }

    /**
     * Clears the text of the change view and of each collected view. The background is reset to 0,
     * transparent, only when clearBackground is true.
     */
    public void clearAdditionalViewsText(boolean clearBackground) {
        if (getChangeView() != null) {
            getChangeView().setText("");
        }

        if (haveAdditionalViews()) {
            for (int i = 0; i < mAdditionalViews.size(); i++) {
                final ITextView additionalView = mAdditionalViews.valueAt(i);
                additionalView.setText("");
                if (clearBackground) {
                    additionalView.setBackgroundColor(0);
                }
            }
        }
    }

    public final boolean haveAdditionalViews() {
        return (mAdditionalViews != null && mAdditionalViews.size() > 0);
    }

    public AdapterType getAdapter() {
        return mAdapter;
    }

    public SwappingView getSwappingView() {
        return (getChangeView() instanceof SwappingView) ? (SwappingView) getChangeView() : null;
    }

    public Context getContext() {
        return mAdapter.getContext();
    }

    public ITextView getChangeView() {
        // No change view by default; subclasses override this to enable swapping and text
        // clearing.
        return (ITextView) null;
    }

    public void onPriceAttach(StreamingPriceDTO streamingPriceDTO) {

    }

    public void onMarketAttach(ApiMarketInformationDTO market) {

    }

    public void onEmptyMarketAttach() {

    }

    public void onEmptyPriceAttach() {

    }

    public boolean updateChangeField(ChangeField changeField) {
        // By default it reports that nothing was updated.
        return false;
    }
}
