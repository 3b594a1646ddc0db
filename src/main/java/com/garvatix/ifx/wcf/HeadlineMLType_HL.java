/*
 * Extends HL with an optional space attribute read from the incoming container, and reports that
 * attribute after the parent's attributes when attribute info is requested by index.
 */
package com.garvatix.ifx.wcf;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.AttributeInfo;
import org.cityindex.ksoap2.serialization.KvmSerializable;

public class HeadlineMLType_HL extends HL implements KvmSerializable {

    public String space;

    public HeadlineMLType_HL() {
    }

    public HeadlineMLType_HL(Object obj, ExtendedSoapSerializationEnvelope envelope) {
        super(obj, envelope);

        // The parent constructor has already received obj; with no container there is no attribute
        // to read, so space stays null.
        if (obj == null)
            return;
        AttributeContainer container = (AttributeContainer) obj;
        if (container.hasAttribute("space")) {
            Object val = container.getAttribute("space");
            if (val != null) {
                space = val.toString();
            }
        }

    }

    @Override
    public void getAttributeInfo(int index, AttributeInfo attributeInfo) {
        int cnt = super.getAttributeCount();
        // The space attribute sits at the first index after the parent's own attributes: if the
        // parent reports 2, indices 0 and 1 go to the parent and index 2 describes space.
        if (index == cnt) {
            attributeInfo.name = "space";
            attributeInfo.namespace = "";
            // A null space leaves the value unset, so only the name and the empty namespace are
            // filled in.
            if (space != null)
                attributeInfo.setValue(space);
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
