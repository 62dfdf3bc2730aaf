/*
 * Receives each scan result as a DeviceIdentity together with its signal strength.
 */
package com.solvobex.ambtsdk.lib.callbacks;

import com.solvobex.ambtsdk.lib.DeviceIdentity;

public interface LeScanListener {
    void onLeScan(DeviceIdentity meter, int rssi);
}
