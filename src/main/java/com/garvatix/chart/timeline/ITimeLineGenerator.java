/*
 * Contract for building a chart's time markers and formatting one marker's label for a given
 * level.
 */
package com.garvatix.chart.timeline;

import com.garvatix.chart.MarketData;

import java.util.Date;
import java.util.List;

interface ITimeLineGenerator {
	public List<TimeMarker> getTimeLine(MarketData md);
	public String formatTimeMarker(Date date, TimeMarkerLevels level);
}
