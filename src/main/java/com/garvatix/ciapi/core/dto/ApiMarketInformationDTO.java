/*
 * Holds the full trading settings of one market: identity, names, order size limits, stop
 * distances, guaranteed order terms, expiry, flags for what trading is allowed, and codes for news
 * and price display. Nearly every field has only a getter; MarketId and Disabled are the only ones
 * that can be set through methods. Boxed Double fields read as null when unfilled, while primitive
 * fields fall back to 0, 0.0 or false.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Details of one market. Sizes and distances are in the market's own units.
 */
public class ApiMarketInformationDTO implements Serializable {

    private int MarketId;
    private String Name;
    private String MobileShortName;
    private int Weighting;
    /**
     * BetPer is a Double rather than a double, so it is null when unfilled and a caller unboxing
     * it must check first.
     */
    private Double BetPer;
    private boolean CloseOnly;
    private boolean LimitDown;
    private boolean LimitUp;
    private boolean LongPositionOnly;
    private boolean Market24H;
    private String DefaultQuoteLength;
    /**
     * ExpiryUtc is a mutable Calendar returned by reference; changing the returned object changes
     * this market's expiry.
     */
    private Calendar ExpiryUtc;
    private double MinDistance;
    private int MinDistanceUnits;
    /**
     * The guaranteed order min distance and premium are nullable Doubles, while their units fields
     * are ints that default to 0, so a 0 units value does not show that the matching Double is
     * present.
     */
    private Double GuaranteedOrderMinDistance;
    private int GuaranteedOrderMinDistanceUnits;
    private Double GuaranteedOrderPremium;
    private int GuaranteedOrderPremiumUnits;
    private int MarketCurrencyId;
    private String MarketSettingsType;
    private int MarketSettingsTypeId;
    private int MarketTypeId;
    private int MarketUnderlyingTypeId;
    /**
     * The size limits are primitives, so an unfilled size reads as 0.0 and cannot be told apart
     * from a real zero limit.
     */
    private double MaxSize;
    private double MaxLongSize;
    private double MaxShortSize;
    private double WebMinSize;
    private String NewsUnderlyingOverrideCode;
    private String NewsUnderlyingOverrideType;
    private String OptionType;
    /**
     * Defaults to 0, so dividing an int by it unchecked throws ArithmeticException, and dividing a
     * double by it gives Infinity or NaN.
     */
    private int PointFactorDivisor;
    /**
     * PriceDecimalPlaces is a String, not an int, so using it as a count needs parsing, which
     * throws NumberFormatException for null or non-numeric text.
     */
    private String PriceDecimalPlaces;
    /**
     * The conversion factors and StrikePrice are nullable Doubles; a null reaches callers
     * unchanged and throws NullPointerException if unboxed.
     */
    private Double QuantityConversionFactor;
    private Double StrikePrice;
    private Double TrailingStopConversionFactor;
    private String UnderlyingRicCode;
    private boolean AllowGuaranteedOrders;
    private boolean AllowRollover;
    private boolean Disabled;
    private boolean Dma;

    public int getMarketId() {
        return MarketId;
    }

    public void setMarketId(int marketId) {
        MarketId = marketId;
    }

    public String getName() {
        return Name;
    }

    public String getMobileShortName() {
        return MobileShortName;
    }

    public int getWeighting() {
        return Weighting;
    }

    public Double getBetPer() {
        return BetPer;
    }

    public boolean getCloseOnly() {
        return CloseOnly;
    }

    public boolean getLimitDown() {
        return LimitDown;
    }

    public boolean getLimitUp() {
        return LimitUp;
    }

    public boolean getLongPositionOnly() {
        return LongPositionOnly;
    }

    public boolean getMarket24H() {
        return Market24H;
    }

    public String getDefaultQuoteLength() {
        return DefaultQuoteLength;
    }

    public Calendar getExpiryUtc() {
        return ExpiryUtc;
    }

    public double getMinDistance() {
        return MinDistance;
    }

    public int getMinDistanceUnits() {
        return MinDistanceUnits;
    }

    public Double getGuaranteedOrderMinDistance() {
        return GuaranteedOrderMinDistance;
    }

    public int getGuaranteedOrderMinDistanceUnits() {
        return GuaranteedOrderMinDistanceUnits;
    }

    public Double getGuaranteedOrderPremium() {
        return GuaranteedOrderPremium;
    }

    public int getGuaranteedOrderPremiumUnits() {
        return GuaranteedOrderPremiumUnits;
    }

    public int getMarketCurrencyId() {
        return MarketCurrencyId;
    }

    public String getMarketSettingsType() {
        return MarketSettingsType;
    }

    public int getMarketSettingsTypeId() {
        return MarketSettingsTypeId;
    }

    public int getMarketTypeId() {
        return MarketTypeId;
    }

    public int getMarketUnderlyingTypeId() {
        return MarketUnderlyingTypeId;
    }

    public double getMaxSize() {
        return MaxSize;
    }

    public double getMaxLongSize() {
        return MaxLongSize;
    }

    public double getMaxShortSize() {
        return MaxShortSize;
    }

    public double getWebMinSize() {
        return WebMinSize;
    }

    public String getNewsUnderlyingOverrideCode() {
        return NewsUnderlyingOverrideCode;
    }

    public String getNewsUnderlyingOverrideType() {
        return NewsUnderlyingOverrideType;
    }

    public String getOptionType() {
        return OptionType;
    }

    public int getPointFactorDivisor() {
        return PointFactorDivisor;
    }

    public String getPriceDecimalPlaces() {
        return PriceDecimalPlaces;
    }

    public Double getQuantityConversionFactor() {
        return QuantityConversionFactor;
    }

    public Double getStrikePrice() {
        return StrikePrice;
    }

    public Double getTrailingStopConversionFactor() {
        return TrailingStopConversionFactor;
    }

    public String getUnderlyingRicCode() {
        return UnderlyingRicCode;
    }

    public boolean isAllowGuaranteedOrders() {
        return AllowGuaranteedOrders;
    }

    public boolean isAllowRollover() {
        return AllowRollover;
    }

    public boolean isDisabled() {
        return Disabled;
    }

    /**
     * The only flag with a setter, so it can be changed after the object is filled while the other
     * flags stay as they are.
     */
    public void setDisabled(boolean disabled) {
        Disabled = disabled;
    }

    public boolean isDma() {
        return Dma;
    }
}
