/*
 * Receives a parsed DeviceInformation when it is available, or an int error code when the read
 * fails.
 */
package com.solvobex.ambtsdk.lib.callbacks;

import com.solvobex.ambtsdk.lib.model.DeviceInformation;

public interface DeviceInformationListener {
	void onDeviceInformationAvailable(DeviceInformation deviceInformation);
	void onDeviceInformationError(int errorType);
}
