/*
 * Receives the device name or its appearance value, or an int error code.
 */
package com.solvobex.ambtsdk.lib.callbacks;

public interface GenericAccessListener {

	void onDeviceName(String deviceName);
	void onDeviceAppearance(short appearance);
	void onGenericAccessError(int errorType);

}
