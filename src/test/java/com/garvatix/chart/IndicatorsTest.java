package com.garvatix.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.Vector;

/**
 * The chart's indicators against values worked out by hand on a few bars. Periods are set small
 * on the chart settings so every step of each formula shows.
 */
public class IndicatorsTest {

    private static final float D = 0.001f;

    private static final ChartSettings S = ChartSettings.getInstance();

    /** Bars with these closes (open, high and low equal to the close). */
    private static Market closes(float... closes) {
        Market m = new Market();
        for (float c : closes) {
            m.getPriceList().add(bar(c, c, c));
        }
        return m;
    }

    private static MarketDetail bar(float high, float low, float close) {
        MarketDetail d = new MarketDetail();
        d.setOpen(close);
        d.setHigh(high);
        d.setLow(low);
        d.setClose(close);
        return d;
    }

    /** A streamed update that replaces the last candle moves the indicators with it. */
    @Test
    public void replacedLastCandleUpdatesIndicators() {
        S.setMa10(3);
        S.setUseEma(false);
        MarketData data = new MarketData();
        data.setMovingAverageEnable(true);
        data.setMarket(closes(1, 2, 3, 6, 8));
        data.updateCurrentPrice(bar(11, 11, 11));
        // (3+6+11)/3, not the replaced candle's (3+6+8)/3
        assertEquals(20f / 3, data.getMa(4).ma10, D);
    }

    @Test
    public void movingAverages() {
        S.setMa10(3);
        S.setMa20(4);
        S.setMa50(5);
        S.setUseEma(false);
        Market m = closes(1, 2, 3, 6, 8);
        MovingAverage ma = new MovingAverage();
        ma.calculateAll(m);
        Vector<MovingAverage.MovingAvg> v = ma.getMvList();
        // short (3): nothing before a full window, then (1+2+3)/3, (2+3+6)/3, (3+6+8)/3
        assertEquals(0, v.get(1).ma10, D);
        assertEquals(2, v.get(2).ma10, D);
        assertEquals(11f / 3, v.get(3).ma10, D);
        assertEquals(17f / 3, v.get(4).ma10, D);
        // medium (4): (1+2+3+6)/4, (2+3+6+8)/4; long (5): all five
        assertEquals(0, v.get(2).ma20, D);
        assertEquals(3, v.get(3).ma20, D);
        assertEquals(4.75f, v.get(4).ma20, D);
        assertEquals(4, v.get(4).ma50, D);

        // a new bar is folded in by updateLast: (6+8+10)/3
        m.getPriceList().add(bar(10, 10, 10));
        ma.updateLast(m);
        assertEquals(8, v.get(5).ma10, D);

        // exponential: seeded with the simple average 2, then weight 2/(3+1): 2+(6-2)/2, 4+(8-4)/2
        S.setUseEma(true);
        ma.calculateAll(closes(1, 2, 3, 6, 8));
        assertEquals(2, ma.getMvList().get(2).ma10, D);
        assertEquals(4, ma.getMvList().get(3).ma10, D);
        assertEquals(6, ma.getMvList().get(4).ma10, D);
        S.setUseEma(false);
    }

    @Test
    public void bollingerBands() {
        S.setBollingerBandsPeriod(3);
        S.setBollingerBandsDeviations(2);
        BollingerBands bb = new BollingerBands();
        bb.calculateAll(closes(1, 2, 3, 6));
        Vector<BollingerBands.Bollingers> v = bb.getBollingersList();
        assertEquals(0, v.get(1).middle, D);
        // 1,2,3: mean 2, population deviation sqrt(2/3) = 0.8165, bands 2 -/+ 2 x 0.8165
        assertEquals(2, v.get(2).middle, D);
        assertEquals(3.633f, v.get(2).upper, D);
        assertEquals(0.367f, v.get(2).lower, D);
        // 2,3,6: mean 11/3, squared deviations 2.7778+0.4444+5.4444 = 26/3 over 3: deviation sqrt(26/9) = 1.6997
        assertEquals(11f / 3, v.get(3).middle, D);
        assertEquals(11f / 3 + 2 * (float) Math.sqrt(26.0 / 9), v.get(3).upper, D);
        assertEquals(11f / 3 - 2 * (float) Math.sqrt(26.0 / 9), v.get(3).lower, D);

        // a period under 2 counts as 2 and deviations under 1 as 1: 1,2 give 1.5 -/+ 0.5
        S.setBollingerBandsPeriod(1);
        S.setBollingerBandsDeviations(0);
        bb.calculateAll(closes(1, 2));
        assertEquals(1.5f, bb.getBollingersList().get(1).middle, D);
        assertEquals(2, bb.getBollingersList().get(1).upper, D);
        assertEquals(1, bb.getBollingersList().get(1).lower, D);
    }

    @Test
    public void macd() {
        S.setMacdFirstEma(2);
        S.setMacdSecondEma(3);
        S.setMacdSignalLineEma(2);
        MacdIndicator macd = new MacdIndicator();
        macd.calculateAll(closes(1, 2, 3, 6, 8));
        Vector<MacdIndicator.Macd> v = macd.getMacdList();
        // fast EMA(2): 1.5, 2.5, 4.8333, 6.9444; slow EMA(3): 2, 4, 6
        assertEquals(0, v.get(1).macd, D);
        assertEquals(0.5f, v.get(2).macd, D);
        assertEquals(0.8333f, v.get(3).macd, D);
        assertEquals(0.9444f, v.get(4).macd, D);
        // signal EMA(2) of the MACD line: seeded at bar 3 with (0.5+0.8333)/2, then 0.6667+(0.9444-0.6667)x2/3
        assertEquals(0, v.get(2).signal, D);
        assertEquals(0.6667f, v.get(3).signal, D);
        assertEquals(0.1667f, v.get(3).histogram, D);
        assertEquals(0.8519f, v.get(4).signal, D);
        assertEquals(0.0926f, v.get(4).histogram, D);
    }

    @Test
    public void rsi() {
        S.setRsiAvgPeriod(3);
        S.setUseWilder(true);
        // changes: +1, -1, +2, -1, +2
        Market m = closes(10, 11, 10, 12, 11, 13);
        RsiIndicator rsi = new RsiIndicator();
        rsi.calculateAll(m);
        Vector<RsiIndicator.Rsi> v = rsi.getRsiPoints();
        // before a full period: 50; seed: gains 3/3, losses 1/3, RS 3 -> 75
        assertEquals(50, v.get(2).rsi, D);
        assertEquals(75, v.get(3).rsi, D);
        // Wilder: gain (1x2+0)/3 = 0.6667, loss (0.3333x2+1)/3 = 0.5556, RS 1.2 -> 54.545
        assertEquals(54.545f, v.get(4).rsi, D);
        // gain (0.6667x2+2)/3 = 1.1111, loss 0.5556x2/3 = 0.3704, RS 3 -> 75
        assertEquals(75, v.get(5).rsi, D);

        // simple average over the last 3 changes: (-1,+2,-1) -> 50, (+2,-1,+2) -> RS 4 -> 80
        S.setUseWilder(false);
        rsi.calculateAll(m);
        assertEquals(50, rsi.getRsiPoints().get(4).rsi, D);
        assertEquals(80, rsi.getRsiPoints().get(5).rsi, D);
        S.setUseWilder(true);

        // no losses at all: 100
        rsi.calculateAll(closes(1, 2, 3, 4));
        assertEquals(100, rsi.getRsiPoints().get(3).rsi, D);
    }

    @Test
    public void stochastic() {
        S.setStochLoopBack(3);
        S.setStochKSmoothig(2);
        S.setStochDSmoothing(2);
        Market m = new Market();
        m.getPriceList().add(bar(10, 9.5f, 9.8f));
        m.getPriceList().add(bar(11, 9, 10));
        m.getPriceList().add(bar(12, 9, 11));
        m.getPriceList().add(bar(12, 10, 10));
        m.getPriceList().add(bar(13, 11, 13));
        m.getPriceList().add(bar(14, 12, 12));
        StochasticIndicator st = new StochasticIndicator();
        st.calculateAll(m);
        Vector<StochasticIndicator.Stoch> v = st.getStochList();
        // fast %K over 3 bars: (11-9)/(12-9) 66.67, (10-9)/3 33.33, (13-9)/(13-9) 100, (12-10)/(14-10) 50
        // full %K = mean of 2 fast: 50 at bar 3, then 66.67, 75; before that 50
        assertEquals(50, v.get(2).fullK, D);
        assertEquals(50, v.get(3).fullK, D);
        assertEquals(66.667f, v.get(4).fullK, D);
        assertEquals(75, v.get(5).fullK, D);
        // full %D = mean of 2 full %K: 58.33 at bar 4, then 70.83; histogram %K - %D
        assertEquals(50, v.get(3).fullD, D);
        assertEquals(58.333f, v.get(4).fullD, D);
        assertEquals(70.833f, v.get(5).fullD, D);
        assertEquals(4.167f, v.get(5).histogram, D);

        // a flat range reads 50
        st.calculateAll(closes(5, 5, 5, 5, 5));
        assertEquals(50, st.getStochList().get(4).fullD, D);
    }

    @Test
    public void parabolicSar() {
        S.setParabolicSARStep("0.02");
        S.setParabolicSARMaximum("0.2");
        Market m = new Market();
        m.getPriceList().add(bar(10, 9, 9.5f));
        m.getPriceList().add(bar(11, 10, 10.5f));
        m.getPriceList().add(bar(12, 11, 11.5f));
        m.getPriceList().add(bar(13, 12, 12.5f));
        m.getPriceList().add(bar(14, 13, 13.5f));
        m.getPriceList().add(bar(13, 10, 11));
        m.getPriceList().add(bar(12, 9, 10));
        ParabolicSARIndicator sar = new ParabolicSARIndicator();
        sar.calculateAll(m);
        List<ParabolicSARIndicator.ParabolicSAR> v = sar.getList();
        // bar 2 is the first bar above the one before: uptrend, SAR = bar 1's low
        assertTrue(v.get(2).isUpTrend());
        assertEquals(10, v.get(2).value(), D);
        // 10 + (12-10) x 0.02 = 10.04, held at or under the lows of the two bars before (10)
        assertEquals(10, v.get(3).value(), D);
        // the new high 13 raised the factor to 0.04: 10 + (13-10) x 0.04 = 10.12
        assertEquals(10.12f, v.get(4).value(), D);
        assertTrue(v.get(4).isUpTrend());
        // bar 5's low 10 goes under 10.12: the trend turns down at the highest high, 14
        assertFalse(v.get(5).isUpTrend());
        assertEquals(14, v.get(5).value(), D);

        // a second chart whose first pass had two bars starts over once it has more, whatever
        // the first chart did in between
        Market few = new Market();
        few.getPriceList().add(bar(10, 9, 9.5f));
        few.getPriceList().add(bar(11, 10, 10.5f));
        ParabolicSARIndicator second = new ParabolicSARIndicator();
        second.calculateAll(few);
        sar.calculateAll(m);
        few.getPriceList().add(bar(12, 11, 11.5f));
        few.getPriceList().add(bar(13, 12, 12.5f));
        second.updateLast(few);
        assertTrue(second.getList().get(2).isUpTrend());
        assertEquals(10, second.getList().get(2).value(), D);
    }

    @Test
    public void rateOfChange() {
        S.setROCMomentumAvgPeriod(2);
        ROCMomentumIndicator roc = new ROCMomentumIndicator();
        roc.calculateAll(closes(1, 2, 3, 6, 8));
        Vector<ROCMomentumIndicator.ROCMomentum> v = roc.getROCMomentumPoints();
        // percent change over 2 bars: (3-1)/1, (6-2)/2, (8-3)/3
        assertEquals(0, v.get(1).ROCMomentum, D);
        assertEquals(200, v.get(2).ROCMomentum, D);
        assertEquals(200, v.get(3).ROCMomentum, D);
        assertEquals(166.667f, v.get(4).ROCMomentum, D);
    }
}
