/*
 * Wraps a trade history array; the getter returns exactly the array reference the setter stored.
 */
package com.garvatix.ciapi.core.dto;

public class ListTradeHistoryResponseDTO {

    private ApiTradeHistoryDTO[] TradeHistory;

    public ApiTradeHistoryDTO[] getTradeHistory() {
        return TradeHistory;
    }

    public void setTradeHistory(ApiTradeHistoryDTO[] tradeHistory) {
        TradeHistory = tradeHistory;
    }

}
