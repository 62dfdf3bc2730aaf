package com.solvobex.nimbus.authentication;

import android.accounts.Account;
import android.content.ContentResolver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Android's sync manager answers whether a requested sync still waits; Robolectric's content
 * resolver doesn't. Here a request waits until AndroidHost.performRequestedSync runs it.
 */
@Implements(ContentResolver.class)
public class ShadowSyncHost extends ShadowContentResolver {
    /**
     * A request counts as pending until performRequestedSync resets the resolver. The authority
     * asked about is ignored.
     */
    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        return AndroidHost.requestedSync(account) != null;
    }
}
