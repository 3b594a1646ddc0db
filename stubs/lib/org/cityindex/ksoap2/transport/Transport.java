// Stands in for the org.cityindex.ksoap2 library (no registry serves it), written from the project's calls.
//
// Setting: the project's service URLs are hard-coded and point off this machine. When the Java
// system property "news.server.url" is set (a base such as http://127.0.0.1:8099), every call
// replaces scheme://host[:port] of the transport's URL with that base and keeps the path and query,
// e.g. https://api.example.com/api/News/News.svc -> http://127.0.0.1:8099/api/News/News.svc.
// Unset, the URL is used as given.
package org.cityindex.ksoap2.transport;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.cityindex.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/** Sends an envelope to a URL and parses the answer into it; with debug on, keeps both as text dumps. */
public abstract class Transport {

    static final String SERVER_URL_PROPERTY = "news.server.url";

    public boolean debug;
    public String requestDump;
    public String responseDump;
    protected final String url;
    protected final int timeout;

    protected Transport(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /**
     * Posts the envelope with the given SOAP action and parses the answer into envelope.bodyIn /
     * headerIn. headers are extra request headers (Map.Entry name/value pairs) or null; returns
     * the response headers as Map.Entry pairs.
     */
    public abstract List call(String soapAction, SoapEnvelope envelope, List headers) throws IOException, XmlPullParserException;

    /** The URL to connect to: url, with its scheme and authority replaced by the news.server.url setting when set. */
    protected String targetUrl() throws IOException {
        String base = System.getProperty(SERVER_URL_PROPERTY);
        if (base == null || base.trim().isEmpty()) {
            return url;
        }
        try {
            URI uri = new URI(url);
            return base.trim().replaceAll("/+$", "") + uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
