package com.garvatix.ciapi.core.dto;

/**
 * One row of the account figures editor: a field id with its caption, description and the value
 * shown for it.
 */
public class CFOItemDTO {

    private final String name;
    private final String description;
    private final int id;
    private CharSequence value;

    public CFOItemDTO(String name, String description, int id, String value) {
        this.name = name;
        this.description = description;
        this.id = id;
        this.value = value;
    }

    /**
     * A placeholder row (section header) with no field behind it.
     */
    public static CFOItemDTO emptyItem() {
        return new CFOItemDTO("", "", -1, "");
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public CharSequence getValue() {
        return value;
    }

    public void setValue(CharSequence value) {
        this.value = value;
    }
}
