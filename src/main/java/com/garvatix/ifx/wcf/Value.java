/*
 * Holds an element's text content plus an optional modifier attribute. It has no child properties:
 * the text travels through the inner-text methods, and modifier is exposed as the only attribute,
 * at index 0. The envelope constructor reads the modifier attribute and, when the input is a
 * SoapPrimitive, takes that primitive's value as the text.
 */
package com.garvatix.ifx.wcf;

import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.AttributeInfo;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

public class Value extends AttributeContainer implements KvmSerializable {
	public Enums.Modifier modifier;
	private String text = "";

	@Override
	public Object getProperty(int index) {
		return null;
	}

	@Override
	public int getPropertyCount() {
		return 0;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
	}

	@Override
	public void setProperty(int index, Object value) {
	}

	public Value() {

	}

	@Override
	public void setInnerText(String s) {
		text = s;
	}

	@Override
	public String getInnerText() {
		return text;
	}

	public Value(Object soapObject,
			ExtendedSoapSerializationEnvelope envelope) {

		// The input must be an AttributeContainer; anything else throws ClassCastException, and
		// null throws NullPointerException at hasAttribute.
		AttributeContainer soapValue = (AttributeContainer) soapObject;
		if (soapValue.hasAttribute("modifier")) {
			Object o = soapValue.getAttribute("modifier");
			if (o != null)
				this.modifier = Enums.Modifier.fromString(o.toString());
		}
		if (soapValue instanceof SoapPrimitive) {
			Object obj = ((SoapPrimitive) soapValue).getValue();
			if (obj != null) {
				this.text = obj.toString();
			} else {
				this.text = "";
			}
		}
	}

	@Override
	public void setAttribute(AttributeInfo info) {
	}

	@Override
	public void getAttributeInfo(int index, AttributeInfo info) {
		if (index == 0) {
			info.name = "modifier";
			info.namespace = "";
			// Without a modifier, the attribute value is left unset.
			if (this.modifier != null) {
				info.setValue(this.modifier);
			}
		}
	}

	@Override
	public void getAttribute(int index, AttributeInfo info) {
	}

	@Override
	public int getAttributeCount() {
		return 1;
	}
}
