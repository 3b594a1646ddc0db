/*
 * Pairs a metric Type with the moment the object was built, and each Type carries a fixed metric
 * name string.
 */
package com.garvatix.ifx.controller;

import java.util.Date;

public class AppMetric {
    private Type type;
    private Date startDate;


    public AppMetric(Type type) {
        this.type = type;
        // The start time is taken once, when the object is built, and has no setter.
        this.startDate = new Date();
    }

    public Type getType() {
        return type;
    }

    public Date getStartDate() {
        return startDate;
    }

    public enum Type {
        LOGIN("Android-Login"),
        DEAL_TIME("Android-DealTime"),
        DEAL_TICKET("Android-DealTicket"),
        CHART("Android-Chart"),
        SEARCH("Android-Search");

        private String metricName;

        public String getMetricName() {
            return metricName;
        }

        Type(String name) {
            metricName = name;
        }

    }
}
