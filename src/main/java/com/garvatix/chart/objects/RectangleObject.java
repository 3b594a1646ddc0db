/*
 * Draws a translucent rectangle between two chart points, with a price label beside each corner
 * and the object's name at its centre. Four drag handles sit at the corners. Handles 0 and 2 are
 * the stored begin and end points. Handles 1 and 3 mix one point's index with the other's value,
 * so dragging them moves one coordinate of each stored point. The fill reuses the line colour at
 * alpha 60 of 255, while the outline and text stay opaque.
 */
package com.garvatix.chart.objects;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.garvatix.chart.IChartWindow;

public class RectangleObject extends ActiveChartObject {

    /**
     * Scaled by density in the constructor with int truncation: at density 1.5, 5 becomes 7
     * pixels.
     */
    int TEXT_OFFSET = 5;
    final Paint paint;
    final Paint strokePaint;
    final Paint textPaint;

    final Path path;

    public RectangleObject(IChartWindow parentWindow, String name) {
        super(parentWindow, name);
        type = 4;
        paint = new Paint();
        paint.setColor(Color.argb(60, 255, 0, 0));

        strokePaint = new Paint();
        strokePaint.setColor(Color.rgb(255, 0, 0));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(Color.rgb(255, 0, 0));
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(TEXT_SIZE);
        textPaint.setAntiAlias(true);
        TEXT_OFFSET *= density;

        path = new Path();
    }

    /**
     * The fill keeps only the red, green and blue of the new colour at alpha 60, so any alpha in
     * the argument is dropped for the fill. The stroke and text use the colour as given.
     */
    @Override
    public void setLineColor(int color) {
        super.setLineColor(color);
        paint.setColor(Color.argb(60, Color.red(color), Color.green(color), Color.blue(color)));
        strokePaint.setColor(color);
        textPaint.setColor(color);
    }

    /**
     * Drawing is clipped to the window bounds between save and restore, so later objects are not
     * clipped by it. The fill is drawn before the outline so the border stays on top, then the
     * base drawing, then the labels.
     */
    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        RectF bounds = parentWindow.getWindowBounds();
        canvas.clipRect(bounds);

        PointF begin = getBeginPointF();
        PointF end = getEndPointF();
        path.reset();
        path.addRect(begin.x, begin.y, end.x, end.y, Path.Direction.CW);
        canvas.drawRect(begin.x, begin.y, end.x, end.y, paint);
        canvas.drawRect(begin.x, begin.y, end.x, end.y, strokePaint);
        super.draw(canvas);
        drawLabels(canvas);
        canvas.restore();
    }

    /**
     * Handles run around the rectangle: 0 is begin, 1 is (end index, begin value), 2 is end, and 3
     * is (begin index, end value).
     */
    @Override
    protected ActivePoint[] getActivePoints() {
        ActivePoint p1 = createActivePoint(beginPoint, 0);
        ActivePoint p2 = createActivePoint(endPoint.getIndex(), beginPoint.getValue(), 1);
        ActivePoint p3 = createActivePoint(endPoint, 2);
        ActivePoint p4 = createActivePoint(beginPoint.getIndex(), endPoint.getValue(), 3);
        return new ActivePoint[] {p1, p2, p3, p4};
    }

    /**
     * Dragging handle 1 to screen (x, y) sets the end index from x and the begin value from y,
     * which moves corner 1 and leaves corner 3 fixed. Null input, no parent or an unknown index
     * returns false.
     */
    @Override
    public boolean proceedActivePoint(ActivePoint point, float x, float y) {
        if (point == null || parentWindow == null) {
            return false;
        }
        switch(point.getIndex()) {
            case 0:
                setBeginPointF(new PointF(x, y));
                return true;
            case 1:
                endPoint.setIndex(parentWindow.translateScreenToIndex(x));
                beginPoint.setValue(parentWindow.translateScreenToValue(y));
                return true;
            case 2:
                setEndPointF(new PointF(x, y));
                return true;
            case 3:
                beginPoint.setIndex(parentWindow.translateScreenToIndex(x));
                endPoint.setValue(parentWindow.translateScreenToValue(y));
                return true;
            default:
                return false;
        }

    }

    /**
     * Midpoint of the two screen corners; begin (100, 40) and end (300, 140) give (200, 90) in
     * either order.
     */
    protected PointF getCenterPointF() {
        PointF begin = getBeginPointF();
        PointF end = getEndPointF();
        float x = begin.x + (end.x - begin.x) / 2;
        float y = begin.y + (end.y - begin.y) / 2;
        return new PointF(x, y);
    }

    /**
     * Min and max make the labels independent of which corner was dragged where. At minIndex the
     * labels are right-aligned and shifted left by the offset; at maxIndex they are left-aligned
     * and shifted right. The lower value is pushed down by the offset plus the text height, and
     * the higher value is raised by the offset.
     */
    protected void drawLabels(Canvas canvas) {
        int minIndex = Math.min(beginPoint.getIndex(), endPoint.getIndex());
        int maxIndex = Math.max(beginPoint.getIndex(), endPoint.getIndex());
        float minValue = Math.min(beginPoint.getValue(), endPoint.getValue());
        float maxValue = Math.max(beginPoint.getValue(), endPoint.getValue());

        textPaint.setTextAlign(Paint.Align.RIGHT);

        drawText(canvas, formatValue(minValue), minValue, minIndex, textPaint, -TEXT_OFFSET, TEXT_OFFSET + textPaint.getTextSize());
        drawText(canvas, formatValue(maxValue), maxValue, minIndex, textPaint, -TEXT_OFFSET, -TEXT_OFFSET);

        textPaint.setTextAlign(Paint.Align.LEFT);
        drawText(canvas, formatValue(minValue), minValue, maxIndex, textPaint, +TEXT_OFFSET, TEXT_OFFSET + textPaint.getTextSize());
        drawText(canvas, formatValue(maxValue), maxValue, maxIndex, textPaint, +TEXT_OFFSET, -TEXT_OFFSET);

        PointF middle = getCenterPointF();
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Half the text size is added to y so the name sits roughly centred on the midpoint.
        // Alignment is reset before every use because the paint is shared.
        canvas.drawText(name, middle.x, middle.y + textPaint.getTextSize() / 2, textPaint);
    }

}
