/*
 * Converts a market's minimum order distance into ticks, choosing either the guaranteed-order
 * fields or the normal ones. It also formats the guaranteed-order premium, scaling it by 100 when
 * its units code is 2.
 */
package com.garvatix.ifx.activity.helper;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;

public class OrderMinDistanceHelper
{
    private static final int PERCENTS_COUNT = 100;

    public static double getMinDistanceInTicks(double price, boolean isGuaranteedOrder, ApiMarketInformationDTO marketInfo)
    {
        double minDistanceValue;
        int minDistanceUnits;
        if (!isGuaranteedOrder)
        {
            minDistanceValue = marketInfo.getMinDistance();
        }
        else
        {
            // A missing guaranteed minimum distance counts as 0, so the result is 0 whichever
            // units apply.
            if (marketInfo.getGuaranteedOrderMinDistance() != null)
                minDistanceValue = marketInfo.getGuaranteedOrderMinDistance();
            else
                minDistanceValue = 0;
        }
        if (!isGuaranteedOrder)
        {
            minDistanceUnits = marketInfo.getMinDistanceUnits();
        }
        else
        {
            minDistanceUnits = marketInfo.getGuaranteedOrderMinDistanceUnits();
        }

        PriceInTicks priceInTicks = new PriceInTicks(price, marketInfo);

        double result = 0;

        // Units values
        //
        // Percentage = 26
        // Point = 27
        if (minDistanceUnits == 26)
        {
            // This is a percentage of the price in ticks: for example, 2000 ticks at a minimum
            // distance of 5 gives 2000 * 5 / 100 = 100 ticks. Any units code other than 26 or 27
            // leaves the result at 0.
            result = (priceInTicks.getTicks() * minDistanceValue) / PERCENTS_COUNT;
        }
        else if (minDistanceUnits == 27)
        {
            result = minDistanceValue; // result in ticks
        }

        return result;
    }


    public static boolean isGuaranteedOrderPremiumInPercent(ApiMarketInformationDTO marketInfo)
    {
        return marketInfo.getGuaranteedOrderPremiumUnits() == 2;
    }

    public static String getGuaranteedOrderPremium(ApiMarketInformationDTO marketInfo)
    {
        if (isGuaranteedOrderPremiumInPercent(marketInfo))
            return Double.valueOf(marketInfo.getGuaranteedOrderPremium() * 100).toString();

        return marketInfo.getGuaranteedOrderPremium().toString();
    }
}
