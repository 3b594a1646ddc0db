/*
 * Static utilities shared by the service classes: a reverse map lookup, recursive conversion of an
 * object graph into a SOAP header element, lookup of a non-empty inbound header, and parsing and
 * formatting of dates in UTC.
 */
package com.garvatix.ifx.wcf;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapPrimitive;
import org.cityindex.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.kdom.Element;

public class Helper {

    /**
     * Scans entries in the map's iteration order and returns the first key whose value equals the
     * given one, or null when none does; value must be non-null because equals is called on it.
     */
    static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Builds an element with the given namespace and name. A KvmSerializable gets one child
     * element per property, named by its PropertyInfo and built by recursion, and any other value
     * becomes a text child. For example, a String passed with the name To yields a To element
     * holding that string as text.
     */
    static Element convertToHeader(Object kvmSerializable, String namespace, String name) {
        Element element = new Element().createElement(namespace, name);

        // A null value still produces the bare element, so the header is emitted with no content.
        if (kvmSerializable == null)
            return element;

        if (kvmSerializable instanceof KvmSerializable) {

            KvmSerializable s;

            s = (KvmSerializable) kvmSerializable;

            for (int i = 0; i < s.getPropertyCount(); i++) {
                PropertyInfo propertyInfo = new PropertyInfo();
                s.getPropertyInfo(i, new Hashtable<Object, Object>(), propertyInfo);

                Object oo = s.getProperty(i);

                // Null, NullSkip and NullNilElement properties produce no child element at all.
                if (oo != null && oo != SoapPrimitive.NullSkip && oo != SoapPrimitive.NullNilElement) {

                    propertyInfo.setValue(oo);
                    element.addChild(
                                    org.kxml2.kdom.Node.ELEMENT,
                                    Helper.convertToHeader(
                                                    propertyInfo.getValue(),
                                                    propertyInfo.getNamespace(),
                                                    propertyInfo.getName()));
                }
            }
        } else {
            if (kvmSerializable != SoapPrimitive.NullSkip && kvmSerializable != SoapPrimitive.NullNilElement) {
                String text = kvmSerializable.toString();

                if (kvmSerializable instanceof Date) {
                    // Dates are written as the date only, in UTC, so the time of day is dropped.
                    text = Helper.getDateFormat().format((Date) kvmSerializable);
                }

                element.addChild(Element.TEXT, text);
            }
        }

        return element;
    }

    static Element findOutHeader(String headerName, SoapSerializationEnvelope envelope) {
        if (envelope.headerIn == null)
            return null;

        // Returns the first inbound header with a matching name that has at least one child; an
        // empty header with the same name is passed over and the search continues.
        for (int i = 0; i < envelope.headerIn.length; i++) {
            Element header = envelope.headerIn[i];
            if (header.getName().equals(headerName))
                if (header.getChildCount() > 0)
                    return header;
        }

        return null;
    }

    /**
     * Tries each pattern in turn and returns the first successful parse. It returns null when none
     * parses, including for null input, whose exception is caught.
     */
    static Date ConvertFromWebService(String input) {
        // The order matters because parse may stop before the end of the text, so a shorter
        // pattern tried first would accept a longer input and drop its time or offset. An input
        // with milliseconds but no offset fails the first pattern and is read by the second.
        String[] formats = {
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSS",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm",
                "yyyy-MM-dd"
        };

        for (String fmt : formats) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(fmt, Locale.US);
                // Patterns without an offset are read as UTC.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return format.parse(input);
            } catch (Exception pe) {
                // try the next format
            }
        }
        return null;
    }

    static SimpleDateFormat getDateTimeFormat() {
        // A new formatter is made on every call, because SimpleDateFormat keeps mutable state and
        // is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static SimpleDateFormat getDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
