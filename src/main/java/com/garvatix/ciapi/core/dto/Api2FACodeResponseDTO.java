/*
 * Wraps the single Calendar that ServiceMethods.Send2FAVerificationCode returns; the getter hands
 * back that same Calendar object, not a copy.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;
import java.util.Calendar;

public class Api2FACodeResponseDTO implements Serializable {
    private Calendar ScheduledUTC;

    public Calendar getScheduledUTC() {
        return ScheduledUTC;
    }

    public void setScheduledUTC(Calendar scheduledUTC) {
        this.ScheduledUTC = scheduledUTC;
    }
}
