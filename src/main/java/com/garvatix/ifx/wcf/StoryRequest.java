/*
 * Builds a story request whose flat property list is TimeOut at index 0, followed by one StoryId
 * entry per list element. getPropertyCount, getProperty and getPropertyInfo share this layout for
 * serialization, and the envelope constructor rebuilds both fields from a SoapObject.
 */
package com.garvatix.ifx.wcf;

import java.util.ArrayList;
import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

public class StoryRequest extends AttributeContainer implements KvmSerializable {
	public ArrayList<String> StoryId = new ArrayList<String>();
	/**
	 * Null means absent, and getProperty then returns the NullSkip marker for index 0.
	 */
	private Integer TimeOut;

	public Object getProperty(int index) {
		// With two ids the count is 3: index 0 is TimeOut, and index 2 maps to StoryId.get(1).
		int sCount = StoryId.size();
		if (index == 0) {
			return (TimeOut != null) ? TimeOut : SoapPrimitive.NullSkip;
		} else if (index >= 1 && index < sCount + 1) {
			return StoryId.get(index - 1);
		}

		return null;
	}

	public int getPropertyCount() {
		int sCount = StoryId.size();

		return sCount + 1;
	}

	public void getPropertyInfo(int propertyIndex, Hashtable properties,
			PropertyInfo info) {

		int sCount = StoryId.size();

		if (propertyIndex == 0) {
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "TimeOut";
			info.namespace = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
		}

		if (propertyIndex >= 1 && propertyIndex <= sCount + 1) {
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "StoryId";
			info.namespace = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";

		}

	}

	@Override
	public void setProperty(int index, Object value) {
	}

	public StoryRequest() {

	}

	public StoryRequest(Object soapObject,
			ExtendedSoapSerializationEnvelope envelope) {

		if (soapObject == null)
			return;
		SoapObject soapListing = (SoapObject) soapObject;
		if (soapListing.hasProperty("TimeOut")) {
			Object obj = soapListing.getProperty("TimeOut");

			// The exact class is compared, so a SoapPrimitive subclass skips this branch; parseInt
			// throws NumberFormatException on non-numeric text.
			if (obj != null && obj.getClass().equals(SoapPrimitive.class)) {
				SoapPrimitive primitive = (SoapPrimitive) obj;
				if (primitive.toString() != null)
					this.TimeOut = Integer.parseInt(primitive.toString());
			} else if (obj != null && obj instanceof Integer) {
				this.TimeOut = (Integer) obj;
			}
		}
		if (soapListing.hasProperty("StoryId")) {

			// Repeated StoryId elements share one name, so every child property is scanned and
			// only those named StoryId with a value are kept, in message order.
			int sCount = soapListing.getPropertyCount();
			// The list is replaced, so ids set before are dropped.
			StoryId = new ArrayList<String>();
			for (int i = 0; i < sCount; i++) {
				PropertyInfo info = new PropertyInfo();
				soapListing.getPropertyInfo(i, info);
				if (info.getValue() != null
						&& info.name.equals("StoryId")) {
					String s = info.getValue().toString();
					this.StoryId.add(s);
				}
			}

		}

	}

	@Override
	public void setInnerText(String s) {
	}

	@Override
	public String getInnerText() {
		return null;
	}


}
