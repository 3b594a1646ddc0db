package com.garvatix.ciapi.jsonclient;

import com.garvatix.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the URLs of the trading service calls and sends them through a JsonClient. The constant
 * parameters (user name and session once logged on) go into the query string of every call, because
 * the HTTP layer sets no headers. The base URL can be switched at runtime by another thread.
 */
public class JsonApi {

    private final String TAG = getClass().getSimpleName();

    private volatile String baseUrl;

    private final JsonClient client;

    private final Map<String, String> constantParams = new LinkedHashMap<String, String>();

    public JsonApi(String baseUrl, JsonClient client) {
        this.baseUrl = baseUrl;
        this.client = client;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * A parameter added again under the same name replaces the previous value.
     */
    public void addConstantParameter(String name, String value) {
        synchronized (constantParams) {
            constantParams.put(name, value);
        }
    }

    public void clearConstantParams() {
        synchronized (constantParams) {
            constantParams.clear();
        }
    }

    /**
     * GET base/relativePath with the constant parameters and the given name/value pairs (null values
     * are left out) in the query string.
     */
    public Object callGetMethod(String relativePath, Class<?> type, Object... params) throws ApiException {
        return client.makeGetRequest(buildUrl(relativePath, params), type);
    }

    /**
     * POSTs body to base/relativePath. A String body is sent as it is (already JSON), anything else
     * is serialised.
     */
    public Object callPostMethod(String relativePath, Object body, Class<?> type) throws ApiException {
        return client.makePostRequest(buildUrl(relativePath), body, type);
    }

    /**
     * Like callPostMethod, but returns the response body itself.
     */
    public String callDirectPostMethod(String relativePath, Object body) throws ApiException {
        return client.makeDirectPostRequest(buildUrl(relativePath), body);
    }

    String buildUrl(String relativePath, Object... params) {
        final String base = baseUrl;
        StringBuilder url = new StringBuilder(base);
        if (!base.endsWith("/")) {
            url.append('/');
        }
        url.append(relativePath);
        char separator = '?';
        synchronized (constantParams) {
            for (Map.Entry<String, String> param : constantParams.entrySet()) {
                separator = appendParam(url, separator, param.getKey(), param.getValue());
            }
        }
        for (int i = 0; i + 1 < params.length; i += 2) {
            separator = appendParam(url, separator, String.valueOf(params[i]), params[i + 1]);
        }
        Log.http(TAG, "Calling " + relativePath);
        return url.toString();
    }

    private static char appendParam(StringBuilder url, char separator, String name, Object value) {
        if (value == null) {
            return separator;
        }
        try {
            url.append(separator).append(URLEncoder.encode(name, "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return '&';
    }
}
