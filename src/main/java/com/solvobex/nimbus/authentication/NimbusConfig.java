/*
 * Holds the server URL and client credentials read from resources, and reads the signed-in user's
 * password and tokens from AccountManager. The single instance is built on the first getInstance
 * call, which decodes the client id and client local resources with XorDecoder. The static helpers
 * each use only the first account of type "com.solvobex.nimbus" and ignore any others. The token
 * helpers block on AccountManager, and they return an empty string rather than throwing when there
 * is no account or the lookup fails.
 */
package com.solvobex.nimbus.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.util.Log;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.shared.XorDecoder;

import java.io.IOException;

public class NimbusConfig {

    /**
     * These defaults are always overwritten in the constructor, and the fields are never changed
     * afterwards.
     */
    private String url = "";
    private String clientId = "";
    private String clientLocal = "";

    public static NimbusConfig getInstance() {
        return ConfigHolder.INSTANCE;
    }

    private NimbusConfig() {
        this.url = Nimbus.getResourceString(R.string.url);
        // Decoding happens once here, so getClientId and getClientLocal hand out the decoded
        // values.
        this.clientId = XorDecoder.decodeXor(Nimbus.getResourceString(R.string.client_id), "fragments");
        this.clientLocal = XorDecoder.decodeXor(Nimbus.getResourceString(R.string.client_local), "fragments");
    }

    /**
     * Find Password of the Stored User
     * @param context {@link Context}
     */
    public static String getStoredPassword(Context context) {
        String password = null;
        AccountManager am = AccountManager.get(context.getApplicationContext());
        Account[] accounts = am.getAccountsByType("com.solvobex.nimbus");

        // With no account this helper returns null, whereas the token helpers return an empty
        // string.
        if (accounts.length > 0) {
            password = am.getPassword(accounts[0]);
        }

        return password;
    }

    /**
     * Find AuthToken of the Stored User
     * @param context {@link Context}
     */
    public static String getAuthToken(Context context) {
        String authToken = "";
        AccountManager accountManager = AccountManager.get(context.getApplicationContext());
        Account[] accounts = accountManager.getAccountsByType("com.solvobex.nimbus");

        if (accounts.length > 0) {

            Account accnt = accounts[0];

            try {
                // When no token is cached, this goes through
                // NimbusAccountAuthenticator.getAuthToken. Passing true makes a failed sign-in
                // show a notification and return null, instead of waiting for the user.
                authToken = accountManager.blockingGetAuthToken(accnt, "AuthToken", true);
            } catch (OperationCanceledException e) {
                Log.e("Nimbus", "Error retrieving Authentication Token", e);
            } catch (IOException e) {
                Log.e("Nimbus", "Error retrieving Authentication Token", e);
            } catch (AuthenticatorException e) {
                Log.e("Nimbus", "Error retrieving Authentication Token", e);
            }
        }

        return authToken;
    }

    public static String getRefreshToken(Context context) {
        String refreshToken = "";
        AccountManager accountManager = AccountManager.get(context.getApplicationContext());
        Account[] accounts = accountManager.getAccountsByType("com.solvobex.nimbus");

        if (accounts.length > 0) {
            Account accnt = accounts[0];

            // Uses the "RefreshAuthToken" type, so when nothing is cached the authenticator
            // answers with the refresh_token from a new password sign-in.
            try {
                //retrieve the refresh token from the AccountManager
                refreshToken = accountManager.blockingGetAuthToken(accnt, "RefreshAuthToken", true);
            } catch (OperationCanceledException e) {
                Log.e("Nimbus", "Error retrieving REFRESH Token", e);
            } catch (IOException e) {
                Log.e("Nimbus", "Error retrieving REFRESH Token", e);
            } catch (AuthenticatorException e) {
                Log.e("Nimbus", "Error retrieving REFRESH Token", e);
            }
        }

        return refreshToken;
    }

    public String getClientId() {
        return clientId;
    }
    public String getClientLocal() {
        return clientLocal;
    }
    public String getUrl() {
        return url;
    }

    private static class ConfigHolder {
        /**
         * Built on the first getInstance call through Nimbus.getResourceString, so Nimbus must be
         * able to resolve resources by then.
         */
        private static final NimbusConfig INSTANCE = new NimbusConfig();
    }
}
