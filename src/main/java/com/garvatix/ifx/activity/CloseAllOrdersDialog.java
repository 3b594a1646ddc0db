/*
 * Deletes all active orders of the current account through the close-all flow. `onResume`
 * registers for order lists and requests the active orders. `updateOrders` rebuilds `items` and
 * asks for market information on their markets. `updateMarketInformation` fills in names, hides
 * the loading indicator and starts processing. `processItem` sends one delete request, and
 * `orderResponse` or `dmaOrderResponse` mark the result and move the queue on.
 */
package com.garvatix.ifx.activity;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeDmaOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.DmaOrderDTO;
import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.OrdersListListener;
import com.garvatix.ifx.util.Common;

public class CloseAllOrdersDialog extends CloseAllDialog implements OrdersListListener {
	public static final String TAG = CloseAllOrdersDialog.class.getSimpleName();

	@Override
	public void onResume() {
		super.onResume();
		Controller controller = Controller.getInstance();
		controller.addOrderListListener(this);
		// Needs an attached activity, because `getOurActivity` is dereferenced without a check.
		requestOrders(getOurActivity().getSessionSettings().getCurrentAccountId());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Controller controller = Controller.getInstance();
		controller.removeOrderListListener(this);
	}
	
	@Override
	public void updateOrders(ApiStopLimitOrderDTO[] aorders) {
		// Replaces all items, so every order-list reply starts again with fresh items whose status
		// defaults to UNDEFINE (0).
		items.clear();
		for (ApiStopLimitOrderDTO dto: aorders) {
			CloseItem closeItem = new CloseItem();
			closeItem.id = dto.getOrderId();
			if (dto.isDmaOrder()) {
				closeItem.isDmaOrder = true;
				closeItem.dmaOrderId = dto.getDmaOrderId();
				// `marketId` is set only for DMA orders, because only the DMA delete request uses
				// it.
				closeItem.marketId = dto.getMarketId();
			}
			
			ApiMarketInformationDTO marketInfo = infos.get(dto.getMarketId());
			if (marketInfo != null) {
				closeItem.name = marketInfo.getName();
			}
			closeItem.item = dto; 
			items.put(closeItem.id, closeItem);
		}
		// Processing does not start here; it waits for this market information to arrive in
		// `updateMarketInformation`.
		Controller.getInstance().requestMarketInformation(getMarketIds());
	}

	@Override
	public void updateOrder(ApiStopLimitOrderDTO dto) {
		// skip
		
	}

	
	@Override
	public void updateMarketInformation(ApiMarketInformationDTO[] marketInformationDTOs) {
		super.updateMarketInformation(marketInformationDTOs);
		// Refreshes the pages again, hides the loading indicator and starts the first UNDEFINE
		// item.
		notifyInvalidateData();
		setLoadingIndicatorVisible(false);
		startProcessing();
	}


	@Override
	public void orderResponse(ApiTradeOrderResponseDTO dto) {
		if (!Common.isTradeSuccessful(dto)) {
			processErrorOrder(dto.getOrderId());
		} else {
			processDoneOrder(dto.getOrderId());
		}
	}

	@Override
	public void orderUpdated(OrderDTO orderDTO, DmaOrderDTO dmaOrderDto) {
		// skip
	}

	@Override
	public void dmaOrderResponse(ApiTradeDmaOrderResponseDTO dto) {
		// The DMA reply names the order through its cancelled execution report; the id is parsed
		// to an int so that it matches the item key.
		int orderId = Integer.parseInt(dto.getCancelledExecutionReport().getOrderId());
		if (Common.isDmaOrderSuccessful(dto)) {
			processDoneOrder(orderId);
		} else {
			processErrorOrder(orderId);
		}
	}
	private void requestOrders(String accountId) {
		setLoadingIndicatorVisible(true);
		Controller.getInstance().requestActiveOrders(this, accountId);
	}

	@Override
	protected void processItem(CloseItem item) {
		if (item.isDmaOrder) {
			Controller.getInstance().requestDeleteDmaOrder(item.dmaOrderId, item.marketId, item.item.getTradingAccountId(), null);
		} else {
			Controller.getInstance().requestDeleteOrder(item.item.getOrderId(), String.valueOf(item.item.getTradingAccountId()), item.isDmaMarket, null);
		}
	}
	
	@Override
	protected String getFailedMessage() {
		// The failed count is the total minus the successful count; for example, 5 orders with 3
		// deleted give "2".
		return String.format(getString(R.string.deleted_all_orders_failed), String.valueOf(getCloseItemsTotalCount()-getCloseItemsExecutedSuccessfulCount()));
	}

	@Override
	protected String getSuccessMessage() {
		return getString(R.string.deleted_all_orders_successfull);
	}
	


	@Override
	public int getContentLayoutId() {
		return R.layout.screen_close_all;
	}
	
	
}
