/*
 * Lets AccountManager bind to NimbusAccountAuthenticator. onCreate builds the authenticator with
 * this service as its context, and onBind returns that authenticator's binder; Android calls
 * onCreate before onBind, so the field is set by then.
 */
package com.solvobex.nimbus.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NimbusAuthenticatorService extends Service {

    private NimbusAccountAuthenticator authenticator;

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    @Override
    public void onCreate() {
        authenticator = new NimbusAccountAuthenticator(this);
    }
}
