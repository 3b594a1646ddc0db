/*
 * Builds an animated dialog for attaching stop and limit orders to a position, wiring an SLEditor,
 * buy/sell price views and direction toggles found in the view passed to setView. setView must run
 * before setQuantity, setOpenPrice, setInitialOrders and updatePrice, which use those widgets
 * without null checks, while setMarketInfo and setDirection check for them first. Streaming prices
 * enter through updatePrice, which refreshes both price views, the spread and the editor's
 * reference price. The editor reports validation back through onValidationCompleted, which enables
 * or disables the OK button, and getOrders reads the resulting order pair.
 */
package com.garvatix.ifx.activity.helper;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ClientAccountMarginDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.BaseSLEditor;
import com.garvatix.ifx.view.ClickButton;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.FlatPriceViewWrapper;
import com.garvatix.ifx.view.SLEditor;
import com.garvatix.ifx.view.StatsSwappingView;

import java.math.BigDecimal;

public class AddSLDialogBuilder extends BaseAnimatedAlertDialogBuilder implements BaseSLEditor.ValidationResultListener
{

	@SuppressWarnings("unused")
	private static final String TAG = AddSLDialogBuilder.class.getSimpleName();

	private ClickButton addSLButton;

	private String mDirection;
	private ApiMarketInformationDTO mInfo;
	private BigDecimal mQuantityTarget;
	private BigDecimal mQuantityMin;
	private Button cancelButton;
	private FlatPriceViewWrapper sellPriceTextViewWrapper;
	private FlatPriceViewWrapper buyPriceTextViewWrapper;
	private FlatPriceView sellPriceTextView;
	private FlatPriceView buyPriceTextView;
	private TextView spreadTextView;
	private SLEditor slEditor;
	private ToggleButton toggleButtonBuy;
	private ToggleButton toggleButtonSell;
	private double openPrice;
	/**
	 * Theme colours for the buy and sell price wrappers, resolved once in the constructor:
	 * selected for the checked direction, normal otherwise.
	 */
	private final int textNormalColor;
	private final int textSelectedColor;
	private final ThemeLanguageAwareActivity context;

	/**
	 * Orders passed to setInitialOrders, kept alongside the copy handed to the editor.
	 */
	private ApiIfDoneDTO[] initialsOrders;
	
	public AddSLDialogBuilder(ThemeLanguageAwareActivity context)
	{
		super(context, R.style.AnimatedDialogTheme);
		
		this.context = context;

		// Both colours fall back to white when the theme lacks the attribute, and the TypedArray
		// is recycled straight after reading.
		TypedArray attributes = context.obtainStyledAttributes(R.styleable.TradeStyledAttrs);
		textNormalColor = attributes.getColor(R.styleable.TradeStyledAttrs_tradeTextColor, Color.WHITE);
		textSelectedColor = attributes.getColor(R.styleable.TradeStyledAttrs_tradeTextSelectedColor, Color.WHITE);
		attributes.recycle();
	}

	@Override
	public AlertDialog show() {
		// Keeps the shown dialog so getDialog, the wrapped button listeners and the cancel button
		// can dismiss or cancel it later.
		dialog = super.show();
		
		return dialog;
	}
	
	public void setQuantity(BigDecimal quantityNormal, BigDecimal quantityMin)
	{
		mQuantityTarget = quantityNormal;
		mQuantityMin = quantityMin;

		// A null target quantity reaches the editor as 0.
		slEditor.setQuantity(mQuantityTarget != null ? mQuantityTarget.doubleValue() : 0);
	}

	public void setOpenPrice(double price)
	{
		openPrice = price;
		// The same price seeds both the editor's price and its estimate price.
		slEditor.updatePrice(price);
		slEditor.updateEstimatePrice(price);
	}

	@Override
	public AlertDialog getDialog()
	{
		return dialog;
	}

	public AddSLDialogBuilder setDialogTitle(String title)
	{
		View inflatedLayout = context.getLayoutInflater().inflate(R.layout.dialog_icon_with_title_template, null);
		TextView textView = (TextView) inflatedLayout.findViewById(R.id.dialog_title);
		textView.setText(title);
		// Index 0 puts the title row above whatever dialogContent already holds; rootView must
		// already be set.
		LinearLayout mainLayout = (LinearLayout)rootView.findViewById(R.id.dialogContent);
		mainLayout.addView(inflatedLayout, 0);
		return this;
	}

	public AddSLDialogBuilder setMarketInfo(final ApiMarketInformationDTO info)
	{
		mInfo = info;
		// If setView has not run yet, the info is only stored and the editor is not touched.
		applyMarketInfo();
		return this;
	}

	protected void applyMarketInfo()
	{
		// Ensure the widgets exist otherwise a NPE will be thrown
		if (slEditor != null) {
			slEditor.setMarketInfo(mInfo);
		}
	}

	public AddSLDialogBuilder setDirection(final String direction)
	{
		mDirection = direction;
		applyDirection();
		return this;
	}

	protected void applyDirection()
	{
		// Ensure the widgets exist otherwise a NPE will be thrown
		if (slEditor != null) {
			slEditor.setDirection(mDirection);
		}
		if (toggleButtonBuy != null) {
			// Only "buy" and "sell" check a toggle; the other toggle is disabled so the direction
			// cannot be switched. With a null or other direction both toggles end up disabled and
			// neither is checked.
			if ("buy".equals(mDirection)) {
				toggleButtonBuy.setChecked(true);
			} else {
				toggleButtonBuy.setEnabled(false);
			}
		}
		if (toggleButtonSell != null) {
			if ("sell".equals(mDirection)) {
				toggleButtonSell.setChecked(true);
			} else {
				toggleButtonSell.setEnabled(false);
			}
		}
	}

	@Override
	public AddSLDialogBuilder setNegativeButtonText(int resId) {
		negativeButtonText = context.getResources().getString(resId);
		return this;
	}

	public void updatePrice(StreamingPriceDTO streamingPriceDTO, final int precision)
	{

		if (streamingPriceDTO == null) {
			return;
		}

		// The bid feeds the sell view and the offer feeds the buy view.
		final double bidPriceLevel = streamingPriceDTO.getBid();
		Common.applyPriceToView(bidPriceLevel, sellPriceTextView, precision);

		final double askPriceLevel = streamingPriceDTO.getOffer();
		Common.applyPriceToView(askPriceLevel, buyPriceTextView, precision);

		// A buy uses the offer as the stop/limit reference; any other direction, null included,
		// uses the bid.
		if ("buy".equals(mDirection)) {
			slEditor.updateStopLimitPrice(streamingPriceDTO.getOffer());
		} else {
			slEditor.updateStopLimitPrice(streamingPriceDTO.getBid());
		}

		String spread = Common.calculateSpread(mInfo, streamingPriceDTO);
		spreadTextView.setText(spread);
	}

	public void updateConversionPrice(double price)
	{
		slEditor.setConversionPrice(price);
	}

	/**
	 * Changes the color of the margin view based on the open trade equity
	 * 
	 * @param statsSwappingView the view to color
	 * @param clientAccountMarginDTO the margin whose open trade equity decides the color
	 */
	public void setTextColor(final StatsSwappingView statsSwappingView, final ClientAccountMarginDTO clientAccountMarginDTO)
	{

		if (statsSwappingView != null) {
			TypedArray attributes = getContext().obtainStyledAttributes(
					R.styleable.DashboardAttrs);
			// Zero, positive and negative open trade equity pick the zero, profit and loss
			// colours, each falling back to a dark grey when the theme has no value.
			if (clientAccountMarginDTO.getOpenTradeEquity() == 0) {
				statsSwappingView.setTextColor(attributes.getColor(R.styleable.DashboardAttrs_dashboardZeroColor,
						Color.rgb(55, 55, 55)));
			} else if (clientAccountMarginDTO.getOpenTradeEquity() > 0) {
				statsSwappingView.setTextColor(attributes.getColor(R.styleable.DashboardAttrs_dashboardProfitColor,
						Color.rgb(55, 55, 55)));
			} else {
				statsSwappingView.setTextColor(attributes.getColor(R.styleable.DashboardAttrs_dashboardLossColor,
						Color.rgb(55, 55, 55)));
			}

			attributes.recycle();
		}
	}

	@Override
	public AddSLDialogBuilder setTitle(final int titleResId)
	{
		title = context.getResources().getText(titleResId);
		return this;
	}

	@Override
	public void setButton(final int viewResId, final View.OnClickListener listener, final String text)
	{
		if(listener != null)
		{
			Button button = (Button) rootView.findViewById(viewResId);
			if (button != null) {
				// The caller's listener runs first and the dialog is then dismissed, so every
				// wired button closes the dialog.
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onClick(v);
						dialog.dismiss();
						}
				});
				// A null text keeps the label from the layout.
				if (text != null) {
					button.setText(text);
				}
				
				// Remove the margins
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)button.getLayoutParams();
				lp.leftMargin = 0;
				lp.rightMargin = 0;
				button.setLayoutParams(lp);
				
				int[] attrs = new int[] {R.attr.Trade_Dialog_Button};
			}
		}
	}

	@Override
	public BaseAnimatedAlertDialogBuilder setView(View view)
	{
		// Registers this builder so editor validation results reach onValidationCompleted.
		slEditor = (SLEditor) view.findViewById(R.id.sl_section);
		slEditor.setValidationResultListener(this);

		addSLButton = (ClickButton) view.findViewById(R.id.dialogButtonOk);

		sellPriceTextView = (FlatPriceView) view.findViewById(R.id.SellPriceTextView);
		buyPriceTextView = (FlatPriceView) view.findViewById(R.id.BuyPriceTextView);

		toggleButtonBuy = (ToggleButton) view.findViewById(R.id.RadioButtonBuy);
		toggleButtonSell = (ToggleButton) view.findViewById(R.id.RadioButtonSell);

		sellPriceTextViewWrapper = new FlatPriceViewWrapper(sellPriceTextView);
		buyPriceTextViewWrapper = new FlatPriceViewWrapper(buyPriceTextView);

		spreadTextView = (TextView) view.findViewById(R.id.spread_text_view);

		// ---------------------
		// On Check changed Logic
		// ---------------------
		toggleButtonBuy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Keeps exactly one toggle checked: checking buy unchecks sell, and unchecking buy
				// while sell is also unchecked re-checks buy. Example: buy checked, user taps buy,
				// both would be off, so buy is set checked again.
				if (isChecked) {
					toggleButtonSell.setChecked(false);
				} else if (!isChecked && !toggleButtonSell.isChecked()) {
					toggleButtonBuy.setChecked(true);
				}
				// Make our container react
				if (toggleButtonBuy.isChecked()) {
					buyPriceTextViewWrapper.setTextColor(textSelectedColor);
				} else {
					buyPriceTextViewWrapper.setTextColor(textNormalColor);
				}
			}
		});

		toggleButtonSell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Mirror of the buy rule: checking sell unchecks buy, and sell cannot be left
				// unchecked while buy is unchecked.
				if (isChecked) {
					toggleButtonBuy.setChecked(false);
				} else if (!isChecked && !toggleButtonBuy.isChecked()) {
					toggleButtonSell.setChecked(true);
				}
				// Make our container react
				if (toggleButtonSell.isChecked()) {
					sellPriceTextViewWrapper.setTextColor(textSelectedColor);
				} else {
					sellPriceTextViewWrapper.setTextColor(textNormalColor);
				}
			}
		});

		toggleButtonBuy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					toggleButtonSell.setChecked(false);
				} else if (!isChecked && !toggleButtonSell.isChecked()) {
					toggleButtonBuy.setChecked(true);
				}
				// Make our container react
				if (toggleButtonBuy.isChecked()) {
					buyPriceTextViewWrapper.setTextColor(textSelectedColor);
				} else {
					buyPriceTextViewWrapper.setTextColor(textNormalColor);
				}
			}
		});

		cancelButton = (Button) view.findViewById(R.id.CancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// cancel rather than dismiss, so any cancel listener on the dialog fires.
				dialog.cancel();
			}

		});

		// Activate advanced mode if selected in settings
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The preference defaults to false, so advanced mode stays off until the user enables it
		// in settings.
		if (preferences.getBoolean("preference_default_advanced_stops_limits_enabled", false)) {
			slEditor.setAdvancedMode(true);
		}else{
			slEditor.setAdvancedMode(false);
		}

		return super.setView(view);
	}

	@Override
	public AddSLDialogBuilder setLayout(final int layoutResID)
	{
		super.setLayout(layoutResID);
		return this;
	}

	public void setAddSLButtonEnabled(boolean enabled)
	{
		addSLButton.setEnabled(enabled);
	}

	@Override
	public void onValidationCompleted(boolean valid)
	{
		// Reads the editor's current isValid rather than the valid argument to decide whether the
		// OK button is enabled.
		setAddSLButtonEnabled(slEditor.isValid());
	}

	public ApiIfDoneDTO[] getOrders()
	{
		// Returns whatever stop/limit pair the editor builds from its current inputs.
		return slEditor.getSLOrderPair();
	}
	
	public AddSLDialogBuilder setInitialOrders(ApiIfDoneDTO... orders)
	{
		initialsOrders = orders;
		slEditor.setOrders(orders);
		
		// Stop Order Quantity
		ApiStopLimitOrderDTO order = Common.getFirstValidSLOrder(true, orders);
		// setQuantity must have run first, since the target quantity is dereferenced here. The
		// comparison is exact on doubles: a target of 10000 with a stop for 5000 shows the stop
		// quantity field when associated orders are not allowed.
		if(order != null && order.getQuantity() != mQuantityTarget.doubleValue())
		{
			if(!Controller.getInstance().isAssociatedOrdersAllowed())
			{
				slEditor.showStopQuantityInSimpleMode();
			}
		}
		
		// Stop Order Trigger
		if(order != null && order.getTriggerPrice() != 0)
		{
			// Any non-zero trigger price on the existing stop locks its stop type in the editor.
			slEditor.setStopTypeChangeDisabled();
		}

		// Limit Order Quantity
		order = Common.getFirstValidSLOrder(false, orders);
		// Same quantity check for the first valid limit order; with associated orders allowed
		// neither quantity field is forced into simple mode.
		if(order != null && order.getQuantity() != mQuantityTarget.doubleValue())
		{
			if(!Controller.getInstance().isAssociatedOrdersAllowed())
			{
				slEditor.showLimitQuantityInSimpleMode();
			}
		}
		
		return this;
	}
}
