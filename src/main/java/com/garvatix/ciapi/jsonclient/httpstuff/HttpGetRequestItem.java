/*
 * Opens a connection for a GET request; openConnection uses GET by default and sends nothing, so
 * the request only goes out when makeRequest reads the response.
 */
package com.garvatix.ciapi.jsonclient.httpstuff;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class HttpGetRequestItem extends AbstractHttpRequestItem {

    public HttpGetRequestItem(String url, boolean trustAllCertificates, boolean useSocketTimeout) throws IOException {
        super(url, trustAllCertificates, useSocketTimeout);
    }

    @Override
    protected URLConnection getRequestItem(String url) throws IOException {
        URL urlConnection = new URL(url);
        return urlConnection.openConnection();
    }
}
