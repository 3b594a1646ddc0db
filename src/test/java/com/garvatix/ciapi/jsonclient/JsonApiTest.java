/*
 * Runs the JSON client stack end to end against an in-process com.sun HttpServer on a free
 * loopback port, with a fresh server and JsonApi built before each test. The single handler
 * answers by path, request body and query string. A call succeeds only when the client has put the
 * right password into the POST body, or the session and user name into the query. Every other
 * request gets a 401 JSON error. The second test uses that error, and then a stopped server, to
 * check how both kinds of failure surface as ApiException.
 */
package com.garvatix.ciapi.jsonclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garvatix.ciapi.core.ServiceMethods;
import com.garvatix.ciapi.core.dto.ApiLogOnRequest;
import com.garvatix.ciapi.core.dto.ApiLogOnResponseDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.impl.ServiceMethodsImpl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Drives LogOn and ListMarketInformation through ServiceMethodsImpl, JsonApi, DefaultJsonClient and
 * the HTTP classes against a small local server, and checks the error model.
 */
public class JsonApiTest {

    private HttpServer server;
    private JsonApi api;
    private final ServiceMethods methods = new ServiceMethodsImpl();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; the JsonApi base URL below reads it back from
        // getAddress, so concurrent runs do not collide.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        api = new JsonApi("http://127.0.0.1:" + server.getAddress().getPort() + "/TradingApi",
                new DefaultJsonClient(false, true));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // String.valueOf turns a missing query (null) into the text "null", so the contains checks
        // below simply fail instead of throwing.
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        int status = 200;
        // Matching the serialized field shows that LogOn sends the password in the JSON body; any
        // other password falls through to the 401 branch.
        if (path.equals("/TradingApi/LogOn") && body.contains("\"Password\":\"secret\"")) {
            reply = "{\"Session\":\"s-1\",\"UserType\":2,\"Is2FAEnabled\":false}";
        } else if (path.equals("/TradingApi/ListMarketInformation") && query.contains("session=s-1")
                && query.contains("UserName=demo") && query.contains("MarketIds=400,401")) {
            // The second market carries ExpiryUtc in the /Date(milliseconds)/ form, and the test
            // expects exactly 86400000 back from getTimeInMillis.
            reply = "{\"MarketInformation\":[{\"MarketId\":400,\"Name\":\"EUR/USD\",\"PriceDecimalPlaces\":\"5\"},"
                    + "{\"MarketId\":401,\"Name\":\"UK 100\",\"ExpiryUtc\":\"/Date(86400000)/\"}]}";
        } else {
            status = 401;
            reply = "{\"ErrorCode\":4010,\"ErrorMessage\":\"Invalid user name or password\",\"HttpStatus\":401}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        // Passing the length up front makes the exchange send a fixed Content-Length; closing the
        // body stream in the try block completes the exchange.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private ApiLogOnRequest logOnRequest(String password) {
        ApiLogOnRequest request = new ApiLogOnRequest();
        request.setUserName("demo");
        request.setPassword(password);
        return request;
    }

    @Test
    public void logOnThenListMarketInformation() throws ApiException {
        ApiLogOnResponseDTO logOn = methods.LogOn(logOnRequest("secret"), api);
        assertEquals("s-1", logOn.getSession());
        // Constant parameters ride along on every later call; the ListMarketInformation branch
        // requires both session and UserName in the query, so without these two lines it would get
        // the 401 reply.
        api.addConstantParameter("UserName", "demo");
        api.addConstantParameter("session", logOn.getSession());

        ApiMarketInformationDTO[] markets =
                methods.ListMarketInformation(new int[] {400, 401}, null, api).getMarketInformation();
        assertEquals(2, markets.length);
        assertEquals(400, markets[0].getMarketId());
        assertEquals("EUR/USD", markets[0].getName());
        assertEquals("5", markets[0].getPriceDecimalPlaces());
        assertEquals(86400000L, markets[1].getExpiryUtc().getTimeInMillis());
    }

    @Test
    public void errorsBecomeApiExceptions() {
        try {
            methods.LogOn(logOnRequest("wrong"), api);
            fail();
        } catch (ApiException e) {
            // ErrorCode, HttpStatus and ErrorMessage from the 401 body must come out as the
            // exception's code, status and cause message.
            assertEquals(ApiException.INVALID_CREDENTIALS_CODE, e.getErrorCode());
            assertEquals(401, e.getHttpStatus());
            assertEquals("Invalid user name or password", e.getCauseMessage());
        }
        // With the server stopped, the next call fails at connection level, and the test expects
        // that IOException wrapped as the cause of an ApiException rather than escaping raw.
        server.stop(0);
        try {
            methods.LogOn(logOnRequest("secret"), api);
            fail();
        } catch (ApiException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
    }
}
