package com.solvobex.nimbus.authentication.errorhandler;

import com.google.gson.JsonObject;

/**
 * Wraps an error the Stratus REST API returns and contains the following information:
 *  <p/>
 * - StratusErrorCode.
 *
 *      Retrieved from JSON response.
 *      See list of StratusErrorCode for all possible error codes.
 *
 * - HTTP Status Code.
 *
 *      See https://developer.android.com/reference/java/net/HttpURLConnection.html
 *
 * - Conflict object, if the response carried one.
 *
 */
public class StratusException extends Exception {

    /**
     * Top-level keys of the error body that StratusErrorHandler reads.
     */
    public static final String ERROR_CODE_KEY           = "error_codes";
    public static final String ERROR_KEY                = "error";
    public static final String CONFLICT_KEY             = "conflict";

    private final StratusErrorCode  mErrorCode;
    private final int               mHttpStatusCode;
    private final JsonObject mConflictObject;

    /**
     * httpStatus is 0 when no response was received; conflictObject is null unless the body had a
     * conflict object.
     */
    public StratusException(String errorMessage, int httpStatus, StratusErrorCode errorCode, JsonObject conflictObject) {
        super(errorMessage);
        mHttpStatusCode = httpStatus;
        mErrorCode = errorCode;
        mConflictObject = conflictObject;
    }

    /**
     * Null when the response carried no readable conflict object.
     */
    public JsonObject getConflictObject() {
        return mConflictObject;
    }
    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }
    public StratusErrorCode getStratusErrorCode() {
        return mErrorCode;
    }
}
