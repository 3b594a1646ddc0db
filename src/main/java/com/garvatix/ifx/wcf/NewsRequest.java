/*
 * Holds the parameters of a news query (time window, count limits, direction and a list of
 * filters) and maps them to and from SOAP through the ksoap2 KvmSerializable contract. The
 * two-argument constructor reads an incoming SoapObject. For writing, the serializer walks the
 * fields by index through getPropertyCount, getPropertyInfo and getProperty: six fixed scalar
 * slots (0 to 5), then one slot per Filter entry. The maxCountWorkAround flag travels as an XML
 * attribute, not an element, through getAttributeCount and getAttributeInfo. Dates go out as
 * formatted strings and are parsed back through Helper.
 */
package com.garvatix.ifx.wcf;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.AttributeInfo;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

public class NewsRequest extends AttributeContainer implements KvmSerializable {

  /**
   * Both constructors run this initializer, so the list is never null; getPropertyCount and
   * getProperty rely on that. Its entries take property indices 6 and up, in list order.
   */
  public   ArrayList< com.garvatix.ifx.wcf.Filter > Filter = new ArrayList< com.garvatix.ifx.wcf.Filter>();
  public   Integer TimeOut;
  public   Integer MaxCount;
  public   Boolean MaxCountPerFilter;
  public   Date StartTime;
  public   Date EndTime;
  /**
   * Written and read under the element name "Direction", and converted with Direction.fromString
   * and toString.
   */
  public   com.garvatix.ifx.wcf.Enums.Direction Direction_2;
  /**
   * Sent as an attribute rather than a child element; when it is null, the attribute is described
   * without a value.
   */
  public   Boolean maxCountWorkAround;

  public NewsRequest ()
  {
  super();
  } 

  @SuppressWarnings("unchecked")
  public NewsRequest (Object obj, ExtendedSoapSerializationEnvelope envelope)
  {
    if (obj == null) {
      return;
    }
    AttributeContainer inObj = (AttributeContainer)obj;
    SoapObject soapObject = (SoapObject)inObj;
    if(soapObject.hasProperty("TimeOut")) {
      Object j =soapObject.getProperty("TimeOut");
      // Each scalar element may arrive as a SoapPrimitive holding text, which is parsed, or as an
      // already typed value, which is cast. Any other form leaves the field null. Non-numeric text
      // makes Integer.parseInt throw NumberFormatException.
      if(j!=null && j.getClass().equals(SoapPrimitive.class)) {
        SoapPrimitive j2 =(SoapPrimitive) j;
        if(j2.toString() != null) {
          this.TimeOut = Integer.parseInt(j2.toString());
        }
      }
      else if (j!= null && j instanceof Integer){
        this.TimeOut = (Integer)j;
      }
    }
    if(soapObject.hasProperty("MaxCount")) {
      Object j =soapObject.getProperty("MaxCount");
      if(j!=null && j.getClass().equals(SoapPrimitive.class)) {
        SoapPrimitive j2 =(SoapPrimitive) j;
        if(j2.toString() != null) {
          this.MaxCount = Integer.parseInt(j2.toString());
        }
      }
      else if (j!= null && j instanceof Integer){
        this.MaxCount = (Integer)j;
      }
    }
    if(soapObject.hasProperty("MaxCountPerFilter")) {
      Object j =soapObject.getProperty("MaxCountPerFilter");
      if(j!=null && j.getClass().equals(SoapPrimitive.class)) {
        SoapPrimitive j2 =(SoapPrimitive) j;
        if(j2.toString() != null) {
          // Boolean.valueOf yields true only for the text "true", in any letter case; any other
          // text gives false.
          this.MaxCountPerFilter = Boolean.valueOf(j2.toString());
        }
      }
      else if (j!= null && j instanceof Boolean){
        this.MaxCountPerFilter = (Boolean)j;
      }
    }
    if(soapObject.hasProperty("StartTime")) {
      Object j =soapObject.getProperty("StartTime");
      if(j!=null && j.getClass().equals(SoapPrimitive.class)) {
        SoapPrimitive j2 =(SoapPrimitive) j;
        if(j2.toString() != null) {
          // Timestamps are parsed from their wire text by Helper, the counterpart of the
          // formatting done in getProperty.
          this.StartTime = Helper.ConvertFromWebService(j2.toString());
        }
      }
      else if (j!= null && j instanceof Date){
        this.StartTime = (Date)j;
      }
    }
    if(soapObject.hasProperty("EndTime")) {
      Object j =soapObject.getProperty("EndTime");
      if(j!=null && j.getClass().equals(SoapPrimitive.class)) {
        SoapPrimitive j2 =(SoapPrimitive) j;
        if(j2.toString() != null) {
          this.EndTime = Helper.ConvertFromWebService(j2.toString());
        }
      }
      else if (j!= null && j instanceof Date){
        this.EndTime = (Date)j;
      }
    }
    if(soapObject.hasProperty("Direction")) {
      Object j =soapObject.getProperty("Direction");
      if(j!=null && j.getClass().equals(SoapPrimitive.class)) {
        SoapPrimitive j2 =(SoapPrimitive) j;
        if(j2.toString() != null) {
          this.Direction_2 = com.garvatix.ifx.wcf.Enums.Direction.fromString(j2.toString());
        }
      }
      else if (j!= null && j instanceof com.garvatix.ifx.wcf.Enums.Direction){
        this.Direction_2 = (com.garvatix.ifx.wcf.Enums.Direction)j;
      }
    }
    if(soapObject.hasProperty("Filter")) {
      // Filter is a repeated element, so a single getProperty lookup is not enough. The loop scans
      // every child, keeps those named Filter with a non-null value in document order, and
      // converts each one to a Filter through the envelope.
      int length = soapObject.getPropertyCount();
      this.Filter =new ArrayList<Filter>();
      for(int i=0;i < length; i++) {
        PropertyInfo inf = new PropertyInfo();
        soapObject.getPropertyInfo(i, inf);
        if(inf.getValue() == null || !inf.name.equals("Filter")) {
          continue;
        }
        Filter j = (Filter)envelope.get(inf.getValue(),Filter.class);
        this.Filter.add(j);
      }
    }
    // maxCountWorkAround is read from an XML attribute of the object, not from a child element.
    if(inObj.hasAttribute("maxCountWorkAround"))
    {
      Object at =inObj.getAttribute("maxCountWorkAround");
      if(at!=null)
        this.maxCountWorkAround = Boolean.valueOf(at.toString());
    }

  }

  /**
   * Returns the value for a serializer index, in the same order getPropertyInfo describes. A null
   * scalar yields the SoapPrimitive.NullSkip marker instead of a value. Example: with two filters,
   * index 6 returns Filter.get(0) and index 7 returns Filter.get(1); index 8 or a negative index
   * returns null.
   */
  public Object getProperty(int propertyIndex) {
    if(propertyIndex==0) {
      return this.TimeOut !=null? this.TimeOut:SoapPrimitive.NullSkip;
    }
    if(propertyIndex==1) {
      return this.MaxCount !=null? this.MaxCount:SoapPrimitive.NullSkip;
    }
    if(propertyIndex==2) {
      return this.MaxCountPerFilter !=null? this.MaxCountPerFilter:SoapPrimitive.NullSkip;
    }
    if(propertyIndex==3) {
      // Dates are sent as strings built with Helper's date-time format, which is why
      // getPropertyInfo declares them STRING_CLASS.
      return this.StartTime !=null? Helper.getDateTimeFormat().format(this.StartTime):SoapPrimitive.NullSkip;
    }
    if(propertyIndex==4) {
      return this.EndTime !=null? Helper.getDateTimeFormat().format(this.EndTime):SoapPrimitive.NullSkip;
    }
    if(propertyIndex==5) {
      return this.Direction_2 !=null? this.Direction_2.toString():SoapPrimitive.NullSkip;
    }
    if(propertyIndex >= 6 && propertyIndex < this.Filter.size() + 6)
    {
      return this.Filter.get(propertyIndex-(6));
    }
    return null;
  }

  public int getPropertyCount() {
    // Six fixed scalar slots plus one per filter; with an empty list the count is 6.
    return 6 + this.Filter.size();
  }

  @SuppressWarnings("rawtypes")
  public void getPropertyInfo(int propertyIndex, Hashtable arg1, PropertyInfo info) {
    if(propertyIndex==0) {
      info.type = PropertyInfo.INTEGER_CLASS;
      info.name = "TimeOut";
      info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
    }
    if(propertyIndex==1) {
      info.type = PropertyInfo.INTEGER_CLASS;
      info.name = "MaxCount";
      info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
    }
    if(propertyIndex==2) {
      info.type = PropertyInfo.BOOLEAN_CLASS;
      info.name = "MaxCountPerFilter";
      info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
    }
    if(propertyIndex==3) {
      info.type = PropertyInfo.STRING_CLASS;
      info.name = "StartTime";
      info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
    }
    if(propertyIndex==4) {
      info.type = PropertyInfo.STRING_CLASS;
      info.name = "EndTime";
      info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
    }
    if(propertyIndex==5) {
      info.type = PropertyInfo.STRING_CLASS;
      info.name = "Direction";
      info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
    }
    if(propertyIndex >= 6 && propertyIndex <= this.Filter.size() + 6)
    {
      info.type = Filter.class;
      info.name = "Filter";
      info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
    }
  }
  /**
   * Describes the single attribute at index 0, matching getAttributeCount, with an empty
   * namespace. Its value is set only when the flag is non-null.
   */
  public void getAttributeInfo(int i, AttributeInfo ai) {
    if(i==0) {
      ai.name = "maxCountWorkAround";
      ai.namespace = "";
      if(this.maxCountWorkAround != null)
        ai.setValue(this.maxCountWorkAround);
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
