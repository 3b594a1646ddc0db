/*
 * Reorderable list of CFO items split by two header rows: "visible" at adapter position 0 and
 * "hidden" at position 4, with item rows everywhere else. A drag starts from a row's handle
 * through OnStartDragListener. Moves arrive through onItemMove, which swaps list entries and
 * stores both items' ids in the session settings under data positions from
 * getDataPositionByItemPosition. Only one row's description is open at a time: a click notifies
 * every row with a Boolean payload, and expandedHolderId lets full rebinds restore the open state.
 */
package com.garvatix.ifx.activity.recycle;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvatix.ciapi.core.dto.CFOItemDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.view.TextViewEx;

import java.util.Collections;
import java.util.List;

public class CFOAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {
	public static final int HEADER_ITEMS_COUNT = 2;
	/**
	 * These are adapter positions of the two headers, separate from the view-type constants
	 * TYPE_HEADER and TYPE_ITEM below.
	 */
	public static final int TYPE_HEADER_FIRST_POSITIONS = 0;
	public static final int TYPE_HEADER_SECOND_POSITIONS = 4;
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;

	private List<CFOItemDTO> cfoList;
	private final OnStartDragListener mDragStartListener;
	/**
	 * List index of the row whose description is open, or -1 when none is. Payload-free binds
	 * compare it with the adapter position.
	 */
	private int expandedHolderId = -1;

	public CFOAdapter(List<CFOItemDTO> data, OnStartDragListener dragStartListener) {
		cfoList = data;
		mDragStartListener = dragStartListener;
	}

	/**
	 * Uses dataPosition directly as an index into the list and notifies nothing. A CharSequence
	 * payload bind updates only the value text.
	 */
	public void setValue(int dataPosition, CharSequence value){
		getDataItemByPosition(dataPosition).setValue(value);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == TYPE_HEADER){
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_cfo_header, parent, false);
			CFOHeaderHolder holder = new CFOHeaderHolder(view);
			return holder;
		} else {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_cfo_edit_cell, parent, false);
			CFOHolder holder = new CFOHolder(view);
			return holder;
		}

	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (getItemViewType(position) == TYPE_HEADER) {
			bindHeaderViewHolder(holder, position);
		} else {
			bindItemViewHolder(holder, position);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
		if (getItemViewType(position) == TYPE_HEADER){
			bindHeaderViewHolder(holder, position);
		} else {

			CFOHolder itemHolder = (CFOHolder) holder;

			if (payloads.isEmpty()){
				onBindViewHolder(holder, position);

				if (position == expandedHolderId){
					itemHolder.description.setVisibility(View.VISIBLE);
					itemHolder.isViewExpanded = true;
				} else {
					itemHolder.isViewExpanded = false;
					itemHolder.description.setVisibility(View.GONE);
				}
			} else {
				for (Object payload : payloads) {
					if (payload instanceof Boolean){
						if ((Boolean)payload){
							itemHolder.description.setVisibility(View.VISIBLE);
							itemHolder.isViewExpanded = true;
						} else {
							itemHolder.isViewExpanded = false;
							itemHolder.description.setVisibility(View.GONE);
						}
					} else if (payload instanceof CharSequence){
						itemHolder.value.setText((CharSequence)payload);
					}
				}
			}
		}
	}

	@Override
	public int getItemCount() {
		return cfoList.size();
	}

	private void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
		CFOHeaderHolder headerHolder = (CFOHeaderHolder) holder;
		headerHolder.headerName.setText(getHeaderName(headerHolder.itemView.getContext(), position));
	}

	/**
	 * Indexes the list with the adapter position. An out-of-range index is printed and the row is
	 * left as it was.
	 */
	private void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
		try {
			final CFOHolder itemHolder = (CFOHolder) holder;
			final CFOItemDTO item = getDataItemByPosition(position);

			itemHolder.referalItem = item;

			itemHolder.name.setText(item.getName());
			itemHolder.description.setText(item.getDescription());
			itemHolder.value.setText(item.getValue());

			itemHolder.handleView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Starts a drag on touch-down of the handle. Returning false lets the touch
					// continue to other handlers.
					if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
						mDragStartListener.onStartDrag(itemHolder);
					}
					return false;
				}
			});

			// Hides the divider on position 3, the row just before the second header at 4, and on
			// the last row.
			if (position == 3 || position == getItemCount() - 1){
				itemHolder.dividerView.setVisibility(View.GONE);
			} else {
				itemHolder.dividerView.setVisibility(View.VISIBLE);
			}
		} catch (IndexOutOfBoundsException e){
			e.printStackTrace();
		}

	}

	private CFOItemDTO getDataItemByPosition(int itemPosition){
		return cfoList.get(itemPosition);
	}

	private String getHeaderName(Context context, int position) {
		// Position 0 gets "visible"; any other header position gets "hidden".
		return context.getString(position == TYPE_HEADER_FIRST_POSITIONS ? R.string.visible : R.string.hidden);
	}

	/**
	 * Removes the row from the list only; no session setting is changed.
	 */
	@Override
	public void onItemDismiss(int position) {
		cfoList.remove(position);
		notifyItemRemoved(position);
	}

	@Override
	public boolean onItemMove(int fromPosition, int toPosition, boolean direction) {
		if (direction) {
			Collections.swap(cfoList, fromPosition, toPosition);
			notifyItemMoved(fromPosition, toPosition);

			Controller.getInstance().getApplication().getSessionSettings().setCFOField(getDataPositionByItemPosition(toPosition), cfoList.get(toPosition).getId());
			Controller.getInstance().getApplication().getSessionSettings().setCFOField(getDataPositionByItemPosition(fromPosition), cfoList.get(fromPosition).getId());

			return true;
		} else {
			return true;
		}
	}

	/**
	 * Converts an adapter position to a data slot by skipping the headers before it. For example,
	 * position 2 gives 1 and position 5 gives 3.
	 */
	public int getDataPositionByItemPosition(int itemPosition){
		if (itemPosition < CFOAdapter.TYPE_HEADER_SECOND_POSITIONS){
			return itemPosition - 1;
		} else if (itemPosition >= CFOAdapter.TYPE_HEADER_SECOND_POSITIONS){
			return itemPosition - 2;
		}
		return itemPosition;
	}

	/**
	 * Inverse of the mapping above: data 0 to 2 shift by one header (data 2 gives 3), and data 3
	 * and above shift by both (data 3 gives 5).
	 */
	public int getItemPositionByDataPosition(int dataPosition){
		if (dataPosition < TYPE_HEADER_SECOND_POSITIONS - 1){
			return dataPosition + 1;
		}else if (dataPosition >= TYPE_HEADER_SECOND_POSITIONS - 1){
			return dataPosition + HEADER_ITEMS_COUNT;
		}
		return dataPosition;
	}

	@Override
	public int getItemViewType(int position) {
		// Only the two fixed header positions, 0 and 4, report TYPE_HEADER.
		if (position == TYPE_HEADER_FIRST_POSITIONS || position == TYPE_HEADER_SECOND_POSITIONS){
			return TYPE_HEADER;
		} else {
			return TYPE_ITEM;
		}
	}

	public class CFOHeaderHolder extends RecyclerView.ViewHolder {
		protected TextViewEx headerName;

		public CFOHeaderHolder(View itemView) {
			super(itemView);
			headerName = (TextViewEx) itemView.findViewById(R.id.headerName);
		}
	}

	/**
	 * Item row whose name container toggles its description. referalItem links the row back to its
	 * list entry so clicks can find its current index.
	 */
	public class CFOHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder, View.OnClickListener {
		private LinearLayout containerView;
		private boolean isViewExpanded = false;

		protected TextViewEx name;
		protected ImageView handleView;
		protected TextViewEx value;
		private TextViewEx description;
		private View dividerView;
		private CFOItemDTO referalItem;

		public CFOHolder(View itemView) {
			super(itemView);
			name = (TextViewEx) itemView.findViewById(R.id.cfoName);
			handleView = (ImageView) itemView.findViewById(R.id.handle);
			value = (TextViewEx) itemView.findViewById(R.id.cfoValue);
			containerView = (LinearLayout) itemView.findViewById(R.id.watchListEditCellNameContainer);
			containerView.setOnClickListener(this);
			description = (TextViewEx) itemView.findViewById(R.id.descriptionCFO);
			// The description starts hidden and disabled, and opens only through the Boolean
			// payload binds.
			if (!isViewExpanded && containerView.getVisibility() == View.VISIBLE){
				description.setVisibility(View.GONE);
				description.setEnabled(false);
			}
			dividerView = itemView.findViewById(R.id.divider);
		}

		@Override
		public void onItemSelected() {
		}

		@Override
		public void onClick(View v) {
			// Opening sends true to this item's list index and false to every other position, so
			// any previously open row closes. Closing notifies only this row and clears
			// expandedHolderId.
			if (!isViewExpanded) {
				for (int i = 0; i < CFOAdapter.this.getItemCount(); i++){
					if (CFOAdapter.this.cfoList.indexOf(referalItem) == i){
						CFOAdapter.this.notifyItemChanged(i, true);
					} else {
						CFOAdapter.this.notifyItemChanged(i, false);
					}
				}
				isViewExpanded = true;
				expandedHolderId = CFOAdapter.this.cfoList.indexOf(referalItem);
			} else  {
				isViewExpanded = false;
				expandedHolderId = -1;
				CFOAdapter.this.notifyItemChanged(CFOAdapter.this.cfoList.indexOf(referalItem), false);
			}
		}
	}
}
