/*
 * Runs a screen where the user creates, edits or deletes a price alert for one market. It streams
 * that market's sell and buy prices while resumed, and the user picks a direction, enters a
 * trigger price and chooses an expiry of until cancelled or until a picked time. Every edit,
 * toggle change and price update re-runs validation, which shows inline errors and enables the
 * place button only for a valid and, when editing, changed alert. Placing or deleting shows a
 * progress dialog, builds and sends the request through the controller, and closes that dialog
 * when the result callback shows a success or error dialog.
 */
package com.garvatix.ifx.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garvatix.ciapi.core.dto.AlertDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.PriceAlertDTO;
import com.garvatix.ciapi.core.dto.SaveAlertRequestDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.TradeDialogBuilder;
import com.garvatix.ifx.adapter.PlaneMarketStatusSelector;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.AlertsListListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.SimpleDigitsKeyListener;
import com.garvatix.ifx.dialogs.DateTimePickerDialog;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.PreLoginHelper;
import com.garvatix.ifx.view.ClickButton;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.FlatPriceViewWrapper;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IconHolder;
import com.garvatix.ifx.view.TextViewEx;
import com.garvatix.ifx.view.wheelscroller.DateTimePicker;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class PriceAlertDealTicketActivity extends ThemeLanguageAwareActivity implements AlertsListListener,
        MarketStreamingListener, DateTimePickerDialog.IPrepareDateTimeDialogListener,
        PreLoginHelper.OnMarketInformationCheckedListener {

	/**
	 * Bundle key under which the chosen expiry time survives activity recreation.
	 */
	private static final String STATE_KEY_GOOD_UNTIL_DATE = "goodUntilDate";

	/**
	 * Last value parsed from the price field; it holds zero when the text is empty or not a
	 * number, so validation rejects it.
	 */
	private BigDecimal alertPrice = BigDecimal.ZERO;

	/**
	 * Progress dialog shown while a place, update or delete request is in flight; the result,
	 * error and connection callbacks close it.
	 */
	private AlertDialog dialog;

	private Drawable errorDrawable;

	private IconHolder holder;
	private TextView instrumentNameTextView;
	private FlatPriceView sellPriceTextView;
	private FlatPriceView buyPriceTextView;
	private TextViewEx mSpreadTextView;
	private ITextView sellPriceTextViewWrapper;
	private ITextView buyPriceTextViewWrapper;

	private ToggleButton toggleButtonSell;
	private ToggleButton toggleButtonBuy;

	private View sellBlister;

	private View buyBlister;

	private TextView alertPriceRelationTextView;

	private ClickButton placeAlertButton;

	private Button deleteAlertButton;

	private EditText priceEditText;

	private CompoundButton cancelledToggleButton;

	private CompoundButton timeToggleButton;

	private TextView selectedTimeTextView;
	private View selectedTimeLayout;

	private TradeDialogBuilder tradeDialog;

	/**
	 * In buildLayout this is created only for a new alert, and initialAlertBean is set only when
	 * editing; completeFillAlertRequest creates it on demand in edit mode.
	 */
	private SaveAlertRequestDTO requestAlertBean;

	private AlertDTO initialAlertBean;

	private PlaneMarketStatusSelector selector;

	private ApiMarketInformationDTO marketInfo;

	private Date goodUntilDate;
	private int valueDownColour;

	/**
	 * False until a streaming update for this market arrives; until then isValidPrice fails, so no
	 * alert can be placed against a stale or missing price.
	 */
	private boolean isMarketsAvailable = false;

	@Override
	protected void buildLayout(Bundle savedInstanceState) {
		setContentView(R.layout.screen_price_alert_deal_ticket);
		// A missing market extra falls back to an empty DTO, so later calls such as getMarketId()
		// do not hit null.
		marketInfo = (ApiMarketInformationDTO) getIntent().getSerializableExtra("com.garvatix.ifx.intent_extra.market_info");
		if (marketInfo == null) {
			marketInfo = new ApiMarketInformationDTO();
		}
		// prepareViews must run before the branches below, which touch the buttons and the price
		// field it looks up.
		prepareViews();

		// An alert extra switches the screen to edit mode, with an update label and a visible
		// delete button.
		if (getIntent().hasExtra("com.garvatix.ifx.intent_extra.alert_bean")) {
			initialAlertBean = (AlertDTO) getIntent().getSerializableExtra("com.garvatix.ifx.intent_extra.alert_bean");
			setText(placeAlertButton, R.string.alert_update);
			deleteAlertButton.setVisibility(View.VISIBLE);
		}
		else {
			requestAlertBean = new SaveAlertRequestDTO();
		}
		if (initialAlertBean != null) {
			fillOrderFields();
			setTitle(R.string.alert_screen_title_edit);
		} else {
			// Checking buy here fires its listener and the first validation, after prepareViews
			// has assigned every view it uses.
			toggleButtonBuy.setChecked(true);
			setTitle(R.string.alert_screen_title);
		}

	}

	// track market streaming
	@Override
	public void onResume() {
		super.onResume();
		// Reset on each resume, so prices must be refreshed by a new update before the alert can
		// be validated again.
		isMarketsAvailable = false;
		// Listeners are registered before the cache request and the stream start, so the resulting
		// updates reach marketUpdated.
		getController().addMarketStreamingListener(this);
		getController().addAlertsListListener(this);
		getController().requestMarketStreamingCache(this, new int[] { marketInfo.getMarketId() });
		getController().streamMarket(marketInfo.getMarketId(), true);

		buyPriceTextView.setTextColor(valueDownColour);
		sellPriceTextView.setTextColor(valueDownColour);

		enableDisabledButtonsIfPossible();

		if (initialAlertBean == null) {
			// Only a new alert is subject to the alert-limit check; editing an existing one is
			// not.
			Controller.getInstance().checkIfAlertsLimitReached(this, true, R.string.alert_limit_reached_dialog_now_message);	
		}
		
		AppAnalyzer.stop(AppAnalyzer.KEY_ALERT_LOAD);

	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Stops this market's stream and unregisters both listeners, mirroring onResume.
		getController().streamMarket(marketInfo.getMarketId(), false);
		getController().removeMarketStreamingListener(this);
		getController().removeAlertsListListener(this);
	}

	@Override
	protected boolean shouldClearQueueInOnPause() {
		// Returns false so the base activity's clearing of its queue on pause is skipped for this
		// screen.
		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the expiry time is saved here; it is reapplied through setDate on restore so the
		// time label shows it again.
		outState.putSerializable(STATE_KEY_GOOD_UNTIL_DATE, goodUntilDate);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		goodUntilDate = (Date) savedInstanceState.getSerializable(STATE_KEY_GOOD_UNTIL_DATE);
		if (goodUntilDate != null) {
			setDate(goodUntilDate);		
		}
	}
	
	@Override
	public void handleException(ApiException ex, byte requestId) {
		// Closes the progress dialog before the base class reports the failure.
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}

		super.handleException(ex, requestId);
	}

	@Override
	public void updateAlert(final Integer result) {
		boolean error = false;
		// A negative result marks the place or update request as failed; zero or more counts as
		// success.
		if (result.intValue() < 0) {
			error = true;
		}
		Resources resources = getResources();

		tradeDialog = new TradeDialogBuilder(this).setLayout(R.layout.section_alert_dialog_ok);
		String message;
		if (error) {
			message = resources.getString(R.string.alert_transaction_failed);
			// Failure dialogs use reason 1 and success dialogs use reason 0, matching
			// onDeleteAlert.
			tradeDialog.setDialogReason(1);
		} else {
			if (initialAlertBean == null) {
				message = resources.getString(R.string.alert_place_success);
			} else {
				message = resources.getString(R.string.alert_update_success);
			}
			tradeDialog.setDialogReason(0);
		}

		// Final copy so the anonymous listeners below can read the error flag.
		final boolean errorTmp = error;

		tradeDialog.setTitle(error ? R.string.error : R.string.success).setMessage(message).setCanceledOnTouchOutside(true)
				.setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						enableDisabledButtonsIfPossible();
						// After a success the screen closes, except for a new alert when the limit
						// check returns true, in which case it stays open.
						if (!errorTmp) {
							if (initialAlertBean == null) {
								if (Controller.getInstance().checkIfAlertsLimitReached(PriceAlertDealTicketActivity.this, true, R.string.alert_limit_reached_dialog_now_message)) {
									return;
								}
							}
							finish();
						}
						
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Dismissing the result dialog takes the same path as pressing its OK
						// button.
						enableDisabledButtonsIfPossible();
						if (!errorTmp) {
							if (initialAlertBean == null) {
								if (Controller.getInstance().checkIfAlertsLimitReached(PriceAlertDealTicketActivity.this, true, R.string.alert_limit_reached_dialog_now_message)) {
									return;
								}
							}
							finish();
						}
					}
				});
		tradeDialog.show();

		// Closes the progress dialog opened by placeAlert, after the result dialog is shown.
		dialog.cancel();
		
		AppAnalyzer.stop(AppAnalyzer.KEY_ALERT_PLACE);
	}

	@Override
	public void onDeleteAlert(boolean success) {
		// Shows a success or failure dialog; only a successful delete closes the screen when OK is
		// pressed.
		final boolean error = !success;
		this.tradeDialog = new TradeDialogBuilder(this).setLayout(R.layout.section_alert_dialog_ok);
		String message;
		if (error) {
			message = getResources().getString(R.string.alert_delete_failed);
			tradeDialog.setDialogReason(1);
		} else {
			message = getResources().getString(R.string.alert_delete_success);
			tradeDialog.setDialogReason(0);
		}
		tradeDialog.setTitle(error ? R.string.error : R.string.success).setMessage(message).setNeutralButton(R.id.dialogButtonOk, new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!error) {
					finish();
				}
			}
		}).show();

		// Closes the progress dialog opened by deleteAlert.
		dialog.cancel();
		AppAnalyzer.stop(AppAnalyzer.KEY_ALERT_DELETE);
	}

	@Override
	public void marketUpdated(StreamingPriceDTO updateBean) {
		if (updateBean == null) {
			return;
		}

		// Updates for other markets are ignored, since the controller listener receives every
		// streamed market.
		if (updateBean.getMarketId() != marketInfo.getMarketId()) {
			return;
		}
		// Set before the decimal-places parse below, so even a market whose prices cannot be
		// formatted counts as available.
		isMarketsAvailable = true;
		instrumentNameTextView.setText(marketInfo.getName());		
		selector.applyPriceColor(sellPriceTextViewWrapper, updateBean.getStatusSummary(), updateBean.getBidDirection(), 0, true);
		selector.applyPriceColor(buyPriceTextViewWrapper, updateBean.getStatusSummary(), updateBean.getOfferDirection(), 0, true);

		selector.applyMarketStatusStyle(holder, updateBean.getStatusSummary(), updateBean.getDirection());

		int decimalPlaces;
		try {
			decimalPlaces = Integer.parseInt(marketInfo.getPriceDecimalPlaces());
		} catch (NumberFormatException e) {
			// without numeric decimal places the prices cannot be formatted, so they are not shown
			return;
		}
		// Zoomed price display is used only for FX markets that are not option markets.
		boolean useZoom = Common.isFXMarket(marketInfo) && !Common.isOptionMarket(marketInfo);

		sellPriceTextView.setUseZoom(useZoom);
		buyPriceTextView.setUseZoom(useZoom);

		Common.applyPriceToView(updateBean.getBid(), sellPriceTextView, decimalPlaces);
		Common.applyPriceToView(updateBean.getOffer(), buyPriceTextView, decimalPlaces);

		mSpreadTextView.setText(Common.calculateSpread(marketInfo,updateBean));
		// New prices can change whether the entered price is above, below or equal to the market,
		// so the button state is recomputed.
		enableDisabledButtonsIfPossible();
	}

	@Override
	public void marketUpdated(List<StreamingPriceDTO> updates) {
		// Each update in the batch goes through the single-update handler, which filters by market
		// id.
		for (int i = 0; i < updates.size(); i++) {
			StreamingPriceDTO update = updates.get(i);
			marketUpdated(update);
		}
		
	}

	private void prepareViews() {
		errorDrawable = Common.getErrorDrawable(this);

		// The styled attributes must be recycled after reading; black is used when the theme has
		// no down colour.
		TypedArray ta = obtainStyledAttributes(R.styleable.TradeStyledAttrs);
		valueDownColour = ta.getColor(R.styleable.TradeStyledAttrs_valueDownColor, Color.BLACK);
		ta.recycle();

		selector = new PlaneMarketStatusSelector(this);
		holder = new IconHolder((ImageView) findViewById(R.id.market_status));
		instrumentNameTextView = (TextView) findViewById(R.id.InstrumentNameTextView);

		sellPriceTextView = (FlatPriceView) findViewById(R.id.SellPriceTextView);
		buyPriceTextView = (FlatPriceView) findViewById(R.id.BuyPriceTextView);
		
		mSpreadTextView = (TextViewEx) findViewById(R.id.market_spread);

		// The wrappers adapt the price views to the interface the status selector colours.
		sellPriceTextViewWrapper = new FlatPriceViewWrapper(sellPriceTextView);
		buyPriceTextViewWrapper = new FlatPriceViewWrapper(buyPriceTextView);

		// The direction toggles are set up before the price field and expiry section, whose
		// validation reads them.
		prepareToggleCellButtons();

		buyBlister = findViewById(R.id.buyBlister);
		sellBlister = findViewById(R.id.sellBlister);
		ActivityHelper.hideBlisterViews(sellBlister, buyBlister);

		alertPriceRelationTextView = (TextView) findViewById(R.id.alertPriceRelationTextView);

		preparePriceEditText();
		prepareGoodUntilSection();

		placeAlertButton = (ClickButton) findViewById(R.id.placeAlertButton);
		placeAlertButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Controller.getInstance().isPreloginMode()) {
					ActivityHelper.showLoginPrompt(PriceAlertDealTicketActivity.this, R.string.login_prompt_place_alerts);
					return;
				}
				placeAlert();
			}
		});
		// A tap on the disabled button pulses the direction hints when no direction is chosen, and
		// turns on error display by tagging the price field.
		placeAlertButton.setOnDisabledClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!toggleButtonBuy.isChecked() && !toggleButtonSell.isChecked()) {
					ActivityHelper.startBlisterAnimation(PriceAlertDealTicketActivity.this, sellBlister, buyBlister);
				}
				// A non-null tag is the flag that lets isValidPrice show the ">0" error; it is set
				// here and when the field loses focus.
				priceEditText.setTag(true);
				validate();
			}
		});

		deleteAlertButton = (Button) findViewById(R.id.deleteAlertButton);
		deleteAlertButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The delete button is made visible only in edit mode, where initialAlertBean is
				// set.
				deleteAlert(initialAlertBean.getAlertId());
			}
		});
	}

	private void fillOrderFields() {
		if (null != initialAlertBean) {
			// Prefills the price and direction; a direction code that matches neither constant
			// leaves both toggles unchecked.
			Common.setText(priceEditText, Common.decimalFormat(initialAlertBean.getFillRate()));
			if (initialAlertBean.getDirection() == Common.DIRECTION_BUY_CODE) {
				toggleButtonBuy.setChecked(true);
			} else if (initialAlertBean.getDirection() == Common.DIRECTION_SELL_CODE) {
				toggleButtonSell.setChecked(true);
			}
		}
		// Expiry code 1 maps to the until-cancelled toggle and code 2 to the timed toggle with its
		// stored date.
		switch (initialAlertBean.getExpiry()) {
		case 1:
			cancelledToggleButton.setChecked(true);
			break;
		case 2:
			timeToggleButton.setChecked(true);
			if (initialAlertBean.getExpiryDate() != null) {
				setDate(initialAlertBean.getExpiryDate());
			}
			break;
		}
	}

	private void prepareToggleCellButtons() {
		toggleButtonBuy = (ToggleButton) findViewById(R.id.RadioButtonBuy);
		toggleButtonSell = (ToggleButton) findViewById(R.id.RadioButtonSell);

		// The two toggles act as a radio pair: checking one unchecks the other, and unchecking the
		// only checked one re-checks it, so once one is chosen one stays chosen.
		toggleButtonBuy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					toggleButtonSell.setChecked(false);
				} else if (!isChecked && !toggleButtonSell.isChecked()) {
					toggleButtonBuy.setChecked(true);
				}
				enableDisabledButtonsIfPossible();
			}
		});

		toggleButtonSell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					toggleButtonBuy.setChecked(false);
				} else if (!isChecked && !toggleButtonBuy.isChecked()) {
					toggleButtonSell.setChecked(true);
				}
				enableDisabledButtonsIfPossible();
			}
		});
	}

	private void prepareGoodUntilSection() {
		View goodUntilSection = findViewById(R.id.goodUntilSection);

		CompoundButton dayEndToggleButton = (CompoundButton) findViewById(R.id.DayEndRadioButton);
		// The day-end option is always shown disabled.
		dayEndToggleButton.setEnabled(false);

		cancelledToggleButton = (CompoundButton) findViewById(R.id.CancelledRadioButton);
		timeToggleButton = (CompoundButton) findViewById(R.id.TimeRadioButton);
		selectedTimeTextView = (TextView) findViewById(R.id.SelectedTimeTextView);
		selectedTimeLayout = findViewById(R.id.SelectedTimeLayout);

		// Set before the listener is attached, so this default fires no validation while
		// placeAlertButton is still unassigned.
		cancelledToggleButton.setChecked(true);

		// Another radio pair; the early return after re-checking skips validation because the
		// re-check calls this listener again with true, which validates.
		cancelledToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				if (isChecked) {
					timeToggleButton.setChecked(false);
					selectedTimeLayout.setVisibility(View.INVISIBLE);
				} else if (!timeToggleButton.isChecked()) {
					cancelledToggleButton.setChecked(true);
					return;
				}
				enableDisabledButtonsIfPossible();
			}
		});

		timeToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				if (isChecked) {
					cancelledToggleButton.setChecked(false);
					selectedTimeLayout.setVisibility(View.VISIBLE);
				} else if (!cancelledToggleButton.isChecked()) {
					timeToggleButton.setChecked(true);
					return;
				}
				enableDisabledButtonsIfPossible();
			}
		});

		selectedTimeLayout.setVisibility(View.INVISIBLE);
		selectedTimeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activity is both context and listener, receiving prepareDateTimePicker
				// before display and onDoneButtonClick on confirm.
				new DateTimePickerDialog().showDateTimePickerDialog(PriceAlertDealTicketActivity.this, PriceAlertDealTicketActivity.this);
			}
		});

		// Option markets hide the expiry section but keep its space, leaving until-cancelled
		// checked.
		goodUntilSection.setVisibility(Common.isOptionMarket(marketInfo) ? View.INVISIBLE : View.VISIBLE);

	}

	@Override
	public void prepareDateTimePicker(DateTimePicker dateTimePicker) {
		// Opens the picker on the previously chosen time, if any.
		if (goodUntilDate != null) {
			dateTimePicker.setDate(goodUntilDate);			
		}
	}

	@Override
	public void onDoneButtonClick(DateTimePicker dateTimePicker) {

		setDate(dateTimePicker.getDate());
		enableDisabledButtonsIfPossible();
	}

	/**
	 * Stores the time and shows it formatted; callers decide whether to revalidate.
	 */
	private void setDate(Date date) {
		goodUntilDate = date;
		selectedTimeTextView.setText(Common.formatDateTime(goodUntilDate, PriceAlertDealTicketActivity.this));

	}

	private void preparePriceEditText() {
		priceEditText = (EditText) findViewById(R.id.priceEditText);

		priceEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				enableDisabledButtonsIfPossible();
			}
		});

		// Limits typing to the characters this listener allows; the filters below cap the number
		// of decimals.
		priceEditText.setKeyListener(new SimpleDigitsKeyListener(false, true));

		// The decimal filter is applied only when the market gives a numeric decimal-places value.
		try {
			int decimalPlaces = Integer.parseInt(marketInfo.getPriceDecimalPlaces());
			Common.setPriceFilters(priceEditText, decimalPlaces);
		} catch (NumberFormatException e) {
			// ignore number format exceptions, the price filters are then left unset
		}

		priceEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Leaving the field turns on error display and validates once, so errors do not
				// appear while first typing.
				if (!hasFocus && v.equals(priceEditText)) {
					priceEditText.setTag(true);
					validate();
				}
			}
		});
	}

	/**
	 * The button is enabled only when validate() passes and, in edit mode, something differs from
	 * the stored alert; for a new alert isAlertAmended returns true.
	 */
	private void enableDisabledButtonsIfPossible() {
		if (validate()) {
			if (isAlertAmended()) {
				placeAlertButton.setEnabled(true);
			} else {
				placeAlertButton.setEnabled(false);
			}
		} else {
			placeAlertButton.setEnabled(false);
		}
	}

	/**
	 * Parses the field first because every check below reads alertPrice; isValidPrice runs every
	 * time because it also updates the error and above/below label.
	 */
	private boolean validate() {
		fetchPriceValue();

		boolean validPrice = isValidPrice();
		if (!validPrice) {
			return false;
		}

		// A timed expiry needs a chosen time before the alert can be placed.
		if (timeToggleButton.isChecked() && goodUntilDate == null) {
			return false;
		}

		if (marketInfo == null) {
			return false;
		}

		if ( !(toggleButtonSell.isChecked() || toggleButtonBuy.isChecked()) ) {
			return false;
		}

		return true;

	}

	private void fetchPriceValue() {

		try {

			// Empty or non-numeric text throws NumberFormatException and yields zero.
			alertPrice = new BigDecimal(priceEditText.getText().toString());

		} catch (NumberFormatException nfe) {
			alertPrice = BigDecimal.ZERO;
		}

	}

	private boolean isValidPrice() {

		// Rejects prices of zero or less, and any price before this market has streamed.
		if (alertPrice.compareTo(BigDecimal.ZERO) <= 0 || !isMarketsAvailable) {
			if (priceEditText.getTag() != null) {
				priceEditText.setError(">0", errorDrawable);

			}
			alertPriceRelationTextView.setVisibility(View.INVISIBLE);
			return false;
		}

		// The entered price is compared with the current buy price when buy is chosen and the sell
		// price when sell is chosen.
		String priceStr = null;
		if (toggleButtonSell.isChecked()) {
			priceStr = sellPriceTextView.getText();
		}
		if (toggleButtonBuy.isChecked()) {
			priceStr = buyPriceTextView.getText();
		}

		// With no displayed price yet the check fails. Example: alert 1.2500 against a buy price
		// of 1.2480 shows the higher-than label and passes; 1.2480 against 1.2480 shows the
		// not-equal error and fails.
		if (!TextUtils.isEmpty(priceStr)) {
			BigDecimal limitPrice = new BigDecimal(priceStr);
			if (alertPrice.doubleValue() > limitPrice.doubleValue()) {
				priceEditText.setError(null, null);
				alertPriceRelationTextView.setText(R.string.alert_higher_than);
				alertPriceRelationTextView.setVisibility(View.VISIBLE);
			} else if (alertPrice.doubleValue() < limitPrice.doubleValue()) {
				priceEditText.setError(null, null);
				alertPriceRelationTextView.setText(R.string.alert_lower_than);
				alertPriceRelationTextView.setVisibility(View.VISIBLE);
			} else {
				priceEditText.setError("\u2260 " + alertPrice, errorDrawable);
				alertPriceRelationTextView.setVisibility(View.INVISIBLE);
				return false;
			}
			return true;
		}
		return false;
	}

	private boolean isAlertAmended() {
		// For a new alert anything valid counts as a change.
		if (initialAlertBean == null)
			return true;

		// Prices closer than Common.EPS count as unchanged, absorbing double rounding.
		if (Math.abs(alertPrice.doubleValue() - initialAlertBean.getFillRate()) > Common.EPS)
			return true;

		if (toggleButtonBuy.isChecked() && initialAlertBean.getDirection() != Common.DIRECTION_BUY_CODE || toggleButtonSell.isChecked() && initialAlertBean.getDirection() != Common.DIRECTION_SELL_CODE)
			return true;

		// Leaving until-cancelled, or changing a timed alert's time or switching it off, counts as
		// a change.
		if (1 == initialAlertBean.getExpiry() && !cancelledToggleButton.isChecked()) {
			return true;
		}

		if (2 == initialAlertBean.getExpiry()) {
			if (timeToggleButton.isChecked()) {
				Date expiryDate = initialAlertBean.getExpiryDate();
				if (expiryDate != null) {
					if (expiryDate.getTime() != goodUntilDate.getTime()) {
						return true;
					}
				} else {
					return true;
				}
			} else {
				return true;
			}
		}

		return false;
	}

	/**
	 * Fills the save request from the current form; in edit mode the request object is created
	 * here on first use.
	 */
	private void completeFillAlertRequest() {
		if (requestAlertBean == null)
			requestAlertBean = new SaveAlertRequestDTO();
		requestAlertBean.setMarketId(marketInfo.getMarketId());
		String priceStr = "";
		
		if (toggleButtonBuy.isChecked()) {
			requestAlertBean.setDirection(Common.DIRECTION_BUY_CODE);
			priceStr = buyPriceTextView.getText();
		}
		if (toggleButtonSell.isChecked()) {
			requestAlertBean.setDirection(Common.DIRECTION_SELL_CODE);
			priceStr = sellPriceTextView.getText();
		}
		BigDecimal limitPrice = new BigDecimal(priceStr);

		// The criterion follows the side of the market price the alert sits on: for example,
		// 1.2500 against a current 1.2480 becomes at-or-above.
		if (alertPrice.doubleValue() > limitPrice.doubleValue()) {
			requestAlertBean.setCriterion(Common.CRITERION_AT_OR_ABOVE);
		} else if (alertPrice.doubleValue() < limitPrice.doubleValue()) {
			requestAlertBean.setCriterion(Common.CRITERION_AT_OR_BELOW);
		}
		
		if (alertPrice.compareTo(BigDecimal.ZERO) > 0) {
			requestAlertBean.setFillRate(alertPrice.doubleValue());
		}
		requestAlertBean.setEmailAddress(getController().getClientAccountEmailAddress());
		
		// Until-cancelled sends expiry 1 with an empty date; a timed expiry sends 2 with the time
		// formatted as a JSON date string.
		if (cancelledToggleButton.isChecked()) {
			requestAlertBean.setExpiry(1);
			requestAlertBean.setExpiryDate("");
		}
		if (timeToggleButton.isChecked() && goodUntilDate != null) {
			requestAlertBean.setExpiry(2);
			requestAlertBean.setExpiryDate(Common.dateToJSONString(goodUntilDate));
		}
		requestAlertBean.setNotificationMethod(ActivityHelper.getPriceAlertNotificationMethodCode(this));			
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds any shown result dialog for the new configuration.
		if (tradeDialog != null)
			tradeDialog.refresh();
	}

	private void placeAlert() {

		// When disconnected, only the connection indicator flashes and nothing is sent.
		if (!getController().isConnected()) {
			flashConnectionState();
			return;
		}
		enableDisabledButtonsIfPossible();

		fetchPriceValue();

		// Stored in the field so the result, error and connection callbacks can close it.
		dialog = new CustomAlertDialogBuilder(this).setLayout(R.layout.section_alert_dialog_without_buttons).setTitle(R.string.processing_request).setMessage(R.string.your_request_is_being_processed).setCancelable(true).show();

		completeFillAlertRequest();
		if (initialAlertBean != null) {
			// An update carries the existing alert id; otherwise a new alert is requested.
			requestAlertBean.setAlertId(initialAlertBean.getAlertId());
			getController().requestUpdateAlert(requestAlertBean, this);
		} else {
			getController().requestNewAlert(requestAlertBean, this);
		}
		
		// Starts the timing that updateAlert stops when the result arrives.
		AppAnalyzer.start(AppAnalyzer.KEY_ALERT_PLACE);
	}


	public void deleteAlert(int id) {
		// The delete result arrives in onDeleteAlert, which closes this dialog and stops the
		// timing started here.
		dialog = new CustomAlertDialogBuilder(this).setLayout(R.layout.section_alert_dialog_without_buttons).setTitle(R.string.processing_request).setMessage(R.string.your_request_is_being_processed).setCancelable(true).show();
		getController().requestDeleteAlert(id, this);
		AppAnalyzer.start(AppAnalyzer.KEY_ALERT_DELETE);
	}
	
	@Override
	public void priceAlertUpdated(PriceAlertDTO priceAlertUpdateBean) {
		if (priceAlertUpdateBean == null) {
			return;
		}
		// Notifications about the alert being edited are swallowed; others go to the base
		// handling.
		if(initialAlertBean != null && initialAlertBean.getAlertId() == priceAlertUpdateBean.getAlertId()){
			 return;
		}
		super.priceAlertUpdated(priceAlertUpdateBean);
	}

	@Override
	public void setMarketInformation(ApiMarketInformationDTO marketInformation) {
		// Callback used by the market-information check to replace the market this screen works
		// on.
		marketInfo = marketInformation;
	}

	@Override
	public int getMarketId() {
		return marketInfo.getMarketId();
	}

	@Override
	public void updateAlerts(AlertDTO[] alerts) {}

	@Override
	public void updateAlert(AlertDTO alert) {}

	@Override
	public void connectionStatusChanged(byte oldStatus, byte newStatus) {

		// Any new status other than -2 closes the progress dialog before the base class handles
		// the change.
		if (dialog != null && newStatus != -2) {
			dialog.dismiss();
		}

		super.connectionStatusChanged(oldStatus, newStatus);
	}
}
