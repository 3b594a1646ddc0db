/*
 * Ellipse drawing object built on the rectangle object. The begin and end points act as opposite
 * corners of the bounding box, and the oval is filled with paint and outlined with strokePaint.
 * Price labels go around it and the name goes in the middle. Four handles sit at the midpoints of
 * the box edges. Dragging a handle changes a single coordinate of a single corner, so each side
 * can be moved on its own.
 */
package com.garvatix.chart.objects;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.garvatix.chart.IChartWindow;

public class EllipseObject extends RectangleObject {

    public EllipseObject(IChartWindow parentWindow, String name) {
        super(parentWindow, name);
        // Type 5 marks this object as an ellipse; the default outline colour is pure green.
        type = 5;
        setLineColor(Color.rgb(0, 255, 0));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.clipRect(parentWindow.getWindowBounds());
        PointF point1 = getBeginPointF();
        PointF point2 = getEndPointF();
        RectF rect = new RectF(point1.x, point1.y, point2.x, point2.y);
        // The shared path is reset each time, so ovals from earlier frames do not pile up in it.
        path.reset();
        path.addOval(rect, Path.Direction.CW);
        // The fill is drawn first and the stroke second, so the outline stays visible on top.
        canvas.drawPath(path, paint);
        canvas.drawPath(path, strokePaint);
        if (isDesignMode) {
            drawActivePoints(canvas);
        }
        drawLabels(canvas);
        canvas.restore();
    }

    protected ActivePoint[] getActivePoints() {
        ActivePoint[] res = new ActivePoint[4];
        PointF point1 = getBeginPointF();
        PointF point2 = getEndPointF();
        // These are half the box width and height. For begin (10, 20) and end (110, 80), dx is 50
        // and dy is 30, which puts the handles at (10, 50), (60, 20), (110, 50) and (60, 80).
        float dx = (point2.x - point1.x) / 2;
        float dy = (point2.y - point1.y) / 2;
        res[0] = createActivePoint(point1.x, point1.y + dy, 0);
        res[1] = createActivePoint(point1.x + dx, point1.y, 1);
        res[2] = createActivePoint(point2.x, point1.y + dy, 2);
        res[3] = createActivePoint(point1.x + dx, point2.y, 3);
        return res;
    }

    public boolean proceedActivePoint(ActivePoint pt, float x, float y) {
        if (pt == null || parentWindow == null) {
            return false;
        }
        // Handles 0 and 2 move the begin or end bar index from x. Handles 1 and 3 move the begin
        // or end value from y. Any other handle index is rejected with false.
        switch (pt.getIndex()) {
            case 0:
                beginPoint.setIndex(parentWindow.translateScreenToIndex(x));
                return true;
            case 1:
                beginPoint.setValue(parentWindow.translateScreenToValue(y));
                return true;
            case 2:
                endPoint.setIndex(parentWindow.translateScreenToIndex(x));
                return true;
            case 3:
                endPoint.setValue(parentWindow.translateScreenToValue(y));
                return true;
            default:
                return false;
        }
    }

    protected void drawLabels(Canvas canvas) {
        PointF begin = getBeginPointF();
        PointF end = getEndPointF();
        float left = Math.min(begin.x, end.x);
        float right = Math.max(begin.x, end.x);
        // Min and max are taken so the labels come out right whichever corner is higher. For
        // values 1.2 and 1.4, the centre is 1.3.
        float min = Math.min(beginPoint.getValue(), endPoint.getValue());
        float max = Math.max(beginPoint.getValue(), endPoint.getValue());
        float center = (max - min) / 2 + min;

        textPaint.setTextAlign(Paint.Align.RIGHT);
        // Half the text size is added to the baseline so the text sits roughly centred on the
        // value's screen y.
        canvas.drawText(formatValue(center), left - TEXT_OFFSET, parentWindow.translateValueToScreen(center)
                + textPaint.getTextSize() / 2, textPaint);

        textPaint.setTextAlign(Paint.Align.CENTER);
        String valueToStr = formatValue(max);
        float widthCenter = left + (right - left) / 2;
        // The max label goes TEXT_OFFSET above its line, and the min label goes one text height
        // plus the offset below its line.
        canvas.drawText(valueToStr, widthCenter, parentWindow.translateValueToScreen(max) - TEXT_OFFSET, textPaint);
        canvas.drawText(formatValue(min), widthCenter, parentWindow.translateValueToScreen(min) + TEXT_OFFSET
                + textPaint.getTextSize(), textPaint);

        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(formatValue(center), right + TEXT_OFFSET, parentWindow.translateValueToScreen(center)
                + textPaint.getTextSize() / 2, textPaint);

        PointF centerPPF = getCenterPointF();
        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(name, centerPPF.x, centerPPF.y + textPaint.getTextSize() / 2, textPaint);
    }
}
