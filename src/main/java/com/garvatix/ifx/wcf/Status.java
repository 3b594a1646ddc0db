/*
 * Holds a status message and a numeric code, reading both from SOAP child elements and exposing
 * them as properties 0 and 1. The message is an enum that defaults to ACCESS_DENIED, so an
 * instance built without a StatusMsg element, or from a null input, reports that value.
 */
package com.garvatix.ifx.wcf;

import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

public class Status extends AttributeContainer implements KvmSerializable {

  /**
   * The ACCESS_DENIED default stays in place unless a StatusMsg element is present and parsed.
   */
  public   com.garvatix.ifx.wcf.Enums.StatusMsg StatusMsg_2 = com.garvatix.ifx.wcf.Enums.StatusMsg.ACCESS_DENIED;
  public   Integer StatusCode;

  public Status ()
  {
  super();
  } 

  @SuppressWarnings("unchecked")
  public Status (Object obj, ExtendedSoapSerializationEnvelope envelope)
  {
    if (obj == null) {
      return;
    }
    AttributeContainer inObj = (AttributeContainer)obj;
    SoapObject soapObject = (SoapObject)inObj;
    if(soapObject.hasProperty("StatusMsg")) {
      Object j =soapObject.getProperty("StatusMsg");
      if(j!=null && j.getClass().equals(SoapPrimitive.class)) {
        SoapPrimitive j2 =(SoapPrimitive) j;
        if(j2.toString() != null) {
          this.StatusMsg_2 = com.garvatix.ifx.wcf.Enums.StatusMsg.fromString(j2.toString());
        }
      }
      else if (j!= null && j instanceof com.garvatix.ifx.wcf.Enums.StatusMsg){
        this.StatusMsg_2 = (com.garvatix.ifx.wcf.Enums.StatusMsg)j;
      }
    }
    if(soapObject.hasProperty("StatusCode")) {
      Object j =soapObject.getProperty("StatusCode");
      if(j!=null && j.getClass().equals(SoapPrimitive.class)) {
        SoapPrimitive j2 =(SoapPrimitive) j;
        if(j2.toString() != null) {
          this.StatusCode = Integer.parseInt(j2.toString());
        }
      }
      else if (j!= null && j instanceof Integer){
        this.StatusCode = (Integer)j;
      }
    }

  }

  /**
   * The message is sent as its toString text. A null message gives SoapPrimitive.NullSkip, while a
   * null code gives SoapPrimitive.NullNilElement, so the two null cases produce different markers.
   */
  public Object getProperty(int propertyIndex) {
    if(propertyIndex==0) {
      return this.StatusMsg_2 !=null? this.StatusMsg_2.toString():SoapPrimitive.NullSkip;
    }
    if(propertyIndex==1) {
      return this.StatusCode !=null? this.StatusCode:SoapPrimitive.NullNilElement;
    }
    return null;
  }

  public int getPropertyCount() {
    return 2;
  }

  /**
   * Index order must match getProperty: index 0 is StatusMsg, declared as a string, and index 1 is
   * StatusCode, declared as an integer.
   */
  @SuppressWarnings("rawtypes")
  public void getPropertyInfo(int propertyIndex, Hashtable arg1, PropertyInfo info) {
    if(propertyIndex==0) {
      info.type = PropertyInfo.STRING_CLASS;
      info.name = "StatusMsg";
      info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
    }
    if(propertyIndex==1) {
      info.type = PropertyInfo.INTEGER_CLASS;
      info.name = "StatusCode";
      info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
    }
  }
  public String getInnerText(){
    return null;
  }

  public void setInnerText(String s){
  }

  public void setProperty(int arg0, Object arg1) {
  }


}
