/*
 * Groups open positions into one list row per market. Each row is an aggregate record that holds
 * every position for that market, and a sparse array keyed by market id maps each market to its
 * row. Adds, removes, trade-order updates and margin updates all find the market's aggregate
 * through that map. Lookups by order id instead flatten the rows back into single positions.
 */
package com.garvatix.ifx.widget.adapter;

import android.content.Context;
import android.util.SparseArray;

import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.TradeMarginDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;

import java.util.ArrayList;
import java.util.List;

public class WAmalgamatedPositionAdapter extends WPositionAdapter {

	public WAmalgamatedPositionAdapter(Context context) {
		super(context);
	}

	/**
	 * Mirrors the adapter's rows, since each entry is the same aggregate object held in the base
	 * list. The map and the list must therefore change together, as add, remove and clear do.
	 */
	final SparseArray<OpenPositionsAdapterAmalgamatedDTO> positions = new SparseArray<OpenPositionsAdapterAmalgamatedDTO>();

	/**
	 * Add new Position to model. Will create record for new market if
	 * necessary.
	 */
	public void add(OpenPositionsAdapterDTO dto) {
		OpenPositionsAdapterAmalgamatedDTO oModel = positions.get(dto.getMarketId());

		// An existing market only gains a child position, so the row count stays the same and an
		// explicit notify is needed to redraw the row.
		if (oModel != null) {
			oModel.addPosition(dto);
			this.notifyDataSetChanged();
		} else {
			// create
			oModel = new OpenPositionsAdapterAmalgamatedDTO(dto);

			// For the first position of a market, the new aggregate goes into both the map and the
			// base list, so it appears as a new row.
			positions.append(dto.getMarketId(), oModel);
			super.add(oModel);
		}
	}

	@Override
	public void insert(OpenPositionsAdapterDTO dto, int index) {
		// Rows are one per market, so placing a single position at an index has no meaning here.
		throw new UnsupportedOperationException("Can't insert positions in amalgamated adapter");
	}

	/**
	 * Removes Position. Will remove corresponding market amalgamated record
	 * also if it becomes empty
	 */
	@Override
	public void remove(OpenPositionsAdapterDTO dto) {
		OpenPositionsAdapterAmalgamatedDTO oModel = positions.get(dto.getMarketId());

		if (oModel != null) {
			oModel.removePosition(dto);
			// When the last position of a market is gone, its row is dropped from the list and its
			// map entry is removed. Otherwise the row stays and is redrawn. An unknown market id
			// is ignored.
			if (oModel.isEmpty()) {
				super.remove(oModel);
				positions.remove(oModel.getMarketId());
			} else {
				this.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Search position in children
	 */
	@Override
	public OpenPositionsAdapterDTO getPosition(int orderId) {
		// Walks every child of every row, so the cost grows with the total number of positions.
		// The first match by order id wins, and null means no row holds that order.
		List<OpenPositionsAdapterDTO> positions = getPositionList();

		for (OpenPositionsAdapterDTO dto : positions) {
			if (dto.getOrderId() == orderId)
				return dto;
		}
		return null;
	}

	/**
	 * Updates position and its market amalgamated record
	 */
	public boolean updatePosition(ApiTradeOrderDTO tradeOrder) {
		boolean ret = super.updatePosition(tradeOrder);

		// The market aggregate is recalculated only when the base class applied the update, so its
		// totals reflect the changed child.
		if (ret) {
			// also update market model
			OpenPositionsAdapterAmalgamatedDTO oModel = positions.get(tradeOrder.getMarketId());
			if (oModel != null) {
				oModel.updateValues();
			}
		}

		return ret;
	}

	/**
	 * Search and remove position in children
	 */
	public boolean closePosition(int orderId) {
		// Returns false without changing anything when no row holds this order id.
		final OpenPositionsAdapterDTO position = getPosition(orderId);
		//found
		if (position != null) {
			//remove
			remove(position);
			return true;
		} 
		// not found
		return false;
	}

	public List<OpenPositionsAdapterDTO> getPositionList() {
		List<OpenPositionsAdapterDTO> positionsList = new ArrayList<OpenPositionsAdapterDTO>();
		
		// Casts every row to an aggregate, which relies on rows being the aggregates that add
		// creates.
		for (int i = 0; i < getCount(); i++) {
			positionsList.addAll(((OpenPositionsAdapterAmalgamatedDTO) getItem(i)).getPositionsList());
		}
		
		return positionsList;
	}

	@Override
	public void updateTradeMargin(TradeMarginDTO tradeMargin) {
		OpenPositionsAdapterAmalgamatedDTO oModel = positions.get(tradeMargin.getMarketId());
		if (oModel != null) {
			oModel.updateTradeMargin(tradeMargin);
		}
	}

	@Override
	public int getItemPosition(int marketId) {
		OpenPositionsAdapterAmalgamatedDTO oModel = positions.get(marketId);
		// An unknown market gives -1. Otherwise the row index comes from the base lookup of that
		// aggregate object.
		if (oModel == null) {
			return -1;
		} 
		return getPosition(oModel);

	}

	@Override
	public void clear() {
		// Clears the map together with the list, so that no map entry outlives its row.
		positions.clear();
		super.clear();
	}

}
