/*
 * Keeps an in-memory list of price alerts sorted newest first and answers listeners from it. A
 * full load posts a task on the handler that calls Controller.listAlerts(); the result comes back
 * through updateAlerts, which replaces the list, marks it loaded and answers every queued listener
 * once. Streamed changes arrive through priceAlertUpdated and add, replace or remove single
 * entries. Readers get clones and receive null until a load has completed, and every method that
 * touches the list is synchronized on the manager.
 */
package com.garvatix.ifx.controller;

import android.os.Handler;
import android.text.TextUtils;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.AlertDTO;
import com.garvatix.ciapi.core.dto.PriceAlertDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.controller.listener.AlertsListListener;
import com.garvatix.ifx.controller.listener.BaseListener;
import com.garvatix.ifx.controller.listener.PriceAlertStreamingListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PriceAlertsManager implements AlertsListListener, PriceAlertStreamingListener {

    protected static final String TAG = PriceAlertsManager.class.getSimpleName();

    /**
     * Count at which alertsLimitReached reports true: with 20 stored alerts, 20 >= 20 gives true.
     */
    protected final int ALERTS_LIMIT = 20;

    private final List<AlertDTO> priceAlerts = new ArrayList<AlertDTO>();

    /**
     * Listeners waiting for the whole list; they are answered and dropped on the next load.
     */
    private final List<ListenerRef> priceAlertsListListeners = new CopyOnWriteArrayList<ListenerRef>();

    /**
     * Listeners waiting for one alert, keyed by its id in ListenerRef.
     */
    private final List<ListenerRef> priceAlertListeners = new CopyOnWriteArrayList<ListenerRef>();

    private final RequestPriceAlertTask requestPriceAlertTask = new RequestPriceAlertTask();

    private final PriceAlertsComparator priceAlertsComparator = new PriceAlertsComparator();

    private final Handler mHandler;

    /**
     * Set only by updateAlerts and reset whenever a reload starts or clear runs; readers return
     * null while it is false.
     */
    private boolean loaded = false;

    /**
     * No arguments constructor
     */
    public PriceAlertsManager() {
        // The no-argument Handler binds to the Looper of the constructing thread, so the manager
        // must be created on a thread that has one, and the request task runs on that thread.
        mHandler = new Handler();
    }

    /**
     * Request list of price alerts from server
     */
    public synchronized void requestPriceAlerts() {
        loaded = false;
        // Removing any pending task before posting collapses repeated requests into one listAlerts
        // call.
        mHandler.removeCallbacks(requestPriceAlertTask);
        mHandler.post(requestPriceAlertTask);
    }

    /**
     * Get list of price alerts
     */
    public synchronized AlertDTO[] getPriceAlerts() {
        // Null means "not loaded yet"; a loaded but empty list gives an empty array instead.
        if (!loaded) return null;
        List<AlertDTO> priceAlertsList = new ArrayList<AlertDTO>(priceAlerts.size());
        for (AlertDTO alert : priceAlerts) {
            if (alert != null) {
                try {
                    // Clones keep callers from changing the stored alerts; an alert that fails to
                    // clone is logged and left out of the result.
                    priceAlertsList.add(alert.clone());
                } catch (CloneNotSupportedException e) {
                    Log.controller(TAG, "Can't clone ApiAlertDTO object");
                }
            }
        }
        AlertDTO[] alerts = new AlertDTO[priceAlertsList.size()];
        priceAlertsList.toArray(alerts);
        return alerts;

    }

    /**
     * Get price alert
     *
     * @param alertId alert Id
     */
    public synchronized AlertDTO getPriceAlert(String alertId) {
        if (!loaded) return null;
        for (AlertDTO alert : priceAlerts) {
            if (alert != null) {
                if (!TextUtils.isEmpty(alertId)) {
                    // The id is compared as text, ignoring case, so alertId "42" matches an alert
                    // whose getAlertId() is 42; a null or empty alertId never matches.
                    if (alertId.equalsIgnoreCase(alert != null ? "" + alert.getAlertId() : "")) {
                        try {
                            return alert.clone();
                        } catch (CloneNotSupportedException e) {
                            Log.controller(TAG, "Can't clone ApiAlertDTO object");
                        }
                    }
                }
            }
        }
        return null;
    }


    // ****************** ALERTS LIST LISTENER INTERFACE IMPLEMENTATION **********************
    /**
     * {@inheritDoc}
     */
    @Override
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void priceAlertUpdated(PriceAlertDTO alert) {
        updatePriceAlert(alert);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void updateAlerts(AlertDTO[] alerts) {
        loaded = true;
        priceAlerts.clear();
        // The incoming array replaces the old list entirely, then null entries are stripped so
        // later lookups and the comparator see only real alerts.
        priceAlerts.addAll(Arrays.asList(alerts));
        priceAlerts.removeAll(Collections.singleton(null));
        Collections.sort(priceAlerts, priceAlertsComparator);

        for (ListenerRef alertsListListenerRef : priceAlertsListListeners) {
            // Each waiting listener gets its own fresh array of clones, and the queue is cleared
            // afterwards so no listener is answered twice.
            getController().updatePriceAlertsList(getPriceAlerts(), (AlertsListListener) alertsListListenerRef.listener);
        }
        priceAlertsListListeners.clear();

        for (ListenerRef alertListenerRef : priceAlertListeners) {
            // Single-alert waiters get null here when their id is not in the new list.
            getController().updatePriceAlert(getPriceAlert(alertListenerRef.id), (AlertsListListener) alertListenerRef.listener);
        }
        priceAlertListeners.clear();
    }

    @Override
    public synchronized void updateAlert(Integer alertId) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void updateAlert(AlertDTO alert) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void logIn(int nType, String sMessage) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onError(Throwable error) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleException(ApiException exception, byte callCode) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDeleteAlert(boolean data) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showLatencyWarning() {
    }
    // **************************************************************************************

    /**
     * Request list of price alerts; answers the listener at once if already loaded
     *
     * @param alertsListListener Price alerts list listener
     */
    public synchronized void requestPriceAlertsList(AlertsListListener alertsListListener) {
        // When loaded, the listener is answered at once from the cached list; otherwise it is
        // queued under an empty id and a reload is started.
        if (loaded) {
            getController().updatePriceAlertsList(getPriceAlerts(), alertsListListener);
        } else {
            priceAlertsListListeners.add(new ListenerRef("", alertsListListener));
            requestPriceAlerts();
        }
    }

    public synchronized boolean alertsLimitReached() {
        return priceAlerts.size() >= ALERTS_LIMIT;
    }

    /**
     * Clear PriceAlertsManager data
     */
    public synchronized void clear() {
        priceAlertsListListeners.clear();
        priceAlertListeners.clear();
        // Resetting loaded makes the getters return null until the next updateAlerts.
        loaded = false;
        priceAlerts.clear();
    }

    // ***************** HELPER METHODS ****************************

    /**
     * Request task to obtain list of price alerts
     */
    private class RequestPriceAlertTask implements Runnable {

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            Controller.getInstance().listAlerts();
        }
    }

    /**
     * Apply a streamed price alert change (added, updated, deleted or triggered)
     *
     * @param priceAlertBean streamed price alert
     */
    private void updatePriceAlert(PriceAlertDTO priceAlertBean) {
        // Changes are applied whether or not the list is loaded, and a later updateAlerts replaces
        // whatever they built.
        if (priceAlertBean == null) {
            return;
        }
        if ("Added".equalsIgnoreCase(priceAlertBean.getAlertState())) {
            // remove an existing price alert with the same id
            for (AlertDTO otherPriceAlert : priceAlerts) {
                // Removing any entry with the same id first keeps one entry per id when an alert
                // is re-added; the break right after the remove is required, because continuing an
                // ArrayList iteration after a removal throws ConcurrentModificationException.
                if (otherPriceAlert != null && priceAlertBean.getAlertId() == otherPriceAlert.getAlertId()) {
                    priceAlerts.remove(otherPriceAlert);
                    break;
                }
            }

            priceAlerts.add(priceAlertBean);
            Collections.sort(priceAlerts, priceAlertsComparator);
            for (ListenerRef alertListenerRef : priceAlertListeners) {
                getController().updatePriceAlertsList(getPriceAlerts(), (AlertsListListener) alertListenerRef.listener);
            }

            priceAlertListeners.clear();
        } else {
            // An alert state other than Deleted, Triggered or Updated, or an id not found in the
            // list, leaves the list unchanged.
            for (AlertDTO priceAlert : priceAlerts) {
                if (priceAlert != null && priceAlertBean.getAlertId() == priceAlert.getAlertId()) {

                    if ("Deleted".equalsIgnoreCase(priceAlertBean.getAlertState())
                            || "Triggered".equalsIgnoreCase(priceAlertBean.getAlertState())) {
                        // Removal is followed by break for the same reason: the for-each iterator
                        // must not advance after the list has changed.
                        priceAlerts.remove(priceAlert);

                        Collections.sort(priceAlerts, priceAlertsComparator);
                        for (ListenerRef alertListenerRef : priceAlertListeners) {
                            getController().updatePriceAlertsList(getPriceAlerts(), (AlertsListListener) alertListenerRef.listener);
                        }

                        priceAlertListeners.clear();
                        break;
                    } else if ("Updated".equalsIgnoreCase(priceAlertBean.getAlertState())) {
                        int index = priceAlerts.indexOf(priceAlert);
                        // Replacing in place and then re-sorting covers an update that changes the
                        // create date.
                        priceAlerts.set(index, priceAlertBean);
                        Collections.sort(priceAlerts, priceAlertsComparator);
                        for (ListenerRef alertListenerRef : priceAlertListeners) {
                            getController().updatePriceAlert(priceAlertBean, (AlertsListListener) alertListenerRef.listener);
                        }
                        priceAlertListeners.clear();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Comparator to sort price alerts list
     */
    private class PriceAlertsComparator implements Comparator<AlertDTO> {

        /**
         * {@inheritDoc}
         */
        @Override
        public int compare(AlertDTO lhs, AlertDTO rhs) {
            // Orders by create date, newest first: with lhs at 1000 ms and rhs at 2000 ms it
            // returns 1, so rhs sorts ahead. Equal times return 0, and because Collections.sort is
            // stable those alerts keep their existing order.
            if (rhs.getCreateDate().getTime() == lhs.getCreateDate().getTime()) {
                return 0;
            } else if (rhs.getCreateDate().getTime() > lhs.getCreateDate().getTime()) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    private Controller getController() {
		return Controller.getInstance();
	}

    /**
     * Internal listener wrapper class
     */
    private class ListenerRef {

        /**
         * Pairs a waiting listener with the alert id it asked for; whole-list waiters use an empty
         * id.
         */
        private final BaseListener listener;

        private final String id;

        public ListenerRef(String id, BaseListener listener) {
            this.id = id;
            this.listener = listener;
        }
    }
}
