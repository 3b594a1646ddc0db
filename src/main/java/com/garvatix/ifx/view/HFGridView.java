/*
 * Extends GridView so fixed header and footer views can each take a full row. When setAdapter runs
 * with any header or footer entries, the given adapter is wrapped in HFViewGridAdapter. The
 * wrapper turns each visible fixed view into one row of mNumColumns cells: the first cell returns
 * the view's container and the rest are invisible placeholders sized to match it. The wrapper
 * shares the grid's header and footer lists by reference and takes its column count from
 * setAdapter and from each onMeasure. Adapters implementing StateAdapter get onAttach after they
 * are installed, and onDetach when they are replaced or when the grid leaves its window.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.Iterator;

public class HFGridView extends GridView {
    private static final String TAG = "HFGridView";
    /**
     * Header entries in display order; every wrapper built in setAdapter holds this same list, so
     * later edits to it are seen by that wrapper.
     */
    private final ArrayList<FixedViewInfo> mHeaderViewInfos = new ArrayList();
    /**
     * Footer entries, shared with the wrapper adapter in the same way as the header list.
     */
    private final ArrayList<FixedViewInfo> mFooterViewInfos = new ArrayList();

    public HFGridView(Context context) {
        super(context);
        this.initHeaderGridView();
    }

    public HFGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initHeaderGridView();
    }

    public HFGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initHeaderGridView();
    }

    private void initHeaderGridView() {
        // Child clipping is turned off through the superclass, because the setClipChildren
        // override below discards every call.
        super.setClipChildren(false);
    }

    /**
     * Ignores every request, so clipping stays off as set during construction.
     */
    public void setClipChildren(boolean clipChildren) {
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The column count is pushed after super.onMeasure, once GridView has worked out its
        // columns; setNumColumns notifies only when the value changes, so repeated measures with
        // the same count trigger no refresh.
        ListAdapter adapter = this.getAdapter();
        if (adapter != null && adapter instanceof HFGridView.HFViewGridAdapter) {
            ((HFGridView.HFViewGridAdapter)adapter).setNumColumns(this.getNumColumns());
        }

    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Sends onDetach to whichever adapter is installed, wrapper or plain, when the grid leaves
        // its window.
        this.ensureDetach(this.getAdapter());
    }

    public void setAdapter(ListAdapter adapter) {
        // The outgoing adapter is detached before it is replaced.
        this.ensureDetach(this.getAdapter());
        // With no header or footer entries the adapter is installed unwrapped, and none of the row
        // arithmetic in the wrapper applies.
        if(this.mHeaderViewInfos.size() <= 0 && this.mFooterViewInfos.size() <= 0) {
            super.setAdapter(adapter);
        } else {
            HFGridView.HFViewGridAdapter numColumns = new HFGridView.HFViewGridAdapter(this.mHeaderViewInfos, this.mFooterViewInfos, adapter, this);
            int numColumns1 = this.getNumColumns();
            // Keeps setNumColumns from throwing on values below 1; a count of 1 is already the
            // wrapper's default.
            if(numColumns1 > 1) {
                numColumns.setNumColumns(numColumns1);
            }

            super.setAdapter(numColumns);
        }
        // Reads the adapter back so the attach call reaches the one actually installed, wrapper or
        // plain.
        this.ensureAttach(this.getAdapter());

    }

    private void ensureAttach(Adapter adapter) {
        if(adapter instanceof HFGridView.StateAdapter) {
            ((StateAdapter)adapter).onAttach();
        }

    }

    private void ensureDetach(Adapter adapter) {
        if(adapter instanceof HFGridView.StateAdapter) {
            ((HFGridView.StateAdapter)adapter).onDetach();
        }

    }

    /**
     * Presents header rows, the wrapped adapter's items and footer rows as one flat position
     * range. With 3 columns, 1 visible header, 5 items and 1 visible footer, positions 0-2 are the
     * header row, 3-7 are the items and 8-10 are the footer row, for a count of 11.
     */
    private static class HFViewGridAdapter implements WrapperListAdapter, Filterable, HFGridView.StateAdapter {
        /**
         * Own observable, fired by setNumColumns; observers are registered both here and on the
         * wrapped adapter.
         */
        private final DataSetObservable mDataSetObservable = new DataSetObservable();
        private int mNumColumns = 1;
        private final ListAdapter mAdapter;
        private final boolean mIsFilterable;
        private final HFGridView mGridView;
        /**
         * True only when every header entry is selectable; footer entries are not consulted.
         */
        boolean mAreAllFixedViewsSelectable;
        ArrayList<HFGridView.FixedViewInfo> mHeaderViewInfos;
        ArrayList<HFGridView.FixedViewInfo> mFooterViewInfos;

        HFViewGridAdapter(ArrayList<HFGridView.FixedViewInfo> headerViewInfos, ArrayList<HFGridView.FixedViewInfo> footerViewInfos,
                          ListAdapter adapter, HFGridView hfgridview) {
            this.mAdapter = adapter;
            this.mIsFilterable = adapter instanceof Filterable;
            this.mGridView = hfgridview;
            // Only a null header list is rejected; the footer list is stored as given.
            if(headerViewInfos == null) {
                throw new IllegalArgumentException("headerViewInfos cannot be null");
            } else {
                this.mHeaderViewInfos = headerViewInfos;
                this.mFooterViewInfos = footerViewInfos;
                this.mAreAllFixedViewsSelectable = this.areAllListInfosSelectable(this.mHeaderViewInfos);
            }
        }

        int getHeadersCount() {
            int count = 0;
            Iterator iterator = this.mHeaderViewInfos.iterator();

            while(iterator.hasNext()) {
                HFGridView.FixedViewInfo info = (HFGridView.FixedViewInfo)iterator.next();
                // Counts only entries whose view exists and is VISIBLE; hidden or null entries
                // take no row in getCount.
                if(info.view != null && info.view.getVisibility() == View.VISIBLE) {
                    ++count;
                }
            }

            return count;
        }

        int getFootersCount() {
            int count = 0;
            Iterator iterator = this.mFooterViewInfos.iterator();

            while(iterator.hasNext()) {
                HFGridView.FixedViewInfo info = (HFGridView.FixedViewInfo)iterator.next();
                if(info.view != null && info.view.getVisibility() == View.VISIBLE) {
                    ++count;
                }
            }

            return count;
        }

        public boolean isEmpty() {
            // Empty only when the wrapped adapter is missing or empty and no header or footer is
            // visible.
            return (this.mAdapter == null || this.mAdapter.isEmpty()) && this.getHeadersCount() == 0 && this.getFootersCount() == 0;
        }

        void setNumColumns(int numColumns) {
            if(numColumns < 1) {
                throw new IllegalArgumentException("Number of columns must be 1 or more");
            } else {
                // An unchanged value returns without notifying observers.
                if(this.mNumColumns != numColumns) {
                    this.mNumColumns = numColumns;
                    this.notifyDataSetChanged();
                }

            }
        }

        private boolean areAllListInfosSelectable(ArrayList<HFGridView.FixedViewInfo> infos) {
            // A null list counts as all selectable.
            if(infos != null) {
                Iterator iterator = infos.iterator();

                while(iterator.hasNext()) {
                    HFGridView.FixedViewInfo info = (HFGridView.FixedViewInfo)iterator.next();
                    if(!info.isSelectable) {
                        return false;
                    }
                }
            }

            return true;
        }

        public int getCount() {
            // Each visible header and footer takes a whole row of mNumColumns cells; for example,
            // 2 headers, 1 footer, 4 columns and 10 items give 8 + 4 + 10 = 22.
            return this.mAdapter != null?this.getHeadersCount() * this.mNumColumns + this.getFootersCount() * this.mNumColumns + this.mAdapter.getCount():this.getHeadersCount() * this.mNumColumns + this.getFootersCount() * this.mNumColumns;
        }

        public boolean areAllItemsEnabled() {
            // Without a wrapped adapter every item is reported enabled.
            return this.mAdapter == null || this.mAreAllFixedViewsSelectable && this.mAdapter.areAllItemsEnabled();
        }

        public boolean isEnabled(int position) {
            int numHeadersAndPlaceholders = this.getHeadersCount() * this.mNumColumns;
            if(position < numHeadersAndPlaceholders) {
                // In a header row only the first cell (position % mNumColumns == 0) can be
                // enabled, and placeholders report false; with 3 columns, position 4 is a
                // placeholder in header row 1.
                return position % this.mNumColumns == 0 && this.mHeaderViewInfos.get(position / this.mNumColumns).isSelectable;
            } else if(this.mAdapter != null && position > this.getItemCountBeforeFooter()) {
                return this.mFooterViewInfos.get(this.getFooterArrayPosition(position)).isSelectable;
            } else {
                position -= numHeadersAndPlaceholders;
                if(this.mAdapter != null && position < this.mAdapter.getCount()) {
                    return this.mAdapter.isEnabled(position);
                } else {
                    // The exception carries the caller's original position, restored by adding
                    // back the header cells.
                    throw new ArrayIndexOutOfBoundsException(position + numHeadersAndPlaceholders);
                }
            }
        }

        public Object getItem(int position) {
            int numHeadersAndPlaceholders = this.getHeadersCount() * this.mNumColumns;
            if(position < numHeadersAndPlaceholders) {
                // Placeholder cells have no item, so they return null.
                return position % this.mNumColumns == 0?this.mHeaderViewInfos.get(position / this.mNumColumns).data:null;
            } else if(this.mAdapter != null && position > this.getItemCountBeforeFooter()) {
                return this.mFooterViewInfos.get(this.getFooterArrayPosition(position)).data;
            } else {
                position -= numHeadersAndPlaceholders;
                if(this.mAdapter != null && position < this.mAdapter.getCount()) {
                    return this.mAdapter.getItem(position);
                } else {
                    throw new ArrayIndexOutOfBoundsException(position + numHeadersAndPlaceholders);
                }
            }
        }

        public long getItemId(int position) {
            int numHeadersAndPlaceholders = this.getHeadersCount() * this.mNumColumns;
            // Returns -1 whenever there is no wrapped adapter or the mapped position is at or past
            // its count.
            if(this.mAdapter != null && (position >= numHeadersAndPlaceholders || position <= this.getItemCountBeforeFooter())) {
                int adapterCount = position - numHeadersAndPlaceholders;
                if(adapterCount < this.mAdapter.getCount()) {
                    return this.mAdapter.getItemId(adapterCount);
                }
            }

            return -1L;
        }

        public boolean hasStableIds() {
            return this.mAdapter != null && this.mAdapter.hasStableIds();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            int numHeadersAndPlaceholders = this.getHeadersCount() * this.mNumColumns;
            if(position < numHeadersAndPlaceholders) {
                // The header container is fetched by row index even for placeholders, which copy
                // its height as their minimum so the row keeps one height.
                ViewGroup headerview = this.mHeaderViewInfos.get(position / this.mNumColumns).viewContainer;
                if(position % this.mNumColumns == 0) {
                    return headerview;
                } else {
                    if(convertView == null) {
                        // A recycled convertView is reused; otherwise a bare View serves as the
                        // placeholder.
                        convertView = new View(parent.getContext());
                    }

                    convertView.setVisibility(View.INVISIBLE);
                    convertView.setMinimumHeight(headerview.getHeight());
                    return convertView;
                }
            } else if(position > this.getItemCountBeforeFooter()) {
                ViewGroup footerview = this.mFooterViewInfos.get(this.getFooterArrayPosition(position)).viewContainer;
                if(position % this.mNumColumns == 0) {
                    return footerview;
                } else {
                    if(convertView == null) {
                        convertView = new View(parent.getContext());
                    }

                    convertView.setVisibility(View.INVISIBLE);
                    // Placeholders in the first footer row copy the height of the grid's first
                    // child when there are several columns and that child exists; all other
                    // placeholders copy the footer container's height.
                    if(this.mNumColumns > 1 && position < this.getItemCountBeforeFooter() + this.mNumColumns && this.mGridView.getChildAt(0) != null) {
                        convertView.setMinimumHeight(this.mGridView.getChildAt(0).getHeight());
                    } else {
                        convertView.setMinimumHeight(footerview.getHeight());
                    }

                    return convertView;
                }
            } else {
                position -= numHeadersAndPlaceholders;
                if(this.mAdapter != null && position < this.mAdapter.getCount()) {
                    return this.mAdapter.getView(position, convertView, parent);
                } else {
                    throw new ArrayIndexOutOfBoundsException(position + numHeadersAndPlaceholders);
                }
            }
        }

        /**
         * Flat position of the last wrapped item, e.g. 3 header cells + 5 items - 1 = 7; with no
         * adapter it is just the header cell count.
         */
        private int getItemCountBeforeFooter() {
            int numHeadersAndPlaceholders = this.getHeadersCount() * this.mNumColumns;
            numHeadersAndPlaceholders += this.mAdapter != null?this.mAdapter.getCount() - 1:0;
            return numHeadersAndPlaceholders;
        }

        private int getFooterArrayPosition(int position) {
            // Maps a footer position to its entry: with the value 7 above and 3 columns, positions
            // 8-10 give 0 and positions 11-13 give 1.
            return (position - this.getItemCountBeforeFooter() - 1) / this.mNumColumns;
        }

        public int getItemViewType(int position) {
            int numHeadersAndPlaceholders = this.getHeadersCount() * this.mNumColumns;
            // Header placeholders get the extra type just past the wrapped adapter's own types,
            // matching getViewTypeCount, so they are recycled only among themselves.
            if(position < numHeadersAndPlaceholders && position % this.mNumColumns != 0) {
                return this.mAdapter != null?this.mAdapter.getViewTypeCount():1;
            } else if(this.mAdapter != null && position >= numHeadersAndPlaceholders) {
                position -= numHeadersAndPlaceholders;
                if(position < this.mAdapter.getCount()) {
                    return this.mAdapter.getItemViewType(position);
                }
            }

            // -2 is AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER, which the recycler skips; it
            // covers header first cells and footer positions.
            return -2;
        }

        public int getViewTypeCount() {
            // One more than the wrapped count, to hold the header placeholder type; 2 without an
            // adapter, so placeholder type 1 stays in range.
            return this.mAdapter != null?this.mAdapter.getViewTypeCount() + 1:2;
        }

        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers hear both column-count changes from this wrapper and data changes from the
            // wrapped adapter.
            this.mDataSetObservable.registerObserver(observer);
            //Registers an observer to be notified when the data set is changed
            //or invalidated. 需要和unregisterDataSetObserver配对使用.
            if(this.mAdapter != null) {
                this.mAdapter.registerDataSetObserver(observer);
            }

        }

        public void unregisterDataSetObserver(DataSetObserver observer) {
            this.mDataSetObservable.unregisterObserver(observer);
            if(this.mAdapter != null) {
                this.mAdapter.unregisterDataSetObserver(observer);
            }

        }

        public Filter getFilter() {
            // Returns null when the wrapped adapter is not Filterable.
            return this.mIsFilterable?((Filterable)this.mAdapter).getFilter():null;
        }

        public ListAdapter getWrappedAdapter() {
            return this.mAdapter;
        }

        @Override
        public void onAttach() {
            // Forwards attach and detach to the wrapped adapter only when it implements
            // StateAdapter.
            if (this.mAdapter instanceof HFGridView.StateAdapter) {
                ((StateAdapter)this.mAdapter).onAttach();
            }
        }

        @Override
        public void onDetach() {
            if (this.mAdapter instanceof HFGridView.StateAdapter) {
                ((StateAdapter)this.mAdapter).onDetach();
            }
        }

        public void notifyDataSetChanged() {
            this.mDataSetObservable.notifyChanged();
        }

    }

    /**
     * One fixed header or footer: view decides visibility, viewContainer is what getView returns
     * for the row's first cell, data is returned by getItem, and isSelectable drives isEnabled.
     */
    private static class FixedViewInfo {
        public View view;
        ViewGroup viewContainer;
        public Object data;
        boolean isSelectable;

        private FixedViewInfo() {
        }
    }

    /**
     * Lifecycle hooks the grid calls on its installed adapter: onAttach after setAdapter, and
     * onDetach before a replacement and when the grid leaves its window.
     */
    public interface StateAdapter {
        void onAttach();

        void onDetach();
    }
}
