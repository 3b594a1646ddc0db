/*
 * Drives the watchlist edit list, where each row shows a market with a drag grip and a delete
 * button, and writes row changes back to the screen's current watchlist. A touch on the grip hands
 * the row's holder to the supplied OnStartDragListener. After that, onItemMove reorders rows on
 * each step and, on drop, copies the row order into tempWatchlist and saves it through the
 * Controller. Deleting asks for confirmation and removes the row at once. The removal is sent
 * through the Controller only when the undo snackbar is dismissed some way other than its action.
 * Both the save and the removal replace the screen's copy of the watchlist at its current index.
 */
package com.garvatix.ifx.activity.recycle;

import android.support.design.widget.Snackbar;
import android.support.v4.view.MotionEventCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistItemDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.WatchListEditActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.ResourceUtils;
import com.garvatix.ifx.activity.recycle.base.BaseMarketAdapter;
import com.garvatix.ifx.activity.recycle.delegates.PlainDelegate;
import com.garvatix.ifx.activity.recycle.holders.BaseMarketViewHolder;
import com.garvatix.ifx.activity.recycle.holders.MarketPlainHolderRestyled;
import com.garvatix.ifx.activity.recycle.utils.ForceArray;
import com.garvatix.ifx.adapter.ChangeFieldHolder;
import com.garvatix.ifx.adapter.GridMarketStatusSelector;
import com.garvatix.ifx.adapter.PlaneMarketStatusSelector;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;

public class MarketsEditAdapter<ViewHolder> extends
		BaseMarketAdapter<ApiMarketInformationDTO, BaseMarketViewHolder> implements ItemTouchHelperAdapter {

	/**
	 * Called with the holder whose grip got a touch-down; what happens next is up to the listener.
	 */
	private final OnStartDragListener mDragStartListener;

	private int expandedHolderId = -1;

	/**
	 * Copy of the current watchlist, built on the first move step of a drag and saved on drop;
	 * null means the next drag builds it again.
	 */
	private ApiClientAccountWatchlistDTO tempWatchlist = null;
	private ApiClientAccountWatchlistDTO lastSavedWL = null;
	private final int[] markets;

	private static final int TYPE_ROW = 0;
	/**
	 * Set to TYPE_ROW in the constructor and returned by getOriginItemViewType for every position.
	 */
	private final int mCurrentType;
	private static final int EMPTY_MARKET_ID = 0;
	private final WatchListEditActivity context;

	public MarketsEditAdapter(WatchListEditActivity context, int[] marketIds, OnStartDragListener dragListener) {
		super(context, marketIds);
		markets = marketIds;
		this.context = context;
		this.mCurrentType = TYPE_ROW;
		mDragStartListener = dragListener;
		tempWatchlist = null;
		// Runs after the fields above are set; it adds the PlainDelegate that renders the rows.
		initialize();
	}

	@Override
	public BaseMarketViewHolder createHolder(ViewGroup parent, int viewType) {

		// Every row, whatever its viewType, gets the edit cell with grip and delete button, tied
		// to this adapter.
		return new MarketEditPlainHolderRestyled<>(inflate(parent, R.layout.section_watch_list_edit_cell), this);
	}

	@Override
	protected void bindItemHolder(final BaseMarketViewHolder holder, ApiMarketInformationDTO item, final int position, int type) {
		// The base binding fills the market fields; the delete listener is then set on every bind,
		// replacing the one a recycled view held before.
		super.bindItemHolder(holder, item, position, type);
		((MarketEditPlainHolderRestyled) holder).deleteView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The item is looked up again at click time from the row's current position, which
				// a drag may have changed since bind time. The click does nothing if that position
				// no longer holds an item.
				final ApiMarketInformationDTO pos = getItem(holder.getAdapterPosition());
				if (pos == null) {
					return;
				}

				LayoutInflater inflater = context.getLayoutInflater();
				View viewGroup = inflater.inflate(R.layout.section_alert_dialog_two_buttons, (ViewGroup) context.findViewById(R.id.dialogRoot));
				// The message names the market and the description of the watchlist at the
				// screen's current index; Cancel closes with no change.
				CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(context)
								.setTitle(R.string.delete_market)
								.setMessage(
										ResourceUtils.format(context, R.string.are_you_sure_you_want_to_delete_x_market_from_y_watch_list,
												pos.getName(), context.getWatchlists().get(context.getCurrentWatchlistIndex())
														.getWatchlistDescription()))
								.setPositiveButton(R.id.dialogButtonOk, new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// Confirming removes the row from the adapter at once; the
										// watchlist itself changes only when the snackbar below
										// goes away without undo.
										context.setDraggingState(true);
										remove(pos.getMarketId());
										int[] ids = getMarketIds();
										// One-element array so the anonymous undo listener can
										// read the index found here; it stays -1 when no id
										// matches, and if the id appears more than once every
										// match is emptied and the last index is kept.
										final int[] slot = {-1};
										// Writes into the array returned by getMarketIds() in
										// place; for example, ids {12, 34, 56} with 34 deleted
										// become {12, 0, 56} with slot 1.
										for (int i = 0; i < ids.length; i++) {
											if (ids[i] == pos.getMarketId()){
												ids[i] = EMPTY_MARKET_ID;
												slot[0] = i;
											}
										}
										notifyDataSetChanged();
										// The snackbar text uses the watchlist looked up by
										// Controller.currentWatchlistCode rather than by the
										// screen's current index.
										Snackbar snackbar = Snackbar.make((ViewGroup) context.getWindow().getDecorView(),
												String.format(context.getString(R.string.removed_from),
														Common.getWatchlist(Controller.currentWatchlistCode, context.getWatchlists())
																.getWatchlistDescription()), Snackbar.LENGTH_LONG).setCallback(new Snackbar.Callback() {
											@Override
											public void onDismissed(Snackbar s, int event) {
												// DISMISS_EVENT_ACTION means undo was pressed, so
												// the removal is only logged; any other dismissal,
												// such as a timeout or a swipe, sends it.
												switch (event) {
													case Snackbar.Callback.DISMISS_EVENT_ACTION:
														Log.e("Snackbar", "Snackbar.Callback.DISMISS_EVENT_ACTION");
														break;
													default:
														ApiClientAccountWatchlistDTO watchlist = Common.getWatchlist(
																Controller.currentWatchlistCode, context.getWatchlists());
														// With no watchlist for the current code nothing is
														// sent, and the row is gone only from the adapter.
														if (watchlist == null) {
															break;
														}
														// The Controller returns the updated watchlist,
														// which takes the place of the one at the screen's
														// current index.
														ApiClientAccountWatchlistDTO newWatchlist = context.getController().removeFromWatchList(
																watchlist, pos.getMarketId());
														context.getWatchlists().set(context.getCurrentWatchlistIndex(), newWatchlist);
														// The next drag copies the shorter list anew.
														tempWatchlist = null;
														// Once the last market is gone, the indicator view
														// is hidden.
														if (getItemCount() == 0) {
															context.findViewById(R.id.indicator).setVisibility(View.GONE);
														}
														break;
												}
											}
										}).setAction(R.string.undo, new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										// Undo puts the same item back under its market id and
										// then refreshes the whole list.
										add(pos, pos.getMarketId());
										// The slot emptied by this deletion takes this market's
										// id back.
										int[] ids = getMarketIds();
										// Only index slot[0] is written, and only while it still
										// holds EMPTY_MARKET_ID; with slot -1 nothing changes.
										for (int i = 0; i < ids.length; i++) {
											if (i == slot[0] && ids[i] == EMPTY_MARKET_ID){
												ids[i] = pos.getMarketId();
											}
										}
										notifyDataSetChanged();
									}
								});
										ActivityHelper.applySnackbarStyle(getContext(), snackbar);
										snackbar.show();
									}
								})
								.setPositiveButtonText(R.string.yes)
								.setNegativeButton(R.id.dialogButtonCancel, new View.OnClickListener() {

									@Override
									public void onClick(View v) {
									}
								})
								.setNegativeButtonText(R.string.no)
								.setView(viewGroup);
				builder.show();
			}
		});

	}


	@Override
	public int getMarketId(int position) {
		return getItem(position).getMarketId();
	}

	@Override
	public int getOriginItemViewType(int position) {
		return mCurrentType;
	}

	@Override
	protected void initialize() {
		super.initialize();
		addDelegate(new PlainDelegate(getContext(), MarketsEditAdapter.this));
	}

	@Override
	protected GridMarketStatusSelector createStatusSelector() {
		return new PlaneMarketStatusSelector(getContext());
	}
	
	@Override
	public void updateMarkets(ApiMarketInformationDTO[] items) {
		// The base adapter takes the new markets; a full refresh follows because rows may have
		// been added, removed or reordered.
		super.updateMarkets(items);
		notifyDataSetChanged();
	}

	@Override
	public void onMarketUpdate(ApiMarketInformationDTO item) {
		super.onMarketUpdate(item);
		// After the base handling, the item is also added under its market id and the whole list
		// is redrawn.
		add(item, item.getMarketId());
		notifyDataSetChanged();
	}

	/**
	 * Row holder for the edit list: it exposes the grip and delete views so bindItemHolder can
	 * attach the delete listener, and it reports grip touches to the drag listener.
	 */
	public class MarketEditPlainHolderRestyled<AdapterType extends BaseMarketAdapter> extends MarketPlainHolderRestyled
			implements
				ItemTouchHelperViewHolder, View.OnClickListener {
		public ImageView handleView;
		public RelativeLayout deleteView;

		public MarketEditPlainHolderRestyled(View itemView, AdapterType parentAdapter) {
			super(itemView, parentAdapter);

			handleView = (ImageView) itemView.findViewById(R.id.watchListEditCellGrip);
			deleteView = (RelativeLayout) itemView.findViewById(R.id.watchListEditCellDeleteButton);

			handleView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Only the touch-down reports a drag; getActionMasked strips the pointer-index
					// bits so multi-touch downs compare equal too.
					if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
						mDragStartListener.onStartDrag(MarketEditPlainHolderRestyled.this);
					}
					// Returning false leaves the touch unconsumed for other handlers.
					return false;
				}
			});
		}

		@Override
		public void onItemSelected() {

		}

	}

	/**
	 * Called with isMoving true for each step of a drag and false on drop. Dragging a row from 0
	 * to 2 arrives as (0,1) then (1,2): the first step copies the watchlist and moves 0 to 1 in
	 * it, the second only swaps rows, and the drop writes every row into tempWatchlist, so it ends
	 * in the rows' order.
	 */
	@Override
	public boolean onItemMove(int fromPosition, int toPosition, boolean isMoving) {

		if (isMoving) {
			// Only the first move step (after a saved removal, the next one) builds tempWatchlist
			// from the current watchlist. Later steps reorder only the adapter rows, whose final
			// order is written into it on drop.
			if (tempWatchlist == null) {
				tempWatchlist = Common.getWatchlist(Controller.currentWatchlistCode, context.getWatchlists());
				tempWatchlist = Common.moveMarketInWatchlist(tempWatchlist, fromPosition, toPosition);
			}
			swap(getItems(), fromPosition, toPosition);
			notifyItemMoved(fromPosition, toPosition);
		}
		else {
			// On drop, the list is saved only when this drag built a copy and it differs from
			// lastSavedWL, or lastSavedWL is null; the loop indexes tempWatchlist items by row
			// position, so it needs at least as many items as rows.
			if (tempWatchlist != null && (lastSavedWL == null || !isWLSequal(lastSavedWL, tempWatchlist))) {
				for (int i = 0; i < getItems().size(); i++) {
					// Each watchlist item takes the market DTO and the id of the row now at its
					// position.
					tempWatchlist.getItems()[i].setMarketInformation(getItems().getValueByPosition(i));
					tempWatchlist.getItems()[i].setMarketId((int) getItems().getKeyByPosition(i));
				}
				Controller.getInstance().saveWatchlist(tempWatchlist);
				// The screen's copy shares its items with tempWatchlist, which the loop above just
				// rewrote, so the saved list replaces it, as a removal does.
				context.getWatchlists().set(context.getCurrentWatchlistIndex(), tempWatchlist);
			}
		}
		// Reached on every move step as well as on the drop.
		context.setDraggingState(true);

		// The move is always reported as handled.
		return true;
	}

	/**
	 * Order-sensitive: two lists match only with the same length and items equal pairwise by
	 * equals, so [A, B] and [B, A] differ.
	 */
	private boolean isWLSequal(ApiClientAccountWatchlistDTO wl1, ApiClientAccountWatchlistDTO wl2) {
		ApiClientAccountWatchlistItemDTO[] wl1Items = wl1.getItems();
		ApiClientAccountWatchlistItemDTO[] wl2Items = wl2.getItems();
		if (wl1Items.length != wl2Items.length){
			return false;
		}
		for (int i = 0; i < wl1Items.length; i++) {
			if (!wl1Items[i].equals(wl2Items[i])){
				return false;
			}
		}
		return true;
	}

	/**
	 * Swaps two entries of the given ForceArray in place; onItemMove calls it on the adapter's
	 * rows and then notifies the move.
	 */
	public static void swap(ForceArray<?> data, int pos1, int pos2) {
		data.swap(pos1, pos2);
	}

	@Override
	protected ChangeFieldHolder createChangeFieldHolder() {
		return new ChangeFieldHolder(getContext(), R.array.market_change_fields, R.array.market_available_change_fields);
	}

	@Override
	public void onItemDismiss(int position) {
		// Removes the row at this position and notifies only that removal; unlike the delete
		// button, it neither changes the watchlist nor offers undo.
		remove(position);
		notifyItemRemoved(position);
	}
	
	@Override
	protected String getChangeFieldKey() {
		// Differs from the keys the orders and positions adapters return, so each list has its own
		// change-column key.
		return "preference_change_column_key";
	}
}
