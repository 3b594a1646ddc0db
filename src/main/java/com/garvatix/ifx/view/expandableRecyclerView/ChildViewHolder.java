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
 * Holder for one child row of an expandable list. mChild and mExpandableAdapter are public fields
 * set from outside, and both position getters return NO_POSITION until mExpandableAdapter is set.
 */
public class ChildViewHolder<C> extends BaseMarketViewHolder<OpenPositionsAdapterDTO, PositionsAdapterNew> {


    public ExpandableRecyclerAdapter mExpandableAdapter;

    public C mChild;

    public ChildViewHolder(@NonNull View itemView, PositionsAdapterNew onItemClickListener) {
        super(itemView, onItemClickListener);
    }


    /**
     * Returns the child associated with this ViewHolder
     *
     * @return Child associated with this ViewHolder
     */
    @UiThread
    public C getChild() {
        return mChild;
    }

    /**
     * Gets the position of the parent of the child associated with this ViewHolder in the
     * underlying data set.
     *
     * @return The position of the parent of the underlying data in the data set, or
     * {@link RecyclerView#NO_POSITION} if there is no adapter or no adapter position
     */
    @UiThread
    public int getParentAdapterPosition() {
        // getAdapterPosition gives the flat index across parent and child rows. The adapter maps
        // that index to a parent index, unless the holder has no adapter position yet.
        int flatPosition = getAdapterPosition();
        if (mExpandableAdapter != null && flatPosition != RecyclerView.NO_POSITION) {
            return mExpandableAdapter.getNearestParentPosition(flatPosition);
        }
        return RecyclerView.NO_POSITION;
    }


    /**
     * Gets the position of the child associated with this ViewHolder in the
     * underlying data set.
     *
     * @return The position of the associated child in the data set, or {@link RecyclerView#NO_POSITION}
     * if there is no adapter or no adapter position
     */
    @UiThread
    public int getChildAdapterPosition() {
        // Same guard as getParentAdapterPosition, but the flat index is mapped to the child's own
        // index.
        int flatPosition = getAdapterPosition();
        if (mExpandableAdapter != null && flatPosition != RecyclerView.NO_POSITION) {
            return mExpandableAdapter.getChildPosition(flatPosition);
        }
        return RecyclerView.NO_POSITION;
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
