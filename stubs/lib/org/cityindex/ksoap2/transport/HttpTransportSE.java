// Stands in for the org.cityindex.ksoap2 library (no registry serves it), written from the project's calls.
// The URL it connects to can be redirected by the "news.server.url" system property (see Transport).
package org.cityindex.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cityindex.ksoap2.SoapEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * SOAP over HTTP(S) POST. SOAP 1.2 sends Content-Type application/soap+xml with the action
 * parameter, SOAP 1.1 text/xml and a SOAPAction header. A 2xx answer, and a 500 carrying XML
 * (a SOAP fault), are parsed into the envelope; any other status is an IOException.
 */
public class HttpTransportSE extends Transport {

    public HttpTransportSE(String url, int timeout) {
        super(url, timeout);
    }

    @Override
    public List call(String soapAction, SoapEnvelope envelope, List headers) throws IOException, XmlPullParserException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        KXmlSerializer writer = new KXmlSerializer();
        writer.setOutput(request, "UTF-8");
        envelope.write(writer);
        writer.flush();
        byte[] requestData = request.toByteArray();
        if (debug) {
            requestDump = new String(requestData, "UTF-8");
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(targetUrl()).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (envelope.version >= SoapEnvelope.VER12) {
            connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8"
                    + (soapAction != null ? ";action=\"" + soapAction + "\"" : ""));
        } else {
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("SOAPAction", soapAction != null ? "\"" + soapAction + "\"" : "\"\"");
        }
        if (headers != null) {
            for (Object header : headers) {
                Map.Entry entry = (Map.Entry) header;
                connection.setRequestProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        connection.setFixedLengthStreamingMode(requestData.length);
        try {
            OutputStream out = connection.getOutputStream();
            out.write(requestData);
            out.close();

            int status = connection.getResponseCode();
            String contentType = connection.getContentType();
            boolean fault = status == HttpURLConnection.HTTP_INTERNAL_ERROR && contentType != null && contentType.contains("xml");
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] responseData = in != null ? readAll(in) : new byte[0];
            if (debug) {
                responseDump = new String(responseData, "UTF-8");
            }
            if (status / 100 != 2 && !fault) {
                throw new IOException("HTTP request failed, HTTP status: " + status);
            }

            KXmlParser parser = new KXmlParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new ByteArrayInputStream(responseData), null);
            envelope.parse(parser);
            return new ArrayList<Object>(connection.getHeaderFields().entrySet());
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                data.write(buffer, 0, n);
            }
            return data.toByteArray();
        } finally {
            in.close();
        }
    }
}
