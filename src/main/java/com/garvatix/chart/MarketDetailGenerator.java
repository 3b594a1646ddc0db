/*
 * Builds a separate Market of future candles spaced one period interval apart after the last real
 * price, each holding only a timestamp and the generated flag; with fewer than two non-empty
 * prices it returns an empty Market.
 */
package com.garvatix.chart;

import com.garvatix.ifx.bean.PriceBarsInterval;

import java.util.Date;

public class MarketDetailGenerator {
    public static Market generate(MarketData current){
        Market market = new Market();

        if (current == null || current.getNotEmptyPriceCount() < 2)
            return market;

        long lastTime = current.getCurrentPrice().getTimeStamp().getTime();
        long interval = current.getPeriod().getIntervalMillisec();
        // 250 candles by default, 60 for monthly bars and 5 for yearly ones.
        int candlesToGenerate = 250;
        market.setPeriod(current.getPeriod());

        PriceBarsInterval.PriceInterval period = current.getPeriod().getPriceInterval();
        if (period == PriceBarsInterval.PriceInterval.MONTHLY)
            candlesToGenerate = 60;
        else if (period == PriceBarsInterval.PriceInterval.YEAR)
            candlesToGenerate = 5;

        for (int i=0; i<candlesToGenerate; i++){
            MarketDetail candle = new MarketDetail();
            lastTime += interval;
            candle.setTimeStamp(new Date(lastTime));
            candle.setIsGeneratedCandle(true);
            market.addPriceAndEmptyCandles(candle);
        }

        return market;
    }
}
