package com.garvatix.ifx.adapter;

/**
 * This class should be used to represent one of possible change source field that will be displayed to user
 */
public final class ChangeField {

    private final int mId;

    public ChangeField(int id) {
        this.mId = id;
    }

    public final int id() {
        return mId;
    }

    /**
     * Equal when the ids match. Against any other type, this falls back to identity.
     */
    @Override
    public boolean equals(final Object o) {
        return o instanceof ChangeField ? ((ChangeField) o).id() == id() : super.equals(o);
    }
}
