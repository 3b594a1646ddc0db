/*
 * Base for chart drawings. It holds the parent window, a name and the screen density, and converts
 * between chart coordinates (bar index and value in ObjectPoint) and screen pixels through the
 * parent window. Subclasses use its helpers to draw segments, lines stretched across the view and
 * text at chart positions. draw does nothing here. After dispose clears the parent, the translate
 * helpers log and return empty points, and the value-based drawText draws nothing.
 */
package com.garvatix.chart.objects;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import com.garvatix.Log;
import com.garvatix.chart.IChartWindow;
import com.garvatix.ifx.controller.Controller;

class SimpleChartObject {
    /**
     * Built from the runtime class, so each subclass logs under its own name.
     */
    final public String TAG = getClass().getSimpleName();

    protected float density = 1;
    protected IChartWindow parentWindow;
    protected String name;

    int TEXT_SIZE = 11;
    int TEXT_PRICE_SIZE = 10;

    SimpleChartObject(IChartWindow parentWindow, String name) {
        this.name = name;
        this.parentWindow = parentWindow;
        // The window's density is used when it is positive. Otherwise the application's display
        // metrics are read through the Controller.
        if (parentWindow != null && parentWindow.getDensity() > 0 ) {
            this.density = parentWindow.getDensity();
        }else {
            DisplayMetrics metrics = Controller.getInstance().getApplication().getResources().getDisplayMetrics();
            this.density = metrics.density;
        }

        // Sizes are scaled once with int truncation: 11 at density 3 becomes 33, and 10 at density
        // 1.5 becomes 15.
        TEXT_SIZE *= density;
        TEXT_PRICE_SIZE *= density;

    }

    public void setParent(IChartWindow parentWindow) {
        this.parentWindow = parentWindow;
    }

    public String getName() {
        return name;
    }

    public void dispose() {
        parentWindow = null;
    }

    /**
     * Without a parent this logs and returns (0, 0) instead of a real screen position.
     */
    PointF translateToPointF(ObjectPoint point) {
        if (parentWindow == null) {
            Log.chart(TAG, "Parent Windows can't be null for real chart object");
            return new PointF();
        }

        return new PointF(parentWindow.translateIndexToScreen(point.getIndex()), parentWindow.translateValueToScreen(point.getValue()));
    }

    ObjectPoint translateToObjectPoint(PointF point) {
        if (parentWindow == null) {
            Log.chart(TAG, "Parent Windows can't be null for real chart object");
            return new ObjectPoint();
        }

        return new ObjectPoint(parentWindow.translateScreenToIndex(point.x), parentWindow.translateScreenToValue(point.y));
    }

    protected void drawLine(Canvas canvas, ObjectPoint beginPoint, ObjectPoint endPoint, Paint paint) {

        PointF begin = translateToPointF(beginPoint);
        PointF end = translateToPointF(endPoint);
        // Two points on the same bar and the same whole pixel row would give a zero-length line.
        // Moving the start one pixel left keeps it visible.
        if (beginPoint.getIndex() == endPoint.getIndex() && (int)begin.y == (int)end.y) {
            begin.x -= 1;
        }
        canvas.drawLine(begin.x, begin.y, end.x, end.y, paint);
    }

    /**
     * A line through two points on the same bar becomes a vertical line from the bottom to the top
     * of the window bounds. Otherwise both ends are pushed 500 segment lengths outward: begin (10,
     * 20) and end (12, 21) give dx 2 and dy 1, so the line runs from (-990, -480) to (1012, 521).
     */
    void drawInfiniteLine(Canvas canvas, ObjectPoint beginPoint, ObjectPoint endPoint, Paint paint) {
        PointF begin = translateToPointF(beginPoint);
        PointF end = translateToPointF(endPoint);
        //draw infinite line
        if (beginPoint.getIndex() == endPoint.getIndex()) {
            RectF bounds = parentWindow.getWindowBounds();
            if (bounds != null) {
                canvas.drawLine(begin.x, bounds.bottom, begin.x, bounds.top, paint);
                return;
            }
        }
        float dx = end.x - begin.x;
        float dy = end.y - begin.y;

        // find infinite coordinates
        end.y = end.y + 500 * dy;
        end.x = end.x + 500 * dx;

        begin.y = begin.y - 500 * dy;
        begin.x = begin.x - 500 * dx;

        canvas.drawLine(begin.x, begin.y, end.x, end.y, paint);
    }

    void drawText(Canvas canvas, String text, ObjectPoint point, Paint paint, float offsetX, float offsetY) {
        PointF p = translateToPointF(point);
        p.offset(offsetX, offsetY);
        canvas.drawText(text, p.x, p.y, paint);
    }

    /**
     * Places text by raw value and bar index instead of an ObjectPoint, and draws nothing when
     * there is no parent.
     */
    void drawText(Canvas canvas, String text, float value, int index, Paint paint, float offsetX, float offsetY) {
        if (parentWindow == null) {
            return;
        }

        PointF p = new PointF(parentWindow.translateIndexToScreen(index), parentWindow.translateValueToScreen(value));
        p.offset(offsetX, offsetY);
        canvas.drawText(text, p.x, p.y, paint);
    }

    public void draw(Canvas canvas) {

    }
}
