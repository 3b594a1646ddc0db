/*
 * Converts a story response between a ksoap2 SoapObject and this object, with two properties:
 * Status at index 0 and STORYML at index 1. The envelope constructor fills each field only when
 * its element is present, handing Status to the envelope and STORYML to the HeadlineMLType
 * constructor. getProperty and getPropertyInfo describe the same two indexes for serialization,
 * while setProperty and the inner-text methods do nothing.
 */
package com.garvatix.ifx.wcf;

import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

public class StoryMLResponse extends AttributeContainer implements
		KvmSerializable {
	public HeadlineMLType STORYML = new HeadlineMLType();
	public Status Status;

	@Override
	public Object getProperty(int index) {
		if (index == 0) {
			return Status;
		}

		if (index == 1) {
			// A null STORYML is reported as the NullSkip marker instead of null.
			return (this.STORYML != null) ? this.STORYML
					: SoapPrimitive.NullSkip;
		}
		return null;
	}

	@Override
	public int getPropertyCount() {
		return 2;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		if (index == 0) {
			info.type = Status.class;
			info.name = "Status";
			info.namespace = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
		}

		if (index == 1) {
			info.type = PropertyInfo.VECTOR_CLASS;
			info.name = "STORYML";
			info.namespace = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";

		}
	}

	@Override
	public void setProperty(int index, Object value) {
	}

	public StoryMLResponse() {

	}

	public StoryMLResponse(Object soapObject,
			ExtendedSoapSerializationEnvelope envelope) {

		// With null input, Status stays null and STORYML keeps its empty default.
		if (soapObject == null)
			return;
		SoapObject soapListing = (SoapObject) soapObject;
		if (soapListing.hasProperty("Status")) {
			Object status = soapListing.getProperty("Status");
			this.Status = (Status) envelope.get(status, Status.class);
		}
		if (soapListing.hasProperty("STORYML")) {
			Object obj = soapListing.getProperty("STORYML");
			this.STORYML = new HeadlineMLType(obj, envelope);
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
