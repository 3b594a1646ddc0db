/*
 * Builds and fills list rows for open trading positions. A row is inflated once, its child views
 * are cached in a ViewHolder stored as the view's tag, and the row is then rebound on every call.
 * Each bind fills in the market name, direction, quantity, current price, profit or loss, and the
 * rotating change-field cells, then sets the stripe colours, focus links and close button. Item
 * data, market info and the current change field all come from the inherited adapter. The
 * PlaneMarketStatusSelector applies the final styling last, using the profit/loss colour state
 * computed earlier in the same call.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareListActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.ListSelectionHelper;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;
import com.garvatix.ifx.view.SplitPriceView;
import com.garvatix.ifx.view.SwappingFlatPriceView;
import com.garvatix.ifx.view.TextViewWrapper;

import java.util.ArrayList;
import java.util.List;

public class PositionAdapterPlainHelper extends PositionAdapterHelper {
    private final ThemeLanguageAwareListActivity mContext;
    public static final String TAG = "PositionAdapterPlainHelper";
    /**
     * Supplies market status icons and applies the final status styling to a holder.
     */
    protected final PlaneMarketStatusSelector selector;

    public PositionAdapterPlainHelper(ThemeLanguageAwareListActivity context) {
        super(context);
        selector = new PlaneMarketStatusSelector(context);
        mContext = context;
    }

    /**
     * Caches one row's child views. The title and arrow getters create a new wrapper on every
     * call.
     */
    public class ViewHolder extends ChangeFieldAdapterHolder {
        TextView title;
        ImageView arrow;

        FlatPriceView type, count, currentPrice, pl;

        SwappingFlatPriceView changingView;
        ImageView phoneOverlay;

        public Button closeButton;

        public View container;

        /**
         * Created lazily on the first add, so getActiveElements returns null until something has
         * been added. Only the close button is ever added here, and only when the position can be
         * closed.
         */
        private List<IView> actives = null;

        public ViewHolder(View view, ChangeFieldHolder changeFieldHolder) {
            super(view, changeFieldHolder);
        }

        @Override
        public IImageView getMarketStatusIconView() {
            return new ImageViewWrapper(arrow);
        }

        @Override
        public ITextView getMarketNameView() {
            return new TextViewWrapper(title);
        }

        @Override
        public ITextView getPriceView() {
            return currentPrice;
        }

        @Override
        public ITextView getChangeView() {
            return pl;
        }

        public void addActiveElements(IView view) {
            if (actives == null)
                actives = new ArrayList<IView>();
            actives.add(view);
        }

        public void removeActiveElements() {
            if (actives == null)
                return;
            actives.clear();
        }

        public void removeFromActiveElements(IView view) {
            if (actives == null)
                return;
            actives.remove(view);
        }

        @Override
        public List<IView> getActiveElements() {
            return actives;
        }

    }

    @Override
    public View getView(final int position, ListSelectionHelper selectionHelper, View convertView, boolean showExpandedCell) {
        // When true, the close button is disabled and the status overlay is shown, whatever the
        // market status.
        final boolean isOpen = !showExpandedCell;
        View view = null;
        ViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = mInflater.inflate(R.layout.section_position_cell_widget, null);

            holder = new ViewHolder(view, adapter.getChangeFieldHolder());
            holder.title = (TextView) view.findViewById(R.id.positionCellTitle);
            holder.type = (FlatPriceView) view.findViewById(R.id.positionCellType);
            holder.count = (FlatPriceView) view.findViewById(R.id.positionCellCount);

            holder.arrow = (ImageView) view.findViewById(R.id.price_direction_arrow);

            holder.currentPrice = (FlatPriceView) view.findViewById(R.id.positionCellCurrentPrice);
            holder.pl = (FlatPriceView) view.findViewById(R.id.positionCellProfitLoss);

            holder.changingView = (SwappingFlatPriceView) view.findViewById(R.id.positionCellOpenPrice);
            if (holder.changingView != null) {
                // Tapping the swapping cell advances the adapter to its next change field. The
                // default id is set only when the row is first inflated.
                holder.changingView.setDefaultId(adapter.getCurrentChangeField().id());
                holder.changingView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adapter.nextChangeField();
                    }
                });
            }

            holder.container = view.findViewById(R.id.container);
            holder.closeButton = (Button) view.findViewById(R.id.positionCellCloseButton);
            holder.phoneOverlay = (ImageView) view.findViewById(R.id.PhoneImageOverlay);

            view.setTag(holder);
        } else {
            view = convertView;

            holder = (ViewHolder) convertView.getTag();
            // A recycled row drops its active elements, so the close button becomes active again
            // only if this position qualifies further down.
            holder.removeActiveElements();

        }

        final OpenPositionsAdapterDTO position1 = adapter.getItem(position);
        ApiMarketInformationDTO mi = adapter.getMarketInfo(position1.getMarketId());


        holder.title.setText(mi != null ? mi.getName() : "");
        // A null direction leaves the type cell untouched, so on a recycled row it keeps the
        // previous position's text. Any value other than "buy" shows sell.
        if (position1.getDirection() != null)
        {
            if (position1.getDirection().equals("buy")) {
                holder.type.setText(R.string.buy);
            } else {
                holder.type.setText(R.string.sell);
            }
        }
        holder.count.setText(Common.decimalFormat(position1.getQuantity()));

        // Zoomed price display is used only for FX markets that are not option markets.
        boolean isFx = Common.isFXMarket(mi) && !Common.isOptionMarket(mi);

        holder.currentPrice.setUseZoom(isFx);
        Common.PnLInfo pnLInfo = Common.calculatePnL(position1, mi);
        // The state is 1 for profit, -1 for loss and 0 when the P/L lies within Common.EPS of
        // zero. It stays -1 when the P/L info is empty.
        int textColorPlState = -1;
        if (!pnLInfo.Empty) {
            if(pnLInfo.PnL > Common.EPS) {
                textColorPlState = 1;
            } else if(pnLInfo.PnL < -Common.EPS){
                textColorPlState = -1;
            } else {
                textColorPlState = 0;
            }

            holder.pl.setText(Common.formatMoney(pnLInfo.PnL));
        } else {
            holder.pl.setText("");
        }
        
        final int decimalPlaces = position1.getPriceDecimalPlaces();

        // A real price is shown only when the current price is above -1 and the decimal places are
        // non-negative. Otherwise -1 with zero decimals is passed.
        if (position1.getCurrentPrice() > -1 && decimalPlaces >= 0) {
            Common.applyPriceToView(position1.getCurrentPrice(), holder.currentPrice, decimalPlaces);
        }
        else {
            Common.applyPriceToView(-1, holder.currentPrice, 0);
        }

        //check if the view doesnt hold any additional view then we must stop searching - all other are invisible
        final ChangeField activeChangeField = adapter.getCurrentChangeField();
        // The active field is written to changingView and every other field to the additional view
        // with its id. With no additional views, only the first field from fields() is processed,
        // whether or not it is the active one.
        final boolean stopAfterOneIteration = !holder.haveAdditionalViews();

        ITextView view1 = null;
        SplitPriceView target = null;
        for (ChangeField field : adapter.getChangeFieldHolder().fields()) {
            if (field == activeChangeField) {
                view1 = holder.changingView;
                //could be null
                if (holder.changingView != null) {
                    target = holder.changingView;
                    holder.changingView.setFieldId(activeChangeField.id());
                }
            } else {
                view1 = holder.getAdditionalView(field.id());
                // This cast requires every additional view to be a SplitPriceView.
                target = (SplitPriceView) view1;
            }
            //almost impossible sitiation, but just in case
            if (view1 == null || target == null)
                continue;
            // Margin and date are shown without zoom. The open price is formatted only when the
            // current price cell has text, so it must be bound after the current price above.
            switch (field.id()) {
                case R.id.ChangeField_margin_request:
                    target.setUseZoom(false);
                    view1.setText(Common.formatMoney(position1.getMarginRequirementConverted().doubleValue()));
                    break;
                case R.id.ChangeField_open_date:
                    target.setUseZoom(false);
                    view1.setText(Common.formatDate(position1.getLastChangedDateTimeUTC().getTime(), mContext));
                    break;
                case R.id.ChangeField_open_price:
                    target.setUseZoom(isFx);
                    if (decimalPlaces >= 0 && !TextUtils.isEmpty(holder.currentPrice.getText())) {
                        Common.applyPriceToView(position1.getPriceDouble(), target, decimalPlaces);
                    } else {
                        Common.applyPriceToView(-1, target, 0);
                    }
                    break;
            }
            if (stopAfterOneIteration)
                break;
        }


        // Row stripes alternate: position 4 gives 0 and uses the even colour, position 5 uses the
        // odd colour.
        int pos = position % 2;
        view.setBackgroundColor(pos == 0 ? evenRowColour : oddRowColour);
        holder.container.setBackgroundResource((pos == 0 ? evenDrawable : oddDrawable));
        holder.container.setPressed(false);
        holder.closeButton.setPressed(false);

        // Hash-code ids give each recycled pair distinct ids, so the left/right focus links below
        // can point at each other.
        holder.container.setId(holder.container.hashCode());
        holder.closeButton.setId(holder.closeButton.hashCode());

        holder.container.setNextFocusLeftId(holder.closeButton.getId());
        holder.closeButton.setNextFocusRightId(holder.container.getId());

        holder.container.setClickable(true);
        // long press to open a new position in the same market
        holder.container.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // The item is fetched again when the long press happens, so it reflects the
                // adapter's content at that moment.
                OpenPositionsAdapterDTO item = adapter.getItem(position);
                adapter.openReTradeDialog(mContext, item);
                return true;
            }
        });


        // There are three cases. Phone-only markets get a Call button, enabled only when a support
        // phone is configured. Closed, suspended or indicative markets, or isOpen, get a disabled
        // blank button and a status overlay. All others get a Close button that is active unless
        // the position is multidirection.
        if (Common.MARKET_STATUS_PHONE_ONLY == position1.getMarketStatusSummary()) {
            holder.removeFromActiveElements((IView) holder.closeButton);
            holder.phoneOverlay.setVisibility(View.GONE);
            holder.closeButton.setEnabled(!TextUtils.isEmpty(Controller.getInstance().getSupportPhone()));
            holder.closeButton.setText(R.string.call);
            holder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityHelper.requestCustomerServiceDialing(mContext);
                }
            });
        } else {
            if (Common.MARKET_STATUS_CLOSED == position1.getMarketStatusSummary() || Common.MARKET_STATUS_SUSPENDED == position1.getMarketStatusSummary() ||
                    Common.MARKET_STATUS_INDICATIVE == position1.getMarketStatusSummary() || isOpen) {
                holder.removeFromActiveElements((IView) holder.closeButton);
                holder.closeButton.setEnabled(false);
                holder.closeButton.setClickable(false);
                holder.closeButton.setText("");

                // When isOpen and the status summary is 0, the closed-market icon is used instead.
                if (!isOpen || position1.getMarketStatusSummary() != 0) {
                    holder.phoneOverlay.setImageResource(selector.getMarketStatusDefaultIconId(position1.getMarketStatusSummary()));
                } else {
                    holder.phoneOverlay.setImageResource(selector.getMarketStatusDefaultIconId(Common.MARKET_STATUS_CLOSED));
                }
                holder.phoneOverlay.setVisibility(View.VISIBLE);
            } else {
                holder.phoneOverlay.setVisibility(View.GONE);
                holder.closeButton.setText(R.string.close);
                holder.closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                if (position1.isMultidirection()) {
                    holder.removeFromActiveElements((IView) holder.closeButton);
                    holder.closeButton.setEnabled(false);
                } else {
                    holder.addActiveElements((IView) holder.closeButton);
                    holder.closeButton.setEnabled(true);
                }
            }
        }

        // These listeners depend on the row position, so they are reattached on every bind.
        holder.closeButton.setOnFocusChangeListener(selectionHelper
                .getDeleteButtonOnFocus(position));
        holder.closeButton.setOnTouchListener(selectionHelper
                .getOnTouchListener());

        holder.container.setOnFocusChangeListener(selectionHelper
                .getContainerOnFocus(position));
        holder.container.setOnTouchListener(selectionHelper
                .getOnTouchListener());

        // The P/L colour state computed above is passed in so the profit/loss text is coloured by
        // sign.
        selector.applyMarketStatusStyle(holder, position1.getMarketStatusSummary(), position1.getArrowDirection(), position1.getPriceDirection(), 0, textColorPlState, 1);
        return view;
    }


}
