/*
 * Wraps one instance of each streamer, gives them all the same QueueProcessor and forwards
 * listener, subscribe and unsubscribe calls to them. It registers itself as connection listener on
 * both the regular and the DMA LsConnectionManager, and each established connection resubscribes
 * all streamers through doSubscribeAll. Trade margin, DMA orders and price alerts are only
 * subscribed there when Controller flags allow it. A background thread asks the price streamer for
 * an update every 200 ms. setProcessor has to run before any subscription, because the streamers
 * send their requests through that processor.
 */
package com.garvatix.ifx.controller;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiClientAccountMarginResponseDTO;
import com.garvatix.ciapi.core.dto.ClientAccountMarginDTO;
import com.garvatix.ifx.controller.listener.AccountSummaryListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.OrderStreamingListener;
import com.garvatix.ifx.controller.listener.PriceAlertStreamingListener;
import com.garvatix.ifx.controller.listener.QuotesStreamingListener;
import com.garvatix.ifx.controller.listener.TradeMarginListener;

class StreamingController implements LsConnectionManager.LSConnectionListener {
    private final String TAG = getClass().getSimpleName();
    /**
     * Pause in milliseconds between two price update requests of the UI update thread.
     */
    private static final int STREAMING_UPDATE_INTERVAL = 200;
    private final PricesStreamer pricesStreamer = new PricesStreamer();
    private final AccountStreamer accountStreamer = new AccountStreamer();
    private final TradeAccountsStreamer tradeAccountsStreamer = new TradeAccountsStreamer();
    private final TradeMarginStreamer tradeMarginStreamer = new TradeMarginStreamer();
    private final OrderStreamer orderStreamer = new OrderStreamer();
    private final DmaOrderStreamer dmaOrderStreamer = new DmaOrderStreamer();
    private final PriceAlertStreamer priceAlertStreamer = new PriceAlertStreamer();
    private final QuotesStreamer quotesStreamer = new QuotesStreamer();

    /**
     * Set once and never reset to null in this class, so repeated startStreaming or
     * restartStreaming calls never start a second thread.
     */
    private Thread uiUpdateThread;

    public void setProcessor(QueueProcessor processor) {
        pricesStreamer.setProcessor(processor);
        accountStreamer.setProcessor(processor);
        tradeAccountsStreamer.setProcessor(processor);
        tradeMarginStreamer.setProcessor(processor);
        orderStreamer.setProcessor(processor);
        dmaOrderStreamer.setProcessor(processor);
        priceAlertStreamer.setProcessor(processor);
        quotesStreamer.setProcessor(processor);
    }

    /**
     * The regular and the DMA manager get the same URL.
     */
    void setStreamingUrl(String url) {
        LsConnectionManager.getInstance().setStreamingUrl(url);
        LsConnectionManager.getDmaInstance().setStreamingUrl(url);
    }

    void startStreaming() {
        // start UI update thread
        startUiUpdateThread();

        // Both managers call back into this object, so a connection on either one runs
        // doSubscribeAll.
        LsConnectionManager.getInstance().addOnConnectionEstablishedListener(this);
        LsConnectionManager.getDmaInstance().addOnConnectionEstablishedListener(this);
    }

    void restartStreaming() {
        // Reuses startStreaming, whose thread guard makes the second call harmless, then asks both
        // managers to reconnect.
        startStreaming();
        // reconnect
        LsConnectionManager.getInstance().reconnect();
        LsConnectionManager.getDmaInstance().reconnect();
    }

    private void startUiUpdateThread() {
        if (uiUpdateThread != null) {
            return;
        }

        uiUpdateThread = new Thread(new Runnable() {
            public void run() {
                while (!Thread.interrupted()) {
                    // update prices
                    requestMarketStreamingUpdate();

                    // Pause for 200 milliseconds.
                    try {
                        Thread.sleep(STREAMING_UPDATE_INTERVAL);
                    } catch (Exception ex) {
                        Log.e(TAG, "UI update thread exception");
                    }
                }
            }
        }, this.getClass().getSimpleName());
        uiUpdateThread.start();
    }

    void setCredentials(String userName, String apiKey) {
        LsConnectionManager.getInstance().setUserName(userName);
        LsConnectionManager.getDmaInstance().setUserName(userName);
    }

    void setSessionId(String sessionId) {
        LsConnectionManager.getInstance().setSessionId(sessionId);
        LsConnectionManager.getDmaInstance().setSessionId(sessionId);
    }

    void setMarketStreamingListener(MarketStreamingListener listener) {
        pricesStreamer.setListener(listener);
    }

    /**
     * The listener goes to whichever streamer getAccountStreamer picks at this moment, based on
     * the multiple-account flag.
     */
    void setAccountStreamingListener(AccountSummaryListener listener)
    {
        getAccountStreamer().setListener(listener);
    }

    ClientAccountMarginDTO getAccountSummary(String marketId)
    {
        return getAccountStreamer().getAccountSummary(marketId);
    }

    void setTradeMarginStreamingListener(TradeMarginListener listener) {
        tradeMarginStreamer.setListener(listener);
    }

    void setOrderStreamingListener(OrderStreamingListener listener) {
        orderStreamer.setListener(listener);
    }

    void setDmaOrderStreamingListener(OrderStreamingListener listener) {
        dmaOrderStreamer.setListener(listener);
    }

    void setPriceAlertStreamingListener(PriceAlertStreamingListener listener) {
        priceAlertStreamer.setListener(listener);
    }

    void setQuotesStreamingListener(QuotesStreamingListener listener) {
        quotesStreamer.setListener(listener);
    }

    void subscribeToPrices(int marketId) {
        // A single id is wrapped into a one-element array for the array overload.
        pricesStreamer.subscribeToPrices(new int[]{marketId});
    }

    void subscribeToPrices(int[] marketId) {
        pricesStreamer.subscribeToPrices(marketId);
    }

    void unsubscribeFromPrices(int marketId) {
        pricesStreamer.unsubscribeFromPrices(marketId);
    }

    void unsubscribeFromPrices(int[] marketId) {
        pricesStreamer.unsubscribeFromPrices(marketId);
    }

    void unsubscribeFromAllPrices() {
        pricesStreamer.doUnsubscribeAll(true);
    }

    void stopAllStreaming() {
        Log.controller(TAG, "Stop all streamings");
        // Only the price streamer is stopped explicitly; then each manager's connection is closed
        // and null is passed to its connection-listener setter.
        pricesStreamer.stopStreaming();
        LsConnectionManager.getInstance().closeConnection();
        LsConnectionManager.getInstance().addOnConnectionEstablishedListener(null);
        LsConnectionManager.getDmaInstance().closeConnection();
        LsConnectionManager.getDmaInstance().addOnConnectionEstablishedListener(null);
    }

    void stopAllStreamingSync() {
        Log.controller(TAG, "Stop all streamings in sync mode");
        // Same sequence as stopAllStreaming, but uses the price streamer's stopStreamingSync.
        pricesStreamer.stopStreamingSync();
        LsConnectionManager.getInstance().closeConnection();
        LsConnectionManager.getInstance().addOnConnectionEstablishedListener(null);
        LsConnectionManager.getDmaInstance().closeConnection();
        LsConnectionManager.getDmaInstance().addOnConnectionEstablishedListener(null);
    }

    void cleanPriceStreamer() {
        pricesStreamer.clean();
        Log.controller(TAG, "Price streamer was cleaned");
    }

    void subscribeToTradeMargin() {
        tradeMarginStreamer.subscribeToTradeMargin();
    }

    void unsubscribeFromTradeMargin() {
        tradeMarginStreamer.doUnsubscribeAll(true);
    }

    void subscribeToAccount() {
        getAccountStreamer().subscribeToAccount();
    }

    void unsubscribeFromAccount() {
        getAccountStreamer().doUnsubscribeAll(true);
    }

    void subscribeToOrders() {
        orderStreamer.subscribeToOrders();
    }

    void subscribeToDmaOrders() {
        dmaOrderStreamer.subscribeToOrders();
    }

    void unsubscribeFromOrders() {
        orderStreamer.doUnsubscribeAll(true);
    }

    void unsubscribeFromDmaOrders() {
        dmaOrderStreamer.doUnsubscribeAll(true);
    }

    void subscribeToPriceAlerts() {
        priceAlertStreamer.subscribeToPriceAlerts();
    }

    void unsubscribeFromPriceAlerts() {
        priceAlertStreamer.doUnsubscribeAll(true);
    }

    void subscribeToQuotes() {
        quotesStreamer.subscribeToQuotes();
    }

    void unsubscribeFromQuotes() {
        quotesStreamer.doUnsubscribeAll(true);
    }

    public void requestMarketStreamingCache(MarketStreamingListener listener) {
        pricesStreamer.requestMarketStreamingCache(listener);
    }

    public void requestMarketStreamingCache(MarketStreamingListener listener, int[] marketIds) {
        pricesStreamer.requestMarketStreamingCache(listener, marketIds);
    }

    void requestMarketStreamingUpdate() {
        pricesStreamer.requestMarketStreamingUpdate();
    }

    void requestTradeMarginCache() {
        tradeMarginStreamer.requestCachedValues();
    }

    void requestTradeMarginCache(TradeMarginListener listener) {
        tradeMarginStreamer.requestCachedValues(listener);
    }

    /**
     * Only the price, trade margin and both account streamer caches are cleared; orders, DMA
     * orders, alerts and quotes are left as they are.
     */
    void clearCaches() {
        pricesStreamer.clearCache();
        tradeMarginStreamer.clearCache();
        tradeAccountsStreamer.clearCache();
        accountStreamer.clearCache();
    }

    @Override
    public void OnConnectionEstablished() {
        doSubscribeAll();
    }

    public void doSubscribeAll() {
        pricesStreamer.doSubscribeAll();
        getAccountStreamer().doSubscribeAll();
        // Trade margin is subscribed unless calculateStreamingData is set and showMargin() returns
        // false.
        if(!Controller.calculateStreamingData || Controller.getInstance().showMargin())
            tradeMarginStreamer.doSubscribeAll();
        orderStreamer.doSubscribeAll();
        if (Controller.getInstance().isDmaUser) {
            dmaOrderStreamer.doSubscribeAll();
        }
        if (Controller.getInstance().showAlerts()) {
            priceAlertStreamer.doSubscribeAll();
        }
        // Quotes are subscribed on every call, with no flag check.
        quotesStreamer.doSubscribeAll();
    }

    private AccountStreamer getAccountStreamer() {
        // Chosen on every call, so subscribe, unsubscribe, listener and summary calls reach the
        // same streamer only while isMultipleAccount() keeps its value.
        return Controller.getInstance().isMultipleAccount() ? tradeAccountsStreamer : accountStreamer;
    }

    void resetAccountStreaming() {
        // Always targets the trading-accounts streamer, whatever the multiple-account flag says.
        tradeAccountsStreamer.resetStreaming();
    }

    void swapAccountStreamingCache() {
        tradeAccountsStreamer.swapCache();
    }

    void updateClientAccountMargin(ApiClientAccountMarginResponseDTO value) {
        // Always goes to the single-account streamer, even when multiple accounts are active.
        accountStreamer.updateClientAccountMargin(value);
    }

}
