/*
 * Shows open positions as expandable parent rows, each grouping the positions for one market, with
 * one child row per position, on top of the expandable recycler adapter base. The five-argument
 * constructor stores the dashboard flag before `initialize()` runs, and `initialize()` then adds
 * one delegate: dashboard first, otherwise grid or plain. In list (non-grid) mode the change
 * column uses positions-specific preference keys and field arrays; in grid mode the superclass
 * versions are used. `add()` limits how many items the dashboard can hold and reruns
 * `initAdapterValues()` after every call. The bind methods set the row id and position, and decide
 * whether a parent row can expand.
 */
package com.garvatix.ifx.activity.recycle;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.DashboardActivity;
import com.garvatix.ifx.activity.recycle.delegates.DashboardPlainDelegate;
import com.garvatix.ifx.activity.recycle.delegates.PlainDelegate;
import com.garvatix.ifx.activity.recycle.delegates.PositionsChartDelegate;
import com.garvatix.ifx.activity.recycle.utils.ExpandableRecyclerAdapter;
import com.garvatix.ifx.adapter.ChangeFieldHolder;
import com.garvatix.ifx.adapter.GridMarketStatusSelector;
import com.garvatix.ifx.adapter.PlaneMarketStatusSelector;
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.view.expandableRecyclerView.ParentViewHolder;

public class PositionsAdapterNew extends ExpandableRecyclerAdapter<OpenPositionsAdapterAmalgamatedDTO,
        OpenPositionsAdapterDTO, AmalgamedPositionsPlainHolder, AmalgamedPositionChildHolder> {
    /**
     * Starts false and changes only through `setForceCalculatePL`; nothing in this class reads it
     * except the getter.
     */
    private boolean mIsForceCalculatePL;
    /**
     * Set only by the five-argument constructor, so the four-argument constructor always builds a
     * non-dashboard adapter.
     */
    private boolean mIsDashboard;

    public PositionsAdapterNew(final Context c, int[] itemIdsArr, boolean canSwipe, boolean isDraggable,
                               final boolean isDashboard) {
        super(c, itemIdsArr, canSwipe, isDraggable);
        // This must be assigned before `initialize()` because `initialize()` reads it to choose
        // the delegate.
        mIsDashboard = isDashboard;
        initialize();
    }

    public PositionsAdapterNew(final Context c, int[] itemIdsArr, boolean canSwipe, boolean isDraggable) {
        super(c, itemIdsArr, canSwipe, isDraggable);

        // Only this constructor runs `initAdapterValues()` before `initialize()`; the dashboard
        // constructor relies on later `add()` calls to run it.
        initAdapterValues();

        initialize();
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Dashboard mode takes priority, so `isGrid()` is checked only when the adapter is not on
        // the dashboard.
        if (mIsDashboard) {
            addDelegate(new DashboardPlainDelegate<OpenPositionsAdapterDTO>(getContext(), this));
        } else if (isGrid()) {
            addDelegate(new PositionsChartDelegate(getContext(), this));
        } else {
            addDelegate(new PlainDelegate<OpenPositionsAdapterDTO>(getContext(), this));
        }
    }

    @Override
    protected GridMarketStatusSelector createStatusSelector() {
        return new PlaneMarketStatusSelector(getContext());
    }

    @Override
    protected String getChangeFieldKey() {
        // Only list layout gets its own preference key; grid layout shares the key from the base
        // adapter.
        if (!isGrid()) {
            return "preference_positions_change_column_key";
        }
        return super.getChangeFieldKey();
    }

    @Override
    protected ChangeFieldHolder createChangeFieldHolder() {
        if (!isGrid()) {
            // When `Controller` reports that margin is not shown, the margin-request field id goes
            // in as the fourth argument; otherwise null is passed.
            return new ChangeFieldHolder(
                    getContext(),
                    R.array.positions_change_fields,
                    R.array.positions_available_change_fields,
                    !Controller.getInstance().showMargin() ? new int[]{R.id.ChangeField_margin_request} : null);
        }
        return super.createChangeFieldHolder();
    }

    @Override
    public AmalgamedPositionsPlainHolder createHolder(ViewGroup parent, int viewType) {
        // Uses the same layout as `onCreateParentViewHolder`, so both creation paths build
        // identical parent holders.
        return new AmalgamedPositionsPlainHolder(inflate(parent, R.layout.section_position_cell), this);
    }

    public boolean isForceCalculatePL() {
        return mIsForceCalculatePL;
    }

    public void setForceCalculatePL(final boolean isForceCalculatePL) {
        mIsForceCalculatePL = isForceCalculatePL;
    }

    public void onItemRemoved(final OpenPositionsAdapterDTO item) {
        super.onItemRemoved(item);
        item.getMarketId();
    }

    @Override
    public void add(final OpenPositionsAdapterDTO item) {
        // While the dashboard is below `DASHBOARD_ITEMS_LIMIT`, any item is added. Once it reaches
        // the limit, an item is added only if `getItems()` already holds an entry under its market
        // id, so rows already shown can update but no new market can appear.
        if (mIsDashboard) {
            if (getItems().size() < DashboardActivity.DASHBOARD_ITEMS_LIMIT) {
                super.add(item);
            } else if (getItems().get(item.getMarketId()) != null) {
                super.add(item);
            }
        } else {
            super.add(item);
        }
        // Runs after every call, even when the dashboard branch dropped the item.
        initAdapterValues();
    }

    @NonNull
    @Override
    public AmalgamedPositionsPlainHolder onCreateParentViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        return new AmalgamedPositionsPlainHolder(inflate(parent, R.layout.section_position_cell), this);
    }

    @NonNull
    @Override
    public AmalgamedPositionChildHolder onCreateChildViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        return new AmalgamedPositionChildHolder(inflate(parent, R.layout.section_position_cell_child), this);
    }

    @Override
    public void onBindChildViewHolder(@NonNull final AmalgamedPositionChildHolder holder, final int groupPosition,
                                      final int childPosition, @NonNull final OpenPositionsAdapterDTO item) {
        holder.setId(item.getMarketId());
        // The child's display position comes from `getItemPosition(childPosition)` and is read
        // back from the holder when binding.
        holder.setItemPosition(getItemPosition(childPosition));
        bindChaildItemHolder(holder, item, childPosition, holder.getItemPosition());
    }

    @Override
    public void onBindParentViewHolder(@NonNull final ParentViewHolder holder, final int parentPosition,
                                       @NonNull final OpenPositionsAdapterAmalgamatedDTO item) {
        holder.setId(item.getMarketId());
        holder.setItemPosition(getItemPosition(parentPosition));
        // A parent is not expandable only when it holds exactly one position. For example, a list
        // of 1 gives false, while a list of 3, an empty list, or null gives true.
        if (item.getPositionsList() != null && item.getPositionsList().size() == 1) {
            holder.setExpandable(false);
        } else {
            holder.setExpandable(true);
        }
        // The cast depends on parent holders always coming from `onCreateParentViewHolder`, which
        // builds `AmalgamedPositionsPlainHolder`.
        bindParentItemHolder((AmalgamedPositionsPlainHolder) holder, item, parentPosition, holder.getItemPosition());
    }
}
