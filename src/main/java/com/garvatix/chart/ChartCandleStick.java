/*
 * Renders a scrollable, zoomable price chart on a SurfaceHolder surface, with up to two indicator
 * panes, order and position labels, time markers and a cursor. Market data comes in through
 * setMarketData and updateMarket. Scrolling, zooming and cursor calls move the inclusive
 * startIndex..endIndex window under drawer_sync_object, then call refresh or rescale. Those calls
 * wake the DrawnThread through a semaphore, and the thread runs createChart. Each pass of
 * createChart snapshots the window and, when a rescale was asked for, recomputes price and
 * indicator ranges. It then feeds every visible candle to the drawer for the chart type and to the
 * overlay and indicator drawers, and finally draws borders, legends, price labels, orders and the
 * cursor. surfaceChanged must run before drawing can give a usable layout, because it fills every
 * Bounds field and computes how many candles fit.
 */
package com.garvatix.chart;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.garvatix.Log;
import com.garvatix.chart.drawer.BarDrawer;
import com.garvatix.chart.drawer.BollingerBandsIndicatorDrawer;
import com.garvatix.chart.drawer.CandleStickDrawer;
import com.garvatix.chart.drawer.ChartElementDrawerBase;
import com.garvatix.chart.drawer.DrawersHolder;
import com.garvatix.chart.drawer.ElementDrawerBase;
import com.garvatix.chart.drawer.LineDrawer;
import com.garvatix.chart.drawer.LineIndicatorDrawer;
import com.garvatix.chart.drawer.MountainDrawer;
import com.garvatix.chart.drawer.ParabolicSARIndicatorDrawer;
import com.garvatix.chart.drawer.TextPainterHelper;
import com.garvatix.chart.drawer.TwoLineIndicatorElementDrawer;
import com.garvatix.chart.objects.ActiveChartObject;
import com.garvatix.chart.objects.ActiveOrderChartObject;
import com.garvatix.chart.objects.ChartObjectCreater;
import com.garvatix.chart.objects.IOrderManager;
import com.garvatix.chart.objects.ObjectPoint;
import com.garvatix.chart.objects.PositionChartObject;
import com.garvatix.chart.timeline.SimpleTimeLineGenerator;
import com.garvatix.chart.timeline.TimeMarker;
import com.garvatix.chart.timeline.TimeMarkerLevels;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiOrderDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.TradeMarginDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.InfoOverlayData;

import java.text.Bidi;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

/**
 * One instance is the surface callback, the coordinate window passed to ActiveOrderChartObject
 * factories as ChartCandleStick.this, and the order lookup used by those objects. Price range
 * fields such as minPrice and maxPrice, the candle geometry, mainPaint and marketData come from
 * ChartCandleStickBase.
 */
public class ChartCandleStick extends ChartCandleStickBase implements SurfaceHolder.Callback, IChartWindow, IOrderManager {
    /**
     * Only the measured width of this sample string is used: defineChartAndIndicatorsSize adds 5
     * px to it to get the width of the price column on the right-hand side.
     */
    private static final String MARKET_PRISE_SIZE_OFFSET = "8.88888W";
    /**
     * Given in dip and multiplied by the device density through changeDipToPixels wherever a
     * paint's text size is set.
     */
    private static final float CHART_IND_TEXT_SIZE = 12.0f;
    /**
     * Three decimals with Locale.US, so legend values always use a dot separator whatever the
     * device locale; for example 55.5 is shown as 55.500.
     */
    private static final String TEXT_LABEL_PATTERN = "%1$.3f";
    /**
     * The two shares are ratios, not fractions of the whole height: with two indicators the main
     * chart gets 0.40 / (0.40 + 0.30 * 2) = 40% of totalHeight, and with one indicator it gets
     * 0.40 / 0.70, about 57%.
     */
    private static final float MAIN_CHART_PER = 0.40f; // share of height for the main chart
    private static final float INDICATORS_PER = 0.30f;
    private final float INDICATOR_LINE_WIDTH = 2.0f;
    /**
     * Not a constant despite its name: the constructor multiplies it by the screen density, so at
     * density 2 the spacing between legend parts is 8 px.
     */
    private float CHART_LABEL_SPACING = 4.0f;
    /**
     * Also scaled by density in the constructor. drawOrders uses it as the horizontal gap between
     * stacked order labels, and each order scroll step moves a level by this many pixels.
     */
    private float ORDER_SCROLL_OFFSET = 15;
    /**
     * Initial pane types. The constructor builds the matching drawers, and setTopIndicatorType and
     * setBottomIndicatorType replace both the type and its drawer.
     */
    private String topIndicatorType = "RSI";
    private String bottomIndicatorType = "STOCH";
    /**
     * The colour defaults below are overwritten in the constructor by theme attributes, so these
     * values matter only for fields that no attribute sets.
     */
    private int chartBGColor = Color.BLACK;
    private int chartTextColor = Color.WHITE;
    private int chartLineColor = Color.LTGRAY;
    private int chartPositiveColor = Color.GREEN;
    private int chartNegativeColor = Color.RED;
    private int chartNeutralColor = Color.argb(255, 0, 162, 229);
    private int chartHighlightColor = Color.rgb(71, 71, 71);
    private int chartCursorColor = Color.rgb(255, 213, 0);
    private int chartFillPositiveColor = Color.GREEN;
    private int chartFillNegativeColor = Color.RED;
    private int chartRSIColor = Color.YELLOW;
    private int chartROCMomentumColor = Color.YELLOW;

    /**
     * Null whenever no surface exists. refresh, rescale and updateCurrent check it, so they do
     * nothing until surfaceCreated starts a thread, and again after releaseDrawThread.
     */
    private DrawnThread thread;
    /**
     * Rebuilt by calculateArrowBounds on every surface change. drawCursorController draws the
     * arrows drawable once into each rect along the bottom strip.
     */
    private final List<Rect> arrowBounds = new ArrayList<Rect>(4);
    /**
     * 41 and 40 are dip values, turned into pixels once in the constructor.
     */
    private int cursorControllerHeight = 41;
    private int cursorControllerArrowWidth = 40;
    /**
     * While true, drawCursor uses a 2 px line and the tall caret; otherwise it uses a 1 px line
     * and the small caret, which is drawn only when indicators are shown.
     */
    private boolean cursorMoving = false;
    private Drawable arrows;
    private Drawable caret;
    private Drawable caretBig;
    private String chartPeriodText = null;
    /**
     * 8 dip candle width and 4 dip padding set the upper zoom limit: setZoomEffect snaps back to
     * these values whenever a zoom would make candles at least this wide.
     */
    private float origCandleWidthInPixels = 0;
    private float origCandlePaddingInPixels = 0;

    /**
     * RSI and stochastic always use a fixed 0..100 range, so their scale is simply the pane height
     * divided by 100.
     */
    private final float minRsi = 0;
    private final float maxRsi = 100;
    private final float minStoch = 0;
    private final float maxStoch = 100;
    /**
     * calculateIndicatorsScale rewrites the MACD range on each rescale as a symmetric -max..+max
     * around zero, where max is the largest absolute MACD, signal or histogram value.
     */
    private float minMACD = 0;
    private float maxMACD = 0;
    private float minROCMomentum = 0;
    private float maxROCMomentum = 0;
    /**
     * -1 means no visible order. refreshOrdersScale rebuilds both values from orderObjects, and
     * calculateIndicatorsScale reads them only when they are positive.
     */
    private float minOrdersPrice = -1;
    private float maxOrdersPrice = -1;
    /**
     * When set, the price range is widened to include the highest or lowest visible order, but
     * only while the indicator panes are hidden.
     */
    private boolean scaleToOrderMax = false;
    private boolean scaleToOrderMin = false;
    /**
     * Pixels per price unit in the main chart, set to mainChartBounds height / (maxPrice -
     * minPrice).
     */
    private float mainChartScale = 0;
    private float rsiScale = 0;
    private float stochScale = 0;
    private float macdScale = 0;
    private float ROCMomentumScale = 0;

    /**
     * May be null when the type is "Off", "trade_buttons" or unknown; initIndicatorDrawer,
     * drawIndicatorElement and the flush calls all skip a null drawer.
     */
    private ElementDrawerBase topIndicatorDrawer;
    private ElementDrawerBase bottomIndicatorDrawer;
    private final TextPainterHelper textPainter;
    /**
     * How many candles fit across the main chart at the current candle width; the scroll and zoom
     * code keeps the window this long whenever enough data exists.
     */
    private int numberOfCandles = 0;
    /**
     * Set in surfaceChanged from the orientation, true in portrait. It reserves the cursor
     * controller strip, enables the indicator panes and makes the main chart share its height.
     */
    private boolean showIndicators = false;
    /**
     * Set by resetOrderScroll. On the next draw, drawOrders sets scrollX to 0 for every order that
     * starts a new level, and the draw thread clears the flag after createChart.
     */
    private boolean resetOrders = false;
    /**
     * All Bounds below are filled by defineChartAndIndicatorsSize: the main chart, its time legend
     * row, the two indicator panes with their legend rows, and the price column.
     */
    private final Bounds mainChartBounds = new Bounds();
    private final Bounds mainChartTxtBounds = new Bounds();
    private final Bounds topIndicatorBounds = new Bounds();
    private final Bounds topIndicatorTxtBounds = new Bounds();
    private final Bounds bottomIndicatorBounds = new Bounds();
    private final Bounds bottomIndicatorTxtBounds = new Bounds();
    private final Bounds mainChartPriceMarkerLineBounds = new Bounds();
    private final Bounds topIndicatorMarkerLineBounds = new Bounds();
    private final Bounds bottomIndicatorMarkerLineBounds = new Bounds();

    /**
     * Guards startIndex, endIndex, cursorPosition and the marketData reference, which UI-thread
     * callers change while the draw thread reads them at the start of createChart.
     */
    private final Object drawer_sync_object = new Object();
    /**
     * The full surface size. It stays empty until surfaceChanged, and while it is empty
     * createChartImage returns null.
     */
    private Rect rect = new Rect();
    /**
     * Inclusive visible window over marketData. setStartIndex only clamps below 0 and setEndIndex
     * only clamps above the last index, so callers set one end and derive the other.
     */
    private int startIndex = 0;
    private int endIndex = 0;
    /**
     * -1 until market data arrives; setMarketData and updateMarket set it to the last or first
     * candle.
     */
    private int cursorPosition = -1;

    /**
     * applySettingsChange sets it to false. While it is false and a current price exists,
     * isForcePriceUpdate makes the draw thread push the current price before each pending redraw.
     */
    private boolean isChartAlreadyCreated = false;

    private IChartScrollListener chartScrollListener;
    private float deviceDensity = 1;

    private final DrawersHolder drawers;

    private final Paint chartHighLight = new Paint();
    private final ArrayList<TimeMarker> markers = new ArrayList<TimeMarker>();
    /**
     * updateBaseLevel sets it to the level of the last marker it leaves visible. updateText then
     * draws a marker bold when marker.isBold(baseLevel) holds.
     */
    private TimeMarkerLevels baseLevel = TimeMarkerLevels.MIN_1;
    private final Paint baseMarkerPaint = new Paint();
    private final Paint boldMarkerPaint = new Paint();
    private final Paint lineMarkerPaint = new Paint();
    private final Paint currentPricePaint = new Paint();
    private final Paint priceLabelPaint = new Paint();

    /**
     * Last streamed close from updateMarket; 0 means no tick has arrived yet. The direction holds
     * the sign of close minus open for the current candle.
     */
    private float currentPrice = 0;
    private int currentPriceDirection = 0;

    /**
     * Target pixel spacing between price labels (40 dip). For example, a 320 px main chart gives
     * round(320 / 40) = 8 approximate labels.
     */
    private final float labelInterval; // based on height
    /**
     * Rebuilt by calculatePriceLabels on each rescale. drawPriceLabels draws one marker and text
     * for each value.
     */
    private final List<Float> priceLabels = new ArrayList<Float>();

    /**
     * While true, scrolling, cursor moves and zoom checks are refused, ranges are not recalculated
     * during draws, the window does not follow new data and no current price line is drawn.
     */
    private boolean designedMode = false;
    /**
     * A concurrent map, so the draw thread can iterate values in drawObjects while attachObject,
     * removeObject and clearObjects run on other threads.
     */
    private final Map<String, ActiveChartObject> objects = new ConcurrentHashMap<String, ActiveChartObject>();
    /**
     * Every compound access is wrapped in synchronized(orderObjects). addPositions and addOrders
     * keep the list sorted by OrderObjectComparator: type first, then price.
     */
    private final List<ActiveOrderChartObject> orderObjects = new ArrayList<ActiveOrderChartObject>();
    /**
     * One object built from all positions together; getOrdersObjectForCurrentSettings shows it in
     * place of the individual positions when the settings ask for an amalgamated position.
     */
    private ActiveOrderChartObject amalgamatedPosChartObject;
    private IOrderControlsListener orderZoomListener = null;
    /**
     * Highest label level that drawOrders assigned on the last draw; the public scroll methods
     * walk levels 0 to this value. It is -1 when no order was visible.
     */
    private int maxOrderLevel = 0;

    /**
     * Counts of orders below and above the data-only price range, taken before any order scaling
     * widens it; getMin and getMaxHiddenOrdersOfBounds report them.
     */
    private OrdersOutOfBounds hiddenOrdersOfBounds = new OrdersOutOfBounds(0, 0);
    private final Context context;

    public void setCurrentPriceChangedListener(ICurrentPriceChanged listener) {
        this.priceChangedListener = listener;
    }

    public void setChartScrollListener(IChartScrollListener listener) {
        this.chartScrollListener = listener;
    }

    public void setOrderZoomListener(IOrderControlsListener listener) {
        this.orderZoomListener = listener;
    }

    private void notifyChartScrolled() {
        // The listener is copied to a local, so a concurrent release() that nulls the field cannot
        // cause a null call between the check and the call.
        IChartScrollListener listener = this.chartScrollListener;
        if (listener != null) {
            listener.chartScrolled(this, this.getStartIndex(), this.getEndIndex());
        }
    }

    public void setScaleToOrderMin(boolean scale) {
        // Once both order-scaling flags are off, resetOrderScroll makes the next draw put order
        // labels back at their unscrolled positions; rescale then recomputes the price range
        // without or with the orders.
        this.scaleToOrderMin = scale;
        if (!scaleToOrderMin && !scaleToOrderMax) {
            resetOrderScroll();
        }
        rescale();
    }

    public boolean isScaleToOrderMin() {
        return scaleToOrderMin;
    }

    public void setScaleToOrderMax(boolean scale) {
        // Mirrors setScaleToOrderMin for the upper bound.
        this.scaleToOrderMax = scale;
        if (!scaleToOrderMin && !scaleToOrderMax) {
            resetOrderScroll();
        }
        rescale();
    }

    public boolean isScaleToOrderMax() {
        return scaleToOrderMax;
    }

    public void scrollOrdersLeft() {
        // Walks every level assigned on the last draw. scrollOrdersLeft(int) moves a level only
        // when canLeftScroll says its last label still reaches past the right margin.
        for (int i = 0; i <= maxOrderLevel; i++) {
            scrollOrdersLeft(i);
        }
    }

    public void scrollOrdersRight() {
        for (int i = 0; i <= maxOrderLevel; i++) {
            scrollOrdersRight(i);
        }
    }

    public ChartCandleStick(Context context) {
        // Uses density 1, so dip sizes equal pixels, and sets square stroke caps on the shared
        // mainPaint after the main constructor has run.
        this(context, 1f);
        mainPaint.setStrokeCap(Paint.Cap.SQUARE);
    }

    public ChartCandleStick(Context context, float screenDensity) {
        // Converts the dip-based sizes to pixels, registers one drawer per chart type and overlay,
        // reads colours from three theme attribute sets, and builds the indicator drawers and
        // paints from those colours.
        super(screenDensity);
        this.context = context;
        this.deviceDensity = screenDensity;

        // The int casts truncate: at density 1.5 the 41 dip controller becomes 61 px, not 61.5.
        cursorControllerHeight = (int) (cursorControllerHeight * screenDensity);
        cursorControllerArrowWidth = (int) (cursorControllerArrowWidth * screenDensity);
        ORDER_SCROLL_OFFSET *= screenDensity;

        origCandleWidthInPixels = 8.0f * screenDensity;
        origCandlePaddingInPixels = 4.0f * screenDensity;
        CHART_LABEL_SPACING *= screenDensity;

        // labelInterval is final and is set only here, from the density.
        labelInterval = 40.0f * screenDensity;

        // drawer keys: 1 candle, 2 bar, 3 line, 4 mountain,
        // -1/-2/-3 moving averages 50/20/10, -7 Bollinger bands, -8 parabolic SAR
        drawers = new DrawersHolder();
        // Each moving-average key gets its own LineIndicatorDrawer instance, so the colour set for
        // one average does not change the others.
        drawers.add(2, new BarDrawer());
        drawers.add(3, new LineDrawer());
        drawers.add(1, new CandleStickDrawer());
        drawers.add(4, new MountainDrawer(this));
        drawers.add(-7, new BollingerBandsIndicatorDrawer());
        drawers.add(-3, new LineIndicatorDrawer());
        drawers.add(-2, new LineIndicatorDrawer());
        drawers.add(-1, new LineIndicatorDrawer());
        drawers.add(-8, new ParabolicSARIndicatorDrawer());

        // Only this first attribute block is guarded against null; when it is skipped, arrows,
        // caret and caretBig stay unset and the field colour defaults remain.
        TypedArray array = context.obtainStyledAttributes(R.styleable.CandleChartAttrs);

        if (array != null) {
            arrows = array.getDrawable(R.styleable.CandleChartAttrs_chart_arrows);
            chartLineColor = array.getColor(R.styleable.CandleChartAttrs_chart_line_color, Color.LTGRAY);
            chartPositiveColor = array.getColor(R.styleable.CandleChartAttrs_chart_positive_color, Color.GREEN);
            chartNegativeColor = array.getColor(R.styleable.CandleChartAttrs_chart_negative_color, Color.RED);
            chartNeutralColor = array.getColor(R.styleable.CandleChartAttrs_chart_neutral_color, Color.argb(255, 0, 162, 229));
            chartHighlightColor = array.getColor(R.styleable.CandleChartAttrs_chart_hightlight_color,
                    Color.rgb(71, 71, 71));
            chartCursorColor = array.getColor(R.styleable.CandleChartAttrs_chart_cursor_color, Color.rgb(255, 255, 255));
            chartFillNegativeColor = array.getColor(R.styleable.CandleChartAttrs_chart_fill_negative_color, Color.RED);
            chartFillPositiveColor = array.getColor(R.styleable.CandleChartAttrs_chart_fill_positive_color, Color.GREEN);

            // The 50/20/10 period colours are tied to keys -1/-2/-3, matching the keys createChart
            // uses when drawing ma50, ma20 and ma10.
            drawers.get(-1).setStrokeColor(
                    array.getColor(R.styleable.CandleChartAttrs_chart_ma_50_color, Color.argb(255, 147, 39, 143)));
            drawers.get(-2).setStrokeColor(
                    array.getColor(R.styleable.CandleChartAttrs_chart_ma_20_color, Color.argb(255, 96, 255, 255)));
            drawers.get(-3).setStrokeColor(
                    array.getColor(R.styleable.CandleChartAttrs_chart_ma_10_color, Color.argb(255, 247, 147, 30)));

            drawers.get(-7).setStrokeColor(
                    array.getColor(R.styleable.CandleChartAttrs_chart_bb_color, Color.BLACK));

            baseMarkerPaint.setColor(array.getColor(R.styleable.CandleChartAttrs_chart_base_marker_color,
                    Color.rgb(155, 155, 155)));
            baseMarkerPaint.setAntiAlias(true);
            baseMarkerPaint.setTextSize(changeDipToPixels(CHART_IND_TEXT_SIZE));

            boldMarkerPaint.setColor(array.getColor(R.styleable.CandleChartAttrs_chart_bold_marker_color,
                    Color.rgb(255, 213, 0)));
            boldMarkerPaint.setAntiAlias(true);
            boldMarkerPaint.setTextSize(changeDipToPixels(CHART_IND_TEXT_SIZE));
            boldMarkerPaint.setTypeface(Typeface.DEFAULT_BOLD);

            chartRSIColor = array.getColor(R.styleable.CandleChartAttrs_chart_rsi_color, Color.YELLOW);
            chartROCMomentumColor = array.getColor(R.styleable.CandleChartAttrs_chart_roc_momentum_color, Color.YELLOW);

            caret = array.getDrawable(R.styleable.CandleChartAttrs_cursor_caret);
            caretBig = array.getDrawable(R.styleable.CandleChartAttrs_cursor_caret_bigger);

            array.recycle();
        }
        // Background colour and text colour come from separate attribute sets; each TypedArray is
        // recycled as soon as it has been read.
        array = context.obtainStyledAttributes(R.styleable.Background);
        this.chartBGColor = array.getColor(R.styleable.Background_background_color, Color.BLACK);
        array.recycle();

        array = context.obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        this.chartTextColor = array.getColor(R.styleable.TradeStyledAttrs_labelColor, Color.WHITE);
        ((MountainDrawer) this.drawers.get(4)).setPositiveColor(array.getColor(
                R.styleable.TradeStyledAttrs_quotePositiveColor, Color.GREEN));
        ((MountainDrawer) this.drawers.get(4)).setNegativeColor(array.getColor(
                R.styleable.TradeStyledAttrs_quoteNegativeColor, Color.RED));
        array.recycle();

        ((BarDrawer) drawers.get(2)).setElementPositiveColor(chartPositiveColor);
        ((BarDrawer) drawers.get(2)).setElementNegativeColor(chartNegativeColor);
        ((BarDrawer) drawers.get(2)).setElementNeutralColor(chartNeutralColor);
        ((BarDrawer) drawers.get(1)).setElementPositiveColor(chartPositiveColor);
        ((BarDrawer) drawers.get(1)).setElementNegativeColor(chartNegativeColor);
        ((BarDrawer) drawers.get(1)).setElementNeutralColor(chartNeutralColor);

        // The line and mountain chart types stroke with chartLineColor; candle and bar drawers
        // instead use the positive, negative and neutral colours set just above.
        drawers.get(3).setStrokeColor(chartLineColor);
        drawers.get(4).setStrokeColor(chartLineColor);

        chartHighLight.setColor(chartHighlightColor);

        // Created only after every colour field has been read, because createIndicatorDrawer
        // copies the current colour values into the new drawer.
        topIndicatorDrawer = createIndicatorDrawer(topIndicatorType);
        bottomIndicatorDrawer = createIndicatorDrawer(bottomIndicatorType);

        // Shared for all legend text. Each draw method calls resetText before adding parts, so
        // text from one pane never leaks into the next.
        textPainter = new TextPainterHelper();
        textPainter.setDefaultTextColor(chartTextColor);
        textPainter.setAntiAlias();
        textPainter.setTextSize(changeDipToPixels(CHART_IND_TEXT_SIZE));
        textPainter.setElementSpacing(CHART_LABEL_SPACING);

        lineMarkerPaint.setColor(chartTextColor);
        // Dash pattern of 1 px drawn and 2 px gap, giving the dotted horizontal line drawn at the
        // current price.
        DashPathEffect pathEffect = new DashPathEffect(new float[] { 1, 2 }, 0);
        currentPricePaint.setStyle(Paint.Style.STROKE);
        currentPricePaint.setPathEffect(pathEffect);
        currentPricePaint.setColor(Color.WHITE);
        // Right-aligned text: drawPriceLabel passes the right edge as x, which places the text's
        // left edge just after the tick mark.
        priceLabelPaint.setTextAlign(Paint.Align.RIGHT);
        priceLabelPaint.setAntiAlias(true);
        priceLabelPaint.setTextSize(changeDipToPixels(CHART_IND_TEXT_SIZE));

    }

    public boolean isDesignedMode() {
        return designedMode;
    }

    public void setDesigneMode(boolean designedMode) {
        // Only leaving design mode triggers a rescale, so ranges frozen while designing are
        // recomputed for the current window.
        this.designedMode = designedMode;
        if (!this.designedMode) {
            rescale();
        }
    }

    private ElementDrawerBase createIndicatorDrawer(String indicatorType) {
        // MACD and stochastic share the same two-line drawer setup, and RSI and ROC momentum share
        // a single-line drawer. Any other type, including "Off" and "trade_buttons", gets null, so
        // that pane draws nothing.
        if (Indicators.MACD_IND.equals(indicatorType)) {

            TwoLineIndicatorElementDrawer mdrawer = new TwoLineIndicatorElementDrawer();
            mdrawer.setPositiveColor(chartPositiveColor);
            mdrawer.setNegativeColor(chartNegativeColor);
            mdrawer.setHistogramColor(chartTextColor);
            mdrawer.setFillPositiveColor(chartFillPositiveColor);
            mdrawer.setFillNegativeColor(chartFillNegativeColor);
            return mdrawer;
        }
        else if (Indicators.STOCH_IND.equals(indicatorType)) {
            TwoLineIndicatorElementDrawer sdrawer = new TwoLineIndicatorElementDrawer();

            sdrawer.setPositiveColor(chartPositiveColor);
            sdrawer.setNegativeColor(chartNegativeColor);
            sdrawer.setHistogramColor(chartTextColor);
            sdrawer.setFillPositiveColor(chartFillPositiveColor);
            sdrawer.setFillNegativeColor(chartFillNegativeColor);
            return sdrawer;
        }
        else if (Indicators.RSI_IND.equals(indicatorType)) {
            LineIndicatorDrawer rdrawer = new LineIndicatorDrawer();
            rdrawer.setStrokeColor(chartRSIColor);
            return rdrawer;
        }
        else if (Indicators.ROC_MOMENTUM_IND.equals(indicatorType)) {

            LineIndicatorDrawer rocDrawer = new LineIndicatorDrawer();
            rocDrawer.setStrokeColor(chartROCMomentumColor);
            return rocDrawer;
        }

        else {
            return null;
        }
    }

    public boolean isChartAlreadyCreated() {
        return this.isChartAlreadyCreated;
    }

    // This method will check if you need zoom to out or not
    public boolean isZoomRequired(float scale) {

        // Design mode never asks for a zoom.
        if (this.designedMode) {
            return false;
        }

        // A scale of 1 or less is a zoom-out request. It is needed unless the window already
        // covers every candle from index 0 to the last one.
        if (scale <= 1.0f) {

            if (getStartIndex() <= 0 && getEndIndex() >= marketData.getTotalPriceCount() - 1) {
                return false;
            }

            return true;
        }

        // A zoom-in request is needed only while candles are narrower than the original 8 dip
        // width; at that width no further zoom-in is possible.
        if (this.candleWidthInPixels < this.origCandleWidthInPixels) {
            return true;
        }

        return false;

    }

    // Scale = 2(zoom in)
    // Scale = .5 (zoom out)
    public void setZoomEffect(float scale) {

        // A scale above 1 widens candles and a scale below 1 narrows them; afterwards the window
        // is recentred around the old one.
        float newCandleWidth = this.candleWidthInPixels * scale;
        int coordinateSpaceWidth = (int) this.mainChartBounds.getWidth();

        // Any zoom that reaches the original width snaps width and padding back to their original
        // values instead of growing past them.
        if (newCandleWidth >= this.origCandleWidthInPixels) {
            Log.chart(TAG,
                    "Candle width is getting more than original candle width. Reset to original candle width");
            this.candleWidthInPixels = this.origCandleWidthInPixels;
            this.candlePaddingInPixels = this.origCandlePaddingInPixels;

        }

        else {
            float newCandlePaddingInPixels = this.candlePaddingInPixels * scale;

            int totalNumberOfCandles = marketData.getTotalPriceCount();

            // Uses the current padding, not the new one, to measure the space candles may share
            // when all of them are stretched across the chart.
            float availableChartSpace = coordinateSpaceWidth - (2.0f * this.candlePaddingInPixels);

            // Same formula as calculateNumberOfCandles, applied to the proposed width and padding.
            int numberOfCandlesForZoom = (int) Math.floor((coordinateSpaceWidth - 2.0f * newCandlePaddingInPixels)
                    / (newCandleWidth + newCandlePaddingInPixels));

            // More candles would fit than the market has: stretch all candles over the available space
            if ((numberOfCandlesForZoom > totalNumberOfCandles)
                    && (availableChartSpace / totalNumberOfCandles <= (this.origCandleWidthInPixels + this.origCandlePaddingInPixels))) {
                // Adjust newcandle scale
                Log.chart(TAG,
                        "Adjust zoom in scale to fit into the area: Previous scale : " + scale);
                // The scale is recomputed so that every candle fills the chart. For example, 496
                // px available for 50 candles is 9.92 px per candle; with current width 4 and
                // padding 2 the adjusted scale is 9.92 / 6, about 1.65, giving a width of about
                // 6.6 and a padding of about 3.3.
                float adjustedScale = (availableChartSpace / totalNumberOfCandles)
                        / (this.candleWidthInPixels + this.candlePaddingInPixels);
                Log.chart(TAG, "Adjusted  scale : " + adjustedScale);
                newCandlePaddingInPixels = adjustedScale * this.candlePaddingInPixels;
                newCandleWidth = adjustedScale * this.candleWidthInPixels;
                this.candlePaddingInPixels = newCandlePaddingInPixels;
                this.candleWidthInPixels = newCandleWidth;
                int adjustedNumberOfCandles = (int) Math
                        .floor(((coordinateSpaceWidth - (2.0f * newCandlePaddingInPixels))
                                / (newCandleWidth + newCandlePaddingInPixels)));
                // Only logs when the stretched geometry does not give exactly one slot per candle;
                // the geometry is kept either way.
                if (adjustedNumberOfCandles != totalNumberOfCandles) {
                    Log.chart(TAG,
                            "Weird something is wrong. Calculated candles : " + adjustedNumberOfCandles + " Total candles " + totalNumberOfCandles);

                }

            }
            else {
                // Normal case: the proposed width and padding are accepted as they are.
                this.candlePaddingInPixels = newCandlePaddingInPixels;
                this.candleWidthInPixels = newCandleWidth;

            }

        }

        // The order matters: the new candle count drives setCandlesAfterZoom, marker visibility
        // depends on the new candle step, and rescale recomputes ranges for the new window.
        calculateNumberOfCandles(coordinateSpaceWidth);
        adjustCursorPosition(1.0f);
        setCandlesAfterZoom();
        updateBaseLevel();
        rescale();
    }

    /**
     * Grows or shrinks the window to numberOfCandles around the old one, splitting the change
     * between both ends.
     */
    private void setCandlesAfterZoom() {

        Log.chart(TAG,
                "Before zoom effect number of candles: " + (getEndIndex() - getStartIndex() + 1) + " New number of candles :" + this.numberOfCandles + " Start index : " + getStartIndex()
                        + " End index : " + getEndIndex());

        synchronized (drawer_sync_object) {
            // The window grows: start moves back by half the change (rounded up), and end takes
            // whatever start could not absorb. With window 20..39 and 25 candles: delta 5, half 3,
            // start 17, end 39 + 5 - 3 = 41. With start 1, start clamps to 0, having moved only 1,
            // so end becomes 39 + 5 - 1 = 43 before setEndIndex caps it.
            if (this.numberOfCandles > (getEndIndex() - getStartIndex() + 1)) { // Zoom in event
                int deltaCandles = (this.numberOfCandles - (getEndIndex() - getStartIndex() + 1));

                int halfDeltaCandles = (deltaCandles + 1) / 2;
                Log.chart(TAG, "Candles to add : " + deltaCandles + " half candles :" + halfDeltaCandles);

                int prevStartIndex = getStartIndex();

                setStartIndex(getStartIndex() - halfDeltaCandles);
                setEndIndex(getEndIndex() + deltaCandles - (prevStartIndex - getStartIndex()));
                Log.chart(TAG, "Zoom in: Delta candles = " + deltaCandles + "Start index = "
                        + getStartIndex() + "End index =" + getEndIndex());

            }
            else if (this.numberOfCandles < (getEndIndex() - getStartIndex() + 1)) { // Zoom out
                                                                                   // event
                int deltaCandels = (getEndIndex() - getStartIndex() + 1) - this.numberOfCandles;

                // Rounding up means that for an odd delta the end gives up the larger half.
                int halfDeltaCandels = (deltaCandels + 1) / 2; // +1 is added for
                // odd number.
                Log.chart(TAG, "Candles to remove:" + deltaCandels + " half candles:" + halfDeltaCandels);
                int prevEndIndex = getEndIndex();
                // If the window shows the latest candle, end stays pinned there and start absorbs
                // the whole change. Otherwise end moves back by half. For window 0..39 shrinking
                // to 30 candles: delta 10, half 5, end 34, start 0 + 10 - 5 = 5.
                if (getEndIndex() != marketData.getPriceCount() - 1) {
                    setEndIndex(getEndIndex() - halfDeltaCandels);

                }

                setStartIndex(getStartIndex() + deltaCandels - (prevEndIndex - getEndIndex()));
                // The cursor may now lie outside the shrunken window, so it is clamped and moved
                // off empty candles.
                adjustCursorPosition(1.0f); // 1 is for not zero cursor position.
                Log.chart(TAG, " Zoom out: Delta candles = " + deltaCandels + "Start index = "
                        + getStartIndex() + "End index =" + getEndIndex() + "Cursor position: " + this.cursorPosition);

            }
        }

        // Listeners are notified outside the lock, so a listener calling back into the chart
        // cannot block the draw thread's snapshot.
        notifyChartScrolled();
        Log.chart(TAG, "After zoom effect number of candles: " + (getEndIndex() - getStartIndex() + 1));
    }

    @Override
    public MarketDetail getCurrentPrice() {
        // Returns null rather than touching an empty price list.
        if (marketData != null && marketData.getPriceCount() > 0) {
            return marketData.getCurrentPrice();
        }
        else {
            return null;
        }
    }

    public MarketDetail getCursorPrice() {
        return marketData.getPrice(this.cursorPosition);
    }

    public MovingAverage.MovingAvg getMovingAverage() {
        // Moving averages and Bollinger bands are indexed by count of non-empty candles, so the
        // cursor's raw index is converted first.
        return marketData.getMa( marketData.getNotEmptyCandlesBeforePosition(this.cursorPosition));
    }
    
    public BollingerBands.Bollingers getBollingerBands() {
        return marketData.getBollingers( marketData.getNotEmptyCandlesBeforePosition(this.cursorPosition));
    }

    private void calculateNumberOfCandles(float coordinateSpaceWidth) {
        Log.chart(TAG, "Previous number of candles : " + this.numberOfCandles);
        // floor((width - 2 * padding) / (candleWidth + padding)): for 600 px, width 8 and padding
        // 4 this gives floor(592 / 12) = 49 candles.
        this.numberOfCandles = (int) Math.floor((coordinateSpaceWidth - (2.0f * this.candlePaddingInPixels))
                / (this.candleWidthInPixels + this.candlePaddingInPixels));

        Log.chart(TAG, "Calculate number of candles : " + this.numberOfCandles + " Width = " + coordinateSpaceWidth + " Candle Width : " + this.candleWidthInPixels
                + " Candle padding : " + this.candlePaddingInPixels);
    }

    private int getNumberOfCandlesInWidth(float width) {
        // Rounds up, so any partial candle step counts: 30 px with a 12 px step gives 3 candles.
        // The sign of the width is dropped; callers apply the direction.
        int candles = (int) Math.ceil(Math.abs(width) / (this.candleWidthInPixels + this.candlePaddingInPixels));
        return candles;
    }

    public float getTouchToleranceX() {
        return this.candleWidthInPixels;
    }

    public int moveCursorTo(float x, float direction) {
        // The direction passed on decides which way adjustCursorPosition searches when the touched
        // candle is empty. The return value is the final index even when design mode blocked the
        // move.
        if (!this.designedMode) {
            // shift one candle to the left of the touched index
            this.cursorPosition = translateScreenToIndex(x) - 1;
            adjustCursorPosition(direction);
            refresh();
        }
        return this.cursorPosition;
    }

    private void adjustCursorPosition(float direction) {
        // First clamps the cursor into the current window, then, if that candle is empty, walks in
        // the given direction until it finds a non-empty one. If the walk leaves the window or the
        // data without finding one, the cursor stays on the empty candle.
        this.cursorPosition = this.cursorPosition < getStartIndex() ? getStartIndex()
                : this.cursorPosition > getEndIndex() ? getEndIndex() : this.cursorPosition;
        MarketDetail price = marketData.getPrice(this.cursorPosition);
        // Any negative direction searches toward older candles; zero or positive searches toward
        // newer ones.
        int dir = direction < 0 ? -1 : 1;
        if (price.getIsEmptyCandle()) {

            for (int i = this.cursorPosition; i >= 0 && i < marketData.getTotalPriceCount()
                    && i <= getEndIndex() && i >= getStartIndex(); i += dir) {
                if (!marketData.getPrice(i).getIsEmptyCandle()) {
                    Log.chart(TAG,
                            "AdjustCursorPosition:Candles to move left : Cursor position " + this.cursorPosition);
                    this.cursorPosition = i;
                    break;
                }
            }
        }
    }

    private float changeDipToPixels(float dip) {
        // Plain density scaling: 12 dip at density 2 gives 24 px.
        return this.deviceDensity * dip;
    }

    private void setStartIndex(int startIndex) {
        // Only the lower bound is enforced here; callers derive start from an end index that
        // setEndIndex has already capped.
        this.startIndex = startIndex < 0 ? 0 : startIndex;
    }

    @Override
    public int getStartIndex() {
        return this.startIndex;
    }

    private void setEndIndex(int endIndex) {

        // Caps at the last index of the full price list, which includes generated candles, so a
        // negative count is not special-cased.
        this.endIndex = endIndex > marketData.getTotalPriceCount() - 1 ? marketData.getTotalPriceCount() - 1
                : endIndex;
    }

    @Override
    public int getEndIndex() {
        return this.endIndex;
    }

    /**
     * A negative width moves the window toward newer candles, and a positive one toward older
     * candles, by whole candle steps.
     */
    public void scrollHorizontal(final float width) {
        if (this.designedMode) {
            Log.chart(TAG, "request scrolling, but designed mode is on - returning");
            return;
        }

        Log.chart(TAG, "Current index : Start=" + getStartIndex() + " End=" + getEndIndex() + " marketLastIndex=" + (marketData.getTotalPriceCount() - 1));

        int candlesTillIndex = 0;
        if (width < 0) {
            candlesTillIndex = getNumberOfCandlesInWidth(width);
        }
        else {
            candlesTillIndex = (getNumberOfCandlesInWidth(width)) * (-1);
        }

        synchronized (drawer_sync_object) {
            // End is kept at least numberOfCandles - 1, so the derived start never drops below 0,
            // and setEndIndex caps it at the last candle. Start is always derived from end, so the
            // window length stays fixed. For example, with a 12 px step, width -30 moves 3 candles
            // forward, and at the last candle end stays put.
            setEndIndex(getEndIndex() + candlesTillIndex < this.numberOfCandles - 1 ? this.numberOfCandles - 1
                    : getEndIndex() + candlesTillIndex);

            setStartIndex(getEndIndex() - (this.numberOfCandles - 1));
        }
        Log.chart(TAG, "After Scroll left Index: Candle to scroll: " + candlesTillIndex + "index : Start = "
                + getStartIndex() + "End : = " + getEndIndex() + " Cursor position: "
                + this.cursorPosition);
        Log.chart(TAG, "Visible bars count: " + getVisibleBarsCount());
        // Passing the scroll width makes the empty-candle search follow the scroll direction.
        adjustCursorPosition(width);
        rescale();
        notifyChartScrolled();
    }

    public void restoreScroll() {
        synchronized (drawer_sync_object) {
            // Jumps to the newest candle: end is set first because start and the cursor are
            // derived from it.
            setEndIndex(marketData.getPriceCount() - 1);
            setStartIndex(getEndIndex() - (this.numberOfCandles - 1));
            setCursorPosition(getEndIndex());
        }
        rescale();
        notifyChartScrolled();
    }

    public void refresh() {
        // refresh only redraws with the existing scales; rescale also makes the next draw
        // recompute the price and indicator ranges.
        if (this.thread != null) {
            this.thread.redraw();
        }
    }

    private void rescale() {
        if (this.thread != null) {
            this.thread.rescale();
        }
    }

    private void updateCurrent() {
        // Only flags the thread; the price is pushed on the thread's next loop pass, since this
        // call does not wake it.
        if (this.thread != null) {
            this.thread.updateCurrent();
        }
    }

    /**
     * Draws the period label, the time axis ticks and markers under the main chart, and the
     * indicator legends for the candle under the cursor.
     */
    private void updateText(Canvas canvas) {
        this.textPainter.resetText();
        Paint.FontMetrics metrics = this.textPainter.getFontMetrics();
        float text_h = this.textPainter.getFontSpacing();

        // Indicator arrays are indexed by non-empty candle count, so empty candles before the
        // cursor are subtracted.
        int curPos = this.cursorPosition - marketData.getEmptyCandlesBeforePosition(this.cursorPosition);
        Log.chart(TAG, "Original cursor position"+this.cursorPosition+" CurPos "+curPos);
        String periodText;
        // A market id of 0 or less gets no period label. An explicit chartPeriodText takes
        // priority over the data's period name.
        if (marketData.getMarketId() > 0) {
            periodText = this.chartPeriodText == null || this.chartPeriodText.length() == 0 ? marketData.getPeriod().toString()
                    : this.chartPeriodText;
        }
        else {
            periodText = "";
        }

        this.textPainter.resetText();
        this.textPainter.addTextPart(periodText).drawText(canvas, 0, text_h - metrics.descent);

        highLight(canvas, this.mainChartTxtBounds);

        float yStart = this.mainChartTxtBounds.getY1();
        canvas.save();
        float offsetDiff = (candlePaddingInPixels + candleWidthInPixels);
        // Translates the canvas so positions can be given as absolute candle index times the step.
        // With step 12, width 8 and startIndex 10: offsetX = -120 + 12 - 4 = -112, so index 10
        // lands at x 8, the middle of the first slot.
        float offsetX = (-offsetDiff * startIndex + offsetDiff - candleWidthInPixels / 2.0f);
        canvas.translate(offsetX, 0);
        int curOffsetX = 0;
        Rect textBounds = new Rect();

        float baseY = this.mainChartTxtBounds.getY2() - 2;

        // lineMarkerPaint is borrowed for tick colour and restored afterwards, because
        // drawPriceLine draws the price column line with its normal colour.
        int oldLinePaintColor = lineMarkerPaint.getColor();
        lineMarkerPaint.setColor(baseMarkerPaint.getColor());
        for (int i = 0; i < marketData.getTotalPriceCount(); i++) {
            int curX = (int) ((float) i * offsetDiff);
            // One 4 px tick per candle, skipped when it would be within 5 px of the previous tick,
            // so very narrow candles do not smear the axis. Ticks stop at the right edge of the
            // legend row.
            if (curX - curOffsetX > 4 && curX + offsetX < this.mainChartTxtBounds.x2) {
                curOffsetX = curX;

                canvas.drawLine((float) curX, yStart, curX, yStart + 4, lineMarkerPaint);
            }

        }
        lineMarkerPaint.setColor(oldLinePaintColor);

        for (TimeMarker marker : markers) {
            // Whether a marker is bold depends on the base level picked by updateBaseLevel, not on
            // the marker alone.
            Paint pMarker = marker.isBold(baseLevel) ? boldMarkerPaint : baseMarkerPaint;
            ChartUtils.getTextBounds(marker.text, pMarker, textBounds, (float) marker.position * offsetDiff, true, 0);

            // updateBaseLevel's overlap test decides visibility; markers whose text would run past
            // the price column are also left out.
            if (marker.visible && textBounds.right + offsetX < this.mainChartTxtBounds.x2) {
                canvas.drawText(marker.text, textBounds.left, baseY, pMarker);
            }
        }
        canvas.restore();

        if (this.showIndicators) {

            drawIndicatorLabel(this.topIndicatorType, canvas, curPos, this.topIndicatorTxtBounds);
            drawIndicatorLabel(this.bottomIndicatorType, canvas, curPos, this.bottomIndicatorTxtBounds);

        }

    }

    private void drawIndicatorLabel(String indicatorType, Canvas canvas, int curPos, Bounds bounds) {
        // Types with no legend, such as "Off" or "trade_buttons", fall through and leave the
        // legend row unpainted.
        if (Indicators.RSI_IND.equals(indicatorType)) {
            drawRsiText(canvas, curPos, bounds);
        }
        else if (Indicators.MACD_IND.equals(indicatorType)) {
            this.drawMACDText(canvas, curPos, bounds);
        }
        else if (Indicators.STOCH_IND.equals(indicatorType)) {
            this.drawStochText(canvas, curPos, bounds);
        }
        else if (Indicators.ROC_MOMENTUM_IND.equals(indicatorType)) {
            this.drawROCMomentumText(canvas, curPos, bounds);
        }
    }

    private void drawRsiText(Canvas canvas, int curPos, Bounds bounds) {
        ChartSettings cs = ChartSettings.getInstance();
        textPainter.resetText();

        String rsi = this.context.getResources().getString(R.string.chart_rsi_abbr);
        // The base direction of the localized label decides the part order. Left-to-right gives
        // name, period and value, for example "RSI 14:55.123"; right-to-left reverses the sequence
        // and moves the colon.
        Bidi bidi = new Bidi(rsi, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
       
        if (bidi.isLeftToRight()) {
            textPainter.addTextPart(rsi, baseMarkerPaint.getColor(), true, true)
            
            .addTextPart(String.valueOf(cs.getRsiAvgPeriod())+":", baseMarkerPaint.getColor())
            .addTextPart(String.format(Locale.US, TEXT_LABEL_PATTERN, marketData.getRsi(curPos).rsi), baseMarkerPaint.getColor());
        }
        else {
            textPainter.addTextPart(String.format(Locale.US, TEXT_LABEL_PATTERN, marketData.getRsi(curPos).rsi), baseMarkerPaint.getColor())
            .addTextPart(":"+String.valueOf(cs.getRsiAvgPeriod()), baseMarkerPaint.getColor())
            .addTextPart(rsi, baseMarkerPaint.getColor(), true, true);
            
        }

        // The legend row is painted with the highlight colour before the text is drawn over it, so
        // legends from earlier frames do not show through.
        highLight(canvas, bounds);
        Paint.FontMetrics metrics = this.textPainter.getFontMetrics();
        textPainter.drawText(canvas, 0, bounds.getY2() - metrics.descent);

    }

    private void drawStochText(Canvas canvas, int curPos, Bounds bounds) {
        ChartSettings cs = ChartSettings.getInstance();
        this.textPainter.resetText();
        
        // Three groups follow: the stochastic name with %K period and histogram value, then %K
        // smoothing and fullK in the positive colour, then %D smoothing and fullD in the negative
        // colour, each ordered by its label's direction.
        String stoch = this.context.getResources().getString(R.string.chart_stochastic) + " ";
        Bidi bidi = new Bidi(stoch, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        if ( bidi.isLeftToRight()) {
            this.textPainter.addTextPart(stoch, baseMarkerPaint.getColor(), true, true)
            .addTextPart(this.context.getResources().getString(R.string.chart_percent_kf))
            .addTextPart(cs.getStochLoopBack() + ":")
            .addTextPart(String.format(Locale.US, TEXT_LABEL_PATTERN, marketData.getStoch(curPos).histogram));
            
        } else {
            this.textPainter.addTextPart(String.format(Locale.US, TEXT_LABEL_PATTERN, marketData.getStoch(curPos).histogram))
            .addTextPart(":"+cs.getStochLoopBack())
            .addTextPart(this.context.getResources().getString(R.string.chart_percent_kf))
            .addTextPart(stoch, baseMarkerPaint.getColor(), true, true);
            
        }
        
        String ksl = this.context.getResources().getString(R.string.chart_percent_ks);
        bidi = new Bidi(ksl, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        if (bidi.isLeftToRight()) {
            this.textPainter.addTextPart(ksl, this.chartPositiveColor, true) 
            .addTextPart(cs.getStochKSmoothig() + ":", this.chartPositiveColor, true)
            .addTextPart(String.format(Locale.US, TEXT_LABEL_PATTERN, marketData.getStoch(curPos).fullK), this.chartPositiveColor, true);
            
        } else {
            this.textPainter
            .addTextPart(String.format(Locale.US, TEXT_LABEL_PATTERN, marketData.getStoch(curPos).fullK), this.chartPositiveColor, true)
            .addTextPart(":"+cs.getStochKSmoothig(), this.chartPositiveColor, true)
            .addTextPart(ksl, this.chartPositiveColor, true);
            
        }
        
        // The separator shows how %K relates to %D: ">" in the positive colour when fullK is
        // strictly greater, otherwise "<" in the negative colour, including on a tie.
        if (marketData.getStoch(curPos).fullK > marketData.getStoch(curPos).fullD) {
            this.textPainter.addTextPart(">", this.chartPositiveColor, true);
        }
        else {
            this.textPainter.addTextPart("<", chartNegativeColor, true);
        }
        
        String dl = this.context.getResources().getString(R.string.chart_ds);
        bidi = new Bidi(dl, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        if (bidi.isLeftToRight()) {
            
            this.textPainter.addTextPart(dl, this.chartNegativeColor, true)
           .addTextPart(cs.getStochDSmoothing() + ":", this.chartNegativeColor, true)
           .addTextPart(String.format(Locale.US, TEXT_LABEL_PATTERN, marketData.getStoch(curPos).fullD), this.chartNegativeColor, true);
            
        }
        else {
            this.textPainter.addTextPart(String.format(Locale.US, TEXT_LABEL_PATTERN, marketData.getStoch(curPos).fullD), this.chartNegativeColor, true)
            .addTextPart(":"+cs.getStochDSmoothing(), this.chartNegativeColor, true)
            .addTextPart(dl, this.chartNegativeColor, true);
            
        }

        this.highLight(canvas, bounds);
        Paint.FontMetrics metrics = this.textPainter.getFontMetrics();
        this.textPainter.drawText(canvas, 0, bounds.getY2() - metrics.descent);
    }

    /**
     * Three groups: MACD with its two EMA periods and value, the signal line with its period and
     * value, and the histogram value. In right-to-left text the EMA pair is swapped so it reads
     * correctly.
     */
    private void drawMACDText(Canvas canvas, int curPos, Bounds bounds) {
        ChartSettings cs = ChartSettings.getInstance();
        this.textPainter.resetText();
        String macd = context.getResources().getString(R.string.chart_macd);
        Bidi bidi = new Bidi(macd, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        if (bidi.isLeftToRight()) {
            this.textPainter.addTextPart(macd, baseMarkerPaint.getColor(), true, true).addTextPart(
                    cs.getMacdFirstEma() + "-" + cs.getMacdSecondEma(), chartPositiveColor, true)
                    .addTextPart(
                            String.format(Locale.US, TEXT_LABEL_PATTERN, marketData.getMacd(curPos).macd),
                            chartPositiveColor, true);
        } else {
            this.textPainter.addTextPart(
                    String.format(Locale.US, TEXT_LABEL_PATTERN, marketData.getMacd(curPos).macd), baseMarkerPaint.getColor(), true)
            .addTextPart(
                    cs.getMacdSecondEma() + "-" + cs.getMacdFirstEma(), chartPositiveColor, true)
                    .addTextPart(macd, chartPositiveColor, true, true);
        }
        
        
        String signal = context.getResources().getString(R.string.chart_signal);
        bidi = new Bidi(signal, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        if (bidi.isLeftToRight()) {    
            this.textPainter.addTextPart(signal, chartNegativeColor, true).addTextPart(
                    cs.getMacdSignalLineEma() + ":", chartNegativeColor, true)
                    .addTextPart(
                            String.format(Locale.US, TEXT_LABEL_PATTERN, marketData.getMacd(curPos).signal),
                            chartNegativeColor, true);
        } else {
            this.textPainter.addTextPart(
                    String.format(Locale.US, TEXT_LABEL_PATTERN, marketData.getMacd(curPos).signal),
                    chartNegativeColor, true)
            .addTextPart(
                    ":" + cs.getMacdSignalLineEma(), chartNegativeColor, true)
                    .addTextPart(signal, chartNegativeColor, true);
        }
        
        String histogram = context.getResources().getString(R.string.chart_histogram_colon);
        bidi = new Bidi(histogram, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        if (bidi.isLeftToRight()) {
            this.textPainter.addTextPart(histogram).addTextPart(
                    String.format(Locale.US, TEXT_LABEL_PATTERN, marketData.getMacd(curPos).histogram));

        } else {
            this.textPainter.addTextPart(
                    String.format(Locale.US, TEXT_LABEL_PATTERN, marketData.getMacd(curPos).histogram))
                    
             .addTextPart(histogram);
        }
        
        

        this.highLight(canvas, bounds);
        Paint.FontMetrics metrics = this.textPainter.getFontMetrics();
        this.textPainter.drawText(canvas, 0, bounds.getY2() - metrics.descent);
    }
    
    /**
     * Same layout as the RSI legend with a trailing percent sign; right-to-left puts the percent
     * sign first.
     */
    private void drawROCMomentumText(Canvas canvas, int curPos, Bounds bounds) {
        ChartSettings cs = ChartSettings.getInstance();
        textPainter.resetText();
        String rocMomentum = context.getResources().getString(R.string.chart_roc_momentum);
        Bidi bidi = new Bidi(rocMomentum, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        if (bidi.isLeftToRight()) {
            textPainter.addTextPart(rocMomentum, baseMarkerPaint.getColor(), true, true)
            .addTextPart(String.valueOf(cs.getROCMomentumAvgPeriod())+":", baseMarkerPaint.getColor())
            .addTextPart(String.format(Locale.US, TEXT_LABEL_PATTERN, marketData.getROCMomentum(curPos).ROCMomentum), baseMarkerPaint.getColor())
            .addTextPart("%", baseMarkerPaint.getColor());
        } else {
            textPainter.addTextPart("%", baseMarkerPaint.getColor())
            .addTextPart(String.format(Locale.US, TEXT_LABEL_PATTERN, marketData.getROCMomentum(curPos).ROCMomentum), baseMarkerPaint.getColor())
            .addTextPart(":"+String.valueOf(cs.getROCMomentumAvgPeriod()), baseMarkerPaint.getColor())
            .addTextPart(rocMomentum, baseMarkerPaint.getColor(), true, true);
        }

        highLight(canvas, bounds);
        Paint.FontMetrics metrics = textPainter.getFontMetrics();
        textPainter.drawText(canvas, 0, bounds.getY2() - metrics.descent);

    }

    private void highLight(Canvas canvas, Bounds bounds) {
        // Fills the whole Bounds with the highlight colour; used as a legend background and behind
        // the main time axis row.
        canvas.drawRect(bounds.getX1(), bounds.getY1(), bounds.getX2(),
                bounds.getY2(), this.chartHighLight);

    }

    /**
     * Lays out every region from top to bottom: main chart, its time legend, then up to two
     * indicator panes each with a legend row, with a price column on the right. The controller
     * strip is subtracted first when indicators are shown.
     */
    private void defineChartAndIndicatorsSize(float width, float height) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(null);
        paint.setTextSize(changeDipToPixels(CHART_IND_TEXT_SIZE));
        float indHeight = 0;
        if (this.showIndicators) {
            indHeight = this.cursorControllerHeight;
            height -= indHeight;
        }
        paint.setColor(this.chartTextColor);
        paint.setStrokeWidth(1);

        // One legend row: the 12 dip font's line spacing plus 2 px.
        float textSpacing = paint.getFontSpacing() + 2;

        float maxPriceWidth = paint.measureText(MARKET_PRISE_SIZE_OFFSET);
        Log.chart(TAG, "DefineChartAndIndicatorsSize : Max price width: " + maxPriceWidth);
        ChartSettings cs = ChartSettings.getInstance();
        int indicatorsCnt = 0;
        // In trade-buttons mode the bottom pane holds buttons, so only the top indicator counts.
        // Otherwise each of the two settings types that is not "Off" adds one, giving 0, 1 or 2.
        if ("trade_buttons".equals(this.bottomIndicatorType)) {
            indicatorsCnt = !"Off".equals(cs.getTopIndicatorType()) ? 1 : 0;
        }
        else {
            indicatorsCnt = "Off".equals(cs.getBottomIndicatorType()) ? ("Off".equals(cs.getTopIndicatorType()) ? 0
                    : 1) : ("Off".equals(cs.getTopIndicatorType()) ? 1 : 2);
        }

        // 1.5 rows are reserved in total for text: half a row above the main chart and one row for
        // its time legend.
        float top = textSpacing * 1.5f;
        float totalHeight = height - top - 1;
        float pricesWidth = maxPriceWidth + 5;

        // calculate main chart bounds
        this.mainChartBounds.setBounds(0, textSpacing / 2, width - pricesWidth, totalHeight);

        if (this.showIndicators) {

            // With indicators the main chart keeps only its share of totalHeight. For totalHeight
            // 800 and two indicators: round(800 * 0.40) - 2 = 318.
            this.mainChartBounds.setBounds(0, this.mainChartBounds.getY1(), width - pricesWidth, Math.round((totalHeight)
                    * (MAIN_CHART_PER / (MAIN_CHART_PER + (INDICATORS_PER * indicatorsCnt)))) - 2);
        }

        // calculate main chart text bounds
        this.mainChartTxtBounds.setBounds(0, this.mainChartBounds.getY2() + textSpacing * 0.5f, width - pricesWidth,
                this.mainChartBounds.getY2() + top + 1);

        // The price column spans from the top of the main chart down past its legend row, at the
        // right of the main chart.
        this.mainChartPriceMarkerLineBounds.setBounds(width - pricesWidth, this.mainChartBounds.getY1(), width,
                this.mainChartTxtBounds.getY2() + 2);

        // calculate first indicator bounds
        float indicatorHeight = (height - this.mainChartTxtBounds.getY2()) / indicatorsCnt;
        applyIndicatorBound(this.mainChartTxtBounds.getY2(), width, indicatorHeight, textSpacing,
                this.topIndicatorBounds);

        // calculate first indicator text bounds
        applyIndicatorLegendBound(this.topIndicatorBounds.getY2(), width, textSpacing, this.topIndicatorTxtBounds);

        applyIndicatorMarkerLineBound(this.topIndicatorBounds.getY2(), width - pricesWidth, textSpacing,
                this.topIndicatorMarkerLineBounds);
        // calculate second indicator bounds
        boolean topIndVisible = !"Off".equals(cs.getTopIndicatorType());
        applyIndicatorBound(topIndVisible ? this.topIndicatorTxtBounds.getY2() : this.mainChartTxtBounds.getY2(),
                width, indicatorHeight, textSpacing, this.bottomIndicatorBounds);

        // calculate second indicator text bounds
        applyIndicatorLegendBound(topIndVisible ? this.bottomIndicatorBounds.getY2()
                : this.topIndicatorBounds.getY2(), width, textSpacing, this.bottomIndicatorTxtBounds);

        applyIndicatorMarkerLineBound(topIndVisible ? this.bottomIndicatorBounds.getY2()
                : this.topIndicatorBounds.getY2(), width - pricesWidth, textSpacing,
                this.bottomIndicatorMarkerLineBounds);

    }

    private void applyIndicatorBound(float y, float width, float height, float padding, Bounds bounds) {
        // Starts 1 px below y, and the bottom is pulled up by one legend row so the legend fits
        // inside the pane's share.
        float y1 = y + 1;
        bounds.setBounds(0, y1, width, y1 + height - padding - 1);
    }

    private void applyIndicatorLegendBound(float y, float width, float paddings, Bounds bounds) {
        // Legend rows and marker line rows are one text row tall, starting at the bottom of their
        // pane.
        bounds.setBounds(0, y, width, y + paddings - 1);
    }

    private void applyIndicatorMarkerLineBound(float y, float width, float paddings, Bounds bounds) {
        bounds.setBounds(0, y, width, y + paddings - 1);
    }

    /**
     * Draws the RSI guide lines at 50 and at either 70/30 or 80/20. Because y grows downward, a
     * fraction of 0.2 from the top marks the value 80.
     */
    private void drawRsiIndicatorLines(Canvas canvas, Bounds bounds, float width) {
        Paint paint = new Paint();
        paint.setStrokeWidth(1.0f);
        paint.setColor(chartTextColor);

        float rsiScaleHeight = bounds.getHeight();

        float y = bounds.getY1() + 0.5f * rsiScaleHeight;
        canvas.drawLine(0, y, width, y, paint);
        y = bounds.getY1()
                + (ChartSettings.getInstance().isUseRsi8020() ? 0.2f * rsiScaleHeight : 0.3f * rsiScaleHeight);
        canvas.drawLine(0, y, width, y, paint);
        y = bounds.getY1()
                + (ChartSettings.getInstance().isUseRsi8020() ? 0.8f * rsiScaleHeight : 0.7f * rsiScaleHeight);
        canvas.drawLine(0, y, width, y, paint);
    }

    public void applySettingsChange() {
        Log.chart(TAG, "Applying settings change");
        // Only indicators whose settings changed are recalculated. Afterwards the chart is marked
        // as not created, so a pending redraw also pushes the current price.
        ChartSettings cs = ChartSettings.getInstance();

        if (cs.isRsiChanged()) {
            Log.chart(TAG, "RSI changed");
            marketData.recalculateRsi();
        }

        if (cs.isStochChanged()) {
            Log.chart(TAG, "Stochastic changed");
            marketData.recalculateStoch();
        }

        if (cs.isMacdChanged()) {
            Log.chart(TAG, "MACD changed");
            marketData.recalculateMacd();
        }
        
        if (cs.isROCMomentumChanged()) {
            Log.chart(TAG, "ROC Momentum changed");
            marketData.recalculateROCMomentum();
        }

        if (cs.isMvAvgChanged()) {
            Log.chart(TAG, "Moving average changed");
            marketData.recalculateMa();
        }
        if (cs.isBollingerBandsChanged()) {
            Log.chart(TAG, "Bollinger Bands changed");
            marketData.recalculateBollingers();
        }
        if (cs.isParabolicSARChanged()) {
            Log.chart(TAG, "Parabolic SAR changed");
            marketData.recalculateParabolicSAR();
        }

        this.isChartAlreadyCreated = false;
    }

    /**
     * The whole render, run by the draw thread, or by createChartImage on the caller's thread.
     * calculateScale is true only when a rescale was requested.
     */
    private void createChart(Canvas canvas, Rect renderRect, boolean showIndicators, boolean calculateScale) {
        // crete local copies to reduce synchronization
        int localStartIndex;
        int localEndIndex;
        MarketData data;
        int localCursorPos;
        // The window and cursor are copied under the lock so a concurrent scroll cannot change
        // them halfway through a frame.
        synchronized (drawer_sync_object) {
            localStartIndex = getStartIndex();
            localEndIndex = getEndIndex();
            data = marketData;
            localCursorPos = this.cursorPosition;
        }
        if (renderRect == null) {
            Log.chart(TAG, "Draw area is null. Returning from createChart()");
            return;
        }

        ChartSettings cs = ChartSettings.getInstance();

        // clear here
        canvas.drawColor(this.chartBGColor);
        if (marketData.getNotEmptyPriceCount() < 2) {
            return;
        }

        // Skipped in design mode and on plain refreshes, so those frames reuse the previous
        // minPrice, maxPrice and scales.
        if (!this.designedMode && calculateScale) {
            calculateIndicatorsScale(showIndicators, data, localStartIndex, localEndIndex);
        }

        // Position in the indicator arrays for the first visible candle; it advances by one for
        // each drawn, non-empty candle.
        int curPosNoEmpty = data.getNotEmptyCandlesBeforePosition(localStartIndex);

        Log.chart(TAG, "Start index:" + localStartIndex + " End index:" + localEndIndex + " Number of candles to draw:" + (localEndIndex - localStartIndex + 1) + " Cursor index:" + this.cursorPosition + " Market size:"
                + marketData.getTotalPriceCount() + " indicatorsCnt:" + curPosNoEmpty + " showIndicators:" + showIndicators);

        ChartElementDrawerBase drawer;
        // Chart type is matched by name; any type other than Line, Candle or Bar falls back to the
        // mountain drawer.
        if (cs.getChartType().toString().compareTo("Line") == 0) {
            drawer = (ChartElementDrawerBase) drawers.get(3);
        }
        else if (cs.getChartType().toString().compareTo("Candle") == 0){
            drawer = (ChartElementDrawerBase) drawers.get(1);
        }
        else if (cs.getChartType().toString().compareTo("Bar") == 0){
            drawer = (ChartElementDrawerBase) drawers.get(2);
        }
        else{
            drawer = (ChartElementDrawerBase) drawers.get(4);
        }
        
        // Every registered drawer is reset and given this frame's canvas, candle geometry, price
        // scale and main chart bounds before any element is fed to it.
        drawers.reset();
        drawers.setCanvas(canvas);
        drawers.setElementPadding(this.candlePaddingInPixels);
        drawers.setElementWidth(this.candleWidthInPixels);
        drawers.setStrokeWidth(2.0f);
        drawers.setMinPrice(this.minPrice);
        drawers.setScale(this.mainChartScale);
        RectF bounds = new RectF(this.mainChartBounds.x1, this.mainChartBounds.y1, this.mainChartBounds.x2,
                this.mainChartBounds.y2);
        drawers.setBounds(bounds);

        initIndicatorDrawer(this.topIndicatorDrawer, this.topIndicatorType, this.topIndicatorBounds, canvas);
        initIndicatorDrawer(this.bottomIndicatorDrawer, this.bottomIndicatorType, this.bottomIndicatorBounds, canvas);

        // Running left edge of the current slot. Empty candles advance it by a full step without
        // drawing, so time spacing is kept.
        float curX = 0;
      
        for (int i = localStartIndex; i <= localEndIndex && i < data.getPriceCount(); i++) {

            MarketDetail price = data.getPrice(i);              
            
            if (price.getIsEmptyCandle()) {
                curX += this.candlePaddingInPixels + this.candleWidthInPixels;
                continue;
            }
            curX += this.candlePaddingInPixels;

            drawer.drawElement(curX, price);
            if (cs.isUseMa()) {
                
                // A moving average is drawn only once enough non-empty candles exist for its
                // period; for the 50 average that is from non-empty index 49 onward.
                if (curPosNoEmpty >= cs.getMa50() - 1) {
                     ((LineIndicatorDrawer) drawers.get(-1)).drawElement(curX, data.getMa(curPosNoEmpty).ma50);
                }
                
                if (curPosNoEmpty >= cs.getMa20() - 1) {
                     ((LineIndicatorDrawer) drawers.get(-2)).drawElement(curX, data.getMa(curPosNoEmpty).ma20);
                }
                
                if (curPosNoEmpty >= cs.getMa10() - 1) {
                   ((LineIndicatorDrawer) drawers.get(-3)).drawElement(curX, data.getMa(curPosNoEmpty).ma10);
                }
             
            }

            if (cs.isUseParabilicSAR()) {
                // A new map per candle holds only the key for the current trend, so the drawer
                // receives one point on one side.
                Map<Integer, Float> values = new HashMap<Integer, Float>();
                ParabolicSARIndicator.ParabolicSAR psar = data.getParabolicSAR(curPosNoEmpty);
                // key 0: up trend point, key 1: down trend point
                if (psar.isUpTrend()) {
                    values.put(0, psar.value());
                }
                else {
                    values.put(1, psar.value());
                }
                ((ParabolicSARIndicatorDrawer) drawers.get(-8)).drawElement(curX,
                        values);
            }

            if (cs.isUseBollingerBands()) {
                // Same warm-up rule as the moving averages: bands start once the Bollinger period
                // has been filled.
                if (curPosNoEmpty >= cs.getBollingerBandsPeriod() - 1) {
                    // keys: 0 middle, 1 upper, 2 lower band
                    Map<Integer, Float> values = new HashMap<Integer, Float>();
                    values.put(0, data
                            .getBollingers(curPosNoEmpty).middle);
                    values.put(1, data.getBollingers(curPosNoEmpty).upper);
                    values.put(2, data.getBollingers(curPosNoEmpty).lower);
                    ((BollingerBandsIndicatorDrawer) drawers.get(-7)).drawElement(curX,
                            values);
                }

            }

            if (showIndicators) {
                drawIndicatorElement(this.topIndicatorDrawer, this.topIndicatorType, curX, data, curPosNoEmpty);
                drawIndicatorElement(this.bottomIndicatorDrawer, this.bottomIndicatorType, curX, data,
                        curPosNoEmpty);

            }

            // Moves past the candle body so the next iteration's padding starts at its right edge.
            curX += this.candleWidthInPixels;
            curPosNoEmpty++;
        }
        // RSI guide lines are drawn only for panes that currently show RSI, over the full pane
        // width.
        if (showIndicators) {
            if (Indicators.RSI_IND.equals(this.topIndicatorType)) {
                this.drawRsiIndicatorLines(canvas, this.topIndicatorBounds, this.topIndicatorBounds.x2);
            }
            if (Indicators.RSI_IND.equals(this.bottomIndicatorType)) {
                this.drawRsiIndicatorLines(canvas, this.bottomIndicatorBounds, this.bottomIndicatorBounds.x2);
            }
        }
        // All elements have been fed, so drawers can now render. After that the current price
        // line, indicator flushes, chart objects, borders, text, controller, price labels and
        // orders follow, with the cursor last so it stays on top.
        drawers.flush();
        if (!designedMode) {
            drawCurrentPrice(canvas); // draw current price
        }
        if (this.topIndicatorDrawer != null && showIndicators) {
            topIndicatorDrawer.flush();
        }
        if (this.bottomIndicatorDrawer != null && showIndicators) {
            bottomIndicatorDrawer.flush();
        }

        drawObjects(canvas);

        Paint borderPaint = new Paint();
        borderPaint.setColor(chartTextColor);
        borderPaint.setStrokeWidth(1);
        // Horizontal separators under the main legend and each indicator legend; the main one also
        // runs under the price column.
        canvas.drawLine(0, this.mainChartTxtBounds.getY2() + 1, mainChartPriceMarkerLineBounds.x2,
                this.mainChartTxtBounds.getY2() + 1, borderPaint);
        canvas.drawLine(0, this.topIndicatorTxtBounds.getY2() + 1, this.topIndicatorTxtBounds.getWidth(),
                this.topIndicatorTxtBounds.getY2() + 1, borderPaint);
        canvas.drawLine(0, this.bottomIndicatorTxtBounds.getY2() + 1,
                this.bottomIndicatorTxtBounds.getWidth(), this.bottomIndicatorTxtBounds.getY2() + 1,
                borderPaint);

        updateText(canvas);
        if (this.showIndicators) {
            drawCursorController(canvas);
        }
        drawPriceLabels(canvas);
        drawOrders(canvas);
        drawCursor(canvas, localStartIndex, localCursorPos);

        // In trade-buttons mode an extra border is drawn along the bottom edge of the whole
        // surface.
        if ("trade_buttons".equals(this.bottomIndicatorType)) {
            canvas.drawLine(0, this.rect.height() - 1, this.rect.width(), this.rect.height() - 1, borderPaint);
        }
    }

    public Bitmap createChartImage() {
        // Returns null before the first surfaceChanged. Otherwise it renders a full frame into a
        // new ARGB_4444 bitmap, always recalculating the scale.
        if (this.rect.isEmpty()) {
            return null;
        }
        Bitmap.Config cfg = Bitmap.Config.ARGB_4444;
        Bitmap b = Bitmap.createBitmap(this.rect.width(), this.rect.height(), cfg);
        Canvas c = new Canvas(b);
        createChart(c, this.rect, this.showIndicators, true);
        return b;
    }

    private void drawPriceLabels(Canvas canvas) {
        for (Float price : priceLabels) {
            drawPriceLabel(canvas, price);
        }
    }

    private void drawPriceLabel(Canvas canvas, float price) {
        // Same mapping as translateValueToScreen. For height 300, top 10, minPrice 1.20, price
        // 1.25 and scale 1000: y = 300 - 50 + 10 = 260.
        float y = this.mainChartBounds.getHeight() - (price - this.minPrice) * this.mainChartScale
                + this.mainChartBounds.getY1();
        priceLabelPaint.setColor(chartTextColor);
        String priceText = Common.roundPrice(price, decimalPlaces);
        Rect bounds = new Rect();
        priceLabelPaint.getTextBounds(priceText, 0, priceText.length(), bounds);
        int tail = 5;
        // Right-aligned at x1 + 5 + 2 + text width, so the text's left edge sits 2 px after the 5
        // px tick. It is vertically centred by adding half the text size.
        canvas.drawText(priceText, this.mainChartPriceMarkerLineBounds.x1 + tail + 2 + bounds.width(), y
                + priceLabelPaint.getTextSize() / 2, priceLabelPaint);
        canvas.drawLine(this.mainChartPriceMarkerLineBounds.x1, y, this.mainChartPriceMarkerLineBounds.x1 + tail, y,
                priceLabelPaint);
        // Each label redraws the vertical price column line from the top of the surface.
        drawPriceLine(canvas, this.mainChartPriceMarkerLineBounds);

    }

    private void drawPriceLine(Canvas canvas, Bounds bounds) {
        canvas.drawLine(bounds.x1, 0, bounds.x1, bounds.y2, this.lineMarkerPaint);
    }

    private void drawCurrentPrice(Canvas canvas) {
        float y = this.mainChartBounds.getHeight() - (this.currentPrice - this.minPrice) * this.mainChartScale
                + this.mainChartBounds.getY1();
        // The line is drawn only strictly inside the main chart. A zero or positive direction uses
        // the positive colour, a negative one the negative colour.
        if (y > this.mainChartBounds.getY1() && y < this.mainChartBounds.getY2()) {
            if (this.currentPriceDirection >= 0) {
                this.currentPricePaint.setColor(this.chartPositiveColor);
            }
            else if (this.currentPriceDirection < 0) {
                this.currentPricePaint.setColor(this.chartNegativeColor);
            }

            canvas.drawLine(0, y, this.mainChartBounds.x2, y, this.currentPricePaint);
        }
    }

    private void drawObjects(Canvas canvas) {
        for (ActiveChartObject obj : this.objects.values()) {
            obj.draw(canvas);
        }

    }

    /**
     * Lays out visible order labels in levels so they do not overlap, and draws them. It also
     * reports to the listener whether any level can scroll.
     */
    private void drawOrders(Canvas canvas) {
        ChartSettings cs = ChartSettings.getInstance();
        List<LevelBounds> levelBounds = new ArrayList<LevelBounds>();

        int level = -1;
        int realLevel = 0;

        List<ActiveOrderChartObject> ordersForCurrentSettings = getOrdersObjectForCurrentSettings(cs);

        synchronized (orderObjects) {
            for (int i = 0; i < ordersForCurrentSettings.size(); i++) {
                ActiveOrderChartObject orderObj = ordersForCurrentSettings.get(i);
                // Orders outside the price range or hidden by settings get level -1, so
                // getOrdersForLevel and the scroll checks ignore them.
                if ((orderObj.getPrice() > this.maxPrice || orderObj.getPrice() < this.minPrice)
                        || (orderObj.getType() == 0 && !cs.isShowPositions())
                        || (orderObj.getType() != 0 && !cs.isShowOrders())) {
                    orderObj.setLevel(-1);
                    continue;
                }

                orderObj.setOffsetX(0);
                orderObj.setPriceLabelOffsetX((int) this.mainChartPriceMarkerLineBounds.getWidth());
                // Geometry is reset each frame: labels start unshifted, the chart height is the
                // top of the main legend and the visible width excludes the price column.
                orderObj.setChartHeight((int) this.mainChartTxtBounds.y1);
                orderObj.setChartWidth(this.rect.right);
                orderObj.setVisibleChartWidth(this.rect.right
                        - this.mainChartPriceMarkerLineBounds.getWidth());
                boolean overlap = false;
                RectF orderRect = orderObj.getActiveBounds();
                for (int j = 0; j <= levelBounds.size() - 1; j++) {

                    LevelBounds curLevel = levelBounds.get(j);

                    // On overlap the order is pushed right past that bound plus the gap, takes
                    // that level's scroll and level, and j = -1 restarts the scan, because the
                    // shifted rect may now hit bounds already checked.
                    if (RectF.intersects(orderRect, curLevel.bound)) {

                        overlap = true;
                        orderObj.setOffsetX((int) (curLevel.bound.right + ORDER_SCROLL_OFFSET));
                        orderObj.setPriceLabelOffsetX((int) this.mainChartPriceMarkerLineBounds
                                .getWidth());
                        orderObj.setScrollX(curLevel.scroll);
                        orderRect = orderObj.getActiveBounds();
                        level = curLevel.level;
                        j = -1;
                    }
                }
                // An order that overlaps nothing opens a new level. Example: A opens level 0, B
                // overlaps A and joins level 0 to its right, C overlaps nothing and opens level 1.
                if (!overlap) {
                    orderObj.setOffsetX(0);
                    if (this.resetOrders) {
                        orderObj.setScrollX(0);
                    }
                    orderObj.setPriceLabelOffsetX((int) this.mainChartPriceMarkerLineBounds
                            .getWidth());
                    level++;
                    realLevel = level;
                }

                levelBounds.add(new LevelBounds(orderObj.getActiveBounds(), level, orderObj.getScrollX()));
                orderObj.setLevel(level);
                
                orderObj.drawDateOpenedIconAndLine(canvas);
                // Restores the last new level, so an overlap that borrowed an older level number
                // does not affect the next new level.
                level = realLevel;
            }
            
            // Labels are drawn in a second pass, after every date-opened icon and line, so lines
            // never cross over labels.
            for (ActiveOrderChartObject orderObj : ordersForCurrentSettings) {
                if ((orderObj.getPrice() > this.maxPrice || orderObj.getPrice() < this.minPrice)
                        || (orderObj.getType() == 0 && !cs.isShowPositions())
                        || (orderObj.getType() != 0 && !cs.isShowOrders())) {
                    continue;
                }

                orderObj.draw(canvas);
            }
            
            
            // -1 when nothing was visible, which makes the scroll checks and public scroll methods
            // do nothing.
            this.maxOrderLevel = level;

            boolean lScroll = false;
            boolean rScroll = false;
            for (int i = 0; i <= this.maxOrderLevel; i++) {
                if (canLeftScroll(i)) {
                    lScroll = true;
                }
                if (canRightScroll(i)) {
                    rScroll = true;
                }
            }
            
            // Left and right are true if any level can scroll that way.
            notifyOrdersNeedScrolling(lScroll, rScroll);
        }

    }

    /**
     * Keeps orderObjects' sorted order, so index 0 is the first laid-out order of the level. Only
     * orderObjects is searched, not the amalgamated object.
     */
    private List<ActiveOrderChartObject> getOrdersForLevel(int level) {
        List<ActiveOrderChartObject> ordersForLevel = new ArrayList<ActiveOrderChartObject>(orderObjects.size());
        synchronized (orderObjects) {
            for (int i = 0; i < orderObjects.size(); i++) {
                ActiveOrderChartObject orderObj = orderObjects.get(i);
                if (orderObj.getLevel() != level) {
                    continue;
                }
                ordersForLevel.add(orderObjects.get(i));
            }
        }
        return ordersForLevel;
    }

    private boolean canLeftScroll(int level) {
        boolean res = false;
        List<ActiveOrderChartObject> ordersForLevel = getOrdersForLevel(level);
        if (ordersForLevel.size() > 0) {
            ActiveOrderChartObject orderOfLevel = ordersForLevel.get(ordersForLevel.size() - 1);
            // The level can scroll left while the last label's right edge, including scroll, lies
            // past a margin 100 dip from the right of the surface.
            if (orderOfLevel.getLabelBounds().right + orderOfLevel.getScrollX() > (this.rect.right - (100 * this.deviceDensity))) {
                res = true;
            }
        }
        return res;
    }

    private boolean canRightScroll(int level) {
        boolean res = false;
        List<ActiveOrderChartObject> ordersForLevel = getOrdersForLevel(level);
        if (ordersForLevel.size() > 0) {
            ActiveOrderChartObject orderOfLevel = ordersForLevel.get(0);
            // The level can scroll right once its first label has been scrolled left of its
            // unshifted position.
            if (orderOfLevel.getOffsetX() + orderOfLevel.getScrollX() < 0) {
                res = true;
            }
        }
        return res;
    }

    private void scrollOrdersLeft(int level) {

        if (canLeftScroll(level)) {
            List<ActiveOrderChartObject> ordersForLevel = getOrdersForLevel(level);
            if (ordersForLevel.size() > 0) {
                ActiveOrderChartObject orderOfLevel = ordersForLevel.get(0);
                // Only the first order of the level is changed; the others pick up the new scroll
                // on the next draw, because drawOrders copies curLevel.scroll to each order that
                // overlaps it.
                orderOfLevel.setScrollX((int) (orderOfLevel.getScrollX() - ORDER_SCROLL_OFFSET));
                refresh();
            }
        }

    }

    private void scrollOrdersRight(int level) {
        if (canRightScroll(level)) {
            List<ActiveOrderChartObject> ordersForLevel = getOrdersForLevel(level);
            if (ordersForLevel.size() > 0) {
                ActiveOrderChartObject orderOfLevel = ordersForLevel.get(0);
                orderOfLevel.setScrollX((int) (orderOfLevel.getScrollX() + ORDER_SCROLL_OFFSET));
                refresh();
            }
        }
    }

    private void resetOrderScroll() {
        // Takes effect on the next draw and is cleared by the draw thread afterwards.
        this.resetOrders = true;
    }

    private void initIndicatorDrawer(ElementDrawerBase drawerBase, String indicatorType, Bounds bounds, Canvas canvas) {
        // Null drawers belong to panes with no indicator and are skipped.
        if (drawerBase == null) {
            return;
        }

        drawerBase.reset();
        drawerBase.setCanvas(canvas);
        drawerBase.setElementPadding(this.candlePaddingInPixels);
        drawerBase.setElementWidth(this.candleWidthInPixels);

        drawerBase.setStrokeWidth(INDICATOR_LINE_WIDTH);

        // Each pane maps values with its own minimum and pixels-per-unit scale, for example 0 and
        // height / 100 for RSI.
        drawerBase.setMinPrice(getMinValue(indicatorType));
        drawerBase.setScale(getScale(indicatorType));

        drawerBase.setBounds(new RectF(bounds.x1, bounds.y1, bounds.x2, bounds.y2));

        if (drawerBase instanceof TwoLineIndicatorElementDrawer) {
            TwoLineIndicatorElementDrawer drawer = (TwoLineIndicatorElementDrawer) drawerBase;
            drawer.fillHistogram(ChartSettings.getInstance().isUseStochMacdColors());
            
            if (Indicators.MACD_IND.equals(indicatorType)) {
                // The MACD range is symmetric around zero, so the histogram baseline sits at the
                // middle of the pane.
                drawer.setHistogramOffsetY(bounds.getHeight() / 2);
            }
        }
    }

    private boolean isPortraitOrientation() {
        return this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private float getMinValue(String indicatorType) {

        if (Indicators.RSI_IND.equals(indicatorType)) {
            return minRsi;
        }
        else if (Indicators.MACD_IND.equals(indicatorType)) {
            return minMACD;
        }
        else if (Indicators.STOCH_IND.equals(indicatorType)) {
            return minStoch;
        }
        else if (Indicators.ROC_MOMENTUM_IND.equals(indicatorType)) {
            return minROCMomentum;
        }
        else {
            // Unknown types get minimum 0 and, in getScale, scale 1, which keeps the mapping
            // defined for panes that have nothing to draw.
            return 0f;
        }
    }

    private float getScale(String indicatorType) {
        if (Indicators.RSI_IND.equals(indicatorType)) {
            return rsiScale;
        }
        else if (Indicators.MACD_IND.equals(indicatorType)) {
            return macdScale;
        }
        else if (Indicators.STOCH_IND.equals(indicatorType)) {
            return stochScale;
        }
        else if (Indicators.ROC_MOMENTUM_IND.equals(indicatorType)) {
            return ROCMomentumScale;
        }
        return 1f;
    }

    private void drawIndicatorElement(ElementDrawerBase drawer, String indicatorType, float curX, MarketData data,
            int curIndex) {
        if (drawer == null) {
            return;
        }

        // RSI feeds a single value and returns. ROC momentum does the same but falls through to
        // the two-line check, which its single-line drawer does not match.
        if (Indicators.RSI_IND.equals(indicatorType)) {
            if (drawer instanceof LineIndicatorDrawer) {
                ((LineIndicatorDrawer) drawer).drawElement(curX, data.getRsi(curIndex).rsi);
                
            }
            return;
        }
        if (Indicators.ROC_MOMENTUM_IND.equals(indicatorType)) {
            if (drawer instanceof LineIndicatorDrawer) {
                ((LineIndicatorDrawer) drawer).drawElement(curX, data.getROCMomentum(curIndex).ROCMomentum);
                
            }
        }
        if (drawer instanceof TwoLineIndicatorElementDrawer) {
            // keys: 0 histogram, 1 first line, 2 second line
            if (Indicators.MACD_IND.equals(indicatorType)) {
                Map<Integer, Float> values = new HashMap<Integer, Float>();
                values.put(1, data.getMacd(curIndex).macd);
                values.put(2, data.getMacd(curIndex).signal);
                values.put(0, data.getMacd(curIndex).histogram);
                ((TwoLineIndicatorElementDrawer) drawer).drawElement(curX, values);
                return;
            }
            if (Indicators.STOCH_IND.equals(indicatorType)) {
                Map<Integer, Float> values = new HashMap<Integer, Float>();
                values.put(1, data.getStoch(curIndex).fullK);
                values.put(2, data.getStoch(curIndex).fullD);
                values.put(0, data.getStoch(curIndex).histogram);
                ((TwoLineIndicatorElementDrawer) drawer).drawElement(curX, values);
                return;
            }
        }
    }

    private void drawCursorController(Canvas canvas) {
        // The one arrows drawable is moved into each rect and drawn, so after the loop its bounds
        // are those of the last rect.
        for (Rect rect : arrowBounds) {
            this.arrows.setBounds(rect);
            this.arrows.draw(canvas);
        }
    }

    private void drawCursor(Canvas canvas, int startIndex, int curPos) {
        // Centre of the cursor's slot: step * (curPos - start) + padding + width / 2. With padding
        // 4, width 8 and an offset of 3 candles this gives 36 + 8 = 44.
        float curX = (this.candlePaddingInPixels + this.candleWidthInPixels) * (curPos - startIndex)
                + (this.candlePaddingInPixels + (this.candleWidthInPixels / 2.0f));
        Log.chart(TAG, "Out:Draw cursot at postion: " + curPos);
        mainPaint.setColor(this.chartCursorColor);
        mainPaint.setStrokeWidth(this.cursorMoving ? 2 : 1);
        // A cursor past the main chart is pinned to its right edge instead of being drawn over the
        // price column.
        if (curX > this.mainChartBounds.x2) {
            curX = this.mainChartBounds.x2;
        }
        canvas.drawLine(curX, 0, curX, this.rect.height() - 2, mainPaint);

        int caretWidth = this.caret.getIntrinsicWidth() / 2;
        int caretWidthB = this.caretBig.getIntrinsicWidth() / 2;
        // The caret uses the vertical extent of the arrows' current bounds, which all rects share.
        // The tall caret reaches a further 73 dip above the controller.
        int bottom = this.arrows.getBounds().bottom - 2;
        int top = this.arrows.getBounds().top + 2;
        if (this.cursorMoving) {
            this.caretBig.setBounds((int) (curX - caretWidthB), top - (int) (73 * this.deviceDensity), (int) (curX + caretWidthB),
                    bottom);
            this.caretBig.draw(canvas);
        }
        else if (this.showIndicators) {
            this.caret.setBounds((int) (curX - caretWidth), top, (int) (curX + caretWidth), bottom);
            this.caret.draw(canvas);
        }
    }

    /**
     * Scans the visible window for the price range (high/low, widened by any enabled overlays) and
     * the MACD and ROC ranges. It then turns them into label-rounded limits and pixel scales.
     */
    private void calculateIndicatorsScale(boolean showIndicators, MarketData data, int localStartIndex, int localEndIndex) {
        boolean first = true;
        // A start past the data is pulled back to the last price, so the scan covers at least one
        // candle.
        if (localStartIndex >= data.getPriceCount()) {
            localStartIndex = data.getPriceCount() - 1;
        }
        // Non-empty index used to read indicator arrays; it advances only for non-empty candles.
        int i = data.getNotEmptyCandlesBeforePosition(localStartIndex);
        Log.chart(TAG, "Start index:" + localStartIndex + " End index:" + localEndIndex);
        float minMa = 0f;
        float maxMa = 0f;
        for (; localStartIndex <= localEndIndex && localStartIndex < data.getPriceCount(); localStartIndex++) {
            MarketDetail price = data.getPrice(localStartIndex);
            // The scan stops at the first generated candle, so later candles never affect the
            // range.
            if (price.isGeneratedCandle()) {
                break;
            }

            // The accumulators are reset only once a real candle is reached. If none is reached,
            // the previous frame's min and max are kept.
            if (first) {
                maxPrice = 0.0f;
                minPrice = 0.0f;

                this.maxMACD = 0f;
                this.minMACD = 0f;
                maxROCMomentum = 0.0f;
                minROCMomentum = 0.0f;
                first = false;
            }
            if (price.getIsEmptyCandle()) {
                continue;
            }
            float current = price.getHigh();

            if (current > maxPrice) {
                maxPrice = current;
            }

            current = price.getLow();
            // Zero lows are ignored, and minPrice == 0 means no minimum has been found yet.
            if (current > 0 && (minPrice > current || minPrice == 0.0f)) {
                minPrice = current;
            }

            ChartSettings cs = ChartSettings.getInstance();
            if (cs.isUseMa()) {
                MovingAverage.MovingAvg ma = data.getMa(i);
                float temp = Math.max(Math.max(ma.ma10, ma.ma20), ma.ma50);

                if (maxMa < temp) {
                    maxMa = temp;
                }
                // Only positive overlay values can lower the minimum, so averages still at 0
                // during warm-up do not drag the range to zero.
                if (ma.ma10 > 0 && (minMa > ma.ma10 || minMa == 0)) {
                    minMa = ma.ma10;
                }
                if (ma.ma20 > 0 && (minMa > ma.ma20 || minMa == 0)) {
                    minMa = ma.ma20;
                }

                if (ma.ma50 > 0 && (minMa > ma.ma50 || minMa == 0)) {
                    minMa = ma.ma50;
                }

            }
            if (cs.isUseBollingerBands()) {
                BollingerBands.Bollingers bb = data.getBollingers(i);
                float temp = Math.max(Math.max(bb.lower, bb.middle), bb.upper);
                if (maxMa < temp) {
                    maxMa = temp;
                }
                if (bb.lower > 0 && (minMa > bb.lower || minMa == 0)) {
                    minMa = bb.lower;
                }
                if (bb.middle > 0 && (minMa > bb.middle || minMa == 0)) {
                    minMa = bb.middle;
                }
                if (bb.upper > 0 && (minMa > bb.upper || minMa == 0)) {
                    minMa = bb.upper;
                }
            }
            if (cs.isUseParabilicSAR()) {
                ParabolicSARIndicator.ParabolicSAR psar = data.getParabolicSAR(i);
                float temp = psar.value();
                if (maxMa < temp) {
                    maxMa = temp;
                }
                if (temp > 0 && (minMa > temp || minMa == 0)) {
                    minMa = temp;
                }
            }

            if (showIndicators) {
                MacdIndicator.Macd macd = data.getMacd(i);

                // MACD uses the largest absolute value of its three series, so the range can be
                // made symmetric later.
                float temp = Math.max(Math.max(Math.abs(macd.macd), Math.abs(macd.signal)),
                        Math.abs(macd.histogram));
                if (maxMACD < temp) {
                    maxMACD = temp;
                }
                ROCMomentumIndicator.ROCMomentum rocMomentum = data.getROCMomentum(i);
                // ROC momentum keeps its real min and max; both start at 0, so the range always
                // includes zero.
                if(maxROCMomentum < rocMomentum.ROCMomentum){
                    maxROCMomentum = rocMomentum.ROCMomentum;
                }
                if(minROCMomentum > rocMomentum.ROCMomentum){
                    minROCMomentum = rocMomentum.ROCMomentum;
                }
                
            }
            i++;
        }
        Log.chart(TAG, "Heights: chart height: " + this.mainChartBounds.getHeight() + " Rsi height: "
                + this.topIndicatorBounds.getHeight());

        Log.chart(TAG, "Moving average: Min=" + minMa + " Max=" + maxMa);
        Log.chart(TAG, "Price: Min=" + this.minPrice + " Max=" + this.maxPrice);

        // Overlay extremes widen the price range only when at least one overlay is enabled, and
        // the minimum only if one was found.
        if (ChartSettings.getInstance().isUseMa() || ChartSettings.getInstance().isUseBollingerBands() || ChartSettings.getInstance().isUseParabilicSAR()) {

            maxPrice = Math.max(maxPrice, maxMa);
            if (minMa > 0) {
                minPrice = Math.min(minPrice, minMa);
            }
        }

        // Taken before order scaling and label rounding, so it counts orders outside the range the
        // data alone needs.
        this.hiddenOrdersOfBounds = calculateOrdersOutOfBounds(this.minPrice, this.maxPrice);

        // Order scaling applies only without indicator panes, and only when a visible order price
        // exists.
        if (this.scaleToOrderMax && maxOrdersPrice > 0 && !showIndicators) {
            this.maxPrice = Math.max(this.maxPrice, this.maxOrdersPrice);
        }

        if (this.scaleToOrderMin && minOrdersPrice > 0 && !showIndicators) {
            this.minPrice = Math.min(this.minPrice, this.minOrdersPrice);
        }

        // Label rounding moves minPrice down and maxPrice up to label steps, so the out-of-bounds
        // count sent to the listener uses the final, rounded range.
        calculatePriceLabels();
        OrdersOutOfBounds outOfBounds2 = calculateOrdersOutOfBounds(this.minPrice, this.maxPrice);
        notifyOrdersOutOfBoundsUpdated(outOfBounds2.bottomCount, outOfBounds2.upperCount);

        // A flat range would make the scale divide by almost zero, so it is replaced with 0..1.
        if (Math.abs(maxPrice - minPrice) < 0.00001) {
            minPrice = 0f;
            maxPrice = 1f;
        }

        this.mainChartScale = this.mainChartBounds.getHeight() / (this.maxPrice - this.minPrice);
        Log.chart(TAG, "chart scale: " + this.mainChartScale);

        if (showIndicators) {

            // Every indicator scale uses the top pane's height; both panes share that height, so
            // the scales fit either pane.
            this.rsiScale = this.topIndicatorBounds.getHeight() / 100;
            this.stochScale = this.topIndicatorBounds.getHeight() / 100;
            // An all-zero MACD falls back to a range of -1..1 so the scale stays finite.
            this.maxMACD = this.maxMACD != 0 ? this.maxMACD : 1;
            this.minMACD = -this.maxMACD;
            this.macdScale = this.topIndicatorBounds.getHeight() / (this.maxMACD - this.minMACD);
            // The same fallback for ROC momentum: a zero maximum becomes 1.
            this.maxROCMomentum = this.maxROCMomentum != 0 ? this.maxROCMomentum : 1;
            this.ROCMomentumScale = this.topIndicatorBounds.getHeight() / (this.maxROCMomentum - this.minROCMomentum);

            Log.chart(TAG, "Scale: rsi=" + this.rsiScale + " stoch=" + this.stochScale + " ROCMomentumScale=" + this.ROCMomentumScale);
            Log.chart(TAG, "Height " + this.topIndicatorBounds.getHeight() + "Macd scale is : " + this.macdScale
                    + " Min=" + this.minMACD + " Max=" + this.maxMACD);
            Log.chart(TAG, "Height " + this.topIndicatorBounds.getHeight() + "ROC Momentum scale is : " + this.ROCMomentumScale
                    + " Min=" + this.minROCMomentum + " Max=" + this.maxROCMomentum);
        }

    }

    public int getMinHiddenOrdersOfBounds() {
        return this.hiddenOrdersOfBounds.bottomCount;
    }

    public int getMaxHiddenOrdersOfBounds() {
        return this.hiddenOrdersOfBounds.upperCount;
    }

    private void calculatePriceLabels() {
        // Set max and min labels
        int approxLabelsCnt = Math.round(this.mainChartBounds.getHeight() / labelInterval);
        priceLabels.clear();

        int labelsCnt = Math.max(4, approxLabelsCnt);
        labelsCnt--;

        // Raw interval, rounded by getDiff to a step tied to the market's decimal places. With 4
        // decimals, min 1.2000 and max 1.2350 over 7 intervals: raw 0.005, rounded 0.005.
        float diff = Math.abs(maxPrice - minPrice) / labelsCnt;
        float roundedDiff = getDiff(diff, -this.decimalPlaces);

        // The first label is minPrice truncated to a step multiple: (int)(1.2 / 0.005) = 240, so
        // 1.2000. Labels are then added until there are at least 4 and one reaches maxPrice.
        float start = (int) (minPrice / roundedDiff);
        float curPrice = start * roundedDiff;
        priceLabels.add(curPrice);
        while (priceLabels.size() < 4 || curPrice < maxPrice) {
            curPrice += roundedDiff;
            priceLabels.add(curPrice);
        }
        // The price range snaps to the first and last label, so the chart's vertical extent always
        // matches its labels.
        this.minPrice = start * roundedDiff;
        this.maxPrice = curPrice;
    }

    private float getDiff(float diff, int degree) {
        // degree is minus the decimal places, so with 4 decimals step is 0.0001. The result is
        // step, twice step, or the raw interval rounded up to a multiple of 5 * step.
        float step = (float) Math.pow(10, degree);

        if (diff - step < 0.00001) {
            return step;
        }

        float doubleStep = step * 2;
        if (diff - doubleStep < 0.00001) {
            return doubleStep;
        }

        step = step * 5;
        // For a raw interval of 0.005 and 5 * step = 0.0005: ceil(10) * 0.0005 = 0.005.
        diff = (float) (Math.ceil(diff / step) * step);
        if (diff > 0.00001) {
            return diff;
        }

        return step;
    }

    @Override
    public float getDensity() {
        return this.deviceDensity;
    }

    /**
     * Handed to objects created by attachObject. Every call delegates to the chart except
     * getWindowBounds, which gives the main chart area instead of the whole surface.
     */
    private class ChartSectionsBoundAdapter implements IChartWindow {

        @Override
        public float translateIndexToScreen(int i) {
            return ChartCandleStick.this.translateIndexToScreen(i);
        }

        @Override
        public float translateValueToScreen(float value) {
            return ChartCandleStick.this.translateValueToScreen(value);
        }

        @Override
        public int translateScreenToIndex(float x) {

            return ChartCandleStick.this.translateScreenToIndex(x);
        }

        @Override
        public float translateScreenToValue(float y) {

            return ChartCandleStick.this.translateScreenToValue(y);
        }

        @Override
        public MarketDetail getPrice(int i) {

            return ChartCandleStick.this.getPrice(i);
        }

        @Override
        public MarketDetail getCurrentPrice() {

            return ChartCandleStick.this.getCurrentPrice();
        }

        @Override
        public int getStartIndex() {

            return ChartCandleStick.this.getStartIndex();
        }

        @Override
        public int getEndIndex() {

            return ChartCandleStick.this.getEndIndex();
        }

        @Override
        public float getDensity() {

            return ChartCandleStick.this.getDensity();
        }

        @Override
        public String formatValue(float val) {
            return ChartCandleStick.this.formatValue(val);
        }

        @Override
        public RectF getWindowBounds() {

            return new RectF(mainChartBounds.x1, mainChartBounds.y1, mainChartBounds.x2, mainChartBounds.y2);
        }

        @Override
        public long getDateFromIndex(int index) {

            return ChartCandleStick.this.getDateFromIndex(index);
        }

        @Override
        public int getIndexFromDate(long time) {

            return ChartCandleStick.this.getIndexFromDate(time);
        }

        @Override
        public int getNearestRealIndexFromDate(long time) {
            return ChartCandleStick.this.getNearestRealIndexFromDate(time);
        }

    }

    private void notifyOrdersOutOfBoundsUpdated(int bottomCount, int upperCount) {
        // Each notify method copies the listener to a local before calling it, so a concurrent
        // release() cannot null it between the check and the call.
        IOrderControlsListener listener = this.orderZoomListener;
        if (listener != null) {
            listener.ordersOutOfBounds(bottomCount, upperCount);
        }
    }

    private void notifyLayoutUpdated(int width, int height) {
        IOrderControlsListener listener = this.orderZoomListener;
        if (listener != null) {
            listener.layoutUpdate(width, height);
        }
    }

    private void notifyOrdersNeedScrolling(boolean rLeft, boolean rRight) {
        IOrderControlsListener listener = this.orderZoomListener;
        if (listener != null) {
            listener.ordersOutOfScroll(rLeft, rRight);
        }
    }

    
    /**
     * Counts orders strictly below minPrice and strictly above maxPrice, with the same
     * position/order visibility settings drawOrders uses.
     */
    private OrdersOutOfBounds calculateOrdersOutOfBounds(float minPrice, float maxPrice) {
        ChartSettings cs = ChartSettings.getInstance();
        int upperCount = 0;
        int bottomCount = 0;
        List<ActiveOrderChartObject> ordersForCurrentSettings = getOrdersObjectForCurrentSettings(cs);
        synchronized (orderObjects) {
            for (ActiveOrderChartObject orderObj : ordersForCurrentSettings) {
                if ((orderObj.getType() == 0 && !cs.isShowPositions())
                        || (orderObj.getType() != 0 && !cs.isShowOrders())) {
                    continue;
                }

                if (orderObj.getPrice() < minPrice) {
                    bottomCount++;
                }

                if (orderObj.getPrice() > maxPrice) {
                    upperCount++;
                }
            }
        }

        return new OrdersOutOfBounds(bottomCount, upperCount);

    }

    @Override
    public MarketDetail getPrice(int index) {
        // Returns null for any index outside the full price list, or before market data exists.
        if (marketData == null || index < 0 || index >= marketData.getTotalPriceCount()) {
            return null;
        }
        return marketData.getPrice(index);
    }

    @Override
    public String formatValue(float value) {
        return Common.roundPrice(value, this.decimalPlaces);
    }

    @Override
    public RectF getWindowBounds() {
        // The whole surface except the bottom 2 px, matching where drawCursor stops its line.
        return new RectF(0, 0, this.rect.width(), this.rect.height() - 2);
    }

    public int getVisibleBarsCount() {
        int count = 0;
        if (this.marketData != null) {
            // Counts from startIndex to the end of the data, not just the window, and never
            // returns less than 0.
            count = (this.marketData.getPriceCount() - this.getStartIndex());
        }
        return count <= 0 ? 0 : count;
    }

    public int getCursorPosition() {
        return this.cursorPosition;
    }

    public void setCursorPosition(int cursorPosition) {
        synchronized (drawer_sync_object) {
            // The sign of the jump becomes the empty-candle search direction: moving forward
            // searches newer candles.
            int diff = cursorPosition - this.cursorPosition;
            this.cursorPosition = cursorPosition;

            // A cursor outside the window scrolls it so the cursor sits on the near edge. Cursor 5
            // with window 10..59 gives window 5..54.
            if (this.cursorPosition < getStartIndex()) {
                setStartIndex(this.cursorPosition);
                setEndIndex(getStartIndex() + (this.numberOfCandles - 1));

            }
            else if (this.cursorPosition > getEndIndex()) {
                setEndIndex(this.cursorPosition);
                setStartIndex(getEndIndex() - (this.numberOfCandles - 1));
            }

            adjustCursorPosition(diff);
        }

        rescale();
        notifyChartScrolled();
    }

    public void setChartPeriodText(String periodText) {
        this.chartPeriodText = periodText;
    }

    private ApiMarketInformationDTO info;

    public void setMarketInformationDTO(ApiMarketInformationDTO info) {
        // parseInt throws NumberFormatException for a non-numeric value, in which case neither
        // decimalPlaces nor info is updated.
        this.decimalPlaces = Integer.parseInt(info.getPriceDecimalPlaces());
        this.info = info;
    }

    public ApiMarketInformationDTO getMarketInformationDTO() {
        return this.info;
    }

    public void setCursorMovingMode(boolean moving) {
        // Redraws only on an actual change of mode.
        if (moving != this.cursorMoving) {
            this.cursorMoving = moving;
            refresh();
        }
    }

    public boolean isCursorMoving() {
        return this.cursorMoving;
    }

    public int getCursorControllerHeight() {
        return this.cursorControllerHeight;
    }

    public void setTopIndicatorType(String type) {
        // Empty input and the current type are ignored. Anything not recognised becomes "Off" with
        // a null drawer; "trade_buttons" is accepted only for the bottom pane.
        if (TextUtils.isEmpty(type) || type.equals(this.topIndicatorType)) {
            return;
        }
        
        if (Indicators.STOCH_IND.equals(type)) {
            this.topIndicatorType = Indicators.STOCH_IND;
        }
        else if (Indicators.MACD_IND.equals(type)) {
            this.topIndicatorType = Indicators.MACD_IND;
        }
        else if (Indicators.ROC_MOMENTUM_IND.equals(type)) {
            this.topIndicatorType = Indicators.ROC_MOMENTUM_IND;
        }
        else if (Indicators.RSI_IND.equals(type)) {
            this.topIndicatorType = Indicators.RSI_IND;
        }
        else {
            this.topIndicatorType = "Off";
        }
        this.topIndicatorDrawer = createIndicatorDrawer(this.topIndicatorType);
    }

    public void setBottomIndicatorType(String type) {
        if (TextUtils.isEmpty(type) || type.equals(this.bottomIndicatorType)) {
            return;
        }
      
        if (Indicators.STOCH_IND.equals(type)) {
            this.bottomIndicatorType = Indicators.STOCH_IND;
        }
        else if (Indicators.MACD_IND.equals(type)) {
            this.bottomIndicatorType = Indicators.MACD_IND;
        }
        else if (Indicators.ROC_MOMENTUM_IND.equals(type)) {
            this.bottomIndicatorType = Indicators.ROC_MOMENTUM_IND;
        }
        else if ("trade_buttons".equals(type)) {
            this.bottomIndicatorType = "trade_buttons";
        }
        else if (Indicators.RSI_IND.equals(type)) {
            this.bottomIndicatorType = Indicators.RSI_IND;
        }
        else {
            this.bottomIndicatorType = "Off";
        }
        
        this.bottomIndicatorDrawer = createIndicatorDrawer(this.bottomIndicatorType);
    }

    @Override
    public float translateIndexToScreen(int index) {

        // candleMiddleInPixels comes from the base class; the result is relative to the first
        // visible slot.
        return ((index - this.getStartIndex()) * (this.candlePaddingInPixels + this.candleWidthInPixels))
                - this.candleMiddleInPixels;
    }

    private ICurrentPriceChanged priceChangedListener;
    private int decimalPlaces;

    /**
     * updateCurrentPrice posts currentPriceChanged onto the Handler this returns; with a null
     * handler no notification is sent.
     */
    public interface ICurrentPriceChanged {
        Handler getHandler();

        void currentPriceChanged(String text, int direction);

        void movingAverageChanged(MarketDetail price, MovingAverage.MovingAvg ma);

        void bollingerBandsChanged(BollingerBands.Bollingers bb);
    }

    @Override
    public float translateValueToScreen(float value) {
        // Inverse of translateScreenToValue: higher prices map to smaller y.
        return this.mainChartBounds.getHeight() - (value - minPrice) * this.mainChartScale + this.mainChartBounds.getY1();
    }

    @Override
    public int translateScreenToIndex(float x) {
        // round(x / step) slots past startIndex. With a 12 px step, x 50 gives 4. The result is
        // capped at the total price count, one past the last index.
        int index = this.getStartIndex()
                + Math.round((x) / (this.candlePaddingInPixels + this.candleWidthInPixels));
        if (marketData != null && marketData.getTotalPriceCount() < index) {
            return marketData.getTotalPriceCount();
        }
        return index;
    }

    @Override
    public float translateScreenToValue(float y) {
        // Falls back to scale 1 before the first rescale, so no division by zero.
        float scale = this.mainChartScale != 0 ? this.mainChartScale : 1;
        return ((this.mainChartBounds.getHeight() - y + this.mainChartBounds.getY1()) / scale) + this.minPrice;
    }

    @Override
    public long getDateFromIndex(int index) {
        if (marketData == null || index < 0 || index >= marketData.getTotalPriceCount()) {
            return -1;
        }
        // Epoch milliseconds of the candle's timestamp, or -1 for an index outside the data.
        return marketData.getPrice(index).getTimeStamp().getTime();
    }

    @Override
    public int getIndexFromDate(long time) {
        if (marketData == null || this.marketData.getTotalPriceCount() <= 1) {
            return -1;
        }
        // Linear search for the candle interval [t(i), t(i+1)) that contains the time. When none
        // matches, it returns the total count; with at most one price it returns -1.
        for (int i = 0; i < marketData.getTotalPriceCount() - 2; i++) {
            long start = marketData.getPrice(i).getTimeStamp().getTime();
            long end = marketData.getPrice(i + 1).getTimeStamp().getTime();
            if (time >= start && time < end) {
                return i;
            }
        }
        return marketData.getTotalPriceCount();
    }

    @Override
    public int getNearestRealIndexFromDate(long time) {


        if (marketData == null || this.marketData.getTotalPriceCount() <= 1) {
            return -1;
        }
        for (int i = 0; i < marketData.getTotalPriceCount() - 2; i++) {
            long start = marketData.getPrice(i).getTimeStamp().getTime();
            long end = marketData.getPrice(i + 1).getTimeStamp().getTime();
            if (time >= start && time < end) {
                // Inside [t(i), t(i+1)), it returns i + 1 when the time is nearer t(i) and i + 2
                // otherwise.
                if ((time - start) < (end - time)) {
                    return i + 1;
                }
                else {
                    return i + 2;
                }
            }
        }
        return marketData.getTotalPriceCount();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The new thread waits on its semaphore until surfaceChanged or another call asks for a
        // redraw or rescale.
        this.thread = new DrawnThread(this, holder);
        this.thread.start();
        Log.chart(TAG, "Surface created, drawning thread started");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, final int width, final int height) {
        this.rect = new Rect(0, 0, width, height);

        // Portrait shows indicator panes and the controller; the layout depends on this, so it is
        // set before defineChartAndIndicatorsSize.
        this.showIndicators = isPortraitOrientation();
        this.defineChartAndIndicatorsSize(width, height);
        this.calculateArrowBounds(width, height);

        this.calculateNumberOfCandles(this.mainChartBounds.getWidth());

        if (marketData != null && marketData.getPriceCount() > 0 && marketData.getPriceCount() < numberOfCandles) {
            // The ratio uses integer division, so 50 slots for 20 prices gives a scale of exactly
            // 2.0.
            this.setZoomEffect(numberOfCandles / marketData.getPriceCount());
        }
        synchronized (drawer_sync_object) {
            // Keeps the current end index and rebuilds the window to the new length: with end 99
            // and 50 candles, the window becomes 50..99.
            this.setStartIndex(getEndIndex() - (this.numberOfCandles - 1));
            this.setEndIndex(getStartIndex() + (this.numberOfCandles - 1));
        }

        adjustCursorPosition(1.0f);
        rescale();
        // The listener gets the surface width and the height down to the top of the main legend.
        notifyLayoutUpdated(width, (int) mainChartTxtBounds.y1);
        notifyChartScrolled();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseDrawThread();
    }

    private synchronized void releaseDrawThread() {
        // The field is nulled first so refresh and rescale stop reaching the old thread.
        // stopDrawing releases the semaphore so a waiting thread wakes and exits, and the join
        // waits at most 1 s.
        DrawnThread t = thread;
        thread = null;
        if (t != null) {
            t.stopDrawing();
            try {
                t.join(1000);
                Log.chart(TAG, "Drawning thread stopped");
            }
            catch (InterruptedException e) {
                Log.chart(TAG, "Drawning thread interrupted");
            }
        }
    }

    private void calculateArrowBounds(final int width, final int height) {
        // Number of tiles is width / arrow width, rounded to nearest; each tile is width / n,
        // rounded. At 1080 px and a 60 px arrow: n 18, tile width 60.
        int n = (int) ((double) width / (double) cursorControllerArrowWidth + .5d);
        int w = Math.round((float) width / (float) n);
        int top = height - this.cursorControllerHeight;
        this.arrowBounds.clear();
        Rect bounds = new Rect(0, top, w, height);

        this.arrowBounds.add(bounds);
        this.arrows.setBounds(bounds);

        // After the first rect, n more rects are added, each shifted one tile to the right. The
        // last one is trimmed by however far the row would reach past the width.
        for (int i = 0; i < n; i++) {
            bounds = new Rect(bounds);
            bounds.offset(w, 0);
            if (i == n - 1) {
                float d = bounds.width() * arrowBounds.size() + bounds.width() - width;
                if (d > 0) {
                    bounds.right -= d;
                }
            }
            this.arrowBounds.add(bounds);
        }
    }

    /**
     * Rebuilds position objects from the given trades, keeps existing order objects, rebuilds the
     * amalgamated position and re-sorts, then recomputes the order price range and rescales.
     */
    public void addPositions(List<ApiTradeOrderDTO> tradeOrders, boolean isDualMode) {
        if (tradeOrders == null) {
            return;
        }

        boolean allowAssocitedOrders = Controller.getInstance().isAssociatedOrdersAllowed();
        boolean disableAlimgamatedObj = !allowAssocitedOrders;
        List<ActiveOrderChartObject> newObjects = new ArrayList<ActiveOrderChartObject>(tradeOrders.size());
        boolean tradeEnable = true;
        for (ApiTradeOrderDTO toDto : tradeOrders) {
            // check whether trading is allowed for this position
            if (allowAssocitedOrders) {
                // When associated orders are not allowed, tradeEnable stays true for every
                // position.
                tradeEnable = isTradeEnabled(tradeOrders, toDto);
            }
            ActiveOrderChartObject chartObject = ActiveOrderChartObject.getActiveOrderObjectFromPosition(ChartCandleStick.this,
                    context, toDto, this.info, disableAlimgamatedObj, tradeEnable);
            chartObject.drawShortLabel(isDualMode);
            newObjects.add(chartObject);
        }

        // New objects are built outside the lock and swapped in under it, keeping the time the
        // draw thread waits short.
        synchronized (orderObjects) {
            List<ActiveOrderChartObject> existingOrders = new ArrayList<ActiveOrderChartObject>();
            // dispose old position objects, keep orders
            for (ActiveOrderChartObject obj : this.orderObjects) {
                obj.drawShortLabel(isDualMode);
                if (obj.getType() != 0) {
                    existingOrders.add(obj);
                    continue;
                }
                obj.dispose();
            }
            this.orderObjects.clear();
            this.orderObjects.addAll(newObjects);
            this.orderObjects.addAll(existingOrders);
            int places = -1;
            try {
                // Any parse failure leaves places at -1 and is ignored.
                places = Integer.valueOf(info.getPriceDecimalPlaces());
            }
            catch (Exception e) {
            }
            OpenPositionsAdapterAmalgamatedDTO dto = null;
            // The first trade seeds the amalgamated DTO and each later trade is added to it; an
            // empty list leaves dto null and disposes any old amalgamated object.
            for (ApiTradeOrderDTO toDto : tradeOrders) {
                OpenPositionsAdapterDTO oToDto = new OpenPositionsAdapterDTO(toDto);
                oToDto.setPriceDecimalPlaces(places);
                if (dto == null) {
                    dto = new OpenPositionsAdapterAmalgamatedDTO(oToDto);
                    continue;
                }
                else {
                    dto.addPosition(oToDto);
                }
            }
            if (dto != null) {
                // create active order chart object
                amalgamatedPosChartObject = ActiveOrderChartObject.getActiveOrderObjectFromPosition(
                        ChartCandleStick.this, context, dto, this.info, disableAlimgamatedObj, true);
                amalgamatedPosChartObject.drawShortLabel(isDualMode);
            }
            else if (amalgamatedPosChartObject != null) {
                // clear old amalgamated object
                amalgamatedPosChartObject.dispose();
                amalgamatedPosChartObject = null;
            }

            // order objects by type and price value
            Collections.sort(this.orderObjects, new OrderObjectComparator());
        }
        refreshOrdersScale();
        rescale();
    }
    
    /**
     * Returns whether trading is allowed for the given position. When associated
     * orders are allowed, trading is disabled if another position in the same
     * market has a smaller order id.
     * @param positions
     * @param trade
     * @return <code>true</code> if trade enable
     */
    private boolean isTradeEnabled(List<ApiTradeOrderDTO> positions, ApiTradeOrderDTO trade) {
        if (trade == null) {
            return false;
        }
        if (Controller.getInstance().isAssociatedOrdersAllowed()) {
            for (int i = 0; i < positions.size(); i++) {
                ApiTradeOrderDTO curTrade = positions.get(i);
                // same market and an earlier position exists
                if (trade.getMarketId() == curTrade.getMarketId()
                            && trade.getOrderId() > curTrade.getOrderId()) {
                    return false;
                }

            }
        }
        return true;
    }

    /**
     * Mirror of addPositions for stop/limit orders: one DTO may produce several chart objects.
     * Existing positions are kept and old order objects are disposed.
     */
    public void addOrders(List<ApiStopLimitOrderDTO> stopLimitOrderDTOs, boolean isDualMode) {
        if (stopLimitOrderDTOs == null) {
            return;
        }
        List<ActiveOrderChartObject> tmpObjects = new ArrayList<ActiveOrderChartObject>(this.orderObjects.size());
        for (ApiStopLimitOrderDTO slDto : stopLimitOrderDTOs) {
            // create active order chart object
            tmpObjects.addAll(ActiveOrderChartObject.getActiveOrderObjectFromOrder(ChartCandleStick.this,
                    context, slDto, this.info, isDualMode));
        }

        synchronized (orderObjects) {
            List<ActiveOrderChartObject> existingPositions = new ArrayList<ActiveOrderChartObject>();
            // dispose old order objects, keep positions
            for (ActiveOrderChartObject obj : this.orderObjects) {
                obj.drawShortLabel(isDualMode);
                if (obj.getType() == 0) {
                    existingPositions.add(obj);
                    continue;
                }
                obj.dispose();
            }
            this.orderObjects.clear();
            this.orderObjects.addAll(tmpObjects);
            this.orderObjects.addAll(existingPositions);

            // order objects by type and price value
            Collections.sort(this.orderObjects, new OrderObjectComparator());
        }
        refreshOrdersScale();
        rescale();
    }

    // Passes a trade margin update to all position chart objects
    public void updateTradeMargin(TradeMarginDTO updateList) {
        synchronized (orderObjects) {
            for (ActiveOrderChartObject obj : this.orderObjects) {
                if (obj instanceof PositionChartObject) {
                    PositionChartObject pos = (PositionChartObject) obj;
                    pos.updateTradeMargin(updateList);
                }
            }
        }
    }

    // Passes a streaming price update to all position chart objects
    public void marketUpdated(StreamingPriceDTO updateList) {
        synchronized (orderObjects) {
            for (ActiveOrderChartObject obj : this.orderObjects) {
                if (obj instanceof PositionChartObject) {
                    PositionChartObject pos = (PositionChartObject) obj;
                    pos.marketUpdated(updateList);
                }
            }
        }
    }

    /**
     * Redraws the chart on its own thread. It sleeps on a one-permit semaphore until redraw,
     * rescale or stopDrawing releases it.
     */
    private class DrawnThread extends Thread {

        /**
         * Used only as a monitor, so that requests and the flag clearing after a draw do not
         * interleave.
         */
        private final Object draw_sync = new ObjectPoint();

        private final SurfaceHolder holder;
        private final ChartCandleStick chart;
        private final Semaphore mSemaphore = new Semaphore(1);
        private boolean running = true;
        private boolean needRedraw = false;
        private boolean needRescale = false;
        private boolean updateCurrent = false;

        DrawnThread(ChartCandleStick chart, SurfaceHolder holder) {
            super("ChartDrawning");
            this.chart = chart;
            this.holder = holder;
        }

        void stopDrawing() {
            this.running = false;
            mSemaphore.release();
        }

        void redraw() {
            synchronized (draw_sync) {
                this.needRedraw = true;
                mSemaphore.release();
            }
        }

        /**
         * Does not release the semaphore; the update runs at the top of the thread's next loop
         * pass.
         */
        void updateCurrent() {
            this.updateCurrent = true;
        }

        void rescale() {
            synchronized (draw_sync) {
                this.needRedraw = true;
                this.needRescale = true;
                mSemaphore.release();
            }
        }

        @Override
        public void run() {

            while (!Thread.interrupted() && this.running) {

                Canvas canvas = null;
                try {
                    // The current price is pushed before any redraw check, so a pending update
                    // goes out even in a pass that ends up waiting.
                    if (this.updateCurrent || isForcePriceUpdate()) {
                        chart.updateCurrentPrice();
                        this.updateCurrent = false;
                    }

                    if (!needRedraw) {
                        // The starting permit lets the first pass through at once; later waits
                        // block until a release. Extra releases only cause extra loop passes.
                        mSemaphore.acquire();
                        continue;
                    }
                    Log.e(TAG, "draw draw draw");
                    // An invalid surface ends the thread instead of retrying.
                    if (holder.getSurface() == null || !holder.getSurface().isValid()) {
                        Log.chart(TAG, "Can't lock canvas for drawning. Surface is not valid.");
                        this.running = false;
                        continue;
                    }
                    canvas = holder.lockCanvas();
                    // Requests made during a draw block on draw_sync until it ends, so the flags
                    // cleared here cannot swallow a request made mid-frame.
                    synchronized (draw_sync) {
                        chart.createChart(canvas, chart.rect, chart.showIndicators, this.needRescale);
                        this.needRedraw = false;
                        this.needRescale = false;
                        chart.resetOrders = false;
                    }
                }
                catch (Exception e) {
                    StringBuilder mes = new StringBuilder("Something wrong while drawning chart: ");
                    if (e.getMessage() != null) {
                        mes.append(e.getMessage());
                    }
                    else {
                        mes.append("unknown error");
                    }
                    Log.chart(TAG, mes.toString());
                }
                finally {
                    if (canvas != null) {
                        holder.unlockCanvasAndPost(canvas);
                        canvas = null;
                    }
                }
            }
        }

        boolean isForcePriceUpdate() {
            // True while a streamed price exists, a redraw is pending and the chart is marked as
            // not created.
            return chart.currentPrice > 0 && this.needRedraw && !chart.isChartAlreadyCreated();

        }
    }

    /**
     * Sorts by ascending type, then ascending price. drawOrders lays labels out in this order, and
     * getOrdersForLevel relies on it.
     */
    private static class OrderObjectComparator implements Comparator<ActiveOrderChartObject> {

        @Override
        public int compare(ActiveOrderChartObject lhs, ActiveOrderChartObject rhs) {
            if (lhs.getType() > rhs.getType()) {
                return 1;
            }
            if (lhs.getType() < rhs.getType()) {
                return -1;
            }

            return Float.compare(lhs.getPrice(), rhs.getPrice());
        }

    }

    private static class OrdersOutOfBounds {
        /**
         * Counts of visible orders strictly below and strictly above a price range.
         */
        final int bottomCount;
        final int upperCount;

        OrdersOutOfBounds(int bottomCount, int upperCount) {
            this.bottomCount = bottomCount;
            this.upperCount = upperCount;
        }
    }

    public ActiveChartObject attachObject(String id, int type) {
        // Each object gets a ChartSectionsBoundAdapter, so its window bounds are the main chart
        // area. put replaces any object with the same id.
        ActiveChartObject obj = ChartObjectCreater.createObject(type, id, new ChartSectionsBoundAdapter());
        this.objects.put(id, obj);
        return obj;
    }

    public void removeObject(String id) {
        // Disposes the object only if it was present.
        ActiveChartObject obj = this.objects.remove(id);
        if (obj != null) {
            obj.dispose();
        }
    }

    public void clearObjects() {
        for (ActiveChartObject obj : this.objects.values()) {
            obj.dispose();
        }
        this.objects.clear();
    }

    public boolean existObject(String id) {
        return this.objects.containsKey(id);
    }

    public ActiveChartObject findObject(String id) {
        return this.objects.get(id);
    }

    public List<InfoOverlayData> getInfoOverlayData() {
        // Layout is recomputed first so the regions match the current surface. Portrait gives two
        // help regions, above and over the controller strip; landscape gives one.
        this.defineChartAndIndicatorsSize(this.rect.width(), this.rect.height());
        List<InfoOverlayData> dialogs = new ArrayList<InfoOverlayData>(2);
        float h = this.showIndicators ? this.rect.height() - this.cursorControllerHeight : this.rect.height();
        dialogs.add(new InfoOverlayData(new RectF(0, 0, this.rect.width(), h),
                this.showIndicators ? R.layout.section_chart_help_dlg_portrait_page1
                        : R.layout.section_chart_help_dlg_landscape_page1));
        if (this.showIndicators) {
            dialogs.add(new InfoOverlayData(new RectF(0, h, this.rect.width(), this.rect.height()),
                    R.layout.section_chart_help_dlg_portrait_page2));
        }

        return dialogs;
    }

    public ActiveOrderChartObject getActiveOrderChartObject(float x, float y) {
        ChartSettings cs = ChartSettings.getInstance();
        List<ActiveOrderChartObject> orders = getOrdersObjectForCurrentSettings(cs);
        synchronized (orderObjects) {
            // Searched from the end, so when labels overlap the last laid out, drawn on top, wins.
            for (int i = orders.size() - 1; i >= 0; i--) {
                ActiveOrderChartObject obj = orders.get(i);
                if ((obj.getType() == 0 && !cs.isShowPositions())
                        || (obj.getType() != 0 && !cs.isShowOrders())) {

                    continue;
                }
                RectF bounds = obj.getLabelBounds();
                // Labels are drawn shifted by their level's scroll.
                bounds.offset(obj.getScrollX(), 0);
                if (bounds.contains(x, y)) {
                    return obj;
                }
            }
        }
        return null;
    }

    public void fadeActiveOrderChartObjects(int orderId) {
        Set<Integer> ids = new HashSet<Integer>(2);
        ids.add(orderId);

        // The order itself, its linked OCO order and its OCO parent are collected; objects tied to
        // any of them stay unfaded and every other object is faded.
        int ocoIds = getLinkedOcoOrderId(orderId);
        if (ocoIds >= 0) {
            ids.add(ocoIds);
        }

        ocoIds = getParentOrderIdForOcoOrder(orderId);
        if (ocoIds >= 0) {
            ids.add(ocoIds);
        }

        synchronized (orderObjects) {
            for (int i = 0; i < this.orderObjects.size(); i++) {
                ActiveOrderChartObject obj = this.orderObjects.get(i);
                ApiOrderDTO so = obj.getOrder();

                // With orderId -1, an amalgamated position is never faded.
                if ((obj instanceof PositionChartObject && ((PositionChartObject) obj).isAmalgamated())
                        && orderId == -1) {
                    continue;
                }
                if (so == null || ids.contains(so.getOrderId())
                        || so.getOcoOrder() != null && ids.contains(so.getOcoOrder().getOrderId())) {
                    continue;
                }
                if (so instanceof ApiStopLimitOrderDTO) {
                    ApiStopLimitOrderDTO slo = (ApiStopLimitOrderDTO) so;
                    if (!TextUtils.isEmpty(slo.getParentOrderId())) {
                        int pId;
                        try {
                            // A non-numeric parent id becomes -1, which matches no collected id
                            // unless -1 itself was passed.
                            pId = Integer.parseInt(slo.getParentOrderId());
                        }
                        catch (NumberFormatException e) {
                            pId = -1;
                        }
                        if (ids.contains(pId)) {
                            continue;
                        }
                    }
                }
                obj.fade(true);
            }
        }
        refresh();
    }

    private int getLinkedOcoOrderId(int orderId) {
        synchronized (orderObjects) {
            for (int i = 0; i < this.orderObjects.size(); i++) {
                ActiveOrderChartObject obj = this.orderObjects.get(i);
                ApiOrderDTO so = obj.getOrder();
                if (so == null) {
                    continue;
                }
                // Only stop/limit orders carry a link; returns the linked order's id, or -1 when
                // none is found.
                if (so.getOrderId() == orderId && so instanceof ApiStopLimitOrderDTO
                        && so.getOcoOrder() != null) {
                    return so.getOcoOrder().getOrderId();
                }
            }
        }
        return -1;
    }

    public void unfadeActiveOrderChartObjects() {
        synchronized (orderObjects) {
            for (int i = 0; i < this.orderObjects.size(); i++) {
                ActiveOrderChartObject obj = this.orderObjects.get(i);
                obj.fade(false);
            }
        }
        refresh();
    }

    private void refreshOrdersScale() {
        ChartSettings cs = ChartSettings.getInstance();
        synchronized (orderObjects) {
            // Rebuilt from scratch; values stay -1 when no order or position is visible under the
            // current settings.
            this.minOrdersPrice = -1;
            this.maxOrdersPrice = -1;
            for (ActiveOrderChartObject orderObj : this.orderObjects) {
                if ((orderObj.getType() == 0 && !cs.isShowPositions())
                        || (orderObj.getType() != 0 && !cs.isShowOrders())) {
                    continue;
                }

                if (this.minOrdersPrice < 0 || orderObj.getPrice() < this.minOrdersPrice) {
                    this.minOrdersPrice = orderObj.getPrice();
                }

                if (orderObj.getPrice() > this.maxOrdersPrice) {
                    this.maxOrdersPrice = orderObj.getPrice();
                }

            }
        }
    }

    @Override
    public int getParentOrderIdForOcoOrder(final int ocoOrderId) {
        synchronized (orderObjects) {
            for (int i = 0; i < this.orderObjects.size(); i++) {
                ActiveOrderChartObject obj = this.orderObjects.get(i);

                // Finds the order whose OCO link points at the given id; -1 when none.
                if (obj.getOrder() != null && obj.getOrder().getOcoOrder() != null
                        && obj.getOrder().getOcoOrder().getOrderId() == ocoOrderId) {
                    return obj.getOrder().getOrderId();
                }
            }
            return -1;
        }
    }

    @Override
    public ApiOrderDTO findOrder(int orderId) {
        synchronized (orderObjects) {
            for (int i = 0; i < orderObjects.size(); i++) {
                ActiveOrderChartObject obj = orderObjects.get(i);
                if (obj.getOrder() != null && obj.getOrder().getOrderId() == orderId) {
                    return obj.getOrder();
                }
            }
            return null;
        }
    }

    private List<ActiveOrderChartObject> getOrdersObjectForCurrentSettings(ChartSettings cs) {
        List<ActiveOrderChartObject> newObjects = new ArrayList<ActiveOrderChartObject>();
        // In amalgamated mode, the single combined position replaces individual positions, orders
        // are added only if shown, and the result is re-sorted. Otherwise a copy of every object
        // is returned.
        if (cs.isShowAmalgamatedPosition()) {
            if (amalgamatedPosChartObject != null) {
                newObjects.add(amalgamatedPosChartObject);
            }

            synchronized (orderObjects) {
                for (ActiveOrderChartObject obj : orderObjects) {
                    if (obj.getType() != 0 && cs.isShowOrders()) {
                        newObjects.add(obj);
                    }
                }
            }

            Collections.sort(newObjects, new ChartCandleStick.OrderObjectComparator());
        }
        else {
            synchronized (orderObjects) {
                newObjects.addAll(orderObjects);
            }
        }
        return newObjects;
    }

    public void updateActiveOrderChartObjects(boolean isDualMode) {
        if (this.orderObjects != null) {
            // Switches label style on every order object and the amalgamated one; the next draw
            // shows the change.
            for (ActiveOrderChartObject obj : orderObjects) {
                obj.drawShortLabel(isDualMode);
            }
        }
        if (amalgamatedPosChartObject != null) {
            amalgamatedPosChartObject.drawShortLabel(isDualMode);
        }
    }

    private class MarkerComporator implements Comparator<TimeMarker> {

        @Override
        public int compare(TimeMarker lhs, TimeMarker rhs) {
            // Sorts by base level, then newest date first. updateBaseLevel processes markers in
            // this order, so earlier ones claim space first.
            int lbHash = lhs.baseLevel.compareTo(rhs.baseLevel);
            if (lbHash == 0) {
                return lhs.date.compareTo(rhs.date) * -1;
            }
            return lbHash;
        }
    }

    private void updateMarkers() {
        this.markers.clear();
        // Markers are regenerated from the whole market in the settings time zone, then sorted and
        // re-tested for overlap.
        this.markers.addAll(new SimpleTimeLineGenerator(Common.getSettingsTimeZone(this.context)).getTimeLine(marketData));
        if (markers.size() > 0) {
            this.markers.get(0).enabled = false; // first marker is not drawn
            Collections.sort(this.markers, new MarkerComporator());
            updateBaseLevel();
        }
    }

    private class RectBounds {
        /**
         * Greedy overlap set: a rect that hits nothing already accepted is stored and reported
         * false; an overlapping rect is not stored.
         */
        private final ArrayList<Rect> rects = new ArrayList<Rect>();

        boolean intersect(Rect other) {
            boolean find = false;
            for (Rect r : this.rects) {
                if (Rect.intersects(r, other)) {
                    find = true;
                    break;
                }
            }
            if (!find) {
                this.rects.add(new Rect(other));
                return false;
            }
            return true;
        }
    }

    private void updateBaseLevel() {
        // Marker x is position times the candle step, matching updateText, with 15% of extra
        // spacing in the overlap test.
        float offset = (this.candlePaddingInPixels + this.candleWidthInPixels);
        RectBounds bounds = new RectBounds();
        Rect r = new Rect();
        for (TimeMarker marker : this.markers) {
            if (!marker.enabled) {
                continue;
            }
            ChartUtils.getTextBounds(marker.text, this.baseMarkerPaint, r, offset * marker.position, true, 0.15f);

            if (bounds.intersect(r)) {
                marker.visible = false;
            }
            else {
                marker.visible = true;
                // Ends holding the level of the last marker left visible in sort order, which
                // updateText uses to pick bold markers.
                baseLevel = marker.baseLevel;
            }
        }
    }

    /**
     * Three paths: a first or too-sparse load builds fresh data; the same period and price type
     * appends incrementally; anything else rebuilds fully and jumps to the newest candle.
     */
    public void setMarketData(Market market) {
        if (market == null) {
            Log.chart(TAG, "Market shouldn't be null.");
            return;
        }

        Market.PriceList priceList = market.getPriceList();
        int priceCount = priceList.size();

        if (market.getNumNonEmptyCandles() < 2) {
            Log.chart(TAG, "Refresh contains less than two non-empty candles");
            return;
        }

        // End index 0 means no window yet; either condition starts over with new data at the
        // latest candle.
        if (getEndIndex() == 0 || marketData.getNotEmptyPriceCount() < 2) {
            Log.chart(TAG, "Set market data. Market size " + priceList.size());
            createMarketData();
            marketData.setMarket(market);
            synchronized (drawer_sync_object) {
                this.setEndIndex(marketData.getPriceCount() - 1);
                this.setStartIndex(getEndIndex() - (this.numberOfCandles - 1));
            }
            cursorPosition = getEndIndex();
            updateMarkers();
            this.rescale();
            notifyChartScrolled();
            return;
        }

        // checks if general information about time frame and display type was
        // updated
        if (marketData.getPeriod().equal(market.getPeriod())) {
            if (marketData.getPriceType().equals(market.getMarketPriceType())) {
                Log.chart(TAG, "Periodic refresh happens.");
                // The window follows new candles only if it already showed the last one.
                boolean shouldShift = (this.getEndIndex() == marketData.getPriceCount() - 1);

                // The second-to-last stored candle is the anchor; the new list is searched
                // backward for a non-empty candle with the same timestamp.
                MarketDetail lastOpenProviderPrice = marketData.getPrice(marketData.getPriceCount() - 2);

                // looking for the start
                int index = priceCount - 1;
                // The update step keeps index equal to i, so a break leaves index at the match;
                // with no match index ends at -1.
                for (int i = priceCount - 1; i >= 0; i--, index = i) {
                    MarketDetail price = priceList.elementAt(i);

                    if (price.getIsEmptyCandle()) {
                        continue;
                    }

                    if (lastOpenProviderPrice.getTimeStamp().compareTo(price.getTimeStamp()) == 0) {
                        break;
                    }
                }
                Log.chart(TAG, "Original market size : " + marketData.getPriceCount()
                        + " Non-empty candles : " + marketData.getNotEmptyPriceCount());
                // The candle after the anchor replaces the current candle unless it is older, in
                // which case the refresh is dropped with nothing changed.
                if (index + 1 < priceCount) {
                    if (priceList.get(index + 1).getTimeStamp().compareTo(lastOpenProviderPrice.getTimeStamp()) >= 0) {

                        marketData.updateCurrentPrice(priceList.get(index + 1));

                    }
                    else {
                        return;
                    }
                }
                // Every candle after that one is appended.
                for (int i = index + 2; i < priceCount; i++) {
                    marketData.addPrice(priceList.elementAt(i));
                }
                Log.chart(TAG, "Refresh happens. Number of candles "
                        + marketData.getPriceCount() + " Non-empty candles : "
                        + marketData.getNotEmptyPriceCount());

                if (shouldShift && !designedMode) {

                    synchronized (drawer_sync_object) {
                        setEndIndex(marketData.getPriceCount() - 1);
                        setStartIndex(getEndIndex() - (this.numberOfCandles - 1));
                    }
                }
                updateMarkers();
                refresh();
                notifyChartScrolled();

                return;

            }
        }
        else {
            Log.chart(TAG,
                    "User has changed candle period. Old interval: " + marketData.getPeriod()
                            + ", new: " + market.getPeriod());
        }

        if (!marketData.getPriceType().equals(market.getMarketPriceType())) {
            Log.chart(TAG,
                    "User has changed chart price type. Old: " + marketData.getPriceType()
                            + ", new: " + market.getMarketPriceType());
        }
        createMarketData();
        marketData.setMarket(market);
        synchronized (drawer_sync_object) {
            this.setEndIndex(marketData.getPriceCount() - 1);
            this.setStartIndex(getEndIndex() - (this.numberOfCandles - 1));
            this.setCursorPosition(getEndIndex());
            // The search runs toward older candles, so an empty newest candle moves the cursor
            // back.
            adjustCursorPosition(-1);
        }
        // Keeps the streamed close on the rebuilt current candle so the price does not jump back
        // to the snapshot value.
        if (this.currentPrice > 0) {
            this.marketData.getCurrentPrice().setClose(this.currentPrice);
        }

        updateMarkers();
        rescale();
        notifyChartScrolled();
    }

    private void createMarketData() {
        // Every indicator is enabled regardless of settings; settings decide only what is drawn.
        marketData = new MarketData();

        marketData.setGeneratorEnabled(true);
        marketData.setMacdIndicatorEnable(true);
        marketData.setMovingAverageEnable(true);
        marketData.setRsiIndicatorEnable(true);
        marketData.setROCMomentumIndicatorEnable(true);
        marketData.setStochasticIndicatorEnable(true);
        marketData.setBollingersEnable(true);
        marketData.setParabolicSAREnable(true);
    }

    public void updateMarket(Market market) {
        Log.chart(TAG, "Update chart");

        Market.PriceList updPriceList = market.getPriceList();
        if (updPriceList == null) {
            Log.chart(TAG, "Market update object is null. Returning from update.");
            return;
        }
        if (updPriceList.size() == 0) {
            Log.chart(TAG, "Market update list is empty. Returning from update.");
            return;
        }

        // Only the first element of the update is used as the tick.
        MarketDetail updPrice = updPriceList.elementAt(0);

        // With no data yet, the tick becomes the only candle and the window and cursor are set to
        // index 0.
        if (marketData.getPriceCount() == 0) {
            Log.chart(TAG, "Current price list is empty. Creating chart");
            marketData.addPrice(updPrice);
            cursorPosition = 0;
            synchronized (drawer_sync_object) {
                setEndIndex(0);
                setStartIndex(0);
            }
            notifyChartScrolled();
            return;
        }

        MarketDetail curPrice = marketData.getCurrentPrice();

        this.currentPrice = updPrice.getClose();
        updateCurrent();

        // The tick updates the current candle's close and time and stretches its high and low. For
        // example, a high of 1.25 and a tick of 1.26 give a high of 1.26.
        curPrice.setClose(currentPrice);
        curPrice.setTimeStamp(updPrice.getTimeStamp());
        curPrice.setHigh(Math.max(curPrice.getHigh(), currentPrice));
        curPrice.setLow(Math.min(curPrice.getLow(), currentPrice));

        Log.chart(TAG, "Update Price: Open=" + curPrice.getOpen() + " Close ="
                + curPrice.getClose() + " High =" + curPrice.getHigh() + " Low ="
                + curPrice.getLow() + " Time : " + curPrice.getTimeStamp());
        marketData.updateCurrentPrice(curPrice);
        // When scrolled back and the tick is outside the shown range, only the data changes; no
        // redraw is requested.
        if (getEndIndex() < (marketData.getPriceCount() - 1)
                && (currentPrice > this.maxPrice || currentPrice < this.minPrice)) {
            Log.chart(TAG,
                    "Update price is not in visible range on screen. Update price in data structure only ");
        }
        else {
            // A current candle outside the shown range asks for a rescale; the refresh that
            // follows draws the new value.
            if ((curPrice.getHigh() > this.maxPrice || curPrice.getLow() < this.minPrice)) {
                Log.chart(TAG, "Update price is beyond the current max and min. It needs rescaling ");
                rescale();
            }
            refresh();
        }
    }

    public void release() {
        this.markers.clear();
        // Listeners are dropped before the thread stops, so a final draw pass sends no
        // notifications.
        this.priceChangedListener = null;
        this.chartScrollListener = null;
        this.orderZoomListener = null;
        releaseDrawThread();
        clearObjects();
    }

    private void updateCurrentPrice() {
        final ICurrentPriceChanged listener = this.priceChangedListener;
        final String text = Common.format(this.currentPrice, decimalPlaces);

        // Sign of close minus open as -1, 0 or 1: a close of 1.2345 against an open of 1.2340
        // gives 1.
        this.currentPriceDirection = Math.round(Math.signum(this.currentPrice
                - marketData.getCurrentPrice().getOpen()));

        if (listener != null) {
            Handler handler = listener.getHandler();
            if (handler != null) {
                // Posted to the listener's handler, so currentPriceChanged runs on that handler's
                // thread, not the draw thread; errors thrown by the listener are ignored.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.currentPriceChanged(text, currentPriceDirection);
                        }
                        catch (Exception error) { }
                    }
                });
            }
        }

    }

    private static class Indicators {

        /**
         * Indicator type names compared with the values passed to the type setters and with the
         * pane types used throughout the drawing code.
         */
        static final String RSI_IND = "RSI";
        static final String MACD_IND = "MACD";
        static final String STOCH_IND = "STOCH";
        static final String ROC_MOMENTUM_IND = "ROC Momentum";

    }

}
