/*
 * Represents an API failure whose message lives in a wrapped RuntimeException cause, with an error
 * code, error message and HTTP status read from the server's JSON error body when that body
 * parses. getMessage reports the cause's message, not the parsed ErrorMessage.
 */
package com.garvatix.ciapi.jsonclient;

import com.garvatix.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiException extends Exception {
    private final String TAG = getClass().getSimpleName();
    private static final long serialVersionUID = -8553592640796987424L;
    public static final int INVALID_CREDENTIALS_CODE = 4010;
    public static final int INVALID_SESSION_CODE = 4011;
    public static final int ACCOUNT_BLOCKED_CODE = 4020;
    public static final int INVALID_2FA_CODE = 4002;
    public static final int NO_ERROR_CODE = -1;
    /**
     * Stays -1 unless the JSON supplies ErrorCode or a code is passed in.
     */
    private int errorCode = NO_ERROR_CODE;
    private String errorMessage;
    /**
     * Stays 0 unless parsed, and the String-and-int constructor never sets it.
     */
    private int httpStatus;
    public ApiException(Exception cause) {
        super(cause);

    }

    public ApiException(String msg, String response) {
        super(new RuntimeException(msg));
        try {
            // Fields are read in order and parsing stops at the first missing key. For example, a
            // body with ErrorCode but no ErrorMessage leaves errorCode set, errorMessage null and
            // httpStatus 0. The failure is only logged, so construction still succeeds.
            JSONObject errorResponse = new JSONObject(response);
            errorCode = errorResponse.getInt("ErrorCode");
            errorMessage = errorResponse.getString("ErrorMessage");
            httpStatus = errorResponse.getInt("HttpStatus");
        } catch (JSONException e) {
            Log.d(TAG, "Error parsing error response", e);
        }
    }

    public ApiException(String msg, JSONObject response) {
        super(new RuntimeException(msg));
        try {
            errorCode = response.getInt("ErrorCode");
            errorMessage = response.getString("ErrorMessage");
            httpStatus = response.getInt("HttpStatus");
        } catch (JSONException e) {
            Log.d(TAG, "Error parsing error response", e);
        }
    }

    public ApiException(String errorMsg, int errorCode) {
        super(new RuntimeException(errorMsg));
        this.errorCode = errorCode;
        this.errorMessage = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
    
    public int getHttpStatus() {
        return httpStatus;
    }

    @Override
    public String getMessage() {
        return getCauseMessage();
    }

    public String getCauseMessage() {
        // The cause is null only when the Exception constructor gets null, and then errorMessage
        // is also null.
        return getCause() != null ? getCause().getMessage() : errorMessage;
    }
}
