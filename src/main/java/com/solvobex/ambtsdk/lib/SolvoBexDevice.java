/*
 * Exposes GlucoseMeterClient under this subclass. The static scan, stop and shutdown calls pass
 * straight through to the superclass. The factory methods cast whatever client the superclass
 * returns for a device, and execute reads device information into the given listener.
 */
package com.solvobex.ambtsdk.lib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.solvobex.ambtsdk.lib.callbacks.DeviceInformationListener;
import com.solvobex.ambtsdk.lib.callbacks.LeScanListener;
import com.solvobex.ambtsdk.lib.model.FeatureSupport;

public class SolvoBexDevice extends GlucoseMeterClient {
    protected SolvoBexDevice(Context context, BluetoothDevice device, boolean autoConnect, FeatureSupport featureSupport) {
        super(context, device, autoConnect, featureSupport);
    }

    public int execute(DeviceInformationListener listener) {
        // Returns the superclass's result code unchanged.
        return super.readDeviceInformation(listener);
    }

    public static boolean startScan(LeScanListener scanListener) {
        return GlucoseMeterClient.startScan(scanListener);
    }

    public static void stopScan() {
        GlucoseMeterClient.stopScan();
    }

    public static void shutdownAll() {
        GlucoseMeterClient.shutdownAll();
    }

    /**
     * Always requests auto-connect; the cast fails if the shared client is not an SolvoBexDevice.
     */
    public static SolvoBexDevice create(Context context, BluetoothDevice device) {
        return (SolvoBexDevice) GlucoseMeterClient.getClient(context, device, true);
    }

    public static SolvoBexDevice getClient(Context context, BluetoothDevice device, boolean autoConnect) {
        // Passes null feature support; the cast throws ClassCastException if the client for this
        // device is another GlucoseMeterClient subclass.
        return (SolvoBexDevice) GlucoseMeterClient.getClientWithOptions(context, device, autoConnect, null);
    }
}
