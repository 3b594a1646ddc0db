/*
 * Binds one open trading position to a list row. Market data sets the title and stores the
 * market's price decimal places on the attached position, and position data fills in the quantity
 * and the buy/sell label. Each streaming price refreshes profit/loss, the open and current prices,
 * the status overlay and whether the close button can be used, based on the market status and on
 * whether trading is enabled for the position. Tapping the close button either starts
 * customer-service dialing for phone-only markets or opens PositionActivity with the position and
 * its market.
 */
package com.garvatix.ifx.activity.recycle.holders;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.PositionActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.recycle.PositionsAdapter;
import com.garvatix.ifx.activity.recycle.base.BasePositionsAdapter;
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

import java.util.LinkedList;
import java.util.List;

public class PositionsPlainHolder extends BaseMarketViewHolder<OpenPositionsAdapterDTO, BasePositionsAdapter> implements View.OnClickListener, IMarketViewHolder {
    /**
     * Handed out as-is by getActiveElements; nothing in this class adds to it, so it stays empty
     * unless a caller changes the returned list.
     */
    private final LinkedList<IView> mActiveElements = new LinkedList<>();

    public final TextView Title;
    public final TextView Type;
    public final FlatPriceView Count;
    public final FlatPriceView Pl;
    public final FlatPriceView OpenPrice;
    public final FlatPriceView CurrentPrice;
    public final ImageView CloseButton;
    public final ImageView Arrow;
    public final ImageView PhoneOverlay;

    /**
     * Read once from the adapter when the holder is built, then passed to Common.calculatePnL on
     * every price update.
     */
    private final boolean isForceCalculatePL;

    public PositionsPlainHolder(View layout, PositionsAdapter adapter) {
        super(layout, adapter);
        isForceCalculatePL = adapter.isForceCalculatePL();

        Title = (TextView) layout.findViewById(R.id.positionCellTitle);
        Type = (TextView) layout.findViewById(R.id.positionCellType);
        Count = (FlatPriceView) layout.findViewById(R.id.positionCellCount);
        Arrow = (ImageView) layout.findViewById(R.id.price_direction_arrow);
        CurrentPrice = (FlatPriceView) layout.findViewById(R.id.positionCellCurrentPrice);
        Pl = (FlatPriceView) layout.findViewById(R.id.positionCellProfitLoss);
        OpenPrice = (FlatPriceView) layout.findViewById(R.id.positionCellOpenPrice);
        CloseButton = (ImageView) layout.findViewById(R.id.positionCellCloseButton);
        PhoneOverlay = (ImageView) layout.findViewById(R.id.PhoneImageOverlay);

        // Both views start unpressed, and their focus is linked so moving left from the row
        // reaches the close button and moving right from the button returns to the row.
        Container.setPressed(false);
        CloseButton.setPressed(false);
        Container.setNextFocusLeftId(CloseButton.getId());
        CloseButton.setNextFocusRightId(Container.getId());

        // Only the close button is registered, but onClick still checks the view id before acting.
        CloseButton.setOnClickListener(this);
    }

    @Override
    public void onMarketAttach(ApiMarketInformationDTO market) {
        super.onMarketAttach(market);

        Title.setText(market.getName());


        CurrentPrice.setUseZoom(isUseZoom());

        // -1 stands for unknown precision: "4" gives 4, while a non-numeric or null value makes
        // Integer.valueOf throw NumberFormatException and leaves -1.
        int decimalPlaces = -1;
        try {
            decimalPlaces = Integer.valueOf(market.getPriceDecimalPlaces());
        } catch (NumberFormatException ignore) {
        }
        getAttachedData().setPriceDecimalPlaces(decimalPlaces);

    }

    @Override
    public void onEmptyMarketAttach() {
        super.onEmptyMarketAttach();
        Title.setText(null);
        // Resetting to -1 keeps a recycled row from keeping the decimal places of the market it
        // showed before.
        getAttachedData().setPriceDecimalPlaces(-1);
    }

    @Override
    public void onPriceAttach(StreamingPriceDTO price) {

        super.onPriceAttach(price);

        OpenPositionsAdapterDTO position = getAttachedData();
        ApiMarketInformationDTO market = getMarket();


        // Computed once and used twice: to choose the disabled branch below and to pick the
        // overlay icon for normal markets.
        boolean isClosureDisabled = !Controller.getInstance().isTradeEnabled(position);

        Common.PnLInfo pnlInfo = Common.calculatePnL(position, market, isForceCalculatePL);

        // Only the exact string "buy" gets the up colour; any other direction, including null,
        // gets the down colour.
        Type.setBackgroundColor(getContext().getResources().getColor("buy".equals(position.getDirection()) ? R.color.colorChangeUp : R.color.colorChangeDown));

        // 1 for profit, 0 for break-even, -1 for loss or no data
        int validationChargePl = -1;
        // A PnL within plus or minus EPS counts as break-even (0), above EPS counts as profit (1),
        // and below -EPS stays -1, as does an empty result.
        if (!pnlInfo.Empty) {
            if (pnlInfo.PnL > Common.EPS) {
                validationChargePl = 1;
            } else if (!(pnlInfo.PnL < -Common.EPS)) {
                validationChargePl = 0;
            }

            Pl.setText(Common.formatMoney(pnlInfo.PnL));

        } else {
            Pl.setText("");
        }

        // The open price is applied whatever the decimal places are, unlike the current price
        // below.
        Common.applyPriceToView(position.getPriceDouble(), OpenPrice, getDecimalPlaces());

        // The current price is shown only when there is a real price (above -1) and known decimal
        // places; otherwise -1.0 with 0 places is passed, the same placeholder used for other
        // missing values.
        if (position.getCurrentPrice() > -1 && getDecimalPlaces() >= 0) {
            Common.applyPriceToView(position.getCurrentPrice(), CurrentPrice, getDecimalPlaces());
        } else {
            Common.applyPriceToView(-1.0, CurrentPrice, 0);
        }

        updateChangeField(getAdapter().getCurrentChangeField());

        // Phone-only markets keep the button clickable and enable it only if a support phone
        // number is set. Closed, suspended or indicative markets, and positions that cannot be
        // traded, disable the button and show a status overlay. Every other case hides the
        // overlay.
        if (Common.MARKET_STATUS_PHONE_ONLY == position.getMarketStatusSummary()) {
            PhoneOverlay.setVisibility(View.GONE);
            CloseButton.setEnabled(!TextUtils.isEmpty(Controller.getInstance().getSupportPhone()));
            CloseButton.setClickable(true);
        } else if (Common.MARKET_STATUS_CLOSED == position.getMarketStatusSummary() ||
                Common.MARKET_STATUS_SUSPENDED == position.getMarketStatusSummary() ||
                Common.MARKET_STATUS_INDICATIVE == position.getMarketStatusSummary() ||
                isClosureDisabled) {

            CloseButton.setEnabled(false);
            CloseButton.setClickable(false);

            // A normal market whose position cannot be traded shows the closed-market icon instead
            // of the normal-status icon.
            if (isClosureDisabled && (Common.MARKET_STATUS_NORMAL == position.getMarketStatusSummary())) {
                PhoneOverlay.setImageResource(getAdapter().getStatusSelector().getMarketStatusDefaultIconId(Common.MARKET_STATUS_CLOSED));
            } else {
                PhoneOverlay.setImageResource(getAdapter().getStatusSelector().getMarketStatusDefaultIconId(position.getMarketStatusSummary()));
            }
            PhoneOverlay.setVisibility(View.VISIBLE);
        } else {
            PhoneOverlay.setVisibility(View.GONE);
            // Multi-direction positions keep a clickable but disabled button, and onClick ignores
            // them too.
            if (position.isMultidirection()) {
                CloseButton.setEnabled(false);
            } else {
                CloseButton.setEnabled(true);
            }
            CloseButton.setClickable(true);
        }
        // The profit/loss sign computed above is passed here so the status styling can reflect it.
        getAdapter().getStatusSelector().applyMarketStatusStyle(this, position.getMarketStatusSummary(), position.getArrowDirection(), position.getPriceDirection(), 0, validationChargePl, 1);

    }

    @Override
    public void onEmptyPriceAttach() {
        super.onEmptyPriceAttach();
        // Text and backgrounds of both price views are cleared, so a recycled row shows no stale
        // value or colour.
        Pl.setText(null);
        CurrentPrice.setText(null);
        Pl.setBackgroundDrawable(null);
        CurrentPrice.setBackgroundDrawable(null);
        clearAdditionalViewsText(true);
    }

    @Override
    public void onDataAttach(OpenPositionsAdapterDTO position) {
        super.onDataAttach(position);
        Count.setText(Common.decimalFormat(position.getQuantity()));
        // A null direction leaves the Type text unchanged, and any direction other than "buy"
        // shows sell.
        if (position.getDirection() != null) {
            Type.setText(position.getDirection().equals("buy") ? R.string.buy : R.string.sell);
        }
    }

    @Override
    public void onEmptyDataAttach() {
        super.onEmptyDataAttach();
        Count.setText(null);
        Type.setText(null);
    }

    @Override
    public IImageView getMarketStatusIconView() {
        // Each call builds a new wrapper around the same Arrow view.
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
    public ITextView getAdditionalPriceView() {
        return null;
    }

    @Override
    public SwappingView getSwappingView() {
        return null;
    }

    @Override
    public boolean updateChangeField(ChangeField field) {
        return true;
    }

    @Override
    public List<IView> getActiveElements() {
        return mActiveElements;
    }

    @Override
    public void onClick(View view) {
        OpenPositionsAdapterDTO position = getAttachedData();
        if (position != null) {
            // Phone-only markets go to the dialer. Other single-direction positions open
            // PositionActivity. Multi-direction positions fall through and do nothing.
            if (view.getId() == R.id.positionCellCloseButton) {
                if (Common.MARKET_STATUS_PHONE_ONLY == position.getMarketStatusSummary()) {
                    ActivityHelper.requestCustomerServiceDialing(getAdapter().getContext());
                } else {

                    if (!position.isMultidirection()) {
                        AppAnalyzer.start(AppAnalyzer.KEY_SINGLE_POSITION_LOAD);
                        Intent positionIntent = new Intent(getContext(), PositionActivity.class);

                        positionIntent.putExtra("com.garvatix.ifx.intent_extra.position_bean", position);
                        positionIntent.putExtra("com.garvatix.ifx.intent_extra.trade_origin", "PositionsList Activity");

                        // Trade permission is checked again at tap time, not taken from the state
                        // shown by onPriceAttach, and decides whether PositionActivity gets the
                        // close-disabled flag or the close-action flag.
                        if (!Controller.getInstance().isTradeEnabled(position)) {
                            positionIntent.putExtra("com.garvatix.ifx.intent_extra.position_activity_close_disabled", true);
                        } else {
                            positionIntent.putExtra("com.garvatix.ifx.intent_extra.position_activity_close_action", true);
                        }

                        positionIntent.putExtra("com.garvatix.ifx.intent_extra.market_info", getMarket());

                        getContext().startActivity(positionIntent);

                    }
                }
            }
        }
    }
}
