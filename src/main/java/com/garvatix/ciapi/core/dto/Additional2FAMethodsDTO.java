/*
 * Holds one contact entry, made of a contact id, a category id and a string value, as a
 * Serializable bean with plain getters and setters.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

public class Additional2FAMethodsDTO implements Serializable{
    private int ContactId;
    private int ContactCategoryId;
    private String Value;

    /**
     * Sets nothing, so ContactId and ContactCategoryId start at 0 and Value at null.
     */
    public Additional2FAMethodsDTO() {
    }

    public int getContactId() {
        return ContactId;
    }

    public void setContactId(int newContactId) {
        ContactId = newContactId;
    }

    public int getContactCategoryId() {
        return ContactCategoryId;
    }

    public void setContactCategoryId(int newContactCategoryId) {
        ContactCategoryId = newContactCategoryId;
    }

    public String getValue() {
        return Value;
    }

    public void setValue(String newValue) {
        Value = newValue;
    }
}
