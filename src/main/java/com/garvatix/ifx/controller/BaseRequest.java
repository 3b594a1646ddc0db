/*
 * Base for queued work items: a Runnable that carries a priority, a run counter, and cancelled and
 * clearable flags. It compares with other requests by priority alone.
 */
package com.garvatix.ifx.controller;

import android.support.annotation.NonNull;

public abstract class BaseRequest implements Runnable, Comparable {
    public static final int PRIORITY_MIN = 1;
    public static final int PRIORITY_NORMAL = 2;
    public static final int PRIORITY_MAX = 3;

    private int priority = PRIORITY_NORMAL;
    private int count = 0;
    private boolean cancelled = false;
    private boolean clearable = true;
    boolean executed = false;

    /**
     * Pre-increments, so the first call returns 1.
     */
    public int increaseExecutedCount() {
        return ++count;
    }

    public int getExecutedCount() {
        return count;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setClearable(boolean clearable) {
        this.clearable = clearable;
    }

    public boolean isClearable() {
        return clearable;
    }

    /**
     * The cast is unchecked, so comparing with anything that is not a BaseRequest throws
     * ClassCastException. A lower priority sorts first, so PRIORITY_MIN (1) comes before
     * PRIORITY_MAX (3), and equal priorities compare as 0.
     */
    @Override
    public int compareTo(@NonNull Object another) {
        BaseRequest request = (BaseRequest) another;
        if (request.priority == priority) {
            return 0;
        } else {
            if (priority < request.priority) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
