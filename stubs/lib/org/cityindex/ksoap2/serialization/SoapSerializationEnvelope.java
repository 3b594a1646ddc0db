// Stands in for the org.cityindex.ksoap2 library (no registry serves it), written from the project's calls.
package org.cityindex.ksoap2.serialization;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.cityindex.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes the body object (a SoapObject or any KvmSerializable) and reads an answer generically:
 * an element with child elements becomes a SoapObject, a text-only one a SoapPrimitive, an empty
 * one an empty SoapObject and an xsi:nil one null. The body root keeps its element name; nested
 * objects are named by their xsi:type, else {xsd}anyType. An xsi:type with a registered Marshal is
 * read by that Marshal. Multi-references (href/id) are neither written nor resolved.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    public boolean implicitTypes;
    private boolean addAdornments = true;
    private Object bodyOut;
    private final Map<Object, Object[]> classToQName = new HashMap<Object, Object[]>();
    private final Map<String, Marshal> qNameToMarshal = new HashMap<String, Marshal>();

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** With adornments the body root gets id="o0" and the encoding's root="1". */
    public void setAddAdornments(boolean addAdornments) {
        this.addAdornments = addAdornments;
    }

    public void setOutputSoapObject(Object bodyOut) {
        this.bodyOut = bodyOut;
    }

    public void addMapping(String namespace, String name, Class clazz) {
        addMapping(namespace, name, clazz, null);
    }

    /**
     * In this stub a mapping without a Marshal only supplies the class's xsi:type when writing;
     * reading never creates an instance of clazz and gives a SoapObject or SoapPrimitive instead,
     * unlike ksoap2, whose envelope builds a mapped KvmSerializable class from a matching
     * xsi:type.
     */
    public void addMapping(String namespace, String name, Class clazz, Marshal marshal) {
        classToQName.put(clazz, new Object[] {namespace, name, null, marshal});
        if (marshal != null) {
            qNameToMarshal.put(namespace + "^^" + name, marshal);
        }
    }

    /** {namespace, name, null, marshal} of the instance's type (of type when instance is null). */
    public Object[] getInfo(Object type, Object instance) {
        if (instance instanceof SoapObject) {
            return new Object[] {((SoapObject) instance).getNamespace(), ((SoapObject) instance).getName(), null, null};
        }
        Object key = instance != null ? instance.getClass() : type;
        Object[] qName = classToQName.get(key);
        if (qName != null) {
            return qName;
        }
        String name = key == String.class ? "string" : key == Integer.class ? "int" : key == Long.class ? "long"
                : key == Boolean.class ? "boolean" : "anyType";
        return new Object[] {xsd, name, null, null};
    }

    @Override
    protected void writeBody(XmlSerializer writer) throws IOException {
        Object[] qName = getInfo(null, bodyOut);
        writer.startTag((String) qName[0], (String) qName[1]);
        if (addAdornments) {
            writer.attribute(null, "id", "o0");
            writer.attribute(enc, "root", "1");
        }
        writeElement(writer, bodyOut, null, qName[3]);
        writer.endTag((String) qName[0], (String) qName[1]);
    }

    /** Writes the content of an element whose start tag is open: nil, else xsi:type (unless implicit) and the value. */
    protected void writeProperty(XmlSerializer writer, Object obj, PropertyInfo type) throws IOException {
        if (obj == null || obj == SoapPrimitive.NullNilElement) {
            writer.attribute(xsi, version >= VER12 ? "nil" : "null", "true");
            return;
        }
        Object[] qName = getInfo(null, obj);
        if (!implicitTypes && qName[0] != null) {
            writer.attribute(xsi, "type", writer.getPrefix((String) qName[0], true) + ":" + qName[1]);
        }
        writeElement(writer, obj, type, qName[3]);
    }

    protected void writeElement(XmlSerializer writer, Object element, PropertyInfo type, Object marshal) throws IOException {
        if (marshal != null) {
            ((Marshal) marshal).writeInstance(writer, element);
        } else if (element instanceof SoapObject) {
            SoapObject object = (SoapObject) element;
            writeAttributes(writer, object);
            for (int i = 0; i < object.getPropertyCount(); i++) {
                PropertyInfo info = new PropertyInfo();
                object.getPropertyInfo(i, info);
                writeChild(writer, info.getValue(), info);
            }
        } else if (element instanceof KvmSerializable) {
            KvmSerializable object = (KvmSerializable) element;
            if (object instanceof AttributeContainer) {
                writeAttributes(writer, (AttributeContainer) object);
            }
            Hashtable properties = new Hashtable();
            for (int i = 0; i < object.getPropertyCount(); i++) {
                PropertyInfo info = new PropertyInfo();
                object.getPropertyInfo(i, properties, info);
                writeChild(writer, object.getProperty(i), info);
            }
            if (object.getInnerText() != null) {
                writer.text(object.getInnerText());
            }
        } else if (element instanceof String || element instanceof Number || element instanceof Boolean) {
            writer.text(element.toString());
        } else {
            throw new RuntimeException("Cannot serialize: " + element);
        }
    }

    private void writeAttributes(XmlSerializer writer, AttributeContainer object) throws IOException {
        for (int i = 0; i < object.getAttributeCount(); i++) {
            AttributeInfo info = new AttributeInfo();
            object.getAttributeInfo(i, info);
            if (info.getValue() != null) {
                writer.attribute(info.namespace, info.name, info.getValue().toString());
            }
        }
    }

    private void writeChild(XmlSerializer writer, Object value, PropertyInfo info) throws IOException {
        if (value == SoapPrimitive.NullSkip) {
            return;
        }
        writer.startTag(info.namespace, info.name);
        writeProperty(writer, value, info);
        writer.endTag(info.namespace, info.name);
    }

    @Override
    protected Object readBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        return read(parser, parser.getNamespace(), parser.getName());
    }

    /** Adds the start tag's attributes to obj and reads the child elements as its properties, up to the end tag. */
    protected void readSerializable(XmlPullParser parser, SoapObject obj) throws IOException, XmlPullParserException {
        for (AttributeInfo attribute : readAttributes(parser)) {
            obj.setAttribute(attribute);
        }
        while (parser.nextTag() != XmlPullParser.END_TAG) {
            readProperty(parser, obj);
        }
    }

    private void readProperty(XmlPullParser parser, SoapObject obj) throws IOException, XmlPullParserException {
        PropertyInfo info = new PropertyInfo();
        info.name = parser.getName();
        info.namespace = parser.getNamespace();
        info.setValue(read(parser, xsd, "anyType"));
        obj.addProperty(info);
    }

    /** Reads the element the parser stands on (named namespace/name unless xsi:type says otherwise), ending on its end tag. */
    private Object read(XmlPullParser parser, String namespace, String name) throws IOException, XmlPullParserException {
        String type = parser.getAttributeValue(xsi, "type");
        if (type != null) {
            int colon = type.indexOf(':');
            namespace = parser.getNamespace(colon < 0 ? "" : type.substring(0, colon));
            name = type.substring(colon + 1);
            Marshal marshal = qNameToMarshal.get(namespace + "^^" + name);
            if (marshal != null) {
                return marshal.readInstance(parser, namespace, name, null);
            }
        }
        if ("true".equals(parser.getAttributeValue(xsi, "nil")) || "true".equals(parser.getAttributeValue(xsi, "null"))) {
            int depth = parser.getDepth();
            while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
                // skips the content of a nil element
            }
            return null;
        }
        List<AttributeInfo> attributes = readAttributes(parser);
        String text = null;
        if (parser.next() == XmlPullParser.TEXT) {
            text = parser.getText();
            parser.next();
        }
        AttributeContainer result;
        if (parser.getEventType() == XmlPullParser.START_TAG) {
            SoapObject object = new SoapObject(namespace, name);
            do {
                readProperty(parser, object);
            } while (parser.nextTag() == XmlPullParser.START_TAG);
            result = object;
        } else {
            result = text != null ? new SoapPrimitive(namespace, name, text) : new SoapObject(namespace, name);
        }
        parser.require(XmlPullParser.END_TAG, null, null);
        for (AttributeInfo attribute : attributes) {
            result.setAttribute(attribute);
        }
        return result;
    }

    private List<AttributeInfo> readAttributes(XmlPullParser parser) {
        List<AttributeInfo> attributes = new ArrayList<AttributeInfo>();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (!xsi.equals(parser.getAttributeNamespace(i))) {
                AttributeInfo attribute = new AttributeInfo();
                attribute.name = parser.getAttributeName(i);
                attribute.namespace = parser.getAttributeNamespace(i);
                attribute.setValue(parser.getAttributeValue(i));
                attributes.add(attribute);
            }
        }
        return attributes;
    }
}
