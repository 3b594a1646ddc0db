package com.garvatix.chart.objects;

import com.garvatix.chart.IChartWindow;

/**
 * Builds drawing objects from numeric type codes.
 */
public class ChartObjectCreater {
	/**
	 * 
	 * @param type
	 *            TYPE of chart object, please see source of instance for
	 *            information, eg.{@link LineObject} {@link TriangleObject}
	 * @param name
	 *            name of object
	 * @param window
	 *            window to which object will be bound
	 * @throws IllegalArgumentException
	 *             on not accepted type
	 */
	public static ActiveChartObject createObject(int type, String name,
			IChartWindow window) {
		ActiveChartObject result = null;
		// Valid codes are 1 to 5 only; 0 and every other value throw IllegalArgumentException.
		switch (type) {
		case 1:
			result = new LineObject(window, name);
			break;
		case 2:
			result = new SnappingLineObject(window, name);
			break;
		case 3:
			result = new TriangleObject(window, name);
			break;
		case 4:
			result = new RectangleObject(window, name);
			break;
		case 5:
			result = new EllipseObject(window, name);
			break;
		default:
			throw new IllegalArgumentException("Chart Object with current type {"
					+ type + "} not implemented");
		}
		return result;
	}
}
