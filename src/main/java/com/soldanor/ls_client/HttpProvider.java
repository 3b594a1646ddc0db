package com.soldanor.ls_client;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.security.AccessControlException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Accumulates form-encoded request lines and posts them either through HttpURLConnection or, for
 * polling when enabled, through an asynchronous connection.
 */
class HttpProvider {

    interface LineConsumer {
        boolean consume();
    }

    interface AsyncConnection {
        void connect(InetSocketAddress address) throws IOException;

        void disconnect() throws IOException;

        InputStream getInputStream() throws IOException;

        OutputStream getOutputStream() throws IOException;
    }

    interface AsyncStream {
        void startAsync(LineConsumer consumer);

        MyLineReader getLineReader();
    }

    /**
     * True while the asyncIO property still has to be read. Both flags are volatile because
     * connectAndGetAnswer reads them without the lock.
     */
    public static volatile boolean asyncEnablable = true;

    public static volatile boolean asyncEnabled;

    private static Logger streamLogger = Logger.getLogger("com.soldanor.ls_client.stream");

    private static Logger protLogger = Logger.getLogger("com.soldanor.ls_client.protocol");

    private static volatile Method asyncConnfactoryMethod;

    /**
     * Properties are read under the "soldanor.client." prefix; when access is denied the
     * property counts as unset.
     */
    private static String getProp(String name) {

        // IMPLEMENTATION NOTE: in case of sandbox exception, disable the prop
        try {
            return System.getProperty("soldanor.client." + name);
        } catch (AccessControlException e) {
            return null;
        }
    }

    /**
     * An absent property disables async I/O for good and "true" in any case enables it for good;
     * any other value disables it only until the next polling connection checks again.
     */
    private static synchronized void checkAsyncProp() {
        // property will be checked again if it is set to a value other than "true"
        if (asyncEnablable == false) {
            return;
        }

        // by default asynchronous I/O is disabled but can be activated by
        // properties
        String prop = getProp("asyncIO");
        if (prop == null) {
            asyncEnabled = false;
            asyncEnablable = false;
        } else if (prop.equalsIgnoreCase("true")) {
            asyncEnabled = true;
            asyncEnablable = false;
        } else {
            // the current value will be read again at next access
            asyncEnabled = false;
            asyncEnablable = true;
        }
    }

    /**
     * Lines are joined with CRLF; nothing in this class resets the field, so every line added
     * stays in the body.
     */
    private String request;

    private String address;

    HttpProvider(String address) {
        this.address = address;
    }

    // add a line to be sent in the request
    // return false if it cannot be added because the size of the message would
    // exceed the specified maximum (0 means no size limit)
    protected boolean addLine(HashMap<String, String> toSend, int maxMessageLength) throws PushConnException {
        // The limit applies to the whole body including separators: with a 100-char limit, a
        // 90-char request plus a 12-char line gives 104 and is rejected, leaving request
        // unchanged.
        String add = hashToString(toSend);
        String newRequest;
        if (request != null) {
            newRequest = request + "\r\n" + add;
        } else {
            newRequest = add;
        }
        if (maxMessageLength > 0) {
            if (newRequest.length() > maxMessageLength) {
                return false;
            }
        }
        request = newRequest;
        return true;
    }

    private HttpURLConnection sendPost() throws Throwable {

        streamLogger.finer("Opening connection to " + address);
        HttpURLConnection urlc = (HttpURLConnection) new URL(address).openConnection();

        if (urlc == null) {
            streamLogger.finer("Failed connection to " + address);
            throw new IOException("Connection failed"); // should never happen
        }

        urlc.setRequestMethod("POST");
        // specify other properties of the http connection
        urlc.setUseCaches(false);
        urlc.setDoOutput(true);
        urlc.setDoInput(true);
        urlc.setAllowUserInteraction(false);

        // configure read timeout
        // the default value is checked, by default it is not set so that the
        // default VM behavior will apply
        String defProp = getProp("defaultReadTimeout");
        // Values are in milliseconds; a non-numeric value is only logged and the VM default stays
        // in effect.
        if (defProp != null) {
            try {
                urlc.setReadTimeout(Integer.parseInt(defProp));
            } catch (NumberFormatException e) {
                streamLogger.warning("Default read timeout property incorrect");
            }
        }

        // configure connect timeout
        // the default value is checked, by default it is not set so that the
        // default VM behavior will apply
        defProp = getProp("defaultConnectTimeout");
        if (defProp != null) {
            try {
                urlc.setConnectTimeout(Integer.parseInt(defProp));
            } catch (NumberFormatException e) {
                streamLogger.warning("Default connect timeout property incorrect");
            }
        }

        // writeBytes writes only the low byte of each char, so each char of request becomes
        // exactly one byte.
        try {
        DataOutputStream printout = new DataOutputStream(urlc.getOutputStream());

        if (request != null) {
            if (streamLogger.isLoggable(Level.FINEST))
                streamLogger.finest("Posting data: " + request);
            printout.writeBytes(request);
        }

        // send the data
        printout.flush();
        // The body is closed before getInputStream is called, since reading the response requires
        // a finished request.
        printout.close();
        } catch (Throwable e) {
            urlc.disconnect();
            throw e;
        }

        return urlc;
    }

    /**
     * Writes a minimal HTTP/1.0 POST by hand on a connection obtained from MyAsyncConnectionProxy
     * in the same package.
     */
    private AsyncConnection sendPostForAsync() throws Throwable {

        streamLogger.finer("Opening connection to " + address);
        URL urlObj = new URL(address);
        // use the protocol default port when the address specifies none
        int port = urlObj.getPort() == -1 ? urlObj.getDefaultPort() : urlObj.getPort();
        InetSocketAddress sockAddr = new InetSocketAddress(urlObj.getHost(), port);
        AsyncConnection connection;
        try {
            // the factory method is looked up by reflection once and then cached
            if (asyncConnfactoryMethod == null) {
                // Any failure in the lookup or the invocation is reported below as an IOException,
                // which the caller wraps in PushConnException.
                asyncConnfactoryMethod = Class.forName(
                        "" + this.getClass().getPackage().getName() + "." + "MyAsyncConnectionProxy")
                        .getDeclaredMethod("getInstance");
            }
            connection = (AsyncConnection) asyncConnfactoryMethod.invoke(null);

        } catch (Throwable e) {
            throw new IOException("Asynchronous sockets handlers not included");
        }
        connection.connect(sockAddr);
        try {

        DataOutputStream printout = new DataOutputStream(connection.getOutputStream());

        printout.writeBytes("POST " + urlObj.getPath() + " HTTP/1.0\r\n");
        // request must be non-null here. One char per byte (see writeBytes) makes request.length()
        // the exact byte count for content-length.
        printout.writeBytes("content-length: " + request.length() + "\r\n");
        printout.writeBytes("\r\n");

        if (streamLogger.isLoggable(Level.FINEST))
            streamLogger.finest("Posting data: " + request);
        printout.writeBytes(request);

        // send the data
        printout.flush();
        } catch (Throwable e) {
            try {
                connection.disconnect();
            } catch (IOException e1) {
                protLogger.log(Level.FINE, "Error while disconnecting upon connection issues", e1);
            }
            throw e;
        }
        return connection;
    }

    // invoke a post with the given parameters; the result is an http response
    // to be read
    InputStream doPost(HashMap<String, String> toSend, boolean polling) throws PushConnException {
        // no size limit, so the line is always added
        addLine(toSend, 0);

        return connectAndGetAnswer(polling);
    }

    protected InputStream connectAndGetAnswer(boolean polling) throws PushConnException {

        // The property is consulted only for polling requests, and only while no final decision
        // has been made.
        if (polling && asyncEnablable) {
            checkAsyncProp();
        }

        // perform an asynchronous connection if supported
        if (polling && asyncEnabled) {

            AsyncConnection urlc;
            try {
                urlc = sendPostForAsync();
            } catch (IOException e) {
                throw new PushConnException(e);
            } catch (Throwable e) {
                // I/O exception is not expected
                throw new PushConnException("Unexpected error while connecting", e);
            }
            try {
                return urlc.getInputStream();

            } catch (IOException e) {
                // A failure while disconnecting is logged at FINE only, so the original I/O error
                // is the one thrown.
                try {
                    urlc.disconnect();
                } catch (IOException e1) {
                    // ignore connection error
                    protLogger.log(Level.FINE, "Error while disconnecting upon connection issues",
                            e1);
                }
                throw new PushConnException(e);
            } catch (Throwable e) {
                // I/O exception is not expected
                throw new PushConnException("Unexpected error while connecting", e);
            }

        } else { // simple URLConnection

            HttpURLConnection urlc;
            try {
                urlc = sendPost();
            } catch (IOException e) {
                throw new PushConnException(e);
            } catch (Throwable e) {
                // I/O exception is not expected
                throw new PushConnException("Unexpected error while connecting", e);
            }
            try {
                // get the response
                return urlc.getInputStream();

            } catch (IOException e) {
                urlc.disconnect();
                throw new PushConnException(e);
            } catch (Throwable e) {
                // I/O exception is not expected
                throw new PushConnException("Unexpected error while connecting", e);
            }

        }
    }

    /**
     * This method receives a Map of id, values to be posted in a message. Keys and values are concatenated
     * and the '&' char is inserted between each element.
     * 
     * @param toSend
     *            Map with id,value
     * @return A string composed from the concatenation of each map id,value
     */
    private String hashToString(HashMap<String, String> toSend) throws PushConnException {
        // Values are URL-encoded as UTF-8 and names are written as given; order follows HashMap
        // iteration. For example, {A="1 2"} becomes "A=1+2".
        StringBuffer params = new StringBuffer();
        Iterator i;
        // transform the hashtable in a unique string for send
        i = toSend.keySet().iterator();

        while (i.hasNext()) {
            String name = (String) i.next();

            String value = toSend.get(name);
            // A null value is sent as an empty one, for example "A=".
            if (value == null)
                value = "";
            try {
                value = URLEncoder.encode(value, "UTF-8");
            } catch (Throwable e) {
                // should never happen
                protLogger.log(Level.FINER, "Error sending command", e);
                throw new PushConnException("Encoding error");
            }

            String namevalue = name + "=" + value;
            if (params.length() != 0)
                params.append("&");
            params.append(namevalue);
        }
        return params.toString();
    }
}
