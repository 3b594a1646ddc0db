/*
 * Client for the news service with two operations, one for headlines and one for stories, each run
 * through the base class's execute with a callback object. The callback's CreateSoapEnvelope
 * builds the request envelope: it appends WS-Addressing To, MessageID and Action headers plus an
 * Authorization header to any headers the base envelope already carries, then sets the request as
 * the body. ProcessResult hands the raw result to getResult with the expected response class and
 * element name. The action string passed to execute is the same one written into the Action
 * header.
 */
package com.garvatix.ifx.wcf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.cityindex.ksoap2.serialization.SoapPrimitive;
import org.kxml2.kdom.Element;

/**
 * Provides access to news
 *
 **/
public class HttpAndRKDToken_INews_1_HttpAndRKDToken extends BaseWCFService {

    public HttpAndRKDToken_INews_1_HttpAndRKDToken() {
        // The endpoint passed to the base class is the same address sent in each To header.
        super("http://api.rkd.reuters.com/api/News/News.svc", 60000);
    }

    /**
     * Retrieves headlines.
     **/

    public RetrieveHeadlineML_Response_1 RetrieveHeadlineML_1(final RetrieveHeadlineML_Request_1 RetrieveHeadlineML_Request_1, final AuthorizationType Authorization) throws Exception {

        return (RetrieveHeadlineML_Response_1) this.execute(new IWcfMethod() {

            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                ExtendedSoapSerializationEnvelope env = HttpAndRKDToken_INews_1_HttpAndRKDToken.this.createEnvelope();

                ArrayList<Element> headers;

                // Existing outbound headers are kept, and the new ones are appended after them.
                if (env.headerOut == null)
                    headers = new ArrayList<Element>();
                else
                    headers = new ArrayList<Element>(Arrays.asList(env.headerOut));

                headers.add(Helper.convertToHeader("http://api.rkd.reuters.com/api/News/News.svc", "http://www.w3.org/2005/08/addressing", "To"));

                // A fresh random id is generated each time the envelope is built, so every request
                // carries its own MessageID.
                headers.add(Helper.convertToHeader(UUID.randomUUID().toString(), "http://www.w3.org/2005/08/addressing", "MessageID"));

                headers.add(Helper.convertToHeader("http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1/RetrieveHeadlineML_1", "http://www.w3.org/2005/08/addressing", "Action"));

                // A null Authorization becomes NullNilElement, which convertToHeader turns into an
                // empty Authorization element rather than dropping the header.
                headers.add(Helper.convertToHeader(Authorization != null ? Authorization : SoapPrimitive.NullNilElement, "http://www.reuters.com/ns/2006/05/01/webservices/rkd/Common_1", "Authorization"));

                // toArray fills the pre-sized array in list order, so the header order is the
                // existing headers, then To, MessageID, Action and Authorization.
                env.headerOut = new Element[headers.size()];
                env.headerOut = headers.toArray(env.headerOut);
                // Maps the request element name in the news namespace to the request class, so the
                // envelope knows the type of the body object.
                env.addMapping("http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1", "RetrieveHeadlineML_Request_1", RetrieveHeadlineML_Request_1.class);
                env.setOutputSoapObject(RetrieveHeadlineML_Request_1);
                // Turns off the envelope's adornments for this request only.
                env.setAddAdornments(false);
                return env;
            }

            @Override
            public Object ProcessResult(ExtendedSoapSerializationEnvelope env, Object result) {
                // The element name must match the response element in the reply for getResult to
                // decode it into the response class.
                return HttpAndRKDToken_INews_1_HttpAndRKDToken.this.getResult(RetrieveHeadlineML_Response_1.class, result, "RetrieveHeadlineML_Response_1", env);
            }
        }, "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1/RetrieveHeadlineML_1");
    }

    /**
     * Retrieves a story.
     **/

    public RetrieveStoryML_Response_1 RetrieveStoryML_1(final RetrieveStoryML_Request_1 RetrieveStoryML_Request_1, final AuthorizationType Authorization) throws Exception {

        return (RetrieveStoryML_Response_1) this.execute(new IWcfMethod() {

            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                ExtendedSoapSerializationEnvelope env = HttpAndRKDToken_INews_1_HttpAndRKDToken.this.createEnvelope();

                ArrayList<Element> headers;

                if (env.headerOut == null)
                    headers = new ArrayList<Element>();
                else
                    headers = new ArrayList<Element>(Arrays.asList(env.headerOut));

                headers.add(Helper.convertToHeader("http://api.rkd.reuters.com/api/News/News.svc", "http://www.w3.org/2005/08/addressing", "To"));

                headers.add(Helper.convertToHeader(UUID.randomUUID().toString(), "http://www.w3.org/2005/08/addressing", "MessageID"));

                headers.add(Helper.convertToHeader("http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1/RetrieveStoryML_1", "http://www.w3.org/2005/08/addressing", "Action"));

                headers.add(Helper.convertToHeader(Authorization != null ? Authorization : SoapPrimitive.NullNilElement, "http://www.reuters.com/ns/2006/05/01/webservices/rkd/Common_1", "Authorization"));

                env.headerOut = new Element[headers.size()];
                env.headerOut = headers.toArray(env.headerOut);
                // Same envelope layout as the headline call, except that setAddAdornments is not
                // called here, so the envelope's own setting applies.
                env.addMapping("http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1", "RetrieveStoryML_Request_1", RetrieveStoryML_Request_1.class);
                env.setOutputSoapObject(RetrieveStoryML_Request_1);
                return env;
            }

            @Override
            public Object ProcessResult(ExtendedSoapSerializationEnvelope env, Object result) {
                return HttpAndRKDToken_INews_1_HttpAndRKDToken.this.getResult(RetrieveStoryML_Response_1.class, result, "RetrieveStoryML_Response_1", env);
            }
        }, "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1/RetrieveStoryML_1");
    }
}
