/*
 * One request whose makeRequest returns the response stream, later available through getResult.
 */
package com.garvatix.ciapi.jsonclient.httpstuff;

import java.io.IOException;
import java.io.InputStream;

public interface HttpRequestItem {

    public InputStream makeRequest() throws IOException;
    public InputStream getResult();
    public boolean isComplete();
}
