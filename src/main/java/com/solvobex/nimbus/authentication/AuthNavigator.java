/*
 * Contract for a host of the authentication screens: navigation to sign-in, registration and home,
 * showing messages, credential validation that may throw StratusException, and access to the
 * account type and AccountManager.
 */
package com.solvobex.nimbus.authentication;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.solvobex.nimbus.authentication.errorhandler.StratusException;

public interface AuthNavigator {
    void addAccountAndSignIn(Intent intent);
    void finishActivity();
    void startSignIn(Intent extras);
    void showMessage(String text, final Activity activity);
    void startHome(Intent intent);
    void startRegistration(Intent intent);
    void validateCredentials(String authToken) throws StratusException;
    String getAccountType();
    AccountManager getAccountManager();
}
