/*
 * Part of the meter stand-in (see StandInMeter): a BluetoothGatt shadow through which a stand-in meter
 * accepts or defers a connection, answers reads and writes, and drops the link. Gatts of devices
 * without a stand-in meter behave as Robolectric's own shadow makes them.
 */
package com.solvobex.ambtsdk.lib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowMeterGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt gatt;

    private StandInMeter meter() {
        return StandInMeter.at(gatt.getDevice().getAddress());
    }

    @Implementation
    @Override
    protected boolean connect() {
        StandInMeter meter = meter();
        if (meter != null && !meter.accept(gatt)) {
            return true; // pending until the meter wakes
        }
        return super.connect();
    }

    @Implementation
    @Override
    protected void disconnect() {
        StandInMeter meter = meter();
        if (meter != null) {
            meter.detach(gatt);
        }
        super.disconnect();
    }

    @Implementation
    @Override
    protected void close() {
        StandInMeter meter = meter();
        if (meter != null) {
            meter.detach(gatt);
        }
        super.close();
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        StandInMeter meter = meter();
        if (meter != null) {
            meter.beforeRead(characteristic);
        }
        return super.readCharacteristic(characteristic);
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        StandInMeter meter = meter();
        if (meter == null) {
            return super.writeCharacteristic(characteristic);
        }
        if (!isConnected() || characteristic.getService() == null) {
            return false;
        }
        int status = meter.onWrite(characteristic);
        // The write callback runs before this returns, unlike Android, which reports the write
        // later from another thread.
        getGattCallback().onCharacteristicWrite(gatt, characteristic, status);
        meter.afterWrite(gatt, characteristic, status);
        return true;
    }
}
