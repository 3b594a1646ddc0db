/*
 * Reads a token-creation reply: an expiration date and a token string from the body, plus an
 * optional CacheResponse. The CacheResponse is taken from the envelope's SOAP headers rather than
 * from the input object. The same three fields are exposed to ksoap2 at indexes 0 to 2 in both
 * getProperty and getPropertyInfo, which must keep matching order. Expiration is parsed into a
 * Date on reading and formatted back to text on writing, while Token keeps the text form the reply
 * gives.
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
public class CreateToken_Response extends AttributeContainer implements KvmSerializable {

    public Date Expiration ;
    public String Token ;

    public CacheResponse CacheResponse ;

    public CreateToken_Response()
    {

    }

    // A null input returns before anything is read, including the header lookup below.
    public CreateToken_Response(Object o, ExtendedSoapSerializationEnvelope envelope) {

        if(o == null)
            return;

        SoapObject inObj = (SoapObject)(AttributeContainer)o;

        if (inObj.hasProperty("Expiration"))
        {
            Object j = inObj.getProperty("Expiration");
            if (j != null && j.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive  j1 = (SoapPrimitive)j;
                if (j1.toString() != null) {
                    this.Expiration = Helper.ConvertFromWebService(j1.toString());
                }
            }
            else if(j!= null && j instanceof Date){
                this.Expiration = (Date)j  ;
            }
        }

        if (inObj.hasProperty("Token"))
        {
            Object j = inObj.getProperty("Token");
            if (j != null && j.getClass().equals(SoapPrimitive.class))
            {
                 SoapPrimitive  j1 = (SoapPrimitive)j;
                 if (j1.toString() != null) {
                    this.Token = j1.toString() ;
                 }
               
            } else if (j!=null){
            	this.Token = j.toString(); 
            }
        }

        // The header lookup runs whatever the body held, so CacheResponse depends only on the
        // headers the envelope carries.
        org.kxml2.kdom.Element currentHeader = Helper.findOutHeader("CacheResponse", envelope);
        if (currentHeader != null) {
            SoapObject obj =(SoapObject) envelope.GetHeader(Helper.findOutHeader("CacheResponse", envelope));
            // envelope.get builds the value through the class's (Object, envelope) constructor. If
            // the header's namespace and name are registered, get uses the registered class
            // instead.
            this.CacheResponse = (CacheResponse)envelope.get(obj, CacheResponse.class);
        }

    }

    @Override
    public Object getProperty(int index) {

        if (index == 0) // Expiration
            return this.Expiration != null ?  Helper.getDateTimeFormat().format(this.Expiration) : SoapPrimitive.NullSkip;

        // Token is returned as is, so a null token is passed on as null rather than as a skip
        // marker.
        if (index == 1) // Token
            return this.Token;

        // A missing CacheResponse is sent as NullNilElement, which the envelope's writeProperty
        // writes as an xsi nil/null attribute.
        if (index == 2) // CacheResponse
            return this.CacheResponse != null ? this.CacheResponse : SoapPrimitive.NullNilElement;

        return null;
    }

    @Override
    public int getPropertyCount() {
        return 3;
    }

    @Override
    public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {

        if (index == 0)
        {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "Expiration";
            info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/TokenManagement_1";
        }
        
        // Token lives in a different namespace from Expiration, and CacheResponse in a third, so
        // each index sets its own namespace.
        if (index == 1)
        {
            info.type = PropertyInfo.STRING_CLASS;            
            info.name = "Token";
            info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/Common_1";
        }

        if (index == 2)
        {
            info.type = CacheResponse.class;
            info.name = "CacheResponse";
            info.namespace= "http://www.reuters.com/ns/2008/03/01/webservices/rkd/Cache_1";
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
