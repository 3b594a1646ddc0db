/*
 * Represents the HEADLINEML element as a list of HeadlineMLType_HL items. The constructor converts
 * each child of a SOAP object into one item, and the serialization getters report one property per
 * list entry, each named HL.
 */
package com.garvatix.ifx.wcf;

import java.util.Hashtable;
import java.util.Vector;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

@SuppressWarnings("serial")
public class HeadlineMLType extends Vector<HeadlineMLType_HL> implements KvmSerializable {

    HeadlineMLType() {
    }

    HeadlineMLType(Object input, ExtendedSoapSerializationEnvelope envelope) {
        if (input == null)
            return;
        SoapObject soap = (SoapObject) input;
        int cnt = soap.getPropertyCount();
        // Child order is kept, so the list follows the order of the usable children. A child that
        // is null or is not an AttributeContainer is skipped, so three children of which one is
        // not an AttributeContainer yield two entries.
        for (int i = 0; i < cnt; i++) {
            Object obj = soap.getProperty(i);
            if (obj == null || !(obj instanceof AttributeContainer))
                continue;
            HeadlineMLType_HL item = (HeadlineMLType_HL) envelope.get((AttributeContainer) soap.getProperty(i),
                            HeadlineMLType_HL.class);
            add(item);
        }
    }

    @Override
    public Object getProperty(int index) {
        // A null entry is reported as NullNilElement, which Helper.convertToHeader leaves out; an
        // index outside 0 to size()-1 throws from get.
        return this.get(index) != null ? this.get(index) : SoapPrimitive.NullNilElement;
    }

    @Override
    public int getPropertyCount() {
        return this.size();
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        // Every index gets the same name, type and namespace, since all entries are of one kind.
        info.name = "HL";
        info.type = HeadlineMLType_HL.class;
        info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
    }

    @Override
    public String getInnerText() {
        return null;
    }

    @Override
    public void setInnerText(String text) {

    }

    @Override
    public void setProperty(int index, Object value) {
    }

}
