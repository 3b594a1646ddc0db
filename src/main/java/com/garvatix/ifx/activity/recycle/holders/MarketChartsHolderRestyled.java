/*
 * Binds one chart-style market row by pairing the chart base holder with an inner plain holder
 * built on the same item view. Each market or price attach first runs the base handling, then
 * hands the same data to the inner holder, which fills in the name, price and status views. The
 * view accessors and clicks also go to the inner holder, so both objects must stay attached to the
 * same market and price.
 */
package com.garvatix.ifx.activity.recycle.holders;

import android.content.Context;
import android.view.View;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.recycle.MarketAdapter;
import com.garvatix.ifx.adapter.IMarketViewHolder;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;

import java.util.List;

public class MarketChartsHolderRestyled extends BaseMarketChartViewHolder<ApiMarketInformationDTO, MarketAdapter> implements View.OnClickListener, IMarketViewHolder
{
    public static final String TAG = MarketChartsHolderRestyled.class.getSimpleName();
    private MarketPlainHolderRestyled marketHolder;

    public MarketChartsHolderRestyled(View itemView, MarketAdapter adapter)
    {
        super(itemView, adapter);

        // Shares itemView with this holder, so both look up and update the same row widgets.
        marketHolder = new MarketPlainHolderRestyled(itemView, adapter);

        Progress = itemView.findViewById(R.id.indicator);
        // A clickable view consumes its touches, so taps on the indicator do not reach the row
        // underneath.
        Progress.setClickable(true);
    }

    @Override
    public void onMarketAttach(ApiMarketInformationDTO market)
    {
        super.onMarketAttach(market);

        marketHolder.onMarketAttach(market);
        // Runs after the inner attach and passes it the data the base holder now holds for this
        // row.
        marketHolder.setData(getAttachedData());
        setMarket(market);
    }

    @Override
    public void onEmptyMarketAttach()
    {
        super.onEmptyMarketAttach();

        marketHolder.onEmptyMarketAttach();
        onEmptyPriceAttach();
    }

    @Override
    public void onPriceAttach(StreamingPriceDTO price)
    {
        super.onPriceAttach(price);

        marketHolder.onPriceAttach(price);
        marketHolder.forceSetPrice(price);
    }

    @Override
    public void onEmptyPriceAttach()
    {
        super.onEmptyPriceAttach();

        marketHolder.onEmptyPriceAttach();
    }

    @Override
    public void onClick(View v)
    {
        StreamingPriceDTO price = getPrice();
        Context context = v.getContext();
        if (null != price && null != context)
        {
            // status 2: trading only by phone
            if (2 == price.getStatusSummary())
            {
                ActivityHelper.requestCustomerServiceDialing(context);
            }
            else
            {
                if (null != getAdapter().getOnSpreadButtonClickListener())
                {
                    // Without a registered spread listener the click is dropped; otherwise the
                    // inner holder handles it with the same view.
                    marketHolder.onClick(v);
                }
            }
        }
    }


    //
    // IView implementation
    //
    @Override
    public IImageView getMarketStatusIconView()
    {
        return marketHolder.getMarketStatusIconView();
    }

    @Override
    public ITextView getMarketNameView()
    {
        return marketHolder.getMarketNameView();
    }

    @Override
    public ITextView getPriceView()
    {
        return marketHolder.getPriceView();
    }

    @Override
    public ITextView getAdditionalPriceView()
    {
        return marketHolder.Buy;
    }

    @Override
    public List<IView> getActiveElements()
    {
        // This row exposes no active elements, so callers get null rather than an empty list.
        return null;
    }
}
