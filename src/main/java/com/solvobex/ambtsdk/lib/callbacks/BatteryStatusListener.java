/*
 * Receives a reported battery level, or an int error code on failure.
 */
package com.solvobex.ambtsdk.lib.callbacks;

public interface BatteryStatusListener {

	void onBatteryStatusAvailable(int level);
	void onBatteryStatusError(int errorType);

}
