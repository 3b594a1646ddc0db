/*
 * Checks a stop or limit order's trigger price against an allowed band around the current price.
 * It returns a localized error message, or null when the price passes or cannot be checked. Band
 * edges come from OrderMinDistanceHelper tick distances applied to the current price through
 * PriceInTicks, then rounded to the market's price decimals. It also converts a price move into
 * profit or loss for a quantity and direction.
 */
package com.garvatix.ifx.activity.helper;

import android.content.Context;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.util.Common;

import java.math.BigDecimal;

public class TradeValidator {

    private final static String TAG = TradeValidator.class.getSimpleName();

    public static String getSLOrderErrorMessage(Context context, double currentPrice, String side, ApiMarketInformationDTO marketInfo, int orderTypeId, ApiStopLimitOrderDTO data) {

        // Missing inputs yield no error message rather than a failure.
        if (context == null || marketInfo == null || data == null) {
            Log.d(TAG, "Can't validate order price: incorrect input params");
            return null;
        }

        // Stops with a trailing distance above EPS skip price validation entirely.
        if (orderTypeId == Common.STOP && data.getTrailingDistance() > Common.EPS) {
            return null;
        }

        String errorMessage = null;
        // Stays 0 decimals when the market's decimal places value is not numeric.
        int priceScale = 0;
        try {
            priceScale = Integer.valueOf(marketInfo.getPriceDecimalPlaces());
        } catch (NumberFormatException ex) {
            Log.d(TAG, "Can't validate order price: incorrect decimal places value", ex);
        }

        // HALF_UP rounding, e.g. 1.23456 at 4 decimals becomes 1.2346.
        BigDecimal orderPrice = BigDecimal.valueOf(data.getTriggerPrice()).setScale(priceScale, BigDecimal.ROUND_HALF_UP);
        if (orderPrice.doubleValue() < Common.EPS) {
            return context.getString(R.string.sl_price_error_greater, 0 + "");
        }

        // The guaranteed distance applies only to a stop flagged guaranteed, on a market that
        // defines a guaranteed minimum distance.
        boolean isGuaranteed = (Common.STOP == orderTypeId) && data.isGuaranteed() && marketInfo.getGuaranteedOrderMinDistance() != null;

        double minOrderDistance = OrderMinDistanceHelper.getMinDistanceInTicks(currentPrice, isGuaranteed, marketInfo);
        // highLimit always uses the non-guaranteed distance from the same helper.
        double maxOrderDistance = OrderMinDistanceHelper.getMinDistanceInTicks(currentPrice, false, marketInfo);
        PriceInTicks currentPriceInTicks = new PriceInTicks(currentPrice, marketInfo);
        BigDecimal lowLimit;
        BigDecimal highLimit;
        // For a sell, lowLimit lies below and highLimit above the current price; a buy mirrors
        // both. Any side other than "sell" takes the buy branch.
        if ("sell".equals(side)) {

            lowLimit = new BigDecimal(currentPriceInTicks.subtract(minOrderDistance).ToPrice());
            highLimit = new BigDecimal(currentPriceInTicks.add(maxOrderDistance).ToPrice());
        } else {
            lowLimit = new BigDecimal(currentPriceInTicks.add(minOrderDistance).ToPrice());
            highLimit = new BigDecimal(currentPriceInTicks.subtract(maxOrderDistance).ToPrice());
        }

        lowLimit = lowLimit.setScale(priceScale, BigDecimal.ROUND_HALF_UP);
        highLimit = highLimit.setScale(priceScale, BigDecimal.ROUND_HALF_UP);

        if (Common.STOP == orderTypeId && orderPrice.compareTo(BigDecimal.ZERO) > 0) {

            // A sell stop must be at or below lowLimit and a buy stop at or above it. With
            // lowLimit 1.1990, a sell stop at 1.1995 gets the lower message, while 1.1990 passes.
            if (orderPrice.compareTo(lowLimit) > 0 && "sell".equals(side)) {

                errorMessage = context.getString(R.string.price_error_lower, Common.roundPrice(lowLimit.doubleValue(), priceScale));
            }
            if (orderPrice.compareTo(lowLimit) < 0 && "buy".equals(side)) {

                errorMessage = context.getString(R.string.price_error_greater, Common.roundPrice(lowLimit.doubleValue(), priceScale));
            }
        }
        if (Common.LIMIT == orderTypeId && orderPrice.compareTo(BigDecimal.ZERO) > 0) {

            // A sell limit must be at or above highLimit and a buy limit at or below it; equality
            // passes.
            if (orderPrice.compareTo(highLimit) < 0 && "sell".equals(side)) {

                errorMessage = context.getString(R.string.price_error_greater, Common.roundPrice(highLimit.doubleValue(), priceScale));
            }
            if (orderPrice.compareTo(highLimit) > 0 && "buy".equals(side)) {

                errorMessage = context.getString(R.string.price_error_lower, Common.roundPrice(highLimit.doubleValue(), priceScale));
            }
        }
        return errorMessage;
    }

    public static double calculatePLFromPrice(double newPrice, double currentPrice, ApiMarketInformationDTO marketInfo, double quantity, String direction, boolean sellOnly) {

        if (marketInfo == null) {

            // With no market data the profit or loss is reported as zero.
            return 0.0;
        }
        return calculatePLFromPrice(newPrice, currentPrice, marketInfo.getPointFactorDivisor(), marketInfo.getBetPer().doubleValue(), quantity,
            marketInfo.getQuantityConversionFactor().doubleValue(), marketInfo.getTrailingStopConversionFactor(), direction, sellOnly);
    }

    public static double calculatePLFromPrice(double newPrice, double currentPrice, double divisor, double betPer, double quantity, double quantityConversionFactor,
        double marketConversionFactor, String direction, boolean sellOnly) {

        // The (int) cast truncates toward zero; only the fractional part is rescaled below by 100
        // / divisor.
        int newPriceWholePart = (int) newPrice;
        int currentPriceWholePart = (int) currentPrice;
        int buySellMultiplier = 1;
        int sellOnlyMultiplier = -1;
        // The two multipliers multiply to -1 for "sell" and to +1 for any other direction,
        // whatever sellOnly is.
        if ("sell".equals(direction)) {
            if (sellOnly) {
                buySellMultiplier = -1;
                sellOnlyMultiplier = 1;
            }
        } else {
            if (sellOnly) {
                sellOnlyMultiplier = 1;
            } else {
                buySellMultiplier = -1;
            }
        }

        double newDisplayWholePart = newPriceWholePart + (newPrice - newPriceWholePart) / divisor * 100;
        double currentDisplayWholePart = currentPriceWholePart + (currentPrice - currentPriceWholePart) / divisor * 100;
        double displayPriceDifference = newDisplayWholePart - currentDisplayWholePart;
        // Example with divisor, betPer and both factors 1, quantity 10, buy: 1.2050 shows as 21.5
        // and 1.2000 as 21.0. The difference 0.5 gives 0.5/100 * -10 * 1 = -0.05.
        double pl = (displayPriceDifference / 100) * divisor / betPer / marketConversionFactor * -quantity / quantityConversionFactor * marketConversionFactor *
            buySellMultiplier * sellOnlyMultiplier;

        return pl;
    }
}
