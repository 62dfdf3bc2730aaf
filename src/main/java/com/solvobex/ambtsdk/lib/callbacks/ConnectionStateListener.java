/*
 * Receives connection state changes as status, new state and device address.
 */
package com.solvobex.ambtsdk.lib.callbacks;

public interface ConnectionStateListener {

	void onConnectionStateChange(int status, int newState, String deviceAddress);

}
