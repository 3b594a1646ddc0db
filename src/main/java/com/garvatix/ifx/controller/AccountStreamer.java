/*
 * Streams one account-margin record over a single subscription and caches the latest copy.
 * subscribeToAccount posts a subscribe request to the shared processor. That request builds the
 * stream listener and subscribes using the items, mode, schema, snapshot flag and adapter returned
 * here. Each stream update is parsed field by field into a ClientAccountMarginDTO, passed to the
 * listener and then cached. updateClientAccountMargin fills the cache from an API response only
 * while it is empty. setListener replays the cached record to a newly set listener.
 */
package com.garvatix.ifx.controller;

import com.garvatix.ciapi.core.dto.ApiClientAccountMarginResponseDTO;
import com.garvatix.ciapi.core.dto.ClientAccountMarginDTO;
import com.garvatix.ifx.controller.listener.AccountSummaryListener;
import com.soldanor.ls_client.UpdateInfo;

class AccountStreamer extends BaseSingleSubscriptionStreamer {
    boolean SNAPSHOT_NEED = true;
    String SUBSCRIPTION_MODE = "MERGE";
    /**
     * Each name here is read back by name in onUpdateReceived, so renaming or dropping one makes
     * getNewValue return null for it and the parse there fails.
     */
    String[] SCHEMA = {
            "Cash",
            "Margin",
            "MarginIndicator",
            "NetEquity",
            "OpenTradeEquity",
            "TradeableFunds",
            "PendingFunds",
            "TradingResource",
            "TotalMarginRequirement",
            "CurrencyId",
            "CurrencyISO"
    };

    /**
     * The same string is the data adapter name and, through ITEMS, the only subscribed item.
     */
    String ADAPTER_DATA = "CLIENTACCOUNTMARGIN";

    String[] ITEMS = {ADAPTER_DATA};

    /**
     * Null until the first stream update or seeded response arrives, and null again after
     * clearCache.
     */
    private ClientAccountMarginDTO lastAccountSummary;

    private class AccountSubscribeRequest extends BaseSubscribeRequest {
    }

    private class AccountUnsubscribeRequest extends BaseUnsubscribeRequest {
    }

    AccountStreamer() {
        super();
    }

    public void subscribeToAccount() {
        doSubscribeAll();
    }

    protected void doSubscribeAll() {
        AccountSubscribeRequest request = new AccountSubscribeRequest();
        // BaseRequest defaults clearable to true, so this subscribe request is the one marked
        // otherwise.
        request.setClearable(false);
        processor.processRequest(request);
    }

    @Override
    protected void doUnsubscribeAll(boolean clearable) {
        // The base unsubscribe request only acts if an earlier subscribe stored a key.
        processor.processRequest(new AccountUnsubscribeRequest());
    }

    @Override
    protected String[] getItems() {
        return ITEMS;
    }

    @Override
    protected String getMode() {
        return SUBSCRIPTION_MODE;
    }

    @Override
    protected String[] getSchema() {
        return SCHEMA;
    }

    @Override
    protected boolean isSnapshot() {
        return SNAPSHOT_NEED;
    }

    @Override
    protected String getAdapter() {
        return ADAPTER_DATA;
    }

    /**
     * Replaying the cache means a listener attached after data arrived gets the latest record at
     * once instead of waiting for the next update.
     */
    public void setListener(AccountSummaryListener listener) {
        this.listener = listener;
        if (lastAccountSummary != null && listener != null)
            listener.updateAccountSummary(lastAccountSummary);
    }

    AccountSummaryListener getListener() {
        return (AccountSummaryListener) listener;
    }


    @Override
    protected StreamListener createStreamListener() {
        return new StreamListener() {
            @Override
            public void onUpdateReceived(UpdateInfo info) {

                // The base onUpdate calls this only while a listener is set, so getListener below
                // is not null at dispatch time.
                ClientAccountMarginDTO accountSummary = new ClientAccountMarginDTO();

                // Double.parseDouble throws on a null or non-numeric value.
                accountSummary.setCash(Double.parseDouble(info.getNewValue("Cash")));
                accountSummary.setMargin(Double.parseDouble(info.getNewValue("Margin")));
                accountSummary.setMarginIndicator(Double.parseDouble(info.getNewValue("MarginIndicator")));
                accountSummary.setNetEquity(Double.parseDouble(info.getNewValue("NetEquity")));
                accountSummary.setTradingResource(Double.parseDouble(info.getNewValue("TradingResource")));
                accountSummary.setOpenTradeEquity(Double.parseDouble(info.getNewValue("OpenTradeEquity")));
                accountSummary.setTradeableFunds(Double.parseDouble(info.getNewValue("TradeableFunds")));
                accountSummary.setPendingFunds(Double.parseDouble(info.getNewValue("PendingFunds")));
                accountSummary.setTotalMarginRequirement(Double.parseDouble(info.getNewValue("TotalMarginRequirement")));
                // CurrencyId must parse as an int, while CurrencyISO is stored as received with no
                // parsing.
                accountSummary.setCurrencyId(Integer.parseInt(info.getNewValue("CurrencyId")));
                accountSummary.setCurrencyISO(info.getNewValue("CurrencyISO"));

                getListener().updateAccountSummary(accountSummary);
                // The cache is written only after the listener returns, so an exception from the
                // listener leaves the previous record cached.
                lastAccountSummary = accountSummary;
            }
        };
    }

    public ClientAccountMarginDTO getAccountSummary(String accountId) {
        return lastAccountSummary;
    }

    public void updateClientAccountMargin(ApiClientAccountMarginResponseDTO response) {
        // Seeding happens only while the cache is empty: once a stream update or an earlier
        // response has filled it, later responses are ignored until clearCache empties it again.
        if (lastAccountSummary == null && response != null) {
            ClientAccountMarginDTO summary = new ClientAccountMarginDTO();

            summary.setCash(response.getCash());
            summary.setMargin(response.getMargin());
            summary.setMarginIndicator(response.getMarginIndicator());
            summary.setTradingResource(response.getTradingResource());
            summary.setOpenTradeEquity(response.getOpenTradeEquity());
            summary.setNetEquity(response.getNetEquity());
            summary.setTradeableFunds(response.getTradeableFunds());
            summary.setPendingFunds(response.getPendingFunds());
            summary.setTotalMarginRequirement(response.getTotalMarginRequirement());
            summary.setCurrencyId(response.getCurrencyId());
            summary.setCurrencyISO(response.getCurrencyIsoCode());

            AccountSummaryListener listener = getListener();
            if (listener != null) {
                listener.updateAccountSummary(summary);
            }
            lastAccountSummary = summary;
        }
    }

    /**
     * Emptying the cache lets the next updateClientAccountMargin seed it again and stops
     * setListener from replaying old data.
     */
    public void clearCache() {
        lastAccountSummary = null;
    }
}
