/*
 * Holds a two-point chart object anchored by chart index/value pairs, converting to and from
 * screen points through the parent window. In design mode it draws square handles around the
 * active points supplied by getActivePoints and hit-tests touches against them; here that method
 * returns null, so nothing is drawn or hit. Leaving design mode turns both indices into dates.
 * getObjectInfo exports the type, name and two date/value points, and init rebuilds the points by
 * mapping those dates back to indices.
 */
package com.garvatix.chart.objects;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.garvatix.Log;
import com.garvatix.chart.IChartWindow;

public class ActiveChartObject extends SimpleChartObject {

	public static final int TYPE_GENERIC = 0;
	public static final int TYPE_TREND_LINE = 1;
	public static final int TYPE_SNAPPING_TREND_LINE = 2;
	public static final int TYPE_TRIANGLE = 3;
	public static final int TYPE_RECTANGLE = 4;
	public static final int TYPE_ELLIPSE = 5;
	
	/**
	 * Half the side of a handle square, scaled by density in the constructor; at density 2 it is
	 * 8, giving a 16-pixel square.
	 */
	private float ACTIVE_OFFSET = 4f;
	
	private final Paint activePaint;

	/**
	 * -1 marks a date not yet resolved; getObjectInfo fills it in only while it is still negative.
	 */
	private long beginDate = -1;
	private long endDate = -1;
	
	int type = TYPE_GENERIC;
	boolean isDesignMode = false;
	
	ObjectPoint beginPoint;
	ObjectPoint endPoint;
	
	ActiveChartObject(IChartWindow parentWindow, String name) {
		super(parentWindow, name);
		this.ACTIVE_OFFSET *= this.density;
		
		activePaint = new Paint();
		activePaint.setColor(Color.YELLOW);
		activePaint.setStrokeWidth(2f);
	}
	
	public void setBeginPointF(PointF pointF){
		this.beginPoint = translateToObjectPoint(pointF);
	}
	
	PointF getBeginPointF(){
		return translateToPointF(beginPoint);
	}
	
	public void setEndPointF(PointF pointF){
		this.endPoint = translateToObjectPoint(pointF);
	}
	
	PointF getEndPointF(){
		return translateToPointF(endPoint);	
	}
	
	public int getType(){
		return type;
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Outside design mode nothing is drawn at this level.
		if (isDesignMode){
			drawActivePoints(canvas);
		}
	}
	
	void drawActivePoints(Canvas canvas){
		ActivePoint[] pointList = getActivePoints();
		if (pointList != null){
			for(ActivePoint ap : pointList){
				drawActivePoint(ap, canvas);
			}
		}
	}
	
	public void setLineColor(int color){
		
	}
	
	public void setDesignMode(boolean enable){
		this.isDesignMode = enable; 
		
		// Expects beginPoint and endPoint to be set already, since both are dereferenced when
		// leaving design mode with a parent window.
		if (!enable && this.parentWindow != null){
			this.beginDate = this.parentWindow.getDateFromIndex(beginPoint.getIndex());
		}
		
		if (!enable && this.parentWindow != null){
			this.endDate = this.parentWindow.getDateFromIndex(endPoint.getIndex());
		}
	}

	/**
	 * Returns the first handle in array order whose isActive accepts the coordinates, or null when
	 * there are no handles or none match.
	 */
	public ActivePoint getActivePoint(float x, float y){
		ActivePoint[] pointList = getActivePoints();
		if (pointList != null){
			for(ActivePoint ap : pointList){
				if (ap != null && ap.isActive(x, y)){
					return ap;
				}
			}
		}
		return null;
	}

	ActivePoint[] getActivePoints(){
		return null;
	}
	
	private void drawActivePoint(ActivePoint point, Canvas canvas) 
	{
		if (point == null || canvas == null){
			return;
		}
		
		float left = point.x - ACTIVE_OFFSET;
		float top = point.y - ACTIVE_OFFSET;
		float right = point.x + ACTIVE_OFFSET;
		float bottom = point.y + ACTIVE_OFFSET;
		
		canvas.drawRect(left, top, right, bottom, activePaint);
	}
	
	public boolean proceedActivePoint(ActivePoint point, float x, float y){
		return false;	
	}
	
	ActivePoint createActivePoint(ObjectPoint objP, int role)
	{
		return createActivePoint(objP.getIndex(), objP.getValue(), role); 
	}
	
	/**
	 * Without a parent window no screen position can be computed, so it logs and returns a default
	 * ActivePoint.
	 */
	ActivePoint createActivePoint(int index, float value, int role)
	{
		if (this.parentWindow == null){
			Log.chart(TAG, "Parent Windows can't be null for real chart object");
			return new ActivePoint();
		}
		
		float objX = parentWindow.translateIndexToScreen(index); 
		float objY = parentWindow.translateValueToScreen(value); 
		
		return createActivePoint(objX, objY, role); 
	}
	
	ActivePoint createActivePoint(float x, float y, int role)
	{
		ActivePoint activePoint = new ActivePoint(x, y, role);
		// The hit tolerance scales with density: density 2 gives a precision of 30.
		activePoint.setPrecision((int)(this.density * 15));
	
		return activePoint; 
	}

	String formatValue(float value){
		if (parentWindow == null)
			return "";
		return parentWindow.formatValue(value);
	}
	
	public ActiveChartObjectInfoDTO getObjectInfo(){
		
		ActiveChartObjectInfoDTO result = new ActiveChartObjectInfoDTO();
		result.type = type;
		result.name = name;
		result.points = new ActivePointInfoDTO[2];
		
		// A date stays cached once resolved, so later index changes only show up after
		// setDesignMode(false) recomputes it.
		if (beginDate < 0 && parentWindow != null){
			beginDate = parentWindow.getDateFromIndex(beginPoint.getIndex());
		}
		result.points[0] = new ActivePointInfoDTO(beginDate, beginPoint.getValue());
		
		if (endDate < 0 && parentWindow != null){
			endDate = parentWindow.getDateFromIndex(endPoint.getIndex());
		}
		
		result.points[1] = new ActivePointInfoDTO(endDate, endPoint.getValue());
		return result;
	}
	
	public void init(ActiveChartObjectInfoDTO value){
		this.type = value.type;
		this.name = value.name;
		
		// Type and name are applied even when the points are missing or fewer than two.
		if (value.points == null || value.points.length < 2){
			return;
		}
		
		this.beginDate = value.points[0].time;
		int index = -1;
		// Without a parent window both indices stay -1, because the same variable is reused for
		// the end point.
		if (parentWindow != null){
			index = parentWindow.getIndexFromDate(this.beginDate);
		}
		this.beginPoint = new ObjectPoint(index, (float)value.points[0].value);
		
		this.endDate = value.points[1].time;
		if (parentWindow != null){
			index = parentWindow.getIndexFromDate(this.endDate);
		}
		
		this.endPoint = new ObjectPoint(index, (float)value.points[1].value);
	}
}
