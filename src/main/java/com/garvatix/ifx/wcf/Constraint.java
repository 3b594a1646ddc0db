/*
 * Represents one constraint with at most one Value and one each of the Or, And and AndNot
 * operators, moved between ksoap2 SoapObject form and Java fields. The parsing constructor
 * converts each present child through envelope.get into its typed class, and a ConstraintOperator
 * can in turn hold further Value and operator children, so constraints nest as a tree. getProperty
 * and getPropertyInfo use the same fixed order Value, Or, And, AndNot for indexes 0 to 3.
 */
package com.garvatix.ifx.wcf;

import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

public class Constraint extends AttributeContainer implements KvmSerializable {

	public Value Value = null;
	public ConstraintOperator Or = null;
	public ConstraintOperator And = null;
	public ConstraintOperator AndNot = null;
	

	public Constraint(){
	}
	
	public Constraint(Object soapObject, ExtendedSoapSerializationEnvelope envelope) {
		if (soapObject == null)
			return ;
		SoapObject newSoapObject = (SoapObject)soapObject;		
		if (newSoapObject.hasProperty("Value")) {
			// envelope.get does the conversion to the target class; a child that is absent keeps
			// its field null.
			Value = (Value)envelope.get(newSoapObject.getProperty("Value"), Value.class);
		}
		if (newSoapObject.hasProperty("Or")) {
			Or = (ConstraintOperator)(envelope.get(newSoapObject.getProperty("Or"), ConstraintOperator.class));
		}
		if (newSoapObject.hasProperty("And")) {
			And = (ConstraintOperator)(envelope.get(newSoapObject.getProperty("And"), ConstraintOperator.class));
		}
		if (newSoapObject.hasProperty("AndNot")) {
			AndNot = (ConstraintOperator)(envelope.get(newSoapObject.getProperty("AndNot"), ConstraintOperator.class));
		}
	}

	public Object getProperty(int propertyIndex) {
		if(propertyIndex==0){
    		// Unset parts are returned as SoapPrimitive.NullSkip instead of null; an index outside
    		// 0 to 3 returns null.
    		return (Value != null ? Value : SoapPrimitive.NullSkip);
    	}
    	if(propertyIndex==1){
    		return (Or != null ? Or : SoapPrimitive.NullSkip);
    	}
    	if(propertyIndex==2){
    		return (And != null ? And : SoapPrimitive.NullSkip);
    	}
    	if(propertyIndex==3){
    		return (AndNot != null ? AndNot : SoapPrimitive.NullSkip);
    	}
		return null;
	}

	public int getPropertyCount() {
		return 4;
	}

    public void setProperty(int index, Object value) {
    }
    
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
    	if(index == 0){
    		// Each index must name the same part that getProperty returns for it, otherwise values
    		// would be written under the wrong element.
    		info.type = Value.class;
			info.name = "Value";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";
    	}
    	if(index == 1){
    		info.type = ConstraintOperator.class;
			info.name = "Or";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";
    	}
    	if(index == 2){
    		info.type = ConstraintOperator.class;
			info.name = "And";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";
    	}
    	if(index == 3){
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
