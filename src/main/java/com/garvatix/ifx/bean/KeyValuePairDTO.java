/*
 * Holds one string key and one string value, both null until set.
 */
package com.garvatix.ifx.bean;

public class KeyValuePairDTO
{
    private String Key;
    private String Value;

    public String getKey()
    {
        return Key;
    }

    public void setKey(String key)
    {
        Key = key;
    }

    public String getValue()
    {
        return Value;
    }

    public void setValue(String value)
    {
        Value = value;
    }
}
