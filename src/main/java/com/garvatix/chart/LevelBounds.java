/*
 * A final rectangle reference paired with a level number and a scroll value.
 */
package com.garvatix.chart;

import android.graphics.RectF;

public class LevelBounds {
    final RectF bound;

    int level = -1;
    int scroll = 0;

    public LevelBounds(RectF rect, int level, int scroll) {
        this.bound = rect;
        this.level = level;
        this.scroll = scroll;
    }
}
