/*
 * Walks every price of the market data in order and emits a TimeMarker for each price whose
 * timestamp matches at least one level allowed for the data's period. Day-and-above levels are
 * judged against the previous price's timestamp. Null or empty data gives an empty list.
 */
package com.garvatix.chart.timeline;

import com.garvatix.chart.ChartUtils;
import com.garvatix.chart.MarketData;
import com.garvatix.chart.MarketDetail;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.TimeZone;

public class SimpleTimeLineGenerator extends BaseTimeLineGenerator {
	
	public SimpleTimeLineGenerator(TimeZone tz) {
		super(tz);
	}

	@Override
	public List<TimeMarker> getTimeLine(MarketData md) {
		
		List<TimeMarker> result = new ArrayList<TimeMarker>();	
		
		// temp set to use at levels search
		EnumSet<TimeMarkerLevels> s = EnumSet.noneOf(TimeMarkerLevels.class);	
		if (md != null && md.getTotalPriceCount() > 0) {
			// first step for finding basic time interval
			EnumSet<TimeMarkerLevels> availableLevels = 
				ChartUtils.getAvailableLevels(md.getPeriod());
			// The previous date starts at the epoch, so the first price counts as a new year,
			// month and day when it falls after 1970.
			Date pd = new Date(0);
			for (int i = 0; i < md.getTotalPriceCount(); ++i) {
				MarketDetail m = md.getPrice(i);
				
				// The set is reused for each price; TimeMarker clones it, so clearing it here does
				// not change earlier markers.
				s.clear();
				for (TimeMarkerLevels l : availableLevels)
					if (l.include(m.getTimeStamp(), pd, cal.getTimeZone()))
						s.add(l);
				// The previous date moves forward on every price, whether or not a marker is
				// emitted.
				pd = m.getTimeStamp();
				if (s.size() > 0) {
					TimeMarker tm = new TimeMarker(m.getTimeStamp(), i, s, this);
					result.add(tm);
				}
			}
		}
		return result;
	}
}
