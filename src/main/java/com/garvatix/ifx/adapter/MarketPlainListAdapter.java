/*
 * Renders each market as a row with sell and buy prices, a selectable change field, optional extra
 * fields, a title and a trade button, and reuses row views through a ViewsHolder kept in the row
 * tag. Row content depends on the item and its market info. FX markets zoom their prices, and
 * option markets show delta and implied volatility in place of change and change percent.
 * PlaneMarketStatusSelector supplies colours and status icons. The market status decides whether
 * the button trades, dials customer service or is disabled. Focus, touch and dataset refresh go
 * through a ListSelectionHelper, and trade clicks go to the provider as an OnSpreadButtonListener.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareListActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.ListSelectionHelper;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.HistoricalPricesListener;
import com.garvatix.ifx.controller.listener.OnSpreadButtonListener;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;
import com.garvatix.ifx.view.SwappingFlatPriceView;
import com.garvatix.ifx.view.TextViewWrapper;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MarketPlainListAdapter extends MarketListAdapter{

    /**
     * Built from the inherited context field, which must already be set by the superclass
     * constructor.
     */
    final PlaneMarketStatusSelector   selector;
    /**
     * Kept so trade clicks can be forwarded to the provider.
     */
    private final ListSelectionHelper.IListSelectionHelperProvider    mProvider;
    protected final ListSelectionHelper helper;

    public MarketPlainListAdapter(ListSelectionHelper.IListSelectionHelperProvider provider, int marketRowId) {
        super(provider.getContext(), marketRowId);
        this.mProvider = provider;
        helper = new ListSelectionHelper(provider);
        selector = new PlaneMarketStatusSelector(this.context);
    }


    @NonNull
    @Override
    public View getView(final int position, View view, @NonNull final ViewGroup parent) {

        final StreamingPriceDTO item = getItem(position);
        final ViewsHolder h;
        final View row;

        // A new row is inflated without a parent, and its views are cached in the holder. Clicking
        // the change view cycles to the next change field. The container's tag holds the trade
        // button, and the row's tag holds the holder for reuse.
        if (view == null) {
            row = view = inflater.inflate(marketRowId, null);
            h = new ViewsHolder(row, getChangeFieldHolder());
            h.view = view.findViewById(R.id.container);
            h.arrow = (ImageView) view.findViewById(R.id.price_direction_arrow);
            h.title = (TextView) view.findViewById(R.id.label);
            h.sell = (FlatPriceView) view.findViewById(R.id.MarketsListRowDetailsLabelSell);
            h.buy = (FlatPriceView) view.findViewById(R.id.MarketsListRowDetailsLabelBuy);
            h.change = (SwappingFlatPriceView) view.findViewById(R.id.MarketsListRowDetailsLabelChange);
            if (h.change != null) {
                h.change.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nextChangeField();
                    }
                });
                // Starts the change view on whichever field is currently selected.
                h.change.setDefaultId(getCurrentChangeField().id());
            }
            h.trade = (Button) view.findViewById(R.id.TradeButton);
            h.phoneOverlay = (ImageView) view.findViewById(R.id.PhoneImageOverlay);
            h.view.setTag(h.trade);
            view.setTag(h);
        } else {
            h = (ViewsHolder) view.getTag();
            row = view;
        }

        final ApiMarketInformationDTO info = getMarketInfo(item.getMarketId());
        // Option markets are never treated as FX, even when Common.isFXMarket also matches.
        final boolean isFX = Common.isFXMarket(info) && !Common.isOptionMarket(info);
        final boolean isOption = Common.isOptionMarket(info);

        h.buy.setUseZoom(isFX);
        h.sell.setUseZoom(isFX);
        boolean haveChanges = false;
        // Prices are drawn when at least one side is non-negative and the decimal places are
        // known. Example: offer -1 and bid 1.2 still renders; both -1 falls to the placeholder
        // branch.
        if (((item.getOffer() > -1) || (item.getBid() > -1))
                && item.getPriceDecimalPlaces() >= 0) {

            Common.applyPriceToView(item.getOffer(), h.buy, item.getPriceDecimalPlaces());
            Common.applyPriceToView(item.getBid(), h.sell, item.getPriceDecimalPlaces());

            // Each configured field is visited. The selected one goes into h.change, and the
            // others go into a matching additional view when the layout provides one.
            final ChangeField currentDetailsLabel = getCurrentChangeField();
            // Rows without additional views stop after the first field that has a view and only
            // record whether that field carries a direction.
            final boolean needHideTitle = !h.haveAdditionalViews();
            for(final ChangeField dl : getChangeFieldHolder().fields()){
                final ITextView currentChange;
                if (dl == currentDetailsLabel) {
                    currentChange = h.change;
                    if (h.change != null) {
                        h.change.setFieldId(currentDetailsLabel.id());
                    }
                } else {
                    // May be null when the layout has no view for this field, and then the field
                    // is skipped.
                    currentChange = h.getAdditionalView(dl.id());
                }
                if(currentChange!=null){
                    // only change and change-percent fields carry a price direction
                    boolean hasDirection = false;
                    switch (dl.id()){
                        case R.id.ChangeField_change:
                            if(isOption) {
                                // A missing delta shows as empty text rather than a number.
                                currentChange.setText(item.getDelta() != null
                                        ? Common.roundPrice(item.getDelta(), item.getPriceDecimalPlaces())
                                        : "");
                            } else {
                                currentChange.setText(Common.roundPrice(item.getChange(), item.getPriceDecimalPlaces()));
                            }
                            hasDirection = true;
                            break;
                        case R.id.ChangeField_change_percent:
                            if(isOption) {
                                currentChange.setText(item.getImpliedVolatility() != null
                                        ? "("+Common.formatPercents(item.getImpliedVolatility(), 2, 2)+")"
                                        : "");
                            } else {
                                // Percent is change divided by the price it started from
                                // (price - change). For example, change 2 and price 102 give
                                // 2/100*100 = 2.00. If price - change is 0, the double division
                                // yields NaN or Infinity.
                                currentChange.setText(Common.formatPercents((item.getChange()
                                        / (item.getPrice() - item.getChange())) * 100, 2, 2));
                            }
                            hasDirection = true;
                            break;
                        case R.id.ChangeField_high:
                            currentChange.setText(Common.roundPrice(item.getHigh(), item.getPriceDecimalPlaces()));
                            break;
                        case R.id.ChangeField_low:
                            currentChange.setText(Common.roundPrice(item.getLow(), item.getPriceDecimalPlaces()));
                            break;
                        // Spread is derived from both the market info and the item's prices.
                        case R.id.ChangeField_spread:
                            currentChange.setText(Common.calculateSpread(info, item));
                            break;
                        case R.id.ChangeField_update:
                            if(item.getTickDate()==null){
                                currentChange.setText("");
                            } else {
                                Date timeNow = new Date();
                                Date timeTick = item.getTickDate();
                                // A tick from an earlier calendar day, compared by local year,
                                // month and day, shows a date. A tick from today, or one dated
                                // ahead of now, shows the time with seconds.
                                if(timeNow.after(timeTick) && (timeNow.getYear()!=timeTick.getYear()
                                        || timeNow.getMonth()!=timeTick.getMonth() || timeNow.getDate()!=timeTick.getDate())){
                                    currentChange.setText(Common.formatDate(item.getTickDate(), this.context));
                                } else {
                                    currentChange.setText(Common.formatTimeWithSeconds(item.getTickDate(), this.context));
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // In such rows the colour is applied through applyMarketStatusStyle below,
                    // using haveChanges, instead of applyPriceColor.
                    if(needHideTitle){
                        haveChanges = hasDirection;
                        break;
                    }
                    // Only change and change-percent views are coloured by direction.
                    if(hasDirection) {
                        selector.applyPriceColor(currentChange, item.getStatusSummary(), getChangeDirection(item, isOption));
                    }
                }
            }
        } else {
            // Without usable prices both sides get the -1 placeholder, and any extra field text is
            // cleared.
            Common.applyPriceToView(-1, h.buy, 0);
            Common.applyPriceToView(-1, h.sell, 0);
            h.clearAdditionalViewsText();
        }


        // Pressed states are reset because a recycled row may carry the state of another market.
        h.title.setText(item.getMarketName());
        h.trade.setPressed(false);
        h.view.setPressed(false);

        // Ids are set from hash codes so each row's container and trade button can name each other
        // as left and right focus targets.
        h.view.setId(h.view.hashCode());
        h.trade.setId(h.trade.hashCode());
        h.view.setNextFocusLeftId(h.trade.getId());
        h.trade.setNextFocusRightId(h.view.getId());


        // Focus listeners are set on every bind because a recycled row now stands for a different
        // position.
        h.trade.setOnFocusChangeListener(helper.getDeleteButtonOnFocus(position));

        h.view.setOnFocusChangeListener(helper.getContainerOnFocus(position));

        h.trade.setOnTouchListener(helper.getOnTouchListener());
        h.view.setOnTouchListener(helper.getOnTouchListener());

        // Captures this row's market id. The phone-only branch below replaces this listener.
        h.trade.setOnClickListener(new OnTradeClickListener(item.getMarketId()));

        h.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = getContext();
                if(context instanceof ThemeLanguageAwareListActivity){
                    final ThemeLanguageAwareListActivity activity = (ThemeLanguageAwareListActivity)context;
                    // Routes a container click through the activity's list click handler, passing
                    // the row, position and market id.
                    activity.onListItemClick(activity.getListView(), row, position, getItemId(position));
                }
            }
        });

        selector.applyMarketStatusStyle
                (h
                        , item.getStatusSummary()
                        , item.getDirection()
                        , item.getBidDirection()
                        , item.getOfferDirection()
                        , haveChanges? getChangeDirection(item,isOption) : 0
                        , 0);


        // Status 2 is phone-only: the trade button becomes a call button, enabled only when the
        // Controller has a support phone number.
        if (item.getStatusSummary() == 2)
        {
            h.phoneOverlay.setVisibility(View.GONE);
            h.trade.setText(R.string.call);

            h.trade.setEnabled(!TextUtils.isEmpty(Controller.getInstance().getSupportPhone()));
            h.trade.setClickable(true);

            h.trade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Context context = getContext();
                    if(context!=null){
                        ActivityHelper.requestCustomerServiceDialing(context);
                    }
                }
            });

        }else

        if (item.getStatusSummary() == 4 || item.getStatusSummary() == 3 || item.getStatusSummary() == 1)
        {
            h.phoneOverlay.setImageResource(selector.getMarketStatusDefaultIconId(item.getStatusSummary()));
            h.phoneOverlay.setVisibility(View.VISIBLE);

            h.trade.setText("");
            h.trade.setEnabled(false);
            h.trade.setClickable(false);
        }else{
            h.phoneOverlay.setVisibility(View.GONE);
            h.trade.setText(R.string.trade);
        }

        return view;
    }

    /**
     * Returns 1, -1 or 0, treating values within Common.EPS of zero as flat. Options use delta,
     * with a missing delta counted as 0. Example: a change of 0.5 gives 1.
     */
    private int getChangeDirection(StreamingPriceDTO item, boolean isOption) {
        double changeValue = item.getChange();
        if(isOption) {
            changeValue = item.getDelta() != null ? item.getDelta() : 0.0;
        }
        final int changeDirection;
        if (changeValue > 0 + Common.EPS) {
            changeDirection = 1;
        } else if (changeValue < 0 - Common.EPS) {
            changeDirection = -1;
        } else {
            changeDirection = 0;
        }
        return changeDirection;
    }

    /**
     * Refreshes only when the helper allows it. The change is marked started before the superclass
     * refresh and is ended by a posted stop callback.
     */
    @Override
    public void notifyDataSetChanged() {
        if (helper.isDatasetChangingAllowed()) {
            helper.startChangingDataset();
            super.notifyDataSetChanged();
            helper.postStopChangingDatasetListener();
        }
    }

    @Override
    protected ChangeFieldHolder createChangeFieldHolder(){
        // The available change fields and their labels come from the two array resources.
        return new ChangeFieldHolder(context
                , R.array.market_change_fields
                , R.array.market_available_change_fields );
    }

    @Override
    protected String getChangeFieldKey(){
        // Preference key under which the selected change column is stored.
        return "preference_change_column_key";
    }

    /**
     * Caches a row's views. Its accessors expose them to the status selector as status, name,
     * price, additional price and change views.
     */
    class ViewsHolder extends ChangeFieldAdapterHolder{
        View view;
        ImageView arrow;
        TextView title;
        FlatPriceView sell;
        FlatPriceView buy;
        SwappingFlatPriceView change;
        Button trade;
        ImageView phoneOverlay;

        public ViewsHolder(View v, ChangeFieldHolder changeHolder) {
            super(v, changeHolder);
            // Looked up at construction, before getView fills the other fields.
            priceSection = v.findViewById(R.id.priceSection);
        }


        final View priceSection;

        protected View actionSection;
        protected TextView actionLabel;


        /**
         * Inflates the action stub once. If the stub is already gone, the section views are found
         * directly. view must be assigned before this call, since it is set after the holder is
         * constructed.
         */
        public void inflateActionSection(){
            if(actionSection == null){
                final ViewStub actionSectionStub = (ViewStub) view.findViewById(R.id.action_section_stub);
                if(actionSectionStub != null){
                    actionSectionStub.inflate();
                }
                actionSection = view.findViewById(R.id.actionSection);
                actionLabel = (TextView) view.findViewById(R.id.actionLabel);
            }
        }

/*
 * Market list overrides
*/
        @Override
        public IImageView getMarketStatusIconView(){
            // A new wrapper is created on every call around the arrow icon.
            return new ImageViewWrapper(arrow);
        }

        @Override
        public ITextView getMarketNameView(){
            return new TextViewWrapper(title);
        }

        @Override
        public ITextView getPriceView(){
            return sell;
        }

        @Override
        public ITextView getAdditionalPriceView(){
            return buy;
        }

        @Override
        public ITextView getChangeView(){
            return change;
        }

        /**
         * Created on the first request and reused; the trade button is the row's only active
         * element.
         */
        private List<IView>      activities          = null;

        @Override
        public List<IView> getActiveElements(){
            if(activities == null){
                activities = Collections.singletonList((IView)trade);
            }
            return activities;
        }
    }


    /**
     * Plain rows have no charts, so there is nothing to renew here.
     */
    @Override
    public void renewMarketList(int[] marketIds, PriceBarsInterval interval, String period , HistoricalPricesListener chartAdapter){
    }

    /**
     * Nothing to restore for plain rows.
     */
    @Override
    public void restoreMarketList(int[] positions, PriceBarsInterval interval, String period , HistoricalPricesListener chartAdapter){

    }

    /**
     * No resources to release for plain rows.
     */
    @Override
    public void onDestroy(){

    }


    /**
     * Holds the market id fixed when the row was bound, so a later click reports that market even
     * if the row is reused.
     */
    protected class OnTradeClickListener implements View.OnClickListener{
        private final int           marketId;

        private OnTradeClickListener(int marketId) {
            this.marketId = marketId;
        }

        /**
         * The provider is cast to OnSpreadButtonListener; a provider that does not implement it
         * throws ClassCastException here.
         */
        @Override
        public void onClick(View v) {
            ((OnSpreadButtonListener)mProvider).onTradeClick(v, marketId);
        }
    }

}
