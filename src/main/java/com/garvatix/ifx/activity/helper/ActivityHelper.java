/*
 * Shared static helpers for the app's screens: they render account-margin figures into summary
 * views, build and prune the options menu and navigation drawer, turn menu item ids into Intents,
 * choose the start screen from preferences, and show the app's standard dialogs. The FIELD_*
 * constants link the parts, since getText, getCaption and getDescription each switch on them and
 * each StatsSwappingView holds one as its tag and field index. Most decisions read global state
 * from Controller.getInstance() and its session settings, so results depend on that state at the
 * moment of the call. Three preference keys are shared: "preference_show_finances" is written by
 * the menu toggle and read by createMenu, "preference_initial_screen" drives the start screen, and
 * the price alert keys pick the notification code. The static builder field is overwritten by each
 * showAlertsLimitReachedDialog call and read back by that dialog's OK listener.
 */
package com.garvatix.ifx.activity.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.TintContextWrapper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ciapi.core.dto.ClientAccountMarginDTO;
import com.garvatix.ciapi.core.dto.PriceAlertDTO;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.AddWithdrawFunds;
import com.garvatix.ifx.activity.AnalyzeActivity;
import com.garvatix.ifx.activity.CityIndexActivity;
import com.garvatix.ifx.activity.ClientMessagesActivity;
import com.garvatix.ifx.activity.DashboardActivity;
import com.garvatix.ifx.activity.DealsListsActivity;
import com.garvatix.ifx.activity.EconomicCalendarActivity;
import com.garvatix.ifx.activity.FakeStartupActivity;
import com.garvatix.ifx.activity.HTMLAccountPageActivity;
import com.garvatix.ifx.activity.HelpActivity;
import com.garvatix.ifx.activity.InfoActivity;
import com.garvatix.ifx.activity.LiveChatWebActivity;
import com.garvatix.ifx.activity.LoggingOutActivity;
import com.garvatix.ifx.activity.MarketSearchActivity;
import com.garvatix.ifx.activity.NewsListActivity;
import com.garvatix.ifx.activity.PriceAlertListActivity;
import com.garvatix.ifx.activity.SettingsActivity;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.TradeHistoryActivity;
import com.garvatix.ifx.activity.WatchListActivity;
import com.garvatix.ifx.activity.WebViewActivity;
import com.garvatix.ifx.bean.TradeAccountMarginDTO;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.dialogs.FeedbackDialog;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.ifx.view.LinearListView;
import com.garvatix.ifx.view.StatsSwappingView;
import com.garvatix.tour.activities.TourActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ActivityHelper {

	/**
	 * Field ids used across the summary code: getText picks the value, getCaption the label and
	 * getDescription the help text for each id, and StatsSwappingView stores one as its tag. Any
	 * id outside 0–5 gives "" from getText and the not_available string from the other two.
	 */
	public static final int FIELD_CASH = 1;
	public static final int FIELD_PNL  = 2;
	public static final int FIELD_RESOURCES  = 3;
	public static final int FIELD_EQUITY  = 4;
	public static final int FIELD_MARGIN_INDICATOR  = 5;
	
	/**
	 * Zero is a real field here, so a default int of 0 means total margin, not "no field".
	 */
	public static final int FIELD_TOTAL_MARGIN = 0;


	/**
	 * Refreshes every summary view from one margin snapshot; a null DTO leaves every view
	 * untouched. Each of the six stat views goes through initStatView first, so they always get
	 * their click listeners and captions, even when the account check below ends the method early.
	 * The five text views with ids ending in "Navi" are filled last and only pass the account
	 * check; the margin indicator has no such view.
	 */
	@SuppressWarnings("deprecation")
	public static void updateAccountSummary(ThemeLanguageAwareActivity activity, ClientAccountMarginDTO clientAccountmarginDTO) {
		if (clientAccountmarginDTO == null) {
			return;
		}
		
		// The cash caption comes from getCaption, so it includes the client account currency.
		TextView view = (TextView) activity.findViewById(R.id.summaryBoxCashLabel);
		if (view != null) {
			view.setText(ActivityHelper.getCaption(activity, FIELD_CASH));
		}

		View v = activity.findViewById(R.id.summaryBoxMargin);
		ActivityHelper.initStatView(v, clientAccountmarginDTO, FIELD_TOTAL_MARGIN, activity);

		v = activity.findViewById(R.id.summaryBoxMarginIndicator);
		ActivityHelper.initStatView(v, clientAccountmarginDTO, FIELD_MARGIN_INDICATOR, activity);
		
		v = activity.findViewById(R.id.summaryBoxCash);
		ActivityHelper.initStatView(v, clientAccountmarginDTO, FIELD_CASH, activity);

		v = activity.findViewById(R.id.summaryBoxPnL);
		ActivityHelper.initStatView(v, clientAccountmarginDTO, FIELD_PNL, activity);

		v = activity.findViewById(R.id.summaryBoxTradingResources);
		ActivityHelper.initStatView(v, clientAccountmarginDTO, FIELD_RESOURCES, activity);

		v = activity.findViewById(R.id.summaryBoxNetEquity);
		ActivityHelper.initStatView(v, clientAccountmarginDTO, FIELD_EQUITY, activity);

		// trading account margins are shown only for the currently selected account
		if (clientAccountmarginDTO instanceof TradeAccountMarginDTO) {
			TradeAccountMarginDTO tamdto = (TradeAccountMarginDTO) clientAccountmarginDTO;
			// A negative trading account id gives placeholders: all five Navi labels show
			// not_available and no figures are written.
			if (tamdto.getTradingAccountId() < 0){
				String notAvailable = activity.getString(R.string.not_available);
				setText(activity, R.id.summaryBoxCashNavi,           notAvailable);
				setText(activity, R.id.summaryBoxMarginNavi,         notAvailable);
				setText(activity, R.id.summaryBoxPnLNavi,            notAvailable);
				setText(activity, R.id.summaryBoxTradingResourcesNavi, notAvailable);
				setText(activity, R.id.summaryBoxNetEquityNavi,      notAvailable);
				return;
			}
			// The numeric id is compared with the session's string id, e.g. 1234 becomes "1234"; a
			// snapshot for any other account, or a null current id, leaves the Navi labels with
			// their old values.
			if (!(tamdto.getTradingAccountId() + "").equals( activity.getSessionSettings().getCurrentAccountId())) {
				return;
			}
		}
		
		setText(activity, R.id.summaryBoxCashNavi,           getText(clientAccountmarginDTO, FIELD_CASH));
		setText(activity, R.id.summaryBoxMarginNavi,         getText(clientAccountmarginDTO, FIELD_TOTAL_MARGIN));
		setText(activity, R.id.summaryBoxPnLNavi,            getText(clientAccountmarginDTO, FIELD_PNL));
		setText(activity, R.id.summaryBoxTradingResourcesNavi, getText(clientAccountmarginDTO, FIELD_RESOURCES));
		setText(activity, R.id.summaryBoxNetEquityNavi,      getText(clientAccountmarginDTO, FIELD_EQUITY));
	}

	/**
	 * Toggles the finances header (headerCFO) between visible and gone and saves the new state
	 * under "preference_overlay_finances_header". When the layout has no such view, nothing is
	 * toggled or saved.
	 */
	public static void changeFinancesOverlayVisibility(final ThemeLanguageAwareActivity cfoActivity) {

		LinearLayout cfoHeader = (LinearLayout) cfoActivity.findViewById(R.id.headerCFO);
		if (cfoHeader != null) {
			if (cfoHeader.getVisibility() == View.VISIBLE) {
				cfoHeader.setVisibility(View.GONE);
			} else {
				cfoHeader.setVisibility(View.VISIBLE);
			}

			// apply() writes the preference in the background, so the call does not block the UI
			// thread.
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(cfoActivity);
			SharedPreferences.Editor preferenceEditor = settings.edit();
			preferenceEditor.putBoolean("preference_overlay_finances_header", cfoHeader.getVisibility() == View.VISIBLE ? true
					: false);
			preferenceEditor.apply();
		}
	}

	/**
	 * Null-tolerant setter: an id missing from the current layout is ignored instead of throwing.
	 */
	public static void setText(Activity activity, int id, CharSequence text) {
		TextView view = (TextView) activity.findViewById(id);
		if (view != null) {
			view.setText(text);
		}
	}

	/**
	 * Fills one summary view. A plain TextView gets the value of the given field directly. A
	 * StatsSwappingView gets its shown field from session settings and then goes through
	 * applyStatView. Views of any other type, and null views, are left alone.
	 */
	private static void initStatView(View v, ClientAccountMarginDTO cdto, final int field,
			ThemeLanguageAwareActivity activity) {

		if (v == null) {
			return;
		}

		if (v instanceof TextView) {
			((TextView) v).setText(getText(cdto, field));
			// Tapping the value toggles the finances overlay of the hosting activity.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Context context = view.getContext();
					// The view's context must be a TintContextWrapper whose base context is the
					// activity; any other context makes one of these casts throw a
					// ClassCastException.
					TintContextWrapper contextWrapper = (TintContextWrapper) context;
					ActivityHelper
							.changeFinancesOverlayVisibility((ThemeLanguageAwareActivity) contextWrapper
									.getBaseContext());
				}
			});
		} else if (v instanceof StatsSwappingView) {
			StatsSwappingView statsView = (StatsSwappingView) v;
			// The tag keeps the slot's own field, while setFieldIndex uses the field the user
			// chose for that slot (getCFOField), so a slot can show a different figure than its
			// position suggests.
			statsView.setTag(field);
			statsView.setFieldIndex(Controller.getInstance().getApplication().getSessionSettings().getCFOField(field));
			statsView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Context context = view.getContext();
					// Unlike the TextView branch, this listener expects the view's context to be
					// the activity itself.
					ThemeLanguageAwareActivity activity = (ThemeLanguageAwareActivity) context;
					ActivityHelper.changeFinancesOverlayVisibility(activity);
				}
			});
			ActivityHelper.applyStatView(statsView, cdto);
		}
	}

	/**
	 * Sets the caption and value of a StatsSwappingView from its field index, not from its tag.
	 * For a trading-account snapshot, a negative id shows not_available under the caption. A
	 * snapshot for an account other than the current one leaves the old value on screen. Any other
	 * DTO type is always written.
	 */
	private static void applyStatView(StatsSwappingView stats, ClientAccountMarginDTO cdto) {
		stats.setCaption(getCaption(stats.getContext(), stats.getFieldIndex()));
		String naText =  	stats.getResources().getString(R.string.not_available);
		if (cdto instanceof TradeAccountMarginDTO){
			TradeAccountMarginDTO tamdto = (TradeAccountMarginDTO) cdto; 
			if (tamdto.getTradingAccountId()<0){
				stats.setText(naText);
				return;
			}
			if (!(tamdto.getTradingAccountId()+"").equals(Controller.getInstance().getApplication().getSessionSettings().getCurrentAccountId())) {
				return;
			}
		}
		stats.setText(getText(cdto, stats.getFieldIndex()));
	}

	/**
	 * Formats one field of the snapshot for display. The five money fields go through
	 * Common.formatMoney. The margin indicator is rounded with Math.round to a whole percent, and
	 * an unknown field gives "".
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static CharSequence getText(ClientAccountMarginDTO cdto, int field) {

		switch (field) {
		case FIELD_CASH:
			return Common.formatMoney(cdto.getCash());
		case FIELD_PNL:
			return Common.formatMoney(cdto.getOpenTradeEquity());
		case FIELD_RESOURCES:
			return Common.formatMoney(cdto.getTradingResource());
		case FIELD_EQUITY:
			return Common.formatMoney(cdto.getNetEquity());
		case FIELD_TOTAL_MARGIN:
			return Common.formatMoney(cdto.getMargin());
		case FIELD_MARGIN_INDICATOR:
			// Example: 87.4 rounds to 87 and gives a red "87%"; 150.6 rounds to 151 and gives a
			// plain "151%"; 250 gives ">200%".
			long value = Math.round(cdto.getMarginIndicator());
			String str = "";
			String spStr = "";
			if(value >=0 && value <= 200)
				str =  value + "%";
			else  
				str =  ">200%"; 
			spStr = str;
			// At 100% or below, the whole text is colored red with a span, so callers get a
			// Spannable rather than a String and must keep it as a CharSequence to keep the color.
			if(value >= 0 && value <= 100)
			{				
				ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
				SpannableStringBuilder ssBuilder = new SpannableStringBuilder(str);
				ssBuilder.setSpan(fgcspan, 0, spStr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				return ssBuilder;
			}
				
			return str;
		}

		return "";
	}

	/**
	 * Maps a field id to its label. Only the cash label takes a format argument, the client
	 * account currency from Controller. Unknown ids fall back to not_available.
	 */
	public static String getCaption(Context context, int field) {
		switch (field) {
		case FIELD_TOTAL_MARGIN:
			return context.getResources().getString(R.string.total_margin);
		case FIELD_CASH:
			return context.getResources().getString(R.string.cash_x, Controller.getInstance().getClientAccountCurrency());
		case FIELD_PNL:
			return context.getResources().getString(R.string.p_and_l);
		case FIELD_RESOURCES:
			return context.getResources().getString(R.string.trading_resources);
		case FIELD_EQUITY:
			return context.getResources().getString(R.string.net_equity);
		case FIELD_MARGIN_INDICATOR:
			return context.getResources().getString(R.string.margin_indicator);
		}

		return context.getString(R.string.not_available);
	}
	
	/**
	 * Long help text per field, using the same id mapping as getCaption. The resources field uses
	 * the avl_to_trade description string, and unknown ids give not_available.
	 */
	public static String getDescription(Context context, int field) {
		switch (field) {
		case FIELD_TOTAL_MARGIN:
			return context.getResources().getString(R.string.total_margin_description);
		case FIELD_CASH:
			return context.getResources().getString(R.string.cash_description);
		case FIELD_PNL:
			return context.getResources().getString(R.string.p_and_l_description);
		case FIELD_RESOURCES:
			return context.getResources().getString(R.string.avl_to_trade_description);
		case FIELD_EQUITY:
			return context.getResources().getString(R.string.net_equity_description);
		case FIELD_MARGIN_INDICATOR:
			return context.getResources().getString(R.string.margin_indicator_description);
		}

		return context.getString(R.string.not_available);
	}

	/**
	 * Same as the two-argument form with openMenu set to true, so the first back press opens the
	 * drawer.
	 */
	public static void onMainScreenBackPressed(final ThemeLanguageAwareActivity activity) {
		onMainScreenBackPressed(activity, true);
	}

	/**
	 * With openMenu set, a back press first opens the navigation drawer if it is closed and
	 * returns. Only when the drawer is already open, or openMenu is false, does it ask to quit.
	 * "Yes" starts LoggingOutActivity and "No" only closes the dialog.
	 */
	public static void onMainScreenBackPressed(final ThemeLanguageAwareActivity activity, boolean openMenu) {
		if (openMenu) {
			if (!activity.isNavigationDrawerOpened()) {
				activity.openNavigationDrawer();
				return;
			}
		}

		View dialogView = activity.getLayoutInflater().inflate(R.layout.section_alert_dialog_two_buttons,
				(ViewGroup) activity.findViewById(R.id.dialogRoot));

		CustomAlertDialogBuilder alertDialogBuilder = new CustomAlertDialogBuilder(activity);
		alertDialogBuilder//
				.setTitle(R.string.quit_confirmation)//
				.setMessage(R.string.do_you_really_want_to_exit)//
				.setPositiveButton(R.id.dialogButtonOk, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(activity, LoggingOutActivity.class);
						activity.startActivity(i);
					}
				})//
				.setPositiveButtonText(R.string.yes)//
				.setNegativeButton(R.id.dialogButtonCancel, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// just exit dialog
					}
				})//
				.setNegativeButtonText(R.string.no)//
				.setView(dialogView)//
				.show();
	}

	/**
	 * Clearing first keeps items from an earlier inflation from piling up when the menu is
	 * rebuilt.
	 */
	public static void createLiveChatMenu(Activity activity, Menu menu) {
		MenuInflater mi = activity.getMenuInflater();
		menu.clear();
		mi.inflate(R.menu.chat_menu, menu);
	}

	public static void createLoginMenu(Activity activity, Menu menu) {
		MenuInflater mi = activity.getMenuInflater();
		menu.clear();
		mi.inflate(R.menu.login_options_menu, menu);

		// FLAG_DEBUGGABLE is a bit in ApplicationInfo.flags. When it is clear, as in a release
		// build, the info and performance results items are removed.
		if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
			menu.removeItem(R.id.menu_info);
			menu.removeItem(R.id.menu_performance_analyze_results);
		}
	}

	/**
	 * Builds the main options menu, removes the debug-only items in non-debuggable builds and
	 * restores the show-finances check state. It then prunes the drawer entries with ensureDrawer.
	 */
	public static void createMenu(Activity activity, Menu menu) {
		MenuInflater mi = activity.getMenuInflater();
		menu.clear();
		mi.inflate(R.menu.options_menu, menu);

		if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
			menu.removeItem(R.id.menu_info);
			menu.removeItem(R.id.menu_performance_analyze_results);
		}

		// The checkbox mirrors the value onOptionsItemSelected stores; before anything has been
		// stored it defaults to checked.
		menu.findItem(R.id.menu_show_finances).setChecked(
				PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("preference_show_finances",
						true));

		ensureDrawer(activity);
	}

	@SuppressWarnings("deprecation")
	public static void ensureDrawer(final Activity activity) {
		View accountSelector = activity.findViewById(R.id.accountSelector);
		if (accountSelector != null) {
			// The account selector works only for users with linked or multiple accounts.
			// Otherwise its listener, clickability and background are removed, so it shows no
			// pressed state.
			if (!Controller.getInstance().hasLinkedAccounts() && !Controller.getInstance().isMultipleAccount()) {
				accountSelector.setOnClickListener(null);
				accountSelector.setClickable(false);
				accountSelector.setBackgroundDrawable(null);
			} else {
				accountSelector.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Uses the deprecated managed-dialog API, so the activity must create and
						// prepare dialog id 2 in onCreateDialog/onPrepareDialog.
						activity.showDialog(2);
					}
				});
			}
		}

		if (!Controller.getInstance().showAlerts()) {
			hideView(activity, R.id.menu_alerts);
		}

		if (Controller.getInstance().getHelpUrl() == null || Controller.getInstance().getHelpUrl().length() == 0) {
			hideView(activity, R.id.menu_help);
		}

		// Feedback needs a URL that URLUtil accepts as valid and a logged-in session.
		if (!URLUtil.isValidUrl(Controller.feedbackProcessUrl) || Controller.getInstance().isPreloginMode()) {
			hideView(activity, R.id.menu_feedback);
		}

		if (TextUtils.isEmpty(Controller.getInstance().getMarketAnalysisLink())) {
			hideView(activity, R.id.menu_market_analysis);
		}

		if (Controller.getInstance().isPreloginMode()) {
			hideView(activity, R.id.menu_news);
		}

		TextView logOffText = (TextView) activity.findViewById(R.id.navigation_logout_label);
		if (logOffText != null) {
			// In pre-login mode the logout entry is relabeled "login"; onOptionsItemSelected then
			// opens the login screen for it.
			logOffText.setText(Controller.getInstance().isPreloginMode() ? R.string.login : R.string.menu_logoff);
		}

		// Statements need a non-empty account page link, a logged-in session and
		// showViewStatements() to be true; any failing check hides the entry.
		if (TextUtils.isEmpty(Controller.getInstance().getHtmlAccountPageLink())
				|| Controller.getInstance().isPreloginMode()) {
			hideView(activity, R.id.menu_view_statements);
		} else if (!Controller.getInstance().showViewStatements()) {
			hideView(activity, R.id.menu_view_statements);
		}

		// The economic calendar entry needs both a title and a URL, and its visible title is taken
		// from calendarTitle.
		if (TextUtils.isEmpty(CommonController.calendarTitle) || TextUtils.isEmpty(CommonController.calendarUrl)) {
			hideView(activity, R.id.menu_economic_calendar);
		} else {
			View economicCalendarLink = activity.findViewById(R.id.menu_economic_calendar);
			if (economicCalendarLink != null) {
				TextView title = (TextView) economicCalendarLink.findViewById(R.id.economic_calendar_title);
				title.setText(CommonController.calendarTitle);
			}
		}

		if (TextUtils.isEmpty(CommonController.mobileChatUrl) || Controller.getInstance().isPreloginMode()) {
			hideView(activity, R.id.menu_live_chat);
		}

		if (TextUtils.isEmpty(CommonController.getSupportPhone())) {
			hideView(activity, R.id.menu_click_to_call);
		}

		if (TextUtils.isEmpty(CommonController.getWithdrawFundsURL()) || Controller.getInstance().isPreloginMode()) {
			hideView(activity, R.id.menu_withdraw_funds);
		}

		if (TextUtils.isEmpty(CommonController.getAccountFundingURL()) || Controller.getInstance().isPreloginMode()) {
			hideView(activity, R.id.menu_add_funds);
		}
	}

	/**
	 * GONE rather than INVISIBLE, so hidden entries leave no gap in the drawer.
	 */
	private static void hideView(Activity activity, int id) {
		View view = activity.findViewById(id);
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles the show-finances checkbox itself and passes every other item to the id-based
	 * overload. The checkbox toggles cash_margin_stats_box_parent, a different view from the
	 * headerCFO used by changeFinancesOverlayVisibility. It keeps the check mark in line and saves
	 * the state createMenu reads back. It returns true even when the layout lacks that view.
	 */
	public static boolean onOptionsItemSelected(Activity activity, MenuItem item) {
		if (item.getItemId() == R.id.menu_show_finances) {
			LinearLayout cfoHeader = (LinearLayout) activity.findViewById(R.id.cash_margin_stats_box_parent);
			if (cfoHeader != null) {
				cfoHeader.setVisibility(cfoHeader.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				item.setChecked(cfoHeader.getVisibility() == View.VISIBLE);
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
				SharedPreferences.Editor preferenceEditor = settings.edit();
				preferenceEditor.putBoolean("preference_show_finances",
						cfoHeader.getVisibility() == View.VISIBLE);
				preferenceEditor.apply();
			}
		} else {
			return onOptionsItemSelected(activity, item.getItemId());
		}

		return true;
	}

	/**
	 * Runs the drawer or menu action for an id. Most cases build an Intent, often with a tracking
	 * event and an AppAnalyzer timer started before navigation. The shared code after the switch
	 * then launches it without a transition. Cases that act on their own (external link, dialing,
	 * feedback, e-mail, pre-login prompts) return early. An id with no case leaves the Intent null
	 * and returns false, so the caller can handle it.
	 */
	public static boolean onOptionsItemSelected(Activity activity, int itemId) {
		Intent i = null;

		switch (itemId) {
		case R.id.menu_dashboard:
			i = new Intent(activity, DashboardActivity.class);
			// CLEAR_TOP brings an existing instance to the front and removes the screens above it,
			// rather than stacking a second copy.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		case R.id.menu_positions: {
			TrackingUtils.sendUserEvent("Trading Platform", "Workspace Configuration",
					"Positions", Controller.getInstance().getLegalPartyUniqueReference());
			i = new Intent(activity, DealsListsActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The timer key for positions depends on the calling activity.
			AppAnalyzer.start(AppAnalyzer.getPositionAndOrdersKey(activity));
			break;
		}
		case R.id.menu_orders: {
			TrackingUtils.sendUserEvent("Trading Platform", "Workspace Configuration",
					"Orders", Controller.getInstance().getLegalPartyUniqueReference());
			AppAnalyzer.start(AppAnalyzer.KEY_ORDERS_LOAD);
			i = new Intent(activity, DealsListsActivity.class);
			// Orders reuse DealsListsActivity; this extra switches it to its orders mode.
			i.putExtra("com.garvatix.ifx.activity.DealsListsActivity.EXTRA_ORDERS_MODE", true);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		}
		case R.id.menu_history:
			TrackingUtils.sendUserEvent("Trading Platform", "Workspace Configuration",
					"History", Controller.getInstance().getLegalPartyUniqueReference());
			boolean tradeHistoryDefault = ((TradingApplication) activity.getApplication()).getSessionSettings()
					.isTradeHistoryDefault();
			i = new Intent(activity, TradeHistoryActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The history timer matches the tab that will open: trade loading when trade history
			// is the default, order loading otherwise.
			AppAnalyzer.start(tradeHistoryDefault ? AppAnalyzer.KEY_HISTORY_TRADE_LOAD
					: AppAnalyzer.KEY_HISTORY_ORDER_LOAD);
			break;
		case R.id.menu_watchlist:
			TrackingUtils.sendUserEvent("Trading Platform", "Workspace Configuration",
					"Watchlists", Controller.getInstance().getLegalPartyUniqueReference());
			i = new Intent(activity, WatchListActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		case R.id.menu_news: {
			TrackingUtils.sendUserEvent("Trading Platform", "Workspace Configuration",
					"News", Controller.getInstance().getLegalPartyUniqueReference());
			AppAnalyzer.start(AppAnalyzer.KEY_NEWS_LOAD);
			i = new Intent(activity, NewsListActivity.class);
			i.putExtra("modeType", "region");
			// A news screen that was opened as the start screen passes initialScreenFlag to the
			// new instance, so it keeps that role; both branches use CLEAR_TOP.
			if (activity instanceof NewsListActivity
					&& activity.getIntent().getBooleanExtra("initialScreenFlag", false)) {
				i.putExtra("initialScreenFlag", true);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			} else {
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			break;
		}
		case R.id.menu_info:
			i = new Intent(activity, InfoActivity.class);
			break;
		case R.id.menu_search:
			i = new Intent(activity, MarketSearchActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		case R.id.menu_settings:
			TrackingUtils.sendUserEvent("Trading Platform", "My Account",
					"Settings", Controller.getInstance().getLegalPartyUniqueReference());
			i = new Intent(activity, SettingsActivity.class);
			break;
		case R.id.menu_alerts: {
			TrackingUtils.sendUserEvent("Trading Platform", "Workspace Configuration",
					"Alerts", Controller.getInstance().getLegalPartyUniqueReference());
			AppAnalyzer.start(AppAnalyzer.KEY_ALERTS_LOAD);
			i = new Intent(activity, PriceAlertListActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;

		}
		case R.id.menu_live_chat: {
			LocalyticsUtils.tagContactUsEvent("Live Chat");
			AppAnalyzer.start(AppAnalyzer.KEY_LIVE_CHAT);
			i = new Intent(activity, LiveChatWebActivity.class);
			// Live chat uses SINGLE_TOP and NEW_TASK instead of CLEAR_TOP, so an instance already
			// on top is reused.
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			String chatUrlTemplate = CommonController.mobileChatUrl;
			String chatUrl = chatUrlTemplate;
			if (!TextUtils.isEmpty(chatUrlTemplate)) {
				CommonController controller = Controller.getInstance();
				String userName = controller.getPersonalLogOnName();
				String userEmail = controller.getClientAccountEmailAddress();
				// The template's "{0}" is replaced with the personal logon name and "{1}" with the
				// account e-mail address; an empty template is passed on as it is.
				chatUrl = chatUrlTemplate.replace("{0}", userName).replace("{1}", userEmail);
			}
			i.putExtra("com.garvatix.ifx.activity.WebViewActivity.URL", chatUrl);
			break;
		}
		case R.id.menu_performance_analyze_results:
			i = new Intent(activity, AnalyzeActivity.class);
			break;
		case R.id.menu_help:
			TrackingUtils.sendUserEvent("Trading Platform", "Support",
					"Help", Controller.getInstance().getLegalPartyUniqueReference());
			AppAnalyzer.start(AppAnalyzer.KEY_HELP);
			i = new Intent(activity, HelpActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		case R.id.menu_market_analysis: {
			// Opens the link in whatever app handles ACTION_VIEW. The result of
			// startActivityIfAllow is returned, so a missing handler gives false after its error
			// message.
			Uri marketAnalysisUri = Uri.parse(Controller.getInstance().getMarketAnalysisLink());
			Intent marketAnalysisIntent = new Intent(Intent.ACTION_VIEW, marketAnalysisUri);
			marketAnalysisIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			return startActivityIfAllow(activity, marketAnalysisIntent);
		}
		case R.id.menu_economic_calendar: {
			TrackingUtils.sendUserEvent("Trading Platform", "Workspace Configuration",
					"Economic Calendar", Controller.getInstance().getLegalPartyUniqueReference());
			AppAnalyzer.start(AppAnalyzer.KEY_ECONOMIC_CALENDAR);
			i = new Intent(activity, EconomicCalendarActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		}
		case R.id.menu_view_statements:
			TrackingUtils.sendUserEvent("Trading Platform", "My Account",
					"View Statements", Controller.getInstance().getLegalPartyUniqueReference());
			// The statements page is built by HTMLAccountPageActivity.makeIntent and, unlike most
			// cases here, gets no CLEAR_TOP flag.
			i = HTMLAccountPageActivity.makeIntent(activity, "statements");
			AppAnalyzer.start(AppAnalyzer.KEY_VIEW_STATEMENT);
			break;
		case R.id.menu_add_funds: {
			TrackingUtils.sendUserEvent("Trading Platform", "My Account",
					"Add Funds", Controller.getInstance().getLegalPartyUniqueReference());
			AppAnalyzer.start(AppAnalyzer.KEY_ADD_FUNDS);
			i = new Intent(activity, AddWithdrawFunds.class);
			// Add and withdraw funds share AddWithdrawFunds. The ACTION extra carries the menu id
			// so the screen can tell the two flows apart, and both cases start the KEY_ADD_FUNDS
			// timer.
			i.putExtra("com.garvatix.ifx.activity.WebViewActivity.ACTION", R.id.menu_add_funds);
			i.putExtra("com.garvatix.ifx.activity.WebViewActivity.URL", CommonController.getAccountFundingURL());
			i.putExtra("com.garvatix.ifx.activity.WebViewActivity.TITLE",
					activity.getString(R.string.menu_add_funds));
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		}

		case R.id.menu_withdraw_funds: {
			TrackingUtils.sendUserEvent("Trading Platform", "My Account",
					"Withdraw Funds", Controller.getInstance().getLegalPartyUniqueReference());
			AppAnalyzer.start(AppAnalyzer.KEY_ADD_FUNDS);
			i = new Intent(activity, AddWithdrawFunds.class);
			i.putExtra("com.garvatix.ifx.activity.WebViewActivity.ACTION", R.id.menu_withdraw_funds);
			i.putExtra("com.garvatix.ifx.activity.WebViewActivity.URL", CommonController.getWithdrawFundsURL());
			i.putExtra("com.garvatix.ifx.activity.WebViewActivity.TITLE",
					activity.getString(R.string.menu_withdraw_funds));
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		}

		case R.id.menu_click_to_call:
			LocalyticsUtils.tagContactUsEvent("Phone");
			// Dials straight away, without the confirmation that requestCustomerServiceDialing
			// shows.
			showDialingActivity(activity, Controller.getSupportPhone());
			return true;
		case R.id.menu_feedback:
			LocalyticsUtils.tagContactUsEvent("Feedback");
			TrackingUtils.sendUserEvent("Trading Platform", "Support",
					"Feedback", Controller.getInstance().getLegalPartyUniqueReference());
			// Feedback and the pre-login messages prompt cast the activity, so these ids need a
			// ThemeLanguageAwareActivity caller.
			showFeedback((ThemeLanguageAwareActivity) activity);
			return true;
		case R.id.menu_messages:
			TrackingUtils.sendUserEvent("Trading Platform", "Support",
					"Messages", Controller.getInstance().getLegalPartyUniqueReference());
			if (!Controller.getInstance().isPreloginMode()) {
				i = new Intent(activity, ClientMessagesActivity.class);
				i.putExtra("stand_alone", true);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			} else {
				showLoginPrompt((ThemeLanguageAwareActivity) activity, R.string.login_prompt_messages);
				return true;
			}
			break;
		case R.id.menu_getting_started:
			TrackingUtils.sendUserEvent("Trading Platform", "Support",
					"Getting Started", Controller.getInstance().getLegalPartyUniqueReference());
			// The tour starts here, but the Intent stays null, so this case falls through to the
			// final check and returns false.
			TourActivity.start(activity);
			break;
		case R.id.menu_browse:
			i = new Intent(activity, MarketSearchActivity.class);
			i.putExtra("com.garvatix.ifx.activity.MarketSearchActivity.EXTRA_BROWSE_MODE", true);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		case R.id.menu_email:
			sendEmail(activity);
			return true;
		case R.id.menu_logout:
			// In pre-login mode the logout entry opens the login screen for a result instead of
			// logging out.
			if (Controller.getInstance().isPreloginMode()) {
				CityIndexActivity.startForResult(activity);
				return true;
			} else {
				i = new Intent(activity, LoggingOutActivity.class);
			}
			break;
		}

		if (i == null) {
			return false;
		}

		// A web view screen is finished before the new screen starts, so it does not stay on the
		// back stack.
		if (activity instanceof WebViewActivity) {
			activity.finish();
		}

		activity.startActivity(i);
		// Passing 0, 0 turns off the enter and exit animations for this switch.
		activity.overridePendingTransition(0, 0);

		return true;
	}

	/**
	 * Opens the account funding page with a tracking event and the KEY_ACCOUNT_FOUNDING timer,
	 * without a transition animation.
	 */
	public static void openAccountFounding(Activity activity) {
		TrackingUtils.sendUserEvent("Trading Platform", "My Account",
				"Account Funding", Controller.getInstance().getLegalPartyUniqueReference());
		Intent i = HTMLAccountPageActivity.makeIntent(activity, "funding");
		AppAnalyzer.start(AppAnalyzer.KEY_ACCOUNT_FOUNDING);
		activity.startActivity(i);
		activity.overridePendingTransition(0, 0);
	}

	/**
	 * Shows a dialog without losing the host's system UI state. Nothing is shown when
	 * CheckableDialog.canTouchWindow reports that the host window cannot take a dialog. On API 19
	 * and later the dialog is shown while not focusable, then the host decor view's system UI
	 * visibility flags are copied to it. Only after that is FLAG_NOT_FOCUSABLE cleared so the
	 * dialog takes input. This order keeps the dialog from changing the host's immersive or
	 * fullscreen bars as it appears.
	 */
	@SuppressLint("NewApi")
	public static void showDialogWithUIFlags(Dialog dialog, Activity hostActivity) {
		if (!CheckableDialog.canTouchWindow(hostActivity)) {
			return;
		}

		if (Build.VERSION.SDK_INT >= 19) {
			final Window dialogWin = dialog.getWindow();
			dialogWin.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			dialog.show();
			dialog.getWindow().getDecorView()
					.setSystemUiVisibility(hostActivity.getWindow().getDecorView().getSystemUiVisibility());
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		} else {
			dialog.show();
		}
	}

	/**
	 * With this MIME type the send Intent is matched by e-mail apps rather than by any app that
	 * accepts plain text.
	 */
	private static final String EMAIL_RFC = "message/rfc822";

	/**
	 * Opens an e-mail composer addressed to the support address. When no app can handle it, the
	 * ActivityNotFoundException is caught and nothing is shown.
	 */
	private static void sendEmail(Context context) {
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { CommonController.supportEmail });
		i.setType(EMAIL_RFC);
		try {
			context.startActivity(i);
		} catch (android.content.ActivityNotFoundException ex) {
			return;
		}
	}

	/**
	 * Positions in the initial_screen_values array. The orders entry opens DealsListsActivity in
	 * orders mode, as getIntentForInitialScreen adds the extra.
	 */
	private static final int DASHBOARD_ACTIVITY = 0;
	private static final int WATCH_LIST_ACTIVITY = 1;
	private static final int DEALS_LISTS_ACTIVITY = 2;
	private static final int TRADE_HISTORY_ACTIVITY = 3;
	private static final int ORDER_ACTIVITY = 4;

	/**
	 * Mandatory client messages override the user's choice; otherwise the stored preference maps
	 * to a screen class.
	 */
	public static Class<? extends Activity> getInitialScreen(Context context) {
		if (Controller.getInstance().hasMandatoryMessages()) {
			return ClientMessagesActivity.class;
		}

		int selectedOptionIndex = getInitialScreenIndex(context);
		Class<? extends Activity> targetActivityClass = WatchListActivity.class;
		switch (selectedOptionIndex) {
		case DASHBOARD_ACTIVITY:
			targetActivityClass = DashboardActivity.class;
			break;
		case WATCH_LIST_ACTIVITY:
			targetActivityClass = WatchListActivity.class;
			break;
		case DEALS_LISTS_ACTIVITY:
			targetActivityClass = DealsListsActivity.class;
			break;
		case TRADE_HISTORY_ACTIVITY:
			targetActivityClass = TradeHistoryActivity.class;
			break;
		case ORDER_ACTIVITY:
			targetActivityClass = DealsListsActivity.class;
			break;
		}

		return targetActivityClass;

	}

	private static int getInitialScreenIndex(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// On the first run with this key missing, the stored start screen is reset to the default
		// once and the flag is set. commit() writes both values right away, so later calls see the
		// reset.
		if (!settings.getBoolean("preference_initial_screen_reset", false)) {
			// reset the initial screen preference to its default once
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("preference_initial_screen_reset", true);
			editor.putString("preference_initial_screen",
					context.getResources().getString(R.string.default_initial_screen));
			editor.commit();
		}

		final List<String> optionValues = Arrays.asList(context.getResources().getStringArray(
				R.array.initial_screen_values));
		String selectedOptionValue = settings.getString("preference_initial_screen", context.getResources()
				.getString(R.string.default_initial_screen));
		// Example: a stored value equal to the third array entry gives index 2,
		// DEALS_LISTS_ACTIVITY. A value missing from the array gives -1, which the default below
		// turns into the dashboard.
		int selectedOptionIndex = optionValues.indexOf(selectedOptionValue);

		switch (selectedOptionIndex) {
		case DASHBOARD_ACTIVITY:
			return DASHBOARD_ACTIVITY;
		case WATCH_LIST_ACTIVITY:
			return WATCH_LIST_ACTIVITY;
		case DEALS_LISTS_ACTIVITY:
			return DEALS_LISTS_ACTIVITY;
		case TRADE_HISTORY_ACTIVITY:
			return TRADE_HISTORY_ACTIVITY;
		case ORDER_ACTIVITY:
			return ORDER_ACTIVITY;
		default:
			return DASHBOARD_ACTIVITY;
		}
	}

	/**
	 * Builds the launch Intent for the start screen and marks it with initialScreenFlag. The index
	 * is read again here to decide on orders mode. That extra is added whenever index 4 is stored,
	 * even when mandatory messages picked ClientMessagesActivity.
	 */
	public static Intent getIntentForInitialScreen(Context context) {
		Class<? extends Activity> initialScreen = getInitialScreen(context);

		Intent i = new Intent(context, initialScreen);
		i.putExtra("initialScreenFlag", true);
		if (getInitialScreenIndex(context) == ORDER_ACTIVITY) {
			i.putExtra("com.garvatix.ifx.activity.DealsListsActivity.EXTRA_ORDERS_MODE", true);
		}
		return i;
	}

	/**
	 * Maps a connection error code to a message. Codes 1 and 3 give the same connection text, 2 is
	 * a failed login, 11 a blocked account, and any other code means a lost connection. Code 9
	 * uses the exception text passed in the activity's Intent, which is null when that extra is
	 * missing. The OK button only closes the dialog.
	 */
	public static void showConnectionError(final ThemeLanguageAwareActivity activity, int errorCode) {
		String message = null;

		switch (errorCode) {
		case 1:
			message = activity.getResources().getString(R.string.unable_to_establish_connection);
			break;
		case 2:
			message = activity.getResources().getString(R.string.login_failed);
			break;
		case 3:
			message = activity.getResources().getString(R.string.unable_to_establish_connection);
			break;
		case 11:
			message = activity.getResources().getString(R.string.account_blocked);
			break;
		case 9:
			message = activity.getIntent().getStringExtra("com.garvatix.ifx.intent_extra.login_exception_message");
			break;
		default:
			message = activity.getResources().getString(R.string.sorry_your_connection_has_been_lost);
		}

		new CustomAlertDialogBuilder(activity)//
				.setLayout(R.layout.section_alert_dialog_ok)//
				.setTitle(R.string.error)//
				.setMessage(message)//
				.setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				})//
				.show();
	}

	/**
	 * Opens the in-app web view with a title and a URL. Errors are reported through
	 * startActivityIfAllow.
	 */
	public static void startWebViewActivity(Context context, String title, String url) {
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("com.garvatix.ifx.activity.WebViewActivity.TITLE", title);
		intent.putExtra("com.garvatix.ifx.activity.WebViewActivity.URL", url);

		startActivityIfAllow(context, intent);
	}

	/**
	 * Shown through the support fragment manager, so the dialog is recreated with the activity
	 * after configuration changes.
	 */
	private static void showFeedback(ThemeLanguageAwareActivity activity) {
		FeedbackDialog feedbackDialog = new FeedbackDialog();
		feedbackDialog.show(activity.getSupportFragmentManager(), FeedbackDialog.TAG);
	}

	/**
	 * Creates the bare account dialog with no title bar; prepareAccountDialog sets its content
	 * again and fills it each time.
	 */
	public static Dialog createAccountDialog(Context context) {
		CheckableDialog dialog = new CheckableDialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.section_account_selection_dialog);
		return dialog;
	}

	/**
	 * Moves the account whose code matches the session username (case-insensitive) to the front
	 * and leaves the rest in order; e.g. [A, B, C] with username "c" becomes [C, A, B]. The list
	 * is changed in place, so it must support remove and add. Only the first match moves, and a
	 * null list or one with at most one item comes back as it is.
	 */
	private static List<ApiTradingAccountDTO> sort(final List<ApiTradingAccountDTO> allOpenedTradingAccounts) {
		if (allOpenedTradingAccounts == null || allOpenedTradingAccounts.size() <= 1) {
			return allOpenedTradingAccounts;
		}

		String currentAccountCode = Controller.getInstance().getApplication().getSessionSettings().getUsername();
		if (!TextUtils.isEmpty(currentAccountCode)) {
			for (Iterator<ApiTradingAccountDTO> iterator = allOpenedTradingAccounts.iterator(); iterator.hasNext();) {
				ApiTradingAccountDTO account = iterator.next();
				if (currentAccountCode.equalsIgnoreCase(account.getTradingAccountCode())) {
					iterator.remove();
					allOpenedTradingAccounts.add(0, account);
					break;
				}
			}
		}
		return allOpenedTradingAccounts;
	}

	/**
	 * List adapter for the account picker: one radio row per trading account, checked for the
	 * current account. Tapping a row closes the dialog and switches to that account.
	 */
	private static class AccountAdapter extends ArrayAdapter<ApiTradingAccountDTO> {

		private final Dialog dialog;
		/**
		 * Resolved from the theme's listChoiceBackgroundIndicator, so rows show the platform's
		 * pressed and checked feedback.
		 */
		private final int mBackgroundResource;

		/**
		 * Caches the row's radio button; the holder is stored in the view's tag so recycled rows
		 * skip findViewById.
		 */
		class Holder {

			final RadioButton Radio;

			Holder(View v) {
				Radio = (RadioButton) v.findViewById(R.id.radio_button);
				v.setBackgroundResource(mBackgroundResource);
				v.setTag(this);
			}

			void apply(ApiTradingAccountDTO t) {
				String currentAccountDisplayName = Controller.getInstance().getApplication().getSessionSettings()
						.getCurrentAccountDisplayName();
				// The current account's display name is compared with each account code, ignoring
				// case; an empty display name leaves every row unchecked.
				Radio.setChecked(!TextUtils.isEmpty(currentAccountDisplayName)
						&& currentAccountDisplayName.equalsIgnoreCase(t.getTradingAccountCode()));
				Radio.setText(t.getTradingAccountCode());
			}
		}

		public AccountAdapter(Dialog dialog, Context context, List<ApiTradingAccountDTO> objects) {
			super(context, R.layout.menu_item_radio_button, objects);

			this.dialog = dialog;
			TypedValue typedValue = new TypedValue();
			context.getTheme().resolveAttribute(android.R.attr.listChoiceBackgroundIndicator, typedValue, true);
			mBackgroundResource = typedValue.resourceId;
		}

		@Override
		public @NonNull
		View getView(int position, View convertView, @NonNull ViewGroup parent) {
			View view = convertView;
			Holder holder;

			if (view == null) {
				view = View.inflate(getContext(), R.layout.menu_item_radio_button, null);
				holder = new Holder(view);
			} else {
				holder = (Holder) view.getTag();
			}

			final ApiTradingAccountDTO dto = getItem(position);
			holder.apply(dto);

			// The listener is set again on every bind, so a recycled row always acts on the
			// account it now shows.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is dismissed before the switch starts.
					dialog.dismiss();
					Controller.getInstance().switchToAccount(dto);
				}
			});

			return view;
		}
	}

	/**
	 * Resets the dialog's content and wires the account list with a live prefix filter. The
	 * adapter works directly on the sorted list, and adapter.clear() empties that list. That is
	 * why a separate copy is kept as the full set to filter from.
	 */
	public static void prepareAccountDialog(final Dialog dialog, Context context) {

		dialog.setContentView(R.layout.section_account_selection_dialog);

		TextView title = (TextView) dialog.findViewById(R.id.dialogTitle);
		title.setText(R.string.please_select_account);

		final EditText filter = (EditText) dialog.findViewById(R.id.account_filter);

		List<ApiTradingAccountDTO> openedTradingAccountsOriginal = sort(Controller.getInstance()
				.getAllOpenedTradingAccounts());

		final List<ApiTradingAccountDTO> openedTradingAccountsCopy = new ArrayList<ApiTradingAccountDTO>(
				openedTradingAccountsOriginal);

		final AccountAdapter adapter = new AccountAdapter(dialog, context, openedTradingAccountsOriginal);
		final ImageButton clear = (ImageButton) dialog.findViewById(R.id.account_text_clear);
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting null text fires afterTextChanged with empty text, which restores the
				// full list and hides this button.
				filter.setText(null);
			}
		});

		filter.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				adapter.clear();
				// Matching is a case-insensitive prefix test done by upper-casing both sides; e.g.
				// "ab" matches "AB123" but not "XAB1", and accounts with an empty code never
				// match.
				final String filterText = s == null ? "" : s.toString().toUpperCase();
				if (TextUtils.isEmpty(filterText)) {
					adapter.addAll(openedTradingAccountsCopy);
					clear.setVisibility(View.GONE);
				} else {
					clear.setVisibility(View.VISIBLE);
					ArrayList<ApiTradingAccountDTO> filterResult = new ArrayList<ApiTradingAccountDTO>(
							openedTradingAccountsCopy.size());
					for (ApiTradingAccountDTO account : openedTradingAccountsCopy) {
						if (!TextUtils.isEmpty(account.getTradingAccountCode())
								&& account.getTradingAccountCode().toUpperCase().startsWith(filterText)) {
							filterResult.add(account);
						}
					}
					adapter.addAll(filterResult);
				}
			}

		});

		LinearListView list = (LinearListView) dialog.findViewById(R.id.dialogList);
		// The empty label appears when the filter leaves no accounts.
		list.setEmptyView(dialog.findViewById(R.id.emptyLabel));
		list.setAdapter(adapter);
	}

	/**
	 * When there is no session id and no logged-in user, restarts the app from FakeStartupActivity
	 * in a fresh task and finishes the current screen. Otherwise it does nothing.
	 */
	public static void checkIfSessionAlive(ThemeLanguageAwareActivity activity) {
		if (TextUtils.isEmpty(Controller.getInstance().getSessionId()) && !Controller.getInstance().isUserLoggedIn()) {
			Intent i = new Intent(activity.getApplicationContext(), FakeStartupActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(i);
			activity.finish();
		}
	}

	/**
	 * Returns the item so callers can chain further changes; null when the menu has no item with
	 * that id.
	 */
	public static MenuItem showMenuItem(int id, Menu menu, boolean show) {
		MenuItem menuItem = menu.findItem(id);
		if (menuItem != null) {
			menuItem.setVisible(show);
		}
		return menuItem;
	}

	/**
	 * Null items are skipped, so results of showMenuItem can be passed in directly.
	 */
	public static void enableMenuItem(boolean enable, MenuItem... items) {
		for (MenuItem menuItem : items) {
			if (menuItem != null) {
				menuItem.setEnabled(enable);
			}
		}
	}

	/**
	 * Sets the quantity of every attached stop and limit order to the new trade quantity. Orders
	 * with a quantity of zero or below are left as they are. Any order already at that quantity is
	 * skipped by the greater-or-less test. Example: quantity 5, a stop of 3 and a limit of 0 give
	 * a stop of 5, an untouched limit and a result of true. Null or empty input returns false.
	 */
	public static boolean updateIfDonesQuantity(BigDecimal quantity, ApiIfDoneDTO[] ifDones) {
		if (ifDones == null || ifDones.length <= 0 || quantity == null) {
			return false;
		}

		boolean rc = false;

		// The quantity is converted once to double, matching the order DTOs' quantity type.
		double newQuantity = quantity.doubleValue();

		for (ApiIfDoneDTO apiIfDone : ifDones) {

			ApiStopLimitOrderDTO stopMetrics = apiIfDone.getStop();
			ApiStopLimitOrderDTO limitMetrics = apiIfDone.getLimit();

			if (stopMetrics != null) {
				if (stopMetrics.getQuantity() > newQuantity || stopMetrics.getQuantity() < newQuantity) {
					if (stopMetrics.getQuantity() > 0) {
						stopMetrics.setQuantity(newQuantity);
						rc = true;
					}
				}
			}

			if (limitMetrics != null) {
				if (limitMetrics.getQuantity() > newQuantity || limitMetrics.getQuantity() < newQuantity) {
					if (limitMetrics.getQuantity() > 0) {
						limitMetrics.setQuantity(newQuantity);
						rc = true;
					}
				}
			}
		}

		return rc;
	}

	
	public static int getPriceAlertNotificationMethodCode(Activity activity) {

		// Both flags default to false, so a user who never set them gets code 0.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
		
		boolean email = settings.getBoolean("preference_price_alerts_email", false);
		boolean push  = settings.getBoolean("preference_price_alerts_push",  false);
		
		// notification method codes: 5 = push and e-mail, 1 = e-mail, 4 = push, 0 = none
		if  (email && push) {
			// The combined code 5 equals the single codes 1 and 4 added together.
			return 5;
		} else if (email){
			return 1;
		} else if (push) {
			return 4;
		} else {
			return 0;
		}
	}
		

	/**
	 * Builds the body text of a price alert: direction, comparison, trigger rate and, when the
	 * alert fired, a second line with its time. An unknown direction adds nothing, and a criterion
	 * other than 1 or 2 adds no operator. With the buy direction, criterion 1 and rate 1.2345 the
	 * text is the buy string followed by " >= 1.2345".
	 */
	private static String getPriceAlertInfo(PriceAlertDTO alert, Context context) {

		StringBuilder infoBuilder = new StringBuilder();

		if (alert == null) {
			return "";
		}

		// direction
		String direction = "";
		if (alert.getDirection() == Common.DIRECTION_BUY_CODE) {
			direction = context.getResources().getString(R.string.buy);
		} else if (alert.getDirection() == Common.DIRECTION_SELL_CODE) {
			direction = context.getResources().getString(R.string.sell);
		}
		infoBuilder.append(direction);
		
		int criterion = alert.getCriterion();
		
		if (criterion == 1) {
			infoBuilder.append(" >= ");
		} else if (criterion == 2) {
			infoBuilder.append(" =< ");
		}

		// fillrate
		infoBuilder.append(alert.getFillRate());

		// triggered date
		Date triggeredDate = alert.getTriggeredDate(); 
		if (triggeredDate != null) {
			infoBuilder.append('\n');
			// The alert_triggered_date resource is a format string whose placeholder gets the date
			// and time formatted by Common.formatDateTime.
			String triggeredDateText = String.format(context.getResources().getString(R.string.alert_triggered_date),
					Common.formatDateTime(triggeredDate, context));
			infoBuilder.append(triggeredDateText);
		}

		return infoBuilder.toString();
	}

	/**
	 * Shows a popup only for a triggered alert (state compared ignoring case). Its market must be
	 * known for the current account, and the window must be able to take a dialog; otherwise the
	 * update is ignored. The title joins the alert title with the market name on its own line. The
	 * OK button cancels the dialog, and touching outside does not.
	 */
	public static void onPriceAlertUpdated(Activity activity, PriceAlertDTO priceAlert) {

		if (priceAlert == null) {
			return;
		}

		if ("Triggered".equalsIgnoreCase(priceAlert.getAlertState())) {
			int marketId = priceAlert.getMarketId();
			String accountId = Controller.getInstance().getApplication().getSessionSettings().getCurrentAccountId();
			ApiMarketInformationDTO marketInfo = Controller.getInstance().getMarketInfo(marketId, accountId);
			if (marketInfo == null) {
				return;
			}

			String marketName = marketInfo.getName();
			String priceAlertInfomessage = getPriceAlertInfo(priceAlert, activity);

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			View layout = activity.getLayoutInflater().inflate(R.layout.section_alert_dialog_ok, null);
			builder.setView(layout);

			boolean canTouchWindow = CheckableDialog.canTouchWindow(activity);
			if (canTouchWindow) {
				final AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);

				TextView dialogTitle = (TextView) layout.findViewById(R.id.dialogTitle);
				StringBuilder alertText = new StringBuilder();
				alertText.append(activity.getResources().getString(R.string.alert_screen_title));
				if (!TextUtils.isEmpty(marketName)) {
					alertText.append('\n');
					alertText.append(marketName);
				}
				dialogTitle.setText(alertText.toString());

				TextView message = (TextView) layout.findViewById(R.id.dialogMessage);
				message.setText(priceAlertInfomessage);

				Button confirmButton = (Button) layout.findViewById(R.id.dialogButtonOk);
				confirmButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});

				// The activity keeps a reference to the dialog through storeDialog; other activity
				// types only show it.
				if (activity instanceof ThemeLanguageAwareActivity) {
					((ThemeLanguageAwareActivity) activity).storeDialog(dialog);
				}

				dialog.show();
			}

		}

	}

	/**
	 * Shows an order-executed notice whose action button goes to the open position or to trade
	 * history. buttonClickAction must not be null, as equalsIgnoreCase is called on it. Any other
	 * action keeps the layout's default button text, and tapping it does nothing.
	 */
	public static void onOrderExecutedPushReceived(final ThemeLanguageAwareActivity activity,
			final String buttonClickAction, String orderExecuteMessageInfo, final int orderId) {
		// the message is split at the first '-' into title and message text
		String title = "";
		String message = "";
		try {
			// Example: "Filled-EUR 1.1" gives title "Filled" and message "EUR 1.1". Without a '-',
			// both title and message hold the whole text, since indexOf gives -1 and the substring
			// starts at 0. A null text throws, and the catch leaves both empty.
			title = orderExecuteMessageInfo.split("-")[0];
			message = orderExecuteMessageInfo.substring(orderExecuteMessageInfo.indexOf("-") + 1);
		} catch (Exception e) {
			// do nothing
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(activity.getLayoutInflater().inflate(R.layout.section_alert_dialog_ok, null));
		CustomAlertDialogBuilder dialogBuilder = new CustomAlertDialogBuilder(activity);
		dialogBuilder.setLayout(R.layout.section_alert_dialog_two_buttons).setTitle(title).setMessage(message);

		if (buttonClickAction.equalsIgnoreCase("actionShowPosition")) {
			dialogBuilder.setNegativeButtonText(R.string.push_notification_action_show_position);
		} else if (buttonClickAction.equalsIgnoreCase("actionTradeHistory")) {
			dialogBuilder.setNegativeButtonText(R.string.push_notification_trade_history);
		}

		dialogBuilder.setNegativeButton(R.id.dialogButtonOk, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("actionShowPosition".equalsIgnoreCase(buttonClickAction)) {
					// The position screen opens with afterTradeScreenFlag and the order id, so it
					// can show that position.
					Intent intent = new Intent(activity, DealsListsActivity.class);
					intent.putExtra("afterTradeScreenFlag", true);
					intent.putExtra("extra_show_opened_position_for_id", orderId);
					activity.startActivity(intent);
				} else if ("actionTradeHistory".equalsIgnoreCase(buttonClickAction)) {
					Intent intent = new Intent(activity, TradeHistoryActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
				}
			}
		});

		dialogBuilder.setPositiveButton(R.id.dialogButtonCancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// just exit dialog
			}
		});

		dialogBuilder.setPositiveButtonText(R.string.ok);
		dialogBuilder.setCanceledOnTouchOutside(false);
		dialogBuilder.show();
	}

	/**
	 * Holds the builder of the latest alerts-limit dialog so its OK listener can reach the dialog;
	 * each call replaces it.
	 */
	private static TradeDialogBuilder builder;

	/**
	 * Tells the user the alert limit is reached, only when the window can take a dialog. "Go"
	 * opens the price alert list and OK cancels the dialog. With shouldFinishActivity set, both
	 * cancel and dismiss finish the calling activity. Touching outside does not close it.
	 */
	public static void showAlertsLimitReachedDialog(final ThemeLanguageAwareActivity activity,
			final boolean shouldFinishActivity, int messageId) {

		boolean canTouchWindow = CheckableDialog.canTouchWindow(activity);
		if (canTouchWindow) {
			builder = new TradeDialogBuilder(activity);
			builder.setLayout(R.layout.section_alert_dialog_two_buttons);
			builder.setDialogReason(1);
			builder.setMessage(messageId);
			builder.setCanceledOnTouchOutside(false)//
					.setNegativeButton(R.id.dialogButtonCancel, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							AppAnalyzer.start(AppAnalyzer.KEY_ALERTS_LOAD);
							Intent intent = new Intent(activity, PriceAlertListActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							activity.startActivity(intent);
							activity.overridePendingTransition(0, 0);
						}
					})//
					.setNegativeButtonText(R.string.alert_limit_reached_dialog_go)//
					.setPositiveButton(R.id.dialogButtonOk, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							builder.getDialog().cancel();
						}
					})//
					.setPositiveButtonText(R.string.ok)//
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							if (shouldFinishActivity) {
								activity.finish();
							}
						}
					})//
					.show();

			if (shouldFinishActivity) {
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface arg0) {
						activity.finish();
					}
				});
			}
		}
	}

	/**
	 * Starts a support call. An in-app activity first shows the number in a confirmation dialog,
	 * while any other context dials right away; an empty support number does nothing.
	 */
	public static void requestCustomerServiceDialing(final Context context) {
		final String tel = Controller.getInstance().getSupportPhone();
		if (TextUtils.isEmpty(tel)) {
			return;
		}

		if (context instanceof ThemeLanguageAwareActivity) {
			new CustomAlertDialogBuilder((ThemeLanguageAwareActivity) context)//
					.setLayout(R.layout.section_alert_dialog_dial_confirm)//
					.setTitle(R.string.notification)//
					.setMessage(tel)//
					.setPositiveButton(R.id.dialogButtonOk, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showDialingActivity(context, tel);
						}
					})//
					.setNegativeButton(R.id.dialogButtonCancel, new View.OnClickListener() {
						@Override
						public void onClick(View v) {// do nothing
						}
					})//
					.show();
		} else {
			showDialingActivity(context, tel);
		}
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in but does not place the call. A device
	 * with no dialer gets a "call cannot be completed" notice.
	 */
	private static void showDialingActivity(Context context, String tel) {
		try {
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + tel));
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			showNotification(R.string.sorry_the_call_cannot_be_completed, context);
		}
	}

	private static void showNotification(int textId, Context context) {
		showNotification(context.getString(textId), context);
	}

	/**
	 * Inside one of the app's activities the text appears in an OK dialog; any other context, such
	 * as an application context, gets a long toast.
	 */
	private static void showNotification(String string, Context context) {
		if (context instanceof ThemeLanguageAwareActivity) {
			new CustomAlertDialogBuilder((ThemeLanguageAwareActivity) context)//
					.setLayout(R.layout.section_alert_dialog_ok)//
					.setMessage(string)//
					.setNeutralButtonText(R.string.ok)//
					.setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener() {
						@Override
						public void onClick(View v) {// just exit dialog
						}
					})//
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface d) {// just exit dialog
						}
					})//
					.show();
		} else {
			Toast.makeText(context, string, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reads the current theme's themeAppearance attribute and returns it as text through
	 * TypedValue.coerceToString.
	 */
	public static CharSequence getTheme(Context context) {
		TypedValue outValues = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.themeAppearance, outValues, true);
		return outValues.coerceToString();
	}

	/**
	 * Each button gets its own Animation instance because each listener is tied to one button;
	 * sharing one would run a single listener for both.
	 */
	public static void startBlisterAnimation(Activity activity, View button1, View button2) {

		Animation blisterAnim = AnimationUtils.loadAnimation(activity, R.anim.trade_alpha);
		blisterAnim.setAnimationListener(new BlisterAnimationListener(button1));

		Animation blisterAnim2 = AnimationUtils.loadAnimation(activity, R.anim.trade_alpha);
		blisterAnim2.setAnimationListener(new BlisterAnimationListener(button2));

		button1.startAnimation(blisterAnim);
		button2.startAnimation(blisterAnim2);
	}

	/**
	 * Setting the background alpha to 0 makes both backgrounds fully transparent while the views
	 * stay laid out.
	 */
	public static void hideBlisterViews(View button1, View button2) {
		button1.getBackground().setAlpha(0);
		button2.getBackground().setAlpha(0);
	}

	/**
	 * Starts the Intent and returns true. When no activity can handle it, the exception message is
	 * shown instead, as a dialog in the app's activities or a short toast elsewhere, and the
	 * method returns false. Other exceptions are not caught.
	 */
	public static boolean startActivityIfAllow(final Context activity, Intent intent) {
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			if (activity instanceof ThemeLanguageAwareActivity) {
				new CustomAlertDialogBuilder((ThemeLanguageAwareActivity) activity)//
						.setLayout(R.layout.section_alert_dialog_ok)//
						.setTitle(null)//
						.setMessage(e.getMessage())//
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface d) {// do nothing
							}
						})//
						.setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener() {
							@Override
							public void onClick(View v) {// just exit dialog
							}
						})//
						.show();
			} else {
				Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		return true;
	}

	/**
	 * Uses the trading-activity message as the default prompt.
	 */
	public static void showLoginPrompt(final ThemeLanguageAwareActivity activity) {
		showLoginPrompt(activity, R.string.login_prompt_trading_activity);
	}

	/**
	 * Asks the user to log in; "Login" opens the login screen for a result, and cancel only closes
	 * the dialog.
	 */
	public static void showLoginPrompt(final ThemeLanguageAwareActivity activity, int message) {
		new CustomAlertDialogBuilder(activity)//
				.setLayout(R.layout.section_alert_dialog_two_buttons)//
				.setMessage(message)//
				.setPositiveButton(R.id.dialogButtonOk, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CityIndexActivity.startForResult(activity);
					}
				})//
				.setPositiveButtonText(R.string.login)//
				.setNegativeButton(R.id.dialogButtonCancel, new View.OnClickListener() {
					@Override
					public void onClick(View v) {// do nothing
					}
				})//
				.show();
	}

	public static void openPrimaryLoginActivity(Context activity) {
		Intent intent = new Intent(activity, CityIndexActivity.class);
		// The controller's network resources are released before the login screen starts with
		// CLEAR_TOP.
		Controller.getInstance().releaseNetwork();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	/**
	 * Colors a snackbar from the current theme: its background, action text and message text.
	 * Missing attributes fall back to transparent or white. Each TypedArray is recycled once read.
	 * Any failure, such as a missing snackbar_text view, is swallowed and leaves the snackbar's
	 * default style.
	 */
	public static void applySnackbarStyle(Context context, Snackbar snackbar) {
		try {
			TypedArray attrs = context.obtainStyledAttributes(R.styleable.Background);
			View view = snackbar.getView();
			// set background color

			view.setBackgroundColor(attrs.getColor(R.styleable.Background_snackbarBackgroundColor, Color.TRANSPARENT));
			// The text view is looked up before the first array is recycled and used after the
			// second is obtained.
			TextView text = (TextView) view.findViewById(R.id.snackbar_text);

			attrs.recycle();

			attrs = context.obtainStyledAttributes(R.styleable.TextColor);
			// set action foreground color
			snackbar.setActionTextColor(attrs.getColor(R.styleable.TextColor_snackbarActionTextColor, Color.WHITE));
			// set text foreground color
			text.setTextColor(attrs.getColor(R.styleable.TextColor_snackbarTextColor, Color.WHITE));

			attrs.recycle();
		} catch (Exception e) {// do nothing
		}
	}
}
