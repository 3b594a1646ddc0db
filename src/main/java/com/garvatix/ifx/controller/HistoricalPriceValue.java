/*
 * Holds one cached historical price result: the bars for a market, interval and price type, the
 * partial bar, and two flags that HistoricalPriceCache uses to decide whether to reuse the entry.
 */
package com.garvatix.ifx.controller;

import com.garvatix.ciapi.core.dto.PriceBarDTO;
import com.garvatix.ifx.bean.PriceBarsInterval;

public class HistoricalPriceValue {

    final int               marketId;
    final PriceBarsInterval interval;
    final PriceBarDTO[]     prices;
    final PriceBarDTO       partial;
    final String            priceType;
    /**
     * True when the server returned fewer bars than requested, which lets HistoricalPriceCache
     * serve larger requests from this entry.
     */
    boolean                 allHistoricalPriceData = false;
    /**
     * Set by HistoricalPriceCache.put when the partial bar was already past its interval at
     * caching time.
     */
    private boolean             isReused            = false; 

    public HistoricalPriceValue(int marketId, PriceBarsInterval interval, PriceBarDTO[] prices, PriceBarDTO partial, String priceType,
            boolean allHistoricalPriceData) {
        super();
        this.marketId = marketId;
        this.interval = interval;
        // The array is stored and later returned as given, without copying.
        this.prices = prices;
        this.partial = partial;
        this.priceType = priceType;
        this.allHistoricalPriceData = allHistoricalPriceData;
    }

    public String getPriceType() {
        return priceType;
    }

    public int getMarketId() {
        return marketId;
    }

    public PriceBarsInterval getInterval() {
        return interval;
    }

    public PriceBarDTO[] getPriceBars() {
        return prices;
    }

    public PriceBarDTO getPartialBar() {
        return partial;
    }
    
    public boolean isAllHistoricalPriceData() {
        return allHistoricalPriceData;
    }
    
    public boolean isReused() {
        return isReused;
    }
    
    public void setIsReusedFlag(boolean isReused) {
        this.isReused = isReused;
    }
}
