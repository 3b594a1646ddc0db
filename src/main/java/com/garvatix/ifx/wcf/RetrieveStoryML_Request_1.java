/*
 * Wraps a StoryRequest as the only body element of a story retrieval call, with a characters
 * attribute holding a CharactersType. The constructor converts the nested request through the
 * envelope and parses the attribute with CharactersType.fromString. For serialization, one
 * property and one attribute are exposed, both at index 0.
 */
package com.garvatix.ifx.wcf;

import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.AttributeInfo;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;

public class RetrieveStoryML_Request_1 extends AttributeContainer implements KvmSerializable {

  public   StoryRequest StoryMLRequest;
  public   com.garvatix.ifx.wcf.Enums.CharactersType characters;

  public RetrieveStoryML_Request_1 ()
  {
  super();
  } 

  @SuppressWarnings("unchecked")
  public RetrieveStoryML_Request_1 (Object obj, ExtendedSoapSerializationEnvelope envelope)
  {
    if (obj == null) {
      return;
    }
    AttributeContainer inObj = (AttributeContainer)obj;
    SoapObject soapObject = (SoapObject)inObj;
    if(soapObject.hasProperty("StoryMLRequest")) {
      Object j =soapObject.getProperty("StoryMLRequest");
      // The envelope builds the StoryRequest from the child element, and that class reads its own
      // fields.
      this.StoryMLRequest = (StoryRequest)envelope.get(j,StoryRequest.class);
    }
    if(inObj.hasAttribute("characters"))
    {
      Object at =inObj.getAttribute("characters");
      if(at!=null)
        this.characters = com.garvatix.ifx.wcf.Enums.CharactersType.fromString(at.toString());
    }

  }

  /**
   * Index 0 is the only valid index and may return null; every other index returns null.
   */
  public Object getProperty(int propertyIndex) {
    if(propertyIndex==0) {
      return this.StoryMLRequest;
    }
    return null;
  }

  public int getPropertyCount() {
    return 1;
  }

  @SuppressWarnings("rawtypes")
  public void getPropertyInfo(int propertyIndex, Hashtable arg1, PropertyInfo info) {
    if(propertyIndex==0) {
      info.type = StoryRequest.class;
      info.name = "StoryMLRequest";
      info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
    }
  }
  /**
   * Attribute 0 is characters, in an empty namespace. Its value is set only when the field is
   * non-null, matching the count of 1 below.
   */
  public void getAttributeInfo(int i, AttributeInfo ai) {
    if(i==0) {
      ai.name = "characters";
      ai.namespace = "";
      if(this.characters != null)
        ai.setValue(this.characters);
    }
  }

  public int getAttributeCount(){
    return 1;
  }

  public String getInnerText(){
    return null;
  }

  public void setInnerText(String s){
  }

  public void setAttribute(AttributeInfo ai) {
  }

  public void getAttribute(int i, AttributeInfo ai) {
  }

  public void setProperty(int arg0, Object arg1) {
  }


}
