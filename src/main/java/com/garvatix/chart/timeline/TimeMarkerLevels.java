/*
 * Time-axis levels declared from coarse to fine; TimeMarker compares them by that order. include
 * reports whether timestamp d begins a new unit of the level in zone tz. Year, month, Monday and
 * day levels compare d with the previous timestamp pd. Hour and minute levels look only at the
 * clock fields of d.
 */
package com.garvatix.chart.timeline;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public enum TimeMarkerLevels {
	YEAR {
		public boolean include(Date d, Date pd, TimeZone tz) {
			return isNextYear(d, pd, tz);
		}
	},
	MONTH {
		public boolean include(Date d, Date pd, TimeZone tz) {
			return isNextMonth(d, pd, tz);
		}
	},
	/**
	 * The first timestamp of a new day, when that day is a Monday.
	 */
	MONDAY {
		public boolean include(Date d, Date pd, TimeZone tz) {
			// Each check builds its own Calendar, so the constants hold no shared state.
			Calendar cal = Calendar.getInstance(tz);
			cal.setTime(d);
			return isNextDay(d, pd, tz) &&
						(cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY); 
		}
	},
	DAY {
		public boolean include(Date d, Date pd, TimeZone tz) {
			return isNextDay(d, pd, tz);
		}
	},
	HR_12 {
		public boolean include(Date d, Date pd, TimeZone tz) {
			return isHoursFor(d, 12, tz);
		}
	},
	HR_8 {
		public boolean include(Date d, Date pd, TimeZone tz) {
			return isHoursFor(d, 8, tz);
		}
	},
	HR_6 {
		public boolean include(Date d, Date pd, TimeZone tz) {
			return isHoursFor(d, 6, tz);
		}
	},
	HR_4 {
		public boolean include(Date d, Date pd, TimeZone tz) {
			return isHoursFor(d, 4, tz);
		}
	},
	HR_2 {
		public boolean include(Date d, Date pd, TimeZone tz) {
			return isHoursFor(d, 2, tz);
		}
	},
	/**
	 * Top of any hour; seconds are not checked.
	 */
	HR_1 {
		public boolean include(Date d, Date pd, TimeZone tz) {
			Calendar cal = Calendar.getInstance(tz);
			cal.setTime(d);
			return cal.get(Calendar.MINUTE) == 0;
		}
	},
	MIN_30 {
		public boolean include(Date d, Date pd, TimeZone tz) {
			return isMinutesFor(d, 30, tz);
		}
	},
	MIN_20 {
		public boolean include(Date d, Date pd, TimeZone tz) {
			return isMinutesFor(d, 20, tz);
		}
	},
	MIN_15 {
		public boolean include(Date d, Date pd, TimeZone tz) {
			return isMinutesFor(d, 15, tz);
		}
	},
	MIN_10 {
		public boolean include(Date d, Date pd, TimeZone tz) {
			return isMinutesFor(d, 10, tz);
		}
	},
	MIN_5 {
		public boolean include(Date d, Date pd, TimeZone tz) {
			return isMinutesFor(d, 5, tz);
		}
	},
	MIN_3 {
		public boolean include(Date d, Date pd, TimeZone tz) {
			return isMinutesFor(d, 3, tz);
		}
	},
	MIN_2 {
		public boolean include(Date d, Date pd, TimeZone tz) {
			return isMinutesFor(d, 2, tz);
		}
	},
	/**
	 * Matches any timestamp.
	 */
	MIN_1 {
		public boolean include(Date d, Date pd, TimeZone tz) {
			return true;
		}
	};

	public abstract boolean include(Date d, Date pd, TimeZone tz);

	/**
	 * Requires a strictly later year; the same year or an earlier one gives false.
	 */
	protected boolean isNextYear(Date d, Date pd, TimeZone tz) {
		Calendar calN = Calendar.getInstance(tz);
		Calendar calP = Calendar.getInstance(tz);
		calN.setTime(d);
		calP.setTime(pd);
		return calN.get(Calendar.YEAR) > calP.get(Calendar.YEAR);
	}
	
	protected boolean isNextMonth(Date d, Date pd, TimeZone tz) {
		Calendar calN = Calendar.getInstance(tz);
		Calendar calP = Calendar.getInstance(tz);
		calN.setTime(d);
		calP.setTime(pd);
		// A larger month number or a later year. Example: pd in December 2020 and d in January
		// 2021 has month 0 < 11, but the year test makes it true.
		return ((calN.get(Calendar.MONTH) > calP.get(Calendar.MONTH))||
				(isNextYear(d, pd, tz))	); 	

	}
	
	protected boolean isNextDay(Date d, Date pd, TimeZone tz) {
		Calendar calN = Calendar.getInstance(tz);
		Calendar calP = Calendar.getInstance(tz);
		calN.setTime(d);
		calP.setTime(pd);
		// Same pattern one level down. Example: pd on 31 January and d on 1 February has a smaller
		// day, but the month test makes it true.
		return ((calN.get(Calendar.DAY_OF_MONTH) > calP.get(Calendar.DAY_OF_MONTH)) ||
				(isNextMonth(d, pd, tz))); 	

	}
	
	/**
	 * Minute must be 0 and the hour a multiple of the step. Example: 08:00 passes for step 4,
	 * 08:30 does not, and midnight passes for every step.
	 */
	protected boolean isHoursFor(Date d, int hoursStep, TimeZone tz) {
		Calendar cal = Calendar.getInstance(tz);
		cal.setTime(d);
		return (cal.get(Calendar.MINUTE) == 0) && 
				((cal.get(Calendar.HOUR_OF_DAY) % hoursStep) == 0);
	}
	
	/**
	 * Only the minute is tested, so minute 0 passes every step. Example: 10:45 passes steps 15, 5
	 * and 3 but not 30, 20, 10 or 2.
	 */
	protected boolean isMinutesFor(Date d, int minutesStep, TimeZone tz) {
		Calendar cal = Calendar.getInstance(tz);
		cal.setTime(d);
		return (cal.get(Calendar.MINUTE) % minutesStep) == 0; 
	}
}
