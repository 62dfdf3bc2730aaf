/*
 * Part of the meter stand-in (see StandInMeter): a BluetoothDevice shadow that pairs with a stand-in
 * meter by its PIN and hands each new GATT client to it. Devices without a stand-in meter behave as
 * Robolectric's own shadow makes them.
 */
package com.solvobex.ambtsdk.lib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowMeterDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected boolean createBond() {
        StandInMeter meter = StandInMeter.at(device.getAddress());
        return meter == null ? super.createBond() : meter.startPairing(device);
    }

    @Implementation
    @Override
    protected boolean setPin(byte[] pin) {
        StandInMeter meter = StandInMeter.at(device.getAddress());
        return meter == null ? super.setPin(pin) : meter.enterPin(device, pin);
    }

    @Implementation
    @Override
    protected boolean removeBond() {
        StandInMeter meter = StandInMeter.at(device.getAddress());
        return meter == null ? super.removeBond() : meter.unbond(device);
    }

    @Implementation
    @Override
    protected int getBondState() {
        StandInMeter meter = StandInMeter.at(device.getAddress());
        return meter == null ? super.getBondState() : meter.getBondState();
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
        StandInMeter meter = StandInMeter.at(device.getAddress());
        if (meter != null) {
            meter.attach(gatt);
            gatt.connect();
        }
        return gatt;
    }
}
