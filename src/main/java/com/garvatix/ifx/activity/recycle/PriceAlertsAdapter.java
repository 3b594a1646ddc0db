/*
 * Lists price alerts and keeps an index from market id to that market's alerts, so one streaming
 * price can update every alert on the market. `updateAlerts` clears everything and re-adds each
 * alert through `addAlert`. `addAlert` stores the alert in the base list under its alert id, and
 * `ensureAlert` adds the same object to the index. `onItemRemoved` shrinks the index, and a market
 * id is registered or unregistered as its alert array appears or disappears. Price updates copy
 * the buy or sell price and direction, the status and the decimal places into each indexed alert.
 * The VIEW/EDIT list mode is pushed to the holders and switches item clicks off in EDIT.
 */
package com.garvatix.ifx.activity.recycle;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.garvatix.ciapi.core.dto.AlertDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.PriceAlertListActivity;
import com.garvatix.ifx.activity.recycle.base.BaseMarketAdapter;
import com.garvatix.ifx.activity.recycle.delegates.PlainDelegate;
import com.garvatix.ifx.activity.recycle.holders.PriceAlertViewHolder;
import com.garvatix.ifx.adapter.ChangeFieldHolder;
import com.garvatix.ifx.adapter.GridMarketStatusSelector;
import com.garvatix.ifx.adapter.PlaneMarketStatusSelector;
import com.garvatix.ifx.bean.PriceAlertAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;

public class PriceAlertsAdapter extends BaseMarketAdapter<PriceAlertAdapterDTO, PriceAlertViewHolder> {

    public enum PriceAlertsListMode {
        VIEW,
        EDIT
    }

    private PriceAlertsListMode mMode = PriceAlertsListMode.VIEW;
    /**
     * Holds a non-empty array only for markets whose id was passed to `addMarketId`. Each change
     * stores a newly built array, except a same-id update, which replaces the entry in place.
     */
    private final SparseArray<PriceAlertAdapterDTO[]> mAlertsByMarket = new SparseArray<>();


    public PriceAlertsAdapter(Context context) {
        // Starts with an empty id array; market ids are added one by one as alerts arrive.
        super(context, new int[0]);
        initialize();
    }

    @Override
    protected void initialize() {
        super.initialize();
        addDelegate(new PlainDelegate<PriceAlertAdapterDTO>(getContext(), this));
    }

    @Override
    public void onClear() {
        super.onClear();
        // Unlike `clear()`, this also drops the registered market ids.
        clearMarketIds();
        mAlertsByMarket.clear();
    }

    @Override
    public PriceAlertViewHolder createHolder(final ViewGroup parent, final int viewType) {
        return new PriceAlertViewHolder(inflate(parent, R.layout.section_price_alert_cell), this);
    }

    @Override
    public void clear() {
        super.clear();
        mAlertsByMarket.clear();
    }

    public void updateAlerts(AlertDTO[] alerts) {
        clear();
        // A null array counts as empty, so the list ends up empty and is still refreshed.
        int length = alerts != null ? alerts.length : 0;
        for (int i = 0; i < length; i++) {
            addAlert(alerts[i]);
        }
        notifyDataSetChanged();
    }

    public void addAlert(AlertDTO dto) {
        PriceAlertAdapterDTO alertDTO = new PriceAlertAdapterDTO(dto);
        // The base list is keyed by alert id; adding an alert id that is already there reaches
        // `ensureAlert`'s update branch.
        add(alertDTO, dto.getAlertId());
        ensureAlert(alertDTO);
    }

    private void ensureAlert(PriceAlertAdapterDTO dto) {
        int marketId = dto.getMarketId();
        PriceAlertAdapterDTO[] alerts = mAlertsByMarket.get(marketId);
        if (alerts == null) {
            // A market with no alerts starts from an empty array, so the append path below builds
            // a one-element array.
            alerts = new PriceAlertAdapterDTO[0];
        }
        // search for appropriate alert item
        int length = alerts.length;
        for (int i = 0; i < length; i++) {
            PriceAlertAdapterDTO alertItem = alerts[i];
            if (alertItem.getAlertId() == dto.getAlertId()) {
                // got it - update
                alerts[i] = dto;
                mAlertsByMarket.put(marketId, alerts);
                return;
            }
        }

        // nothing found - add new one to array
        PriceAlertAdapterDTO[] dst = new PriceAlertAdapterDTO[length + 1];
        System.arraycopy(alerts, 0, dst, 0, length);
        dst[length] = dto;
        mAlertsByMarket.put(marketId, dst);

        // update market ids
        addMarketId(marketId);
    }

    @Override
    public void onItemRemoved(PriceAlertAdapterDTO item) {
        super.onItemRemoved(item);
        int marketId = item.getMarketId();
        PriceAlertAdapterDTO[] alerts = mAlertsByMarket.get(marketId);
        if (alerts != null) {
            int length = alerts.length;
            for (int i = 0; i < length; i++) {
                PriceAlertAdapterDTO alertItem = alerts[i];
                if (alertItem.getAlertId() == item.getAlertId()) {
                    // got it - remove
                    if (length == 1) {
                        // if this is the only alert, remove array
                        mAlertsByMarket.remove(marketId);
                        // also update market ids
                        removeMarketId(marketId);
                    } else {
                        // copy everything except removed item
                        PriceAlertAdapterDTO[] dst = new PriceAlertAdapterDTO[length - 1];
                        // Copies around index i. For example, with length 3 and i = 1, element 0
                        // is copied, then element 2 moves to index 1, giving 2 elements.
                        System.arraycopy(alerts, 0, dst, 0, i);
                        System.arraycopy(alerts, i + 1, dst, i, length - i - 1);
                        mAlertsByMarket.put(marketId, dst);
                    }
                    return;
                }
            }
        }
    }

    @Override
    public void onPriceUpdate(StreamingPriceDTO price) {
        super.onPriceUpdate(price);
        // Markets without alerts get only the base handling.
        PriceAlertAdapterDTO[] alerts = mAlertsByMarket.get(price.getMarketId());
        if (alerts == null) {
            return;
        }
        for (PriceAlertAdapterDTO alert : alerts) {
            // Buy-direction alerts follow the offer price and offer direction; all other alerts
            // follow the bid.
            alert.setCurrentPrice(Common.DIRECTION_BUY_CODE == alert.getDirection() ? price.getOffer() : price.getBid());
            int direction = (Common.DIRECTION_BUY_CODE == alert.getDirection() ? price.getOfferDirection() : price.getBidDirection());
            alert.setPriceDirection(direction);
            // A zero direction leaves the previous arrow in place, so the arrow keeps showing the
            // last non-zero move.
            if (0 != direction) {
                alert.setArrowDirection(direction);
            }
            alert.setMarketStatusSummary(price.getStatusSummary());
            // Decimal places are updated only once market info for this market is known.
            if (haveMarketInfo(price.getMarketId())) {
                alert.setPriceDecimalPlaces(Integer.valueOf(getMarketInfo(price.getMarketId()).getPriceDecimalPlaces()));
            }
        }
    }

    @Override
    protected GridMarketStatusSelector createStatusSelector() {
        return new PlaneMarketStatusSelector(getContext());
    }

    @Override
    protected String getChangeFieldKey() {
        return "preference_alert_change_column_key";
    }

    @Override
    protected ChangeFieldHolder createChangeFieldHolder() {
        return new ChangeFieldHolder(getContext(),
                R.array.price_alert_change_fields,
                R.array.price_alert_available_change_fields);
    }

    @Override
    public int getMarketId(int position) {
        return getItem(position).getMarketId();
    }

    public void setListMode(final PriceAlertsListMode mode) {
        // Does nothing unless the mode actually changes; otherwise it updates the existing holders
        // and turns item clicks off in EDIT mode.
        if (mMode != mode) {
            mMode = mode;
            for (final PriceAlertViewHolder holder : getHolders()) {
                holder.applyPriceAlertsListMode(mode);
            }
            setItemClickable(mMode != PriceAlertsListMode.EDIT);
        }
    }

    public PriceAlertsListMode getListMode() {
        return mMode;
    }

    public void startDeleteAlert(final PriceAlertAdapterDTO alertDTO) {
        // The cast requires the adapter to have been built with a `PriceAlertListActivity`
        // context.
        PriceAlertListActivity context = (PriceAlertListActivity) getContext();
        // When disconnected, no delete is started; the activity only flashes its connection state.
        if (!Controller.getInstance().isConnected()) {
            context.flashConnectionState();
        } else {
            context.onDeleteAlertClick(getMarketInfo(alertDTO.getMarketId()), alertDTO.getAlertId());
        }
    }
}
