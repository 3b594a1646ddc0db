/*
 * Holds one node of a filter expression as a SOAP object: an optional free-text constraint, a list
 * of metadata constraints and optional nested And, Or and AndNot operators, so a filter forms a
 * tree. The constructor reads an incoming SoapObject, builds each child through envelope.get and
 * casts the result, so nested operators arrive as FilterOperator nodes. For writing,
 * getPropertyCount, getProperty and getPropertyInfo share one index layout. Slots 0 to 3 are the
 * fixed children, and slots from 4 on are the metadata constraints in list order.
 */
package com.garvatix.ifx.wcf;

import java.util.ArrayList;
import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

class FilterOperator extends AttributeContainer implements KvmSerializable
{

    /**
     * Starts empty, so an instance never filled from SOAP still reports 4 properties. The field
     * shares its name with its element type, which is why that type is written fully qualified
     * where code needs the type; FreeTextConstraint is handled the same way.
     */
    private ArrayList <MetaDataConstraint> MetaDataConstraint = new ArrayList <MetaDataConstraint>();
    private FreeTextConstraint FreeTextConstraint;
    private FilterOperator And;
    private FilterOperator Or;
    private FilterOperator AndNot;


    public FilterOperator() {}

    /**
     * A null jo leaves every child absent and the list empty. A non-null jo must be a SoapObject,
     * or the cast throws ClassCastException, and each child is read only when present.
     */
    public FilterOperator(Object jo,ExtendedSoapSerializationEnvelope envelope)
    {
        if (jo == null)
        {
            return;
        }
        SoapObject soapObject = (SoapObject) (AttributeContainer) jo;

        if(soapObject.hasProperty("FreeTextConstraint"))
        {
            FreeTextConstraint = (com.garvatix.ifx.wcf.FreeTextConstraint) envelope.get(
                    soapObject.getProperty("FreeTextConstraint"),com.garvatix.ifx.wcf.FreeTextConstraint.class);
        }

        if(soapObject.hasProperty("MetaDataConstraint"))
        {

            // getProperty by name yields one child, but this element may repeat, so every property
            // is scanned. Each non-null one named MetaDataConstraint is appended in document order
            // to a fresh list.
            int count = soapObject.getPropertyCount();
            MetaDataConstraint  = new ArrayList <com.garvatix.ifx.wcf.MetaDataConstraint>();
            for (int i = 0; i < count; i++)
            {
                PropertyInfo pi = new PropertyInfo();
                soapObject.getPropertyInfo(i, pi);

                if (pi.getValue()!=null)
                {
                    if (pi.name.equals("MetaDataConstraint"))
                    {
                        MetaDataConstraint.add((com.garvatix.ifx.wcf.MetaDataConstraint) envelope.get(pi.getValue(),com.garvatix.ifx.wcf.MetaDataConstraint.class));
                    }
                }
            }
        }

        if(soapObject.hasProperty("And"))
        {
            And = (FilterOperator) envelope.get(
                    soapObject.getProperty("And"),com.garvatix.ifx.wcf.FilterOperator.class);
        }

        if(soapObject.hasProperty("Or"))
        {
            Or = (FilterOperator) envelope.get(
                    soapObject.getProperty("Or"),com.garvatix.ifx.wcf.FilterOperator.class);
        }
        if(soapObject.hasProperty("AndNot"))
        {
            AndNot = (FilterOperator) envelope.get(
                    soapObject.getProperty("AndNot"),com.garvatix.ifx.wcf.FilterOperator.class);
        }
    }

    @Override
	public Object getProperty(int index)
    {
        if (index == 0)
        {
            // A missing child comes back as SoapPrimitive.NullSkip rather than null, as in slots 1
            // to 3.
            return FreeTextConstraint != null ? FreeTextConstraint : SoapPrimitive.NullSkip;
        }
        if (index == 1)
        {
            return AndNot != null ? AndNot : SoapPrimitive.NullSkip;
        }
        if (index == 2)
        {
            return And != null ? And : SoapPrimitive.NullSkip;
        }
        if (index == 3)
        {
            return Or != null ? Or : SoapPrimitive.NullSkip;
        }
        // With two metadata constraints the count is 6 and index 5 maps to list item 1; indices
        // beyond the list return null.
        if (index >=4 && index < MetaDataConstraint .size()+4)
        {
            return MetaDataConstraint .get(index - 4);
        }


        return null;
    }

    public int getPropertyCount()
    {
        return MetaDataConstraint.size()+4;
    }

    @SuppressWarnings("rawtypes")
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info)
    {
        // Names slots in the order getProperty uses: 0 FreeTextConstraint, 1 AndNot, 2 And, 3 Or,
        // then one MetaDataConstraint entry per list item, all in one namespace.
        if (index == 0)
        {
            info.type = FreeTextConstraint.class;
            info.name = "FreeTextConstraint";
            info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";

        }
        if (index == 1)
        {
            info.type = FilterOperator.class;
            info.name = "AndNot";
            info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";

        }
        if (index == 2)
        {
            info.type = FilterOperator.class;
            info.name = "And";
            info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";

        }
        if (index == 3)
        {
            info.type = FilterOperator.class;
            info.name = "Or";
            info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";
        }

        if (index >=4 && index <= MetaDataConstraint.size()+4)
        {
            info.type = com.garvatix.ifx.wcf.MetaDataConstraint.class;
            info.name = "MetaDataConstraint";
            info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";
        }

    }

    public void setProperty(int index, Object value)
    {
    }

	public String getInnerText() {
		return null;
	}

	public void setInnerText(String s) {
		
	}
}
