package com.solvobex.nimbus.authentication.errorhandler;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.solvobex.nimbus.util.NimbusLog;

import java.net.HttpURLConnection;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Handles all the possible errors from Stratus REST API.
 * <p/>
 * Possible errors:
 * (each with an exclusive prefix)
 * OAUTH2_* errors from the Authorization Server
 * USER_* errors
 * HEALTH_RESOURCE_* errors
 * SHARE_BINDING_* errors
 * CARE_ENROLLMENT_* errors
 * 401, 404, etc. errors from Stratus REST API servers
 * <p/>
 * Error bodies are parsed in one of these forms:
 * An array of error_codes with potentially some conflict details
 * An error field (e.g. invalid_resource_owner errors thrown by the Authorization Server)
 * No body, only the HTTP status code
 * <p/>
 * Errors without a recognised code use UNKNOWN_ERROR_CODE.
 */
public class StratusErrorHandler implements ErrorHandler {

    /**
     * Always returns a StratusException, never null; Retrofit throws whatever is returned here in
     * place of the RetrofitError.
     */
    @Override
    public Throwable handleError(RetrofitError cause) {

        // Stays UNKNOWN_ERROR_CODE unless a code is parsed from the body or filled in from the
        // HTTP status below.
        StratusErrorCode errorCode = StratusErrorCode.UNKNOWN_ERROR_CODE;
        Exception exception;
        // Remains 0 when there is no response, so the connection error below carries status 0.
        int httpStatusCode = 0;
        JsonObject conflictObject = null;

        //The Retrofit error may not have a response.
        Response response = cause.getResponse();
        if (response != null) {
            try {
                // A body that cannot be converted throws here and is logged by the outer catch;
                // the status switch below still runs either way.
                if (cause.getBodyAs(JsonObject.class) != null) {
                    NimbusLog.log("Nimbus", "Stratus Error Response: " + cause.getBodyAs(JsonObject.class).toString());
                    NimbusLog.log("Nimbus", "Stratus Error Message: " + cause.getMessage());

                    try {
                        // read as an object whatever the call returns on success (lists included)
                        JsonObject body = (JsonObject) cause.getBodyAs(JsonObject.class);

                        // Array of error codes
                        if (body.has(StratusException.ERROR_CODE_KEY)) {
                            // Only the first error code in the array is used
                            JsonArray errorCodes = (JsonArray) body.get(StratusException.ERROR_CODE_KEY);
                            // valueOf throws for a code this enum lacks, and get(0) throws for an
                            // empty array; either way errorCode stays UNKNOWN_ERROR_CODE and the
                            // conflict step below is skipped.
                            errorCode = StratusErrorCode.valueOf(errorCodes.get(0).getAsString());
                            NimbusLog.log("Nimbus", "Stratus ERROR CODE: " + errorCode);
                        }
                        // Error field processing
                        else if (body.has(StratusException.ERROR_KEY)) {
                            JsonElement error = body.get(StratusException.ERROR_KEY);
                            if (!error.isJsonNull()) {
                                // Other error processing (e.g. invalid_resource_owner)
                                if (error.getAsString().equalsIgnoreCase("invalid_resource_owner") || cause.getMessage().contains("invalid_resource_owner")) {
                                    // Matches on the field itself, ignoring case, or on the
                                    // Retrofit message text.
                                    errorCode = StratusErrorCode.INVALID_RESOURCE_OWNER;
                                }
                            } else {
                                // A null error field cannot be read; this ends in the parsing warning below
                                error.getAsJsonObject().getAsString();
                            }
                        }

                        // Conflict object processing
                        // Only for the ones that have conflict fields specified inside the body
                        if (body.has(StratusException.CONFLICT_KEY)) {
                            // Reached only if nothing above threw; a conflict value that is not a
                            // JSON object throws and leaves conflictObject null.
                            conflictObject = body.getAsJsonObject(StratusException.CONFLICT_KEY);
                        }

                    } catch (Exception e) {
                        Log.w("Nimbus", "Exception parsing JSON response", e);
                    }
                }
            } catch (Exception e) {
                Log.e("Nimbus", "Error reading error response", e);
            }

            //
            // Process by HTTP status code.
            //
            httpStatusCode = response.getStatus();
            // A code parsed from the body is always kept; only 401 and 404 replace
            // UNKNOWN_ERROR_CODE with a general code.
            switch (httpStatusCode) {

                case HttpURLConnection.HTTP_BAD_REQUEST:
                    exception = new StratusException("Bad Request", httpStatusCode, errorCode, conflictObject);
                    break;

                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    if (errorCode.equals(StratusErrorCode.UNKNOWN_ERROR_CODE)) {
                        errorCode = StratusErrorCode.GENERAL_UNAUTHORIZED;
                    }
                    exception = new StratusException("Unauthorized.", httpStatusCode, errorCode, conflictObject);
                    break;

                case HttpURLConnection.HTTP_NOT_FOUND:
                    if (errorCode.equals(StratusErrorCode.UNKNOWN_ERROR_CODE)) {
                        errorCode = StratusErrorCode.GENERAL_NOT_FOUND;
                    }
                    exception = new StratusException("Not Found", httpStatusCode, errorCode, conflictObject);
                    break;

                case HttpURLConnection.HTTP_CONFLICT:
                    // Every 409 gets this message, whatever request produced it.
                    exception = new StratusException("Account already exists.", httpStatusCode, errorCode, conflictObject);
                    break;

                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    exception = new StratusException("Internal Server Error.", httpStatusCode, errorCode, conflictObject);
                    break;

                case HttpURLConnection.HTTP_UNAVAILABLE:
                    exception = new StratusException("Server Unavailable", httpStatusCode, errorCode, conflictObject);
                    break;

                default:
                    // Any other status, e.g. 403 or 502, ends up here with its real status code.
                    exception = new StratusException("Unused error", httpStatusCode, errorCode, conflictObject);
                    break;
            }
        } else {
            // If response is null, there may be a connection error (e.g. due to device lost signal)
            Log.e("Nimbus", "Connection Error", cause);
            // Without a response there is no status and no body, so the code is always
            // NO_CONNECTIVITY and conflictObject is null.
            exception = new StratusException("Connection Error", httpStatusCode, StratusErrorCode.NO_CONNECTIVITY, conflictObject);
        }
        return exception;
    }
}
