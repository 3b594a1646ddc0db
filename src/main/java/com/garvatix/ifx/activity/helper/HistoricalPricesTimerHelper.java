/*
 * Schedules repeated requests for historical price bars on a java.util.Timer, timed from the bar
 * date of the last response, and hands each tick to the main thread, where the listener makes the
 * request. onUpdateHistoricalPrices is called after each response: it stores the bar time and
 * picks startTimer, startTimerForReusedHistoricalPrices or updateTimer. updateTimer does short
 * 2-second retries while the shared counter allows and then falls back to a full-period schedule.
 * Every scheduling path calls cancelTask first, so each helper runs at most one timer.
 */
package com.garvatix.ifx.activity.helper;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.PriceBarDTO;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.controller.Controller;

import java.util.Timer;
import java.util.TimerTask;

public class HistoricalPricesTimerHelper {

    private final String TAG = getClass().getSimpleName();
    /**
     * Created on the main looper, so poll ticks from the timer thread reach the listener on the UI
     * thread.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    private Timer timer;
    private long lastUpdateTime = 0;
    private PriceBarsInterval interval;
    private IRequestHistoricalPricesListener requestHistoricalPricesListener;
    /**
     * Static, so it is shared by all helpers, and a reset by any helper (including a new one being
     * constructed) clears it for all of them.
     */
    private static int updatingHistoricalPricesCounter;

    public HistoricalPricesTimerHelper(PriceBarsInterval interval) {
        this.interval = interval;
        resetUpdatingHistoricalPricesCounter();
    }

    public void setRequestHistoricalPricesListener(IRequestHistoricalPricesListener requestHistoricalPricesListener) {
        this.requestHistoricalPricesListener = requestHistoricalPricesListener;
    }

    public void startTimer() {
        // A value of 0 means no bar is known yet, so the method skips scheduling and requests
        // prices at once.
        cancelTask();

            if (lastUpdateTime > 0) {

                long periodMillisec = interval.getIntervalMillisec();

                // have an existing price point
                long diff = System.currentTimeMillis()
                        - (lastUpdateTime + Controller.getInstance().getCorrectionDeltaForPhoneTime());

                // diff is the time since the last bar, with the controller's phone-time correction
                // applied; with a period of 60000 and a diff of 15000, the first tick comes after
                // 45000 and then every 60000. If diff is at least one period, the bar is stale and
                // no timer is set; only an immediate request is made.
                if (diff < periodMillisec) {
                    long delay = periodMillisec - diff;

                    // A negative diff (bar time ahead of the corrected clock) would give a delay
                    // longer than one period, so the delay is capped.
                    if (delay >= periodMillisec) {
                        delay = periodMillisec;
                    }

                    Log.chart(TAG, "Scheduling historicalPricesPollTask: delay " + delay
                            + " periodMillisec=" + periodMillisec);
                    HistoricalPricePollTask task = new HistoricalPricePollTask();
                    timer = new Timer("HistoricalPricesPollTimer");
                    timer.schedule(task, delay, periodMillisec);

                    // Returning here skips the immediate request at the end of the method.
                    return;
                }
            }

            // simply request a price update
            requestHistoricalPrices();
    }

    /**
     * Always schedules and aligns the first tick to the next period boundary after the bar time:
     * with a period of 60000 and a diff of 150000, the remainder is 30000, so the delay is 30000.
     */
    public void startTimerForReusedHistoricalPrices() {

        cancelTask();

        long periodMillisec = interval.getIntervalMillisec();

        // have an existing price point
        long diff = System.currentTimeMillis() - (lastUpdateTime + Controller.getInstance().getCorrectionDeltaForPhoneTime());

        long delay = periodMillisec -  diff % periodMillisec;

        // Java's % keeps the sign, so a diff of -10000 gives a delay of 70000, which is capped to
        // 60000; an exact multiple also yields a full period.
        if (delay >= periodMillisec) {
            delay = periodMillisec;
        }

        Log.chart(TAG, "Scheduling historicalPricesPollTask: delay " + delay + " periodMillisec=" + periodMillisec);
        HistoricalPricePollTask task = new HistoricalPricePollTask();
        timer = new Timer("HistoricalPricesPollTimer");
        timer.schedule(task, delay, periodMillisec);
    }

    public void updateTimer() {
        cancelTask();
        long periodMillisec = interval.getIntervalMillisec();
        timer = new Timer("HistoricalPricesPollTimer");
        // The counter starts at 0 and passes while it is at most 5, so six one-shot 2-second
        // retries happen before the full-period fallback. Each retry also asks the controller to
        // refresh its phone-time correction.
        if (shouldTryToUpdateHistoricalPrices()) {
            Controller.getInstance().shouldUpdateCorrectionDeltaForPhoneTime(true);
            int delay = 2000;
            updatingHistoricalPricesCounter++;
            Log.chart(TAG, "Scheduling historicalPricesPollTask: time of waiting = " + delay);
            timer.schedule(new HistoricalPricePollTask(), delay);
        } else {
            Log.chart(TAG, "Scheduling historicalPricesPollTask: delay " + periodMillisec
                    + " periodMillisec=" + periodMillisec);
            // Clearing the bar time makes the next response take the first-bar branch of
            // onUpdateHistoricalPrices.
            lastUpdateTime = 0;
            timer.schedule(new HistoricalPricePollTask(), periodMillisec, periodMillisec);
            resetUpdatingHistoricalPricesCounter();
        }
    }

    /**
     * The listener is read when the posted runnable runs, so clearing it stops requests even for
     * ticks already queued.
     */
    private class HistoricalPricePollTask extends TimerTask {
        public void run() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    // only request prices if a listener is set
                    if (requestHistoricalPricesListener != null) {
                        requestHistoricalPricesListener.requestHistoricalPrices();
                    }
                }
            });
        }
    }

    public void cancelTask() {

        if (timer != null) {
            // A cancelled Timer cannot take new tasks, so the field is nulled and every scheduling
            // method builds a new Timer.
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Returns false only when the bar date has not changed and the data is not reused; a null
     * response triggers a retry and still returns true.
     */
    public boolean onUpdateHistoricalPrices(@Nullable PriceBarDTO historicalPrices, boolean isReusedHistoricalPrices) {
        if (historicalPrices == null) {
            updateTimer();
            return true;
        }
        if (getLastUpdateTime() <= 0) {
            this.lastUpdateTime = historicalPrices.getBarDate().getTime();
            if (isReusedHistoricalPrices) {
                startTimerForReusedHistoricalPrices();
            } else {
                startTimer();
            }
            resetUpdatingHistoricalPricesCounter();
            return true;
        } else {
            long lastUpdateTime = historicalPrices.getBarDate().getTime();
            // A newer bar date resets the schedule from that bar and clears the retry counter.
            if (getLastUpdateTime() != lastUpdateTime) {
                this.lastUpdateTime = historicalPrices.getBarDate().getTime();
                startTimer();
                resetUpdatingHistoricalPricesCounter();
                return true;
            } else if (!isReusedHistoricalPrices) {
                updateTimer();
                return false;
            } else {
                startTimerForReusedHistoricalPrices();
                resetUpdatingHistoricalPricesCounter();
                return true;
            }
        }
    }

    /**
     * Clearing the bar time first makes startTimer request prices immediately.
     */
    public void restartTimer() {
        resetLastUpdateTime();
        resetUpdatingHistoricalPricesCounter();
        startTimer();
    }

    public void restartTimer(PriceBarsInterval interval) {
        setInterval(interval);
        restartTimer();
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void resetLastUpdateTime() {
        lastUpdateTime = 0;
    }

    public void resetUpdatingHistoricalPricesCounter() {
        updatingHistoricalPricesCounter = 0;
    }

    public void setInterval(PriceBarsInterval interval) {
        // Only a change in period length clears the timing state; an interval with the same length
        // keeps the current bar time.
        if (this.interval.getIntervalMillisec() != interval.getIntervalMillisec()) {
            resetLastUpdateTime();
            resetUpdatingHistoricalPricesCounter();
        }

        this.interval = interval;
    }

    public static boolean shouldTryToUpdateHistoricalPrices() {
        return updatingHistoricalPricesCounter <= 5;
    }

    /**
     * Unlike the timer task, this calls the listener on the caller's thread.
     */
    private void requestHistoricalPrices() {
        if (requestHistoricalPricesListener != null) {
            requestHistoricalPricesListener.requestHistoricalPrices();
        }
    }

    public interface IRequestHistoricalPricesListener {
        void requestHistoricalPrices();
    }
}
