package com.garvatix.ifx.view.expandableRecyclerView;

import java.util.List;

/**
 * Interface that defines a class as a <i>Parent</i> with children of some generic type.
 * A parent has an id and a list of children that are associated with it.
 *
 * @param <C> The type of children in the list of children
 */
public interface Parent<C> {

    /**
     * Gets the identifier for this Parent.
     *
     * @return The id of the parent
     */
    public int getId();

    /**
     * Returns the list of children of type <C> that are associated with this parent.
     *
     * @return The list of children of type <C>
     */
    public List<C> getChildList();

    /**
     * Reports whether this parent starts out expanded. Implementations decide this, and nothing
     * here enforces it.
     */
    boolean isInitiallyExpanded();

}
