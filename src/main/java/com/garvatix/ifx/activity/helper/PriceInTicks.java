package com.garvatix.ifx.activity.helper;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;

/**
 * Converts a price to ticks and back, using the market's point factor,
 * bet per value and quantity conversion factor.
 */
public class PriceInTicks
{
    private final double _tscf; // Trailing Stops Conversion Factor
    private final double _price;
    private final double _betPerFactor;
    private double _ticks;
    private double _quantityConversionFactor; // per contract conversion
    final int _pointFactor;

    /**
     * This constructor works out ticks from the price. The private one takes ticks as given, so
     * add and subtract don't convert the price again.
     */
    public PriceInTicks(double price, double quantityConversionFactor,
                        int pointFactor, double betPer, double tscf)
    {
        this(price, quantityConversionFactor, pointFactor, betPer, tscf, 0);

        _ticks = ToTicks();
    }

    private PriceInTicks(double price, double quantityConversionFactor,
                         int pointFactor, double betPer, double tscf, double ticks)
    {
        _quantityConversionFactor = quantityConversionFactor;

        // Non-positive factors fall back to 1, so the divisions below never divide by zero or a
        // negative betPer.
        _tscf = tscf > 0 ? tscf : 1;

        _betPerFactor = betPer > 0 ? betPer : 1;

        // guard against invalid point factor values
        _pointFactor = pointFactor > 0 && pointFactor <= 100 ? pointFactor
                : 100;

        _price = price;

        _ticks = ticks;
    }

    public PriceInTicks(double price, ApiMarketInformationDTO marketInformation)
    {
        // A null betPer becomes 1; the point factor comes from the market's point factor divisor.
        this(price, marketInformation.getQuantityConversionFactor(), marketInformation
                .getPointFactorDivisor(), marketInformation
                .getBetPer() != null ?
                marketInformation
                        .getBetPer() : 1, marketInformation
                .getTrailingStopConversionFactor());

    }

    public double ToPrice()
    {

        // With point factor 100 the mapping is linear, e.g. 50 ticks * betPer 2 * factor 1 = 100.
        if (_pointFactor == 100)
        {

            // direct transition - natural conversion factor
            return _ticks * _betPerFactor * _quantityConversionFactor;

        }
        else if (_price > 0)
        {

            // calculate the number of ticks corresponding to the current
            // price using the betPer values
            // (and the point factor)
            // leave the minor tick unprocessed for later
            final double pointsPerTick = _pointFactor / (_betPerFactor * 100);

            // Whole ticks are split from the remainder, e.g. point factor 50 and betPer 1 give 0.5
            // points per tick, so 3.25 ticks give 6 whole ticks, a minor part of 0.25 and a price
            // of 6.25 times the conversion factor.
            final int noOfTicks = (int) (_ticks / pointsPerTick);

            final double minorTick = _ticks - noOfTicks * pointsPerTick;

            // calculate the point value (full moves / point scale)
            // and multiply by the current betPer
            return (noOfTicks + minorTick * _betPerFactor)
                    * _quantityConversionFactor;

        }

        // invalid price, return 0
        return 0;
    }

    private double ToTicks()
    {
        // A non-positive price gives 0 ticks.
        if (_price <= 0)
        { // invalid price
            return 0;
        }

        if (_pointFactor == 100)
        {

            // ticks are prices
            return _price / _betPerFactor / _quantityConversionFactor;
        }
        else
        {

            // the ticks have been defined against the point factor
            // separate full moves and minor ticks
            final int fullMoves = (int) _price;

            final double minorTicks = _price - fullMoves;

            // Only whole price units are scaled by the point factor, e.g. price 12.5, point factor
            // 10 and both factors 1 give 12 * 0.1 + 0.5 = 1.7 ticks.
            final double ticks = fullMoves / _betPerFactor
                    / _quantityConversionFactor;

            return ticks * (_pointFactor / 100d) + minorTicks
                    / _betPerFactor / _quantityConversionFactor;

        }
    }

    /**
     * Add a Number to ticks and return a new price in ticks
     *
     * @param amount Amount to increment.
     * @return A new PriceInTicks.
     */
    public PriceInTicks add(double amount)
    {
        // The original price is kept and only the ticks move, so the price check in ToPrice still
        // uses the original price.
        return new PriceInTicks(_price, _quantityConversionFactor,
                _pointFactor, _betPerFactor, _tscf, _ticks + amount);
    }

    /**
     * Subtract a Number from ticks and return a new price in ticks
     *
     * @param amount Amount to decrement.
     * @return A new PriceInTicks.
     */
    public PriceInTicks subtract(double amount)
    {
        return new PriceInTicks(_price, _quantityConversionFactor,
                _pointFactor, _betPerFactor, _tscf, _ticks - amount);
    }

    public double getTicks()
    {
        return _ticks;
    }

}
