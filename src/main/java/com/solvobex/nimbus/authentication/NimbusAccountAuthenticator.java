/*
 * Serves AccountManager requests for this app's accounts. Adding an account, and failing to get a
 * token, both answer with an intent that opens NimbusAccountAuthenticatorActivity; the intent
 * carries the AccountAuthenticatorResponse so that the activity can reply later. getAuthToken
 * first returns a token cached in AccountManager. If none is cached, it signs in again with the
 * stored password through ApiClients.requestAuthToken, and it prompts the user only when both
 * fail. Confirming credentials, editing properties and updating credentials only log and return
 * null, and hasFeatures reports no features.
 */
package com.solvobex.nimbus.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;

import com.solvobex.nimbus.authentication.views.NimbusAccountAuthenticatorActivity;
import com.solvobex.nimbus.util.NimbusLog;

class NimbusAccountAuthenticator extends AbstractAccountAuthenticator {

    private final Context context;
    /**
     * Used to read cached tokens and the stored password for the account being served.
     */
    private final AccountManager accountManager;

    public NimbusAccountAuthenticator(Context context) {
        super(context);
        this.context = context;
        this.accountManager = AccountManager.get(context);
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        // AccountManager starts the returned intent; the response extra is what lets the activity
        // hand the new account back to the original request.
        final Intent intent = new Intent(context, NimbusAccountAuthenticatorActivity.class);
        intent.putExtra("ACCOUNT_TYPE", accountType);
        intent.putExtra("AUTH_TYPE", authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        // The caller's options are merged after the fixed extras, so an option with the same key
        // replaces them.
        intent.putExtras(options);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
            throws NetworkErrorException {

        NimbusLog.log("Nimbus", "confirmCredentials() called");

        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {

        NimbusLog.log("Nimbus", "editProperties() called");

        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The label is simply the token type string itself.
        return authTokenType;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) throws NetworkErrorException {
        // peekAuthToken only reads AccountManager's cache and does not call back into this
        // authenticator; the refresh token is cached under its own type, "RefreshAuthToken".
        String authToken = accountManager.peekAuthToken(account, authTokenType);
        String refreshToken = accountManager.peekAuthToken(account, "RefreshAuthToken");

        // An empty or null cached token means it was invalidated or never stored.
        if (TextUtils.isEmpty(authToken)) {
            // we need to refresh
            String password = accountManager.getPassword(account);

            // Without a stored password there is nothing to sign in with, so the code falls
            // through to the prompt intent.
            if (password != null) {
                try {
                    // The account name is sent as the email for the password grant.
                    JsonObject tokensPayload = ApiClients.getInstance().requestAuthToken(account.name, password, authTokenType);
                    // the token of the type asked for: the refresh token when that is the type
                    authToken = tokensPayload.get("RefreshAuthToken".equals(authTokenType) ? "refresh_token" : "access_token").getAsString();
                    // The refresh token from this reply replaces the cached one in the returned
                    // bundle.
                    refreshToken = tokensPayload.get("refresh_token").getAsString();
                } catch (Exception e) {
                    // Any exception is logged and leaves authToken empty, so the user is prompted.
                    // This includes a missing field, whose get returns null and then fails on
                    // getAsString.
                    Log.e("Nimbus", "Error signing in (getAuthToken)", e);
                }
            }
        }

        // Example: for type "AuthToken" with nothing cached but a stored password, the fresh
        // access token is returned here; for type "RefreshAuthToken", the refresh_token value is
        // returned instead.
        if (!TextUtils.isEmpty(authToken)) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            // An extra key lets callers read the refresh token from the same bundle; it is null
            // when none was cached and no sign-in took place.
            result.putString("RefreshAuthToken", refreshToken);
            return result;
        }

        // If we get here, then no token could be obtained - so we need to
        // re-prompt the user for their credentials. We do that by creating
        // an intent to display our AuthenticatorActivity panel.
        final Intent intent = new Intent(context, NimbusAccountAuthenticatorActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra("ACCOUNT_TYPE", account.type);
        intent.putExtra("AUTH_TYPE", authTokenType);
        // Unlike the intent from addAccount, this one carries the account name and does not merge
        // the options.
        intent.putExtra("ACCOUNT_NAME", account.name);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) throws NetworkErrorException {

        NimbusLog.log("Nimbus", "updateCredentials() called");

        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
            throws NetworkErrorException {
        final Bundle result = new Bundle();
        // Answers false whatever features are asked for.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
