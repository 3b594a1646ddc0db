/*
 * Draws a buy or sell marker icon at a given date and price on the chart. setInfo stores the date
 * and price and loads a themed drawable chosen by the direction. updateChartRightBorder records
 * the screen x limit. draw maps the date to a bar index, converts that point to screen coordinates
 * and paints the icon centred on it, clipped to the window. Nothing is drawn until setInfo has
 * received "buy" or "sell".
 */
package com.garvatix.chart.objects;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;

import com.garvatix.chart.IChartWindow;
import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.Controller;

public class DateOpenedIcon extends SimpleChartObject {

    private long date;
    private float price;
    private Drawable dateOpenedDrawable;
    /**
     * Screen x that the icon's right edge must stay left of; it is 0 until updateChartRightBorder
     * is called.
     */
    private float rightBorder;

    public DateOpenedIcon(IChartWindow parentWindow, String name) {
        super(parentWindow, name);
    }
    
    public void draw(Canvas canvas) {
        if(parentWindow==null) {
            return;
        }
        
        // The save/restore pair undoes both the clip and the later translate, so objects drawn
        // afterwards are unaffected.
        canvas.save();
        canvas.clipRect(parentWindow.getWindowBounds());
        
        int index=parentWindow.getNearestRealIndexFromDate(date);
        ObjectPoint openPoint=new ObjectPoint(index,price);
        
        if(dateOpenedDrawable!=null && openPoint!=null) {
            PointF openPointF = translateToPointF(openPoint);
            int iiconWidth = dateOpenedDrawable.getIntrinsicWidth();
            int iiconHeight = dateOpenedDrawable.getIntrinsicHeight();
            
            // only drawn while the icon fits left of the chart's right border
            if(rightBorder > (openPointF.x + iiconWidth)) {
                // Bounds start at the origin and the canvas is moved instead: a 24x24 icon at
                // point (100, 50) is painted from (88, 38), and it needs rightBorder above 124.
                dateOpenedDrawable.setBounds(0, 0, iiconWidth, iiconHeight);
                canvas.translate(openPointF.x - iiconWidth/2,
                                 openPointF.y - iiconHeight/2);
                dateOpenedDrawable.draw(canvas);
            }
        }
        
        canvas.restore();
    }
    
    public void setInfo(long date, float price, String direction) {
        this.date = date;
        this.price = price;
        
        // The match ignores case; any other direction, including null, clears the drawable so draw
        // paints nothing.
        if("buy".equalsIgnoreCase(direction)) {
            TypedArray iconsTypedArray =
                Controller.getInstance().getApplication().obtainStyledAttributes(new int[] { R.attr.iconOpeningDateMarkerBuy });
            dateOpenedDrawable = iconsTypedArray.getDrawable(0);
            // The drawable is taken out before recycle, because a TypedArray must not be used
            // after it is recycled.
            iconsTypedArray.recycle();
        } else if("sell".equalsIgnoreCase(direction)) {
            TypedArray iconsTypedArray =
                Controller.getInstance().getApplication().obtainStyledAttributes(new int[] { R.attr.iconOpeningDateMarkerSell });
            dateOpenedDrawable = iconsTypedArray.getDrawable(0);
            iconsTypedArray.recycle();
        } else {
            dateOpenedDrawable=null;
        }
    }

    /**
     * The value passed as left is stored as the right border.
     */
    public void updateChartRightBorder(float left) {
        rightBorder=left;
    }
}
