/*
 * Receives an int error code when bonding fails.
 */
package com.solvobex.ambtsdk.lib.callbacks;

public interface BondingListener {

	void onBondingError(int errorType);

}
