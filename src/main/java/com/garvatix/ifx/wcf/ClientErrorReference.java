/*
 * Turns fault detail from a web service call into a throwable exception that carries a timestamp,
 * an error reference and a server reference. The two-argument constructor reads those children by
 * name from a SoapObject, and the KvmSerializable methods expose them by index as Timestamp (0),
 * ErrorReference (1) and ServerReference (2). It calls the no-argument Exception constructor, so
 * getMessage() returns null and the details live only in the private fields.
 */
package com.garvatix.ifx.wcf;

import java.util.Date;
import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

@SuppressWarnings("serial")
class ClientErrorReference extends  Exception  implements KvmSerializable {
	public ClientErrorReference() {
	}

	public ClientErrorReference(Object soapObject, ExtendedSoapSerializationEnvelope envelope) {
		if (soapObject == null)
			return ;
		SoapObject newSoapObject = (SoapObject)soapObject;		
		// Each child is optional; a missing or null child leaves its field null. Timestamp text is
		// parsed with Helper.ConvertFromWebService, and a child that is already a Date is used
		// directly.
		if (newSoapObject.hasProperty("Timestamp")) {
			Object obj = newSoapObject.getProperty("Timestamp");
			if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive j =(SoapPrimitive) obj;
				if(j.toString() != null){
					Timestamp = Helper.ConvertFromWebService(j.toString());
				}
			}else if (obj != null && obj instanceof Date){
				Timestamp = (Date) obj;
			}
		}
		if (newSoapObject.hasProperty("ErrorReference")) {
			Object obj = newSoapObject.getProperty("ErrorReference");
			if (obj != null && obj.getClass().equals(SoapPrimitive.class))	{
				SoapPrimitive j =(SoapPrimitive) obj;
				if(j.toString() != null){
					ErrorReference = j.toString();
				}
			}else if (obj != null && obj instanceof String){
				ErrorReference = (String)obj;
			}
		}
		if (newSoapObject.hasProperty("ServerReference")) {
			Object obj = newSoapObject.getProperty("ServerReference");
			if (obj != null && obj.getClass().equals(SoapPrimitive.class))	{
				SoapPrimitive j =(SoapPrimitive) obj;
				if(j.toString() != null){
					ServerReference = j.toString();
				}
			}else if (obj != null && obj instanceof String){
				ServerReference = (String)obj;
			}
		}
		
	}

	/**
	 * These initializers run before the constructor body, so the null defaults never overwrite
	 * values parsed above.
	 */
	private Date Timestamp = null;
	private String ErrorReference = null;
	private String ServerReference = null;

	public Object getProperty(int propertyIndex) {
		if(propertyIndex==0){
			// A null timestamp is returned as SoapPrimitive.NullSkip, while the two reference
			// strings use SoapPrimitive.NullNilElement, so the marker differs by field; indexes
			// past 2 return null.
			return (Timestamp != null ) ? Helper.getDateTimeFormat().format(Timestamp): SoapPrimitive.NullSkip;
    	}
    	if(propertyIndex==1){
    		return (( ErrorReference != null ) ? ErrorReference: SoapPrimitive.NullNilElement);
    	}
    	if(propertyIndex==2){
    		return (( ServerReference != null ) ? ServerReference: SoapPrimitive.NullNilElement);
    	}
    	
		return null;
	}

	public int getPropertyCount() {
		return 3;
	}

    public void setProperty(int index, Object value) {
    }
    
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
    	if(index == 0){
    		info.type = PropertyInfo.STRING_CLASS;
			info.name = "Timestamp";
			info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/Faults_1";
    	}
    	if(index == 1){
    		info.type = PropertyInfo.STRING_CLASS;
			info.name = "ErrorReference";
			info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/Faults_1";
    	}
    	if(index == 2){
    		info.type = PropertyInfo.STRING_CLASS;
			info.name = "ServerReference";
			info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/Faults_1";
    	}
    }

	@Override
	public String getInnerText() {
		return null;
	}

	@Override
	public void setInnerText(String s) {
		
	}
}
