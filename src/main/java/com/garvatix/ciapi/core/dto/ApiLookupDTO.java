package com.garvatix.ciapi.core.dto;

/**
 * One entry of a lookup table.
 */
public class ApiLookupDTO {

    private int Id;
    private String TranslationText;

    public int getId() {
        return Id;
    }

    public String getTranslationText() {
        return TranslationText;
    }
}
