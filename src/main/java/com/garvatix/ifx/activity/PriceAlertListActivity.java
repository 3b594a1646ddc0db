/*
 * Shows the current account's price alerts in a recycler list and lets the user add, open or
 * delete them. On each resume it registers itself with the controller for market streaming, market
 * information and alert lists, and then requests the alerts. When the alerts arrive, updateAlerts
 * stops streaming the old market ids, reloads the adapter, asks for market information and
 * restarts streaming for the new ids; later market information and price ticks are fed into the
 * same adapter. The menu switches between view and edit modes. Deleting goes from a confirmation
 * dialog to a progress dialog to a result dialog, and deletingPriceAlertId tracks which alert is
 * pending.
 */
package com.garvatix.ifx.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.AlertDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.PriceAlertDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.TradeDialogBuilder;
import com.garvatix.ifx.activity.recycle.PriceAlertsAdapter;
import com.garvatix.ifx.activity.recycle.base.BaseMarketAdapter;
import com.garvatix.ifx.activity.recycle.base.BaseRecyclerAdapter;
import com.garvatix.ifx.adapter.ChangeField;
import com.garvatix.ifx.bean.PriceAlertAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.AlertsListListener;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.PriceAlertStreamingListener;
import com.garvatix.ifx.util.AppAnalyzer;

import java.util.List;

public class PriceAlertListActivity extends ThemeLanguageAwareRecyclerActivity<PriceAlertAdapterDTO, PriceAlertsAdapter>
		implements AlertsListListener, PriceAlertStreamingListener, MarketStreamingListener, MarketInformationListener,
		BaseMarketAdapter.OnChangeFieldChangedListener {

	/**
	 * Shown only when the adapter's origin count is zero (see updateSearchPlaceholder).
	 */
	private View                            noAlertsPlaceholder;
	/**
	 * Starts in VIEW; prepareOptionsMenu drops it back to VIEW when the list is empty and nothing
	 * is loading.
	 */
	private PriceAlertsAdapter.PriceAlertsListMode priceAlertsListMode
			= PriceAlertsAdapter.PriceAlertsListMode.VIEW;


	/**
	 * Progress dialog opened by deleteAlert; it is closed by onDeleteAlert, handleException or a
	 * connection status change.
	 */
	private AlertDialog dialog;
	/**
	 * Confirmation dialog from onDeleteAlertClick; priceAlertUpdated may close it if its alert
	 * triggers meanwhile.
	 */
	private AlertDialog deletingDialog;

	/**
	 * Id of the alert chosen for deletion, or -1 when none; it is reset after a result or an
	 * exception.
	 */
	private int deletingPriceAlertId = -1;

	/**
	 * Spacer above the table, visible only in edit mode while the list has items or is loading.
	 */
	private View emptyPaddingViewTableHeader;
	private TextView changeColumnHeader;

	@Override
	protected void buildLayout(Bundle savedInstanceState) {
		setContentView(R.layout.screen_price_alerts);
		super.buildLayout(savedInstanceState);

		noAlertsPlaceholder = findViewById(R.id.noAlertsPlaceholder);
		emptyPaddingViewTableHeader = findViewById(R.id.emptyPaddingViewTableHeader);
		View addAlertLayout = findViewById(R.id.add_alert_layout);

		// The activity listens for change-field switches so the column header can follow the
		// adapter.
		PriceAlertsAdapter recyclerAdapter = new PriceAlertsAdapter(this);
		recyclerAdapter.setOnChangeFieldChangeListener(this);
		setListAdapter(recyclerAdapter);
		prepareFooter(recyclerAdapter);

		setActionSelected(R.id.menu_alerts);
		setTitle(R.string.menu_alerts);
		// The fixed add row gets the same click handler as the list footer, so both open market
		// search.
		prepareAddAlertView(addAlertLayout);

		changeColumnHeader = (TextView) findViewById(R.id.changeColumnHeader);

		View changeColumnContainer = findViewById(R.id.changeContainer);
		// Not every layout has this container, so the tap handler is attached only when it exists.
		if (changeColumnContainer != null) {
			changeColumnContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PriceAlertsAdapter currentAdapter = getListAdapter();
					if (currentAdapter != null)
						currentAdapter.nextChangeField();
				}
			});
		}

		// Called once directly so the header text matches the adapter's starting change field
		// before any tap.
		onChangeFieldChanged(recyclerAdapter, recyclerAdapter.getCurrentChangeField());
	}

	protected void prepareFooter(BaseRecyclerAdapter recyclerAdapter) {
		View addAlertFooter = getLayoutInflater().inflate(R.layout.section_add_action_footer, null);
		prepareAddAlertView(addAlertFooter);
		recyclerAdapter.addFooter(addAlertFooter);

	}

	private void prepareAddAlertView(View containerView) {
		((TextView) containerView.findViewById(R.id.footerLabel)).setText(R.string.alert_add_price);
		containerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), MarketSearchActivity.class);
				// The flag tells MarketSearchActivity the search is for adding a price alert.
				intent.putExtra("addPriceAlert", true);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// While the indicator shows, item clicks are ignored and the Edit item stays available
		// even with an empty list.
		setLoadingIndicatorVisible(true);
		getController().addMarketStreamingListener(this);
		getController().addMarketInformationListener(this);
		getController().addAlertsListListener(this);

		// The listeners are added before these requests; onPause removes the same three.
		getController().requestMarketStreamingCache(this);
		requestAlerts(getSessionSettings().getCurrentAccountId());
	}

	@Override
	protected void prepareOptionsMenu(Menu menu) {
		PriceAlertsAdapter recyclerAdapter = getListAdapter();
		super.prepareOptionsMenu(menu);
		ActivityHelper.showMenuItem(R.id.menu_email, menu, false);

		// EDIT with no items and nothing loading falls back to VIEW with both items hidden;
		// otherwise EDIT shows Done. VIEW shows Edit only when there are items or a load is
		// running.
		switch (priceAlertsListMode) {
			case EDIT:
				if (recyclerAdapter.getItemCount() == 0 && !isLoadingIndicatorVisible()) {
					priceAlertsListMode = PriceAlertsAdapter.PriceAlertsListMode.VIEW;

					ActivityHelper.showMenuItem(R.id.menu_done, menu, false);
					ActivityHelper.showMenuItem(R.id.menu_alert_edit, menu, false);
					emptyPaddingViewTableHeader.setVisibility(View.GONE);
				}
				else {
					ActivityHelper.showMenuItem(R.id.menu_done, menu, true);
					ActivityHelper.showMenuItem(R.id.menu_alert_edit, menu, false);
					emptyPaddingViewTableHeader.setVisibility(View.VISIBLE);
				}
				break;
			case VIEW:
				if (recyclerAdapter.getItemCount() == 0 && !isLoadingIndicatorVisible()) {
					ActivityHelper.showMenuItem(R.id.menu_done, menu, false);
					ActivityHelper.showMenuItem(R.id.menu_alert_edit, menu, false);
				}
				else {
					ActivityHelper.showMenuItem(R.id.menu_done, menu, false);
					ActivityHelper.showMenuItem(R.id.menu_alert_edit, menu, true);
				}
				emptyPaddingViewTableHeader.setVisibility(View.GONE);
				break;
		}
		// Pushed on every menu preparation so the adapter also picks up the fallback to VIEW.
		recyclerAdapter.setListMode(priceAlertsListMode);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.menu_alert_edit:
				AppAnalyzer.start(AppAnalyzer.KEY_EDIT_ALERTS_LOAD);
				//enable list edit mode
				priceAlertsListMode = PriceAlertsAdapter.PriceAlertsListMode.EDIT;
				getListAdapter().setListMode(priceAlertsListMode);
				// Makes the menu prepare again, which swaps the Edit and Done items for the new
				// mode.
				invalidateOptionsMenu();
				AppAnalyzer.stop(AppAnalyzer.KEY_EDIT_ALERTS_LOAD);
				return true;

			case R.id.menu_done:
				//disable list edit mode
				priceAlertsListMode = PriceAlertsAdapter.PriceAlertsListMode.VIEW;
				getListAdapter().setListMode(priceAlertsListMode);
				invalidateOptionsMenu();
				return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getController().removeMarketStreamingListener(this);
		getController().removeMarketInformationListener(this);
		getController().removeAlertsListListener(this);
	}

	@Override
	public void onBackPressed() {
		ActivityHelper.onMainScreenBackPressed(this);
	}

	@Override
	public void onItemClick(View view, PriceAlertAdapterDTO bean, int position) {
		// A click does nothing until the market information for the alert's market has reached the
		// adapter via updateMarketInformation.
		if (isLoadingIndicatorVisible()) {
			return;
		}

		ApiMarketInformationDTO mi = getListAdapter().getMarketInfo(bean.getMarketId());
		if (mi == null) {
			return;
		}

		AppAnalyzer.start(AppAnalyzer.KEY_ALERT_LOAD);

		Intent intent = new Intent(PriceAlertListActivity.this, PriceAlertDealTicketActivity.class);
		// Both the market information and the alert bean are passed to the deal ticket screen
		// under these keys.
		intent.putExtra("com.garvatix.ifx.intent_extra.market_info", mi);
		intent.putExtra("com.garvatix.ifx.intent_extra.alert_bean", bean);
		startActivity(intent);
	}


	@Override
	public void onChangeFieldChanged(BaseMarketAdapter adapter, ChangeField field) {
		if (changeColumnHeader != null) {
			// Only these two field ids change the header; any other field leaves its text as it
			// was.
			switch (field.id())
			{
				case R.id.ChangeField_distance_away:
					changeColumnHeader.setText(R.string.distance_away);
					break;
				case R.id.ChangeField_good_until:
					changeColumnHeader.setText(R.string.good_till);
					break;
			}

		}
	}

	@Override
	public void handleException(ApiException api, byte action) {
		// The progress dialog is closed and the pending id cleared before the base class handles
		// the error.
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}
		deletingPriceAlertId = -1;
		super.handleException(api, action);
	}

	public void onDeleteAlertClick(ApiMarketInformationDTO marketInfo, final int alertId) {
		String confirmation =
				String.format(getResources().getString(R.string.alert_delete_dialog_confimation),
						marketInfo != null ? marketInfo.getName() : "");

		// Recorded before the dialog opens so a trigger update can be matched while the user is
		// still deciding.
		deletingPriceAlertId = alertId;

		// Touches outside do not close it; Cancel only dismisses, and Delete starts deleteAlert.
		deletingDialog = new CustomAlertDialogBuilder(PriceAlertListActivity.this).setLayout(R.layout.section_alert_dialog_two_buttons)
				.setTitle(R.string.alert_delete_dialog_confirmation_title)
				.setMessage(confirmation)
				.setPositiveButton(R.id.dialogButtonOk, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						deleteAlert(alertId);
					}
				})
				.setPositiveButtonText(R.string.delete)
				.setNegativeButton(R.id.dialogButtonCancel, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						//do nothing
					}
				})
				.setCanceledOnTouchOutside(false)
				.show();
	}

	public void deleteAlert(final int alertId) {
		dialog = new CustomAlertDialogBuilder(PriceAlertListActivity.this).setLayout(R.layout.section_alert_dialog_without_buttons)
				.setTitle(R.string.processing_request)
				.setMessage(R.string.your_request_is_being_processed)
				.setCancelable(true)
				.show();

		// The result comes back in onDeleteAlert, which also stops this timer.
		getController().requestDeleteAlert(alertId, this);
		AppAnalyzer.start(AppAnalyzer.KEY_ALERT_DELETE);
	}

	@Override
	public void updateMarketInformation(ApiMarketInformationDTO[] marketInformations) {
		super.updateMarketInformation(marketInformations);
		// Once the adapter knows the markets, cached streaming prices are requested for all of its
		// market ids.
		getListAdapter().updateMarkets(marketInformations);

		Controller.getInstance().requestMarketStreamingCache(this, getListAdapter().getMarketIds());

	}

	@Override
	public void marketUpdated(StreamingPriceDTO priceDTO) {
		getListAdapter().updatePrice(priceDTO);
	}

	@Override
	public void marketUpdated(List<StreamingPriceDTO> priceList) {
		getListAdapter().updatePrices(priceList);
	}

	@Override
	public void updateAlert(AlertDTO alertDto) {
		//do nothing
	}

	@Override
	public void updateAlert(Integer marketId) {
		//do nothing
	}

	@Override
	public void updateAlerts(AlertDTO[] alerts) {
		// Streaming for the previous market ids is stopped before the adapter is replaced, so
		// markets whose alerts are gone stop streaming; information and streaming are then
		// requested for the new set.
		if (getListAdapter() != null)
			Controller.getInstance().streamMarket(getListAdapter().getMarketIds(), false);

		getListAdapter().updateAlerts(alerts);
		Controller.getInstance().requestMarketInformation(getListAdapter().getMarketIds());

		Controller.getInstance().streamMarket(getListAdapter().getMarketIds(), true);
		// The indicator is hidden before invalidateOptionsMenu, since prepareOptionsMenu reads it
		// to choose the menu items.
		setLoadingIndicatorVisible(false);

		AppAnalyzer.stop(AppAnalyzer.KEY_ALERTS_LOAD);
		updateSearchPlaceholder();
		invalidateOptionsMenu();
	}

	@Override
	public void onDeleteAlert(boolean result) {
		// The builder gets reason 1 for failure and 0 for success.
		boolean operationFailed = !result;

		TradeDialogBuilder builder = new TradeDialogBuilder(PriceAlertListActivity.this).setLayout(R.layout.section_alert_dialog_ok);

		String message;

		if (operationFailed) {
			message = getResources().getString(R.string.alert_delete_failed);
			builder.setDialogReason(1);
		}
		else {
			message = getResources().getString(R.string.alert_delete_success);
			builder.setDialogReason(0);
		}

		builder.setTitle(operationFailed ? R.string.error : R.string.success)
				.setMessage(message)
				.setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener() {
					@Override
					public void onClick(View view) {

					}
				})
				.show();

		// Closes the progress dialog that deleteAlert opened, then clears the pending id.
		dialog.cancel();
		AppAnalyzer.stop(AppAnalyzer.KEY_ALERT_DELETE);
		deletingPriceAlertId = -1;
	}

	@Override
	public void priceAlertUpdated(PriceAlertDTO dto) {
		if (dto == null) {
			return;
		}

		// when price alert triggered and it was just deleted - close alert deleting dialog
		if ("Triggered".equalsIgnoreCase(dto.getAlertState()) && dto.getAlertId() == deletingPriceAlertId) {
			if (deletingDialog != null && deletingDialog.isShowing()) deletingDialog.cancel();
		}

		// Any alert update makes the whole list be requested again, so state changes show up in
		// the list.
		super.priceAlertUpdated(dto);
		getController().requestAlerts(this);
	}

	@Override
	public void tradingAccountSwitched(String accountCode) {
		super.tradingAccountSwitched(accountCode);
		// With multiple accounts a trading-account switch reloads alerts for that code; otherwise
		// a client-account switch reloads them for the session's current account.
		if (getController().isMultipleAccount()) requestAlerts(accountCode);
	}

	@Override
	public void clientAccountSwitched(String accountCode) {
		super.clientAccountSwitched(accountCode);
		if (!getController().isMultipleAccount()) requestAlerts(getSessionSettings().getCurrentAccountId());
	}

	@Override
	public void connectionStatusChanged(byte connectionStatus, final byte errorCode) {
		// The progress dialog stays open only for error code -2.
		if (dialog != null && errorCode != -2) dialog.dismiss();
		super.connectionStatusChanged(connectionStatus, errorCode);
	}

	private void requestAlerts(String accountCode) {
		// Each reload shows the indicator, and updateAlerts hides it again.
		setLoadingIndicatorVisible(true);
		setAccountCode(accountCode);
		getController().requestAlerts(this);
	}

	private void updateSearchPlaceholder() {
		if (getListAdapter().getOriginCount() == 0) noAlertsPlaceholder.setVisibility(View.VISIBLE);
		else                     noAlertsPlaceholder.setVisibility(View.GONE);
	}

}
