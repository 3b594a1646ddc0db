/*
 * Carries out one HTTP exchange per call. The body is serialised with Gson unless it is already a
 * String, and the whole response is read as UTF-8 text. Blank or error responses are rejected, and
 * anything else is deserialised into the requested type. GET and POST share readBody and parse,
 * and one Gson instance serves every call on a client.
 */
package com.garvatix.ciapi.jsonclient;

import com.garvatix.Log;
import com.garvatix.ciapi.jsonclient.httpstuff.DefaultSimpleHttpClient;
import com.garvatix.ciapi.jsonclient.httpstuff.IRequestResult;
import com.garvatix.ciapi.jsonclient.httpstuff.SimpleHttpClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

/**
 * JsonClient over SimpleHttpClient. Network failures become ApiException(IOException), an empty body
 * ApiException with code 9, an error response ApiException built from its JSON body
 * (ErrorCode, ErrorMessage, HttpStatus) and an unreadable body GsonParseException.
 */
public class DefaultJsonClient implements JsonClient {

    private final String TAG = getClass().getSimpleName();

    /**
     * Marks a response that arrived but was blank, as distinct from the IOException path taken
     * when there is no response at all.
     */
    private static final int NO_VALID_RESPONSE_CODE = 9;

    private final SimpleHttpClient httpClient;

    // The same adapters as CommonController.createGson()
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Calendar.class, new CalendarTypeAdapter())
            .registerTypeAdapter(Date.class, new DateTypeAdapter())
            .registerTypeAdapter(Date.class, new DateTypeSerializationAdapter())
            .create();

    public DefaultJsonClient(boolean trustAllCerts, boolean useSocketTimeout) {
        // Each instance builds its own HTTP client from the two flags.
        httpClient = new DefaultSimpleHttpClient(trustAllCerts, useSocketTimeout);
    }

    @Override
    public Object makeGetRequest(String url, Class<?> responseType) throws ApiException {
        try {
            // readBody runs first, so blank and error responses throw before Gson sees them. Only
            // network IOExceptions are wrapped here.
            return parse(readBody(httpClient.makeGetRequest(url)), responseType);
        } catch (IOException e) {
            throw new ApiException(e);
        }
    }

    @Override
    public Object makePostRequest(String url, Object postdata, Class<?> responseType) throws ApiException {
        // POST reuses makeDirectPostRequest for the text and then parses it, so both paths throw
        // the same exceptions.
        return parse(makeDirectPostRequest(url, postdata), responseType);
    }

    @Override
    public String makeDirectPostRequest(String url, Object postdata) throws ApiException {
        // A String is taken as ready JSON. Passing it to gson.toJson would instead wrap it in
        // quotes.
        String content = postdata instanceof String ? (String) postdata : gson.toJson(postdata);
        try {
            return readBody(httpClient.makePostRequest(url, content));
        } catch (IOException e) {
            throw new ApiException(e);
        }
    }

    private String readBody(IRequestResult result) throws IOException, ApiException {
        try {
            InputStream stream = result.getStream();
            if (stream == null) {
                // no response at all (e.g. connection refused)
                throw new IOException("No response from server");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads at most 4096 bytes per call until read returns -1. For example, a 10,000-byte
            // body needs at least three reads.
            for (int read; (read = stream.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, read);
            }
            stream.close();
            String body = bytes.toString("UTF-8");
            Log.http(TAG, body);
            // A whitespace-only body counts as empty. This check runs before isError, so an empty
            // error response gets code 9 instead of an error built from its body.
            if (body.trim().length() == 0) {
                throw new ApiException("Empty response", NO_VALID_RESPONSE_CODE);
            }
            if (result.isError()) {
                // The exception keeps the full body alongside the extracted message.
                throw new ApiException(errorMessage(body), body);
            }
            return body;
        } finally {
            // The result is closed even when the stream was null or an exception was thrown.
            result.close();
        }
    }

    private static String errorMessage(String body) {
        try {
            // getString throws when ErrorMessage is missing, so a non-JSON body, or one without
            // that key, falls back to the whole body as the message.
            return new JSONObject(body).getString("ErrorMessage");
        } catch (JSONException e) {
            return body;
        }
    }

    private Object parse(String body, Class<?> responseType) throws ApiException {
        try {
            // JsonSyntaxException is a subclass of JsonParseException, so it must be caught first.
            // Other parse failures are wrapped so that GsonParseException always receives a
            // JsonSyntaxException.
            return gson.fromJson(body, responseType);
        } catch (JsonSyntaxException e) {
            throw new GsonParseException(e, body);
        } catch (JsonParseException e) {
            throw new GsonParseException(new JsonSyntaxException(e), body);
        }
    }
}
