package com.garvatix.ciapi.core.dto;

/**
 * Asks for the translations of the given keys in one culture.
 */
public class ApiClientApplicationMessageTranslationRequestDTO {

    private int CultureId;
    private String[] InterestedTranslationKeys;

    public void setCultureId(int cultureId) {
        CultureId = cultureId;
    }

    public void setInterestedTranslationKeys(String[] interestedTranslationKeys) {
        InterestedTranslationKeys = interestedTranslationKeys;
    }
}
