/*
 * Holds a decoded headline response. The constructor reads the Status, Context and HEADLINEML
 * children of a SOAP object: the first two through the envelope's typed lookup, and the third
 * through HeadlineMLType, which turns its children into a list of headline items. The index-based
 * getters expose the same three fields in a fixed order 0, 1, 2, so serialization code such as
 * Helper.convertToHeader can walk them.
 */
package com.garvatix.ifx.wcf;

import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

public class HeadlineMLResponse extends AttributeContainer implements KvmSerializable {

    public Status Status;

    public Context Context;

    /**
     * Starts as an empty list, so a response without a HEADLINEML child yields zero headlines
     * rather than null.
     */
    public HeadlineMLType HEADLINEML = new HeadlineMLType();

    public HeadlineMLResponse() {
        super();

    }

    public HeadlineMLResponse(Object input, ExtendedSoapSerializationEnvelope envelope) {
        // A null input leaves every field at its default: Status and Context stay null and
        // HEADLINEML stays empty.
        if (input == null)
            return;
        SoapObject soapObject = (SoapObject) input;
        if (soapObject.hasProperty("Status")) {
            Status = (Status) envelope.get(soapObject.getProperty("Status"), Status.class);
        }
        if (soapObject.hasProperty("Context")) {
            Context = (Context) envelope.get(soapObject.getProperty("Context"), Context.class);
        }
        if (soapObject.hasProperty("HEADLINEML")) {
            Object obj = soapObject.getProperty("HEADLINEML");

            HEADLINEML = new HeadlineMLType(obj, envelope);

        }

    }

    @Override
    public Object getProperty(int index) {
        if (index == 0)
            return Status;

        if (index == 1)
            return Context != null ? Context : SoapPrimitive.NullSkip;

        if (index == 2)
            return HEADLINEML != null ? HEADLINEML : SoapPrimitive.NullSkip;

        return null;
    }

    @Override
    public int getPropertyCount() {
        return 3;
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        if (index == 0) {
            info.type = Status.class;
            info.name = "Status";
            info.namespace = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
        }

        if (index == 1) {
            info.type = Context.class;
            info.name = "Context";
            info.namespace = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
        }

        if (index == 2) {
            // Declared as a vector because HeadlineMLType is a list of items rather than a single
            // object.
            info.type = PropertyInfo.VECTOR_CLASS;
            info.name = "HEADLINEML";
            info.namespace = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
        }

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
