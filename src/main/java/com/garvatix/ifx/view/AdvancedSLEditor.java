/*
 * A view that edits the stop or limit orders attached to one trade, with one row per order.
 * setOrders or a state restore passes an order list to initOrders, which builds a row holder for
 * each order, binds it and validates. Row edits are written straight into that row's order object
 * and then trigger validate. validate marks price and quantity errors, recomputes the stop and
 * limit threshold prices from the target price and direction, and narrows each non-trailing row's
 * price bounds. getOrders returns cleaned copies of the row orders, followed by deleted server
 * orders at quantity zero.
 */
package com.garvatix.ifx.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.OrderMinDistanceHelper;
import com.garvatix.ifx.activity.helper.PriceInTicks;
import com.garvatix.ifx.activity.helper.TradeValidator;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rows are added or removed only at the end of the list, so mOrders and the child views of mList
 * stay in the same order.
 */
public class AdvancedSLEditor extends BaseSLEditor {

    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState; each key carries the
     * class name as a prefix.
     */
    protected final String STATE_ORDER_TYPE = "AdvancedSLEditor_order_type";
    protected final String STATE_ORDERS = "AdvancedSLEditor_orders";
    protected final String STATE_DELETED_ORDERS = "AdvancedSLEditor_deleted_orders";
    protected final String STATE_INITIAL_QUANTITIES = "AdvancedSLEditor_initial_quantities";
    protected final String STATE_STOP_THRESHOLD = "AdvancedSLEditor_stop_threshold";
    protected final String STATE_LIMIT_THRESHOLD = "AdvancedSLEditor_limit_threshold";
    protected final String STATE_GUARANTEED_DISABLED = "AdvancedSLEditor_guaranteed_disabled";

    /**
     * Read from the orderType attribute in init, with Common.STOP as the default. It decides which
     * half of each if-done order is taken and which row layout is built.
     */
    private int mOrderType; // 2 - stop; 3 - limit

    private LinearLayout mList;
    private FrameLayout mAddOrderSection;
    private ViewGroup mDeleteOrderSection;
    private TextView addOrderTextView;

    /**
     * Holds the visible rows in display order; each holder owns the order object that its widgets
     * edit.
     */
    private ArrayList<SLOrderViewHolder> mOrders = new ArrayList<>();
    /**
     * Receives only removed orders whose orderId is above zero; getOrders appends them with
     * quantity zero.
     */
    private CopyOnWriteArrayList<ApiStopLimitOrderDTO> mDeletedOrders = new CopyOnWriteArrayList<>();
    /**
     * The row removed most recently, kept so the snackbar undo can put it back; restoreOrder
     * clears it.
     */
    private SLOrderViewHolder mDeletedOrder;

    /**
     * Set by createViewHolder when a stop row is created while no rows exist. It is the starting
     * value the quantity picker uses when stepping from empty.
     */
    private double initialQuantity; //initial value for the order quantity field; it may differ from mQuantity
    /**
     * Stop and limit thresholds are the nearest allowed prices, recomputed in validate. They serve
     * as price bounds and as the first value when the price picker steps from empty.
     */
    private BigDecimal stopThresholdPrice = new BigDecimal(0);
    private BigDecimal limitThresholdPrice = new BigDecimal(0);
    private boolean guaranteedOrderDisabled; // guaranteed order is allowed by the market but disabled

    private PopupWindow trailingPopUp;

    /**
     * When true and associated orders are allowed, row labels use the associated stop and limit
     * strings.
     */
    private boolean requiredAssociatedSLLabels = true;

    /**
     * Sorts if-done orders: any with both a stop and a limit come first, and nulls go last. The
     * rest are ordered by the last-changed time of the stop, or of the limit when there is no
     * stop, earliest first.
     */
    private Comparator<? super ApiIfDoneDTO> mOrderComparator = new Comparator<ApiIfDoneDTO>() {
        @Override
        public int compare(ApiIfDoneDTO lhs, ApiIfDoneDTO rhs) {
            if (lhs == null && rhs == null)
                return 0;
            else if (lhs == null)
                return 1;
            else if (rhs == null)
                return -1;

            // Example: an order with both legs beats an order with only a stop, whatever their
            // dates are.
            if (lhs.getStop() != null && lhs.getLimit() != null && (rhs.getStop() == null || rhs.getLimit() == null))
                return -1;
            if (rhs.getStop() != null && rhs.getLimit() != null && (lhs.getStop() == null || lhs.getLimit() == null))
                return 1;

            Calendar leftDate = lhs.getStop() != null ? lhs.getStop().getLastChangedDateTimeUTC() : (lhs.getLimit() != null ? lhs.getLimit().getLastChangedDateTimeUTC() : null);
            Calendar rightDate = rhs.getStop() != null ? rhs.getStop().getLastChangedDateTimeUTC() : (rhs.getLimit() != null ? rhs.getLimit().getLastChangedDateTimeUTC() : null);

            // When either date is missing the pair counts as equal, so Arrays.sort keeps their
            // input order.
            if (leftDate == null || rightDate == null)
                return 0;

            return leftDate.compareTo(rightDate);
        }
    };

    /**
     * One editor row. onBind stays true while code pushes values into the widgets, so the
     * listeners below skip changes that did not come from the user.
     */
    private class SLOrderViewHolder extends RecyclerView.ViewHolder {

        private boolean onBind = false;
        private View mView;
        ApiStopLimitOrderDTO lastOrder;

        private ToggleButtonEx stopTypeNormal;
        private ToggleButtonEx stopTypeGuaranteed;
        private ToggleButtonEx stopTypeTrailing;

        private ValuePickerWidget quantityEditLayout;
        private ValuePickerWidget priceEditLayout;
        private EditText quantityEditText;
        private EditText priceEditText;
        private View trailingInfoSection;
        private ImageView trailingInfo;
        private TextView orderEst;


        /**
         * type 2 builds a stop row and any other value builds a limit row. The quantity picker is
         * bounded by the market's low threshold and by mQuantity, and starts from initialQuantity.
         */
        public SLOrderViewHolder(View view, ApiStopLimitOrderDTO order, final int type) {
            super(view);
            mView = view;
            lastOrder = order;

            trailingInfoSection = view.findViewById(R.id.StopTypeInfoSection);
            trailingInfo = (ImageView) view.findViewById(R.id.stopTypeInfoButton);
            orderEst = (TextView) view.findViewById(R.id.order_est);
            quantityEditLayout = (ValuePickerWidget) view.findViewById(R.id.input_layout_quantity_edit);
            quantityEditLayout.prohibitIncrementNullValue();
            quantityEditLayout.setMin(Common.formatQuantityLowThresholdPure(mInfo));
            quantityEditLayout.setMax(new BigDecimal(mQuantity));
            quantityEditLayout.setDecimalPlaces(mDecimalPlaces);
            quantityEditLayout.setIncrementStep(Common.calculateQuantityIncrementStep(Common.formatQuantityLowThresholdPure(mInfo)));
            quantityEditLayout.setInitValue(new BigDecimal(initialQuantity));
            // Stepping from an empty or default value starts at initialQuantity rather than at the
            // picker's default.
            quantityEditLayout.onPreValueChange(new ValuePickerWidget.PreChangeListener() {
                @Override
                public void onValueChange(ValuePickerWidget self, BigDecimal value, int type) {
                    if (value == null || value.compareTo(ValuePickerWidget.DEFAULT_VALUE) == 0) {
                        self.setInitValue(new BigDecimal(initialQuantity));
                    }
                }
            });
            priceEditLayout = (ValuePickerWidget) view.findViewById(R.id.input_layout_price_edit);
            initPriceEditorForNormalType(priceEditLayout, type);
            quantityEditText = quantityEditLayout.getEditText();
            priceEditText = priceEditLayout.getEditText();

            stopTypeNormal = (ToggleButtonEx) view.findViewById(R.id.StopOrderNormal);
            stopTypeGuaranteed = (ToggleButtonEx) view.findViewById(R.id.StopOrderGuaranteed);
            stopTypeTrailing = (ToggleButtonEx) view.findViewById(R.id.StopOrderTrailing);

            // Quantity is locked for associated-order and MT4 accounts; setQuantity then forces
            // each row to the full trade quantity.
            quantityEditLayout.setEnabled(!Controller.getInstance().isAssociatedOrdersAllowed() && !Controller.getInstance().isMT4Account());

            if (type == 2) {
                // Stop rows show their label through StopOrderTypeLabel, set in createViewHolder,
                // so the quantity label is cleared here.
                quantityEditLayout.setLabel(null);
            } else {
                quantityEditLayout.setLabel(getContext().getString(Controller.getInstance().isAssociatedOrdersAllowed() && requiredAssociatedSLLabels ? R.string.associated_br_limit : R.string.limit));
            }
            Common.setQuantityFilters(quantityEditText, mInfo);
            quantityEditText.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (onBind)
                        return;
                    try {
                        // The tag marks the field as touched; setQuantityError shows errors only
                        // once the tag is set, so an untouched row shows no quantity error.
                        quantityEditText.setTag(true);
                        BigDecimal q = new BigDecimal(quantityEditText.getText().toString());
                        lastOrder.setQuantity(q.doubleValue());
                    } catch (NumberFormatException e) {
                        // Text that does not parse, such as an empty field, stores quantity zero.
                        // getOrders then drops the order if it is new.
                        lastOrder.setQuantity(0);
                    }

                    // Validation runs before the change is reported, so listeners see the updated
                    // mIsValid.
                    notifyValidationResult(validate());
                    onSLValuesChanged();
                }
            });

            priceEditText.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (onBind)
                        return;
                    try {
                        // In trailing mode the number is stored as the trailing distance,
                        // otherwise as the trigger price. getOrders clears whichever one is
                        // unused.
                        BigDecimal q = new BigDecimal(priceEditText.getText().toString());
                        if (stopTypeTrailing.isChecked())
                            lastOrder.setTrailingDistance(q.doubleValue());
                        else
                            lastOrder.setTriggerPrice(q.doubleValue());
                        // Revalidation happens only after a successful parse; a parse failure
                        // zeroes the value without validating.
                        notifyValidationResult(validate());
                    } catch (NumberFormatException e) {
                        if (stopTypeTrailing.isChecked())
                            lastOrder.setTrailingDistance(0);
                        else
                            lastOrder.setTriggerPrice(0);
                    }
                    onSLValuesChanged();
                }
            });

            trailingInfo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the trailing-stop explanation popup just below the info button.
                    trailingPopUp.showAsDropDown(v);
                }
            });

            // Clicking a button that is already checked checks it again. The three stop-type
            // buttons therefore act as a radio group in which one button always stays selected.
            OnClickListener clickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    //make toggle button checked permanently
                    ToggleButtonEx button = (ToggleButtonEx) v;
                    if (!button.isChecked())
                        button.setChecked(true);
                }
            };

            // onBind is set while the other buttons are unchecked and the price editor is reset.
            // Their listeners and the price text watcher then ignore those programmatic changes,
            // and validation runs once at the end.
            stopTypeNormal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (onBind)
                        return;
                    if (isChecked) {
                        onBind = true;
                        stopTypeGuaranteed.setChecked(false);
                        stopTypeTrailing.setChecked(false);
                        lastOrder.setGuaranteed(false);
                        trailingInfoSection.setVisibility(View.GONE);
                        initPriceEditorForNormalType(priceEditLayout, mOrderType);
                        onBind = false;
                        notifyValidationResult(validate());
                        onSLValuesChanged();
                    }
                }
            });
            stopTypeNormal.setOnClickListener(clickListener);

            // Same flow as the normal button, but the order is marked guaranteed.
            stopTypeGuaranteed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (onBind)
                        return;
                    if (isChecked) {
                        onBind = true;
                        stopTypeNormal.setChecked(false);
                        stopTypeTrailing.setChecked(false);
                        lastOrder.setGuaranteed(true);
                        trailingInfoSection.setVisibility(View.GONE);
                        initPriceEditorForNormalType(priceEditLayout, mOrderType);
                        onBind = false;
                        notifyValidationResult(validate());
                        onSLValuesChanged();
                    }
                }
            });
            stopTypeGuaranteed.setOnClickListener(clickListener);

            // Switching to trailing shows the info section, hides the estimate and turns the price
            // field into a whole-point distance editor.
            stopTypeTrailing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (onBind)
                        return;
                    if (isChecked) {
                        onBind = true;
                        stopTypeGuaranteed.setChecked(false);
                        stopTypeNormal.setChecked(false);
                        lastOrder.setGuaranteed(false);
                        trailingInfoSection.setVisibility(View.VISIBLE);
                        orderEst.setVisibility(View.INVISIBLE);
                        initPriceEditorForTrailingType(priceEditLayout);
                        onBind = false;
                        notifyValidationResult(validate());
                        onSLValuesChanged();
                    }
                }
            });
            stopTypeTrailing.setOnClickListener(clickListener);

            // focus changes of the nested editors are forwarded manually
            FocusListener fl = new FocusListener();
            quantityEditLayout.addOnFocusChangeListener(fl);
            priceEditLayout.addOnFocusChangeListener(fl);
        }

        /**
         * Pushes an order into the widgets with the listeners muted. The stop type is chosen in
         * this order: guaranteed first, then a trailing distance above zero, otherwise normal. For
         * an existing order (orderId above zero), the chosen button becomes read-only and the
         * other two are disabled.
         */
        protected void bindItem(ApiStopLimitOrderDTO order) {
            onBind = true;
            lastOrder = order;

            stopTypeNormal.setChecked(false);
            stopTypeGuaranteed.setChecked(false);
            stopTypeTrailing.setChecked(false);

            stopTypeGuaranteed.setEnabled(isGuaranteedEnabled());
            if (order.isGuaranteed()) {
                if (order.getOrderId() > 0) { //guaranteed stop cannot be changed
                    stopTypeNormal.setEnabled(false);
                    stopTypeTrailing.setEnabled(false);
                    stopTypeGuaranteed.setReadOnly(true);
                }
                stopTypeGuaranteed.setChecked(true);
                initPriceEditorForNormalType(priceEditLayout, mOrderType);
            } else if (order.getTrailingDistance() > 0) {
                stopTypeTrailing.setChecked(true);
                if (order.getOrderId() > 0) { //trailing stop cannot be changed
                    stopTypeTrailing.setReadOnly(true);
                    stopTypeNormal.setEnabled(false);
                    stopTypeGuaranteed.setEnabled(false);
                }
                trailingInfoSection.setVisibility(View.VISIBLE);
                initPriceEditorForTrailingType(priceEditLayout);
            } else {
                stopTypeNormal.setChecked(true);
                if (order.getOrderId() > 0) { //simple stop cannot be changed
                    stopTypeNormal.setReadOnly(true);
                    stopTypeTrailing.setEnabled(false);
                    stopTypeGuaranteed.setEnabled(false);
                }
                initPriceEditorForNormalType(priceEditLayout, mOrderType);
            }

            // Quantity display: a positive value is formatted; a negative value with associated
            // orders allowed shows "0"; anything else shows an empty field. For example, a new
            // order with quantity 0 shows an empty field.
            if (order.getQuantity() > Common.EPS) {
                Common.setText(quantityEditText, Common.decimalFormat(order.getQuantity()));
            } else {
                if (Controller.getInstance().isAssociatedOrdersAllowed() && order.getQuantity() < 0) {
                    quantityEditText.setText("0");
                } else {
                    quantityEditText.setText("");
                }
            }
            onBind = false;
        }

        public boolean isEmpty() {
            return isOrderEmpty(lastOrder);
        }

        public ApiStopLimitOrderDTO getOrder() {
            return lastOrder;
        }

        /**
         * Re-binds the same order object, for example after its quantity was changed from outside
         * the row.
         */
        public void refresh() {
            bindItem(lastOrder);
        }

        public View getView() {
            return mView;
        }

        public void setQuantityError(String error) {
            if (quantityEditText.getTag() != null)
                quantityEditLayout.setError(error);
        }

        /**
         * The error text shows only when the price field carries a tag or validation is forced,
         * but the estimate is updated in every case.
         */
        public void setPriceError(String error) {
            if (priceEditText.getTag() != null || mIsValidationForced)
                priceEditLayout.setError(error);
            showEST(error);
        }

        private void showEST(String error) {
            // The estimate appears only outside quote mode, with no price error, a trigger price
            // above EPS, a non-trailing row and the estimate setting turned on.
            if (!mQuoteMode && TextUtils.isEmpty(error) && getOrder().getTriggerPrice() > Common.EPS && !stopTypeTrailing.isChecked() && Controller.getInstance().isShowESTcalculation()) {
                orderEst.setVisibility(View.VISIBLE);
                orderEst.setText(getEstValue(calculateEst(getOrder().getTriggerPrice(), getOrder().getQuantity())));
            } else {
                // Text and visibility are reset only while the estimate is not already hidden.
                if (orderEst.getVisibility() != View.INVISIBLE) {
                    orderEst.setText("");
                    orderEst.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * Configures the price picker for absolute prices: decimal places, trailing zeroes, a hint
         * chosen by row type, input filters, and bounds taken from the current thresholds.
         */
        private void initPriceEditorForNormalType(ValuePickerWidget editorLayout, final int type) {
            editorLayout.prohibitIncrementNullValue();
            editorLayout.setDecimalPlaces(mDecimalPlaces);
            editorLayout.setNeedToFillTrailingZeroes(true);
            // set up hints
            final int hintResId = type == 2 ? R.string.hint_enter_stop
                    : R.string.hint_enter_limit;
            editorLayout.getEditText().setHint(hintResId);
            Common.setPriceFilters(editorLayout.getEditText(), mDecimalPlaces);
            applyPriceBounds(editorLayout, type);
            // The trigger price is shown rounded to mDecimalPlaces; a value at or below EPS leaves
            // the field empty. Setting the text fires the price watcher, so callers hold onBind
            // while this runs.
            if (lastOrder.getTriggerPrice() > Common.EPS) {
                editorLayout.getEditText().setText(Common.roundPrice(lastOrder.getTriggerPrice(), mDecimalPlaces));
            } else {
                editorLayout.getEditText().setText("");
            }
            editorLayout.onPreValueChange(new ValuePickerWidget.PreChangeListener() {
                @Override
                public void onValueChange(ValuePickerWidget self, BigDecimal value, int label) {

                    // Stepping from empty starts at the matching threshold, so the first step
                    // lands next to the nearest allowed price.
                    if (value == null || value.compareTo(ValuePickerWidget.DEFAULT_VALUE) == 0) {
                        self.setInitValue(type == 2 ? stopThresholdPrice : limitThresholdPrice);
                    }

                }
            });

        }

        /**
         * Sets the picker to trailing-distance mode: a step of 1 and a range from 0 to
         * Integer.MAX_VALUE.
         */
        private void initPriceEditorForTrailingType(ValuePickerWidget editorLayout) {
            editorLayout.setIncrementStep(new BigDecimal("1"));
            editorLayout.getEditText().setHint(R.string.points_away);
            Common.setPriceFilters(editorLayout.getEditText(), 1);
            editorLayout.setMax(new BigDecimal(Integer.MAX_VALUE));
            editorLayout.setMin(new BigDecimal(0));
            if (lastOrder.getTrailingDistance() > Common.EPS) {
                // The double is turned into text by string concatenation, so a distance of 15.0
                // appears as "15.0".
                editorLayout.getEditText().setText("" + lastOrder.getTrailingDistance());
            } else {
                editorLayout.getEditText().setText("");
            }
            editorLayout.onPreValueChange(new ValuePickerWidget.PreChangeListener() {
                @Override
                public void onValueChange(ValuePickerWidget self, BigDecimal value, int label) {

                    if (value == null || value.compareTo(ValuePickerWidget.DEFAULT_VALUE) == 0) {
                        self.setInitValue(BigDecimal.ZERO);
                    }

                }
            });

        }

        /**
         * Only stop rows can be trailing; limit rows hide the stop-type section, so for them this
         * is always false.
         */
        public boolean isTrailingOrder() {
            return mOrderType == Common.STOP && stopTypeTrailing.isChecked();
        }

    }


    public AdvancedSLEditor(Context context) {
        super(context);
    }

    public AdvancedSLEditor(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvancedSLEditor(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Casts the parent's state to a Bundle, so the base class must return one.
        Bundle state = (Bundle) super.onSaveInstanceState();
        state.putInt(STATE_ORDER_TYPE, mOrderType);

        // Saves the row orders, which hold the user's current edits, in display order.
        ApiStopLimitOrderDTO[] orderList = new ApiStopLimitOrderDTO[mOrders.size()];
        for (int i = 0; i < mOrders.size(); i++)
            orderList[i] = mOrders.get(i).getOrder();
        state.putSerializable(STATE_ORDERS, orderList);

        ApiStopLimitOrderDTO[] deletedOrderList = new ApiStopLimitOrderDTO[mDeletedOrders.size()];
        mDeletedOrders.toArray(deletedOrderList);
        state.putSerializable(STATE_DELETED_ORDERS, deletedOrderList);
        state.putDouble(STATE_INITIAL_QUANTITIES, initialQuantity);
        // Thresholds are saved as plain strings so that BigDecimal can rebuild them exactly.
        state.putString(STATE_STOP_THRESHOLD, stopThresholdPrice.toPlainString());
        state.putString(STATE_LIMIT_THRESHOLD, limitThresholdPrice.toPlainString());
        state.putBoolean(STATE_GUARANTEED_DISABLED, guaranteedOrderDisabled);

        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;
            mOrderType = bundle.getInt(STATE_ORDER_TYPE);
            // Restored deleted orders are appended to mDeletedOrders rather than replacing its
            // contents.
            ApiStopLimitOrderDTO[] deletedOders = (ApiStopLimitOrderDTO[]) bundle.getSerializable(STATE_DELETED_ORDERS);
            if (deletedOders != null)
                mDeletedOrders.addAll(Arrays.asList(deletedOders));
            initialQuantity = bundle.getDouble(STATE_INITIAL_QUANTITIES);
            String stopPrice = bundle.getString(STATE_STOP_THRESHOLD);
            // A missing threshold string restores as zero.
            stopThresholdPrice = TextUtils.isEmpty(stopPrice) ? BigDecimal.ZERO : new BigDecimal(stopPrice);
            String limitPrice = bundle.getString(STATE_LIMIT_THRESHOLD);
            limitThresholdPrice = TextUtils.isEmpty(limitPrice) ? BigDecimal.ZERO : new BigDecimal(limitPrice);
            guaranteedOrderDisabled = bundle.getBoolean(STATE_GUARANTEED_DISABLED);
            ApiStopLimitOrderDTO[] orders = (ApiStopLimitOrderDTO[]) bundle.getSerializable(STATE_ORDERS);
            // Rows are rebuilt from the saved orders; a missing or empty list yields one blank row
            // through initOrders.
            if (orders != null && orders.length > 0) {
                initOrders(Arrays.asList(orders));
            } else {
                initOrders(null);
            }
        }
    }

    /**
     * Rows are inflated from one layout, so their child views share ids. Only this view's own
     * state is frozen, and the rows are rebuilt from the bundle instead.
     */
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    /**
     * Without attributes the method returns before reading orderType or setting the orientation,
     * so mOrderType stays 0.
     */
    @Override
    protected void init(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }

        final TypedArray a = context.getTheme()
                .obtainStyledAttributes(attrs, R.styleable.AdvancedSLEditor, 0, 0);
        try {
            //get order_type value
            mOrderType = a.getInt(R.styleable.AdvancedSLEditor_orderType, Common.STOP);
        } finally {
            a.recycle();
        }
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Finds the fixed child views and builds the trailing popup once. The add section is hidden
     * for associated-order and MT4 accounts, matching the locked quantity field.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        addOrderTextView = (TextView) findViewById(R.id.add_order_label);
        addOrderTextView.setText(getContext().getString(mOrderType == Common.STOP ? R.string.add_stop : R.string.add_limit));

        // set up click listeners
        mAddOrderSection = (FrameLayout) findViewById(R.id.add_order_section);
        if (!Controller.getInstance().isAssociatedOrdersAllowed() && !Controller.getInstance().isMT4Account()) {
            mAddOrderSection.setOnClickListener(this);
        } else {
            mAddOrderSection.setVisibility(View.GONE);
        }

        mDeleteOrderSection = (ViewGroup) findViewById(R.id.delete_order_section);
        mDeleteOrderSection.setOnClickListener(this);
        mList = (LinearLayout) findViewById(android.R.id.list);

        View content = LayoutInflater.from(getContext()).inflate(R.layout.section_trailing_stop_popup, null);
        trailingPopUp = new PopupWindow(content, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        trailingPopUp.setFocusable(true);
        trailingPopUp.setOutsideTouchable(true);
        trailingPopUp.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Runs validate, which returns early while mTargetPrice is below EPS.
        updateEst();

    }

    @Override
    public void setOrders(@Nullable ApiIfDoneDTO... ifDoneOrders) {
        if (ifDoneOrders != null) {
            ArrayList<ApiStopLimitOrderDTO> orders = new ArrayList<>(ifDoneOrders.length);
            ApiIfDoneDTO[] sortedOrders = new ApiIfDoneDTO[ifDoneOrders.length];
            System.arraycopy(ifDoneOrders, 0, sortedOrders, 0, ifDoneOrders.length);
            Arrays.sort(sortedOrders, mOrderComparator);
            for (ApiIfDoneDTO ifDoneOrder : sortedOrders) {
                if (ifDoneOrder == null)
                    continue;
                if (mOrderType == Common.STOP && ifDoneOrder.getStop() != null) {
                    orders.add(ifDoneOrder.getStop());
                }
                if (mOrderType == Common.LIMIT && ifDoneOrder.getLimit() != null) {
                    orders.add(ifDoneOrder.getLimit());
                }
            }
            initOrders(orders);
        } else {
            initOrders(null);
        }
    }

    /**
     * Re-validates so the thresholds and price bounds flip to match the new direction.
     */
    public void setDirection(String direction) {
        super.setDirection(direction);
        updateEst();
    }

    /**
     * Each row order is copied with Common.cloneSl. New orders (orderId 0) with quantity below EPS
     * are skipped, but existing orders are kept whatever their quantity. Trailing rows lose their
     * trigger price and guaranteed flag; other rows lose their trailing distance.
     */
    @NonNull
    public List<ApiStopLimitOrderDTO> getOrders() {
        List<ApiStopLimitOrderDTO> resultList = new ArrayList<>(mOrders.size());
        for (SLOrderViewHolder holder : mOrders) {
            ApiStopLimitOrderDTO order = Common.cloneSl(holder.getOrder());
            if (order.getQuantity() < Common.EPS && order.getOrderId() == 0)
                continue;
            if (holder.isTrailingOrder()) {
                order.setTriggerPrice(0);
                order.setGuaranteed(false);
            } else {
                order.setTrailingDistance(0);
            }
            order.setDirection(mDirection);
            order.setApplicability("GTC");
            resultList.add(order);
        }
        // Deleted server orders are set to quantity zero on the stored objects themselves, not on
        // copies, and then appended.
        for (ApiStopLimitOrderDTO order : mDeletedOrders) {
            order.setQuantity(0);
            resultList.add(order);
        }
        return resultList;
    }

    /**
     * The delete click removes the last row and, when the context is an Activity and a removed row
     * exists, offers an undo snackbar that calls restoreOrder.
     */
    public void onClick(View v) {
        if (mAddOrderSection == v) {
            addOrder();
        }

        if (mDeleteOrderSection == v) {
            removeOrder();
            if (getContext() instanceof Activity && mDeletedOrder != null) {
                try {
                    final Snackbar sb = Snackbar.make(((Activity) getContext()).getWindow().getDecorView(),
                                                            mOrderType == Common.STOP ? R.string.stop_removed : R.string.limit_removed,
                                                            Snackbar.LENGTH_LONG)
                                                        .setAction(R.string.undo, new OnClickListener() {
                                                            public void onClick(View v) {
                                                                restoreOrder();
                                                            }
                                                        });
                    ActivityHelper.applySnackbarStyle(getContext(), sb);
                    sb.show();
                } catch (Exception e) {
                }
            }
        }
    }

    protected boolean isGuaranteedEnabled() {
        // Guaranteed stops need the flag off, market info present, guaranteed orders allowed by
        // the market, and associated orders not allowed.
        return !guaranteedOrderDisabled && mInfo != null && mInfo.isAllowGuaranteedOrders() && !Controller.getInstance().isAssociatedOrdersAllowed();
    }

    protected String getPriceErrorMessage(ApiStopLimitOrderDTO order) {
        return getPriceErrorMessage(mInfo, mDirection, mTargetPrice, mOrderType, order);
    }

    protected String getPriceErrorMessage(ApiMarketInformationDTO info, String direction, double targetPrice, int orderType, ApiStopLimitOrderDTO order) {
        // An order with quantity below EPS counts as empty and skips price validation.
        if (order.getQuantity() < Common.EPS)
            return null; //empty order
        return TradeValidator.getSLOrderErrorMessage(getContext(), targetPrice, direction, info, orderType, order);
    }

    protected boolean isValidQuantity(ApiStopLimitOrderDTO order) {
        // Checks the total across all rows, not the given order. For example, with mQuantity 10
        // and rows of 6 and 5, the total of 11 marks every row.
        return !(getTotalQuantity() > mQuantity);
    }

    protected double getTotalQuantity() {
        double quantity = 0;
        for (SLOrderViewHolder holder : mOrders) {
            quantity += holder.getOrder().getQuantity();
        }
        return quantity;
    }

    /**
     * Builds a row and fills in a default quantity of mQuantity minus what earlier rows use. For
     * example, with mQuantity 10 and rows holding 4 and 3, a new zero-quantity row gets 3. The
     * first stop row sets initialQuantity instead of its own quantity.
     */
    public SLOrderViewHolder createViewHolder(ApiStopLimitOrderDTO order) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.section_advanced_sl_orders_row, null);
        double used = getTotalQuantity();
        if (mOrderType == Common.STOP) {
            view.findViewById(R.id.StopOrderTypeLabel).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.StopOrderTypeLabel)).setText((Controller.getInstance().isAssociatedOrdersAllowed() && requiredAssociatedSLLabels) ? R.string.associated_br_stop : R.string.stop);
            // The total is taken before this row is added, so during initOrders each zero-quantity
            // order gets whatever remains after the orders loaded before it.
            if (mOrders.size() > 0) {
                if (order.getQuantity() == 0) {
                    order.setQuantity(used > 0 ? mQuantity - used : mQuantity);
                }
            } else {
                initialQuantity = used > 0 ? (mQuantity - used) : mQuantity;
            }
            return new SLOrderViewHolder(view, order, 2);
        } else {
            // Limit rows hide the stop header and the stop-type section; the first limit row
            // leaves initialQuantity unchanged.
            view.findViewById(R.id.StopHeader).setVisibility(View.GONE);
            view.findViewById(R.id.StopTypeSection).setVisibility(View.GONE);
            if (mOrders.size() > 0 && order.getQuantity() == 0) {
                order.setQuantity(used > 0 ? mQuantity - used : mQuantity);
            }
            return new SLOrderViewHolder(view, order, 3);
        }
    }

    public int getItemCount() {
        return mOrders.size();
    }

    /**
     * Replaces all rows and always leaves at least one, adding a blank order when the list is null
     * or empty. The delete section appears only with two or more rows.
     */
    protected void initOrders(List<ApiStopLimitOrderDTO> paggedOrders) {
        mList.removeAllViews();
        mOrders.clear();
        if (paggedOrders == null) {
            paggedOrders = new ArrayList<>(1);
        }
        if (paggedOrders.size() == 0) {
            // An empty list passed in gains the blank order itself.
            paggedOrders.add(new ApiStopLimitOrderDTO());
        }
        for (ApiStopLimitOrderDTO paggedOrder : paggedOrders) {
            SLOrderViewHolder holder = createViewHolder(paggedOrder);
            mOrders.add(holder);
            holder.refresh();
            mList.addView(holder.getView());
        }
        validate();
        mDeleteOrderSection.setVisibility(getItemCount() > 1 ? VISIBLE : GONE);
    }

    /**
     * Only rows that are not empty get the new maximum. For associated-order and MT4 accounts,
     * those rows are also set to the full quantity and re-bound.
     */
    public void setQuantity(double q) {
        super.setQuantity(q);
        for (int i = mOrders.size() - 1; i >= 0; i--) {
            SLOrderViewHolder holder = mOrders.get(i);
            if (!holder.isEmpty()) {
                holder.quantityEditLayout.setMax(new BigDecimal(q));
                if (Controller.getInstance().isMT4Account() || Controller.getInstance().isAssociatedOrdersAllowed()) {
                    holder.getOrder().setQuantity(q);
                    holder.refresh();
                }
            }
        }
    }

    /**
     * Appends a blank row; createViewHolder gives it the remaining quantity.
     */
    protected void addOrder() {
        SLOrderViewHolder holder = createViewHolder(new ApiStopLimitOrderDTO());
        mOrders.add(holder);
        holder.refresh();
        mList.addView(holder.getView());
        validate();
        mDeleteOrderSection.setVisibility(getItemCount() > 1 ? VISIBLE : GONE);
    }

    /**
     * Removes only the last row and never the only row. A removed row that exists on the server is
     * kept in mDeletedOrders so getOrders can cancel it.
     */
    protected void removeOrder() {
        int lastIndex = mOrders.size() - 1;
        if (lastIndex > 0) {
            SLOrderViewHolder holder = mOrders.get(lastIndex);
            mOrders.remove(holder);
            mList.removeView(holder.getView());
            mDeletedOrder = holder;
            if (mDeletedOrder.getOrder().getOrderId() > 0) {
                mDeletedOrders.add(mDeletedOrder.getOrder());
            }
        }
        mDeleteOrderSection.setVisibility(getItemCount() > 1 ? VISIBLE : GONE);
    }

    /**
     * Puts the removed row back at the end, which is where it was taken from, and takes its order
     * off the deleted list.
     */
    protected void restoreOrder() {
        if (mDeletedOrder != null) {
            mOrders.add(mDeletedOrder);
            mDeletedOrder.refresh();
            mList.addView(mDeletedOrder.getView());
            mDeletedOrders.remove(mDeletedOrder.getOrder());
            validate();
            mDeletedOrder = null;
        }
        mDeleteOrderSection.setVisibility(getItemCount() > 1 ? VISIBLE : GONE);
    }

    protected ApiStopLimitOrderDTO getItem(int i) {
        // An index out of range returns null.
        return i >= 0 && i < mOrders.size() ? mOrders.get(i).getOrder() : null;
    }

    /**
     * Returns false without touching the rows while the target price is below EPS.
     */
    public boolean validate() {
        if (mTargetPrice < Common.EPS) {//special case for empty price
            return false;
        }

        boolean isValid = true;
        for (SLOrderViewHolder holder : mOrders) {
            // Validate price
            String priceErrorMsg = getPriceErrorMessage(holder.getOrder());
            if (!TextUtils.isEmpty(priceErrorMsg)) {
                isValid = false;
                holder.setPriceError(priceErrorMsg);
            } else {
                holder.setPriceError(null);
            }

            // Validate quantity
            if (!isValidQuantity(holder.getOrder())) {
                holder.setQuantityError(getContext().getString(R.string.quantity_reached));
                isValid = false;
            } else if (holder.getOrder().getQuantity() > 0
                    && holder.getOrder().getQuantity() < Common.getQuantityLowThreshold(mInfo)) {
                holder.setQuantityError(getContext().getString(R.string.min_quantity_error,
                        Common.getQuantityLowThresholdAsString(mInfo)));
                isValid = false;

            } else {
                holder.setQuantityError(null);
            }
        }
        // Thresholds are recalculated only after the rows are checked. Row price bounds are then
        // updated to the new thresholds for rows that are not trailing.
        double minDistanceInTicks = OrderMinDistanceHelper.getMinDistanceInTicks(mTargetPrice, false, mInfo);
        double minDistanceInTicks2 = OrderMinDistanceHelper.getMinDistanceInTicks(mTargetPrice, false, mInfo);
        PriceInTicks targetPrice = new PriceInTicks(mTargetPrice, mInfo);
        // For sell, the stop threshold lies below the target and the limit threshold above it; for
        // buy, the reverse. For example, a buy at target T with a distance of 5 ticks gives a stop
        // threshold 5 ticks above T.
        if ("sell".equals(mDirection)) {
            stopThresholdPrice = new BigDecimal(targetPrice.subtract(minDistanceInTicks).ToPrice());
            limitThresholdPrice = new BigDecimal(targetPrice.add(minDistanceInTicks2).ToPrice());
        } else {
            stopThresholdPrice = new BigDecimal(targetPrice.add(minDistanceInTicks).ToPrice());
            limitThresholdPrice = new BigDecimal(targetPrice.subtract(minDistanceInTicks2).ToPrice());
        }
        for (SLOrderViewHolder holder : mOrders) {
            if (!holder.isTrailingOrder())
                applyPriceBounds(holder.priceEditLayout, mOrderType);
        }

        // Adding is allowed only while some quantity remains and some is already used. With
        // mQuantity 10, a total of 10 or of 0 disables it.
        boolean addOrderEnabled = ((mQuantity - getTotalQuantity()) > Common.EPS) && getTotalQuantity() > 0;
        mAddOrderSection.setEnabled(addOrderEnabled);
        mAddOrderSection.setAlpha(addOrderEnabled ? 1 : 0.5f);
        mIsValid = isValid;
        return mIsValid;
    }

    @Override
    public boolean areSLValuesEmpty() {
        for (SLOrderViewHolder holder : mOrders) {
            // && binds tighter than ||, so a quantity counts only when its field is enabled, while
            // any price text counts.
            if (holder.quantityEditText.isEnabled() && !holder.quantityEditText.getText().toString().isEmpty() || !holder.priceEditText.getText().toString().isEmpty()) {
                return false; // Editable means that a quantity can be set, so check it
            }
        }

        return true;
    }

    @Override
    public void clearSLValues() {
        for (SLOrderViewHolder holder : mOrders) {
            // Clearing the text fires the watchers, which store zero in the order before refresh
            // re-binds the empty row.
            holder.quantityEditText.setText("");
            holder.priceEditText.setText("");
            holder.refresh();
        }

    }

    public void hidePopUps() {
        if (trailingPopUp != null) {
            trailingPopUp.dismiss();
        }
    }

    /**
     * Takes effect the next time rows are bound, because bindItem reads isGuaranteedEnabled.
     */
    public void setGuaranteedOrderDisabled(boolean guaranteedOrderDisabled) {
        this.guaranteedOrderDisabled = guaranteedOrderDisabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Re-binds every row after the enabled state changes.
        for (SLOrderViewHolder holder : mOrders) {
            holder.refresh();
        }
    }

    @Override
    protected void updateEst() {
        validate();
    }

    /**
     * Read when a row is built, so it affects only rows created after the call.
     */
    public void requireAssociatedLabels(boolean enabled) {
        requiredAssociatedSLLabels = enabled;
    }

    /**
     * Bounds by type and direction: sell stop from 0 to the stop threshold; buy stop from the stop
     * threshold up; sell limit from the limit threshold up; buy limit from 0 to the limit
     * threshold. Before the first validate both thresholds are zero.
     */
    private void applyPriceBounds(ValuePickerWidget editorLayout, int type) {
        if (type == 2) { //stop
            if ("sell".equals(mDirection)) {
                editorLayout.setMax(stopThresholdPrice);
                editorLayout.setMin(new BigDecimal(0));
            } else {
                editorLayout.setMax(new BigDecimal(Integer.MAX_VALUE));
                editorLayout.setMin(stopThresholdPrice);
            }
        } else { //limit
            if ("sell".equals(mDirection)) {
                editorLayout.setMax(new BigDecimal(Integer.MAX_VALUE));
                editorLayout.setMin(limitThresholdPrice);
            } else {
                editorLayout.setMax(limitThresholdPrice);
                editorLayout.setMin(new BigDecimal(0));
            }
        }
    }
}
