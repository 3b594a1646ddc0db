// Stands in for the SOAP news service (token management, headlines and stories) that the app's
// com.garvatix.ifx.wcf client calls; it runs on 127.0.0.1 for tests and the start.
package com.garvatix.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SOAP 1.2 news service over HTTP. Token management (path .../TokenManagement.svc/Anonymous)
 * issues tokens valid for one day; the news service (path .../News.svc) answers
 * RetrieveHeadlineML_1 (newest first, MaxCount, every Filter's MetaDataConstraint must hold) and
 * RetrieveStoryML_1 (story by id) for a valid Authorization token. The operation is taken from the
 * wsa:Action header, else from the body's root element. Errors answer HTTP 500 with a SOAP Fault.
 * The headlines and stories come from news.json beside this class.
 */
public class NewsServer {

    private static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";
    private static final String WSA = "http://www.w3.org/2005/08/addressing";
    private static final String RKD = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/";
    private static final String COMMON = RKD + "Common_1";
    private static final String NEWS = RKD + "News_1";
    private static final String TOKEN = RKD + "TokenManagement_1";
    private static final String NEWS_NS = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/";
    private static final String FILTER = NEWS_NS + "filter";
    private static final String HEADLINEML = NEWS_NS + "headlineml";
    private static final String DATA_FILE = "stubs/server/com/garvatix/stubs/news.json";
    private static final long TOKEN_LIFETIME = 24L * 60 * 60 * 1000;

    /** One story of news.json; meta maps a metadata class (Language, companies, Topics) to its codes. */
    static class Story {
        String id;
        String time;
        String headline;
        String text;
        Map<String, List<String>> meta;
    }

    static class NewsData {
        List<Story> stories;
    }

    /** An answer the handler turns into a SOAP Fault. */
    private static class SoapFaultException extends Exception {
        final String code;

        SoapFaultException(String code, String reason) {
            super(reason);
            this.code = code;
        }
    }

    private interface BodyWriter {
        void write(KXmlSerializer xml) throws IOException;
    }

    private final HttpServer server;
    private final List<Story> stories;
    /** Issued token -> {application id, expiry}. */
    private final Map<String, Object[]> tokens = new ConcurrentHashMap<String, Object[]>();

    public NewsServer(int port) throws IOException {
        InputStream in = NewsServer.class.getResourceAsStream("news.json");
        if (in == null) {
            in = new FileInputStream(DATA_FILE);
        }
        try {
            stories = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), NewsData.class).stories;
        } finally {
            in.close();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/TokenManagement/TokenManagement.svc/Anonymous", exchange -> handle(exchange, true));
        server.createContext("/api/News/News.svc", exchange -> handle(exchange, false));
    }

    public void start() {
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, boolean tokenService) throws IOException {
        String action = "";
        BodyWriter body;
        int status = 200;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new SoapFaultException("Sender", "Only POST is supported");
            }
            KXmlParser parser = new KXmlParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(exchange.getRequestBody(), "UTF-8");
            Document document = new Document();
            document.parse(parser);
            Element envelope = document.getRootElement();
            Element header = child(envelope, SOAP, "Header");
            Element bodyElement = child(envelope, SOAP, "Body");
            Element request = bodyElement != null && bodyElement.getChildCount() > 0 ? firstElement(bodyElement) : null;
            if (request == null) {
                throw new SoapFaultException("Sender", "Empty SOAP body");
            }
            action = text(child(header, WSA, "Action"));
            String operation = action != null ? action.substring(action.lastIndexOf('/') + 1)
                    : request.getName().replace("_Request_1", "_1");
            if (tokenService && "CreateServiceToken_1".equals(operation)) {
                body = createToken(request);
            } else if (!tokenService && "RetrieveHeadlineML_1".equals(operation)) {
                checkToken(header);
                body = headlines(request);
            } else if (!tokenService && "RetrieveStoryML_1".equals(operation)) {
                checkToken(header);
                body = story(request);
            } else {
                throw new SoapFaultException("Sender", "Unknown action: " + operation);
            }
        } catch (SoapFaultException e) {
            status = 500;
            body = fault(e.code, e.getMessage());
        } catch (Exception e) {
            status = 500;
            body = fault("Sender", "Malformed request: " + e.getMessage());
        }
        byte[] answer = envelope(action, body);
        exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        exchange.sendResponseHeaders(status, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private BodyWriter createToken(Element request) throws SoapFaultException {
        String appId = text(child(request, COMMON, "ApplicationID"));
        String user = text(child(request, TOKEN, "Username"));
        String password = text(child(request, TOKEN, "Password"));
        // Any non-empty ApplicationID, Username and Password get a token here, because nothing
        // checks them against an account, while a real token service refuses credentials it does
        // not know.
        if (isEmpty(appId) || isEmpty(user) || isEmpty(password)) {
            throw new SoapFaultException("Sender", "ApplicationID, Username and Password are required");
        }
        final String token = UUID.randomUUID().toString().replace("-", "");
        final Date expiration = new Date(System.currentTimeMillis() + TOKEN_LIFETIME);
        tokens.put(token, new Object[] {appId, expiration});
        return xml -> {
            xml.startTag(TOKEN, "CreateServiceToken_Response_1");
            leaf(xml, TOKEN, "Expiration", format("yyyy-MM-dd'T'HH:mm:ss.SSS", expiration));
            leaf(xml, COMMON, "Token", token);
            xml.endTag(TOKEN, "CreateServiceToken_Response_1");
        };
    }

    private void checkToken(Element header) throws SoapFaultException {
        Element authorization = child(header, COMMON, "Authorization");
        Object[] issued = tokens.get(String.valueOf(text(child(authorization, COMMON, "Token"))));
        if (issued == null || !issued[0].equals(text(child(authorization, COMMON, "ApplicationID")))
                || ((Date) issued[1]).before(new Date())) {
            throw new SoapFaultException("Sender", "Invalid or expired token");
        }
    }

    private BodyWriter headlines(Element request) throws SoapFaultException {
        Element query = child(request, NEWS, "HeadlineMLRequest");
        if (query == null) {
            throw new SoapFaultException("Sender", "HeadlineMLRequest is required");
        }
        String maxCount = text(child(query, NEWS, "MaxCount"));
        final List<Story> found = new ArrayList<Story>();
        for (Story story : stories) {
            if (matchesFilters(query, story)) {
                found.add(story);
            }
        }
        Collections.sort(found, (a, b) -> b.time.compareTo(a.time));
        if (maxCount != null && Integer.parseInt(maxCount.trim()) < found.size()) {
            found.subList(Integer.parseInt(maxCount.trim()), found.size()).clear();
        }
        return xml -> {
            xml.startTag(NEWS, "RetrieveHeadlineML_Response_1");
            xml.startTag(NEWS, "HeadlineMLResponse");
            status(xml);
            xml.startTag(NEWS, "HEADLINEML");
            for (Story story : found) {
                xml.startTag(HEADLINEML, "HL");
                leaf(xml, HEADLINEML, "ID", story.id);
                leaf(xml, HEADLINEML, "CT", story.time);
                leaf(xml, HEADLINEML, "HT", story.headline);
                xml.endTag(HEADLINEML, "HL");
            }
            xml.endTag(NEWS, "HEADLINEML");
            xml.endTag(NEWS, "HeadlineMLResponse");
            xml.endTag(NEWS, "RetrieveHeadlineML_Response_1");
        };
    }

    /** Every Filter of the request must hold; a Filter holds when each of its MetaDataConstraints does. */
    private static boolean matchesFilters(Element query, Story story) throws SoapFaultException {
        for (int i = 0; i < query.getChildCount(); i++) {
            if (query.getType(i) != Node.ELEMENT || !"Filter".equals(query.getElement(i).getName())) {
                continue;
            }
            Element filter = query.getElement(i);
            for (int j = 0; j < filter.getChildCount(); j++) {
                if (filter.getType(j) != Node.ELEMENT) {
                    continue;
                }
                Element constraint = filter.getElement(j);
                if (!"MetaDataConstraint".equals(constraint.getName())) {
                    throw new SoapFaultException("Sender", "Unsupported filter: " + constraint.getName());
                }
                List<String> codes = story.meta.get(constraint.getAttributeValue(null, "class"));
                if (!matches(constraint, codes != null ? codes : Collections.<String>emptyList())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A constraint's Values match when any of them is among the story's codes (a Value with
     * modifier="not" when it is not); Or, And and AndNot children combine with that in order.
     */
    private static boolean matches(Element constraint, List<String> codes) {
        Boolean result = null;
        for (int i = 0; i < constraint.getChildCount(); i++) {
            if (constraint.getType(i) == Node.ELEMENT && "Value".equals(constraint.getElement(i).getName())) {
                Element value = constraint.getElement(i);
                boolean hit = codes.contains(text(value).trim()) != "not".equals(value.getAttributeValue(null, "modifier"));
                result = (result != null && result) || hit;
            }
        }
        for (int i = 0; i < constraint.getChildCount(); i++) {
            if (constraint.getType(i) != Node.ELEMENT) {
                continue;
            }
            Element operator = constraint.getElement(i);
            if ("Or".equals(operator.getName())) {
                result = (result != null && result) || matches(operator, codes);
            } else if ("And".equals(operator.getName())) {
                result = (result == null || result) && matches(operator, codes);
            } else if ("AndNot".equals(operator.getName())) {
                result = (result == null || result) && !matches(operator, codes);
            }
        }
        return result == null || result;
    }

    private BodyWriter story(Element request) throws SoapFaultException {
        String id = text(child(child(request, NEWS, "StoryMLRequest"), NEWS, "StoryId"));
        Story found = null;
        for (Story story : stories) {
            if (story.id.equals(id)) {
                found = story;
            }
        }
        if (found == null) {
            throw new SoapFaultException("Sender", "Story not found: " + id);
        }
        final Story story = found;
        return xml -> {
            xml.startTag(NEWS, "RetrieveStoryML_Response_1");
            xml.startTag(NEWS, "StoryMLResponse");
            status(xml);
            xml.startTag(NEWS, "STORYML");
            xml.startTag(HEADLINEML, "HL");
            leaf(xml, HEADLINEML, "ID", story.id);
            leaf(xml, HEADLINEML, "CT", story.time);
            leaf(xml, HEADLINEML, "HT", story.headline);
            leaf(xml, HEADLINEML, "TE", "<pre>" + story.text + "</pre>");
            xml.endTag(HEADLINEML, "HL");
            xml.endTag(NEWS, "STORYML");
            xml.endTag(NEWS, "StoryMLResponse");
            xml.endTag(NEWS, "RetrieveStoryML_Response_1");
        };
    }

    private static void status(KXmlSerializer xml) throws IOException {
        xml.startTag(NEWS, "Status");
        leaf(xml, NEWS, "StatusMsg", "OK");
        leaf(xml, NEWS, "StatusCode", "0");
        xml.endTag(NEWS, "Status");
    }

    private static BodyWriter fault(final String code, final String reason) {
        return xml -> {
            xml.startTag(SOAP, "Fault");
            xml.startTag(SOAP, "Code");
            leaf(xml, SOAP, "Value", "s:" + code);
            xml.endTag(SOAP, "Code");
            xml.startTag(SOAP, "Reason");
            leaf(xml, SOAP, "Text", reason);
            xml.endTag(SOAP, "Reason");
            xml.endTag(SOAP, "Fault");
        };
    }

    private static byte[] envelope(String action, BodyWriter body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        KXmlSerializer xml = new KXmlSerializer();
        xml.setOutput(out, "UTF-8");
        xml.setPrefix("s", SOAP);
        xml.setPrefix("a", WSA);
        xml.startTag(SOAP, "Envelope");
        xml.startTag(SOAP, "Header");
        leaf(xml, WSA, "Action", action != null && !action.isEmpty() ? action + "Response" : WSA + "/fault");
        xml.endTag(SOAP, "Header");
        xml.startTag(SOAP, "Body");
        body.write(xml);
        xml.endTag(SOAP, "Body");
        xml.endTag(SOAP, "Envelope");
        xml.flush();
        return out.toByteArray();
    }

    private static void leaf(KXmlSerializer xml, String namespace, String name, String text) throws IOException {
        xml.startTag(namespace, name).text(text).endTag(namespace, name);
    }

    private static Element child(Element parent, String namespace, String name) {
        return parent != null && parent.indexOf(namespace, name, 0) >= 0 ? parent.getElement(parent.indexOf(namespace, name, 0)) : null;
    }

    private static Element firstElement(Element parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getType(i) == Node.ELEMENT) {
                return parent.getElement(i);
            }
        }
        return null;
    }

    private static String text(Element element) {
        if (element == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < element.getChildCount(); i++) {
            if (element.isText(i)) {
                text.append(element.getText(i));
            }
        }
        return text.toString();
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String format(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
