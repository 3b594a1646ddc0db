/*
 * A finished request's stream, its error flag, and close to release it.
 */
package com.garvatix.ciapi.jsonclient.httpstuff;

import java.io.InputStream;

public interface IRequestResult {

    public void close();

    public InputStream getStream();

    public boolean isError();
}
