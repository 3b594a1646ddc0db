/*
 * Formats time-marker labels per level. Each format has its own pattern, and all share one
 * Calendar set to the time zone passed to the public constructor. The YEAR, MONTH, DAY and MONDAY
 * levels have their own patterns, and every other level falls back to HH:mm. Subclasses build the
 * markers and read the shared cal for its zone.
 */
package com.garvatix.chart.timeline;

import com.garvatix.chart.MarketData;
import com.garvatix.ifx.controller.Controller;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

abstract class BaseTimeLineGenerator implements ITimeLineGenerator {
	
	private final HashMap<TimeMarkerLevels, SimpleDateFormat> formatters = new HashMap<TimeMarkerLevels, SimpleDateFormat>();
	private final SimpleDateFormat defaultFormatter;
	final Calendar cal;

	/**
	 * The formats are first set up in GMT. Each is then given this same Calendar object, so the
	 * zone set later by the public constructor applies to all of them.
	 */
	private BaseTimeLineGenerator() {
		
		cal = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));
		defaultFormatter = new SimpleDateFormat("HH:mm", Controller.getInstance().getApplication().getApplicationLocale());
        final Locale l = Controller.getInstance().getApplication().getApplicationLocale();
		SimpleDateFormat f = new SimpleDateFormat("yyyy", l);
		f.setCalendar(cal);
		formatters.put(TimeMarkerLevels.YEAR, f);
		f = new SimpleDateFormat("MMM", l);
		f.setCalendar(cal);
		formatters.put(TimeMarkerLevels.MONTH, f);
		f = new SimpleDateFormat("dd/MM", l);
		f.setCalendar(cal);
		formatters.put(TimeMarkerLevels.DAY, f);
		f = new SimpleDateFormat("EE", l);
		f.setCalendar(cal);
		formatters.put(TimeMarkerLevels.MONDAY, f);
		
		defaultFormatter.setCalendar(cal);
	}
	
	/**
	 * The format setup needs no zone, so it runs first through this(); the zone is applied after.
	 */
	BaseTimeLineGenerator(TimeZone tz) {
		this();
		cal.setTimeZone(tz);
	}
	
	@Override
	public String formatTimeMarker(Date date, TimeMarkerLevels level) {
		// Hour and minute levels have no entry here and get the HH:mm format.
		SimpleDateFormat formatter = formatters.containsKey(level) ? 
								formatters.get(level) : defaultFormatter;
		return formatter.format(date);
	}
	
	abstract public List<TimeMarker> getTimeLine(MarketData md);
}
