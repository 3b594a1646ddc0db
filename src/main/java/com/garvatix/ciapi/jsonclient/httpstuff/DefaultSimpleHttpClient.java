/*
 * Sends GET and POST requests with flags fixed at construction. Each call builds a request item
 * through the factory, runs makeRequest and wraps the item in a RequestResult. The result is
 * marked as an error when an HTTP connection throws while reading the response.
 */
package com.garvatix.ciapi.jsonclient.httpstuff;

import java.io.IOException;
import java.net.HttpURLConnection;

public class DefaultSimpleHttpClient implements SimpleHttpClient {


    private final HttpRequestItemFactory factory = new DefaultHttpRequestItemFactory();

    private final boolean trustAllCertificates;

    private final boolean useSocketTimeout;

    public DefaultSimpleHttpClient(boolean trustAllCertificates, boolean useSocketTimeout) {
        this.trustAllCertificates = trustAllCertificates;
        this.useSocketTimeout = useSocketTimeout;
    }

    @Override
    public IRequestResult makeGetRequest(String url) throws IOException {
        if (url == null) {
            throw new NullPointerException("The url cannot be null");
        }
        HttpGetRequestItem getRequestItem = factory.getHttpGetRequestItem(url, trustAllCertificates, useSocketTimeout);
        try {
            getRequestItem.makeRequest();
        } catch (IOException e) {
            // Any IOException from an HTTP connection is caught here, including failures that
            // carry no error body; getStream on such a result then returns whatever getErrorStream
            // gives, possibly null.
            if (getRequestItem.connection instanceof HttpURLConnection) {
                // the request can throw an IOException for an error response code
                return new RequestResult(getRequestItem, true);
            } else {
                throw e;
            }
        }
        return new RequestResult(getRequestItem);
    }

    @Override
    public IRequestResult makePostRequest(String url, String content) throws IOException {
        if (url == null) {
            throw new NullPointerException("The url cannot be null");
        }
        // The POST body is written inside this factory call, so a failure while sending it
        // propagates directly instead of becoming an error result.
        HttpPostRequestItem postRequestItem = factory.getHttpPostRequestItem(url, content, trustAllCertificates, useSocketTimeout);
        try {
            postRequestItem.makeRequest();
        } catch (IOException e) {
            if (postRequestItem.connection instanceof HttpURLConnection) {
                // the request can throw an IOException for an error response code
                return new RequestResult(postRequestItem, true);
            } else {
                throw e;
            }
        }
        return new RequestResult(postRequestItem);
    }
}
