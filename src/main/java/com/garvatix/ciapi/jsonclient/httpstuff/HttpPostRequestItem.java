/*
 * Prepares a POST request and, when content is non-empty, sends its UTF-8 bytes as the body during
 * construction, so makeRequest only has to read the response.
 */
package com.garvatix.ciapi.jsonclient.httpstuff;

import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpPostRequestItem extends AbstractHttpRequestItem {


    public HttpPostRequestItem(String url, String content, boolean trustAllCertificates, boolean useSocketTimeout) throws IOException {
        super(url, trustAllCertificates, useSocketTimeout);
        ((HttpURLConnection)connection).setRequestMethod("POST");
        if (!TextUtils.isEmpty(content)) {
            // Must precede getOutputStream, which otherwise rejects output on this connection.
            connection.setDoOutput(true);
            BufferedOutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
            try {
                byte[] postBytes = content.getBytes("UTF8");
                outputStream.write(postBytes);
                outputStream.flush();
            } catch (IOException e) {
                ((HttpURLConnection)connection).disconnect();
                throw e;
            } finally {
                outputStream.close();
            }
        }
    }

    @Override
    protected URLConnection getRequestItem(String url) throws IOException {
        URL urlConnection = new URL(url);
        return urlConnection.openConnection();
    }
}
