package com.soldanor.ls_client;

/**
 * Instances of this class are thrown to notify failures occurred after the
 * session was started.
 * <p>
 * <strong>WARNING</strong>: when an exception is received, we cannot affirm
 * anything about the status of the session. it should be assumed that the
 * session has stopped, but there is not a formal guarantee of this.
 */
public class PushServerException extends Exception {

    /** The error code. */
    private int errorCode;

    /*
     * =============================================== Codes definition
     */

    /** Code 1. Wrong table number. */
    public static final int TABLE_ERROR = 1;

    /** Code 2. Wrong item number. */
    public static final int ITEMS_ERROR = 2;

    /** Code 3. Wrong number of fields. */
    public static final int FIELDS_ERROR = 3;

    /** Code 4. Answer was interrupted. */
    public static final int UNEXPECTED_END = 4;

    /** Code 5. Incorrect answer. */
    public static final int SYNTAX_ERROR = 5;

    /** Code 6. No answer. */
    public static final int NO_ANSWER = 6;

    /** Code 7. Unexpected answer. */
    public static final int PROTOCOL_ERROR = 7;

    /** Code 8. Session not found. */
    public static final int SYNC_ERROR = 8;

    /** Code 9. Server refusal. */
    public static final int SERVER_REFUSAL = 9;

    /** Code 10. No data from server. */
    public static final int SERVER_TIMEOUT = 10;

    /** Code 11. No more answer from server. */
    public static final int RECONNECTION_TIMEOUT = 11;

    /** Code 12. Unexpected error. */
    public static final int UNEXPECTED_ERROR = 12;

    /** Code 13. Wrong message sequence or progressive number. */
    public static final int MESSAGE_ERROR = 13;

    /** Code 14. Maximum frequency cannot be set. */
    public static final int MAXFREQ_ERROR = 14;

    /**
     * Array of error strings associated with error codes.
     */
    private static final String[] defaultMsgs = { "Unspecified error", // 0
            "Wrong table number", // 1
            "Wrong item number", // 2
            "Wrong number of fields", // 3
            "Answer was interrupted", // 4
            "Incorrect answer", // 5
            "No answer", // 6
            "Unexpected answer", // 7
            "Session not found", // 8
            "Server refusal", // 9
            "No data from server", // 10
            "No more answer from server", // 11
            "Unexpected error", // 12
            "Wrong message sequence or progressive number", // 13
            "Maximum frequency cannot be set", // 14
    };

    /**
     * Constructs an exception object with a user defined message.
     * 
     * @param errorCodeConstant
     *            the error code associated with this message.
     * @param message
     *            a String with the exception message.
     */
    public PushServerException(int errorCodeConstant, String message) {
        // The message is built by a static helper because the superclass constructor must be
        // called first.
        super(getMsg(errorCodeConstant, message));
        // The code is stored as given, even when getMsg did not recognize it.
        errorCode = errorCodeConstant;
    }

    /**
     * Constructs an exception object with an associated error code.
     * 
     * @param errorCodeConstant
     *            the error code associated with this message.
     */
    public PushServerException(int errorCodeConstant) {
        super(getMsg(errorCodeConstant, null));
        errorCode = errorCodeConstant;
    }

    /**
     * Constructs an exception object with an associated error code and a cause.
     * 
     * @param errorCodeConstant
     *            the error code associated with this message.
     * @param cause
     *            the exception underlying this one
     */
    public PushServerException(int errorCodeConstant, Throwable cause) {
        // The cause must not be null, because its message is read here. A cause whose message is
        // null yields just the code's default text.
        super(getMsg(errorCodeConstant, cause.getMessage()), cause);
        errorCode = errorCodeConstant;
    }

    /*
     * =============================================== get / is methods
     */

    /**
     * Gets the error code associated with this Exception.
     * 
     * @return the error code value (#TABLE_ERROR, #ITEMS_ERROR, etc.)
     */
    public int getErrorCode() {
        return errorCode;
    }

    /*
     * =============================================== utility methods
     */

    /**
     * Method to generate the right message from the error code.
     * 
     * @param errorCodeConstant
     *            the error code; unknown codes map to the unspecified error
     *            message.
     * @param addString
     *            additional text appended to the message, or null.
     * @return the extended message (or simply defaultMsg)
     */
    private static String getMsg(int errorCodeConstant, String addString) {

        // Index 0 is the fallback. Zero, negative codes and codes past the table (for example 99)
        // all give "Unspecified error".
        String defaultMsg = defaultMsgs[0];

        // The table index must equal the code constant. A new code needs its text added at the
        // same position, or it falls back to index 0.
        if (errorCodeConstant > 0 && errorCodeConstant < defaultMsgs.length) {
            defaultMsg = defaultMsgs[errorCodeConstant];
        }

        // For example, code 13 with "x" gives "Wrong message sequence or progressive number: x",
        // and code 13 with null gives the text alone.
        return (addString != null ? defaultMsg + ": " + addString : defaultMsg);
    }
}
