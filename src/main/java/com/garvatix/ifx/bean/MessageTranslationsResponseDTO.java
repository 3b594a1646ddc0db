/*
 * Wraps an array of key/value pairs; the getter returns the same array reference that was set, or
 * null before any set.
 */
package com.garvatix.ifx.bean;

public class MessageTranslationsResponseDTO
{
    private KeyValuePairDTO [] TranslationKeyValuePairs;

    public KeyValuePairDTO[] getTranslationKeyValuePairs()
    {
        return TranslationKeyValuePairs;
    }

    public void setTranslationKeyValuePairs(KeyValuePairDTO [] translationKeyValuePairs)
    {
        this.TranslationKeyValuePairs = translationKeyValuePairs;
    }

}
