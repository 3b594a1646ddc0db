/*
 * Streams DMA order updates over a single subscription to the GTXORDERS item in RAW mode without a
 * snapshot. The item, schema, adapter and mode reach the base streamer through these overrides.
 * Subscribing and unsubscribing both go through the shared request processor. Each incoming update
 * is converted to a DmaOrderDTO and passed to the OrderStreamingListener.
 */
package com.garvatix.ifx.controller;

import com.garvatix.ciapi.core.dto.DmaOrderDTO;
import com.garvatix.ifx.controller.listener.OrderStreamingListener;
import com.soldanor.ls_client.UpdateInfo;

public class DmaOrderStreamer extends BaseSingleSubscriptionStreamer {

	/**
	 * Field names requested for each update, handed to the subscription through getSchema; the
	 * numbered comments give each field's position in the list.
	 */
	private static final String[] SCHEMA = new String[] {
			// 1
			"TradingAccountId",
			// 2
			"ClientOrderId",
			// 3
			"OrderId",
			// 4
			"OrderStatus",
			// 5
			"ExecType",
			// 6
			"OrderRejectReason",
			// 7
			"MarketId",
			// 8
			"Symbol",
			// 9
			"BuySell",
			// 10
			"OrderType",
			// 11
			"OrderQty",
			// 12
			"Price",
			// 13
			"StopPrice",
			// 14
			"TimeInForce",
			// 15
			"ExpireDateTime",
			// 16
			"ExpireTimeMs",
			// 17
			"LastQty",
			// 18
			"LastPrice",
			// 19
			"AveragePrice",
			// 20
			"CumulativeQty",
			// 21
			"LeavesQty",
			// 22
			"Text",
			// 23
			"TransactionDateTime" };

	private static final String[] ITEMS = new String[] { "GTXORDERS" };

	private static final String SUBSCRIPTION_MODE = "RAW";

	private static final String ADAPTER_DATA = "GTXORDERS";

	private static final boolean SNAPSHOT_NEED = false;

	DmaOrderStreamer() {
		super();
		// Runs inside the constructor, so it has finished before any subscribe call can be made on
		// this instance.
		createDmaConnectionManager();
	}

	public void subscribeToOrders() {
		doSubscribeAll();
	}

	@Override
	protected void doSubscribeAll() {
		OrdersSubscribeRequest request = new OrdersSubscribeRequest();
		request.setClearable(false);
		processor.processRequest(request);
	}

	@Override
	protected void doUnsubscribeAll(boolean needUnsubscribe) {
		// Sends the unsubscribe request whatever the value of needUnsubscribe.
		processor.processRequest(new OrdersUnsubscribeRequest());
	}

	@Override
	protected String[] getItems() {
		return ITEMS;
	}

	@Override
	protected String[] getSchema() {
		return SCHEMA;
	}

	public void setListener(OrderStreamingListener listener) {
		this.listener = listener;
	}

	public OrderStreamingListener getListener() {
		return (OrderStreamingListener) this.listener;
	}

	@Override
	protected StreamListener createStreamListener() {
		return new StreamListener() {

			@Override
			public void onUpdateReceived(UpdateInfo updateInfo) {
				// getListener is read on every update and its result is called directly, so a
				// listener must be set before updates arrive; the first argument to orderUpdated
				// is always null here.
				DmaOrderStreamer.this.getListener().orderUpdated(null,
						DmaOrderDTO.fromUpdateInfo(updateInfo));
			}
		};
	}

	@Override
	protected String getAdapter() {
		return ADAPTER_DATA;
	}

	@Override
	protected String getMode() {
		return SUBSCRIPTION_MODE;
	}

	private class OrdersSubscribeRequest extends BaseSubscribeRequest {}

	private class OrdersUnsubscribeRequest extends BaseUnsubscribeRequest {}

	@Override
	protected boolean isSnapshot() {
		return SNAPSHOT_NEED;
	}

}
