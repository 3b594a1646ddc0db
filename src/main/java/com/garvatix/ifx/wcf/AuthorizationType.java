/*
 * Holds an application ID and token pair as a ksoap2 KvmSerializable, so it can be filled from a
 * response SoapObject and written back out as two string elements. The two-argument constructor
 * reads each child by name, and getProperty and getPropertyInfo expose the same two fields by
 * index, with 0 for ApplicationID and 1 for Token.
 */
package com.garvatix.ifx.wcf;

import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

public class AuthorizationType extends AttributeContainer implements KvmSerializable {
	public String ApplicationID = null;
	public String Token = null;

	public AuthorizationType() {
	}

	public AuthorizationType(Object soapObject, ExtendedSoapSerializationEnvelope envelope) {
		if (soapObject == null)
			return ;
		SoapObject newSoapObject = (SoapObject)soapObject;		
		if (newSoapObject.hasProperty("ApplicationID")) {
			Object obj = newSoapObject.getProperty("ApplicationID");
			// A SoapPrimitive child gives its text; otherwise ApplicationID is taken only from a
			// String instance, and any other child type leaves the field null.
			if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive j =(SoapPrimitive) obj;
				if(j.toString() != null){
					ApplicationID = j.toString();
				}
			}else if (obj != null && obj instanceof String){
				ApplicationID = (String) obj;
			}
		}
		if (newSoapObject.hasProperty("Token")) {
			Object obj = newSoapObject.getProperty("Token");
			if (obj != null && obj.getClass().equals(SoapPrimitive.class))	{
				SoapPrimitive j =(SoapPrimitive) obj;
				if(j.toString() != null){
					Token = j.toString();
				}
			}else if (obj != null){
				Token = obj.toString();
			}
		}
		
	}

	public Object getProperty(int propertyIndex) {
		// Null fields are returned as plain null rather than a SoapPrimitive marker, and indexes
		// other than 0 and 1 also return null.
		if(propertyIndex==0){
    		return ApplicationID;
    	}
    	if(propertyIndex==1){
    		return Token;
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
			info.name = "ApplicationID";
			info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/Common_1";
    	}
    	if(index == 1){
    		info.type = PropertyInfo.STRING_CLASS;
			info.name = "Token";
			info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/Common_1";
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
