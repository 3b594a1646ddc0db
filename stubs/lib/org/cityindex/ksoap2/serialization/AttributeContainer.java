// Stands in for the org.cityindex.ksoap2 library (no registry serves it), written from the project's calls.
package org.cityindex.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/** Holds the attributes read from an element; subclasses may report more of their own. */
public class AttributeContainer {

    private final List<AttributeInfo> attributes = new ArrayList<AttributeInfo>();

    public int getAttributeCount() {
        return attributes.size();
    }

    public void getAttributeInfo(int index, AttributeInfo info) {
        AttributeInfo attribute = attributes.get(index);
        info.name = attribute.name;
        info.namespace = attribute.namespace;
        info.setValue(attribute.getValue());
    }

    public void getAttribute(int index, AttributeInfo info) {
        getAttributeInfo(index, info);
    }

    public void setAttribute(AttributeInfo info) {
        attributes.add(info);
    }

    public boolean hasAttribute(String name) {
        return getAttribute(name) != null;
    }

    /** The value of the first attribute with this local name, or null. */
    public Object getAttribute(String name) {
        for (AttributeInfo attribute : attributes) {
            if (name.equals(attribute.name)) {
                return attribute.getValue();
            }
        }
        return null;
    }
}
