/*
 * Holds one client message: an id, a priority, a headline, a message body, a mandatory flag and an
 * image URI. It is a plain mutable bean and does no validation.
 */
package com.garvatix.ciapi.core.dto;

public class ClientMessageDTO {

    private int Id;

    /**
     * Stored as given; nothing in this class orders or compares messages by it.
     */
    private int Priority;

    private String Headline;

    private String Message;

    private boolean IsMandatory;

    private String ImageUri;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public int getPriority() {
        return Priority;
    }

    public void setPriority(int priority) {
        Priority = priority;
    }

    public String getHeadline() {
        return Headline;
    }

    public void setHeadline(String headline) {
        Headline = headline;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    /**
     * The getter takes the form isIsMandatory because the field itself is named IsMandatory, so
     * bean-based tools see a property named isMandatory.
     */
    public boolean isIsMandatory() {
        return IsMandatory;
    }

    public void setIsMandatory(boolean isMandatory) {
        IsMandatory = isMandatory;
    }

    public String getImageUri() {
        return ImageUri;
    }

    public void setImageUri(String imageUri) {
        ImageUri = imageUri;
    }
}
