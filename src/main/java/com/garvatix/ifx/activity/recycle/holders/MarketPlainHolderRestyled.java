/*
 * Binds one market row of a list. The constructor looks up the row's views and reads the theme's
 * icon and colour attributes once. After that, attach callbacks called through the base holder
 * fill the views: onMarketAttach sets the name and zoom, and onPriceAttach writes the buy and sell
 * prices, spread, change and percent text, picks the status icons through applyStatusIcon, and
 * colours the change text. The empty callbacks clear the same text views. Taps on the sell and buy
 * buttons go to onClick, which either asks to dial customer service or hands the market, position
 * and current price to the adapter's spread button listener.
 */
package com.garvatix.ifx.activity.recycle.holders;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.IdRes;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.recycle.base.BaseMarketAdapter;
import com.garvatix.ifx.adapter.IMarketViewHolder;
import com.garvatix.ifx.adapter.ImageViewWrapper;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;
import com.garvatix.ifx.view.TextViewEx;
import com.garvatix.ifx.view.TextViewWrapper;

import java.util.LinkedList;
import java.util.List;

/**
 * AdapterType lets a subclass get its own adapter type back from getAdapter, as the search holder
 * does when it calls subscription methods.
 */
public class MarketPlainHolderRestyled<AdapterType extends BaseMarketAdapter> extends BaseMarketViewHolder<ApiMarketInformationDTO, AdapterType>
        implements IMarketViewHolder, View.OnClickListener {

    public final TextView Title;
    public final ImageView SellDirectionArrow;
    public final ImageView BuyDirectionArrow;
    public final ImageView SellIndicator;
    public final ImageView BuyIndicator;
    private final TextView SellPriceLabel;
    private final TextView BuyPriceLabel;
    public final FlatPriceView Sell;
    public final FlatPriceView Buy;
    private final View SellBtn;
    private final View BuyBtn;
    /**
     * These are slim arrow drawables for each side's own bid or offer direction, read from the
     * theme. Each is 0 when the theme does not define its attribute.
     */
    private final int marketArrowIconSlimChangeUp;
    private final int marketArrowIconSlimChangeDown;
    private final int marketArrowIconNormalChangeUndefine;
    /**
     * The mode picks the rule in applyStatusIcon. Full arrow is for the market-wide direction and
     * slim arrow is for one side. The two status modes pick the side icon and also set that side's
     * indicator background and price label.
     */
    private static final int MODE_FULL_ARROW = 1;
    private static final int MODE_SLIM_ARROW = 2;
    private static final int MODE_STATUS_SELL = 3;
    private static final int MODE_STATUS_BUY = 4;

    public ImageView ActionButton;

    public TextView ActionLabelBuy;
    public TextView ActionLabelSell;
    public View ActionSectionBuy;
    public View ActionSectionSell;
    public View PriceSectionBuy;
    public View PriceSectionSell;
    private LinkedList<IView> mActiveElements;

    // status icons
    protected final int marketIconNormalChangeUp;
    protected final int marketIconNormalChangeDown;
    protected final int marketIconClosed;
    protected final int marketIconSuspended;
    protected final int marketIconPhoneOnly;
    protected final int marketIconIndicativeChangeUp;
    protected final int marketIconIndicativeChangeDown;
    private final int marketIconNormalChangeUndefine;

    public final ImageView DirectionArrow;

    protected final TextViewEx SpreadTextView;

    /**
     * These are the change text colours from the theme, each -1 when its attribute is missing. All
     * three are chosen between in onPriceAttach.
     */
    private int valueUpColour;
    private int valueDownColour;
    private int valueSteadyColour;

    protected final TextViewEx ChangeTextView;
    protected final TextViewEx ChangePercentsTextView;

    public MarketPlainHolderRestyled(View itemView, AdapterType adapter) {
        super(itemView, adapter);

        Title = (TextView) itemView.findViewById(R.id.label);

        SellDirectionArrow = (ImageView) itemView.findViewById(R.id.sell_price_direction_arrow);
        BuyDirectionArrow = (ImageView) itemView.findViewById(R.id.buy_price_direction_arrow);

        SellIndicator = (ImageView) itemView.findViewById(R.id.sell_indicator);
        BuyIndicator = (ImageView) itemView.findViewById(R.id.buy_indicator);

        SellPriceLabel = (TextView) itemView.findViewById(R.id.SellPriceLabel);
        BuyPriceLabel = (TextView) itemView.findViewById(R.id.BuyPriceLabel);

        Sell = (FlatPriceView) itemView.findViewById(R.id.MarketsListRowDetailsLabelSell);
        Buy = (FlatPriceView) itemView.findViewById(R.id.MarketsListRowDetailsLabelBuy);

        SellBtn = itemView.findViewById(R.id.sell_button);
        BuyBtn = itemView.findViewById(R.id.buy_button);

        SellBtn.setOnClickListener(this);
        BuyBtn.setOnClickListener(this);


        ActionButton = (ImageView) itemView.findViewById(R.id.actionButton);


        SpreadTextView = (TextViewEx)itemView.findViewById(R.id.market_spread);
        // The attributes are resolved against the current theme. Each TypedArray is recycled right
        // after its last read, so every read has to come before recycle.
        TypedArray a = getContext().obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        marketArrowIconSlimChangeUp = a.getResourceId(R.styleable.TradeStyledAttrs_marketArrowSlimChangeUp, 0);
        marketArrowIconSlimChangeDown = a.getResourceId(R.styleable.TradeStyledAttrs_marketArrowSlimChangeDown, 0);
        marketArrowIconNormalChangeUndefine = a.getResourceId(R.styleable.TradeStyledAttrs_marketArrowNormalChangeUndefined, 0);

        marketIconNormalChangeUp = a.getResourceId(R.styleable.TradeStyledAttrs_marketArrowNormalChangeUp, 0);
        marketIconNormalChangeDown = a.getResourceId(R.styleable.TradeStyledAttrs_marketArrowNormalChangeDown, 0);
        marketIconClosed = a.getResourceId(R.styleable.TradeStyledAttrs_marketIconClosed, 0);
        marketIconSuspended = a.getResourceId(R.styleable.TradeStyledAttrs_marketIconSuspended, 0);
        marketIconPhoneOnly = a.getResourceId(R.styleable.TradeStyledAttrs_marketIconPhoneOnly, 0);

        marketIconIndicativeChangeUp = a.getResourceId(R.styleable.TradeStyledAttrs_marketIconIndicativeChangeUp, 0);
        marketIconIndicativeChangeDown = a.getResourceId(R.styleable.TradeStyledAttrs_marketIconIndicativeChangeDown, 0);
        marketIconNormalChangeUndefine = a.getResourceId(R.styleable.TradeStyledAttrs_marketIconNormalChangeUndefined, 0);
        a.recycle();

        TypedArray b = getContext().obtainStyledAttributes(R.styleable.MarketsListStyledAttrs);
        valueUpColour = b.getColor(R.styleable.MarketsListStyledAttrs_marketListValueUpColor, -1);
        valueDownColour = b.getColor(R.styleable.MarketsListStyledAttrs_marketListValueDownColor, -1);
        valueSteadyColour = b.getColor(R.styleable.MarketsListStyledAttrs_marketListValueSteadyColor, -1);
        b.recycle();
        ChangeTextView = (TextViewEx)itemView.findViewById(R.id.ChangeOnDay);
        ChangePercentsTextView = (TextViewEx)itemView.findViewById(R.id.ChangeOnDayPercents);
        DirectionArrow = (ImageView)itemView.findViewById(R.id.market_status);
    }

    @Override
    public void onMarketAttach(ApiMarketInformationDTO market) {
        super.onMarketAttach(market);
        // Stores the market so that later price updates can compute the spread and clicks can pass
        // it to the listener.
        setMarket(market);

        Title.setText(market.getName());
        Sell.setUseZoom(isUseZoom());
        Buy.setUseZoom(isUseZoom());
    }

    @Override
    public void onEmptyMarketAttach() {
        super.onEmptyMarketAttach();

        Title.setText(null);
    }

    @Override
    public void onPriceAttach(StreamingPriceDTO price) {
        super.onPriceAttach(price);

        // A price counts as valid only if at least one side is above -1 and the decimal places are
        // not negative. For example, offer 1.2345 with bid -1 and 4 places is valid, while both
        // sides at -1 is not.
        boolean validPrice = false;
        if ((price.getOffer() > -1 || price.getBid() > -1) && getDecimalPlaces() >= 0)
            validPrice = true;

        if (!validPrice)
        {
            // Both sides get -1.0, the same value the check above treats as missing, and the extra
            // views are cleared.
            Common.applyPriceToView(-1.0, Buy, 0);
            Common.applyPriceToView(-1.0, Sell, 0);
            clearAdditionalViewsText(true);
        }
        else
        {
            Common.applyPriceToView(price.getOffer(), Buy, getDecimalPlaces());
            Common.applyPriceToView(price.getBid(), Sell, getDecimalPlaces());
            // validPrice is overwritten by the adapter's change-field result. A false result
            // therefore also forces the change direction passed below to 0.
            validPrice = updateChangeField(getAdapter().getCurrentChangeField());
        }
        // The selector gets the status and all three directions. The change direction is derived
        // from the price only when validPrice is still true, and is 0 otherwise.
        getAdapter().getStatusSelector().applyMarketStatusStyle(this, price.getStatusSummary(),
                price.getDirection(), price.getBidDirection(), price.getOfferDirection(),
                (validPrice ? getChangeDirection(price, isOptionMarket()) : 0),
                0);

        SpreadTextView.setText(Common.calculateSpread(getMarket(),price));

        // Five icons come from one status. The two side indicators and labels follow the status,
        // the market arrow follows the overall direction, and each slim arrow follows its own bid
        // or offer direction.
        applyStatusIcon(getBuyIndicatorView(), price.getStatusSummary(), price.getDirection(), MODE_STATUS_BUY);
        applyStatusIcon(getSellIndicatorView(), price.getStatusSummary(), price.getDirection(), MODE_STATUS_SELL);
        applyStatusIcon(getMarketStatusIconView(), price.getStatusSummary(), price.getDirection(), MODE_FULL_ARROW);
        applyStatusIcon(getSellStatusIconView(), price.getStatusSummary(), price.getBidDirection(), MODE_SLIM_ARROW);
        applyStatusIcon(getBuyStatusIconView(), price.getStatusSummary(), price.getOfferDirection(), MODE_SLIM_ARROW);

        if (isOptionMarket()) {
            // Option markets show delta in brackets, or nothing when delta is null. Other markets
            // show the change, both rounded to the market's decimal places.
            ChangeTextView.setText(price.getDelta() != null ? "(" + Common.roundPrice(price.getDelta().doubleValue(), getDecimalPlaces()) + ")" : "");
        } else {
            ChangeTextView.setText("(" + Common.roundPrice(price.getChange(), getDecimalPlaces()) + ")");
        }

        if(isOptionMarket())
        {
            // Implied volatility takes the sign of delta: delta -0.3 with volatility 25 passes -25
            // to formatPercents. When either value is null, the text is left as it was.
            if (price.getImpliedVolatility() != null && price.getDelta() != null) {
                Double volatility = price.getDelta().doubleValue() >= 0 ? price.getImpliedVolatility().doubleValue() : - price.getImpliedVolatility().doubleValue();
                ChangePercentsTextView.setText(Common.formatPercents(volatility.doubleValue(), 2, 2));
            }
        }
        else
        {
            // Percent is change over the price it started from (price - change), times 100. For
            // example, change 2 and price 102 give 2 / 100 * 100 = 2.00.
            ChangePercentsTextView.setText(Common.formatPercents((price.getChange()/(price.getPrice()-price.getChange()))*100, 2, 2));
        }

        double val = price.getChange();
        if (isOptionMarket()) {
            val = price.getDelta() != null ? price.getDelta() : 0;
        }
        // Up needs more than 0.00001 and down less than -0.00001. So 0.000005 and -0.000005 are
        // both steady. Option markets colour by delta, and a null delta is steady.
        int changeColor = val > Common.EPS ? valueUpColour : (val < -Common.EPS ? valueDownColour : valueSteadyColour);
        ChangeTextView.setTextColor(changeColor);
        ChangePercentsTextView.setTextColor(changeColor);
    }

    /**
     * Each getter builds a new ImageViewWrapper on every call, so callers get a fresh wrapper
     * around the same view rather than a shared one.
     */
    public IImageView getSellStatusIconView() {
        return new ImageViewWrapper(SellDirectionArrow);
    }

    public IImageView getBuyStatusIconView() {
        return new ImageViewWrapper(BuyDirectionArrow);
    }


    public IImageView getSellIndicatorView() {
        return new ImageViewWrapper(SellIndicator);
    }

    public IImageView getBuyIndicatorView() {
        return new ImageViewWrapper(BuyIndicator);
    }


    /**
     * Only status 0 gets a slim up or down arrow. Direction 0 falls to down, so only a positive
     * direction shows up. Any other status gets the undefined arrow.
     */
    private int getSellBuyStatusIconId(int marketStatus, int direction) {
        switch (marketStatus) {
            default:
                return marketArrowIconNormalChangeUndefine;
            case 0:
                return  (direction > 0 ?
                        marketArrowIconSlimChangeUp :
                        marketArrowIconSlimChangeDown);
        }
    }


    /**
     * Calling this again keeps any section already inflated, because inflateActionSection inflates
     * only when the current view is null. Labels are looked up only for sections that exist.
     */
    public  void inflateActionSections()
    {
        ActionSectionSell = inflateActionSection(ActionSectionSell, R.id.action_section_stub_sell);
        if (ActionSectionSell != null) { ActionLabelSell = (TextView) ActionSectionSell.findViewById(R.id.actionLabel); }

        ActionSectionBuy = inflateActionSection(ActionSectionBuy, R.id.action_section_stub_buy);
        if (ActionSectionBuy != null) { ActionLabelBuy = (TextView) ActionSectionBuy.findViewById(R.id.actionLabel); }
    }

    /**
     * Returns currentView when it is set, otherwise inflates the stub with that id. Returns null
     * when neither is there. A ViewStub is replaced in the layout once inflated, so the returned
     * view has to be kept: a later lookup of the stub id finds nothing.
     */
    private View inflateActionSection(View currentView, @IdRes  int stubId)
    {
        View result = currentView;
        if (result == null)
        {
            ViewStub stub = (ViewStub) itemView.findViewById(stubId);
            if (stub != null) { result = stub.inflate();
            }
        }
        return result;
    }

    private void applyStatusIcon(IImageView view, int marketStatus, int direction, int mode) {

        if (view == null)
            return;

        switch (mode){
            // The status modes also write BuyIndicator or SellIndicator and the price labels
            // directly, whatever view was passed in.
            case MODE_STATUS_BUY: //indicator
                view.setImageResource(getMarketStatusIconId(marketStatus, direction, false));
                setIndicatorBackground(BuyIndicator, marketStatus, false);
                // A closed market replaces the side label with the closed text, and every other
                // status sets the normal label back. The reset is needed because rows are reused.
                if (marketStatus == Common.MARKET_STATUS_CLOSED) {
                    BuyPriceLabel.setText(R.string.closed);
                } else {
                    BuyPriceLabel.setText(R.string.buy);
                }
                break;
            case MODE_STATUS_SELL:
                view.setImageResource(getMarketStatusIconId(marketStatus, direction, true));
                setIndicatorBackground(SellIndicator, marketStatus, true);
                if (marketStatus == Common.MARKET_STATUS_CLOSED) {
                    SellPriceLabel.setText(R.string.closed);
                } else {
                    SellPriceLabel.setText(R.string.sell);
                }
                break;
            case MODE_FULL_ARROW:
                view.setImageResource(getMarketChangePriceIconId(marketStatus, direction));
                break;
            case MODE_SLIM_ARROW:
                view.setImageResource(getSellBuyStatusIconId(marketStatus, direction));
                break;
        }
    }

    /**
     * Statuses 3 and 4, the ones that get the suspended and closed icons, use the closed colour.
     * Other statuses use the down colour for sell and the up colour for buy. If the theme lacks
     * that attribute, the background is left as it was.
     */
    private void setIndicatorBackground(View view, int marketStatus, boolean sell) {
        switch (marketStatus) {
            case 4:
            case 3:
                view.setBackgroundColor(Common.getAttributeValue(getContext(), R.attr.colorChangeClosed));
                break;
            default:
                TypedValue typedValue = new TypedValue();
                int backgroundResourceId = sell ? R.attr.colorChangeDown :  R.attr.colorChangeUp;
                if (getContext().getTheme().resolveAttribute(backgroundResourceId, typedValue, true))
                {
                    view.setBackgroundColor(typedValue.data);
                }

                break;
        }
    }

    /**
     * Status 2 gives the phone icon, and 3 and 4 give the suspended and closed theme icons.
     * Statuses 0, 1 and any other value give a fixed down arrow for sell and up arrow for buy, so
     * the arrow depends only on the side.
     */
    private int getMarketStatusIconId(int status, int direction, boolean sell) {
        switch (status) {
            case 2:
                return R.drawable.ic_phone_market;
            case 3:
                return marketIconSuspended;
            case 4:
                return marketIconClosed;
            case 0:
            case 1:
                if (sell) {
                    return R.drawable.arrow_down;
                } else {
                    return R.drawable.arrow_up;
                }
        }
        if (sell) {
            return R.drawable.arrow_down;
        } else {
            return R.drawable.arrow_up;
        }
    }



    /**
     * Status 0 picks the normal up icon for a positive direction, else normal down. Status 1 picks
     * indicative up for a positive direction, else indicative down. Status 3 gives suspended, and
     * any other value the undefined icon.
     */
    private int getMarketChangePriceIconId(int marketStatus, int direction) {
        switch (marketStatus) {
            default:
                return marketIconNormalChangeUndefine;
            case 3:
                return marketIconSuspended;
            case 0:
                return  (direction > 0 ?
                        marketIconNormalChangeUp :
                        marketIconNormalChangeDown);
            case 1:
                return (direction > 0 ?
                        marketIconIndicativeChangeUp :
                        (direction < 0 ?
                                marketIconIndicativeChangeDown :
                                marketIconIndicativeChangeDown));
        }
    }

    /**
     * Returns 1, -1 or 0 using the same EPS band as the colour choice in onPriceAttach. For
     * example, delta 0.2 on an option market gives 1, and a null delta gives 0.
     */
    private int getChangeDirection(StreamingPriceDTO price, boolean optionMarket) {
        double change = price.getChange();
        if (optionMarket) {
            change = price.getDelta() != null ? price.getDelta().doubleValue() : 0.0;
        }
        return change > Common.EPS ? 1 : (change < -Common.EPS ? -1 : 0);
    }

    @Override
    public void onEmptyPriceAttach() {
        super.onEmptyPriceAttach();
        // Clears the price, spread, change and percent text, plus the extra views, so a reused row
        // shows no stale values.
        Buy.setText(null);
        Sell.setText(null);
        SpreadTextView.setText("");
        //reset change & change Percents ChangeTextView, ChangePercentsTextView
        ChangeTextView.setText("");
        ChangePercentsTextView.setText("");
        clearAdditionalViewsText(true);
    }

    @Override
    public List<IView> getActiveElements() {
        return null;
    }

    @Override
    public IImageView getMarketStatusIconView() {
        return new ImageViewWrapper(DirectionArrow);
    }

    @Override
    public ITextView getMarketNameView() {
        return new TextViewWrapper(Title);
    }

    /**
     * The sell price acts as the primary price view and the buy price as the additional one.
     */
    @Override
    public ITextView getPriceView() {
        return Sell;
    }

    @Override
    public ITextView getAdditionalPriceView() {
        return Buy;
    }

    /**
     * A bound price is required. Status 2, the one with the phone icon, dials customer service
     * from either button. Otherwise the click goes to the adapter's listener, if one is set,
     * chosen by view id: sell, buy, or any other view as a trade click.
     */
    @Override
    public void onClick(View v) {
        final StreamingPriceDTO price = getPrice();
        final Context context = v.getContext();

        if (price == null || context == null)
            return;
        if (price.getStatusSummary() == 2) {
            ActivityHelper.requestCustomerServiceDialing(context);
        } else if (getAdapter().getOnSpreadButtonClickListener() != null) {
            if (v.getId() == R.id.sell_button) {
                getAdapter().getOnSpreadButtonClickListener().onSellClick(v, getMarket(), getAdapterPosition(), this.getId(), price);
            } else if (v.getId() == R.id.buy_button) {
                getAdapter().getOnSpreadButtonClickListener().onBuyClick(v, getMarket(), getAdapterPosition(),this.getId(), price);
            } else {
                getAdapter().getOnSpreadButtonClickListener().onTradeClick(v, getMarket(),
                        getAdapterPosition(), this.getId(), price);
            }
        }
    }
}
