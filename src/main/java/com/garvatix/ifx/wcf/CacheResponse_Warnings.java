/*
 * Keeps a response's warnings as a Vector of Enums.Warning values and makes that vector
 * KvmSerializable, so each element is one indexed property.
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

class CacheResponse_Warnings extends Vector<Enums.Warning>  implements KvmSerializable {  
   
   public CacheResponse_Warnings(){
   }
   
   public CacheResponse_Warnings(Object soapObject, ExtendedSoapSerializationEnvelope envelope) {
   	if (soapObject == null)
   		return ;
   	
   	SoapObject newSoapObject = (SoapObject)soapObject;
   	int count = newSoapObject.getPropertyCount();		
		// Each child that is an AttributeContainer is turned to text and mapped by
		// Enums.Warning.fromString; null children and other types are skipped, so the vector can
		// be shorter than the child count.
		for (int i=0;i<count; i++) {
			Object obj = newSoapObject.getProperty(i) ;
			if(obj != null && obj instanceof AttributeContainer){
				add(Enums.Warning.fromString(((AttributeContainer)newSoapObject.getProperty(i)).toString()));
			}
		}
	}

   public Object getProperty(int idx) {
	   // A null entry is written as SoapPrimitive.NullNilElement; any other entry as the warning's
	   // toString().
	   return (get(idx) != null ? get(idx).toString() : SoapPrimitive.NullNilElement);
   }
   
   public int getPropertyCount() {
       return size();
   }      
   public void setProperty(int idx, Object value) {        
   }   
   public void getPropertyInfo(int idx, Hashtable properties, PropertyInfo info) 
   {
       // Every index gets the same name, type and namespace, since all items are Warning string
       // elements.
       info.name = "Warning";
       info.type = PropertyInfo.STRING_CLASS;
       info.namespace = "http://www.reuters.com/ns/2008/03/01/webservices/rkd/Cache_1";
   }

	@Override
	public String getInnerText() {
		return null;
	}

	@Override
	public void setInnerText(String s) {
		
	}
   
}
