/*
 * Account streamer variant that subscribes to per-trading-account margin data instead of the
 * single-account table. The constructor replaces the inherited schema, adapter, mode and items.
 * Each update becomes a TradeAccountMarginDTO that is sent to the listener and then kept as the
 * latest summary for its trading account id. setListener and swapCache replay those kept summaries
 * to the listener. resetStreaming sends a summary whose id is -1.
 */
package com.garvatix.ifx.controller;

import com.garvatix.ifx.bean.TradeAccountMarginDTO;
import com.garvatix.ifx.controller.listener.AccountSummaryListener;
import com.soldanor.ls_client.UpdateInfo;

import java.util.concurrent.ConcurrentHashMap;

public class TradeAccountsStreamer extends AccountStreamer {
    /**
     * Latest summary per TradingAccountId; a newer update for the same id replaces the older one,
     * and clearCache empties it.
     */
    final ConcurrentHashMap<Integer, TradeAccountMarginDTO> lastAccountsBean = new ConcurrentHashMap<Integer, TradeAccountMarginDTO>(5);

    public TradeAccountsStreamer() {
        // Assigns fields inherited from AccountStreamer; unlike the quotes schema, here each field
        // name is its own array element.
        SCHEMA = new String[]{"Cash", "Margin", "MarginIndicator", "NetEquity", "OpenTradeEquity", "TradeableFunds",
                "TradingResource", "TotalMarginRequirement", "CurrencyId", "TradingAccountId"};
        ADAPTER_DATA = "TRADINGACCOUNTMARGIN";
        SUBSCRIPTION_MODE = "RAW";
        SNAPSHOT_NEED = false;
        ITEMS = new String[]{"TRADINGACCOUNTMARGIN"};
    }

    @Override
    public void subscribeToAccount() {
        doSubscribeAll();
    }

    @Override
    public void setListener(AccountSummaryListener listener) {
        this.listener = listener;
        // Replays the kept summaries right away, so a newly set listener sees every account
        // already received.
        swapCache();
    }

    @Override
    public void clearCache() {
        super.clearCache();
        lastAccountsBean.clear();
    }

    public void resetStreaming() {
        AccountSummaryListener listener = getListener();
        if (listener != null) {
            TradeAccountMarginDTO accountSummary = new TradeAccountMarginDTO();
            // -1 as the account id marks the reset; the other fields keep their defaults.
            accountSummary.setTradingAccountId(-1);
            listener.updateAccountSummary(accountSummary);
        }
    }

    public void swapCache() {
        AccountSummaryListener listener = getListener();
        if (listener != null) {
            for (TradeAccountMarginDTO accountSummary : lastAccountsBean.values()) {
                listener.updateAccountSummary(accountSummary);
            }
        }
    }

    @Override
    protected StreamListener createStreamListener() {
        return new StreamListener() {
            @Override
            public void onUpdateReceived(UpdateInfo update) {
                TradeAccountMarginDTO accountSummary = new TradeAccountMarginDTO();
                // Values are read by field name, and a missing or non-numeric value throws
                // NumberFormatException before the listener or the map is reached.
                accountSummary.setCash(Double.parseDouble(update.getNewValue("Cash")));
                accountSummary.setMargin(Double.parseDouble(update.getNewValue("Margin")));
                accountSummary.setMarginIndicator(Double.parseDouble(update.getNewValue("MarginIndicator")));
                accountSummary.setNetEquity(Double.parseDouble(update.getNewValue("NetEquity")));
                accountSummary.setTradingResource(Double.parseDouble(update.getNewValue("TradingResource")));
                accountSummary.setOpenTradeEquity(Double.parseDouble(update.getNewValue("OpenTradeEquity")));
                accountSummary.setTradeableFunds(Double.parseDouble(update.getNewValue("TradeableFunds")));
                accountSummary.setTotalMarginRequirement(Double.parseDouble(update.getNewValue("TotalMarginRequirement")));
                accountSummary.setCurrencyId(Integer.parseInt(update.getNewValue("CurrencyId")));
                accountSummary.setTradingAccountId(Integer.parseInt(update.getNewValue("TradingAccountId")));
                // The listener is notified before the summary is stored, so if no listener is set
                // the NullPointerException also stops it from being cached.
                getListener().updateAccountSummary(accountSummary);
                lastAccountsBean.put(accountSummary.getTradingAccountId(), accountSummary);
            }
        };
    }
}
