/*
 * Binds one market row of a dashboard list: the constructor finds the title, sell, buy, change and
 * percent views and three direction arrows, and reads icon ids and colours from the theme once.
 * Attaching a market fills the title and zoom flags. Each streaming price then writes bid and
 * offer, fills Change and Percent in option or plain form, and sets the arrows and one shared text
 * colour from the status summary and direction. Taps on Sell or Buy go to the adapter's
 * spread-button listener, except in status 2, which starts customer service dialing. The action
 * section is a view stub that is inflated only when asked for.
 */
package com.garvatix.ifx.activity.recycle.holders;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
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
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;
import com.garvatix.ifx.view.TextViewWrapper;

import java.util.LinkedList;
import java.util.List;

public class DashboardMarketPlainHolder<AdapterType extends BaseMarketAdapter> extends
        BaseMarketViewHolder<ApiMarketInformationDTO, AdapterType> implements IMarketViewHolder,
        View.OnClickListener
{

    public final TextView Title;
    public final ImageView DirectionArrow;
    public final ImageView SellDirectionArrow;
    public final ImageView BuyDirectionArrow;
    public final FlatPriceView Sell;
    public final FlatPriceView Buy;
    public final FlatPriceView Change;
    // latestChange / (latestChange + priceMid) * 100
    public final TextView Percent;
    /**
     * Main-arrow icon ids, one for each branch of getMarketStatusIconId; an id is 0 when the theme
     * leaves it unset.
     */
    protected final int marketIconNormalChangeUp;
    protected final int marketIconNormalChangeDown;
    protected final int marketIconClosed;
    protected final int marketIconSuspended;
    protected final int marketIconPhoneOnly;
    protected final int marketIconIndicativeChangeUp;
    protected final int marketIconIndicativeChangeDown;
    private final int marketIconNormalChangeUndefine;
    /**
     * The text colours that applyTextColor chooses from for all four value views.
     */
    private final int colorChangeUp;
    private final int colorChangeDown;
    private final int colorUndefine;
    

    /**
     * Slim arrow ids used by getSellBuyStatusIconId for the buy and sell arrows.
     */
    private final int marketArrowIconSlimChangeUp;
    private final int marketArrowIconSlimChangeDown;
    private final int marketArrowIconNormalChangeUndefine;
    /**
     * Tells applyStatusIcon which lookup to use; any other value leaves the image unchanged.
     */
    private static final int MODE_FULL_ARROW = 1;
    private static final int MODE_SLIM_ARROW = 2;
    public View PriceSection;
    /**
     * Null until inflateActionSection runs, and that null is what the method checks to know it has
     * not run yet.
     */
    public View ActionSection;
    public TextView ActionLabel;
    /**
     * Created lazily by getActiveElements and never filled in this class.
     */
    private LinkedList<IView> mActiveElements;

    /**
     * Every themed value is read here, once per holder, so binding a price never reads the theme
     * again.
     */
    public DashboardMarketPlainHolder(View view,AdapterType adapter)
    {
        super(view,adapter);
        Title = (TextView) view.findViewById(R.id.label);
        DirectionArrow = (ImageView) view.findViewById(R.id.price_direction_arrow);
        SellDirectionArrow = (ImageView) view.findViewById(R.id.sell_price_direction_arrow);
        BuyDirectionArrow = (ImageView) view.findViewById(R.id.buy_price_direction_arrow);
        Sell = (FlatPriceView) view.findViewById(R.id.MarketsListRowDetailsLabelSell);
        Buy = (FlatPriceView) view.findViewById(R.id.MarketsListRowDetailsLabelBuy);
        Change = (FlatPriceView) view.findViewById(R.id.MarketsListRowDetailsLabelChange);
        Percent = (TextView) view.findViewById(R.id.MarketsListRowDetailsLabelPercentage);

        // An attribute the theme leaves unset gives resource id 0, and an unset colour falls back
        // to grey 0x373737.
        TypedArray attribArray = getContext().obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        //application arrows
        marketArrowIconSlimChangeUp = attribArray.getResourceId(R.styleable.TradeStyledAttrs_marketArrowSlimChangeUp, 0);
        marketArrowIconSlimChangeDown = attribArray.getResourceId(R.styleable.TradeStyledAttrs_marketArrowSlimChangeDown,0 );
        marketArrowIconNormalChangeUndefine = attribArray.getResourceId(R.styleable.TradeStyledAttrs_marketArrowNormalChangeUndefined,0 );
        //application icon
        marketIconNormalChangeUp = attribArray.getResourceId(R.styleable.TradeStyledAttrs_marketArrowNormalChangeUp, 0);
        marketIconNormalChangeDown = attribArray.getResourceId(R.styleable.TradeStyledAttrs_marketArrowNormalChangeDown,0 );
        marketIconClosed = attribArray.getResourceId(R.styleable.TradeStyledAttrs_marketIconClosed, 0);
        marketIconSuspended = attribArray.getResourceId(R.styleable.TradeStyledAttrs_marketIconSuspended,0 );
        marketIconPhoneOnly = attribArray.getResourceId(R.styleable.TradeStyledAttrs_marketIconPhoneOnly,0 );
        marketIconIndicativeChangeUp = attribArray.getResourceId(R.styleable.TradeStyledAttrs_marketIconIndicativeChangeUp,0 );
        marketIconIndicativeChangeDown = attribArray.getResourceId(R.styleable.TradeStyledAttrs_marketIconIndicativeChangeDown, 0);
        marketIconNormalChangeUndefine = attribArray.getResourceId(R.styleable.TradeStyledAttrs_marketIconNormalChangeUndefined,0 );
        //colors
        colorChangeUp = attribArray.getColor(R.styleable.TradeStyledAttrs_colorChangeUp, Color.rgb(0x37, 0x37, 0x37));
        colorChangeDown = attribArray.getColor(R.styleable.TradeStyledAttrs_colorChangeDown, Color.rgb(0x37, 0x37, 0x37));
        colorUndefine = attribArray.getColor(R.styleable.TradeStyledAttrs_colorChangeUndefined, Color.rgb(0x37, 0x37, 0x37));

        // Must come after the last read, because a recycled TypedArray can no longer be read.
        attribArray.recycle();

        // Only Buy and Sell are registered here; onClick tells them apart by view id.
        Buy.setOnClickListener(this);
        Sell.setOnClickListener(this);

        Container.setPressed(false);
    }

    // inflated only once, on the first call
    public void inflateActionSection()
    {
        if (ActionSection != null)
            return;

        ViewStub actionSectionStub = (ViewStub) itemView.findViewById(R.id.action_section_stub);

	// Once inflated, the stub is replaced in the hierarchy and findViewById returns null for it,
	// so the lookups below still run and find the inflated views.
	if (actionSectionStub != null)
	{
	    actionSectionStub.inflate();
	}

	ActionSection = itemView.findViewById(R.id.actionSection);
	ActionLabel = (TextView) itemView.findViewById(R.id.actionLabel);
    }

    @Override
    public void onMarketAttach(ApiMarketInformationDTO market)
    {
        super.onMarketAttach(market);
        Title.setText(market.getName());

        // Zoom is set again on every attach because a holder is reused across markets.
        Sell.setUseZoom(isUseZoom());
        Buy.setUseZoom(isUseZoom());
    }

    @Override
    public void onEmptyMarketAttach()
    {
        super.onEmptyMarketAttach();
        // Clears the title so a reused row does not show the previous market's name.
        Title.setText(null);
    }

    @Override
    public void onPriceAttach(StreamingPriceDTO price)
    {
        super.onPriceAttach(price);
        // Becomes true only when at least one side has a price above -1 and the decimal places are
        // known, and it decides whether Change and Percent are filled.
        boolean pricesShown = false;

        // A value of -1 means no price on that side, and one side is enough; the other side is
        // still written as given, so an offer of 1.2345 with a bid of -1 sends -1 to Sell.
        if (price.getOffer() > -1 || price.getBid() > -1)
        {
            // Negative decimal places blank both prices, the same way the no-price branch does.
            if (getDecimalPlaces() < 0)
            {
                Common.applyPriceToView(-1.0, Buy, 0);
                Common.applyPriceToView(-1.0, Sell, 0);
                clearAdditionalViewsText(true);
            }
            else
            {
                Common.applyPriceToView(price.getOffer(), Buy, getDecimalPlaces());
                Common.applyPriceToView(price.getBid(), Sell, getDecimalPlaces());
                pricesShown = true;
            }
        }
        else
        {
            Common.applyPriceToView(-1.0, Buy, 0);
            Common.applyPriceToView(-1.0, Sell, 0);
            clearAdditionalViewsText(true);
        }

        // Option markets show delta in Change and implied volatility in Percent, leaving a field
        // empty when its value is null. Other markets show the bracketed change and a computed
        // percentage. Without shown prices both fields stay cleared.
        if (pricesShown)
        {
            if (isOptionMarket())
            {
                // The option delta is rounded to the market's decimal places and shown without
                // brackets.
                Change.setText(price.getDelta() != null ? Common.roundPrice(price.getDelta().doubleValue(), getDecimalPlaces()) : "");
            }
            else
            {
                // A non-option change is wrapped in brackets, unlike the option delta above.
                Change.setText("(" + Common.roundPrice(price.getChange(), getDecimalPlaces()) + ")");
            }

            if (isOptionMarket())
            {
                if (price.getImpliedVolatility() != null)
                {
                    // Implied volatility is bracketed and formatted with the same formatPercents
                    // arguments as the plain percentage.
                    Percent.setText("(" + Common.formatPercents(price.getImpliedVolatility().doubleValue(), 2, 2) + ")");
                }
                else
                {
                    Percent.setText("");
                }

            }
            else
            {
                // For example, a change of 2.0 to a mid of 102.0 gives 2 / 100 * 100 = 2.00.
                double latestChange = price.getChange();
                double priceMid = price.getPrice();

                // When the mid equals the change, the divisor is 0 and the double division gives
                // Infinity or NaN instead of throwing.
                Percent.setText(Common.formatPercents(latestChange / (priceMid - latestChange) * 100.0, 2, 2));
            }
        }
        else
        {
            Change.setText("");
            Percent.setText("");
        }

        // Icons and colours are updated even when prices were blanked, so an unpriced row still
        // shows its status.
        applyStatusIcon(getMarketStatusIconView(),price.getStatusSummary(),price.getDirection(), MODE_FULL_ARROW);
        applyStatusIcon(getSellStatusIconView(),price.getStatusSummary(),price.getDirection(),MODE_SLIM_ARROW);
        applyStatusIcon(getBuyStatusIconView(),price.getStatusSummary(), price.getDirection(),MODE_SLIM_ARROW);
        applyTextColor(price.getStatusSummary(), price.getDirection());
    }

    /**
     * Only summary 0 uses direction colours: above 0 takes the up colour, and 0 or below takes the
     * down colour. Every other summary, listed or not, takes colorUndefine.
     */
    public void applyTextColor(int summaryStatus, int arrowDirection)
    {
        int color;
        switch (summaryStatus)
        {
            case 0:
                if (arrowDirection > 0)
                {
                    color = colorChangeUp;
                }
                else
                {
                    color = colorChangeDown;
                }
                break;
            case 1:
                color = colorUndefine;
                break;
            case 2:
                color = colorUndefine;
                break;
            case 3:
                color = colorUndefine;
                break;
            case 4:
                color = colorUndefine;
                break;
            default:
                color = colorUndefine;
                break;
        }
        Buy.setTextColor(color);
        Sell.setTextColor(color);
        Change.setTextColor(color);
        Percent.setTextColor(color);
    }

    /**
     * With summary 0, a direction above 0 gives the slim up arrow and 0 or below gives the slim
     * down arrow; any other summary gives the undefined arrow.
     */
    private int getSellBuyStatusIconId(int stateSummary,int priceDirection) /*for Buy Sell Label Resource <B> <S> */
    {
        switch (stateSummary)
        {
            case 0:
                if (priceDirection > 0)
                {
                    return marketArrowIconSlimChangeUp;
                }
                else
                {
                    return marketArrowIconSlimChangeDown;
                }
            default:

                return marketArrowIconNormalChangeUndefine;
        }
    }

    /**
     * For example, summary 1 with direction 0 returns the indicative down icon, the same as a
     * negative direction. Summaries 2, 3 and 4 ignore direction and give the phone-only, suspended
     * and closed icons, and any other summary gives the undefined icon.
     */
    private int getMarketStatusIconId(int summaryStatus, int arrowDirection) /*for Main Direction Arrow */
    {
        switch (summaryStatus)
        {
            case 0:
                if (arrowDirection > 0)
                {
                    return marketIconNormalChangeUp;
                }
                else
                {
                    return marketIconNormalChangeDown;
                }
            case 1:
            {
                if (arrowDirection > 0)
                {
                    return marketIconIndicativeChangeUp;
                }
                else if (arrowDirection < 0)
                {
                    return marketIconIndicativeChangeDown;
                }
                else
                {
                    return marketIconIndicativeChangeDown;
                }
            }
            case 2:
            {
                return marketIconPhoneOnly;
            }
            case 3:
            {
                return marketIconSuspended;
            }
            case 4:
            {
                return marketIconClosed;
            }
            default:
                return marketIconNormalChangeUndefine;
        }
    }

    private void applyStatusIcon(IImageView view,int summaryStatus,int arrowDirection,int mode)
    {
        // The getters in this class always return a wrapper, so a null here can only come from an
        // override.
        if (view == null){
            // nothing to do
            return;
        }
        switch (mode)
        {
            case MODE_SLIM_ARROW:
                view.setImageResource(getSellBuyStatusIconId( summaryStatus, arrowDirection));
                break;
            case MODE_FULL_ARROW:
                view.setImageResource(getMarketStatusIconId( summaryStatus, arrowDirection));
                break;
        }
    }

    @Override
    public void onEmptyPriceAttach()
    {
        super.onEmptyPriceAttach();
        // Only the two prices are cleared here; the other value views are left to
        // clearAdditionalViewsText.
        Buy.setText(null);
        Sell.setText(null);
        clearAdditionalViewsText(true);
    }

    @Override
    public IImageView getMarketStatusIconView()
    {
        // Each call wraps the same ImageView in a new wrapper object.
        return new ImageViewWrapper(DirectionArrow);
    }

    public IImageView getSellStatusIconView()
    {
        return new ImageViewWrapper(SellDirectionArrow);
    }

    public IImageView getBuyStatusIconView()
    {
        return new ImageViewWrapper(BuyDirectionArrow);
    }

    @Override
    public ITextView getMarketNameView()
    {
        return new TextViewWrapper(Title);
    }

    @Override
    public ITextView getPriceView()
    {
        // Sell is offered as the main price and Buy as the additional price.
        return Sell;
    }

    @Override
    public ITextView getAdditionalPriceView()
    {
        return Buy;
    }

    @Override
    public List<IView> getActiveElements()
    {
        if (mActiveElements == null)
        {
            mActiveElements = new LinkedList<IView>();
        }
        return mActiveElements;
    }

    private int getChangeDirection(StreamingPriceDTO price,boolean fromDelta)
    {
        double sourceValue = price.getChange();
        if (fromDelta)
        {
            // With fromDelta, a null delta counts as 0, and the result is 1, -1 or 0 around a dead
            // band of Common.EPS.
            sourceValue = price.getDelta() != null ? price.getDelta().doubleValue() : 0;
        }

        return sourceValue > Common.EPS ? 1 : sourceValue < -Common.EPS ? -1 : 0;
    }

    @Override
    public ITextView getChangeView()
    {
        // Change is written directly in onPriceAttach, so no change view is offered and switching
        // the change field is not handled.
        return null;
    }

    @Override
    public boolean updateChangeField(ChangeField field)
    {
        return false;
    }

    @Override
    public void onClick(View buttonView)
    {
        // Null before any price has been attached, and then the tap is ignored.
        StreamingPriceDTO currentPrice = getPrice();
        Context ctx = buttonView.getContext();

        if (currentPrice == null || ctx == null)
        {
            return;
        }

         // phone-only market
         if (currentPrice.getStatusSummary() == 2)
         {
            // The return keeps the spread listener from firing for this market.
            ActivityHelper.requestCustomerServiceDialing(ctx);
            return;
         }

        // Without a listener, a tap on Buy or Sell does nothing.
        if (getAdapter().getOnSpreadButtonClickListener() != null)
        {
            if (buttonView.getId() == R.id.MarketsListRowDetailsLabelSell)
            {
                // Passes the market, adapter position, holder id and current price, so the
                // listener acts on the price that was shown when the tap happened.
                getAdapter().getOnSpreadButtonClickListener().onSellClick(buttonView, getMarket(),getAdapterPosition(), getId(), currentPrice);
            }
            else if (buttonView.getId() == R.id.MarketsListRowDetailsLabelBuy)
            {
                getAdapter().getOnSpreadButtonClickListener().onBuyClick(buttonView, getMarket(),getAdapterPosition(), getId(), currentPrice);
            }
            else
            {
                getAdapter().getOnSpreadButtonClickListener().onTradeClick(buttonView, getMarket(),getAdapterPosition(), getId(), currentPrice);
            }
        }
    }
}
