package com.garvatix.ifx.widget.adapter;

import android.widget.RemoteViews;

/**
 * Mirrors the widget collection-factory callbacks, so an adapter can supply rows as RemoteViews
 * instead of Views.
 */
interface RemoteViewsFactory {

	void onCreate();

	void onDestroy();

	/**
	 * getCount Same as in
	 * {@link android.widget.Adapter#getCount()}
	 */
	int getCount();

	RemoteViews getViewAt(int position);

	/**
	 * See
	 * {@link android.widget.ListAdapter#getViewTypeCount()}.
	 */
	int getViewTypeCount();

	RemoteViews getLoadingView();

	/**
	 * See
	 * {@link android.widget.BaseAdapter#getItemId(int)}.
	 */
	long getItemId(int position);

	/**
	 * See
	 * {@link android.widget.BaseAdapter#hasStableIds()}.
	 */
	boolean hasStableIds();
}
