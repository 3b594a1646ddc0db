package com.soldanor.ls_client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Reads the Server's answers line by line. Line ends (CR, LF or CRLF) are stripped, and an I/O
 * failure becomes a PushConnException.
 */
class MyLineReader {

    private final BufferedReader reader;

    MyLineReader(InputStream in, int bufferLength) {
        this(new InputStreamReader(in, Charset.forName("UTF-8")), bufferLength);
    }

    MyLineReader(Reader in, int bufferLength) {
        reader = new BufferedReader(in, bufferLength);
    }

    /**
     * Returns null at the end of the stream.
     */
    String readLine() throws PushConnException {
        try {
            return reader.readLine();
        } catch (IOException e) {
            throw new PushConnException(e);
        }
    }

    public void close() throws Throwable {
        reader.close();
    }
}
