/*
 * Builds request items for the client by passing each argument straight to the GET or POST item
 * constructor, so any I/O error raised while opening a connection or writing a POST body surfaces
 * here.
 */
package com.garvatix.ciapi.jsonclient.httpstuff;

import java.io.IOException;

public class DefaultHttpRequestItemFactory implements
        HttpRequestItemFactory {

    @Override
    public HttpPostRequestItem getHttpPostRequestItem(String url, String content, boolean trustAllCertificates, boolean useSocketTimeout) throws IOException {
        return new HttpPostRequestItem(url, content, trustAllCertificates, useSocketTimeout);
    }

    @Override
    public HttpGetRequestItem getHttpGetRequestItem(String url, boolean trustAllCertificates, boolean useSocketTimeout) throws IOException {
        return new HttpGetRequestItem(url, trustAllCertificates, useSocketTimeout);
    }
}
