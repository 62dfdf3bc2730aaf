/*
 * Wraps the identity's platform device in a GattDeviceConnection; the cast throws
 * ClassCastException unless getDevice returns a BluetoothDevice.
 */
package com.solvobex.ambtsdk.lib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class ConnectionFactory {
    public BleConnection createConnection(Context context, DeviceIdentity deviceId) {
        return new GattDeviceConnection(context, (BluetoothDevice) deviceId.getDevice());
    }
}
