/*
 * Receives the authorization state, the completion of an authorization write, or an int error
 * code.
 */
package com.solvobex.ambtsdk.lib.callbacks;

public interface AuthorizationListener {

	void onAuthorizationStatus(boolean isAuthorized);
	void onAuthorizationWriteComplete();
	void onAuthorizationRequestError(int errorType);

}
