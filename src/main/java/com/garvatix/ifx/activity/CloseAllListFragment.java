/*
 * Shows the parent close-all dialog's visible items as a list, with a progress spinner, an icon
 * and a text colour for each status. `invalidateData` takes `getCloseItems` from the parent and
 * refills the adapter. The parent calls it through `notifyInvalidateData` after each status
 * change, and `onActivityCreated` calls it once the adapter exists. The cancel button marks the
 * parent as cancelled and calls `startProcessing` directly, so the summary appears without waiting
 * for the delay.
 */
package com.garvatix.ifx.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.CloseAllDialog.CloseItem;

public class CloseAllListFragment extends Fragment {
	public static Fragment createInstance() {
		return new CloseAllListFragment();
	}
	
	/**
	 * Row views cached in the row's tag, so recycled rows skip `findViewById`.
	 */
	private static class Holder {
		ProgressBar progress;
		TextView name;
		TextView id;
		ImageView status;
	}
	
	private class ItemAdapter extends ArrayAdapter<CloseItem> {
		private int normalColor;
		private final int errorColor = Color.RED;
		
		/**
		 * Reads the normal text colour from the theme attribute, with white as the fallback; the
		 * TypedArray is recycled in `finally` even if the read throws.
		 */
		public ItemAdapter(Context context) {
			super(context, 0);
			normalColor = Color.WHITE;
			TypedArray ta = context.obtainStyledAttributes(R.styleable.TextColor);
			try {
				normalColor = ta.getColor(R.styleable.TextColor_closeAllNormalTextColor, Color.WHITE);
			} finally {
				ta.recycle();
			}
		}
		
		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(R.layout.section_closing_order_item, 
												parent, false);
				holder = new Holder();
				holder.name = (TextView) convertView.findViewById(R.id.market_name);
				holder.id = (TextView) convertView.findViewById(R.id.item_id);
				holder.progress = (ProgressBar) convertView.findViewById(R.id.item_progress);
				holder.status = (ImageView) convertView.findViewById(R.id.item_status);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			CloseItem item = getItem(position);
			// DMA orders show their DMA order id and a prefixed name; other orders show the
			// numeric id.
			if (item.isDmaOrder) {
				holder.name.setText(getContext().getString(R.string.dma_order_prefix, item.name));
				holder.id.setText(item.dmaOrderId);
			} else {
				holder.name.setText(item.name);
				holder.id.setText(String.valueOf(item.id));
			}
			holder.progress.setVisibility(item.status == CloseAllDialog.STATUS_PROCESSING ? View.VISIBLE : View.GONE);
			
			int textColor = normalColor;
			// Clears the background on every bind, because a recycled row may still carry the
			// placeholder drawable from an UNDEFINE item.
			holder.status.setBackgroundDrawable(null);
			// PROCESSING shows only the spinner, DONE and ARCHIVE show a tick, and ERROR shows an
			// error icon with red text. Any other status, including UNDEFINE, shows a placeholder
			// drawable with faded text.
			switch(item.status) {
			case CloseAllDialog.STATUS_PROCESSING:
				holder.status.setVisibility(View.GONE);
				break;
			case CloseAllDialog.STATUS_DONE:
			case CloseAllDialog.STATUS_ARCHIVE:
				holder.status.setVisibility(View.VISIBLE);
				holder.status.setImageResource(R.drawable.ic_done);
				break;
			case CloseAllDialog.STATUS_ERROR:
				holder.status.setVisibility(View.VISIBLE);
				holder.status.setImageResource(R.drawable.ic_error);
				textColor = errorColor;
				break;
			default:
				holder.status.setVisibility(View.VISIBLE);
				holder.status.setImageDrawable(null);
				holder.status.setBackgroundResource(R.drawable.progress_stuff_drawable);
				// Alpha 120 out of 255 fades waiting rows to just under half opacity.
				textColor = applyAlpha(normalColor, 120);
				break;
			}

			holder.name.setTextColor(textColor);
			holder.id.setTextColor(textColor);
			
			return convertView;
		}
		
		/**
		 * Keeps the RGB channels and replaces alpha; for example, white 0xFFFFFFFF with 120
		 * becomes 0x78FFFFFF.
		 */
		private int applyAlpha(int color, int alpha) {
			return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
		}
	}

	private ListView mList;
	private ItemAdapter mAdapter;
	
	public void invalidateData() {
		CloseAllDialog parent = (CloseAllDialog) getParentFragment();
		// `getParentFragment` is null unless this page is hosted as a child, and the adapter is
		// null until `onActivityCreated`; in either case nothing is refreshed.
		if (parent != null && mAdapter != null) {
			mAdapter.clear();
			mAdapter.addAll(parent.getCloseItems());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.section_close_items_fragment, container, false);
		mList = (ListView) root.findViewById(android.R.id.list);
		mList.setEmptyView(root.findViewById(android.R.id.empty));
		
		Button cancelButton = (Button) root.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CloseAllDialog parent = (CloseAllDialog) getParentFragment();
				if (parent != null && mAdapter != null) {
					// An item already in PROCESSING is not reset. The parent skips its loop and
					// shows the summary at once.
					parent.setCancelled(true);
					parent.startProcessing();
				}
			}
		});
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter = new ItemAdapter(getActivity());
		mList.setAdapter(mAdapter);
		invalidateData();
	}
}
