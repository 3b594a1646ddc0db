/*
 * Draws a small price chart of the most recent bars that fit its width, as candles, bars, a line
 * or a mountain, and caches the result in a Picture. Calls such as setMarket, addOrders,
 * clearOrders, changeType and some setCurrentPrice calls invalidate the cache through recycle(),
 * which drops the picture under mDrawLock. The next draw(Canvas) records it again: it picks the
 * visible bar range, derives price bounds and a scale, feeds each bar to the element drawer, then
 * overlays week separators, order markers, the caption and the high and low labels. minPrice,
 * chartHeight and mainChartScale are set during recording, so getY and the IChartWindow coordinate
 * translations reflect the last recorded frame.
 */
package com.garvatix.chart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;

import com.garvatix.Log;
import com.garvatix.chart.drawer.BarDrawer;
import com.garvatix.chart.drawer.CandleStickDrawer;
import com.garvatix.chart.drawer.ChartElementDrawerBase;
import com.garvatix.chart.drawer.LineDrawer;
import com.garvatix.chart.drawer.MountainDrawer;
import com.garvatix.chart.objects.ActiveOrderChartObject;
import com.garvatix.ifx.R;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Mini candle chart
 */
public class ChartCandleStickMini extends ChartCandleStickBase implements IChartWindow {
    /**
     * Density passed in by the caller and returned from getDensity; the order offsets below are
     * scaled by the system display density instead.
     */
    private float density = 1;

    /**
     * Full canvas rectangle of the last recording; it is handed to the element drawer and order
     * objects and returned as the window bounds.
     */
    private final RectF bound = new RectF();

    /**
     * Guards mPicture, so that draw() and recycle() never see a half-recorded picture.
     */
    private final Object mDrawLock = new Object();
    /**
     * Cached recording of the whole chart; null means the next draw() must record it again.
     */
    private Picture mPicture;
    private int backGroundColor = Color.BLACK;
    private float chartHeight;

    public boolean isDataLoaded;
    private boolean isDrawBorder = true;

    private int lineColor;
    private float mainChartScale;
    private final List<ActiveOrderChartObject> orderObjects = new ArrayList<ActiveOrderChartObject>();
    /**
     * Pixel row of the last current price, compared in setCurrentPrice to detect a move to another
     * row.
     */
    private int previousPriceYCoord;
    private final Paint currentPricePaint;
    private final Paint weeksPaint;
    /**
     * Horizontal gap, in dp until the constructor scales it to pixels, that separates overlapping
     * order markers.
     */
    private float ORDER_SCROLL_OFFSET = 15f;
    private float ORDER_LABEL_OFFSET = 58f;
    private ChartElementDrawerBase elementDrawer;
    /**
     * Latest streamed price; -1 until set, and values at or below 0.00001 are ignored when scaling
     * and when merging into the last candle.
     */
    private float currentPriceFloat = -1;
    private int decimalPlaces = 0;
    private int candlePositiveColor;
    private int candleNeutralColor;
    private int candleNegativeColor;
    private int chartType;

    private static final int BASE_TEXT_MARGIN = 2;
    private static final int BASE_TEXT_SIZE = 10;
    private static final int BASE_LABEL_INTENT = 2;
    private final Paint borderPaint;

    // labels drawn on the mini chart
    private final Label height;
    private final Label low;
    private final Label caption;

    /**
     * Creates the mini chart
     *
     * @param context context
     * @param density screen density
     * @param chartType mini chart type
     */
    public ChartCandleStickMini(Context context, float density, int chartType) {
        super(density);

        this.density = density;
        this.chartType = chartType;

        // Both order offsets are converted from dp to pixels with the device density, not with the
        // density argument.
        float systemDensity = Controller.getInstance().getApplication().getResources().getDisplayMetrics().density;

        ORDER_SCROLL_OFFSET *= systemDensity;
        ORDER_LABEL_OFFSET *= systemDensity;

        currentPricePaint = new Paint();
        currentPricePaint.setStrokeWidth(2);
        // 10-pixel dash and 10-pixel gap for the current price line.
        currentPricePaint.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, 0));

        weeksPaint = new Paint();
        weeksPaint.setStrokeWidth(1);
        weeksPaint.setPathEffect(new DashPathEffect(new float[] { 1, 1 }, 0));

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1);
        // Border starts transparent, so it is invisible until setStyle or setBorderColor sets a
        // color.
        borderPaint.setColor(Color.TRANSPARENT);

        TypedArray typedArray = context.obtainStyledAttributes(R.styleable.CandleChartAttrs);
        int labelColor = typedArray.getColor(R.styleable.CandleChartAttrs_chart_label_color, Color.WHITE);
        // Default label background is the label color at alpha 60 of 255, a faint tint behind the
        // text.
        int defaultCaptionBackgroundColor = Color.argb(60, Color.red(labelColor), Color.green(labelColor), Color.blue(labelColor));
        int labelBackgroundColor = typedArray.getColor(R.styleable.CandleChartAttrs_chart_label_background_color, defaultCaptionBackgroundColor);
        // The TypedArray is released once the two colors are read.
        typedArray.recycle();

        caption = new Label();
        caption.setMargins(Math.round(Common.dpToPx(BASE_TEXT_MARGIN, context)));
        caption.setTextColor(labelColor);
        caption.setBgColor(labelBackgroundColor);
        caption.setTextSize(Common.dpToPx(BASE_TEXT_SIZE, context));

        // The high label copies the caption's styling and is right aligned so it can be anchored
        // at the right edge; the low label in turn copies the high label.
        height = Label.createFromParent(caption);
        height.setTextAlign(Paint.Align.RIGHT);

        low = Label.createFromParent(height);

        // Creates the initial drawer; color fields are still at their defaults here.
        ensureDrawer();
    }

    /**
     * Changes the mini chart type
     *
     * @param chartType mini chart type
     */
    public void changeType(int chartType) {
        this.chartType = chartType;

        // A new drawer replaces the old one, and recycle() forces the next draw to use it.
        ensureDrawer();

        recycle();
    }

    /**
     * Creates the element drawer for the current chart type
     */
    private void ensureDrawer() {
        // Type 2 is bars, 3 is line, 4 is mountain; any other value falls back to candlesticks.
        switch (chartType) {
        case 2: {
            elementDrawer = new BarDrawer();
            elementDrawer.setStrokeWidth(1.5f);
        }
            break;
        case 3: {
            elementDrawer = new LineDrawer();
            elementDrawer.setStrokeWidth(1.5f);
        }
            break;

        case 4: {
            elementDrawer = new MountainDrawer(this);
            elementDrawer.setStrokeWidth(1.5f);
        }
            break;

        default: {
            elementDrawer = new CandleStickDrawer();
            ((CandleStickDrawer) elementDrawer).setCandleOvalRadius(candleOvalRadius);

            elementDrawer.setStrokeWidth(1);
        }
            break;
        }

        // A newly created drawer carries no settings, so paint, geometry and stored colors are
        // applied again here.
        elementDrawer.setCurrentPricePaint(currentPricePaint);
        elementDrawer.setElementPadding(candlePaddingInPixels);
        elementDrawer.setElementWidth(candleWidthInPixels);
        setLineColor(lineColor);

        // These three setters only forward colors when the drawer is a BarDrawer; for other types
        // they just store them.
        setCandleNegativeColor(candleNegativeColor);
        setCandlePositiveColor(candlePositiveColor);
        setCandleNeutralColor(candleNeutralColor);
    }

    /**
     * Returns number of candles
     *
     * @param widthPixels pixels for candles
     * @return number of candles
     */
    public int getMiniChartNumberOfCandles(float widthPixels) {
        // Each bar takes one padding plus one width, with one extra padding at the start; for
        // width 100, padding 2 and bar width 6 the result is floor(98 / 8) = 12.
        int returnValue = (int) Math.floor((widthPixels - candlePaddingInPixels) / (candleWidthInPixels + candlePaddingInPixels));

        // Widths smaller than one padding give a negative quotient, which is clamped to zero.
        if (returnValue < 0) {
            returnValue = 0;
        }

        return returnValue;

    }

    /**
     * Sets the caption shown on the top left corner of the mini chart
     *
     * @param caption caption text
     */
    public void setCaption(String caption) {
        this.caption.setText(caption);
    }

    /**
     * Sets the current price
     *
     * @param price price
     */
    public void setCurrentPrice(double price) {
        // Wraps a bare price in a DTO; decimal places of -1 keep the current decimalPlaces because
        // only non-negative values replace it.
        StreamingPriceDTO dto = new StreamingPriceDTO();
        dto.setBid(price);

        dto.setHigh(-1);
        dto.setLow(-1);
        dto.setPriceDecimalPlaces(-1);
        this.setCurrentPrice(dto);
    }

    /**
     * Last visible bottom padding in pixels
     * Helper to limit choosen pixels from windows paddings
     */
    private float mPaddingBottom;

    /**
     * Last visible top padding in pixels
     * Helper to limit choosen pixels from windows paddings
     */
    private float mPaddingTop;

    /**
     * Gets the bottom padding
     * Helper to limit choosen pixels from windows paddings
     * @return last visible bottom padding in pixels
     */
    public float getPaddingBottom() {
        return mPaddingBottom;
    }

    /**
     * Sets the bottom padding
     * Helper to limit choosen pixels from windows paddings
     * @param paddingBottom last visible bottom padding in pixels
     */
    public void setPaddingBottom(float paddingBottom) {
        this.mPaddingBottom = paddingBottom;
    }

    /**
     * Gets the top padding
     * Helper to limit choosen pixels from windows paddings
     * @return last visible top padding in pixels
     */
    public float getPaddingTop() {
        return mPaddingTop;
    }

    /**
     * Sets the top padding
     * Helper to limit choosen pixels from windows paddings
     * @param paddingTop last visible top padding in pixels
     */
    public void setPaddingTop(float paddingTop) {
        this.mPaddingTop = paddingTop;
    }


    /**
     * Sets the current price
     *
     * @param price streaming price
     */
    public void setCurrentPrice(StreamingPriceDTO price) {
        setCurrentPrice(price, false);
    }

    /**
     * Sets the current price
     *
     * @param price streaming price
     * @param force redraw when the price moved to another pixel row
     */
    public void setCurrentPrice(StreamingPriceDTO price, boolean force) {
        // The price is stored right away, but it only appears on screen after the next recording.
        currentPriceFloat = (float) price.getPrice();
        if (price.getPriceDecimalPlaces() >= 0) {
            decimalPlaces = price.getPriceDecimalPlaces();
        }
        boolean newCandle = false;
        // With no bars loaded yet, a flat bar is made from this price and stamped with the current
        // time so the chart has something to draw.
        if (marketData.getPriceCount() == 0) {
            MarketDetail priceDTO = new MarketDetail();
            priceDTO.setHigh(currentPriceFloat);
            priceDTO.setLow(currentPriceFloat);
            priceDTO.setOpen(currentPriceFloat);
            priceDTO.setClose(currentPriceFloat);
            priceDTO.setTimeStamp(new Date());

            marketData.addPrice(priceDTO);
            newCandle = true;
        }

        // A local copy is read because recycle() can null mPicture from another thread.
        Picture picture = mPicture;
        if (picture != null) {
            // getY uses the scale of the last recording, so y tells where the new price would fall
            // on the current frame.
            int y = (int) getY(currentPriceFloat);
            // Re-record when forced and the price changed rows, when a bar was just added, or when
            // the price reaches the top or bottom row, which means it needs a wider price range.
            if ((force && previousPriceYCoord != y) || newCandle || (y <= 1 || y >= picture.getHeight() - 1)) {
                recycle();
            }

            previousPriceYCoord = y;
        }
    }

    /**
     * Calculates the mini chart scale and updates the high and low labels
     *
     * @param height chart height
     * @param fromIndex first index
     * @param toIndex last index
     * @return mini chart scale
     */
    private float calculateMiniChartScale(float height, int fromIndex, int toIndex) {
        // Bounds start at zero; the minimum accepts only positive lows, so zero acts as "not set
        // yet".
        maxPrice = 0f;
        minPrice = 0f;

        // The range is inclusive of toIndex and clipped to the bar count, so passing the count
        // itself, as the line chart does, still stays in range.
        for (int i = fromIndex; i <= toIndex && i < marketData.getPriceCount(); i++) {
            MarketDetail candleDetail = marketData.getPrice(i);

            if (!candleDetail.getIsEmptyCandle()) {
                float tempMax = candleDetail.getHigh();
                if (tempMax > maxPrice) {
                    maxPrice = tempMax;
                }

                float tempMin = candleDetail.getLow();
                if (tempMin > 0 && (minPrice > tempMin || minPrice == 0)) {
                    minPrice = tempMin;
                }
            }
        }

        // A streamed price widens the range so its line stays inside the chart.
        if (currentPriceFloat > 0.00001) {
            if (currentPriceFloat < minPrice) {
                minPrice = currentPriceFloat;
            }
            if (currentPriceFloat > maxPrice) {
                maxPrice = currentPriceFloat;
            }
        }

        // A flat range would divide by zero below, so one price unit is added; e.g. min = max =
        // 1.5 gives max 2.5.
        if (maxPrice == minPrice) {
            maxPrice = minPrice + 1;
        }

        // set text for top and bottom labels
        this.height.setText(Common.roundPrice(maxPrice, decimalPlaces));
        this.low.setText(Common.roundPrice(minPrice, decimalPlaces));

        // Pixels per price unit, keeping 2 pixels spare; for height 102, min 1.10 and max 1.20
        // this is 100 / 0.10 = 1000.
        float scaleValue = (height - 2) / (maxPrice - minPrice);

        return scaleValue;
    }

    /**
     * Sets the market
     *
     * @param market market
     */
    public void setMarket(Market market) {
        // The flag is set even when market is null, so callers treat the chart as loaded either
        // way.
        isDataLoaded = true;

        if (market == null) {
            Log.e(TAG, "Market object is null. Returning from setMarket()");
            return;
        }

        marketData.setMarket(market);

        recycle();

        // Resetting to 0 keeps the old price out of scaling, because the 0.00001 checks skip it
        // until a new price is set.
        currentPriceFloat = 0;
    }

    /**
     * Draws the chart, recording it into a picture when there is none or the canvas size changed
     *
     * @param canvas canvas
     */
    public void draw(Canvas canvas) {
        synchronized (mDrawLock) {
            // Re-records only when there is no picture or the canvas size changed; otherwise the
            // cached picture is replayed.
            if (mPicture == null || canvas.getWidth() != mPicture.getWidth() || canvas.getHeight() != mPicture.getHeight()) {
                // With no bars nothing is recorded, so mPicture stays null and nothing is drawn.
                if (marketData != null && marketData.getPriceCount() > 0) {
                    mPicture = new Picture();

                    Canvas canvasB = mPicture.beginRecording(canvas.getWidth(), canvas.getHeight());

                    bound.set(0, 0, canvasB.getWidth(), canvasB.getHeight());
                    float hight = bound.height();
                    float width = bound.width();

                    int numberOfCandles = getMiniChartNumberOfCandles(width);

                    Bounds mainChartBound = new Bounds();
                    mainChartBound.setBounds(0, 1, width, hight - 1);

                    canvasB.drawColor(backGroundColor);

                    int to = marketData.getPriceCount();
                    int from = 0;
                    // Only the last numberOfCandles bars are shown; e.g. 50 bars and 12 slots give
                    // from = 38.
                    if (numberOfCandles < to) {
                        from = to - numberOfCandles;
                    }

                    // For candle, bar and mountain types the last bar is left out of the loop and
                    // drawn after it with the current price merged in; the line type includes it
                    // in the loop.
                    int lastIndex = to - 1;
                    if (chartType == 3) {
                        lastIndex++;
                    }

                    // The vertical paddings set by the caller shrink the price area so those
                    // pixels stay free.
                    chartHeight = (mainChartBound.getHeight() - (mPaddingBottom+mPaddingTop));

                    mainChartScale = calculateMiniChartScale(chartHeight, from, lastIndex);

                    mainPaint.setStrokeWidth(1);

                    // The drawer is reset and given this recording's canvas, minimum price, scale
                    // and bounds before any element is drawn.
                    elementDrawer.reset();

                    elementDrawer.setCanvas(canvasB);
                    elementDrawer.setMinPrice(minPrice);
                    elementDrawer.setScale(mainChartScale);
                    elementDrawer.setBounds(bound);
                    elementDrawer.setChartHeight(chartHeight);

                    // Draws each price
                    float pos = 0;

                    int lastWeek = -1;

                    // Four floats per line (x0, y0, x1, y1), indexed by bar index, so every i
                    // below lastIndex has a slot; slots that are not filled stay at zero.
                    float[] weeks = new float[lastIndex * 4];

                    // Week separators are drawn only for intervals shorter than a week, since they
                    // would mark every bar on weekly, monthly or yearly data.
                    boolean drawWeekLines = !marketData.getPeriod().getPriceInterval().equals(PriceBarsInterval.PriceInterval.MONTHLY)
                        && !marketData.getPeriod().getPriceInterval().equals(PriceBarsInterval.PriceInterval.WEEKLY)
                        && !marketData.getPeriod().getPriceInterval().equals(PriceBarsInterval.PriceInterval.YEAR);

                    Calendar calendar = Calendar.getInstance();
                    // Weeks start on Monday, so WEEK_OF_YEAR changes between Sunday and Monday
                    // bars.
                    calendar.setFirstDayOfWeek(Calendar.MONDAY);

                    for (int i = from; i < lastIndex; i++) {
                        MarketDetail candleDetail = marketData.getPrice(i);

                        calendar.setTime(candleDetail.getTimeStamp());

                        int week = calendar.get(Calendar.WEEK_OF_YEAR);

                        // x of the separator, halfway through the padding before this bar.
                        float date = pos + candlePaddingInPixels / 2;

                        pos += candlePaddingInPixels;

                        if (week != lastWeek && drawWeekLines) {
                            // The first week seen gets no line, so separators only appear where
                            // one week turns into the next.
                            if (lastWeek != -1) {
                                int weekIndex = i * 4;

                                weeks[weekIndex] = date;
                                weeks[weekIndex + 1] = 0;
                                weeks[weekIndex + 2] = date;
                                // The separator runs from the top to chartHeight, the bottom of
                                // the price area.
                                weeks[weekIndex + 3] = chartHeight;
                            }

                            lastWeek = week;
                        }

                        elementDrawer.drawElement(pos, candleDetail);

                        pos += candleWidthInPixels;
                    }

                    canvasB.drawLines(weeks, weeksPaint);

                    pos += candlePaddingInPixels;

                    int p = marketData.getPriceCount();

                    if (chartType != 3) {
                        if (p > 0) {
                            MarketDetail candleDetail = marketData.getPrice(p - 1);

                            if (currentPriceFloat > 0.00001) {
                                // The latest bar is updated in place, so its close, low and high
                                // stay changed in the market data after this recording.
                                candleDetail.setClose(currentPriceFloat);

                                candleDetail.setLow(Math.min(candleDetail.getLow(), currentPriceFloat));
                                candleDetail.setHigh(Math.max(candleDetail.getHigh(), currentPriceFloat));
                            }

                            // draw candle
                            elementDrawer.drawElement(pos, candleDetail);
                        }
                    }

                    // Drawn after the bars so the current price line sits on top.
                    elementDrawer.drawCurrentPrice(currentPriceFloat);

                    elementDrawer.flush();

                    elementDrawer.recycle();

                    // Orders and labels are drawn after the drawer is flushed, so they appear
                    // above the bars.
                    drawOrders(canvasB);

                    if (!caption.isEmpty()) {
                        caption.draw(canvasB, BASE_LABEL_INTENT, BASE_LABEL_INTENT);
                    }

                    // Labels are laid out against the full canvas size, not the padded price area.
                    drawCurrentPrice(canvasB, canvasB.getWidth(), canvasB.getHeight());

                    if (isDrawBorder) {
                        canvasB.drawRect(bound, borderPaint);
                    }

                    mPicture.endRecording();

                }
            }

            // Replays the cached picture, whether it was just recorded or kept from before.
            if (mPicture != null) {
                mPicture.draw(canvas);
            }
        }
    }

    /**
     * Draws the high and low price labels
     *
     * @param canvas canvas
     * @param width total width
     * @param height total height
     */
    private void drawCurrentPrice(Canvas canvas, int width, int height) {
        // High label at the top right corner, right aligned at width minus the indent.
        if (!this.height.isEmpty()) {
            this.height.draw(canvas, width - BASE_LABEL_INTENT, BASE_LABEL_INTENT);
        }

        if (!low.isEmpty()) {
            // Low label at the bottom right corner, raised by its own height so it stays fully
            // visible.
            low.draw(canvas, width - BASE_LABEL_INTENT, height - low.getHeight() - BASE_LABEL_INTENT);
        }
    }

    /**
     * Draws all the orders related to the market
     *
     * @param canvas canvas
     */
    private void drawOrders(Canvas canvas) {
        // Rectangles of the order markers already placed in this pass, with their level and
        // scroll.
        List<LevelBounds> bounds = new ArrayList<LevelBounds>();

        synchronized (orderObjects) {
            int maxLevel = -1;
            int currentLevel = 0;

            for (int i = 0; i < orderObjects.size(); i++) {
                ActiveOrderChartObject c = orderObjects.get(i);

                // Orders outside the visible price range are marked with level -1 and not drawn.
                if (c.getPrice() > maxPrice || c.getPrice() < minPrice) {
                    c.setLevel(-1);
                    continue;
                } else {
                    // Each order first gets the default position and the current chart size, which
                    // its bounds are computed from.
                    c.setOffsetX(0);
                    c.setPriceLabelOffsetX((int) ORDER_LABEL_OFFSET);
                    c.setChartHeight((int) bound.height());
                    c.setChartWidth((int) bound.width());

                    RectF itemBound = c.getActiveBounds();

                    boolean addedToLevels = false;

                    for (int j = 0; j <= bounds.size() - 1; j++) {
                        LevelBounds boundLevel = bounds.get(j);
                        // On overlap the marker moves right past the placed rectangle plus
                        // ORDER_SCROLL_OFFSET and takes that rectangle's level and scroll.
                        if (RectF.intersects(itemBound, boundLevel.bound)) {
                            c.setOffsetX((int) (boundLevel.bound.right + ORDER_SCROLL_OFFSET));
                            c.setPriceLabelOffsetX((int) ORDER_LABEL_OFFSET);
                            c.setScrollX(boundLevel.scroll);

                            itemBound = c.getActiveBounds();

                            currentLevel = boundLevel.level;

                            addedToLevels = true;
                            // Setting j to -1 restarts the scan at 0, so the moved marker is
                            // checked again against every placed rectangle.
                            j = -1;
                            continue;
                        }
                    }

                    // A marker that never overlapped opens a new level, numbered from 0 upward.
                    if (!addedToLevels) {
                        c.setOffsetX(0);
                        c.setPriceLabelOffsetX((int) ORDER_LABEL_OFFSET);

                        maxLevel++;
                        currentLevel = maxLevel;
                    }

                    // The final bounds are recorded so that later orders are tested against them.
                    bounds.add(new LevelBounds(c.getActiveBounds(), currentLevel, c.getScrollX()));

                    c.setLevel(currentLevel);

                    c.draw(canvas);
                }
            }
        }
    }

    /**
     * Clears all orders
     */
    public void clearOrders() {
        // Cleared under the same lock drawOrders holds, so a recording never iterates a list that
        // is being changed.
        synchronized (orderObjects) {
            orderObjects.clear();
        }

        recycle();
    }

    /**
     * Adds order objects to the chart
     *
     * @param orders objects to add
     */
    public void addOrders(Collection<ActiveOrderChartObject> orders) {
        synchronized (orderObjects) {
            for (ActiveOrderChartObject borderObject : orders) {
                // Each order gets this chart as its parent, which is used for its coordinates.
                borderObject.setParent(this);

                orderObjects.add(borderObject);
            }
        }

        recycle();
    }

    /**
     * Calculates the Y coordinate
     *
     * @param val value
     * @return Y coordinate
     */
    private float getY(float val) {
        // Maps a price to a pixel row, inverted so higher prices are higher up; with chartHeight
        // 102, min 1.10 and scale 1000, 1.15 maps to 102 - 50 = 52.
        return chartHeight - (val - minPrice) * mainChartScale;
    }

    /**
     * Drops the recorded picture so the chart is recorded again on the next draw
     */
    public void recycle() {
        // Only drops the picture; the recording happens on the next draw() call.
        synchronized (mDrawLock) {
            mPicture = null;
        }
    }

    /**
     * Sets the background color
     *
     * @param backGroundColor background color
     */
    public void setBackGroundColor(int backGroundColor) {
        this.backGroundColor = backGroundColor;
    }

    /**
     * Sets the line color
     *
     * @param lineColor line color
     */
    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;

        // The line color also sets the drawer stroke, the current price line and the week
        // separators.
        elementDrawer.setStrokeColor(lineColor);

        elementDrawer.setCurrentPriceStrokeColor(lineColor);

        weeksPaint.setColor(lineColor);
    }

    /**
     * Sets the border color
     *
     * @param color border color
     */
    public void setBorderColor(int color) {
        borderPaint.setColor(color);
    }

    /**
     * Sets the border width
     *
     * @param width border width
     */
    public void setBorderWidth(int width) {
        borderPaint.setStrokeWidth(width);
    }

    /**
     * Sets the border alpha
     *
     * @param alpha border alpha
     */
    public void setBorderAlpha(float alpha) {
        // Alpha is given as 0 to 1 and scaled to 0 to 255; e.g. 0.5 becomes 127.
        borderPaint.setAlpha((int) (alpha * 255));
    }

    /**
     * Sets draw border
     *
     * @param val draw border
     */
    public void setDrawBorder(boolean val) {
        isDrawBorder = val;
    }

    /**
     * Sets the candle negative draw color
     *
     * @param candleNegativeColor candle negative draw color
     */
    public void setCandleNegativeColor(int candleNegativeColor) {
        this.candleNegativeColor = candleNegativeColor;

        if (elementDrawer instanceof BarDrawer) {
            ((BarDrawer) elementDrawer).setElementNegativeColor(candleNegativeColor);
        }
    }

    /**
     * Sets the candle positive draw color
     *
     * @param candlePositiveColor candle positive draw color
     */
    public void setCandlePositiveColor(int candlePositiveColor) {
        this.candlePositiveColor = candlePositiveColor;

        if (elementDrawer instanceof BarDrawer) {
            ((BarDrawer) elementDrawer).setElementPositiveColor(candlePositiveColor);
        }
    }

    /**
     * Sets the candle neutral draw color
     *
     * @param candleNeutralColor candle neutral draw color
     */
    public void setCandleNeutralColor(int candleNeutralColor) {
        this.candleNeutralColor = candleNeutralColor;

        if (elementDrawer instanceof BarDrawer) {
            ((BarDrawer) elementDrawer).setElementNeutralColor(candleNeutralColor);
        }
    }

    /**
     * Sets the style to the chart
     *
     * @param context context
     * @param resid resource style id
     */
    public void setStyle(Context context, int resid) {
        // -1 means no style, and then the border settings stay unchanged.
        if (resid != -1) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(resid, R.styleable.ChartCandleStickTheme);

            // Defaults are a transparent border, full alpha and a 1-pixel width.
            setBorderColor(typedArray.getColor(R.styleable.ChartCandleStickTheme_candleBorderColor, Color.TRANSPARENT));
            setBorderAlpha(typedArray.getFloat(R.styleable.ChartCandleStickTheme_candleBorderAlpha, 1f));
            setBorderWidth(typedArray.getDimensionPixelSize(R.styleable.ChartCandleStickTheme_candleBorderWidth, 1));

            typedArray.recycle();
        }
    }

    @Override
    public float translateIndexToScreen(int index) {
        // x of the bar center: slot width times the index, minus half a bar; the start index is
        // always 0 here.
        return (index - getStartIndex()) * (candlePaddingInPixels + candleWidthInPixels) - candleMiddleInPixels;
    }

    @Override
    public float translateValueToScreen(float value) {
        float y = getY(value);

        return y;
    }

    @Override
    public int translateScreenToIndex(float x) {
        // Inverse of the slot layout, rounded; with padding 2 and width 6, x = 20 gives round(2.5)
        // = 3.
        int index = getStartIndex() + Math.round(x / (candlePaddingInPixels + candleWidthInPixels));

        return index;
    }

    @Override
    public float translateScreenToValue(float y) {
        // Before the first recording the scale is 0, so 1 is used to avoid dividing by zero.
        float scale = mainChartScale != 0 ? mainChartScale : 1;

        // Inverse of getY; with chartHeight 102, scale 1000 and min 1.10, y = 52 gives 1.15.
        float price = (chartHeight - y) / scale + minPrice;

        return price;
    }

    @Override
    public String formatValue(float value) {
        // Plain float to string, without rounding to decimalPlaces.
        return value + "";
    }

    @Override
    public RectF getWindowBounds() {
        // Returns the live rectangle, which the next recording overwrites.
        return bound;
    }

    /**
     * Sets the price decimal places
     *
     * @param decimalPlaces decimalPlaces
     */
    public void setPriceDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    @Override
    public long getDateFromIndex(int index) {
        // The mini chart does not map indexes to dates, so the date lookups return -1.
        return -1;
    }

    @Override
    public int getStartIndex() {
        return 0;
    }

    @Override
    public int getIndexFromDate(long time) {
        return -1;
    }

    @Override
    public MarketDetail getPrice(int idx) {
        // Out-of-range indexes give null instead of throwing.
        return (idx >= 0 && idx < marketData.getPriceCount()) ? marketData.getPrice(idx) : null;
    }

    @Override
    public MarketDetail getCurrentPrice() {
        return marketData.getCurrentPrice();
    }

    @Override
    public int getEndIndex() {
        // -1 when no bars are loaded.
        return marketData.getPriceCount() - 1;
    }

    @Override
    public float getDensity() {
        return density;
    }

    @Override
    public int getNearestRealIndexFromDate(long time) {
        return -1;
    }
}
