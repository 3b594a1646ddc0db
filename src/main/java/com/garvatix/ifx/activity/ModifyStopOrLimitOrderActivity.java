/*
 * Lets the user amend one stop or limit order attached to an open position, chosen by the order_id
 * extra among the position's if-done entries. The position arrives through updateOpenPosition, and
 * streaming prices through marketUpdated, which recomputes the allowed price bounds on every tick.
 * Each text, key, focus, stop-type or expiry change runs fetchValues, which copies the editors
 * into orderBean, and then enableDisabledButtonsIfPossible, which decides whether the submit
 * button is enabled. Submitting puts orderBean into an if-done array inside an
 * UpdateTradeOrderRequestDTO, and orderResponse shows an error dialog or a confirmation dialog.
 * Listeners are added in onResume and removed in onPause, and isOrderAmendRequested keeps the
 * button disabled from submission until an error response arrives.
 */
package com.garvatix.ifx.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.UpdateTradeOrderRequestDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.LookupsHelper;
import com.garvatix.ifx.activity.helper.OrderMinDistanceHelper;
import com.garvatix.ifx.activity.helper.PriceInTicks;
import com.garvatix.ifx.activity.helper.TradeDialogBuilder;
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.AppMetric;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.OpenPositionsListener;
import com.garvatix.ifx.controller.listener.OrderResultListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.ifx.view.ClickButton;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.FlatPriceViewWrapper;
import com.garvatix.ifx.view.GoodTillWidget;
import com.garvatix.ifx.view.SimpleTextWatcher;
import com.garvatix.ifx.view.TextViewEx;
import com.garvatix.ifx.view.ToggleButtonEx;
import com.garvatix.ifx.view.ValuePickerWidget;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * Registered with the controller as market, order-result and open-position listener, and with the
 * expiry widget as its value listener, so all four kinds of callback below drive the same shared
 * fields.
 */
public class ModifyStopOrLimitOrderActivity extends BaseTradeActivity
		implements MarketStreamingListener, OrderResultListener,
		OpenPositionsListener, GoodTillWidget.ValueUpdatedListener {

	/**
	 * Tolerance for quantity checks: an entered quantity may exceed its threshold quantity by at
	 * most this amount. For example, threshold 10 with entry 10.000001 passes, but entry 10.1
	 * fails.
	 */
	private static final BigDecimal eps = new BigDecimal(0.00001);
	private ToggleButtonEx buyDirectionBtn, sellDirectionBtn;
	private FlatPriceView buyPriceTextView;
	private FlatPriceView sellPriceTextView;

	private FlatPriceViewWrapper buyPriceTextViewWrapper;
	private FlatPriceViewWrapper sellPriceTextViewWrapper;

	private ToggleButtonEx stopTypeGuaranteed;
	private ToggleButtonEx stopTypeNormal;
	private ToggleButtonEx stopTypeTrailing;

	private TextView spreadTextView;
	private ClickButton setStopAndLimitButton;
	private EditText orderPriceEditText, orderQuantityEditText;

	private ApiMarketInformationDTO info;
	/**
	 * Direction of the position, "buy" or "sell", taken in updateOpenPosition. While it is null,
	 * both validators return false.
	 */
	private String tradeDirection;
	/**
	 * The entry being edited; fetchValues writes the editor values into it. It is cloned once from
	 * the position, so later position updates do not overwrite the user's edits.
	 */
	private ApiIfDoneDTO orderBean;
	/**
	 * Fresh clone taken on every position update. Common.isStopLimitOrderAmended compares it with
	 * orderBean so the button only enables when something differs.
	 */
	private ApiIfDoneDTO initialOrderBean;
	private double bidPrice;
	private double offerPrice;
	/**
	 * Furthest allowed limit and stop prices, computed in fillThresholds from live prices and
	 * minimum distances. thresholdPrice is the reference price used when the intent has no
	 * position id.
	 */
	private BigDecimal limitThresholdPrice;
	private BigDecimal stopThresholdPrice;
	private BigDecimal thresholdPrice;
	/**
	 * Quantity still free for a new stop or limit. It is either the position quantity minus what
	 * the other if-done entries hold, or the associated-position quantity.
	 */
	private BigDecimal limitThresholdQuantity;
	private BigDecimal stopThresholdQuantity;
	/**
	 * Values parsed from the editors by fetchValues. Each one is null when its text does not
	 * parse, which makes validation fail.
	 */
	private BigDecimal limitQuantity;
	private BigDecimal stopQuantity;
	private BigDecimal limitPrice;
	private BigDecimal stopPrice;
	private BigDecimal trailingStop;
	/**
	 * Bound texts such as "≤ 1.2000", shown as field errors. They are emptied when no quantity
	 * remains.
	 */
	private String limitPriceThresholdText, stopPriceThresholdText;
	/**
	 * Replaced in buildLayout by "= %1$s" when the quantity is fixed to the threshold and cannot
	 * be edited.
	 */
	private String quantityTreshHoldPrefix = "≤ %1$s";
	private String limitQuantityThresholdText, stopQuantityThresholdText;
	/**
	 * Price decimal places from the market info. It stays 0 if that value does not parse.
	 */
	private int decimalPlaces;
	GoodTillWidget goodTill;

	private ValuePickerWidget orderQuantityInputLayout;
	private ValuePickerWidget orderPriceInputLayout;
	private View root;

	/**
	 * Index in the position's if-done array of the entry being edited; it stays -1 until
	 * updateOpenPosition finds it.
	 */
	private int ifDoneIndex = -1;

	/**
	 * Set while fields are filled in code, so text watchers and the guaranteed toggle skip
	 * validation meanwhile.
	 */
	private boolean isFillingAllFields = false;
	/**
	 * When true, the next price update makes the inputs focusable and then clears this flag.
	 */
	private boolean isEnableInputsNeed = true;
	/**
	 * Tracks the soft keyboard as seen by the global layout listener, so its closing can be
	 * detected.
	 */
	private boolean keyboardShown = false;

    private int textNormalColor;
    private int textSelectedColor;

    /**
     * True when the edited entry's stop carries the order id. It decides whether filling,
     * thresholds and validation work on the stop side or the limit side.
     */
    private boolean stopOrderMode = false;
	/**
	 * Expiry choice and date kept across refills. They are taken from the order only while empty,
	 * and onSaveInstanceState also writes them.
	 */
	private String applicability;
	private Date expirityDate;


    // When this flag is enabled and not cleared, order update will not be performed
    private boolean isOrderAmendRequested;

	/**
	 * Created anew in each onResume, after dismissing the previous one, and dismissed in onPause.
	 * orderResponse runs its dialogs through it.
	 */
	private LookupsHelper lookupHelper;

	private void enableDisabledButton(Button button) {
		button.setEnabled(true);
	}

	private void disableEnabledButton(Button button) {
		button.setEnabled(false);
	}

	/**
	 * approximately checks if entered in text fields values are valid.
	 */
	private void enableDisabledButtonsIfPossible(
	)
	{
		// Refreshes the parsed values first, so the validators below see the current editor text.
		fetchValues();

		// When the price field is empty, neither side is enabled and this stays true. Then only
		// the expiry check and the amended check decide the result.
		boolean enable = true;
		if(isStopEnabled())
		{
			enable = isStopValid();
		}
		if(isLimitEnabled())
		{
			enable = enable && isLimitValid();
		}
		// Good-till-date with no date, or with a date already past, blocks submission.
		if(goodTill.isTimeSelected()
			&& (goodTill.getGoodUntilDate() == null || (new Date()).after(goodTill.getGoodUntilDate()))) {
			enable = false;
		}
        // Needs at least one nonzero live price, valid fields, a real difference from the initial
        // entry, and no submission still awaiting its response.
        if ((bidPrice > 0.0 || offerPrice > 0.0)
                && enable
                && Common.isStopLimitOrderAmended(orderBean, initialOrderBean)
                && !isOrderAmendRequested)
        {
            enableDisabledButton(setStopAndLimitButton);
        } else {
            disableEnabledButton(setStopAndLimitButton);
        }
    }

	/**
	 * Checks quantity first, then the price, or only the distance in trailing mode. Each failing
	 * field gets its error text only once it is tagged.
	 */
	private boolean isStopValid() {
		boolean valid = tradeDirection != null;

        // The quantity must be positive. Unless associated orders are allowed, it must also not
        // exceed the free stop quantity by more than eps.
        if (stopQuantity != null && stopThresholdQuantity != null
                && stopQuantity.compareTo(BigDecimal.ZERO) > 0
                && (getController().isAssociatedOrdersAllowed() || stopQuantity.subtract(stopThresholdQuantity).compareTo(eps) <= 0))
        {
            orderQuantityInputLayout.setError(null);
        } else {
            valid = false;
            // The tag is set when the field loses focus, when the keyboard closes, or when the
            // disabled button is clicked. This keeps errors off fields the user has not touched
            // yet.
            if (orderQuantityEditText.getTag() != null) {
                orderQuantityInputLayout.setError(String.format(">0 %s", stopQuantityThresholdText));
            }
        }

		// In trailing mode this result is combined with the quantity check above.
		if (stopTypeTrailing.isChecked()) {
			// a trailing stop's price is judged by its distance only
			valid = valid && trailingStop != null && !(trailingStop.doubleValue() < Common.EPS);
		} else {
			// A buy position's stop must be at or below the threshold, and a sell position's stop
			// at or above it. For example, with a buy threshold of 1.2000, 1.2005 is rejected and
			// 1.1990 passes.
			if (stopPrice == null || stopThresholdPrice == null
					|| stopPrice.compareTo(BigDecimal.ZERO) <= 0
					|| (stopPrice.compareTo(stopThresholdPrice) > 0 && "buy".equals(tradeDirection))
					|| (stopPrice.compareTo(stopThresholdPrice) < 0 && "sell".equals(tradeDirection))) {
				valid = false;
                if (orderPriceEditText.getTag() != null) {
                    orderPriceInputLayout.setError(!TextUtils.isEmpty(stopPriceThresholdText) ? stopPriceThresholdText : null);
                }
            } else {
                orderPriceInputLayout.setError(null);
            }

		}

		return valid;
	}

	/**
	 * Mirrors isStopValid for the limit side, checking price first and then quantity. Both checks
	 * write their errors, so the quantity result is the one left on the quantity field.
	 */
	private boolean isLimitValid() {
		boolean valid = tradeDirection != null;

        // A buy position's limit must be at or above the threshold, and a sell position's limit at
        // or below it. For example, with a sell threshold of 1.1995, 1.2000 is rejected.
        if (limitPrice == null || limitThresholdPrice == null
                || limitPrice.compareTo(BigDecimal.ZERO) <= 0
                || (limitPrice.compareTo(limitThresholdPrice) < 0 && "buy".equals(tradeDirection))
                || (limitPrice.compareTo(limitThresholdPrice) > 0 && "sell".equals(tradeDirection)))
        {
            valid = false;
            if (orderPriceEditText.getTag() != null) {
                orderPriceInputLayout.setError(!TextUtils.isEmpty(limitPriceThresholdText) ? limitPriceThresholdText : null);
            }
        } else {
            orderPriceInputLayout.setError(null);
        }

        // Zero or unparsable quantities fail. Above the free limit quantity plus eps also fails,
        // unless associated orders are allowed.
        if (limitQuantity == null || limitThresholdQuantity == null
                || limitQuantity.compareTo(BigDecimal.ZERO) <= 0
                || (!getController().isAssociatedOrdersAllowed() && limitQuantity.subtract(limitThresholdQuantity).compareTo(eps) > 0))
        {
            valid = false;
            if (orderQuantityEditText.getTag() != null) {
                orderQuantityInputLayout.setError(String.format(">0 %s", limitQuantityThresholdText));
            }
        } else
        {
            orderQuantityInputLayout.setError(null);
        }

		return valid;
	}

	/**
	 * Only one of this method and isLimitEnabled can be true, picked by stopOrderMode. Both are
	 * false while the price field is empty.
	 */
	private boolean isStopEnabled() {
		return stopOrderMode && !TextUtils.isEmpty(orderPriceEditText.getText());
	}

	private boolean isLimitEnabled() {
		return !stopOrderMode && !TextUtils.isEmpty(orderPriceEditText.getText());
	}

	/**
	 * Builds a fresh stop or limit DTO from the editors for the active side and records the parsed
	 * BigDecimals. It then merges the DTO into orderBean through updateSLOrder. With no orderBean,
	 * nothing is read.
	 */
	private void fetchValues() {
        if (orderBean == null)
        {
            return;
        }
		final String slOrderExpireType = getSLOrderExpireType();
		final Date slOrderExpireDate = getSlOrderExpireDate();

		ApiStopLimitOrderDTO slStopOrder = null;
		if(isStopEnabled())
		{
			slStopOrder = new ApiStopLimitOrderDTO();
			slStopOrder.setGuaranteed(stopTypeGuaranteed.isChecked());
			slStopOrder.setApplicability(slOrderExpireType);
			slStopOrder.setExpiryDateTimeUTC(slOrderExpireDate);
			try {
				// If parseDouble throws, the BigDecimal line is skipped. The DTO keeps its default
				// quantity and stopQuantity becomes null, which fails validation.
				slStopOrder.setQuantity(Double.parseDouble(orderQuantityEditText.getText()
						.toString()));
				stopQuantity = new BigDecimal(orderQuantityEditText.getText()
						.toString());
			} catch (NumberFormatException e) {
				stopQuantity = null;
			}
			// A trailing stop takes its distance from the price editor. A normal or guaranteed
			// stop takes its trigger price from it.
			if(stopTypeTrailing.isChecked()) {
				try {
					slStopOrder.setTrailingDistance(Double.parseDouble(orderPriceEditText.getText()
							.toString()));
					trailingStop = new BigDecimal(orderPriceEditText
							.getText().toString());
				} catch (Exception e) {
					trailingStop = null;
				}
			} else {
				try {
					slStopOrder.setTriggerPrice(Double.parseDouble(orderPriceEditText.getText()
							.toString()));
					stopPrice = new BigDecimal(orderPriceEditText.getText()
							.toString());
				} catch (NumberFormatException e) {
					stopPrice = null;
				}
			}
		}
		// The limit side carries no guaranteed flag, and its price always goes to the trigger
		// price.
		ApiStopLimitOrderDTO slLimitOrder = null;
		if(isLimitEnabled())
		{
			slLimitOrder = new ApiStopLimitOrderDTO();
			slLimitOrder.setApplicability(slOrderExpireType);
			slLimitOrder.setExpiryDateTimeUTC(slOrderExpireDate);
			try {
				slLimitOrder.setQuantity(Double.parseDouble(orderQuantityEditText.getText()
						.toString()));
				limitQuantity = new BigDecimal(orderQuantityEditText.getText()
						.toString());
			} catch (NumberFormatException e) {
				limitQuantity = null;
			}
			try {
				slLimitOrder.setTriggerPrice(Double.parseDouble(orderPriceEditText.getText()
						.toString()));
				limitPrice = new BigDecimal(orderPriceEditText.getText()
						.toString());
			} catch (NumberFormatException e) {
				limitPrice = null;
			}
		}

		// Only the active side of orderBean is replaced. The other side is left as cloned.
		if(stopOrderMode) {
			orderBean.setStop(updateSLOrder(orderBean.getStop(), slStopOrder));
		} else {
			orderBean.setLimit(updateSLOrder(orderBean.getLimit(), slLimitOrder));
		}
	}

	/**
	 * Merges a newly built order into the existing one. If there was none, the new one is taken as
	 * is. If the new one is null (empty price field), an existing order with an id is kept with
	 * quantity 0, and one without an id is dropped. Otherwise the new one inherits the old id; for
	 * example, an old id of 42 carries over.
	 */
	private ApiStopLimitOrderDTO updateSLOrder(ApiStopLimitOrderDTO old, ApiStopLimitOrderDTO newOrder)
	{
		if(old == null) {
			return newOrder;
		}

		if(newOrder == null) {
			if(old.getOrderId() != 0)
			{
				old.setQuantity(0);
				return old;
			}
			return null;
		}

		newOrder.setOrderId(old.getOrderId());
		return newOrder;
	}

	/**
	 * Any widget state other than day end or cancelled is sent as good-till-date.
	 */
	private String getSLOrderExpireType() {
		final String slOrderExpireType;
		if(goodTill.isDayEndSelected()) {
			slOrderExpireType = "GFD";
		} else if(goodTill.isCancelledSelected()) {
			slOrderExpireType = "GTC";
		} else
		{
			slOrderExpireType = "GTD";
		}
		return slOrderExpireType;
	}

	/**
	 * A date is only sent for good-till-date. The other two codes send null.
	 */
	private Date getSlOrderExpireDate() {
		return "GTD".equalsIgnoreCase(getSLOrderExpireType()) ? goodTill.getGoodUntilDate() : null;
	}

	/**
	 * Common.cloneIfDone returns an array; only its first element is used, and null comes back
	 * when the array is null or empty.
	 */
	private ApiIfDoneDTO cloneIfDone(ApiIfDoneDTO input)
	{
		final ApiIfDoneDTO[] clones = Common.cloneIfDone(input);
		return clones != null && clones.length > 0? clones[0] : null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes any pending lookup UI before the controller listeners are removed.
		if (lookupHelper != null) lookupHelper.dismiss();

		getController().removeMarketStreamingListener(this);
		getController().removeOrderResultListener(this);
		getController().removeOpenPositionsListener(this);

		// Keeps orderBean in step with whatever the editors held when the screen left the
		// foreground.
		fetchValues();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (lookupHelper != null) lookupHelper.dismiss();

		// A new helper per resume, so orderResponse always uses one tied to the visible activity.
		lookupHelper = new LookupsHelper(this);

		getController().addMarketStreamingListener(this);
		getController().addOrderResultListener(this);
		getController().streamMarket(info.getMarketId(), true);
		getController().addOpenPositionsListener(this);

		// The inputs stay non-focusable until a price update arrives and marketUpdated enables
		// them.
		enableInputFields(false);
		isEnableInputsNeed = true;

		// Reports one of two action-state codes to the controller, depending on whether an order
		// entry is already loaded or only market info.
		if (orderBean != null)
		{
			getController().setCurrActionState((byte) 13);
		} else if (info != null)
		{
			getController().setCurrActionState((byte) 12);
		}

		Intent intent = getIntent();
		if(intent.hasExtra("com.garvatix.ifx.intent_extra.position_id")) {
			int orderId = intent.getIntExtra("com.garvatix.ifx.intent_extra.position_id", -1);
			// The flag is cleared here so the inputs stay disabled while the position loads.
			// updateOpenPosition sets it again, so the first price after that enables them.
			isEnableInputsNeed = false;
			getController().requestOpenPosition(orderId + "", this);
		} else {
			// Without a position id, fields are filled at once with the watchers muted, and cached
			// prices are requested.
			isFillingAllFields = true;
			fillAllFields();
			isFillingAllFields = false;

			getController().requestMarketStreamingCache(this, new int[] { info.getMarketId() });

			AppAnalyzer.stop(AppAnalyzer.KEY_STOP_AND_LIMIT_LOAD);
		}
	}

	/**
	 * Fills the editors from orderBean, computes thresholds only if none exist yet, and on
	 * fixed-quantity accounts prefills the quantity with the free threshold quantity.
	 */
	private void fillAllFields() {
		fillOrderFields();
		if (this.stopThresholdPrice == null && this.limitThresholdPrice == null) {
			fillThresholds();
		}
		// On these accounts the quantity editor is disabled in buildLayout, so the only quantity
		// set is the one written here.
		if (getController().isMT4Account()
				|| getController().isAssociatedOrdersAllowed()) {
			// request some initial amount
			if (!stopOrderMode
					&& limitThresholdQuantity
							.compareTo(BigDecimal.ZERO) != 0
					&& TextUtils.isEmpty(orderQuantityEditText.getText())) {
				Common.setText(
								orderQuantityEditText,
								Common.formatQuantity(limitThresholdQuantity
										.doubleValue()));
			}
			if (stopOrderMode
					&& stopThresholdQuantity
							.compareTo(BigDecimal.ZERO) != 0
					&& TextUtils.isEmpty(orderQuantityEditText.getText())) {
				Common.setText(
								orderQuantityEditText,
								Common.formatQuantity(stopThresholdQuantity
										.doubleValue()));
			}
		}
	}

	/**
	 * 	function calculates limits on Stop and Limit exchange prices.
	 */
	private void fillThresholds() {
		final Intent intent = getIntent();
		final boolean isPosition = intent.hasExtra("com.garvatix.ifx.intent_extra.position_id");
		// The guaranteed minimum distance applies only when the guaranteed toggle is on and the
		// market defines that distance.
		final boolean isGuaranteed = stopTypeGuaranteed.isChecked() && info.getGuaranteedOrderMinDistance() != null;
		// For a position, the distance lookup uses the offer for buy and the bid for sell. The
		// bounds below are measured from the opposite price.
		final double actualThreshold = isPosition ? (tradeDirection.equals("buy") ? offerPrice : bidPrice) : thresholdPrice
				.doubleValue();

		final double stopDistanceTicks = OrderMinDistanceHelper.getMinDistanceInTicks(actualThreshold, isGuaranteed, info);
		final double limitDistanceTicks = OrderMinDistanceHelper.getMinDistanceInTicks(actualThreshold, false, info);

		final PriceInTicks btn1priceInTicksBid = new PriceInTicks(this.bidPrice, info);
		final PriceInTicks btn2priceInTicksOffer = new PriceInTicks(this.offerPrice, info);

		final int priceDecimalPlaces = decimalPlaces;

		if(isPosition)
		{
			if(tradeDirection.equals("buy"))
			{
				stopThresholdPrice = new BigDecimal(btn1priceInTicksBid.subtract(stopDistanceTicks).ToPrice());
				limitThresholdPrice = new BigDecimal(btn1priceInTicksBid.add(limitDistanceTicks).ToPrice());
			} else
			{
				stopThresholdPrice = new BigDecimal(btn2priceInTicksOffer.add(stopDistanceTicks).ToPrice());
				limitThresholdPrice = new BigDecimal(btn2priceInTicksOffer.subtract(limitDistanceTicks).ToPrice());
			}
		} else {
			final PriceInTicks priceInTicks = new PriceInTicks(thresholdPrice.doubleValue(), info);
			if(tradeDirection.equals("buy"))
			{
				stopThresholdPrice = new BigDecimal(priceInTicks.subtract(stopDistanceTicks).ToPrice());
				limitThresholdPrice = new BigDecimal(priceInTicks.add(limitDistanceTicks).ToPrice());
			} else
			{
				stopThresholdPrice = new BigDecimal(priceInTicks.add(stopDistanceTicks).ToPrice());
				limitThresholdPrice = new BigDecimal(priceInTicks.subtract(limitDistanceTicks).ToPrice());
			}
		}

		// Rounded half-up to the market's decimal places, so the bound text matches what the price
		// filter lets the user type.
		stopThresholdPrice = stopThresholdPrice.setScale(priceDecimalPlaces,
				BigDecimal.ROUND_HALF_UP);
		limitThresholdPrice = limitThresholdPrice.setScale(priceDecimalPlaces,
				BigDecimal.ROUND_HALF_UP);

		if (tradeDirection.equals("buy")) {
			stopPriceThresholdText = String.format("≤ %1$s",
					stopThresholdPrice.toPlainString());
			limitPriceThresholdText = String.format("≥ %1$s",
					limitThresholdPrice.toPlainString());
		} else if (tradeDirection.equals("sell")) {
			stopPriceThresholdText = String.format("≥ %1$s",
					stopThresholdPrice.toPlainString());
			limitPriceThresholdText = String.format("≤ %1$s",
					limitThresholdPrice.toPlainString());
		}

		// When no quantity is free on the active side, both editors stop taking focus, show the
		// quantity_reached hint, and clear their bound texts.
		if (stopThresholdQuantity != null
				&& limitThresholdQuantity != null) {
			if (stopOrderMode && stopThresholdQuantity
					.compareTo(BigDecimal.ZERO) == 0) {
				orderPriceEditText.setFocusable(false);
				orderQuantityEditText.setFocusable(false);
				orderQuantityEditText
						.setHint(R.string.quantity_reached);
				orderPriceEditText.setHint(R.string.quantity_reached);
				stopPriceThresholdText = "";
				stopQuantityThresholdText = "";
			} else {
				stopQuantityThresholdText = String
						.format(quantityTreshHoldPrefix,
								Common.formatQuantity(stopThresholdQuantity
										.doubleValue()));
			}

			if (!stopOrderMode
					&& limitThresholdQuantity.compareTo(BigDecimal.ZERO) == 0) {
				orderPriceEditText.setFocusable(false);
				orderQuantityEditText.setFocusable(false);
				orderQuantityEditText
						.setHint(R.string.quantity_reached);
				orderPriceEditText.setHint(R.string.quantity_reached);
				limitPriceThresholdText = "";
				limitQuantityThresholdText = "";
			} else {
				limitQuantityThresholdText = String.format(
						quantityTreshHoldPrefix,
						Common.formatQuantity(limitThresholdQuantity
								.doubleValue()));
			}
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		// With a position id, validation waits until the position and prices have arrived.
		if (getIntent().hasExtra("com.garvatix.ifx.intent_extra.position_id")) {
			return;
		}

		enableDisabledButtonsIfPossible();
	}

	/**
	 * Update fields from current trade order.
	 */
	private void fillOrderFields(
	)
	{
        if (orderBean == null) {
            return;
        }

		ApiStopLimitOrderDTO slOrder = stopOrderMode ? orderBean.getStop() : orderBean.getLimit();
		// initialize once order data early stored when within original position and do not changed when switching from stop to limit
		if (expirityDate == null) {
			expirityDate = slOrder.getExpiryDateTimeUTC();
		}
		if (TextUtils.isEmpty(applicability)) {
			applicability = slOrder.getApplicability();
		}

        if (stopOrderMode)
        {
            fillStopOrderFields(slOrder);
        } else {
            fillLimitOrderFields(slOrder);
        }

		if (expirityDate != null) {
			goodTill.setGoodUntilDate(expirityDate);
		}
		// restore applicability
		if("GTC".equals(applicability)) {
			goodTill.setCancelledSelected(true);
		} else if ("GFD".equals(applicability)) {
				goodTill.setDayEndSelected(true);
		} else if ("GTD".equals(applicability)) {
			goodTill.setTimeSelected(true);
		}
	}

	/**
	 * Records stopPrice and trailingStop without writing the price text. That text is written by
	 * the stop-type toggle's change listener when setChecked changes its state.
	 * stopThresholdQuantity must already be set.
	 */
	private void fillStopOrderFields(final ApiStopLimitOrderDTO stopOrder) {
		stopPrice = new BigDecimal(Common.roundPrice(stopOrder.getTriggerPrice(), decimalPlaces));
		trailingStop = new BigDecimal(stopOrder.getTrailingDistance());
		// reuse single view for trailing and normal guaranteed stop price. Only one type can exists.
		if (stopOrder.getTrailingDistance() > Common.EPS) {
			stopTypeTrailing.setChecked(true);
			stopTypeTrailing.setReadOnly(true);
			stopTypeGuaranteed.setEnabled(false);
			stopTypeNormal.setEnabled(false);
		} else if (stopOrder.isGuaranteed()) {
			stopTypeGuaranteed.setChecked(true);
			stopTypeGuaranteed.setReadOnly(true);
			stopTypeTrailing.setEnabled(false);
			stopTypeNormal.setEnabled(false);
		} else {
			stopTypeNormal.setChecked(true);
			stopTypeNormal.setReadOnly(true);
			stopTypeGuaranteed.setEnabled(false);
			stopTypeTrailing.setEnabled(false);
		}

		// A quantity at or below Common.EPS leaves the field empty instead of showing zero.
		if(stopOrder.getQuantity() > Common.EPS) {
			Common.setText(orderQuantityEditText, Common.decimalFormat(stopOrder.getQuantity()));
		} else {
			orderQuantityEditText.setText("");
		}
		stopQuantityThresholdText = String
				.format(
						quantityTreshHoldPrefix,
						Common.formatQuantity(stopThresholdQuantity
								.doubleValue()));
	}

	/**
	 * Unlike the stop side, the limit price text is written here directly. limitThresholdQuantity
	 * must already be set.
	 */
	private void fillLimitOrderFields(final ApiStopLimitOrderDTO limitOrder) {
		// fill limit order values if exists
		if (limitOrder.getTriggerPrice() > Common.EPS) {
			Common.setText(orderPriceEditText, Common.roundPrice(limitOrder.getTriggerPrice(), decimalPlaces));
		} else {
			orderPriceEditText.setText("");
		}
		if (limitOrder.getQuantity() > Common.EPS) {
			Common.setText(orderQuantityEditText, Common.decimalFormat(limitOrder.getQuantity()));
		} else {
			orderQuantityEditText.setText("");
		}
		limitQuantityThresholdText = String.format(
				quantityTreshHoldPrefix,
				Common.formatQuantity(limitThresholdQuantity
						.doubleValue()));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void buildLayout(Bundle savedInstanceState) {

		setContentView(R.layout.screen_close_order_stop_and_limit_new);

		goodTill = (GoodTillWidget)findViewById(R.id.goodTillWidget);
		goodTill.setValueUpdatedListener(this);

		// Market info from the intent. Most later steps, such as the title, market id and filters,
		// read it without a null check.
		info = (ApiMarketInformationDTO) getIntent().getSerializableExtra(
				"com.garvatix.ifx.intent_extra.market_info");
		// get decimal places amount
		try{
			// On failure the field keeps its current value, which is 0 on first build.
			decimalPlaces = Integer.parseInt(info.getPriceDecimalPlaces());
		}catch(Exception e)
		{
			// ignore. Decimal places remain the same
		}
        // Theme colors for the direction prices, with -1 when the attribute is missing. The typed
        // array is recycled once both are read.
        TypedArray typedArray = obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        textNormalColor = typedArray.getColor(R.styleable.TradeStyledAttrs_tradeTextColor, -1);
        textSelectedColor = typedArray.getColor(R.styleable.TradeStyledAttrs_tradeTextSelectedColor, -1);
        typedArray.recycle();

		buyPriceTextView = (FlatPriceView) findViewById(R.id.BuyPriceTextView);
		sellPriceTextView = (FlatPriceView) findViewById(R.id.SellPriceTextView);

		buyPriceTextViewWrapper = new FlatPriceViewWrapper(buyPriceTextView);
		sellPriceTextViewWrapper = new FlatPriceViewWrapper(sellPriceTextView);

		sellDirectionBtn = (ToggleButtonEx) findViewById(R.id.RadioButtonSell);
		buyDirectionBtn = (ToggleButtonEx) findViewById(R.id.RadioButtonBuy);

		sellPriceTextView = (FlatPriceView) findViewById(R.id.SellPriceTextView);
		buyPriceTextView = (FlatPriceView) findViewById(R.id.BuyPriceTextView);
		spreadTextView = (TextView) findViewById(R.id.spread_text_view);

		orderQuantityInputLayout = (ValuePickerWidget) findViewById(R.id.input_layout_quantity_edit);
		orderPriceInputLayout = (ValuePickerWidget) findViewById(R.id.input_layout_price_edit);

		orderPriceInputLayout.setDecimalPlaces(decimalPlaces);

		orderPriceEditText = orderPriceInputLayout.getEditText();
		orderQuantityEditText = orderQuantityInputLayout.getEditText();

		setStopAndLimitButton = (ClickButton) findViewById(R.id.SetStopAndLimitButton);
		// Starts disabled. Only enableDisabledButtonsIfPossible turns it on.
		setStopAndLimitButton.setEnabled(false);

		final Button attachedPositionButton = (Button) findViewById(R.id.AttachedPositionButton);
		root = findViewById(R.id.root);

		TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				enableDisabledButtonsIfPossible();
				return false;
			}
		};

		orderQuantityInputLayout.prohibitIncrementNullValue();
		orderPriceInputLayout.prohibitIncrementNullValue();

		orderPriceEditText.setOnEditorActionListener(editorListener);

		Common.setPriceFilters(this.orderPriceInputLayout.getEditText(), decimalPlaces);

		View.OnKeyListener keyListener = new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				enableDisabledButtonsIfPossible();
				return false;
			}
		};

		orderPriceEditText.setOnKeyListener(keyListener);
		// Losing focus tags the field so validation errors start to show for it. Every focus
		// change revalidates.
		View.OnFocusChangeListener textViewFocusListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					if(v.equals(orderPriceEditText)) {
						orderPriceEditText.setTag(true);
					} else if (v.equals(orderQuantityEditText)) {
						orderQuantityEditText.setTag(true);
					}
				}
				enableDisabledButtonsIfPossible();
			}
		};
		orderPriceEditText
				.setOnFocusChangeListener(textViewFocusListener);

		// In trailing mode the distance is reparsed and validated even while fields are filled in
		// code. Other modes skip validation during filling.
		orderPriceEditText.addTextChangedListener(new SimpleTextWatcher() {

			@Override
			public void afterTextChanged(Editable text) {
				if (stopTypeTrailing.isChecked()) {
					calculateTrailingStop();
					enableDisabledButtonsIfPossible();
				} else if(!isFillingAllFields){
					enableDisabledButtonsIfPossible();
				}
			}
		});

		// For these accounts the quantity is fixed to the free threshold. The editor is disabled,
		// and the bound text reads "= quantity".
		if (getController().isMT4Account()
				|| getController().isAssociatedOrdersAllowed()) {
			quantityTreshHoldPrefix = "= %1$s";
			orderQuantityInputLayout.setEnabled(false);
			orderQuantityEditText.setEnabled(false);
			orderQuantityEditText.setFocusable(false);
			orderQuantityEditText.setFocusableInTouchMode(false);
		} else {
			// Editable quantity: it gets the same editor, key and focus listeners as the price
			// field, plus the market's quantity filters.
			quantityTreshHoldPrefix = "≤ %1$s";

			orderQuantityEditText.setOnEditorActionListener(editorListener);

			orderQuantityEditText.setOnKeyListener(keyListener);

			Common.setQuantityFilters(this.orderQuantityEditText, info);

			orderQuantityEditText
					.setOnFocusChangeListener(textViewFocusListener);

			orderQuantityEditText.addTextChangedListener(new SimpleTextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					if(!isFillingAllFields) {
						enableDisabledButtonsIfPossible();
					}
				}
			});
		}

		final ModifyStopOrLimitOrderActivity context = this;

		setStopAndLimitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refreshes the parsed values before any check, since the button can be clicked
				// without a preceding text event.
				fetchValues();

				// An invalid guaranteed stop stops here with an error dialog and sends nothing.
				if ((stopTypeGuaranteed.isChecked() && isStopEnabled() && !isStopValid()))
				{
					tradeDialog = new TradeDialogBuilder(
							ModifyStopOrLimitOrderActivity.this);
					tradeDialog
							.setLayout(
									R.layout.section_alert_dialog_ok)
							.setDialogReason(1)
							.setTitle(R.string.error)
							.setMessage(
									getResources()
											.getString(
													R.string.you_must_enter_valid_stop_value))
							.setPositiveButton(R.id.dialogButtonOk,
									new View.OnClickListener() {

										@Override
										public void onClick(
												View v) {

										}
									}).show();
					return;
				} else {
					View alertDialogLayout = getLayoutInflater()
							.inflate(
									R.layout.section_alert_dialog_ok,
									(ViewGroup) findViewById(R.id.dialogRoot));

					// Rechecks the free quantity here, because the button may be enabled while the
					// quantity is over its threshold by at most eps. For example, a stop of 6
					// against a threshold of 5 shows the stop quantity error and sends nothing.
					if (stopQuantity != null
							&& !getController().isAssociatedOrdersAllowed()
							&& stopQuantity
									.subtract(stopThresholdQuantity)
									.compareTo(eps) > 0) {
						new CustomAlertDialogBuilder(context)
								.setMessage(
										R.string.please_enter_valid_stop_quantity)
								.setTitle(R.string.error)
								.setNeutralButton(R.id.dialogButtonOk,
										new View.OnClickListener() {

											@Override
											public void onClick(
													View v) {

											}
										}).setView(alertDialogLayout)
								.show();
					} else if (limitQuantity != null
							&& !getController().isAssociatedOrdersAllowed()
							&& limitQuantity
									.subtract(limitThresholdQuantity)
									.compareTo(eps) > 0) {
						new CustomAlertDialogBuilder(context)
								.setMessage(
										R.string.please_enter_valid_limit_quantity)
								.setTitle(R.string.error)
								.setNeutralButton(R.id.dialogButtonOk,
										new View.OnClickListener() {

											@Override
											public void onClick(
													View v) {

											}
										}).setView(alertDialogLayout)
								.show();
					} else {
						// When offline, a generated network error is passed into orderResponse so
						// the normal error dialog appears. Nothing is sent.
						if (!getController().isConnected()) {
							orderResponse(Common
									.generateNetworkErrorResponse(0));
							flashConnectionState();
							return;
						}
                        // Set before sending, so the revalidation right after disables the button
                        // until an error response clears the flag.
                        isOrderAmendRequested = true;
                        enableDisabledButtonsIfPossible();
						Toast toast = Toast
								.makeText(
										context,
										R.string.your_request_is_being_processed,
										Toast.LENGTH_SHORT);
						toast.show();

						AppAnalyzer.start(AppAnalyzer.KEY_STOP_AND_LIMIT_UPDATE_FULL_FILLED);

						UpdateTradeOrderRequestDTO updateRequest =

						new UpdateTradeOrderRequestDTO();
						completeFillOrderRequest(
								updateRequest);

						// Stamps currency, market, account and the opposite direction onto
						// orderBean's stop and limit before sending.
						fillIfDone(orderBean);

						ApiIfDoneDTO[] ifDone = order.getIfDone();

						// Without associated orders, the whole if-done list is sent. Ids are first
						// copied from the entry at ifDoneIndex, then orderBean takes the slot of
						// the first entry whose stop or limit id matches.
						if (!getController().isAssociatedOrdersAllowed()) {
							ApiIfDoneDTO oldDTO =
									order.getIfDone()[ifDoneIndex];
							if (orderBean.getStop() != null
									&& oldDTO.getStop() != null) {
								orderBean.getStop().setOrderId(
										oldDTO.getStop().getOrderId());
							}
							if (orderBean.getLimit() != null
									&& oldDTO.getLimit() != null) {
								orderBean.getLimit().setOrderId(
										oldDTO.getLimit().getOrderId());
							}
							int changedIndex = 0;
							for (ApiIfDoneDTO item : ifDone) {
								if ((orderBean.getLimit() != null
										&& item.getLimit() != null && orderBean
										.getLimit().getOrderId() == item
										.getLimit().getOrderId())
										|| (orderBean.getStop() != null
												&& item.getStop() != null && orderBean
												.getStop().getOrderId() == item
												.getStop().getOrderId())) {
									break;
								}
								changedIndex++;
							}
							ifDone[changedIndex] = orderBean;
						} else { // for NFA just post one really edited object
							ifDone =
									new ApiIfDoneDTO[] { orderBean };
						}

						// Trailing stops in the outgoing array are sent with trigger price 0 and
						// not guaranteed.
						checkIfDones(ifDone);
						updateRequest
								.setIfDone(ifDone);
						getController()
								.requestUpdateTradeOrder(
										updateRequest,
										info.isDma(),
										null);
					}
				}
				// Measurement starts on every click, including the dialog paths. orderResponse
				// stops it.
				Controller
						.getInstance()
						.startPerformanceMeasuring(
								AppMetric.Type.DEAL_TIME);
			}
		});
		// A click on the disabled button tags both fields, so their errors show why it is
		// disabled.
		setStopAndLimitButton.setOnDisabledClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				orderPriceEditText.setTag(true);
				orderQuantityEditText.setTag(true);

				enableDisabledButtonsIfPossible();
			}
		});

		attachedPositionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Requires both the market info and the loaded position before leaving for
				// PositionActivity. This screen finishes afterwards.
				if (info != null && order != null) {
					AppAnalyzer
							.start(AppAnalyzer.KEY_SINGLE_POSITION_LOAD);

					Intent intent = new Intent(
							ModifyStopOrLimitOrderActivity.this,
							PositionActivity.class);

					final OpenPositionsAdapterDTO data;
					// If a position bean came in and associated orders are not allowed, the
					// incoming extras are forwarded and CLEAR_TOP is set. Otherwise a bean is
					// built from the associated position or from the order.
					if (getIntent().hasExtra(
							"com.garvatix.ifx.intent_extra.position_bean")
							&& !getController().isAssociatedOrdersAllowed()) {
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtras(getIntent());
					} else {
						data =
								getController().isAssociatedOrdersAllowed() ? Controller
										.getInstance().getNfaPosition(
												info.getMarketId(),
												order.getTradingAccountId()
														+ "")
										: null;
						if (getController().isAssociatedOrdersAllowed()) {
							data.setPriceDecimalPlaces(decimalPlaces);
						}
						intent.putExtra(
								"com.garvatix.ifx.intent_extra.market_info",
								info);

						intent.putExtra(
								"com.garvatix.ifx.intent_extra.position_bean",
								data == null ? new OpenPositionsAdapterDTO(
										order) : data);

					}
					startActivity(intent);
					finish();
				}
			}
		});

		// The three stop-type toggles act as one choice: checking one unchecks the others. Normal
		// and guaranteed both reset the price editor to stop bounds and recompute thresholds,
		// since guaranteed changes the minimum distance.
		stopTypeNormal = (ToggleButtonEx) findViewById(R.id.StopOrderNormal);
		
		stopTypeNormal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked) {
					stopTypeGuaranteed.setChecked(false);
					stopTypeTrailing.setChecked(false);
					initPriceEditorForNormalType(orderPriceInputLayout, Common.STOP);

					enableDisabledButtonsIfPossible();
					fillThresholds();
				}
			}
		});

		stopTypeGuaranteed = (ToggleButtonEx) findViewById(R.id.StopOrderGuaranteed);
		// Guaranteed starts read-only, so the user cannot pick it. fillStopOrderFields checks it
		// only for an order that is already guaranteed.
		stopTypeGuaranteed.setReadOnly(true);
		stopTypeGuaranteed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked) {
					stopTypeNormal.setChecked(false);
					stopTypeTrailing.setChecked(false);
					initPriceEditorForNormalType(orderPriceInputLayout, Common.STOP);
					// Validation is skipped while fields are filled in code, but thresholds are
					// always recomputed.
					if(!isFillingAllFields)
					{
						enableDisabledButtonsIfPossible();
					}
					fillThresholds();
				}
			}
		});

		stopTypeTrailing = (ToggleButtonEx) findViewById(R.id.StopOrderTrailing);

		stopTypeTrailing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked) {
					stopTypeGuaranteed.setChecked(false);
					stopTypeNormal.setChecked(false);
					// Trailing switches the price editor to a distance with one decimal. No
					// threshold applies.
					initPriceEditorForTrailingType(orderPriceInputLayout);
					enableDisabledButtonsIfPossible();
				}
			}
		});

		// Treats a height gap above 100dp between the window's root view and this layout as an
		// open keyboard. For example, a root of 1920px and a layout of 1100px gives 820px. When
		// the keyboard then closes, the focused field is tagged and validated.
		root.getViewTreeObserver().addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				View parentView = root.getRootView();
				int heightDiff = parentView.getHeight() - root.getHeight();
				if (heightDiff > Common.dpToPx(100, root.getContext())) {
					keyboardShown = true;
				} else if (keyboardShown) {
					keyboardShown = false;
					View focusableView = root.findFocus();
					if (focusableView != null) {
						if (focusableView.equals(orderPriceEditText)) {
							orderPriceEditText.setTag(true);
						} else if (focusableView.equals(orderQuantityEditText)) {
							orderQuantityEditText.setTag(true);
						}
						enableDisabledButtonsIfPossible();
					}
				}
			}
		});

		setTitle(info.getName());

		enableAccountButton(false);

		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Sets the stop or limit bounds from the current thresholds, with Integer.MAX_VALUE as the
	 * open side, and fills the text from stopPrice rounded to the market decimals. Stepping from
	 * an empty or default value starts at the threshold.
	 */
	private void initPriceEditorForNormalType(ValuePickerWidget valuePicker, final int orderType)
	{
		valuePicker.setDecimalPlaces(this.decimalPlaces);
		int hintId = orderType == Common.STOP ? R.string.hint_enter_stop : R.string.hint_enter_limit;

		valuePicker.getEditText().setHint(hintId);

		Common.setPriceFilters(valuePicker.getEditText(), decimalPlaces);
		if(orderType == Common.STOP)
		{
			if ("buy".equals(tradeDirection)) {
				valuePicker.setMax(stopThresholdPrice);
				valuePicker.setMin(new BigDecimal(0));
			} else {
				valuePicker.setMax(new BigDecimal(Integer.MAX_VALUE));
				valuePicker.setMin(stopThresholdPrice);
			}

		} else {
			if (!"buy".equals(tradeDirection)) {
				valuePicker.setMax(limitThresholdPrice);
				valuePicker.setMin(new BigDecimal(0));
			} else {
				valuePicker.setMax(new BigDecimal(Integer.MAX_VALUE));
				valuePicker.setMin(limitThresholdPrice);
			}
		}

		if(stopPrice != null && stopPrice.doubleValue() > Common.EPS) {
			final String priceText = Common.roundPrice(stopPrice.doubleValue(), decimalPlaces);
			valuePicker.getEditText().setText(priceText);
		} else {
			valuePicker.getEditText().setText("");
		}
		valuePicker.onPreValueChange(new ValuePickerWidget.PreChangeListener() {
			@Override
			public void onValueChange(ValuePickerWidget picker, BigDecimal newValue, int incrementValue) {
				if(newValue == null || newValue.compareTo(ValuePickerWidget.DEFAULT_VALUE) == 0) {
					picker.setInitValue(orderType == Common.STOP ? stopThresholdPrice : limitThresholdPrice);
				}
			}
		});
	}

	/**
	 * A trailing distance steps in 0.1, is limited to one decimal, and is bounded only below by 0.
	 * Stepping from empty starts at zero.
	 */
	private void initPriceEditorForTrailingType(ValuePickerWidget valuePicker)
	{
		valuePicker.setIncrementStep(new BigDecimal("0.1"));
		valuePicker.getEditText().setHint(R.string.points_away);

		// decimal places fixed to 1
		Common.setPriceFilters(valuePicker.getEditText(), 1);
		valuePicker.setMax(new BigDecimal(Integer.MAX_VALUE));
		valuePicker.setMin(new BigDecimal(0));

		if(trailingStop != null && trailingStop.doubleValue() > Common.EPS){
			valuePicker.getEditText().setText(Common.format(trailingStop.doubleValue(), 1));
		} else {
			valuePicker.getEditText().setText("");
		}

		valuePicker.onPreValueChange(new ValuePickerWidget.PreChangeListener() {
			@Override
			public void onValueChange(ValuePickerWidget picker, BigDecimal newValue, int incrementValue) {
				if(newValue == null || newValue.compareTo(ValuePickerWidget.DEFAULT_VALUE) == 0) {
					picker.setInitValue(BigDecimal.ZERO);
				}
			}
		});
	}

	@Override
	protected void prepareOptionsMenu(Menu menu) {
		super.prepareOptionsMenu(menu);
		// Hides the email item and shows the stuff item for this screen.
		ActivityHelper.showMenuItem(R.id.menu_email, menu, false);
		ActivityHelper.showMenuItem(R.id.menu_stuff, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The edited order trades against the position. So for a buy position the sell button is
	 * checked, and fillIfDone likewise sets the opposite direction. The color listeners are
	 * attached before setChecked so the initial state is colored. Neither button can be clicked.
	 */
	private void updateDirectionLabels() {
		final boolean isSell = "buy".equalsIgnoreCase(tradeDirection);

		buyDirectionBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (buyDirectionBtn.isChecked()) {
					buyPriceTextViewWrapper.setTextColor(textSelectedColor);
				} else {
					buyPriceTextViewWrapper.setTextColor(textNormalColor);
				}
			}
		});

		sellDirectionBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (sellDirectionBtn.isChecked()) {
					sellPriceTextViewWrapper.setTextColor(textSelectedColor);
				} else {
					sellPriceTextViewWrapper.setTextColor(textNormalColor);
				}
			}
		});

		sellDirectionBtn.setChecked(isSell);
		sellDirectionBtn.setClickable(false);

		buyDirectionBtn.setChecked(!isSell);
		buyDirectionBtn.setClickable(false);

	}

	/**
	 * Empty or unparsable text gives -1, which the trailing check rejects because it is below
	 * Common.EPS.
	 */
	private void calculateTrailingStop() {
		if (!stopTypeTrailing.isChecked())
			return;

        if (info == null) return;

        try {
            this.trailingStop = new BigDecimal(orderPriceEditText.getText().toString());
        } catch (NumberFormatException e) {
            trailingStop = new BigDecimal(-1);
        }
	}

	@Override
	public void marketUpdated(StreamingPriceDTO update) {

		// Updates for other markets are ignored.
		if (update.getMarketId() != info.getMarketId())
			return;

		// Local value that shadows the field. It falls back to 0 on parse failure and is used only
		// for display here.
		int decimalPlaces = 0;
		try {
			decimalPlaces = Integer.parseInt(info.getPriceDecimalPlaces());
		} catch (Exception e) {
			decimalPlaces = 0;
		}

		// zoomed price display only for FX markets that are not options
        boolean useZoom = Common.isFXMarket(info) && !Common.isOptionMarket(info);
		sellPriceTextView.setUseZoom(useZoom);
		buyPriceTextView.setUseZoom(useZoom);

		Common.applyPriceToView(update.getOffer(), buyPriceTextView,
				decimalPlaces);
		Common.applyPriceToView(update.getBid(), sellPriceTextView,
				decimalPlaces);

		spreadTextView.setText(Common.calculateSpread(info, update));

		// Any update with a nonzero bid or offer satisfies the price condition in
		// enableDisabledButtonsIfPossible.
		bidPrice = update.getBid();
		offerPrice = update.getOffer();
		if (isEnableInputsNeed) {
			enableInputFields(true);
			isEnableInputsNeed = false;
		}
		// Thresholds follow every tick once the direction is known, so the allowed bounds move
		// with the market.
		if (tradeDirection != null) {
			fillThresholds();
		}

		// After recomputing thresholds, the editor bounds are pushed, the trailing distance is
		// reparsed, and the button is revalidated in that order.
		updatePriceField();
        // take a chance for a few ok scenarios to activate button when threshold points are loaded
        calculateTrailingStop();
        enableDisabledButtonsIfPossible();
	}

	@Override
	public void marketUpdated(List<StreamingPriceDTO> updates) {
		// Applies each update in list order, exactly as single updates are applied.
		for (int i = 0; i < updates.size(); i++) {
			marketUpdated(updates.get(i));
		}
	}

	/**
	 * Every trailing stop is sent with trigger price 0 and not guaranteed. A null array is
	 * skipped, but each element is read without a null check.
	 */
	private void checkIfDones(ApiIfDoneDTO[] dones) {
		if (dones == null)
			return;
		for (final ApiIfDoneDTO dto : dones) {
			if (dto.getStop() != null && dto.getStop().getTrailingDistance() > 0) {
				dto.getStop().setGuaranteed(false);
				dto.getStop().setTriggerPrice(0);
			}
		}
	}

	/**
	 * Fills the fields the request needs from the position. The direction is always opposite, so a
	 * buy position gives "sell" stop and limit. A trailing stop gets the parsed distance, and any
	 * other stop has its distance reset to 0.
	 */
	private void fillIfDone(ApiIfDoneDTO dto) {
		if (dto == null) {
			return;
		}

		final String direction = order.getDirection().equals("buy") ? "sell"
				: "buy";

		if (dto.getStop() != null) {
			dto.getStop().setCurrencyId(order.getCurrencyId());
			dto.getStop().setDirection(direction);
			dto.getStop().setMarketId(order.getMarketId());
			dto.getStop().setTradingAccountId(
					order.getTradingAccountId());
			if (stopTypeTrailing.isChecked()
					&& trailingStop != null) {
				dto.getStop().setTrailingDistance(
                        trailingStop.doubleValue());
				dto.getStop().setTriggerPrice(0);
				dto.getStop().setGuaranteed(false);
			} else {
				dto.getStop().setTrailingDistance(0);
			}
		}
		if (dto.getLimit() != null) {
			dto.getLimit().setCurrencyId(order.getCurrencyId());
			dto.getLimit().setDirection(direction);
			dto.getLimit().setMarketId(order.getMarketId());
			dto.getLimit().setTradingAccountId(
					order.getTradingAccountId());
		}
	}

	/**
	 * Copies the position's identity, quantity and rollover flag plus the current bid and offer
	 * into the request. The one-slot if-done array set here is replaced by the click handler
	 * through setIfDone before sending.
	 */
	private void completeFillOrderRequest(
			final UpdateTradeOrderRequestDTO modifyRequest) {
		modifyRequest.setDirection("buy".equals(this.order.getDirection()) ? "buy" : "sell");

		modifyRequest.setBidPrice(bidPrice);
		modifyRequest.setOfferPrice(offerPrice);
		modifyRequest.setOrderId(order.getOrderId());
		modifyRequest.setAutoRollover(order.isAutoRollover());
		modifyRequest.setMarketId(info.getMarketId());
		modifyRequest.setQuantity(order.getQuantity());
		modifyRequest.setTradingAccountId(order.getTradingAccountId());
		modifyRequest.setIfDone(new ApiIfDoneDTO[1]);
	}

	@Override
	public void orderResponse(final ApiTradeOrderResponseDTO response) {
		lookupHelper.runWithLookups(
				7, new Runnable() {
					@Override
					public void run() {
						// On error, the amend flag is cleared so dismissing the dialog in either
						// way can re-enable the button.
						boolean isError = !Common.isTradeSuccessful(response);
						Resources resources = getResources();

						if (isError) {
							isOrderAmendRequested = false;
							tradeDialog = new TradeDialogBuilder(
									ModifyStopOrLimitOrderActivity.this);
						tradeDialog.setLayout(R.layout.section_alert_dialog_ok);
						String message = Common.orderErrorMessage(response,
								resources, ((TradingApplication) getApplication()).getApplicationLocale());
						tradeDialog
							.setDialogReason(1);

						// For this status reason, a leading line break is removed from the
						// message.
						if (response.getStatusReason() == 75
								&& message.startsWith("\n"))
							message = message.replaceFirst("\n", "");

							tradeDialog.setTitle(R.string.error).setMessage(
									message);
							tradeDialog
								.setNeutralButton(R.id.dialogButtonOk,  new View.OnClickListener() {
									@Override
									public void onClick(
											View v) {
										enableDisabledButtonsIfPossible();
									}

								})
							.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(
										DialogInterface dialog)

								{
									enableDisabledButtonsIfPossible();
								}
							})
							.show();
					} else {
						// On success, a non-cancelable confirmation shows the reference number,
						// market, direction and the editors' quantity and price. Viewing orders or
						// cancelling opens the orders list, and "place another order" opens a new
						// order screen for this market at the entered price.
						tradeDialog = new TradeDialogBuilder(
								ModifyStopOrLimitOrderActivity.this,
								R.layout.dialog_order_confirmation_template);
						tradeDialog
							.setLayout(R.layout.section_alert_dialog_trade_confirmation)
							.setDialogReason(3)
							.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(
										DialogInterface dialog)
								{
									Intent intent = new Intent(
											ModifyStopOrLimitOrderActivity.this,
											DealsListsActivity.class);
									intent.putExtra("com.garvatix.ifx.activity.DealsListsActivity.EXTRA_ORDERS_MODE", true);
									startActivity(intent);
									finish();
								}
							})
							.setCancelable(false);

							((TextView) tradeDialog.findView(R.id.trade_confirmation_ref_number))
									.setText(response.getOrderId()
											+ "");
								((TextViewEx) tradeDialog.findView(R.id.trade_confirmation_market_name))
									.setText(info.getName());
								((TextView) tradeDialog.findView(R.id.trade_confirmation_direction))
									.setText(getString(buyDirectionBtn.isChecked() ? R.string.buy : R.string.sell));
								((TextView) tradeDialog.findView(R.id.trade_confirmation_quantity))
									.setText(orderQuantityEditText.getText().toString());
								((TextView) tradeDialog.findView(R.id.trade_confirmation_price))
									.setText(orderPriceEditText.getText().toString());

							final Button button = (Button) tradeDialog.findView(R.id.viewOpenPositions);
							button.setText(R.string.view_orders);
							button.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(
											ModifyStopOrLimitOrderActivity.this,
											DealsListsActivity.class);
									intent.putExtra("com.garvatix.ifx.activity.DealsListsActivity.EXTRA_ORDERS_MODE", true);
									startActivity(intent);
									finish();
								}
							});

                            Button orderButton = ((Button) tradeDialog.findView(R.id.dialogButtonOk));
                            orderButton.setText(R.string.place_another_order);
							orderButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									finish();
									Common
										.requestOrderActivityForCurrentMarket(
												ModifyStopOrLimitOrderActivity.this,
												info,
												getDirection(),
												Double.valueOf(orderPriceEditText
														.getText().toString()),
												"Order Activity");
								}
							});
						tradeDialog.show();

						AppAnalyzer.stop(AppAnalyzer.KEY_STOP_AND_LIMIT_UPDATE_FULL_FILLED);
					}

					}
				});

		// Stopped as soon as the dialog work is handed to the lookup helper, not when the dialog
		// closes.
		Controller.getInstance().stopPerformanceMeasuring(
				AppMetric.Type.DEAL_TIME);
	}

	private String getDirection()
	{
		// Follows the checked direction button, which is the opposite of the position's direction.
		return buyDirectionBtn.isChecked() ? "buy" : "sell";
	}

	/**
	 * Enables or disables the editor fields and the good-till widget.
	 * @param isEnable
	 */
	private void enableInputFields(boolean isEnable) {
		if(isEnable) {
			goodTill.setEnabled(true);
			orderPriceEditText.setFocusable(true);
			orderPriceEditText.setFocusableInTouchMode(true);
			if (!getController().isMT4Account()
					&& !getController().isAssociatedOrdersAllowed()) {
				orderQuantityEditText.setFocusable(true);
				orderQuantityEditText.setFocusableInTouchMode(true);
			}
		} else {
			orderPriceEditText.setFocusable(false);
			if (!getController().isMT4Account()
					&& !getController().isAssociatedOrdersAllowed()) {
				orderQuantityEditText.setFocusable(false);
			}
			goodTill.setEnabled(false);
		}
	}

	@Override
	public void updateOpenPositions(ApiTradeOrderDTO[] dtos) {

	}

	/**
	 * The loaded position, null until updateOpenPosition. Submission, fillIfDone and the
	 * attached-position button all read it.
	 */
	private ApiTradeOrderDTO order;

	/**
	 * Loads the position: it sets the direction, shows position quantity and price, finds the
	 * entry with the order_id extra, sums what the other entries hold, and sets the quantity
	 * bounds before filling the fields.
	 */
	@Override
	public void updateOpenPosition(final ApiTradeOrderDTO order) {

		this.order = order;
		tradeDirection = order.getDirection();

		updateDirectionLabels();

		ApiTradeOrderDTO position = order;
		// With associated orders, the displayed quantity and price come from the associated
		// position, with the screen's decimal places applied.
		if (getController().isAssociatedOrdersAllowed()) {
			position = Controller.getInstance().getNfaPosition(
					info.getMarketId(), this.order.getTradingAccountId() + "");
			((OpenPositionsAdapterAmalgamatedDTO) position)
					.setPriceDecimalPlaces(decimalPlaces);
		}

		((TextView) findViewById(R.id.PositionQuantity)).setText(Common
				.formatQuantity(position.getQuantity()));
		((TextView) findViewById(R.id.PositionPrice)).setText(Common.format(
				position.getPriceDouble(), decimalPlaces));

		final Intent intent = getIntent();
		final int orderId = intent.getIntExtra("com.garvatix.ifx.intent_extra.order_id", -1);

		// With associated orders there is one entry, the associated orders. Otherwise the
		// position's full if-done list is scanned.
		ApiIfDoneDTO[] dtos = getController().isAssociatedOrdersAllowed() ? new ApiIfDoneDTO[] { order
				.getAssociatedOrders() } : order.getIfDone();

		if(dtos == null) {
			return;
		}

		double stopQuantity = 0.0;
		double limitQuantity = 0.0;
		int counter = 0;
		for (final ApiIfDoneDTO dto : dtos) {
			if (dto.getStop() != null && dto.getStop().getOrderId() == orderId
					|| dto.getLimit() != null
					&& dto.getLimit().getOrderId() == orderId) {

				// orderBean is cloned only the first time, so later position updates keep the
				// user's edits. initialOrderBean is refreshed every time.
				if (this.orderBean == null) {
					this.orderBean = this.cloneIfDone(dto);
				}
				this.initialOrderBean = this.cloneIfDone(dto);
				ifDoneIndex = counter;

				// When the stop carries the order id, stop mode is chosen and the stop-type
				// section shown. Otherwise the limit carries it.
				if(dto.getStop() != null && dto.getStop().getOrderId() == orderId) {
					stopOrderMode = true;
					findViewById(R.id.StopTypeSection).setVisibility(View.VISIBLE);
					orderQuantityInputLayout.setLabel(
							getString(getController().isAssociatedOrdersAllowed() ? R.string.associated_stop : R.string.stop));
				} else {
					stopOrderMode = false;
					findViewById(R.id.StopTypeSection).setVisibility(View.GONE);
					orderQuantityInputLayout.setLabel(
							getString(getController().isAssociatedOrdersAllowed() ? R.string.associated_limit : R.string.limit));
				}

			} else {
				// sum the quantities already used by the other orders
				if (dto.getStop() != null) {
					stopQuantity += dto.getStop().getQuantity();
				}
				if (dto.getLimit() != null) {
					limitQuantity += dto.getLimit().getQuantity();
				}
			}
			counter++;
		}

		// With associated orders both sides share the associated position quantity. Otherwise each
		// side gets the position quantity minus the other entries' quantities on that side.
		if (getController().isAssociatedOrdersAllowed()) {
			this.stopThresholdQuantity = this.limitThresholdQuantity = new BigDecimal(
					getController().getNfaPositionQuantity(order.getMarketId(),
							order.getTradingAccountId() + ""));
		} else {
			this.stopThresholdQuantity = new BigDecimal(
					order.getQuantity() - stopQuantity);
			this.limitThresholdQuantity = new BigDecimal(
					order.getQuantity() - limitQuantity);
		}

		fillAllFields();

		// The quantity picker steps and minimum come from the market's low quantity threshold, and
		// its maximum is the free quantity of the active side.
		this.orderQuantityInputLayout.setIncrementStep(Common.calculateQuantityIncrementStep(Common.formatQuantityLowThresholdPure(info)));
		this.orderQuantityInputLayout.setMin(Common.formatQuantityLowThresholdPure(info));

		this.orderQuantityInputLayout.setMax(stopOrderMode ? stopThresholdQuantity : limitThresholdQuantity);

        // set min max restrictions for price inside text view
		updatePriceField();

		// Re-armed so the next price update enables the inputs.
		isEnableInputsNeed = true;
		AppAnalyzer.stop(AppAnalyzer.KEY_STOP_AND_LIMIT_LOAD);
	}

	/**
	 * Applies the same bounds as initPriceEditorForNormalType. Here any direction other than
	 * "sell", including null, is handled like buy.
	 */
	private void updatePriceField() {
		if (stopOrderMode) {
			if (!"sell".equals(tradeDirection)) {
				this.orderPriceInputLayout.setMax(stopThresholdPrice);
				this.orderPriceInputLayout.setMin(new BigDecimal(0));
			} else {
				this.orderPriceInputLayout.setMax(new BigDecimal(Integer.MAX_VALUE));
				this.orderPriceInputLayout.setMin(stopThresholdPrice);
			}
		} else {
			if ("sell".equals(tradeDirection)) {
				this.orderPriceInputLayout.setMax(limitThresholdPrice);
				this.orderPriceInputLayout.setMin(new BigDecimal(0));
			} else {
				this.orderPriceInputLayout.setMax(new BigDecimal(Integer.MAX_VALUE));
				this.orderPriceInputLayout.setMin(limitThresholdPrice);
			}
		}
	}


	@Override
	public int getMarketId() {
		return info.getMarketId();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Captures the current expiry choice into the fields, not the bundle. fillOrderFields then
		// keeps it instead of the order's own values.
		applicability = getSLOrderExpireType();
		expirityDate = goodTill.getGoodUntilDate();
	}

	@Override
	public void onGoodTillWidgetValueUpdated(GoodTillWidget widget) {
		// An expiry change is written into orderBean first, so the amended check sees the new
		// expiry.
		fetchValues();
		enableDisabledButtonsIfPossible();
	}

}
