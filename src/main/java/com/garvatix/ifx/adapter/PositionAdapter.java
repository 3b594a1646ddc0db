/*
 * Holds the open trading positions shown in a list or grid and keeps them current from streaming
 * events. Order updates arrive through processOpenPosition and processClosedPosition, which find
 * entries by order id, edit, add or remove them, and then refresh the view. Price ticks arrive
 * through marketUpdated and margin figures through updateTradeMargin. Drawing is handed to a
 * PositionAdapterHelper; when that helper is a PositionAdapterGridHelper, each add, remove and
 * market-info load also pushes the positions to its charts. openReTradeDialog uses the market
 * status to decide whether a position may be traded again, then either asks the user (remembering
 * a "do not show again" choice in shared preferences) or starts the trade or phone call directly.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.TradeMarginDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.ThemeLanguageAwareListActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.ListSelectionHelper;
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.SessionSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PositionAdapter extends ChangeFieldAdapter<OpenPositionsAdapterDTO> {
	private static final int textViewResId = R.layout.section_position_cell_widget;

	PositionAdapterHelper adapterHelper;
	protected ListSelectionHelper helper;

	/**
	 * The context must be a ThemeLanguageAwareListActivity, or the cast throws. The adapter
	 * registers itself with the helper so the helper can read items back when it builds views.
	 */
	public PositionAdapter(Context context, PositionAdapterHelper adapterHelper) {
		super(context, textViewResId, new ArrayList<OpenPositionsAdapterDTO>());
		helper = new ListSelectionHelper((ThemeLanguageAwareListActivity) context);
		this.adapterHelper = adapterHelper;
		adapterHelper.setAdapter(this);
	}

	/**
	 * Leaves both helper and adapterHelper null. notifyDataSetChanged then takes its plain path,
	 * and the chart updates are skipped because the instanceof checks fail.
	 */
	public PositionAdapter(final Context context, final int textViewResourceId) {
		super(context,textViewResourceId, new ArrayList<OpenPositionsAdapterDTO>());
	}

	/**
	 * indexMap is used here as a map from order id to list index. Returns null when no entry has
	 * that order id.
	 */
	public OpenPositionsAdapterDTO getPosition(final int orderId) {
		OpenPositionsAdapterDTO result = null;
		if (indexMap.containsKey(orderId)) {
			result = getItem(indexMap.get(orderId));
		}
		return result;
	}

	/**
	 * Copies only the price, quantity, status, if-done and timestamp fields onto the existing
	 * entry. Returns false when the order is not in the list, so the caller can add it instead.
	 */
	public boolean updatePosition(final ApiTradeOrderDTO positionDto) {
		OpenPositionsAdapterDTO position = getPosition(positionDto.getOrderId());
		if (position == null) {
			return false;
		}

		position.setPrice(positionDto.getPrice());
		position.setQuantity(positionDto.getQuantity());
		position.setStatusId(positionDto.getStatusId());
		position.setIfDone(positionDto.getIfDone());
		position.setLastChangedDateTimeUTC(positionDto.getLastChangedDateTimeUTC());
		return true;
	}

	/**
	 * Looks up the entry by order id and removes it through the overridden remove, so the charts
	 * are refreshed too. Returns false if the order id is unknown.
	 */
	public boolean closePosition(final int orderId) {
		boolean result = indexMap.containsKey(orderId);
		if (result) {
			OpenPositionsAdapterDTO position = getItem(indexMap.get(orderId));
			remove(position);
		}
		return result;
	}

	public List<OpenPositionsAdapterDTO> getPositionList() {
		List<OpenPositionsAdapterDTO> list = new ArrayList<OpenPositionsAdapterDTO>(getCount());
		for(int i=0; i<getCount(); i++) {
			list.add(getItem(i));
		}
		return list;
	}

	@Override @NonNull
	public View getView(final int position, final View convertView, @NonNull final ViewGroup parent) {
		return adapterHelper.getView(position, helper, convertView, isTradeEnabled(getItem(position)));
	}

	/**
	 * A null position is never tradable. For clients flagged NFA, only the position with the
	 * lowest order id in its market is tradable. For example, with orders 10 and 12 in market 5,
	 * order 12 finds 10 (10 < 12) and is disabled, while order 10 stays enabled. For any other
	 * client, every non-null position is tradable.
	 */
	public boolean isTradeEnabled(final OpenPositionsAdapterDTO position) {
		boolean flag = true;
		if (position == null) {
			flag = false;
		} else {
			boolean isNfaEnabled = Controller.getInstance().isNfaEnabledClient();
			if (isNfaEnabled) {
				for (int i = 0; i < getCount(); i++) {
					OpenPositionsAdapterDTO item = getItem(i);
					if (position.getMarketId() == item.getMarketId() && position.getOrderId() > item.getOrderId()) {
						flag = false;
						break;
					}
				}
			}
		}
		return flag;
	}

	/**
	 * A null tick is ignored.
	 */
	@Override
	public void marketUpdated(final StreamingPriceDTO priceDTO) {
		if (priceDTO == null) {
			return;
		}
		boolean hasPosition = false;
		for(int i = 0; i < getCount(); i++) {
			OpenPositionsAdapterDTO position = getItem(i);
			if (position.getMarketId() == priceDTO.getMarketId()) {
				hasPosition = true;
			    // Buy positions are valued at the bid; every other direction is valued at the
			    // offer.
			    position.setCurrentPrice("buy".equals(position.getDirection()) ? priceDTO.getBid() : priceDTO.getOffer());
				int priceDirection = "buy".equals(position.getDirection()) ? priceDTO.getBidDirection() : priceDTO.getOfferDirection();
				position.setPriceDirection(priceDirection);

				//keep the last arrow direction when the price direction is unchanged
				if (priceDirection != 0) {
					position.setArrowDirection(priceDirection);
				}
				// An amalgamated entry also updates each position it groups with the same
				// bid/offer rule, so the expanded rows match the summary row.
				if (position instanceof OpenPositionsAdapterAmalgamatedDTO) {
					List<OpenPositionsAdapterDTO> positions = ((OpenPositionsAdapterAmalgamatedDTO) position).getPositionsList();
					for (OpenPositionsAdapterDTO pos : positions) {
						pos.setCurrentPrice("buy".equals(pos.getDirection()) ? priceDTO.getBid() : priceDTO.getOffer());
						priceDirection = "buy".equals(pos.getDirection()) ? priceDTO.getBidDirection() : priceDTO.getOfferDirection();
						pos.setPriceDirection(priceDirection);
						if (priceDirection != 0) {
							pos.setArrowDirection(priceDirection);
						}
					}
				}
				position.setMarketStatusSummary(priceDTO.getStatusSummary());
			}
		}
		// The grid helper is told about the tick only when at least one listed position is in that
		// market.
		if (hasPosition) {
			if (adapterHelper instanceof PositionAdapterGridHelper) {
				((PositionAdapterGridHelper) adapterHelper).marketUpdated(priceDTO);
			}
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// With a selection helper present, the refresh is skipped entirely while that helper does
		// not allow dataset changes. Otherwise the refresh is wrapped in start/stop calls so the
		// helper knows a change is in progress.
		if (helper == null) {
			super.notifyDataSetChanged();
		} else {
			if(helper.isDatasetChangingAllowed()){
				helper.startChangingDataset();
				super.notifyDataSetChanged();
				helper.postStopChangingDatasetListener();
			}
		}
	}

	/**
	 * Matches by order id and replaces the profit/loss, margin requirement and its currency code.
	 * A TradeMarginDTO for an unlisted order changes nothing.
	 */
	public void updateTradeMargin(final TradeMarginDTO tradeMarginDTO) {
		for(int i = 0; i < getCount(); i++) {
			OpenPositionsAdapterDTO position = getItem(i);
			if (position.getOrderId() == tradeMarginDTO.getOrderId()) {
				position.setProfitAndLoss(tradeMarginDTO.getOTEConverted());
				position.setMarginRequirementConverted(tradeMarginDTO.getMarginRequirementConverted());
				position.setOteConvertedCurrencyISOCode(tradeMarginDTO.getOTEConvertedCurrencyISOCode());
			}
		}
	}

	/**
	 * Order ids serve as item ids, so an item's id stays the same when it moves within the list.
	 */
	@Override
	public long getItemId(final int position) {
		OpenPositionsAdapterDTO item = getItem(position);
		return item.getOrderId();
	}

	@Override
	public long getItemId(final OpenPositionsAdapterDTO elem) {
		return elem.getOrderId();
	}

	@Override
	public int getMarketId(final int position) {
		return getItem(position).getMarketId();
	}

	/**
	 * An order that is already listed is updated in place. A new order is added for single-account
	 * sessions, or, with multiple accounts, only when its trading account id (turned into a
	 * string) equals the current account id. The view is refreshed in every case.
	 */
	public void processOpenPosition(final ApiTradeOrderDTO orderDto){
		if(! updatePosition(orderDto)) {
			if (!Controller.getInstance().isMultipleAccount()) {
				addCreatedPosition(orderDto);
			} else {
				if (("" + orderDto.getTradingAccountId()).equals(getSettings().getCurrentAccountId())) {
					addCreatedPosition(orderDto);
				}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Decimal places are set only when market info for that market is already held;
	 * Integer.parseInt throws if the stored value is not numeric.
	 */
	private void addCreatedPosition(final ApiTradeOrderDTO orderDto) {
		OpenPositionsAdapterDTO adapterPosition = new OpenPositionsAdapterDTO(orderDto);
		if (isMarketInfoExist(orderDto.getMarketId())) {
			ApiMarketInformationDTO marketInfo = getMarketInfo(orderDto.getMarketId());
			adapterPosition.setPriceDecimalPlaces(Integer.parseInt(marketInfo.getPriceDecimalPlaces()));
		}
		add(adapterPosition);
	}

	public void processClosedPosition(final int orderId){
		if (closePosition(orderId)) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Returns without doing anything if market info for the position's market is unknown.
	 */
	public void openReTradeDialog(final ThemeLanguageAwareActivity context, final OpenPositionsAdapterDTO positionsBean) {
		final ApiMarketInformationDTO marketInfo = getMarketInfo(positionsBean.getMarketId());
		if (marketInfo == null) return;

		boolean flag = true;
		// Status 0 needs the position to be tradable. Status 2 also needs a non-empty support
		// phone number. Any other status disables re-trading.
		switch(positionsBean.getMarketStatusSummary()) {
			case 0:
				if (!isTradeEnabled(positionsBean)) {
					flag = false;
				}
				break;
			case 2:
				Controller.getInstance();
				if (TextUtils.isEmpty(Controller.getSupportPhone())) {
					flag = false;
				} else if (!isTradeEnabled(positionsBean)) {
					flag = false;
				}
				break;
			default:
				flag = false;
				break;
		}

		final boolean enabled = flag;

		if (!enabled) return;

		// The preference stores "do not show again", so the dialog appears unless the user has
		// ticked the box.
		if (!shouldNotShowRetradeDialog()) {
			final String messageTemplate = context.getResources().getString(R.string.retrade_dialog_message);			
			String marketName = marketInfo.getName() != null ? marketInfo.getName() : "";
			
			final View view = LayoutInflater.from(context).inflate(R.layout.section_alert_dialog_two_btns_checkbox, null);
			final CheckBox doNotShowAgainOptionCheckBox = (CheckBox) view.findViewById(R.id.doNotShowAgainCheckbox);

			final View buttonOk = view.findViewById(R.id.dialogButtonOk);
			buttonOk.setEnabled(enabled);
	
			new CustomAlertDialogBuilder(context).setView(view)
				.setMessage(String.format(messageTemplate, marketName)).setPositiveButtonText(R.string.trade)
				.setPositiveButton(R.id.dialogButtonOk, new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// The checkbox state is saved only when the user confirms; cancelling
						// leaves the stored preference unchanged.
						saveDoNotShowAgainOption(doNotShowAgainOptionCheckBox.isChecked());
						Controller.getInstance().setOrigin("origin271");
			        	// For the phone-only status the confirm button dials customer service
			        	// instead of opening the trade screen.
			        	if (positionsBean.getMarketStatusSummary() == Common.MARKET_STATUS_PHONE_ONLY) {
			        		if (context != null) {
								ActivityHelper.requestCustomerServiceDialing(context);
			        		}
			        	} else {
			        		Common.requestTradeActivity(context, marketInfo, null, 0.0, "Android Phone Re-Trade from OP");
			        	}
	
					}
				}).setNeutralButtonText(R.string.cancel).setNeutralButton(R.id.dialogButtonCancel, new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
					}
				}).show();
		} else {
			// Runs the same action as the dialog's confirm button, but without asking the user.
			Controller.getInstance().setOrigin("origin271");
        	if (positionsBean.getMarketStatusSummary() == Common.MARKET_STATUS_PHONE_ONLY) {
        		if (context != null) {
					ActivityHelper.requestCustomerServiceDialing(context);
        		}
        	} else {
        		Common.requestTradeActivity(context, marketInfo, null, 0.0, "Android Phone Re-Trade from OP");
        	}
		}
	}

	/**
	 * Defaults to false when the key has never been written, so the dialog is shown the first
	 * time.
	 */
	private boolean shouldNotShowRetradeDialog() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean("preference_retrade_dialog_show_option", false);
    }
    
    /**
     * commit writes synchronously, so the choice is stored before the trade screen or phone call
     * starts.
     */
    private void saveDoNotShowAgainOption(final boolean doNotShowAgain) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("preference_retrade_dialog_show_option", doNotShowAgain);
		editor.commit();
    }

	private SessionSettings getSettings() {
		return Controller.getInstance().getApplication().getSessionSettings();
	}

	/**
	 * Sets decimal places only on the entry whose market id matches the given market info.
	 */
	@Override
	protected void applyMarketInfo(final ApiMarketInformationDTO marketInfo, final OpenPositionsAdapterDTO elem) {
		if(elem.getMarketId() == marketInfo.getMarketId()) {
			elem.setPriceDecimalPlaces(Integer.parseInt(marketInfo.getPriceDecimalPlaces()));
		}
	}

	/**
	 * Each mutation below resends every position, with its market info, to the grid charts.
	 */
	@Override
	public void add(final OpenPositionsAdapterDTO object) {
		super.add(object);
		updatePositionsInChart();
	}

	@Override
	public void addAll(final List<OpenPositionsAdapterDTO> objects) {
		super.addAll(objects);
		updatePositionsInChart();
	}

	@Override
	public void addAll(@NonNull final Collection<? extends OpenPositionsAdapterDTO> collection) {
		super.addAll(collection);
		updatePositionsInChart();
	}

	@Override
	public void addAll(final OpenPositionsAdapterDTO... items) {
		super.addAll(items);
		updatePositionsInChart();
	}

	@Override
	public void remove(final OpenPositionsAdapterDTO object) {
		super.remove(object);
		updatePositionsInChart();
	}

	/**
	 * Clearing recycles the grid's charts instead of sending them an empty position set.
	 */
	@Override
	public void clear() {
		super.clear();
		if (adapterHelper instanceof PositionAdapterGridHelper) {
			((PositionAdapterGridHelper) adapterHelper).recycleCharts();
		}
	}

	/**
	 * Market info may arrive after the positions, so the charts are updated again once it is
	 * stored.
	 */
	@Override
	public boolean addMarketInfo(final ApiMarketInformationDTO[] list) {
		boolean b = super.addMarketInfo(list);
		updatePositionsInChart();
		return b;
	}

	private void updatePositionsInChart() {
		if (adapterHelper instanceof PositionAdapterGridHelper) {
			for (int i = 0; i < getCount(); ++i) {
				OpenPositionsAdapterDTO position = getItem(i);
				((PositionAdapterGridHelper) adapterHelper).updatePositionsForCharts(position, getMarketInfo(position.getMarketId()));
			}
		}
	}

	/**
	 * When margin display is off, the margin-request change field id is passed as the one to
	 * remove.
	 */
	@Override
	protected ChangeFieldHolder createChangeFieldHolder() {
		boolean shouldBeRemoved = !Controller.getInstance().showMargin();
		return new ChangeFieldHolder(getContext(), R.array.positions_change_fields, R.array.positions_available_change_fields, shouldBeRemoved ? new int[]{R.id.ChangeField_margin_request} : null);
	}


	/**
	 * A change of mini chart type makes the grid helper switch chart type and then redraws the
	 * list.
	 */
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);
		if (key.equals("mini_chart_type_preference") && adapterHelper instanceof PositionAdapterGridHelper) {
			((PositionAdapterGridHelper)adapterHelper).changeChartType();
			notifyDataSetChanged();
		}
	}

	/**
	 * Preference key for the positions list's chosen change column.
	 */
	@Override
	protected String getChangeFieldKey() {
		return "preference_positions_change_column_key";
	}
}
