/*
 * Carries the result of a headline retrieval: the HeadlineMLResponse from the SOAP body and an
 * optional CacheResponse taken from a SOAP header. The constructor fills the body part from a
 * child element. It fills the cache part by locating the header with Helper.findOutHeader and
 * converting it through the envelope. On serialization they are property indices 0 and 1, each
 * declared in its own namespace.
 */
package com.garvatix.ifx.wcf;

import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

public class RetrieveHeadlineML_Response_1 extends AttributeContainer implements KvmSerializable {

  public   HeadlineMLResponse HeadlineMLResponse;
  public   CacheResponse CacheResponse;

  public RetrieveHeadlineML_Response_1 ()
  {
  super();
  } 

  @SuppressWarnings("unchecked")
  public RetrieveHeadlineML_Response_1 (Object obj, ExtendedSoapSerializationEnvelope envelope)
  {
    if (obj == null) {
      return;
    }
    AttributeContainer inObj = (AttributeContainer)obj;
    SoapObject soapObject = (SoapObject)inObj;
    if(soapObject.hasProperty("HeadlineMLResponse")) {
      Object j =soapObject.getProperty("HeadlineMLResponse");
      this.HeadlineMLResponse = (HeadlineMLResponse)envelope.get(j,HeadlineMLResponse.class);
    }
    // CacheResponse is looked up among the envelope's headers, not the body's children, and stays
    // null when no such header exists. The lookup runs twice: once to test, once to fetch.
    if(Helper.findOutHeader("CacheResponse",envelope) != null) {
      SoapObject o =(SoapObject)envelope.GetHeader(Helper.findOutHeader("CacheResponse",envelope));
      this.CacheResponse = (CacheResponse)envelope.get(o,CacheResponse.class);
    }

  }

  public Object getProperty(int propertyIndex) {
    if(propertyIndex==0) {
      return this.HeadlineMLResponse;
    }
    if(propertyIndex==1) {
      // A missing cache response is returned as SoapPrimitive.NullNilElement, while index 0
      // returns a plain null when unset.
      return this.CacheResponse !=null? this.CacheResponse:SoapPrimitive.NullNilElement;
    }
    return null;
  }

  public int getPropertyCount() {
    return 2;
  }

  @SuppressWarnings("rawtypes")
  public void getPropertyInfo(int propertyIndex, Hashtable arg1, PropertyInfo info) {
    if(propertyIndex==0) {
      info.type = HeadlineMLResponse.class;
      info.name = "HeadlineMLResponse";
      info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
    }
    if(propertyIndex==1) {
      info.type = CacheResponse.class;
      info.name = "CacheResponse";
      info.namespace= "http://www.reuters.com/ns/2008/03/01/webservices/rkd/Cache_1";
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
