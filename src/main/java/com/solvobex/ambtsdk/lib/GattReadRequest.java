/*
 * Describes a read of one characteristic, named by service and characteristic UUIDs, whose
 * listener receives either the read characteristic or an error status; AuthorizationTask's inner
 * listener is one such receiver.
 */
package com.solvobex.ambtsdk.lib;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

class GattReadRequest extends GattEndpoint {
    private GattReadListener listener;

    interface GattReadListener {
        void onError(GattReadRequest request, int status);

        void onValueRead(GattReadRequest request, BluetoothGattCharacteristic characteristic);
    }

    GattReadRequest(UUID serviceUuid, UUID characteristicUuid, GattReadListener listener) {
        this.type = 0;
        this.listener = listener;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
    }

    GattReadListener getListener() {
        return this.listener;
    }
}
