/*
 * Holds the two optional date bounds of a news context, Newer and Older, and fills them from a
 * parsed SOAP object. It exposes them to the ksoap2 serializer as two string properties. The
 * reading constructor and the KvmSerializable accessors share the same two fields. Index 0 means
 * Newer and index 1 means Older in both getProperty and getPropertyInfo, so those methods must
 * stay in step. setProperty ignores its input, so values arrive only through the constructor.
 */
package com.garvatix.ifx.wcf;

import java.util.Date;
import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

@SuppressWarnings({"unchecked" })
public class Context extends AttributeContainer implements KvmSerializable {

	private Date Newer;
	private Date Older;
	

	public Context() {

	}

	// A null input leaves both dates null. Each date is either parsed from a SoapPrimitive's text
	// by Helper.ConvertFromWebService, or taken directly when the parser already produced a Date;
	// any other value type leaves the field unset.
	public Context(Object o, ExtendedSoapSerializationEnvelope envelope) {

		if(o == null) 
			return;

		// An input that is not a SoapObject fails here with a ClassCastException.
		SoapObject inObj = (SoapObject)(AttributeContainer)o;

		if (inObj.hasProperty("Newer"))
		{
			Object j = inObj.getProperty("Newer");
			// getClass().equals matches SoapPrimitive exactly, so a subclass of it would not take
			// this branch and would only be tried against the Date check.
			if (j != null && j.getClass().equals(SoapPrimitive.class))
			{
                 SoapPrimitive  j1 = (SoapPrimitive)j;
                 if (j1.toString() != null) {
                    this.Newer = Helper.ConvertFromWebService(j1.toString()); 
                 }
			}
			else if(j!= null && j instanceof Date){
				this.Newer = (Date)j  ; 
			}
		}
		
		if (inObj.hasProperty("Older"))
		{
			Object j = inObj.getProperty("Older");
			if (j != null && j.getClass().equals(SoapPrimitive.class))
			{
                 SoapPrimitive  j1 = (SoapPrimitive)j;
                 if (j1.toString() != null) {
                    this.Older = Helper.ConvertFromWebService(j1.toString()); 
                 }
			}
			else if(j!= null && j instanceof Date){
				this.Older = (Date)j  ; 
			}
		}
		
	}

	@Override
	public Object getProperty(int index) {

		// A present date is formatted with Helper's date-time format; a missing one returns the
		// SoapPrimitive.NullSkip marker instead of a string.
		if (index == 0) // Newer
            return this.Newer != null ? Helper.getDateTimeFormat().format(this.Newer) : SoapPrimitive.NullSkip;
		
		if (index == 1) // Older
            return this.Older != null ? Helper.getDateTimeFormat().format(this.Older) : SoapPrimitive.NullSkip;
		
		// Any index other than 0 or 1 yields null.
		return null;
	}

	@Override
	public int getPropertyCount() {
		return 2;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {

		if (index == 0)
		{
			// The dates are declared as STRING_CLASS because getProperty hands them to the
			// serializer already formatted as text.
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "Newer";
			info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
		}
		if (index == 1)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "Older";
			info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
		}
		
	}

	@Override
	public void setProperty(int arg0, Object arg1) {
		
		
	}

	@Override
	public String getInnerText() {
		return null;
	}

	@Override
	public void setInnerText(String arg0) {

	}

}
