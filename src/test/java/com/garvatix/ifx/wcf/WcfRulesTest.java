package com.garvatix.ifx.wcf;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/** How the news service's SOAP replies are read. */
public class WcfRulesTest {

    /** Service times are UTC unless they carry an offset, with or without milliseconds. */
    @Test
    public void serviceTimesKeepTheirOffset() {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals("2024-03-04 09:05:00.250", utc.format(Helper.ConvertFromWebService("2024-03-04T09:05:00.250")));
        assertEquals("2024-03-04 07:05:00.250", utc.format(Helper.ConvertFromWebService("2024-03-04T09:05:00.250+02:00")));
    }
}
