/*
 * Keeps the chart's display and indicator settings in one lazily created, process-wide instance
 * that callers reach through getInstance. Each indicator setter ignores a write of the current
 * value. A real change raises a flag for that group, and the flag stays set until resetChangeFlags
 * clears it, so renderers can rebuild only what changed. persistSettings stores the interval in
 * the default SharedPreferences and then reloads through ChartPreferencesActivity; revertSettings
 * only reloads. A bounded map of per-chart object info, keyed by type and name, is guarded by the
 * instance's own monitor.
 */
package com.garvatix.chart;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.garvatix.chart.objects.ActiveChartObjectInfoDTO;
import com.garvatix.ifx.activity.ChartPreferencesActivity;
import com.garvatix.ifx.bean.PriceBarsInterval;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ChartSettings {

    /**
     * Instance field rather than static, so each object computes it through getClass(); it holds
     * the simple class name.
     */
    protected final String TAG = getClass().getSimpleName();
    public static final String DEFAULT_PRICE_TYPE = "MID";
    public static final String CHART_INDICATOR_TYPE_BUTTONS = "trade_buttons";
    public static final String CHART_INDICATOR_TYPE_OFF = "Off";
    public static final String CHART_INDICATOR_TYPE_RSI = "RSI";
    public static final String CHART_INDICATOR_TYPE_STOCH = "STOCH";
    public static final String CHART_INDICATOR_TYPE_MACD = "MACD";
    public static final String CHART_INDICATOR_TYPE_ROC_MOMENTUM = "ROC Momentum";

    /**
     * Public tuning constants for callers; no code in this class reads either of them.
     */
    public static final int INTERVAL_OF_UPDATING_HISTORICAL_PRICES_IN_MILLIS = 2000;
    public static final int MAX_NUMBER_ATTEMPTS_OF_HISTORICAL_PRICES_UPDATE = 5;


    /**
     * Created on the first getInstance call and never replaced or cleared afterwards.
     */
    private static ChartSettings instance;

    /**
     * Starts as "MID". setPriceType stores the caller's builder reference instead of copying it,
     * so later edits to that builder show up here too.
     */
    private StringBuilder priceType = new StringBuilder(DEFAULT_PRICE_TYPE);
    /**
     * Public and null until something assigns it; persistSettings and toString both read it.
     */
    public PriceBarsInterval interval;
    /**
     * Raised by setPriceType on a real change and lowered only by resetChangeFlags.
     */
    private boolean isPriceTypeChanged = false;

    /**
     * Starts as "Candle". Unlike the indicator settings, changing it raises no flag.
     */
    private StringBuilder chartType = new StringBuilder("Candle");
    private boolean displayTradeButtons;

    /**
     * Preference key under which persistSettings stores the interval length in milliseconds.
     */
    public static final String CHART_INTERVAL = "chart_interval";


    /**
     * Top indicator settings
     */
    private String topIndicatorType = ChartSettings.CHART_INDICATOR_TYPE_OFF;
    // Moving average
    private int ma10 = 10;
    /**
     * The names reflect the default periods only; the setters accept any int, so ma20 can hold,
     * for example, 30.
     */
    private int ma20 = 20;
    private int ma50 = 50;
    private boolean useMa = false;
    private boolean useEma = false;
    /**
     * Set by any of the five moving-average setters when a value really changes.
     */
    private boolean isMvAvgChanged = false;
    // Parabolic SAR
    private boolean useSar = false;
    /**
     * Step and maximum are kept as text and compared as text, so changing "0.02" to "0.020" counts
     * as a change even though the numbers are equal.
     */
    private String sar_step = "0.02";
    private String sar_maximum = "0.2";
    private boolean isSarChanged = false;


    /**
     * Bottom indicator settings
     */
    private String bottomIndicatorType = ChartSettings.CHART_INDICATOR_TYPE_STOCH;

    // RSI settings
    private int rsiAvgPeriod = 14;
    /**
     * Defaults are Wilder smoothing on and the 80/20 option off; setters for all three values
     * share isRsiChanged.
     */
    private boolean useWilder = true;
    private boolean useRsi8020 = false;
    private boolean isRsiChanged = false;

    // Stochastic settings
    private int stochLoopBack = 14;
    /**
     * Loop-back and both smoothing lengths share isStochChanged. setUseStochMacdColors raises that
     * flag as well.
     */
    private int stochKSmoothig = 3;
    private int stochDSmoothing = 3;
    private boolean isStochChanged = false;

    // MACD settings
    private int macdFirstEma = 12;
    /**
     * The three MACD periods share isMacdChanged. setUseStochMacdColors raises that flag as well.
     */
    private int macdSecondEma = 26;
    private int macdSignalLineEma = 9;
    private boolean isMacdChanged = false;

    // ROC Momentum
    private int ROCMomentumAvgPeriod = 15;
    /**
     * Raised only by setROCMomentumAvgPeriod and lowered by resetChangeFlags.
     */
    private boolean isROCMomentumChanged = false;


    // Also general setting, but it's used by bottom indicators
    private boolean useStochMacdColors = true;
    /**
     * Public and never set to true in this class; revertSettings and persistSettings reset it to
     * false.
     */
    public boolean isPeriodChanged = false;

    // Positions settings
    private boolean showPositions = true;
    /**
     * The position display settings have plain setters with no equality check and no change flag.
     */
    private boolean showOrders = true;
    private boolean showDateOpenedIcons = true;
    private boolean showAmalgamatedPosition = false;

    // Bollinger bands
    private boolean isUseBollingerBands = false;
    /**
     * Cleared only through its public setter; resetChangeFlags leaves it untouched.
     */
    private boolean isBollingerBandsChanged = false;
    private int bollingerBandsPeriod = 20;
    private int bollingerBandsDeviations = 2;

    /**
     * LinkedHashMap in insertion order: once a put makes the size 16, the oldest chart's map is
     * dropped. For example, after charts 1 to 15 are stored, adding chart 16 evicts chart 1
     * together with all of its object info.
     */
    private final LinkedHashMap<Integer, HashMap<String,ActiveChartObjectInfoDTO>> chartObjects = //key - chart ID, value - map with info about chart objects
    		new LinkedHashMap<Integer, HashMap<String,ActiveChartObjectInfoDTO>>() {
                        @Override
                        protected boolean removeEldestEntry(final Map.Entry eldest) {
                       		// Called after each put; returning true removes the eldest entry, so
                       		// the map never holds more than 15 chart IDs.
                       		return size() > 15;
                       	}
                    };

    /**
     * Synchronized so that two threads calling at the same time cannot both see null and create
     * separate instances.
     */
    public static synchronized ChartSettings getInstance() {
        if (instance != null) {
            return instance;
        } else {
        	instance = new ChartSettings();
            return instance;
        }
    }

    /**
     * Private, so getInstance is the only way to obtain an object.
     */
    private ChartSettings() {
    // EMPTY
    }

    /**
     * Reloads stored preferences through ChartPreferencesActivity and clears isPeriodChanged;
     * nothing is written to storage.
     */
    public void revertSettings(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        ChartPreferencesActivity.initialiseFromPersistence(pref);
        isPeriodChanged = false;
    }

    public void persistSettings(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // interval must be assigned before this call; if it is null, the dereference throws before
        // anything is written.
        editor.putLong(CHART_INTERVAL, interval.getIntervalMillisec());
        // commit writes synchronously, so the reload on the next line reads preferences that
        // already hold the new interval.
        editor.commit();
        ChartPreferencesActivity.initialiseFromPersistence(pref);
        isPeriodChanged = false;
    }

    @Override
    public String toString() {
        // Builds a multi-line dump through the getters, so an empty indicator type prints as blank
        // and an unset interval prints as null.
        return new StringBuilder().append("\n Chart type : ").append(getChartType())
                .append("\n Top indicator type : ").append(getTopIndicatorType())
                .append("\n Bottom indicator type : ").append(getBottomIndicatorType())
                .append("\n Price type : ").append(getPriceType())
                .append("\n MA :").append("\n    Show it : ").append(isUseMa()).append("\n    Use EMA : ").append(isUseEma())
                .append("\n    Period1 : ").append(getMa10()).append("\n    Period2 : ").append(getMa20())
                .append("\n    Period3 : ").append(getMa50())
                .append("\n Parabilic SAR :")
                .append("\n    Show it : ").append(isUseParabilicSAR())
                .append("\n    Step : ").append(getParabolicSARStep()).append("\n    Maximum : ").append(getParabolicSARMaximum())
                .append("\n RSI :").append("\n    Average period : ").append(getRsiAvgPeriod())
                .append("\n    Use Wilder     : ").append(isUseWilder())
                .append("\n    Use RSI8020    : ").append(isUseRsi8020())
                .append("\n Bollinger Bands :")
                .append("\n    Use Bollinger Bands    : ").append(isUseBollingerBands())
                .append("\n    Bollinger Bands Period : ").append(getBollingerBandsPeriod())
                .append("\n    Bollinger Bands Standart Deviations : ").append(getBollingerBandsDeviations())
                .append("\n Stochastic :")
                .append("\n    Loopback    : ").append(getStochLoopBack())
                .append("\n    K smoothing : ").append(getStochKSmoothig()).append("\n    D smoothing : ").append(getStochDSmoothing())
                .append("\n MACD :").append("\n    Ema12            : ").append(getMacdFirstEma())
                .append("\n    Ema26            : ").append(getMacdSecondEma())
                .append("\n    Macd signal line : ").append(getMacdSignalLineEma())
                .append("\n Stoch/Macd colors : ").append(isUseStochMacdColors())
                .append("\n ROC Momentum").append("\n   Average period : ").append(getROCMomentumAvgPeriod())
                .append("\n Chart interval : ").append(interval)
                .append("\n Display positions : ").append(isShowPositions())
                .append("\n Display orders : ").append(isShowOrders())
                .append("\n Display date opened icons : ").append(isShowDateOpenedIcons())
                .append("\n Display amalgamated position : ").append(isShowAmalgamatedPosition()).toString();
    }

    /**
     * Clears the price type, RSI, moving-average, SAR, stochastic, MACD and ROC flags, but not the
     * Bollinger flag or isPeriodChanged. Call it only after the flags have been acted on, or
     * pending changes are lost.
     */
    public void resetChangeFlags() {
        setPriceTypeChanged(false);
        setRsiChanged(false);
        setMvAvgChanged(false);
        setParabolicSARChanged(false);
        setStochChanged(false);
        setMacdChanged(false);
        setROCMomentumChanegd(false);
    }

    /**
     * Set price type
     *
     * @param newType
     */
    public void setPriceType(StringBuilder newType) {
        // Compares content, not identity. With the current value "MID", passing a new builder
        // holding "MID" returns without raising the flag; a null argument throws here.
        if (priceType.toString().equals(newType.toString())) {
            return;
        }
        setPriceTypeChanged(true);
        priceType = newType;
    }

    public StringBuilder getPriceType() {
        return priceType;
    }

    /**
     * Same content check as setPriceType, but a real change raises no flag.
     */
    public void setChartType(StringBuilder newType) {
        if (chartType.toString().equals(newType.toString())) {
            return;
        }
        chartType = newType;
    }

    public StringBuilder getChartType() {
        return chartType;
    }

    /**
     * Private, so outside code can raise the flag only through setPriceType and lower it only
     * through resetChangeFlags.
     */
    private void setPriceTypeChanged(boolean isPriceTypeChanged) {
        this.isPriceTypeChanged = isPriceTypeChanged;
    }

    public boolean isPriceTypeChanged() {
        return isPriceTypeChanged;
    }

    public void setDisplayTradeButtons(boolean displayTradeButtons){
    	this.displayTradeButtons = displayTradeButtons;
    }

    public boolean isDisplayTradeButtons(){
    	return displayTradeButtons;
    }

    //-- Top indicator getters/setters

    // Top indicator type
    public void setTopIndicatorType(String newType) {
        // A null or empty value is ignored, so the type cannot be blanked. Passing
        // CHART_INDICATOR_TYPE_OFF is how the top indicator is switched off.
        if (TextUtils.isEmpty(newType) || newType.equals(topIndicatorType)) {
            return;
        }
        topIndicatorType = newType;
    }

    public String getTopIndicatorType() {
        // Guards against an empty field, although the setter already keeps it non-empty.
        return TextUtils.isEmpty(topIndicatorType) ? "" : topIndicatorType;
    }

    // Moving average
    public void setMa10(int ma10) {
        // An unchanged value leaves the flag as it is. Once raised, the flag stays up even if the
        // value returns: moving 10 to 12 and back to 10 still leaves isMvAvgChanged true.
        if (this.ma10 == ma10) {
            return;
        }
        this.ma10 = ma10;
        setMvAvgChanged(true);
    }

    public int getMa10() {
        return ma10;
    }

    public void setMa20(int ma20) {
        if (this.ma20 == ma20) {
            return;
        }
        this.ma20 = ma20;
        setMvAvgChanged(true);
    }

    public int getMa20() {
        return ma20;
    }

    public void setMa50(int ma50) {
        if (this.ma50 == ma50) {
            return;
        }
        this.ma50 = ma50;
        setMvAvgChanged(true);
    }

    public int getMa50() {
        return ma50;
    }

    public void setUseMa(boolean useMa) {
        if (this.useMa == useMa) {
            return;
        }
        this.useMa = useMa;
        setMvAvgChanged(true);
    }

    public boolean isUseMa() {
        return useMa;
    }

    public void setUseEma(boolean useEma) {
        if (this.useEma == useEma) {
            return;
        }
        this.useEma = useEma;
        setMvAvgChanged(true);
    }

    public boolean isUseEma() {
        return useEma;
    }

    private void setMvAvgChanged(boolean isMvAvgChanged) {
        this.isMvAvgChanged = isMvAvgChanged;
    }

    public boolean isMvAvgChanged() {
        return isMvAvgChanged;
    }

    // Parabolic SAR
    public void setParabolicSARStep(String sar_step) {
        // Setting the same step leaves isSarChanged as it is.
        if (TextUtils.equals(this.sar_step, sar_step)) {
            return;
        }
        this.sar_step = sar_step;
        setParabolicSARChanged(true);
    }

    public String getParabolicSARStep() {
        return sar_step;
    }

    public void setParabolicSARMaximum(String sar_maximum) {
        if (TextUtils.equals(this.sar_maximum, sar_maximum)) {
            return;
        }
        this.sar_maximum = sar_maximum;
        setParabolicSARChanged(true);
    }

    public String getParabolicSARMaximum() {
        return sar_maximum;
    }

    /**
     * Turning SAR on or off raises the same flag as changing its step or maximum.
     */
    public void setUseParabolicSAR(boolean useSar) {
        if (this.useSar == useSar) {
            return;
        }
        this.useSar = useSar;
        setParabolicSARChanged(true);
    }

    public boolean isUseParabilicSAR() {
        return useSar;
    }

    private void setParabolicSARChanged(boolean isSarChanged) {
        this.isSarChanged = isSarChanged;
    }

    public boolean isParabolicSARChanged() {
        return isSarChanged;
    }

    // -- Bottom indicators getters/setters

    // Bottom indicators type
    public void setBottomIndicatorType(String newType) {
        // Same rules as the top type: null or empty is ignored, and the default here is STOCH.
        if (TextUtils.isEmpty(newType) || newType.equals(bottomIndicatorType)) {
            return;
        }
        bottomIndicatorType = newType;
    }

    public String getBottomIndicatorType() {
        return TextUtils.isEmpty(bottomIndicatorType) ? "" : bottomIndicatorType;
    }

    // RSI settings
    public void setRsiAvgPeriod(int period) {
        // A real change raises isRsiChanged. No range check is made, so zero or negative periods
        // are stored as given.
        if (rsiAvgPeriod == period) {
            return;
        }
        rsiAvgPeriod = period;
        setRsiChanged(true);
    }

    public int getRsiAvgPeriod() {
        return rsiAvgPeriod;
    }

    public void setUseWilder(boolean useWilder) {
        if (this.useWilder == useWilder) {
            return;
        }
        this.useWilder = useWilder;
        setRsiChanged(true);
    }

    public boolean isUseWilder() {
        return useWilder;
    }

    public void setUseRsi8020(boolean useRsi8020) {
        if (this.useRsi8020 == useRsi8020) {
            return;
        }
        this.useRsi8020 = useRsi8020;
        setRsiChanged(true);
    }

    public boolean isUseRsi8020() {
        return useRsi8020;
    }

    /**
     * Private; isRsiChanged is raised only by the three RSI setters.
     */
    private void setRsiChanged(boolean isRsiChanged) {
        this.isRsiChanged = isRsiChanged;
    }

    public boolean isRsiChanged() {
        return isRsiChanged;
    }

    // Stochastic settings
    public void setStochLoopBack(int stochLoopBack) {
        // No range check; any differing int is stored and raises isStochChanged.
        if (this.stochLoopBack == stochLoopBack) {
            return;
        }
        this.stochLoopBack = stochLoopBack;
        setStochChanged(true);
    }

    public int getStochLoopBack() {
        return stochLoopBack;
    }

    public void setStochKSmoothig(int stochKSmoothig) {
        if (this.stochKSmoothig == stochKSmoothig) {
            return;
        }
        this.stochKSmoothig = stochKSmoothig;
        setStochChanged(true);
    }

    public int getStochKSmoothig() {
        return stochKSmoothig;
    }

    public void setStochDSmoothing(int stochDSmoothing) {
        if (this.stochDSmoothing == stochDSmoothing) {
            return;
        }
        this.stochDSmoothing = stochDSmoothing;
        setStochChanged(true);
    }

    public int getStochDSmoothing() {
        return stochDSmoothing;
    }

    private void setStochChanged(boolean isStochChanged) {
        this.isStochChanged = isStochChanged;
    }

    public boolean isStochChanged() {
        return isStochChanged;
    }

    // MACD settings
    public void setMacdFirstEma(int macdFirstEma) {
        // The three MACD setters store any int without checking that the first period is shorter
        // than the second.
        if (this.macdFirstEma == macdFirstEma) {
            return;
        }
        this.macdFirstEma = macdFirstEma;
        setMacdChanged(true);
    }

    public int getMacdFirstEma() {
        return macdFirstEma;
    }

    public void setMacdSecondEma(int macdSecondEma) {
        if (this.macdSecondEma == macdSecondEma) {
            return;
        }
        this.macdSecondEma = macdSecondEma;
        setMacdChanged(true);
    }

    public int getMacdSecondEma() {
        return macdSecondEma;
    }

    public void setMacdSignalLineEma(int macdSignalLineEma) {
        if (this.macdSignalLineEma == macdSignalLineEma) {
            return;
        }
        this.macdSignalLineEma = macdSignalLineEma;
        setMacdChanged(true);
    }

    public int getMacdSignalLineEma() {
        return macdSignalLineEma;
    }

    private void setMacdChanged(boolean isMacdChanged) {
        this.isMacdChanged = isMacdChanged;
    }

    public boolean isMacdChanged() {
        return isMacdChanged;
    }

    /**
     * The colour option belongs to both the stochastic and MACD views, so a real change raises
     * both of their flags.
     */
    public void setUseStochMacdColors(boolean useStochMacdColors) {
        if (this.useStochMacdColors == useStochMacdColors) {
            return;
        }
        this.useStochMacdColors = useStochMacdColors;
        setStochChanged(true);
        setMacdChanged(true);
    }

    public boolean isUseStochMacdColors() {
        return useStochMacdColors;
    }

    // ROC Momentum
    private void setROCMomentumChanegd(boolean isROCMomentumChanged) {
        this.isROCMomentumChanged = isROCMomentumChanged;
    }

    public boolean isROCMomentumChanged() {
        return isROCMomentumChanged;
    }

    public void setROCMomentumAvgPeriod(int avgPeriod) {
        if (ROCMomentumAvgPeriod == avgPeriod) {
            return;
        }
        ROCMomentumAvgPeriod = avgPeriod;
        setROCMomentumChanegd(true);
    }

    public int getROCMomentumAvgPeriod() {
        return ROCMomentumAvgPeriod;
    }

    //Positions settings
    public void setShowPositions(boolean showPositions) {
        // Plain assignment with no equality check and no flag, so nothing records that the display
        // has to change.
        this.showPositions = showPositions;
    }

    public boolean isShowPositions() {
        return showPositions;
    }

    public void setShowOrders(boolean showOrders) {
        this.showOrders = showOrders;
    }

    public boolean isShowOrders() {
        return showOrders;
    }

    public void setShowDateOpenedIcons(boolean showDateOpenedIcons) {
        this.showDateOpenedIcons = showDateOpenedIcons;
    }

    public boolean isShowDateOpenedIcons() {
        return showDateOpenedIcons;
    }

    public void setShowAmalgamatedPosition(boolean showAmalgamatedPosition){
    	this.showAmalgamatedPosition = showAmalgamatedPosition;
    }

    public boolean isShowAmalgamatedPosition(){
    	return showAmalgamatedPosition;
    }

    public boolean isUseBollingerBands() {
        return isUseBollingerBands;
    }

    public void setUseBollingerBands(boolean isUseBollingerBands) {
        // A real change raises isBollingerBandsChanged; an unchanged value returns without doing
        // anything.
        if (this.isUseBollingerBands != isUseBollingerBands) {
            this.isUseBollingerBands = isUseBollingerBands;
            setBollingerBandsChanged(true);
        }
    }

    public int getBollingerBandsPeriod() {
        return bollingerBandsPeriod;
    }

    public void setBollingerBandsPeriod(int bollingerBandsPeriod) {
        if (this.bollingerBandsPeriod != bollingerBandsPeriod) {
            this.bollingerBandsPeriod = bollingerBandsPeriod;
            setBollingerBandsChanged(true);
        }
    }

    public int getBollingerBandsDeviations() {
        return bollingerBandsDeviations;
    }

    public void setBollingerBandsDeviations(int bollingerBandsDeviations) {
        if (this.bollingerBandsDeviations != bollingerBandsDeviations) {
            this.bollingerBandsDeviations = bollingerBandsDeviations;
            setBollingerBandsChanged(true);
        }
    }

    public boolean isBollingerBandsChanged() {
        return isBollingerBandsChanged;
    }

    /**
     * Public, unlike the other flag setters, because resetChangeFlags does not clear this flag.
     */
    public void setBollingerBandsChanged(boolean isBollingerBandsChanged) {
        this.isBollingerBandsChanged = isBollingerBandsChanged;
    }

    /**
     * A null info is ignored. The first object for a chart creates that chart's inner map, and
     * this put may evict the oldest chart.
     */
    public synchronized void addChartObjectInfo(int chartId, ActiveChartObjectInfoDTO info) {
      	if (info == null) {
    		return;
    	}
       	HashMap<String, ActiveChartObjectInfoDTO> chartObjects = this.chartObjects.get(chartId);
       	if (chartObjects == null) {
       		// A LinkedHashMap keeps objects in the order they were first added, which is the order
       		// getChartObjectsInfo returns them in.
       		chartObjects = new LinkedHashMap<String, ActiveChartObjectInfoDTO>();
       		this.chartObjects.put(chartId, chartObjects);
       	}
       	// An entry with the same type and name replaces the earlier one but keeps its original
       	// position in the order.
       	chartObjects.put(createKeyForInfo(info), info);
    }

    /**
     * Does nothing when info is null or the chart is unknown; an inner map left empty stays in the
     * outer map.
     */
    public synchronized void removeChartObjectInfo(int chartId, ActiveChartObjectInfoDTO info) {
    	if (info == null) {
    		return;
    	}
       	HashMap<String, ActiveChartObjectInfoDTO> chartObjects = this.chartObjects.get(chartId);
       	if (chartObjects != null) {
       		chartObjects.remove(createKeyForInfo(info));
       	}
    }

    /**
     * Returns a new list filled under the lock, so callers can iterate it without synchronizing;
     * the DTOs themselves are shared. An unknown chart yields an empty list.
     */
    public synchronized Collection<ActiveChartObjectInfoDTO> getChartObjectsInfo(int chartId) {
   		ArrayList<ActiveChartObjectInfoDTO> res = new ArrayList<ActiveChartObjectInfoDTO>();
       	HashMap<String, ActiveChartObjectInfoDTO> chartObjects = this.chartObjects.get(chartId);
       	if (chartObjects != null) {
       		for (ActiveChartObjectInfoDTO info : chartObjects.values()) {
       			res.add(info);
       		}
       	}
    	return res;
    }

    /**
     * Drops the object info for every chart; later adds start from an empty map.
     */
    public synchronized void clearChartObjectsInfo() {
    	chartObjects.clear();
    }

    /**
     * Joins type and name with an underscore, for example type T and name N give "T_N"; a null
     * part becomes the text "null".
     */
    private static String createKeyForInfo(ActiveChartObjectInfoDTO info) {
    	return info.type + "_" + info.name;
    }
}
