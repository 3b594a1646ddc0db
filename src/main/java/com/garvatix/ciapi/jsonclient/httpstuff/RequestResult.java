/*
 * Pairs a request item with an error flag; getStream returns the connection's error stream for
 * failed HTTP requests and the stored response otherwise, and close disconnects.
 */
package com.garvatix.ciapi.jsonclient.httpstuff;

import java.io.InputStream;
import java.net.HttpURLConnection;

class RequestResult implements IRequestResult {

    private final AbstractHttpRequestItem request;
    private boolean hasError = false;

    RequestResult(AbstractHttpRequestItem request, boolean hasError) {
        this.request = request;
        this.hasError = hasError;
    }

    RequestResult(AbstractHttpRequestItem request) {
        this(request, false);
    }


    @Override
    public InputStream getStream() {
        InputStream stream;
        // For an error result the stored response is null, since makeRequest threw before
        // assigning it, so the error stream is the only body available.
        if (hasError && request.connection instanceof HttpURLConnection) {
            stream = ((HttpURLConnection) request.connection).getErrorStream();
        } else {
            stream = request.getResult();
        }
        return stream;
    }

    @Override
    public boolean isError() {
        return hasError;
    }

    @Override
    public void close() {
        if (request.connection instanceof HttpURLConnection) {
            ((HttpURLConnection)request.connection).disconnect();
        }
    }
}
