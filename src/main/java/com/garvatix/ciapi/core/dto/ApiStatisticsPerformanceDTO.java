/*
 * Holds one performance metric reading, and every value, the timestamp included, is a string. The
 * SerializedName annotations give the fields capitalized JSON keys. The constructor is the only
 * way to set the values.
 */
package com.garvatix.ciapi.core.dto;

import com.google.gson.annotations.SerializedName;

public class ApiStatisticsPerformanceDTO {

    @SerializedName("TimeStampUTC")
    private String timeStampUTC;

    @SerializedName("MetricName")
    private String metricName;

    @SerializedName("MetricValue")
    private String metricValue;

    @SerializedName("MetricUnit")
    private String metricUnit;

    public ApiStatisticsPerformanceDTO(String timeStampUTC, String metricName, String metricValue, String metricUnit) {
        this.timeStampUTC = timeStampUTC;
        this.metricName = metricName;
        this.metricValue = metricValue;
        this.metricUnit = metricUnit;
    }
}
