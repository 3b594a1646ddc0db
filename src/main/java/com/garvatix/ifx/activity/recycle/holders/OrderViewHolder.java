/*
 * Binds one active order row in a list: the market title, an order type badge, quantity, current
 * price, trigger price, distance and a delete button. The base holder calls market, price and data
 * attach callbacks, plus empty variants of each, and this class fills the views each one owns. The
 * fields marketName and isDmaOrder are shared by onMarketAttach and onDataAttach, so the title
 * comes out right whichever of the two runs first. Trigger price and distance are shown only once
 * the current price has produced text, and the delete button sends the attached order to the
 * adapter.
 */
package com.garvatix.ifx.activity.recycle.holders;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.recycle.OrdersAdapter;
import com.garvatix.ifx.adapter.ChangeField;
import com.garvatix.ifx.adapter.IMarketViewHolder;
import com.garvatix.ifx.bean.ActiveOrdersAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;
import com.garvatix.ifx.view.SwappingView;
import com.garvatix.ifx.view.TextViewWrapper;

import java.util.List;

/**
 * Order ViewHolder object
 *
 */
public class OrderViewHolder extends BaseMarketViewHolder<ActiveOrdersAdapterDTO, OrdersAdapter> implements IMarketViewHolder {

    public static final String TAG = OrderViewHolder.class.getSimpleName();

    /**
     * Top padding in pixels, since View.setPadding takes pixels, given to Distance only when zoom
     * is on.
     */
    private static final int DISTANCE_VIEW_TOP_PADDING = 3;

    private final TextView Title;

    private final ImageView DeleteButton;

    private final TextView Type;

    private final FlatPriceView Count;

    private final FlatPriceView Current;

    private final FlatPriceView Price;

    private final FlatPriceView Distance;

    private String marketName;

    /**
     * Chooses the title format in setMarketName; it starts false and is replaced on every data
     * attach.
     */
    private boolean isDmaOrder;

    /**
     * Constructor. Creates instance of {@link OrderViewHolder} object and initializes it.
     *
     * @param itemView order position cell view
     * @param adapter orders adapter
     */
    public OrderViewHolder(View itemView, OrdersAdapter adapter) {
        super(itemView, adapter);
        this.isDmaOrder = false;

        Title = (TextView) itemView.findViewById(R.id.orderCellTitle);
        Type = (TextView) itemView.findViewById(R.id.orderCellType);
        Count = (FlatPriceView) itemView.findViewById(R.id.orderCellCount);
        Current = (FlatPriceView) itemView.findViewById(R.id.orderCellCurrent);
        Price = (FlatPriceView) itemView.findViewById(R.id.orderCellPrice);
        Distance = (FlatPriceView) itemView.findViewById(R.id.orderCellDistance);
        DeleteButton = (ImageView) itemView.findViewById(R.id.orderCellDeleteButton);

        Container.setPressed(false);
        DeleteButton.setPressed(false);

        // Gives both views runtime ids so the focus links below can point between the row
        // container and its delete button.
        Container.setId(Container.hashCode());
        DeleteButton.setId(DeleteButton.hashCode());

        Container.setNextFocusLeftId(DeleteButton.getId());
        DeleteButton.setNextFocusRightId(Container.getId());

        // Reads the order and market when the click happens, not at construction, so a recycled
        // holder acts on whatever row it is bound to at that moment.
        DeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrdersAdapter adapter = getAdapter();
                ActiveOrdersAdapterDTO order = getAttachedData();
                adapter.startDeleteOrder(order, getMarket().isDma());
            }
        });
    }

    @Override
    public void onMarketAttach(ApiMarketInformationDTO market) {
        super.onMarketAttach(market);

        marketName = market.getName();
        setMarketName();
        Price.setUseZoom(isUseZoom());
        Current.setUseZoom(isUseZoom());
        if (isUseZoom()) {
            Distance.setPadding(0, DISTANCE_VIEW_TOP_PADDING, 0, 0);
        }
    }

    @Override
    public void onEmptyMarketAttach() {
        super.onEmptyMarketAttach();

        Title.setText(null);
    }

    @Override
    public void onPriceAttach(StreamingPriceDTO priceDTO) {
        super.onPriceAttach(priceDTO);

        ActiveOrdersAdapterDTO data = getAttachedData();

        if (data != null) {
            // A current price of -1 or below, or unknown decimal places, takes the no-value path;
            // -1 with zero decimals is the same sentinel used for Price and Distance below.
            if (data.getCurrentPrice() > -1 && getDecimalPlaces() >= 0) {
                Common.applyPriceToView(data.getCurrentPrice(), Current, getDecimalPlaces());
            } else {
                Common.applyPriceToView(-1, Current, 0);
            }

            // Depends on Current having just been written, so the current price must be applied
            // first; if Current came out empty, trigger price and distance are cleared with it.
            if (Current.getText().length() > 0 && getDecimalPlaces() >= 0) {
                Common.applyPriceToView(data.getTriggerPrice(), Price, getDecimalPlaces());
            } else {
                Common.applyPriceToView(-1, Price, 0);
            }

            if (Current.getText().length() > 0 && getDecimalPlaces() >= 0) {
                // Distance goes through decimalFormat rather than the market's decimal places, the
                // same formatting onDataAttach uses.
                Distance.setText(Common.decimalFormat(data.getDistance()));
            } else {
                Common.applyPriceToView(-1, Distance, 0);
            }


            getAdapter().getStatusSelector().applyMarketStatusStyle(this,
                    data.getMarketStatusSummary(),
                    data.getArrowDirection(),
                    data.getPriceDirection(),
                    -data.getDistanceDirection());

            // Deletion is allowed only when the order's status id is 2; every other status leaves
            // the button disabled.
            DeleteButton.setEnabled(data.getStatusId() == 2);
        } else {
            // A price arriving while no order is attached is treated as a missing price.
            onEmptyPriceAttach();
        }
    }

    @Override
    public void onEmptyPriceAttach() {
        super.onEmptyPriceAttach();

        Current.setText(null);
        Price.setText(null);
        Distance.setText(null);
        DeleteButton.setEnabled(false);
        clearAdditionalViewsText(true);
    }

    @Override
    public void onDataAttach(ActiveOrdersAdapterDTO data) {
        super.onDataAttach(data);

        // Set before setMarketName so the prefix matches this order; if no market is attached yet,
        // the title is skipped here and written later by onMarketAttach.
        isDmaOrder = data.isDmaOrder();
        if (marketName != null) {
            setMarketName();
        }

        Count.setText(Common.decimalFormat(data.getQuantity()));
        // Filled here so the distance shows before any price update arrives; onPriceAttach then
        // replaces it.
        Distance.setText(Common.decimalFormat(data.getDistance()));

        // The default badge background is colorChangeUp for "buy" and colorChangeDown for any
        // other direction, including null; the foreground is orderTypeTextColor.
        TypedValue value = new TypedValue();
        getContext().getTheme().resolveAttribute(
                "buy".equals(data.getDirection()) ? R.attr.colorChangeUp : R.attr.colorChangeDown,
                value, true);
        int bgColor = value.data;

        value = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.orderTypeTextColor, value, true);
        int fgColor = value.data;

        // Holds the badge colours used by the stop and limit branches; it is recycled below only
        // after both colours have been read.
        TypedArray array = getContext().obtainStyledAttributes(R.styleable.OrderListStyle);

        // Checks run in order: guaranteed wins, then an order with no parent id that is not
        // associated shows buy or sell, and only after that does the type id pick the label and
        // switch to the style colours, which default to black and white.
        if (data.isGuaranteed()) {
            Type.setText(R.string.guaranteed);
        } else if (TextUtils.isEmpty(data.getParentOrderId()) && !data.isAssociated()) {
            Type.setText("buy".equals(data.getDirection()) ? R.string.buy : R.string.sell);
        } else {
            // order type ids: 2 - stop, 3 - limit
            switch (data.getTypeId()) {
                case 3:
                    Type.setText(data.isAssociated() ? R.string.associated_limit : R.string.limit);
                    bgColor = array.getColor(R.styleable.OrderListStyle_orderTypeBackgroundColor, Color.BLACK);
                    fgColor = array.getColor(R.styleable.OrderListStyle_orderTypeForegroundColor, Color.WHITE);
                    break;
                case 2:
                    if (data.isAssociated()) Type.setText(R.string.associated_stop);
                    else Type.setText(data.getTrailingDistance() < Common.EPS ? R.string.stop : R.string.trailing);
                    bgColor = array.getColor(R.styleable.OrderListStyle_orderTypeBackgroundColor, Color.BLACK);
                    fgColor = array.getColor(R.styleable.OrderListStyle_orderTypeForegroundColor, Color.WHITE);
                    break;
                // Any other type id falls back to buy or sell and keeps the direction colours.
                default:
                    Type.setText("buy".equals(data.getDirection()) ? R.string.buy : R.string.sell);
                    break;
            }
        }

        Type.setBackgroundColor(bgColor);
        array.recycle();

        // Upper-cases whatever label the branch above set, so every path ends up in capitals.
        Type.setText(Type.getText().toString().toUpperCase());
        Type.setTextColor(fgColor);
    }

    private void setMarketName() {
        if (isDmaOrder) {
            Title.setText(getContext().getString(R.string.dma_order_prefix, marketName));
        } else {
            Title.setText(marketName);
        }
    }

    @Override
    public void onEmptyDataAttach() {
        super.onEmptyDataAttach();

        Count.setText(null);
        Type.setText(null);
    }

    @Override
    public boolean updateChangeField(ChangeField changeField) {
        // With no order attached, the change is reported as not applied and the base update is
        // skipped.
        ActiveOrdersAdapterDTO data = getAttachedData();
        if (data == null) {
            return false;
        } else {
            return super.updateChangeField(changeField);
        }
    }

    @Override
    public ITextView getMarketNameView() {
        return new TextViewWrapper(Title);
    }

    @Override
    public ITextView getPriceView() {
        return Current;
    }

    /**
     * This row has no change view, status icon, active elements or swapping view, so these getters
     * return null.
     */
    @Override
    public ITextView getChangeView() {
        return null;
    }

    @Override
    public IImageView getMarketStatusIconView() {
        return null;
    }

    @Override
    public ITextView getAdditionalPriceView() {
        return Distance;
    }

    @Override
    public List<IView> getActiveElements() {
        return null;
    }

    @Override
    public SwappingView getSwappingView() {
        return null;
    }
}
