package com.garvatix.ifx.wcf;

import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;

/**
 * Base of the Cache_1 requests. It carries no elements of its own, so subclasses such as
 * PassThroughCacheRequest place their properties from index getPropertyCount() on.
 */
public class CacheRequest extends AttributeContainer implements KvmSerializable {

  public CacheRequest ()
  {
  super();
  } 

  public CacheRequest (Object obj, ExtendedSoapSerializationEnvelope envelope)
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
