package com.garvatix.ifx.wcf;

import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;

/**
 * An empty Cache_1 element: it has no properties and no text, so it is written as an empty
 * element and reading it keeps nothing.
 */
public class NoData extends AttributeContainer implements KvmSerializable {

  public NoData ()
  {
  super();
  } 

  public NoData (Object obj, ExtendedSoapSerializationEnvelope envelope)
  {
  }

  public Object getProperty(int propertyIndex) {
    return null;
  }

  public int getPropertyCount() {
    return 0;
  }

  @SuppressWarnings("rawtypes")
  public void getPropertyInfo(int propertyIndex, Hashtable arg1, PropertyInfo info) {
  }

  public String getInnerText(){
    return null;
  }

  public void setInnerText(String s){
  }

  public void setProperty(int arg0, Object arg1) {
  }


}
