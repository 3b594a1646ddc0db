/*
 * Binds an open position row that carries a mini candlestick chart, showing the market title,
 * quantity, direction, current and open price and unrealised PnL. On market attach it redraws the
 * position on the chart as a single order object and stores the market's price decimal places on
 * the attached position DTO, using -1 when they can't be parsed. On price attach it formats both
 * prices, builds a PnL string with a bold money part and passes an up or down status to the
 * adapter's status selector. The direction colours come from the adapter's PositionsChartDelegate,
 * which is looked up once in the constructor.
 */
package com.garvatix.ifx.activity.recycle.holders;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvatix.chart.ChartCandleStickMini;
import com.garvatix.chart.objects.ActiveOrderChartObject;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.recycle.base.BasePositionsAdapter;
import com.garvatix.ifx.activity.recycle.delegates.PositionsChartDelegate;
import com.garvatix.ifx.adapter.IMarketViewHolder;
import com.garvatix.ifx.adapter.ImageViewWrapper;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;
import com.garvatix.ifx.view.TextViewWrapper;

import java.util.ArrayList;
import java.util.List;

public class PositionsChartsHolder extends BaseMarketChartViewHolder<OpenPositionsAdapterDTO,BasePositionsAdapter>
        implements IMarketViewHolder {

    public final TextView Title;
    public final TextView Quantity;
    public final TextView Direction;
    public final FlatPriceView CurrentPrice;
    public final FlatPriceView OpenPrice;
    public final FlatPriceView Pnl;
    public final ImageView Arrow;

    /**
     * Reused for every price update and emptied at the start of each one before the PnL text is
     * built.
     */
    private final StringBuilder mBuilder = new StringBuilder();

    private final PositionsChartDelegate mDelegate;

    public PositionsChartsHolder(View itemView, BasePositionsAdapter adapter) {
        super(itemView, adapter);
        // Fetched once by class from the adapter; onDataAttach uses it for the buy and sell text
        // colours.
        mDelegate = (PositionsChartDelegate) adapter.getDelegate(PositionsChartDelegate.class);

        Arrow = (ImageView) itemView.findViewById(R.id.price_direction_arrow);
        Title = (TextView) itemView.findViewById(R.id.market_name);
        CurrentPrice = (FlatPriceView) itemView.findViewById(R.id.ticket_current_price);
        Direction = (TextView) itemView.findViewById(R.id.ticket_direction);
        Pnl = (FlatPriceView) itemView.findViewById(R.id.ticket_pnl);
        OpenPrice = (FlatPriceView) itemView.findViewById(R.id.ticket_open_price);
        Quantity = (TextView) itemView.findViewById(R.id.ticket_quantity);
    }

    @Override
    public void onMarketAttach(ApiMarketInformationDTO market) {
        super.onMarketAttach(market);

        Title.setText(market.getName());
        CurrentPrice.setUseZoom(isUseZoom());
        OpenPrice.setUseZoom(isUseZoom());
        // Rebuilds the chart's order marker each time a market is attached; it does nothing unless
        // chart, market and data are all present.
        ensureChartOrders();

        // Stays -1 when the decimal places are not a valid integer, including null, because
        // Integer.valueOf throws NumberFormatException in both cases.
        int priceDecimals = -1;
        try {
            priceDecimals = Integer.valueOf(market.getPriceDecimalPlaces());
        } catch (NumberFormatException ignored) {
        }

        getAttachedData().setPriceDecimalPlaces(priceDecimals);
    }

    @Override
    public void onEmptyMarketAttach() {
        super.onEmptyMarketAttach();
        Title.setText(null);

        getAttachedData().setPriceDecimalPlaces(-1);
    }

    @Override
    public void onPriceAttach(StreamingPriceDTO priceDTO) {
        super.onPriceAttach(priceDTO);

        OpenPositionsAdapterDTO position = getAttachedData();
        ApiMarketInformationDTO marketInformation = getMarket();

        Common.applyPriceToView(position.getCurrentPrice(), CurrentPrice, getDecimalPlaces());
        Common.applyPriceToView(position.getPriceDouble(), OpenPrice, getDecimalPlaces());

        Common.PnLInfo pnLInfo = Common.calculatePnL(position, marketInformation);
        int changeStatus;

        if (!pnLInfo.Empty) {
            // Any PnL below EPS, including exactly zero, counts as down: 0.0 gives -1, and 12.5
            // gives 1.
            changeStatus = pnLInfo.PnL < Common.EPS ? -1 : 1;

            mBuilder.setLength(0);
            mBuilder.append(' ').append(getContext().getString(R.string.un_p_and_l));

            // The text reads space, label, space, currency, space, money, space; spanStart falls
            // just after the label. With a three-character label, spanStart is 4 and the bold part
            // starts at 5, running through the trailing space.
            int spanStart = mBuilder.length();
            mBuilder.append(' ').append(pnLInfo.PnlCurrency).append(' ').append(Common.formatMoney(pnLInfo.PnL)).append(
                    ' ');

            StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);

            SpannableStringBuilder spanPnLBuilder = new SpannableStringBuilder(mBuilder);
            spanPnLBuilder.setSpan(boldSpan, spanStart + 1, mBuilder.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            Pnl.setText(spanPnLBuilder);
        } else {
            // Without PnL data, the field is blanked and the row is styled as down.
            Pnl.setText("");
            changeStatus = -1;
        }


        // Unlike the order row, this call passes the computed changeStatus and fixed values 0 and
        // 1 to the status selector.
        getAdapter().getStatusSelector().applyMarketStatusStyle(this,
                position.getMarketStatusSummary(),
                position.getArrowDirection(),
                position.getPriceDirection(), 0, changeStatus, 1);
    }

    @Override
    public void onEmptyPriceAttach() {
        super.onEmptyPriceAttach();

        OpenPrice.setText(null);
        CurrentPrice.setText(null);
        Pnl.setText(null);
        // Also removes the price backgrounds, so a blank row does not keep the last price
        // highlight.
        OpenPrice.setBackgroundDrawable(null);
        CurrentPrice.setBackgroundDrawable(null);
    }


    @Override
    public void onDataAttach(OpenPositionsAdapterDTO data) {
        super.onDataAttach(data);

        Quantity.setText(Common.decimalFormat(data.getQuantity()));
        // Any direction other than exactly "buy" is shown as sell with the down colour.
        if (data.getDirection().equals("buy")) {
            Direction.setText(R.string.buy);
            Direction.setTextColor(mDelegate.getValueUpColor());
        } else {
            Direction.setText(R.string.sell);
            Direction.setTextColor(mDelegate.getValueDownColor());
        }
    }

    @Override
    public void onEmptyDataAttach() {
        super.onEmptyDataAttach();

        Quantity.setText(null);
        Direction.setText(null);
    }

    @Override
    public IImageView getMarketStatusIconView() {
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
    public ITextView getAdditionalPriceView() {
        // The PnL field serves as both the additional price view and the change view.
        return Pnl;
    }

    @Override
    public ITextView getChangeView() {
        return Pnl;
    }

    private void ensureChartOrders() {
        ChartCandleStickMini chart = getChart();

        if (chart != null && getMarket() != null && getAttachedData() != null) {
            final ArrayList<ActiveOrderChartObject> orders = new ArrayList<>();
            // The chart gets exactly one order object, built from this position and its market.
            orders.add(ActiveOrderChartObject.getActiveOrderObjectFromPosition(null,
                    getAdapter().getContext(),
                    getAttachedData(),
                    getMarket(),
                    false,
                    false));

            // Clearing first keeps repeated market attaches on a recycled holder from piling up
            // markers.
            chart.clearOrders();
            chart.addOrders(orders);
        }
    }

    @Override
    public List<IView> getActiveElements() {
        return null;
    }
}
