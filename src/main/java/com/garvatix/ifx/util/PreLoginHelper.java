/*
 * Keeps static registries of open activities so that an account switch can rebuild them and
 * recheck their markets. Activities that implement OnMarketInformationCheckedListener go into one
 * list; all others go into a second list that only gets rebuilt. notifyAccountChange rebuilds the
 * second group and then calls checkMarketAvailability. That method shows a blocking spinner,
 * registers a one-shot PreLoginMarketInformationListener with the Controller and requests
 * information for the listeners' markets. The listener hands each tracked listener its market data
 * once, finishes activities whose market is disabled, and dismisses the spinner and unregisters
 * when every listener has been served; on an error it opens the primary login instead.
 */
package com.garvatix.ifx.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CheckableProgressDialog;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.MarketInformationListener;

import java.util.ArrayList;

public class PreLoginHelper {

    public static final String TAG = "PreLoginHelper";

    /**
     * getMarketId decides which market is requested for the implementer, and setMarketInformation
     * receives the refreshed data for that market.
     */
    public static interface OnMarketInformationCheckedListener {

        void setMarketInformation(ApiMarketInformationDTO marketInformationDTO);

        int getMarketId();
    }

    /**
     * Both registries are static and shared across the app; each is guarded by synchronizing on
     * the list itself, which the listener class below also does while iterating mListeners.
     */
    private static final ArrayList<OnMarketInformationCheckedListener> mListeners = new ArrayList<OnMarketInformationCheckedListener>();
    private static final ArrayList<ThemeLanguageAwareActivity> mActivities = new ArrayList<ThemeLanguageAwareActivity>();

    /**
     * Add activity for tracking accout change action
     *
     * @param activity
     *            to add
     */
    public static void addTrackingActivity(ThemeLanguageAwareActivity activity) {
        Log.i(TAG, "addTrackingActivity: " + activity.getClass().getSimpleName());
        // An activity goes into exactly one list, chosen by the interface check. Adding the same
        // activity twice stores it twice, and removal takes out one occurrence.
        if (activity instanceof OnMarketInformationCheckedListener) {
            synchronized (mListeners) {
                mListeners.add((OnMarketInformationCheckedListener) activity);
            }
        } else {
            synchronized (mActivities) {
                mActivities.add(activity);
            }
        }
    }

    /**
     * Remove activity from tracking accout change action
     *
     * @param activity
     *            to remove
     */
    public static void removeTrackingActivity(ThemeLanguageAwareActivity activity) {
        Log.i(TAG, "removeTrackingActivity: " + activity.getClass().getSimpleName());
        if (activity instanceof OnMarketInformationCheckedListener) {
            synchronized (mListeners) {
                mListeners.remove(activity);
            }
        } else {
            synchronized (mActivities) {
                mActivities.remove(activity);
            }
        }
    }

    /**
     * Notifies tracking activities when the account is changed
     */
    public static void notifyAccountChange(Activity parentActivity) {
        // Non-listener activities are rebuilt first; listener activities are refreshed later
        // through the market information response.
        synchronized (mActivities) {
            for (ThemeLanguageAwareActivity activity : mActivities)
                notifyActivityRebuild(activity);
        }
        checkMarketAvailability(parentActivity);
    }

    /**
     * Requests market information for the markets of all tracked listeners
     *
     * @param parentActivity
     *            activity showing the progress dialog
     */
    public static void checkMarketAvailability(Activity parentActivity) {
        // With no listeners, no dialog is shown and nothing is requested.
        if (mListeners.size() == 0) {
            Log.i(TAG, "Skip checkMarketAvailability...");
            return;
        }

        // The spinner cannot be cancelled by the user; only the listener below dismisses it,
        // either on completion or on an error.
        CheckableProgressDialog progressDialog = new CheckableProgressDialog(parentActivity);
        progressDialog.setMessage(parentActivity.getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        Controller controller = Controller.getInstance();
        // The listener is registered before the request is issued, so it is already in place for
        // any answer to that request.
        controller.addMarketInformationListener(new PreLoginMarketInformationListener(parentActivity, progressDialog));
        synchronized (mListeners) {
            int[] marketIds = new int[mListeners.size()];
            for (int i = 0; i < marketIds.length; i++) {
                // A slot is filled only when Common.contains does not report the id in the array
                // built so far; otherwise the slot keeps the int default of 0.
                if (!Common.contains(marketIds, mListeners.get(i).getMarketId()))
                    marketIds[i] = mListeners.get(i).getMarketId();
            }
            controller.requestMarketInformation(marketIds);
        }
    }

    private static void notifyActivityRebuild(ThemeLanguageAwareActivity activity) {
        // A paused activity is only flagged, so its rebuild is deferred; a visible one is rebuilt
        // immediately by replaying the application's current configuration.
        if (activity.isPaused()) {
            activity.setForceRebuildRequired(true);
        } else {
            activity.onConfigurationChanged(Controller.getInstance().getApplication().getResources().getConfiguration());
        }
    }

    /**
     * Created fresh for each availability check, it tracks which listeners it has served and
     * removes itself from the Controller once it is done or fails.
     */
    private static class PreLoginMarketInformationListener implements MarketInformationListener {

        /**
         * Shared by all instances and bound to the main looper, so work posted through it runs on
         * the UI thread, where dialog dismissal and finish calls belong.
         */
        private static final Handler uiHandler = new Handler(Looper.getMainLooper());

        /**
         * Keeps each listener from being handled twice across several responses or repeated market
         * ids, and provides the count used for the completion check.
         */
        private final ArrayList<OnMarketInformationCheckedListener> mCheckedListeners = new ArrayList<OnMarketInformationCheckedListener>();
        private final Activity mActivity;
        private final Dialog mDialog;

        public PreLoginMarketInformationListener(Activity activity, Dialog dialog) {
            mActivity = activity;
            mDialog = dialog;
        }

        @Override
        public Handler getHandler() {
            return uiHandler;
        }

        @Override
        public void updateMarketInformation(ApiMarketInformationDTO[] freshInfo) {

            // An empty or null batch is ignored and leaves the dialog showing until a later batch
            // or an error.
            if ((freshInfo == null) || (freshInfo.length == 0))
                return;

            synchronized (mListeners) {
                for (ApiMarketInformationDTO marketInformationDTO : freshInfo) {
                    for (OnMarketInformationCheckedListener listener : mListeners) {
                        int marketId = marketInformationDTO.getMarketId();
                        // Only listeners whose market id matches and that have not yet been served
                        // are handled.
                        if ((listener.getMarketId() == marketId) && !mCheckedListeners.contains(listener)) {
                            mCheckedListeners.add(listener);
                            // closing market related activity when the market is disabled
                            if (listener instanceof ThemeLanguageAwareActivity) {
                                ThemeLanguageAwareActivity activity = (ThemeLanguageAwareActivity) listener;
                                // The listener was already counted as checked, so an activity that
                                // is finishing still counts toward completion but receives no
                                // update.
                                if (activity.isFinishing()) {
                                    continue;
                                }
                                // A disabled market closes the activity for it.
                                if (marketInformationDTO.isDisabled()) {
                                    activity.finish();
                                } else {
                                    Intent intent = activity.getIntent();
                                    // An activity that carries its market info as an intent extra
                                    // has that extra replaced and is then rebuilt; other listeners
                                    // are updated in place through setMarketInformation.
                                    if (intent != null && intent.hasExtra("com.garvatix.ifx.intent_extra.market_info")) {
                                        activity.getIntent().putExtra("com.garvatix.ifx.intent_extra.market_info", marketInformationDTO);
                                        PreLoginHelper.notifyActivityRebuild(activity);
                                    } else {
                                        listener.setMarketInformation(marketInformationDTO);
                                    }
                                }
                            } else {
                                listener.setMarketInformation(marketInformationDTO);
                            }
                        }
                    }
                }

                // Completion requires every currently tracked listener to have been served; if
                // some market never appears in a response, only onError or handleException close
                // the dialog.
                if (mListeners.size() == mCheckedListeners.size()) {
                    mDialog.dismiss();
                    Controller.getInstance().removeMarketInformationListener(this);
                }
            }
        }

        @Override
        public void logIn(int errorMessage, String message) {
            // no-op
        }

        @Override
        public void onError(Throwable e) {
            // stop listening when something incorrect happened
            mDialog.dismiss();
            Controller.getInstance().removeMarketInformationListener(this);
            ActivityHelper.openPrimaryLoginActivity(mActivity);
        }

        @Override
        public void handleException(ApiException e, byte marketId) {
            // stop listening when something incorrect happened
            mDialog.dismiss();
            Controller.getInstance().removeMarketInformationListener(this);
            ActivityHelper.openPrimaryLoginActivity(mActivity);
        }

        @Override
        public void showLatencyWarning() {
            // no-op
        }

    }
}
