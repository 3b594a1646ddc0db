/*
 * Anonymous client for the token management service, with one operation that requests a service
 * token. Its CreateSoapEnvelope callback adds the WS-Addressing To, MessageID and Action headers
 * but no Authorization header, then builds the request body by hand as a SoapObject holding three
 * string properties. ProcessResult decodes the reply element CreateServiceToken_Response_1 into
 * CreateToken_Response through getResult.
 */
package com.garvatix.ifx.wcf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.kxml2.kdom.Element;

/**
 * Anonymous access to token management
 *
 **/
public class HttpsAndAnonymous_ITokenManagement_1_HttpsAndAnonymous extends BaseWCFService {

    public HttpsAndAnonymous_ITokenManagement_1_HttpsAndAnonymous() {
        super("https://api.rkd.reuters.com/api/TokenManagement/TokenManagement.svc/Anonymous", 60000);
    }

    /**
     * Requests a service token for the given application id, user name and password.
     **/

    public CreateToken_Response CreateServiceToken_1(final String ApplicationID, final String Username, final String Password) throws Exception {

        return (CreateToken_Response) this.execute(new IWcfMethod() {

            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                ExtendedSoapSerializationEnvelope env = HttpsAndAnonymous_ITokenManagement_1_HttpsAndAnonymous.this.createEnvelope();

                ArrayList<Element> headers;

                if (env.headerOut == null)
                    headers = new ArrayList<Element>();
                else
                    headers = new ArrayList<Element>(Arrays.asList(env.headerOut));

                headers.add(Helper.convertToHeader("https://api.rkd.reuters.com/api/TokenManagement/TokenManagement.svc/Anonymous", "http://www.w3.org/2005/08/addressing", "To"));

                // A new random MessageID is generated each time the envelope is built.
                headers.add(Helper.convertToHeader(UUID.randomUUID().toString(), "http://www.w3.org/2005/08/addressing", "MessageID"));

                headers.add(Helper.convertToHeader("http://www.reuters.com/ns/2006/05/01/webservices/rkd/TokenManagement_1/CreateServiceToken_1", "http://www.w3.org/2005/08/addressing", "Action"));

                env.headerOut = new Element[headers.size()];
                env.headerOut = headers.toArray(env.headerOut);

                // The body is a plain SoapObject that carries its own namespace and element name,
                // so no request class mapping is added here.
                SoapObject request = new SoapObject("http://www.reuters.com/ns/2006/05/01/webservices/rkd/TokenManagement_1", "CreateServiceToken_Request_1");
                // Setting the body before its properties are added works because the envelope
                // holds this same object, which the following lines fill in.
                env.setOutputSoapObject(request);

                PropertyInfo info;
                info = new PropertyInfo();
                // ApplicationID is in the common namespace, while Username and Password use the
                // token management namespace; each child element is written with the namespace of
                // its own PropertyInfo.
                info.namespace = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/Common_1";
                info.name = "ApplicationID";
                info.type = PropertyInfo.STRING_CLASS;
                info.setValue(ApplicationID);
                // Properties are written in the order they are added: ApplicationID, then
                // Username, then Password.
                request.addProperty(info);
                info = new PropertyInfo();
                info.namespace = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/TokenManagement_1";
                info.name = "Username";
                info.type = PropertyInfo.STRING_CLASS;
                info.setValue(Username);
                request.addProperty(info);
                info = new PropertyInfo();
                info.namespace = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/TokenManagement_1";
                info.name = "Password";
                info.type = PropertyInfo.STRING_CLASS;
                info.setValue(Password);
                request.addProperty(info);

                return env;
            }

            @Override
            public Object ProcessResult(ExtendedSoapSerializationEnvelope env, Object result) {
                // The reply element name differs from the result class name, so it is given
                // explicitly here.
                return HttpsAndAnonymous_ITokenManagement_1_HttpsAndAnonymous.this.getResult(CreateToken_Response.class, result, "CreateServiceToken_Response_1", env);
            }
        }, "http://www.reuters.com/ns/2006/05/01/webservices/rkd/TokenManagement_1/CreateServiceToken_1");
    }
}
