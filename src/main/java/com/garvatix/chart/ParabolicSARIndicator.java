/*
 * Computes a Parabolic SAR value and trend direction for each bar into mList, reading step and
 * maximum acceleration from ChartSettings on every pass. recalculateAll forces a full pass; update
 * ignores its index and resumes from the state held in the current_ fields, rewriting bars from
 * the last saved reversal on. A full pass takes the initial trend from the first bar, from index
 * 2, whose high and low both rise above or both fall below the previous bar's. It then moves the
 * SAR toward the extreme price, clamps it against the two prior bars and reverses when price
 * crosses it.
 */
package com.garvatix.chart;

import java.util.ArrayList;
import java.util.List;

public class ParabolicSARIndicator extends Indicators {

    /**
     * Set by recalculateAll and cleared by the next full start of this instance.
     */
    boolean	first_lunch		= true;

    /**
     * Defaults, overwritten on each pass by the configured values.
     */
    private float	Step			= 0.02f;
    private float	Maximum			= 0.2f;

    /**
     * Trend state at the last reversal, or after the initial trend if none yet, restored when a
     * pass resumes.
     */
    int		current_reverse_index = 0;
    boolean		current_up_trend;
    double		current_start;
    double		current_low;
    double		current_high;
    double		current_extreme;
    double		current_sar;

    /**
     * One entry per bar, replaced rather than mutated by setValue; shrinking assigns a new list,
     * so a list taken from getList earlier stops reflecting later passes.
     */
    private ArrayList<ParabolicSAR>	mList = new ArrayList<ParabolicSAR>();
    
    public static class ParabolicSAR{
        private float value = 0;
        private boolean up;
        
        public float value(){
            return value;
        }
        
        public boolean isUpTrend(){
            return up;
        }
    }
    
    @Override
    protected void recalculateAll(Market m) {
        first_lunch = true;
        init(m);        
    }

    @Override
    protected void update(Market m, int i) {
        init(m);        
    }
    
    private void init(Market m) {
        double sar;
        double high;
        double low;
        double extreme;
        double start;
        boolean up_trend;
        
        ChartSettings config = ChartSettings.getInstance();
        try{
            // The parses are independent: if only the maximum fails, the new step is kept and the
            // previous maximum stays.
            Step = Float.valueOf(config.getParabolicSARStep());        
            Maximum = Float.valueOf(config.getParabolicSARMaximum());
            
        } catch (NumberFormatException nfe){
            // ignore
        }
        
        // Taken before resizing; zero on the first run, which also forces a full pass.
        int ExtrToCount = getCountedPrices();
        Market.PriceList priceList = m.getPriceList();
        int rates_total = priceList.size();
        // Resized before the three-bar check so mList always matches the price count.
        resizeList(rates_total);
        
        // 3 bars at least
        if (rates_total < 3) {
            return;
        }
        
        int	 bar = 0;
        if (ExtrToCount == 0 || first_lunch) {
            first_lunch  = false;
            start		 = Step;
            // Start at opposite integer limits so the first scanned bar replaces both.
            low	         = Integer.MAX_VALUE;
            high		 = Integer.MIN_VALUE;

            // initial settings: first bar fully above or below the previous one gives the trend
            up_trend=true;
            int i = 2;
            // With three bars the body never runs, i stays 2, and the trend defaults to up with
            // bar 1's low as the first SAR.
            for(; i<rates_total-1;i++) {
                current_reverse_index=i;
                double bar_low = priceList.get(i).getLow();
                if (low > bar_low)
                    low = bar_low;
                double bar_high = priceList.get(i).getHigh();
                if (high < bar_high)
                    high = bar_high;

                if (bar_high > priceList.get(i - 1).getHigh()
                    && bar_low > priceList.get(i - 1).getLow()) {
                    break;
                }

                if (bar_high < priceList.get(i - 1).getHigh()
                    && bar_low < priceList.get(i - 1).getLow()) {
                    up_trend = false;
                    break;
                }
            }
            if (up_trend) {
                setValue(priceList.get(i-1).getLow(), up_trend, i);
                extreme = priceList.get(i).getHigh();
            } else {
                setValue(priceList.get(i-1).getHigh(), up_trend, i);
                extreme = priceList.get(i).getLow();
            }
            sar = 0;
            // The resume point saved here is the bar after the first SAR, with sar 0.
            bar = i + 1;
            SaveLastReverse(bar, up_trend, start, low, high, extreme, sar);
        } else {
            // previous calculation
            bar    = current_reverse_index;
            // Resuming restores the state saved at the last reversal and recomputes entries from
            // that bar onward.
            start     = current_start;
            up_trend   = current_up_trend;
            high      = current_high;
            low		 = current_low;
            extreme   = current_extreme;
            sar		 = current_sar;
        }

        for (int i = bar; i < rates_total - 1; i++) {
            double bar_low = priceList.get(i).getLow();
            double bar_high = priceList.get(i).getHigh();
            // reverse
            if (!(up_trend)) {
                // A high above the previous SAR ends the down trend: state is saved at this bar
                // first, then the SAR jumps to the tracked low and acceleration resets to Step.
                if (bar_high > getVaue(i - 1)) {
                    high = bar_high;
                    // store previous reverse point
                    SaveLastReverse(i, false, start, low, high, extreme, sar);
                    start = Step;
                    up_trend = true;
                    extreme = high;

                    setValue(low, up_trend, i);
                    continue;
                }
            } else {
                // Mirror case: a low below the previous SAR ends the up trend and the SAR jumps to
                // the tracked high.
                if (bar_low < getVaue(i - 1)) {
                    SaveLastReverse(i, true, start, bar_low, high, extreme, sar);
                    start = Step;
                    up_trend = false;
                    low = bar_low;
                    extreme = low;

                    setValue(high, up_trend, i);
                    continue;
                }
            }

            // continue
            sar = getVaue(i-1);
            // Previous SAR 100, extreme 110 and acceleration 0.02 give 100.2.
            sar = sar+(extreme-sar)*start;

            if (!(up_trend)) {
                // Acceleration rises by Step when this bar goes beyond the extreme, a lower low
                // here or a higher high in the up branch, and never past Maximum.
                if (extreme > bar_low && start+Step<=Maximum) {
                    start = start + Step;
                }

                if ((bar_low < priceList.get(i - 1).getLow())
                    && (i == 2 )) {
                    sar = getVaue(i-1);
                }

                // In a down trend the SAR is raised to at least the highs of the previous two
                // bars.
                if (sar < priceList.get(i - 1).getHigh()) {
                    sar = priceList.get(i - 1).getHigh();
                }

                if (sar < priceList.get(i -2).getHigh()) {
                    sar =  priceList.get(i - 2).getHigh();
                }

                // If the clamped SAR is still below this bar's high the trend flips upward, with
                // the SAR set to the tracked low.
                if (sar < bar_high) {
                    // reverse
                    SaveLastReverse(i, false, start, low, bar_high, extreme, sar);
                    start = Step;
                    up_trend = true;
                    setValue(low, up_trend, i);
                    high = bar_high;
                    extreme = high;
                    continue;
                }

                if (extreme > bar_low) {
                    low = bar_low;
                    extreme = low;
                }
            } else {
                if (extreme < bar_high && start+Step <= Maximum) {
                    start = start + Step;
                }

                if ((bar_high < priceList.get(i-1).getHigh()) &&
                    (i==2 )) {
                    sar = getVaue(i-1);
                }

                // In an up trend the SAR is lowered to at most the lows of the previous two bars.
                if (sar > priceList.get(i-1).getLow()) {
                    sar = priceList.get(i-1).getLow();
                }

                if (sar > priceList.get(i -2).getLow()) {
                    sar =  priceList.get(i - 2).getLow();
                }

                if (sar > bar_low) {
                    // reverse
                    low = bar_low;
                    SaveLastReverse(i, true, start, low, high, extreme, sar);
                    start = Step;
                    up_trend = false;
                    setValue(high, up_trend, i);
                    extreme = low;
                    continue;
                }

                if (extreme < bar_high) {
                    high = bar_high;
                    extreme = high;
                }
            }

            setValue( sar, up_trend, i);
        }

    }

    public List<ParabolicSAR> getList(){
        return mList;
    }
    
    private void setValue(double sar_value, boolean up, int position){
        ParabolicSAR obj = new ParabolicSAR();
        obj.value = (float)sar_value;
        obj.up = up;
        
        // Position must be below the list size, which resizeList ensures for every bar index.
        mList.set(position, obj);
    }
    
    private double getVaue(int position){
        if (mList.size() > position)
            return mList.get(position).value;
        return 0;        
    }
    
    private int getCountedPrices(){
        return mList.size();
    }

    private void resizeList(int newSize){
        if (mList.size() == newSize)
            return;
        if (mList.size() > newSize)
            mList = new ArrayList<ParabolicSAR>(mList.subList(0, Math.max(newSize-1, 0)));
        for (int i = mList.size(); i < newSize; i++){
            mList.add(new ParabolicSAR());
        }
    }
    
    /**
     * Records the state update resumes from; index is the bar where that resume starts.
     */
    void SaveLastReverse(int index, boolean begin_up_trend,
            double begin_start, double begin_low, double begin_high,
            double begin_extreme, double begin_sar){
        current_reverse_index	= index;
        current_up_trend		= begin_up_trend;
        current_start	        = begin_start;
        current_low		        = begin_low;
        current_high	        = begin_high;
        current_extreme			= begin_extreme;
        current_sar			    = begin_sar;
    }
}
