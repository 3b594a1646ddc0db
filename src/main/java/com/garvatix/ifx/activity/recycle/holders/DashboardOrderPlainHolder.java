/*
 * Binds an active-order row made of a title, an order-type label, a quantity and a distance.
 * Attaching data stores the order's DMA flag, and attaching a market reads that flag to choose the
 * title, so the flag comes from the last data attach. Each price update rewrites the distance
 * through updateChangeField and passes status styling to the adapter's status selector; with no
 * order data, it takes the empty-price path instead. Most view getters return null because the row
 * shows no price, change or status icon of its own.
 */
package com.garvatix.ifx.activity.recycle.holders;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.recycle.OrdersAdapter;
import com.garvatix.ifx.adapter.ChangeField;
import com.garvatix.ifx.adapter.IMarketViewHolder;
import com.garvatix.ifx.bean.ActiveOrdersAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;
import com.garvatix.ifx.view.SwappingView;
import com.garvatix.ifx.view.TextViewEx;
import com.garvatix.ifx.view.TextViewWrapper;

import java.util.List;

public class DashboardOrderPlainHolder extends BaseMarketViewHolder<ActiveOrdersAdapterDTO, OrdersAdapter> implements IMarketViewHolder
{
    public static final String TAG = "DashboardOrderPlainHolder";
    private final TextView Title;
    private final TextViewEx Type;
    private final TextViewEx Count;
    private final TextViewEx DistanceView;

    /**
     * False until the first onDataAttach, then set from the attached order and read by
     * onMarketAttach.
     */
    private boolean isDmaOrder;

    public DashboardOrderPlainHolder(View view, OrdersAdapter adapter)
    {
        super(view,adapter);
        Title = (TextView) view.findViewById(R.id.orderCellTitle);
        Type = (TextViewEx) view.findViewById(R.id.orderCellType);
        Count = (TextViewEx) view.findViewById(R.id.orderCellCount);
        DistanceView = (TextViewEx) view.findViewById(R.id.orderCellDistance);


        Container.setPressed(false);
        // Gives each row container an id taken from its own hashCode, so containers of different
        // rows usually get different ids.
        Container.setId(Container.hashCode());
    }


    @Override
    public void onMarketAttach(ApiMarketInformationDTO market)
    {
        super.onMarketAttach(market);
        if (isDmaOrder)
        {
            // The market name is the format argument of the dma_order_prefix string.
            Title.setText(getContext().getString(R.string.dma_order_prefix, market.getName()));
        }
        else
        {
            Title.setText(market.getName());
        }
    }

    @Override
    public void onEmptyMarketAttach()
    {
        super.onEmptyMarketAttach();
        Title.setText(null);
    }

    @Override
    public void onPriceAttach(StreamingPriceDTO price)
    {
        super.onPriceAttach(price);
        ActiveOrdersAdapterDTO data = getAttachedData();
        if (data != null)
        {
            updateChangeField(getAdapter().getCurrentChangeField());
            // The distance direction is negated before it is passed to the status selector.
            getAdapter().getStatusSelector().applyMarketStatusStyle(this,data.getMarketStatusSummary(),data.getArrowDirection(),data.getPriceDirection(),-data.getDistanceDirection());
        }
        else
        {
            // With no order data, the row is cleared as if there were no price.
            onEmptyPriceAttach();
        }
    }

    @Override
    public void onEmptyPriceAttach()
    {
        super.onEmptyPriceAttach();
        clearAdditionalViewsText(true);
    }

    @Override
    public void onDataAttach(ActiveOrdersAdapterDTO b)
    {
        super.onDataAttach(b);
        isDmaOrder = b.isDmaOrder();
        Count.setText(Common.decimalFormat(b.getQuantity()));
        DistanceView.setText(Common.decimalFormat(b.getDistance()));

        // Orders with a parent id, or associated orders, get stop or limit labels by type id. For
        // example, type 2 that is not associated shows stop when its trailing distance is 0 and
        // trailing when it is 5. Any other order shows buy or sell.
        if (!TextUtils.isEmpty(b.getParentOrderId()) || b.isAssociated())
        {
            switch (b.getTypeId())
            {
                // stop order
                case 2:
                    if (b.isAssociated())
                    {
                        Type.setText(R.string.associated_stop);
                        Type.setSingleLine(false);
                    }
                    else
                    {
                        // A trailing distance below Common.EPS counts as no trailing.
                        Type.setText(b.getTrailingDistance() < Common.EPS ? R.string.stop : R.string.trailing);
                        Type.setSingleLine(true);
                    }
                    break;
                // limit order
                case 3:
                    Type.setText(b.isAssociated()
                                 ? R.string.associated_limit
                                 : R.string.limit);
                    // Associated labels may wrap across lines, while plain labels stay on one
                    // line.
                    Type.setSingleLine(!b.isAssociated());
                    break;
                default:
                    // Any direction other than exactly "buy", null included, shows sell.
                    Type.setText("buy".equals(b.getDirection()) ? R.string.buy : R.string.sell);
                    break;
            }
        }
        else
        {
            Type.setText("buy".equals(b.getDirection()) ? R.string.buy : R.string.sell);
        }
    }

    @Override
    public void onEmptyDataAttach()
    {
        super.onEmptyDataAttach();
        Count.setText(null);
        Type.setText(null);
        DistanceView.setText(null);
    }

    @Override
    public ITextView getMarketNameView()
    {
        return new TextViewWrapper(Title);
    }

    @Override
    public IImageView getMarketStatusIconView()
    {
        return null;
    }

    @Override
    public boolean updateChangeField(ChangeField field)
    {
        ActiveOrdersAdapterDTO data = getAttachedData();

        if (data == null)
        {
            return false;
        }

        // The distance is rewritten from the attached order on every update, and the base class
        // then decides the return value.
        DistanceView.setText(Common.decimalFormat(data.getDistance()));

        return super.updateChangeField(field);
    }

    @Override
    public ITextView getPriceView()
    {
        return null;
    }

    @Override
    public ITextView getAdditionalPriceView()
    {
        return null;
    }

    @Override
    public ITextView getChangeView()
    {
        return null;
    }

    @Override
    public List<IView> getActiveElements()
    {
        return null;
    }

    @Override
    public SwappingView getSwappingView()
    {
        return null;
    }
}
