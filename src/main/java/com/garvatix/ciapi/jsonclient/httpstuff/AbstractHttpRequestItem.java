/*
 * Wraps one URLConnection per request: the constructor opens it through the subclass's
 * getRequestItem, sets a JSON content type, an optional connect timeout and, for HTTPS, an
 * optional replacement socket factory. makeRequest then reads the response stream and records it
 * for getResult and isComplete.
 */
package com.garvatix.ciapi.jsonclient.httpstuff;

import com.garvatix.http.TrustAllSSLSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

abstract class AbstractHttpRequestItem implements
        HttpRequestItem {

    protected final String TAG = getClass().getSimpleName();

    /**
     * Set only after getInputStream returns, so it stays false when reading the response throws.
     */
    private boolean complete = false;
    private InputStream result;
    /**
     * Package-private so the client and RequestResult can test its type, read its error stream and
     * disconnect it.
     */
    URLConnection connection;

    private static final int SOCKET_TIMEOUT = 120000;

    AbstractHttpRequestItem(String url, boolean trustAllCertificates, boolean useSocketTimeout) throws IOException {
        if (url == null) {
            throw new NullPointerException("The url cannot be null");
        }
        // Called from this constructor before subclass fields are initialized, so an override must
        // not depend on its own instance state.
        connection = getRequestItem(url);
        connection.setRequestProperty("Content-Type", "application/json");
        if (useSocketTimeout) {
            // Connection timeout of 2 minutes
            connection.setConnectTimeout(SOCKET_TIMEOUT);
        }
        if (trustAllCertificates && connection instanceof HttpsURLConnection) {
            try {
                HttpsURLConnection sslConnection = (HttpsURLConnection) connection;
                SSLSocketFactory sslSocketFactory = TrustAllSSLSocketFactory.getInstance();
                sslConnection.setSSLSocketFactory(sslSocketFactory);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    @Override
    public InputStream makeRequest() throws IOException {
        result = connection.getInputStream();
        complete = true;
        return result;
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    public InputStream getResult() {
        return result;
    }

    protected abstract URLConnection getRequestItem(String url) throws IOException;

}
