/*
 * Draws a chart triangle from the inherited begin and end points plus a third vertex, and lets
 * drags in design mode move any of the three vertices. The third vertex is an index/value
 * ObjectPoint; when it is unset, a vertex is built from the begin index and the end value. Its
 * date is cached in triangleDate. Dragging the vertex clears it to -1. Leaving design mode or
 * reading object info works it out again from the index. init restores it from saved info and maps
 * the date back to an index.
 */
package com.garvatix.chart.objects;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.garvatix.chart.IChartWindow;

public class TriangleObject extends RectangleObject {
	// points from translated to ObjectsPoints
	ObjectPoint trianglePoint = new ObjectPoint();
	/**
	 * -1 marks a date not yet worked out from the vertex index; getObjectInfo fills it in on
	 * demand.
	 */
	long triangleDate = -1;
	
	public TriangleObject(IChartWindow parentWindow, String name) {
		super(parentWindow, name);
		type = 3;
		setLineColor(Color.rgb(0, 0, 255));
	}
	
	public void draw(Canvas c) {
		// save/restore brackets the clip so the clip to window bounds does not leak into later
		// drawing on the same canvas.
		c.save();
		c.clipRect(parentWindow.getWindowBounds());		
		
		path.reset();
		
		PointF begin = getBeginPointF();
		PointF endp = getEndPointF();
		// "center" is the third vertex itself, not a midpoint.
		PointF center = translateToPointF(getTrianglePoint());
		path.moveTo(begin.x, begin.y);
		path.lineTo(endp.x, endp.y);
		path.lineTo(center.x, center.y);
		path.close();
		// Fill first, then stroke, so the outline lies on top of the fill.
		c.drawPath(path, paint);
		c.drawPath(path, strokePaint);
		
		if (isDesignMode) {
			super.drawActivePoints(c);

		}
		drawLabels(c);
		c.restore();
	}

	protected ActivePoint[] getActivePoints() {		
		ActivePoint[] activePoints = new ActivePoint[3];
		activePoints[0] = createActivePoint(beginPoint, 0);
		activePoints[1] = createActivePoint(endPoint, 1);
		activePoints[2] = createActivePoint(getTrianglePoint(), 2);
		
		return activePoints;
	}
	
	/**
	 * Indexes 0 and 1 go through the inherited setters. Index 2 stores the translated point and
	 * clears triangleDate so the date is worked out again from the new index. Returns false for a
	 * null point, a null window or any other index.
	 */
	public boolean proceedActivePoint(ActivePoint point, float x, float y) {
		boolean consumed = false;
		if ((point == null) || (parentWindow == null)) return consumed;
		switch (point.getIndex()) {
		case 0:
			consumed = true;
			setBeginPointF(new PointF(x, y));
			break;
		case 1:
			consumed = true;
			setEndPointF(new PointF(x, y));
			break;
		case 2:
			consumed = true;
			trianglePoint = translateToObjectPoint(new PointF(x, y));
			triangleDate = -1;
			break;
		}
		return consumed;
	}
	
	/**
	 * An unset vertex is rebuilt on each call and never stored, so it follows later moves of the
	 * begin and end points.
	 */
	protected ObjectPoint getTrianglePoint() { // created on the fly when not set
		if ((trianglePoint==null) || trianglePoint.isEmpty())
			return new ObjectPoint(beginPoint.getIndex(), endPoint.getValue());
		else
			return trianglePoint;
	}

	protected void drawLabels(Canvas canvas) { 
		PointF begin = getBeginPointF();
		PointF endp = getEndPointF();
		PointF center = translateToPointF(getTrianglePoint());
		PointF labelCenter = new PointF();
		labelCenter.x = (begin.x + endp.x)/2;
		labelCenter.y = (begin.y + endp.y)/2;
		PointF labelPosition = new PointF();
		// The label sits two-thirds of the way from the third vertex to the midpoint of the
		// begin-end edge, which is the centroid. Example: vertex (0,0), begin (3,0), end (3,6)
		// gives midpoint (3,3) and label (2,2).
		labelPosition.x = center.x + (labelCenter.x - center.x)*2/3;
		labelPosition.y = center.y + (labelCenter.y - center.y)*2/3;
		drawLabel(canvas, formatValue(beginPoint.getValue()), begin, labelPosition);
		drawLabel(canvas, formatValue(endPoint.getValue()), endp, labelPosition);
		drawLabel(canvas, formatValue(getTrianglePoint().getValue()), center, labelPosition);
		// drawLabel leaves the alignment at LEFT or RIGHT, so it is reset here before the name is
		// drawn.
		textPaint.setTextAlign(Paint.Align.CENTER);	
		canvas.drawText(name, labelPosition.x, labelPosition.y + textPaint.getTextSize()/2, textPaint);
	}
	
	/**
	 * Moves the label TEXT_OFFSET pixels outward along the line from the centroid through the
	 * vertex. It aligns the text away from the centroid and shifts it one text height up or down.
	 * It writes the shifted position into the vertex object passed in.
	 */
	protected void drawLabel(Canvas canvas, String label, PointF vertex, PointF triangleCenter) {
		float vectorLength = (float) Math.sqrt(Math.pow(vertex.x - triangleCenter.x, 2) + Math.pow(vertex.y - triangleCenter.y, 2));
		vertex.x = vertex.x + ((vertex.x - triangleCenter.x)*TEXT_OFFSET/vectorLength);
		vertex.y = vertex.y + ((vertex.y - triangleCenter.y)*TEXT_OFFSET/vectorLength);		
		textPaint.setTextAlign(vertex.x < triangleCenter.x ? Paint.Align.RIGHT : Paint.Align.LEFT);		
		vertex.y = vertex.y < triangleCenter.y ? (vertex.y - textPaint.getTextSize()) : (vertex.y + textPaint.getTextSize());
		canvas.drawText(label, vertex.x, vertex.y, textPaint);
	}
	
	@Override
	public void setDesignMode(boolean isDesignMode) {
		super.setDesignMode(isDesignMode);
		// Caches the vertex date only when design mode is switched off.
		if (!isDesignMode) {
			if (parentWindow != null) 
				triangleDate = parentWindow.getDateFromIndex(trianglePoint.getIndex());
		}
	}
	
	@Override
	public ActiveChartObjectInfoDTO getObjectInfo() {
		ActiveChartObjectInfoDTO result = super.getObjectInfo();
		// With no third vertex set, the result from the superclass is returned unchanged.
		// Otherwise the first two entries are copied and the third is added from the cached or
		// freshly derived date.
		if (!trianglePoint.isEmpty()) {
			ActivePointInfoDTO points[] = new ActivePointInfoDTO[3];
			points[0] = result.points[0];
			points[1] = result.points[1];
			if ((triangleDate < 0) && (parentWindow != null)) triangleDate = parentWindow.getDateFromIndex(trianglePoint.getIndex());
			points[2] = new ActivePointInfoDTO(triangleDate, trianglePoint.getValue());
			result.points = points;
		}
		return result;
	}

	public void init(ActiveChartObjectInfoDTO objectInfo) {
		super.init(objectInfo);
		
		// The third saved point is used only when present. Without a window its index stays -1.
		if (objectInfo.points != null && objectInfo.points.length > 2) {
			triangleDate = objectInfo.points[2].time; 
			int triangleIndex = -1; 
			if (parentWindow != null) triangleIndex = parentWindow.getIndexFromDate(triangleDate);		
			trianglePoint = new ObjectPoint(triangleIndex, (float)objectInfo.points[2].value);
		}
	}   	
}
