/*
 * Read-only record of one stop/limit order from the history: id, market name, direction, original
 * quantity, price and trigger price, account, type, applicability and status codes, and creation
 * and last-change times.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * A stop/limit order of the order history.
 */
public class ApiStopLimitOrderHistoryDTO implements Serializable {

    private int OrderId;
    private String MarketName;
    private String Direction;
    private double OriginalQuantity;
    private double Price;
    private double TriggerPrice;
    private int TradingAccountId;
    private int TypeId;
    private int OrderApplicabilityId;
    private int StatusId;
    /**
     * Both times are java.util.Date values returned by reference, so a caller changing one alters
     * this record; a Date holds an instant, and the UTC in the name is not enforced by the type.
     */
    private Date CreatedDateTimeUtc;
    private Date LastChangedDateTimeUtc;

    public int getOrderId() {
        return OrderId;
    }

    public String getMarketName() {
        return MarketName;
    }

    public String getDirection() {
        return Direction;
    }

    public double getOriginalQuantity() {
        return OriginalQuantity;
    }

    public double getPrice() {
        return Price;
    }

    public double getTriggerPrice() {
        return TriggerPrice;
    }

    public int getTradingAccountId() {
        return TradingAccountId;
    }

    public int getTypeId() {
        return TypeId;
    }

    public int getOrderApplicabilityId() {
        return OrderApplicabilityId;
    }

    public int getStatusId() {
        return StatusId;
    }

    public Date getCreatedDateTimeUtc() {
        return CreatedDateTimeUtc;
    }

    public Date getLastChangedDateTimeUtc() {
        return LastChangedDateTimeUtc;
    }
}
