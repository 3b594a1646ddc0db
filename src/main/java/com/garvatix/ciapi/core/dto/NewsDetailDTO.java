/*
 * Holds a news story body as one string, null until set.
 */
package com.garvatix.ciapi.core.dto;

public class NewsDetailDTO {
    private String Story;

    public String getStory() {
        return Story;
    }

    public void setStory(String story) {
        Story = story;
    }
}
