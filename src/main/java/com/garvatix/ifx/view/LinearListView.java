/*
 * Linear layout that shows one child per adapter item, with no scrolling and no recycling pool.
 * setAdapter moves the observer to the new adapter and runs onChanged at once. onChanged toggles
 * the optional empty view, then either rebinds the existing children in place or rebuilds the
 * child list, reusing old children as convertViews. onInvalidated removes every child.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LinearListView extends LinearLayout {
	Adapter adapter;
	View emptyView = null;
	/**
	 * Created in a field initializer, so a subclass override of createObserver runs before the
	 * subclass constructor body.
	 */
	final Observer observer = createObserver ();

	public LinearListView (Context context) {
		super (context);
	}

	public LinearListView (Context context, AttributeSet attrs) {
		super (context, attrs);
	}

	protected Observer createObserver () {
		return new Observer (this);
	}

	public void setAdapter (Adapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver (observer);
		}

		this.adapter = adapter;
		// The new adapter must be non-null, since it is registered and read without a check.
		this.adapter.registerDataSetObserver (observer);
		// Populates the children immediately instead of waiting for the adapter's first change.
		observer.onChanged ();
	}

	public void setEmptyView (View emptyView) {
		this.emptyView = emptyView;
	}

	class Observer extends DataSetObserver {
		final LinearListView context;

		public Observer (LinearListView context) {
			this.context = context;
		}

		@Override
		public void onChanged () {
			Adapter adapter = this.context.adapter;
			View emptyView = this.context.emptyView;

			if (emptyView != null) {
				// The empty view is shown only while the adapter has no items.
				this.context.emptyView.setVisibility (adapter.getCount () > 0 ? GONE : VISIBLE);
			}

			// With matching counts, the getView results are discarded, so the adapter must update
			// the passed child in place for changes to appear.
			if (this.context.getChildCount() == adapter.getCount()) {
				for (int i = 0; i < adapter.getCount (); ++i) {
					adapter.getView (i, this.context.getChildAt (i), this.context);
				}
			} else {
				// Old children are collected first so they can be offered, in order, as
				// convertViews after removeAllViews; any left over when the new count is smaller
				// are dropped.
				List<View> views = new ArrayList<View> (this.context.getChildCount());

				for (int i = 0; i < this.context.getChildCount (); ++i) {
					views.add (this.context.getChildAt (i));
				}

				Iterator<View> ie = views.iterator ();

				this.context.removeAllViews ();

				for (int i = 0; i < adapter.getCount (); ++i) {
					View view = adapter.getView (i, ie.hasNext () ? ie.next () : null, this.context);

					this.context.addView (view);
				}
			}

			super.onChanged ();
		}

		@Override
		public void onInvalidated () {
			this.context.removeAllViews ();
			super.onInvalidated ();
		}
	}
}
