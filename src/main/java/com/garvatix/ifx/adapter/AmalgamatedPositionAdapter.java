/*
 * Groups open positions by market. Each adapter row is an OpenPositionsAdapterAmalgamatedDTO that
 * holds every position for one market id, and the positions SparseArray maps that market id to its
 * row. add merges a position into an existing row or appends a new row. remove takes the position
 * out of its row and drops both the row and the map entry once the row is empty. getPositionList
 * flattens all rows into one list, and getPosition and closePosition search that list by order id.
 * clear resets the map and the rows together so they stay consistent.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.TradeMarginDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;

import java.util.ArrayList;
import java.util.List;

public class AmalgamatedPositionAdapter extends PositionAdapter {

    /**
     * Market id to row. It must hold exactly the rows that are in the adapter, which add, remove
     * and clear maintain.
     */
    private final SparseArray<OpenPositionsAdapterAmalgamatedDTO> positions = new SparseArray<>();

    public AmalgamatedPositionAdapter(final Context context, final PositionAdapterHelper helper) {
        super(context, helper);
    }

    @Override
    public
    @NonNull
    View getView(final int position, final View convertView, @NonNull final ViewGroup parent) {
        return adapterHelper.getView(position, helper, convertView, true);
    }

    public void add(final OpenPositionsAdapterDTO dto) {
        // For an existing market, only the row's contents change, so the adapter notifies
        // explicitly instead of adding a row.
        final OpenPositionsAdapterAmalgamatedDTO amalgamatedDTO = positions.get(dto.getMarketId());
        if (amalgamatedDTO != null) {
            amalgamatedDTO.addPosition(dto);
            notifyDataSetChanged();
        } else {
            final OpenPositionsAdapterAmalgamatedDTO amalgamated = new OpenPositionsAdapterAmalgamatedDTO(dto);
            positions.append(dto.getMarketId(), amalgamated);
            super.add(amalgamated);
        }
    }

    public void insert(final OpenPositionsAdapterDTO dto, int index) {
        // Rows are placed by market grouping, so every insert call throws.
        throw new UnsupportedOperationException("Can't insert positions in amalgamated adapter");
    }

    public void remove(final OpenPositionsAdapterDTO dto) {
        final OpenPositionsAdapterAmalgamatedDTO amalgamatedDTO = positions.get(dto.getMarketId());
        if (amalgamatedDTO != null) {
            // A position whose market has no row is ignored.
            amalgamatedDTO.removePosition(dto);
            if (amalgamatedDTO.isEmpty()) {
                super.remove(amalgamatedDTO);
                positions.remove(amalgamatedDTO.getMarketId());
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Linear search over every position of every row. Returns null when no position has this order
     * id.
     */
    public OpenPositionsAdapterDTO getPosition(final int orderId) {
        for (OpenPositionsAdapterDTO dto : getPositionList()) {
            if (dto.getOrderId() == orderId)
                return dto;
        }
        return null;
    }

    public boolean updatePosition(final ApiTradeOrderDTO orderDTO) {
        boolean res = super.updatePosition(orderDTO);
        // The row's aggregated values are refreshed only when the base class reports that it
        // updated the order.
        if (res) {
            final OpenPositionsAdapterAmalgamatedDTO amalgamatedDTO = positions.get(orderDTO.getMarketId());
            if (amalgamatedDTO != null) {
                amalgamatedDTO.updateValues();
            }
        }
        return res;
    }

    public boolean closePosition(int orderId) {
        // Returns false when no row holds this order id. Otherwise the position goes through
        // remove, which can drop its whole row.
        final OpenPositionsAdapterDTO dto = getPosition(orderId);
        if (dto != null) {
            remove(dto);
            return true;
        }
        return false;
    }

    public List<OpenPositionsAdapterDTO> getPositionList() {
        final List<OpenPositionsAdapterDTO> result = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            // Every item is expected to be an amalgamated row, because add only passes such rows
            // to the base class.
            final OpenPositionsAdapterAmalgamatedDTO positions = (OpenPositionsAdapterAmalgamatedDTO) getItem(i);
            final List<OpenPositionsAdapterDTO> list = positions != null ? positions.getPositionsList() : null;
            result.addAll(list);
        }
        return result;
    }

    public void updateTradeMargin(TradeMarginDTO dto) {
        // Margins for markets with no row are ignored.
        final OpenPositionsAdapterAmalgamatedDTO amalgamatedDTO = positions.get(dto.getMarketId());
        if (amalgamatedDTO != null) {
            amalgamatedDTO.updateTradeMargin(dto);
        }
    }

    @Override
    public void clear() {
        positions.clear();
        super.clear();
    }
}
