/*
 * Sends GET or POST requests to a URL and returns a result holding the response stream.
 */
package com.garvatix.ciapi.jsonclient.httpstuff;

import java.io.IOException;

public interface SimpleHttpClient {

    public IRequestResult makeGetRequest(String url) throws IOException;
    public IRequestResult makePostRequest(String url, String content) throws IOException;

}
