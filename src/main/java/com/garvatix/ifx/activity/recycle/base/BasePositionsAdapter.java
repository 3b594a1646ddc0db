package com.garvatix.ifx.activity.recycle.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.TradeMarginDTO;
import com.garvatix.ifx.activity.recycle.holders.BaseMarketViewHolder;
import com.garvatix.ifx.activity.recycle.utils.ForceArray;
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;

import java.util.ArrayList;
import java.util.List;

/**
 * Base adapter for open positions
 */
public abstract class BasePositionsAdapter<VH extends BaseMarketViewHolder> extends BaseMarketAdapter<OpenPositionsAdapterDTO, VH> {

    /**
     * View types for row and grid layout. Every item uses the current one.
     */
    public static final int TYPE_ROW = 0;
    public static final int TYPE_GRID = 1;

    /**
     * Positions are keyed by order id, and groups by market id with one group per market. Every
     * position in mPositions has a group under its market id.
     */
    private final ForceArray<OpenPositionsAdapterDTO> mPositions = new ForceArray<>();
    private final ForceArray<OpenPositionsAdapterAmalgamatedDTO> mAmalgamatedPositions = new ForceArray<>();
    private int mCurrentType;
    private boolean isAmalgamatedMode;

    /**
     * Create base positions builder
     *
     * @param mContext  Context to attach
     * @param marketIds Market on id for show
     * @param isGrid    Do show as grid
     */
    public BasePositionsAdapter(Context mContext, int[] marketIds, boolean isGrid, boolean isAmalgamatedMode) {
        super(mContext, marketIds);
        mCurrentType = isGrid ? TYPE_GRID : TYPE_ROW;
        this.isAmalgamatedMode = isAmalgamatedMode;
    }

    /**
     * Return current items depends from grouped state
     */
    @Override
    public ForceArray getItems() {
        // Switching the backing list needs forceInitialize so that holders are rebuilt.
        return isAmalgamatedMode ? mAmalgamatedPositions : mPositions;
    }

    /**
     * Differentiate holder from original view type
     *
     * @param viewType Original view
     * @return A updated view type for holder
     */
    @Override
    public int getOriginItemViewType(int viewType) {
        // Ignores the incoming type, so every item shares the current mode's type.
        return mCurrentType;
    }

    /**
     * Updates positions from server result
     *
     * @param orders Orders from the server
     */
    public void updateOpenPositions(ApiTradeOrderDTO[] orders) {
        // Clears even when the server returns no orders.
        clear();
        if (orders != null && orders.length > 0) {
            for (ApiTradeOrderDTO order : orders) {
                add(new OpenPositionsAdapterDTO(order));
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Add new position and group it by market
     *
     * @param order Instance class {@link com.garvatix.ifx.bean.OpenPositionsAdapterDTO}
     */
    public void add(OpenPositionsAdapterDTO order) {
        // Does not notify. Callers refresh the view. Registers the market id so prices and market
        // info for it are accepted.
        mPositions.add(order.getOrderId(), order);
        OpenPositionsAdapterAmalgamatedDTO gOrder = mAmalgamatedPositions.get(order.getMarketId());
        if (gOrder != null) {
            gOrder.addPosition(order);
        } else {
            gOrder = new OpenPositionsAdapterAmalgamatedDTO(order);
            mAmalgamatedPositions.add(order.getMarketId(), gOrder);
        }
        addMarketId(order.getMarketId());
    }

    /**
     * Remove order from list local
     *
     * @param order Order to delete
     * @return {@code true} if position removed or {@code false} otherwise
     */
    public boolean remove(OpenPositionsAdapterDTO order) {
        int orderId = order.getOrderId();
        OpenPositionsAdapterDTO removed = mPositions.remove(orderId);
        if (removed != null) {
            int marketId = order.getMarketId();
            OpenPositionsAdapterAmalgamatedDTO gOrder = mAmalgamatedPositions.get(marketId);
            // The group exists because add always creates it together with the position. The
            // market id stays in the shown ids after the group is removed.
            gOrder.removePosition(order);
            if (gOrder.isEmpty()) {
                mAmalgamatedPositions.remove(marketId);
            }
            notifyDataSetChanged();
            return true;
        }
        return false;
    }

    @Override
    public void onClear() {
        super.onClear();
        clearMarketIds();
        mPositions.clear();
        mAmalgamatedPositions.clear();
    }

    /**
     * Update current position with new prices
     *
     * @param price {@link com.garvatix.ifx.bean.StreamingPriceDTO}
     */
    @Override
    public void onPriceUpdate(StreamingPriceDTO price) {
        super.onPriceUpdate(price);
        // Updates each position in the group, then the group itself, which is passed on as a
        // position.
        OpenPositionsAdapterAmalgamatedDTO amalgamated = mAmalgamatedPositions.get(price.getMarketId());
        if (amalgamated != null) {
            for (OpenPositionsAdapterDTO position : amalgamated.getPositionsList()) {
                updateOpenPosition(position, price);
            }
            updateOpenPosition(amalgamated, price);
        }
    }

    private void updateOpenPosition(OpenPositionsAdapterDTO position, StreamingPriceDTO newPrice) {
        // Buy positions are valued at the bid and take the bid direction. Every other direction
        // uses the offer.
        int priceDirection = "buy".equals(position.getDirection()) ? newPrice.getBidDirection() : newPrice.getOfferDirection();
        position.setCurrentPrice("buy".equals(position.getDirection()) ? newPrice.getBid() : newPrice.getOffer());
        position.setPriceDirection(priceDirection);
        // Keep the last arrow when the price did not move
        if (priceDirection != 0) {
            position.setArrowDirection(priceDirection);
        }
        position.setMarketStatusSummary(newPrice.getStatusSummary());
    }

    /**
     * Update positions with updates margin information by trading update
     *
     * @param margins Instance contains margins
     */
    @SuppressWarnings("unchecked")
    public void updateTradeMargin(List<TradeMarginDTO> margins) {
        // A null list does nothing.
        int length = margins != null ? margins.size() : 0;
        for (int i = 0; i < length; i++) {
            TradeMarginDTO margin = margins.get(i);
            updateTradeMargin(margin);
        }
    }

    /**
     * Update position with updates margin information by trading update
     *
     * @param margin Instance contains margins
     */
    @SuppressWarnings("unchecked")
    public boolean updateTradeMargin(TradeMarginDTO margin) {
        int orderId = margin.getOrderId();
        OpenPositionsAdapterDTO order = mPositions.get(orderId);
        if (order != null) {
            order.setProfitAndLoss(margin.getOTEConverted());
            order.setMarginRequirementConverted(margin.getMarginRequirementConverted());
            order.setOteConvertedCurrencyISOCode(margin.getOTEConvertedCurrencyISOCode());
            // Assumes the margin's market has a group, which holds whenever the order itself is
            // stored.
            OpenPositionsAdapterAmalgamatedDTO amalgamatedOrder = mAmalgamatedPositions.get(margin.getMarketId());
            amalgamatedOrder.updateTradeMargin(margin);
            // In grouped mode the holder shows the group, so it gets the group instead of the
            // single order.
            int holderId = orderId;
            if (isAmalgamatedMode) {
                order = amalgamatedOrder;
                holderId = margin.getMarketId();
            }
            VH holder = holderForId(holderId);
            if (holder != null) {
                holder.forceSetData(order);
            }
            return true;
        }
        return false;
    }

    /**
     * Update an open position that is already in the list
     *
     * @param incomingOrder {@link ApiTradeOrderDTO} instance
     * @return {@code true} if position is currently showing and updated or {@code false} otherwise
     */
    @SuppressWarnings("unchecked")
    public boolean updateOpenPosition(ApiTradeOrderDTO incomingOrder) {
        int orderId = incomingOrder.getOrderId();
        OpenPositionsAdapterDTO order = mPositions.get(orderId);
        if (order != null) {
            order.setPrice(incomingOrder.getPrice());
            order.setQuantity(incomingOrder.getQuantity());
            order.setStatusId(incomingOrder.getStatusId());
            order.setIfDone(incomingOrder.getIfDone());
            order.setLastChangedDateTimeUTC(incomingOrder.getLastChangedDateTimeUTC());
            OpenPositionsAdapterAmalgamatedDTO amalgamatedOrder = mAmalgamatedPositions.get(incomingOrder.getMarketId());
            // Recomputes the group totals after one of its positions changed.
            amalgamatedOrder.updateValues();
            if (isAmalgamatedMode) {
                order = amalgamatedOrder;
            }
            // Every bound holder showing this market receives the data.
            ArrayList<VH> positions = holdersForMarketId(incomingOrder.getMarketId());
            for (VH holder : positions) {
                holder.forceSetData(order);
            }
            return true;
        }
        return false;
    }

    /**
     * A new position has been opened so add it to the adapter
     *
     * @param openPosition An new open position
     */
    public void processPositionOpen(ApiTradeOrderDTO openPosition) {
        // Positions already in the list are updated in place. Only new ones reach the account
        // check.
        if (!updateOpenPosition(openPosition)) {
            // not already in list
            if (!Controller.getInstance().isMultipleAccount()) {
                add(new OpenPositionsAdapterDTO(openPosition));
            } else {
                // The account id is compared as a string against the selected account id.
                // Positions from other accounts are not added.
                String currentTradingAccountId = "" + openPosition.getTradingAccountId();
                String currentSelectedAccountId = Controller.getInstance().getApplication().getSessionSettings().getCurrentAccountId();
                if (currentTradingAccountId.equals(currentSelectedAccountId)) {
                    add(new OpenPositionsAdapterDTO(openPosition));
                }
            }

        }
        // Notifies in every case, including when nothing was added.
        notifyDataSetChanged();
    }

    /**
     * A position has been closed so remove it from the adapter
     *
     * @param orderId Order to remove
     * @return {@code true} if remove successful or {@code false} otherwise
     */
    public boolean processPositionClose(int orderId) {
        OpenPositionsAdapterDTO closingOrder = mPositions.get(orderId);
        // Unknown order ids return false without touching the lists.
        if (closingOrder != null && remove(closingOrder)) {
            notifyDataSetChanged();
            return true;
        }
        return false;
    }

    /**
     * Find position by order id on list
     *
     * @param orderId Order id to find
     * @return Instance of position or null if position wasn't find
     */
    public OpenPositionsAdapterDTO findOpenPosition(int orderId) {
        return mPositions.get(orderId);
    }

    @Override
    public int getMarketId(int position) {
        // Cast holds in both modes because groups are passed where positions are expected. A
        // missing item gives -1, which matches no market.
        OpenPositionsAdapterDTO order = getItem(position);
        return order != null ? order.getMarketId() : -1;
    }

    /**
     * Is grid mode enabled
     *
     * @return {@code true} if enabled
     */
    public boolean isGrid() {
        return mCurrentType == TYPE_GRID;
    }

    /**
     * Change view current mode
     *
     * @param recyclerView Instance of view to apply
     * @param isGrid       is grid selected
     */
    public void changeViewMode(RecyclerView recyclerView, boolean isGrid) {
        mCurrentType = isGrid ? TYPE_GRID : TYPE_ROW;
        // Rebuild drops cached holders so they are recreated with the new view type.
        forceInitialize(recyclerView);
    }

    public void changeAmalgamatedMode(RecyclerView recyclerView, boolean isAmalgamatedMode) {
        this.isAmalgamatedMode = isAmalgamatedMode;
        forceInitialize(recyclerView);
    }

}
