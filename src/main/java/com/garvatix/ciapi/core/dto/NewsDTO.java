/*
 * Describes one news item by story id, headline and publish time, with no body text. It is
 * Serializable, and its String and Calendar fields are serializable types; each field stays null
 * until its setter runs.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;
import java.util.Calendar;

public class NewsDTO implements Serializable {
    private String StoryId;
    private String Headline;
    private Calendar PublishDate;

    public String getStoryId() {
        return StoryId;
    }

    public void setStoryId(String storyId) {
        StoryId = storyId;
    }

    public String getHeadline() {
        return Headline;
    }

    public void setHeadline(String headline) {
        Headline = headline;
    }

    public Calendar getPublishDate() {
        return PublishDate;
    }

    public void setPublishDate(Calendar publishDate) {
        PublishDate = publishDate;
    }
}
