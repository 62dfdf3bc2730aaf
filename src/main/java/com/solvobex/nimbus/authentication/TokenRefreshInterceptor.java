package com.solvobex.nimbus.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Log;

import com.google.gson.JsonObject;

import com.solvobex.nimbus.authentication.errorhandler.StratusException;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.util.NimbusLog;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import app.profile.settings.ProfileSettings;

/**
 * Intercept unauthorized requests caused by expired access tokens and retry the
 * request with an new access token.
 *
 */
class TokenRefreshInterceptor implements Interceptor {
    /**
     * Check if the request has returned a 401 Unauthorized HTTP status caused by an invalid token.
     *
     * @param response the intercepted {@link Response}
     * @return true if the {@link Response} is 401 Unauthorized with an invalid_token WWW-Authenticate header
     */
    private boolean isUnauthorized(Response response) {
        // A plain 401 is not enough; the WWW-Authenticate header must also mention invalid_token.
        if (response.code() == 401) {
            String wwwAuthHeader = response.header("WWW-Authenticate");
            if (wwwAuthHeader != null && wwwAuthHeader.contains("invalid_token")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Update stored access token and refresh token.
     *
     * @param accountManager account manager for the Nimbus account type
     * @param account the account to update
     * @param datums payload with server response values
     */
    private String saveTokens(AccountManager accountManager, Account account, JsonObject datums) {
        // update access token
        accountManager.invalidateAuthToken("com.solvobex.nimbus",
                NimbusConfig.getAuthToken(Nimbus.getInstance().getApplicationContext()));
        final String accessToken = datums.get("access_token").getAsString();
        final String refreshToken = datums.get("refresh_token").getAsString();
        // update refresh token
        accountManager.setAuthToken(account, "AuthToken", accessToken);
        accountManager.setAuthToken(account, "RefreshAuthToken", refreshToken);

        return accessToken;
    }

    private JsonObject refreshWithStoredToken() {
        final String refreshToken = NimbusConfig.getRefreshToken(Nimbus.getInstance().getApplicationContext());

        // getRefreshToken returns "" rather than null on failure, so an empty token still reaches
        // refreshTokens.
        if (refreshToken == null) {
            return null;
        } else {
            return ApiClients.getInstance().refreshTokens(refreshToken);
        }
    }

    private JsonObject loginWithCredentials(AccountManager accountManager, Account account) {
        JsonObject datums = null;
        final String password = accountManager.getPassword(account);
        try {
            // Uses the profile email rather than the account name, so the two must match.
            datums = ApiClients.getInstance().requestAuthToken(ProfileSettings.instance.getEmail(), password, "com.solvobex.nimbus");
        } catch (StratusException e) {
            Log.e("Nimbus", "Error occurred while refreshing tokens", e);
        }

        return datums;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);

        if (isUnauthorized(response)) {
            // get the account for the application
            AccountManager instance = AccountManager.get(Nimbus.getInstance().getApplicationContext());
            // Throws if no account exists; the request only gets here with a token from an
            // existing account.
            Account account = instance.getAccountsByType("com.solvobex.nimbus")[0];

            JsonObject datums = null;
            NimbusLog.log("Nimbus", "Access token invalid, trying refresh key");
            datums = refreshWithStoredToken();
            if (datums == null) {
                NimbusLog.log("Nimbus", "Refresh token failed, trying user credentials");
                datums = loginWithCredentials(instance, account);
            }

            // When both refresh and login fail, sync is paused and a synthetic 401 response is
            // returned.
            if (datums == null) {
                Nimbus.getInstance().pauseSync();
                Response.Builder builder = new Response.Builder();
                builder.request(request).code(401);
                builder.protocol(response.protocol());
                builder.headers(response.headers());
                // The original response body is reused, so it must not have been consumed already.
                builder.body(response.body());
                builder.message("invalid_resource_owner");
                response = builder.build();
            } else {
                Nimbus.getInstance().resumeSync();
                final String newAccessToken = saveTokens(instance, account, datums);
                // retry request one more time and return response
                String bearer = "Bearer " + newAccessToken;
                // Exactly one retry with the new token; the headers are rebuilt rather than copied
                // from the original request.
                Request newRequest = new Request.Builder()
                        .url(request.url())
                        .addHeader("Accept", "application/json")
                        .addHeader("Authorization", bearer)
                        .method(request.method(), request.body())
                        .build();
                // The retried response is not checked again, so a second 401 reaches the caller
                // and there is no loop.
                response = chain.proceed(newRequest);
            }
        }

        return response;
    }
}
