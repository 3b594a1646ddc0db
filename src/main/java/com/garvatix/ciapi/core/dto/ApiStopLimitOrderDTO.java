/*
 * Extends the base order with stop and limit data: a guaranteed flag, trigger price, trailing
 * distance, expiry, applicability, parent order id and last-change time. The trailing distance is
 * stored as a string and converted on both set and get, so values at or below 0.00001 read back as
 * 0.0. clone relies on Object.clone and gives a shallow copy.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class ApiStopLimitOrderDTO extends ApiOrderDTO implements Serializable, Cloneable {
    private boolean Guaranteed;
    private double TriggerPrice;
    private String TrailingDistance;
    private Date ExpiryDateTimeUTC;
    private String Applicability;
    private String ParentOrderId;
    private Calendar LastChangedDateTimeUTC;

    public boolean isGuaranteed() {
        return Guaranteed;
    }

    public void setGuaranteed(boolean guaranteed) {
        Guaranteed = guaranteed;
    }

    public void setTriggerPrice(double triggerPrice) {
        TriggerPrice = triggerPrice;
    }

    public double getTriggerPrice() {
        return TriggerPrice;
    }

    public void setTrailingDistance(double trailingDistance) {
        // Distances that are effectively zero are stored as null
        TrailingDistance = (trailingDistance > 0.00001) ? trailingDistance + "" : null;
    }

    /**
     * Parsing a null field throws, and the catch turns that into 0.0. Example:
     * setTrailingDistance(0.5) stores "0.5", which reads back as 0.5.
     */
    public double getTrailingDistance() {
        try {
            return Double.parseDouble(this.TrailingDistance);
        } catch (Exception e) {
            return 0.0;
        }
    }

    public Date getExpiryDateTimeUTC() { return ExpiryDateTimeUTC; }

    public void setExpiryDateTimeUTC(Date expiryDateTimeUTC) {
        ExpiryDateTimeUTC = expiryDateTimeUTC;
    }

    public String getApplicability() {
        return Applicability;
    }

    public void setApplicability(String applicability) {
        Applicability = applicability;
    }

    public String getParentOrderId() {
        return ParentOrderId;
    }

    public void setParentOrderId(String parentOrderId) {
        ParentOrderId = parentOrderId;
    }

    public Calendar getLastChangedDateTimeUTC() {
        return LastChangedDateTimeUTC;
    }

    public void setLastChangedDateTimeUTC(Calendar lastChangedDateTimeUTC) {
        LastChangedDateTimeUTC = lastChangedDateTimeUTC;
    }

    /**
     * The copy shares the same Date and Calendar objects with the original, so a change to one of
     * them shows through both copies.
     */
    @Override
    public ApiStopLimitOrderDTO clone() throws CloneNotSupportedException {
        return (ApiStopLimitOrderDTO) super.clone();
    }
}
