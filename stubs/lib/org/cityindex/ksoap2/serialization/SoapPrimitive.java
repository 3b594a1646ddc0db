// Stands in for the org.cityindex.ksoap2 library (no registry serves it), written from the project's calls.
package org.cityindex.ksoap2.serialization;

/** A text-only element: its qualified name, attributes and text. */
public class SoapPrimitive extends AttributeContainer {

    /** A property value meaning "write no element". */
    public static final Object NullSkip = new Object();
    /** A property value meaning "write the element as nil". */
    public static final Object NullNilElement = new Object();

    private final String namespace;
    private final String name;
    private final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
