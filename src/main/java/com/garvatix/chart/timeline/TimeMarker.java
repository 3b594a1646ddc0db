/*
 * A labelled point on the time axis that holds its price index, timestamp, matched levels and base
 * level. The base level is the coarsest matched level. The label is formatted once at construction
 * by the generator at the base level. visible starts false and enabled starts true; both are
 * public and mutable.
 */
package com.garvatix.chart.timeline;

import java.util.Date;
import java.util.EnumSet;

public class TimeMarker {
	public final String text;
	private final EnumSet<TimeMarkerLevels> levels;
	public final TimeMarkerLevels baseLevel;
	public final Date date;
	public final int position;
	public boolean visible;
	public boolean enabled;
	
	TimeMarker(Date date, int position, 
					EnumSet<TimeMarkerLevels> levels, ITimeLineGenerator generator) {
		this.date = date;
		// Cloned because the generator reuses and clears the set it passes in.
		this.levels = levels.clone();
		this.position = position;
		this.baseLevel = getBaseLevel();
		this.text = generator.formatTimeMarker(date, baseLevel);
		this.visible = false;
		this.enabled = true;
	}
	
	/**
	 * Levels are declared from coarse (YEAR) to fine (MIN_1), so a smaller ordinal means coarser.
	 * Starting at MIN_1 and keeping any earlier level yields the coarsest one. Example: {DAY,
	 * HR_12} gives DAY, and an empty set gives MIN_1.
	 */
	private TimeMarkerLevels getBaseLevel() {
		TimeMarkerLevels baseLevel = TimeMarkerLevels.MIN_1;

		for(TimeMarkerLevels l : levels) {
			if (baseLevel.compareTo(l) > 0) baseLevel = l;
		}
		return baseLevel;
	}
	
	/**
	 * True when the given level is finer than a threshold (HR_1, DAY or MONTH) and the base level
	 * is at or coarser than that threshold, or when the level is finer than YEAR and the base is
	 * YEAR. Example: level MIN_30 with base HR_4 is bold; level HR_4 with base HR_1 is not.
	 */
	public boolean isBold(TimeMarkerLevels level) {
		if ((level.compareTo(TimeMarkerLevels.HR_1) > 0) &&
			((TimeMarkerLevels.HR_1.compareTo(this.baseLevel) == 0)||
			 (TimeMarkerLevels.HR_1.compareTo(this.baseLevel) > 0)))
			return true;
		else
			if ((level.compareTo(TimeMarkerLevels.DAY) > 0) &&
				((TimeMarkerLevels.DAY.compareTo(this.baseLevel) == 0)||
				 (TimeMarkerLevels.DAY.compareTo(this.baseLevel) > 0)))
				return true;
			else
				if ((level.compareTo(TimeMarkerLevels.MONTH) > 0) &&
					((TimeMarkerLevels.MONTH.compareTo(this.baseLevel) == 0)||
					 (TimeMarkerLevels.MONTH.compareTo(this.baseLevel) > 0)))
					return true;
				else
					if ((level.compareTo(TimeMarkerLevels.YEAR) > 0) &&
						(TimeMarkerLevels.YEAR.compareTo(this.baseLevel) == 0)) 
						return true;
		return false;
	}
	
	@Override
	public String toString() {
		return text;
	}
}
