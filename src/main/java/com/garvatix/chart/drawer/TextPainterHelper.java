/*
 * Collects text fragments, each with its own colour, dither and bold settings, and draws them left
 * to right on one baseline with one shared Paint. Parts are queued with chained addTextPart calls
 * and stay until resetText, so every drawText repeats the same fragments. Size, anti-aliasing and
 * measurement all go through the shared Paint, which keeps measured widths in line with the drawn
 * text.
 */
package com.garvatix.chart.drawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;

public class TextPainterHelper {

    private static final boolean DEFAULT_DITHER = false;

    private static final boolean DEFAULT_BOLD = false;

    private final ArrayList<PartInfo> parts = new ArrayList<PartInfo>();

    private final Paint painter = new Paint();

    private float partsSpacing = 0;

   private int defaultTextColor = Color.WHITE;

    public void setElementSpacing(float spacing) {
        // Negative spacing is clamped to 0 so fragments never overlap.
        partsSpacing = (spacing > 0) ? spacing: 0;
    }

    public TextPainterHelper addTextPart(String text) {
        // The default colour is read when the part is added, so a later setDefaultTextColor leaves
        // queued parts unchanged.
        return addTextPart(text, defaultTextColor);
    }

    public TextPainterHelper addTextPart(String text, int color) {
        return addTextPart(text, color, DEFAULT_DITHER);
    }

    public TextPainterHelper addTextPart(String text, int color, boolean dither) {
        return addTextPart(text, color, dither, DEFAULT_BOLD);
    }

    public TextPainterHelper addTextPart(String text, int color, boolean dither, boolean bold) {
        parts.add(new PartInfo(text, color, dither, bold));
        return this;
    }

    public void drawText(Canvas canvas, float x, float y) {
        for(PartInfo part : parts) {
            painter.setColor(part.getColor());
            painter.setDither(part.isDither());

            // The current typeface is saved so that a bold part does not make the following parts
            // bold.
            Typeface typeface = painter.getTypeface();
            boolean bold = part.isBold();
            if(bold) painter.setTypeface(Typeface.create(typeface, Typeface.BOLD));
            canvas.drawText(part.getText(), x, y, painter);
            // Width is measured while the bold typeface is still set, so a bold part advances by
            // its bold width. For example, with x 10, widths 40 and 30, and spacing 5, the second
            // part starts at 55 and the cursor ends at 90.
            float partWidth = measureText(part.getText());

            // Restored after every part, whether it was bold or not.
            painter.setTypeface(typeface);
            x += partWidth + partsSpacing;
        }
    }

    public void resetText() {
        parts.clear();
    }

    public void setAntiAlias() {
        painter.setAntiAlias(true);
    }

    public void setTextSize(float textSize) {
        painter.setTextSize(textSize);
    }

    public float measureText(String text) {
        return painter.measureText(text);
    }

    public Paint.FontMetrics getFontMetrics() {
        return painter.getFontMetrics();
    }

    public float getFontSpacing() {
        return painter.getFontSpacing();
    }

    public void setDefaultTextColor(int defaultTextColor) {
        this.defaultTextColor = defaultTextColor;
    }

    private class PartInfo {

        private String text;

        private final int color;

        private final boolean dither;

        private final boolean bold;

        PartInfo(String text, int color, boolean dither, boolean bold) {
            this.text = text;
            this.color = color;
            this.dither = dither;
            this.bold = bold;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getColor() {
            return color;
        }

        public boolean isDither() {
            return dither;
        }

        public boolean isBold() {
            return bold;
        }
    }
}
