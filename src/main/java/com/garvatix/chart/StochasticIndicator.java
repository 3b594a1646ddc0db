/*
 * Computes a full stochastic oscillator per bar of a market's price list and stores one Stoch
 * entry per bar. For each index, update finds the low and high over the look-back period, derives
 * fastK, smooths it into fullK, smooths fullK into fullD, and stores their difference as
 * histogram. Smoothing rolls forward from the previous entry, so indices must be updated in
 * ascending order, which recalculateAll does. Bars without enough history get 50.
 */
package com.garvatix.chart;

import java.util.Vector;

public class StochasticIndicator extends Indicators {

	public static class Stoch {

		private float fastK = 0;
		public float fullK = 0;
		public float fullD = 0;
		public float histogram = 0;
	}

	private Vector<Stoch> stochList = null;

	public StochasticIndicator() {
		stochList = new Vector<Stoch>();
	}

	@Override
	public void recalculateAll(Market market) {
		int size = market.getPriceList().size();
		resizeStochList(size);
		for (int i = 0; i < size; i++) {
			update(market, i);
		}
	}

	private void resizeStochList(int size) {
		if (stochList.size() == size)
			return;

		if (stochList.size() > size) {
			stochList.setSize(size);
		}

		for (int i = stochList.size(); i<size; i++) {
			stochList.add(new Stoch());
		}
	}

	@Override
	protected void update(Market m, int index) {
		Market.PriceList list = m.getPriceList();
		resizeStochList(list.size());

		if(index >stochList.size()-1)
			return;
		MarketDetail offer = list.elementAt(index);
		Stoch currentData = stochList.get(index);
		Stoch prevData = index > 0 ? stochList.get(index -1) : currentData;

		ChartSettings chartSettings = ChartSettings.getInstance();
		int stochPeriod = chartSettings.getStochLoopBack();
		int kSmoothing = chartSettings.getStochKSmoothig();
		int dSmoothing = chartSettings.getStochDSmoothing();

		float max = 0, min = 0;

		// Lowest low and highest high over the stochPeriod bars ending at index.
		if(index >= stochPeriod-1)
		{
			min = list.elementAt(index).getLow();
			max = list.elementAt(index).getHigh();
			for(int i=1; i<stochPeriod; i++)
			{
				if(i > index)
					break;
				if(min > list.elementAt(index -i).getLow()) min = list.elementAt(index -i).getLow();
				if(max < list.elementAt(index -i).getHigh()) max = list.elementAt(index -i).getHigh();
			}
		}

		// Example: low 10, high 20 and close 15 give 100*5/10 = 50. A flat range (min == max)
		// falls back to 50 to avoid dividing by zero.
		if(index >=stochPeriod-1 && min != max)
			currentData.fastK = 100*(offer.getClose()-min)/(max-min);
		else
			currentData.fastK = 50;

		// fullK first appears kSmoothing-1 bars after fastK. For example, period 14 and kSmoothing
		// 3 seed it at index 15 with the mean of fastK at 13..15, and later bars roll it forward.
		if(index > stochPeriod-1+kSmoothing-1)
		{
			currentData.fullK = calculateSMAUsingPrevValue(prevData.fullK, currentData.fastK, kSmoothing, stochList.get(index -kSmoothing).fastK);
		}
		else if(index == stochPeriod-1+kSmoothing-1)
		{
			float sum = 0.0f;
			for (int i = 0; i < kSmoothing; i++)
				sum += stochList.elementAt(index -i).fastK;
			currentData.fullK = sum/kSmoothing;
		}
		else
		{
			currentData.fullK = 50;
		}

		// fullD follows fullK by dSmoothing-1 bars in the same way; with dSmoothing 3 on the
		// example above, its seed lands at index 17.
		if(index > stochPeriod-1+kSmoothing-1+dSmoothing-1)
		{
			currentData.fullD = calculateSMAUsingPrevValue(prevData.fullD, currentData.fullK, dSmoothing, stochList.get(index -dSmoothing).fullK);
		}
		else if(index == stochPeriod-1+kSmoothing-1+dSmoothing-1)
		{
			float sum = 0.0f;
			for (int i = 0; i < dSmoothing; i++)
				sum += stochList.elementAt(index -i).fullK;
			currentData.fullD = sum/dSmoothing;
		}
		else
		{
			currentData.fullD = 50;
		}

		currentData.histogram = currentData.fullK - currentData.fullD;

	}

	public Vector<Stoch> getStochList() {
		return stochList;
	}

	/**
	 * Rolling mean: adds the entering value and removes the one leaving the window, each weighted
	 * 1/valuesCount. For example, prev 40, new 70, old 40 and count 3 give 50.
	 */
	private float calculateSMAUsingPrevValue(float prevMa, float newValue, int valuesCount, float oldValue)
	{
		return prevMa + ((newValue - oldValue) / valuesCount);
	}

}
