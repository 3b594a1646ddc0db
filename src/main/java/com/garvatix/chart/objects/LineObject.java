/*
 * Straight trend line between a begin point and an end point, drawn with its name beside the end
 * point. If infinite is set, the line is extended past both points. getValue gives the line's
 * price at a bar index by linear interpolation. For a finite line it returns NaN outside the span
 * between the two points. The point setters move a dragged point off the other point's bar index,
 * so the two indices normally differ.
 */
package com.garvatix.chart.objects;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.garvatix.chart.IChartWindow;

public class LineObject extends ActiveChartObject {

    /**
     * These are base sizes that the constructor multiplies by screen density. Because they are
     * instance fields, each object scales its own copy once.
     */
    float LINE_WIDTH = 1.5f;
    int TEXT_OFFSET = 5;

    protected boolean infinite;

    final Paint paint;

    public LineObject(IChartWindow parentWindow, String name) {
        super(parentWindow, name);
        LINE_WIDTH = LINE_WIDTH * density;
        TEXT_OFFSET = (int) (TEXT_OFFSET * density);
        type = 1;
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStrokeWidth(LINE_WIDTH);
        paint.setAntiAlias(true);
        paint.setTextSize(TEXT_SIZE);
    }

    public void draw(Canvas canvas) {
        canvas.save();
        canvas.clipRect(parentWindow.getWindowBounds());

        if (infinite) {
            drawInfiniteLine(canvas, beginPoint, endPoint, paint);
        } else {
            drawLine(canvas, beginPoint, endPoint, paint);
        }
        // The name is offset right and up from the end point.
        drawText(canvas, name, endPoint, paint, TEXT_OFFSET, -TEXT_OFFSET);
        // This is called after the line and before restore, so whatever it draws is still clipped
        // to the window.
        super.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setLineColor(int color) {
        paint.setColor(color);
    }

    public float getValue(int currentIndex) {
        if (beginPoint == null || endPoint == null) {
            return Float.NaN;
        }
        // When both points share a bar, only that bar gets a value, and that case is answered by
        // the check that follows.
        if ((beginPoint.getIndex() == endPoint.getIndex()) && (endPoint.getIndex() != currentIndex)) {
            return Float.NaN;
        }
        // A finite line has no value outside its own index range; an infinite line goes on to
        // extrapolate.
        if (!infinite
                && ((Math.min(beginPoint.getIndex(), endPoint.getIndex())) > currentIndex || (Math.max(
                        beginPoint.getIndex(), endPoint.getIndex())) < currentIndex)) {
            return Float.NaN;
        }
        if (beginPoint.getIndex() == currentIndex) {
            return beginPoint.getValue();
        }
        if (endPoint.getIndex() == currentIndex) {
            return endPoint.getValue();
        }
        // A flat line returns its value directly, skipping the division.
        if (Math.abs(endPoint.getValue() - beginPoint.getValue()) < 1.0e-5) {
            return endPoint.getValue();
        }
        // linear interpolation between begin and end point
        float indexDiff = beginPoint.getIndex() - endPoint.getIndex();
        float indexAccDiff = beginPoint.getIndex() - currentIndex;
        float valueRes = indexAccDiff * (beginPoint.getValue() - endPoint.getValue()) / indexDiff;
        return beginPoint.getValue() - valueRes;
    }

    protected ActivePoint[] getActivePoints() {
        ActivePoint[] res = new ActivePoint[2];
        res[0] = createActivePoint(beginPoint, 0);
        res[1] = createActivePoint(endPoint, 1);
        return res;
    }

    public boolean proceedActivePoint(ActivePoint pt, float x, float y) {
        if (pt == null) {
            return false;
        }
        // Handle 0 drags the begin point and handle 1 drags the end point. Both go through the
        // setters so the index rule is applied.
        switch (pt.getIndex()) {
            case 0:
                setBeginPointF(new PointF(x, y));
                return true;
            case 1:
                setEndPointF(new PointF(x, y));
                return true;
            default:
                return false;
        }
    }

    @Override
    public void setBeginPointF(PointF value) {
        // If the new begin lands on the end's bar, it keeps the old begin index, or that index
        // plus one if it also equals the end's. Only the index is changed; the dragged value is
        // kept. For example, with begin at 5 and end at 8, dragging begin onto 8 keeps it at 5.
        ObjectPoint dt = translateToObjectPoint(value);
        if (endPoint != null && (beginPoint != null)) {
            if (endPoint.getIndex() == dt.getIndex()) {
                dt.setIndex(beginPoint.getIndex());
                if (dt.getIndex() == endPoint.getIndex()) {
                    dt.setIndex(dt.getIndex() + 1);
                }
            }
        }
        beginPoint = dt;
    }

    @Override
    public void setEndPointF(PointF value) {
        // Mirrors setBeginPointF: an end dropped on the begin's bar keeps its old index, or that
        // index plus one.
        ObjectPoint dt = translateToObjectPoint(value);
        if (endPoint != null && (beginPoint != null)) {
            if (beginPoint.getIndex() == dt.getIndex()) {
                dt.setIndex(endPoint.getIndex());
                if (dt.getIndex() == beginPoint.getIndex()) {
                    dt.setIndex(dt.getIndex() + 1);
                }
            }
        }
        endPoint = dt;
    }
}
