/*
 * Holds one market's price list, keeps a second list of the same candles with empty ones dropped,
 * and feeds that filtered list to whichever of the seven indicators is switched on. setMarket
 * replaces everything and recomputes every enabled indicator. addPrice and updateCurrentPrice
 * change only the tail and refresh indicators through updateLast, falling back to setMarket when a
 * candle switches between empty and non-empty. With the generator flag set, future candles are
 * rebuilt after setMarket or addPrice, and getPrice serves positions past the real prices from
 * them. Out-of-range or disabled lookups yield shared zero objects.
 */
package com.garvatix.chart;

import com.garvatix.ifx.bean.PriceBarsInterval;

public class MarketData{
    /**
     * Stays null until the generator first runs; getPrice and getTotalPriceCount check for null
     * before reading it.
     */
    private Market marketGenerated;

    private boolean isRsiIndicatorEnable = false;
    private boolean isStochasticIndicatorEnable = false;
    private boolean isMacdIndicatorEnable = false;
    private boolean isROCMomentumIndicatorEnable = false;
    private boolean isMovingAverageEnable = false;
    private boolean isBollingersEnable = false;
    private boolean isParabolicSAREnable = false;

    private boolean isGeneratorEnabled = false;

    /**
     * Starts as an empty Market instead of null; setMarket stores the caller's Market by
     * reference, so later addPrice and updateCurrentPrice calls modify that object's price list.
     */
    private Market market = new Market();
    /** filtered price without empty */
    private final Market marketNonEmpty = new Market();

    /**
     * One instance per indicator for the object's lifetime; each result list is indexed by
     * position in marketNonEmpty.
     */
    private final RsiIndicator rsi = new RsiIndicator();
    private final StochasticIndicator stoch = new StochasticIndicator();
    private final MacdIndicator macd = new MacdIndicator();
    private final ROCMomentumIndicator ROCMomentum = new ROCMomentumIndicator();
    private final MovingAverage ma = new MovingAverage();
    private final BollingerBands bollingers = new BollingerBands();
    private final ParabolicSARIndicator parabolicSAR = new ParabolicSARIndicator();

    /**
     * Shared placeholders for out-of-range or disabled lookups; only the constructor sets them, so
     * a caller that writes to one changes every later fallback result.
     */
    private final MarketDetail zeroPrice;
    private final RsiIndicator.Rsi zeroRsi;
    private final StochasticIndicator.Stoch zeroStoch;
    private final MacdIndicator.Macd zeroMacd;
    private final ROCMomentumIndicator.ROCMomentum zeroROCMomentum;
    private final MovingAverage.MovingAvg zeroMa;
    private final BollingerBands.Bollingers zeroBollingers;
    private final ParabolicSARIndicator.ParabolicSAR zeroParabolicSAR;

    MarketData() {
        zeroPrice = new MarketDetail();
        zeroPrice.setLow(0);
        zeroPrice.setClose(0);
        zeroPrice.setHigh(0);
        zeroPrice.setOpen(0);

        zeroRsi = new RsiIndicator.Rsi();
        zeroStoch = new StochasticIndicator.Stoch();
        zeroMacd = new MacdIndicator.Macd();
        zeroROCMomentum = new ROCMomentumIndicator.ROCMomentum();
        zeroMa = new MovingAverage.MovingAvg();
        zeroBollingers = new BollingerBands.Bollingers();
        zeroParabolicSAR = new ParabolicSARIndicator.ParabolicSAR();
    }

    void setGeneratorEnabled(boolean isGeneratorEnabled){
        this.isGeneratorEnabled = isGeneratorEnabled;
    }

    public void setMarket(Market market){
        this.market = market;

        // Order matters: the filtered list is rebuilt first because every recalculate reads
        // marketNonEmpty, and generation runs last because MarketDetailGenerator reads the
        // non-empty count and current price back from this object.
        rebuilMarketNonEmpty();
        recalculateMa();
        recalculateMacd();
        recalculateRsi();
        recalculateROCMomentum();
        recalculateStoch();
        recalculateBollingers();
        recalculateParabolicSAR();

        if (isGeneratorEnabled) {
            marketGenerated = MarketDetailGenerator.generate(this);
        }
    }

    public int getMarketId(){
        return market.getMarketId();
    }

    /**
     * Adds references to real candles only, since getPrice(i) below getPriceCount never reaches
     * the generated range; prices [A, empty, B] give a filtered list [A, B].
     */
    private void rebuilMarketNonEmpty(){
        marketNonEmpty.getPriceList().clear();
        marketNonEmpty.setPeriod(market.getPeriod());

        int priceCount = getPriceCount();
        for (int i=0; i<priceCount; i++){
            MarketDetail priceDetail = getPrice(i);
            if (!priceDetail.getIsEmptyCandle()){
                marketNonEmpty.getPriceList().add(priceDetail);
            }
        }
    }

    /**
     * A disabled indicator keeps its last results, which the getters hide by checking the same
     * flag; the recalculate methods below follow this pattern.
     */
    void recalculateRsi(){
        if (!isRsiIndicatorEnable)
            return;
        rsi.calculateAll(marketNonEmpty);
    }

    void recalculateStoch(){
        if (!isStochasticIndicatorEnable)
            return;
        stoch.calculateAll(marketNonEmpty);
    }

    void recalculateMacd(){
        if (!isMacdIndicatorEnable)
            return;
        macd.calculateAll(marketNonEmpty);
    }

    void recalculateROCMomentum(){
        if (!isROCMomentumIndicatorEnable)
            return;
        ROCMomentum.calculateAll(marketNonEmpty);
    }

    void recalculateMa(){
        if (!isMovingAverageEnable)
            return;
        ma.calculateAll(marketNonEmpty);
    }

    void recalculateBollingers(){
        if (!isBollingersEnable)
            return;
        bollingers.calculateAll(marketNonEmpty);
    }

    void recalculateParabolicSAR(){
        if (!isParabolicSAREnable)
            return;
        parabolicSAR.calculateAll(marketNonEmpty);
    }

    /**
     * Each enabled indicator is refreshed from the filtered list, which must already hold the new
     * or replaced candle.
     */
    private void updateLastIndicators(){
        if (isRsiIndicatorEnable)
            rsi.updateLast(marketNonEmpty);
        if (isStochasticIndicatorEnable)
            stoch.updateLast(marketNonEmpty);
        if (isMacdIndicatorEnable)
            macd.updateLast(marketNonEmpty);
        if (isMovingAverageEnable)
            ma.updateLast(marketNonEmpty);
        if (isROCMomentumIndicatorEnable)
            ROCMomentum.updateLast(marketNonEmpty);
        if (isBollingersEnable)
            bollingers.updateLast(marketNonEmpty);
        if (isParabolicSAREnable)
            parabolicSAR.updateLast(marketNonEmpty);
    }

    /**
     * An empty candle extends only the full list, so indicators stay as they are; generated
     * candles are rebuilt either way because they follow the new last price.
     */
    void addPrice(MarketDetail price){
        market.getPriceList().add(price);
        if (!price.getIsEmptyCandle()){
            marketNonEmpty.getPriceList().add(price);
            updateLastIndicators();
        }
        if (isGeneratorEnabled) {
            marketGenerated = MarketDetailGenerator.generate(this);
        }
    }

    void updateCurrentPrice(MarketDetail newPrice){
        // Requires at least one price, since it overwrites the last slot of the full list.
        MarketDetail oldPrice = market.getPriceList().set(market.getPriceList().size()-1, newPrice);
        // A change in emptiness would add or remove a filtered entry, so everything is rebuilt;
        // replacing an empty last candle with a real one grows the filtered list by one.
        if (oldPrice.getIsEmptyCandle() != newPrice.getIsEmptyCandle()){
            setMarket(market);
            return;
        }
        // Same emptiness and not empty: the last filtered entry is the old last candle, so it is
        // swapped in place.
        if (!newPrice.getIsEmptyCandle())
            marketNonEmpty.getPriceList().set(getNotEmptyPriceCount()-1, newPrice);
        updateLastIndicators();
    }

    public int getPriceCount(){
        return market.getPriceList().size();
    }

    /**
     * Real prices plus generated candles, for example 100 + 250 = 350 once the generator has run.
     */
    public int getTotalPriceCount(){
        if (!isGeneratorEnabled || marketGenerated == null)
            return getPriceCount();
        return getPriceCount() + marketGenerated.getPriceList().size();
    }

    int getNotEmptyPriceCount(){
        return marketNonEmpty.getPriceList().size();
    }

    /**
     * With no prices this asks for position -1 and gets zeroPrice.
     */
    public MarketDetail getCurrentPrice(){
        return getPrice(market.getPriceList().size()-1);
    }

    /**
     * Real prices come first, then generated ones: with 100 real and 250 generated, position 120
     * returns generated candle 20 and position 400 returns zeroPrice.
     */
    public MarketDetail getPrice(int position){
        int priceCount = getPriceCount();
        if (position >= 0 && position < priceCount)
            return market.getPriceList().get(position);

        if (isGeneratorEnabled && marketGenerated != null){
            if (position >= priceCount && position < getTotalPriceCount())
                return marketGenerated.getPriceList().get(position - priceCount);
        }

        return zeroPrice;
    }

    /**
     * Position counts non-empty candles only; a chart position maps to it through
     * getNotEmptyCandlesBeforePosition. The other indicator getters below work the same way.
     */
    RsiIndicator.Rsi getRsi(int position){
        if (position >= 0 && position < getNotEmptyPriceCount() && isRsiIndicatorEnable)
            return rsi.getRsiPoints().get(position);
        else
            return zeroRsi;
    }

    StochasticIndicator.Stoch getStoch(int position){
        if (position >= 0 && position < getNotEmptyPriceCount() && isStochasticIndicatorEnable)
            return stoch.getStochList().get(position);
        else
            return zeroStoch;
    }

    MacdIndicator.Macd getMacd(int position){
        if (position >= 0 && position < getNotEmptyPriceCount() && isMacdIndicatorEnable)
            return macd.getMacdList().get(position);
        else
            return zeroMacd;
    }

    ROCMomentumIndicator.ROCMomentum getROCMomentum(int position){
        if (position >= 0 && position < getNotEmptyPriceCount() && isROCMomentumIndicatorEnable)
            return ROCMomentum.getROCMomentumPoints().get(position);
        else
            return zeroROCMomentum;
    }

    MovingAverage.MovingAvg getMa(int position){
        if (position >= 0 && position < getNotEmptyPriceCount() && isMovingAverageEnable)
            return ma.getMvList().get(position);
        else
            return zeroMa;
    }

    BollingerBands.Bollingers getBollingers(int position){
        if (position >= 0 && position < getNotEmptyPriceCount() && isBollingersEnable)
            return bollingers.getBollingersList().get(position);
        else
            return zeroBollingers;
    }

    ParabolicSARIndicator.ParabolicSAR getParabolicSAR(int position){
        if (position >= 0 && position < getNotEmptyPriceCount() && isParabolicSAREnable)
            return parabolicSAR.getList().get(position);
        else
            return zeroParabolicSAR;
    }

    int getEmptyCandlesBeforePosition(int position){
        int res = 0;
        // Scans every lower position through getPrice, so generated candles count once position
        // passes the real count; cost grows linearly with position.
        for (int i = position-1; i >= 0; i--){
            if (getPrice(i).getIsEmptyCandle())
                res++;
        }
        return res;
    }

    /**
     * For a non-empty candle this is its filtered index: with [A, empty, B], position 2 gives 1,
     * which is B's index in marketNonEmpty.
     */
    int getNotEmptyCandlesBeforePosition(int position){
        int res = 0;
        for (int i = position-1; i >= 0; i--){
            if (!getPrice(i).getIsEmptyCandle())
                res++;
        }
        return res;
    }

    public PriceBarsInterval getPeriod(){
        return market.getPeriod();
    }

    public String getPriceType(){
        return market.getMarketPriceType();
    }

    /**
     * Setting a flag recomputes nothing; values appear after the next setMarket or recalculate
     * call, and the other enable setters behave the same.
     */
    void setRsiIndicatorEnable(boolean rsiIndicatorEnable) {
        isRsiIndicatorEnable = rsiIndicatorEnable;
    }

    void setStochasticIndicatorEnable(boolean stochasticIndicatorEnable) {
        isStochasticIndicatorEnable = stochasticIndicatorEnable;
    }

    void setMacdIndicatorEnable(boolean macdIndicatorEnable) {
        isMacdIndicatorEnable = macdIndicatorEnable;
    }

    void setROCMomentumIndicatorEnable(boolean ROCMomentumIndicatorEnable) {
        isROCMomentumIndicatorEnable = ROCMomentumIndicatorEnable;
    }

    void setMovingAverageEnable(boolean movingAverageEnable) {
        isMovingAverageEnable = movingAverageEnable;
    }

    void setBollingersEnable(boolean bollingersEnable) {
        isBollingersEnable = bollingersEnable;
    }

    void setParabolicSAREnable(boolean parabolicSAREnable) {
        isParabolicSAREnable = parabolicSAREnable;
    }
}
