/*
 * Extends the alert base type with market name, account, trigger price, trigger time and state,
 * and can build itself from a streamed update. fromUpdateInfo fills both base and own fields,
 * parsing numbers with the wrapper parsers and dates through Common.parseDateFromResponseString.
 * clone and equals cover the combined state, with equals deferring the base fields to the
 * superclass.
 */
package com.garvatix.ciapi.core.dto;

import android.text.TextUtils;

import com.garvatix.ifx.util.Common;
import com.soldanor.ls_client.UpdateInfo;

import java.util.Date;

public class PriceAlertDTO extends AlertDTO {

    private String MarketName;
    private int ClientAccountId;
    private double TriggeredPrice;
    private Date TriggeredDate;
    private String AlertState;

    /**
     * As in the order builder, a null or non-numeric value for any int or double field throws and
     * nothing is returned. NotificationMethod is the only field given a fallback.
     */
    public static PriceAlertDTO fromUpdateInfo(UpdateInfo updateInfo) {
        PriceAlertDTO priceAlertDTO = new PriceAlertDTO();
        priceAlertDTO.setAlertId(Integer.valueOf(updateInfo.getNewValue("AlertId")));
        priceAlertDTO.setMarketId(Integer.valueOf(updateInfo.getNewValue("MarketId")));
        priceAlertDTO.setCriterion(Integer.valueOf(updateInfo.getNewValue("Criterion")));
        priceAlertDTO.setDirection(Integer.valueOf(updateInfo.getNewValue("Direction")));
        priceAlertDTO.setFillRate(Double.valueOf(updateInfo.getNewValue("FillRate")));
        priceAlertDTO.setEmailAddress(updateInfo.getNewValue("EmailAddress"));
        priceAlertDTO.setExpiry(Integer.valueOf(updateInfo.getNewValue("Expiry")));
        priceAlertDTO.setExpiryDate(Common.parseDateFromResponseString(updateInfo.getNewValue("ExpiryDate")));
        priceAlertDTO.setCreateDate(Common.parseDateFromResponseString(updateInfo.getNewValue("CreateDate")));
        priceAlertDTO.setComment(updateInfo.getNewValue("Comment"));
        String notificationMethod = updateInfo.getNewValue("NotificationMethod");
        // TextUtils.isEmpty is true for null and for "", so a missing or blank method becomes 0
        // instead of failing Integer.valueOf; text such as "2" becomes 2.
        if (TextUtils.isEmpty(notificationMethod)) {
            priceAlertDTO.setNotificationMethod(0);
        } else {
            priceAlertDTO.setNotificationMethod(Integer.valueOf(notificationMethod));
        }
        priceAlertDTO.setMarketName(updateInfo.getNewValue("MarketName"));
        priceAlertDTO.setClientAccountId(Integer.valueOf(updateInfo.getNewValue("ClientAccountId")));
        priceAlertDTO.setTriggeredPrice(Double.valueOf(updateInfo.getNewValue("TriggeredPrice")));
        priceAlertDTO.setTriggeredDate(Common.parseDateFromResponseString(updateInfo.getNewValue("TriggeredDate")));
        priceAlertDTO.setAlertState(updateInfo.getNewValue("AlertState"));

        return priceAlertDTO;
    }

    public String getMarketName() {
        return MarketName;
    }

    public void setMarketName(String marketName) {
        MarketName = marketName;
    }

    public int getClientAccountId() {
        return ClientAccountId;
    }

    public void setClientAccountId(int clientAccountId) {
        ClientAccountId = clientAccountId;
    }

    public double getTriggeredPrice() {
        return TriggeredPrice;
    }

    public void setTriggeredPrice(double triggeredPrice) {
        TriggeredPrice = triggeredPrice;
    }

    public Date getTriggeredDate() {
        return TriggeredDate;
    }

    public void setTriggeredDate(Date triggeredDate) {
        TriggeredDate = triggeredDate;
    }

    public String getAlertState() {
        return AlertState;
    }

    public void setAlertState(String alertState) {
        AlertState = alertState;
    }

    @Override
    public PriceAlertDTO clone() throws CloneNotSupportedException {
        return (PriceAlertDTO) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if(o instanceof PriceAlertDTO){
            PriceAlertDTO target = (PriceAlertDTO)o;
            return TextUtils.equals(MarketName, target.getMarketName()) && ClientAccountId == target.getClientAccountId() && TriggeredPrice == target.getTriggeredPrice() && (TriggeredDate == null ? target.getTriggeredDate() == null : TriggeredDate.equals(target.getTriggeredDate())) && TextUtils.equals(AlertState, target.getAlertState())
                && super.equals(o);
        }
        else{
            return false;
        }
    }
}
