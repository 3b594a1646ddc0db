package com.garvatix.ifx.activity.recycle.utils;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.SparseBooleanArray;
import android.view.ViewGroup;

import com.garvatix.ifx.activity.recycle.base.BasePositionsAdapter;
import com.garvatix.ifx.activity.recycle.delegates.BaseDelegate;
import com.garvatix.ifx.activity.recycle.holders.BaseMarketViewHolder;
import com.garvatix.ifx.adapter.ChangeFieldHolder;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.view.expandableRecyclerView.ChildViewHolder;
import com.garvatix.ifx.view.expandableRecyclerView.Parent;
import com.garvatix.ifx.view.expandableRecyclerView.ParentViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Positions adapter whose items (the grouped positions) are parent rows; an expanded parent is
 * followed by one row per child. Rows are kept in a flat list that initAdapterValues rebuilds from
 * the items, and every position the base classes see (item position, view type, id, item) is an
 * index into that list. The expanded state is kept per parent id.
 */
public abstract class ExpandableRecyclerAdapter<P extends OpenPositionsAdapterDTO & Parent<C>, C extends OpenPositionsAdapterDTO,
        PVH extends ParentViewHolder, CVH extends ChildViewHolder> extends BasePositionsAdapter<BaseMarketViewHolder> {

    private static final int TYPE_CHILD = 2;
    private static final String STATE_EXPANDED = "ExpandableRecyclerAdapter.expanded";

    private final SparseBooleanArray mExpanded = new SparseBooleanArray();
    private final List<Row> mRows = new ArrayList<>();
    private ChangeFieldHolder mFieldHolder;

    /**
     * One list row: a parent (child == -1) or one child of the parent at index parent.
     */
    private static final class Row {
        final int parent;
        final int child;
        final OpenPositionsAdapterDTO item;

        Row(int parent, int child, OpenPositionsAdapterDTO item) {
            this.parent = parent;
            this.child = child;
            this.item = item;
        }
    }

    public ExpandableRecyclerAdapter(Context context, int[] marketIds, boolean isGrid, boolean isAmalgamatedMode) {
        super(context, marketIds, isGrid, isAmalgamatedMode);
    }

    @NonNull
    public abstract PVH onCreateParentViewHolder(@NonNull ViewGroup parent, int viewType);

    @NonNull
    public abstract CVH onCreateChildViewHolder(@NonNull ViewGroup parent, int viewType);

    public abstract void onBindParentViewHolder(@NonNull ParentViewHolder holder, int parentPosition, @NonNull P parent);

    public abstract void onBindChildViewHolder(@NonNull CVH holder, int parentPosition, int childPosition, @NonNull C child);

    /**
     * Rebuilds the rows from the current items. Call after the items change.
     */
    @SuppressWarnings("unchecked")
    protected void initAdapterValues() {
        mRows.clear();
        final ForceArray items = getItems();
        for (int i = 0, size = items.size(); i < size; i++) {
            final P parent = (P) items.valueAtPosition(i);
            mRows.add(new Row(i, -1, parent));
            final List<C> children = parent.getChildList();
            // A group with one position shows it in the parent row itself.
            if (isExpanded(parent) && children.size() > 1) {
                for (int j = 0; j < children.size(); j++) {
                    mRows.add(new Row(i, j, children.get(j)));
                }
            }
        }
    }

    private boolean isExpanded(P parent) {
        return mExpanded.get(parent.getId(), parent.isInitiallyExpanded());
    }

    private Row row(int index) {
        return index >= 0 && index < mRows.size() ? mRows.get(index) : null;
    }

    /**
     * Shows or hides the children of the parent row at this adapter position.
     */
    @SuppressWarnings("unchecked")
    public void setParentExpanded(int flatPosition, boolean expanded) {
        final Row row = row(getItemPosition(flatPosition));
        if (row == null || row.child != -1) {
            return;
        }
        final int before = getOriginCount();
        mExpanded.put(((P) row.item).getId(), expanded);
        initAdapterValues();
        final int changed = getOriginCount() - before;
        if (changed > 0) {
            notifyItemRangeInserted(flatPosition + 1, changed);
        } else if (changed < 0) {
            notifyItemRangeRemoved(flatPosition + 1, -changed);
        }
    }

    /**
     * @return index of the parent of the row at this adapter position
     */
    public int getNearestParentPosition(int flatPosition) {
        final Row row = row(getItemPosition(flatPosition));
        return row != null ? row.parent : -1;
    }

    /**
     * @return index of the row at this adapter position among its parent's children, -1 for a
     * parent row
     */
    public int getChildPosition(int flatPosition) {
        final Row row = row(getItemPosition(flatPosition));
        return row != null ? row.child : -1;
    }

    public void onSaveInstanceState(Bundle outState) {
        final int[] ids = new int[mExpanded.size()];
        final boolean[] values = new boolean[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = mExpanded.keyAt(i);
            values[i] = mExpanded.valueAt(i);
        }
        outState.putIntArray(STATE_EXPANDED, ids);
        outState.putBooleanArray(STATE_EXPANDED + ".values", values);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null || !savedInstanceState.containsKey(STATE_EXPANDED)) {
            return;
        }
        final int[] ids = savedInstanceState.getIntArray(STATE_EXPANDED);
        final boolean[] values = savedInstanceState.getBooleanArray(STATE_EXPANDED + ".values");
        mExpanded.clear();
        for (int i = 0; i < ids.length; i++) {
            mExpanded.put(ids[i], values[i]);
        }
        initAdapterValues();
        notifyDataSetChanged();
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Child rows need the same change fields as the parents the base class creates.
        mFieldHolder = getChangeFieldKey() != null ? createChangeFieldHolder() : null;
    }

    @Override
    public int getOriginCount() {
        return mRows.size();
    }

    @Override
    public OpenPositionsAdapterDTO getItem(int position) {
        final Row row = row(getItemPosition(position));
        return row != null ? row.item : null;
    }

    @Override
    public long getItemId(int position) {
        if (isHeaderPosition(position) || isFooterPosition(position)) {
            return super.getItemId(position);
        }
        final Row row = row(getItemPosition(position));
        if (row == null) {
            return -1;
        }
        // Parents use their item key (the market id), children their order id in a separate range.
        return row.child == -1 ? getItems().keyAtPosition(row.parent) : (1L << 32) + row.item.getOrderId();
    }

    @Override
    public int getOriginItemViewType(int index) {
        final Row row = row(index);
        return row != null && row.child != -1 ? TYPE_CHILD : super.getOriginItemViewType(index);
    }

    @Override
    protected BaseMarketViewHolder createItemHolder(ViewGroup parent, int viewType) {
        final BaseMarketViewHolder holder;
        if (viewType == TYPE_CHILD) {
            final CVH child = onCreateChildViewHolder(parent, viewType);
            child.mExpandableAdapter = this;
            holder = child;
        } else {
            final PVH parentHolder = onCreateParentViewHolder(parent, viewType);
            parentHolder.mExpandableAdapter = this;
            holder = parentHolder;
        }
        holder.setChangeFieldHolder(mFieldHolder);
        getHolders().add(holder);
        for (BaseDelegate delegate : getDelegates()) {
            delegate.onHolderCreate(holder, viewType);
        }
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void bindItemHolder(BaseMarketViewHolder holder, OpenPositionsAdapterDTO item, int position, int index) {
        final Row row = row(index);
        if (row.child == -1) {
            ((ParentViewHolder) holder).setExpanded(isExpanded((P) item) && ((P) item).getChildList().size() > 1);
            onBindParentViewHolder((ParentViewHolder) holder, position, (P) item);
        } else {
            onBindChildViewHolder((CVH) holder, row.parent, position, (C) item);
        }
    }

    /**
     * Binds market, price and data to a parent row, as for any item.
     */
    protected void bindParentItemHolder(PVH holder, P item, int position, int index) {
        super.bindItemHolder(holder, item, position, index);
    }

    /**
     * Binds market, price and data to a child row, as for any item.
     */
    protected void bindChaildItemHolder(CVH holder, C item, int position, int index) {
        super.bindItemHolder(holder, item, position, index);
    }

    @Override
    public void onClear() {
        super.onClear();
        initAdapterValues();
    }

    @Override
    public boolean remove(OpenPositionsAdapterDTO order) {
        final boolean removed = super.remove(order);
        initAdapterValues();
        return removed;
    }
}
