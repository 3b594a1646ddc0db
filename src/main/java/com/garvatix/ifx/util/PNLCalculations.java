/*
 * Computes profit and loss for trading positions, and converts between money amounts, point
 * distances and prices for stop and limit orders. Each calculation reads its scaling factors from
 * a market information object: bet-per, quantity conversion, point factor divisor and
 * trailing-stop conversion. Position P&L works in points per unit through toPt and
 * calculateSpreadPt, then multiplies by quantity; an amalgamated position is summed recursively
 * over its parts. The stop/limit helpers choose their sign from the order type and the trade
 * direction, and every method is static and keeps no state.
 */
package com.garvatix.ifx.util;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;

public class PNLCalculations {

    /**
     * The value string is what setupDirection compares against; it compares only with the BUY
     * value, so the NONE value is never produced by that parsing.
     */
    public enum Direction {
        BUY("buy"), SELL("sell"), NONE("");

        private String value = "";

        public String getValue() {
            return value;
        }

        Direction(String aValue) {
            value = aValue;
        }
    }

    /**
     * setupStopLimitType yields only STOP or LIMIT, so NONE reaches the point methods only when a
     * caller passes it, and then it falls to the +1 sign branch.
     */
    public enum StopLimitType {
        STOP("Stop"), LIMIT("Limit"), NONE("");

        private String value = "";

        public String getValue() {
            return value;
        }

        StopLimitType(String aValue) {
            value = aValue;
        }
    }

    /**
     * Returns P&L value for the position
     *
     * @param position the position, possibly an amalgamation of several positions
     * @param marketInfo market information of the position's market
     * @return P&L
     */
    public static double calculatePnLForPosition(OpenPositionsAdapterDTO position, ApiMarketInformationDTO marketInfo) {
        // An amalgamated position adds up the P&L of its child positions, recursing into any
        // nested amalgamations; an empty list gives 0.
        if (position instanceof OpenPositionsAdapterAmalgamatedDTO) {
            double pnl = 0;
            for (OpenPositionsAdapterDTO dto : ((OpenPositionsAdapterAmalgamatedDTO) position).getPositionsList()) {
                pnl += calculatePnLForPosition(dto, marketInfo);
            }
            return pnl;
        } else {
            // Gets the points gained per unit, then scales by the quantity; for example, 5 points
            // on a quantity of 2 gives 10.
            double spreadPt = computePnlPt(position, marketInfo, marketInfo.getPointFactorDivisor());
            return spreadPt * position.getQuantity();
        }
    }

    private static double computePnlPt(final OpenPositionsAdapterDTO position, final ApiMarketInformationDTO marketInfo,
            final int pointFactorDivisor) {
        // A missing bet-per counts as 1, but a missing quantity conversion factor counts as 0, and
        // the check below then makes the whole position worth 0.
        final double betPer = marketInfo.getBetPer() != null ? marketInfo.getBetPer() : 1.0;
        final double qCF = marketInfo.getQuantityConversionFactor() != null ? marketInfo.getQuantityConversionFactor()
                : 0.0;
        // Returning early here also keeps calculateSpreadPt from dividing by a zero
        // betPer*quantityMultiplier product.
        if (qCF == 0.0) {
            return 0.0;
        }

        // For a buy, profit is the current price minus the entry price; any other direction string
        // is treated as a sell and reversed. With divisor 100, current 105 and entry 100 give +5
        // for a buy and -5 for a sell.
        if (setupDirection(position.getDirection()) == Direction.BUY) {
            return calculateSpreadPt(position.getCurrentPrice(), position.getPriceDouble(), betPer, qCF, pointFactorDivisor);
        } else {
            return calculateSpreadPt(position.getPriceDouble(), position.getCurrentPrice(), betPer, qCF, pointFactorDivisor);
        }

    }

    private static double calculateSpreadPt(final double openPrice, final double closePrice, final double betPer,
            final double quantityMultiplier, final int pointFactorDivisor) {
        // Both prices go through the same toPt scaling before subtracting, so only their integer
        // parts are rescaled and the fractional parts are compared directly.
        final double spreadPt = toPt(openPrice, pointFactorDivisor) - toPt(closePrice, pointFactorDivisor);
        return spreadPt / (betPer * quantityMultiplier);
    }

    /**
     * Unlike computePnlPt, a missing quantity conversion factor defaults to 1.0 here, so a result
     * is always computed. Any direction other than SELL, NONE included, is handled like a buy:
     * price minus openPrice.
     */
    public static double calculatePNLFromStopLimitPrice(ApiMarketInformationDTO marketInformation, Direction direction, double price,
            double openPrice, double quantity) {
        final double betPer = marketInformation.getBetPer() != null ? marketInformation.getBetPer() : 1.0;
        final double qCF = marketInformation.getQuantityConversionFactor() != null ? marketInformation
                .getQuantityConversionFactor() : 1.0;
        final int pointFactorDivisor = marketInformation.getPointFactorDivisor();

        final double dealPriceSpreadPt;
        if (direction == Direction.SELL) {
            dealPriceSpreadPt = calculateSpreadPt(openPrice, price, betPer, qCF, pointFactorDivisor);
        } else {
            dealPriceSpreadPt = calculateSpreadPt(price, openPrice, betPer, qCF, pointFactorDivisor);
        }

        return dealPriceSpreadPt * quantity;
    }

    public static double calculatePointsFromPnl(double aPnL, double aSize, ApiMarketInformationDTO aMarketInfo,
            StopLimitType type, Direction direction) {
        // The two factors multiply to +1 for limits and -1 for stops on BUY or SELL; for example,
        // PnL 50, size 10 and both factors 1 give +5 for a limit and -5 for a stop.
        int oDirectionKoef = direction == Direction.BUY ? -1 : 1;
        int oStopKoef = (type == StopLimitType.LIMIT && direction == Direction.BUY)
                || (type == StopLimitType.STOP && direction == Direction.SELL) ? -1 : 1;
        double qCF = aMarketInfo.getQuantityConversionFactor() != null ? aMarketInfo.getQuantityConversionFactor() : 0;
        double tsCF = aMarketInfo.getTrailingStopConversionFactor();
        // A zero or missing quantity factor, or a zero size, returns 0 instead of producing a zero
        // or infinite point value.
        return (qCF != 0 && aSize != 0) ? oStopKoef * oDirectionKoef * (aPnL / aSize * qCF / tsCF) : 0;
    }

    public static double calculatePointsFromPrice(double aSellPrice, double aBuyPrice, ApiMarketInformationDTO aMarketInfo,
            StopLimitType type, Direction direction) {
        // The sign rule here is the mirror of the other two point methods: LIMIT with SELL or STOP
        // with BUY gives -1.
        int oStopKoef = (type == StopLimitType.LIMIT && direction == Direction.SELL)
                || (type == StopLimitType.STOP && direction == Direction.BUY) ? -1 : 1;

        int pF = aMarketInfo.getPointFactorDivisor();

        if (pF == 0) {
            return 0;
        }

        double bP = aMarketInfo.getBetPer() != null ? aMarketInfo.getBetPer() : 1;
        double tsCF = aMarketInfo.getTrailingStopConversionFactor();

        // Each price keeps its integer part while its fractional part is scaled by 100/pF; the
        // difference is then scaled back by pF/100. With pF 100, bP 1 and tsCF 1, sell 105.5 and
        // buy 100.5 give 5 times the sign.
        double pt = ((int) aSellPrice + (aSellPrice - ((int) aSellPrice)) * 100 / pF - ((int) aBuyPrice + (aBuyPrice - ((int) aBuyPrice))
                * 100 / pF)) * oStopKoef / 100 * pF / bP / tsCF;

        return pt;
    }

    public static double calculatePriceFromPoints(double aPrice, double aPoints, ApiMarketInformationDTO aMarketInfo,
            StopLimitType type, Direction direction) {
        int pF = aMarketInfo.getPointFactorDivisor();

        if (pF == 0) {
            return 0;
        }

        double bP = aMarketInfo.getBetPer() != null ? aMarketInfo.getBetPer() : 1;
        double tsCF = aMarketInfo.getTrailingStopConversionFactor();

        int oStopKoef = (type == StopLimitType.LIMIT && direction == Direction.BUY)
                || (type == StopLimitType.STOP && direction == Direction.SELL) ? -1 : 1;

        // The price moves into a scale where the fraction is multiplied by 100/pF, and the points,
        // converted by bP and tsCF, are subtracted with the sign. With pF 100, price 100.5 and 5
        // points, a BUY LIMIT (sign -1) gives 105.5 and a BUY STOP gives 95.5.
        double newPrice = (int) aPrice + ((aPrice - (int) aPrice) * 100 / pF - oStopKoef * aPoints * bP * tsCF * 100 / pF);

        // Converts back by scaling the fractional part by pF/100 again, which undoes the scaling
        // applied on the line above.
        return ((int) newPrice + (newPrice - ((int) newPrice)) * pF / 100);

    }

    // scales the integer part by the point factor divisor and keeps the decimal part
    private static double toPt(double n, int factorDivisor) {
        // For example, n 1.2345 with divisor 10000 gives 10000*1/100.0 + 0.2345 = 100.2345; with
        // divisor 100 the value is unchanged.
        int intPart = (int) n;
        double decPart = n - intPart;
        return factorDivisor * intPart / 100.0 + decPart;
    }

    public static Direction setupDirection(String value) {
        // The match is case-sensitive; every string other than the BUY value, the empty one
        // included, maps to SELL, and a null value throws NullPointerException.
        return value.equals(Direction.BUY.getValue()) ? Direction.BUY : Direction.SELL;
    }

    public static Direction setupOppositeDirection(String value) {
        // Same matching as setupDirection with the results swapped, so any non-buy string yields
        // BUY.
        return value.equals(Direction.BUY.getValue()) ? Direction.SELL : Direction.BUY;
    }

    public static StopLimitType setupStopLimitType(boolean isStop) {
        return isStop ? StopLimitType.STOP : StopLimitType.LIMIT;
    }
}
