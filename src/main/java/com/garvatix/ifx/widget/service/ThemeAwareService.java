/*
 * Base Service for home-screen widgets that inflates their RemoteViews in the application's theme
 * and locale. onCreate applies the theme and pushes a full default view to each installed widget.
 * Each later start command first toggles the paused state by whether the app is in the background,
 * then passes the intent to handleIntent; when that returns true, every id in the intent's extras
 * gets a partial update, built by onWidgetViewUpdate and possibly overlaid by a Dialog.
 * currentWidgets records which ids already have a default view, so new ids found in intents get
 * one once, and configuration changes rebuild all of them after a delay.
 */
package com.garvatix.ifx.widget.service;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.RemoteViews;

import com.garvatix.Log;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.BaseListener;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.ifx.widget.WidgetController;
import com.garvatix.ifx.widget.inflator.RViewInflater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class ThemeAwareService extends Service implements BaseListener {

	/**
	 * Tagged with the concrete subclass name, so log lines name the actual widget service.
	 */
	protected final String TAG = getClass().getSimpleName();
	public static final String ACTION_PICK_ACTIVITY = "android.intent.action.PICKACTIVITY";
	public static final String ACTION_UPDATE = "android.appwidget.action.APPWIDGET_UPDATE";
	protected static final String ACTION_DIALOG_SHOW = ACTION_UPDATE + ".DIALOG_SHOW";
	protected static final String ACTION_DIALOG_HIDE = ACTION_UPDATE + ".DIALOG_HIDE";
	protected static final String ACTION_DIALOG_SELECTED = ACTION_UPDATE + ".DIALOG_SELECTED";

	public static final int MIN_UPDATE_TRESHOLD = 3000;
	public static final int UPDATE_TRESHOLD = 30000;

	protected final Handler handler = new Handler();
	/**
	 * Starts paused, so the first start command resumes the service if the app is then in the
	 * background.
	 */
	protected boolean isPaused = true;
	private int themeId;
	private AppWidgetProviderInfo localProviderInfo;

	/**
	 * When non-null, the next invalidate draws this dialog over the widget; showDialog and
	 * dismissDialog only set the field.
	 */
	protected Dialog dialog;

	@Override
	public void onCreate() {
		Log.widget(TAG, "onCreate");
		super.onCreate();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(configReceiver, intentFilter);

		// Must come before setDefaultView: the inflater wraps themeId, which applyTheme sets.
		applyTheme();

		setDefaultView();

	}

	@Override
	public int onStartCommand(Intent intent, int startType, int startId) {

		// A null intent means the system restarted the sticky service.
		if (intent == null) return onServiceRestarted();
		Log.widget(TAG, "onStartCommand action " + intent.getAction());

		// While paused, the service resumes only if the app is in the background; while running,
		// it pauses only if the app is in the foreground.
		if (isPaused) {
			if (WidgetController.getInstance().isApplicationBackground(getApplicationContext()))
				onResume();
		}
		else {
			if (!WidgetController.getInstance().isApplicationBackground(getApplicationContext()))
				onPause();
		}

		if (handleIntent(intent)) {

			int[] widgetIDs = getWidgetIds(intent.getExtras());
			// Ids come from the extras, not from currentWidgets, so intents without ids update
			// nothing.
			if (widgetIDs != null && widgetIDs.length > 0)
				invalidate(widgetIDs);
			else
				Log.w(TAG, "No widget ids provided to handle action");
		}

		return getServiceMode();
	}

	private int onServiceRestarted() {
		Log.widget(TAG, "onServiceRestart with null intent");
		// restarted by the system without an intent: refresh all widgets and stop
		WidgetController.getInstance().updateWidgets(getApplicationContext());
		// Widgets are refreshed through WidgetController, then this instance stops and asks not to
		// be restarted again.
		this.stopSelf();

		return Service.START_NOT_STICKY;
	}

	public int getServiceMode() {
		// Subclasses may override this to change the restart policy returned for normal start
		// commands.
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	protected void applyTheme() {

		TradingApplication application = (TradingApplication) getApplication();

		// force correct Locale to be used for date/time
		Locale locale = application.getApplicationLocale();
		// The default locale changes only when the application supplies one, so date and time
		// formatting follow it.
		if (locale != null)
			Locale.setDefault(locale);

		themeId = application.getThemeId();
		this.setTheme(themeId);

		Configuration config = new Configuration();
		config.locale = locale;
		// Updates the base context's resources so strings resolve in the application locale.
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		// set whitelabeling parameters in controller
		TypedArray labeledParameters = obtainStyledAttributes(R.styleable.WhiteLabel);
		getController().setWhitelabeledParameters(labeledParameters);
		// Recycled once the controller call returns, as TypedArray requires.
		labeledParameters.recycle();

		// do your own thing
		onThemeApply();
	}

	protected Context getThemedContext() {
		Context noThemeContext = getApplicationContext();
		// Wraps the application context in themeId so themed attributes resolve when layouts are
		// inflated.
		ContextThemeWrapper context = new ContextThemeWrapper(noThemeContext, themeId);
		return context;
	}

	protected synchronized AppWidgetProviderInfo getProviderInfo() {
		// Looked up once and cached; while the lookup returns null it is retried on every call.
		if (localProviderInfo == null) {
			localProviderInfo = WidgetController.findAppWidgetProviderInfoForService(getApplicationContext(),
					getClass());
		}
		return localProviderInfo;
	}

	protected ComponentName getProvider() {
		AppWidgetProviderInfo info = getProviderInfo();
		// Null when no provider info is found; getWidgetsIds then returns an empty array instead
		// of querying the manager.
		return info != null && info.provider != null ? localProviderInfo.provider : null;
	}

	protected void onThemeApply() {
	}

	private void setDefaultView() {

		int[] widgetIDs = getWidgetsIds();

		if (widgetIDs == null || widgetIDs.length == 0) {
			Log.w(TAG, "Try to update widgets view, when no widgets present");
			return;
		}

		for (int widgetId : widgetIDs)
			setDefaultView(widgetId);
	}

	private void setDefaultView(int widgetId) {
		Log.widget(TAG, "Creating default view ... id:" + widgetId);

		// Locks the list so the check and the add happen together.
		synchronized (currentWidgets) {
			if (!currentWidgets.contains(widgetId))
				currentWidgets.add(widgetId);
		}

		RemoteViews defaultScreenView = getDefaultScreenView(widgetId);
		// A full update replaces everything the widget showed before.
		updateWidgetView(widgetId, defaultScreenView);
	}

	protected RemoteViews getDefaultScreenView(int widgetId) {
		RemoteViews defaultView = getDefaultView(widgetId);
		RemoteViews widget = getScreenView();
		// Empties the container so it holds only the freshly built default view.
		widget.removeAllViews(R.id.roott);
		widget.addView(R.id.roott, defaultView);
		widget = setRemoteAdapter(widget, widgetId);
		return widget;
	}

	protected RemoteViews setRemoteAdapter(RemoteViews widget, int widgetId) {
		return widget;
	}

	/**
	 * defines layout of widget when no initialization done (static, not data
	 * bound)
	 *
	 * @return RemoteViews defined layout
	 */

	abstract RemoteViews getDefaultView(int widgetId);

	protected abstract int getLayoutId();

	private RemoteViews getScreenView() {
		RemoteViews widget = getInflater().inflate(R.layout.widget_base_screen);
		return widget;
	}

	void invalidate(int widgetId) {

		Log.widget(TAG, "Creating update view ... id:" + widgetId);
		// A fresh base screen carries only the changes made in onWidgetViewUpdate; the partial
		// update applies them on top of the widget's current views.
		RemoteViews baseScreen = new RemoteViews(getPackageName(), R.layout.widget_base_screen);
		RemoteViews widget = onWidgetViewUpdate(widgetId, baseScreen);
		partiallyUpdateWidget(widgetId, widget);
	}

	private void updateWidgetView(int widgetId, RemoteViews screenView) {
		Log.widget(TAG, "Widget view updated id:" + widgetId);

		AppWidgetManager.getInstance(getApplicationContext()).updateAppWidget(widgetId, screenView);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void partiallyUpdateWidget(int widgetId, RemoteViews screenView) {
		Log.widget(TAG, "Widget view partly updated id:" + widgetId);
		// partiallyUpdateAppWidget needs API level 11, hence the TargetApi annotation.
		AppWidgetManager.getInstance(getApplicationContext()).partiallyUpdateAppWidget(widgetId, screenView);
	}

	RemoteViews onWidgetViewUpdate(int widgetId, RemoteViews widget) {

		// altScreen is emptied in both branches, so a dialog drawn earlier disappears once dialog
		// is null.
		if (dialog != null) {
			widget.removeAllViews(R.id.altScreen);
			widget.setInt(R.id.altScreen, "setVisibility", View.VISIBLE);
			widget = buildDialog(widgetId, widget);
		}
		else {
			widget.removeAllViews(R.id.altScreen);
			widget.setInt(R.id.altScreen, "setVisibility", View.GONE);
		}

		return widget;
	}

	protected int[] getWidgetsIds() {
		if (getProvider() != null) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
			return appWidgetManager.getAppWidgetIds(getProvider());
		}

		// An empty array rather than null, so callers can loop without a null check.
		return new int[0];
	}

	protected static int[] getWidgetIds(Bundle extras) {

		if (extras == null)
			return null;

		// The set merges both extras and drops duplicates, so the result has no set order. With
		// EXTRA_APPWIDGET_ID 5 and EXTRA_APPWIDGET_IDS [5, 7], the result holds 5 and 7 once each.
		Set<Integer> allWidgetsIds = new HashSet<Integer>();

		if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID))
			allWidgetsIds.add(extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID));

		if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
			int widgetIds[] = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			if (widgetIds != null && widgetIds.length > 0) {
				for (int widgetId : widgetIds)
					allWidgetsIds.add(widgetId);
			}
		}

		if (allWidgetsIds.size() == 0)
			return null;

		Iterator<Integer> iterator = allWidgetsIds.iterator();
		int[] result = new int[allWidgetsIds.size()];
		int i = 0;
		while (iterator.hasNext()) {
			result[i++] = iterator.next();
		}
		return result;
	}

	protected boolean handleIntent(Intent intent) {
		if (intent == null || intent.getAction() == null) {
			return false;
		}

		// Called for its side effect of giving unseen widgets a default view; its result is
		// ignored.
		isNewWidget(intent);

		Log.widget(TAG, "handleIntent(Intent intent) in super class");

		// Only the exact update action matches here, whereas the dialog-hide and delete checks
		// below match by substring.
		if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
			Log.widget(TAG, "Handled - update action");
			return true;
		}

		if (intent.getAction().contains(ACTION_DIALOG_HIDE)) {
			dismissDialog();
			Log.widget(TAG, "Handled - hide dialog");
			return true;
		}

		// Deleted ids leave currentWidgets, but false is returned so onStartCommand does not
		// invalidate widgets that no longer exist.
		if (intent.getAction().contains(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
			int[] widgetIds = getWidgetIds(intent.getExtras());
			if (widgetIds == null || widgetIds.length == 0)
				return false;
			for (int id : widgetIds) {
				currentWidgets.remove(Integer.valueOf(id));
			}
			Log.widget(TAG, "Handred - widgets removed ids - " + Arrays.toString(widgetIds));
		}

		return false;
	}

	private final List<Integer> currentWidgets = Collections.synchronizedList(new ArrayList<Integer>());

	private boolean isNewWidget(Intent intent) {
		int[] allWidgetsIds = getWidgetIds(intent.getExtras());
		if (allWidgetsIds == null) {
			Log.w(TAG, "No widget ids provided");
			return false;
		}

		List<Integer> newWidgets = new ArrayList<Integer>();
		for (int widgetId : allWidgetsIds) {
			// Only positive ids are taken, so an id of 0 never gets a default view here.
			if (!currentWidgets.contains(widgetId) && widgetId > 0) {
				newWidgets.add(widgetId);
				currentWidgets.add(widgetId);
			}
		}

		if (newWidgets.size() > 0) {
			int[] newWidgetIds = new int[newWidgets.size()];
			for (int i = 0; newWidgetIds.length > i; i++) {
				newWidgetIds[i] = newWidgets.get(i);
			}
			Log.widget(TAG, "New widget detected " + Arrays.toString(newWidgetIds));
			onNewWidgetInit(newWidgetIds);
		}

		// True whenever the extras held ids, even if none of them was new.
		return true;
	}

	protected void onNewWidgetInit(int[] newWidgetIds) {
		for (int newWidget : newWidgetIds) {
			setDefaultView(newWidget);
		}
	}

	void invalidate(int[] widgetIDs) {

		if (widgetIDs == null || widgetIDs.length == 0) {
			Log.w(TAG, "Impossible invalidate widget without id");
			return;
		}
		Log.widget(TAG, "Widgets view invalidated ids:" + Arrays.toString(widgetIDs));

		for (int widgetId : widgetIDs) {
			invalidate(widgetId);
		}
	}

	public Controller getController() {
		return Controller.getInstance();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(configReceiver);
		Log.widget(TAG, "onDestroy ");
	}

	protected RViewInflater getInflater() {
		// A new inflater on each call, built on a freshly themed context.
		return new RViewInflater(getThemedContext());
	}

	public class Dialog {

		private String header;
		private List<String> itemNames = new ArrayList<String>();
		private final Map<String, RemoteViews> items = new HashMap<String, RemoteViews>();

		/**
		 * Inflated when the Dialog is constructed; getDialogView replaces it with a fresh layout.
		 */
		RemoteViews dialog = getInflater().inflate(R.layout.widget_dialog);

		public void setHeader(String header) {
			this.header = header;
		}

		public void addItems(List<String> itemNames) {
			// Keeps the caller's list. Duplicate names share one map entry, so only the last row
			// built for a name is kept, and getDialogView adds that row once for each time the
			// name appears.
			this.itemNames = itemNames;
			for (int i = 0; i < itemNames.size(); i++) {
				RemoteViews item = getInflater().inflate(R.layout.widget_dialog_row);
				item.setTextViewText(R.id.text, itemNames.get(i));
				items.put(itemNames.get(i), item);
			}
			for (int i = 0; i < itemNames.size() - 1; i++)
				enableSeparator(items.get(itemNames.get(i)));
		}

		public void setAction(String item, PendingIntent PI) {
			// Names not passed to addItems are ignored, so actions must be set after the items are
			// added.
			if (!items.containsKey(item))
				return;

			items.get(item).setOnClickPendingIntent(R.id.text, PI);
		}

		RemoteViews getDialogView() {
			// Re-inflated on every build; addView appends children, so reusing one layout would
			// pile up headers and rows with each invalidate.
			dialog = getInflater().inflate(R.layout.widget_dialog);
			if (header != null)
				addHeader();
			// The separator is enabled once in addItems on every row but the last, so every
			// row but the last shows one. Three items give separators on the first two.
			for (int i = 0; i < itemNames.size(); i++) {
				dialog.addView(R.id.dialog, items.get(itemNames.get(i)));
			}
			return dialog;
		}

		private void addHeader() {
			// Also guarded here, so a direct call without a header adds nothing.
			if (header == null) return;
			RemoteViews header_item = getInflater().inflate(R.layout.widget_dialog_header);
			header_item.setTextViewText(R.id.header, header);

			dialog.addView(R.id.dialog, header_item);
		}

		private void enableSeparator(RemoteViews item) {
			item.setInt(R.id.separator, "setVisibility", View.VISIBLE);
		}

	}

	protected RemoteViews buildDialog(int widgetId, RemoteViews parent) {

		RemoteViews screenHider = getInflater().inflate(R.layout.widget_fade_screen);
		// Tapping the fade screen sends ACTION_DIALOG_HIDE with this widget's id back to this
		// service. handleIntent clears dialog and returns true, so onStartCommand invalidates that
		// widget and altScreen becomes GONE.
		Intent i = new Intent();
		i.setComponent(getServiceType());
		i.setAction(ACTION_DIALOG_HIDE);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

		// Request code widgetId keeps each widget's hide intent separate.
		PendingIntent PI = PendingIntent.getService(getApplicationContext(), widgetId, i,
				PendingIntent.FLAG_UPDATE_CURRENT);

		screenHider.setOnClickPendingIntent(R.id.fade_screen, PI);

		parent.addView(R.id.altScreen, screenHider);
		// Added after the fade screen, so the dialog is drawn above it.
		parent.addView(R.id.altScreen, dialog.getDialogView());

		Log.widget(TAG, "Dialog builded and added to widget view");

		return parent;
	}

	public ComponentName getServiceType() {
		// Uses the runtime class, so intents reach the concrete subclass rather than this abstract
		// class.
		return new ComponentName(getApplicationContext(), ThemeAwareService.this.getClass());
	}

	protected void showDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	protected void dismissDialog() {
		this.dialog = null;
	}

	@Override
	public void onError(Throwable e) {
	}

	@Override
	public Handler getHandler() {
		// Created along with the service, so it posts to the Looper of the thread that constructed
		// the service.
		return handler;
	}

	@Override
	public void logIn(int opCode, String message) {
	}

	@Override
	public void handleException(ApiException exception, byte operationCode) {
	}

	@Override
	public void showLatencyWarning() {
	}

	public void onResume() {
		isPaused = false;
		Log.widget(TAG, "onResume");
	}

	public void onPause() {
		isPaused = true;
		Log.widget(TAG, "onPause");
	}

	public final BroadcastReceiver configReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent i2) {
			if (i2.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
				// Works on a snapshot, so concurrent additions or removals do not disturb the
				// loop.
				Object[] widgetsIds = currentWidgets.toArray();

				for (Object id : widgetsIds) {

					final int widgetId = (Integer) id;

					// Each known widget gets its own thread, which waits one second before
					// rebuilding that widget's default view.
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								Thread.sleep(1000);
							}
							catch (InterruptedException e) {
								// An interrupted sleep is only logged; the rebuild still runs.
								e.printStackTrace();
							}
							ThemeAwareService.this.setDefaultView(widgetId);
							// Runs once per thread, so with three widgets updateWidgets is called
							// three times.
							WidgetController.getInstance().updateWidgets(ThemeAwareService.this.getApplicationContext());
						}
					}).start();
				}
			}
		}
	};
}
