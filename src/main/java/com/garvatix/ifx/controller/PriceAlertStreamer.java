/*
 * Streams price-alert changes from the single "PRICEALERTS" item and hands each decoded alert to a
 * PriceAlertStreamingListener. The overridden hooks give the base streamer its adapter, item list,
 * field schema, RAW mode and no snapshot. createStreamListener supplies the callback that turns
 * each UpdateInfo into a PriceAlertDTO. subscribeToPriceAlerts starts the subscription, and
 * setListener must be called before updates arrive, because every forwarded alert goes through
 * getListener().
 */
package com.garvatix.ifx.controller;

import com.garvatix.ciapi.core.dto.PriceAlertDTO;
import com.garvatix.ifx.controller.listener.PriceAlertStreamingListener;
import com.soldanor.ls_client.UpdateInfo;

public class PriceAlertStreamer extends BaseSingleSubscriptionStreamer {

    private class PriceAlertsUnsubscribeRequest extends BaseUnsubscribeRequest {

    }

    private class PriceAlertsSubscribeRequest extends BaseSubscribeRequest {

    }

    private static final String ADAPTER_DATA = "PRICEALERTS";

    private static final String SUBSCRIPTION_MODE = "RAW";

    private static final boolean SNAPSHOT_NEED = false;

    /**
     * Field names sent with the subscription; they name the values each UpdateInfo carries for
     * PriceAlertDTO.fromUpdateInfo.
     */
    private static final String[] SCHEMA = new String[]{
            "AlertId",
            "MarketId",
            "Criterion",
            "Direction",
            "FillRate",
            "EmailAddress",
            "Expiry",
            "ExpiryDate",
            "CreateDate",
            "Comment",
            "NotificationMethod",
            "MarketName",
            "ClientAccountId",
            "TriggeredPrice",
            "TriggeredDate",
            "AlertState"
    };

    private static final String[] ITEMS = new String[]{ADAPTER_DATA};

    /**
     * Last decoded alert, kept only to drop an update equal to the one just before it.
     */
    private PriceAlertDTO lastAlertBean;

    @Override
    protected void doSubscribeAll() {
        PriceAlertsSubscribeRequest subscribeRequest = new PriceAlertsSubscribeRequest();
        subscribeRequest.setClearable(false);
        processor.processRequest(subscribeRequest);
    }

    @Override
    protected void doUnsubscribeAll(boolean clearable) {
        processor.processRequest(new PriceAlertsUnsubscribeRequest());
    }

    @Override
    protected String[] getItems() {
        return ITEMS;
    }

    @Override
    protected String[] getSchema() {
        return SCHEMA;
    }

    public void setListener(PriceAlertStreamingListener listener) {
        this.listener = listener;
    }

    public PriceAlertStreamingListener getListener() {
        // The cast assumes the inherited listener was set through setListener; a listener of
        // another type would fail here.
        return (PriceAlertStreamingListener) listener;
    }

    @Override
    protected StreamListener createStreamListener() {
        return new StreamListener() {

            @Override
            public void onUpdateReceived(UpdateInfo updateInfo) {
                final PriceAlertDTO alertBean = PriceAlertDTO.fromUpdateInfo(updateInfo);
                // Only back-to-back duplicates are suppressed: updates A, A, B, A forward A, B, A,
                // because lastAlertBean is overwritten on every update, equal or not.
                if (lastAlertBean == null || !lastAlertBean.equals(alertBean)) {
                    getListener().priceAlertUpdated(alertBean);
                }
                lastAlertBean = alertBean;
            }
        };
    }

    public void subscribeToPriceAlerts() {
        doSubscribeAll();
    }

    @Override
    protected String getAdapter() {
        return ADAPTER_DATA;
    }

    @Override
    protected String getMode() {
        return SUBSCRIPTION_MODE;
    }

    @Override
    protected boolean isSnapshot() {
        return SNAPSHOT_NEED;
    }
}
