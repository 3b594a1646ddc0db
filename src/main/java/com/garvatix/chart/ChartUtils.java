/*
 * Maps bar intervals to the time-marker levels a timeline should offer, and measures and positions
 * text rectangles for drawing. The static map is filled once in the static block, keyed by
 * interval length in milliseconds; getAvailableLevels looks a period up in it and falls back to
 * every level when the period is null or its interval has no entry. The sets it returns are the
 * stored instances themselves, so changing one would change every later lookup for that interval.
 * getTextBounds is independent of the map: it writes the measured, padded, anchored and optionally
 * centered text box into the caller's Rect.
 */
package com.garvatix.chart;

import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.garvatix.chart.timeline.TimeMarkerLevels;
import com.garvatix.ifx.bean.PriceBarsInterval;

import java.util.EnumSet;
import java.util.HashMap;

public class ChartUtils {
    /**
     * Keys must equal PriceBarsInterval.getIntervalMillisec() exactly, because lookup is an exact
     * long match; for example, the five-minute entry is keyed 5 * 60000L = 300000.
     */
    private final static HashMap<Long, EnumSet<TimeMarkerLevels>> levels = new HashMap<Long, EnumSet<TimeMarkerLevels>>();
    /**
     * Fallback holding every TimeMarkerLevels constant, returned for a null period or an interval
     * with no entry below.
     */
    private final static EnumSet<TimeMarkerLevels> defaultLevels = EnumSet.allOf(TimeMarkerLevels.class);

    static {
        // Each key is written as a multiplier of 60000L, so the arithmetic is done in long.
        levels
                .put(
                        60000L, // 1 min
                        EnumSet
                                .of(TimeMarkerLevels.YEAR,
                                        TimeMarkerLevels.MONTH,
                                        TimeMarkerLevels.DAY,
                                        TimeMarkerLevels.HR_2,
                                        TimeMarkerLevels.HR_1,
                                        TimeMarkerLevels.MIN_30,
                                        TimeMarkerLevels.MIN_10,
                                        TimeMarkerLevels.MIN_5,
                                        TimeMarkerLevels.MIN_1));
        levels
                .put(2 * 60000L, // 2 min
                        EnumSet.of(TimeMarkerLevels.YEAR,
                                TimeMarkerLevels.MONTH,
                                TimeMarkerLevels.DAY,
                                TimeMarkerLevels.HR_2,
                                TimeMarkerLevels.HR_1,
                                TimeMarkerLevels.MIN_20,
                                TimeMarkerLevels.MIN_10,
                                TimeMarkerLevels.MIN_2));
        levels.put(3 * 60000L, // 3 min
                EnumSet.of(TimeMarkerLevels.YEAR,
                        TimeMarkerLevels.MONTH,
                        TimeMarkerLevels.DAY,
                        TimeMarkerLevels.HR_2,
                        TimeMarkerLevels.HR_1,
                        TimeMarkerLevels.MIN_30,
                        TimeMarkerLevels.MIN_15,
                        TimeMarkerLevels.MIN_3));
        levels.put(5 * 60000L, // 5 min
                EnumSet.of(TimeMarkerLevels.YEAR,
                        TimeMarkerLevels.MONTH,
                        TimeMarkerLevels.DAY,
                        TimeMarkerLevels.HR_8,
                        TimeMarkerLevels.HR_4,
                        TimeMarkerLevels.HR_2,
                        TimeMarkerLevels.HR_1,
                        TimeMarkerLevels.MIN_30,
                        TimeMarkerLevels.MIN_15,
                        TimeMarkerLevels.MIN_5));
        levels.put(10 * 60000L, // 10 min
                EnumSet.of(TimeMarkerLevels.YEAR,
                        TimeMarkerLevels.MONTH,
                        TimeMarkerLevels.DAY,
                        TimeMarkerLevels.HR_8,
                        TimeMarkerLevels.HR_4,
                        TimeMarkerLevels.HR_2,
                        TimeMarkerLevels.HR_1,
                        TimeMarkerLevels.MIN_30,
                        TimeMarkerLevels.MIN_10));
        levels.put(15 * 60000L, // 15 min
                EnumSet.of(TimeMarkerLevels.YEAR,
                        TimeMarkerLevels.MONTH,
                        TimeMarkerLevels.DAY,
                        TimeMarkerLevels.HR_8,
                        TimeMarkerLevels.HR_4,
                        TimeMarkerLevels.HR_2,
                        TimeMarkerLevels.HR_1,
                        TimeMarkerLevels.MIN_30,
                        TimeMarkerLevels.MIN_15));
        levels.put(30 * 60000L, // 30 min
                EnumSet.of(TimeMarkerLevels.YEAR,
                        TimeMarkerLevels.MONTH,
                        TimeMarkerLevels.DAY,
                        TimeMarkerLevels.HR_8,
                        TimeMarkerLevels.HR_4,
                        TimeMarkerLevels.HR_2,
                        TimeMarkerLevels.HR_1,
                        TimeMarkerLevels.MIN_30));
        levels.put(60 * 60000L, // 1 hr
                EnumSet.of(TimeMarkerLevels.YEAR,
                        TimeMarkerLevels.MONTH,
                        TimeMarkerLevels.DAY,
                        TimeMarkerLevels.HR_6,
                        TimeMarkerLevels.HR_2,
                        TimeMarkerLevels.HR_1));
        levels.put(2 * 60 * 60000L, // 2 hr
                EnumSet.of(TimeMarkerLevels.YEAR,
                        TimeMarkerLevels.MONTH,
                        TimeMarkerLevels.DAY,
                        TimeMarkerLevels.HR_6,
                        TimeMarkerLevels.HR_4,
                        TimeMarkerLevels.HR_2));
        levels.put(4 * 60 * 60000L, // 4 hr
                EnumSet.of(TimeMarkerLevels.YEAR,
                        TimeMarkerLevels.MONTH,
                        TimeMarkerLevels.DAY,
                        TimeMarkerLevels.HR_12,
                        TimeMarkerLevels.HR_4));
        levels.put(8 * 60 * 60000L, // 8 hr
                EnumSet.of(TimeMarkerLevels.YEAR,
                        TimeMarkerLevels.MONTH,
                        TimeMarkerLevels.MONDAY,
                        TimeMarkerLevels.DAY,
                        TimeMarkerLevels.HR_8));
        // 24 * 60 * 60 is computed as the int 86400 and is then multiplied by 1000L, giving
        // 86,400,000. That is the same one-day threshold Market uses for gap filling.
        levels.put(24 * 60 * 60 * 1000L, // 1 day
                EnumSet.of(TimeMarkerLevels.YEAR,
                        TimeMarkerLevels.MONTH,
                        TimeMarkerLevels.DAY));
        // 7 * 24 * 60 * 60 = 604800 is computed as an int before it is widened by 1000L, giving
        // 604,800,000, which is well inside int range before the widening.
        levels.put(7 * 24 * 60 * 60 * 1000L, // 1 week
                EnumSet.of(TimeMarkerLevels.YEAR,
                        TimeMarkerLevels.MONTH,
                        TimeMarkerLevels.DAY));

    }

    /**
     * Results are written into txt_yscale_bounds. Paint.getTextBounds gives the box relative to
     * the text origin, and the steps below pad it, move it and center it in that order.
     */
    static void getTextBounds(String textToDraw, Paint paint, Rect txt_yscale_bounds, float anchorX,
            boolean bTextAligncenter, float xPadding) {
        // For null or empty text the Rect is left exactly as the caller passed it.
        if (!TextUtils.isEmpty(textToDraw)) {
            paint.getTextBounds(textToDraw, 0, textToDraw.length(), txt_yscale_bounds);

            // A negative inset widens both sides by xPadding times the width. For example, width
            // 40 with xPadding 0.25 gives inset(-10, 0), so the width becomes 60. The cast
            // truncates toward zero.
            if (xPadding > 0.0f) {
                txt_yscale_bounds.inset((int) (-xPadding * txt_yscale_bounds.width()), 0);
            }

            // Only a positive anchorX moves the box, so an anchor of exactly 0 cannot be
            // requested. The left edge goes to anchorX and the top is kept.
            if (anchorX > 0.0f) {
                txt_yscale_bounds.offsetTo((int) anchorX, txt_yscale_bounds.top);
            }

            // Centering runs after anchoring, so the anchor ends up at the middle of the padded
            // box. The shift uses integer division, so an odd width of 61 moves the box left by
            // 30.
            if (bTextAligncenter) {
                txt_yscale_bounds.offset(-txt_yscale_bounds.width() / 2, 0);
            }
        }
    }

    /**
     * The PriceBarsInterval is resolved through its millisecond length. Any interval not listed in
     * the static block gets every level.
     */
    public static EnumSet<TimeMarkerLevels> getAvailableLevels(PriceBarsInterval period) {

        if (period == null) return defaultLevels;

        long aPeriodValue = period.getIntervalMillisec();

        if (levels.containsKey(aPeriodValue)) {
            return levels.get(aPeriodValue);
        } else
            return defaultLevels;

    }

}
