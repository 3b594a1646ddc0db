/*
 * Holds an operator node of a filter expression as four lists of Value, Or, And and AndNot
 * children, letting any number of each appear and nest. The parsing constructor scans the
 * SoapObject's children once per kind that is present and collects the matching ones, while
 * getProperty, getPropertyCount and getPropertyInfo present the four lists as one flat index space
 * in that fixed order. The index ranges depend on the current list sizes, so changing a list
 * between calls shifts every later index.
 */
package com.garvatix.ifx.wcf;

import java.util.ArrayList;
import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;

public class ConstraintOperator extends AttributeContainer  implements KvmSerializable {

	/**
	 * The lists start empty, so a list whose kind is absent from the response stays empty rather
	 * than null, which the size sums below rely on.
	 */
	public ArrayList<Value> Value   = new ArrayList<Value>();
	public ArrayList<ConstraintOperator> Or  = new ArrayList<ConstraintOperator>();
	public ArrayList<ConstraintOperator> And = new ArrayList<ConstraintOperator>();
	public ArrayList<ConstraintOperator> AndNot    = new ArrayList<ConstraintOperator>();

//	Holds any number of Value, Or, And and AndNot child elements;
//	they are serialized in that order.

	public ConstraintOperator() {
	}
	
	@SuppressWarnings("rawtypes")
	public ConstraintOperator(Object soapObject, ExtendedSoapSerializationEnvelope envelope) {
		if (soapObject == null)
			return ;

		PropertyInfo propInfo;
		
		SoapObject newSoapObject = (SoapObject)soapObject;		
		if (newSoapObject.hasProperty("Value")) {
			int count = newSoapObject.getPropertyCount();		
			this.Value = new ArrayList<Value>();
			// hasProperty only says at least one Value child exists, so every child is walked and
			// those named Value with a non-null value are converted and appended in child order;
			// null-valued children are dropped.
			for( int i=0;i<count; i++ )
			{
				propInfo = new PropertyInfo();
				newSoapObject.getPropertyInfo(i,propInfo);
				if( propInfo.getValue() != null )
				{
					if (propInfo.name.equals("Value"))
					{
						Value itm = (Value)(envelope.get(propInfo.getValue(), Value.class));
						this.Value.add( itm );
					}
				}
			}			
		}
		if (newSoapObject.hasProperty("Or")) {
			int count = newSoapObject.getPropertyCount();		
			this.Or = new ArrayList<ConstraintOperator>();
			for( int i=0;i<count; i++ )
			{
				propInfo = new PropertyInfo();
				newSoapObject.getPropertyInfo(i,propInfo);
				if( propInfo.getValue() != null )
				{
					if (propInfo.name.equals("Or"))
					{
						ConstraintOperator itm = (ConstraintOperator)(envelope.get(propInfo.getValue(), ConstraintOperator.class));
						this.Or.add( itm );
					}
				}
			}
		}
		if (newSoapObject.hasProperty("And")) {
			int count = newSoapObject.getPropertyCount();		
			this.And = new ArrayList<ConstraintOperator>();
			for( int i=0;i<count; i++ )
			{
				propInfo = new PropertyInfo();
				newSoapObject.getPropertyInfo(i,propInfo);
				if( propInfo.getValue() != null )
				{
					if (propInfo.name.equals("And"))
					{
						ConstraintOperator itm = (ConstraintOperator)(envelope.get(propInfo.getValue(), ConstraintOperator.class));
						this.And.add( itm );
					}
				}
			}
		}
		if (newSoapObject.hasProperty("AndNot")) {
			int count = newSoapObject.getPropertyCount();		
			this.AndNot = new ArrayList<ConstraintOperator>();
			for( int i=0;i<count; i++ )
			{
				propInfo = new PropertyInfo();
				newSoapObject.getPropertyInfo(i,propInfo);
				if( propInfo.getValue() != null )
				{
					if (propInfo.name.equals("AndNot"))
					{
						ConstraintOperator itm = (ConstraintOperator)(envelope.get(propInfo.getValue(), ConstraintOperator.class));
						this.AndNot.add( itm );
					}
				}
			}
		}
	}
	public Object getProperty(int propertyIndex) {
		// Index ranges are consecutive: with 2 values, 1 Or, 0 And and 1 AndNot, indexes 0-1 are
		// values, 2 is Or.get(0), and 3 falls in AndNot since 3 >= 2+1+0 and 3 < 4, giving
		// AndNot.get(0).
		if( 
			propertyIndex >= 0 &&
			propertyIndex < this.Value.size() )
		{
			return this.Value.get( propertyIndex );
		}
		
		if( 
			propertyIndex >= this.Value.size() &&
			propertyIndex < (this.Value.size()+ this.Or.size()) )
		{
			return this.Or.get( propertyIndex - this.Value.size() );
		}
		
		if( 
			propertyIndex >= (this.Value.size() + this.Or.size()) &&
			propertyIndex < (this.Value.size() + this.Or.size() + this.And.size()) )
		{
			return this.And.get( propertyIndex - (this.Value.size() + this.Or.size()) );
		}
		
		if( 
			propertyIndex >= (this.Value.size() + this.Or.size() + this.And.size()) &&
			propertyIndex < (this.Value.size() + this.Or.size() + this.And.size() + this.AndNot.size()) )
		{
			return this.AndNot.get( propertyIndex - (this.Value.size() + this.Or.size() + this.And.size()) );
		}
    	
		// Negative indexes, or any index at or past the total count, return null.
		return null;
	}

	public int getPropertyCount() {
		return (this.Value.size() + this.Or.size() + this.And.size() + this.AndNot.size());
	}

    public void setProperty(int index, Object value) {
    	
    }
    
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
    	// These ranges use <= on the upper bound, so an index on a boundary matches two or more
    	// blocks; since the blocks run in order and the later assignment wins, a valid index still
    	// ends up with the kind of the list it falls in. With 2 values, 0 Or and 1 And, index 2
    	// matches Value, Or and And, and leaves info named And.
    	if( 
    		index >= 0 &&
    		index <= this.Value.size() )
    	{
    		info.type = Value.class;
			info.name = "Value";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";
    	}
    	
    	if( 
    		index >= this.Value.size() &&
    		index <= (this.Value.size()+ this.Or.size()) )
    	{
    		info.type = ConstraintOperator.class;
			info.name = "Or";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";
    	}
    	
    	if( 
    		index >= (this.Value.size() + this.Or.size()) &&
    		index <= (this.Value.size() + this.Or.size() + this.And.size()) )
    	{
    		info.type = ConstraintOperator.class;
			info.name = "And";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";
    	}
    	
    	if( 
    		index >= (this.Value.size() + this.Or.size() + this.And.size()) &&
    		index <= (this.Value.size() + this.Or.size() + this.And.size() + this.AndNot.size()) )
    	{
    		info.type = ConstraintOperator.class;
			info.name = "AndNot";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";
    	}
    }

	@Override
	public String getInnerText() {
		return null;
	}

	@Override
	public void setInnerText(String s) {
		
	}
}
