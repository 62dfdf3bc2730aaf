package com.solvobex.nimbus.authentication;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * AccountAuthenticatorActivity is a superclass definition for any module that
 * performs user authentication and returns accounts.
 */
public class AccountAuthenticatorFragmentActivity extends FragmentActivity {

    private AccountAuthenticatorResponse response = null;
    private Bundle resultBundle = null;

    @Override
    public void finish() {
        // The response is answered only once and is cleared afterwards, so calling finish again
        // cannot send a second reply.
        if (response != null) {
            // send the result bundle back if set, otherwise send an error.
            if (resultBundle != null) {
                response.onResult(resultBundle);
            } else {
                // With no result bundle set, the caller gets a cancellation instead of waiting
                // forever.
                response.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            response = null;
        }
        super.finish();
    }

    /**
     * Set the result that is to be sent as the result of the request that caused
     * this Activity to be launched. If result is null or this method is never
     * called then the request will be canceled.
     * @param result this is returned as the result of the AbstractAccountAuthenticator
     * request
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        resultBundle = result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The response exists only when AccountManager launched this activity; otherwise the
        // result is never reported to anyone.
        response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (response != null) {
            // Tells AccountManager that the request is still being handled while the UI is shown.
            response.onRequestContinued();
        }
    }
}
