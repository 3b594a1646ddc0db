/*
 * Creates GET and POST request items from a URL, an optional POST body and the certificate and
 * timeout flags.
 */
package com.garvatix.ciapi.jsonclient.httpstuff;

import java.io.IOException;

public interface HttpRequestItemFactory {

    public HttpPostRequestItem getHttpPostRequestItem(String url, String content, boolean trustAllCertificates, boolean useSocketTimeout) throws IOException;
    public HttpGetRequestItem getHttpGetRequestItem(String url, boolean trustAllCertificates, boolean useSocketTimeout) throws IOException;

}
