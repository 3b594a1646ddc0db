/*
 * Models a news filter node that may hold a free-text constraint, a metadata constraint and And,
 * Or and AndNot operators. Each member is read from the matching child of a SoapObject, converted
 * through envelope.get, and written back as one of five ksoap2 properties. The index order 0 to 4
 * must agree between getProperty and getPropertyInfo. The fields share their types' names; in
 * FreeTextConstraint.class and in the casts the name means the type, because .class and casts take
 * only types.
 */
package com.garvatix.ifx.wcf;

import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

@SuppressWarnings({"unchecked" })
public class Filter extends AttributeContainer implements KvmSerializable {

	private FreeTextConstraint FreeTextConstraint;
	private MetaDataConstraint MetaDataConstraint;
	private FilterOperator And;
	private FilterOperator Or;
	private FilterOperator AndNot;
	

	public Filter() {

	}

	// No null check is made here, so a null input fails with a NullPointerException at the first
	// hasProperty call.
	public Filter(Object o, ExtendedSoapSerializationEnvelope envelope) {

		SoapObject inObj = (SoapObject)(AttributeContainer)o;

		if (inObj.hasProperty("FreeTextConstraint"))
		{
			// If envelope.get can't build a child it returns null, and the field stays unset. If
			// get picks a registered class, that class must still fit this cast.
			this.FreeTextConstraint = (FreeTextConstraint)envelope.get(inObj.getProperty("FreeTextConstraint"), FreeTextConstraint.class);
		}

		if (inObj.hasProperty("MetaDataConstraint"))
		{
			this.MetaDataConstraint = (MetaDataConstraint)envelope.get(inObj.getProperty("MetaDataConstraint"), MetaDataConstraint.class);
		}

		if (inObj.hasProperty("And"))
		{
			this.And = (FilterOperator)envelope.get(inObj.getProperty("And"), FilterOperator.class);
		}

		if (inObj.hasProperty("Or"))
		{
			this.Or = (FilterOperator)envelope.get(inObj.getProperty("Or"), FilterOperator.class);
		}

		if (inObj.hasProperty("AndNot"))
		{
			this.AndNot = (FilterOperator)envelope.get(inObj.getProperty("AndNot"), FilterOperator.class);
		}
		
	}

	@Override
	public Object getProperty(int index) {

		// An absent member returns the NullSkip marker, while an index outside 0 to 4 returns
		// null.
		if (index == 0) // FreeTextConstraint
			return this.FreeTextConstraint != null ? this.FreeTextConstraint : SoapPrimitive.NullSkip;
		
		if (index == 1) // MetaDataConstraint
			return this.MetaDataConstraint != null ? this.MetaDataConstraint : SoapPrimitive.NullSkip;
		
		if (index == 2) // And
			return this.And != null ? this.And : SoapPrimitive.NullSkip;
		
		if (index == 3) // Or
			return this.Or != null ? this.Or : SoapPrimitive.NullSkip;
		
		if (index == 4) // AndNot
			return this.AndNot != null ? this.AndNot : SoapPrimitive.NullSkip;
		
		return null;
	}

	@Override
	public int getPropertyCount() {
		return 5;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {

		if (index == 0)
		{
			// Each member declares its own class as its type, so writeProperty adds xsi:type only
			// when the actual value's class differs from it.
			info.type = FreeTextConstraint.class;
			info.name = "FreeTextConstraint";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";
		}
		if (index == 1)
		{
			info.type = MetaDataConstraint.class;
			info.name = "MetaDataConstraint";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";
		}
		if (index == 2)
		{
			info.type = FilterOperator.class;
			info.name = "And";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";
		}
		if (index == 3)
		{
			info.type = FilterOperator.class;
			info.name = "Or";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";
		}
		if (index == 4)
		{
			info.type = FilterOperator.class;
			info.name = "AndNot";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";
		}
		
		
	}

	// setProperty ignores its arguments, so the reading constructor is the only code here that
	// sets the fields.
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
