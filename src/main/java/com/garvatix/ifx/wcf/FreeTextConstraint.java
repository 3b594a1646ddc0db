/*
 * Adds a where attribute, defaulting to headline, on top of the Constraint base. The constructor
 * lets Constraint read its own part first and then reads where, and getAttributeInfo places where
 * after the base class's attributes.
 */
package com.garvatix.ifx.wcf;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.AttributeInfo;
import org.cityindex.ksoap2.serialization.KvmSerializable;

class FreeTextConstraint extends Constraint  implements KvmSerializable
{


    /**
     * Stays headline when the attribute is absent or its value is null.
     */
    public Enums.Where where = Enums.Where.headline ;

    public FreeTextConstraint(){}

    public FreeTextConstraint(Object jo,ExtendedSoapSerializationEnvelope envelope)
    {
        super(jo,envelope);
        if (jo == null)
        {
            return;
        }
        AttributeContainer soapObject = (AttributeContainer) jo;

        if (soapObject.hasAttribute("where"))
        {
            Object obj = soapObject.getAttribute("where");
            if (obj != null)
            {
                this.where = Enums.Where.fromString(obj.toString());
            }
        }
    }

    @Override
	public int getAttributeCount()
    {
        return 1;
    }

    @Override
	public void setAttribute(AttributeInfo attributeInfo) {}
    @Override
	public void getAttribute(int index, AttributeInfo ai) {}

    @Override
	public void getAttributeInfo(int index, AttributeInfo attributeInfo)
    {
        int count = super.getAttributeCount();
        // where takes the index just past the base attributes: if super reports 2, indices 0 and 1
        // go to Constraint and index 2 describes where. Its value is set only when where is
        // non-null.
        if (index == count)
        {
            attributeInfo.name = "where";
            attributeInfo.namespace = "";
            if (this.where != null)
            {
                attributeInfo.setValue(this.where);
            }
        }

        if (index < count)
        {
            super.getAttributeInfo(index, attributeInfo);
        }

    }

    @Override
	public void setProperty(int index, Object value){}//do nothing,no child nodes

	public String getInnerText() {
		return null;
	}

	public void setInnerText(String s) {
		
	}
}
