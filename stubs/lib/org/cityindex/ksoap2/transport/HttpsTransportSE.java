// Stands in for the org.cityindex.ksoap2 library (no registry serves it), written from the project's calls.
// The URL it connects to can be redirected by the "news.server.url" system property (see Transport).
package org.cityindex.ksoap2.transport;

/** SOAP over HTTPS to https://host:port/file, using the platform's default TLS trust. */
public class HttpsTransportSE extends HttpTransportSE {

    public HttpsTransportSE(String host, int port, String file, int timeout) {
        super("https://" + host + ":" + port + file, timeout);
    }
}
