/*
 * A text label drawn over a filled background box at an anchor point. The box size is cached in
 * bound and recomputed by init whenever the text, the margins or the text size change; color and
 * alignment setters do not call init. draw shifts the canvas according to the text alignment,
 * fills the box and draws the text with its baseline near the bottom. createFromParent copies
 * style and margins but not text or anchor.
 */
package com.garvatix.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;

public class Label {

    /**
     * Cached size, always with origin 0,0. Its width is the measured text width plus the left and
     * right margins, and its height is the text bounds height plus the top and bottom margins.
     */
    private final Rect bound = new Rect();
    /**
     * Scratch rectangle shared by init for measuring and by draw for the background, so its
     * contents only matter within one call.
     */
    private final Rect temp = new Rect();
    private final TextPaint paint;
    private final Paint bg_paint;
    private CharSequence text;
    private Point anchor;
    private int marginLeft = 0;
    private int marginRight = 0;
    private int marginTop = 0;
    private int marginBottom = 0;

    public Label() {
        anchor = new Point(0, 0);
        paint = new TextPaint();
        paint.setAntiAlias(true);
        bg_paint = new Paint();
        // With a transparent default, the background fill in draw shows nothing until setBgColor
        // is called.
        bg_paint.setColor(android.graphics.Color.TRANSPARENT);
    }

    /**
     * The copy has no text, so its size is only the sum of the margins until setText is called.
     */
    static Label createFromParent(Label parent) {
        Label label = new Label();
        label.setTextSize(parent.getTextSize());
        label.setTextColor(parent.getTextColor());
        label.setBgColor(parent.getBgColor());
        label.setTextAlign(parent.getTextAlign());
        int[] margins = parent.getMargins();
        label.setMargins(margins[0], margins[1], margins[2], margins[3]);
        return label;
    }

    public void setText(CharSequence text) {
        this.text = text;
        init();
    }

    public void setMargins(int margin_left, int margin_right, int margin_top, int margin_bottom) {
        marginLeft = margin_left;
        marginRight = margin_right;
        marginTop = margin_top;
        marginBottom = margin_bottom;

        init();
    }

    public void setMargins(int margin_horizontal, int margin_vertical) {
        setMargins(margin_horizontal, margin_horizontal, margin_vertical, margin_vertical);
    }

    public void setMargins(int margin) {
        setMargins(margin, margin);
    }

    /**
     * The order left, right, top, bottom matches the four-argument setMargins, which
     * createFromParent relies on.
     */
    private int[] getMargins() {
        return new int[] {
                marginLeft,
                marginRight,
                marginTop,
                marginBottom
        };
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(text);
    }

    public int getWidth() {
        return bound.width();
    }

    public int getHeight() {
        return bound.height();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
    }

    public int getTextColor() {
        return paint.getColor();
    }

    public void setBgColor(int color) {
        bg_paint.setColor(color);
    }

    private int getBgColor() {
        return bg_paint.getColor();
    }

    public void setTextAlign(Paint.Align align) {
        paint.setTextAlign(align);
    }

    private Paint.Align getTextAlign() {
        return paint.getTextAlign();
    }

    public void setTextSize(float size) {
        paint.setTextSize(size);
        init();
    }

    public float getTextSize() {
        return paint.getTextSize();
    }

    /**
     * The Point is stored as given, so later changes to that Point move the label.
     */
    public void setAnchor(Point anchor) {
        this.anchor = anchor;
    }

    public void setAnchor(int x, int y) {
        setAnchor(new Point(x, y));
    }

    /**
     * Text must be set before drawing, because text.toString() is called.
     */
    public void draw(Canvas canvas) {
        canvas.save();
        float deltaX = 0;
        int dx = marginLeft;
        int height = getHeight();

        // LEFT needs no case: the box starts at anchor.x and the text starts marginLeft inside it.
        // RIGHT puts the box's right edge at anchor.x; with width 50 and marginLeft 5, the box
        // spans anchor.x - 50 to anchor.x and the text ends at anchor.x - 5. CENTER halves the
        // width with integer division, so width 51 gives deltaX 25, and it offsets the text by
        // half the difference between the margins.
        switch (paint.getTextAlign()) {
            case RIGHT:
                deltaX = getWidth();
                dx = -1 * dx;
                break;
            case CENTER:
                deltaX = getWidth() / 2;
                dx = (marginLeft - marginRight) / 2;
                break;
        }

        temp.set(0, 0, getWidth(), height);
        canvas.translate(anchor.x - deltaX, anchor.y);
        canvas.drawRect(temp, bg_paint);
        // This translate is relative to the first one. It moves from the box's left edge to the
        // text origin, and down so the baseline sits marginBottom above the box bottom.
        canvas.translate(deltaX + dx, height - marginBottom);
        canvas.drawText(text.toString(), 0, 0, paint);
        // Restoring the canvas undoes both translations, so the canvas is unchanged for later
        // drawing.
        canvas.restore();
    }

    /**
     * The passed position replaces the stored anchor permanently, not only for this draw.
     */
    public void draw(Canvas canvas, int anchorX, int anchorY) {
        setAnchor(anchorX, anchorY);
        draw(canvas);
    }

    /**
     * The width comes from the rounded advance width given by measureText. The height comes from
     * the tight pixel bounds given by getTextBounds. Empty text yields a box made of margins only.
     */
    protected void init() {
        int w = 0;
        int h = 0;

        if (!isEmpty()) {
            w = Math.round(paint.measureText(text.toString()));
            paint.getTextBounds(text.toString(), 0, text.length(), temp);
            h = temp.height();
        }

        bound.set(
                0,
                0,
                w + marginLeft + marginRight,
                h + marginTop + marginBottom);
    }
}
