// Stands in for the org.cityindex.ksoap2 library (no registry serves it), written from the project's calls.
package org.cityindex.ksoap2.serialization;

import java.util.Hashtable;

/** An object the envelope writes as an element: its properties in index order, then its inner text. */
public interface KvmSerializable {

    Object getProperty(int index);

    int getPropertyCount();

    void setProperty(int index, Object value);

    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);

    String getInnerText();

    void setInnerText(String text);
}
