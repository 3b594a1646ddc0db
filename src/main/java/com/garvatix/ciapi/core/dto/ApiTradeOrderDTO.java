/*
 * Carries one trade order on top of the fields inherited from ApiOrderDTO, adding a parent order
 * id, two UTC timestamps and an amalgamation flag. getPriceDouble turns the inherited price into a
 * double and returns -1 when it can't. clone builds its copy from super.clone() and then gives the
 * copy its own last-changed Calendar.
 */
package com.garvatix.ciapi.core.dto;

import java.util.Calendar;

public class ApiTradeOrderDTO extends ApiOrderDTO implements Cloneable {

    private int ParentOrderId;

    private Calendar LastChangedDateTimeUTC;

    private Calendar ExecutedDateTimeUTC;

    /**
     * Stays false unless setAmalgamated is called.
     */
    private boolean Amalgamated = false;

    public int getParentOrderId() {
        return ParentOrderId;
    }

    public void setParentOrderId(int parentOrderId) {
        ParentOrderId = parentOrderId;
    }

    public Calendar getLastChangedDateTimeUTC() {
        return LastChangedDateTimeUTC;
    }

    public void setLastChangedDateTimeUTC(Calendar lastChangedDateTimeUTC) {
        LastChangedDateTimeUTC = lastChangedDateTimeUTC;
    }

    public Calendar getExecutedDateTimeUTC() {
        return ExecutedDateTimeUTC;
    }

    public void setExecutedDateTimeUTC(Calendar executedDateTimeUTC) {
        ExecutedDateTimeUTC = executedDateTimeUTC;
    }

    public boolean isAmalgamated() {
        return Amalgamated;
    }

    public void setAmalgamated(boolean amalgamated) {
        Amalgamated = amalgamated;
    }

    /**
     * Converts getPrice() with Double.valueOf, and any exception in that conversion is swallowed,
     * so the result stays at -1. A caller therefore can't tell a failed conversion from a price
     * that really is -1.
     */
    public double getPriceDouble(){
        double val =-1;
        try{
            val = Double.valueOf(getPrice());
        }catch(Exception e){
            //ignore
        }
        return val;
    }


    /**
     * The copy starts from super.clone(), and then LastChangedDateTimeUTC is replaced with a
     * cloned Calendar, or null when it is null. Changing the clone's last-changed time then leaves
     * this object's time as it was.
     */
    @Override
    public ApiTradeOrderDTO clone() throws CloneNotSupportedException {
        ApiTradeOrderDTO clone = (ApiTradeOrderDTO) super.clone();

        // Now, also clone the members
        clone.setLastChangedDateTimeUTC(LastChangedDateTimeUTC == null? null : (Calendar)LastChangedDateTimeUTC.clone());

        return clone;
    }
}
