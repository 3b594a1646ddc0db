package com.garvatix.ifx.view.expandableRecyclerView;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garvatix.ifx.activity.recycle.PositionsAdapterNew;
import com.garvatix.ifx.activity.recycle.holders.BaseMarketViewHolder;
import com.garvatix.ifx.activity.recycle.utils.ExpandableRecyclerAdapter;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;

/**
 * Holder for one parent row of an expandable list. mExpandableAdapter is set by the adapter when
 * the holder is created; expandView and collapseView ask it to show or hide the children.
 *
 * @param <P> parent type
 * @param <C> child type
 */
public class ParentViewHolder<P, C> extends BaseMarketViewHolder<OpenPositionsAdapterDTO, PositionsAdapterNew> {

    public ExpandableRecyclerAdapter mExpandableAdapter;

    private boolean mExpanded;
    private boolean mExpandable = true;

    public ParentViewHolder(@NonNull View itemView, PositionsAdapterNew adapter) {
        super(itemView, adapter);
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    /**
     * Sets the state only, as when a row is bound; expandView and collapseView also change the
     * list.
     */
    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

    public boolean isExpandable() {
        return mExpandable;
    }

    public void setExpandable(boolean expandable) {
        mExpandable = expandable;
    }

    /**
     * Called when the user changes the state, not while binding.
     *
     * @param expanded the state before the change
     */
    public void onExpansionToggled(boolean expanded) {
    }

    @UiThread
    protected void expandView() {
        setExpanded(true);
        onExpansionToggled(false);
        notifyAdapter(true);
    }

    @UiThread
    protected void collapseView() {
        setExpanded(false);
        onExpansionToggled(true);
        notifyAdapter(false);
    }

    private void notifyAdapter(boolean expanded) {
        final int flatPosition = getAdapterPosition();
        if (mExpandableAdapter != null && flatPosition != RecyclerView.NO_POSITION) {
            mExpandableAdapter.setParentExpanded(flatPosition, expanded);
        }
    }

    /**
     * Runs after the adapter set its item clicks: a holder that listens for clicks and long clicks
     * takes its row's taps (the row opens its position) and long presses (re-trade).
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (this instanceof View.OnClickListener) {
            ItemView.setOnClickListener((View.OnClickListener) this);
        }
        if (this instanceof View.OnLongClickListener) {
            ItemView.setOnLongClickListener((View.OnLongClickListener) this);
        }
    }
}
