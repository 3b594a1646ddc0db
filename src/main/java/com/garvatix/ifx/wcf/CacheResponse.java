/*
 * Maps a response carrying a date and a list of warnings between a ksoap2 SoapObject and Java
 * fields. The parsing constructor reads the Date and Warnings children by name, while getProperty
 * and getPropertyInfo serialize them in the fixed order Date (0), Warnings (1), and the two must
 * stay in step.
 */
package com.garvatix.ifx.wcf;

import java.util.Date;
import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

public class CacheResponse extends AttributeContainer implements KvmSerializable {
	public Date Date = null;

	/**
	 * Starts as an empty list so a response without a Warnings child still yields a non-null
	 * collection.
	 */
	public CacheResponse_Warnings Warnings = new CacheResponse_Warnings();

	public CacheResponse() {
	}

	public CacheResponse(Object soapObject, ExtendedSoapSerializationEnvelope envelope) {
		if (soapObject == null)
			return ;
		SoapObject newSoapObject = (SoapObject)soapObject;		
		if (newSoapObject.hasProperty("Date")) {
			Object obj = newSoapObject.getProperty("Date");
			if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive j =(SoapPrimitive) obj;
				if(j.toString() != null){
					// Text dates go through Helper.ConvertFromWebService; a child already holding
					// a Date object is used as is.
					Date = Helper.ConvertFromWebService(j.toString());
				}
			}else if (obj != null && obj instanceof Date){
				Date = (Date) obj;
			}
		}
		if (newSoapObject.hasProperty("Warnings")) {
			Object obj = newSoapObject.getProperty("Warnings");
			Warnings = new CacheResponse_Warnings(obj, envelope);
		}
		
	}

	public Object getProperty(int propertyIndex) {
		if(propertyIndex==0){
			// The date is written as text with Helper.getDateTimeFormat(), and a null date becomes
			// SoapPrimitive.NullSkip rather than null.
			return (Date != null ) ? Helper.getDateTimeFormat().format(Date): SoapPrimitive.NullSkip;
    	}
    	if(propertyIndex==1){
    		return (( Warnings != null ) ? Warnings: SoapPrimitive.NullSkip);
    	}
    	
		return null;
	}

	public int getPropertyCount() {
		return 2;
	}

    public void setProperty(int index, Object value) {
    }
    
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
    	if(index == 0){
    		info.type = PropertyInfo.STRING_CLASS;
			info.name = "Date";
			info.namespace= "http://www.reuters.com/ns/2008/03/01/webservices/rkd/Cache_1";
    	}
    	if(index == 1){
    		// Declared as a vector so the Warnings child is written from CacheResponse_Warnings'
    		// own indexed items.
    		info.type = PropertyInfo.VECTOR_CLASS;
			info.name = "Warnings";
			info.namespace= "http://www.reuters.com/ns/2008/03/01/webservices/rkd/Cache_1";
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
