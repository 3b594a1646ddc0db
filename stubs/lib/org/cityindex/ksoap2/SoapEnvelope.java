// Stands in for the org.cityindex.ksoap2 library (no registry serves it), written from the project's calls.
package org.cityindex.ksoap2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A SOAP envelope: writes Envelope/Header/Body and parses an answer into headerIn and bodyIn
 * (a SoapFault when the body holds a Fault). What goes inside the body is left to subclasses.
 */
public abstract class SoapEnvelope {

    public static final int VER11 = 110;
    public static final int VER12 = 120;

    public int version;
    protected String env;
    protected String enc;
    public String xsi = "http://www.w3.org/2001/XMLSchema-instance";
    public String xsd = "http://www.w3.org/2001/XMLSchema";

    public Object bodyIn;
    public Element[] headerIn;
    public Element[] headerOut;

    public SoapEnvelope(int version) {
        this.version = version;
        env = version >= VER12 ? "http://www.w3.org/2003/05/soap-envelope" : "http://schemas.xmlsoap.org/soap/envelope/";
        enc = version >= VER12 ? "http://www.w3.org/2003/05/soap-encoding" : "http://schemas.xmlsoap.org/soap/encoding/";
    }

    protected abstract void writeBody(XmlSerializer writer) throws IOException;

    /** Reads the element the parser stands on and leaves the parser on its end tag. */
    protected abstract Object readBody(XmlPullParser parser) throws IOException, XmlPullParserException;

    public void write(XmlSerializer writer) throws IOException {
        writer.setPrefix("i", xsi);
        if (xsd != null) {
            writer.setPrefix("d", xsd);
        }
        writer.setPrefix("c", enc);
        writer.setPrefix("v", env);
        writer.startTag(env, "Envelope");
        if (headerOut != null) {
            writer.startTag(env, "Header");
            for (Element header : headerOut) {
                header.write(writer);
            }
            writer.endTag(env, "Header");
        }
        writer.startTag(env, "Body");
        writeBody(writer);
        writer.endTag(env, "Body");
        writer.endTag(env, "Envelope");
    }

    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, env, "Envelope");
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.START_TAG && env.equals(parser.getNamespace()) && "Header".equals(parser.getName())) {
            List<Element> headers = new ArrayList<Element>();
            for (parser.nextTag(); parser.getEventType() != XmlPullParser.END_TAG; ) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    headers.add(readElement(parser));
                } else {
                    parser.next();
                }
            }
            headerIn = headers.toArray(new Element[headers.size()]);
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, env, "Body");
        bodyIn = null;
        if (parser.nextTag() == XmlPullParser.START_TAG) {
            if (env.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
                bodyIn = new SoapFault(readElement(parser));
                if (parser.getEventType() != XmlPullParser.END_TAG) {
                    parser.nextTag();
                }
            } else {
                bodyIn = readBody(parser);
                parser.nextTag();
            }
        }
        parser.require(XmlPullParser.END_TAG, env, "Body");
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, env, "Envelope");
    }

    /** Reads the element the parser stands on into kdom; the parser is left on the token after it. */
    private static Element readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        Element element = new Element().createElement(parser.getNamespace(), parser.getName());
        element.parse(parser);
        return element;
    }
}
