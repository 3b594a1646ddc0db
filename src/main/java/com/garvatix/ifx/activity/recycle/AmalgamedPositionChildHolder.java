/*
 * Binds one open position to a child row of an expandable list: name, direction, quantity, open
 * and current price, profit or loss, and a close control whose state follows the market status.
 * Each on...Attach override calls the base version first, and the empty variants clear the related
 * views; onMarketAttach stores the market's price decimal places on the attached position, and
 * onPriceAttach recomputes P&L, prices and the close control. Tapping the row opens
 * PositionActivity, the close control opens it ready to close or requests customer-service
 * dialing, and a long press opens the re-trade dialog.
 */
package com.garvatix.ifx.activity.recycle;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.PositionActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.adapter.ChangeField;
import com.garvatix.ifx.adapter.IMarketViewHolder;
import com.garvatix.ifx.adapter.ImageViewWrapper;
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
import com.garvatix.ifx.view.expandableRecyclerView.ChildViewHolder;

import java.util.LinkedList;
import java.util.List;

public class AmalgamedPositionChildHolder extends ChildViewHolder<OpenPositionsAdapterDTO> implements IMarketViewHolder, View.OnClickListener,
        View.OnLongClickListener {

    public final TextView Title;
    public final TextView Type;
    public final FlatPriceView Count;
    public final ImageView Arrow;
    public final FlatPriceView CurrentPrice;
    public final FlatPriceView OpenPrice;
    public final ImageView CloseButton;
    public final FlatPriceView Pl;

    public final ImageView PhoneOverlay;

    private final LinkedList<IView> mActiveElements = new LinkedList<IView>();
    /**
     * Read once from the adapter when the holder is built, then passed to every P&L calculation.
     */
    private final boolean isForceCalculatePL;

    public AmalgamedPositionChildHolder(View parent, PositionsAdapterNew adapter) {
        super(parent, adapter);
        // Row taps reach onClick through the parent view, while long presses are taken on
        // Container.
        parent.setOnClickListener(this);

        isForceCalculatePL = adapter.isForceCalculatePL();

        Title = (TextView) parent.findViewById(R.id.positionCellTitle);
        Type = (TextView) parent.findViewById(R.id.positionCellType);
        Count = (FlatPriceView) parent.findViewById(R.id.positionCellCount);
        Arrow = (ImageView) parent.findViewById(R.id.price_direction_arrow);
        CurrentPrice = (FlatPriceView) parent.findViewById(R.id.positionCellCurrentPrice);
        
        Pl = (FlatPriceView) parent.findViewById(R.id.positionCellProfitLoss);
        OpenPrice = (FlatPriceView) parent.findViewById(R.id.positionCellOpenPrice);
        CloseButton = (ImageView) parent.findViewById(R.id.positionCellCloseButton);
        
        PhoneOverlay = (ImageView) parent.findViewById(R.id.PhoneImageOverlay);

        Container.setPressed(false);
        Container.setOnLongClickListener(this);
        CloseButton.setPressed(false);
        // Links focus between the row and the close button so D-pad or keyboard navigation moves
        // left to the button and right back.
        Container.setNextFocusLeftId(CloseButton.getId());
        CloseButton.setNextFocusRightId(Container.getId());
        CloseButton.setOnClickListener(this);
    }

    @Override
    public void onMarketAttach(ApiMarketInformationDTO market) {
        super.onMarketAttach(market);
        Title.setText(market.getName());
        CurrentPrice.setUseZoom(isUseZoom());

        // -1 marks unknown decimal places; it stays when the value fails to parse, and
        // onEmptyMarketAttach sets it too.
        int decimalPlaces = -1;
        try {
            decimalPlaces = Integer.valueOf(market.getPriceDecimalPlaces());
        } catch (NumberFormatException e) {
        }

        getAttachedData().setPriceDecimalPlaces(decimalPlaces);
    }

    @Override
    public void onEmptyMarketAttach() {
        super.onEmptyMarketAttach();
        Title.setText(null);

        getAttachedData().setPriceDecimalPlaces(-1);
    }

    @Override
    public void onPriceAttach(StreamingPriceDTO price) {
        super.onPriceAttach(price);
        OpenPositionsAdapterDTO data = getAttachedData();
        ApiMarketInformationDTO market = getMarket();

        boolean canClose = Controller.getInstance().isTradeEnabled(data);
        Common.PnLInfo pnlInfo = Common.calculatePnL(data, market, isForceCalculatePL);
        // A null direction, or any value other than "buy", gets the down colour.
        Type.setBackgroundColor(Common.getAttributeValue(getContext(), "buy".equals(data.getDirection()) ? R.attr.colorChangeUp
                : R.attr.colorChangeDown));

        // Direction code handed to the status styling: 1 for a gain beyond Common.EPS, -1 for a
        // loss beyond it, 0 inside the band of plus or minus EPS, and -1 also when no P&L could be
        // computed, in which case the P&L text is blanked.
        int pnlDirection = -1;
        if (!pnlInfo.Empty) {
            if (pnlInfo.PnL > Common.EPS) {
                pnlDirection = 1;
            } else if (pnlInfo.PnL < -Common.EPS) {
                pnlDirection = -1;
            } else {
                pnlDirection = 0;
            }

            String displayedPnL = Common.formatMoneyWithCurrencyCode(pnlInfo.PnlCurrency, pnlInfo.PnL);
            Pl.setText(displayedPnL);
        } else {
            Pl.setText("");
        }

        Common.applyPriceToView(data.getPriceDouble(), OpenPrice, getDecimalPlaces());
        // The current price is shown only when it is above -1 and the decimal places are known (0
        // or more); otherwise -1.0 is applied with 0 places. A price of 1.2345 with decimal places
        // -1 takes the -1.0 path.
        if (!(data.getCurrentPrice() > -1 && getDecimalPlaces() >= 0)) {
            Common.applyPriceToView(-1.0, CurrentPrice, 0);
        } else {
            Common.applyPriceToView(data.getCurrentPrice(), CurrentPrice, getDecimalPlaces());
        }

        // Each bind resets visibility and clickability first, because only the closed-status
        // branch below clears clickability and nothing else restores it.
        CloseButton.setVisibility(View.VISIBLE);
        CloseButton.setClickable(true);
        // status 2: closing goes through a call to customer service
        if (Common.MARKET_STATUS_PHONE_ONLY == data.getMarketStatusSummary()) {
	        PhoneOverlay.setVisibility(View.GONE);
            CloseButton.setVisibility(View.VISIBLE);
	        // The button stays visible but is enabled only when a support phone number is set,
	        // since tapping it requests a call to that number.
	        CloseButton.setEnabled(!TextUtils.isEmpty(Controller.getInstance().getSupportPhone()));
        } else if (Common.MARKET_STATUS_CLOSED == data.getMarketStatusSummary() ||
                Common.MARKET_STATUS_SUSPENDED == data.getMarketStatusSummary() ||
                Common.MARKET_STATUS_INDICATIVE == data.getMarketStatusSummary()) {
            // In closed, suspended or indicative markets the close button is hidden and the
            // overlay shows the status icon instead.
            CloseButton.setEnabled(false);
            CloseButton.setClickable(false);
	        
            // special case
            if(canClose == false && data.getMarketStatusSummary() == Common.MARKET_STATUS_NORMAL)
            {
            	PhoneOverlay.setImageResource(getAdapter().getStatusSelector().getMarketStatusDefaultIconId(Common.MARKET_STATUS_CLOSED));
            }
            else
            {
            	PhoneOverlay.setImageResource(getAdapter().getStatusSelector().getMarketStatusDefaultIconId(data.getMarketStatusSummary()));
            }

            PhoneOverlay.setVisibility(View.VISIBLE);
            CloseButton.setVisibility(View.GONE);
        } else {
	        // Other statuses: a multidirection position gets a visible but disabled button, one
	        // whose trade is not enabled gets a disabled button that is invisible yet still takes
	        // its space, and the rest get an enabled button.
	        PhoneOverlay.setVisibility(View.GONE);
            CloseButton.setVisibility(View.VISIBLE);
            if (data.isMultidirection()) {
                CloseButton.setEnabled(false);
            } else if(canClose == false) {
            	CloseButton.setEnabled(false);
            	CloseButton.setVisibility(View.INVISIBLE);
            }
            else {
                CloseButton.setEnabled(true);
            }
        }

        getAdapter().getStatusSelector().applyMarketStatusStyle(this, data.getMarketStatusSummary(), data.getArrowDirection(), data.getPriceDirection(), 0, pnlDirection,
                1);
    }

    @Override
    public void onEmptyPriceAttach() {
        super.onEmptyPriceAttach();
        // Clears price-dependent text and backgrounds so a row without a price shows no stale
        // values.
        Pl.setText(null);
        CurrentPrice.setText(null);
        Pl.setBackgroundDrawable(null);
        CurrentPrice.setBackgroundDrawable(null);

        clearAdditionalViewsText(true);
    }

    @Override
    public ITextView getAdditionalPriceView() {
        // This row has no additional price view or swapping view, so both getters return null.
        return null;
    }

    @Override
    public void onDataAttach(OpenPositionsAdapterDTO data) {
        super.onDataAttach(data);
        Count.setText(Common.decimalFormat(data.getQuantity()));
        if (data.getDirection() != null) {
            // Any direction other than "buy" shows as sell; a null direction leaves the Type text
            // as it was.
            Type.setText(getContext().getString(data.getDirection().equals("buy") ? R.string.buy : R.string.sell).toUpperCase());
        }
    }

    @Override
    public void onEmptyDataAttach() {
        super.onEmptyDataAttach();
        Count.setText(null);
        Type.setText(null);
    }

    @Override
    public void onClick(View v) {
        OpenPositionsAdapterDTO bean = getAttachedData();
        // Taps with no attached position are ignored.
        if (bean != null) {
            if (v.getId() != R.id.positionCellCloseButton) {
                openPosition(bean, false);
            } else {
	            // Close taps on a phone-only market request customer-service dialing; on a
	            // multidirection market they do nothing; otherwise AppAnalyzer tracking for
	            // KEY_SINGLE_POSITION_LOAD starts before the position opens for closing.
	            if(Common.MARKET_STATUS_PHONE_ONLY == bean.getMarketStatusSummary()) {
		            ActivityHelper.requestCustomerServiceDialing(getAdapter().getContext());
                } else if (!bean.isMultidirection()) {
                    AppAnalyzer.start(AppAnalyzer.KEY_SINGLE_POSITION_LOAD);
                    openPosition(bean, true);
                }
            }
        }

    }

    private void openPosition(OpenPositionsAdapterDTO bean, boolean isCloseTrade) {
        Intent intent = new Intent(getContext(), PositionActivity.class);
        intent.putExtra("com.garvatix.ifx.intent_extra.position_bean", bean);
        intent.putExtra("com.garvatix.ifx.intent_extra.trade_origin", "PositionsList Activity");
        intent.putExtra("com.garvatix.ifx.intent_extra.market_info", getMarket());

        // When trading is not enabled for the position, the close-disabled flag is sent instead of
        // the close action, even if closing was requested.
        if (Controller.getInstance().isTradeEnabled(bean) == false) {
            intent.putExtra("com.garvatix.ifx.intent_extra.position_activity_close_disabled", true);
        } else if (isCloseTrade) {
            intent.putExtra("com.garvatix.ifx.intent_extra.position_activity_close_action", true);
        }

        getContext().startActivity(intent);
    }

    @Override
    public IImageView getMarketStatusIconView() {
        // Each call wraps the arrow image in a new wrapper.
        return new ImageViewWrapper(Arrow);
    }

    @Override
    public ITextView getMarketNameView() {
        return new TextViewWrapper(Title);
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
    public List<IView> getActiveElements() {
        return mActiveElements;
    }

    @Override
    public SwappingView getSwappingView() {
        return null;
    }

    @Override
    public boolean onLongClick(View v) {
        // Passes this position, its market and all the adapter's items to the re-trade dialog;
        // returning true marks the long press as handled.
        ReTradeHelper.openRetradeDialog(getContext(), getAttachedData(), getMarket(), mExpandableAdapter.getItems());

        return true;
    }

    @Override
    public boolean updateChangeField(ChangeField changeField) {
        return true;
    }

}
