/*
 * Lists the markets of the watchlist being edited and supports reordering, name refreshes and
 * deletion. Deleting asks for confirmation, removes the market from the list at once and shows a
 * snackbar. Tapping the snackbar action puts the market back at its old index. Any other dismissal
 * commits the removal through the controller. While dragging, name updates do not notify the list;
 * turning dragging off sends the held notification.
 */
package com.garvatix.ifx.adapter;

import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.WatchListEditActivity;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.ResourceUtils;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;

import java.util.List;

public class WatchListEditAdapter extends ArrayAdapter<ApiMarketDTO>
{
	private final WatchListEditActivity context;
	/**
	 * While true, updateMarketInformation skips notifyDataSetChanged so the list is not refreshed
	 * mid-drag.
	 */
	private boolean isDraggingState = false;
	
	public WatchListEditAdapter(WatchListEditActivity context, List<ApiMarketDTO> objects)
	{
		super(context, R.layout.section_watch_list_edit_cell, objects);
		
		this.context = context;
	}
	
	@Override @NonNull
	public View getView(final int position, View convertView, @NonNull ViewGroup parent)
	{
		// A new row is inflated on every call; convertView is not reused.
		View rowView = context.getLayoutInflater().inflate(R.layout.section_watch_list_edit_cell, null);
		final ApiMarketDTO bean = getItem(position);
		
		((TextView)rowView.findViewById(R.id.label)).setText(bean.getName());
		
		View container;
		if (rowView.getTag() == null)
		{
			container = rowView.findViewById(R.id.container);
			rowView.setTag(container);
		}
		else
		{
			container = (View) rowView.getTag();
		}

		View deleteButton;
		if (container.getTag() == null)
		{
			deleteButton = rowView.findViewById(R.id.watchListEditCellDeleteButton);
			container.setTag(deleteButton);
		}
		else
		{
			deleteButton = (View)container.getTag();
		}
		
		// link focus navigation between container and delete button explicitly
		container.setId(container.hashCode());
		deleteButton.setId(deleteButton.hashCode());
		
		container.setNextFocusLeftId(deleteButton.getId());
		deleteButton.setNextFocusRightId(container.getId());
		
		// The snackbar callbacks capture this item so they act on the same market even after
		// positions shift.
		final ApiMarketDTO market = getItem(position);

		deleteButton.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				View layout = context.getLayoutInflater().inflate(R.layout.section_alert_dialog_two_buttons, (ViewGroup) context.findViewById(R.id.dialogRoot));
				CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(context)
						.setTitle(R.string.delete_market)
						.setMessage(ResourceUtils.format(context, R.string.are_you_sure_you_want_to_delete_x_market_from_y_watch_list, bean.getName(), context.getWatchlists().get(context.getCurrentWatchlistIndex()).getWatchlistDescription()))
						.setPositiveButton(R.id.dialogButtonOk, new View.OnClickListener()
						{
									@Override
									public void onClick(View v)
									{
										// The index is captured before removal so the undo action
										// can reinsert the market where it was.
										final int pos = getPosition(market);

										remove(market);
										notifyDataSetChanged();

										final Snackbar snackBar = Snackbar.make(((ViewGroup) context.getWindow().getDecorView()), R.string.back, Snackbar.LENGTH_LONG);

										snackBar.setCallback(new Snackbar.Callback() {
											@Override
											public void onDismissed(Snackbar dsnackbar, int event) {
												// Any dismissal other than the action, such as a
												// timeout or a swipe, commits the deletion.
												if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {

													// If no watchlist matches the current code, nothing
													// is committed and the market stays removed only
													// from the adapter.
													ApiClientAccountWatchlistDTO sourceListDTO = Common.getWatchlist(Controller.currentWatchlistCode, context.getWatchlists());
													if (sourceListDTO == null) {
														//lost watchlist
														return;
													}
													// The stored watchlist at the current index is
													// replaced by the one the controller returns after
													// removal.
													context.getWatchlists().set(context.getCurrentWatchlistIndex(), context.getController()
															.removeFromWatchList(sourceListDTO, market.getMarketId()));
													remove(market);

													if (WatchListEditAdapter.this.getCount() == 0) {
														context.findViewById(R.id.indicator).setVisibility(View.GONE);
													}
												}
											}
										});

										snackBar.setAction(R.string.buy, new View.OnClickListener() {
											@Override
											public void onClick(View view) {
												// Undo puts the market back at its original index.
												insert(market, pos);
												notifyDataSetChanged();
											}
										}).show();
									}
								}).setPositiveButtonText(R.string.yes)
						.setNegativeButton(R.id.dialogButtonCancel, new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{}
						}).setNegativeButtonText(R.string.no)
						.setView(layout);


				builder.show();
			}
		});
		
		return rowView;
	}

	/**
	 * The target index is applied after removal. For example, move(0, 2) on [A, B, C] first gives
	 * [B, C] and then [B, C, A].
	 */
	public void move(int from, int to)
	{
		final ApiMarketDTO item = getItem(from);

		remove(item);
		notifyDataSetChanged();

		insert(item, to);
		notifyDataSetChanged();
	}

	/**
	 * Every list item whose id matches an update gets the new name, so duplicates are all renamed.
	 */
	public void updateMarketInformation(ApiMarketInformationDTO[] markets)
	{
		for (ApiMarketInformationDTO updatedMarket : markets)
		{
			int marketId = updatedMarket.getMarketId();
			for (int i = 0; i < getCount(); i++)
			{
				if (getItem(i).getMarketId() == marketId)
				{
					getItem(i).setName(updatedMarket.getName()) ;
				}
			}
		}
		if (!isDraggingState)
			notifyDataSetChanged();
	}

	/**
	 * Leaving the dragging state refreshes the list once, which covers any name updates skipped
	 * during the drag.
	 */
	public void setDraggingState(boolean isDraggingState)
	{
		this.isDraggingState = isDraggingState;
		if (!this.isDraggingState)
		{
			notifyDataSetChanged();
		}

	}
}
