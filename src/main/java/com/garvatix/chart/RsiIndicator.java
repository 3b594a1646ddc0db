/*
 * Computes a relative strength index for each bar of a market's price list and keeps one Rsi entry
 * per bar. recalculateAll sizes the list to the price count and calls update for every index in
 * ascending order. update may also be called for one index alone, but it reads the previous
 * entry's averages, so that entry must already be current. Bars before the period get a neutral
 * 50, the bar at the period index is seeded from plain averages, and later bars roll the averages
 * forward with either Wilder smoothing or a simple moving window, as ChartSettings selects.
 */
package com.garvatix.chart;

import java.util.Vector;

public class RsiIndicator extends Indicators {

	/**
	 * Running average gain and loss per bar, kept so the next bar can be derived from this one;
	 * rsi is the value read through getRsiPoints.
	 */
	public static class Rsi {

		private float avgGain = 0;
		private float avgLoss = 0;
		public float rsi = 0;
	}

	private final Vector<Rsi> rsiPoints = new Vector<Rsi>();



	@Override
	public void recalculateAll(Market market) {
		int size = market.getPriceList().size();
		resizeRSIList(size);
		for (int i = 0; i < size; i++) {
			update(market, i);
		}

	}

	/**
	 * Grows or truncates the list to match the price count; existing entries are kept, so their
	 * averages survive a grow.
	 */
	private void resizeRSIList(int size) {
		if (rsiPoints.size() == size)
			return;

		if (rsiPoints.size() > size) {
			rsiPoints.setSize(size);
		}

		for (int i = rsiPoints.size(); i<size; i++) {
			rsiPoints.add(new Rsi());
		}

	}

	/**
	 * Splits the close-to-close change into gain or loss (an unchanged close counts as zero loss),
	 * updates both averages from prevRSI, then sets RSI = 100 - 100/(1 + avgGain/avgLoss). Wilder
	 * example with n = 14: prev avgGain 1.0 and gain 2 give (13 + 2)/14 ≈ 1.07. The simple path
	 * instead adds (gain - oldGain)/n, where oldGain is the change leaving the window.
	 */
	private void calculateRSIUsingPrevValue(Rsi currentRSI, Rsi prevRSI, float newValue, float prevValue, int values_n ,boolean isUseWilder, float oldGain, float oldLoss)
	{
		float gain=0;
		float loss=0;


		if(newValue>prevValue)
		{
			gain = newValue - prevValue;
		}
		else
		{
			loss = prevValue - newValue;
		}


		if(isUseWilder)
		{
			currentRSI.avgGain = (prevRSI.avgGain*(values_n-1)+(gain))/(values_n);
			currentRSI.avgLoss = (prevRSI.avgLoss*(values_n-1)+(loss))/(values_n);
		}
		else
		{
			currentRSI.avgGain = prevRSI.avgGain+((gain-(oldGain))/values_n);
			currentRSI.avgLoss = prevRSI.avgLoss+((loss-(oldLoss))/values_n);
		}

		// With no losses the ratio has no bound, so RSI is pinned at 100 instead of dividing by
		// zero.
		if (currentRSI.avgLoss == 0.0) currentRSI.rsi = 100;
		else
			currentRSI.rsi = 100-(100/(1.0f+currentRSI.avgGain/currentRSI.avgLoss));
	}


	@Override
	protected void update(Market m ,int index) {
		Market.PriceList list = m.getPriceList();
		// Resizing here lets update be called for a newly appended bar without a full
		// recalculation.
		resizeRSIList(list.size());
		final float LowBoundRSI = 50;
		
		if(index >rsiPoints.size()-1)
			return;

		Rsi currRSI = rsiPoints.get(index);
		Rsi prevRSI = index > 0 ? rsiPoints.get(index-1) : currRSI;
		

		ChartSettings chartSettings = ChartSettings.getInstance();
		int values_n =  chartSettings.getRsiAvgPeriod();
		boolean _isUseWilder = chartSettings.isUseWilder();

		float _sharpGain=0, _sharpLoss=0;

		// First full period: both averages are seeded with plain means of the n changes between
		// closes 0..n.
		if(index == values_n)
		{
			for(int i=1; i<=values_n; i++)
			{
				float gain=0;
				float loss=0;
				if(list.elementAt(i).getClose() > list.elementAt(i-1).getClose())
				{
					gain= list.elementAt(i).getClose() - list.elementAt(i-1).getClose();
				}
				else
				{
					loss=list.elementAt(i-1).getClose() - list.elementAt(i).getClose();
				}
				_sharpGain+=gain;
				_sharpLoss+=loss;
			}
			currRSI.avgGain = _sharpGain/values_n;
			currRSI.avgLoss = _sharpLoss/values_n;
			if (_sharpLoss == 0.0)
				currRSI.rsi = 100;
			else
				currRSI.rsi = 100-(100/(_sharpGain/_sharpLoss+1.0f));
		}
		else if(index >= values_n)
		{
			float _last_gain = 0;
			float _last_loss = 0;

			// the simple average also drops the change that leaves the period
			if(!_isUseWilder)
			{
				// The change leaving the window lies between closes index-n-1 and index-n; for
				// index = n+1 it is the change from close 0 to close 1, the first one counted in
				// the seed. Wilder smoothing does not need it, so it stays 0.
				if(list.elementAt(index-values_n).getClose() > list.elementAt(index-(values_n)-1).getClose())
				{
					_last_gain= list.elementAt(index-values_n).getClose() - list.elementAt(index-(values_n)-1).getClose();
				}
				else
				{
					_last_loss=list.elementAt(index-(values_n)-1).getClose() - list.elementAt(index-(values_n)).getClose();
				}

			}

			calculateRSIUsingPrevValue(currRSI ,prevRSI, list.elementAt(index).getClose(), list.elementAt(index-1).getClose(), values_n, _isUseWilder, _last_gain, _last_loss);
		}
		else
		{
			// Not enough history yet, so the averages are 0 and RSI shows a neutral 50.
			currRSI.avgGain = 0;
			currRSI.avgLoss = 0;
			currRSI.rsi = LowBoundRSI;
		}
	}

	public Vector<Rsi> getRsiPoints() {

		return rsiPoints;
	}

}
