/*
 * Shows market information items as rows, as a grid, or in a dashboard layout, kept in a chosen
 * order. The constructor stores the layout type and dashboard flag before calling initialize,
 * which registers one delegate chosen from those flags. createHolder, createStatusSelector and
 * getOriginItemViewType read the same flags. A whole array of markets is passed to the base
 * adapter, sorted with the comparator, and then the list is refreshed, while single updates are
 * added by market id. By default the order follows the id array given at construction.
 */
package com.garvatix.ifx.activity.recycle;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.recycle.base.BaseMarketAdapter;
import com.garvatix.ifx.activity.recycle.delegates.DashboardPlainDelegate;
import com.garvatix.ifx.activity.recycle.delegates.MarketChartDelegate;
import com.garvatix.ifx.activity.recycle.delegates.PlainDelegate;
import com.garvatix.ifx.activity.recycle.holders.BaseMarketViewHolder;
import com.garvatix.ifx.activity.recycle.holders.DashboardMarketPlainHolder;
import com.garvatix.ifx.activity.recycle.holders.MarketChartsHolderRestyled;
import com.garvatix.ifx.activity.recycle.holders.MarketPlainHolderRestyled;
import com.garvatix.ifx.adapter.ChangeFieldHolder;
import com.garvatix.ifx.adapter.GridMarketStatusSelector;
import com.garvatix.ifx.adapter.PlaneMarketStatusSelector;

import java.util.Comparator;

public class MarketAdapter<ViewHolder> extends BaseMarketAdapter<ApiMarketInformationDTO, BaseMarketViewHolder> {

    private final static int TYPE_ROW = 0;
    /**
     * TYPE_ROW is 0 and TYPE_GRID is 1; every position reports whichever one is current.
     */
    private final static int TYPE_GRID = TYPE_ROW + 1;

    private int mCurrentType;
    private boolean mIsDashboard = false;

    private final Comparator<ApiMarketInformationDTO> comparator;

    public MarketAdapter(Context context, int[] ids, boolean isGrid) {
        this(context, ids, isGrid, new TargetComporator(ids));
    }

    public MarketAdapter(Context context, int[] ids, boolean isGrid, Comparator<ApiMarketInformationDTO> comporator) {
        this(context, ids, isGrid, false, comporator);
    }

    public MarketAdapter(Context context, int[] ids, boolean isGrid, boolean isDashboard, Comparator<ApiMarketInformationDTO> comporator) {
        super(context, ids);
        // The flags must be set before initialize(), because the delegate it adds depends on
        // mIsDashboard and isGrid().
        mCurrentType = isGrid ? TYPE_GRID : TYPE_ROW;
        mIsDashboard = isDashboard;
        initialize();

        this.comparator = comporator;
    }

    @Override
    protected void initialize() {
        super.initialize();
        // The dashboard flag wins over the grid flag, so a dashboard adapter gets the dashboard
        // delegate whatever isGrid says.
        if (mIsDashboard) {
            addDelegate(new DashboardPlainDelegate(getContext(), this));
        } else if (isGrid()) {
            addDelegate(new MarketChartDelegate(getContext(), this));
        } else {
            addDelegate(new PlainDelegate(getContext(), this));
        }
    }

    @Override
    public int getOriginItemViewType(int position) {
        // Position is ignored because all items share the current layout type, so switching the
        // type changes every row.
        return mCurrentType;
    }

    @Override
    public int getMarketId(int position) {
        // A missing item yields id 0 instead of being dereferenced.
        if (getItem(position) == null) return 0;
        return getItem(position).getMarketId();
    }

    @Override
    public void updateMarkets(ApiMarketInformationDTO[] values) {
        super.updateMarkets(values);
        // Sorting comes after the base adapter takes the new values and before the full refresh,
        // so the refresh draws the sorted order.
        sort(comparator);
        notifyDataSetChanged();
    }

    @Override
    public void onMarketUpdate(ApiMarketInformationDTO info) {
        super.onMarketUpdate(info);
        // A single update goes through add, keyed by its market id; no sort is called here.
        add(info, info.getMarketId());
    }

    @Override
    public BaseMarketViewHolder createHolder(ViewGroup parent, int viewType) {
        if (mIsDashboard) {
            return new DashboardMarketPlainHolder(inflate(parent, R.layout.dashboard_market_list_plain_row), this);
        }
        // Grid mode uses the chart row layout; otherwise the restyled plain row is used.
        return isGrid() ? new MarketChartsHolderRestyled(inflate(parent, R.layout.section_market_list_row), this) :
                new MarketPlainHolderRestyled(inflate(parent, R.layout.section_market_list_plain_row_restyled), this);
    }

    @Override
    protected GridMarketStatusSelector createStatusSelector() {
        // PlaneMarketStatusSelector is returned through the GridMarketStatusSelector type, so it
        // is a subtype of it.
        return isGrid() ? new GridMarketStatusSelector(getContext()) : new PlaneMarketStatusSelector(getContext());
    }

    @Override
    protected ChangeFieldHolder createChangeFieldHolder() {
        return new ChangeFieldHolder(getContext(), R.array.market_change_fields,R.array.market_available_change_fields);
    }

    public boolean isGrid() {
        return mCurrentType == TYPE_GRID;
    }

    public void changeViewType(RecyclerView recycler, boolean isGridType) {
        // After the type changes, forceInitialize rebuilds with the given RecyclerView;
        // mIsDashboard still takes precedence in createHolder.
        mCurrentType = isGridType ? TYPE_GRID : TYPE_ROW;
        forceInitialize(recycler);
    }

    @Override
    protected String getChangeFieldKey() {
        return "preference_change_column_key";
    }

    public static class TargetComporator implements Comparator<ApiMarketInformationDTO> {

        /**
         * This is the array passed in, so later changes to it alter the ordering.
         */
        int[] mIds = null;

        public TargetComporator(int[] ids) {
            mIds = ids;
        }

        @Override
        public int compare(ApiMarketInformationDTO lhs, ApiMarketInformationDTO rhs) {
            // Null items sort after all non-null ones.
            if (lhs == null && rhs == null) return 0;
            if (lhs == null) return 1;
            if (rhs == null) return -1;
            if (rhs.getMarketId() == lhs.getMarketId()) return 0;
            // A position is the index of the id in mIds, and ids that are not found give -1, so
            // unlisted markets sort ahead of listed ones. For example, with ids {5, 9}, market 9
            // maps to 1 and market 7 maps to -1, so 7 comes first.
            int position_left = getPosition(lhs.getMarketId());
            int position_right = getPosition(rhs.getMarketId());
            if (position_left < position_right) return -1;
            else if (position_left == position_right) return 0;
            else return 1;
        }

        private int getPosition(int marketId) {
            // A linear scan returns the first match; a null array maps every market to -1, so all
            // markets compare equal.
            if (mIds != null) for (int i = 0; i < mIds.length; i++) if (marketId == mIds[i]) return i;
            return -1;
        }
    }
}
