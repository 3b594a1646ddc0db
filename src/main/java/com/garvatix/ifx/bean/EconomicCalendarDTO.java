package com.garvatix.ifx.bean;

/**
 * The "data" object of the EconomicCalendar_Link setting.
 */
public class EconomicCalendarDTO {

    private String title;
    private String link;

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }
}
