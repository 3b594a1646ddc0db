/*
 * Adapts a keyed item store to a RecyclerView laid out as header rows, then data items, then
 * footer rows. Every adapter position passes through isHeaderPosition, isFooterPosition and
 * getItemPosition, so that counts, ids, view types and binding share one layout. Header and footer
 * rows are placeholder holders that host views registered with addHeader or addFooter. Data rows
 * come from the subclass's createItemHolder and bindItemHolder. Click listeners are attached once,
 * when a holder is created, and are routed back through the adapter's listeners and clickable
 * flags.
 */
package com.garvatix.ifx.activity.recycle.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvatix.ifx.activity.recycle.holders.BasePlaceViewHolder;
import com.garvatix.ifx.activity.recycle.holders.BaseViewHolder;
import com.garvatix.ifx.activity.recycle.utils.ForceArray;
import com.garvatix.ifx.activity.recycle.utils.IfxRecyclerView;

import java.util.ArrayList;
import java.util.Comparator;

public abstract class BaseRecyclerAdapter<DataType, VH extends BaseViewHolder>
        extends RecyclerView.Adapter<VH>
        implements IfxRecyclerView.IStateAdapter {


    public static final String TAG = "BaseRecyclerAdapter";

    public static final int TYPE_HEADER = -2;
    public static final int TYPE_FOOTER = -3;

    private final Context mContext;

    private final LayoutInflater mInflater;
    /**
     * The store is read by position for binding and by key for ids, lookup and removal. The add,
     * remove and sort methods here do not notify the RecyclerView; only clear does.
     */
    private final ForceArray<DataType> mItems = new ForceArray<DataType>();

    private OnItemClickListener mItemClickListener;
    private OnItemLongClickListener mItemLongClickListener;

    private final ArrayList<View> mHeaderViews = new ArrayList<View>();
    private final ArrayList<View> mFooterViews = new ArrayList<View>();
    private OnAdditionalClickListener mHeaderClickListener;
    private OnAdditionalClickListener mFooterClickListener;
    private int mHeaderCount;	//additional header space;
    private int mFooterCount;	//additional footer space;


    private boolean isAttached = false;

    /**
     * These flags are recomputed by ensureHaveHeader and ensureHaveFooter after every change to
     * the lists, and they gate every position test.
     */
    private boolean haveHeader = false;
    private boolean haveFooter = false;
    /**
     * While these are false, headers and footers are hidden when the store is empty.
     */
    private boolean isHeaderAlwaysVisible = false;
    private boolean isFooterAlwaysVisible = false;
    private boolean isItemClickable = true;
    private boolean isItemLongClickable = true;


    BaseRecyclerAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Stable ids let RecyclerView match rows across changes through getItemId, which returns
        // store keys for data rows.
        setHasStableIds(true);
    }






    /**
     * Header and footer rows are added only when they exist and either items are stored or the
     * matching always-visible flag is set. Example: two header views, three items and one footer
     * view give 2 + 3 + 1 = 6 rows; with no items and both flags false, a footer-only adapter
     * reports 0.
     */
    @Override
    public int getItemCount() {
        int originCount = getOriginCount();
        int itemsCount = originCount;
        if(haveHeader && (originCount > 0 || isHeaderAlwaysVisible)) {
            itemsCount += getHeaderCount();
        }
        if(haveFooter && (originCount > 0 || isFooterAlwaysVisible)) {
            itemsCount += getFooterCount();
        }
        return itemsCount;
    }

    @Override
    public long getItemId(int position) {
        if (isHeaderPosition(position) || isFooterPosition(position)) {
            // Header and footer rows have no key in the store, so their id is the position offset
            // from Long.MIN_VALUE: position 0 gives Long.MIN_VALUE and position 5 gives
            // Long.MIN_VALUE + 5.
            return position + Long.MIN_VALUE;
        } else {
            position = getItemPosition(position);
            return getItems().keyAtPosition(position);
        }
    }






    /**
     * Header and footer rows get the fixed types -2 and -3. Data rows get getOriginItemViewType of
     * their store index, so item types must avoid those two values.
     */
    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return getHeaderTypeId(position);
        } else if (isFooterPosition(position)) {
            return getFooterTypeId(position);
        } else {
            position = getItemPosition(position);
            return getOriginItemViewType(position);
        }
    }

    protected boolean isHeaderType(int viewType) {
        return (viewType == TYPE_HEADER);
    }

    protected boolean isFooterType(int viewType) {
        return (viewType == TYPE_FOOTER);
    }


    public int getOriginItemViewType(int position) {
        return 0;
    }


    private int getHeaderTypeId(int position) {
        return TYPE_HEADER;
    }

    private int getFooterTypeId(int position) {
        return TYPE_FOOTER;
    }








    /**
     * Each listener finds its holder through the clicked view's tag instead of capturing it, so
     * the holder has to be stored as the tag of its ItemView. Only data holders also get a
     * long-click listener.
     */
    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {

        VH holder;

        if (isHeaderType(viewType)) {
            //create holder only place for header:
            holder = (VH)createHeader(parent, viewType);
            holder.ItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BaseViewHolder holder = (BaseViewHolder)view.getTag();
                    invokeHeaderClick(view, (VH)holder);
                }
            });
        } else if (isFooterType(viewType)) {
            //create holder only place for footer:
            holder = (VH)createFooter(parent, viewType);
            holder.ItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BaseViewHolder holder = (BaseViewHolder)view.getTag();
                    invokeFooterClick(view, (VH)holder);
                }
            });
        } else {
            holder = createItemHolder(parent, viewType);
            holder.ItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BaseViewHolder holder = (BaseViewHolder)view.getTag();
                    invokeItemClick(view, (VH)holder);
                }
            });
            holder.ItemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    BaseViewHolder holder = (BaseViewHolder)view.getTag();
                    return invokeItemLongClick(view, (VH)holder);
                }
            });
        }

        holder.onCreate();

        return holder;
    }

    protected abstract VH createItemHolder(ViewGroup parent, int viewType);
    /**
     * The placeholder starts empty; the real view is inserted later by bindHeader or bindFooter.
     */
    private BaseViewHolder createHeader(ViewGroup parent, int viewType) {
        return BasePlaceViewHolder.create(getContext());
    }
    private BaseViewHolder createFooter(ViewGroup parent, int viewType) {
        return BasePlaceViewHolder.create(getContext());
    }












    /**
     * The id and store index are set on every holder before dispatch, so header rows receive a
     * negative index, for example -2 at position 0 when there are two headers. Footers are counted
     * from the first footer row: with two visible headers and three items, position 5 becomes
     * footer 0.
     */
    @Override
    public void onBindViewHolder(VH holder, int position) {
        int itemViewType = getItemViewType(position);
        holder.setId(getItemId(position));
        holder.setItemPosition(getItemPosition(position));
        if (isHeaderType(itemViewType)) {
            bindHeader(holder, position, position);
        } else if (isFooterType(itemViewType)) {
            bindFooter(holder, position, position - getVisibleHeaderCount() - getOriginCount());
        } else {
            bindItemHolder(holder, getItem(position), position, holder.getItemPosition());

        }
    }

    protected abstract void bindItemHolder(VH holder, DataType item, int absoluteIndex, int relativeIndex);

    /**
     * The adapter position indexes the header view list directly, so header row i shows the i-th
     * registered view. Holders that are not place holders are left untouched.
     */
    private void bindHeader(BaseViewHolder holder, int position, int absoluteIndex) {
        if(holder instanceof BasePlaceViewHolder) {
            ((BasePlaceViewHolder) holder).bindView(mHeaderViews.get(absoluteIndex));
        }
    }

    private void bindFooter(BaseViewHolder holder, int position, int absoluteIndex) {
        if(holder instanceof BasePlaceViewHolder) {
            ((BasePlaceViewHolder) holder).bindView(mFooterViews.get(absoluteIndex));
        }
    }






    @Override
    public void onAttach() {
        isAttached = true;
    }

    @Override
    public void onDetach() {
        isAttached = false;

    }

    public boolean isAttached() {
        return isAttached;
    }











    /**
     * Takes an adapter position and removes the header offset, whereas getItemAtPosition expects
     * an index that is already in store terms.
     */
    public DataType getItem(int position) {
        int index = getItemPosition(position);
        return getItems().valueAtPosition(index);
    }

    public DataType getItemAtPosition(int absoluteIndex) {
        return getItems().valueAtPosition(absoluteIndex);
    }

    public DataType getItemById(int key) {
        return getItems().get(key);
    }

    public int getItemPosition(int position) {
        return position - getHeaderCount();
    }

    public Context getContext() {
        return mContext;
    }

    public void add(DataType item, long id) {
        getItems().add(id, item);
    }

    public void sort(Comparator<DataType> comparator) {
        getItems().sort(comparator);
    }

    /**
     * The onItemRemoved hook fires only when the key was present, and the return value reports
     * that. The RecyclerView is not notified here.
     */
    public boolean remove(int id) {
        DataType removed = getItems().remove(id);
        if (removed != null) {
            onItemRemoved(removed);
        }
        return removed != null;
    }

    public void onItemRemoved(DataType item) {

    }

    /**
     * onClear runs after the store is emptied and before notifyDataSetChanged, so a subclass can
     * reset its own state before the list redraws.
     */
    public void clear() {
        getItems().clear();
        onClear();
        notifyDataSetChanged();

    }

    public ForceArray<DataType> getItems() {
        return mItems;
    }

    public void onClear() {
    }

    public boolean contains(long id) {
        return getItems().containsKey(id);
    }



    /**
     * Counts stored items only and treats a missing store as empty; every position calculation
     * builds on this value.
     */
    public int getOriginCount() {
        return (getItems() != null) ? getItems().size() : 0;
    }


    public View inflate(ViewGroup parent, int layoutResId) {
        return mInflater.inflate(layoutResId, parent, false);
    }









    /**
     * Each change to the header or footer lists recomputes the existence flag, but the caller
     * still has to notify the RecyclerView.
     */
    public void addHeader(View view) {
        mHeaderViews.add(view);
        ensureHaveHeader();
    }

    public void removeHeader(View view) {
        mHeaderViews.remove(view);
        ensureHaveHeader();
    }

    public void addFooter(View view) {
        mFooterViews.add(view);
        ensureHaveFooter();
    }

    public void removeFooter(View view) {
        mFooterViews.remove(view);
        ensureHaveFooter();
    }

    private void ensureHaveHeader() {
        haveHeader = (mHeaderCount > 0 || mHeaderViews.size() > 0);
    }

    private void ensureHaveFooter() {
        haveFooter = (mFooterCount > 0 || mFooterViews.size() > 0);
    }

    public void setFooterAlwaysVisible(boolean isFooterAlwaysVisible) {
        this.isFooterAlwaysVisible = isFooterAlwaysVisible;
    }

    public int getHeaderCount() {
        return mHeaderCount + mHeaderViews.size();
    }

    public int getFooterCount() {
        return mFooterCount + mFooterViews.size();
    }






    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mItemLongClickListener = listener;
    }


    public void setItemClickable(boolean isItemClickable) {
        this.isItemClickable = isItemClickable;
    }

    public boolean isItemClickable() {
        return isItemClickable;
    }


    public void setItemLongClickable(boolean isItemLongClickable) {
        this.isItemLongClickable = isItemLongClickable;
    }

    public boolean isItemLongClickable() {
        return isItemLongClickable;
    }

    /**
     * Uses the visible header count, so no position counts as a header while headers are hidden
     * for an empty store.
     */
    protected boolean isHeaderPosition(int position) {
        return (haveHeader && position < getVisibleHeaderCount());
    }

    private int getVisibleHeaderCount() {
        return (haveHeader && (getOriginCount() > 0 || isHeaderAlwaysVisible)) ? getHeaderCount() : 0;
    }

    /**
     * Footer rows start right after the visible headers and the stored items. With two visible
     * headers and three items, positions 5 and above are footers.
     */
    protected boolean isFooterPosition(int position) {
        return (haveFooter && position >= getOriginCount() + getVisibleHeaderCount());
    }




    /**
     * The listener receives the data attached to the holder and the holder's adapter position,
     * which still includes header rows.
     */
    protected void invokeItemClick(View view, VH holder) {
        if (isItemClickable && mItemClickListener != null) {
            mItemClickListener.onItemClick(view, (DataType)holder.getAttachedData(), holder.getAdapterPosition());
        }
    }

    /**
     * Returns false, leaving the long press unconsumed, when long clicks are disabled, no listener
     * is set, or the listener declines it.
     */
    protected boolean invokeItemLongClick(View view, VH holder) {
        return (isItemLongClickable && mItemLongClickListener != null &&
                mItemLongClickListener.onItemLongClick(view, (DataType)holder.getAttachedData(), holder.getAdapterPosition()));
    }


    private void invokeHeaderClick(View view, VH holder) {
        if (mHeaderClickListener != null) {
            mHeaderClickListener.onClick(view, holder.getAdapterPosition());
        }
    }

    /**
     * Subtracts the items and visible headers, so the reported footer index matches the one used
     * in bindFooter.
     */
    private void invokeFooterClick(View view, VH holder) {
        if (mFooterClickListener != null) {
            mFooterClickListener.onClick(view, holder.getAdapterPosition() - getOriginCount() - getVisibleHeaderCount());
        }
    }






    public interface OnItemClickListener<DataType> {
        void onItemClick(View view, DataType data, int position);
    }

    public interface OnItemLongClickListener<DataType> {
        boolean onItemLongClick(View view, DataType data, int position);
    }

    interface OnAdditionalClickListener {
        void onClick(View view, int position);
    }




}
