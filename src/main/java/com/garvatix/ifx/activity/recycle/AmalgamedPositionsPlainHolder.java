/*
 * Binds one parent row of an expandable open-positions list, showing a position's market name,
 * buy/sell side, quantity, open and current price, profit/loss and a close or market-status
 * control. The base ParentViewHolder drives the row through paired attach callbacks for market,
 * price and data, each with an empty variant, and this holder fills or clears its views in each.
 * onPriceAttach works from the data item and market the base class already holds. Clicks open
 * PositionActivity, toggle expansion through the arrow, or dial customer service for phone-only
 * markets, and a long click opens the re-trade dialog.
 */
package com.garvatix.ifx.activity.recycle;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.PositionActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.adapter.ChangeField;
import com.garvatix.ifx.adapter.IMarketViewHolder;
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;
import com.garvatix.ifx.view.SwappingView;
import com.garvatix.ifx.view.TextViewWrapper;
import com.garvatix.ifx.view.expandableRecyclerView.ParentViewHolder;

import java.util.LinkedList;
import java.util.List;

public class AmalgamedPositionsPlainHolder extends ParentViewHolder<OpenPositionsAdapterAmalgamatedDTO, OpenPositionsAdapterDTO> implements IMarketViewHolder, View.OnClickListener, View.OnLongClickListener
{
    /**
     * Arrow rotation angles in degrees: 0 for collapsed and 180 for expanded.
     */
    private final static float INITIAL_POSITION    = 0.0f;
    private final static float ROTATED_POSITION    = 180.0f;
    /**
     * Evaluated once at class load; setExpanded uses it to skip View.setRotation, which needs API
     * 11.
     */
    private final static boolean HONEYCOMB_AND_ABOVE = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);


    public final TextView Title;
    public final TextView Type;
    public final FlatPriceView Count;
    public final FlatPriceView CurrentPrice;
    public final FlatPriceView Pl;
    public final FlatPriceView OpenPrice;
    public final ImageView CloseButton;
    public final ImageView PhoneOverlay;

    public final ImageView ExpandArrow;
    public final View ExpandArrowMarginView;

    /**
     * Read from the adapter once at construction and passed to Common.calculatePnL on every price
     * attach.
     */
    private final boolean isForceCalculatePL;

    /**
     * Returned by getActiveElements; nothing in this class adds to it, so it stays empty unless a
     * caller fills the returned list.
     */
    private final LinkedList<IView> mActiveElements = new LinkedList<IView>();

    /**
     * Looks up every view once. The arrow and close button route to onClick, and the base
     * Container routes long presses to onLongClick. The focus ids let D-pad left from the row
     * reach the close button and D-pad right from the button return to the row.
     */
    public AmalgamedPositionsPlainHolder(View itemView, PositionsAdapterNew adapter) {
        super(itemView, adapter);
        isForceCalculatePL = adapter.isForceCalculatePL();

        Title = (TextView) itemView.findViewById(R.id.positionCellTitle);
        Type = (TextView) itemView.findViewById(R.id.positionCellType);
        Count = (FlatPriceView) itemView.findViewById(R.id.positionCellCount);
        CurrentPrice = (FlatPriceView) itemView.findViewById(R.id.positionCellCurrentPrice);
        Pl = (FlatPriceView) itemView.findViewById(R.id.positionCellProfitLoss);
        OpenPrice = (FlatPriceView) itemView.findViewById(R.id.positionCellOpenPrice);
        CloseButton = (ImageView) itemView.findViewById(R.id.positionCellCloseButton);
        PhoneOverlay = (ImageView) itemView.findViewById(R.id.PhoneImageOverlay);

        ExpandArrow = (ImageView) itemView.findViewById(R.id.list_item_parent_arrow);
        ExpandArrowMarginView = itemView.findViewById(R.id.list_item_header_arrow_margin);

        ExpandArrow.setOnClickListener(this);
        Container.setPressed(false);

        Container.setOnLongClickListener(this);

        CloseButton.setPressed(false);
        Container.setNextFocusLeftId(CloseButton.getId());
        CloseButton.setNextFocusRightId(Container.getId());
        CloseButton.setOnClickListener(this);
    }

    @Override
    public void setExpandable(boolean expandable) {
        super.setExpandable(expandable);

        // Drops any fill-after rotation left from an earlier binding of this recycled view before
        // its visibility is decided.
        ExpandArrow.clearAnimation();
        ExpandArrow.setVisibility(isExpandable() ? View.VISIBLE : View.GONE);
        // Exactly one of the arrow and its margin view is visible, so a non-expandable row shows
        // the margin in the arrow's place.
        ExpandArrowMarginView.setVisibility(!isExpandable() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onExpansionToggled(boolean expanded) {
        super.onExpansionToggled(expanded);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            RotateAnimation rotateAnimation;
            if (expanded) {
                // Expanding animates from 180 to 0 degrees and collapsing from -180 to 0, both
                // about the arrow's centre (pivot 0.5, 0.5 relative to itself).
                rotateAnimation = new RotateAnimation(ROTATED_POSITION,
                        INITIAL_POSITION,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF,
                        0.5f);
            } else {
                rotateAnimation = new RotateAnimation(-1 * ROTATED_POSITION,
                        INITIAL_POSITION,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF,
                        0.5f);
            }
            rotateAnimation.setDuration(200);
            // Fill-after keeps the final frame applied once the 200 ms animation ends.
            rotateAnimation.setFillAfter(true);
            ExpandArrow.startAnimation(rotateAnimation);
        }
    }

    @Override
    public void setExpanded(boolean expanded) {
        super.setExpanded(expanded);
        if (!HONEYCOMB_AND_ABOVE) {
            return;
        }

        if (expanded) {
            // Sets the resting angle directly, without animation, for a row bound in a known
            // expansion state.
            ExpandArrow.setRotation(ROTATED_POSITION);
        } else {
            ExpandArrow.setRotation(INITIAL_POSITION);
        }
    }

    @Override
    public void onMarketAttach(ApiMarketInformationDTO marketDTO) {
        super.onMarketAttach(marketDTO);
        Title.setText(marketDTO.getName());
        CurrentPrice.setUseZoom(isUseZoom());
        int priceDecimalPoints = -1;
        // Integer.valueOf throws NumberFormatException for a null or non-numeric string, so such
        // markets keep -1, which marks the precision as unknown.
        try {
            priceDecimalPoints = Integer.valueOf(marketDTO.getPriceDecimalPlaces());
        } catch (NumberFormatException e) {}
        getAttachedData().setPriceDecimalPlaces(priceDecimalPoints);
    }

    @Override
    public void onEmptyMarketAttach() {
        super.onEmptyMarketAttach();
        Title.setText(null);
        // Resets precision to unknown so a previous market's decimal places are not reused by a
        // recycled row.
        getAttachedData().setPriceDecimalPlaces(-1);
    }

    @Override
    public void onPriceAttach(StreamingPriceDTO streamingPriceDTO) {
        super.onPriceAttach(streamingPriceDTO);
        OpenPositionsAdapterDTO data = getAttachedData();
        ApiMarketInformationDTO market = getMarket();

        // Computed before the status checks below because a normal-status market with trading
        // disabled is treated like a closed one.
        boolean tradeDisabled = !Controller.getInstance().isTradeEnabled(data);

        Common.PnLInfo pnl = Common.calculatePnL(data, market, isForceCalculatePL);

        int backResource;
        // Only the exact string "buy" gets the up colour; "sell", null or any other value gets the
        // down colour.
        if ("buy".equals(data.getDirection())) {
            backResource = R.attr.colorChangeUp;
        } else {
            backResource = R.attr.colorChangeDown;
        }

        Type.setBackgroundColor(Common.getAttributeValue(getContext(), backResource));

        // The sign of the P/L is classified with a tolerance of Common.EPS. For example, 0.5 gives
        // 1, -0.5 gives -1, and a value within plus or minus EPS gives 0. An empty result keeps -1
        // and blanks the text.
        int changeDirectionPl = -1;
        if (!pnl.Empty) {
            if (pnl.PnL > Common.EPS) {
                changeDirectionPl = 1;
            } else if (pnl.PnL < -Common.EPS) {
                changeDirectionPl = -1;
            } else {
                changeDirectionPl = 0;
            }
            Pl.setText(Common.formatMoneyWithCurrencyCode(pnl.PnlCurrency, pnl.PnL));
        } else {
            Pl.setText("");
        }

        // The open price is always formatted. The current price is shown only when it is above -1
        // and the precision is known; otherwise -1 is applied with 0 decimals.
        Common.applyPriceToView(data.getPriceDouble(), OpenPrice, getDecimalPlaces());
        if (data.getCurrentPrice() > -1
                && getDecimalPlaces() >= 0
                ) {
            Common.applyPriceToView(data.getCurrentPrice(), CurrentPrice, getDecimalPlaces());
        } else {
            Common.applyPriceToView(-1d, CurrentPrice, 0);
        }

        if (isExpandable()) {
            // An expandable row has child positions, so its open price gets the localized
            // "average" label appended after the formatted value.
            OpenPrice.setText(OpenPrice.getText() + " " + getContext().getString(R.string.average));
        }

        // Visibility and clickability are reset first because a recycled row may have been hidden
        // or made non-clickable by an earlier status.
        CloseButton.setVisibility(View.VISIBLE);
        CloseButton.setClickable(true);

        // market status summary: 0 open, 1/3/4 not tradable, 2 closed (phone dealing)
        if (Common.MARKET_STATUS_PHONE_ONLY == data.getMarketStatusSummary()) {
            // For phone-only markets the button stays visible but is enabled only when a support
            // phone number is configured; onClick then dials instead of opening the position.
            PhoneOverlay.setVisibility(View.INVISIBLE);
            CloseButton.setVisibility(View.VISIBLE);
            CloseButton.setEnabled(!TextUtils.isEmpty(Controller.getInstance().getSupportPhone()));
        } else if (Common.MARKET_STATUS_CLOSED == data.getMarketStatusSummary()
                || Common.MARKET_STATUS_SUSPENDED == data.getMarketStatusSummary()
                || Common.MARKET_STATUS_INDICATIVE == data.getMarketStatusSummary()
                || (tradeDisabled && Common.MARKET_STATUS_NORMAL == data.getMarketStatusSummary())) {
            // For closed, suspended or indicative markets, or a normal market where trading is
            // disabled, the button is disabled and hidden and the overlay shows a status icon. A
            // normal-but-disabled market uses the closed icon because its own status icon would be
            // the normal one.
            CloseButton.setEnabled(false);
            CloseButton.setClickable(false);
            if (tradeDisabled && Common.MARKET_STATUS_NORMAL == data.getMarketStatusSummary()){
                PhoneOverlay.setImageResource(getAdapter().getStatusSelector().getMarketStatusDefaultIconId(Common.MARKET_STATUS_CLOSED));
            } else {
                PhoneOverlay.setImageResource(getAdapter().getStatusSelector().getMarketStatusDefaultIconId(data.getMarketStatusSummary()));
            }
            PhoneOverlay.setVisibility(View.VISIBLE);
            CloseButton.setVisibility(View.INVISIBLE);
        } else {
            PhoneOverlay.setVisibility(View.INVISIBLE);
            CloseButton.setVisibility(View.VISIBLE);
            // Multidirection positions never show an active close button here.
            if (data.isMultidirection()) {
                CloseButton.setEnabled(false);
                CloseButton.setVisibility(View.INVISIBLE);
            } else {
                CloseButton.setEnabled(true);
            }
        }

        // Final styling receives the market status, arrow and price directions, and the P/L
        // direction computed above.
        getAdapter().getStatusSelector().applyMarketStatusStyle(this, data.getMarketStatusSummary(), data.getArrowDirection(), data.getPriceDirection(), 0, changeDirectionPl, 1);
    }

    @Override
    public void onEmptyPriceAttach() {
        // Clears the price and P/L text and their backgrounds, then calls
        // clearAdditionalViewsText(true).
        super.onEmptyPriceAttach();
        Pl.setText(null);
        CurrentPrice.setText(null);
        Pl.setBackgroundDrawable(null);
        CurrentPrice.setBackgroundDrawable(null);
        clearAdditionalViewsText(true);
    }

    @Override
    public void onDataAttach(OpenPositionsAdapterDTO dataItem) {
        super.onDataAttach(dataItem);
        Count.setText(Common.decimalFormat(dataItem.getQuantity()));

        if (dataItem.getDirection() != null){
            // Exactly "buy" shows the upper-cased buy label and any other non-null direction shows
            // sell. A null direction leaves Type's current text unchanged.
            Type.setText(getContext().getString(dataItem.getDirection().equals("buy") ? R.string.buy : R.string.sell).toUpperCase());
        }
    }

    @Override
    public void onEmptyDataAttach() {
        super.onEmptyDataAttach();
        Count.setText(null);
        Type.setText(null);
    }

    @Override
    public ITextView getMarketNameView() {
        // Wraps Title in a new TextViewWrapper on every call.
        return new TextViewWrapper(Title);
    }

    @Override
    public IImageView getMarketStatusIconView() {
        // This row has no status icon, additional price or swapping view, so these getters return
        // null.
        return null;
    }

    @Override
    public ITextView getPriceView() {
        return CurrentPrice;
    }

    @Override
    public ITextView getChangeView() {
        return Pl;
    }

    @Override
    public ITextView getAdditionalPriceView() {
        return null;
    }

    @Override
    public SwappingView getSwappingView() {
        return null;
    }

    @Override
    public List<IView> getActiveElements() {
        return mActiveElements;
    }

    @Override
    public boolean updateChangeField(ChangeField field) {
        // Returns true whatever field is passed.
        return true;
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored when no data item is attached.
        final OpenPositionsAdapterDTO d = getAttachedData();
        if (d != null) {
            switch (view.getId()) {
                case R.id.positionCellCloseButton:
                    // On phone-only markets the close button starts customer-service dialing and
                    // opens nothing.
                    if (Common.MARKET_STATUS_PHONE_ONLY == d.getMarketStatusSummary()) {
                        ActivityHelper.requestCustomerServiceDialing(getAdapter().getContext());
                        return;
                    }
                    if (!d.isMultidirection()) {
                        // Both branches open the position as a close action; only single-direction
                        // positions also start the KEY_SINGLE_POSITION_LOAD timer.
                        AppAnalyzer.start(AppAnalyzer.KEY_SINGLE_POSITION_LOAD);
                        openPosition(d, true);
                    } else {
                        openPosition(d, true);
                    }
                    break;
                case R.id.list_item_parent_arrow:
                    if (isExpanded()) {
                        collapseView();
                    } else {
                        expandView();
                    }
                    break;
                default:
                    // Any other view that routes clicks here opens the position in view mode.
                    openPosition(d, false);
            }
        }
    }

    /**
     * Sends the position, its market and a fixed trade-origin tag to PositionActivity. The
     * multidirection flag takes precedence, so a close click on a multidirection position opens it
     * with closing disabled rather than as a close action.
     */
    private void openPosition(OpenPositionsAdapterDTO openPositionsData, boolean isCloseAction) {
        Intent intent = new Intent(getContext(), PositionActivity.class);
        intent.putExtra("com.garvatix.ifx.intent_extra.position_bean", openPositionsData);
        intent.putExtra("com.garvatix.ifx.intent_extra.trade_origin", "PositionsList Activity");
        intent.putExtra("com.garvatix.ifx.intent_extra.market_info", getMarket());
        if (openPositionsData.isMultidirection()){
            intent.putExtra("com.garvatix.ifx.intent_extra.position_activity_close_disabled", true);
        } else if (isCloseAction){
            intent.putExtra("com.garvatix.ifx.intent_extra.position_activity_close_action", true);
        }
        getContext().startActivity(intent);
    }

    @Override
    public boolean onLongClick(View v) {
        // Passes every item of the expandable adapter along with this row's position and market.
        // Returning true consumes the press so no click follows it.
        ReTradeHelper.openRetradeDialog(getContext(), getAttachedData(), getMarket(), mExpandableAdapter.getItems());

        return true;
    }
}
