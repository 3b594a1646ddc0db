/*
 * Binds an open-position row with a title, direction, quantity and profit or loss. Attaching a
 * market writes the market's price decimal places into the attached position DTO, so the position
 * data must already be attached. On each price, the profit or loss is computed from that DTO and
 * the market, shown with its currency and coloured by sign from theme attributes. The close button
 * requests customer service dialing for a phone-only market, or opens PositionActivity for a
 * position that is not multidirectional.
 */
package com.garvatix.ifx.activity.recycle.holders;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.PositionActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.recycle.PositionsAdapter;
import com.garvatix.ifx.activity.recycle.base.BasePositionsAdapter;
import com.garvatix.ifx.adapter.ChangeField;
import com.garvatix.ifx.adapter.IMarketViewHolder;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;
import com.garvatix.ifx.view.TextViewWrapper;

import java.util.LinkedList;
import java.util.List;

public class DashboardPositionPlainHolder extends BaseMarketViewHolder<OpenPositionsAdapterDTO, BasePositionsAdapter> implements IMarketViewHolder, View.OnClickListener
{

    /**
     * Copied from the adapter once and passed to Common.calculatePnL on every price.
     */
    private final boolean isForceCalculatePL;

    public final TextView Title;
    public final TextView Type;
    public final TextView Count;
    public final FlatPriceView Pl;
    private final LinkedList<IView> mActiveElements = new LinkedList<IView>();

    public DashboardPositionPlainHolder(View view,PositionsAdapter adapter)
    {
        super(view,adapter);

        isForceCalculatePL = adapter.isForceCalculatePL();
        Title = (TextView) view.findViewById(R.id.positionCellTitle);
        Type = (TextView) view.findViewById(R.id.positionCellType);
        Count = (TextView) view.findViewById(R.id.positionCellCount);
        Pl = (FlatPriceView) view.findViewById(R.id.positionCellProfitLoss);

        Container.setPressed(false);
    }

    @Override
    public void onMarketAttach(ApiMarketInformationDTO market)
    {
        super.onMarketAttach(market);
        Title.setText(market.getName());
        OpenPositionsAdapterDTO dto = getAttachedData();
        // Stays -1 if the decimal places fail to parse, which is the same value
        // onEmptyMarketAttach writes.
        int n = -1;
        try
        {
            n = Integer.valueOf(market.getPriceDecimalPlaces());
        }
        catch (NumberFormatException ex)
        {
        }
        // getAttachedData must not be null here, or this call throws.
        dto.setPriceDecimalPlaces(n);
    }

    @Override
    public void onEmptyMarketAttach()
    {
        super.onEmptyMarketAttach();
        Title.setText(null);
        OpenPositionsAdapterDTO dto = getAttachedData();

        dto.setPriceDecimalPlaces(-1);
    }

    @Override
    public void onPriceAttach(StreamingPriceDTO price)
    {
        super.onPriceAttach(price);

        OpenPositionsAdapterDTO data = getAttachedData();

        // An empty result blanks the profit or loss instead of colouring it.
        Common.PnLInfo pnlInfo = Common.calculatePnL(data,getMarket(),isForceCalculatePL);

        if (!pnlInfo.Empty)
        {
            Pl.setText(Common.formatMoneyWithCurrencyCode(pnlInfo.PnlCurrency,pnlInfo.PnL));

            // Attributes are read on each price and recycled afterwards. For example, -12.5 takes
            // the loss colour and exactly 0 takes the zero colour, and an unset attribute falls
            // back to grey 0x373737.
            TypedArray arr = getAdapter().getContext().obtainStyledAttributes(R.styleable.DashboardAttrs);
            if (pnlInfo.PnL == 0)
                Pl.setTextColor(arr.getColor(R.styleable.DashboardAttrs_dashboardZeroColor,Color.rgb(0x37,0x37,0x37)));
            else if (pnlInfo.PnL > 0)
                Pl.setTextColor(arr.getColor(R.styleable.DashboardAttrs_dashboardProfitColor,Color.rgb(0x37,0x37,0x37)));
            else
                Pl.setTextColor(arr.getColor(R.styleable.DashboardAttrs_dashboardLossColor,Color.rgb(0x37,0x37,0x37)));
            arr.recycle();
        }
        else
        {
            Pl.setText("");
        }
        // Passes the adapter's current change field, although this class's updateChangeField does
        // not read it.
        updateChangeField(getAdapter().getCurrentChangeField());
    }

    @Override
    public void onEmptyPriceAttach()
    {
        super.onEmptyPriceAttach();
        Pl.setText(null);
        // Also removes any background so a reused row shows no earlier styling.
        Pl.setBackgroundDrawable(null);
        clearAdditionalViewsText(true);
    }

    @Override
    public void onDataAttach(OpenPositionsAdapterDTO b)
    {
        super.onDataAttach(b);

        Count.setText(Common.decimalFormat(b.getQuantity()));
        // A null direction leaves the previous Type text in place, and any value other than "buy"
        // shows sell.
        if (b.getDirection() != null)
            Type.setText(b.getDirection().equals("buy")
                         ? R.string.buy
                         : R.string.sell);
    }

    @Override
    public void onEmptyDataAttach()
    {
        super.onEmptyDataAttach();
        Count.setText(null);
        Type.setText(null);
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

    /**
     * Returns true whenever position data is attached, whatever field is passed.
     */
    @Override
    public boolean updateChangeField(ChangeField field)
    {

        OpenPositionsAdapterDTO data = getAttachedData();

        if (data == null)
        {
            return false;
        }

        haveAdditionalViews();

        return true;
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
        // The profit or loss view is what this row offers as its change view.
        return Pl;
    }

    @Override
    public List<IView> getActiveElements()
    {
        return mActiveElements;
    }

    @Override
    public void onClick(View buttonView)
    {
        OpenPositionsAdapterDTO item = getAttachedData();
        if (item == null)
        {
            return;
        }

        // Only the close button is handled, and taps from other views are ignored.
        if (buttonView.getId() == R.id.positionCellCloseButton)
        {
            // phone-only market
            if (Common.MARKET_STATUS_PHONE_ONLY == item.getMarketStatusSummary())
            {
                ActivityHelper.requestCustomerServiceDialing(getAdapter().getContext());
            }
            else
            {
                // A multidirectional position opens nothing.
                if (!item.isMultidirection())
                {
                    // Starts the analyzer entry for a single position load just before the
                    // activity is launched.
                    AppAnalyzer.start(AppAnalyzer.KEY_SINGLE_POSITION_LOAD);
                    Intent intent = new Intent(getContext(),PositionActivity.class);
                    intent.putExtra("com.garvatix.ifx.intent_extra.position_bean",item);
                    // When trading is not enabled for this position, the activity gets the
                    // close-disabled flag; otherwise it gets the close-action flag.
                    if (!Controller.getInstance().isTradeEnabled(item))
                    {
                        intent.putExtra("com.garvatix.ifx.intent_extra.position_activity_close_disabled",true);
                    }
                    else
                    {
                        intent.putExtra("com.garvatix.ifx.intent_extra.position_activity_close_action",true);
                    }
                    intent.putExtra("com.garvatix.ifx.intent_extra.trade_origin","PositionsList Activity");
                    intent.putExtra("com.garvatix.ifx.intent_extra.market_info",getMarket());
                    // Launches with the holder's own context, while the phone-only branch uses the
                    // adapter's context.
                    getContext().startActivity(intent);
                }
            }
        }
    }

}
