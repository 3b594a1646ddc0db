package com.garvatix.ifx.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.NewsDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.NewsDatabase;

import java.util.ArrayList;

/**
 * News Adapter implements ArrayAdapter for any view showing news item.
 */

public class NewsAdapter extends ArrayAdapter<NewsDTO> {
    public static final String TAG = "NewsAdapter";
    /**
     * When true, each row shows a pin button.
     */
    private boolean mUsePinMode = false;
    private OnPinClickListener mPinnedListener;
    private OnListItemClickListener mItemClickListener;
    private int newsHeaderReadColor;
    private int newsHeaderUnreadColor;
    private int readDrawableId;
    private int unreadDrawableId;
    private int pinDrawableId;
    private int unpinDrawableId;
    private int newsItemBGColor;
    private int newsSelectedItemBGColor;

    public void setPinnedListener(OnPinClickListener pinnedListener) {
        mPinnedListener = pinnedListener;
    }

    public void setItemClickListener(OnListItemClickListener onListItemClickListener) {
        mItemClickListener = onListItemClickListener;
    }

    /**
     * Constructor
     *
     * @param context the context using the adapter
     */
    public NewsAdapter(Context context) {
        this(context, false);
    }

    /**
     * Constructor
     *
     * @param context    the context using the adapter
     * @param enables the flag controlling whether the pin button is shown.
     */
    public NewsAdapter(Context context, boolean enables) {
        // Starts empty; items are added through the ArrayAdapter methods.
        super(context, R.layout.section_news_cell, new ArrayList<NewsDTO>());
        mUsePinMode = enables;

        // Theme attributes are read once here. A resource id of 0 means no drawable, and setting
        // it clears the icon background.
        TypedArray a = context.obtainStyledAttributes(R.styleable.NewsAttrs);
        newsHeaderReadColor = a.getColor(R.styleable.NewsAttrs_newsHeaderReadColor, Color.BLACK);
        newsHeaderUnreadColor = a.getColor(R.styleable.NewsAttrs_newsHeaderUnreadColor, Color.BLACK);
        readDrawableId = a.getResourceId(R.styleable.NewsAttrs_iconNewsRead, 0);
        unreadDrawableId = a.getResourceId(R.styleable.NewsAttrs_iconNewsUnread, 0);
        pinDrawableId = a.getResourceId(R.styleable.NewsAttrs_iconNewsPin, 0);
        unpinDrawableId = a.getResourceId(R.styleable.NewsAttrs_iconNewsUnpin, 0);
        newsItemBGColor = a.getColor(R.styleable.NewsAttrs_newsItemBackgroundColor, Color.BLACK);
        newsSelectedItemBGColor = a.getColor(R.styleable.NewsAttrs_newsSelectedItemBackgroundColor, Color.BLACK);
        a.recycle();
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        // The list reuses rows, so every piece of view state below must be set on each call, not
        // only when the row is inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.section_news_cell, null);
        }
        final NewsDTO item = getItem(position);

        TextView title = (TextView) convertView.findViewById(R.id.news_cell_title);
        title.setText(item.getHeadline());

        ((TextView) convertView.findViewById(R.id.news_cell_date)).setText(Common.formatNewsDateTime(item.getPublishDate()
                .getTime(), getContext()));
        final ImageView notReadIcon = (ImageView) convertView.findViewById(R.id.news_not_read);


        final ImageView pin = (ImageView) convertView.findViewById(R.id.news_pin);

        final View container;
        // The container view is cached in the row's tag, so it is looked up only once per inflated
        // row.
        if (convertView.getTag() == null) {
            container = convertView.findViewById(R.id.container);
            convertView.setTag(container);
        } else {
            container = (View) convertView.getTag();
        }

        // Read state comes from NewsDatabase, so a story shows as read only after it has been
        // stored there.
        if (NewsDatabase.getInstance().contains(item)) {
            notReadIcon.setBackgroundResource(readDrawableId);
            title.setTextColor(newsHeaderReadColor);
            Log.d(TAG, "newsID " + item.getStoryId() + "is already read.");
        } else {
            title.setTextColor(newsHeaderUnreadColor);
            notReadIcon.setBackgroundResource(unreadDrawableId);
        }


        if (mUsePinMode) {
            pin.setVisibility(View.VISIBLE);
            // The pin icon reflects the current pinned state; without a pin listener every row
            // shows the pin drawable.
            pin.setImageResource(mPinnedListener != null && mPinnedListener.isPinned(item.getStoryId()) ? unpinDrawableId : pinDrawableId);

            // The listener is replaced on each bind so that it acts on the item now shown in this
            // row.
            pin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPinnedListener != null) {
                        mPinnedListener.OnPinClicked(pin, item);
                        pin.setImageResource(mPinnedListener.isPinned(item.getStoryId()) ? unpinDrawableId : pinDrawableId);
                    }

                    // Refreshes all rows, even when no pin listener is set.
                    NewsAdapter.this.notifyDataSetChanged();
                }
            });

        } else {
            pin.setVisibility(View.GONE);
        }

        container.setId(container.hashCode());
        container.setClickable(true);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    //note this the getListView is defined by the OnListItemClickListener.
                    mItemClickListener.onListItemClick(mItemClickListener.getListView(), null, position, 0);
                }
            }
        });

        // When nothing is selected (a negative position), the row background is not changed here.
        if (mItemClickListener != null && mItemClickListener.getSelectedPosition() >= 0) {
            container.setBackgroundColor(
                    mItemClickListener.getSelectedPosition() == position ? newsSelectedItemBGColor : newsItemBGColor);
        }
        return convertView;
    }


    /**
     * Check News DTO member.
     *
     * @param newsDTO the news to look for
     * @return true if the news exist in the adapter
     */
    public boolean contain(NewsDTO newsDTO) {
        // Story ids are compared ignoring case in a linear scan; newsDTO and its story id must not
        // be null.
        for (int i = 0; i < getCount(); i++) {
            if (newsDTO.getStoryId().equalsIgnoreCase(getItem(i).getStoryId())) {
                return true;
            }
        }
        return false;
    }


    public interface OnPinClickListener {
        /**
         * Condition of whether the news item is pinned to favorites.
         *
         * @param storyID the new item story id
         * @return true if pinned.
         */
        boolean isPinned(String storyID);

        /**
         * Called when the pin of a news item is clicked.
         *
         * @param v    the pin ImageView
         * @param newsItem the news item whose pin was clicked
         */
        void OnPinClicked(ImageView v, NewsDTO newsItem);

    }

    /**
     * The view holding a scrolling adapter should implement this interface to notify the adapter about passed event
     * This also help to establish the callback passing method to notify the containing fragment/activity for item
     * selection events.
     */
    public interface OnListItemClickListener {
        /**
         * The event is passed to the adapter indicating an item of the list is clicked.
         *
         * @param l        the containing list
         * @param v        the clicked view
         * @param position the position of the listView item
         * @param id       the id of the item passed to the containing list
         */
        void onListItemClick(AbsListView l, View v, int position, long id);

        /**
         * Supplies the list view passed to the item click callback.
         *
         * @return ListView to be used
         */
        AbsListView getListView();

        /**
         * The list should decide which item is selected position. A negative value indicates no valid position available.
         *
         * @return the index in the list selected, or a negative integer if nothing is selected
         */
        int getSelectedPosition();
    }


}
