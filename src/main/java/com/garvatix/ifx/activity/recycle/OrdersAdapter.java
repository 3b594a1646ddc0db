/*
 * Shows active stop and limit orders, each row keyed by its order id, and routes streaming prices
 * to them. updateOrders rebuilds the list from an order array, trimmed to the dashboard limit in
 * dashboard mode. Each order is wrapped in an ActiveOrdersAdapterDTO and filed in a per-market
 * index, whose first entry for a market registers that market id. onPriceUpdate uses the index to
 * update every order in the updated market, and onItemRemoved keeps the index in step when a row
 * goes. startDeleteOrder confirms with the user, then sends the delete request through the
 * Controller.
 */
package com.garvatix.ifx.activity.recycle;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.DashboardActivity;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.recycle.base.BaseMarketAdapter;
import com.garvatix.ifx.activity.recycle.delegates.DashboardPlainDelegate;
import com.garvatix.ifx.activity.recycle.delegates.PlainDelegate;
import com.garvatix.ifx.activity.recycle.holders.BaseMarketViewHolder;
import com.garvatix.ifx.activity.recycle.holders.DashboardOrderPlainHolder;
import com.garvatix.ifx.activity.recycle.holders.OrderViewHolder;
import com.garvatix.ifx.adapter.ChangeFieldHolder;
import com.garvatix.ifx.adapter.DashboardMarketStatusSelector;
import com.garvatix.ifx.adapter.GridMarketStatusSelector;
import com.garvatix.ifx.adapter.PlaneMarketStatusSelector;
import com.garvatix.ifx.bean.ActiveOrdersAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.AppMetric;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.AppAnalyzer;

public class OrdersAdapter extends BaseMarketAdapter<ActiveOrdersAdapterDTO, BaseMarketViewHolder> {
	
	/**
	 * Maps a market id to that market's orders, so one price update reaches all of them; a lane is
	 * swapped for a new array when it grows or shrinks.
	 */
	private final SparseArray<ActiveOrdersAdapterDTO[]> mActiveOrdersByMarket = new SparseArray<ActiveOrdersAdapterDTO[]>();
	private boolean mIsDashboard = false;

	public OrdersAdapter(Context context, int[] marketIds, boolean isDashboard) {
		super(context, marketIds);
		// Must be set before initialize(), which picks the delegate from it; the two-argument
		// constructor leaves it false.
		mIsDashboard = isDashboard;
		initialize();
	}
	
	public OrdersAdapter(Context context, int[] marketIds) {
		super(context, marketIds);
		initialize();
	}

	@Override
	protected void initialize() {
		super.initialize();
		if (mIsDashboard){
			addDelegate(new DashboardPlainDelegate(getContext(), OrdersAdapter.this));
		}
		else{
			addDelegate(new PlainDelegate(getContext(), OrdersAdapter.this));
		}
	}
	
	@Override
	public void onClear() {
		super.onClear();
		clearMarketIds();
		// onClear also drops the registered market ids and the index, while clear() below drops
		// only the index.
		mActiveOrdersByMarket.clear();
	};

	@Override
	public int getMarketId(int position) {
		ActiveOrdersAdapterDTO item = getItem(position);
		// Returns -1 when the position has no item.
		return item != null ? item.getMarketId() : -1;
	}

	@Override
	public BaseMarketViewHolder createHolder(ViewGroup parent, int viewType) {
		if (mIsDashboard){
			return new DashboardOrderPlainHolder(inflate(parent, R.layout.dashboard_order_cell), this);
		}
		else {
			return new OrderViewHolder(inflate(parent, R.layout.section_order_cell), this);
		}
	}

	@Override
	protected GridMarketStatusSelector createStatusSelector() {
		if (mIsDashboard){
			return new DashboardMarketStatusSelector(getContext());
		}
		else{
			return new PlaneMarketStatusSelector(getContext());
		}
	}

	@Override
	protected ChangeFieldHolder createChangeFieldHolder() {
		return new ChangeFieldHolder(getContext(), R.array.orders_change_fields, R.array.orders_available_change_fields);
	}

	@Override
	protected String getChangeFieldKey() {
		return "preference_order_change_column_key";
	}

	@Override
	public void onPriceUpdate(StreamingPriceDTO update) {
		super.onPriceUpdate(update);
		// After the base handling, prices for markets with no listed orders change nothing here.
		ActiveOrdersAdapterDTO[] items = mActiveOrdersByMarket.get(update.getMarketId());

		if (items != null) {
			for (ActiveOrdersAdapterDTO arrayDTO : items) {
				// Buy orders follow the offer and its direction, every other direction the bid;
				// for example, a buy order given offer 1.2345 and bid 1.2340 shows 1.2345.
				arrayDTO.setCurrentPrice("buy".equals(arrayDTO.getDirection()) ? update.getOffer() : update.getBid());
				int priceDirection = "buy".equals(arrayDTO.getDirection()) ? update.getOfferDirection() : update.getBidDirection();
				arrayDTO.setPriceDirection(priceDirection);
				// A direction of 0 is stored as the price direction but leaves the arrow as the
				// last non-zero move set it.
				if (priceDirection != 0) {
					arrayDTO.setArrowDirection(priceDirection);
				}
				arrayDTO.setMarketStatusSummary(update.getStatusSummary());
			}
		}
	}

	@Override
	public void clear() {
		super.clear();
		mActiveOrdersByMarket.clear();
	}

	public void updateOrders(ApiStopLimitOrderDTO[] orders){
		// Clearing first also empties the market index, so orders missing from the new array leave
		// both the rows and the index.
		clear();
		int len = 0;
		// A null array leaves the list empty, but it is still refreshed.
		if (orders != null) {
			len = orders.length;
		}
		if (mIsDashboard){
			for (int i = 0; i < len; i++) {
				// On the dashboard only the first DASHBOARD_ITEMS_LIMIT orders, in array order,
				// are added.
				if (i < DashboardActivity.DASHBOARD_ITEMS_LIMIT) {
					addOrder(orders[i]);
				}
			}
		}
		else {
			for (int i = 0; i < len; i++) {
				addOrder(orders[i]);
			}
		}
		notifyDataSetChanged();
	}
	
	public void addOrder(ApiStopLimitOrderDTO order) {
		ActiveOrdersAdapterDTO item = new ActiveOrdersAdapterDTO(order);
		// Rows are keyed by order id, so several orders on one market get separate rows.
		add(item, order.getOrderId());
		ensureOrder(item);
	}

	/**
	 * Files the item in its market's lane. An entry with the same order id is replaced in place.
	 * Otherwise the lane is copied into an array one longer with the item last, so [o1, o2]
	 * becomes [o1, o2, o3], and the market id is registered; a replacement registers nothing.
	 */
	private void ensureOrder(ActiveOrdersAdapterDTO item) {
		int marketId = item.getMarketId();
		ActiveOrdersAdapterDTO[] itemLane = mActiveOrdersByMarket.get(marketId);
		if (itemLane == null) {
			itemLane = new ActiveOrdersAdapterDTO[0];
		}
		for (int i = 0; i < itemLane.length; i++) {
			if (itemLane[i].getOrderId() == item.getOrderId()) {
				itemLane[i] = item;
				mActiveOrdersByMarket.put(marketId, itemLane);
				return;
			}
		}
		int laneLen = itemLane.length;
		ActiveOrdersAdapterDTO[] newLane = new ActiveOrdersAdapterDTO[laneLen + 1];
		System.arraycopy(itemLane, 0, newLane, 0, laneLen);
		newLane[laneLen] = item;
		mActiveOrdersByMarket.put(marketId, newLane);
		addMarketId(marketId);
	}

	@Override
	public void onItemRemoved(ActiveOrdersAdapterDTO item) {
		super.onItemRemoved(item);
		int marketId = item.getMarketId();
		ActiveOrdersAdapterDTO[] itemLane = mActiveOrdersByMarket.get(marketId);
		if (itemLane != null) {
			int laneLen = itemLane.length;
			for (int i = 0; i < laneLen; i++) {
				if (itemLane[i].getOrderId() == item.getOrderId()) {
					if (laneLen == 1) { // we got the only currently existing
										// order in this market
						mActiveOrdersByMarket.remove(marketId);
						removeMarketId(marketId);
					} else {
						ActiveOrdersAdapterDTO[] newLane = new ActiveOrdersAdapterDTO[laneLen - 1];
						System.arraycopy(itemLane, 0, newLane, 0, i);
						System.arraycopy(itemLane, i + 1, newLane, i, laneLen - i - 1);
						mActiveOrdersByMarket.put(marketId, newLane);
					}
					break;
				}
			}
		}
	}
	
	private void deleteOrder(ActiveOrdersAdapterDTO item, boolean isDmaMarket) {

		// The tracking event goes out before the request, with the market info for the order's
		// market.
		TrackingUtils.sendOrderOnDeleteEvent(getMarketInfo(item.getMarketId()), item);
		// DMA orders are deleted by DMA order id, market and account; other orders by order id,
		// with the account id as text and the isDmaMarket flag.
		if (item.isDmaOrder()) {
			Controller.getInstance()
					.requestDeleteDmaOrder(item.getDmaOrderId(), item.getMarketId(), item.getTradingAccountId(), null);
		}
		else {
			Controller.getInstance().requestDeleteOrder(item.getOrderId(), String.valueOf(item.getTradingAccountId()), isDmaMarket, null);
		}
		// DEAL_TIME timing starts right after the request is issued.
		Controller.getInstance().startPerformanceMeasuring(AppMetric.Type.DEAL_TIME);
	}

	public void startDeleteOrder(final ActiveOrdersAdapterDTO item, final boolean isDmaMarket){
		// When offline, no dialog appears; the activity flashes its connection state instead,
		// which needs the context to be a ThemeLanguageAwareActivity, as the dialog does.
		if (!Controller.getInstance().isConnected()) {
			((ThemeLanguageAwareActivity) getContext()).flashConnectionState();
			return;
		}
		CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder((ThemeLanguageAwareActivity) getContext())
				.setLayout(R.layout.section_alert_dialog_two_buttons)
				.setTitle(R.string.delete_order).setMessage(R.string.are_you_sure_you_want_to_delete_this_order)
				.setPositiveButton(R.id.dialogButtonOk, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Confirming starts the order-delete timer and then sends the request;
						// Cancel closes with nothing sent.
						AppAnalyzer.start(AppAnalyzer.KEY_ORDER_DELETE);
						deleteOrder(item, isDmaMarket);
					}
				}).setPositiveButtonText(R.string.delete)
				.setNegativeButton(R.id.dialogButtonCancel, new View.OnClickListener() {

					@Override
					public void onClick(View v) {

					}
				});
		builder.show();
	}

}
