/*
 * Extends Constraint with an optional class attribute. The constructor lets the parent read the
 * same object first, then copies the attribute's text into _class, and getAttributeInfo describes
 * that attribute at the first index after the parent's attributes.
 */
package com.garvatix.ifx.wcf;

import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.AttributeInfo;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;

class MetaDataConstraint extends Constraint implements KvmSerializable {

    /**
     * Named _class because class is a reserved word in Java; it holds the class attribute's text,
     * or null when the attribute is absent.
     */
    public String _class;

    public MetaDataConstraint() {
    }

    public MetaDataConstraint(Object obj, ExtendedSoapSerializationEnvelope envelope) {
        super(obj, envelope);

        // Without input there is nothing to read, so _class stays null.
        if (obj == null)
            return;
        AttributeContainer container = (AttributeContainer) obj;
        if (container.hasAttribute("class")) {
            Object val = container.getAttribute("class");
            if (val != null) {
                _class = val.toString();
            }
        }

    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        super.getPropertyInfo(index, properties, info);
    }

    @Override
    public void getAttributeInfo(int index, AttributeInfo attributeInfo) {
        int cnt = super.getAttributeCount();
        // With a parent count of 3, indices 0 to 2 are passed to the parent and index 3 describes
        // class; its value is filled in only when _class is non-null.
        if (index == cnt) {
            attributeInfo.name = "class";
            attributeInfo.namespace = "";
            if (_class != null)
                attributeInfo.setValue(_class);
        }
        if (index < cnt)
            super.getAttributeInfo(index, attributeInfo);
    }

    @Override
    public void getAttribute(int index, AttributeInfo attributeInfo) {

    }

    @Override
    public int getAttributeCount() {
        return 1;
    }

    @Override
    public String getInnerText() {
        return null;
    }

    @Override
    public void setAttribute(AttributeInfo attributeInfo) {

    }

    @Override
    public void setInnerText(String text) {

    }

    @Override
    public void setProperty(int index, Object value) {

    }

}
