/*
 * Lets the envelope read and write values typed guid in the envelope's xsd namespace as
 * java.util.UUID. register ties that type to this marshal, and the read and write methods convert
 * between the text form and the object.
 */
package com.garvatix.ifx.wcf;

import java.io.IOException;
import java.util.UUID;

import org.cityindex.ksoap2.serialization.Marshal;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Marshal for UUID GUID handling
 *
 */
public class MarshalGuid implements Marshal {

    @Override
    public void writeInstance(XmlSerializer xmlSerializer, Object instance) throws IOException {
        // Writes the hyphenated text form that UUID.toString produces.
        xmlSerializer.text(instance.toString());
    }

    @Override
    public void register(SoapSerializationEnvelope cm) {
        cm.addMapping(cm.xsd, "guid", UUID.class, this);
    }

    @Override
    public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected) throws IOException, XmlPullParserException {
        // Malformed text makes UUID.fromString throw IllegalArgumentException, which reaches the
        // caller.
        return UUID.fromString(parser.nextText());
    }
}
