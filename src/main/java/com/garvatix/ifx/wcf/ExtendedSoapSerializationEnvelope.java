/*
 * Extends the ksoap2 serialization envelope to map SOAP elements to this package's classes and
 * back. A static table keys each class by its namespace and element name joined with "^^". On
 * reading, get uses the table to choose the class whose (Object, envelope) constructor builds the
 * object. On writing, writeProperty looks up the key for an object's class to emit an xsi:type
 * attribute. GetHeader, GetSoapObject and GetExceptionDetail turn kDOM header or fault elements
 * into values that get can convert; reading failures are printed and returned as null rather than
 * thrown.
 */
package com.garvatix.ifx.wcf;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Vector;

import org.cityindex.ksoap2.serialization.MarshalFloat;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.cityindex.ksoap2.serialization.SoapPrimitive;
import org.cityindex.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

@SuppressWarnings({"unchecked" })
public class ExtendedSoapSerializationEnvelope extends SoapSerializationEnvelope {

    private static final String TYPE_LABEL = "type";
    // Some classes appear twice: once under their namespace, and once with an empty string before
    // "^^". This lets get match an element whose namespace is the empty string. Because of these
    // duplicates, a reverse lookup by class can find either key.
    static final java.util.HashMap<String, Class> classNames;

    static {
        classNames = new HashMap<String, Class>();

        classNames.put("http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter" + "^^" + "Filter", Filter.class);
        classNames.put("^^" + "Filter", Filter.class);
        classNames.put("http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter" + "^^" + "FilterOperator", FilterOperator.class);
        classNames.put("^^" + "FilterOperator", FilterOperator.class);
        classNames.put("http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter" + "^^" + "Constraint", Constraint.class);
        classNames.put("^^" + "Constraint", Constraint.class);
        classNames.put("http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter" + "^^" + "Value", Value.class);
        classNames.put("^^" + "Value", Value.class);
        classNames.put("http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter" + "^^" + "ConstraintOperator", ConstraintOperator.class);
        classNames.put("^^" + "ConstraintOperator", ConstraintOperator.class);
        classNames.put("http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter" + "^^" + "MetaDataConstraint", MetaDataConstraint.class);
        classNames.put("^^" + "MetaDataConstraint", MetaDataConstraint.class);
        classNames.put("http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter" + "^^" + "FreeTextConstraint", FreeTextConstraint.class);
        classNames.put("http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml" + "^^" + "HeadlineMLType_HL", HeadlineMLType_HL.class);
        classNames.put("http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml" + "^^" + "HL", HL.class);
        classNames.put("http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1" + "^^" + "NewsRequest", NewsRequest.class);
        classNames.put("http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1" + "^^" + "HeadlineMLResponse", HeadlineMLResponse.class);
        classNames.put("http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1" + "^^" + "Context", Context.class);
        classNames.put("http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1" + "^^" + "Status", Status.class);
        classNames.put("http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1" + "^^" + "RetrieveHeadlineML_Request_1", RetrieveHeadlineML_Request_1.class);
        classNames.put("http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1" + "^^" + "RetrieveHeadlineML_Response_1", RetrieveHeadlineML_Response_1.class);
        classNames.put("http://www.reuters.com/ns/2006/05/01/webservices/rkd/Faults_1" + "^^" + "ClientErrorReference", ClientErrorReference.class);
        classNames.put("http://www.reuters.com/ns/2006/05/01/webservices/rkd/Common_1" + "^^" + "AuthorizationType", AuthorizationType.class);
        classNames.put("http://www.reuters.com/ns/2008/03/01/webservices/rkd/Cache_1" + "^^" + "NoData", NoData.class);
        classNames.put("http://www.reuters.com/ns/2008/03/01/webservices/rkd/Cache_1" + "^^" + "CacheRequest", CacheRequest.class);
        classNames.put("http://www.reuters.com/ns/2008/03/01/webservices/rkd/Cache_1" + "^^" + "PassThroughCacheRequest", PassThroughCacheRequest.class);
        classNames.put("http://www.reuters.com/ns/2008/03/01/webservices/rkd/Cache_1" + "^^" + "CacheResponse", CacheResponse.class);
        classNames.put("http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml" + "^^" + "HeadlineMLType", HeadlineMLType.class);
        classNames.put("http://www.reuters.com/ns/2008/03/01/webservices/rkd/Cache_1" + "^^" + "CacheResponse_Warnings", CacheResponse_Warnings.class);
        classNames.put("http://www.reuters.com/ns/2006/05/01/webservices/rkd/TokenManagement_1" + "^^" + "CreateToken_Response", CreateToken_Response.class);
    }

	/**
	 * Initializes the Envelope with the SOAP 1.1 defaults.
	 */
	public ExtendedSoapSerializationEnvelope() {
		this(VER11);
	}

	// implicitTypes is turned on so that writeProperty adds xsi:type only in the mismatch cases
	// below. Adornments are turned off, and marshallers for GUID and float values are registered
	// on this envelope.
	public ExtendedSoapSerializationEnvelope(int version) {

		super(version);
		this.implicitTypes = true;
		this.setAddAdornments(false);
		new MarshalGuid().register(this);
		new MarshalFloat().register(this);
	}

	@Override
	protected void writeProperty(XmlSerializer writer, Object obj, PropertyInfo type) throws IOException {
    	
		// A null or NullNilElement value is written only as an xsi attribute with no content:
		// "nil" for SOAP 1.2 and later, "null" before that.
		if (obj == null || obj == SoapPrimitive.NullNilElement) {
			writer.attribute(xsi, version >= VER12 ? "nil" : "null", "true");
			return;
		}
		
    	Object typeAndName[] = getInfo (null, obj);

    	if (type.multiRef || typeAndName[2] != null) 
    	{
    		//multiRef or already typed objects are written by the base class
    		super.writeProperty(writer, obj, type);
    		return;
    	}

    	// Because && binds tighter than ||, a type attribute is written whenever implicitTypes is
    	// off, or when the value's class differs from the declared type, the value is not a Vector
    	// and the declared type is not String. For example, with implicitTypes on, a Filter
    	// declared as Filter.class gets no attribute, but a Filter declared as Object.class does.
    	if(!implicitTypes || obj.getClass() != type.type && 
    			  !(obj instanceof Vector) && type.type != String.class){
            String canName = Helper.getKeyByValue(classNames, obj.getClass());
            if (canName != null) {
                // The key splits on the literal "^^" into namespace and local name. getPrefix with
                // true declares a prefix for that namespace if the writer has none yet.
                String[] resp = canName.split("\\^\\^");
                String prefix = writer.getPrefix(resp[0], true);
                writer.attribute(xsi, TYPE_LABEL, prefix + ":" + resp[1]);
            }
            else if (type.type instanceof String) {
                String prefix = writer.getPrefix(xsd, true);
                String typeString = (String) type.type;
                String[] parts = typeString.split("\\^\\^");
                if (parts.length == 2) {
                    prefix = writer.getPrefix(parts[0], true);
                    typeString = parts[1];
                }
                writer.attribute(xsi, "type", prefix + ":" + typeString);
            }
            else {
                // Otherwise the value's simple class name is written under the property's own
                // namespace.
                String prefix = writer.getPrefix(type.namespace, true);
                writer.attribute(xsi, "type", prefix + ":" + obj.getClass().getSimpleName());   
            }
        }
    	writeElement (writer, obj, type, typeAndName[3]);
    }
	
	public SoapObject GetExceptionDetail(Element outHeader, String soapNamespaceName, String soapFaultName) {
        int index;
        // indexOf searches the element's children from position 0 for the given namespace and
        // name; -1 means no such child, and null is returned.
        index = outHeader.indexOf(soapNamespaceName, soapFaultName, 0);
        if (index > -1) {
            return GetSoapObject(outHeader.getElement(index));
        }
        else {
            return null;
        }
	}

    //This function processes outHeader and retrieves the SoapObject associated with it
    public SoapObject GetSoapObject(Element outHeader) {
        XmlPullParser xp = null;
        try {
            // The element is written out to a string and re-parsed with a namespace-aware
            // KXmlParser, so that the base class's readSerializable can fill a SoapObject from a
            // pull parser.
            XmlSerializer ser = XmlPullParserFactory.newInstance().newSerializer();
            StringWriter writer = new StringWriter();

            ser.setOutput(writer);
            outHeader.write(ser);
            ser.flush();

            xp = new KXmlParser();
            xp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            xp.setInput(new StringReader(writer.toString()));
            // nextTag moves the parser onto the element's start tag before reading begins.
            xp.nextTag();

            SoapObject obj;

            // The SoapObject takes its namespace and name from the element, which is the pair that
            // get later uses as its lookup key.
            obj = new SoapObject(outHeader.getNamespace(), outHeader.getName());
            readSerializable(xp, obj);

            return obj;
        } catch (Exception e)
        {
            // Any failure is printed and null is returned, so callers must check the result.
            e.printStackTrace();
        }
        return null;

    }

	public Object GetHeader(Element outHeader) {
        // An element whose first child is text becomes a SoapPrimitive holding that text; any
        // other element is parsed into a SoapObject.
        if (outHeader.getText(0) != null) {
            return new SoapPrimitive(outHeader.getNamespace(), outHeader.getName(), outHeader.getText(0));
        }
        return GetSoapObject(outHeader);
	}

	public Object get(Object o, Class t) {
		if(o == null) return null;
		
		try{
          
	        // A Vector goes straight to the requested class, since it has no namespace or name to
	        // look up.
	        if (o instanceof Vector)	{
	        	final Constructor cons = t.getConstructor(Object.class, ExtendedSoapSerializationEnvelope.class);
	        	return cons.newInstance(o, this);
	        }

            if (o instanceof SoapObject) {
                // For example, a SoapObject named CacheResponse under its registered namespace
                // forms that key and replaces t with CacheResponse.class. Unregistered names, and
                // values that are not SoapObjects, keep the caller's class.
                String objName = String.format("%s^^%s", ((SoapObject) o).getNamespace(), ((SoapObject) o).getName());
                if (classNames.containsKey(objName)) {
                    t = classNames.get(objName);
                }
            }
            
            // Every target class needs a public (Object, ExtendedSoapSerializationEnvelope)
            // constructor, because getConstructor finds only public ones. A missing constructor,
            // or an exception thrown inside it, ends in the catch and a null result.
            final Constructor cons = t.getConstructor(Object.class, ExtendedSoapSerializationEnvelope.class);
	        return cons.newInstance(o, this);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return null;
	}

}//ExtendedSoapSerializationEnvelope
