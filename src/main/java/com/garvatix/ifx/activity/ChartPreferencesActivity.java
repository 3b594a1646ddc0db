/*
 * Shows and edits the chart display and indicator settings, and keeps three copies of each setting
 * in step: the preference widgets, the default SharedPreferences, and the shared ChartSettings
 * singleton. onCreate first rebuilds the singleton from storage through initialiseFromPersistence,
 * then copies every singleton value into its widget and registers this activity as the change
 * listener. When the user edits a widget, onPreferenceChange picks a branch by key and calls one
 * of four typed helpers. The helper compares the new value with the current one, commits it to
 * storage, updates the widget and marks the activity result as changed. The caller then writes the
 * helper's return value back into ChartSettings. The mini chart type is the exception: it goes to
 * the Controller singleton instead.
 */
package com.garvatix.ifx.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.garvatix.Log;
import com.garvatix.chart.ChartSettings;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.TradingApplication;

/**
 * Preference screen whose result code tells the caller whether any chart setting was actually
 * changed during this visit.
 */
public class ChartPreferencesActivity extends AppCompatPreferenceActivity implements Preference.OnPreferenceChangeListener
{
	private static final String	TAG						= "CTChartPrefActivity";

	/**
	 * Kept as a field so onPreferenceChange can enable or disable this list whenever the
	 * trade-buttons checkbox is toggled.
	 */
	private ListPreference		bottomIndicatorType		= null;

	// Response codes used to signify if user changed settings
	private static final int	USER_SETTING_UNCHANGED	= 3;
	/**
	 * Result code set by every helper that commits a real change. Nothing resets the result to
	 * USER_SETTING_UNCHANGED afterwards, so one change anywhere marks the whole visit as changed.
	 */
	static final int			USER_SETTING_CHANGED	= 2;

	// Following are the constants used for persisting the information.
	private static final String	PRICE_TYPE_PREFERENCE									= "price_type_preference";
	/**
	 * These strings serve both as the widget keys passed to findPreference and as the
	 * SharedPreferences keys read in initialiseFromPersistence. Changing a string leaves any
	 * previously stored value under the old key, so reads fall back to their defaults.
	 */
	private static final String	CHART_TYPE_PREFERENCE									= "chart_type_preference";
	/**
	 * Public, unlike the other keys. It is not read in initialiseFromPersistence; its current
	 * value comes from Controller instead.
	 */
	public static final String	MINI_CHART_TYPE_PREFERENCE								= "mini_chart_type_preference";
	private static final String	CHART_DISPLAY_TRADE_BUTTONS_PREFERENCE					= "chart_display_trade_buttons_preference";
	private static final String	CHART_INDICATOR_TOP_TYPE_PREFERENCE						= "chart_indicator_top_type_preference";
	private static final String	CHART_INDICATOR_BOTTOM_TYPE_PREFERENCE					= "chart_indicator_bottom_type_preference";
	private static final String	CHART_RSI_PERIOD										= "chart_rsi_period";
	private static final String	CHART_RSI_WILDER										= "chart_rsi_wilder";
	private static final String	CHART_RSI_USE2080										= "chart_rsi_use2080";
	/**
	 * The constant names and their stored key strings do not follow the same spelling, so always
	 * look up a setting by the constant rather than by retyping the string.
	 */
	private static final String	CHART_STOCK_FULLK										= "chart_stoch_FullK";
	private static final String	CHART_STOCK_SLOWD										= "chart_stoch_slowD";
	private static final String	CHART_STOCH_FASTK										= "chart_stoch_faskK";
	private static final String	CHART_MACD_EMA12										= "chart_macd_ema12";
	private static final String	CHART_MACD_EMA26										= "chart_macd_ema26";
	private static final String	CHART_MACD_SIGNAL										= "chart_macd_signal";
	private static final String	CHART_MACD_STOCH_COLORS									= "chart_macd_stoch_colors";
	private static final String	CHART_ROC_MOMENTUM_PERIOD								= "chart_roc_momentum";
	private static final String	CHART_MA_EMA_10											= "chart_ma_ema_10";
	private static final String	CHART_MA_EMA_20											= "chart_ma_ema_20";
	private static final String	CHART_MA_EMA_50											= "chart_ma_ema_50";
	/**
	 * The EMA toggle and the plain MA toggle are separate keys; the MA toggle's key is the shorter
	 * "chart_ma_ema" string on the next line.
	 */
	private static final String	CHART_EMA_USE											= "chart_ma_ema_use";
	private static final String	CHART_MA_USE											= "chart_ma_ema";
	private static final String	CHART_PARABOLIC_SAR_STEP								= "chart_parabolic_sar_step";
	private static final String	CHART_PARABOLIC_SAR_MAXIMUM								= "chart_parabolic_sar_maximum";
	private static final String	CHART_PARABOLIC_SAR_USE									= "chart_parabolic_sar";
	private static final String	CHART_USE_BOLLINGER_BANDS								= "chart_use_bollinger_bands";
	private static final String	CHART_BOLLINGER_BANDS_PERIOD							= "chart_bollinger_bands_period";
	private static final String	CHART_BOLLINGER_BANDS_DEVIATIONS						= "chart_bollinger_bands_deviations";

	/**
	 * Overlay toggles for what is drawn on the chart; each is a checkbox handled by
	 * setCheckBoxPref.
	 */
	private static final String	CHART_DISPLAY_POSITIONS_PREFERENCE						= "chart_display_positions_preference";
	private static final String	CHART_DISPLAY_ORDERS_PREFERENCE							= "chart_display_orders_preference";
	private static final String	CHART_DISPLAY_DATE_OPENED_ICONS_PREFERENCE				= "chart_display_date_opened_icons_preference";
	private static final String	CHART_DISPLAY_AMALGAMATED_POSITION_PREFERENCE			= "chart_display_amalgamated_position_preference";

	@Override
	protected void onCreate(Bundle savebundle)
	{
		setTitle(R.string.menu_settings);
		// Set theme according to the application
		setTheme((((TradingApplication) getApplication()).getThemeId()));
		// Set theme from user preference
		int theme = Common.getCurrentColourSchemeId(this);
		// A negative id means the user has no colour scheme of their own, so the application theme
		// set just above stays in force. Both setTheme calls run before super.onCreate so the
		// chosen theme applies when the views are built.
		if (theme >= 0)
		{
			setTheme(theme);
		}
		super.onCreate(savebundle);

		// The preferences must be inflated before any findPreference call below, otherwise those
		// lookups have nothing to find.
		addPreferencesFromResource(R.xml.chart_preferences);
		// Default user did not change settings
		setResult(USER_SETTING_UNCHANGED);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Reloads the singleton from storage so that the values copied into the widgets below
		// match what was last committed.
		initialiseFromPersistence(prefs);

		ChartSettings settings = ChartSettings.getInstance();
		Log.chart(TAG, "onCreate: Setting values : " + settings.toString());

		ListPreference chartTypePreference = (ListPreference) findPreference(CHART_TYPE_PREFERENCE);
		// The widget values below come from ChartSettings rather than from the XML defaults.
		// Setting a value from code does not pass through onPreferenceChange, so filling the
		// widgets here leaves the result code unchanged.
		chartTypePreference.setOnPreferenceChangeListener(this);
		chartTypePreference.setValue(settings.getChartType().toString());

		ListPreference miniChartTypePreference = (ListPreference) findPreference(MINI_CHART_TYPE_PREFERENCE);
		miniChartTypePreference.setOnPreferenceChangeListener(this);
		// The list's entry values must be numeric strings, because onPreferenceChange converts the
		// selection back with Integer.valueOf.
		miniChartTypePreference.setValue(String.valueOf(Controller.getInstance().getMiniChartType()));

		ListPreference priceTypePreference = (ListPreference) findPreference(PRICE_TYPE_PREFERENCE);
		priceTypePreference.setOnPreferenceChangeListener(this);
		priceTypePreference.setValue(settings.getPriceType().toString());

		CheckBoxPreference displayTradeButtonsPreference = (CheckBoxPreference) findPreference(CHART_DISPLAY_TRADE_BUTTONS_PREFERENCE);
		displayTradeButtonsPreference.setOnPreferenceChangeListener(this);
		displayTradeButtonsPreference.setChecked(settings.isDisplayTradeButtons());

		CheckBoxPreference chartDisplayPositionsPreference = (CheckBoxPreference) findPreference(CHART_DISPLAY_POSITIONS_PREFERENCE);
		chartDisplayPositionsPreference.setOnPreferenceChangeListener(this);
		chartDisplayPositionsPreference.setChecked(settings.isShowPositions());

		CheckBoxPreference chartDisplayOrdersPreference = (CheckBoxPreference) findPreference(CHART_DISPLAY_ORDERS_PREFERENCE);
		chartDisplayOrdersPreference.setOnPreferenceChangeListener(this);
		chartDisplayOrdersPreference.setChecked(settings.isShowOrders());

		CheckBoxPreference chartDisplayDateOpenedPreference = (CheckBoxPreference) findPreference(CHART_DISPLAY_DATE_OPENED_ICONS_PREFERENCE);
		chartDisplayDateOpenedPreference.setOnPreferenceChangeListener(this);
		chartDisplayDateOpenedPreference.setChecked(settings.isShowDateOpenedIcons());

		CheckBoxPreference chartDisplayAmalgamatedPreference = (CheckBoxPreference) findPreference(CHART_DISPLAY_AMALGAMATED_POSITION_PREFERENCE);
		chartDisplayAmalgamatedPreference.setOnPreferenceChangeListener(this);
		chartDisplayAmalgamatedPreference.setChecked(settings.isShowAmalgamatedPosition());

		ListPreference chartTopIndicatorTypePreference = (ListPreference) findPreference(CHART_INDICATOR_TOP_TYPE_PREFERENCE);
		chartTopIndicatorTypePreference.setOnPreferenceChangeListener(this);
		// Indicator types are plain Strings in ChartSettings, whereas chart type and price type
		// are StringBuilders. That is why onPreferenceChange wraps and unwraps these two.
		chartTopIndicatorTypePreference.setValue(settings.getTopIndicatorType());

		/*
		 * Bottom indicator type is not allowed to modify when "trading buttons"
		 * is enabled; so that list is disabled here.
		 */
		bottomIndicatorType = (ListPreference) findPreference(CHART_INDICATOR_BOTTOM_TYPE_PREFERENCE);
		bottomIndicatorType.setOnPreferenceChangeListener(this);
		bottomIndicatorType.setValue(settings.getBottomIndicatorType());
		// While trade buttons are shown the bottom indicator cannot be chosen. The same rule is
		// applied again in onPreferenceChange when the checkbox changes.
		bottomIndicatorType.setEnabled(!settings.isDisplayTradeButtons());

		EditTextPreference rsiPeriodPreference = (EditTextPreference) findPreference(CHART_RSI_PERIOD);
		rsiPeriodPreference.setOnPreferenceChangeListener(this);
		// Integer settings are shown as text; setIntPref parses the edited text back into an int.
		rsiPeriodPreference.setText(String.valueOf(settings.getRsiAvgPeriod()));

		CheckBoxPreference chartUseWilder = (CheckBoxPreference) findPreference(CHART_RSI_WILDER);
		chartUseWilder.setOnPreferenceChangeListener(this);
		chartUseWilder.setChecked(settings.isUseWilder());

		CheckBoxPreference chartUseErsi2080 = (CheckBoxPreference) findPreference(CHART_RSI_USE2080);
		chartUseErsi2080.setOnPreferenceChangeListener(this);
		chartUseErsi2080.setChecked(settings.isUseRsi8020());

		CheckBoxPreference chartUseBollingerBands = (CheckBoxPreference) findPreference(CHART_USE_BOLLINGER_BANDS);
		chartUseBollingerBands.setOnPreferenceChangeListener(this);
		chartUseBollingerBands.setChecked(settings.isUseBollingerBands());

		EditTextPreference chartBollingerBandsPeriod = (EditTextPreference) findPreference(CHART_BOLLINGER_BANDS_PERIOD);
		chartBollingerBandsPeriod.setOnPreferenceChangeListener(this);
		chartBollingerBandsPeriod.setText(String.valueOf(settings.getBollingerBandsPeriod()));

		EditTextPreference chartBollingerBandsDeviations = (EditTextPreference) findPreference(CHART_BOLLINGER_BANDS_DEVIATIONS);
		chartBollingerBandsDeviations.setOnPreferenceChangeListener(this);
		chartBollingerBandsDeviations.setText(String.valueOf(settings.getBollingerBandsDeviations()));

		CheckBoxPreference chartUseMaEma = (CheckBoxPreference) findPreference(CHART_MA_USE);
		chartUseMaEma.setOnPreferenceChangeListener(this);
		chartUseMaEma.setChecked(settings.isUseMa());

		EditTextPreference chart10Ma = (EditTextPreference) findPreference(CHART_MA_EMA_10);
		chart10Ma.setOnPreferenceChangeListener(this);
		chart10Ma.setText(String.valueOf(settings.getMa10()));

		EditTextPreference chart20Ma = (EditTextPreference) findPreference(CHART_MA_EMA_20);
		chart20Ma.setOnPreferenceChangeListener(this);
		chart20Ma.setText(String.valueOf(settings.getMa20()));

		EditTextPreference chart50Ma = (EditTextPreference) findPreference(CHART_MA_EMA_50);
		chart50Ma.setOnPreferenceChangeListener(this);
		chart50Ma.setText(String.valueOf(settings.getMa50()));

		CheckBoxPreference useEma = (CheckBoxPreference) findPreference(CHART_EMA_USE);
		useEma.setOnPreferenceChangeListener(this);
		useEma.setChecked(settings.isUseEma());

		CheckBoxPreference chartUseParabollicSar = (CheckBoxPreference) findPreference(CHART_PARABOLIC_SAR_USE);
		chartUseParabollicSar.setOnPreferenceChangeListener(this);
		chartUseParabollicSar.setChecked(settings.isUseParabilicSAR());

		EditTextPreference chartSarStep = (EditTextPreference) findPreference(CHART_PARABOLIC_SAR_STEP);
		chartSarStep.setOnPreferenceChangeListener(this);
		// The SAR step and maximum are kept as text throughout and are never parsed here;
		// setStringPref stores whatever is typed.
		chartSarStep.setText(settings.getParabolicSARStep());

		EditTextPreference chartSarMax = (EditTextPreference) findPreference(CHART_PARABOLIC_SAR_MAXIMUM);
		chartSarMax.setOnPreferenceChangeListener(this);
		chartSarMax.setText(settings.getParabolicSARMaximum());

		EditTextPreference stochFastK = (EditTextPreference) findPreference(CHART_STOCH_FASTK);
		stochFastK.setOnPreferenceChangeListener(this);
		// The fast-K key feeds the stochastic look-back length, and the full-K and slow-D keys
		// below feed the two smoothing lengths.
		stochFastK.setText(String.valueOf(settings.getStochLoopBack()));

		EditTextPreference stochFullK = (EditTextPreference) findPreference(CHART_STOCK_FULLK);
		stochFullK.setOnPreferenceChangeListener(this);
		stochFullK.setText(String.valueOf(settings.getStochKSmoothig()));

		EditTextPreference stochSlowD = (EditTextPreference) findPreference(CHART_STOCK_SLOWD);
		stochSlowD.setOnPreferenceChangeListener(this);
		stochSlowD.setText(String.valueOf(settings.getStochDSmoothing()));

		EditTextPreference macdEma12 = (EditTextPreference) findPreference(CHART_MACD_EMA12);
		macdEma12.setOnPreferenceChangeListener(this);
		macdEma12.setText(String.valueOf(settings.getMacdFirstEma()));

		EditTextPreference macdEma26 = (EditTextPreference) findPreference(CHART_MACD_EMA26);
		macdEma26.setOnPreferenceChangeListener(this);
		macdEma26.setText(String.valueOf(settings.getMacdSecondEma()));

		EditTextPreference macdSignal = (EditTextPreference) findPreference(CHART_MACD_SIGNAL);
		macdSignal.setOnPreferenceChangeListener(this);
		macdSignal.setText(String.valueOf(settings.getMacdSignalLineEma()));

		EditTextPreference rocMomentumPeriod = (EditTextPreference) findPreference(CHART_ROC_MOMENTUM_PERIOD);
		rocMomentumPeriod.setOnPreferenceChangeListener(this);
		rocMomentumPeriod.setText(String.valueOf(settings.getROCMomentumAvgPeriod()));

		CheckBoxPreference macdStochColors = (CheckBoxPreference) findPreference(CHART_MACD_STOCH_COLORS);
		macdStochColors.setOnPreferenceChangeListener(this);
		macdStochColors.setChecked(settings.isUseStochMacdColors());
	}

	/**
	 * Converts the typed text into an int of at least 1 and commits it only if it differs from
	 * currentValue. Examples: "20" with a current value of 14 stores 20 and marks the result
	 * changed. "20" with a current value of 20 writes nothing. "0", "-5" or "abc" all become 1.
	 * The caller stores the returned value into ChartSettings whether or not anything was written.
	 */
	private int setIntPref(Preference prefs, Object item, int currentValue)
	{
		SharedPreferences.Editor editor = prefs.getSharedPreferences().edit();
		String key = prefs.getKey();
		String text = (String) item;
		// Starting value used when parsing fails, so text that is not a number ends up as 1.
		int value = 1;
		try
		{
			// A null or non-numeric item makes parseInt throw, and the empty catch keeps the
			// fallback of 1.
			value = Integer.parseInt(text);
		}
		catch (Exception e)
		{
		}
		// Non-positive or unparsable input falls back to 1
		value = value < 1 ? 1 : value;
		// Comparing with the clamped value means that typing "0" while the setting is already 1
		// writes nothing and leaves the result code alone.
		if (value != currentValue)
		{
			if (value > 0)
			{
				Log.chart(TAG, key + " changed");
				EditTextPreference edit = (EditTextPreference) findPreference(key);
				// The widget receives the raw typed text, while storage receives the clamped int.
				// For input such as "0" the two can differ until the screen is rebuilt from
				// ChartSettings.
				edit.setText(text);
				editor.putInt(key, value);
				// commit writes synchronously, so the value is on disk before
				// initialiseFromPersistence could read it again.
				editor.commit();
				setResult(USER_SETTING_CHANGED);
			}
		}
		return value;
	}

	/**
	 * Compares by content, because the current value is a StringBuilder and its toString is
	 * compared with the selection. Example: current "MID", selected "BID" is a change and gets
	 * committed. Current "MID", selected "MID" writes nothing. A new StringBuilder is always
	 * returned, so the caller never keeps the one it passed in.
	 */
	private StringBuilder setListPref(Preference prefs, Object item, StringBuilder value)
	{
		SharedPreferences.Editor editor = prefs.getSharedPreferences().edit();
		String key = prefs.getKey();
		String selected = (String) item;
		if (value.toString().compareTo(selected) != 0)
		{
			Log.chart(TAG, key + " changed");
			ListPreference list = (ListPreference) findPreference(key);
			list.setValue(selected);
			editor.putString(key, selected);
			editor.commit();
			setResult(USER_SETTING_CHANGED);
		}
		return new StringBuilder(selected);
	}

	/**
	 * The item must be a Boolean, which is what a checkbox reports. Any other type fails on the
	 * cast below before anything is written.
	 */
	private boolean setCheckBoxPref(Preference prefs, Object item, boolean value)
	{
		SharedPreferences.Editor editor = prefs.getSharedPreferences().edit();
		String key = prefs.getKey();
		boolean selected = (Boolean) item;
		if (selected != value)
		{
			Log.chart(TAG, key + " changed");
			CheckBoxPreference edit = (CheckBoxPreference) findPreference(key);
			edit.setChecked(selected);
			editor.putBoolean(key, selected);
			editor.commit();
			setResult(USER_SETTING_CHANGED);
		}
		return selected;
	}

	/**
	 * Text comparison with compareTo, so a null currentValue or a null item throws
	 * NullPointerException before anything is written.
	 */
	private String setStringPref(Preference prefs, Object item, String currentValue)
	{
		SharedPreferences.Editor editor = prefs.getSharedPreferences().edit();
		String key = prefs.getKey();
		String selected = (String) item;
		if (currentValue.compareTo(selected) != 0)
		{
			Log.chart(TAG, key + " changed");
			EditTextPreference edit = (EditTextPreference) findPreference(key);
			edit.setText(selected);
			editor.putString(key, selected);
			editor.commit();
			setResult(USER_SETTING_CHANGED);
		}
		return selected;
	}

	@Override
	public boolean onPreferenceChange(Preference prefs, Object item)
	{
		Log.chart(TAG, "Chart preference is changed key : " + prefs.getKey() + " Value : " + item);
		ChartSettings settings = ChartSettings.getInstance();
		if (MINI_CHART_TYPE_PREFERENCE.equals(prefs.getKey()))
		{
			// Only the Controller is updated here: this branch does not call a helper and does not
			// set USER_SETTING_CHANGED. A selection that is not numeric throws
			// NumberFormatException.
			Controller.getInstance().updateMiniChartType(Integer.valueOf((String) item));
		}
		else if (PRICE_TYPE_PREFERENCE.equals(prefs.getKey()))
		{
			settings.setPriceType(setListPref(prefs, item, settings.getPriceType()));
		}
		else if (prefs.getKey().equals(CHART_TYPE_PREFERENCE))
		{
			settings.setChartType(setListPref(prefs, item, settings.getChartType()));
		}
		else if (prefs.getKey().equals(CHART_DISPLAY_TRADE_BUTTONS_PREFERENCE))
		{
			// The setting is updated first, so the enable check on the bottom list below reads the
			// new state: checking the box disables that list, and unchecking enables it.
			settings.setDisplayTradeButtons(setCheckBoxPref(prefs, item, settings.isDisplayTradeButtons()));

			/*
			 * Bottom indicator is not allowed to modify when "trading buttons"
			 * is enabled; so that list is disabled here.
			 */
			bottomIndicatorType.setEnabled(!settings.isDisplayTradeButtons());
		}
		else if (prefs.getKey().equals(CHART_INDICATOR_TOP_TYPE_PREFERENCE))
		{
			// Wraps the String so setListPref can compare it, then unwraps the returned builder
			// back into the String that ChartSettings stores.
			settings.setTopIndicatorType(setListPref(prefs, item, new StringBuilder(settings.getTopIndicatorType())).toString());
		}
		else if (prefs.getKey().equals(CHART_INDICATOR_BOTTOM_TYPE_PREFERENCE))
		{
			settings.setBottomIndicatorType(setListPref(prefs, item, new StringBuilder(settings.getBottomIndicatorType())).toString());
		}
		else if (prefs.getKey().equals(CHART_RSI_PERIOD))
		{
			settings.setRsiAvgPeriod(setIntPref(prefs, item, settings.getRsiAvgPeriod()));
		}
		else if (prefs.getKey().equals(CHART_RSI_WILDER))
		{
			settings.setUseWilder(setCheckBoxPref(prefs, item, settings.isUseWilder()));
		}
		else if (prefs.getKey().equals(CHART_RSI_USE2080))
		{
			settings.setUseRsi8020(setCheckBoxPref(prefs, item, settings.isUseRsi8020()));
		}
		else if (prefs.getKey().equals(CHART_MA_USE))
		{
			settings.setUseMa(setCheckBoxPref(prefs, item, settings.isUseMa()));
		}
		else if (prefs.getKey().equals(CHART_MA_EMA_10))
		{
			settings.setMa10(setIntPref(prefs, item, settings.getMa10()));
		}
		else if (prefs.getKey().equals(CHART_MA_EMA_20))
		{
			settings.setMa20(setIntPref(prefs, item, settings.getMa20()));
		}
		else if (prefs.getKey().equals(CHART_MA_EMA_50))
		{
			settings.setMa50(setIntPref(prefs, item, settings.getMa50()));
		}
		else if (prefs.getKey().equals(CHART_EMA_USE))
		{
			settings.setUseEma(setCheckBoxPref(prefs, item, settings.isUseEma()));
		}
		else if (prefs.getKey().equals(CHART_PARABOLIC_SAR_USE))
		{
			settings.setUseParabolicSAR(setCheckBoxPref(prefs, item, settings.isUseParabilicSAR()));
		}
		else if (prefs.getKey().equals(CHART_PARABOLIC_SAR_STEP))
		{
			settings.setParabolicSARStep(setStringPref(prefs, item, settings.getParabolicSARStep()));
		}
		else if (prefs.getKey().equals(CHART_PARABOLIC_SAR_MAXIMUM))
		{
			settings.setParabolicSARMaximum(setStringPref(prefs, item, settings.getParabolicSARMaximum()));
		}

		else if (prefs.getKey().equals(CHART_STOCH_FASTK))
		{
			settings.setStochLoopBack(setIntPref(prefs, item, settings.getStochLoopBack()));
		}
		else if (prefs.getKey().equals(CHART_STOCK_FULLK))
		{
			settings.setStochKSmoothig(setIntPref(prefs, item, settings.getStochKSmoothig()));
		}
		else if (prefs.getKey().equals(CHART_STOCK_SLOWD))
		{
			settings.setStochDSmoothing(setIntPref(prefs, item, settings.getStochDSmoothing()));
		}

		else if (prefs.getKey().equals(CHART_MACD_EMA12))
		{
			settings.setMacdFirstEma(setIntPref(prefs, item, settings.getMacdFirstEma()));
		}
		else if (prefs.getKey().equals(CHART_MACD_EMA26))
		{
			settings.setMacdSecondEma(setIntPref(prefs, item, settings.getMacdSecondEma()));
		}
		else if (prefs.getKey().equals(CHART_MACD_SIGNAL))
		{
			settings.setMacdSignalLineEma(setIntPref(prefs, item, settings.getMacdSignalLineEma()));
		}
		else if (prefs.getKey().equals(CHART_MACD_STOCH_COLORS))
		{
			settings.setUseStochMacdColors(setCheckBoxPref(prefs, item, settings.isUseStochMacdColors()));
		}

		else if (prefs.getKey().equals(CHART_ROC_MOMENTUM_PERIOD))
		{
			settings.setROCMomentumAvgPeriod(setIntPref(prefs, item, settings.getROCMomentumAvgPeriod()));
		}

		else if (prefs.getKey().equals(CHART_DISPLAY_POSITIONS_PREFERENCE))
		{
			settings.setShowPositions(setCheckBoxPref(prefs, item, settings.isShowPositions()));
		}
		else if (prefs.getKey().equals(CHART_DISPLAY_ORDERS_PREFERENCE))
		{
			settings.setShowOrders(setCheckBoxPref(prefs, item, settings.isShowOrders()));
		}
		else if (prefs.getKey().equals(CHART_DISPLAY_DATE_OPENED_ICONS_PREFERENCE))
		{
			settings.setShowDateOpenedIcons(setCheckBoxPref(prefs, item, settings.isShowDateOpenedIcons()));
		}
		else if (prefs.getKey().equals(CHART_DISPLAY_AMALGAMATED_POSITION_PREFERENCE))
		{
			settings.setShowAmalgamatedPosition(setCheckBoxPref(prefs, item, settings.isShowAmalgamatedPosition()));
		}
		else if (prefs.getKey().equals(CHART_USE_BOLLINGER_BANDS))
		{
			settings.setUseBollingerBands(setCheckBoxPref(prefs, item, settings.isUseBollingerBands()));
		}
		else if (prefs.getKey().equals(CHART_BOLLINGER_BANDS_PERIOD))
		{
			settings.setBollingerBandsPeriod(setIntPref(prefs, item, settings.getBollingerBandsPeriod()));
		}
		else if (prefs.getKey().equals(CHART_BOLLINGER_BANDS_DEVIATIONS))
		{
			settings.setBollingerBandsDeviations(setIntPref(prefs, item, settings.getBollingerBandsDeviations()));
		}
		else
		{
			// Keys not listed above are rejected, so a new preference added to the XML needs its
			// own branch here.
			return false;
		}

		// Logs the whole settings object after every accepted change.
		Log.chart(TAG, "onPreferenceChange: Setting values : " + settings.toString());
		return true;
	}

	/**
	 * Static, so the singleton can be rebuilt from storage without opening this screen. Each key
	 * is read with its default, for example RSI period 14, MACD 12/26/9 and Bollinger period 20
	 * with 2 deviations. If any read throws, for example a ClassCastException because a key holds
	 * another type, the empty catch stops the remaining reads. Settings assigned before the
	 * failure keep their stored values, and the rest keep whatever the singleton already held.
	 */
	public static void initialiseFromPersistence(SharedPreferences prefs)
	{
		try
		{
			ChartSettings settings = ChartSettings.getInstance();
			settings.setPriceType(new StringBuilder(prefs.getString(PRICE_TYPE_PREFERENCE, "MID")));
			settings.setChartType(new StringBuilder(prefs.getString(CHART_TYPE_PREFERENCE, "Candle")));
			settings.setDisplayTradeButtons(prefs.getBoolean(CHART_DISPLAY_TRADE_BUTTONS_PREFERENCE, true));
			settings.setTopIndicatorType(prefs.getString(CHART_INDICATOR_TOP_TYPE_PREFERENCE, "Off"));
			settings.setBottomIndicatorType(prefs.getString(CHART_INDICATOR_BOTTOM_TYPE_PREFERENCE, "Off"));
			settings.setRsiAvgPeriod(prefs.getInt(CHART_RSI_PERIOD, 14));
			settings.setUseWilder(prefs.getBoolean(CHART_RSI_WILDER, true));
			settings.setUseRsi8020(prefs.getBoolean(CHART_RSI_USE2080, false));

			settings.setStochLoopBack(prefs.getInt(CHART_STOCH_FASTK, 14));
			settings.setStochKSmoothig(prefs.getInt(CHART_STOCK_FULLK, 5));
			settings.setStochDSmoothing(prefs.getInt(CHART_STOCK_SLOWD, 3));

			settings.setMacdFirstEma(prefs.getInt(CHART_MACD_EMA12, 12));
			settings.setMacdSecondEma(prefs.getInt(CHART_MACD_EMA26, 26));
			settings.setMacdSignalLineEma(prefs.getInt(CHART_MACD_SIGNAL, 9));
			settings.setUseStochMacdColors(prefs.getBoolean(CHART_MACD_STOCH_COLORS, true));

			settings.setMa10(prefs.getInt(CHART_MA_EMA_10, 10));
			settings.setMa20(prefs.getInt(CHART_MA_EMA_20, 20));
			settings.setMa50(prefs.getInt(CHART_MA_EMA_50, 50));
			settings.setUseMa(prefs.getBoolean(CHART_MA_USE, false));
			settings.setUseEma(prefs.getBoolean(CHART_EMA_USE, false));

			settings.setParabolicSARStep(prefs.getString(CHART_PARABOLIC_SAR_STEP, "0.02"));
			settings.setParabolicSARMaximum(prefs.getString(CHART_PARABOLIC_SAR_MAXIMUM, "0.2"));
			settings.setUseParabolicSAR(prefs.getBoolean(CHART_PARABOLIC_SAR_USE, false));

			settings.setUseBollingerBands(prefs.getBoolean(CHART_USE_BOLLINGER_BANDS, false));
			settings.setBollingerBandsPeriod(prefs.getInt(CHART_BOLLINGER_BANDS_PERIOD, 20));
			settings.setBollingerBandsDeviations(prefs.getInt(CHART_BOLLINGER_BANDS_DEVIATIONS, 2));
			settings.setROCMomentumAvgPeriod(prefs.getInt(CHART_ROC_MOMENTUM_PERIOD, 15));

			settings.setShowPositions(prefs.getBoolean(CHART_DISPLAY_POSITIONS_PREFERENCE, true));
			settings.setShowOrders(prefs.getBoolean(CHART_DISPLAY_ORDERS_PREFERENCE, true));
			settings.setShowDateOpenedIcons(prefs.getBoolean(CHART_DISPLAY_DATE_OPENED_ICONS_PREFERENCE, true));
			settings.setShowAmalgamatedPosition(prefs.getBoolean(CHART_DISPLAY_AMALGAMATED_POSITION_PREFERENCE, false));

			// Default interval is 15 minutes
			long interval = prefs.getLong("chart_interval", 1000 * 60 * 15);
			// Assigned directly to the field rather than through a setter, unlike every other
			// value here.
			settings.interval = new PriceBarsInterval(interval);
			Log.chart(TAG, "Intitial setting values : " + settings.toString());
		}
		catch (Exception e)
		{
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Runs on every start, so each return to this screen is reported again, not only the first
		// creation.
		TrackingUtils.sendScreen(this);
	}
}
