/*
 * Binds one market row in a list: market name, buy and sell prices, a swappable change field, a
 * status overlay and a trade or call button. The base holder keeps the attached market and price.
 * Attaching a market sets the title and zoom. Attaching a price fills the prices, rebuilds the
 * change fields through updateChangeField, and then hands status, directions and change direction
 * to the adapter's status selector for styling. Clicks on the buy, sell or action views all land
 * in onClick, which either dials support or forwards to the adapter's spread listener.
 */
package com.garvatix.ifx.activity.recycle.holders;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.recycle.base.BaseMarketAdapter;
import com.garvatix.ifx.adapter.ChangeField;
import com.garvatix.ifx.adapter.IMarketViewHolder;
import com.garvatix.ifx.adapter.ImageViewWrapper;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.ClickButton;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;
import com.garvatix.ifx.view.SwappingFlatPriceView;
import com.garvatix.ifx.view.TextViewWrapper;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class MarketPlainHolder<AdapterType extends BaseMarketAdapter> extends BaseMarketViewHolder<ApiMarketInformationDTO, AdapterType> implements IMarketViewHolder, View.OnClickListener
{
    public final TextView  Title;
    public final ImageView DirectionArrow;
    public final ImageView PhoneOverlay;
    public final FlatPriceView Sell;
    public final FlatPriceView Buy;
    public final SwappingFlatPriceView Swapping;
    public final ClickButton ActionButton;

    public TextView ActionLabel;
    public View     ActionSection;
    public View     PriceSection;



    /**
     * Looks up all row widgets by id and registers this holder as the click listener for both
     * price views and the action button, so one onClick serves all three.
     */
    public MarketPlainHolder(View itemView, AdapterType adapter)
    {
        super(itemView, adapter);

        Title = (TextView) itemView.findViewById(R.id.label);
        DirectionArrow = (ImageView) itemView.findViewById(R.id.price_direction_arrow);
        PhoneOverlay = (ImageView) itemView.findViewById(R.id.PhoneImageOverlay);
        Sell = (FlatPriceView) itemView.findViewById(R.id.MarketsListRowDetailsLabelSell);
        Buy = (FlatPriceView) itemView.findViewById(R.id.MarketsListRowDetailsLabelBuy);
        Swapping = (SwappingFlatPriceView) itemView.findViewById(R.id.MarketsListRowDetailsLabelChange);
        ActionButton = (ClickButton) itemView.findViewById(R.id.TradeButton);

        Buy.setOnClickListener(this);
        Sell.setOnClickListener(this);
        ActionButton.setOnClickListener(this);
        Container.setPressed(false);
        ActionButton.setPressed(false);

        // Links focus so that moving left from the row reaches the action button, and moving right
        // from the button returns to the row.
        Container.setNextFocusLeftId(ActionButton.getId());
        ActionButton.setNextFocusRightId(Container.getId());
    }

    /**
     * Lazily creates the action section at most once per holder. Inflating a ViewStub replaces it
     * in the hierarchy, so the later lookups find the inflated views. If no stub exists, the
     * lookups still run in case the layout already holds the section; otherwise ActionSection
     * stays null and the next call tries again.
     */
    public void inflateActionSection()
    {
        if (null == ActionSection)
        {
            ViewStub impl = (ViewStub) itemView.findViewById(R.id.action_section_stub);

            if (null != impl)
            {
                impl.inflate();
            }

            ActionSection = itemView.findViewById(R.id.actionSection);
            ActionLabel = (TextView) itemView.findViewById(R.id.actionLabel);
        }
    }

    @Override
    public void onMarketAttach(ApiMarketInformationDTO market)
    {
        super.onMarketAttach(market);

        Title.setText(market.getName());
        Sell.setUseZoom(isUseZoom());
        // Zoom is reapplied on every market attach, because a holder keeps its views across
        // attaches.
        Buy.setUseZoom(isUseZoom());

    }

    @Override
    public void onEmptyMarketAttach()
    {
        super.onEmptyMarketAttach();

        // Clearing the title is the only extra step; the price views are cleared separately in
        // onEmptyPriceAttach.
        Title.setText(null);
    }

    @Override
    public void onPriceAttach(StreamingPriceDTO price)
    {
        super.onPriceAttach(price);

        boolean changeFieldUpdated;
        // Values of -1 mark a missing price. One present side and non-negative decimal places are
        // enough: for example, bid 1.2345, offer -1 and four decimals still take this branch,
        // passing -1 for the buy view.
        if (
                (price.getOffer() > -1 || price.getBid() > -1)
                        && getDecimalPlaces() >= 0
               )
        {
            Common.applyPriceToView(price.getOffer(), Buy, getDecimalPlaces());
            Common.applyPriceToView(price.getBid(), Sell, getDecimalPlaces());
            // The result tells whether a colored change value was produced; it later decides
            // whether a change direction is passed to the status style.
            changeFieldUpdated = updateChangeField(getAdapter().getCurrentChangeField());
        }
        else
        {
            // reset labels
            Common.applyPriceToView(-1, Buy, 0);
            // The -1 marker is applied with 0 decimal places; the additional views are cleared and
            // no colored change is reported.
            Common.applyPriceToView(-1, Sell, 0);
            clearAdditionalViewsText(true);
            changeFieldUpdated = false;
        }

        // Status 2 turns the button into a call button, enabled only when a support phone number
        // is set. Statuses 1, 3 and 4 show the selector's status icon and blank and disable the
        // button. Any other status shows the trade button.
        if (price.getStatusSummary() == 2)
        {
            PhoneOverlay.setVisibility(ImageView.GONE);
            ActionButton.setText(R.string.call);
            ActionButton.setEnabled(!TextUtils.isEmpty(Controller.getInstance().getSupportPhone()));
            ActionButton.setClickable(true);
        }
        else if (price.getStatusSummary() == 4 || price.getStatusSummary() == 3 || price.getStatusSummary() == 1)
        {
            PhoneOverlay.setImageResource(getAdapter().getStatusSelector().getMarketStatusDefaultIconId(price.getStatusSummary()));
            PhoneOverlay.setVisibility(ImageView.VISIBLE);
            ActionButton.setText("");
            ActionButton.setEnabled(false);
            ActionButton.setClickable(false);
        }
        else
        {
            PhoneOverlay.setVisibility(ImageView.GONE);
            ActionButton.setClickable(true);
            ActionButton.setEnabled(true);
            ActionButton.setText(R.string.trade);
        }

        // The change direction is passed only when updateChangeField reported a colored update;
        // otherwise 0 is sent.
        getAdapter().getStatusSelector().applyMarketStatusStyle(this,
                                                                price.getStatusSummary(),
                                                                price.getDirection(),
                                                                price.getBidDirection(),
                                                                price.getOfferDirection(),
                                                                changeFieldUpdated ? getChangeDirection(price, isOptionMarket()) : 0,
                                                                0);

    }

    @Override
    public void onEmptyPriceAttach()
    {
        super.onEmptyPriceAttach();

        Buy.setText(null);
        Sell.setText(null);
        clearAdditionalViewsText(true);
    }


    /**
     * Writes every field from the change field holder. The field matching nextField goes to the
     * Swapping view, which is retagged with that id if needed; the others go to their additional
     * views when those exist. Fields with no view are skipped. Returns false when there is no
     * price.
     */
    @Override
    public boolean updateChangeField(ChangeField nextField)
    {
        StreamingPriceDTO price = getPrice();
        if (null != price)
        {
            boolean no_fields = !haveAdditionalViews();
            for (ChangeField chf : getChangeFieldHolder().fields())
            {
                boolean colorUpdate = false;
                ITextView view;
                
                if (chf.id() == nextField.id())
                {
                    //
                    // Switchable field
                    //
                    view = Swapping;
                    // Retags only when the id differs; the null check covers layouts without this
                    // view.
                    if (null != Swapping && Swapping.getFieldId() != nextField.id()) Swapping.setFieldId(nextField.id());
                }
                else
                {
                    view = getAdditionalView(chf.id());
                }
                
                if (null != view)
                {
                    switch (chf.id())
                    {
                        case (R.id.ChangeField_change):
                            if (isOptionMarket())
                            {
                                // Option markets show the delta in place of the change, or empty
                                // text if the delta is null.
                                view.setText(null != price.getDelta() ? Common.roundPrice(price.getDelta(), getDecimalPlaces()) : "");
                            }
                            else
                            {
                                view.setText(Common.roundPrice(price.getChange(), getDecimalPlaces()));
                            }
                            colorUpdate = true;
                            break;

                        case (R.id.ChangeField_change_percent):
                            if (isOptionMarket())
                            {
                                // Option markets show implied volatility in parentheses here, or
                                // empty text if it is null.
                                view.setText(null != price.getImpliedVolatility() ? "(" + Common.formatPercents(price.getImpliedVolatility(), 2, 2) + ")" : "");
                            }
                            else
                            {
                                // Example: change 2 and price 102 give 2 / 100 * 100 = 2.00%. If
                                // price minus change is 0, double division yields infinity or NaN
                                // rather than throwing.
                                double pctch = (price.getChange() / (price.getPrice() - price.getChange())) * 100.d;
                                view.setText(Common.formatPercents(pctch, 2, 2));
                            }
                            colorUpdate = true;
                            break;

                        case (R.id.ChangeField_high):
                            view.setText(Common.roundPrice(price.getHigh(), getDecimalPlaces()));
                            break;

                        case (R.id.ChangeField_low):
                            view.setText(Common.roundPrice(price.getLow(), getDecimalPlaces()));
                            break;

                        case (R.id.ChangeField_spread):
                            view.setText(Common.calculateSpread(getMarket(), price));
                            break;

                        case (R.id.ChangeField_update):
                            if (null == price.getTickDate()) view.setText("");
                            else
                            {
                                Date now = new Date();
                                Date tickDate = price.getTickDate();

                                // older ticks from another day show the date, otherwise the time
                                if (now.after(tickDate) &&
                                        (now.getYear() != tickDate.getYear() ||
                                                now.getMonth() != tickDate.getMonth() ||
                                                now.getDate() != tickDate.getDate()))
                                {
                                    view.setText(Common.formatDate(price.getTickDate(), getAdapter().getContext()));
                                }
                                else view.setText(Common.formatTimeWithSeconds(price.getTickDate(), getAdapter().getContext()));
                            }
                            break;
                    }

                    // without additional views only the first shown field decides the result
                    if (no_fields)
                    {
                        // When additional views are present, each change or percent view is
                        // colored below and the loop goes on, so the method then ends with false.
                        return colorUpdate;
                    }

                    // detect color update or only universal "hint" update
                    if (colorUpdate)
                    {
                        // Colors follow the sign of the change, or of the delta for option
                        // markets, together with the market status.
                        getAdapter().getStatusSelector().applyPriceColor(view, price.getStatusSummary(), getChangeDirection(price, isOptionMarket()));
                    }
                }
            }
        }

        return false;
    }

    //
    // IView
    //
    @Override
    public IImageView getMarketStatusIconView()
    {
        return new ImageViewWrapper(DirectionArrow);
    }

    @Override
    public ITextView getMarketNameView()
    {
        return new TextViewWrapper(Title);
    }

    @Override
    public ITextView getPriceView()
    {
        return Sell;
    }

    @Override
    public ITextView getAdditionalPriceView()
    {
        return Buy;
    }

    @Override
    public ITextView getChangeView()
    {
        return Swapping;
    }

    /**
     * Built on the first request and then reused, so every caller gets the same list, holding only
     * the action button.
     */
    private LinkedList<IView> mActiveElements;
    @Override
    public List<IView> getActiveElements()
    {
        if (null == mActiveElements)
        {
            mActiveElements = new LinkedList<IView>();
            mActiveElements.add(ActionButton);
        }
        return mActiveElements;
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
                    // The clicked view's id picks the callback: the sell label calls onSellClick,
                    // the buy label calls onBuyClick, and any other view, such as the action
                    // button, calls onTradeClick.
                    if (v.getId() == R.id.MarketsListRowDetailsLabelSell)
                    {
                        getAdapter().getOnSpreadButtonClickListener().onSellClick(v, getMarket(), getAdapterPosition(), getId(), price);
                    }
                    else if (v.getId() == R.id.MarketsListRowDetailsLabelBuy)
                    {
                        getAdapter().getOnSpreadButtonClickListener().onBuyClick(v, getMarket(), getAdapterPosition(), getId(), price);
                    }
                    else
                    {
                        getAdapter().getOnSpreadButtonClickListener().onTradeClick(v, getMarket(), getAdapterPosition(), getId(), price);
                    }
                }
            }
        }

    }

    /**
     * Maps a value to 1, -1 or 0 with a tolerance of Common.EPS, using the delta for option
     * markets and treating a null delta as 0. Example: a change of -0.5 gives -1 as long as EPS is
     * below 0.5, while a change within EPS of zero gives 0.
     */
    private int getChangeDirection(StreamingPriceDTO price, boolean useDelta)
    {
        double val = price.getChange();
        if (useDelta)
        {
            val = (null != price.getDelta() ? price.getDelta() : 0);
        }
        return (val > Common.EPS)
                ? 1 :
                (val < -Common.EPS)
                        ? -1
                        : 0;
    }

}
