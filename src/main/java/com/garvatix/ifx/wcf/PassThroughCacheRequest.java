/*
 * Extends a cache request with one extra PassThrough element, placed after every property the
 * superclass exposes. The superclass constructor reads its own fields first; this class then
 * converts the PassThrough child into NoData through the envelope.
 */
package com.garvatix.ifx.wcf;

import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;

public class PassThroughCacheRequest extends CacheRequest implements KvmSerializable {

  public   NoData PassThrough;

  public PassThroughCacheRequest ()
  {
  super();
  } 

  @SuppressWarnings("unchecked")
  public PassThroughCacheRequest (Object obj, ExtendedSoapSerializationEnvelope envelope)
  {
  // A null input reaches the superclass constructor before the null check here returns.
  super(obj,envelope);
    if (obj == null) {
      return;
    }
    AttributeContainer inObj = (AttributeContainer)obj;
    SoapObject soapObject = (SoapObject)inObj;
    if(soapObject.hasProperty("PassThrough")) {
      Object j =soapObject.getProperty("PassThrough");
      this.PassThrough = (NoData)envelope.get(j,NoData.class);
    }

  }

  public Object getProperty(int propertyIndex) {
    // The extra element sits at the index equal to the superclass count. If CacheRequest reported
    // 3 properties, PassThrough would be index 3 and the total would be 4. Lower indices are
    // answered by the superclass.
    if(propertyIndex== super.getPropertyCount() ) {
      return this.PassThrough;
    }
    return super.getProperty(propertyIndex);
  }

  public int getPropertyCount() {
    return 1 + super.getPropertyCount();
  }

  @SuppressWarnings("rawtypes")
  public void getPropertyInfo(int propertyIndex, Hashtable arg1, PropertyInfo info) {
    // Sets the PassThrough info for its own index, then delegates to the superclass for every
    // index, that one included.
    if(propertyIndex== super.getPropertyCount() ) {
      info.type = NoData.class;
      info.name = "PassThrough";
      info.namespace= "http://www.reuters.com/ns/2008/03/01/webservices/rkd/Cache_1";
    }
    super.getPropertyInfo(propertyIndex,arg1,info);
  }
  public String getInnerText(){
  return null;
  }

  public void setInnerText(String s){
  }

  public void setProperty(int arg0, Object arg1) {
  }


}
