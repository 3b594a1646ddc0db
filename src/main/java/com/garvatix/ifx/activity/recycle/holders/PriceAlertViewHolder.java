/*
 * Binds one price alert to a list row. Attaching a market sets the name and runs data binding
 * again. Attaching data shows the direction, a criterion symbol and the trigger rate, and each
 * streaming price refreshes the current price and the extra field in ChangingView. The adapter's
 * current change field decides whether ChangingView shows the distance away or the good-until
 * expiry, and updateChangeField fills it, plus the other fields' additional views when the row has
 * any. The adapter's list mode switches between a delete button and a detail mark, and tapping
 * delete hands the alert back to the adapter.
 */
package com.garvatix.ifx.activity.recycle.holders;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.recycle.PriceAlertsAdapter;
import com.garvatix.ifx.adapter.ChangeField;
import com.garvatix.ifx.adapter.IMarketViewHolder;
import com.garvatix.ifx.adapter.ImageViewWrapper;
import com.garvatix.ifx.bean.PriceAlertAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;
import com.garvatix.ifx.view.SplitPriceView;
import com.garvatix.ifx.view.SwappingFlatPriceView;
import com.garvatix.ifx.view.TextViewWrapper;

import java.util.List;

public class PriceAlertViewHolder
        extends BaseMarketViewHolder<PriceAlertAdapterDTO, PriceAlertsAdapter>
        implements View.OnClickListener, IMarketViewHolder {
    /**
     * Symbols shown in Criterion for at-or-above, at-or-below, and any other criterion value.
     */
    private static final String ABOVE = ">";
    private static final String BELOW = "<";
    private static final String EQUAL = "=";

    final ImageView Arrow;
    final TextView MarketName;
    final TextView Type;
    final TextView Criterion;
    final FlatPriceView FillRate;
    final FlatPriceView CurrentPrice;
    final SwappingFlatPriceView ChangingView;
    final View DetailedMark;
    final ImageButton DeleteButton;
    final View EmptyPaddingView;

    public PriceAlertViewHolder(View layout, PriceAlertsAdapter adapter) {
        super(layout, adapter);

        DeleteButton = (ImageButton) layout.findViewById(R.id.deleteButton);
        EmptyPaddingView = layout.findViewById(R.id.emptyPaddingView);

        Arrow = (ImageView) layout.findViewById(R.id.price_direction_arrow);
        MarketName = (TextView) layout.findViewById(R.id.alertCellMarketName);
        Type = (TextView) layout.findViewById(R.id.alertCellType);
        Criterion = (TextView) layout.findViewById(R.id.alertCellCriterion);
        FillRate = (FlatPriceView) layout.findViewById(R.id.alertCellFillRate);
        CurrentPrice = (FlatPriceView) layout.findViewById(R.id.alertCellCurrent);
        ChangingView = (SwappingFlatPriceView) layout.findViewById(R.id.changingView);
        DetailedMark = layout.findViewById(R.id.detailedMark);

        DeleteButton.setOnClickListener(this);

        // Applied in the constructor so the row matches the adapter's current mode before any data
        // arrives.
        applyPriceAlertsListMode(getAdapter().getListMode());
    }

    @Override
    public void onMarketAttach(ApiMarketInformationDTO market) {
        super.onMarketAttach(market);
        MarketName.setText(market.getName());

        FillRate.setUseZoom(isUseZoom());
        CurrentPrice.setUseZoom(isUseZoom());
        // Data binding runs again after the market changes so the fill rate is reformatted;
        // onDataAttach reads the alert directly, so data must already be attached when a market
        // is.
        applyPriceAlertsListMode(getAdapter().getListMode());
        onDataAttach(getAttachedData());
    }

    @Override
    public void onEmptyMarketAttach() {
        super.onEmptyMarketAttach();
        MarketName.setText(null);
    }

    @Override
    public void onPriceAttach(StreamingPriceDTO price) {

        super.onPriceAttach(price);

        PriceAlertAdapterDTO priceAlert = getAttachedData();


        // A null alert falls back to the empty-price state instead of reading its fields.
        if (priceAlert == null) {
            onEmptyPriceAttach();
        } else {
            // The same rule as for positions: a real price above -1 and known decimal places,
            // otherwise the -1.0 placeholder with 0 places.
            if (priceAlert.getCurrentPrice() > -1 && getDecimalPlaces() >= 0) {
                Common.applyPriceToView(priceAlert.getCurrentPrice(), CurrentPrice, getDecimalPlaces());
            } else {
                Common.applyPriceToView(-1.0, CurrentPrice, 0);
            }

            updateChangeField(getAdapter().getCurrentChangeField());

            // The distance direction is negated before styling, so a direction of 1 is passed as
            // -1.
            getAdapter().getStatusSelector().applyMarketStatusStyle(this, priceAlert.getMarketStatusSummary(), priceAlert.getArrowDirection(), priceAlert.getPriceDirection(), -1 * priceAlert.getDistanceDirection());
        }

    }

    @Override
    public void onEmptyPriceAttach() {
        super.onEmptyPriceAttach();
        CurrentPrice.setText(null);
    }

    @Override
    public void onDataAttach(PriceAlertAdapterDTO priceAlert) {
        super.onDataAttach(priceAlert);
        // Any direction code other than DIRECTION_BUY_CODE shows the upper-cased sell label, and
        // the colour comes from the current theme's attribute rather than a fixed colour resource.
        Type.setText(getContext().getString(priceAlert.getDirection() == Common.DIRECTION_BUY_CODE ? R.string.buy : R.string.sell).toUpperCase());
        Type.setBackgroundColor(Common.getAttributeValue(getContext(), priceAlert.getDirection() == Common.DIRECTION_BUY_CODE ? R.attr.colorChangeUp : R.attr.colorChangeDown));

        // For example, CRITERION_AT_OR_BELOW shows "<", and any criterion that is neither
        // at-or-above nor at-or-below shows "=".
        Criterion.setText(priceAlert.getCriterion() == Common.CRITERION_AT_OR_ABOVE ? ABOVE : priceAlert.getCriterion() == Common.CRITERION_AT_OR_BELOW ? BELOW : EQUAL);

        // The fill rate follows the same rule as the current price: a real value and known decimal
        // places, otherwise the placeholder.
        if (priceAlert.getFillRate() > -1 && getDecimalPlaces() >= 0) {
            Common.applyPriceToView(priceAlert.getFillRate(), FillRate, getDecimalPlaces());
        } else {
            Common.applyPriceToView(-1.0, FillRate, 0);
        }
    }

    @Override
    public void onEmptyDataAttach() {
        super.onEmptyDataAttach();
        Type.setText(null);
        FillRate.setText(null);
        Criterion.setText(null);
    }

    @Override
    public IImageView getMarketStatusIconView() {
        return new ImageViewWrapper(Arrow);
    }

    @Override
    public ITextView getMarketNameView() {
        return new TextViewWrapper(MarketName);
    }

    @Override
    public ITextView getPriceView() {
        return CurrentPrice;
    }

    @Override
    public ITextView getAdditionalPriceView() {
        // ChangingView counts as the additional price view only while distance-away is selected,
        // and as the change view below only while good-until is selected; with no field or any
        // other field, both methods return null.
        ChangeField field = getAdapter().getCurrentChangeField();
        if (field != null) {
            switch (field.id()) {
                case R.id.ChangeField_distance_away:
                    return ChangingView;
            }
        }
        return null;
    }

    @Override
    public ITextView getChangeView() {
        ChangeField field = getAdapter().getCurrentChangeField();
        if (field != null) {
            switch (field.id()) {
                case R.id.ChangeField_good_until:
                    return ChangingView;
            }
        }
        return null;
    }

    @Override
    public boolean updateChangeField(ChangeField field) {
        PriceAlertAdapterDTO priceAlert = getAttachedData();
        ChangeField currentField = getAdapter().getCurrentChangeField();
        SplitPriceView splitView = null;
        // With no additional views, the loop stops after the first field it actually fills; fields
        // whose view is null hit continue before the break is reached.
        final boolean onlyHandleActive = !haveAdditionalViews();
        final ChangeField[] fields = getChangeFieldHolder().fields();

        for (ChangeField f : fields) {
            ITextView targetView = null;
            // The selected field always goes into ChangingView, retagged with the passed field's
            // id, and every other field goes into its additional view, cast to SplitPriceView.
            if (f == currentField) {
                targetView = ChangingView;
                if (targetView != null) {
                    splitView = ChangingView;
                    if (ChangingView.getFieldId() != field.id()) {
                        ChangingView.setFieldId(field.id());
                    }
                }
            } else {
                targetView = getAdditionalView(f.id());
                splitView = (SplitPriceView) targetView;
            }
            if (targetView == null || splitView == null) continue;

            switch (f.id()) {
                case R.id.ChangeField_distance_away:
                    splitView.setUseZoom(isUseZoom());
                    // Distance is shown only when decimal places are known and the current price
                    // view already has text, so it never appears before a price does; the text is
                    // cleared first in both cases.
                    if (getDecimalPlaces() >= 0 && !TextUtils.isEmpty(CurrentPrice.getText())) {
                        targetView.setText("");
                        Common.applyPriceToView(priceAlert.getDistance(), splitView, getDecimalPlaces());
                    } else {
                        targetView.setText("");
                        Common.applyPriceToView(-1.0, splitView, 0);
                    }
                    // set this change field for updating color style
                    getAdapter().getStatusSelector().applyPriceColor(targetView, priceAlert.getMarketStatusSummary(), -1 * priceAlert.getDistanceDirection(), 0);
                    break;
                case R.id.ChangeField_good_until:
                    // GFD shows the day-end label, GTC shows good-until-cancelled, and GTD shows
                    // the formatted expiry date with " GMT" appended when the app uses GMT. Any
                    // other value leaves the view blank, and zoom is turned off because this is
                    // plain text.
                    String sExpiry = priceAlert.getExpiryAsString();
                    splitView.setUseZoom(false);

                    if ("GFD".equals(sExpiry)) {
                        targetView.setText(getContext().getString(R.string.day_end));

                    } else if ("GTC".equals(sExpiry)) {
                        targetView.setText(getContext().getString(R.string.good_until__cancelled));

                    } else if ("GTD".equals(sExpiry)) {
                        targetView.setText(Common.formatDate(priceAlert.getExpiryDate(), getContext()) + (Common.usingGMTTimeZone(getContext()) ? " GMT" : ""));

                    } else {
                        targetView.setText("");
                    }
                    break;
            }
            // After filling, ChangingView is tagged with the selected field's own id.
            if (f == currentField) {
                ChangingView.setFieldId(currentField.id());
            }
            if (onlyHandleActive) {
                break;
            }
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.deleteButton:
                getAdapter().startDeleteAlert(getAttachedData());
                break;
        }
    }

    @Override
    public List<IView> getActiveElements() {
        // Returns null, so this row exposes no active elements.
        return null;
    }

    /**
     * EDIT mode shows the delete button and hides the padding view, and it keeps the detail mark's
     * space with INVISIBLE. Any other mode hides the delete button and shows the padding and the
     * mark.
     */
    public void applyPriceAlertsListMode(PriceAlertsAdapter.PriceAlertsListMode listMode) {
        switch (listMode) {
            case EDIT:

                DeleteButton.setVisibility(View.VISIBLE);
                EmptyPaddingView.setVisibility(View.GONE);
                DetailedMark.setVisibility(View.INVISIBLE);
                break;
            default:
                DeleteButton.setVisibility(View.GONE);
                EmptyPaddingView.setVisibility(View.VISIBLE);
                DetailedMark.setVisibility(View.VISIBLE);
                break;
        }
    }
}
