/*
 * Caches historical price bars per market, bar interval and price type, choosing each entry's
 * lifetime from how much of the partial bar's interval is left. put computes that lifetime and
 * flags entries whose partial bar has already run out. get serves a request from the cache only
 * when the stored bars can cover the requested count, trimming to the last bars when fewer are
 * wanted. Otherwise get returns null so the caller fetches from the server.
 */
package com.garvatix.ifx.controller;

import android.support.annotation.Nullable;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.PriceBarDTO;
import com.garvatix.ifx.activity.helper.HistoricalPricesTimerHelper;
import com.garvatix.ifx.bean.PriceBarsInterval;

import java.util.Date;

public class HistoricalPriceCache extends Cache<String, HistoricalPriceValue> {

	/**
	 * Upper bound, ten minutes, on the lifetime used when there are no bars or no partial bar.
	 */
	private static final long MAX_DURATION = 1000 * 60 * 10;

	public HistoricalPriceValue put(int marketId, PriceBarsInterval interval, PriceBarDTO[] prices,
			@Nullable PriceBarDTO partialBar, String priceType, String priceBars) {

		int priceBarsRequiredAmount = Integer.valueOf(priceBars);
		// A response shorter than the requested count means the server had no more bars; for
		// example 100 requested and 80 returned marks the entry as holding all data. A non-numeric
		// priceBars throws NumberFormatException.
		boolean allPriceDataFetched = priceBarsRequiredAmount > prices.length;

		HistoricalPriceValue value = new HistoricalPriceValue(marketId, interval, prices, partialBar, priceType,
				allPriceDataFetched);

		long duration = convertInterval(interval);

		boolean isStale = false;

		if (prices != null && prices.length > 0 && partialBar != null) {
			Date barDate = partialBar.getBarDate();
			long shift = Controller.getInstance().getCorrectionDeltaForPhoneTime();
			long interval2 = barDate.getTime();
			// Time left until the partial bar's interval ends, measured against phone time
			// corrected by the controller's delta; for a 60000 ms interval whose bar began 45000
			// ms ago, remaining is 15000, so the entry lives 15 seconds.
			long remaining = (interval2 + duration) - (System.currentTimeMillis() - shift);
			if (remaining <= 0) {
				// the partial bar is already older than the interval
				if (HistoricalPricesTimerHelper.shouldTryToUpdateHistoricalPrices()) {
					// Keeps the entry for only 2 seconds and asks the controller to refresh its
					// time correction, so a request soon afterwards refetches.
					duration = 2000;
					Controller.getInstance().shouldUpdateCorrectionDeltaForPhoneTime(true);
				} else {
					// The entry keeps the full interval as its lifetime but is flagged as reused
					// below.
					isStale = true;
				}
			} else if (remaining <= duration) {
				duration = remaining;
			}
		} else {
			// Half an interval, capped at MAX_DURATION: a one-hour interval gives 1800000 ms,
			// which is cut to 600000.
			duration = (convertInterval(interval) / 2);
			if (duration >= MAX_DURATION) {
				duration = MAX_DURATION;
			}
		}

		Log.controller(TAG, "History data for market " + "{market id=" + marketId + "} " + "with {inteval = "
				+ interval + "} cached for " + duration + "ms. Price bars count:"
				+ ((prices != null) ? prices.length : "null") + ". Price type " + priceType);
		final String key = createKey(marketId, interval, priceType);
		HistoricalPriceValue result = super.put(key, value, duration);
		// The stale flag is set on the value now held under the key, after storing it.
		HistoricalPriceValue cached = get(key);
		if (cached != null) {
			cached.setIsReusedFlag(isStale);
		}
		return result;
	}

	public HistoricalPriceValue get(int marketId, PriceBarsInterval interval, int numberOfBars, String priceType) {
		Log.controller(TAG, "For market " + "{market id=" + marketId + "} with {inteval = " + interval + "} requested "
				+ numberOfBars + " prices of " + priceType + " type.");

		if (numberOfBars <= 0) {
			Log.controller(TAG, "Something wrong, excluding cache.");
			return null;
		}

		String key = createKey(marketId, interval, priceType);
		HistoricalPriceValue barsFromCache = super.get(key);
		if (barsFromCache == null) {
			Log.controller(TAG, "Historical records for market " + "{market id=" + marketId + "} with {inteval = "
					+ interval + "} is missing or expired - need requesting from server");
			return null;
		}

		int countPriceBarsInCache = barsFromCache.getPriceBars().length;
		boolean isNeedFewNumberOfBarsFromCache = numberOfBars < countPriceBarsInCache;
		boolean fullCountOfBarsInCacheExceedRequestedCount = numberOfBars > countPriceBarsInCache;

		// More bars are requested than are cached; unless the entry already holds all history, a
		// server request is needed.
		if (fullCountOfBarsInCacheExceedRequestedCount && !barsFromCache.isAllHistoricalPriceData()) {
			// we have bars in cache, but need more
			Log.controller(TAG, "Historical data for market " + "{market id=" + marketId + "} with {inteval = "
					+ interval + "} exist in cache, but we need more bars - requesting it from server");
			return null;
		}

		if (isNeedFewNumberOfBarsFromCache) {
			Log.controller(TAG, "Historical data for market " + "{market id=" + marketId + "} with {inteval = "
					+ interval + "} exist in cache, but we need trim it");
			PriceBarDTO[] pricesBars = new PriceBarDTO[numberOfBars];
			// Copies the last numberOfBars entries: with 100 cached and 30 requested, copying
			// starts at index 70.
			System.arraycopy(barsFromCache.getPriceBars(), countPriceBarsInCache - numberOfBars, pricesBars, 0,
					numberOfBars);

			// The trimmed copy is marked as not holding all history, and its reused flag starts
			// cleared.
			HistoricalPriceValue outputValue = new HistoricalPriceValue(marketId, interval, pricesBars,
					barsFromCache.getPartialBar(), priceType, false);
			return outputValue;
		}

		Log.controller(TAG, "Historical data for market " + "{market id=" + marketId + "} with {inteval = " + interval
				+ "} exist in cache, returning it");

		// Reached when the counts match, or when more bars are requested but the entry holds all
		// history; the cached instance itself is returned.
		return barsFromCache;
	}

	protected long convertInterval(PriceBarsInterval interval) {
		return interval.getIntervalMillisec();
	}

	public String createKey(int marketId, PriceBarsInterval interval, String priceType) {
		// Keys use the interval length in milliseconds, so market 42, a 60000 ms interval and
		// price type BID give 42x60000xBID.
		return marketId + "x" + convertInterval(interval) + "x" + priceType;
	}
}
