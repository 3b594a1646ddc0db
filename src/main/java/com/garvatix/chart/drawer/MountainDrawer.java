/*
 * Draws a close-price line with the area under it filled by a vertical gradient. drawElement
 * builds gradientPath in step with the inherited line path and tracks miny, the smallest y of any
 * point, which is the highest point on screen. flush closes the area down to the bottom edge and
 * chooses a colour by comparing the first visible price with the last one that is not generated.
 * It then draws the gradient, fully opaque at miny and transparent at the bottom, and after it the
 * line in the same colour.
 */
package com.garvatix.chart.drawer;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import com.garvatix.chart.IChartWindow;
import com.garvatix.chart.MarketDetail;

public class MountainDrawer extends LineDrawer {
    /**
     * -1 means no point yet, since any real y replaces it.
     */
    float miny = -1;

    int positiveColor = Color.GREEN;
    int negativeColor = Color.RED;

    public final Paint gradient;
    protected final Path gradientPath;

    public MountainDrawer(IChartWindow parent) {
        setParentWindow(parent);
        gradient = new Paint();
        gradient.setAntiAlias(true);
        gradientPath = new Path();
    }

    @Override
    public void reset() {
        super.reset();
        gradientPath.reset();
        miny = -1;
    }

    @Override
    public void drawElement(float indexOffset, MarketDetail data) {
        float offset = elementWidth / 2 + indexOffset;

        final Path path = gradientPath;
        // This check has to come before super.drawElement, which sets lastDetail.
        if (lastDetail==null){
            // The area begins at the bottom edge, so its outline rises straight up to the first
            // price.
            path.moveTo(offset, bounds.bottom);
            path.lineTo(offset, getY(data.getClose()));
        } else {
            path.lineTo(offset, getY(data.getClose()));
        }


        super.drawElement(indexOffset, data);

        float y = getY(data.getClose());
        if (miny<0||y<miny){
            miny = y;
        }
    }

    @Override
    public void flush() {
        // With no canvas, super.flush throws the usual IllegalStateException.
        if(canvas == null) {
            super.flush();
            return;
        }

        gradientPath.lineTo(lastPointX, bounds.bottom);
        gradientPath.close();

        // colour follows the direction from the first price to the last real (non-generated) one
        int last_color = positiveColor;
        if (parent!=null){
            int start_i = parent.getStartIndex();
            int end_i = parent.getEndIndex();
            MarketDetail last_detail = parent.getPrice(start_i);
            // Walks backwards from end_i, skipping missing or generated candles while i is above
            // start_i. For example, with start 10 and end 20 it checks prices 20 down to 11, and
            // if all of them are skipped it uses price 11 anyway.
            for(int i = end_i-1; ; i--){
                MarketDetail detail = parent.getPrice(i+1); //it's end_i for i = end_i-1
                if (detail==null||detail.isGeneratedCandle()){
                    if (i>start_i){
                        continue;
                    }
                }

                float openPrice =  0;
                float closePrice = 0;
                if (last_detail!=null){
                    openPrice = last_detail.getClose();
                }
                if (detail!=null){
                    closePrice = detail.getClose();
                }
                // A missing price counts as 0, and equal prices give the positive colour.
                if (openPrice>closePrice){
                    last_color = negativeColor;
                } else {
                    last_color = positiveColor;
                }
                break;

            }
        }

        // The gradient spans from the highest plotted point to the bottom, and CLAMP keeps it
        // transparent below that.
        gradient.setShader(new LinearGradient(0, miny, 0, bounds.bottom, withAlpha(255,
                last_color), withAlpha(0, last_color), Shader.TileMode.CLAMP));
        canvas.drawPath(gradientPath, gradient);



        // The line is drawn with the same colour as the area.
        mainPaint.setColor(last_color);


        super.flush();



    }

    public void setPositiveColor(int color){
        positiveColor = color;
    }

    public void setNegativeColor(int color){
        negativeColor = color;
    }

    /**
     * Replaces only the alpha byte, for alpha in 0..255: withAlpha(0, 0xFF00FF00) gives 0x0000FF00.
     */
    protected int withAlpha(int alpha, int color) {
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

}
