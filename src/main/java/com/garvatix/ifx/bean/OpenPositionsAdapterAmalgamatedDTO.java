/*
 * Groups open positions, keyed by order id, into one parent row for an expandable list, while also
 * acting as a position row itself. Adding, removing or clearing a position, or changing decimal
 * places, calls updateValues. That method writes the net direction and quantity, a weighted
 * average price and summed profit and loss onto the inherited fields, plus summed margin when the
 * controller shows margin. Trade margin updates go to the matching child and are then re-summed.
 * The inherited P&L and currency setters are overridden to do nothing, so aggregate values are
 * written only through the superclass setters inside this class.
 */
package com.garvatix.ifx.bean;

import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.TradeMarginDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.expandableRecyclerView.Parent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class OpenPositionsAdapterAmalgamatedDTO extends OpenPositionsAdapterDTO implements Parent<OpenPositionsAdapterDTO>
{
    /**
     * Keyed by order id, so adding a position whose id is already present replaces it.
     */
    final HashMap<Integer, OpenPositionsAdapterDTO> positions         = new HashMap<Integer, OpenPositionsAdapterDTO>();
    boolean                                         multidirection = false;

    public OpenPositionsAdapterAmalgamatedDTO(OpenPositionsAdapterDTO dto)
    {
        // The superclass copy constructor does not copy decimal places, so they are set on the
        // next line.
        super(dto);
        // Calls the superclass setter directly, skipping the override that would loop over the
        // children and recompute.
        super.setPriceDecimalPlaces(dto.getPriceDecimalPlaces());
        addPosition(dto);
    }

    public void addPosition(OpenPositionsAdapterDTO dto)
    {
        // Adding, including replacing, always recomputes the aggregate.
        positions.put(dto.getOrderId(), dto);
        updateValues();
    }

    public void removePosition(ApiTradeOrderDTO dto)
    {
        // Unknown order ids are ignored without recomputing.
        if (positions.containsKey(dto.getOrderId()))
        {
            positions.remove(dto.getOrderId());
            updateValues();
        }
    }

    public void clearPositions()
    {
        positions.clear();
        updateValues();
    }

    public boolean isAmalgamated()
    {
        // True only with two or more positions; a group holding a single position is not
        // amalgamated.
        return positions.size() > 1;
    }

    public boolean isEmpty()
    {
        return positions.isEmpty();
    }

    public boolean isMultidirection()
    {
        return multidirection;
    }

    // Net quantity and direction, and quantity-weighted average price of all positions
    public void updateValues()
    {
        // Positions whose direction is not exactly "buy" count as sells. Example: buy 3 at 1.10
        // and sell 1 at 1.20 give net 2 buy, price (3.30 + 1.20) / 4 = 1.125, and multidirection
        // true.
        double buyQuantity = 0;
        double sellQuantity = 0;
        double price = 0;
        for (OpenPositionsAdapterDTO dto : positions.values())
        {
            if ("buy".equals(dto.getDirection()))
                buyQuantity += dto.getQuantity();
            else
                sellQuantity += dto.getQuantity();
            // The price is weighted by gross quantity on both sides, not by net quantity.
            price += dto.getQuantity() * dto.getPriceDouble();
        }
        multidirection = buyQuantity != 0 && sellQuantity != 0;
        double actualQuantity = buyQuantity - sellQuantity;
        // A net quantity of zero is shown as buy.
        super.setDirection(actualQuantity < 0 ? "sell" : "buy");
        super.setQuantity(Math.abs(actualQuantity));
        // With no quantity at all, the price keeps its previous value so nothing is divided by
        // zero.
        if (buyQuantity + sellQuantity != 0)
            super.setPrice(Common.format(price / (buyQuantity + sellQuantity), getPriceDecimalPlaces()));
        updatePNL();
        if (Controller.getInstance().showMargin())
            updateMarginReq();
    }

    private void updatePNL()
    {
        double pnl = 0;
        boolean hasPNL = false;
        for (OpenPositionsAdapterDTO dto : positions.values())
        {
            if (dto.getProfitAndLoss() != null)
            {
                hasPNL = true;
                pnl += dto.getProfitAndLoss();
            }
        }
        // Null only when no child has a profit and loss value; children without one are skipped in
        // the sum.
        super.setProfitAndLoss(hasPNL ? pnl : null);
    }

    private void updateMarginReq()
    {
        double marginReq = 0;
        boolean hasMargin = false;
        for (OpenPositionsAdapterDTO dto : positions.values())
        {
            if (dto.getMarginRequirementConverted() != null)
            {
                hasMargin = true;
                marginReq += dto.getMarginRequirementConverted();
            }
        }
        // A child's margin getter never returns null, so every child counts; with no children null
        // is passed, which the setter stores as 0.
        super.setMarginRequirementConverted(hasMargin ? marginReq : null);
    }

    public List<OpenPositionsAdapterDTO> getPositionsList()
    {
        return getChildList();
    }

    public void updateTradeMargin(TradeMarginDTO tradeMarginDTO)
    {
        for (OpenPositionsAdapterDTO dto : positions.values())
        {
            // Only the first child with this order id is updated; if none matches, nothing
            // changes.
            if (dto.getOrderId() == tradeMarginDTO.getOrderId())
            {
                dto.setProfitAndLoss(tradeMarginDTO.getOTEConverted());
                dto.setMarginRequirementConverted(tradeMarginDTO.getMarginRequirementConverted());
                dto.setOteConvertedCurrencyISOCode(tradeMarginDTO.getOTEConvertedCurrencyISOCode());
                // Uses the superclass setter because this class's own override ignores the value.
                super.setOteConvertedCurrencyISOCode(tradeMarginDTO.getOTEConvertedCurrencyISOCode());
                updatePNL();
                if (Controller.getInstance().showMargin())
                    updateMarginReq();
                break;
            }
        }
    }

    @Override
    public void setPriceDecimalPlaces(int priceDecimalPlaces)
    {
        // Pushes the precision to every child before recomputing, so the average price is
        // formatted with the new number of places.
        super.setPriceDecimalPlaces(priceDecimalPlaces);
        for (OpenPositionsAdapterDTO dto : positions.values())
            dto.setPriceDecimalPlaces(priceDecimalPlaces);
        updateValues();
    }

    public int[] getOrderIds()
    {
        int[] orderIds = new int[positions.size()];
        int i = 0;
        for (OpenPositionsAdapterDTO dto : positions.values())
            orderIds[i++] = dto.getOrderId();
        return orderIds;
    }

    @Override
    public List<OpenPositionsAdapterDTO> getChildList()
    {
        // Builds a new list on each call, so sorting does not disturb the map.
        List<OpenPositionsAdapterDTO> positionsList = new ArrayList<>(positions.values());
        Collections.sort(positionsList, new PositionComparator());
        return positionsList;
    }

    @Override
    public boolean isInitiallyExpanded()
    {
        return false;
    }

    @Override
    public int getId()
    {
        // The group is identified by its market id.
        return getMarketId();
    }

    /**
     * Orders children by execution time, earliest first; a missing execution time counts as 0, and
     * a null element sorts first.
     */
    class PositionComparator implements Comparator<OpenPositionsAdapterDTO>
    {
        @Override
        public int compare(OpenPositionsAdapterDTO lhs, OpenPositionsAdapterDTO rhs)
        {
            if (lhs == null && rhs == null)
                return 0;
            else if (lhs == null)
                return -1;
            else if (rhs == null)
                return 1;
            long lhsExecutedDateTimeUTCmillis = 0;
            long rhsExecutedDateTimeUTCmillis = 0;
            if (lhs.getExecutedDateTimeUTC() != null)
                lhsExecutedDateTimeUTCmillis = lhs.getExecutedDateTimeUTC().getTimeInMillis();
            if (rhs.getExecutedDateTimeUTC() != null)
                rhsExecutedDateTimeUTCmillis = rhs.getExecutedDateTimeUTC().getTimeInMillis();
            if (lhsExecutedDateTimeUTCmillis == rhsExecutedDateTimeUTCmillis)
                return 0;
            return lhsExecutedDateTimeUTCmillis > rhsExecutedDateTimeUTCmillis ? 1 : -1;
        }
    }

    /**
     * Ignores outside writes so the summed value set by updatePNL stays in place.
     */
    @Override
    public void setProfitAndLoss(Double profitAndLoss)
    {
    }

    /**
     * Returns the live map; changes made through it skip updateValues.
     */
    public HashMap<Integer, OpenPositionsAdapterDTO> getPositions()
    {
        return this.positions;
    }

    /**
     * Ignores outside writes; updateTradeMargin sets the currency through the superclass instead.
     */
    @Override
    public void setOteConvertedCurrencyISOCode(String oteConvertedCurrencyISOCode)
    {
    }
}
